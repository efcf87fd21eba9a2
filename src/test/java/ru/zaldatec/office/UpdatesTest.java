/*
 * Tests the in-app update flow against StubServer: the about dialog's check, the offer, the
 * download and its checks, the install-permission step, and the UpdateFile provider that hands the
 * APK to the installer. Each test starts with the default served update and the signing
 * certificate installed. serve() republishes latest.json with one field changed so a single check
 * can fail. checkFromAbout() and download() click through the dialogs and poll updates.busy until
 * the background work ends.
 */
package ru.zaldatec.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.zaldatec.office.OfficeTest.await;
import static ru.zaldatec.office.OfficeTest.click;
import static ru.zaldatec.office.OfficeTest.dialogMessage;
import static ru.zaldatec.office.OfficeTest.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.json.JSONObject;

import ru.zaldatec.office.stubs.StandInSigner;
import ru.zaldatec.office.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The served update APK; latest.json sits beside it.
     */
    static final Path APK = StubServer.WWW.resolve("office/android/Zaldatec-Office-1.0.1.apk");
    Office office;

    @Before
    public void start() throws Exception {
        StubServer.serve(StubServer.WWW);
        office = OfficeTest.launch(new Intent(Intent.ACTION_MAIN));
        // Installs the certificate from apk.p12 for the activity; the signer case below swaps in
        // another to make it differ.
        StandInSigner.install(office, StandInSigner.certificate("stubs/keys/apk.p12", "apk"));
    }

    @After
    public void stop() { StubServer.stop(); }

    /** Serves the stand-in update under a latest.json with the given fields changed. */
    static void serve(String key, Object value) throws Exception {
        // A new web root per call, so earlier files are not served.
        Path www = Files.createTempDirectory("www"), android = Files.createDirectories(www.resolve("office/android"));
        Files.copy(APK, android.resolve(APK.getFileName()));
        // Only the named field changes and the APK is copied unchanged, so e.g. size + 1 no longer
        // matches it.
        JSONObject latest = new JSONObject(Files.readString(APK.resolveSibling("latest.json"))).put(key, value);
        Files.writeString(android.resolve("latest.json"), latest.toString());
        StubServer.serve(www);
    }

    void checkFromAbout() throws Exception {
        click(office.root, "О программе и обновления");
        // The positive button is passed as the root; views() includes the root, so click finds the
        // button itself by its label.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE), "Проверить обновления");
        await(() -> !office.updates.busy);
    }

    /** Checks, takes the offer and waits for the download's end. */
    void download() throws Exception {
        checkFromAbout();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // A newer version shows an offer whose positive button downloads and updates.
        assertEquals("Скачать и обновить", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> !office.updates.busy);
    }

    @Test
    public void aboutShowsVersionAndCheck() {
        click(office.root, "О программе и обновления");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nordel Офис 1.0.0", shadowOf(about).getTitle());
        assertEquals("Проверить обновления", about.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void checkFromAboutReportsEachOutcome() throws Exception {
        checkFromAbout();
        assertEquals("Доступна новая версия для Android.", dialogMessage());
        // versionCode 1 is reported as no newer version.
        serve("versionCode", 1);
        checkFromAbout();
        assertEquals("Установлена актуальная версия", dialogMessage());
        // With the server stopped, the check fails with an error message.
        StubServer.stop();
        checkFromAbout();
        assertTrue(dialogMessage().startsWith("Не удалось проверить обновления: "));
    }

    @Test
    public void downloadVerifiesAndInstallsThroughUpdateFile() throws Exception {
        download();
        // The download ends in the file UpdateFile.apk gives, byte for byte the served APK.
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(UpdateFile.apk(office).toPath()));
        ShadowActivity.IntentForResult permission = shadowOf(office).getNextStartedActivityForResult();
        // Without permission to install packages, the app first opens that settings page with
        // request code 85.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.getAction());
        assertEquals(85, permission.requestCode);
        // Granting it and returning the result leads to the installer intent: the provider URI,
        // the APK MIME type and a read grant.
        shadowOf(office.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(office).receiveResult(permission.intent, Activity.RESULT_OK, null);
        Intent installer = shadowOf(office).getNextStartedActivity();
        assertEquals(UpdateFile.URI, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installInEditorOffersSaveFirst() throws Exception {
        click(office.root, "Документ   ·   DOCX");
        // A non-null pending lets install() run without a download.
        office.updates.pending = new JSONObject();
        office.updates.install();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сохранить документ перед обновлением?", shadowOf(offer).getTitle());
        // The neutral button skips saving and goes on to the permission request.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(85, shadowOf(office).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void updateFileServesApkReadOnly() throws Exception {
        Files.copy(APK, UpdateFile.apk(office).toPath());
        ContentResolver resolver = office.getContentResolver();
        // Reading the update URI gives the APK bytes.
        try (var in = resolver.openInputStream(UpdateFile.URI)) {
            assertArrayEquals(Files.readAllBytes(APK), in.readAllBytes());
        }
        try (var row = resolver.query(UpdateFile.URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The query reports a fixed display name and the file's actual size.
            assertEquals("Zaldatec-Office.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(Files.size(APK), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateFile.URI));
        Uri other = Uri.parse("content://ru.zaldatec.office.updates/other.apk");
        // Write and read-write modes on the update URI, and any mode on another path, fail to
        // open.
        for (String[] open : new String[][]{{UpdateFile.URI.toString(), "w"}, {UpdateFile.URI.toString(), "rw"}, {other.toString(), "r"}})
            try {
                resolver.openFileDescriptor(Uri.parse(open[0]), open[1]).close();
                fail(open[1]);
            } catch (FileNotFoundException expected) {
            }
        // Other paths have no row.
        assertNull(resolver.query(other, null, null, null, null));
        try {
            // Inserting is not supported.
            resolver.insert(UpdateFile.URI, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void badDownloadsEndInMessageWithNothingLeft() throws Exception {
        // Cases: a size one byte too large, a sha256 that differs from the APK's, versionCode 3,
        // and a different signer certificate.
        for (Object[] bad : new Object[][]{{"size", Files.size(APK) + 1}, {"sha256", "0".repeat(64)},
                {"versionCode", 3}, {"signer", null}}) {
            // For the signer case the served files stay as they are and a different certificate is
            // installed instead.
            if (bad[1] == null)
                StandInSigner.install(office, StandInSigner.certificate("stubs/tls/trust.p12", "server"));
            else
                serve((String) bad[0], bad[1]);
            download();
            assertTrue(bad[0].toString(), dialogMessage().startsWith("Обновление: "));
            // Every file, finished or partial, must be gone from the cache directory;
            // subdirectories are not counted.
            assertEquals(0, Objects.requireNonNull(office.getCacheDir().listFiles(File::isFile)).length);
            // pending is cleared after each failure.
            assertNull(office.updates.pending);
        }
    }

    @Test
    public void cancelEndsWithoutMessage() throws Exception {
        checkFromAbout();
        // The offer comes from the running server; the download then goes to the socket below.
        StubServer.stop();
        // A server that holds the download until Отмена is pressed.
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept fails after 10 s if the download never connects.
            silent.setSoTimeout(10_000);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // Cancel is pressed while the connection waits unanswered in the backlog.
            progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            // Accepting and closing only after the cancel ends the connection the download held
            // open.
            silent.accept().close();
            await(() -> !office.updates.busy);
            // No dialog follows the progress one: cancelling shows no message.
            assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
