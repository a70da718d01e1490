/*
 * Stand-in for the system's document provider: it serves one folder of this machine as the tree
 * that a user picks with "open document tree", so that Import save from a folder reads a real
 * folder. A document's id is its path below the served folder's parent.
 */
package org.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.shadows.ShadowContentResolver;

public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "org.daltavik.folders";

    final File top;

    FolderProvider(File top) {
        this.top = top;
    }

    /** Serves the folder; returns the tree's uri, as the picker hands it to the app. */
    static Uri serve(Context context, File folder) {
        FolderProvider provider = new FolderProvider(folder.getAbsoluteFile().getParentFile());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        provider.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or with ".../children" its children's rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor out = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        String[] names = "children".equals(uri.getLastPathSegment()) ? new File(top, id).list() : new String[] {null};
        for (String name : names != null ? names : new String[0]) {
            String doc = name == null ? id : id + "/" + name;
            File f = new File(top, doc);
            MatrixCursor.RowBuilder row = out.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, doc);
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(top, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
