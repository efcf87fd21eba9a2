// Stand-in for the host's state: on a device the installed app carries the certificate it was
// signed with; under Robolectric it carries none. This gives it the stand-in signing certificate
// (stubs/keys/apk.p12), the one that signs the stand-in update.
package ru.zaldatec.office.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;

public final class StandInSigner {
    /** The certificate under alias in a stand-in PKCS12 store (stubs/keys/apk.p12, "apk": the signer). */
    public static Certificate certificate(String store, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            keys.load(in, "stand-in".toCharArray());
        }
        return keys.getCertificate(alias);
    }

    /** Makes the installed app signed by the given certificate. */
    public static void install(Context context, Certificate certificate) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = new SigningInfo(3, List.of(new Signature(certificate.getEncoded())),
                List.of(certificate.getPublicKey()), null);
    }
}
