/*
 * Keeps the map centre, the scale and the chosen chart. locate derives the view's pixel offset and
 * rotation from them, and every projection method reads those. onDraw recentres on the aircraft
 * while following, runs locate, then paints the background, chart, overlays, route, own ship and
 * boxes in that order. When the visible area has changed, onDraw starts a background pass in which
 * each layer refetches its data and then asks for a redraw. Outside setters feed the own-ship
 * position, course and speed, which drive the prediction line and the automatic stop of the flight
 * timer. Taps search the airports table through closestAirport and fill the info box.
 */
package com.eldatia.core;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.location.Location;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.eldatia.core.layers.ADSBTraffic;
import com.eldatia.core.layers.AbstractMapLayer;
import com.eldatia.core.layers.AirSigmetLayer;
import com.eldatia.core.layers.DisplayLayer;
import com.eldatia.core.layers.DrawLayer;
import com.eldatia.core.layers.FboFuelLayer;
import com.eldatia.core.layers.LightningLayer;
import com.eldatia.core.layers.MagneticRoseLayer;
import com.eldatia.core.layers.MapLayer;
import com.eldatia.core.layers.MetarsLayer;
import com.eldatia.core.layers.ObstaclesLayer;
import com.eldatia.core.layers.PirepLayer;
import com.eldatia.core.layers.RingsLayer;
import com.eldatia.core.layers.StartupLayer;
import com.eldatia.core.layers.TfrLayer;
import com.eldatia.core.layers.UserWayPointsLayer;
import com.eldatia.core.layers.WindsLayer;
import com.eldatia.core.layers.XRXTraffic;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The chart map. It keeps the map centre and the scale, projects lat/lon onto the view through the
 * current chart of the selected chart family, and draws the chart panels, the layers, the flight
 * plan, the track and the own ship. Touches reach it through handleMotion from the activity.
 *
 * The scale is the number of base chart pixels per screen pixel, so 2 shows a chart of scale 2 at
 * its own resolution; larger is zoomed out.
 */
public class ImageViewer extends View implements DisplayLayer.LayerProjection {

	/**
	 * getRunway and showAirportInfo read these columns by index: 2 and 3 are lat and lon, 5 alt, 9
	 * runway, 18 runwayalign. Inserting or moving a name shifts those indexes.
	 */
	public static final String[] rwyFields = { "ident", "icao", "lat", "lon", "lonlen", "alt", "city",
			"state", "name", "runway", "runwaylen", "runwaywidth", "runwaytype", "fueltypes", "ause",
			"freq", "beacon", "atct", "runwayalign", "traffic", "awosfreq", "awostel" };

	/** One row of the airports table: a runway end ("KABC-27L") or the airport itself. */
	public static class Runway {
		/**
		 * runwayname is derived in getRunway, not read from a column.
		 */
		public String ident, icao, runway, runwayname, runwaytype, traffic;
		public double lat, lon, alt;
		/**
		 * mag comes from runwayalign; drawRunwayHighlight treats 0 as unknown.
		 */
		public int mag, len, width;
	}

	/** Builds a Runway from the current row of a cursor queried with rwyFields. */
	public static Runway getRunway(Cursor c) {
		// Reads the current row only; the caller positions the cursor.
		Runway r = new Runway();
		r.ident = c.getString(0);
		r.icao = c.getString(1);
		r.lat = c.getDouble(2);
		r.lon = c.getDouble(3);
		// Column 5 is kept raw here, while showAirportInfo converts the same column from metres to
		// feet.
		r.alt = c.getDouble(5);
		r.runway = c.getString(9);
		r.len = c.getInt(10);
		r.width = c.getInt(11);
		r.runwaytype = c.getString(12);
		// Index 18 is runwayalign in rwyFields.
		r.mag = c.getInt(18);
		r.traffic = c.getString(19);
		// A runway end is named after the part behind the '-'; the airport row after its runway.
		int dash = r.ident.indexOf('-');
		// "KABC-27L" gives "27L". An airport row has no dash and uses its runway column.
		r.runwayname = dash >= 0 ? r.ident.substring(dash + 1) : r.runway;
		return r;
	}

	/** False when the platform has no ScaleGestureDetector (WrapGestureScale fails to load). */
	public static boolean gestureScaleAvailable() {
		try {
			// Throwable is caught because failing to load a class raises an Error, not an
			// Exception.
			return WrapGestureScale.checkAvailable();
		} catch (Throwable t) {
			return false;
		}
	}

	// Pixels per degree of latitude at scale 1 when no chart is loaded: 24 pixels per mile, the
	// display resolution Map.findMap assumes for the scale.
	private static final double FALLBACK_PPD = 69.11 * 24;
	/**
	 * Converts runway lengths in feet to the nautical miles that radial takes; 6000 ft is about
	 * 0.99 NM.
	 */
	private static final double FEET_PER_NM = 6076.12;
	/**
	 * setScale clamps to this range; starting from 4, zoomIn gives 2, 1, 0.5, 0.25 and then stays
	 * at 0.25.
	 */
	private static final double MIN_SCALE = 0.25, MAX_SCALE = 16;
	/**
	 * Number of segments in the prediction path; getMarkerPredicted takes the last of them.
	 */
	private static final int PREDICTION_STEPS = 10;
	/**
	 * In knots; isTaxiing starts at this speed.
	 */
	private static final int TAXI_SPEED = 5;	// kt
	private static final int TRACK_COLOR = 0xFF00B0FF;

	public InfoBox infoBox;
	public MessageBox msgBox;
	private PirepBox pirepBox;
	private Pirep touchedPirep;
	public MapLayer mapLayer;
	public ObstaclesLayer obstaclesLayer;
	public Context ctx;
	/**
	 * Null after the XML constructor until setApp runs; createAppLayers and the flight timer
	 * checks need it.
	 */
	public EldaTiaActivity app;
	/**
	 * Set only by setApp; chart titles and zoom controls are updated only when it is present.
	 */
	private MapFragment fragment;
	/** Look-ahead of the own-ship and traffic prediction, in seconds. */
	public double predictionTime = 60;
	/**
	 * Both use 8 dp on and 6 dp off. They are separate instances so each shared paint gets its own
	 * effect.
	 */
	public PathEffect dashPath, underDashPath;

	private DrawLayer drawLayer;
	private StartupLayer startupLayer;
	private MagneticRoseLayer magneticRoseLayer;
	private RingsLayer ringsLayer;
	private TfrLayer tfrLayer;
	private AirSigmetLayer airSigmetLayer;
	private WindsLayer windsLayer;
	private MetarsLayer metarsLayer;
	private PirepLayer pirepLayer;
	private LightningLayer lightningLayer;
	private UserWayPointsLayer userWayPointsLayer;
	private FboFuelLayer fuelLayer;
	private ADSBTraffic adsbTraffic;
	private XRXTraffic xrxTraffic;

	private float density;
	/**
	 * A value above 0 overrides the laid-out size in getMyWidth and getMyHeight.
	 */
	private int manualWidth = 0, manualHeight = 0;
	// Map centre, scale and the chart family; chart is the one the projection uses.
	private double lat = 34.6371944, lon = -86.7750556;
	/**
	 * Chart pixels per screen pixel, kept between MIN_SCALE and MAX_SCALE by setScale.
	 */
	private double scale = 4;
	private Map currentMap;
	/**
	 * Null when no chart family is set or findMap returns null; the projection then uses the
	 * FALLBACK_PPD formulas.
	 */
	private SingleMap chart;
	// Absolute pixel position of the view's top left corner, before rotation.
	private double xpos, ypos;
	/**
	 * Its matrix turns unrotated view coordinates into screen ones, and invert turns them back.
	 */
	private Rotation rotation = new Rotation();
	/**
	 * -1 makes the first locate build the rotation, whatever the angle.
	 */
	private int rotationWidth = -1, rotationHeight = -1;
	/**
	 * The last boundary passed to viewportChanged; onDraw compares it on every frame.
	 */
	private Boundary lastViewport;
	/**
	 * Turned to the map's rotation on every draw.
	 */
	private View orientationView;

	private Weather weather;
	private FlightPlan flightPlan;
	private Track track;
	private Runway runwayHighlight;

	// Own ship; marker is null without a position.
	private GeoPoint marker;
	/**
	 * Whole degrees. trueCRS drives the icon, track-up and prediction; magCRS is only returned by
	 * getHDG.
	 */
	private int trueCRS, magCRS;
	/**
	 * speed in knots, altitude in feet, vsi in feet per minute, rot in degrees per second.
	 */
	private double speed, altitude, vsi, rot;
	/**
	 * -1 means the flight data gave no heading, and getCompassHeading falls back to
	 * Compass.heading.
	 */
	private int compassHeading = -1, compassOffset = 0;

