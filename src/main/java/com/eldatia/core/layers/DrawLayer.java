/*
 * Lets the user draw freehand strokes over the map while a scribble mode is on, keeping them in
 * map coordinates through a Drawing subclass that converts via the image viewer. Touch events
 * reach handleMotion, which starts a stroke only once the finger moves away from its down point
 * and then appends points. A tool bar of color, undo, clear and done buttons sets the paint and
 * ends the mode. Ending the mode saves the strokes to shared preferences as a string, and the
 * first draw with a context loads them back.
 */
package com.eldatia.core.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.eldatia.core.Drawing;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;

import java.util.ArrayList;

public class DrawLayer extends MapPaneDisplayLayer {
	/**
	 * Drawing treats longitude as x and latitude as y, so both conversions swap the order used by
	 * the viewer's latitude-first calls.
	 */
	class ImageViewDrawing extends Drawing {
		public PointF pointToXy(float lon, float lat) {
			return iv.locToXY(lat, lon);
		}

		public PointF xyToPoint(float x, float y) {
			GeoPoint pt = iv.xyToLoc(x, y);
			return new PointF((float) pt.lon, (float) pt.lat);
		}
	}

	private Drawing drawing = new ImageViewDrawing();

	/**
	 * While false, handleMotion ignores every event and returns false.
	 */
	boolean scribbling;
	/**
	 * Holds the ACTION_DOWN position until the first move away from it; it is then set to null so
	 * each stroke gets one start.
	 */
	PointF startPoint = null;
	LinearLayout colorButtonViews;
	boolean initialized = false;
	ArrayList<ImageButton> colorButtons = new ArrayList<ImageButton>(5);
	Paint masterPaint;
	/**
	 * Set once a stroke has started and cleared on ACTION_UP; moves are only appended while it is
	 * true.
	 */
	private boolean pressedDown = false;

	public DrawLayer(ImageViewer mapRenderer, double scale) {
		super(mapRenderer,scale);
		masterPaint = new Paint();
		masterPaint.setARGB(255, 0, 0, 0);

		// Line width follows the display scale, e.g. a scale of 2 gives a 6 px stroke.
		masterPaint.setStrokeWidth((float) (3 * scale));
		masterPaint.setStyle(Paint.Style.STROKE);
	}

	public void setTools(LinearLayout llColor) {
		this.colorButtonViews = llColor;

		setupColorButton(llColor, R.id.redscribbles, R.drawable.pencil_red_off,
				R.drawable.pencil_red_on, 0);
		setupColorButton(llColor, R.id.bluescribbles,
				R.drawable.pencil_blue_off, R.drawable.pencil_blue_on, 1);
		setupColorButton(llColor, R.id.greenscribbles,
				R.drawable.pencil_green_off, R.drawable.pencil_green_on, 2);
		setupColorButton(llColor, R.id.yellowscribbles,
				R.drawable.pencil_yellow_off, R.drawable.pencil_yellow_on, 3);
		setupColorButton(llColor, R.id.blackscribbles,
				R.drawable.pencil_black_off, R.drawable.pencil_black_on, 4);

		ImageButton undo = (ImageButton) llColor
				.findViewById(R.id.undoscribbles);
		undo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawing.removeLast();
				iv.redrawNowAsync();
			}
		});

		ImageButton clearButton = (ImageButton) llColor
				.findViewById(R.id.clearscribbles);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawing.reset();
				iv.redrawNowAsync();
			}
		});

		ImageButton doneButton = (ImageButton) llColor
				.findViewById(R.id.donescribbles);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				record(false);
			}
		});

		//setup bg
		llColor.setBackgroundColor(0xB0FFFFFF);

		// The tool bar starts hidden; record(true) shows it.
		llColor.setVisibility(View.GONE);
	}

	private void setupColorButton(LinearLayout parent, int buttonID,
			int imgOffResId, int imgOnResId, final int color_i) {
		ImageButton button = (ImageButton) parent.findViewById(buttonID);
		// Both pencil images are stored as tags on the button so the click handler can swap them
		// without reloading resources.
		button.setTag(R.string.pencil_off,
				iv.getResources().getDrawable(imgOffResId));
		button.setTag(R.string.pencil_on,
				iv.getResources().getDrawable(imgOnResId));
		// the black pencil (index 4) starts selected
		button.setImageDrawable((Drawable) button
				.getTag(color_i == 4 ? R.string.pencil_on
						: R.string.pencil_off));
		colorButtons.add(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ImageButton button : colorButtons)
					button.setImageDrawable((Drawable) button
							.getTag(R.string.pencil_off));
				((ImageButton) v).setImageDrawable((Drawable) v
						.getTag(R.string.pencil_on));
				// A new Paint is built instead of changing masterPaint, so a paint already handed
				// to addStart for earlier strokes keeps its color.
				Paint newPaint = new Paint(masterPaint);
				newPaint.setColor(Drawing.ColorRGB[color_i]);
				masterPaint = newPaint;
			}
		});
	}

	@Override
	public void draw(Canvas canvas,double scale) {
		// Loading waits until the viewer has a context; while iv.ctx is null it is retried on the
		// next draw.
		if (!initialized) {
			if (iv.ctx != null) {
				load(iv.ctx);
				initialized = true;
			}
		}

		drawing.draw(canvas);
	}

	public void record() {
		record(!scribbling);
	}

	public void record(boolean state) {
		scribbling = state;
		
		if (state) {
			colorButtonViews.setVisibility(View.VISIBLE);
			colorButtonViews.bringToFront();
			iv.setFollowTemp(false);
		} else {
			colorButtonViews.setVisibility(View.GONE);
			// Leaving the mode is the point where strokes are written to preferences.
			save(iv.ctx);
			iv.restoreFollow();
		}

	}

	public boolean handleMotion(MotionEvent event, float y_offset) {
		if (!scribbling)
			return false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startPoint = new PointF(event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			pressedDown = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move to exactly the down position does not start a stroke, so a plain tap adds
			// nothing.
			if (startPoint != null
					&& (startPoint.x != event.getX() || startPoint.y != event
							.getY())) {
				pressedDown = true;
				// The start point is shifted by y_offset, the same as every later point, so the
				// stroke lines up with the map.
				drawing.addStart(masterPaint, startPoint.x, startPoint.y
						- y_offset);
				startPoint = null;
			}

			if (startPoint == null && pressedDown) {
				// A redraw is requested only when addPoint returns true.
				if (drawing.addPoint(event.getX(), event.getY() - y_offset))
					iv.redrawNowAsync();
			}
		}

		// While scribbling, every event is reported as handled, including ones not acted on.
		return true;
	}

	/** Stores the contents of the current scribbles into the Preferences. */
	private void save(Context ctx) {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		prefs.putString("map_scribbles", drawing.freeze());
		prefs.apply();
	}

	/** Loads the contents of the scribbles into the drawing previously saved to the Preferences. */
	private void load(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// When nothing has been saved, an empty string is passed to thaw.
		String scribbles = prefs.getString("map_scribbles", "");
		drawing.thaw(scribbles, masterPaint);
	}

}
