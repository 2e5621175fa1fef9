/*
 * A touch drag draws a live frame in view coordinates. getData then maps that frame through the
 * inverse of the image matrix, cuts the matching region out of the displayed bitmap, and keeps the
 * frame in the list of taken frames. Taken frames and their colours sit in two parallel lists that
 * share indexes, and onDraw paints them under the live frame. Each frame keeps the colour current
 * when it was taken, while setFrameColor recolours only the live one.
 */
package com.valvotix.visioncomponent.ImageAnnotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the picture to annotate; the user drags a frame over a region, and each frame taken with
 * getData stays drawn in its colour until it is removed.
 */
public class CropImageView extends ImageView {
    /** True while a frame is drawn on the picture. */
    public boolean cropFrameVisible;
    /**
     * Parallel to colors: index i of each list describes the same taken frame.
     */
    private final List<Rect> frames = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final Paint paint = new Paint();
    /**
     * The live frame, or null once taken or before any touch.
     */
    private Rect frame;
    private float startX, startY;
    /**
     * True from the first touch until getData takes the frame.
     */
    private boolean pending;
    private int frameColor = Color.GREEN;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outline only, 4 pixels wide, so the picture stays visible inside each frame.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void setFrameColor(int color) {
        frameColor = color;
        invalidate();
    }

    public boolean hasPendingFrame() {
        return pending;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        // Each event, including up, rebuilds the frame from the down point to the current one. min
        // and max allow a drag in any direction: a start at (100,80) with the finger at (40,120)
        // gives Rect(40,80,100,120).
        frame = new Rect((int) Math.min(startX, event.getX()), (int) Math.min(startY, event.getY()),
                (int) Math.max(startX, event.getX()), (int) Math.max(startY, event.getY()));
        cropFrameVisible = true;
        pending = true;
        invalidate();
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    /** Takes the frame: its rectangle in this view and the part of the picture under it. */
    public List<Object> getData() {
        // A tap with no drag gives a zero-width frame, which counts as empty.
        if (frame == null || frame.isEmpty()) {
            return null;
        }
        RectF inPicture = getActualCropRect();
        // This needs the drawable to be a BitmapDrawable; any other drawable makes the cast fail.
        Bitmap picture = ((BitmapDrawable) getDrawable()).getBitmap();
        // The mapped rectangle is clamped to the bitmap so that createBitmap stays in bounds.
        Rect cut = new Rect(Math.max(0, (int) inPicture.left), Math.max(0, (int) inPicture.top),
                Math.min(picture.getWidth(), (int) inPicture.right), Math.min(picture.getHeight(), (int) inPicture.bottom));
        // A side of at least 1 pixel keeps createBitmap from rejecting a zero-size cut.
        Bitmap region = Bitmap.createBitmap(picture, cut.left, cut.top, Math.max(1, cut.width()), Math.max(1, cut.height()));
        // The taken frame is stored in view coordinates, which is what onDraw paints.
        frames.add(frame);
        colors.add(frameColor);
        Rect taken = frame;
        frame = null;
        pending = false;
        cropFrameVisible = false;
        invalidate();
        return Arrays.<Object>asList(taken, region);
    }

    /** The current frame in the picture's own pixels. */
    public RectF getActualCropRect() {
        RectF inPicture = new RectF(frame != null ? frame : new Rect());
        Matrix toPicture = new Matrix();
        // Maps view pixels back to picture pixels. At a scale of 0.5 with no offset, the view
        // frame (40,80,100,120) becomes (80,160,200,240). If the matrix cannot be inverted,
        // toPicture stays the identity.
        getImageMatrix().invert(toPicture);
        toPicture.mapRect(inPicture);
        return inPicture;
    }

    /** The picture comes as a bitmap, not from a Uri. */
    public Uri getSourceUri() {
        return null;
    }

    public void removeFrame(int index) {
        // Both removals use the int-index overload, so indexes stay aligned; an index out of range
        // throws.
        frames.remove(index);
        colors.remove(index);
        invalidate();
    }

    public void clearFrames() {
        frames.clear();
        colors.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taken frames are painted first, and the live frame goes on top in the current colour.
        for (int i = 0; i < frames.size(); i++) {
            paint.setColor(colors.get(i));
            canvas.drawRect(frames.get(i), paint);
        }
        if (frame != null) {
            paint.setColor(frameColor);
            canvas.drawRect(frame, paint);
        }
    }
}
