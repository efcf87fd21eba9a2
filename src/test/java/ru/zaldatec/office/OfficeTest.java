/*
 * Drives the Office activity under Robolectric and checks the home screen, editor loading, file
 * opening, saving and dialogs without a real WebView. A content provider serves files from a
 * per-test temporary directory, so picker results and saved exports are real files. Helpers walk
 * the view tree to find texts and buttons, drain the main looper after each click, and call the
 * shadow WebView's client directly to intercept requests. page() plays the editor page's side: it
 * finishes loading, answers the setup script and posts "ready" over the message port, which the
 * save tests then use to send data chunks. Several helpers are static so OfflineTest, UpdatesTest
 * and Start reuse them.
 */
package ru.zaldatec.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OfficeTest {
    /** Stands for the system pickers' files: one file of dir per URI. */
    public static class Picker extends ContentProvider {
        /**
         * Set anew by picker() before each test; static because Robolectric creates the provider
         * instance itself.
         */
        static File dir;

        static Uri uri(String name) { return Uri.parse("content://test.picker/" + name); }

        /**
         * Maps a URI to the file named by its last segment, so Picker.uri("a.docx") reads and
         * writes dir/a.docx.
         */
        File file(Uri uri) { return new File(dir, uri.getLastPathSegment()); }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // The display name is the URI's last segment, e.g. Отчёт.docx for
            // Picker.uri("Отчёт.docx"), and it is the only column returned.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens the file with the caller's mode string; this override declares no checked
                // exception, so a missing file or bad mode comes back wrapped in
                // IllegalStateException.
                return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void picker() throws Exception {
        Picker.dir = Files.createTempDirectory("picker").toFile();
        Robolectric.setupContentProvider(Picker.class, "test.picker");
    }

    /**
     * Collects view and all its descendants in depth-first pre-order into found and returns that
     * same list, so the root comes first.
     */
    static List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews too, so their labels appear among the texts in tree order.
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    static void click(View root, String text) {
        // Only an exact label match counts, and the first one in tree order wins.
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                view.performClick();
                // Clicks often post work to the main looper; draining it makes the resulting
                // screen or dialog exist before the caller asserts.
                idle();
                return;
            }
        // Throwing fails the test at the click that could not happen instead of at a later, less
        // clear assertion.
        throw new AssertionError("no button " + text);
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the background work ends in condition, 10 s at most. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms so background threads can progress, then idles so their posted
        // results reach the main thread; 200 rounds give the time bound.
        for (int wait = 0; !condition.getAsBoolean() && wait < 200; wait++) {
            Thread.sleep(50);
            idle();
        }
        // Asserting once more fails the test if time ran out with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown; otherwise the message of the most recent one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static Office launch(Intent intent) {
        // setClass points the intent at Office whatever action it carries; setup() takes the
        // activity through create, start, resume and making it visible.
        return Robolectric.buildActivity(Office.class, intent.setClass(RuntimeEnvironment.getApplication(), Office.class)).setup().get();
    }

    static WebResourceRequest get(String url) {
        // A main-frame GET with no headers; only the URL varies between calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceResponse request(Office office, String url) {
        // Calls the WebView client's interception directly, as the WebView would for a load, and
        // returns its result, possibly null, as is.
        return shadowOf(office.web).getWebViewClient().shouldInterceptRequest(office.web, get(url));
    }

    static byte[] read(WebResourceResponse response) throws Exception {
        // Reads the whole body and closes the stream.
        try (var data = response.getData()) { return data.readAllBytes(); }
    }

    /** Plays the page: finishes loading the start page, runs the setup script and says "ready". */
    static RoboWebMessagePort page(Office office) {
        // The start page is whatever URL the editor last loaded, e.g. Office.BASE + "spreadsheet/"
        // after the spreadsheet card.
        String start = shadowOf(office.web).getLastLoadedUrl();
        shadowOf(office.web).getWebViewClient().onPageFinished(office.web, start);
        // Answers the latest evaluateJavascript call with null, as a finished script with no
        // result would.
        shadowOf(office.web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // The first message channel's second port is the page's end: messages posted on it reach
        // the activity, and messages the activity sends are recorded on it.
        RoboWebMessagePort page = shadowOf(office.web).getCreatedPorts().get(0)[1];
        // Saving depends on this message; saveGuards shows a save before it is refused.
        page.postMessage(new WebMessage("ready"));
        return page;
    }

    static byte[] docx() throws Exception {
        var bytes = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(bytes)) {
            // One entry with a fixed time of 0 makes every call return identical bytes, which the
            // tests need when they compare served or saved files with a fresh docx().
            ZipEntry entry = new ZipEntry("word/document.xml");
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write("<w:document/>".getBytes());
        }
        return bytes.toByteArray();
    }

    Office home() {
        // The launcher intent opens the home screen.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void launcherShowsHome() {
        Office office = home();
        List<View> views = views(office.root, new ArrayList<>());
        // Card labels have three spaces on each side of the dot; the list is exact, so any added,
        // removed or reordered text fails it.
        assertEquals(List.of("Nordel Офис", "Создать файл", "Документ   ·   DOCX", "Таблица   ·   XLSX",
                "Презентация   ·   PPTX", "Открыть файл с устройства…", "О программе и обновления"), texts(office.root));
        // The first ImageView on the screen must have an image set.
        assertNotNull(((ImageView) views.stream().filter(ImageView.class::isInstance).findFirst().get()).getDrawable());
        // Card buttons are those whose label contains the dot; each needs a drawable at index 0,
        // the left position of its compound drawables.
        for (View view : views)
            if (view instanceof Button && ((Button) view).getText().toString().contains("·"))
                assertNotNull(((Button) view).getCompoundDrawables()[0]);
    }

    @Test
    public void cardOpensEditorServedFromBuiltInPack() throws Exception {
        Office office = home();
        click(office.root, "Таблица   ·   XLSX");
        // In the editor the bar holds the back, save and menu buttons in that order.
        assertEquals(List.of("‹ Офис", "Сохранить…", "⋮"), texts(office.bar));
        assertEquals(Office.BASE + "spreadsheet/", shadowOf(office.web).getLastLoadedUrl());
        WebResourceResponse index = request(office, Office.BASE + "spreadsheet/");
        assertEquals("text/html", index.getMimeType());
        // The built-in pack is the zip that offline.zip maps the base revision to; the served
        // index must match its office/spreadsheet/index.html entry byte for byte.
        try (var pack = new ZipFile(office.offline.zip(office.offline.base))) {
            assertArrayEquals(pack.getInputStream(pack.getEntry("office/spreadsheet/index.html")).readAllBytes(), read(index));
        }
        page(office);
        String setup = shadowOf(office.web).getLastEvaluatedJavascript();
        // The evaluated setup script must begin with office.script and include the check on the
        // message data.
        assertTrue(setup.startsWith(office.script) && setup.contains("e.data!=='zaldatec-files'"));
        // ready is true once the page has posted "ready" through page().
        assertTrue(office.ready);
    }

    @Test
    public void pickedFileOpensInEditor() throws Exception {
        Files.write(new File(Picker.dir, "Отчёт.docx").toPath(), docx());
        Office office = home();
        click(office.root, "Открыть файл с устройства…");
        // The open button starts the system picker for a result rather than a plain activity.
        ShadowActivity.IntentForResult picker = shadowOf(office).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // 10 is the request code for opening; the direct onActivityResult call below reuses that
        // path.
        assertEquals(10, picker.requestCode);
        shadowOf(office).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Picker.uri("Отчёт.docx")));
        // The picked file is served under android-input/ plus the activity's token, with its bytes
        // unchanged.
        String input = Office.BASE + "android-input/" + office.token;
        WebResourceResponse file = request(office, input);
        assertEquals(Office.MIME[0], file.getMimeType());
        assertArrayEquals(docx(), read(file));
        page(office);
        String setup = shadowOf(office.web).getLastEvaluatedJavascript();
        // The setup script receives the type taken from the extension, the display name from
        // Picker's query, and the token.
        assertTrue(setup.contains("(\"docx\",\"Отчёт.docx\",") && setup.contains(office.token));

        Files.write(new File(Picker.dir, "notes.txt").toPath(), new byte[]{1});
        // A .txt file is refused with a dialog naming the three supported formats.
        office.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Picker.uri("notes.txt")));
        assertEquals("Поддерживаются DOCX, XLSX и PPTX.", dialogMessage());
    }

    @Test
    public void viewIntentOpensEditor() throws Exception {
        Files.write(new File(Picker.dir, "Слайды.pptx").toPath(), docx());
        // The content is the docx zip but the name ends in .pptx, and the presentation editor
        // opens: the editor follows the extension, not the bytes.
        Office office = launch(new Intent(Intent.ACTION_VIEW, Picker.uri("Слайды.pptx")));
        assertEquals(Office.BASE + "presentation/", shadowOf(office.web).getLastLoadedUrl());
        assertArrayEquals(docx(), read(request(office, Office.BASE + "android-input/" + office.token)));
    }

    @Test
    public void saveWritesExportToChosenFile() throws Exception {
        Office office = home();
        click(office.root, "Документ   ·   DOCX");
        RoboWebMessagePort page = page(office);
        click(office.bar, "Сохранить…");
        // Save only asks the page for data; the page answers with chunks and then "done".
        assertEquals(List.of("save"), page.getReceivedMessages());
        String data = Base64.encodeToString(docx(), Base64.NO_WRAP);
        // The base64 text is split after 8 characters, a multiple of 4, so both parts are whole
        // base64 groups; each chunk is acknowledged with "next".
        page.postMessage(new WebMessage("data:" + data.substring(0, 8)));
        page.postMessage(new WebMessage("data:" + data.substring(8)));
        page.postMessage(new WebMessage("done"));
        assertEquals(List.of("save", "next", "next"), page.getReceivedMessages());
        // Only after "done" does the app ask where to store the file, suggesting Документ.docx.
        ShadowActivity.IntentForResult create = shadowOf(office).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("Документ.docx", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        // 11 is the request code for saving.
        assertEquals(11, create.requestCode);
        shadowOf(office).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Picker.uri("saved.docx")));
        // The write runs in the background, so the test polls for the success toast; then the
        // chosen file holds exactly the sent bytes and the save state is cleared.
        await(() -> "Файл сохранён".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(docx(), Files.readAllBytes(new File(Picker.dir, "saved.docx").toPath()));
        assertTrue(!office.saving && office.output == null);

        click(office.bar, "Сохранить…");
        // A save whose data is the four bytes of "text" ends in an error dialog, and no location
        // is asked for.
        page.postMessage(new WebMessage("data:" + Base64.encodeToString("text".getBytes(), Base64.NO_WRAP)));
        page.postMessage(new WebMessage("done"));
        assertTrue(dialogMessage().startsWith("Операция не завершена: "));
        assertTrue(!office.saving && shadowOf(office).getNextStartedActivityForResult() == null);
    }

    @Test
    public void pageFileChooserGetsOnlyAllowedUris() {
        Office office = home();
        click(office.root, "Документ   ·   DOCX");
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            // MODE_OPEN with no accept types: the plain single-file case.
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        for (Uri uri : new Uri[]{Picker.uri("a.docx"), Uri.parse("file:///sdcard/a.docx"), UpdateFile.URI}) {
            // chosen is reset to an empty array before each pick, so a null afterwards proves the
            // callback got null rather than never being called.
            chosen.set(new Uri[0]);
            assertTrue(shadowOf(office.web).getWebChromeClient().onShowFileChooser(office.web, chosen::set, params));
            ShadowActivity.IntentForResult picker = shadowOf(office).getNextStartedActivityForResult();
            // 12 is the request code for the page's own file chooser.
            assertEquals(12, picker.requestCode);
            shadowOf(office).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
            // Only a content URI other than UpdateFile.URI reaches the page; a file URI and the
            // update provider's URI are answered with null. The reference comparison works because
            // the loop element is the same UpdateFile.URI object.
            assertArrayEquals(uri.getScheme().equals("content") && uri != UpdateFile.URI ? new Uri[]{uri} : null, chosen.get());
        }
    }

    @Test
    public void backOffersToSaveAndReturnsHome() {
        Office office = home();
        click(office.root, "Документ   ·   DOCX");
        // Leaving an editor asks first instead of going straight home.
        office.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Закрыть документ?", shadowOf(dialog).getTitle());
        assertEquals("Сохранить", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Отмена", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The neutral button closes the document: the web view is dropped and the home screen is
        // back.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(office.web);
        assertEquals("Nordel Офис", texts(office.root).get(0));
    }

    @Test
    public void saveGuards() {
        Office office = home();
        click(office.root, "Документ   ·   DOCX");
        click(office.bar, "Сохранить…");
        // Before the page is ready, a save is refused with a toast asking the user to wait for
        // loading.
        assertEquals("Дождитесь загрузки документа", ShadowToast.getTextOfLatestToast());
        RoboWebMessagePort page = page(office);
        // The first click starts a save; the second, while it runs, only gets a toast.
        click(office.bar, "Сохранить…");
        click(office.bar, "Сохранить…");
        assertEquals("Уже идёт сохранение", ShadowToast.getTextOfLatestToast());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Back during a save shows no new dialog.
        office.onBackPressed();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // A chunk of 65536 base64 characters (49152 bytes) is accepted and answered with "next";
        // at 65537 characters it is rejected as an invalid block and the save ends.
        page.postMessage(new WebMessage("data:" + "A".repeat(65536)));
        assertTrue(office.saving && page.getReceivedMessages().contains("next"));
        page.postMessage(new WebMessage("data:" + "A".repeat(65537)));
        assertEquals("Операция не завершена: Некорректный блок", dialogMessage());
        click(office.bar, "Сохранить…");
        // Moving the clock 61 s with no answer from the page ends the new save with a timeout
        // error, so the wait limit is at most 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(dialogMessage().startsWith("Операция не завершена: Редактор не ответил") && !office.saving);
    }

    @Test
    public void updateAuthorityAndNonContentUrisAreRefused() {
        // Both the app's own update URI and a file URI are refused before any editor is made.
        for (Uri uri : new Uri[]{UpdateFile.URI, Uri.parse("file:///sdcard/a.docx")}) {
            Office office = launch(new Intent(Intent.ACTION_VIEW, uri));
            assertNull(office.web);
            assertEquals("Выберите офисный файл через приложение «Файлы».", dialogMessage());
        }
    }

    @Test
    public void offlineViewServesOnlyEditorHostUntilClosed() {
        Office office = home();
        // View is an inner class, so each instance belongs to this offline object.
        Offline.View view = office.offline.new View();
        // Another host gets nothing, even with an editor-like path.
        assertNull(view.read(get("https://packs.example/office/word/")));
        // The editor host serves entries from the pack; a path with no entry gets null.
        assertNotNull(view.read(get(Office.BASE + "word/")));
        assertNull(view.read(get(Office.BASE + "missing.js")));
        // After close, even a served path returns null.
        view.close();
        assertNull(view.read(get(Office.BASE + "word/")));
    }
}
