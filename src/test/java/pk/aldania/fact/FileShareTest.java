package pk.aldania.fact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileShare as another app reaches it, through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final File base = new File(app.getFilesDir(), "FACT");

    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "1,2\n".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Uri uri(String path) {
        return Uri.parse("content://pk.aldania.fact.files/" + path);
    }

    @Test
    public void aFileUnderTheFactFolderGivesItsNameSizeAndBytes() throws Exception {
        Uri uri = FileShare.uriFor(app, file(base, "Reports/May.csv"));
        assertEquals(uri("f/Reports/May.csv"), uri);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("May.csv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("1,2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/csv", resolver.getType(uri));
    }

    @Test
    public void anythingOutsideTheFolderAFolderAMissingFileOrAWriteIsRefused() throws Exception {
        File secret = file(app.getFilesDir(), "secret.txt");
        File inside = file(base, "a.txt");
        assertNull(FileShare.uriFor(app, secret));
        for (Uri refused : new Uri[]{ uri("f/../secret.txt"), uri("f/"), uri("f/none.txt"), uri("a.txt") }) {
            assertNull(refused.toString(), resolver.query(refused, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(refused, "r"));
        }
        assertThrows(FileNotFoundException.class,
            () -> resolver.openFileDescriptor(FileShare.uriFor(app, inside), "rw"));
    }

    @Test
    public void typesGoByExtension() {
        String[][] types = {
            {"R.PDF", "application/pdf"},
            {"t.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"t.txt", "text/plain"}, {"t.log", "text/plain"}, {"t.bin", "application/octet-stream"}};
        for (String[] t : types) assertEquals(t[1], resolver.getType(uri("f/" + t[0])));
    }
}
