// Stand-in for Sceneform's pinch-scale limits of a placed node (Sceneform is not served).
package com.google.ar.sceneform.ux;

public class ScaleController {
    public void setMaxScale(float maxScale) {
    }

    public void setMinScale(float minScale) {
    }
}
