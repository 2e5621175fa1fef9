package com.renvovia.plugins.MultipleFileSelector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The document picker's intent, and the file path behind a picked Uri.
 */
public class FileUtils {

    public static Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT);
    }

    /**
     * A file Uri's own path, or for a content Uri the file its provider names; a provider that
     * names none gets its bytes copied to the app's cache, and that copy's path is answered. Null
     * when the content can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String name = "picked";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null) {
                    return cursor.getString(data);
                }
                int shown = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (shown >= 0 && cursor.getString(shown) != null) {
                    name = cursor.getString(shown);
                }
            }
        }
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
