// Stand-in for Sceneform's camera and scene view (Sceneform is a renderer that no registry serves):
// a plain view over its scene; no camera image or model is drawn.
package com.google.ar.sceneform;

import android.content.Context;
import android.widget.FrameLayout;

public class ArSceneView extends FrameLayout {
    private final Scene scene = new Scene();

    public ArSceneView(Context context) {
        super(context);
    }

    public Scene getScene() {
        return scene;
    }
}
