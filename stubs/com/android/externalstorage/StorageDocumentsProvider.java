// Stand-in for the device's storage documents provider (authority
// com.android.externalstorage.documents), which the system serves on a device and Robolectric
// does not. Document ids read "<volume>:<relative path>": "primary" is the external storage
// directory; any other volume is a removable card whose files this stand-in keeps in a folder of
// its own, so that the app reaches them only through this provider, as on a device. It answers
// DocumentFile's queries (honouring the projection), opens and deletes documents. A plain
// ContentProvider, since Robolectric's DocumentsProvider path rejects DocumentFile's query form;
// tests register it with Robolectric.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] ALL_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The folder that holds the files of a volume. */
    public File volumeRoot(String volume) {
        return "primary".equals(volume) ? Environment.getExternalStorageDirectory()
                : getContext().getDir("removable_" + volume, Context.MODE_PRIVATE);
    }

    private File fileOf(String documentId) {
        String[] parts = documentId.split(":", 2);
        return parts.length < 2 || parts[1].isEmpty() ? volumeRoot(parts[0]) : new File(volumeRoot(parts[0]), parts[1]);
    }

    private static String mimeTypeOf(File file) {
        if (file.isDirectory())
            return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        int flags = !file.canWrite() ? 0 : Document.FLAG_SUPPORTS_DELETE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, mimeTypeOf(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ALL_COLUMNS);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = fileOf(documentId);
        if ("children".equals(uri.getLastPathSegment())) {
            String prefix = documentId.endsWith(":") || !documentId.contains(":") ? documentId.split(":")[0] + ":" : documentId + "/";
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++)
                addRow(cursor, prefix + children[i].getName(), children[i]);
        }
        else if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mimeTypeOf(fileOf(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.deleteDocument arrives here, with the document in the "uri" extra. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:deleteDocument".equals(method))
            return super.call(method, arg, extras);
        File file = fileOf(DocumentsContract.getDocumentId((Uri) extras.getParcelable("uri")));
        if (!deleteTree(file))
            throw new IllegalStateException("Failed to delete " + file);
        return null;
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        return file.delete();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
