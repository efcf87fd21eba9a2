#!/usr/bin/env bash
# Makes the stand-ins' files, and commits nothing itself:
# - the stand-in editor pack (stubs/pack, with a blank document of each type) zipped and its
#   manifest signed with the stand-in pack key (SHA256withRSA over the exact payload string):
#   revision 1 as the built-in pack (src/main/assets: editors.zip, builtin.json, public.pem),
#   revision 2 as the pack server's newest (stubs/www/office/editor-packs: <sha256>.zip, latest.json);
# - the update (stubs/www/office/android): the app's own manifest and resources packaged by aapt
#   as version 1.0.1 (code 2), signed by apksigner with the stand-in signing key, and latest.json;
# - where missing, those two keys and the stand-in servers' TLS certificate (stubs/tls).
# Needs openssl, zip, keytool, aapt and apksigner.
set -eu
cd "$(dirname "$0")/.."
keys=stubs/keys tls=stubs/tls www=stubs/www pass=stand-in assets=src/main/assets
stage=$(mktemp -d)
trap 'rm -rf "$stage"' EXIT
mkdir -p $keys $tls $www/office/android $www/office/editor-packs $assets

[ -f $keys/pack.pem ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $keys/pack.pem
openssl pkey -in $keys/pack.pem -pubout -out $assets/public.pem
[ -f $keys/apk.p12 ] || keytool -genkeypair -keystore $keys/apk.p12 -storetype PKCS12 -storepass $pass \
    -alias apk -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stand-in-signer
if [ ! -f $tls/server.p12 ]; then
    keytool -genkeypair -keystore $tls/server.p12 -storetype PKCS12 -storepass $pass -alias server \
        -keyalg RSA -keysize 2048 -validity 36500 -dname CN=updates.example \
        -ext SAN=dns:updates.example,dns:packs.example
    keytool -exportcert -keystore $tls/server.p12 -storepass $pass -alias server -file $stage/server.crt
    rm -f $tls/trust.p12
    keytool -importcert -noprompt -keystore $tls/trust.p12 -storetype PKCS12 -storepass $pass \
        -alias server -file $stage/server.crt
fi

# Blank documents: the package's content types and relationships, and the parts given.
PKG=http://schemas.openxmlformats.org/package/2006 OD=http://schemas.openxmlformats.org/officeDocument/2006
part() { mkdir -p "$(dirname "$1")"; printf '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>\n%s\n' "$2" > "$1"; }
blank() { # ext, main part, its content type, further overrides, then pairs of part path and xml
    local dir=$stage/blank-$1 ext=$1
    part "$dir/[Content_Types].xml" "<Types xmlns=\"$PKG/content-types\"><Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/$2\" ContentType=\"$3\"/>$4</Types>"
    part "$dir/_rels/.rels" "<Relationships xmlns=\"$PKG/relationships\"><Relationship Id=\"rId1\" Type=\"$OD/relationships/officeDocument\" Target=\"$2\"/></Relationships>"
    shift 4
    while (($#)); do part "$dir/$1" "$2"; shift 2; done
    (cd "$dir" && zip -qXr "$stage/pack/office/blank.$ext" .)
}
cp -r stubs/pack $stage/pack
ML=application/vnd.openxmlformats-officedocument SML=http://schemas.openxmlformats.org/spreadsheetml/2006/main
blank docx word/document.xml $ML.wordprocessingml.document.main+xml "" \
    word/document.xml '<w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body><w:p/></w:body></w:document>'
blank xlsx xl/workbook.xml $ML.spreadsheetml.sheet.main+xml \
    "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"$ML.spreadsheetml.worksheet+xml\"/>" \
    xl/workbook.xml "<workbook xmlns=\"$SML\" xmlns:r=\"$OD/relationships\"><sheets><sheet name=\"Лист1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>" \
    xl/_rels/workbook.xml.rels "<Relationships xmlns=\"$PKG/relationships\"><Relationship Id=\"rId1\" Type=\"$OD/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>" \
    xl/worksheets/sheet1.xml "<worksheet xmlns=\"$SML\"><sheetData/></worksheet>"
blank pptx ppt/presentation.xml $ML.presentationml.presentation.main+xml "" \
    ppt/presentation.xml '<p:presentation xmlns:p="http://schemas.openxmlformats.org/presentationml/2006/main"><p:sldSz cx="12192000" cy="6858000"/><p:notesSz cx="6858000" cy="9144000"/></p:presentation>'

pack() { # revision, zip path: zips the pack and prints its signed manifest
    echo "$1" > $stage/pack/office/revision.txt
    rm -f "$2"
    (cd $stage/pack && zip -qXr - office) > "$2"
    local payload="{\"schema\":1,\"revision\":$1,\"sha256\":\"$(sha256sum < "$2" | cut -d' ' -f1)\",\"size\":$(stat -c %s "$2")}"
    local signature=$(printf %s "$payload" | openssl dgst -sha256 -sign $keys/pack.pem | base64 -w0)
    printf '{"payload":"%s","signature":"%s"}\n' "${payload//\"/\\\"}" "$signature"
}
pack 1 $assets/editors.zip > $assets/builtin.json
rm -f $www/office/editor-packs/*.zip
pack 2 $stage/next.zip > $www/office/editor-packs/latest.json
mv $stage/next.zip $www/office/editor-packs/$(sha256sum < $stage/next.zip | cut -d' ' -f1).zip

apk=$www/office/android/Zaldatec-Office-1.0.1.apk
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --version-code 2 --version-name 1.0.1 --replace-version -F $stage/update.apk
apksigner sign --ks $keys/apk.p12 --ks-pass pass:$pass --v4-signing-enabled false --out $apk $stage/update.apk
printf '{"versionCode":2,"versionName":"1.0.1","sha256":"%s","size":%s}\n' \
    "$(sha256sum < $apk | cut -d' ' -f1)" "$(stat -c %s $apk)" > $www/office/android/latest.json
