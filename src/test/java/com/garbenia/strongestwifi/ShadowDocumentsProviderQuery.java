package com.garbenia.strongestwifi;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test-only, the phone's part: the phone turns the 5-argument ContentResolver.query into the Bundle
 * form that a DocumentsProvider answers; Robolectric passes it on as it is, which throws.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {
    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
