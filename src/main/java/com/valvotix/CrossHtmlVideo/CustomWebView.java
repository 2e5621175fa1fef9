/*
 * A WebView that offers each touch to an attached GestureDetector first and falls back to normal
 * WebView touch handling only when the detector returns false; scroll changes are passed to the
 * base class unchanged.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public final class CustomWebView extends WebView {
	
	// gets the first chance to handle touch events
	private GestureDetector gestureDetector;
	
	public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
	protected void onScrollChanged(int l, int t, int oldl,
			int oldt) 
    {
		super.onScrollChanged(l, t, oldl, oldt);	
	}
    
	/**
	 * Needs setGestureDetector beforehand; the field is null until then and is dereferenced
	 * directly.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean result =  gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
		return result;
	}

	
	public void setGestureDetector(GestureDetector gesture_detector) {
		this.gestureDetector = gesture_detector;
	}
}
