/*
 * Collects aviation weather (METARs, TAFs, PIREPs, winds aloft, AIR/SIGMETs, TFRs and NOTAMs)
 * through BaseActivity.fileCache and keeps most of it in static stores that every instance shares.
 * A WeatherUpdateThread is started or stopped through adjustUpdates as display settings change. It
 * refreshes TFRs, METARs, PIREPs, winds and AIR/SIGMETs every five minutes or when forced, and
 * calls updateMaps on every pass. A CacheOnlyUpdateThread fills the same stores from cached files
 * first, and the update thread waits while it runs. Single-airport lookups answer from the caches
 * at once, then fetch in background tasks and deliver results through baseActivity.post. Winds for
 * an arbitrary point are queued by getWind and computed by a WindEstimatorThread into
 * wndEstimatesCache, which updateWinds empties.
 */
package com.eldatia.core.weather;

import static com.eldatia.core.BaseActivity.backgroundTaskImmediate;
import static com.eldatia.core.BaseActivity.backgroundTaskLong;
import static com.eldatia.core.BaseActivity.backgroundTaskShort;
import static com.eldatia.core.BaseActivity.copyFile;
import static com.eldatia.core.BaseActivity.fileCache;
import static com.eldatia.core.BaseActivity.killNotification;
import static com.eldatia.core.BaseActivity.showNotification;

