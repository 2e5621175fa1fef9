/*
 * Shows its layout, then immediately starts LivePreviewActivity and finishes, acting as a
 * pass-through entry into the live camera preview.
 */
package ibase.android.sunpharmashine.facedetect;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ibase.android.sunpharmashine.R;

public class FaceDetectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_face_detect);

        startActivity(new Intent(FaceDetectActivity.this, LivePreviewActivity.class));

        finish();
    }
}
