package com.eldatia.core;

import static com.eldatia.core.FlightPlanUi.names;
import static com.eldatia.core.FlightPlanUi.row;
import static com.eldatia.core.FlightPlanUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 17: a route typed into the flight-plan tab, its legs, and the edits a user makes to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightPlanRouteTest {

    @Test
    public void typedRouteIsDrawnAsLegsAndEdited() throws Exception {
        PlayEldaTiaActivity a = FlightPlanUi.toMap();
        // Winds aloft on the map (Layers tab, 3000 ft), so that the legs get wind estimates.
        AppDriver.connectNetwork();
        a.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        AppDriver.idleAdvancing(300);
        ((Spinner) a.findViewById(R.id.layer_winds)).setSelection(2);
        a.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        UserWayPoints.launchAddWaypoint(a, 34.75, -86.80, "MYWPT");
        AppDriver.click(AppDriver.waitForDialog("Add User Waypoint", 2000), AlertDialog.BUTTON_POSITIVE);
        FlightPlanUi.openTab(a);

        // Airports, a fix, an airway, an arrival procedure, a user waypoint and coordinates.
        FlightPlanUi.type(a, -1, "kmsl MSL V115 DCU DCU.ROCKT1 MYWPT 34.70, -86.70 KHSV");
        assertEquals(Arrays.asList("KMSL", "MSL", "V115.DCU", "JOGUB", "DCU", "DCU.ROCKT1", "ROCKT", "MYWPT",
                "34.7,-86.7", "KHSV"), names(a));
        String plan = a.fp.toString();
        assertTrue(plan, plan.startsWith("KMSL;MSL;V115.DCU;DCU.ROCKT1;34.75"));
        AppDriver.idleAdvancing(500);
        assertEquals(plan, PreferenceManager.getDefaultSharedPreferences(a).getString("fltplan", null));

        // The leg to MSL: magnetic course, distance, and ETE at its ground speed.
        View msl = row(a, "MSL");
        float[] result = new float[2];
        Location.distanceBetween(34.7453, -87.6102, 34.7045, -87.4866, result);
        double nm = result[0] / 1852.0;
        double mag = result[1] - new GeomagneticField(34.7453f, -87.6102f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(mag, Integer.parseInt(text(msl, R.id.fixbearing)), 1.0);
        assertEquals(nm, Double.parseDouble(text(msl, R.id.fixdistance)), 0.06);
        assertEquals(nm / Integer.parseInt(text(msl, R.id.fixgroundspeed)) * 3600, seconds(text(msl, R.id.fixete)), 3);

        // Insert before an airway fix: the fix goes in, and the airway starts after it.
        FlightPlanUi.type(a, FlightPlanUi.rowsView(a).indexOfChild(row(a, "JOGUB")), "KDCU");
        assertEquals(Arrays.asList("KMSL", "MSL", "KDCU", "JOGUB", "V115.DCU", "DCU", "DCU.ROCKT1", "ROCKT", "MYWPT",
                "34.7,-86.7", "KHSV"), names(a));
        // Delete a row.
        row(a, "MYWPT").findViewById(R.id.drop).performClick();
        AppDriver.idleAdvancing(1000);
        assertFalse(names(a).contains("MYWPT"));

        // A token that is no fix stays in the field, marked red, and nothing is added.
        TextView field = FlightPlanUi.type(a, -1, "KHUA XQZZY");
        Spanned typed = (Spanned) field.getText();
        ForegroundColorSpan[] red = typed.getSpans(0, typed.length(), ForegroundColorSpan.class);
        assertEquals("XQZZY", typed.subSequence(typed.getSpanStart(red[0]), typed.getSpanEnd(red[0])).toString());
        assertFalse(names(a).contains("KHUA"));

        // Clear, a new route, then invert it: the airway is flown the other way.
        FlightPlanUi.planMenu(a, "Clear Flight Plan");
        AppDriver.idleAdvancing(2500);
        assertTrue(names(a).isEmpty());
        assertEquals("the empty plan is kept", "", PreferenceManager.getDefaultSharedPreferences(a).getString("fltplan", null));
        FlightPlanUi.type(a, -1, "KMSL MSL V115 DCU KHSV");
        FlightPlanUi.planMenu(a, "Invert Flight Plan");
        AppDriver.idleAdvancing(500);
        assertEquals(Arrays.asList("KHSV", "DCU", "V115.MSL", "JOGUB", "MSL", "KMSL"), names(a));
        assertEquals("KHSV;DCU;V115.MSL;KMSL", a.fp.toString());

        // Zoom to the whole plan (long press on the tab), then to one leg (row menu).
        ImageViewer iv = a.findViewById(R.id.mapview);
        assertTrue(a.findViewById(R.id.tab_flightplan).findViewById(R.id.tab_showhide).performLongClick());
        assertEquals((34.7453 + 34.6372) / 2, iv.getCenterLocation().lat, 0.02);
        assertEquals((-87.6102 - 86.7751) / 2, iv.getCenterLocation().lon, 0.02);
        FlightPlanUi.rowMenu(a, "DCU", "Zoom Leg To DCU");
        assertEquals((34.6372 + 34.6491) / 2, iv.getCenterLocation().lat, 0.01);
        assertEquals((-86.7751 - 86.9399) / 2, iv.getCenterLocation().lon, 0.01);

        // A TAS of 100 kt typed in the full plan view; the leg's wind gives heading and ground speed.
        a.findViewById(R.id.planning_button).performClick();
        AppDriver.idleAdvancing(500);
        TextView tas = a.findViewById(R.id.planning_speed_value);
        tas.requestFocus();
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0})
            tas.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        AppDriver.idleAdvancing(500);
        View leg = row(a, "DCU");
        // Estimates come from a background thread; each tap on the time-mode button redraws the legs.
        for (long end = System.currentTimeMillis() + 20000; text(leg, R.id.fixwind).equals("000@00")
                && System.currentTimeMillis() < end; AppDriver.idleAdvancing(500))
            for (int i = 0; i < 4; i++)
                a.findViewById(R.id.fltplantimemode).performClick();
        String[] wind = text(leg, R.id.fixwind).split("@");
        int course = Integer.parseInt(text(leg, R.id.fixbearing));
        double from = Math.toRadians(Integer.parseInt(wind[0]) - course), speed = Integer.parseInt(wind[1]);
        assertTrue(speed > 0);
        double wca = Math.toDegrees(Math.asin(speed * Math.sin(from) / 100));
        assertEquals((course + wca + 360) % 360, Integer.parseInt(text(leg, R.id.fixheading)), 1.0);
        double gs = 100 * Math.cos(Math.toRadians(wca)) - speed * Math.cos(from);
        assertEquals(gs, Integer.parseInt(text(leg, R.id.fixgroundspeed)), 1.0);
        assertEquals(Double.parseDouble(text(leg, R.id.fixdistance)) / gs * 3600, seconds(text(leg, R.id.fixete)), 10);
        assertEquals(View.GONE, a.findViewById(R.id.no_winds_aloft).getVisibility());
    }

    private static int seconds(String mss) {
        String[] p = mss.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }
}
