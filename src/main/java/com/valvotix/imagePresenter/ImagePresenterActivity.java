/*
 * Activity whose onCreate only sets the image-presenter layout from LayoutIds and adds no other
 * behaviour.
 */
package com.valvotix.imagePresenter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valvotix.location.LayoutIds;

public class ImagePresenterActivity   extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_presenter);
    }
}
