// Stand-in for Sceneform's scene (Sceneform is not served): the root of the node tree.
package com.google.ar.sceneform;

public class Scene extends Node {
}
