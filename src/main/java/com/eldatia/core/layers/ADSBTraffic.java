/*
 * Keeps a table of traffic targets, keyed by id and fed from GDL90 traffic reports, and draws them
 * on the map as rotated arrows with optional labels, trails and prediction lines, then posts a
 * one-line traffic summary. reportTraffic and the drop methods change the table under the layer's
 * write lock. viewportChanged, also under the write lock, drops stale targets and rebuilds the
 * visible subset. draw, under the read lock, recomputes each visible target's class and sort key,
 * sorts them, and paints them in ascending key order so higher-priority traffic lands on top. A
 * low-priority background thread trims each target's trail every two seconds.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.util.SparseArray;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Boundary;
import com.eldatia.core.GDL90;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ADSBTraffic extends MapPaneDisplayLayer {
	/* Constants */
	private static final boolean debug = false;

	/**
	 * Detail flags are distinct powers of two, so they can be OR-ed into detailsMask and tested
	 * with &.
	 */
	public static final int ALTITUDE_RELATIVE = 1;
	public static final int ALTITUDE_TREND = 2;
	public static final int SPEED_HORIZ = 4;
	public static final int SPEED_VERT = 8;
	public static final int CALL_SIGN = 16;
	public static final int TRACK_PREDICTION = 32;
	public static final int TRACK_BREADCRUMBS = 64;
	/**
	 * Seconds without a report before a target counts as stale: it gets sortKey -1 and is dropped
	 * on the next viewport change.
	 */
	private final int timeStale = 5; // 5 seconds
	
	/**
	 * OWN marks a target judged to be the own aircraft; it is never drawn.
	 */
	public static enum Traffic {NONE,UNKNOWN,DISTANT,CLOSE,ALERT,OWN};
	private enum Side {UP,DOWN,LEFT,RIGHT};

	/* Private Classes */
	private class Target {
		public int targetId;
    	public boolean validLocation;
    	public boolean validAltitude;
    	public boolean validHeading;
    	public boolean validHorizVelocity;
    	public boolean validVerticalVelocity;
    	/**
    	 * posC is the last reported position and posF the position projected iv.predictionTime
    	 * ahead; alt is in the report's units, while the track is fed alt times 0.3048 (feet to
    	 * metres).
    	 */
    	public BaseGeoPoint posC;
    	public BaseGeoPoint posF;
    	public int hdg;
    	public int horizVelocity;
    	public int verticalVelocity;
    	public String callSign;
    	public Traffic trafficAlert;
    	public long update;
    	public Track track;
    	/**
    	 * -1 means stale, 0 means no usable distance, and anything above 0 is a priority score;
    	 * only positive keys are drawn.
    	 */
    	public float sortKey;
    	
    	public Target() {
    		posC = new BaseGeoPoint(0.0, 0.0);
    		posF = new BaseGeoPoint(0.0, 0.0);
    		track = new Track(120, 5, false);
    	}
	}
	
	/**
	 * Result of classifyTraffic: the class plus the ground distance in metres.
	 */
	private class TrafficInfo {
		Traffic type;
		float distance;
	}

	private class TrafficMaintenanceThread extends Thread {
		public volatile boolean exit = false;
		
		public TrafficMaintenanceThread() {
			super("Traffic Maintenance Thread");
			setPriority(Thread.MIN_PRIORITY);
		}
	
		/**
		 * Loops until exit is set; an interrupt only cuts the two-second sleep short.
		 */
		public void run() {
			while (!exit) {
				layerDataRead(new Runnable() {
					@Override
					public void run() {
						boolean redraw = false;
						for (int i = 0; i < targets.size(); i++) {
							// The ternary keeps redraw true once any trim reports a change, while
							// still trimming every remaining track.
							redraw = targets.valueAt(i).track.trim() ? true : redraw;
						}
						if (redraw) iv.redrawSoon();
					}
				});
				
				try {
			    	sleep(2000);
			    } catch (InterruptedException e) {
			    }
			}
		}
	}

	/**
	 * ARGB colours; DISTANT, NONE and OWN all fall through to grey.
	 */
	public static int getTrafficColor(Traffic alert) {
		int color;
		switch(alert) {
		case ALERT:
			color = 0xffffd000;
			break;
		case CLOSE:
			color = 0xff04fcfc;
			break;
		case UNKNOWN:
			color = 0xffe19f7c;
			break;
		default:
			color = 0xffcccccc;
			break;
		}
		
		return color;
	}

	/* Private Member variables */
	private int detailsMask = ALTITUDE_RELATIVE|ALTITUDE_TREND|TRACK_BREADCRUMBS;
	/**
	 * True takes ALERT/CLOSE from the report's alert bit; false lets updateTraffic classify
	 * targets from own position and altitude.
	 */
	private boolean hardwareAlert = true;
	private boolean ownShipDetected = false;
	/**
	 * When false, DISTANT targets are hidden by shouldDrawTarget.
	 */
	private boolean showAllTraffic = true;

	private SparseArray<Target> targets = new SparseArray<Target>();
	private HashMap<Traffic, Integer> targetCat = new HashMap<Traffic, Integer>();
	/**
	 * Subset of targets whose current or predicted position is in the viewport, rebuilt by
	 * viewportChanged; draw only walks this map.
	 */
	private SparseArray<Target> visibleTargets = new SparseArray<Target>();
	private TrafficMaintenanceThread maintenance;

	/**
	 * Path and matrix are reset and reused for each target's arrow.
	 */
	private Path p = new Path();
	private Matrix m = new Matrix();
	private Paint trafPaint;
	private Paint textPaint;
	private Rect bounds = new Rect();
	private float radius = S(9);
	private float margin = S(6);

	/**
	 * Keys of visibleTargets, sorted by sortKey in draw because SparseArray cannot be sorted by
	 * value.
	 */
	private ArrayList<Integer> trafficIndex = new ArrayList<Integer>();
	
	public void setDetailsMask(int detailsMask) {
		this.detailsMask = detailsMask;
	}
	
	public int getDetailsMask() {
		return detailsMask;
	}
	
	public void setUseHardwareAlertFlag(boolean alertFlag) {
		this.hardwareAlert = alertFlag;
	}
	
	public boolean getUseHardwareAlertFlag() {
		return hardwareAlert;
	}
	
	/* Local Methods */
	private void drawLabel(Traffic alert, String value) {
		// Posts the summary to the message box; ALERT and CLOSE pass their colour, UNKNOWN and
		// DISTANT use the box default, and NONE and OWN ignore value.
		switch(alert) {
		case ALERT:
			iv.msgBox.setAdsb("traffic alert" + (value != null ? " " + value : ""), getTrafficColor(alert));
			break;
		case CLOSE:
			iv.msgBox.setAdsb("close traffic" + (value != null ? " " + value : ""), getTrafficColor(alert));
			break;
		case UNKNOWN:
			iv.msgBox.setAdsb("traffic" + (value != null ? " " + value : ""));
			break;
		case DISTANT:
			iv.msgBox.setAdsb("distant traffic" + (value != null ? " " + value : ""));
			break;
		case NONE:
		case OWN:
			iv.msgBox.setAdsb("no traffic");
			break;
		}
	}
	
	/**
	 * A null report clears all traffic; otherwise the target is looked up by id or created, and
	 * every field is overwritten from the report.
	 */
	public void reportTraffic(final GDL90.OtherTrafficReport otr) {
		if (otr == null) {
			dropAllTraffic();
		} else {
			layerDataWrite(new Runnable() {
				@Override
				public void run() {
			    	long millis = System.currentTimeMillis();
			    	Target target = targets.get(otr.targetId);
			    	boolean newEntry = false;
			    	if (target == null) {
			    		// If allocating a new target runs out of memory, the report is silently
			    		// discarded.
			    		try {
			    			target = ADSBTraffic.this.new Target();
			    			newEntry = true;
			    		} catch (OutOfMemoryError oome) {
			    		}
					}
			    	
			    	if (target != null) {
			    		target.posC.lat = otr.lat;
						target.posC.lon = otr.lon;
				    	target.validLocation = otr.validLocation;
				    	target.posC.alt = otr.alt;
				    	target.validAltitude = otr.validAltitude;
				    	target.hdg = otr.hdg;
				    	target.validHeading = otr.validHeading;
				    	target.horizVelocity = otr.horizVelocity;
				    	target.validHorizVelocity = otr.validHorizVelocity;
				    	target.verticalVelocity = otr.verticalVelocity;
				    	target.validVerticalVelocity = otr.validVerticalVelocity;
				    	// A null or blank call sign keeps the previously known one.
				    	target.callSign = otr.callSign == null || otr.callSign.trim().isEmpty() ? target.callSign : otr.callSign.trim();
				    	target.targetId = otr.targetId;
				    	// In hardware mode the report's alert bit picks ALERT or CLOSE; in
				    	// software mode the old class stays until updateTraffic recomputes it.
				    	target.trafficAlert = !hardwareAlert ? target.trafficAlert : otr.trafficAlert ? Traffic.ALERT : Traffic.CLOSE;

				    	// Projects along the heading by horizVelocity * predictionTime / 3600,
				    	// e.g. 120 and 60 give 2; without a valid velocity posF is a copy of posC.
				    	target.posF = target.validHorizVelocity ? target.posC.radial(target.hdg, (target.horizVelocity * iv.predictionTime / 3600)) : new BaseGeoPoint(target.posC.lat, target.posC.lon);
				    	// Adds verticalVelocity * predictionTime / 60, e.g. 1000 and 30 add 500;
				    	// without a valid vertical rate the altitude is unchanged.
				    	target.posF.alt = target.posC.alt + (target.validVerticalVelocity ? (Math.round((float) target.verticalVelocity * iv.predictionTime / 60f)) : 0);
				    	target.track.add(millis, otr.lat, otr.lon, otr.alt * 0.3048);
				    	target.update = millis;
				    	
				    	// Existing targets were updated in place, so only a new one needs
				    	// inserting.
				    	if (newEntry) {
				    		targets.put(target.targetId, target);
				    	}
				    	iv.redrawSoon();
			    	}
				}
			});
		}
	}

	/**
	 * Closes the trail, clears the own-ship flag if this target held it, and removes it from
	 * targets.
	 */
	private void dropTraffic(final Target t) {
		layerDataWrite(new Runnable() {
			@Override
			public void run() {
	    		t.track.close();
	    		ownShipDetected = t.trafficAlert == Traffic.OWN ? false : ownShipDetected;
	    		targets.remove(t.targetId);
			}
		});
	}

	/**
	 * Every trail is closed before both maps are cleared.
	 */
	private void dropAllTraffic() {
		layerDataWrite(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < targets.size(); i++) {
					targets.get(targets.keyAt(i)).track.close();
				}
				targets.clear();
				visibleTargets.clear();
				ownShipDetected = false;
			}
		});
	}
	
	/**
	 * Only targets with a valid location and altitude that are not already OWN are classified;
	 * otherwise distance stays -1 and the key becomes 0.
	 */
	private void updateTraffic(BaseGeoPoint myPos, Target target) {
		float distance = -1;

		if (target.validLocation && target.validAltitude && target.trafficAlert != Traffic.OWN) {
			TrafficInfo info = classifyTraffic(myPos, target.posC);
			if (!hardwareAlert) {
				// In software mode the first target classed OWN claims own-ship; any later OWN hit
				// is shown as ALERT.
				info.type = ownShipDetected && info.type == Traffic.OWN ? Traffic.ALERT : info.type;
				ownShipDetected = ownShipDetected || info.type == Traffic.OWN;
				target.trafficAlert = info.type;
			}
			distance = info.distance;
		}

        // Update sort order
		if (System.currentTimeMillis() - target.update > timeStale * 1000) {
			target.sortKey = -1;
		} else if (distance < 0) {
			target.sortKey = 0;
		} else {
			float sortType = 0;
			switch(target.trafficAlert) {
			case ALERT:
				sortType = 9000000;
				break;
			case CLOSE:
				sortType = 6000000;
				break;
			case UNKNOWN:
				sortType = 3000000;
				break;
			case OWN:
				sortType = 12000000;
				break;
			case DISTANT:
			case NONE:
				break;
			}
			target.sortKey = sortType + 3000000 - distance + target.horizVelocity;
		}
	}

	/**
	 * Without own position the result is UNKNOWN with distance 0; otherwise the ground distance
	 * and altitude difference are checked against ever-wider bands, e.g. 4 NM and 800 apart gives
	 * ALERT.
	 */
	private TrafficInfo classifyTraffic(BaseGeoPoint myPos, BaseGeoPoint otherPos) {
		TrafficInfo result = new TrafficInfo();
		
		if (myPos != null) {
			int elevation = (int) Math.abs(myPos.alt - otherPos.alt);
			float distanceNM[] = new float[1];
			Location.distanceBetween(myPos.lat, myPos.lon, otherPos.lat, otherPos.lon, distanceNM);
			result.distance = distanceNM[0];
			// Multiplying by 1/1852 turns metres into nautical miles; result.distance keeps
			// metres.
			distanceNM[0] *= 0.0005399568f; // To nautical miles
			if (distanceNM[0] <= 0.5 && elevation <= 500) {
				result.type = Traffic.OWN;
			} else if (distanceNM[0] <= 6 && elevation <= 1200) {
				result.type = Traffic.ALERT;
			} else if (distanceNM[0] <= 10 && elevation <= 3000) {
				result.type = Traffic.CLOSE;
			} else {
				result.type = Traffic.DISTANT;
			}
		} else {
			result.distance = 0;
			result.type = Traffic.UNKNOWN;
		}
		
		return result;
	}
	
    public ADSBTraffic(BaseActivity fpa, ImageViewer iv, double scale) {
    	// call base constructor
    	super(iv, scale);

		trafPaint = new Paint();
		trafPaint.setStyle(Paint.Style.STROKE);
		trafPaint.setColor(0xff000000);
		trafPaint.setStrokeWidth(S(1));
		trafPaint.setAntiAlias(true);
		trafPaint.setStrokeCap(Paint.Cap.SQUARE);
		trafPaint.setStrokeJoin(Paint.Join.MITER);
		trafPaint.setStrokeMiter(5);

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(0xffffffff);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(S(16));
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(S(3));
		
		// The cast relies on backgroundTaskLong returning the thread it was given.
		maintenance = (TrafficMaintenanceThread) BaseActivity.backgroundTaskLong(this.new TrafficMaintenanceThread());
    }
    
    @Override
	public void draw(Canvas canvas, double scale) {
    	// Draw only while holding the read lock on traffic data
    	if (!layerDataRead(new Runnable() {
    		public void run() {
    			BaseGeoPoint myPosCurrent = iv.getMarkerCurrent();
    			BaseGeoPoint myPosPredicted = iv.getMarkerPredicted();
    			if (myPosCurrent != null && myPosPredicted != null) {
        			myPosPredicted.alt = myPosCurrent.alt + iv.getVSI() * iv.predictionTime / 60.0;
    			}
    			float mapRotation = iv.getMapRotation().degrees;
    			// Per-frame counts; OWN and NONE are not seeded, so a target in those classes hits
    			// a null count, and the unboxing exception in the loop skips it.
    			targetCat.put(Traffic.UNKNOWN, 0);
    			targetCat.put(Traffic.DISTANT, 0);
    			targetCat.put(Traffic.CLOSE, 0);
    			targetCat.put(Traffic.ALERT, 0);
            	// In hardware mode own-ship detection starts fresh each frame.
            	ownShipDetected = hardwareAlert ? false : ownShipDetected;
    			
				// Sorted List creation step to get around no sortByValue with an index
    			trafficIndex.clear();
    			Integer ki;
    			// Each visible target's class and key are refreshed against the current position
    			// before sorting.
    			for (int i = 0; i < visibleTargets.size(); i++) {
    				ki = visibleTargets.keyAt(i);
    				trafficIndex.add(ki);
    				updateTraffic(myPosCurrent, visibleTargets.get(ki));
    			}
    			Collections.sort(trafficIndex, new Comparator<Integer>() {
    				public int compare(Integer key1, Integer key2) {
							return Float.valueOf(visibleTargets.get(key1).sortKey).compareTo(visibleTargets.get(key2).sortKey);
    				}
    			});
    			
    			for (Integer key : trafficIndex) {
    				Target target = visibleTargets.get(key);
    				if (shouldDrawTarget(target)) {
	    				try {
	    					targetCat.put(target.trafficAlert, targetCat.get(target.trafficAlert) + 1);
	    				} catch (Exception e) {
	    					continue;
	    				}
	    				
	    				if ((detailsMask & TRACK_BREADCRUMBS) > 0) target.track.draw(iv, canvas, getTrafficColor(target.trafficAlert));
	    				PointF trafficPos = iv.locToXY(target.posC.lat, target.posC.lon);
	    				PointF trackPos = iv.locToXY(target.posF.lat, target.posF.lon);
	    				
	    				p.reset();

	    				// Arrow pointing up: nose at -radius, wing tips at +radius, and a notch at
	    				// +radius/2; it is then turned by heading plus map rotation about the
	    				// target.
	    				p.moveTo(trafficPos.x, trafficPos.y + radius / 2);
	    				p.lineTo(trafficPos.x + radius * 0.7f, trafficPos.y + radius);
	    				p.lineTo(trafficPos.x, trafficPos.y - radius);
	    				p.lineTo(trafficPos.x - radius * 0.7f, trafficPos.y + radius);
	    				p.close();
	    				
	    				m.reset();
	    				m.postRotate(target.hdg + mapRotation, trafficPos.x, trafficPos.y);
	    				p.transform(m);
	    				
	    				// A wide black fill and stroke goes first and the narrower coloured pass
	    				// at 422 goes over it, leaving a dark outline.
	    				trafPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    				trafPaint.setStrokeWidth(S(4));
	    				trafPaint.setColor(0xff000000);
	    				canvas.drawPath(p, trafPaint);

	    				// A dashed black line, then a dashed coloured line, runs to the predicted
	    				// point; the end circle takes the colour of the class the predicted
	    				// position would have.
	    				if ((detailsMask & TRACK_PREDICTION) > 0) {
	    					trafPaint.setStyle(Paint.Style.STROKE);
	    					canvas.drawCircle(trackPos.x, trackPos.y, S(2), trafPaint);
	    					trafPaint.setPathEffect(iv.underDashPath);
	    					canvas.drawLine(trafficPos.x, trafficPos.y, trackPos.x, trackPos.y, trafPaint);
	    					trafPaint.setStrokeWidth(S(2));
	    					trafPaint.setPathEffect(iv.dashPath);
	    					trafPaint.setColor(getTrafficColor(target.trafficAlert));
	    					canvas.drawLine(trafficPos.x, trafficPos.y, trackPos.x, trackPos.y, trafPaint);
	    					trafPaint.setColor(getTrafficColor(classifyTraffic(myPosCurrent, target.posF).type));
	    					trafPaint.setPathEffect(null);
	    					canvas.drawCircle(trackPos.x, trackPos.y, S(2), trafPaint);
	    					trafPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    				}
	    				
	    				trafPaint.setStrokeWidth(S(2));
	    				trafPaint.setColor(getTrafficColor(target.trafficAlert));
	    				canvas.drawPath(p, trafPaint);
	    				
	    				if ((detailsMask & ALTITUDE_RELATIVE) > 0 && target.validAltitude) {
	    					// Hundreds of feet relative to own altitude, e.g. +1,250 gives 13 and
	    					// "+13", while -300 gives "-03"; with no own position it shows
	    					// absolute hundreds.
	    					int altDelta = (int) Math.round((target.posC.alt - (myPosCurrent != null ? myPosCurrent.alt : 0)) / 100);
	    					drawLabel(canvas, altDelta == 0 ? "00" : String.format(myPosCurrent != null ? altDelta < 10 && altDelta > -10 ? "%+03d" : "%+d" : "%02d", altDelta), trafficPos, Side.UP, S(16), trafPaint.getColor());
	    				}
	    				if ((detailsMask & ALTITUDE_TREND) > 0 && target.validVerticalVelocity) {
	    					// Trend arrow is up or down by the sign of the vertical rate; zero
	    					// draws an empty label.
	    					drawLabel(canvas, target.verticalVelocity == 0 ? "" : target.verticalVelocity > 0 ? "\u2191" : "\u2193", trafficPos, Side.RIGHT, S(26), trafPaint.getColor());
	    					// Offset uses bounds, which the arrow label just measured, so this
	    					// must follow it; 1,250 shows as "13".
	    					if ((detailsMask & SPEED_VERT) > 0) drawLabel(canvas, String.valueOf(Math.abs(Math.round(target.verticalVelocity / 100f))), new PointF(trafficPos.x + bounds.width() + margin, trafficPos.y), Side.RIGHT, S(16), trafPaint.getColor());
	    				}
	    				if ((detailsMask & CALL_SIGN) > 0 && target.callSign != null && !target.callSign.isEmpty()) {
	    					drawLabel(canvas, target.callSign, trafficPos, Side.DOWN, S(16), trafPaint.getColor());
	    				}
	    				if ((detailsMask & SPEED_HORIZ) > 0 && target.validHorizVelocity) {
	    					// Horizontal speed is passed through getMilesFromNM before rounding.
	    					drawLabel(canvas, Integer.toString((int) Math.round(BaseActivity.getMilesFromNM(target.horizVelocity))), trafficPos, Side.LEFT, S(16), trafPaint.getColor());
	    				}
    				}
    			}
    			// The summary reports the most severe class with any drawn targets, plus that
    			// class's count.
    			Traffic alertType;
    			if (targetCat.get(Traffic.ALERT) > 0) {
    				alertType = Traffic.ALERT;
    			} else if (targetCat.get(Traffic.CLOSE) > 0) {
    				alertType = Traffic.CLOSE;
    			} else if (targetCat.get(Traffic.DISTANT) > 0) {
    				alertType = Traffic.DISTANT;
    			} else if (targetCat.get(Traffic.UNKNOWN) > 0) {
    				alertType = Traffic.UNKNOWN;
    			} else {
    				alertType = Traffic.NONE;
    			}
    			drawLabel(alertType, "(" + targetCat.get(alertType) + ")");
    		}
    	} )) {
    		// Failed to read lock, so no traffic drawn messages will made
    		projection.postDraw();
    	}
    }

    /**
     * Draws only fresh targets with a known distance, never OWN, and DISTANT only when
     * showAllTraffic is set.
     */
    private boolean shouldDrawTarget(Target target) {
		return (target.sortKey > 0 && target.trafficAlert != Traffic.OWN && (target.trafficAlert != Traffic.DISTANT || showAllTraffic));
	}

	/**
	 * Draws a black stroke pass and then a coloured fill pass at the same spot; the text is placed
	 * clear of the icon by radius + margin, and bounds is left holding this label's size for the
	 * caller.
	 */
	private void drawLabel(Canvas canvas, String value, PointF pos, Side position, float size, int paintColor) {
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(0xff000000);
		textPaint.setTextSize(size);
		
		textPaint.getTextBounds(value, 0, value.length(), bounds);
		
		float x = pos.x;
		float y = pos.y;

		switch (position) {
		case UP:
			x -= bounds.width() / 2f;
			y -= radius + margin;
			break;
		case DOWN:
			x -= bounds.width() / 2f;
			y += radius + margin + bounds.height();
			break;
		case LEFT:
			x -= bounds.width() + radius + margin;
			y += bounds.height() / 2f;
			break;
		case RIGHT:
			x += radius + margin;
			y += bounds.height() / 2f;
			break;
		} 
		canvas.drawText(value, x, y, textPaint);

		textPaint.setColor(paintColor);
		textPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(value, x, y, textPaint);
	}
	
    @Override
    public void viewportChanged() {
    	// Each target is refreshed with no own position, which only decides staleness here; stale
    	// ones are dropped and i is stepped back so slot i is checked again.
    	layerDataWrite(new Runnable() {
    		public void run() {
    			// Rebuild traffic list
    			visibleTargets.clear();
    			if (iv != null) {
		    		Boundary bounds = iv.getLatLonBoundary();
		    		Target target;
		    		for (int i = 0; i < targets.size(); i++) {
		    			target = targets.valueAt(i);
		    			updateTraffic(null, target);
		    			if (target.sortKey < 0) {
		    				dropTraffic(target);
		    				i--;
		    			} else if (bounds.containsPoint(target.posC.lat, target.posC.lon) || bounds.containsPoint(target.posF.lat, target.posF.lon)) {
				    		visibleTargets.put(target.targetId, target);
				    	}
		    		}
    			}
    		}
    	});
    }
    
}
