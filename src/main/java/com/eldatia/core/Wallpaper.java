/*
 * Runs a live wallpaper that flies a simulated aircraft along the saved flight plan and draws it
 * on aviation maps. onCreateEngine does the one-time setup and loads the plan, and its callback
 * puts the aircraft on the first fix. Each engine then reposts its updatePos runnable every
 * freqPositionUpdate ms. Each tick turns and climbs the aircraft toward the active leg, moves it,
 * records the track and asks the sequencer whether to advance the waypoints. prevWpt, currWpt and
 * nextWpt are the shared leg state, and sequenceWaypoints shifts them forward and handles the
 * synthetic end point where the plan is reversed.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.InternetWeather;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class Wallpaper extends WallpaperService {

    /**
     * A flight plan point paired with its index in FlightPlan.fixes; a negative fpIndex marks the
     * synthetic point added past the last fix, where the plan is reversed.
     */
    private class Waypoint extends GeoPoint {
        int fpIndex;

        public boolean isCourseReversal() {
            return fpIndex < 0;
        }

        Waypoint(int fpIndex, FlightPlan.Fix fix) {
            super(fix.lat, fix.lon);
            this.fpIndex = fpIndex;
        }

        Waypoint(int fpIndex, BaseGeoPoint point) {
            super(point);
            this.fpIndex = fpIndex;
        }
    }

    /**
     * Target altitudes for magnetic courses 0-180 and 181-359; onCreateEngine derives both from
     * the planned altitude.
     */
    private int altEast = 0;
    private int altWest = 0;
    private int currSpd = 0;
    private int currAlt = 0;
    private int truCrs = 0;
    private int magCrs = 0;
    /**
     * Standard-rate turn in degrees per second, used both for turn radius and for the per-tick
     * heading change limit.
     */
    private static final float TURN_RATE = 3.0f;
    private static final float TOLERANCE = 1.07f; // 7% margin on the turn radius
    private int lastTurn = 0;
    private int interceptAngle = 30;
    private GeoPoint currLoc;
    private int factorSpeed = 1;
    private int factorTime = 1;
    private boolean useWallpaperSequencer = true;

    private EldaTiaActivity app;
    private Waypoint prevWpt, currWpt, nextWpt;
    private Paint paint;
    private ImageViewer iv;

    private InternetWeather weather;

    private Map loalt, hialt, sectionals, tacs, heli;

    private int selectedmap = 0;
    private boolean rotateMaps = false;

    private Context ctx;

    private long baseTimeUnit = 2000;
    /**
     * With baseTimeUnit 2000 and factorTime 1 the position updates every 2000 ms; factorTime below
     * 1 is treated as 1 here.
     */
    private long freqPositionUpdate = baseTimeUnit / Math.max(1, factorTime);

    private String pauseMessage = null;
    private String dataMessage = null;

    /**
     * Static, so it is shared by every engine; updatePos sets it from the waypoint just reached
     * and shouldSequence reads it to skip the corridor check during a reversal.
     */
    private static boolean courseReversal;

    private Runnable rinvalidate = new Runnable() {
        public void run() {
        }
    };

    private void loadMapData(SharedPreferences pref) {
        ArrayList<Map> maps = null;
        try {
            // app must already be set up and weather created, because nexrad maps are handed to
            // weather below.
            InputStream is = app.loadXmlFromDatabase();
            if (is != null)
                maps = Map.parseMapData(is, app, false);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("EldaTia",
                    String.format("Cannot parse XML map data from wallpaper: %s", e));
        }

        if (maps != null) {
            Iterator<Map> it = maps.iterator();
            while (it.hasNext()) {
                Map m = it.next();
                if (m == null)
                    continue;
                // When several maps share a type, the last one parsed wins.
                if (m.type.equals("loalt"))
                    loalt = m;
                else if (m.type.equals("hialt"))
                    hialt = m;
                else if (m.type.equals("sectional"))
                    sectionals = m;
                else if (m.type.equals("tac"))
                    tacs = m;
                else if (m.type.equals("heli"))
                    heli = m;
                else if (m.type.equals("nexrad"))
                    weather.setRadarMap(m);
                else
                    Log.v("EldaTia", "found unknown map type " + m.type);
            }
            // The TAC map is required and is also the fallback when the preferred type is absent.
            // If parsing failed, maps stays null and nothing is selected; the message is set below.
            if (tacs != null) {
                String mt = pref.getString("maptype", "tac");
                Map sel = tacs;
                if (mt.equals("hialt") && hialt != null)
                    sel = hialt;
                else if (mt.equals("loalt") && loalt != null)
                    sel = loalt;
                else if (mt.equals("sectional") && sectionals != null)
                    sel = sectionals;
                else if (mt.equals("heli") && heli != null)
                    sel = heli;
                iv.setMaps(sel);
            } else {
                pauseMessage = dataMessage = "Invalid or missing aviation data";
            }
        } else {
            pauseMessage = dataMessage = "Invalid or missing aviation data";
        }
    }

    private void rotateMaps() {
        int NUM_SECONDS = 1 * 60;
        // Cycles through the five map types once per wall-clock minute: at minute 7 of the epoch,
        // 7 % 5 = 2 selects loalt.
        int mapseq = (int) ((System.currentTimeMillis() / 1000 / NUM_SECONDS) % 5);
        if (mapseq != selectedmap) {
            switch (mapseq) {
                case 0:
                    iv.setMaps(sectionals);
                    break;
                case 1:
                    iv.setMaps(tacs);
                    break;
                case 2:
                    iv.setMaps(loalt);
                    break;
                case 3:
                    iv.setMaps(hialt);
                    break;
                case 4:
                    iv.setMaps(heli);
                    break;
            }
            selectedmap = mapseq;
        }
    }

    /**
     * Center of a turn circle, its radius in nautical miles, and the true bearing from the center
     * back to the aircraft.
     */
    public static class TurnCenterPoint {
        GeoPoint geo;
        float radial;
        float radius;
    }

    public static TurnCenterPoint getStandardTurnCenterRight(GeoPoint current, float speed,
            float dir) {
        return getStandardTurnCenter(current, speed, dir, true);
    }

    public static TurnCenterPoint getStandardTurnCenterLeft(GeoPoint current, float speed,
            float dir) {
        return getStandardTurnCenter(current, speed, dir, false);
    }

    public static TurnCenterPoint getStandardTurnCenter(GeoPoint current, float speed, float dir,
            boolean right) {
        return getTurnCenter(current, speed, dir, TURN_RATE, right);
    }

    public static TurnCenterPoint getTurnCenter(GeoPoint current, float speed, float dir,
            float rate, boolean right) {
        TurnCenterPoint c = new TurnCenterPoint();
        // A full circle at rate deg/s takes 360/rate seconds, so its circumference is
        // speed/(10*rate) nm and the radius is speed/(20*pi*rate); at 120 kt and 3 deg/s that is
        // about 0.64 nm.
        c.radius = speed / (20 * rate * (float) Math.PI); // /nm
        // The center lies abeam of the aircraft, 90 degrees right or left of dir, one radius away.
        c.geo = new GeoPoint(current.radial(dir + (right ? 90 : -90), c.radius));
        c.radial = c.geo.bearingToTrueRaw(current);
        return c;
    }

    // use index = -1 to get the first
    private Waypoint getNextWaypoint(int index) {
        // Any index below -1 is treated as -1, which starts the scan at the first fix.
        int start = Math.max(index, -1);
        index = start;

        Waypoint wpt = null;
        FlightPlan.Fix wf;
        // Holding the fixes lock keeps the list size and entries stable while scanning and while
        // getSecondsDistance reads the start fix.
        synchronized (FlightPlan.fixes) {
            if (index < (FlightPlan.fixes.size() - 1)) {
                do {
                    index++;
                    wf = FlightPlan.fixes.get(index);
                    // Null entries and label entries are never returned.
                    if (wf != null && !wf.isLabel()) {
                        wpt = null;
                        // skip fixes within 5 seconds of the starting fix, except the last one
                        if (start < 0 || index == (FlightPlan.fixes.size() - 1)
                                || getSecondsDistance(currSpd, FlightPlan.fixes.get(start), wf) > 5f) {
                            wpt = new Waypoint(index, wf);
                        }
                    }
                    if (wpt != null)
                        break;
                } while (index < (FlightPlan.fixes.size() - 1));
            }
        }

        return wpt;
    }

    // caller must handle synchronized(FlightPlan.fixes)
    private float getSecondsDistance(int spd, FlightPlan.Fix a, FlightPlan.Fix b) {
        return new GeoPoint(a.lat, a.lon).distanceToSeconds(new GeoPoint(b.lat, b.lon), spd);
    }

    // use reset to start again from the first waypoint
    private void sequenceWaypoints(boolean reset) {
        // On reset the first usable fix becomes prevWpt and the next one currWpt; otherwise the
        // trio shifts forward by one.
        prevWpt = reset ? getNextWaypoint(-1) : currWpt;
        currWpt = reset ? null : nextWpt;
        nextWpt = null;
        if (currWpt == null && prevWpt != null)
            currWpt = getNextWaypoint(prevWpt.fpIndex);
        if (currWpt != null) {
            // Reaching the synthetic end point inverts the plan and activates the segment starting
            // at its second usable fix, leaving nextWpt null. The next call then takes the first
            // fix of the inverted plan as currWpt without activating a segment, and the call after
            // that resumes normal sequencing.
            if (currWpt.isCourseReversal()) {
                app.fp.invert();
                app.fp.activateSegment(getNextWaypoint(getNextWaypoint(-1).fpIndex).fpIndex);
            } else if (!prevWpt.isCourseReversal()) {
                nextWpt = getNextWaypoint(currWpt.fpIndex);
                if (nextWpt == null) {
                    // add a short corridor at the end
                    float dir = currWpt.bearingToTrueRaw(prevWpt) + 180;
                    // 1.25 minutes of flight at the current speed, so 120 kt gives a 2.5 nm
                    // extension.
                    float dist = (currSpd * 1.25f) / 60f;
                    nextWpt = new Waypoint(-1, currWpt.radial(dir, dist));
                }
                app.fp.activateSegment(currWpt.fpIndex);
            }
        }
    }

    private boolean sequencer(int alt, GeoPoint current, GeoPoint previous, GeoPoint currentWpt,
            GeoPoint nextWpt) {
        // Chooses between the local overshoot test and FlightPlan's, which is given the true
        // course and the fields rather than the arguments.
        return useWallpaperSequencer ? shouldSequence(currSpd, alt, current, previous, currentWpt,
                nextWpt)
                : FlightPlan.shouldSequence(truCrs, current.asLocation(),
                        prevWpt.asLocation(), currWpt.asLocation(),
                        this.nextWpt != null ? this.nextWpt.asLocation() : null);
    }

    /**
     * Called with the true course in alt: it is used as the direction of flight, both for the turn
     * side and as the turn center's heading.
     */
    public static boolean shouldSequence(int spd, int alt, GeoPoint current, GeoPoint previous,
            GeoPoint currentWpt, GeoPoint nextWpt) {
        // Time in seconds to reach the current waypoint at spd.
        float sd = (float) current.distanceToSeconds(currentWpt, spd);
        /* check overshoot */
        boolean v = false;
        if (nextWpt != null && !courseReversal) {
            // A negative turnDegree means the next leg lies to the left, so the turn center is
            // placed on that side.
            int deg = FlightPlan.turnDegree(alt, currentWpt.bearingToTrue(nextWpt));
            TurnCenterPoint center = getStandardTurnCenter(current, spd, alt, deg >= 0);
            // Sequences once a standard-rate turn started now would roll out within the next leg's
            // corridor, using the turn radius widened by 7%.
            v = FlightPlan.isWithinCorridor(center.geo.asLocation(), currentWpt.asLocation(),
                    nextWpt.asLocation(), center.radius * TOLERANCE);
        }
        /* check 90 degree turn at 1 minute out */
        if (!v) {
            // Fallback when there is no next leg, during a reversal, or before the turn point:
            // advance when within 60 seconds of the waypoint and it is 90 degrees or more off the
            // current course, meaning it has been passed abeam.
            int deg = FlightPlan.turnDegree(alt, current.bearingToTrue(currentWpt));
            v = sd < 60 && Math.abs(deg) >= 90;
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the weather source from AuthFetcher's cookie watchers, which onCreateEngine set
        // up.
        AuthFetcher.removeCookieWatcher(weather);
    }

    class AvEngine extends Engine {

        private int height, width;

        /**
         * Draws repeatedly for a while: repaint(2) draws at 0, 500, 1000, 1500 and 2000 ms, five
         * frames, as total falls by delay on each run.
         */
        private class LongPainter implements Runnable {
            long total = 0, delay = 500;

            public void run() {
                drawFrame();
                if (total > 0) {
                    total -= delay;
                    app.postDelayed(this, delay);
                }
            }

            public void repaint(int seconds) {
                total = seconds * 1000L;
                app.post(this);
            }
        }

        private LongPainter longPainter = new LongPainter();

        public void zoomFlightPlan() {
            drawFrame();
            // When the plan's zoom changes, keep redrawing for two seconds so the change is shown.
            if (app.fp.zoomFlightPlan())
                longPainter.repaint(2);
        }

        private long lastPosUpdate = 0;
        private Runnable updatePos = new Runnable() {
            public void run() {
                if (rotateMaps) {
                    rotateMaps();
                }

                if (currLoc != null && prevWpt != null && currWpt != null) {
                    long newtime = System.currentTimeMillis();
                    // Elapsed wall time in ms, scaled by the time factor.
                    float secs = newtime - lastPosUpdate;
                    secs *= factorTime;

                    /* limit to play catchup in case of sleep lag */
                    secs = Math.min(secs, 1.5f * baseTimeUnit) / 1000f;

                    Location a = currLoc.asLocation();
                    Location b = prevWpt.asLocation();
                    Location c = currWpt.asLocation();

                    // Desired track for the leg from prevWpt to currWpt at the current position.
                    float dtk = FlightPlan.dtk2(a, b, c, true);
                    /* constrain by calculating an aggressive intercept */
                    /* xtk in degrees to push drift correction angle */
                    float xtkRaw = (float) FlightPlan.xtk2raw(currLoc.asLocation(),
                            prevWpt.asLocation(), currWpt.asLocation());

                    // Cross-track error turned into seconds of flight at the current speed.
                    float xtkTime = 3600 * xtkRaw / currSpd;
                    float MAX_INTERCEPT_MINUTES = 1.0f;
                    float MAGIC_FACTOR = 0.3f;
                    float liner = xtkTime * MAGIC_FACTOR;
                    // Clamped to plus or minus 1, so the correction never exceeds interceptAngle:
                    // an xtkTime of 2 gives 0.6 and an 18 degree offset; 3.33 or more gives the
                    // full 30.
                    liner = Math.max(Math.min(liner, MAX_INTERCEPT_MINUTES), -MAX_INTERCEPT_MINUTES);
                    dtk -= (liner * interceptAngle);
                    int crs = GeoPoint.normalizeDirectionInt(dtk);

                    // The course may change by at most 3 degrees per simulated second, so a 2
                    // second tick turns at most 6 degrees toward crs, on the shorter side chosen
                    // by turnDegree.
                    int maxTurn = Math.round(TURN_RATE * secs);
                    int diff = FlightPlan.turnDegree(truCrs, crs);
                    lastTurn = (diff < 0 ? -1 : 1) * Math.min(Math.abs(diff), maxTurn);
                    truCrs = GeoPoint.normalizeDirectionInt(truCrs + lastTurn);
                    // Magnetic course is the true course minus the declination at the current
                    // position.
                    magCrs = GeoPoint.normalizeDirectionInt(truCrs - currLoc.getDeclination());

                    // FIXME -- use better climb/descent computation
                    int eastFt = magCrs < 181 ? altEast : altWest;
                    diff = Math.abs(eastFt - currAlt);
                    // Climb or descend at 500 ft/min, or 100 ft/min within 100 ft of target; a 2
                    // second tick allows 17 ft or 3 ft, never overshooting since the step is
                    // capped at the remaining difference.
                    maxTurn = Math.round(500 * secs / 60f);
                    if (diff < 100)
                        maxTurn = Math.round(100 * secs / 60f);
                    currAlt += (eastFt < currAlt ? -1 : 1) * Math.min(diff, maxTurn);

                    // Moves the aircraft by speed times time in nautical miles, for example 120 kt
                    // over 2 s is about 0.067 nm.
                    currLoc.translate(truCrs, (double) currSpd * secs / 3600.0);

                    app.track.add(newtime, currLoc.lat, currLoc.lon, currAlt);
                    lastPosUpdate = newtime;

                    if (sequencer(truCrs, currLoc, prevWpt, currWpt, nextWpt)) {
                        // Leaving a reversal point zooms the view back onto the plan.
                        if (courseReversal)
                            zoomFlightPlan();
                        // Recorded from the waypoint just reached, before sequenceWaypoints shifts
                        // it into prevWpt.
                        courseReversal = currWpt.isCourseReversal();
                        sequenceWaypoints(false);
                    }
                }

                drawFrame();
                // Reschedules itself. onSurfaceDestroyed and onVisibilityChanged remove it, which
                // stops the loop.
                app.postDelayed(updatePos, freqPositionUpdate);
            }
        };

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Removing first keeps a single update loop alive even if several callbacks fire.
            app.removeCallbacks(updatePos);
            app.post(updatePos);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            app.removeCallbacks(updatePos);
            if (visible)
                app.post(updatePos);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Stored for centering messages in drawFrame and passed to the viewer before the
            // framework callback.
            this.height = height;
            this.width = width;
            iv.setManualWidth(width);
            iv.setManualHeight(height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            app.removeCallbacks(updatePos);
            app.removeCallbacks(longPainter);
        }

        private void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null, for example when the surface is not ready; then
                // nothing is drawn.
                c = holder.lockCanvas();
                if (c != null) {
                    // Priority: a missing database beats a running app. Otherwise only a map data
                    // message is kept, else the map is drawn.
                    if (app.db.getMainDatabase() == null) {
                        pauseMessage = "Use EldaTia app to download airport database";
                    } else if (EldaTiaActivity.running) {
                        pauseMessage = "Wallpaper paused - EldaTia is running";
                    } else {
                        // When the database exists and the app is not running, a pause message is
                        // replaced by dataMessage, so it clears unless map data failed to load.
                        if (pauseMessage != null) {
                            pauseMessage = dataMessage;
                        }
                    }
                    // Message screen: dark fill with the text centered, then the paint color is
                    // reset to black.
                    if (pauseMessage != null) {
                        paint.setColor(0xff021c26);
                        c.drawRect(0, 0, width, height, paint);
                        paint.setColor(0xff0677a4);
                        c.drawText(pauseMessage, width / 2, height / 2, paint);
                        paint.setColor(Color.BLACK);
                    } else {
                        if (currLoc != null) {
                            iv.setGPSLocation(currLoc.lat, currLoc.lon);
                            iv.setCRS(truCrs, magCrs);
                            iv.setSpeed(currSpd);
                            iv.setAltitude(currAlt);
                            // Viewer state is refreshed from the simulated aircraft before every
                            // draw.
                            app.fp.asyncDrawPlan(true);
                        }
                        iv.draw(c);
                        if (currLoc == null) {
                            // Drawn twice, stroked then filled, to outline the text for legibility
                            // over the map.
                            paint.setColor(0xff021c26);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(iv.S(4.0));
                            c.drawText("No Valid Flight Plan", width / 2, height / 2, paint);

                            paint.setColor(0xff0677a4);
                            paint.setStyle(Paint.Style.FILL);
                            c.drawText("No Valid Flight Plan", width / 2, height / 2, paint);
                            paint.setColor(Color.BLACK);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // unlockCanvasAndPost is only called for a canvas that was locked; an
                // IllegalArgumentException from it is ignored.
                if (c != null)
                    try {
                        holder.unlockCanvasAndPost(c);
                    } catch (IllegalArgumentException e) {
                    }
            }
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx = getBaseContext());
        // Setup runs only for the first engine; later engines reuse app, iv, weather and maps,
        // while the plan is reloaded for each.
        if (app == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            // Screen metrics are copied into BaseActivity statics used for scaling elsewhere.
            BaseActivity.sscale = metrics.density;
            BaseActivity.screenWidth = metrics.widthPixels;
            BaseActivity.screenHeight = metrics.heightPixels;

            paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            // The activity object is created with a main-looper handler, so updatePos and the
            // paint loop posted through app run on the main thread.
            app = new EldaTiaActivity(new Handler(Looper.getMainLooper()));
            app.db = new Database(app);
            app.paths = new PathManager(ctx, false);

            View flightplan = BaseActivity.getThemedLayoutInflater(ctx).inflate(
                    R.layout.flightplan, null, false);
            app.recheckPrefs(ctx);

            iv = new ImageViewer(ctx, app, metrics.density);
            app.fp.setImageViewer(iv);
            app.fp.setLayout(app, ctx, (LinearLayout) flightplan.findViewById(R.id.tab_container));
            app.fp.initFlightPlanView();

            // Planned speed clamped to 30-1000 and altitude to 10-600 hundreds of feet, so 80
            // becomes 8000 ft.
            currSpd = Math.min(Math.max(pref.getInt("fltplan_planningspeed", 120), 30), 1000);
            currSpd *= factorSpeed;

            currAlt = Math.min(Math.max(pref.getInt("fltplan_planningaltfl", 80), 10), 600);
            currAlt *= 100;

            // With 8000 ft, altEast is 4*2000+1000 = 9000 and altWest is 9000/2000 = 4, times
            // 2000, so 8000; the lowest values are 5000 and 4000.
            altEast = Math.max((currAlt) / 2000, 2) * 2000 + 1000;
            altWest = Math.max((currAlt + 1000) / 2000, 2) * 2000;

            /* this is always KNOTS */
            currSpd = (int) Math.round(currSpd / BaseActivity.getUnitFactorFromNM());

            // Weather must exist before loadMapData, which hands it the nexrad map.
            weather = new InternetWeather(app, rinvalidate, app.db);
            weather.loadPrefs(pref);
            weather.activate();
            app.setWeatherSourceForWallpaper(weather);

            iv.setWeather(weather);

            String authcookie = pref.getString("authcookie_cookie", null);
            AuthFetcher.setCookie(authcookie);

            loadMapData(pref);
            iv.setWeather(weather);
            iv.setScale(1.5);
            iv.setFlightPlan(app.fp);
            iv.setTrackPrediction(pref.getString("trackprediction", "dh"));
            iv.setFollow(false);
            iv.setAutoTrackingDelay(0);
            iv.setShowTfrs(pref.getBoolean("show_tfrs", true));
            iv.setShowSfra(pref.getBoolean("show_sfra", true));
            // Track history that updatePos appends to each tick and the viewer draws.
            app.track = new Track(300,
                    6 * 60 * 60,
                    5
            );
            iv.setShowTrack(pref.getBoolean("show_track", true));
            iv.setTrack(app.track);
            iv.setAltFlightPath(pref.getBoolean("altFlightPath", false));
            iv.setFuelType(pref.getString("fuel_type", "100LL"));
            iv.setRingType(pref.getString("ring_type", "Distance"));
            iv.setHSI(pref.getBoolean("hsi", false));
            iv.setShowMagneticRose(pref.getBoolean("show_magnetic_rose", false));
            iv.setNightMode(true);

            // The font size preference is stored as a string; the viewer scales it for the paint
            // text size.
            int sc = Integer.parseInt(pref.getString("fontsize", "22"));
            iv.setPlaneTextSize(sc);
            paint.setTextSize(iv.S(sc));

            if (weather.weatherLayer != null)
                weather.weatherLayer.refresh();
        }
        // Each call replaces the field, so the plan callback below positions and zooms the newest
        // engine.
        engine = new AvEngine();
        engine.lastPosUpdate = System.currentTimeMillis();

        final Wallpaper wp = this;
        app.fp.setPlan(pref.getString("fltplan", ""), false, new Runnable() {
            public void run() {
                // Runs once the plan has loaded and resets sequencing to the first leg.
                sequenceWaypoints(true);
                if (wp.prevWpt == null || wp.currWpt == null) {
                    // no plan - use default
                    iv.setMapPosition(34.6372, -86.7751);
                } else {
                    // The aircraft starts on the first fix, heading straight for the second at the
                    // hemispheric altitude for that course.
                    currLoc = new GeoPoint(wp.prevWpt);
                    truCrs = currLoc.bearingToTrue(wp.currWpt);
                    magCrs = currLoc.bearingToMag(wp.currWpt);
                    currAlt = magCrs < 181 ? altEast : altWest;
                    engine.zoomFlightPlan();
                }
            }
        });
        return engine;
    }

    private AvEngine engine;
}
