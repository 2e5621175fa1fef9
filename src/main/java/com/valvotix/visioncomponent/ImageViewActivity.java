/*
 * Opens the local image file whose path arrives in the "url" intent extra, showing it in a
 * GestureImageView titled with the file name. It then sets the view's zoom, pan and rotation
 * gesture settings, whether or not an image was loaded.
 */
package com.valvotix.visioncomponent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {
String imageUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_imageview);
        GestureImageView image = (GestureImageView) findViewById(ViewIds.gesture);

        if(getIntent()!=null){
            imageUrl= getIntent().getStringExtra("url");
            // The title is the text after the last slash, so "/pics/a.jpg" gives "a.jpg"; a path
            // with no slash gives lastIndexOf -1 and keeps the whole string.
            setTitle(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            File imgFile = new  File(imageUrl);

            // When the file is missing, no bitmap is set and the view stays empty, but the gesture
            // settings below still apply.
            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            }
        }
        // Configure the gesture settings of the image view
        Settings controller = image.getController().getSettings();
        // Zoom stops at twice the fitted size, with an overzoom factor of 2 set further down.
        controller.setMaxZoom(2.0f);
        controller.setDoubleTapZoom(-1.0f);
        controller.setPanEnabled(true);
        controller.setZoomEnabled(true);
        controller.setDoubleTapEnabled(true);
        controller.setRotationEnabled(true);
        controller.setRestrictRotation(true);
        // Zero overscroll keeps panning from pulling the image past the view's edges.
        controller.setOverscrollDistance(0.0f, 0.0f);
        controller.setOverzoomFactor(2.0f);
        controller.setFillViewport(false);
        // Fits the whole image inside the view and centres it there.
        controller.setFitMethod(Settings.Fit.INSIDE);
        controller.setGravity(Gravity.CENTER);
    }
}
