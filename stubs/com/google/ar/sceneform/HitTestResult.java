// Stand-in for Sceneform's tap hit result (Sceneform is not served); nothing is rendered, so no tap
// hits a node.
package com.google.ar.sceneform;

public class HitTestResult {
    public Node getNode() {
        return null;
    }
}
