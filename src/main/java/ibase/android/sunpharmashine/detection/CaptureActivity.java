/*
 * Launches the system camera, then in onActivityResult compresses the returned thumbnail to a JPEG
 * in the app's files directory and returns its absolute path. The activity shows nothing itself.
 * It finishes after the single result, whether the capture succeeded, was cancelled or could not
 * be saved.
 */
package ibase.android.sunpharmashine.detection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture of an object with the device's camera, keeps it in the app's files and hands
 * its path back as "filePath".
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in the "data" extra.
        // The request code is not checked when the result comes back.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // The timestamped name keeps earlier pictures from being overwritten.
            File picture = new File(getFilesDir(), "object_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                setResult(RESULT_OK, new Intent().putExtra("filePath", picture.getAbsolutePath()));
            } catch (IOException e) {
                // A failed write reports cancellation instead of passing on a path to a partial
                // file.
                setResult(RESULT_CANCELED);
            }
        }
        // The activity finishes on every outcome. A cancelled capture sets no result, so the
        // caller sees the default cancelled result.
        finish();
    }
}
