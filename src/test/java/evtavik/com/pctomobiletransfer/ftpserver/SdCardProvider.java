/*
 * Serves a fake SD card to the app under test as a documents provider, backed by the folder
 * storage/1A2B-3C4D. Each entry point turns the Uri's document id into a file with fileOf, and
 * created or listed files go back to ids through idOf, so both must agree on the "1A2B-3C4D:"
 * prefix. query describes one document or a folder's children. call creates or renames on disk and
 * answers with the new document's Uri in the same tree. openFile opens the real file, while
 * insert, update, delete and getType answer null or 0.
 */
package evtavik.com.pctomobiletransfer.ftpserver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The SD card "1A2B-3C4D" over the folder storage/1A2B-3C4D: document id "1A2B-3C4D:" is the
 * folder, "1A2B-3C4D:a/b.txt" the file a/b.txt. Answers what DocumentFile and
 * ContentResolver.openOutputStream ask of a documents provider.
 */
public class SdCardProvider extends ContentProvider {
    /**
     * fileOf cuts this prefix off by its length, so every id passed in must start with it; what
     * follows the colon is a path relative to ROOT.
     */
    static final String ROOT_ID = "1A2B-3C4D:";
    /**
     * A relative path, so it resolves against the test process's working directory.
     */
    static final File ROOT = new File("storage/1A2B-3C4D");

    @Override
    public boolean onCreate() {
        return true;
    }

    // A document (.../document/ID) or the documents in a folder (.../document/ID/children)
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        // The columns are the caller's projection; MatrixCursor's add by column name skips columns
        // not asked for, so addRow can offer all three every time.
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.getPath().endsWith("/children")) {
            for (File child : file.listFiles()) addRow(cursor, child);
        } else {
            addRow(cursor, file);
        }
        return cursor;
    }

    // DocumentsContract.createDocument and renameDocument
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // For createDocument this Uri is the parent folder, for renameDocument the document
        // itself, which is why creation builds inside file and renaming builds next to it.
        Uri uri = extras.getParcelable("uri");
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        File result = file;
        boolean done = false;
        try {
            if (method.equals("android:createDocument")) {
                result = new File(file, name);
                boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
                // mkdir and createNewFile give false when the entry already exists, which ends in
                // the exception below.
                done = dir ? result.mkdir() : result.createNewFile();
            } else if (method.equals("android:renameDocument")) {
                result = new File(file.getParentFile(), name);
                done = file.renameTo(result);
            }
        } catch (IOException e) {
            done = false;
        }
        // A method name other than the two above also arrives here, since done stays false.
        if (!done) throw new IllegalStateException(method + " failed for " + file);
        Bundle out = new Bundle();
        // Example: creating b.txt in "1A2B-3C4D:a" answers the caller's tree Uri with the document
        // id "1A2B-3C4D:a/b.txt".
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, idOf(result)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static File fileOf(String id) {
        // Example: "1A2B-3C4D:a/b.txt" loses its first ten characters and maps to
        // storage/1A2B-3C4D/a/b.txt.
        return new File(ROOT, id.substring(ROOT_ID.length()));
    }

    private static String idOf(File file) {
        // The inverse of fileOf, meant for files under ROOT; for any other file relativize gives a
        // path with ".." segments.
        return ROOT_ID + ROOT.toPath().relativize(file.toPath());
    }

    private static void addRow(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
    }
}
