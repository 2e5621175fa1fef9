package ibase.android.sunpharmashine.ImageViewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alexvasilkov.gestures.views.GestureImageView;

import d.a.a.d_2;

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
            String logMessage = "onCreate: " + getIntent().getStringExtra("url");
            imagePath = getIntent().getStringExtra("url");
            setTitle(imagePath.substring(imagePath.lastIndexOf("/") + 1));
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            }
        }
        d_2 controller = image.getController().b();

        // Zoom and gesture configuration of the image viewer
        controller.b(2f);
        controller.a(-1f);

        controller.c(true);
        controller.f(true);
        controller.a(true);
        controller.e(true);
        controller.d(true);

        controller.a(0f, 0f);

        controller.c(2f);

        controller.b(false);

        controller.a(d_2.c_2.INSIDE);
        controller.a(17);
    }


}
