/*
 * Keeps the latest weather reports keyed by airport id and draws each one as a small clock-style
 * station symbol on a canvas. Reports are built by parse from one comma-separated line and stored
 * through setMetars, updateMetar or updateMetars. Whenever a new key appears, runwayLenIndex is
 * rebuilt as the ids sorted by descending priority, and getForBoundary walks it so higher-priority
 * reports come first. Each Metar parses its raw text lazily through one cached MetarParser. All
 * Metar drawing shares one static Paint and synchronizes on it.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class Metars {
	private HashMap<String, Metar> metarMap = new HashMap<String, Metar> ();
	/**
	 * Ids reported as having no metar; setMetars clears them all, and a report arriving for an id
	 * clears that id.
	 */
	private HashSet<String> unavailableMetars = new HashSet<String>();
	private ArrayList<String> runwayLenIndex = new ArrayList<String>();
	private final int MAX_RESULTS = 30;
	
	public static class Metar {
		public double alt;
		public double lat;
		public double lon;
		public String airport;
		public String raw;
		public int priority;
		private MetarParser mp;
		private boolean old = false;
		/**
		 * Shared by every Metar's draw, which locks on it because style, colour and stroke width
		 * are changed step by step.
		 */
		private static Paint paint = new Paint();
		private static RectF oval = new RectF();
		private static Rect bounds = new Rect();
		private static String maintenance = "?";
		static {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(BaseActivity.S(14));
			paint.setAntiAlias(true);
			// Measured once so draw can centre the maintenance mark without measuring again.
			Metar.paint.getTextBounds(maintenance, 0, maintenance.length(), bounds);
		}
		
		public Metar(String raw) {
			// Collapse line breaks and repeated spaces.
			String simplified = raw.replaceAll(" *\n", " ");
			simplified = simplified.replaceAll(" +", " ");
			
			this.raw = simplified.trim();
			// Priority -1 and alt -9999 are sentinels that keep isValidSupplementalData false
			// until a caller sets both public fields.
			priority = -1;
			alt = -9999;
			old = false;
			
			// Taken from the unsimplified text; parse overwrites it with the id from its own
			// column.
			airport = MetarParser.parseAirport(raw);
		}
		
		public MetarParser getMetarParser() {
			if (mp == null) {
				mp = new MetarParser(raw);
			}
			return mp;
		}
		
		public Double getAltitude() {
			// Multiplies alt by the metres-to-feet factor, so 100 gives about 328; returns null
			// when the supplemental data is not valid.
			return isValidSupplementalData() ? alt * 3.280839895 : null;
		}
		
		public Winds.Wind getWind() {
			return getMetarParser().getWind(airport, lat, lon);
		}
		
		public Double getPressureAlt() {
			return getCalculatedAlt(false);
		}

		public Double getDensityAlt() {
			return getCalculatedAlt(true);
		}
		
		private Double getCalculatedAlt(boolean density) {
			Double ret = null;
			if (isValidSupplementalData()) {
				// The parser derives both altitudes from the field elevation in feet, so this call
				// must run before either getter is read.
				getMetarParser().calcAltitudes(getAltitude());
				ret = density ? mp.getDensityAlt() : mp.getPressureAlt();
			}
			return ret;
		}
		
		public boolean isNew() {
			return !old;
		}
		
		public void setOld() {
			setOld(null, null);
		}
		
		/**
		 * Views waiting for the delayed marking; a non-empty set means a timer is already pending.
		 */
		private HashSet<View> pendingViews = new HashSet<View>();
		
		public void setOld(final BaseActivity baseActivity, View parent) {
			// With an activity and a view, the metar is marked old after a delay;
			// otherwise it is marked old right away.
			if (old) {
				// Already old.
				return;
			} else if (baseActivity != null && parent != null) {
				// Only the first call in a round schedules the 10-second task; later calls just
				// add their view. The task resets every collected view and then empties the set,
				// so a later round can schedule again.
				if (pendingViews.size() == 0) {
					baseActivity.postDelayed(new Runnable() {
						public void run() {
							old = true;
							baseActivity.postNewWeatherHighlights();
							for (View v : pendingViews) {
								baseActivity.setTransparentBackground(v, false);
							}
							pendingViews.clear();
						}
					}, 10000);
				}
				pendingViews.add(parent);
			} else {
				old = true;
			}
		}
		
		public static Metar parse(String buffer) { return parse(buffer, false); }
		
		/**
		 * Default columns are airport, lat, lon, raw (at least 4 fields); with noNOAA they are
		 * raw, airport, an unused column, lat, lon (at least 5). For example
		 * "AAAA,40.5,-75.2,report" gives AAAA at 40.5, -75.2. Too few fields or an unparsable
		 * number gives null.
		 */
		public static Metar parse (String buffer, boolean noNOAA) {
			buffer.trim();
			String[] components = buffer.split(",");
			Metar ret = null;
			
			int reqTokens = 3;
			int source_i = 3;
			int airport_i = 0;
			int lat_i = 1;
			int lon_i = 2;
			if (noNOAA) {
				reqTokens++;
				source_i = 0;
				airport_i = 1;
				lat_i = 3;
				lon_i = 4;
			}
			
			if (components.length > reqTokens) {
				// Take a chance that this is a parseable line.
				try {
					ret = new Metar(components[source_i]);
					ret.airport = components[airport_i];
					ret.lat = Double.parseDouble(components[lat_i]);
					ret.lon = Double.parseDouble(components[lon_i]);
				} catch (Exception e) {
					ret = null;
				}
			}
			return ret;
		}
		
		public boolean isValidSupplementalData() {
			return priority > -1 && alt > -1000;
		}

		private static float clockLineOffsets[][] = null;
		
		/**
		 * Built once: tick i lies at 30*i degrees and runs from radius S(12) to S(15), stored as x
		 * and y offsets from the centre.
		 */
		private static void initClockLineOffsets() {
			if (clockLineOffsets == null) {
				clockLineOffsets = new float[12][4];
				for (int i = 0; i < 12; i++) {
					// Calculate line coordinates for clock
					clockLineOffsets[i][0] = BaseActivity.S(12) * (float)Math.cos(30 * i * Math.PI / 180);
					clockLineOffsets[i][1] = BaseActivity.S(12) * (float)Math.sin(30 * i * Math.PI / 180);
					clockLineOffsets[i][2] = BaseActivity.S(15) * (float)Math.cos(30 * i * Math.PI / 180);
					clockLineOffsets[i][3] = BaseActivity.S(15) * (float)Math.sin(30 * i * Math.PI / 180);
				}
			}
		}
		
		public void draw(Canvas canvas, float cx, float cy) {
			synchronized (paint) {
				getMetarParser();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0x7f7f7f7f);
				canvas.drawCircle(cx, cy, BaseActivity.S(15), paint);
				int ageMin = 75;
				int ageRot = 0;
				// Android arcs start at 3 o'clock and turn clockwise, so 270 is 12 o'clock and
				// each minute is 6 degrees. A report issued at :15 and 20 minutes old sweeps 120
				// degrees, from the :15 position to :35. Without age or issuance, the 75-minute
				// default sweeps 450 degrees and draws a full red ring.
				if (mp.getAge() >= 0 && mp.getIssuance() != null) {
					ageMin = mp.getAge();
					ageRot = 270 + 6 * mp.getIssuance().get(Calendar.MINUTE);
				}
				oval.left = cx - BaseActivity.S(13);
				oval.top = cy - BaseActivity.S(13);
				oval.right = cx + BaseActivity.S(13);
				oval.bottom = cy + BaseActivity.S(13);
				
				// Age arc, coloured by how old the report is.
				paint.setColor((ageMin < 60 && ageMin >=0) ? 0xffFFFFFF : ((ageMin < 75 && ageMin >= 60) ? 0xffFFc000 : 0xffFF0000));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(BaseActivity.S(3));
				canvas.drawArc(oval, ageRot, ageMin * 6, false, paint);
				
				paint.setStrokeWidth(BaseActivity.S(1));
				paint.setStyle(Paint.Style.STROKE);

				paint.setColor(0xff3f3f3f);
				// Draw clock tick marks.
				initClockLineOffsets();
				for (int i = 0; i < 12; i++) {
					canvas.drawLine(cx + clockLineOffsets[i][0], cy - clockLineOffsets[i][1], 
							cx + clockLineOffsets[i][2], cy - clockLineOffsets[i][3], paint);
				}
				
				canvas.drawCircle(cx, cy, BaseActivity.S(15), paint);
				canvas.drawCircle(cx, cy, BaseActivity.S(12), paint);

				// Flight rules colour
				switch (mp.getFlightRules()) {
					case 0: {
						paint.setColor(0xff00ff00);
						break;
					}
					case 1: {
						paint.setColor(0xff8888ff);
						break;
					}
					case 2: {
						paint.setColor(0xffff0000);
						break;
					}
					case 3: {
						paint.setColor(0xffff00ff);
						break;
					}
					default: {
						paint.setColor(0xff3f3f3f);
						break;
					}
				}

				paint.setStrokeWidth(BaseActivity.S(3));
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, BaseActivity.S(9), paint);

				oval.left = cx - BaseActivity.S(8);
				oval.top = cy - BaseActivity.S(8);
				oval.right = cx + BaseActivity.S(8);
				oval.bottom = cy + BaseActivity.S(8);

				// Cloud cover symbol
				switch (mp.getWorstCloudDensity()) {
					case 0 : {
						break;
					}
					case 1 : {
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawLine(cx, cy - BaseActivity.S(8), cx, cy + BaseActivity.S(8), paint);
						break;
					}
					case 2 : {
						paint.setStyle(Paint.Style.FILL);
						canvas.drawArc(oval, 270, 90, true, paint);
						break;
					}
					case 3 : {
						paint.setStyle(Paint.Style.FILL);
						canvas.drawArc(oval, 270, 270, true, paint);
						break;
					}
					case 4 : {
						paint.setStyle(Paint.Style.FILL);
						canvas.drawCircle(cx, cy, BaseActivity.S(8), paint);
						break;
					}
					default: {
						paint.setStyle(Paint.Style.STROKE);
						canvas.drawLine(cx + BaseActivity.S(6), cy + BaseActivity.S(6), 
								cx - BaseActivity.S(6), cy - BaseActivity.S(6), paint);
						canvas.drawLine(cx - BaseActivity.S(6), cy + BaseActivity.S(6), 
								cx + BaseActivity.S(6), cy - BaseActivity.S(6), paint);
						break;
					}
				}
				
				if (mp.getMaintenance()) {
					// Centres the precomputed bounds; the dark stroke pass drawn under the white
					// fill outlines the mark.
					float posx = cx - (bounds.width() / 2);
					float posy = cy + (bounds.height() / 2);
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0x8f000000);
					canvas.drawText(maintenance, posx, posy, paint);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xffffffff);
					paint.setStrokeWidth(BaseActivity.S(0));
					canvas.drawText(maintenance, posx, posy, paint);
				}
			}
		}
	}

	public synchronized Metar getMetar(String airport) {
		Metar ret = metarMap.get(airport);
		// Fall back to the alternate ICAO identifier.
		if (ret == null) {
			ret = metarMap.get(BaseActivity.getAlternateIcao(airport));
		}
		
		return ret;
	}
	
	public void reset() {
		synchronized (this) {
			synchronized (this) {
				metarMap.clear();
				runwayLenIndex.clear();
			}
		}
	}

	/**
	 * Replaces the flags, the map and the index; when two reports share an airport, the later one
	 * in the collection wins.
	 */
	public synchronized void setMetars(Collection<Metar> c) {
		unavailableMetars.clear();
		reset();
		for (Metar m : c) {
			metarMap.put(m.airport, m);
		}
		updateRunwayLenIndex();
	}
	
	public synchronized boolean updateMetar(Metar m) {
		return updateMetar(m, true);
	}
	
	/**
	 * Stores m when its airport is unknown or its raw text changed. With exec false the caller
	 * batches, and the return value tells it whether a new airport was added.
	 */
	private synchronized boolean updateMetar(Metar m, boolean exec) {
		boolean ret = false;
		
		if (m == null) {
			return ret;
		}
	
		// We got a new metar, forget "id has no metar" flag.
		unavailableMetars.remove(m.airport);
		// getMetar also tries the alternate ICAO id, so a report stored under that id counts as
		// existing.
		Metar val = getMetar(m.airport);
		boolean added = val == null;

		if (added || !val.raw.equals(m.raw)) {
			metarMap.put(m.airport, m);
			if (added && exec) {
				updateRunwayLenIndex();
				return ret;
			}
		}
		ret = added;
		return ret;
	}

	public synchronized void updateMetars(Collection<Metar> c) {
		boolean some = false;
		for (Metar m : c) {
			// The call is placed first so it runs for every report; the index is rebuilt once at
			// the end, and only if some airport was new.
			some = updateMetar(m, false) || some;
		}
		if (some) {
			updateRunwayLenIndex();
		}
	}

	// Sort the airport ids by descending priority.
	private void updateRunwayLenIndex() {
		final Metars m = this;
		// The sort is stable, so equal priorities keep the map's iteration order; priorities A=5,
		// B=-1, C=2 give A, C, B.
		runwayLenIndex = new ArrayList<String>(metarMap.keySet());
		Collections.sort(runwayLenIndex, new Comparator<String>() {
			public int compare(String idx, String idy) {
				Integer x = (m.metarMap.get(idx)).priority;
				Integer y = (m.metarMap.get(idy)).priority;
				return y.compareTo(x);
			}
		});
	}

	public synchronized void unavailable(String airport) {
		unavailableMetars.add(airport);
	}

	public boolean isUnavailable(String airport) {
		return unavailableMetars.contains(airport);
	}
	
	public synchronized LinkedList<Metar> getForBoundary(Boundary bound) {
		return getForBoundary(bound, MAX_RESULTS);
	}

	public synchronized LinkedList<Metar> getForBoundary(Boundary bound, int max) {
        Metar m;
        LinkedList<Metar> ret = new LinkedList<Metar> ();
        
        // Stops after max matches; a max below 1 means no limit.
        for (int i = 0; i < runwayLenIndex.size() && (max < 1 || ret.size() < max); i++) {
        	m = metarMap.get(runwayLenIndex.get(i));
        	
        	if (m != null && bound.containsPoint(m.lat, m.lon)) {
    			ret.add(m);
        	}
        }
        
        return ret;
	}

	public synchronized int getCount() {
		return metarMap.size();
	}
}
