// Stand-in for Sceneform's AR fragment (Sceneform is a renderer that no registry serves): it shows a
// plain scene view; with no camera tracking, no plane is found and its tap listener is not called.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment {
    private ArSceneView sceneView;
    private final TransformationSystem transformationSystem = new TransformationSystem();

    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sceneView = new ArSceneView(inflater.getContext());
        return sceneView;
    }

    public ArSceneView getArSceneView() {
        return sceneView;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener listener) {
    }
}
