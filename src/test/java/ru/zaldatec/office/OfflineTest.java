/*
 * Checks how the editor pack is refreshed from the pack server. A valid, newer, signed pack is
 * downloaded into offline.dir and used by the next editor, while bad or not-newer ones leave
 * nothing behind. Each test runs against StubServer and reads the served revision through the
 * activity's request interception. refresh() publishes a manifest and zip in a new web root and
 * waits for the check, and manifest() builds signed payloads so single fields can be varied.
 */
package ru.zaldatec.office;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.zaldatec.office.OfficeTest.await;
import static ru.zaldatec.office.OfficeTest.read;
import static ru.zaldatec.office.OfficeTest.request;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ru.zaldatec.office.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Holds latest.json and the zips of the default served pack.
     */
    static final Path PACKS = StubServer.WWW.resolve("office/editor-packs");
    Office office;

    @Before
    public void start() throws Exception {
        // Offline.checking is static, so a check left running by an earlier test must end before
        // this one starts.
        await(() -> !Offline.checking.get());
        StubServer.serve(StubServer.WWW);
        // MAIN without the launcher category still opens the home screen.
        office = OfficeTest.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stop() { StubServer.stop(); }

    String revision() throws Exception {
        // revision.txt from the selected pack, with surrounding whitespace trimmed.
        return new String(read(request(office, Office.BASE + "revision.txt")), UTF_8).trim();
    }

    /** The file name of the served revision 2 pack. */
    String next() throws Exception {
        return office.offline.zip(office.offline.verify(Files.readString(PACKS.resolve("latest.json")))).getName();
    }

    /** A manifest for zip signed with the stand-in pack key. */
    static JSONObject manifest(byte[] zip, int revision) throws Exception {
        // Drops the PEM header and footer lines and all whitespace, leaving the base64 of the
        // PKCS#8 key.
        String pem = Files.readString(Path.of("stubs/keys/pack.pem")).replaceAll("-----[^-]+-----|\\s", "");
        // The payload covers schema, revision, the hex SHA-256 of the zip and its byte length; the
        // signature is over its UTF-8 bytes, so it matches only this exact text.
        String payload = new JSONObject().put("schema", 1).put("revision", revision)
                .put("sha256", Updates.hex(MessageDigest.getInstance("SHA-256").digest(zip))).put("size", zip.length).toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem))));
        signer.update(payload.getBytes(UTF_8));
        return new JSONObject().put("payload", payload).put("signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** Serves manifest and zip as the pack server's newest, and refreshes. */
    void refresh(JSONObject manifest, byte[] zip) throws Exception {
        Path www = Files.createTempDirectory("www"), packs = Files.createDirectories(www.resolve("office/editor-packs"));
        Files.writeString(packs.resolve("latest.json"), manifest.toString());
        // The zip is stored under its own hash, the name the manifest's sha256 field gives.
        Files.write(packs.resolve(new JSONObject(manifest.getString("payload")).getString("sha256") + ".zip"), zip);
        StubServer.serve(www);
        office.offline.refresh();
        // Waits for the background check started by refresh to end.
        await(() -> !Offline.checking.get());
    }

    @Test
    public void refreshPutsNewerPackInPlaceForNextEditor() throws Exception {
        // A leftover file shaped like a pack name, which the refresh must remove.
        File stale = new File(office.offline.dir, "0".repeat(64) + ".zip");
        Files.write(stale.toPath(), new byte[]{1});
        OfficeTest.click(office.root, "Документ   ·   DOCX");
        assertEquals("1", revision());
        // Advancing the clock 1.7 s lets the delayed background check start; its end is awaited
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        await(() -> !Offline.checking.get());
        // The open editor keeps revision 1 after the check.
        assertEquals("1", revision());
        // A new editor picks up revision 2.
        office.editor(0, null, "Документ.docx");
        assertEquals("2", revision());
        assertArrayEquals(Files.readAllBytes(PACKS.resolve("latest.json")),
                Files.readAllBytes(new File(office.offline.dir, "latest.json").toPath()));
        // The directory ends with exactly the base pack's name, the new pack and latest.json, so
        // the leftover file is gone.
        assertEquals(Set.of(office.offline.zip(office.offline.base).getName(), next(), "latest.json"), Set.of(office.offline.dir.list()));
    }

    @Test
    public void badOrOlderPacksLeaveThePackInUse() throws Exception {
        // longer adds one byte, so the size no longer matches; flipped changes one bit in the
        // middle, keeping the size but changing the hash.
        byte[] next = Files.readAllBytes(PACKS.resolve(next())), longer = Arrays.copyOf(next, next.length + 1), flipped = next.clone();
        flipped[flipped.length / 2] ^= 1;
        var partial = new ByteArrayOutputStream();
        // Copies every entry except the presentation index into a new zip: a pack that lacks one
        // editor's start page.
        try (var in = new ZipInputStream(new ByteArrayInputStream(next)); var out = new ZipOutputStream(partial)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                if (!entry.getName().equals("office/presentation/index.html")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.transferTo(out);
                }
        }
        // A revision-2 payload carrying the signature made for the revision-3 payload.
        JSONObject forged = manifest(next, 2).put("signature", manifest(next, 3).getString("signature"));
        // The built-in pack with its own manifest, which is valid but not newer than the pack in
        // use.
        byte[] builtin = office.getAssets().open("editors.zip").readAllBytes();
        Object[][] cases = {{forged, next}, {manifest(next, 2), longer}, {manifest(next, 2), flipped},
                {manifest(partial.toByteArray(), 2), partial.toByteArray()},
                {new JSONObject(office.offline.asset("builtin.json")), builtin}};
        for (Object[] bad : cases) {
            refresh((JSONObject) bad[0], (byte[]) bad[1]);
            // After each bad case the directory is empty, with not even latest.json kept, and the
            // selected pack is still the base one.
            assertEquals(0, office.offline.dir.list().length);
            assertEquals(office.offline.base, office.offline.selected());
        }
    }
}
