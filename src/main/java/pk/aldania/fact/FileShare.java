package pk.aldania.fact;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/** A read-only window into the app's FACT folder for outside apps: only
    files under that folder are shared here. */
public final class FileShare extends ContentProvider {

    /**
     * Package name plus ".files"; for example, pk.aldania.fact gives pk.aldania.fact.files.
     */
    static String authority(Context c) { return c.getPackageName() + ".files"; }

    /** A shareable reference for a file, or null when the file is not under
        the FACT folder. */
    static Uri uriFor(Context c, File file) {
        String root = base(c).getAbsolutePath() + File.separator;
        String path = file.getAbsolutePath();
        if (!path.startsWith(root)) return null;
        return new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(authority(c))
            .path("f/" + path.substring(root.length()))
            .build();
    }

    private static File base(Context c) {
        return new File(c.getFilesDir(), "FACT");
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        // Only paths under the "/f/" prefix that uriFor builds are accepted.
        if (path == null || !path.startsWith("/f/"))
            throw new FileNotFoundException(String.valueOf(uri));
        File root = base(getContext());
        File file = new File(root, path.substring("/f/".length()));
        File canonical;
        try {
            // No ../ may leave the FACT folder.
            String c = file.getCanonicalPath();
            // The appended separator rejects the folder itself and its siblings after links and
            // ".." are resolved.
            if (!c.startsWith(root.getCanonicalPath() + File.separator))
                throw new FileNotFoundException(String.valueOf(uri));
            canonical = new File(c);
        } catch (IOException e) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // Directories and missing files fail here.
        if (!canonical.isFile())
            throw new FileNotFoundException(String.valueOf(uri));
        return canonical;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode counts as read.
        if (mode != null && !"r".equals(mode))
            throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File file;
        // A URI that does not resolve gives a null cursor, not an exception.
        try { file = fileOf(uri); } catch (FileNotFoundException e) { return null; }
        // Without a projection, name and size are returned.
        if (projection == null)
            projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Requested columns other than name and size stay null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A null path becomes "null" and falls through to the generic type.
        String p = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
        if (p.endsWith(".pdf")) return "application/pdf";
        if (p.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (p.endsWith(".csv")) return "text/csv";
        if (p.endsWith(".txt") || p.endsWith(".log")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * The provider is read-only; insert, delete and update all throw.
     */
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
