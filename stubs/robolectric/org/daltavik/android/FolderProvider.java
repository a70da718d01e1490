/*
 * Stand-in for the system's document provider: it serves one folder of this machine as the tree
 * that a user picks with "open document tree", so that Import save from a folder reads a real
 * folder. A document's id is its path below the served folder's parent.
 */
package org.daltavik.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.shadows.ShadowContentResolver;

public class FolderProvider extends DocumentsProvider {
    static final String AUTHORITY = "org.daltavik.folders";
    static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    final File top;

    FolderProvider(File top) {
        this.top = top;
    }

    /** Serves the folder; returns the tree's uri, as the picker hands it to the app. */
    static Uri serve(Context context, File folder) {
        FolderProvider provider = new FolderProvider(folder.getAbsoluteFile().getParentFile());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    void row(MatrixCursor out, String id) {
        File f = new File(top, id);
        MatrixCursor.RowBuilder row = out.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id);
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        row.add(Document.COLUMN_SIZE, f.length());
        row.add(Document.COLUMN_FLAGS, 0);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[0]);
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor out = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(out, id);
        return out;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        MatrixCursor out = new MatrixCursor(projection != null ? projection : COLUMNS);
        String[] names = new File(top, parent).list();
        if (names != null) {
            for (String name : names) {
                row(out, parent + "/" + name);
            }
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(top, id), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }
}
