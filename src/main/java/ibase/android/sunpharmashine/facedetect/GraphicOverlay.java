package ibase.android.sunpharmashine.facedetect;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent view over the camera preview that draws the outlines of the detected faces.
 */
public class GraphicOverlay extends View {
    private final List<FaceGraphic> graphics = new ArrayList<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the outlines shown with those of the latest frame. */
    void show(List<FaceGraphic> faces) {
        synchronized (graphics) {
            graphics.clear();
            graphics.addAll(faces);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (graphics) {
            for (FaceGraphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
