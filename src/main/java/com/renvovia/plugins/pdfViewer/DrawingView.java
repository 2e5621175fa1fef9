/*
 * Custom view that keeps no drawing state of its own: it hands its single configured Paint to the
 * DrawCallback on each onDraw and forwards every touch and clear request to that same callback.
 */
package com.renvovia.plugins.pdfViewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    private Paint paint = new Paint();
    /**
     * Must be non-null, since onDraw, onTouchEvent and clear all call it without a check.
     */
    DrawCallback callback;
    public DrawingView(Context context, AttributeSet attrs, DrawCallback cb) {
        super(context, attrs);

        // Create and initialize a paint object (black and stroke, 5 px width)
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5f);
        this.callback = cb;
    }

    public void clear(){
        this.callback.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.callback.draw(canvas, this.paint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.callback.onTouch(event);
        // Returning true consumes every event, so the view keeps receiving the move and up events
        // of a gesture after the down.
        return true;
    }
}
