package com.valvotix.visioncomponent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.alexvasilkov.gestures.views.GestureImageView;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {
/**
 * Path of a local image file, read from the "url" extra.
 */
String imageUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_imageview);
        GestureImageView image = (GestureImageView) findViewById(ViewIds.gesture);

        if(getIntent()!=null){
            String logMessage = "onCreate: "+ getIntent().getStringExtra("url");
            imageUrl= getIntent().getStringExtra("url");
            // Throws if the "url" extra is missing, because imageUrl would be null.
            setTitle(imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            File imgFile = new  File(imageUrl);

            // A missing file leaves the view empty but still configures gestures.
            if(imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            }
        }
        // Configure the gesture settings of the image view
        d.a.a.d_2 controller = image.getController().b();
        controller.b(2.0f);
        controller.a(-1.0f);
        controller.c(true);
        controller.f(true);
        controller.a(true);
        controller.e(true);
        controller.d(true);
        controller.a(0.0f, 0.0f);
        controller.c(2.0f);
        controller.b(false);
        controller.a(d.a.a.d_2.c_2.INSIDE);
        controller.a(Gravity.CENTER);
    }
}