	private boolean follow = false, savedFollow = false;
	/**
	 * Time in milliseconds before which onDraw does not recentre after a pan; 0 means no pause.
	 */
	private long followPause = 0;
	/**
	 * Seconds; pan copies it into followPause.
	 */
	private int autoTrackingDelay = 60;
	private boolean trackUp = false, threeQuarter = false;
	private boolean nightMode = false, showLayers = true;
	private boolean showMagneticRose = false, hsi = false, showTfrs = true, showSfra = true;
	private boolean showObstacles = true, showXRXTraffic = false, showADSBTraffic = false, showTrack = true;
	private boolean altFlightPath = false, showTapeMeasure = true, hardwareADSBTrafficAlert = false;
	private int adsbTrafficDetailsMask = 67;
	private String fuelType = "", ringType = "";
	/**
	 * planeTextSize is in dp (see getLayerTextSize), planeTrans is a paint alpha from 0 to 255,
	 * and patternSpacing is in NM.
	 */
	private int planeTextSize = 16, planeTrans = 210, patternSpacing = 1;
	/**
	 * thresholdAirborne is in knots and closeFlightDelay in seconds.
	 */
	private int thresholdAirborne = 30, closeFlightDelay = 20;
	// A running flight timer is stopped once back on the ground after having been airborne.
	private boolean airborne = false;
	/**
	 * Milliseconds when the first on-ground speed update after a flight arrived; 0 while none is
	 * counting.
	 */
	private long groundSince = 0;

	private Bitmap planeBitmap;
	/**
	 * -1 cannot equal a real shape or size, so the first setPlaneIconParams builds the bitmap.
	 */
	private int planeShape = -1, planeSize = -1;
	private Paint planePaint, routePaint, routeUnderPaint, activeLegPaint, fixPaint, highlightPaint;
	private Paint predictionPaint, runwayPaint, patternPaint;

	private WrapGestureScale gestureScale;
	/**
	 * Gesture state, reset at each ACTION_DOWN; scaling is set by the pinch callbacks.
	 */
	private boolean moved, multiTouch, scaling;
	private float downX, downY, lastX, lastY;

	/**
	 * True while a viewport update is queued and not yet started.
	 */
	private final AtomicBoolean viewportPending = new AtomicBoolean(false);

