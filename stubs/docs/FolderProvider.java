/*
 * Stand-in for the system's storage provider that the folder picker hands documents from: a
 * provider of the documents contract over one folder of this machine. The root document is
 * "root"; every other document id is "root/" plus its path in the folder. It is a plain
 * ContentProvider because Robolectric, the host here, queries providers in the pre-O form that
 * DocumentsProvider refuses.
 */
package docs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "docs.folder";
    /** The folder the provider shows. */
    public static File root;
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    @Override public boolean onCreate() { return true; }

    /** A document, or the children of one (tree/{id}/document/{id}/children). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        String id = DocumentsContract.getDocumentId(uri);
        List<String> path = uri.getPathSegments();
        try {
            if (!"children".equals(path.get(path.size() - 1))) {
                add(cursor, id, file(id));
                return cursor;
            }
            File[] children = file(id).listFiles();
            if (children != null) for (File child : children) add(cursor, id + "/" + child.getName(), child);
        } catch (FileNotFoundException e) {
            // An unknown document lists nothing.
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    private static File file(String id) throws FileNotFoundException {
        if (!id.equals("root") && !id.startsWith("root/") || id.contains("/../")) throw new FileNotFoundException(id);
        File file = id.equals("root") ? root : new File(root, id.substring(5));
        if (!file.exists()) throw new FileNotFoundException(id);
        return file;
    }

    private static void add(MatrixCursor cursor, String id, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }
}
