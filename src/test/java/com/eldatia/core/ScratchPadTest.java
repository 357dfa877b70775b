/*
 * Tests the scratch pad activity, both reached from the map's drawer and started directly for a
 * departure and arrival. The RealTabHost shadows let the framework's TabHost build real tab views,
 * whose titles the test reads. The first test follows the pad's result back into the map's flight
 * plan. The second drives the departure tab's runway wind and density altitude, the enroute E6B
 * and event log, and the notes tab. It then checks the route in the result and the saved
 * scribbles. text() and type() read and write fields by id, and type() idles afterwards so the
 * fields' listeners can run.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Job 23: the scratch pad (flight pad) from the map's drawer, and as its own activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ScratchPadTest {

    /** The scratch pad as the map starts it for a plan from departure to arrival. */
    private static ScratchPadActivity pad(String departure, String arrival) {
        // The extras mirror a plan with no route between the two airports and the first tab
        // selected.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScratchPadActivity.class)
                .putExtra("departure", departure).putExtra("arrival", arrival).putExtra("route", "")
                .putExtra("plan_full", departure + ";" + arrival).putExtra("currenttab", 0);
        ScratchPadActivity pad = Robolectric.buildActivity(ScratchPadActivity.class, i).setup().get();
        // The pad fills its tabs after setup, so it is given 1.5 s before the caller reads fields.
        AppDriver.idle(1500);
        return pad;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        AppDriver.idle(100);
    }

    @Test
    public void flightPadFromTheDrawerSendsItsRouteToTheFlightPlan() throws Exception {
        // daynightmode is stored before the map opens, so the runway spinner's text is checked
        // under that setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("daynightmode", "1").commit();
        PlayEldaTiaActivity map = AppDriver.openMapPastTutorial();
        map.findViewById(R.id.nav_flightpad).performClick();
        ShadowActivity.IntentForResult started;
        // The map may start other activities for result first; these are skipped until the scratch
        // pad's intent comes up.
        do {
            started = shadowOf(map).getNextStartedActivityForResult();
        } while (!ScratchPadActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        ScratchPadActivity pad = Robolectric.buildActivity(ScratchPadActivity.class, started.intent).setup().get();
        AppDriver.idle(1000);
        View root = pad.findViewById(android.R.id.content);
        TabWidget tabs = pad.findViewById(android.R.id.tabs);
        // There are five tabs only because the real TabHost runs under the declared shadows.
        assertEquals(5, tabs.getTabCount());
        type(root, R.id.depapt, "KHSV");
        type(root, R.id.arrapt, "KMDQ");
        AppDriver.idle(500);
        View departure = pad.findViewById(R.id.departure);
        // The third tab's title follows the arrival typed above.
        assertEquals("Arr - KMDQ", text(tabs.getChildTabViewAt(2), android.R.id.title));
        assertEquals("HUNTSVILLE INTL/CARL T JONES FLD", text(departure, R.id.info));
        assertTrue("night runway choice shows", AppDriver.textShows(((Spinner) departure.findViewById(R.id.runway)).getSelectedView()));
        assertEquals("Elevation 630 ft", text(departure, R.id.elevation));
        // Four runway rows are listed for the departure field.
        assertEquals(4, ((ViewGroup) departure.findViewById(R.id.runways)).getChildCount());
        assertEquals("Clearance Delivery:\n120.35 (CLEARANCE)", text(departure, R.id.clearance));
        assertEquals("MADISON COUNTY EXECUTIVE/TOM SHARP JR FLD", text(pad.findViewById(R.id.arrival), R.id.info));

        // Back hands the new route to the map, whose flight plan takes it.
        pad.onBackPressed();
        // Back finishes the pad with RESULT_OK and the route as departure;arrival.
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("KHSV;KMDQ", shadowOf(pad).getResultIntent().getStringExtra("flightplan"));
        // Hands the result to the map as if the pad had returned, then polls the map's flight plan
        // for up to 10 s until it holds the route.
        shadowOf(map).receiveResult(started.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        for (long end = System.currentTimeMillis() + 10000; !"KHSV;KMDQ".equals(map.fp.toString())
                && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(200);
        assertEquals("KHSV;KMDQ", map.fp.toString());
    }

    @Test
    public void windComponentsDensityAltitudeE6BEventLogAndNotes() throws Exception {
        AppDriver.behindLogin();
        ScratchPadActivity pad = pad("KHSV", "KMDQ");
        View departure = pad.findViewById(R.id.departure);
        // Wind 350 at 10 gusting 20: from the right of 18L's tail, from the left of 36R's nose.
        ((Spinner) departure.findViewById(R.id.winddir)).setSelection(36);
        type(departure, R.id.windspd, "10");
        type(departure, R.id.windgust, "20");
        ViewGroup runways = departure.findViewById(R.id.runways);
        // Each runway row gives the crosswind and head or tail range for the steady and gust
        // speeds. With 10 and 20 kt, both ends show 2-4 across and 10-19 along, on the tail for
        // 18L and on the nose for 36R.
        assertEquals("18L - 12600×150 (LEFT traffic)\n2-4 from right, 10-19 on tail", ((TextView) runways.getChildAt(0)).getText().toString());
        assertEquals("36R - 12600×150 (LEFT traffic)\n2-4 from left, 10-19 on nose", ((TextView) runways.getChildAt(1)).getText().toString());
        ((Spinner) departure.findViewById(R.id.runway)).setSelection(2);
        AppDriver.idle(100);
        assertEquals("Runway Heading is 3", text(departure, R.id.runwayheading));
        assertEquals("Runway Wind: 2-4 from left, 10-19 on nose", text(departure, R.id.runwaywindlabel));

        // Density altitude at the field's 630 ft; an altimeter setting out of range hides it.
        type(departure, R.id.temperature, "30");
        type(departure, R.id.dewpoint, "20");
        type(departure, R.id.altimeter, "2992");
        // 30 °C, dewpoint 20 and altimeter 2992 at the field's 630 ft must give 2811 ft.
        assertEquals("Density Altitude 2811 ft", text(departure, R.id.densityalt));
        type(departure, R.id.altimeter, "3600");
        assertEquals(View.GONE, departure.findViewById(R.id.densityalt).getVisibility());

        // E6B: true airspeed and Mach; the wind (from@speed) once a GPS track and groundspeed come in.
        View enroute = pad.findViewById(R.id.enroute);
        type(enroute, R.id.altitude, "8000");
        type(enroute, R.id.e6baltimeter, "29.92");
        type(enroute, R.id.oat, "0");
        type(enroute, R.id.ias, "120");
        type(enroute, R.id.hdg, "90");
        assertEquals("135.0", text(enroute, R.id.trueairspeed));
        assertEquals("0.21", text(enroute, R.id.mach));
        // The wind shows dashes until a GPS fix supplies a track and groundspeed.
        assertEquals("-----", text(enroute, R.id.wind));
        AppDriver.gpsFix(pad, 34.7, -86.7, 2400, 70, 100);
        // Polls for up to 5 s after the fix for the wind to be computed.
        assertTrue(AppDriver.until(() -> !"-----".equals(text(enroute, R.id.wind)), 5000));
        assertEquals("6.0@34.0", text(enroute, R.id.wind));

        // Event log: a routing change starts from the page's route and, changed, sets its airports.
        Spinner type = pad.findViewById(R.id.eventtype);
        // The routing change type prefills the event text with the page's current route.
        type.setSelection(8);
        AppDriver.idle(100);
        assertEquals("KHSV;KMDQ", text(enroute, R.id.eventtext));
        type(enroute, R.id.eventtext, "KHSV;VUZ;KDCU");
        pad.findViewById(R.id.addevent).performClick();
        AppDriver.idle(500);
        // Each event row reads back as an HH:MM:SS Z time, the event name, and the text entered.
        assertTrue(AirportDetailsTest.texts(pad.findViewById(R.id.eventtable)).matches("\\d\\d:\\d\\d:\\d\\d Z\nRouting Change\nKHSV;VUZ;KDCU\n"));
        // The new routing sets the arrival to its last airport and the route field to the point
        // between.
        assertEquals("KDCU", text(pad.findViewById(android.R.id.content), R.id.arrapt));
        assertEquals("VUZ", text(pad.findViewById(android.R.id.content), R.id.route));

        // Notes: a stroke on the scribble area is kept when the pad closes; the changed route goes along.
        ((TabHost) pad.findViewById(R.id.tablist)).setCurrentTab(3);
        AppDriver.idle(300);
        Scribbles notes = pad.findViewById(R.id.scribblearea);
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN and four ACTION_MOVE events 20 ms apart draw a stroke from (20,20) to
        // (80,60).
        for (int i = 0; i < 5; i++)
            notes.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 10, 0));
        assertTrue(notes.getScribbles().length() > 0);
        pad.onBackPressed();
        // Back with a changed route asks first, and confirming passes the edited route back.
        AppDriver.click(AppDriver.waitForDialog("Route Changed", 2000), AlertDialog.BUTTON_POSITIVE);
        assertEquals("KHSV;VUZ;KDCU", shadowOf(pad).getResultIntent().getStringExtra("flightplan"));
        // The scribbles are saved under the scribbles preference as the same string the view
        // reports.
        assertEquals(notes.getScribbles(), PreferenceManager.getDefaultSharedPreferences(pad).getString("scribbles", null));
    }
}
