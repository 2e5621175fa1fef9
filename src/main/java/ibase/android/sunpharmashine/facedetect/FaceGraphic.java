package ibase.android.sunpharmashine.facedetect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The outline of one detected face; faceBounds holds the last face found, in overlay coordinates,
 * so a touch can be matched against it.
 */
public class FaceGraphic {
    public static final Rect faceBounds = new Rect();
    private final Rect bounds;
    private final Paint paint = new Paint();

    FaceGraphic(Rect bounds) {
        this.bounds = bounds;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        faceBounds.set(bounds);
    }

    void draw(Canvas canvas) {
        canvas.drawRect(bounds, paint);
    }
}
