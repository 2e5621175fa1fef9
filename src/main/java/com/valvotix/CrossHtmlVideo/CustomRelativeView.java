/*
 * A RelativeLayout that gives an attached GestureDetector the first look at every touch; the
 * layout's own touch handling runs only when the detector does not consume the event.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomRelativeView extends RelativeLayout {

	// gets the first chance to handle touch events
	private GestureDetector gestureDetector;

	public CustomRelativeView(Context context) {
		super(context);
	}

	public CustomRelativeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRelativeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl,
                                   int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * setGestureDetector must be called before the first touch, because the field starts null and
	 * is used here without a check.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result =  gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		return result;
	}

	public void setGestureDetector(GestureDetector gesture_detector) {
		this.gestureDetector = gesture_detector;
	}

}
