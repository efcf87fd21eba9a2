/*
 * Exposes one APK, stored as verified-update.apk in the cache directory, through a single fixed
 * content URI. Any other URI is rejected, only read mode opens the file, and insert, update and
 * delete are refused.
 */
package ru.zaldatec.office;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class UpdateFile extends ContentProvider {
    static final Uri URI = Uri.parse(
            "content://ru.zaldatec.office.updates/Zaldatec-Office.apk");

    static File apk(Context context) {
        return new File(context.getCacheDir(), "verified-update.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Reports the APK MIME type for the one known URI and null for anything else.
        return URI.equals(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode r on the exact URI opens; a missing file surfaces as FileNotFoundException
        // from ParcelFileDescriptor.open.
        if (!URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!URI.equals(uri)) return null;
        // A null projection yields both standard openable columns; other requested columns stay
        // null in the single row.
        if (projection == null) projection = new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        var cursor = new MatrixCursor(projection);
        var row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                row[i] = "Zaldatec-Office.apk";
            if (OpenableColumns.SIZE.equals(projection[i]))
                row[i] = apk(getContext()).length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Mutations are not supported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
