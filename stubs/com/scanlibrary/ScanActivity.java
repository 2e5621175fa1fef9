// Stand-in for the scanner screen of "scanlibrary" (not served): it takes a page from the camera
// ("selectContent" 4) or the gallery (5, or anything else), stores it in the media store and hands
// back its content Uri as "scannedResult".
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class ScanActivity extends Activity {
    static final int OPEN_CAMERA = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = getIntent().getIntExtra("selectContent", 0) == OPEN_CAMERA
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Bitmap page = data.getData() != null
                    ? MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData())
                    : (Bitmap) data.getExtras().get("data");
            String stored = MediaStore.Images.Media.insertImage(getContentResolver(), page, "scan", null);
            setResult(RESULT_OK, new Intent().putExtra("scannedResult", Uri.parse(stored)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
