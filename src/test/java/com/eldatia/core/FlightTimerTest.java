/*
 * Drives the flight timer over the map the way a pilot would, through the real activity,
 * preferences, toasts and dialogs. The first test starts the timer at one GPS fix, shifts the
 * saved start back ten minutes across a pause and resume, stops it at a second fix and reads the
 * saved flight from the logbook dialog's first row, then long-presses to reset. The second test
 * cycles the flight-plan tab's time-mode control and compares the timer text with the start time
 * formatted locally and in UTC, then stops a flight that is too short to be logged. Both tests
 * must call openMap first, because it fills the two fields the rest reads.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The flight timer over the map: enabled by a GPS fix, tap to start and stop into the logbook, long press resets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightTimerTest {
    /**
     * Set by openMap at the start of each test; the later steps read the timer state from it.
     */
    private PlayEldaTiaActivity activity;
    /**
     * The timer view on the map, looked up once in openMap and reused for every click and text
     * read.
     */
    private TextView timer;

    @Test
    public void aTimedFlightGoesIntoTheLogbook() throws Exception {
        openMap();
        assertFalse("no fix yet", timer.isEnabled());
        // With no fix the timer stays disabled, so this fix must come before the first click or
        // the click does nothing.
        AppDriver.gpsFix(activity, 34.6372, -86.7751, 200, 0, 0); // at KHSV
        assertTrue(timer.isEnabled());
        timer.performClick();
        AppDriver.idle(200);
        assertEquals("Flight timer and track reset, logging started", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.flightTimer.isRunning());

        // Ten minutes on (the timer keeps its start while the app is in the background).
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        AppDriver.idle(500);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The saved start is in seconds, as the start*1000 in the other test shows, so subtracting
        // 600 moves it ten minutes back. Both keys get the shifted value, and the edit falls
        // between pause and resume so that the resumed activity reads it.
        long start = prefs.getLong("flight_timer_start", 0) - 600;
        prefs.edit().putLong("flight_timer_start", start).putLong("flight_timer_current", start).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppDriver.idle(200);

        AppDriver.gpsFix(activity, 34.8614, -86.5575, 200, 0, 0); // landed at KMDQ
        timer.performClick();
        AppDriver.idle(200);
        assertEquals("Flight saved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.flightTimer.isRunning());

        // The menu item with id 19 brings up the dialog that the next lines check by its title as
        // the logbook.
        shadowOf(activity).clickMenuItem(19);
        AppDriver.idle(300);
        AlertDialog logbook = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("EldaTia Logbook", AppDriver.title(logbook));
        // The list has no id to look up, so find walks the dialog's view tree for the first
        // ListView.
        ListView rows = (ListView) find(logbook.getWindow().getDecorView(), ListView.class);
        // The adapter builds row 0, the newest flight, directly, so the test needs no layout pass.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("KHSV", ((TextView) row.findViewById(R.id.airport_departure)).getText().toString());
        assertEquals("KMDQ", ((TextView) row.findViewById(R.id.airport_arrival)).getText().toString());
        // 600 seconds is 0.1667 hours, which the logbook rounds to one decimal and shows as 0.2.
        assertEquals("0.2", ((TextView) row.findViewById(R.id.flight_duration)).getText().toString());
        logbook.dismiss();

        // A long press sets the timer back to zero.
        timer.performLongClick();
        AppDriver.idle(200);
        assertEquals("00:00", timer.getText().toString());
    }

    @Test
    public void timeModesShowTheElapsedTimeOrTheStartAndShortFlightsAreNotLogged() throws Exception {
        openMap();
        AppDriver.gpsFix(activity, 34.6372, -86.7751, 200, 0, 0);
        timer.performClick();
        AppDriver.idle(200);
        // The timer keeps its start in epoch seconds; Date needs milliseconds.
        Date started = new Date(activity.flightTimer.start * 1000);
        View tab = activity.findViewById(R.id.tab_flightplan);
        TextView label = tab.findViewById(R.id.flighttimer_label);
        View mode = tab.findViewById(R.id.fltplantimemode);

        // ETE modes (0, 1) count the flight time; ETA modes show when it started, local then zulu.
        assertEquals("FT", label.getText().toString());
        // Only moments have passed since the start, so the elapsed text is 00:0 followed by one
        // digit.
        assertTrue(shown(), shown().matches("00:0\\d"));
        mode.performClick();
        assertTrue(shown(), shown().matches("00:0\\d"));
        mode.performClick();
        assertEquals("TO", label.getText().toString());
        // For example, a start at 3:07 PM local formats as 3:07PM, becomes 3:07pm in lower case
        // and 3:07p once the m is removed.
        assertEquals(format("h:mma", TimeZone.getDefault(), started).toLowerCase().replace("m", ""), shown());
        mode.performClick();
        // The same start in UTC, such as 20:07z; lower-casing leaves the digits and the z as they
        // are.
        assertEquals(format("HH:mm'z'", TimeZone.getTimeZone("UTC"), started).toLowerCase(), shown());
        mode.performClick();
        // A fourth click returns to the first mode, so the control cycles through four modes.
        assertEquals("FT", label.getText().toString());

        // Stopped within 5 minutes: no logbook flight.
        timer.performClick();
        AppDriver.idle(200);
        // The flight began only a few idle periods ago, far below 300 seconds, so stopping saves
        // nothing.
        assertEquals("Minimum flight duration is 300 seconds, flight not saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first and pre-order: the view itself is checked before its children, the first match
     * found is returned, and null means none in the whole subtree.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private void openMap() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        timer = activity.findViewById(R.id.flighttimer);
    }

    /** The timer's text; a running timer blinks its colons away every other second. */
    private String shown() {
        // Lets pending timer updates run before the text is read.
        AppDriver.idle(100);
        // While the timer runs, the colons show as spaces every other second; turning them back
        // makes both phases of the blink compare equal.
        return timer.getText().toString().replace(' ', ':');
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        // Locale.US fixes the AM and PM markers whatever the default locale is, so that the
        // expected strings can be built from them.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }
}
