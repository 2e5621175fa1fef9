/*
 * Starts the camera or the content picker once on creation and does its work in the result. Picked
 * content is streamed, or the camera's returned bitmap compressed, into a new file under
 * getFilesDir. A broadcast to ExpenseAppWidgetProvider then carries that file's path and the
 * widget id. The activity finishes after any result, whether or not a file was made.
 */
package com.valvotix;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.valvotix.visioncomponent.Widget.ExpenseAppWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the expense widget attach a picture: from the gallery ("1"), the camera ("2") or a PDF
 * ("3"), as the widget's EXTRA_ITEM says. The chosen file is copied into the app's files and its
 * path goes back to the widget under "images".
 */
public class ImageChooserActivity extends Activity {
    /**
     * Extra key naming the source; onActivityResult reads it again to choose the file extension.
     */
    private static final String EXTRA_ITEM = "com.example.android.stackwidget.EXTRA_ITEM";
    /**
     * Action carried by the broadcast that returns the chosen file to the widget provider.
     */
    private static final String ACTION_IMAGE = "com.example.android.stackwidget.IMAGE_CHOOSER";
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVALID_APPWIDGET_ID when the launching intent has none; it is passed on unchanged.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String source = getIntent().getStringExtra(EXTRA_ITEM);
        Intent pick;
        // Anything but "2", including a missing extra, opens the content picker. "3" narrows the
        // picker to PDFs, and every other value to images.
        if ("2".equals(source)) {
            pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            pick = new Intent(Intent.ACTION_GET_CONTENT).setType("3".equals(source) ? "application/pdf" : "image/*");
        }
        // Request code 1 is not checked in onActivityResult, which handles any result.
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                // Named from the clock, e.g. expense_<millis>.pdf for source "3" and .jpg for
                // every other source.
                File file = new File(getFilesDir(), "expense_" + System.currentTimeMillis()
                        + ("3".equals(getIntent().getStringExtra(EXTRA_ITEM)) ? ".pdf" : ".jpg"));
                try (OutputStream out = new FileOutputStream(file)) {
                    // A picker returns a Uri, whose bytes are copied as they are. A camera started
                    // without an output Uri returns only a small bitmap under the "data" extra,
                    // which is stored as JPEG at quality 90.
                    if (data.getData() != null) {
                        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                            byte[] buffer = new byte[8192];
                            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                                out.write(buffer, 0, n);
                            }
                        }
                    } else {
                        ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }
                Intent chosen = new Intent(this, ExpenseAppWidgetProvider.class).setAction(ACTION_IMAGE);
                chosen.putExtra("images", file.getAbsolutePath());
                chosen.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                sendBroadcast(chosen);
            } catch (Exception e) {
                setResult(RESULT_CANCELED);
            }
        }
        // Reached on success, failure and cancel alike.
        finish();
    }
}
