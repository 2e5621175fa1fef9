package com.valvotix.visioncomponent.ImageAnnotation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * Crops the picture named by the intent's data to a centred square for the annotation screen,
 * which reads it as croppedBitmap, and hands that screen's result back.
 */
public class SquareCropActivity extends Activity {
    public static Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bitmap picture = MediaStore.Images.Media.getBitmap(getContentResolver(), getIntent().getData());
            int side = Math.min(picture.getWidth(), picture.getHeight());
            croppedBitmap = ThumbnailUtils.extractThumbnail(picture, side, side);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        startActivityForResult(new Intent(this, LabelVisionActivity.class).putExtras(getIntent()), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
