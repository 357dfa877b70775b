/*
 * Drives the opened map as a finger does, using the static helpers of MovingMapTest. bringLeft
 * drags a lat/lon near the left edge, tapAt turns that lat/lon into a window pixel and taps it,
 * and frame draws the screen so the map and its info box update before anything is read. The first
 * two tests follow a tap on an airport into its info box, the Morse toggle, and the details or
 * runway finder screens. The third taps away from any airport and then calls the ImageViewer
 * lookups directly against the sample data. Each test starts from its own activity from
 * AppDriver.openMapPastTutorial.
 */
package com.eldatia.core;

import static com.eldatia.core.MovingMapTest.bringLeft;
import static com.eldatia.core.MovingMapTest.frame;
import static com.eldatia.core.MovingMapTest.tapAt;
import static com.eldatia.core.MovingMapTest.tapView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 11: tapping the map shows the info box, the airport details, and the runway highlight and finder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTapTest {

    /**
     * Gives the view's text as a plain String, so assertEquals compares characters rather than
     * CharSequence objects. A view with that id that is not a TextView raises ClassCastException.
     */
    private static String text(PlayEldaTiaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAnAirportShowsItsInfoBoxAndTheInfoOpensItsDetails() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        // Moving the airport next to the left edge first keeps its info box on the small screen.
        // tapAt then works out the pixel again from the map's new position.
        bringLeft(activity, 34.6787, -86.6848);
        tapAt(activity, 34.6787, -86.6848);
        // Draws once more after the tap's own draw, as the display would, before the box's fields
        // are read.
        frame(activity);
        InfoBox box = iv.infoBox;
        assertTrue(box.isVisible());
        assertEquals("KHUA", box.getIcao());
        assertEquals("Redstone Aaf", box.getDescription());
        assertTrue("light text on the dark box", AppDriver.lightText(activity.findViewById(R.id.ib_description)));
        assertEquals("Huntsville, AL", box.getCityState());
        assertEquals("17/35 7300×150 ft", box.getRunwayInfo());
        assertEquals("125.65", box.getFrequency());
        assertEquals("685 ft", box.getElevation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.morse_code_available).getVisibility());
        // The METAR row fills later than the other fields, so the check is retried through
        // AppDriver.until with a 10000 ms limit instead of being asserted once.
        assertTrue("the METAR row of the sample weather",
                AppDriver.until(() -> box.getMetar().startsWith("KHUA ") && activity.findViewById(R.id.ib_metar_container).isShown(), 10000));

        // The ident toggles its Morse code, which also spells the ident.
        tapView(activity, activity.findViewById(R.id.ib_icao));
        // The label gives one letter of the ident per line, and the code gives that letter's dots
        // and dashes on the matching line. Non-breaking spaces are made plain before comparing.
        assertTrue(activity.findViewById(R.id.ib_morse_container).getVisibility() == View.VISIBLE);
        assertEquals("K\nH\nU\nA", text(activity, R.id.ib_morse_label));
        assertEquals("— • —\n• • • •\n• • —\n• —", text(activity, R.id.ib_morse_code).replace('\u00A0', ' '));
        // A second tap on the ident hides the Morse code again before the description is tapped.
        tapView(activity, activity.findViewById(R.id.ib_icao));

        tapView(activity, activity.findViewById(R.id.ib_description));
        assertTrue(AppDriver.until(() -> AppDriver.describe(activity).contains("DetailFragment"), 5000));
        // Only prints the screen description for whoever reads the test output; it asserts
        // nothing.
        System.out.println(AppDriver.describe(activity));
    }

    @Test
    public void theRunwayButtonHighlightsARunwayAndFindsIt() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        bringLeft(activity, 34.6372, -86.7751);
        tapAt(activity, 34.6372, -86.7751);
        frame(activity);
        assertEquals("KHSV", iv.infoBox.getIcao());
        tapView(activity, activity.findViewById(R.id.context_runway));
        AlertDialog dialog = AppDriver.waitForDialog("Select Runway to Highlight or Find", 5000);
        // The dialog's rows are found by searching its whole decor view for the first ListView.
        ListView rows = listIn(dialog.getWindow().getDecorView());
        assertEquals(4, rows.getAdapter().getCount());
        assertEquals("18L", ((TextView) rows.getChildAt(0).findViewById(R.id.runwayid)).getText().toString());
        // Clicking the body of a row highlights that runway and closes the dialog. The row's find
        // button, used below, opens the finder instead.
        rows.getChildAt(0).performClick();
        AppDriver.idle(200);
        assertFalse(dialog.isShowing());
        assertTrue(iv.isRunwayHighlighted());

        tapView(activity, activity.findViewById(R.id.context_runway));
        dialog = AppDriver.waitForDialog("Select Runway to Highlight or Find", 5000);
        // Row index 3 is the 36R end, the same order in which findRunways lists KHSV's ends
        // further down.
        listIn(dialog.getWindow().getDecorView()).getChildAt(3).findViewById(R.id.findrunway).performClick();
        assertTrue(AppDriver.until(() -> AppDriver.describe(activity).contains("FinderFragment"), 5000));
        assertEquals("36R", text(activity, R.id.finder_runway));
        assertEquals("the safety warning shows", View.VISIBLE, activity.findViewById(R.id.warningcontainer).getVisibility());
        activity.findViewById(R.id.hidewarning).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.warningcontainer).getVisibility());
        System.out.println(AppDriver.describe(activity));
    }

    @Test
    public void offAnAirportATapShowsThePointOrClosesTheBoxAndTheLookupsBehindTheTaps() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        bringLeft(activity, 34.55, -86.30);
        // This point has no airport near it. The box still shows, with an empty ident and the
        // point's coordinates.
        tapAt(activity, 34.55, -86.30);
        assertTrue(iv.infoBox.isVisible());
        assertEquals("", iv.infoBox.getIcao());
        // 34.55° N is 34°33' and 86.30° W is 086°18'. The pattern accepts any minutes from 30 to
        // 39 and from 10 to 19, because the tapped pixel maps back to the location only
        // approximately.
        assertTrue(iv.infoBox.getCoordinates(), iv.infoBox.getCoordinates().matches("34°3\\d\\.\\d+'N, 086°1\\d\\.\\d+'W"));
        // Tapping the same point again while the box shows closes it.
        tapAt(activity, 34.55, -86.30);
        assertFalse(iv.infoBox.isVisible());

        ArrayList<Integer> sorted = new ArrayList<>();
        // The radius is in metres (5000 is the 5 km of the message), 5 is the row limit, and
        // sorted is filled as a side effect. Column 0 of the returned Cursor holds the ident.
        Cursor c = iv.closestAirport(34.70, -86.70, 5000, 5, sorted);
        assertEquals("the one airport within 5 km", "KHUA", c.getString(0));
        assertEquals(1, sorted.size());
        c.close();
        // With nothing in range the result is null, not an empty Cursor, so callers must check for
        // null.
        assertNull("none within 20 km", iv.closestAirport(34.60, -86.30, 20000, 5, sorted));
        // The nearer airport comes first: KHUA is the only one within 5 km of this point.
        assertArrayEquals(new String[] { "KHUA", "KHSV" }, iv.closestAirportsIcao(34.70, -86.70, 2));

        // With false, only the runway ends are returned. With true, one more entry for the airport
        // itself is added, giving 5 instead of 4.
        ImageViewer.Runway[] ends = iv.findRunways("KHSV", false);
        assertEquals(4, ends.length);
        assertEquals("KHSV-18L", ends[0].ident);
        assertEquals("18L", ends[0].runwayname);
        assertEquals(12600, ends[0].len);
        assertEquals(183, ends[0].mag);
        assertEquals("RIGHT", ends[1].traffic);
        assertEquals("KHSV-36R", ends[3].ident);
        assertEquals("with the airport row", 5, iv.findRunways("KHSV", true).length);
        // An unknown ident yields null rather than an empty array.
        assertNull(iv.findRunways("KXYZ", false));
    }

    /**
     * Depth-first search in child order that returns the first ListView found, or null when the
     * tree holds none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }
}
