package lk.kulunu.kulunupayguard.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/**
 * Plays the system file picker for tests: a document provider that serves the files a test
 * "picks", with their name and type, as content:// Uris.
 */
public class PickedFiles extends ContentProvider {
    /**
     * Must match both the authority passed to setupContentProvider and the one in the Uri that
     * pick builds, or the resolver cannot route the Uri to this provider.
     */
    static final String AUTHORITY = "test.picker.documents";
    /**
     * Maps a picked name to {MIME type, temp file path}: index 0 is read by getType and index 1 by
     * openFile. It is a concurrent map, so lookups from other threads see the entries that pick
     * put.
     */
    private static final Map<String, String[]> FILES = new ConcurrentHashMap<>();

    /** Registers the provider and offers these bytes as a picked file; returns its content Uri. */
    static Uri pick(String name, String mime, byte[] data) throws IOException {
        // Registered on each call, so the provider exists before the returned Uri is resolved.
        Robolectric.setupContentProvider(PickedFiles.class, AUTHORITY);
        File file = File.createTempFile("picked-", ".bin");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
        // Picking the same name again replaces the entry, so the old Uri then serves the newer
        // bytes and type.
        FILES.put(name, new String[]{mime, file.getPath()});
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /** A small solid PNG, as a photographed page would be. */
    static byte[] png(int color) {
        // Fixed 40×30 size, so only the color differs between pages.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        String[] file = FILES.get(uri.getLastPathSegment());
        return file == null ? null : file[0];
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        // Only DISPLAY_NAME is offered, whatever projection asks for. An unknown name gives an
        // empty cursor, not null.
        if (FILES.containsKey(uri.getLastPathSegment())) cursor.addRow(new Object[]{uri.getLastPathSegment()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] file = FILES.get(uri.getLastPathSegment());
        if (file == null) throw new FileNotFoundException(uri.toString());
        // Always opened read-only, whatever mode is requested.
        return ParcelFileDescriptor.open(new File(file[1]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
