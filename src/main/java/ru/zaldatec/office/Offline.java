/*
 * Serves offline editor files to a WebView from signed, hash-checked zip packs, choosing between
 * the pack bundled in the app assets and a newer one downloaded in the background. Every manifest
 * is a JSON envelope whose payload must pass an RSA signature check against a key read from
 * assets, and the constructor verifies the built-in manifest as the baseline. refresh fetches a
 * newer manifest and pack, stores the pack under its SHA-256 name, and only then replaces
 * latest.json, which selected reads back. View opens the chosen pack once and answers matching
 * requests from its entries, extracting the built-in pack on first need.
 */
package ru.zaldatec.office;

import android.content.Context;
import android.net.Uri;
import android.system.Os;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class Offline {
    static final String REMOTE = "https://packs.example/office/editor-packs/";
    /**
     * Static, so only one refresh thread runs per process at a time across all instances.
     */
    static final AtomicBoolean checking = new AtomicBoolean();

    final Context context;
    final File dir;
    final PublicKey key;
    /**
     * Baseline manifest from builtin.json; selected returns this same object as its fallback,
     * which View compares by identity.
     */
    final JSONObject base;

    Offline(Context context) throws Exception {
        this.context = context.getApplicationContext();
        dir = new File(context.getNoBackupFilesDir(), "editor-packs");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        var pem = asset("public.pem").replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "");
        key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        base = verify(asset("builtin.json"));
    }

    String asset(String name) throws IOException {
        try (var stream = context.getAssets().open(name)) {
            return text(stream);
        }
    }

    static String text(InputStream stream) throws IOException {
        var buffer = new ByteArrayOutputStream();
        var chunk = new byte[4096];
        for (int size; (size = stream.read(chunk)) != -1;) {
            // Checked before each append, so 32768 bytes in total pass while 32769 throw, keeping
            // manifests small.
            if (buffer.size() + size > 32 * 1024) throw new IOException("manifest");
            buffer.write(chunk, 0, size);
        }
        return buffer.toString("UTF-8");
    }

    JSONObject verify(String text) throws Exception {
        var envelope = new JSONObject(text);
        var payload = envelope.getString("payload");
        var signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        // The signature covers the exact UTF-8 bytes of the payload string, which is parsed only
        // after it verifies.
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT)))
            throw new IOException("Подпись пакета");
        var value = new JSONObject(payload);
        // Accepts schema 1, revision at least 1, a lowercase 64-digit hex digest and a size from 1
        // byte up to 160 MiB (167772160 bytes).
        if (value.getInt("schema") != 1 || value.getLong("revision") < 1
                || !value.getString("sha256").matches("[0-9a-f]{64}")
                || value.getLong("size") <= 0 || value.getLong("size") > 160L * 1024 * 1024)
            throw new IOException("Формат пакета");
        return value;
    }

    File zip(JSONObject metadata) throws Exception {
        // Packs are named by their digest, so manifests naming the same content share one file.
        return new File(dir, metadata.getString("sha256") + ".zip");
    }

    JSONObject selected() {
        try (var stream = new FileInputStream(new File(dir, "latest.json"))) {
            var value = verify(text(stream));
            // A newer manifest counts only if its pack is on disk at full size; a missing file has
            // length 0 and fails here, and any read, parse or signature error falls through to
            // base.
            if (value.getLong("revision") > base.getLong("revision")
                    && zip(value).length() == value.getLong("size"))
                return value;
        } catch (Exception ignored) {
        }
        return base;
    }

    void writePack(JSONObject metadata, InputStream stream) throws Exception {
        // Staged in the same directory so the final rename stays on one filesystem and no
        // half-written file ever carries the digest name.
        var pack = File.createTempFile("stage-", ".zip", dir);
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            long expected = metadata.getLong("size"), actual = 0;
            var chunk = new byte[65536];
            try (var target = new FileOutputStream(pack)) {
                for (int size; (size = stream.read(chunk)) != -1;) {
                    actual += size;
                    // Stops as soon as the stream passes the declared size instead of writing the
                    // excess.
                    if (actual > expected) throw new IOException("Размер пакета");
                    digest.update(chunk, 0, size);
                    target.write(chunk, 0, size);
                }
            }
            // A short stream or a digest mismatch rejects the pack; the comparison is
            // case-sensitive against the lowercase digest the manifest must hold.
            if (actual != expected || !Updates.hex(digest.digest())
                    .equals(metadata.getString("sha256")))
                throw new IOException("Проверка пакета");
            try (var archive = new ZipFile(pack)) {
                // Each route in Office.ROUTE needs an office/<route>/index.html entry, otherwise
                // the pack is refused.
                for (var route : Office.ROUTE)
                    if (archive.getEntry("office/" + route + "/index.html") == null)
                        throw new IOException("Неполный пакет");
            }
            // Os.rename replaces any existing file of that name; the delete below then finds
            // nothing on success and removes the stage on any failure.
            Os.rename(pack.toString(), zip(metadata).toString());
        } finally {
            pack.delete();
        }
    }

    static HttpURLConnection request(String path) throws Exception {
        var connection = (HttpURLConnection) new URL(REMOTE + path).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx answer fails like any other non-200 code.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP");
        }
        return connection;
    }

    void refresh() {
        // Returns at once if a check is already running.
        if (!checking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                var meta = request("latest.json");
                String text;
                try (var input = meta.getInputStream()) {
                    text = text(input);
                } finally {
                    meta.disconnect();
                }
                var metadata = verify(text);
                // Nothing is downloaded unless the remote revision beats the currently usable one,
                // base included.
                if (metadata.getLong("revision") <= selected().getLong("revision")) return;
                var pack = request(metadata.getString("sha256") + ".zip");
                try (var input = pack.getInputStream()) {
                    writePack(metadata, input);
                } finally {
                    pack.disconnect();
                }
                // The manifest is published only after its pack is in place, through a synced file
                // renamed over latest.json, so selected never sees a torn manifest or one whose
                // pack is absent.
                var stage = new File(dir, "manifest.next");
                try (var target = new FileOutputStream(stage)) {
                    target.write(text.getBytes(StandardCharsets.UTF_8));
                    target.getFD().sync();
                }
                Os.rename(stage.toString(), new File(dir, "latest.json").toString());
                // Removes superseded packs, keeping the built-in one and the one just installed;
                // stage- temp files do not match the digest pattern.
                var children = dir.listFiles();
                if (children != null)
                    for (var child : children)
                        if (child.getName().matches("[0-9a-f]{64}\\.zip") && !child.equals(zip(base))
                                && !child.equals(zip(metadata))) //noinspection ResultOfMethodCallIgnored
                            child.delete();
            } catch (Exception ignored) {
            } finally {
                // Cleared on every exit path, including the early return and errors, so a later
                // refresh can run.
                checking.set(false);
            }
        }, "editor-updates").start();
    }

    ZipFile builtin() throws Exception {
        // Class-wide lock so concurrent Views in any instance do not extract the bundled pack at
        // the same time.
        synchronized (Offline.class) {
            var pack = zip(base);
            // Extracts the bundled editors.zip only when the on-disk copy is missing or has the
            // wrong length; writePack rechecks its size and digest.
            if (pack.length() != base.getLong("size")) {
                try (var stream = context.getAssets().open("editors.zip")) {
                    writePack(base, stream);
                }
            }
            return new ZipFile(pack);
        }
    }

    /**
     * Holds one open pack for its lifetime, so a pack installed later by refresh is only used by a
     * new View.
     */
    final class View {
        ZipFile open;
        boolean closed;

        synchronized WebResourceResponse read(WebResourceRequest request) {
            var uri = request.getUrl();
            // Anything other than GET over https to the app's own host returns null and is left to
            // the WebView.
            if (closed || !"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
                    || !"nordel.example".equals(uri.getAuthority())) return null;
            try {
                if (open == null) {
                    var selected = selected();
                    // Identity check, since selected returns base itself when no newer pack
                    // qualifies; if the newer pack fails to open, the built-in one is used
                    // instead.
                    if (selected != base) try {
                        open = new ZipFile(zip(selected));
                    } catch (IOException ignored) {
                    }
                    if (open == null) open = builtin();
                }
                // Drops the leading slash and maps directory paths to index.html, so /docs/
                // becomes docs/index.html.
                var path = uri.getPath().substring(1);
                if (path.endsWith("/")) path += "index.html";
                var entry = open.getEntry(path);
                if (entry == null) return null;
                // A path with no dot yields the whole path as its extension, which normally
                // matches no type and ends up as application/octet-stream.
                var extension = path.substring(path.lastIndexOf('.') + 1);
                var type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // Fixed types for the core web formats so they do not depend on the device's MIME
                // table.
                if (extension.equals("js")) type = "text/javascript";
                if (extension.equals("wasm")) type = "application/wasm";
                if (extension.equals("css")) type = "text/css";
                if (extension.equals("html")) type = "text/html";
                // Only text types and JSON get a UTF-8 charset; no-store keeps the WebView from
                // caching files that can change with the pack.
                return new WebResourceResponse(type == null ? "application/octet-stream" : type,
                        type != null && (type.startsWith("text/") || type.equals("application/json"))
                                ? "UTF-8" : null, 200, "OK",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        open.getInputStream(entry));
            } catch (Exception exception) {
                // Errors are logged and answered with null, leaving the request to the WebView.
                Log.e("ZaldatecOffice", "Чтение локального редактора", exception);
                return null;
            }
        }

        synchronized void close() {
            // Set before closing so later reads return null rather than reopening a pack; the lock
            // makes this wait for a read in progress.
            closed = true;
            try {
                if (open != null) open.close();
            } catch (IOException ignored) {
            }
        }

    }
}
