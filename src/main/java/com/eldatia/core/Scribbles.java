/*
 * Captures finger strokes into a Drawing and draws them, with the paint colour fixed for each
 * stroke. Touch-down only remembers the position; the first move away from it starts a stroke, and
 * later moves append points. getScribbles saves the strokes and setScribbles restores them, also
 * reading an older pipe-separated form.
 */
package com.eldatia.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Scribbles extends View {

	/**
	 * DrawingView maps coordinates unchanged, so stored points are view pixels.
	 */
	Drawing drawing = new DrawingView();

	Paint masterPaint;

	private PointF lastStart = null;

	public Scribbles(Context context) {
		super(context);
		init();
	}

	public Scribbles(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Scribbles(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		setFocusable(true);
		masterPaint = new Paint();
		masterPaint.setARGB(255, 0, 0, 0);
		// Stroke width scales with sscale, for example 3 px at 1.0 and 6 px at 2.0.
		masterPaint.setStrokeWidth((float)(3 * EldaTiaActivity.sscale));
		masterPaint.setStyle(Paint.Style.STROKE);
	}

	public void clear() {
		drawing.reset();
		invalidate();
	}

	public void undo() {
		drawing.removeLast();
		invalidate();
	}

	public String getScribbles() {
		return drawing.freeze();
	}

	public void setScribbles(String scribbles) {
		// Text without commas is the older form: groups of four fields x|y|start|…, where only the
		// first three fields are read and a trailing incomplete group is dropped. For example,
		// "1|2|true|0|5|6|false|0" starts a stroke at (1,2) and extends it to (5,6).
		if (scribbles.indexOf(",") == -1) {
			String[] itms = scribbles.split("\\|");
			drawing.reset();
			for (int i=0; i+3<itms.length; i+=4) {
				float x = Float.parseFloat(itms[i  ]);
				float y = Float.parseFloat(itms[i+1]);
				boolean s = Boolean.parseBoolean(itms[i+2]);
				if (s)
					drawing.addStart(masterPaint, x, y);
				else
					drawing.addPoint(x, y);
			}
		} else {
			drawing.thaw(scribbles, masterPaint);
		}
		invalidate();
	}

	public void red() {
		// A fresh copy keeps the colour of strokes that already hold the previous Paint object.
		masterPaint = new Paint(masterPaint);
		masterPaint.setColor(Drawing.ColorRGB[0]);
	}

	public void blue() {
		masterPaint = new Paint(masterPaint);
		masterPaint.setColor(Drawing.ColorRGB[1]);
	}

	public void green() {
		masterPaint = new Paint(masterPaint);
		masterPaint.setColor(Drawing.ColorRGB[2]);
	}

	public void yellow() {
		masterPaint = new Paint(masterPaint);
		masterPaint.setColor(Drawing.ColorRGB[3]);
	}

	public void black() {
		masterPaint = new Paint(masterPaint);
		masterPaint.setColor(Drawing.ColorRGB[4]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawing.draw(canvas);
	}

	private static class DrawingView extends Drawing {
		@Override
		public PointF pointToXy(float x, float y) {
			return new PointF(x, y);
		}
		@Override
		public PointF xyToPoint(float x, float y) {
			return new PointF(x, y);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				requestFocus();
				hideKb();
				lastStart = new PointF(event.getX(),event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// A touch that never moves leaves lastStart set, so no stroke is created.
				if (lastStart != null && (lastStart.x != event.getX() || lastStart.y != event.getY())) {
					drawing.addStart(masterPaint, event.getX(), event.getY());
					lastStart = null;
				}
				// Redraws only when addPoint reports that the point was taken.
				if (lastStart == null && drawing.addPoint(event.getX(), event.getY()))
					invalidate();
				break;
		}
		// Returning true for every action keeps move events arriving for this gesture.
		return true;
	}

	private void hideKb() {
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
