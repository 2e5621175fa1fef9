/*
 * Shows the image file named by the "url" extra in a GestureImageView with pan, zoom and rotation
 * enabled.
 */
package ibase.android.sunpharmashine.ImageViewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.alexvasilkov.gestures.views.GestureImageView;

import com.alexvasilkov.gestures.Settings;

import ibase.android.sunpharmashine.R;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);
        GestureImageView image = (GestureImageView) findViewById(R.id.gesture);
        if (getIntent() != null) {
            imagePath = getIntent().getStringExtra("url");
            // The title is the text after the last slash, so "/sdcard/Pictures/scan.jpg" gives
            // "scan.jpg" and a path with no slash is used whole. A missing extra leaves imagePath
            // null, and this line throws.
            setTitle(imagePath.substring(imagePath.lastIndexOf("/") + 1));
            File imgFile = new File(imagePath);
            // If the file is missing the view stays empty; otherwise the whole file is decoded at
            // full resolution.
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            }
        }
        Settings controller = image.getController().getSettings();

        // Zoom and gesture configuration of the image viewer
        controller.setMaxZoom(2f);
        controller.setDoubleTapZoom(-1f);

        controller.setPanEnabled(true);
        controller.setZoomEnabled(true);
        controller.setDoubleTapEnabled(true);
        controller.setRotationEnabled(true);
        controller.setRestrictRotation(true);

        controller.setOverscrollDistance(0f, 0f);

        controller.setOverzoomFactor(2f);

        controller.setFillViewport(false);

        // INSIDE scales the image so it fits entirely within the view, and the gravity below
        // centres it there.
        controller.setFitMethod(Settings.Fit.INSIDE);
        controller.setGravity(Gravity.CENTER);
    }


}
