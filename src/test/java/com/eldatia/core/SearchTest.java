/*
 * Drives the app's search the way the system search UI would, which Robolectric lacks: it queries
 * the suggestion provider through the content resolver, then hands the chosen row's intent or an
 * ACTION_SEARCH intent to the running activity through onNewIntent, and checks where the map is
 * centred. The helpers build on each other: suggestions builds the provider query, deliver passes
 * an intent and lets the app settle and draw, and search does the two in that order. One test
 * follows a single suggestion row through to its airport; the other covers a fix, typed
 * coordinates, a choice among several matches and a miss.
 */
package com.eldatia.core;

import static com.eldatia.core.MovingMapTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 10: the search provider's suggestions and the search itself centre the map on an airport,
 * a fix or coordinates. The host's part (the system search UI, which Robolectric lacks) is to query
 * the provider as the user types and to hand the chosen suggestion or the query to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    private static Cursor suggestions(PlayEldaTiaActivity a, String typed) {
        // The path is the search framework's suggest form: the provider authority,
        // SUGGEST_URI_PATH_QUERY, then the typed text, encoded so spaces and commas survive, and a
        // limit of 50 rows. The caller closes the cursor.
        return a.getContentResolver().query(Uri.parse("content://com.eldatia.core.search/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(typed) + "?limit=50"), null, null, null, null);
    }

    /** Delivers an intent to the running (single-top) activity, as Android does. */
    private static void deliver(PlayEldaTiaActivity a, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, intent);
        // Lets the work posted by onNewIntent run before anything is checked.
        AppDriver.idle(300);
        // Draws a frame of the map so that its centre reflects the delivered intent.
        frame(a);
    }

    /** Typing (which asks for suggestions) and submitting. */
    private static void search(PlayEldaTiaActivity a, String query) {
        // The cursor is opened only to ask for suggestions as typing does; its rows are not read.
        suggestions(a, query).close();
        deliver(a, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    private static void assertCentre(ImageViewer iv, double lat, double lon) {
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(lat, iv.getCenterLocation().lat, 1e-4);
        assertEquals(lon, iv.getCenterLocation().lon, 1e-4);
    }

    @Test
    public void aSuggestionForWhatIsTypedCentresTheMapOnItsAirport() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        Cursor c = suggestions(activity, "madison");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("KMDQ", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("KMDQ - MADISON COUNTY EXECUTIVE/TOM SHARP JR FLD",
                c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The icon column holds a drawable resource id, so it is compared as an int.
        assertEquals(R.drawable.airport_010, c.getInt(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
        // The intent the search UI builds from the chosen row.
        deliver(activity, new Intent(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
                Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))));
        c.close();
        assertCentre(iv, 34.8614, -86.5575);
        // A map centred by search no longer follows the GPS position.
        assertFalse(iv.getFollow());
    }

    @Test
    public void aSearchCentresOnItsOnlyMatchOrOffersAChoice() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        // A search with a single match centres on it without asking.
        search(activity, "ROCKT");
        assertCentre(iv, 34.66, -86.86);
        // The info box of a fix carries the fix's own identifier.
        assertEquals("a fix shows as a point", "ROCKT", iv.infoBox.getIcao());

        // Typed coordinates are read as latitude, then longitude.
        search(activity, "34.5, -86.3");
        assertCentre(iv, 34.5, -86.3);

        search(activity, "hunts");
        // Several matches open a "Select Item" list instead of moving the map; the wait allows up
        // to 5 s.
        AlertDialog choice = AppDriver.waitForDialog("Select Item", 5000);
        assertNotNull("four airports match", choice);
        ListView items = choice.getListView();
        assertEquals(4, items.getCount());
        // The row is found by its "KHUA - " prefix rather than by position.
        int khua = -1;
        for (int i = 0; i < items.getCount(); i++)
            if (((String) items.getItemAtPosition(i)).startsWith("KHUA - "))
                khua = i;
        items.performItemClick(items.getChildAt(khua), khua, khua);
        AppDriver.idle(300);
        assertCentre(iv, 34.6787, -86.6848);

        search(activity, "NOWHERE");
        // A miss shows a toast and leaves the centre where the previous choice put it.
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        assertCentre(iv, 34.6787, -86.6848);
    }
}
