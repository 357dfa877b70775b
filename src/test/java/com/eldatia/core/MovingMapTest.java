/*
 * Holds the touch and drawing helpers that the other map tests import, plus three tests of chart
 * drawing, zoom and pan, and following the aircraft. The helpers turn a lat/lon into a window
 * pixel by adding ImageViewer.locToXY to the map view's position in the window. They send
 * synthetic MotionEvents through the activity, so the app's normal touch path handles them, then
 * idle and call frame, as the display would. Settings read at startup or on resume are written
 * first: zoomButtons before the activity opens, and track_up before a pause and resume.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: the moving map draws chart panels of the sample data fetched from the data-server
 * replacement, the drawer switches the chart type, and zoom, pinch, pan, follow and track-up move it.
 * The static helpers here drive the map as a user's finger and the display do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovingMapTest {

    /** Draws what the screen shows now, as the display does after each change. */
    static Bitmap frame(Activity a) {
        // Draws the whole decor view into a new ARGB bitmap whose pixels colourAt reads.
        // Bitmap.createBitmap throws if the window has not been laid out yet and has zero width or
        // height.
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        return bm;
    }

    /**
     * Pointer ids equal their array index, and each step i is timed 20 ms after the previous one
     * from the common down time. Pressure and size are 1 and the other fields 0.
     */
    private static MotionEvent event(long down, int i, int action, float[][] fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int f = 0; f < fingers.length; f++) {
            props[f] = new MotionEvent.PointerProperties();
            props[f].id = f;
            coords[f] = new MotionEvent.PointerCoords();
            coords[f].x = fingers[f][0];
            coords[f].y = fingers[f][1];
        }
        return MotionEvent.obtain(down, down + i * 20, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger, or two (x0,y0,x1,y1), moving in 10 steps over the map view; view coordinates. */
    static void gesture(PlayEldaTiaActivity a, float[] from, float[] to) {
        // from and to are map view coordinates. The view's window offset is added to every point,
        // and from.length / 2 fingers move along 11 evenly spaced positions. For example, a finger
        // going from x 60 to x 10 is at 60 - 50 × 5 / 10 = 35 at step 5.
        int[] loc = new int[2];
        a.findViewById(R.id.mapview).getLocationInWindow(loc);
        int n = from.length / 2;
        float[][][] steps = new float[11][n][];
        for (int i = 0; i <= 10; i++)
            for (int f = 0; f < n; f++)
                steps[i][f] = new float[] { loc[0] + from[2 * f] + (to[2 * f] - from[2 * f]) * i / 10,
                        loc[1] + from[2 * f + 1] + (to[2 * f + 1] - from[2 * f + 1]) * i / 10 };
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone, then the second joins as pointer index 1, carried in
        // the action's upper bits, the order a real two-finger touch produces.
        a.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, new float[][] { steps[0][0] }));
        if (n == 2)
            a.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[0]));
        for (int i = 1; i <= 10; i++)
            a.dispatchTouchEvent(event(t, i, MotionEvent.ACTION_MOVE, steps[i]));
        if (n == 2)
            a.dispatchTouchEvent(event(t, 11, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), steps[10]));
        a.dispatchTouchEvent(event(t, 12, MotionEvent.ACTION_UP, new float[][] { steps[10][0] }));
        // Lets posted work run before the display draws the result.
        AppDriver.idle(200);
        frame(a);
    }

    /** A finger down and up at a point of the window, then the display draws. */
    static void tap(PlayEldaTiaActivity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Unlike gesture, x and y here are already window coordinates. Down and up are 50 ms apart
        // at the same point, so no movement is seen.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(300);
        frame(a);
    }

    static void tapView(PlayEldaTiaActivity a, View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        // Taps the centre of the view, wherever it lies in the window.
        tap(a, loc[0] + v.getWidth() / 2f, loc[1] + v.getHeight() / 2f);
    }

    static void tapAt(PlayEldaTiaActivity a, double lat, double lon) {
        ImageViewer iv = a.findViewById(R.id.mapview);
        // Draws first, so the map has laid out and drawn at its current position before locToXY
        // converts the location.
        frame(a);
        PointF p = iv.locToXY(lat, lon);
        int[] loc = new int[2];
        iv.getLocationInWindow(loc);
        tap(a, p.x + loc[0], p.y + loc[1]);
    }

    /** Drags a lat/lon near the left edge (beyond the drawer's edge), where its info box fits the small screen. */
    static void bringLeft(PlayEldaTiaActivity a, double lat, double lon) {
        ImageViewer iv = a.findViewById(R.id.mapview);
        frame(a);
        PointF p = iv.locToXY(lat, lon);
        // The drag ends 60 pixels from the left edge and at 80% of the view's height.
        gesture(a, new float[] { p.x, p.y }, new float[] { 60, iv.getHeight() * 0.8f });
    }

    /** Opens the sensors tab and picks a flight data source in its "GPS source" list, as a user does. */
    static void pickGpsSource(PlayEldaTiaActivity a, String name) {
        tapView(a, a.findViewById(R.id.tab_sensors).findViewById(R.id.tab_showhide));
        Spinner sources = a.findViewById(R.id.gpsSource);
        for (int i = 0; i < sources.getCount(); i++)
            if (name.equals(sources.getItemAtPosition(i))) {
                sources.setSelection(i);
                // The listener is also called directly, so the chosen source takes effect at once.
                // The loop does not stop at a match, so if a name appeared twice, the last match
                // would be selected.
                sources.getOnItemSelectedListener().onItemSelected(sources, null, i, i);
            }
        AppDriver.idle(200);
        // Confirms the pick through the flight data manager, not just through the spinner.
        assertEquals(name, FlightDataManager.getActive());
    }

    /** The colour most of a small patch of the map around a lat/lon shows. */
    private static int colourAt(PlayEldaTiaActivity a, double lat, double lon) {
        ImageViewer iv = a.findViewById(R.id.mapview);
        Bitmap bm = frame(a);
        PointF p = iv.locToXY(lat, lon);
        int[] loc = new int[2];
        iv.getLocationInWindow(loc);
        HashMap<Integer, Integer> counts = new HashMap<>();
        // Samples an 11 × 11 grid, every second pixel within 10 pixels of the point, and returns
        // the colour seen most often. Single label or line pixels therefore rarely decide the
        // result. A point within 10 pixels of the bitmap's edge would make getPixel throw.
        for (int x = -10; x <= 10; x += 2)
            for (int y = -10; y <= 10; y += 2)
                counts.merge(bm.getPixel(loc[0] + (int) p.x + x, loc[1] + (int) p.y + y), 1, Integer::sum);
        return counts.entrySet().stream().max(java.util.Map.Entry.comparingByValue()).get().getKey();
    }

    /**
     * The colours the map shows where no chart panel is drawn, by day and by night. Any other
     * colour at the test point means a panel is there.
     */
    private static final int DAY_BACKGROUND = 0xFFE0E0E0, NIGHT_BACKGROUND = 0xFF202020;
    // A point on both the sectional and the low-altitude sample chart, clear of labels.
    private static final double LAT = 34.4, LON = -87.1;

    @Test
    public void chartPanelsFromTheDataServerAreDrawnAndTheDrawerSwitchesTheChart() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        assertEquals("sectional", iv.getCurrentMap().type);
        assertTrue("a sectional panel is drawn",
                AppDriver.until(() -> colourAt(activity, LAT, LON) != DAY_BACKGROUND && colourAt(activity, LAT, LON) != NIGHT_BACKGROUND, 20000));
        int sectional = colourAt(activity, LAT, LON);
        File panels = new File(activity.paths.dir, "sectional");
        // Downloaded panels are stored as PNG files somewhere below the sectional folder of
        // paths.dir.
        assertTrue("downloaded panel files", Files.walk(panels.toPath()).anyMatch(p -> p.toString().endsWith(".png")));

        activity.drawerLayout.openDrawer(activity.drawerLeftView);
        AppDriver.idle(200);
        activity.findViewById(R.id.nav_loalt).performClick();
        AppDriver.idle(200);
        assertEquals("loalt", iv.getCurrentMap().type);
        // The choice is also saved under the maptype preference, not only applied to the view.
        assertEquals("loalt", PreferenceManager.getDefaultSharedPreferences(activity).getString("maptype", null));
        assertTrue("low-altitude panels replace the sectional ones", AppDriver.until(() -> {
            int c = colourAt(activity, LAT, LON);
            // The new colour must differ from the sectional one as well as from both backgrounds,
            // which shows a different chart is drawn.
            return c != sectional && c != DAY_BACKGROUND && c != NIGHT_BACKGROUND;
        }, 20000));
    }

    @Test
    public void zoomButtonsAndPinchStayWithinTheirLimitsAndAPanKeepsThePointUnderTheFinger() throws Exception {
        // Written before the activity opens, so the zoom buttons are shown on this map.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("zoomButtons", true).commit();
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        View zoomIn = activity.findViewById(R.id.zoomin), zoomOut = activity.findViewById(R.id.zoomout);
        frame(activity);
        // Starting at scale 4, each zoom-in tap halves the scale: 2, 1, 0.5, then 0.25, the
        // closest zoom, where the zoom-in button is hidden.
        assertEquals(4, iv.getScale(), 0);
        for (double expected : new double[] { 2, 1, 0.5, 0.25 }) {
            tapView(activity, zoomIn);
            assertEquals(expected, iv.getScale(), 0);
        }
        assertEquals(View.INVISIBLE, zoomIn.getVisibility());
        // The fingers move from 200 pixels apart (60 to 260) to 300 apart (10 to 310), which is a
        // pinch open.
        gesture(activity, new float[] { 60, 200, 260, 200 }, new float[] { 10, 200, 310, 200 });
        assertEquals("pinching open at the closest zoom", 0.25, iv.getScale(), 0);
        for (int i = 0; i < 7; i++)
            tapView(activity, zoomOut);
        // Zoom-out doubles: 0.25, 0.5, 1, 2, 4, 8 and 16 take six taps, so the seventh leaves 16.
        assertEquals("seven taps, the last one on a hidden button", 16, iv.getScale(), 0);
        assertEquals(View.INVISIBLE, zoomOut.getVisibility());
        gesture(activity, new float[] { 60, 200, 260, 200 }, new float[] { 10, 200, 310, 200 });
        // Spreading from 200 to 300 pixels is a ratio of 1.5, so the scale may drop at most to 16
        // / 1.5 ≈ 10.67.
        assertTrue("pinching open from 200 to 300 pixels apart zooms in", iv.getScale() < 16 && iv.getScale() >= 16 / 1.5);
        assertEquals(View.VISIBLE, zoomOut.getVisibility());

        // The conversion round-trips: pixel to location and back lands within half a pixel.
        GeoPoint grabbed = iv.xyToLoc(100, 150);
        PointF back = iv.locToXY(grabbed.lat, grabbed.lon);
        assertEquals(100, back.x, 0.5);
        assertEquals(150, back.y, 0.5);
        // Dragging from (100, 150) to (200, 300) must keep the grabbed location under the finger,
        // within 0.002 degrees.
        gesture(activity, new float[] { 100, 150 }, new float[] { 200, 300 });
        GeoPoint underFinger = iv.xyToLoc(200, 300);
        assertEquals(grabbed.lat, underFinger.lat, 0.002);
        assertEquals(grabbed.lon, underFinger.lon, 0.002);
    }

    @Test
    public void theMapFollowsTheAircraftUntilDontMoveAndTurnsTrackUp() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        pickGpsSource(activity, "Internal");
        // With the Internal source picked, the first fix centres the map on the aircraft's
        // location.
        AppDriver.gpsFix(activity, 34.70, -86.70, 1000, 50, 90);
        frame(activity);
        assertEquals(34.70, iv.getCenterLocation().lat, 0.001);
        assertEquals(-86.70, iv.getCenterLocation().lon, 0.001);

        shadowOf(activity).clickMenuItem(10);    // "Don't move map"
        AppDriver.gpsFix(activity, 34.75, -86.60, 1000, 50, 90);
        frame(activity);
        // After "Don't move map", a new fix leaves the centre where it was.
        assertEquals(34.70, iv.getCenterLocation().lat, 0.001);
        shadowOf(activity).clickMenuItem(9);     // "Center on airplane"
        frame(activity);
        assertEquals(34.75, iv.getCenterLocation().lat, 0.001);
        assertEquals(-86.60, iv.getCenterLocation().lon, 0.001);
        // Without track-up the map stays north-up, with a rotation of 0.
        assertEquals(0, iv.getMapRotation().degrees, 0);

        // Track-up set in the preferences applies when the map shows again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("track_up", true).commit();
        // The pause and resume make the activity read the new track_up value.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppDriver.idle(300);
        frame(activity);
        assertEquals(-90, iv.getMapRotation().degrees, 0);
        // The north pointer turns by the same -90 degrees as the map.
        assertEquals(-90, activity.findViewById(R.id.north_pointer).getRotation(), 0);
        assertNotEquals(null, iv.getMarkerCurrent());
    }
}
