// Stand-in for Sceneform's node that the user can move and scale (Sceneform is not served).
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class TransformableNode extends Node {
    private final ScaleController scaleController = new ScaleController();

    public TransformableNode(TransformationSystem transformationSystem) {
    }

    public ScaleController getScaleController() {
        return scaleController;
    }

    public void select() {
    }
}
