package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.eldatia.play.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: Runway Scout, the nearest airports with their filters, as its own activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearestTest {

    /** The first row's texts joined by '|', and the idents of all rows shown. */
    private static String firstRow(ListView list) {
        return AirportDetailsTest.texts(list.getChildAt(0)).replace('\n', '|');
    }

    private static String idents(ListView list) {
        AppDriver.idle(200);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            sb.append(i > 0 ? " " : "").append(AirportDetailsTest.texts(list.getChildAt(i)).split("\n")[0]);
        return sb.toString();
    }

    @Test
    public void nearestAirportsFollowTheFixAndTheFilters() throws Exception {
        AppDriver.behindLogin();
        RunwayScoutActivity activity = Robolectric.buildActivity(RunwayScoutActivity.class).setup().get();
        AppDriver.connectNetwork();
        ListView list = activity.findViewById(R.id.rs_list);

        // Without a position: public airports with runways by identifier, no distances.
        assertEquals(5, list.getCount());
        assertEquals("3M5 KDCU KHSV KMDQ", idents(list));
        assertEquals("3M5|3M5|122.9|Moontown|Huntsville, AL|3300×120 02/20 |---|---° |---nm|", firstRow(list));
        assertTrue("light text on the black window", AppDriver.lightText(list.getChildAt(0).findViewById(R.id.airportdesc)));
        assertFalse(activity.findViewById(R.id.location).isEnabled());

        // With a fix near Decatur: distances and bearings, then the nearest first.
        AppDriver.gpsFix(activity, 34.66, -86.93, 300, 50, 90);
        AppDriver.gpsFix(activity, 34.66, -86.93, 300, 50, 90);
        assertTrue(AppDriver.until(() -> idents(list).equals("KDCU KHSV KMDQ 3M5"), 10000));
        assertEquals("KDCU|KDCU|123.0|Pryor Fld|Decatur, AL|6107×150 18/36 |---|244° |0.8nm|", firstRow(list));
        assertTrue(activity.findViewById(R.id.location).isEnabled());

        // Filters: private airports join, then only those with a beacon stay.
        activity.findViewById(R.id.publiconly).performClick();
        assertEquals(6, list.getCount());
        assertEquals("KDCU KHSV KHUA KMDQ", idents(list));
        activity.findViewById(R.id.beaconsonly).performClick();
        assertEquals(4, list.getCount());
        assertEquals("KDCU KHSV KMDQ KMSL", idents(list));

        // A search by name, then the airport's details: the online page in this activity.
        ((EditText) activity.findViewById(R.id.searchairport)).setText("madison");
        activity.findViewById(R.id.search).performClick();
        assertEquals("KMDQ", idents(list));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppDriver.idle(500);
        assertTrue(activity.currentFragment instanceof MergedDetailFragment);
        View page = ((ViewGroup) activity.findViewById(R.id.tablayout)).getChildAt(0);
        while (!(page instanceof WebView))
            page = ((ViewGroup) page).getChildAt(0);
        WebView web = (WebView) page;
        assertTrue(AppDriver.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000));
        assertEquals("http://www.airnav.com/airport/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("KMDQ"));
    }
}