	/**
	 * The layout constructor has no activity, so the layers that need one wait for setApp.
	 */
	public ImageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, context.getResources().getDisplayMetrics().density);
	}

	/**
	 * app is set before init so that createAppLayers can pass it on.
	 */
	public ImageViewer(Context context, EldaTiaActivity app, float density) {
		super(context);
		this.app = app;
		init(context, density);
		createAppLayers();
	}

	private void init(Context context, float density) {
		ctx = context;
		this.density = density;

		dashPath = new DashPathEffect(new float[] { S(8), S(6) }, 0);
		underDashPath = new DashPathEffect(new float[] { S(8), S(6) }, 0);

		planePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Wider and mostly opaque black; drawn under the route as a dark edge.
		routeUnderPaint = strokePaint(0xA0000000, S(7));
		routePaint = strokePaint(0xC0FF00FF, S(4));
		activeLegPaint = strokePaint(0xFFFF00FF, S(6));
		fixPaint = strokePaint(0xFFFF00FF, S(2));
		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setColor(0xC0FFFF00);
		predictionPaint = strokePaint(0xFF000000, S(4));
		runwayPaint = strokePaint(0xD0FF8000, S(8));
		patternPaint = strokePaint(0xD0FF8000, S(2));

		// These layers need only the view and density, so both constructors create them.
		mapLayer = new MapLayer(this, density);
		drawLayer = new DrawLayer(this, density);
		startupLayer = new StartupLayer(this, density);
		magneticRoseLayer = new MagneticRoseLayer(this, density);
		ringsLayer = new RingsLayer(this, density);
		tfrLayer = new TfrLayer(this, density);
		airSigmetLayer = new AirSigmetLayer(this, density);
		windsLayer = new WindsLayer(this, density);
		metarsLayer = new MetarsLayer(this, density);
		pirepLayer = new PirepLayer(this, density);
		lightningLayer = new LightningLayer(this, density);
		userWayPointsLayer = new UserWayPointsLayer(this, density);

		// Shape 0, size 1 (45 dp) and alpha 210. Because planeShape is -1, this builds the first
		// bitmap.
		setPlaneIconParams(0, 1, 210);
	}

	private Paint strokePaint(int color, float width) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(width);
		p.setStrokeCap(Paint.Cap.ROUND);
		return p;
	}

	/** Layers that need the activity; ADS-B and XRX traffic are created when first shown. */
	private void createAppLayers() {
		// Created anew on each call, replacing layers from an earlier setApp.
		obstaclesLayer = new ObstaclesLayer(app, this, density);
		fuelLayer = new FboFuelLayer(app, this, density);
		// The fuel layer gets the current text size at creation; the other layers get it from
		// setPlaneTextSize.
		fuelLayer.setTextSize(getLayerTextSize());
	}

	/**
	 * Also updates density, which layers created later pick up.
	 */
	public void setApp(EldaTiaActivity app, MapFragment fragment, float density) {
		this.app = app;
		this.fragment = fragment;
		this.density = density;
		createAppLayers();
	}

	public void setInfoBoxView(View v) {
		infoBox = new InfoBox(v, this, app);
	}

	public void setMessageBoxView(View v) {
		msgBox = new MessageBox(v, this, app);
		// The new box starts with the current SFRA setting.
		msgBox.setTfrLabel(showSfra);
	}

	public void setPirepBoxView(View v) {
		pirepBox = new PirepBox(v, this, app);
	}

	public void setDrawTools(LinearLayout ll) {
		drawLayer.setTools(ll);
	}

	public void setOrientationView(View v) {
		orientationView = v;
	}

	public void setManualWidth(int w) {
		manualWidth = w;
	}

	public void setManualHeight(int h) {
		manualHeight = h;
	}

	// ---- Scaling to pixels ----

	public int S(int v) {
		// Converts dp to pixels with rounding: at density 2.625, 8 dp is 21.0 + 0.5, truncated to
		// 21 px.
		return (int) (v * density + 0.5f);
	}

	public int S(double v) {
		return (int) (v * density + 0.5f);
	}

	public double getScreenScale() {
		return density;
	}

	// ---- Projection ----

	@Override
	public int getMyWidth() {
		// Layers read the size through this, so a manual size takes effect for them too.
		return manualWidth > 0 ? manualWidth : getWidth();
	}

	public int getMyHeight() {
		return manualHeight > 0 ? manualHeight : getHeight();
	}

	/**
	 * A chart gives X in its own pixels at its own scale; multiplying by sm.scale / scale gives
	 * view pixels, so a chart of scale 2 seen at scale 4 is halved. The fallback uses the cosine
	 * of the map centre's latitude for every point.
	 */
	private double absX(double lon) {
		SingleMap sm = chart;
		if (sm != null)
			return sm.lonToAbsX(lon) * sm.scale / scale;
		return (lon + 180) * Math.cos(Math.toRadians(lat)) * FALLBACK_PPD / scale;
	}

	private double absY(double lat) {
		SingleMap sm = chart;
		if (sm != null)
			return sm.latToAbsY(lat) * sm.scale / scale;
		// Fallback Y grows southward from the pole: at lat 34.64 and scale 4 it is (55.36 ×
		// 1658.64) / 4, about 22957 px.
		return (90 - lat) * FALLBACK_PPD / scale;
	}

	@Override
	public PointF locToAbsXY(double lat, double lon) {
		return new PointF((float) absX(lon), (float) absY(lat));
	}

	public GeoPoint absXYToLoc(double x, double y) {
		SingleMap sm = chart;
		// Undoes the sm.scale / scale factor before asking the chart.
		if (sm != null)
			return sm.absXYToLoc(x * scale / sm.scale, y * scale / sm.scale);
		// Uses the same centre latitude as absX, so a round trip returns the starting point.
		return new GeoPoint(90 - y * scale / FALLBACK_PPD,
				x * scale / (Math.cos(Math.toRadians(lat)) * FALLBACK_PPD) - 180);
	}

	@Override
	public PointF locToNonrotatedXY(double lat, double lon) {
		// Stops before the rotation, for layers that apply it themselves.
		return new PointF((float) (absX(lon) - xpos), (float) (absY(lat) - ypos));
	}

	@Override
	public PointF locToXY(double lat, double lon) {
		float[] p = { (float) (absX(lon) - xpos), (float) (absY(lat) - ypos) };
		// The rotation turns about the view centre set in locate, so it is applied after
		// subtracting the view's top-left position.
		rotation.matrix.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	public GeoPoint xyToLoc(float x, float y) {
		float[] p = { x, y };
		// The inverse rotation comes first, then the view offset is added back, in reverse order
		// of locToXY.
		rotation.invert.mapPoints(p);
		return absXYToLoc(p[0] + xpos, p[1] + ypos);
	}

	public float getXPos() {
		return (float) xpos;
	}

	public float getYPos() {
		return (float) ypos;
	}

	@Override
	public GeoPoint getCenterLocation() {
		return new GeoPoint(lat, lon);
	}

	@Override
	public Rotation getMapRotation() {
		return rotation;
	}

	@Override
	public Boundary getLatLonBoundary() {
		// All four screen corners are turned back through the inverse rotation, so under track-up
		// the box covers the whole visible turned rectangle.
		int w = getMyWidth(), h = getMyHeight();
		float[] corners = { 0, 0, w, 0, 0, h, w, h };
		rotation.invert.mapPoints(corners);
		// Each starts at the opposite extreme so the first corner replaces it.
		double n = -90, s = 90, e = -180, west = 180;
		for (int i = 0; i < corners.length; i += 2) {
			GeoPoint p = absXYToLoc(corners[i] + xpos, corners[i + 1] + ypos);
			n = Math.max(n, p.lat);
			s = Math.min(s, p.lat);
			e = Math.max(e, p.lon);
			west = Math.min(west, p.lon);
		}
		return new Boundary(n, s, e, west);
	}

	/**
	 * Picks the chart for the centre and scale and places the view on it. Track-up turns the map
	 * about the view centre so that the course points up.
	 */
	private void locate() {
		// locate feeds both drawing and input, so its offsets must be current before any
		// projection.
		int w = getMyWidth(), h = getMyHeight();
		// Track-up turns the map by the negative true course: a course of 90 gives -90, so east
		// points up. Without a position the map stays north-up.
		float degrees = trackUp && marker != null ? -trueCRS : 0;
		// The matrices are rebuilt only when the angle or view size changes, not on every frame.
		if (degrees != rotation.degrees || w != rotationWidth || h != rotationHeight) {
			rotation.set(degrees, w / 2f, h / 2f);
			rotationWidth = w;
			rotationHeight = h;
		}
		Map m = currentMap;
		if (m != null) {
			SingleMap sm = m.findMap(lat, lon, scale, true);
			// The map layer is told only when findMap returns a different chart than before.
			if (sm != chart) {
				chart = sm;
				mapLayer.setChart(sm);
				// A night mode set while no chart was loaded has no filter yet.
				if (nightMode)
					mapLayer.setNightMode(true);
			}
		}
		// Must come after the chart choice, because absX and absY depend on the chart. It puts the
		// centre point in the middle of the view.
		xpos = absX(lon) - w / 2.0;
		ypos = absY(lat) - h / 2.0;
	}

	/** Moves the centre so the aircraft sits mid-screen, or three quarters down. */
	private void centerOnAircraft() {
		// locate first, so the rotation and chart used below are current.
		locate();
		int w = getMyWidth(), h = getMyHeight();
		// With threeQuarter set and a height of 800, the target is y = 600. Without rotation the
		// new centre is 200 px above the aircraft, which then appears at 600.
		float[] t = { w / 2f, threeQuarter ? h * 0.75f : h / 2f };
		rotation.invert.mapPoints(t);
		// New centre = aircraft position + (view centre − target), all in unrotated absolute
		// pixels.
		PointF a = locToAbsXY(marker.lat, marker.lon);
		GeoPoint c = absXYToLoc(a.x + w / 2f - t[0], a.y + h / 2f - t[1]);
		lat = c.lat;
		lon = c.lon;
	}

	// ---- Redraw ----

	@Override
	public void postDraw() {
		// Layers ask for repaints through this; postInvalidate may be called from any thread.
		postInvalidate();
	}

	/** Data changed somewhere: the layers fetch their contents again, then the map redraws. */
	public void redrawSoon() {
		// Starts a refetch as well as a redraw, unlike the redrawNow methods.
		viewportChanged(true);
	}

	public void redrawNowAsync() {
		postInvalidate();
	}

	public void redrawNowSync() {
		invalidate();
	}

	public void redrawDelayed(int ms) {
		postInvalidateDelayed(ms);
	}

	/**
	 * Lets every layer fetch what is visible now. This runs on a background thread, at most one
	 * pending at a time, and redraws when done.
	 */
	public void viewportChanged(boolean redraw) {
		// Only a call that sees no pending update schedules one; later calls add nothing until the
		// updater starts.
		if (viewportPending.compareAndSet(false, true))
			BaseActivity.backgroundTaskShort(viewportUpdater, "Map Viewport Update");
		if (redraw)
			redrawNowAsync();
	}

	private final Runnable viewportUpdater = new Runnable() {
		public void run() {
			// Cleared before the work, so a viewport change during this pass schedules another
			// pass.
			viewportPending.set(false);
			// A local copy, so a setWeather during the pass does not mix two weather objects.
			Weather w = weather;
			metarsLayer.viewportChanged(w);
			pirepLayer.viewportChanged(w);
			windsLayer.viewportChanged(w);
			lightningLayer.viewportChanged(w);
			airSigmetLayer.viewportChanged(w);
			if (w != null && w.weatherLayer != null)
				w.weatherLayer.viewportChanged(w);
			userWayPointsLayer.viewportChanged();
			if (fuelLayer != null)
				fuelLayer.viewportChanged();
			// Obstacles are fetched only while shown; setShowObstacles starts a pass so that newly
			// shown ones load.
			if (showObstacles && obstaclesLayer != null)
				obstaclesLayer.viewportChanged();
			// A local copy, because setShowADSBTraffic may set the field at any time.
			ADSBTraffic adsb = adsbTraffic;
			if (adsb != null)
				adsb.viewportChanged();
			// Redraws with the fetched data. The unchanged boundary in onDraw then starts no new
			// pass.
			postInvalidate();
		}
	};

	public boolean reduceMemory() {
		// |= evaluates its right side too, so the weather layer is asked even when the chart layer
		// already freed memory.
		boolean reduced = mapLayer.reduceMemory();
		if (weather != null && weather.weatherLayer != null)
			reduced |= weather.weatherLayer.reduceMemory();
		return reduced;
	}

	// ---- Drawing ----

	@Override
	protected void onDraw(Canvas canvas) {
		// Follows only with a position, and only once the pause after a manual pan has run out;
		// followPause 0 means no pause.
		if (follow && marker != null && System.currentTimeMillis() >= followPause)
			centerOnAircraft();
		// Runs after the recentring, so the offsets match the new centre.
		locate();

		canvas.drawColor(nightMode ? 0xFF202020 : 0xFFE0E0E0);
		// Painted back to front: chart, weather overlays, route and track, traffic, own ship,
		// scribbles, then the boxes.
		mapLayer.draw(canvas, scale);

		Weather w = weather;
		if (showLayers) {
			if (w != null && w.weatherLayer != null)
				w.weatherLayer.draw(canvas, scale, w);
			airSigmetLayer.draw(canvas, scale, w);
			// TFRs are drawn only once weather has been set.
			if (showTfrs && w != null)
				tfrLayer.draw(canvas, scale);
			windsLayer.draw(canvas, scale, w);
			metarsLayer.draw(canvas, scale, w);
			pirepLayer.draw(canvas, scale, w);
			lightningLayer.draw(canvas, scale, w);
			if (showObstacles && obstaclesLayer != null)
				obstaclesLayer.draw(canvas, scale);
			if (fuelLayer != null)
				fuelLayer.draw(canvas, scale);
			userWayPointsLayer.draw(canvas, scale);
			ringsLayer.draw(canvas, scale);
		}

		// The route, track and runway highlight stay visible when the overlays are hidden.
		drawFlightPlan(canvas);
		if (showTrack && track != null)
			track.draw(this, canvas, TRACK_COLOR);
		if (runwayHighlight != null)
			drawRunwayHighlight(canvas, runwayHighlight);

		if (showLayers) {
			if (showMagneticRose)
				drawMagneticRose(canvas);
			ADSBTraffic adsb = adsbTraffic;
			if (showADSBTraffic && adsb != null)
				adsb.draw(canvas, scale);
			XRXTraffic xrx = xrxTraffic;
			// Drawn whenever it exists; setShowXRXTraffic sets it to null when hidden.
			if (xrx != null)
				xrx.draw(canvas, scale);
		}

		drawOwnShip(canvas);
		drawLayer.draw(canvas, scale);
		startupLayer.draw(canvas, scale);

		// The touched PIREP marker is drawn along with its box.
		if (pirepBox != null && pirepBox.isValidPosition()) {
			pirepLayer.drawTouch(canvas, scale, touchedPirep);
			pirepBox.show(canvas);
		}
		if (infoBox != null && infoBox.isValidPosition())
			infoBox.show(canvas);
		if (orientationView != null)
			orientationView.setRotation(rotation.degrees);

		// Computed after drawing, from the same offsets. When the boundary equals the last one, no
		// new update starts.
		Boundary b = getLatLonBoundary();
		if (lastViewport == null || !lastViewport.equals(b)) {
			lastViewport = b;
			// false: this frame is already drawing, and the updater redraws when its data arrives.
			viewportChanged(false);
		}
	}

	/** The route: legs between the fixes, the active leg wider, fixes with new weather marked. */
	private void drawFlightPlan(Canvas canvas) {
		if (flightPlan == null)
			return;
		Path route = new Path(), active = new Path(), fixes = new Path();
		ArrayList<PointF> highlights = new ArrayList<PointF>();
		float r = S(4);
		// The fixes list is shared, so it stays locked while iterating; the finally releases it
		// even if projection throws.
		FlightPlan.fixes.lock();
		try {
			PointF prev = null;
			for (FlightPlan.Fix fix : FlightPlan.fixes) {
				// A label is skipped without resetting prev, so the leg joins the fixes on either
				// side of it.
				if (fix.isLabel())
					continue;
				PointF p = locToXY(fix.lat, fix.lon);
				if (prev != null) {
					// The leg that ends at the active fix goes into a separate path, drawn wider
					// in a stronger colour.
					Path leg = fix.isActiveEnd() ? active : route;
					leg.moveTo(prev.x, prev.y);
					leg.lineTo(p.x, p.y);
				}
				fixes.addCircle(p.x, p.y, r, Path.Direction.CW);
				if (fix.highlight)
					highlights.add(p);
				prev = p;
			}
		} finally {
			FlightPlan.fixes.unlock();
		}
		// routePaint is shared, so its dash is set on every draw to follow the current option.
		routePaint.setPathEffect(altFlightPath ? dashPath : null);
		// Each path is drawn twice: the wide dark paint first, then the colour on top, which
		// leaves a dark edge.
		canvas.drawPath(route, routeUnderPaint);
		canvas.drawPath(route, routePaint);
		canvas.drawPath(active, routeUnderPaint);
		canvas.drawPath(active, activeLegPaint);
		for (PointF p : highlights)
			canvas.drawCircle(p.x, p.y, r * 2, highlightPaint);
		// Fix circles come last so they sit above both kinds of legs.
		canvas.drawPath(fixes, fixPaint);
	}

	/**
	 * The runway from its threshold along its alignment, the traffic pattern patternSpacing NM out
	 * on the runway's traffic side, and the extended centre line when that option is on.
	 */
	private void drawRunwayHighlight(Canvas canvas, Runway rw) {
		GeoPoint threshold = new GeoPoint(rw.lat, rw.lon);
		// A runwayalign of 0 falls back to getRunwayDir of the runway name.
		int mag = rw.mag > 0 ? rw.mag : RunwayScoutFragment.getRunwayDir(rw.runwayname);
		// radial takes a true direction, so the declination is added to the magnetic alignment.
		float hdg = mag + threshold.getDeclination();
		// The far end is found along the heading from the threshold by the runway length in NM.
		BaseGeoPoint end = threshold.radial(hdg, rw.len / FEET_PER_NM);
		PointF t = locToXY(threshold.lat, threshold.lon);
		PointF e = locToXY(end.lat, end.lon);
		canvas.drawLine(t.x, t.y, e.x, e.y, runwayPaint);

		// Only "RIGHT" puts the pattern to the right; any other value, null included, puts it to
		// the left.
		float side = "RIGHT".equals(rw.traffic) ? 90 : -90;
		// With patternSpacing 1 the pattern is a box 1 NM beyond each end and 1 NM to the side,
		// drawn from the far end through upwind, downwind, base and the final start back to the
		// threshold.
		BaseGeoPoint upwind = end.radial(hdg, patternSpacing);
		BaseGeoPoint downwind = upwind.radial(hdg + side, patternSpacing);
		BaseGeoPoint finalStart = threshold.radial(hdg + 180, patternSpacing);
		BaseGeoPoint base = finalStart.radial(hdg + side, patternSpacing);
		Path pattern = new Path();
		pattern.moveTo(e.x, e.y);
		for (BaseGeoPoint g : new BaseGeoPoint[] { upwind, downwind, base, finalStart }) {
			PointF p = locToXY(g.lat, g.lon);
			pattern.lineTo(p.x, p.y);
		}
		pattern.lineTo(t.x, t.y);
		// Clears the dash that the centre line below may have left on this shared paint.
		patternPaint.setPathEffect(null);
		canvas.drawPath(pattern, patternPaint);

		if (EldaTiaActivity.showcenterlines) {
			// The extended centre line runs five pattern spacings out from the threshold, opposite
			// the runway heading.
			BaseGeoPoint c = threshold.radial(hdg + 180, 5 * patternSpacing);
			PointF p = locToXY(c.lat, c.lon);
			patternPaint.setPathEffect(dashPath);
			canvas.drawLine(t.x, t.y, p.x, p.y, patternPaint);
		}
	}

	/** Centred on the aircraft with the HSI needle of the active leg, otherwise mid-screen. */
	private void drawMagneticRose(Canvas canvas) {
		GeoPoint m = marker;
		FlightPlan fp = flightPlan;
		// The HSI form needs both a position and a flight plan; without them the rose is drawn in
		// its plain form.
		if (hsi && m != null && fp != null) {
			PointF p = locToXY(m.lat, m.lon);
			magneticRoseLayer.draw(canvas, scale, Math.round(p.x), Math.round(p.y), fp.XTK, fp.DTK, null,
					fp.BRG_NEXT, fp.DIS_DEST);
		} else {
			magneticRoseLayer.draw(canvas, scale);
		}
	}

	private void drawOwnShip(Canvas canvas) {
		GeoPoint m = marker;
		// Without a position or a bitmap, neither the icon nor the prediction is drawn.
		if (m == null || planeBitmap == null)
			return;
		PointF p = locToXY(m.lat, m.lon);

		// A prediction is drawn only when moving and when the look-ahead is positive.
		if (predictionTime > 0 && speed > 0) {
			Path path = new Path();
			path.moveTo(p.x, p.y);
			for (BaseGeoPoint g : predict(m)) {
				PointF q = locToXY(g.lat, g.lon);
				path.lineTo(q.x, q.y);
			}
			// The same path is drawn twice: 4 px black, then 2 px green on top. Colour and width
			// are set again each time because the second draw leaves them changed.
			predictionPaint.setColor(0xFF000000);
			predictionPaint.setStrokeWidth(S(4));
			predictionPaint.setPathEffect(underDashPath);
			canvas.drawPath(path, predictionPaint);
			predictionPaint.setColor(0xFF00FF00);
			predictionPaint.setStrokeWidth(S(2));
			predictionPaint.setPathEffect(dashPath);
			canvas.drawPath(path, predictionPaint);
		}

		Matrix mx = new Matrix();
		// Centres the bitmap on the origin, turns it by the true course plus the map rotation,
		// then moves it to the aircraft. Under track-up these cancel and the icon points up.
		mx.postTranslate(-planeBitmap.getWidth() / 2f, -planeBitmap.getHeight() / 2f);
		mx.postRotate(trueCRS + rotation.degrees);
		mx.postTranslate(p.x, p.y);
		canvas.drawBitmap(planeBitmap, mx, planePaint);
	}

	/** Positions over the look-ahead time, turning at the rate of turn. */
	private BaseGeoPoint[] predict(GeoPoint m) {
		// Each step of predictionTime / 10 seconds turns by half the step's turn, moves, then
		// turns the other half. At 60 s, 120 kt and 3°/s, each step covers 0.2 NM and turns 18°,
		// so the path bends through 180°.
		BaseGeoPoint[] points = new BaseGeoPoint[PREDICTION_STEPS];
		BaseGeoPoint p = m;
		double step = predictionTime / PREDICTION_STEPS;
		double course = trueCRS;
		for (int i = 0; i < PREDICTION_STEPS; i++) {
			course += rot * step / 2;
			p = p.radial(course, speed * step / 3600);
			course += rot * step / 2;
			points[i] = p;
		}
		return points;
	}

	// ---- Layers ----

	public void setWeather(Weather w) {
		// w is used without a null check, so it must not be null.
		weather = w;
		tfrLayer.setWeather(w);
		if (showTfrs)
			w.enableTfrs();
		else
			w.disableTfrs();
		w.setupMapLayer(app, this);
		// The weather layer is built in setupMapLayer, after any earlier setNightMode, so it gets
		// night mode here.
		if (nightMode && w.weatherLayer instanceof AbstractMapLayer)
			((AbstractMapLayer) w.weatherLayer).setNightMode(true);
		viewportChanged(true);
	}

	public boolean toggleLayers() {
		return toggleLayers(!showLayers, true);
	}

	public boolean toggleLayers(boolean show) {
		return toggleLayers(show, true);
	}

	/** Shows or hides the overlays and returns the previous state. */
	public boolean toggleLayers(boolean show, boolean redraw) {
		// Returns the old value so a caller can hide the layers for a moment and restore them.
		boolean old = showLayers;
		showLayers = show;
		if (redraw)
			redrawNowAsync();
		return old;
	}

	/** Returns the previous state. */
	public boolean setNightMode(boolean night) {
		boolean old = nightMode;
		nightMode = night;
		mapLayer.setNightMode(night);
		if (weather != null && weather.weatherLayer instanceof AbstractMapLayer)
			((AbstractMapLayer) weather.weatherLayer).setNightMode(night);
		// The plane icon has an inverted variant for night mode.
		int shape = planeShape;
		// -1 makes setPlaneIconParams rebuild the bitmap from the night or day drawable even
		// though shape and size are unchanged.
		planeShape = -1;
		setPlaneIconParams(shape, planeSize, planeTrans);
		redrawNowAsync();
		return old;
	}

	public void setShowMagneticRose(boolean show) {
		showMagneticRose = show;
	}

	public boolean getShowMagneticRose() {
		return showMagneticRose;
	}

	public void setHSI(boolean hsi) {
		this.hsi = hsi;
		// The rose layer needs the flag too, for its own drawing.
		magneticRoseLayer.setShowHSI(hsi);
	}

	public boolean getHSI() {
		return hsi;
	}

	public void setShowTfrs(boolean show) {
		showTfrs = show;
		if (weather != null) {
			if (show)
				weather.enableTfrs();
			else
				weather.disableTfrs();
		}
		// Hiding TFRs also clears the TFR message.
		if (!show && msgBox != null)
			msgBox.setTfr(null);
	}

	public boolean getShowTfrs() {
		return showTfrs;
	}

	public void setShowSfra(boolean show) {
		showSfra = show;
		tfrLayer.setShowSfra(show);
		if (msgBox != null)
			msgBox.setTfrLabel(show);
	}

	public boolean getShowSfra() {
		return showSfra;
	}

	public void setShowObstacles(boolean show) {
		showObstacles = show;
		// Schedules a pass without redrawing, so that newly shown obstacles get fetched.
		viewportChanged(false);
	}

	public boolean getShowObstacles() {
		return showObstacles;
	}

	public void setShowXRXTraffic(boolean show) {
		showXRXTraffic = show;
		// Created on first show. Hiding shuts it down, removes it from BluetoothManager and clears
		// its message.
		if (show && xrxTraffic == null) {
			xrxTraffic = new XRXTraffic(app, this, density);
		} else if (!show && xrxTraffic != null) {
			xrxTraffic.shutdown();
			BluetoothManager.unsetXRX(xrxTraffic);
			xrxTraffic = null;
			if (msgBox != null)
				msgBox.setXrx(null);
		}
	}

	public boolean getShowXRXTraffic() {
		return showXRXTraffic;
	}

	public void setShowADSBTraffic(boolean show) {
		showADSBTraffic = show;
		if (show && adsbTraffic == null) {
			// Created once and kept while hidden, so reportTraffic still reaches it; only drawing
			// checks the flag. The stored mask and alert flag are applied at creation.
			adsbTraffic = new ADSBTraffic(app, this, density);
			adsbTraffic.setDetailsMask(adsbTrafficDetailsMask);
			adsbTraffic.setUseHardwareAlertFlag(hardwareADSBTrafficAlert);
		}
		if (!show && msgBox != null)
			msgBox.setAdsb(null);
	}

	public boolean getShowADSBTraffic() {
		return showADSBTraffic;
	}

	public void setADSBTrafficDetailsMask(int mask) {
		adsbTrafficDetailsMask = mask;
		// Stored as well, so a layer created later starts with the current value.
		if (adsbTraffic != null)
			adsbTraffic.setDetailsMask(mask);
	}

	public int getADSBTrafficDetailsMask() {
		return adsbTrafficDetailsMask;
	}

	public void setHardwareADSBTrafficAlert(boolean alert) {
		hardwareADSBTrafficAlert = alert;
		if (adsbTraffic != null)
			adsbTraffic.setUseHardwareAlertFlag(alert);
	}

	/** A null report drops all targets. Reports are ignored while the traffic layer was never shown. */
	public void reportTraffic(GDL90.OtherTrafficReport traffic) {
		if (adsbTraffic != null)
			adsbTraffic.reportTraffic(traffic);
	}

	public void setShowTrack(boolean show) {
		showTrack = show;
	}

	public boolean getShowTrack() {
		return showTrack;
	}

	/** "100LL" shows 100LL prices, a "Jet…" item Jet A prices, anything else none. */
	public void setFuelType(String type) {
		// "100LL" gives FALSE, text starting with "JET" in any case gives TRUE, and anything else
		// null.
		fuelType = type == null ? "" : type;
		if (fuelLayer != null)
			fuelLayer.setFuelType(fuelType.equals("100LL") ? Boolean.FALSE
					: fuelType.toUpperCase().startsWith("JET") ? Boolean.TRUE : null);
	}

	public String getFuelType() {
		return fuelType;
	}

	public void updateFuelCache(boolean force) {
		if (fuelLayer != null)
			fuelLayer.updateCache(force);
	}

	/** "Distance" gives distance rings, "Time" ten-minute rings, anything else none. */
	public void setRingType(String type) {
		ringType = type == null ? "" : type;
		// Distance rings are TRUE, time rings FALSE, and null turns rings off.
		ringsLayer.setRingType(ringType.equals("Distance") ? Boolean.TRUE
				: ringType.equals("Time") ? Boolean.FALSE : null);
	}

	public String getRingType() {
		return ringType;
	}

	public void updateNewWeatherHighlights() {
		// Highlights are updated only with both a plan and weather, but the redraw happens in
		// every case.
		if (flightPlan != null && weather != null)
			flightPlan.updateNewWeatherHighlights(weather);
		redrawSoon();
	}

	public Winds.Wind getWind(GeoPoint from, GeoPoint to, boolean estimate) {
		return weather != null ? weather.getWind(from, to, estimate) : null;
	}

	public void scribble() {
		drawLayer.record();
	}

	// ---- Map, scale and position ----

	/** Selects the chart family; a missing family (null) keeps the current one. */
	public void setMaps(Map m) {
		if (m == null)
			return;
		currentMap = m;
		// locate picks a chart of the new family before the title is shown.
		locate();
		if (fragment != null)
			fragment.displayChartTitle();
		redrawNowAsync();
	}

	public Map getCurrentMap() {
		return currentMap;
	}

	public void setScale(double s) {
		// For example setScale(32) gives 16 and setScale(0.1) gives 0.25.
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
		locate();
		if (fragment != null)
			fragment.updateZoomControls();
		redrawNowAsync();
	}

	public double getScale() {
		return scale;
	}

	public void zoomIn() {
		// A smaller scale means fewer chart pixels per screen pixel, so halving zooms in.
		setScale(scale / 2);
	}

	public void zoomOut() {
		setScale(scale * 2);
	}

	public void setMapPosition(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		locate();
		redrawNowAsync();
	}

	public void setFollow(boolean follow) {
		this.follow = follow;
		// followPause is reset, so following resumes at once even after a recent pan.
		followPause = 0;
		redrawNowAsync();
	}

	public boolean getFollow() {
		return follow;
	}

	public void setFollowTemp(boolean follow) {
		// Holds only one level: a second call before restoreFollow overwrites the saved value.
		savedFollow = this.follow;
		setFollow(follow);
	}

	public void restoreFollow() {
		setFollow(savedFollow);
	}

	public void recenterAndFollow() {
		setFollow(true);
	}

	/** Seconds after a manual pan until following resumes; 0 stops following on a pan. */
	public void setAutoTrackingDelay(int s) {
		autoTrackingDelay = s;
	}

	public void setTrackUp(boolean trackUp) {
		// The rotation itself changes in the next locate.
		this.trackUp = trackUp;
		redrawNowAsync();
	}

	public void setThreeQuarter(boolean threeQuarter) {
		this.threeQuarter = threeQuarter;
		redrawNowAsync();
	}

	public void setFlightPlan(FlightPlan fp) {
		// No redraw here; the route appears on the next frame.
		flightPlan = fp;
	}

	public FlightPlan getFlightPlan() {
		return flightPlan;
	}

	public void setTrack(Track t) {
		track = t;
	}

	public void resetTrack() {
		if (track != null)
			track.reset();
	}

	public void setAltFlightPath(boolean alt) {
		altFlightPath = alt;
	}

	public void setShowTapeMeasure(boolean show) {
		showTapeMeasure = show;
	}

	public void setPatternSpacing(int nm) {
		patternSpacing = nm;
	}

	public void setRunwayHighlight(Runway rw) {
		runwayHighlight = rw;
		redrawNowAsync();
	}

	public boolean isRunwayHighlighted() {
		return runwayHighlight != null;
	}

	// ---- Own ship ----

	/** Shape indexes EldaTiaActivity.PlaneShapes; size 0, 1 or other gives 30, 45 or 60 dp. */
	public void setPlaneIconParams(int shape, int size, int trans) {
		// The alpha is applied every time; the bitmap is rebuilt only when shape or size changed.
		planeTrans = trans;
		planePaint.setAlpha(trans);
		if (shape != planeShape || size != planeSize) {
			planeShape = shape;
			planeSize = size;
			// Size 0 gives 30 dp, 1 gives 45 dp, and any other value 60 dp.
			int pix = S(size == 0 ? 30 : size == 1 ? 45 : 60);
			EldaTiaActivity.PlaneShape ps = EldaTiaActivity.PlaneShapes[shape];
			// The inverted drawable is used in night mode.
			planeBitmap = Util.createScaledBitmap(planeBitmap, getResources(),
					nightMode ? ps.inverted : ps.normal, pix, pix, true);
		}
		redrawNowAsync();
	}

	public int getPlaneTransparency() {
		return planeTrans;
	}

	public void setPlaneTextSize(int size) {
		planeTextSize = size;
		// Every layer gets the same pixel size, derived from the dp value through S.
		int px = getLayerTextSize();
		ringsLayer.setTextSize(px);
		userWayPointsLayer.setTextSize(px);
		magneticRoseLayer.setTextSize(px);
		if (fuelLayer != null)
			fuelLayer.setTextSize(px);
	}

	public int getPlaneTextSize() {
		return planeTextSize;
	}

	public int getLayerTextSize() {
		return S(planeTextSize);
	}

	public void setTrackPrediction(String seconds) {
		try {
			// Text that is not a number gives 60 seconds.
			predictionTime = Integer.parseInt(seconds);
		} catch (NumberFormatException e) {
			predictionTime = 60;
		}
	}

	public void setGPSLocation(double lat, double lon) {
		setGPSLocation(lat, lon, false);
	}

	/** 0,0 means no position. */
	public void setGPSLocation(double lat, double lon, boolean simulated) {
		// The new point takes the current altitude field, and the flight timer is enabled only
		// while there is a position.
		marker = (lat == 0 && lon == 0) ? null : new GeoPoint(lat, lon, altitude, simulated);
		if (app != null && app.flightTimer != null)
			app.flightTimer.setEnabled(marker != null);
	}

	public Location getGPSLocation() {
		GeoPoint m = marker;
		return m != null ? m.asLocation() : null;
	}

	public GeoPoint getMarkerCurrent() {
		return marker;
	}

	/** Position after predictionTime, a new point each call. */
	public BaseGeoPoint getMarkerPredicted() {
		GeoPoint m = marker;
		// The last of the ten prediction points.
		return m != null ? predict(m)[PREDICTION_STEPS - 1] : null;
	}

	public void setCRS(int trueCourse, int magCourse) {
		trueCRS = trueCourse;
		magCRS = magCourse;
	}

	public int getCRS() {
		return trueCRS;
	}

	/** The magnetic course flown. */
	public float getHDG() {
		return magCRS;
	}

	public void setSpeed(double kt) {
		speed = kt;
		// checkFlight runs on every speed update, so those updates drive the automatic stop of the
		// timer.
		checkFlight();
	}

	/** In display units per hour. */
	public double getSpeed() {
		return speed * BaseActivity.getUnitFactorFromNM();
	}

	public double getSpeedKT() {
		return speed;
	}

	/** Feet; the baro flag (altitude already set for the altimeter) needs no correction here. */
	public void setAltitude(double ft, boolean baro) {
		altitude = ft;
		GeoPoint m = marker;
		if (m != null)
			m.alt = ft;
	}

	public void setAltitude(int ft) {
		setAltitude(ft, false);
	}

	public double getAltitude() {
		return altitude;
	}

	public void setVSI(double fpm) {
		vsi = fpm;
	}

	public double getVSI() {
		return vsi;
	}

	public void setROT(double degreesPerSecond) {
		rot = degreesPerSecond;
	}

	/** -1 for none. */
	public void setCompassHeading(int heading) {
		compassHeading = heading;
	}

	/** The flight data heading, else the device compass; -1 when there is none. */
	public int getCompassHeading() {
		// A heading of 0 or more from the flight data wins; otherwise the device compass is
		// rounded.
		return compassHeading > -1 ? compassHeading : Math.round(Compass.heading);
	}

	/** With the offset the user set in the sensors tab. */
	public int getCompassHeading(boolean withOffset) {
		int heading = getCompassHeading();
		// The offset is added only to a valid heading, so -1 passes through unchanged; 350 with an
		// offset of 20 passes 370 to normalizeDirectionInt.
		return withOffset && heading > -1 ? GeoPoint.normalizeDirectionInt(heading + compassOffset) : heading;
	}

	public void setCompassOffset(int offset) {
		compassOffset = offset;
		redrawNowAsync();
	}

	public int getCompassOffset() {
		return compassOffset;
	}

	public float getDeclination() {
		GeoPoint m = marker;
		// Without a position, the declination at the map centre is used.
		return (m != null ? m : new GeoPoint(lat, lon)).getDeclination();
	}

	public boolean isInTheAir() {
		// Airborne means a position and a speed at or above thresholdAirborne knots, 30 by
		// default.
		return marker != null && speed >= thresholdAirborne;
	}

	public boolean isTaxiing() {
		// From 5 knots up to just below the airborne threshold.
		return marker != null && speed >= TAXI_SPEED && !isInTheAir();
	}

	/** Knots. */
	public void setThresholdAirborne(int kt) {
		thresholdAirborne = kt;
	}

	/** Seconds on the ground after a flight before the flight timer is stopped. */
	public void setCloseFlightDelay(int s) {
		closeFlightDelay = s;
	}

	private void checkFlight() {
		FlightTimer timer = app != null ? app.flightTimer : null;
		// While no timer is running, the landing state is reset so that an old flight cannot stop
		// a new timer.
		if (timer == null || !timer.isRunning()) {
			airborne = false;
			groundSince = 0;
		} else if (isInTheAir()) {
			airborne = true;
			groundSince = 0;
		} else if (airborne) {
			// The first on-ground update after a flight starts the clock. A later update at least
			// closeFlightDelay seconds on posts the stop; with 20 s, updates within 20 s of
			// landing do nothing.
			long now = System.currentTimeMillis();
			if (groundSince == 0)
				groundSince = now;
			else if (now - groundSince >= closeFlightDelay * 1000L)
				app.post(flightCloser);
		}
	}

	private final Runnable flightCloser = new Runnable() {
		public void run() {
			closeFlightIfNecessary();
		}
	};

	/** Stops (and so logs) a running flight when it has landed. */
	public void closeFlightIfNecessary() {
		FlightTimer timer = app != null ? app.flightTimer : null;
		// Checked again on the UI thread, because state may change between posting and running.
		// Clearing airborne makes later posts do nothing.
		if (timer != null && timer.isRunning() && airborne && !isInTheAir()) {
			airborne = false;
			groundSince = 0;
			timer.startOrStop();
		}
	}

	// ---- Touch ----

	public void setGestureScaleEnabled(boolean enabled) {
		// null turns pinch zoom off; handleMotion then skips the detector.
		gestureScale = enabled ? new WrapGestureScale(getContext(), new WrapGestureScale.GestureCallback() {
			double startScale;

			@Override
			public void beginScale(float focusX, float focusY) {
				scaling = true;
				// The factor is applied to the scale at the start of the pinch: spreading the
				// fingers to twice the distance halves the scale and zooms in.
				startScale = scale;
			}

			@Override
			public void adjustScale(float scaleFactor, float focusX, float focusY) {
				// setScale clamps, so a large pinch stops at MIN_SCALE or MAX_SCALE.
				setScale(startScale / scaleFactor);
			}

			@Override
			public void endScale() {
				scaling = false;
			}
		}) : null;
	}

	/**
	 * Touches come from the activity in window coordinates. Scribbling takes them first; then a
	 * drag pans, two fingers pinch (and measure with the tape measure), and a tap selects.
	 */
	public boolean handleMotion(MotionEvent event) {
		int[] loc = new int[2];
		// Events arrive in window coordinates; the view's window offset converts them to view
		// coordinates.
		getLocationInWindow(loc);
		// The draw layer gets the raw event and the top offset. When it takes the event, the map
		// does not pan or tap.
		if (drawLayer.handleMotion(event, loc[1]))
			return true;

		// A copy is offset so the caller's event keeps its coordinates; the copy is recycled in
		// the finally.
		MotionEvent e = MotionEvent.obtain(event);
		e.offsetLocation(-loc[0], -loc[1]);
		try {
			// The detector sees every event, so it can follow a pinch from its first pointer.
			if (gestureScale != null)
				gestureScale.onTouchEvent(e);
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = e.getX();
				downY = lastY = e.getY();
				moved = multiTouch = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				multiTouch = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// With two pointers, the one still down has the other index. Moving lastX/Y to it
				// stops the next pan from jumping.
				int i = e.getActionIndex() == 0 ? 1 : 0;
				lastX = e.getX(i);
				lastY = e.getY(i);
				if (showTapeMeasure && msgBox != null)
					msgBox.setDistanceValue(null);
				break;
			case MotionEvent.ACTION_MOVE:
				// With two fingers the map does not pan; the tape measure shows the distance
				// between them.
				if (e.getPointerCount() > 1) {
					if (showTapeMeasure && msgBox != null) {
						GeoPoint a = xyToLoc(e.getX(0), e.getY(0));
						GeoPoint b = xyToLoc(e.getX(1), e.getY(1));
						msgBox.setDistanceValue(String.format("%.1f %s", a.distanceToMiles(b),
								BaseActivity.getDistanceUnits()));
					}
				} else if (!scaling && (moved || Math.abs(e.getX() - downX) > S(8) || Math.abs(e.getY() - downY) > S(8))) {
					// Panning starts once the finger has moved more than 8 dp from the down point.
					// After that, every move pans. No panning happens during a pinch.
					moved = true;
					pan(e.getX() - lastX, e.getY() - lastY);
				}
				// Updated on every move, even inside the slop, so the first pan step is small.
				lastX = e.getX();
				lastY = e.getY();
				break;
			case MotionEvent.ACTION_UP:
				// A tap is a touch that stayed within the slop and never had a second finger.
				if (!moved && !multiTouch)
					tap(e);
				break;
			}
		} finally {
			e.recycle();
		}
		return true;
	}

	private void pan(float dx, float dy) {
		float[] v = { dx, dy };
		// The screen drag is turned back into the unrotated frame, so under track-up the map
		// follows the finger.
		rotation.simpleRotateInvert.mapVectors(v);
		// The centre moves against the drag: dragging right moves the centre west, and the map
		// follows the finger.
		GeoPoint c = absXYToLoc(absX(lon) - v[0], absY(lat) - v[1]);
		lat = c.lat;
		lon = c.lon;
		// A pan pauses following for autoTrackingDelay seconds, or ends it when that is 0.
		if (follow) {
			if (autoTrackingDelay > 0)
				followPause = System.currentTimeMillis() + autoTrackingDelay * 1000L;
			else
				follow = false;
		}
		invalidate();
	}

	/** On a box its taps; else a PIREP, the nearest airport, or the point itself. */
	private void tap(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		// The boxes get the tap first, so a tap on a box does not select what lies beneath it.
		if (infoBox != null && infoBox.isVisible() && infoBox.contains(x, y)) {
			infoBox.processTapEvent(e);
			return;
		}
		if (pirepBox != null && pirepBox.isVisible() && pirepBox.contains(x, y)) {
			pirepBox.reset();
			invalidate();
			return;
		}
		// PIREPs can be touched only while the overlays are shown.
		Object touched = showLayers ? pirepLayer.onTouch(e) : null;
		if (touched instanceof Pirep) {
			showPirep((Pirep) touched);
			return;
		}
		GeoPoint p = xyToLoc(x, y);
		// The search radius is the ground distance 25 dp covers at the tap point, in metres, so it
		// shrinks as the map zooms in.
		int radius = Math.round(p.distanceToM(xyToLoc(x + S(25), y)));
		ArrayList<Integer> sorted = new ArrayList<Integer>();
		Cursor c = closestAirport(p.lat, p.lon, radius, 1, sorted);
		// closestAirport leaves the cursor on the nearest row, and column 0 is the icao.
		String icao = c != null ? c.getString(0) : null;
		Database.safeCloseCursor(c);
		// Off any airport a tap closes the box that is open, or shows the point itself.
		if (icao != null)
			selectFix(icao, false, null, true);
		else if (!hideInfo() && infoBox != null)
			showPointInfo("", p.lat, p.lon);
	}

	private void showPirep(Pirep p) {
		if (pirepBox == null)
			return;
		if (infoBox != null)
			infoBox.reset();
		pirepBox.reset();
		pirepBox.setTime(p.time);
		pirepBox.setAltitude(p.altitude);
		pirepBox.setAircraft(p.aircraft);
		pirepBox.setSkyCondition(p.sky);
		pirepBox.setWeather(p.weather);
		pirepBox.setTemperature(p.temperature);
		pirepBox.setWind(p.wind);
		pirepBox.setTurbulence(p.turbulence);
		pirepBox.setIcing(p.icing);
		pirepBox.setRemarks(p.remarks);
		pirepBox.setPosition(p.location);
		touchedPirep = p;
		invalidate();
	}

	/** Returns true if a box was showing. */
	public boolean hideInfo() {
		// Both boxes are checked, and the view is invalidated only when something was hidden.
		boolean hidden = false;
		if (infoBox != null && infoBox.isValidPosition()) {
			infoBox.reset();
			hidden = true;
		}
		if (pirepBox != null && pirepBox.isValidPosition()) {
			pirepBox.reset();
			hidden = true;
		}
		if (hidden)
			invalidate();
		return hidden;
	}

	// ---- Selection and the info box ----

	/**
	 * Finds an airport, fix, user waypoint or coordinates by ident (the order FlightPlan uses),
	 * optionally centres on it, fills the info box when selectInfo is set, and inserts it into the
	 * flight plan at fpInsertIndex when one is given.
	 */
	public void selectFix(String ident, boolean center, Integer fpInsertIndex, boolean selectInfo) {
		BaseGeoPoint p = null;
		Cursor c = null;
		try {
			// The airport row with the longest runway is taken, and runway-end rows are excluded.
			c = app.db.query("airports", rwyFields, "(icao = ?) AND (ident NOT LIKE '%-%')",
					new String[] { ident }, null, null, "runwaylen desc", "1");
			if (c != null && c.moveToFirst()) {
				p = new BaseGeoPoint(c.getDouble(2), c.getDouble(3));
				if (selectInfo && infoBox != null)
					showAirportInfo(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(c);
		}
		if (p == null) {
			// Lookup order after airports: fixes, user waypoints, then typed coordinates; the
			// first match wins.
			p = app.db.findFix(ident);
			if (p == null) {
				Location l = UserWayPoints.getLocation(ident);
				if (l != null)
					p = new BaseGeoPoint(l.getLatitude(), l.getLongitude());
			}
			if (p == null) {
				FlightPlan.Fix f = FlightPlan.coordinatesFix(ident);
				if (f != null)
					p = new BaseGeoPoint(f.lat, f.lon);
			}
			// When nothing is found, the method returns without centring, inserting or redrawing.
			if (p == null)
				return;
			if (selectInfo && infoBox != null)
				showPointInfo(ident, p.lat, p.lon);
		}
		if (center)
			setMapPosition(p.lat, p.lon);
		// FP_INVALID_INDEX and null both mean no insertion; otherwise addAirportOrFix gets
		// fpInsertIndex - 1.
		if (fpInsertIndex != null && fpInsertIndex != BaseActivity.FP_INVALID_INDEX && flightPlan != null)
			flightPlan.addAirportOrFix(ident, fpInsertIndex - 1);
		redrawNowAsync();
	}

	/** Centres on a flight plan fix and shows it. */
	public void selectFix(FlightPlan.Fix fix) {
		// Airport fixes go through the airport lookup so the box shows airport details; other
		// fixes show as points.
		if (fix.type == FlightPlan.Fix.AIRPORT) {
			selectFix(fix.name, true, null, true);
		} else {
			setMapPosition(fix.lat, fix.lon);
			if (infoBox != null)
				showPointInfo(fix.name, fix.lat, fix.lon);
		}
	}

	/** Fills the info box from an airport row queried with rwyFields. */
	private void showAirportInfo(Cursor c) {
		final String icao = c.getString(1);
		double alat = c.getDouble(2), alon = c.getDouble(3);
		if (pirepBox != null)
			pirepBox.reset();
		infoBox.reset();
		infoBox.setIcao(icao);
		// The icao column fills both the icao and the ident.
		infoBox.setIdent(icao);
		infoBox.setDescription(Util.capitalizeWords(c.getString(8)));
		infoBox.setCityState(DetailFragment.parseCityState(c.getString(6), c.getString(7)));
		infoBox.setCoordinates(alat, alon);
		// Column 5 is in metres: 200 m gives 656 ft.
		infoBox.setElevation(Math.round(c.getFloat(5) * 3.280839895) + " ft");
		infoBox.setRunwayInfo(String.format("%s %d×%d ft", c.getString(9), c.getInt(10), c.getInt(11)));
		infoBox.setRunwayCondition(DetailFragment.parseCondition(c.getString(12)));
		infoBox.setFrequency(c.getString(15));
		infoBox.setVector(vectorTo(alat, alon));
		infoBox.setPosition(new BaseGeoPoint(alat, alon));
		infoBox.showDirectTo(marker != null);
		// A runway column starting with "H" marks a heliport.
		if (fragment != null)
			fragment.setDetailAvailable(true, c.getString(9).startsWith("H")
					? MapFragment.AirportType.HELIPORT : MapFragment.AirportType.AIRPORT);
		if (weather != null)
			weather.getMetar(icao, new Weather.MetarComplete() {
				public void onMetarComplete(Metars.Metar metar) {
					if (icao.equals(infoBox.getIcao()))
						infoBox.setMetar(metar);
				}
			});
		invalidate();
	}

	/** A fix, waypoint or tapped point (empty name): coordinates and the vector from the aircraft. */
	private void showPointInfo(String name, double plat, double plon) {
		if (pirepBox != null)
			pirepBox.reset();
		infoBox.reset();
		infoBox.setIcao(name);
		infoBox.setCoordinates(plat, plon);
		infoBox.setVector(vectorTo(plat, plon));
		infoBox.setPosition(new BaseGeoPoint(plat, plon));
		// Direct-to is offered only with a position and a named point, not for a bare tapped spot.
		infoBox.showDirectTo(marker != null && !name.equals(""));
		if (fragment != null)
			fragment.setDetailAvailable(false, MapFragment.AirportType.NONE);
		invalidate();
	}

	private String vectorTo(double plat, double plon) {
		GeoPoint m = marker;
		if (m == null)
			return "";
		GeoPoint p = new GeoPoint(plat, plon);
		// The magnetic bearing from the aircraft as three digits, then the distance with one
		// decimal in the display units.
		return String.format("%03d° %.1f %s", m.bearingToMag(p), m.distanceToMiles(p),
				BaseActivity.getDistanceUnits());
	}

	/** Add to, insert into or go direct from the flight plan for the selected point. */
	public void displayContextMenu(final String icao, final String description) {
		// With no selected point or no plan, there is nothing to add, so no menu appears.
		if (icao.equals("") || flightPlan == null)
			return;
		setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(icao + (description.equals("") ? "" : " - " + description));
				menu.add("Add to Flight Plan").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						flightPlan.addAirportOrFixWithRoutes(icao);
						return true;
					}
				});
				menu.add("Insert into Flight Plan").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						flightPlan.insertAirportOrFixWithRoutes(icao);
						return true;
					}
				});
				// Direct-to is disabled while there is no position.
				menu.add("Direct To " + icao).setEnabled(marker != null)
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						app.directTo(icao);
						return true;
					}
				});
			}
		});
		// The listener exists only for this one showContextMenu. It is removed right after, with
		// the view unregistered and made not long-clickable.
		showContextMenu();
		setOnCreateContextMenuListener(null);
		app.unregisterForContextMenu(this);
		setLongClickable(false);
	}

	public void runWeatherActivity() {
		// Only a selected, named point has weather to show.
		if (infoBox != null && !infoBox.getIcao().equals(""))
			app.showWeather(infoBox.getIcao());
	}

	public void directTo() {
		if (infoBox != null && !infoBox.getIcao().equals(""))
			app.directTo(infoBox.getIcao());
	}

	// ---- Airport lookups ----

	/**
	 * Runway ends of an airport in ident order, with the airport row itself when includeAirport is
	 * set; null when there are none.
	 */
	public Runway[] findRunways(String icao, boolean includeAirport) {
		Cursor c = null;
		try {
			// With includeAirport, every row of the icao comes back, airport row included;
			// otherwise only ident values containing '-', the runway ends.
			c = app.db.query("airports", rwyFields,
					includeAirport ? "icao = ?" : "(icao = ?) AND (ident LIKE '%-%')",
					new String[] { icao }, null, null, "ident, runway");
			if (c == null)
				return null;
			// Sized from the row count and filled by cursor position, so the array follows the
			// ident, runway order.
			Runway[] runways = new Runway[c.getCount()];
			while (c.moveToNext())
				runways[c.getPosition()] = getRunway(c);
			// null instead of an empty array.
			return runways.length > 0 ? runways : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			Database.safeCloseCursor(c);
		}
	}

	/**
	 * Airports within maxDist metres, columns icao, lat, lon, alt (metres). sorted receives the row
	 * positions of at most maxCount of them, nearest first, and the cursor is left on the nearest.
	 * Null when there is none; the caller closes the cursor.
	 */
	public Cursor closestAirport(double lat, double lon, int maxDist, int maxCount, ArrayList<Integer> sorted) {
		// A degree of latitude is taken as 111120 m, 60 × 1852. Longitude widens by 1 / cos(lat),
		// with the cosine kept above 0.01 near the poles. For 10000 m at latitude 60, dlat is 0.09
		// and dlon 0.18.
		double dlat = maxDist / 111120.0;
		double dlon = dlat / Math.max(Math.cos(Math.toRadians(lat)), 0.01);
		Cursor c = null;
		try {
			// The box filter lets the database narrow the rows; exact distances are checked below.
			c = app.db.query("airports", new String[] { "icao", "lat", "lon", "alt" },
					// The arguments are bound as text, so they are only used in arithmetic.
					"(ident NOT LIKE '%-%') AND (abs(lat - ?) - ? <= 0) AND (abs(lon - ?) - ? <= 0)",
					new String[] { Double.toString(lat), Double.toString(dlat), Double.toString(lon), Double.toString(dlon) },
					null, null, null);
			if (c == null)
				return null;
			// Indexed by cursor position; the comparator sorts the positions by these distances.
			final float[] dist = new float[c.getCount()];
			float[] result = new float[1];
			sorted.clear();
			while (c.moveToNext()) {
				Location.distanceBetween(lat, lon, c.getDouble(1), c.getDouble(2), result);
				dist[c.getPosition()] = result[0];
				// Corner rows of the box lie beyond maxDist and are dropped here.
				if (result[0] <= maxDist)
					sorted.add(c.getPosition());
			}
			Collections.sort(sorted, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return Float.compare(dist[a], dist[b]);
				}
			});
			// Only the maxCount nearest are kept.
			while (sorted.size() > maxCount)
				sorted.remove(sorted.size() - 1);
			// With no airport in range the cursor is closed here, so null never leaves an open
			// cursor behind.
			if (sorted.isEmpty()) {
				Database.safeCloseCursor(c);
				return null;
			}
			c.moveToPosition(sorted.get(0));
			return c;
		} catch (Exception e) {
			e.printStackTrace();
			Database.safeCloseCursor(c);
			return null;
		}
	}

	/** The airport within 10 km, for the logbook. */
	public String closestAirportIcao(double lat, double lon) {
		Cursor c = closestAirport(lat, lon, 10000, 1, new ArrayList<Integer>());
		String icao = c != null ? c.getString(0) : null;
		Database.safeCloseCursor(c);
		return icao;
	}

	/** The n nearest airports within 100 km. */
	public String[] closestAirportsIcao(double lat, double lon, int n) {
		ArrayList<Integer> sorted = new ArrayList<Integer>();
		Cursor c = closestAirport(lat, lon, 100000, n, sorted);
		// A null cursor gives an empty array; otherwise it holds at most n idents, nearest first.
		String[] icaos = new String[c != null ? sorted.size() : 0];
		for (int i = 0; i < icaos.length; i++) {
			c.moveToPosition(sorted.get(i));
			icaos[i] = c.getString(0);
		}
		Database.safeCloseCursor(c);
		return icaos;
	}
}
