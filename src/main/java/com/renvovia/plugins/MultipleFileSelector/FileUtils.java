package com.renvovia.plugins.MultipleFileSelector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The document picker's intent, and the file path behind a picked Uri.
 */
public class FileUtils {

    public static Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT);
    }

    /** A file Uri's own path, or for a content Uri the file its provider names; else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