import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseActivity.AirportBasics;
import com.eldatia.core.Boundary;
import com.eldatia.core.Coordinates;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FileCache;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.layers.WeatherLayer;
import com.eldatia.core.weather.Metars.Metar;
import com.eldatia.core.weather.Tafs.Taf;
import com.eldatia.core.weather.Winds.Wind;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Weather {
	
	/**
	 * Bits of metarsMask, set and cleared by setLoadMetars; METAR loading counts as wanted while
	 * any bit is set, e.g. SHOW and ALT together give 3.
	 */
	public static final int LOAD_METARS_SHOW  = 1;
	public static final int LOAD_METARS_ALT   = 2;
	public static final int LOAD_METARS_BARO  = 4;

	private static final String ELDATIA_AVWX_BASE = "https://aviationweather.gov/cgi-bin/data/dataserver.php?requestType=retrieve&";

	public static final int WX_SEEN_DELAY = 10;
	
	private static final int DFW = 0;
	private static final int MIA = 1;
	private static final int BOS = 2;
	private static final int CHI = 3;
	private static final int SLC = 4;
	private static final int SFO = 5;
	private static final int HAW = 6;
	/**
	 * Indexed by the area constants above, which StateInfo.area stores; e.g. COLORADO maps to SLC
	 * (4), so closestAreaForecast gives "saltlakecity".
	 */
	private static String[] areas = new String[] { "ftworth", "miami", "boston", "chicago", "saltlakecity", "sanfrancisco", "hawaii" };
	
	/**
	 * Static, so every Weather instance reads and replaces the same TFR, METAR, winds, PIREP,
	 * AIR/SIGMET and TAF stores.
	 */
	protected static final TfrSet tfrs = new TfrSet();
	protected static File tfrFile;
	
	protected static final Metars metars = new Metars();
	protected static final Winds winds = new Winds();
	protected static final LocationData<Pirep> pireps = new LocationData<Pirep>();
	protected static final LinkedList<AIRSIGMET> airSigMets = new LinkedList<AIRSIGMET>();
	protected static final Tafs tafs = new Tafs();
	
	private boolean showRadar  = false;
	private boolean loopRadar = false;
	private boolean showPireps = false;
	private boolean showLightning = false;
	/**
	 * Together with the flags above and tfrs.show, these decide in adjustUpdates(boolean) whether
	 * the update thread runs; 0 means off for both masks.
	 */
	private int metarsMask = 0;
	/**
	 * -1 until set; 0 selects winds taken from METARs, a positive value selects winds-aloft
	 * samples at exactly that altitude in getWinds.
	 */
	private int showWindsAlt = -1;
	private int airSigmetMask = 0;
	
	public int weatherLayerResource = -1;
	public WeatherLayer weatherLayer;
	protected ImageViewer iv = null;
	
	private Boundary flightPlanBoundary;
	private String flightPlanPath;
	
	private static HashMap<String, StateInfo> afmap = new HashMap<String, StateInfo>();
        
	/**
	 * Finished estimates keyed by getLocKey, so a point asked for again is answered without
	 * recomputing until clearWindEstimatesCache runs.
	 */
	private final TreeMap<String, Winds.Wind> wndEstimatesCache = new TreeMap<String, Winds.Wind>();
	/**
	 * Keyed by distance in meters from the requested point, so lastKey is the farthest sample; two
	 * samples at exactly the same distance keep only the later one.
	 */
	private final TreeMap<Double, Winds.Wind> wndSamplesBelow = new TreeMap<Double, Winds.Wind>();
	private final TreeMap<Double, Winds.Wind> wndSamplesAbove = new TreeMap<Double, Winds.Wind>();
	/**
	 * A concurrent queue because getWind offers from caller threads while the estimator thread
	 * polls.
	 */
	private Queue<WindEstimateRequest> windEstimatorQueue;
	private WindEstimatorThread windEstimatorThread;
	
	static {
		// Keys are upper-case state names; getStateInfo also accepts the two-letter abbreviation
		// held in each entry.
		afmap.put("TEXAS",          new StateInfo("TX", DFW, "tfr_map_ims/tiles/ew/scale2/tile_2_2.jpg"));
		afmap.put("OKLAHOMA",       new StateInfo("OK", DFW, "tfr_map_ims/tiles/ew/scale3/tile_3_3.jpg"));
		afmap.put("LOUISIANA",      new StateInfo("LA", DFW, "tfr_map_ims/tiles/ns/scale3/tile_3_4.jpg"));
		afmap.put("ARKANSAS",       new StateInfo("AR", DFW, "tfr_map_ims/tiles/reg/scale3/tile_3_3.jpg"));
		afmap.put("TENNESSEE",      new StateInfo("TN", DFW, "tfr_map_ims/tiles/ew/scale3/tile_4_3.jpg"));
		afmap.put("MISSISSIPPI",    new StateInfo("MS", DFW, "tfr_map_ims/tiles/ns/scale3/tile_3_4.jpg"));
		afmap.put("ALABAMA",        new StateInfo("AL", DFW, "tfr_map_ims/tiles/cc/scale3/tile_4_4.jpg"));
		afmap.put("FLORIDA",        new StateInfo("FL", MIA, "tfr_map_ims/tiles/ew/scale3/tile_4_4.jpg"));
		afmap.put("GEORGIA",        new StateInfo("GA", MIA, "tfr_map_ims/tiles/ew/scale3/tile_4_3.jpg"));
		afmap.put("SOUTH CAROLINA", new StateInfo("SC", MIA, "tfr_map_ims/tiles/reg/scale3/tile_4_3.jpg"));
		afmap.put("NORTH CAROLINA", new StateInfo("NC", MIA, "tfr_map_ims/tiles/reg/scale3/tile_4_3.jpg"));
		afmap.put("MAINE",          new StateInfo("ME", BOS, "tfr_map_ims/tiles/cc/scale3/tile_5_2.jpg"));
		afmap.put("NEW HAMPSHIRE",  new StateInfo("NH", BOS, "tfr_map_ims/tiles/ns/scale4/tile_8_3.jpg"));
		afmap.put("VERMONT",        new StateInfo("VT", BOS, "tfr_map_ims/tiles/ns/scale4/tile_8_3.jpg"));
		afmap.put("MASSACHUSETTS",  new StateInfo("MA", BOS, "tfr_map_ims/tiles/reg/scale4/tile_8_3.jpg"));
		afmap.put("RHODE ISLAND",   new StateInfo("RI", BOS, "tfr_map_ims/tiles/cc/scale5/tile_16_6.jpg"));
		afmap.put("CONNECTICUT",    new StateInfo("CT", BOS, "tfr_map_ims/tiles/reg/scale4/tile_8_3.jpg"));
		afmap.put("NEW YORK",       new StateInfo("NY", BOS, "tfr_map_ims/tiles/ns/scale3/tile_4_2.jpg"));
		afmap.put("NEW JERSEY",     new StateInfo("NJ", BOS, "tfr_map_ims/tiles/cc/scale4/tile_8_4.jpg"));
		afmap.put("PENNSYLVANIA",   new StateInfo("PA", BOS, "tfr_map_ims/tiles/reg/scale3/tile_4_2.jpg"));
		afmap.put("OHIO",           new StateInfo("OH", BOS, "tfr_map_ims/tiles/ew/scale3/tile_4_2.jpg"));
		afmap.put("WEST VIRGINIA",  new StateInfo("WV", BOS, "tfr_map_ims/tiles/cc/scale3/tile_4_3.jpg"));
		afmap.put("MARYLAND",       new StateInfo("MD", BOS, "tfr_map_ims/tiles/ew/scale4/tile_8_4.jpg"));
		afmap.put("DIST. OF COLUMBIA", new StateInfo("DC", BOS, "tfr_map_ims/tiles/reg/scale6/tile_28_15.jpg"));
		afmap.put("DELAWARE",       new StateInfo("DE", BOS, "tfr_map_ims/tiles/ew/scale4/tile_8_4.jpg"));
		afmap.put("VIRGINIA",       new StateInfo("VA", BOS, "tfr_map_ims/tiles/ns/scale3/tile_4_3.jpg"));
		afmap.put("NORTH DAKOTA",   new StateInfo("ND", CHI, "tfr_map_ims/tiles/cc/scale3/tile_3_2.jpg"));
		afmap.put("SOUTH DAKOTA",   new StateInfo("SD", CHI, "tfr_map_ims/tiles/ew/scale3/tile_3_2.jpg"));
		afmap.put("NEBRASKA",       new StateInfo("NE", CHI, "tfr_map_ims/tiles/ew/scale3/tile_3_2.jpg"));
		afmap.put("KANSAS",         new StateInfo("KS", CHI, "tfr_map_ims/tiles/cc/scale3/tile_3_3.jpg"));
		afmap.put("MINNESOTA",      new StateInfo("MN", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_2.jpg"));
		afmap.put("IOWA",           new StateInfo("IA", CHI, "tfr_map_ims/tiles/reg/scale3/tile_3_2.jpg"));
		afmap.put("MISSOURI",       new StateInfo("MO", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_3.jpg"));
		afmap.put("WISCONSIN",      new StateInfo("WI", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_2.jpg"));
		afmap.put("MICHIGAN",       new StateInfo("MI", CHI, "tfr_map_ims/tiles/ew/scale3/tile_4_2.jpg"));
		afmap.put("ILLINOIS",       new StateInfo("IL", CHI, "tfr_map_ims/tiles/ns/scale3/tile_3_3.jpg"));
		afmap.put("INDIANA",        new StateInfo("IN", CHI, "tfr_map_ims/tiles/reg/scale4/tile_6_4.jpg"));
		afmap.put("KENTUCKY",       new StateInfo("KY", CHI, "tfr_map_ims/tiles/cc/scale3/tile_4_3.jpg"));
		afmap.put("IDAHO",          new StateInfo("ID", SLC, "tfr_map_ims/tiles/cc/scale3/tile_2_2.jpg"));
		afmap.put("MONTANA",        new StateInfo("MT", SLC, "tfr_map_ims/tiles/ns/scale3/tile_2_2.jpg"));
		afmap.put("WYOMING",        new StateInfo("WY", SLC, "tfr_map_ims/tiles/reg/scale3/tile_2_2.jpg"));
		afmap.put("NEVADA",         new StateInfo("NV", SLC, "tfr_map_ims/tiles/reg/scale3/tile_1_2.jpg"));
		afmap.put("UTAH",           new StateInfo("UT", SLC, "tfr_map_ims/tiles/cc/scale3/tile_2_3.jpg"));
		afmap.put("COLORADO",       new StateInfo("CO", SLC, "tfr_map_ims/tiles/ns/scale3/tile_2_3.jpg"));
		afmap.put("ARIZONA",        new StateInfo("AZ", SLC, "tfr_map_ims/tiles/ew/scale3/tile_2_3.jpg"));
		afmap.put("NEW MEXICO",     new StateInfo("NM", SLC, "tfr_map_ims/tiles/reg/scale3/tile_2_3.jpg"));
		afmap.put("WASHINGTON",     new StateInfo("WA", SFO, "tfr_map_ims/tiles/reg/scale3/tile_1_1.jpg"));
		afmap.put("OREGON",         new StateInfo("OR", SFO, "tfr_map_ims/tiles/ns/scale3/tile_1_2.jpg"));
		afmap.put("CALIFORNIA",     new StateInfo("CA", SFO, "tfr_map_ims/tiles/cc/scale2/tile_1_2.jpg"));
		afmap.put("HAWAII",         new StateInfo("HI", HAW, "tfr_map_ims/hawaii_tiles/reg/scale1/overview.jpg"));
		
		// cacheUpdateState is an Integer with no initializer, so it is set here before the bit
		// tests in isCacheUpdateRunning unbox it.
		cacheUpdateState = 0;		
		cacheUpdateThread = null;
	}

	public static String getUrlGovWxBase() {
		return ELDATIA_AVWX_BASE;
	}

	public static String getUrlAirSigmets() {
		return BaseActivity.getEldaTiaFullUrl("/ss/rs/airsigmetsgz.php");
	}

	public static String getUrlWinds() {
		return BaseActivity.getEldaTiaFullUrl("/ss/rs/windsgz.php");
	}

	public static String getUrlPireps() {
		return BaseActivity.getEldaTiaFullUrl("/ss/pireps.gz");
	}

	public static String getUrlMetars() {
		return BaseActivity.getEldaTiaFullUrl("/ss/rs/metarsgz.php");
	}
	
	/**
	 * Asks the public dataserver for the latest METAR of each station along flightPath within the
	 * last two hours, returning CSV with position and raw text.
	 */
	public static String getUrlMetarsAlternate(String flightPath) {
		return getUrlGovWxBase() + "dataSource=metars&format=csv&flightPath=57.5;" + flightPath +
				"&mostRecentForEachStation=constraint&fields=station_id,latitude,longitude,raw_text&hoursBeforeNow=2";
	}

	public static String getUrlTfrs() {
		return BaseActivity.getEldaTiaFullUrl("/ss/tfrs.xml.gz");
	}

	public static String getUrlNotams() {
		return BaseActivity.getEldaTiaFullUrl("/ss/notams.cgi");
	}
	
	private class WindEstimateRequest {
		String key;
		GeoPoint loc;
		boolean estimate;
		
		WindEstimateRequest(String _key, GeoPoint _loc, boolean _estimate) {
			key = _key;
			loc = _loc;
			estimate = _estimate;
		}
	}

	/**
	 * Background worker that turns queued WindEstimateRequests into winds aloft for one point and
	 * stores them in wndEstimatesCache under the request key. The sample maps are used only by
	 * estimator threads under their own lock. The cache is shared with getWind and is always
	 * accessed under its own lock.
	 */
	private class WindEstimatorThread extends Thread {
		public volatile boolean		exit = false;
		
		public WindEstimatorThread() {
			super("Wind Estimator Thread");
		}

        @Override
        public void run() {
		    super.run();
		    
		    do {
				// The winds collection is read again on every pass so that samples replaced by
				// updateWinds are used from the next pass on.
				Collection<Winds.Wind> winds = Weather.this.winds == null ?
							null : Weather.this.winds.getWinds();
				
				// With no samples every pending request is dropped; since nothing gets cached, a
				// later getWind call for the same point queues it again.
				if (winds == null || winds.size() == 0)
					windEstimatorQueue.clear();
			
				synchronized (wndSamplesBelow) {
				for (WindEstimateRequest request = windEstimatorQueue.poll();  request != null;  request = windEstimatorQueue.poll()) {
					synchronized (wndEstimatesCache) {
						// getWind may queue the same key several times before the first result
						// lands, so a key that is already cached is skipped.
						if (wndEstimatesCache.containsKey(request.key))
							continue;
					}
					
					wndSamplesBelow.clear();
					wndSamplesAbove.clear();
					
					// belowMin and belowMax track the nearest sample layer at or below and above
					// the requested altitude; the ±100000 start values let any first sample
					// qualify.
					double belowMin = -100000.0f;
					double belowMax =  100000.0f;
			        // Up to three nearest samples are kept per side; the count drops to one
			        // further down.
			        int    belowWndCnt = 3;
			        for (Wind wind : winds) {
			        	// Sample altitudes are in feet while request.loc.alt is in meters, so each
			        	// sample is converted before it is compared.
			        	double alt = wind.alt * 0.3048;  // feet->meters
			        	if (alt < belowMin  ||  alt > belowMax)
			        		continue;
			
			        	GeoPoint loc = new GeoPoint(wind.lat, wind.lon, alt);
				        double dist = request.loc.asLocation().distanceTo(loc.asLocation());
				        if (dist > 185200.0)  // 100 NM
				        	continue;
				        
				        // once a close sample (5 NM) is seen, or no estimate is wanted, keep only the nearest one
				        if (!request.estimate  ||  dist <= 9260.0)
				        	belowWndCnt = 1;
			        	
						// A sample from a layer closer to the request replaces the other samples
						// on that side; e.g. for a 1500 m request, samples at 600 m are cleared
						// once one at 900 m is seen, and later 600 m samples fail the check above.
						if (alt <= request.loc.alt) {
							if (alt > belowMin)
								wndSamplesBelow.clear();
							belowMin = alt;
							wndSamplesBelow.put(dist, wind);
							// Trims the side to belowWndCnt entries by dropping the farthest
							// samples first.
							while (wndSamplesBelow.size() > belowWndCnt)
								wndSamplesBelow.remove(wndSamplesBelow.lastKey());
						} else
				            if (alt > request.loc.alt) {
				            	if (alt < belowMax)
				            		wndSamplesAbove.clear();
				            	belowMax = alt;
				            	wndSamplesAbove.put(dist, wind);
				            	while (wndSamplesAbove.size() > belowWndCnt)
				            		wndSamplesAbove.remove(wndSamplesAbove.lastKey());
				            }
					}
					
					// Drops one side when the request lies within 155.448 m of the other layer or,
					// without estimation, when the other layer is at least as close; e.g. request
					// 1500 m, layers 1400 m and 1800 m: 100 <= 155.448, so only samples below
					// remain.
					if (request.loc.alt - belowMin <= 155.448  ||  
							(!request.estimate  &&  request.loc.alt - belowMin <= belowMax - request.loc.alt))
						wndSamplesAbove.clear();
					else
						if (belowMax - request.loc.alt <= 155.448  ||
									(!request.estimate  &&  request.loc.alt - belowMin > belowMax - request.loc.alt))
						wndSamplesBelow.clear();
					
					Wind wnd = null;
			
					int wndCnt = wndSamplesBelow.size() + wndSamplesAbove.size();
					// A single sample is returned unchanged, with its own altitude and position
					// rather than the request's and with no note.
					if (wndCnt == 1) {
						wnd = wndSamplesBelow.size() > 0 ?
							wndSamplesBelow.get(wndSamplesBelow.firstKey()) :
							wndSamplesAbove.get(wndSamplesAbove.firstKey());
					} else
						if (wndCnt > 1) {
							// Altitude weights stay 1 unless samples remain on both sides.
							double wStcAlt = 1.0f;
							double wDnmAlt = 1.0f;
							String note = "";
			
							if (wndSamplesBelow.size() > 0  &&  wndSamplesAbove.size() > 0) {
								// Weights each side by how close its layer is; e.g. request 1500
								// m, layers 900 m and 1800 m, one sample each: below 2*300/(1*900)
								// = 0.667, above 2*600/(900*1) = 1.333.
								wStcAlt = wndCnt * (belowMax - request.loc.alt);
								wDnmAlt = (belowMax - belowMin);
			
								wStcAlt /= wndSamplesBelow.size() * wDnmAlt;
								wDnmAlt = wndCnt * (request.loc.alt - belowMin) / (wDnmAlt * wndSamplesAbove.size());
							}
			
							// Sum of all sample distances, used for the inverse-distance weights
							// below.
							double sum = 0;
							for (java.util.Map.Entry<Double, Winds.Wind> e : wndSamplesBelow.entrySet())
								sum += e.getKey();
							for (java.util.Map.Entry<Double, Winds.Wind> e : wndSamplesAbove.entrySet())
								sum += e.getKey();
			
							double x = 0;
							double y = 0;
			
							for (java.util.Map.Entry<Double, Winds.Wind> e : wndSamplesBelow.entrySet()) {
								wnd = e.getValue();
								// Nearer samples weigh more; e.g. three samples at 10, 20 and 30
								// km: sum 60, weights (50/60)/2 = 0.417, (40/60)/2 = 0.333,
								// (30/60)/2 = 0.25, which add up to 1.
								double a = (sum - e.getKey()) / sum;
								a = (a * wStcAlt) / (wndCnt - 1);
								// Splits each wind into vector parts before adding; e.g. 270° at
								// 20 kt gives angle -180°, so x = -20, y = 0.
								double t = Math.toRadians(90 - wnd.winddir);
								x += Math.cos(t) * wnd.windspd * a;
								y += Math.sin(t) * wnd.windspd * a;
								note += String.format("\n%s  %5dft  %03d@%02d  %d%%", wnd.airport, (int)wnd.alt, (int)wnd.winddir, (int)wnd.windspd, (int)Math.round(a * 100));
							}
			
							for (java.util.Map.Entry<Double, Winds.Wind> e : wndSamplesAbove.entrySet()) {
								wnd = e.getValue();
								double a = (sum - e.getKey()) / sum;
								a = (a * wDnmAlt) / (wndCnt - 1);
								double t = Math.toRadians(90 - wnd.winddir);
								x += Math.cos(t) * wnd.windspd * a;
								y += Math.sin(t) * wnd.windspd * a;
								note += String.format("\n%s  %5dft  %03d@%02d  %d%%", wnd.airport, (int)wnd.alt, (int)wnd.winddir, (int)wnd.windspd, (int)Math.round(a * 100));
							}
			
							// The estimate is built at the requested point and altitude, with the
							// altitude converted back to feet.
							int alt = (int)Math.round(request.loc.alt * 3.280839895);  // meters->feet
							// Turns the summed vector back into a bearing; e.g. x = -20, y = 0
							// gives atan2 = 180°, so 90 - 180 = -90 before normalizeDirectionInt
							// is applied.
							int dir = (int)GeoPoint.normalizeDirectionInt(90 - (float)Math.toDegrees(Math.atan2(y, x)));
							int spd = Math.round((float)Math.sqrt(x * x + y * y));
			
							wnd = new Winds.Wind("Estimated", request.loc.lat, request.loc.lon, alt, dir, spd);
							// The note lists the result, then each contributing sample with its
							// station, altitude, direction, speed and weight in percent.
							wnd.note = String.format("%dft  %03d@%02d  (%s)\n%s", alt, dir, spd,
										Coordinates.coords2str(request.loc.lat, request.loc.lon), note);
						}
					
					// wnd stays null when no sample lies within 100 NM, so nothing is stored for
					// that key.
					if (wnd != null)
						synchronized (wndEstimatesCache) {
							wndEstimatesCache.put(request.key, wnd);
						}
				}
				}
		        
		        // Drains the queue about once per second; exit is checked only after the sleep, so
		        // deactivate stops the thread within about a second.
		        try {
		        	sleep(1000);
		        } catch (InterruptedException e) {}
                
		    } while (!exit);
		}
	}

	private static class StateInfo {
		public StateInfo(String _abbr, int _area, String _tile) {
			abbr = _abbr;
			area = _area;
			tile = _tile;
		}
		
		public String abbr;
		public int area;
		public String tile;
	}
	
	/**
	 * Returns the two-letter code for a location string, or null when getStateInfo finds no state.
	 */
	private String stateAbbreviation(String location) {
		StateInfo si = getStateInfo(location);
		return si != null ? si.abbr : null;
	}

	/**
	 * Expects "place, state"; e.g. "Denver, COLORADO" hits afmap directly, "Denver, CO" matches
	 * through the abbreviation scan, and "A, B, C" or a null location gives null.
	 */
	private static StateInfo getStateInfo(String location) {
		if (location == null)
			return null;
		
		String[] loc = location.split(", ");
		if (loc.length != 2)
			return null;
		
		String state = loc[1].trim().toUpperCase();
		StateInfo si = afmap.get(state);
		if (si != null)
			return si;
		
		for (String key : afmap.keySet()) {
			si = afmap.get(key);
			if (si.abbr.equalsIgnoreCase(state))
				return si;
		}
		
		return null;
	}

	/**
	 * Area name for the state of a location, e.g. "Boise, ID" gives "saltlakecity"; null when the
	 * state is unknown.
	 */
	public static String closestAreaForecast(String location) {
		StateInfo si = getStateInfo(location);
		return si != null ? areas[si.area] : null;
	}

	/**
	 * Returns the tile image path stored for the state, or null when the location has no known
	 * state.
	 */
	public static String closestTFR(String location) {
		StateInfo si = getStateInfo(location);
		return si != null ? si.tile : null;
	}

	public interface FreezingLevelComplete {
		void onFreezingLevelComplete(int alt);
	}

	public interface AreaForecastComplete {
		void onAreaForecastComplete(Spannable text);
	}
	
	public interface NotamsComplete {
		void onNotamsComplete(Collection<NOTAM> notams);
	}

	protected BaseActivity baseActivity;
	private final Runnable refreshMap;
	private WeatherUpdateThread updateThread;

	/**
	 * Hours of history for ICAO-based METAR and TAF queries; the radial queries use 3 hours
	 * instead.
	 */
	private final int historyHours    = 12;         // how much history to fetch
	
	/**
	 * NOTAM lists per airport code; each list is locked on its own when it is read or extended.
	 */
	private final HashMap<String, LinkedList<NOTAM>> notams = new HashMap<String, LinkedList<NOTAM>>();
	protected boolean supportsAirSigmets = false;
	/**
	 * Maps an airport code to the station whose reports stand in for it; a station that reports
	 * for itself maps to its own code.
	 */
	protected HashMap<String, String> icao2taf = new HashMap<String, String>();
	protected HashMap<String, String> icao2metar = new HashMap<String, String>();

	protected Database db;

	protected String logTag = this.getClass().getSimpleName();

	/**
	 * Sets up the estimator queue, resolves the shared TFR file path once for all instances, and
	 * starts a cache-only update of everything except maps unless one has run or is running.
	 */
	public Weather(BaseActivity _baseActivity, Runnable _refreshMap, Database _db) {
		windEstimatorQueue = new ConcurrentLinkedQueue<WindEstimateRequest>();
		windEstimatorThread = null;
		
		baseActivity = _baseActivity;
		db = _db;
		
		refreshMap = _refreshMap;
		if (tfrFile == null)
			tfrFile = new File(baseActivity.paths.dir, "tfr.xml");
		
    	updateFromCacheIfNeeded(false, true);
	}
	
	/**
	 * Joins the visible AIR/SIGMETs under the list lock, turning ';' into line breaks and putting
	 * a blank line between entries.
	 */
	public String getAirSigmetText()
	{
		StringBuilder b = new StringBuilder();
		
		synchronized(airSigMets) {
			for (AIRSIGMET a : airSigMets)
				if (a.visible) {
					b.append(a.text.replace(';', '\n'));
					b.append("\n\n");
				}
		}
		
		return b.toString();
	}

	
	/**
	 * Blank or null raw text gives null; otherwise the trimmed text is parsed and stored through
	 * cacheTaf(Taf).
	 */
	protected Taf cacheTaf(String raw) {
		Taf taf = raw == null || raw.trim().isEmpty() ?
				null : cacheTaf(new Taf(raw.trim()));

		return taf;
	}

	/**
	 * Stores the TAF in the shared tafs under its airport, replacing an older one there, and asks
	 * for a map redraw.
	 */
	protected Taf cacheTaf(Taf taf) {
		if (taf == null || taf.raw.trim().isEmpty())
			taf = null;
		else {
			tafs.put(taf.airport, taf);
			refreshMap();
		}
	
		return taf;
	}
	
	public LinkedList<Metar> getMetars(Boundary boundary) {
		return metars.getForBoundary(boundary);
	}

	/**
	 * Like cacheTaf(String): blank or null input gives null, otherwise the trimmed text is parsed
	 * and cached.
	 */
	protected Metar cacheMetar(String raw) {
		Metar metar = raw == null || raw.trim().isEmpty() ?
				null : cacheMetar(new Metar(raw.trim()));

		return metar;
	}

	/**
	 * Fills in airport data before storing, then returns the copy the shared store now holds for
	 * that airport.
	 */
	protected Metar cacheMetar(Metar metar) {
		if (metar == null || metar.raw.trim().isEmpty())
			metar = null;
		else {
			metars.updateMetar(supplementMetarData(metar));
			metar = metars.getMetar(metar.airport);
		    refreshMap();
		}
		
		return metar;
	}
	
	protected void cacheMetars(ArrayList<Metar> met) {
		cacheMetars(met, false, null);
	}
	
	protected void cacheMetars(ArrayList<Metar> met, boolean replace) {
		cacheMetars(met, replace, null);
	}
	
	protected Metar cacheMetars(ArrayList<Metar> met, String icao) {
		return cacheMetars(met, false, icao);
	}
	
	/**
	 * The whole set is replaced on request or when the store is empty; otherwise new entries are
	 * merged in. Returns the stored METAR for icao when one is given.
	 */
	protected Metar cacheMetars(ArrayList<Metar> met, boolean replace, String icao) {
		met = supplementMetarData(met);
		
		if (replace || metars.getCount() == 0)
			metars.setMetars(met);
		else
			metars.updateMetars(met);
		
		return icao != null ? metars.getMetar(icao) : null;
	}
	
	/**
	 * Keeps only METARs whose airport has AirportBasics and fills in position, priority and
	 * elevation; an empty or null lookup result gives an empty list.
	 */
	protected ArrayList<Metar> supplementMetarData(ArrayList<Metar> met) {
		ArrayList<Metar> checked = new ArrayList<Metar>();
		
		HashSet<String> airports = new HashSet<String>();
		for (int i = 0;  i < met.size();  ++i)
			airports.add(met.get(i).airport);
				
		HashMap<String, AirportBasics> ab = baseActivity.getAirportBasics(airports);
		if (ab != null  &&  ab.size() > 0)
			for (Metar metar : met)
				if (ab.containsKey(metar.airport))
					checked.add(supplementMetarData(metar, ab.get(metar.airport), icao2metar));
		
		return checked;
	}
	
	/**
	 * A METAR that already has valid supplemental data is returned as is; otherwise its airport is
	 * looked up.
	 */
	protected Metar supplementMetarData(Metar metar) {
		if (metar == null  ||  metar.isValidSupplementalData())
			return metar;
		else
			return supplementMetarData(metar, baseActivity.getAirportBasics(metar.airport), icao2metar);
	}

	/**
	 * Copies position, priority and elevation from ab into the METAR and records the airport as
	 * its own alias; without ab the result is null.
	 */
	protected static Metar supplementMetarData(Metar metar, AirportBasics ab, HashMap<String, String> alias) {
		if (ab != null) {
		    metar.lat = ab.lat;
		    metar.lon = ab.lon;
		    metar.priority = ab.priority;
		    metar.alt = ab.alt;
		    
		    if (alias != null)
		    	synchronized (alias) {
		    		if (!alias.containsKey(metar.airport))
		    			alias.put(metar.airport, metar.airport);
		    	}
		} else
		    metar = null;
		
		return metar;
	}
	
	public LinkedList<Pirep> getPireps(Boundary boundary) {
		return pireps.getForBoundary(boundary);
	}
	
	/**
	 * A cached report is delivered at once and the callback cleared, so a background refresh
	 * updates the cache without calling back twice. An unknown alias falls back to a radial search
	 * around base.
	 */
	public void getMetar(AirportBasics base, double distance, MetarComplete onComplete) {
		final String code;
		synchronized (icao2metar) {
			code = icao2metar.get(base.icao);
		}
		Metar metar = metars.getMetar(code);
		
		if (metar != null)
			completeMetar(metar, onComplete);
		if (metar != null)
			onComplete = null;
		final MetarComplete callback = onComplete;
		
		if (NetworkState.internet())
			backgroundTaskShort(new Thread("Fetch METAR by coordinates") {
				@Override
				public void run() {
					if (code != null)
						completeMetar(fetchMetar(code), callback);
					else
						completeMetar(fetchMetar(base, distance), callback);
				}
			});
		else if (onComplete != null)
			onComplete.onMetarComplete(null);
	}
	
	/**
	 * Fetches only when nothing is cached or when a network is up and the cached report is stale;
	 * a cached report is handed to the callback first.
	 */
	public void getMetar(final String code, MetarComplete onComplete) {
		Metar metar = metars.getMetar(code);
		
		if (metar != null)
			completeMetar(metar, onComplete);
		if (metar != null)
			onComplete = null;
		final MetarComplete callback = onComplete;
		
		if (metar == null  || (NetworkState.internet() && metar.getMetarParser().isStale()))
			backgroundTaskShort(new Thread("Fetch METAR by ICAO") {
				@Override
				public void run() {
					completeMetar(fetchMetar(code), callback);
				}
			});
		else if (onComplete != null)
			onComplete.onMetarComplete(null);
	}
	
	public interface MetarHistoryComplete {
		void onMetarHistoryComplete(String data);
	}

	/**
	 * History is fetched only for codes already present in icao2metar and only with a network;
	 * otherwise the callback gets null at once.
	 */
	public void getMetarHistory(final String code, MetarHistoryComplete onComplete) {
		String key;
		synchronized (icao2metar) {
			key = icao2metar.get(code);
		}
		
		if (key != null  &&  NetworkState.internet())
			backgroundTaskShort(new Thread("Fetch METAR History") {
				@Override
				public void run() {
					final String text = fetchMetarHistory(code);
					baseActivity.post(new Runnable() {
						@Override
						public void run() {
							onComplete.onMetarHistoryComplete(text);
						}
					});
				}
			});
		else if (onComplete != null)
			onComplete.onMetarHistoryComplete(null);
	}

	public interface MetarComplete {
		void onMetarComplete(Metar metar);
	}

	/**
	 * Same flow as getMetar(AirportBasics, ...): cached TAF first, then a background fetch by
	 * alias or by radial search.
	 */
	public void getTaf(AirportBasics base, double distance, TafComplete onComplete) {
		final String code;
		synchronized (icao2taf) {
			code = icao2taf.get(base.icao);
		}
		Taf taf = tafs.get(code);
		
		if (taf != null)
			completeTaf(taf, onComplete);
		if (taf != null)
			onComplete = null;
		final TafComplete callback = onComplete;
		
		if (NetworkState.internet())
			backgroundTaskShort(new Thread("Fetch TAF by coordinates") {
				@Override
				public void run() {
					if (code != null)
						completeTaf(fetchTaf(code), callback);
					else
						completeTaf(fetchTaf(base, distance), callback);
				}
			});
		else if (onComplete != null)
			onComplete.onTafComplete(null);
	}

	/**
	 * Same rules as getMetar(String, ...): fetch when nothing is cached or the cached TAF is stale
	 * while online.
	 */
	public void getTaf(final String code, TafComplete onComplete) {
		Taf taf = tafs.get(code);

		if (taf != null)
			completeTaf(taf, onComplete);
		if (taf != null)
			onComplete = null;
		final TafComplete callback = onComplete;

		if (taf == null || (NetworkState.internet() && taf.getTafParser().isStale()))
			backgroundTaskShort(new Thread("Fetch TAF by ICAO") {
				@Override
				public void run() {
					completeTaf(fetchTaf(code), callback);
				}
			});
		else if (onComplete != null)
			onComplete.onTafComplete(null);
	}

	public interface TafComplete {
		void onTafComplete(Taf taf);
	}
	
	/**
	 * Posts -1 to the callback through baseActivity.post without any lookup.
	 */
	public void getFreezingLevel(double lat, double lon, FreezingLevelComplete onComplete) {
		baseActivity.post(new Runnable() {
			@Override
			public void run() {
				onComplete.onFreezingLevelComplete(-1);
			}
		});
	}

	/**
	 * Fetches in a background task and posts the result, which may be null, through
	 * baseActivity.post.
	 */
	public void getAreaForecast(final String loc, AreaForecastComplete onComplete) {
		backgroundTaskShort(new Thread("Fetch Area Forecast") {
			@Override
			public void run() {
				final Spannable text = fetchAreaForecast(loc);
				baseActivity.post(new Runnable() {
					@Override
					public void run() {
						onComplete.onAreaForecastComplete(text);
					}
			    });
			}
		});
	}
	
	/**
	 * Returns null when the airport, its state or its forecast area is unknown, or when nothing
	 * could be read.
	 */
	protected Spannable fetchAreaForecast(final String loc) 
	{
		Spannable result = null;
		AirportBasics base = baseActivity.getAirportBasics(loc);
		
		if (base == null)
			return null;
		
		String location = closestAreaForecast(base.location);
		if (location == null)
			return null;
		
		String stateAbbrev = stateAbbreviation(base.location);
		
		final String urlString = "https://aviationweather.gov/products/fa/" + location;
		
		FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(urlString);
		if (fis != null)
		synchronized(fis.file) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis), 8 * 1024);
		try {
			SpannableStringBuilder report = new SpannableStringBuilder();
			String line = null;
			boolean inPre = false;
			boolean seeLine = false;
			boolean boldLocation = false;
			int boldStart = 0;

			while ((line = reader.readLine()) != null) {
				// Lines inside the preformatted block are kept untrimmed so column layout
				// survives; only the tag tests use trimmed text.
				String match = inPre ? line : line.trim();

				if (match.toLowerCase().startsWith("<pre>")) {
					inPre = true;
					match = match.substring("<pre>".length());
					report.append(match + "\n");
					continue;
				}

				if (match.toLowerCase().startsWith("</pre>")) {
					inPre = false;
					report.append("\n");
					continue;
				}

				if (!inPre)
					continue;

				// A "." or "...." line ends a section: a pending bold span is closed up to here,
				// and the next line is checked as a section heading.
				if (match.equals(".") || match.equals("....")) {
					if (boldLocation)
						report.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart, report.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					boldLocation = false;
					seeLine = true;
					report.append(line + "\n");
					continue;
				}

				if (seeLine) {
					// A heading line that names the airport's state as a whole word starts a bold
					// span; SEE and SYNOPSIS lines never do. A span is applied only when the next
					// "." or "...." line is reached.
					if (!match.startsWith("SEE") && !match.startsWith("SYNOPSIS")) {
						boldStart = report.length();
						String parts[] = line.split(" ");

						if (stateAbbrev != null)
							for (int j = 0; j < parts.length; j++)
								if (stateAbbrev.equals(parts[j]))
									boldLocation = true;
					}

					seeLine = false;
				}

				report.append(line + "\n");
			}
			
			if (report.length() > 0)
				result = report;
		} catch (Exception ex) {
			ex.printStackTrace();
			BaseActivity.fileCache.deleteCache(urlString);
		} finally {
			try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
			try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
		}
		} // synchronized(fis.file)

		return result;
	}

	/**
	 * A known list is copied under its lock and the copy posted, so callers never iterate the
	 * shared list; otherwise the NOTAMs are fetched in a background task.
	 */
	public void getNotams(final String code, NotamsComplete onComplete) {
		LinkedList<NOTAM> result;
		synchronized(notams) {
			result = notams.get(code);
		}
		
		if (result != null) {
			synchronized(result) {
			final ArrayList<NOTAM> r = new ArrayList<NOTAM>(result.size());
			for (NOTAM n : result)
				r.add(n);
			
			baseActivity.post(new Runnable() {
				@Override
				public void run() {
					onComplete.onNotamsComplete(r);
				}
			});
			}
		} else
			backgroundTaskShort(new Thread("Fetch NOTAMs") {
				@Override
				public void run() {
					LinkedList<NOTAM> result = new LinkedList<NOTAM>();
					
					String notamURL = Weather.getUrlNotams() + "?icao=" + code;
					String notamNote = "";
					String line;
					
					FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(
							notamURL, true, baseActivity, false);
					
					if (fis != null) {
						synchronized(fis.file) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
							try {
								while ((line = reader.readLine()) != null) {
									// A login page in the reply aborts parsing and drops anything
									// collected so far, so no callback is made.
									if (line.contains("loginform")) {
										notamNote = "Login required for data access.\n";
										result.clear();
										break;
									}
									
									// A line holding only "-" separates NOTAMs; non-blank text
									// collected since the last separator becomes one NOTAM.
									if ("-".equals(line)) {
										if (!notamNote.trim().isEmpty()) {
											NOTAM notam = new NOTAM(code, notamNote);
											result.add(notam);
											addNOTAM(code, notam);
										}
										notamNote = "";
										continue;
									}
									
									notamNote += "\n" + line;
								}
								
								// The last NOTAM needs no trailing separator, so leftover text is
								// stored here.
								if (!notamNote.trim().isEmpty()) {
									NOTAM notam = new NOTAM(code, notamNote);
									result.add(notam);
									addNOTAM(code, notam);
								}
								
								// The callback runs only when at least one NOTAM was found; on an
								// empty or failed read it is never called.
								if (result.size() > 0)
									baseActivity.post(new Runnable() {
										@Override
										public void run() {
											onComplete.onNotamsComplete(result);
										}
									});
								
								Log.v(logTag, "Downloaded " + result.size() + " NOTAMs");
							} catch (Exception ex) {
								BaseActivity.fileCache.deleteCache(notamURL);
								Log.w(logTag, "Cannot update NOTAMs");
							} finally {
								try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
								try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
							}
						}
					}
				}
			});
	}
	
	/**
	 * Returns the report lines joined by newlines, an empty string when none match, or null when
	 * the stream could not be opened or reading failed.
	 */
	private String fetchTafMetarItems(String url, String limit) {
		String result = null;
		FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(url);
		
		if (fis != null)
		synchronized(fis.file) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis), 8 * 1024);
			try {
				StringBuilder report = new StringBuilder();
				String line;
				int line_number = 0;

				while ((line = reader.readLine()) != null) {
					// The first six lines are skipped; after that, a line is kept only when limit
					// is null or the line contains it.
					if (line_number > 5  &&  (limit == null  ||  line.contains(limit))) {
						if (report.length() > 0)
							report.append("\n");
						// Removes everything from the first comma on, e.g. "KABC 121853Z 27010KT
						// ...,extra" keeps only the report text.
						report.append(line.replaceAll(",.*$", "").trim());
					}

					++line_number;
				}

				result = report.toString();;
			} catch (Exception ex) {
				ex.printStackTrace();
				BaseActivity.fileCache.deleteCache(url);
			} finally {
				try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
				try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
			}
		}

		return result;
	}
	
	/**
	 * Most recent TAF for icao within historyHours, cached through cacheTaf; null when none is
	 * returned.
	 */
	protected Taf fetchTaf(String icao) {
		String url = getUrlGovWxBase() +
				"dataSource=tafs&format=csv&fields=raw_text&hoursBeforeNow=" + historyHours + "&" +
				"mostRecent=true&stationString=" + icao;
		String taf = fetchTafMetarItems(url, icao);
		
		return cacheTaf(taf);
	}
	
	/**
	 * Radial query of distance around base, lon before lat; a failure on one item, such as an
	 * airport without AirportBasics, only skips that item.
	 */
	protected Taf fetchTaf(AirportBasics base, double distance) {
		String url = getUrlGovWxBase() + "dataSource=tafs&format=csv&fields=raw_text&" +
				"hoursBeforeNow=" + 3 +
				"&radialDistance=" + distance + ";" + base.lon + "," + base.lat;
		
		Taf result = null;
		// ex: KIIR 250827Z 2509/2612 15005KT 5SM -RA BR FEW004 BKN010 OVC015 TX22/2520Z TN16/2512Z TEMPO 2509/2512 BKN005 
		String data = fetchTafMetarItems(url, null);
		String[] items = data != null ? data.split("\n") : new String[0];
    	
		double minDistToReference = -1;
		int minAge = Integer.MAX_VALUE;
		GeoPoint location = new GeoPoint(base.lat, base.lon);
		
	    for (String metarItem : items) {
	    	if (metarItem.isEmpty())
	    		continue;
	    	
	    	Taf taf;
	    	double d;
			try {
				taf = new Taf(metarItem.trim());
		    	AirportBasics tafBase = baseActivity.getAirportBasics(taf.airport);
		    	d = location.distanceToM(
						new GeoPoint(tafBase.lat, tafBase.lon));
		    	int age = taf.getTafParser().getAge();
		    	
		    	// closest station wins, the most recent report breaks ties
		    	if (minDistToReference < 0 || minDistToReference > d ||
		    				(minDistToReference == d && age < minAge)) {
		    		minDistToReference = d;
		    		minAge = age;
		    		result = taf;
		    	}
		    	
		    	// Every station seen in the reply is recorded as its own alias.
		    	synchronized (icao2taf) {
		    		if (!icao2taf.containsKey(result.airport))
		    			icao2taf.put(result.airport, result.airport);
		    	}
			} catch (Exception e) {}
	    }
	    
	    synchronized (icao2taf) {
	    // Maps base to the chosen nearby station so later getTaf(base, ...) calls can look it up
	    // by code; an existing mapping is never overwritten.
	    if (result != null && !result.airport.equals(base.icao)  &&  !icao2taf.containsKey(base.icao))
	    	icao2taf.put(base.icao, result.airport);
	    }
		
		return cacheTaf(result);
	}

	/**
	 * Most recent METAR for icao within historyHours, cached through cacheMetar.
	 */
	protected Metar fetchMetar(String icao) {
		String url = getUrlGovWxBase() +
				"dataSource=metars&format=csv&fields=raw_text&" +
				"hoursBeforeNow=" + historyHours + "&" +
				"mostRecent=true&stationString=" + icao;
		String metar = fetchTafMetarItems(url, icao);
		
		return cacheMetar(metar);
	}

	/**
	 * Same search as fetchTaf(AirportBasics, double) but for METARs, with aliases recorded in
	 * icao2metar.
	 */
	protected Metar fetchMetar(AirportBasics base, double distance) {
		String url = getUrlGovWxBase() + "dataSource=metars&format=csv&fields=raw_text&" +
				"hoursBeforeNow=" + 3 +
				"&radialDistance=" + distance + ";" + base.lon + "," + base.lat;
		
		Metar result = null;
		String data = fetchTafMetarItems(url, null);
		String[] items = data != null ? data.split("\n") : new String[0];
    	
		double minDistToReference = -1;
		int minAge = Integer.MAX_VALUE;
		GeoPoint location = new GeoPoint(base.lat, base.lon);
		
	    for (String metarItem : items) {
	    	if (metarItem.isEmpty())
	    		continue;
	    	
	    	Metar metar;
	    	double d;
			try {
		    	metar = new Metar(metarItem.trim());
		    	AirportBasics metarBase = baseActivity.getAirportBasics(metar.airport);
		    	d = location.distanceToM(
						new GeoPoint(metarBase.lat, metarBase.lon));
		    	int age = metar.getMetarParser().getAge();
		    	
		    	// closest station wins, the most recent report breaks ties
		    	if (minDistToReference < 0 || minDistToReference > d ||
		    				(minDistToReference == d && age < minAge)) {
		    		minDistToReference = d;
		    		minAge = age;
		    		result = metar;
		    	}
		    	
		    	synchronized (icao2metar) {
		    		if (!icao2metar.containsKey(result.airport))
		    			icao2metar.put(result.airport, result.airport);
		    	}
			} catch (Exception e) {}
	    }

	    synchronized (icao2metar) {
	    if (result != null && !result.airport.equals(base.icao)    &&  !icao2metar.containsKey(base.icao))
	    	icao2metar.put(base.icao, result.airport);
	    }
	    
		return cacheMetar(result);
	}

	/**
	 * All METARs for icao over historyHours as newline-separated text; an empty reply becomes
	 * null.
	 */
	protected String fetchMetarHistory(String icao) {
		String url = getUrlGovWxBase() +
				"dataSource=metars&format=csv&fields=raw_text&" +
				"hoursBeforeNow=" + historyHours + "&" +
				"stationString=" + icao;
		String metar = fetchTafMetarItems(url, icao);

		return metar != null  &&  metar.isEmpty() ? null : metar;
	}
	
	/**
	 * Winds-aloft samples at exactly the chosen altitude inside boundary, or METAR winds when the
	 * altitude is 0; a negative altitude gives an empty list.
	 */
	public LinkedList<Wind> getWinds(Boundary boundary) {
		LinkedList<Wind> result = new LinkedList<Wind>();
		int alt = getWindAltitude();
		
		if (alt > 0  &&  winds != null) {
			for (Wind i : winds.getWinds()) {
				if (i == null  ||  i.alt != alt  ||  !boundary.containsPoint(i.lat, i.lon))
					continue;

				result.add(i);
			}
		} else
			if (alt == 0)
				for (Metar metar : getMetars(boundary))
					if (metar.getWind() != null)
						result.add(metar.getWind());
		
		return result;
	}
	
	/**
	 * Estimates wind at the midpoint between loc and plan.
	 */
	public Wind getWind(GeoPoint loc, GeoPoint plan, boolean estimate) {
		return getWind(GeoPoint.getMidPoint(loc, plan), estimate);
	}
	
	/**
	 * Returns the cached estimate or null; on a miss with positive altitude it queues the point
	 * and starts a new estimator thread if none is running, so a later call can find the result.
	 */
	public Wind getWind(GeoPoint loc, boolean estimate) {
		Wind wnd = null;
		String locKey = getLocKey(loc);
		
		if (locKey == null)
			return null;
		
		synchronized (wndEstimatesCache) {
			wnd = wndEstimatesCache.get(locKey);
		}
		
		if (wnd == null  &&  loc.alt > 0) {
			windEstimatorQueue.offer(new WindEstimateRequest(locKey, loc, estimate));
			
			if (windEstimatorThread == null  ||  windEstimatorThread.exit)
				windEstimatorThread = (WindEstimatorThread)backgroundTaskLong(new WindEstimatorThread());
		}
		
		return wnd;
	}
	
	/**
	 * Key made of the exact coordinates, e.g. lat 40.5, lon -105.25, alt 1500.0 gives
	 * "40.5,-105.25,1500.0"; points that differ slightly get separate entries.
	 */
	private String getLocKey(GeoPoint loc) {
		if (loc == null)
			return null;
		
		return Double.toString(loc.lat) + "," + Double.toString(loc.lon) + "," + Double.toString(loc.alt);
	}

	public LinkedList<AIRSIGMET> getAirSigmets() {
		return airSigMets;
	}
	
	public LinkedList<GeoPoint> getLightning() { return null; }
	
	/**
	 * A non-empty path triggers an immediate fetch of METARs along it, then a redraw and a
	 * highlight update; errors are ignored.
	 */
	public void setFlightPlan(String path, Boundary boundary) {
		flightPlanPath = path;
		this.flightPlanBoundary = boundary;
		
		if (path != null  &&  !path.isEmpty()) {
			backgroundTaskImmediate(new Thread("Update Metars For Flight Plan Thread") {
				public void run() {
					try {
						updateMetars(flightPlanPath);
						refreshMap();
						baseActivity.updateNewWeatherHighlights();
					} catch (Exception ex) {}
				}
			});
		}
	}

	/**
	 * Normally loads the bulk feed; when alternateBulkMetarsTest is set, loads only along the
	 * flight plan and does nothing without one.
	 */
	protected void updateMetars() throws Exception {
		if (!baseActivity.alternateBulkMetarsTest)
			updateMetars(null);
		else
			if (flightPlanPath != null  &&  !flightPlanPath.isEmpty())
				updateMetars(flightPlanPath);
	}
	
	/**
	 * A non-null flightPath selects the per-route query and tells Metar.parse to parse in
	 * flight-path mode; null selects the bulk feed.
	 */
	private void updateMetars(String flightPath) throws Exception {
		final boolean filterState = flightPath != null;
		int expected = 0;
		FileCache.CacheFileStream fis = filterState ?
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlMetarsAlternate(flightPath)) :
				BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlMetars(), true, baseActivity, true);

		if (fis != null) {
			synchronized(fis.file) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			try {
				// the METAR lines follow a line holding the result count
				Pattern resultCountPattern = Pattern.compile("^(\\d+)( results)?$");

				// Skips lines until one is a bare count, e.g. "42" or "42 results" sets expected
				// to 42; end of stream leaves it 0.
				while (expected == 0)
				{
					String line = reader.readLine();
					
					if (line == null)
						break;
					
					Matcher matcher = resultCountPattern.matcher(line);
					
					if (matcher.find())
						expected = Integer.parseInt(matcher.group(1));
				}
				
				if (expected > 0) {
					ArrayList<Metar> metars = new ArrayList<Metar>();
					String line;
	
					while ((line = reader.readLine()) != null) {
						Metar metar =
								Metar.parse(line, filterState);
	
						if (metar != null)
							metars.add(metar);
					}
					
					// Merges into the existing store rather than replacing it, so route METARs add
					// to bulk ones.
					cacheMetars(metars);
					
					if (filterState && baseActivity.alternateBulkMetarsTest)
						baseActivity.toast("Downloaded " + metars.size() + " metars for flight plan");
					
					Log.v(logTag, "Downloaded " + metars.size() + " METARs" + (filterState ? " (flight plan)" : ""));
				} else
					if (!filterState &&  flightPlanPath != null  &&  !flightPlanPath.isEmpty())
						updateMetars(flightPlanPath);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
					try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
					try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
				}
			}
		} else
			Log.w(logTag, "Cannot update METARs");
	}

	/**
	 * Rebuilds the shared PIREP store from scratch; reports without a location are dropped.
	 */
	protected void updatePireps() throws Exception {
		FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlPireps(), true, baseActivity, true);
		
		if (fis != null) {
			synchronized(fis.file) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			try {
				String line;
				pireps.reset();
	
				while ((line = reader.readLine()) != null) {
					Pirep pirep = new Pirep(line, db);
					if (pirep.location != null)
						pireps.add(pirep.location, pirep);
				}
				
				Log.v(logTag, "Downloaded " + pireps.size() + " PIREPs");
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
				try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
			}
			}
		} else
			Log.w(logTag, "Cannot update PIREPs");
	}

	protected void updateAirSigmets() throws Exception {
		// The list stays locked while it is cleared and refilled, so getAirSigmetText sees either
		// no entries or the full sorted set.
		FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(getUrlAirSigmets(), true, baseActivity, false);
		
		if (fis != null) {
			synchronized(fis.file) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			try {
			    String line = "";
			    HashSet<String> dupes = new HashSet<String>();
					
			    synchronized (airSigMets) {
			    	airSigMets.clear();
	
					while ((line = reader.readLine()) != null) {
						// Identical lines are parsed once, and only entries with a positive type
						// are kept.
						if (!dupes.contains(line)) {
							AIRSIGMET as = new AIRSIGMET(line);
							if (as.type > 0)
							airSigMets.add(as);
							dupes.add(line);
						}
					}
	
					Collections.sort(airSigMets);
					Log.v(logTag, "Downloaded " + airSigMets.size() + " AIR/SIGMETs");
				}
	
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try { reader.close(); } catch (IOException ex) { ex.printStackTrace(); }
				try { fis.close(); }    catch (IOException ex) { ex.printStackTrace(); }
			}
			}
		} else
			Log.w(logTag, "Cannot update AIR/SIGMETs");
	}

	/**
	 * Cached estimates are cleared after new samples arrive so getWind recomputes them from the
	 * new data.
	 */
	protected void updateWinds() throws Exception {
		winds.update();
		clearWindEstimatesCache();
	}
	
	protected void clearWindEstimatesCache() {
		synchronized (wndEstimatesCache) {
			wndEstimatesCache.clear();
		}
	}
	
	/**
	 * Only TAFs are cleared here; other stores are cleared by their own methods.
	 */
	public void clearCache() {
		clearTafs();
	}
	
	protected void clearMetars() {
		metars.reset();
	}

	protected void clearTafs() {
		tafs.clear();
	}
	
	protected void clearNotams() {
		notams.clear();
	}
	
	protected void clearWinds() {
		winds.reset();
	}
	
	protected void clearPireps() {
		pireps.reset();
	}
	
	protected void clearAirSigMets() {
		synchronized (airSigMets) {
			airSigMets.clear();
		}
	}

	/**
	 * Refreshes the cached TFR download, copies it to tfrFile when needed, then loads tfrFile even
	 * if the download failed.
	 */
	protected void updateTfrs() {
		String url = getUrlTfrs();
		FileCache.CacheFileStream fis = BaseActivity.fileCache.getCacheBackedHttpUrlStream(url, true, baseActivity, true);
		
		if (fis != null) {
		synchronized(fis.file) {
		try {
			fis.close();
		} catch (IOException ex) {
		} finally {
			// Copies only a non-empty download, when fis.raw is set or tfrFile is missing, and
			// stamps the copy with the cache's modification time.
			if ((fis.raw || !tfrFile.exists())  &&  fis.file.length() > 0)
				if (copyFile(fis.file, tfrFile))
					tfrFile.setLastModified(BaseActivity.fileCache.getLastModified(url));
		}
		}
		}
		
		loadTfrs();
	}

	/**
	 * Stops the update thread and tells the estimator thread to exit after its current sleep.
	 */
	public void deactivate() {
		disableUpdates();
		if (windEstimatorThread != null)
			windEstimatorThread.exit = true;
		Log.v("EldaTia Weather", String.format("Weather %s deactivated", this.toString()));
	}

	/**
	 * Resets the image viewer's message box if there is one, then lets adjustUpdates decide on the
	 * update thread.
	 */
	public void activate() {
		if (iv != null  &&  iv.msgBox != null)
			iv.msgBox.reset();
		
		adjustUpdates();
		Log.v("EldaTia Weather", String.format("Weather %s activated", this.toString()));
	}
	
	/**
	 * Hides the AIR/SIGMET option when this instance does not support it, and keeps the viewer for
	 * activate.
	 */
	public void setupLayerSelector(EldaTiaActivity act, ImageViewer iv, View rootView, View setupView) {
		View airSigMets = rootView.findViewById(R.id.airsigmets_container); 
		airSigMets.setVisibility(supportsAirSigmets ? View.VISIBLE : View.GONE);
		
		this.iv = iv; 
	}

	public void setCookieAvailable(boolean a){}
	public void setRadarMap(Map map){}

	public abstract void setupMapLayer(EldaTiaActivity act, ImageViewer iv);
	
	public void updateMaps() throws Exception {}

	protected void completeMetar(Metar metar, MetarComplete onComplete) {
		final Metar m = supplementMetarData(metar);
		if (onComplete != null)
			baseActivity.post(new Runnable() {
				@Override
				public void run() {
					onComplete.onMetarComplete(m);
				}
			});
	}

	protected void completeTaf(Taf taf, TafComplete onComplete) {
		final Taf t = taf;
		if (onComplete != null)
			baseActivity.post(new Runnable() {
				@Override
				public void run() {
					onComplete.onTafComplete(t);
				}
			});
	}

	public Handler getHandler() {
		return baseActivity.getHandler();
	}

	/**
	 * Stops updates only when nothing is shown and alwaysOn is false; note that radar does not
	 * count here.
	 */
	protected void adjustUpdates(boolean alwaysOn) {
		if (!alwaysOn  &&  metarsMask == 0  &&  !showPireps &&  !showLightning && showWindsAlt <= 0 && airSigmetMask == 0 && !tfrs.show)
			disableUpdates();
		else
			enableUpdates();
	}

	/**
	 * Empty here, so callers relying on it, such as the setters and wakeUpUpdatesIfNeeded, change
	 * nothing through it unless it is overridden.
	 */
	protected void adjustUpdates() {}

	/**
	 * Starts at most one update thread; a second call while one exists does nothing.
	 */
	public synchronized void enableUpdates() {
		if (updateThread == null)
			updateThread = (WeatherUpdateThread)backgroundTaskLong(new WeatherUpdateThread());
	}

	/**
	 * Notifying wakeUp ends the thread's 60-second wait at once, so it sees exit without delay;
	 * clearing the field lets enableUpdates start a new thread.
	 */
	public synchronized void disableUpdates() {
		if (updateThread != null) {
			updateThread.exit = true;
			synchronized(updateThread.wakeUp) {
				updateThread.wakeUp.notify();
			}
			updateThread = null;
		}
	}

	/**
	 * forceUpdate makes the woken thread skip the five-minute check and reload everything on this
	 * pass.
	 */
	protected synchronized void wakeUpUpdatesIfNeeded(boolean actuallyNeeded) {
		adjustUpdates();
		if (updateThread != null  &&  actuallyNeeded) {
			updateThread.forceUpdate = true;
			synchronized(updateThread.wakeUp) {
				updateThread.wakeUp.notify();
			}
		}
	}

	/**
	 * Turning AIR/SIGMETs off empties the list; turning them on with an empty list forces an
	 * immediate update.
	 */
	public void setAirSigmetMask(int _mask) {
		airSigmetMask = _mask;
		if (airSigmetMask == 0)
			clearAirSigMets();
		wakeUpUpdatesIfNeeded(airSigmetMask != 0  &&  airSigMets.isEmpty());
	}

	public int getAirSigmetMask() {
		return airSigmetMask;
	}
	
	/**
	 * Switching to or from altitude 0 toggles the LOAD_METARS_ALT bit, because altitude 0 draws
	 * winds from METARs; e.g. -1 to 0 sets it, 0 to 9000 clears it.
	 */
	public void setWindAltitude(int alt) {
		if (showWindsAlt != alt) {
			if (showWindsAlt == 0  ||  alt == 0)
				setLoadMetars(LOAD_METARS_ALT, alt == 0);

			showWindsAlt = alt;
			wakeUpUpdatesIfNeeded(showWindsAlt > 0  &&  winds.getWinds().size() == 0);
		}
	}

	public int getWindAltitude() {
		return showWindsAlt;
	}
	
	public void setShowMetars(boolean _showMetars) {
		setLoadMetars(LOAD_METARS_SHOW, _showMetars);
	}

	public void setShowRadar(boolean _showRadar) {
		showRadar = _showRadar;
		adjustUpdates();
	}
	
	public void setLoopRadar(boolean _loopRadar) {
		loopRadar = _loopRadar;
		syncLoopRadar();
	}
	
	public void syncLoopRadar() {
	}
	
	/**
	 * E.g. mask 1 with (2, true) gives 3, then (1, false) gives 2; reaching 0 empties the METAR
	 * store, and a non-zero mask with no METARs forces an update.
	 */
	public void setLoadMetars(int what, boolean val) {
		metarsMask = val ? metarsMask | what : metarsMask & ~what;
		if (metarsMask == 0)
			clearMetars();
		wakeUpUpdatesIfNeeded(metarsMask != 0  &&  metars.getCount() == 0);
	}

	/**
	 * Hiding PIREPs empties the store; showing them with none loaded forces an update.
	 */
	public void setShowPireps(boolean _showPireps) {
		showPireps = _showPireps;
		if (!showPireps)
			pireps.reset();
		wakeUpUpdatesIfNeeded(showPireps && pireps.size() == 0);
	}

	public void setShowLightning(boolean _showLightning) {
		showLightning = _showLightning;
		adjustUpdates();
	}

	public boolean getShowMetars() {
		return (metarsMask & LOAD_METARS_SHOW) > 0;
	}

	public boolean getShowRadar() {
		return showRadar;
	}
	
	public boolean getLoopRadar() {
		return loopRadar;
	}
	
	public boolean getShowPireps() {
		return showPireps;
	}
	
	public boolean getShowLightning() {
		return showLightning;
	}
	
	/**
	 * Background loop that refreshes all stores. wakeUp is both the wait lock and the way to
	 * interrupt the 60-second pause.
	 */
	class WeatherUpdateThread extends Thread {
		public final Object wakeUp = new Object();
		public volatile boolean exit = false;
		public volatile boolean forceUpdate = false;

		public WeatherUpdateThread() {
			super("Live Weather Update");
		}

		@Override
		public void run() {
			long lastCompleteUpdate = 0;
			
			do {
				long now;

				// Waits while a cache-only update runs, so both threads never fill the same stores
				// at once.
				waitForCacheUpdate(wakeUp);
				fileCache.resumeNormalConnection(getHandler());
				
				now = System.currentTimeMillis() / 1000;
				// Times are in seconds, so a full reload happens when forced or after 300 s;
				// lastCompleteUpdate starts at 0, so the first pass always reloads.
				if (forceUpdate || now - lastCompleteUpdate > 5 * 60) {
					forceUpdate = false;
					lastCompleteUpdate = now;

					// Each step runs under its own fileCache lock and try block with its own
					// notification id, so one failing feed does not stop the others.
					synchronized (fileCache) {
						try {
							updateTfrs();
							killNotification(baseActivity, 6);
						} catch (Exception ex) {
							showNotification(baseActivity, 6, ex);
						}
					}

					synchronized (fileCache) {
						try {
							updateMetars();
							killNotification(baseActivity, 2);
						} catch (Exception ex) {
							showNotification(baseActivity, 2, ex);
						}
					}

					synchronized (fileCache) {
						try {
							updatePireps();
							killNotification(baseActivity, 3);
						} catch (Exception ex) {
							showNotification(baseActivity, 3, ex);
						}
					}
	
					synchronized (fileCache) {
						try {
							updateWinds();
							killNotification(baseActivity, 4);
						} catch (Exception ex) {
							showNotification(baseActivity, 4, ex);
						}
					}
					
					synchronized (fileCache) {
						try {
							updateAirSigmets();
							killNotification(baseActivity, 5);
						} catch (Exception ex) {
							showNotification(baseActivity, 5, ex);
						}
					}
					
					baseActivity.updateNewWeatherHighlights();
				}
				
				// Redraw and map refresh run on every pass, including passes that skipped the full
				// reload.
				refreshMap();

				synchronized (fileCache) {
					try {
						updateMaps();
						killNotification(baseActivity, 8);
					} catch (Exception ex) {
						showNotification(baseActivity, 8, ex);
					}
				}
				
				if (weatherLayer != null)
					weatherLayer.refresh();
				
				// Sleeps up to 60 seconds; disableUpdates or wakeUpUpdatesIfNeeded can end the
				// wait early.
				Weather.this.suspend(60, wakeUp);
			} while (!exit);
		}
	}
	
	/**
	 * Each setter applies its side effects; e.g. a stored wind altitude of 0 on a fresh instance
	 * moves showWindsAlt from -1 to 0 and so sets LOAD_METARS_ALT.
	 */
	public void loadPrefs(SharedPreferences prefs) {
		setAirSigmetMask(prefs.getInt("airsigmets", 0));
		setShowMetars(prefs.getBoolean("showmetars", false));
		setShowPireps(prefs.getBoolean("showpireps", false));
		setWindAltitude(prefs.getInt("showwinds", 0));
		setShowRadar(prefs.getBoolean("radar", false));
		setLoopRadar(prefs.getBoolean("radar_loop", false));
	}
	
	public void savePrefs(SharedPreferences.Editor prefsEd) {
		prefsEd.putBoolean("showmetars", getShowMetars());
		prefsEd.putBoolean("showpireps", getShowPireps());
		prefsEd.putInt("showwinds", getWindAltitude());
		prefsEd.putInt("airsigmets", getAirSigmetMask());
		prefsEd.putBoolean("radar", getShowRadar());
		prefsEd.putBoolean("radar_loop", getLoopRadar());
	}

	/**
	 * Replaces the shared set only when the file is newer by tsModified; otherwise only its
	 * tsTimestamp is taken over.
	 */
	protected void loadTfrs() {
		if (!tfrFile.exists())
			return;
		
		TfrSet t = TfrSet.parseTfrXml(baseActivity, tfrFile);
		boolean update = t != null && 
				(t.tsModified > tfrs.tsModified);
		
		if (update)
			tfrs.replace(t);
		else if (t != null)
			tfrs.tsTimestamp = t.tsTimestamp;
		
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
		Log.v(logTag, (update ? "Downloaded " : "No new data, keeping ") + tfrs.size() + " TFRs. Data current as of " + sdf.format(tfrs.tsModified));
	}
	
	public TfrSet getTfrs() {
		return tfrs;
	}
	
	public void disableTfrs() {
		tfrs.show = false;
		adjustUpdates();
	}
	
	/**
	 * Showing TFRs with none loaded forces an update.
	 */
	public void enableTfrs() {
		tfrs.show = true;
		wakeUpUpdatesIfNeeded(tfrs.size() == 0);
	}

	public void setDatabase(Database _db) {
		db = _db;
	}
	
	public void addNOTAM(String airportCode, String note) {
		addNOTAM(airportCode, new NOTAM(airportCode, note));
	}
	
	/**
	 * The list for an airport is created under the map lock, then extended under its own lock; a
	 * NOTAM with text already in the list is ignored, and only a new one triggers the highlight
	 * update.
	 */
	public void addNOTAM(String airportCode, NOTAM notam) {
		LinkedList<NOTAM> result;

		synchronized (notams) {
			result = notams.get(airportCode);
			if (result == null) {
				result = new LinkedList<NOTAM>();
				notams.put(airportCode, result);
			}
		}
		
		synchronized (result) {
			// skip NOTAMs whose text is already known
			for (NOTAM e : result)
				if (e.text.equals(notam.text)) {
					return;
				}

			result.add(notam);
			baseActivity.postNewWeatherHighlights();
		}
	}
	
	/**
	 * True when the cached METAR or any stored NOTAM for code is new.
	 */
	public boolean hasNewWeather(String code) {
		Metar metar = metars.getMetar(code);
		
		if (metar != null  &&  metar.isNew())
			return true;
		
		LinkedList<NOTAM> result;
		synchronized(notams) {
			result = notams.get(code);
		}

		if (result != null)
			synchronized (result) {
				for (NOTAM notam : result)
					if (notam.isNew())
						return true;
		}
		
		return false;
	}

	/**
	 * Shared by all instances: the RUNNING bit is set while a cache-only thread works, and the
	 * DONE bits record which parts have been loaded from cache.
	 */
	private static CacheOnlyUpdateThread cacheUpdateThread;
	private static Integer cacheUpdateState;
	private final static int CACHE_THREAD_RUNNING   = 1;
	private final static int CACHE_THREAD_DONE_MAP  = 2;
	private final static int CACHE_THREAD_DONE_OTHER = 4;

	public boolean isCacheUpdateRunning() {
		return (cacheUpdateState & CACHE_THREAD_RUNNING) != 0;
	}

	/**
	 * True once maps were loaded from cache, or while the running thread is loading them.
	 */
	public boolean isCacheUpdateMapsDoneOrRunning() {
		return (cacheUpdateState & CACHE_THREAD_DONE_MAP) != 0  ||
				(isCacheUpdateRunning() && cacheUpdateThread.maps);
	}

	public boolean isCacheUpdateOtherDoneOrRunning() {
		return (cacheUpdateState & CACHE_THREAD_DONE_OTHER) != 0  ||
				(isCacheUpdateRunning() && cacheUpdateThread.other);
	}

	/**
	 * Starts a thread only if none of the requested parts is done or in progress; e.g. (false,
	 * true) starts one only while the DONE_OTHER bit is clear and no running thread is loading
	 * other data.
	 */
	public void updateFromCacheIfNeeded(boolean needMaps, boolean needOther) {
		if ((!needMaps  ||  !isCacheUpdateMapsDoneOrRunning()) &&
				(!needOther ||  !isCacheUpdateOtherDoneOrRunning()))
			cacheUpdateThread = (CacheOnlyUpdateThread)backgroundTaskLong(new CacheOnlyUpdateThread(needMaps, needOther));
	}

	private class CacheOnlyUpdateThread extends Thread {
		public boolean maps, other;
		
		CacheOnlyUpdateThread(boolean _maps, boolean _other) {
			super("Cache Weather Update");

			maps = _maps;
			other = _other;
		}
		
		@Override
		public void run() {
			// A thread with nothing to load returns without touching the state bits.
			if (!maps && !other)
				return;

			// The class lock runs cache-only threads one after another; fileCache is held so the
			// update thread's steps cannot interleave, and the connection is resumed in finally.
			synchronized (Weather.class) {
				cacheUpdateState |= CACHE_THREAD_RUNNING;
				synchronized (fileCache) {
					try {
						fileCache.suspendConnection(getHandler(), true);

						if (other) {
							updateTfrs();
							updateMetars();
							updatePireps();
							updateWinds();
							updateAirSigmets();
						}

						if (maps)
							updateMaps();
					} catch (Exception ex) {
						// do nothing
					} finally {
						fileCache.resumeNormalConnection(getHandler());
					}
				}

				refreshMap();

				// E.g. maps false and other true: state 1 becomes 5, then 4 once RUNNING is
				// cleared.
				cacheUpdateState |= (maps ? CACHE_THREAD_DONE_MAP : 0);
				cacheUpdateState |= (other ? CACHE_THREAD_DONE_OTHER : 0);
				cacheUpdateState &= ~CACHE_THREAD_RUNNING;
			}
		}
	}

	/**
	 * Waits on lock for up to seconds, returning early on notify; interruption is ignored.
	 */
	private void suspend(int seconds, Object lock) {
		synchronized (lock) {
			try {
				lock.wait((long) seconds * 1000);
			} catch (InterruptedException ie) {
			}
		}
	}
	
	public void refreshMap() {
		if (refreshMap != null)
			refreshMap.run();
	}

	public void waitForCacheUpdate() {
		waitForCacheUpdate(this);
	}

	/**
	 * Polls once per second until the RUNNING bit is clear.
	 */
	public void waitForCacheUpdate(Object lock) {
		while (isCacheUpdateRunning())
			suspend(1, lock);
	}
}
