// Stand-in for Sceneform's gesture system for placed nodes (Sceneform is not served).
package com.google.ar.sceneform.ux;

public class TransformationSystem {
}
