/*
 * A WebView that also triggers performClick, and so its OnClickListener, on a confirmed single
 * tap, by feeding every touch event to a GestureDetector before the normal WebView handling.
 */
package com.eldatia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class EldaTiaWebView extends WebView {
	
	private GestureDetector clickDetector;
		
	public EldaTiaWebView(Context context) {
		super(context);
		init(context);
	} 
	
	public EldaTiaWebView(Context context, AttributeSet attrs) {
		super (context, attrs);
		init(context);
	}
	
	public EldaTiaWebView(Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		clickDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		clickDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			public boolean onDoubleTap(MotionEvent e)
			{
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e)
			{
				return false;
			}

			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Runs only once no second tap follows, so a double tap does not count as a click.
				return EldaTiaWebView.super.performClick();
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clickDetector.onTouchEvent(event);
		// The detector's result is ignored, so the WebView still receives and handles every event
		// itself.
		return super.onTouchEvent(event);
	}
}
