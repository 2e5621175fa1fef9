package com.valvotix.visioncomponent.ImageAnnotation.callback;

/**
 * Told how an annotation ended.
 */
public interface AnnotationCallback {
    void onSuccess();

    void onError(Throwable error);
}
