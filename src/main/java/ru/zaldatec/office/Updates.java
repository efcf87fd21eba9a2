/*
 * Checks a remote release manifest, downloads the announced APK and installs it only after it
 * passes every check. check() fetches latest.json on a worker thread and offers a dialog when the
 * version is newer; confirming calls download(). download() streams the APK to a temp file while
 * hashing it, then checks the size, SHA-256, package name, version and signer. It then moves the
 * file to UpdateFile.apk, stores the manifest in pending and calls install(). install() leads to
 * launch(). The busy flag is set before each worker starts and cleared on the UI thread, so a
 * check and a download never run together.
 */
package ru.zaldatec.office;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class Updates {
    static final String BASE = "https://updates.example/office/android/";
    final Office office;
    /**
     * Set on the calling thread and cleared inside office.ui callbacks; while true, check() and
     * download() return at once.
     */
    boolean busy;
    /**
     * Manifest of a downloaded APK that passed verification; install() does nothing while this is
     * null.
     */
    JSONObject pending;
    /**
     * Set just before the unknown-sources settings screen is opened by launch().
     */
    boolean awaitPermission;

    Updates(Office office) {
        this.office = office;
    }

    /**
     * getResponseCode() sends the request, so failures surface here. Redirects are not followed,
     * so a 3xx reply counts as an error. On success the caller owns the connection and must
     * disconnect it.
     */
    static HttpURLConnection connect(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(12000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(false);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("Сервер обновлений недоступен");
        }
        return c;
    }

    /**
     * Two lowercase digits per byte, for example {0x0a, (byte) 0xff} gives "0aff". Lowercase with
     * Locale.ROOT matches the [a-f0-9]{64} manifest check.
     */
    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte value : bytes) b.append(String.format(Locale.ROOT, "%02x", value));
        return b.toString();
    }

    /**
     * With report false, only a newer version produces any UI. With report true, the up-to-date
     * and failure cases are also shown.
     */
    void check(boolean report) {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                HttpURLConnection c = connect("latest.json");
                String body;
                try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        // Checked before writing, so a body over 8192 bytes is rejected as soon as
                        // a chunk would cross the limit.
                        if (out.size() + n > 8192) throw new IOException();
                        out.write(buf, 0, n);
                    }
                    body = out.toString("UTF-8");
                } finally {
                    c.disconnect();
                }
                JSONObject manifest = new JSONObject(body);
                long current = office.getPackageManager().getPackageInfo(office.getPackageName(), 0).getLongVersionCode();
                int latest = manifest.getInt("versionCode");
                String name = manifest.getString("versionName");
                // The name must look like 1.2.3 and the hash must be 64 lowercase hex digits.
                // Otherwise nothing is shown except the error when report is set.
                if (!name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") || !manifest.getString("sha256").matches("[a-f0-9]{64}"))
                    throw new IOException("Некорректные сведения о выпуске");
                office.ui(() -> {
                    busy = false;
                    // An equal versionCode counts as current, so no dialog appears.
                    if (latest <= current) {
                        if (report) office.message("Установлена актуальная версия");
                        return;
                    }
                    new AlertDialog.Builder(office).setTitle("Zaldatec Офис " + name).setMessage("Доступна новая версия для Android.")
                            .setNegativeButton("Позже", null).setPositiveButton("Скачать и обновить", (d, w) -> download(manifest)).show();
                });
            } catch (Exception e) {
                office.ui(() -> {
                    busy = false;
                    if (report) office.message("Не удалось проверить обновления: " + e.getMessage());
                });
            }
        }).start();
    }

    void download(JSONObject manifest) {
        if (busy) return;
        busy = true;
        // Written by the Cancel button on the UI thread and polled by the worker before each
        // chunk.
        AtomicBoolean cancelled = new AtomicBoolean();
        ProgressDialog progress = new ProgressDialog(office);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setTitle("Загрузка обновления");
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Отмена", (d, w) -> cancelled.set(true));
        progress.show();
        new Thread(() -> {
            File temp = null;
            try {
                long length = manifest.getLong("size");
                // Rejects a missing, zero or negative size and anything above 268435456 bytes (256
                // MiB) before any network use.
                if (length < 1 || length > 268435456) throw new IOException("Некорректный размер APK");
                temp = File.createTempFile("download-", ".apk", office.getCacheDir());
                HttpURLConnection c = connect("Zaldatec-Office-" + manifest.getString("versionName") + ".apk");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                int lastPercent = -1;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        if (cancelled.get() || office.isDestroyed()) throw new IOException("Отменено");
                        written += n;
                        // An over-long stream fails at the first chunk that goes past the
                        // announced size.
                        if (written > length) throw new IOException("Неверный размер");
                        out.write(buf, 0, n);
                        digest.update(buf, 0, n);
                        // For example, 32768 of 65536 bytes gives 50. A UI update is posted only
                        // when the whole percent changes, not per chunk.
                        int percent = (int) (written * 100 / length);
                        if (lastPercent != percent) {
                            lastPercent = percent;
                            office.ui(() -> progress.setProgress(percent));
                        }
                    }
                } finally {
                    c.disconnect();
                }
                // A stream that ends early leaves written below length and fails here, as does any
                // hash mismatch.
                if (written != length || !hex(digest.digest()).equals(manifest.getString("sha256")))
                    throw new IOException("Контрольная сумма не совпала");
                // The APK must be the same package, exactly the announced newer version, and signed by the same key.
                PackageManager pm = office.getPackageManager();
                PackageInfo update = pm.getPackageArchiveInfo(temp.toString(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = pm.getPackageInfo(office.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // update is null when the file cannot be parsed as an APK. Arrays.equals requires
                // the same signers in the same order.
                if (update == null || !installed.packageName.equals(update.packageName) || update.getLongVersionCode() != manifest.getInt("versionCode")
                        || update.getLongVersionCode() <= installed.getLongVersionCode() || !Arrays.equals(update.signingInfo.getApkContentsSigners(), installed.signingInfo.getApkContentsSigners()))
                    throw new IOException("Подпись или версия APK не прошла проверку");
                // renameTo reports failure by returning false, so it is turned into an exception.
                if (!temp.renameTo(UpdateFile.apk(office))) throw new IOException("Не удалось сохранить APK");
                office.ui(() -> {
                    busy = false;
                    progress.dismiss();
                    pending = manifest;
                    install();
                });
                // Clearing temp stops the finally block from deleting the path; any exception
                // before this line leaves it set so the partial file is removed.
                temp = null;
            } catch (Exception e) {
                office.ui(() -> {
                    busy = false;
                    progress.dismiss();
                    // A user cancel closes the dialog silently; other failures show their message.
                    if (!cancelled.get()) office.message("Обновление: " + e.getMessage());
                });
            } finally {
                if (temp != null) temp.delete();
            }
        }).start();
    }

    /**
     * While the editor is open, launch() is deferred through offerInstallAfterSave.
     */
    void install() {
        if (pending != null) {
            if (office.inEditor()) office.offerInstallAfterSave(this::launch);
            else launch();
        }
    }

    void launch() {
        try {
            // Without the install permission, this call opens the per-app settings page and
            // installs nothing, so launch() must run again later.
            if (!office.getPackageManager().canRequestPackageInstalls()) {
                awaitPermission = true;
                office.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + office.getPackageName())), 85);
                return;
            }
            // The installer reads the APK through UpdateFile.URI, and the read-grant flag lets it
            // open that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateFile.URI, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            office.startActivity(intent);
        } catch (Exception e) {
            office.message("Установка: " + e.getMessage());
        }
    }
}
