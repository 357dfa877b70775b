/*
 * Drives the app from the map's nearest-airports menu into one airport's merged detail screen and
 * checks what it shows, under Robolectric. texts flattens a view tree into newline-separated text,
 * depth first, and every check reads that text. tapAirport uses texts to find the list row whose
 * first line is the identifier, then clicks it the way a user would. The test then checks the
 * details text, waits for the NOTAMs to load before toggling them, and switches tabs.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 20: from the map's "Nearest Airports" to an airport's details, its NOTAMs and its tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirportDetailsTest {

    /** The texts a view shows, one per line, depth first. */
    static String texts(View v) {
        // A TextView ends the descent and yields its text plus a newline even when empty, which is
        // where the blank line in "Airport/Facility Directory\n\nDownload" comes from.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup skips the loop and adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Taps the row of the nearest-airports list that shows icao, as a user does. */
    static void tapAirport(Activity activity, String icao) {
        ListView list = activity.findViewById(R.id.rs_list);
        // Only the rows currently laid out as children are searched, so an airport scrolled out of
        // view is reported as not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The prefix includes the newline, so "KHSV" matches only a row whose first text is
            // exactly that identifier, not "KHSVX".
            if (texts(list.getChildAt(i)).startsWith(icao + "\n")) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                AppDriver.idle(1000);
                return;
            }
        }
        // The failure message carries the whole list's text, showing which airports were there
        // instead.
        throw new AssertionError(icao + " not listed: " + texts(list));
    }

    @Test
    public void nearestAirportShowsRunwaysFrequenciesRemarksNotamsChartsAndTabs() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        shadowOf(activity).clickMenuItem(15); // "Nearest Airports"
        // The nearest-airports list must fill its rows before tapAirport can find one.
        AppDriver.idle(500);
        tapAirport(activity, "KHSV");
        assertTrue(activity.currentFragment instanceof MergedDetailFragment);
        assertEquals("no GPS, no Direct To, no Find", View.GONE, activity.findViewById(R.id.findairport).getVisibility());
        assertEquals("an unknown token is dropped", "Asphalt, Good", DetailFragment.parseCondition("ASPH-X-G"));

        // The airport, its runways, frequencies and notes, remarks (A81 gets its subject) and charts.
        String details = texts(activity.findViewById(R.id.tablayout));
        assertTrue(details, details.contains("\nKHSV\nHuntsville Intl/Carl T Jones Fld\nHuntsville, AL\n"));
        assertTrue(details, details.contains("\n630\u00a0ft\n100LL, Jet-A\n127.6\nASOS 119.275 (256-772-0395)\n"));
        assertTrue(details, details.contains("\nATIS\n121.25\nCLEARANCE\n120.35\nGROUND\n121.9\nTOWER\n127.6\n"));
        assertTrue(details, details.contains("APCH/DEP SVC PRVDD BY HUNTSVILLE APCH ON FREQS 118.05 AND 125.6\n18L\n12600×150ft\n"
                + "183°, ASPH-G\nFind\n18R\n"));
        assertTrue(details, details.contains("\nBIRDS ON AND INVOF ARPT.\nRWY 18L/36R GROOVED FULL LENGTH.\nLIGHTING: CONTINUOUS\n"));
        assertTrue(details, details.contains("\nDownload All\nAirport/Facility Directory\n\nDownload\nAIRPORT DIAGRAM\n"));
        assertTrue(details, details.indexOf("TAKEOFF MINIMUMS") < details.indexOf("ILS OR LOC RWY 18R"));

        // NOTAMs come from notams.cgi; their toggle shows once they are in.
        Button toggle = activity.findViewById(R.id.toggle_notams);
        // The NOTAM fetch runs in the background and can be slow, so this waits up to a minute;
        // until then the toggle stays hidden.
        assertTrue(AppDriver.until(() -> toggle.getVisibility() == View.VISIBLE, 60000));
        assertEquals(View.GONE, activity.findViewById(R.id.notams).getVisibility());
        toggle.performClick();
        assertEquals("Hide NOTAMs", toggle.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notams).getVisibility());
        ViewGroup notams = activity.findViewById(R.id.notams_detail);
        assertEquals(3, notams.getChildCount());
        assertTrue(texts(notams).startsWith("!HSV 05/012 HSV RWY 18L/36R CLSD"));

        TabHost tabs = activity.findViewById(R.id.tabhost);
        // Tab 1 must build its FBO view; tab 2's text starts with the airport's identifier and
        // name.
        tabs.setCurrentTab(1);
        AppDriver.idle(1000);
        assertNotNull(activity.findViewById(R.id.fbos_detail));
        tabs.setCurrentTab(2);
        AppDriver.idle(1000);
        assertTrue(texts(activity.findViewById(R.id.tablayout)).startsWith("KHSV\nHuntsville Intl/Carl T Jones Fld\n"));
    }
}
