/*
 * A documents provider that serves a real folder, so that a tree Uri picked in tests resolves to
 * files on disk. pickFolder stores the folder in a static field, has Robolectric create the
 * provider under AUTHORITY, and returns the tree Uri. Every query and open then maps a document id
 * to a file below that folder through file(), so pickFolder must run before the provider is used.
 * createDocument makes the parent directories and an empty file, and returns "parent/name" as the
 * new id, which isChildDocument recognises by prefix.
 */
package com.garbenia.strongestwifi;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;

/**
 * Test-only, the phone's part: the documents provider behind a folder that the user picks in the
 * folder picker, over a real folder. Document ids are paths below that folder.
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    /**
     * The tree Uris built in pickFolder carry this authority, and the provider is registered under
     * the same one, so content resolution reaches this class.
     */
    static final String AUTHORITY = "com.garbenia.strongestwifi.test.documents";
    /**
     * The field is static because the instance Robolectric creates has no other way to learn the
     * folder. Each pickFolder call replaces it.
     */
    static File folder;

    /** Registers the provider over the folder and returns the tree Uri of the folder document id. */
    static Uri pickFolder(File dir, String folderId) {
        folder = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // For example, folderId "logs" gives a tree whose root document resolves to folder/logs.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folderId);
    }

    private static File file(String documentId) {
        // Ids are used as plain relative paths. "primary:Android/data" therefore becomes a
        // directory literally named that below the folder.
        return new File(folder, documentId);
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File f = file(documentId);
        // Every row claims write and create support. A directory gets the directory MIME type, and
        // anything else is reported as text/plain.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    private static MatrixCursor cursor() {
        return new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The cursor has no rows, so the provider lists no roots.
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor result = cursor();
        addRow(result, documentId);
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        MatrixCursor result = cursor();
        String[] names = file(parentId).list();
        // list() gives null when the parent is missing or not a directory, and that case is
        // treated as having no children.
        for (String name : names == null ? new String[0] : names)
            addRow(result, parentId + "/" + name);
        return result;
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws java.io.FileNotFoundException {
        try {
            // Missing parent directories are created first. If the file already exists,
            // createNewFile leaves it as it is and returns false.
            file(parentId).mkdirs();
            file(parentId + "/" + displayName).createNewFile();
        } catch (IOException e) {
            // The override may only throw FileNotFoundException, so the IOException is rewrapped.
            throw new java.io.FileNotFoundException(e.getMessage());
        }
        return parentId + "/" + displayName;
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        // A prefix match on "parent/". For example, "logs/debug.txt" and "logs/a/b" both count as
        // children of "logs".
        return documentId.startsWith(parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws java.io.FileNotFoundException {
        // The mode string, for example "wa" or "rw", is turned into open flags.
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
