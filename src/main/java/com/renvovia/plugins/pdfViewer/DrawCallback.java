/*
 * Drawing and touch handling to which DrawingView delegates its onDraw, onTouchEvent and clear
 * calls.
 */
package com.renvovia.plugins.pdfViewer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public interface DrawCallback {
    void draw(Canvas canvas, Paint paint);
    void onTouch(MotionEvent event);
    void clear();
}
