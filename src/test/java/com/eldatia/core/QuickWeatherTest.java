/*
 * Exercises the Quick Weather favourites list end to end against the app's network stubs. start()
 * signs in and connects, add() types an ident into the + dialog, and row() polls the list until
 * that ident's decoded METAR has arrived. The one test adds favourites and has duplicate and
 * invalid idents rejected, then refreshes, removes and clears rows. It also checks the file
 * cache's fallback on a refused connection and the wake lock after resume. add() and toast() work
 * through ShadowToast: add() resets it so toast() waits only for a toast the add itself caused.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.core.weather.Weather;
import com.eldatia.play.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Job 31: the Quick Weather favourites, from QuickWeatherActivity's own start, behind the login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickWeatherTest {

    /** Starts QuickWeatherActivity online, with the sample airports database. */
    static ActivityController<QuickWeatherActivity> start() throws Exception {
        // Login state has to be in place before the activity is built; the network is connected
        // only after setup().
        AppDriver.behindLogin();
        ActivityController<QuickWeatherActivity> controller = Robolectric.buildActivity(QuickWeatherActivity.class).setup();
        AppDriver.connectNetwork();
        return controller;
    }

    /** Adds a favourite through the + button and its dialog. */
    static void add(QuickWeatherActivity activity, String ident) {
        // Clearing earlier toasts lets toast() wait for the one this add causes, or fail after 5 s
        // if none comes.
        ShadowToast.reset();
        activity.findViewById(R.id.qw_fab).performClick();
        AlertDialog dialog = AppDriver.waitForDialog("Add Favorite Airport", 3000);
        EditText edit = dialog.findViewById(android.R.id.edit);
        edit.setText(ident);
        assertTrue("typed text shows on the dialog", AppDriver.textShows(edit));
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Half a second for the dialog's result to reach the list before row() or toast() look.
        AppDriver.idle(500);
    }

    /** Waits until the row stored as ident shows its METAR wind, and returns it. */
    static View row(QuickWeatherActivity activity, String ident) {
        ListView list = activity.findViewById(R.id.qw_list);
        // Polls for up to 10 s, idling 100 ms between passes, because the METAR is fetched in the
        // background and a new row first shows with an empty wind field.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; AppDriver.idle(100)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Rows are matched on their TAG_ICAO tag, the ident as stored, and count as ready
                // only once qw_wind has text.
                if (ident.equals(row.getTag(R.id.TAG_ICAO)) && ((TextView) row.findViewById(R.id.qw_wind)).length() > 0)
                    return row;
            }
        }
        throw new AssertionError("no METAR row for " + ident);
    }

    /** Taps the favourite stored as ident and waits for its Weather tab to show the METAR. */
    static View openWeatherTab(QuickWeatherActivity activity, String ident) {
        ListView list = activity.findViewById(R.id.qw_list);
        // Only rows currently laid out as children of the list are searched and clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ident.equals(list.getChildAt(i).getTag(R.id.TAG_ICAO)))
                list.performItemClick(list.getChildAt(i), i, i);
        }
        // Up to 30 s, advancing the clock each pass: metar_raw exists only once the tab's layout
        // is in place, and text starting with Retrieving is a placeholder, not the report.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; AppDriver.idleAdvancing(100)) {
            TextView metar = activity.findViewById(R.id.metar_raw);
            if (metar != null && metar.length() > 0 && !metar.getText().toString().startsWith("Retrieving"))
                return activity.findViewById(R.id.infoholder);
        }
        throw new AssertionError("no Weather tab for " + ident);
    }

    /** The toast shown since the last add, once it shows. */
    static String toast() {
        AppDriver.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View row, int id) {
        // Non-breaking spaces in the shown text become plain spaces, so the expected strings can
        // be written with ordinary spaces.
        return ((TextView) row.findViewById(id)).getText().toString().replace('\u00A0', ' ');
    }

    @Test
    public void favouritesAreAddedShownRefreshedAndRemoved() throws Exception {
        ActivityController<QuickWeatherActivity> controller = start();
        QuickWeatherActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.qw_list);
        View progress = activity.findViewById(R.id.qw_caching_progress);
        // Before any favourite is added, the list's empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // An FAA ident is kept as typed; its row shows the decoded METAR, and the weather of the
        // favourites is cached in bulk meanwhile.
        add(activity, "hsv");
        // The row is looked up under HSV in upper case, although hsv was typed.
        View hsv = row(activity, "HSV");
        assertEquals("170° @ 8 kt", text(hsv, R.id.qw_wind));
        assertEquals("10.0 sm", text(hsv, R.id.qw_visibility));
        assertEquals("30.02 inHg", text(hsv, R.id.qw_altimeter));
        assertEquals("24/18 °C", text(hsv, R.id.qw_temperature));
        assertTrue("light text on the black window", AppDriver.lightText(hsv.findViewById(R.id.qw_wind)));
        // The airport name's colour marks a favourite that has a TAF.
        assertEquals("a TAF exists", 0xFF00A1E1, ((TextView) hsv.findViewById(R.id.qw_airportname)).getCurrentTextColor());
        boolean caching = false;
        // The progress view may show only briefly, so it is sampled every 50 ms of advanced time
        // for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !caching && System.currentTimeMillis() < end; AppDriver.idleAdvancing(50))
            caching = progress.getVisibility() == View.VISIBLE;
        assertTrue("bulk caching progress shows", caching);

        add(activity, "KMSL");
        View msl = row(activity, "KMSL");
        assertEquals("light thunderstorm rain, mist", text(msl, R.id.qw_conditions));
        assertEquals(View.VISIBLE, msl.findViewById(R.id.qw_image_wind).getVisibility());

        // Adding an ident already listed, and an unknown ident, only shows a toast each time; the
        // list still holds two favourites afterwards.
        add(activity, "KHSV");
        assertEquals("Airport KHSV is already in the list.", toast());
        add(activity, "ZZZZ");
        assertEquals("ZZZZ is not a valid airport identifier.", toast());
        assertEquals(2, list.getCount());

        // Refresh fetches the rows' reports again.
        File taf = new File(BaseActivity.fileCache.cacheFileName(Weather.getUrlGovWxBase()
                + "dataSource=tafs&format=csv&fields=raw_text&hoursBeforeNow=12&mostRecent=true&stationString=KMSL"));
        // Takes the cached TAF's timestamp before refreshing; the 1.1 s sleep lets a rewrite get a
        // later time even where file times have one-second resolution.
        long before = taf.lastModified();
        Thread.sleep(1100);
        // clickMenuItem returns true only if the item was handled; a newer TAF file time then
        // shows the refresh fetched it again.
        assertTrue(shadowOf(activity).clickMenuItem(1102));
        assertTrue("TAF fetched again", AppDriver.until(() -> taf.lastModified() > before, 10000));

        msl.findViewById(R.id.qw_remove_airport).performClick();
        AppDriver.idle(300);
        assertEquals(1, list.getCount());
        // After item 1101 the empty view must show again, so that item removes the one favourite
        // left.
        assertTrue(shadowOf(activity).clickMenuItem(1101));
        AppDriver.idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // A refused connection falls back to the cached copy.
        String refused = "http://127.0.0.1:1/metar";
        assertTrue(BaseActivity.fileCache.cacheText(refused, "cached"));
        new File(BaseActivity.fileCache.cacheFileName(refused)).setLastModified(System.currentTimeMillis() - FileCache.HOUR);
        assertEquals("cached", BaseActivity.fileCache.loadStringFromStream(BaseActivity.fileCache.getCacheBackedHttpUrlStream(refused)));

        // Keep-screen-on holds again when the screen comes back.
        controller.pause().resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
    }
}
