// Stand-in for Sceneform's scene node (Sceneform is a 3D renderer that no registry serves): nodes
// form a tree under the scene, and a node's renderable, scale and tap listener are taken but nothing
// is drawn.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private Node parent;
    private final List<Node> children = new ArrayList<>();

    public interface OnTapListener {
        void onTap(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    public void setParent(Node parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public void addChild(Node child) {
        child.setParent(this);
    }

    public void removeChild(Node child) {
        if (children.contains(child)) {
            child.setParent(null);
        }
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setLocalScale(Vector3 scale) {
    }

    public void setRenderable(ModelRenderable renderable) {
    }

    public void setOnTapListener(OnTapListener listener) {
    }
}
