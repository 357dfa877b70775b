/*
 * Drives the logbook dialog as a user would and checks both what its rows show and what the
 * flights table holds. Each test first reaches the map through toMap, which sets the activity
 * every helper uses. Flights are stored with EditFlight.addFlight after points go onto the
 * activity's track, and the logbook is then opened from the options menu. Its ListView is found by
 * walking the dialog's view tree, rows are built from the adapter and clicked, and follow-up
 * dialogs are picked from Robolectric's list of shown dialogs.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the logbook lists, edits and deletes flights and shows a flight's track on the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogbookTest {
    private PlayEldaTiaActivity activity;

    /**
     * The order matters: the login is bypassed before launch, and the disclosures and permissions
     * come before the first tutorial page, which its neutral button closes.
     */
    private void toMap() throws Exception {
        AppDriver.behindLogin();
        activity = AppDriver.launch();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        AppDriver.click(AppDriver.waitForDialog("Tutorial, Page 1 of 22", 10000), AlertDialog.BUTTON_NEUTRAL);
        AppDriver.idle(1000);
    }

    /** A flight as the flight timer stores it on stop: KHSV to KMDQ, with the current track. */
    private void storeFlight(long durationS) {
        // Points ten minutes ago, five minutes ago and now; the first and last lie on the
        // departure and arrival coordinates.
        long now = System.currentTimeMillis();
        activity.track.add(now - 600000, 34.6372, -86.7751, 300);
        activity.track.add(now - 300000, 34.75, -86.66, 900);
        activity.track.add(now, 34.8614, -86.5575, 300);
        // The departure time is durationS seconds before now, so 5400 puts it 90 minutes back.
        EditFlight.addFlight(activity, "n123ab", "KHSV", 34.6372, -86.7751, "KMDQ", 34.8614, -86.5575,
                now - durationS * 1000, durationS, "DCT", false);
        // Emptied so the next stored flight does not carry these points, and so a non-empty track
        // later shows that a flight's track was loaded.
        activity.track.reset();
    }

    private Logbook openLogbook() {
        // Menu item 19 opens the logbook; the first showing Logbook among the shown dialogs is
        // returned.
        shadowOf(activity).clickMenuItem(19);
        AppDriver.idle(300);
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof Logbook && d.isShowing())
                return (Logbook) d;
        throw new AssertionError("no logbook");
    }

    private static ListView listOf(Dialog d) {
        return find(d.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Depth-first, checking the view itself before its children; returns the first match, or null
     * if there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the last showing match, the one shown most recently; null when none is showing.
     */
    private Dialog latest(Class<?> type) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing())
                found = d;
        return found;
    }

    private int flightCount() {
        // All-null arguments select every row, so the count is the number of stored flights.
        Cursor c = activity.db.cquery("flights", null, null, null, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void listEditDeleteAndShowTrack() throws Exception {
        // Committed before launch so the activity starts with this setting; the night-departure
        // check below relies on it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("daynightmode", "1").commit();
        toMap();
        storeFlight(5400);
        // This one-hour flight departed 30 minutes after the 90-minute one, so it is row 0 and the
        // longer flight is row 1.
        storeFlight(3600);

        Logbook logbook = openLogbook();
        ListView list = listOf(logbook);
        assertEquals(2, list.getAdapter().getCount());
        // No convert view is passed, so each call builds a fresh row from the adapter's current
        // data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("KHSV", text(row, R.id.airport_departure));
        assertEquals("KMDQ", text(row, R.id.airport_arrival));
        // the row shows the departure's date, an hour ago
        assertEquals(EditFlight.dbtf_date.format(new java.util.Date(System.currentTimeMillis() - 3600000)), text(row, R.id.flight_date));
        // the 90 minute flight departed first, so it comes second
        assertEquals("1.5", text(list.getAdapter().getView(1, null, list), R.id.flight_duration));

        // Edit: tap the row, enter tach readings and a comment, save.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        AppDriver.idle(300);
        EditFlight edit = (EditFlight) latest(EditFlight.class);
        assertNotNull(edit);
        // The aircraft id stored as n123ab shows upper-cased.
        assertEquals("N123AB", text(edit.getWindow().getDecorView(), R.id.editflight_acident));
        assertTrue("night departure shows", AppDriver.textShows(((Spinner) edit.findViewById(R.id.editflight_depicao)).getSelectedView()));
        ((TextView) edit.findViewById(R.id.editflight_tachstart)).setText("1232.0");
        ((TextView) edit.findViewById(R.id.editflight_tachend)).setText("1234.5");
        ((TextView) edit.findViewById(R.id.editflight_comments)).setText("pattern work");
        // 1234.5 - 1232.0 = 2.5, shown padded to four integer digits.
        assertEquals("0002.5", text(edit.getWindow().getDecorView(), R.id.editflight_tachtotal));
        AppDriver.click(edit, AlertDialog.BUTTON_POSITIVE);
        // Only the edited flight has a comment, so the filter finds exactly that row.
        Cursor c = activity.db.cquery("flights", new String[] {"tach_end", "comments"}, "comments is not null",
                null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1234.5, c.getDouble(0), 0.001);
        assertEquals("pattern work", c.getString(1));
        c.close();

        // Delete through the row's menu, confirmed.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.flight_menu).performClick();
        AppDriver.idle(300);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The delete entry is picked by its label, which names the route, rather than by its
        // position.
        int delete = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).startsWith("Delete flight from KHSV to KMDQ"))
                delete = i;
        items.performItemClick(null, delete, delete);
        AppDriver.idle(300);
        // Nothing is deleted until the confirmation is accepted.
        AppDriver.click(AppDriver.waitForDialog("Confirm Flight Delete", 2000), AlertDialog.BUTTON_POSITIVE);
        // Both the table and the list drop to the remaining 90-minute flight.
        assertEquals(1, flightCount());
        assertEquals(1, list.getAdapter().getCount());

        // Long press shows the flight: its track and its route on the map.
        row = list.getAdapter().getView(0, null, list);
        // Calls the listener directly; the long press closes the logbook, loads the flight's
        // points into the emptied track and plans departure to arrival.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        AppDriver.idle(500);
        assertFalse(logbook.isShowing());
        assertFalse(activity.track.isEmpty());
        assertEquals("KHSV;KMDQ", activity.fp.getPlannedRoute(true));
    }

    @Test
    public void aPlaceWithoutCodeAndSharingWhileTimed() throws Exception {
        toMap();
        // Locale.setDefault is JVM-wide, so later code in the same process also formats with the
        // comma.
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // a comma as decimal separator
        long now = System.currentTimeMillis();
        // A null departure code; only coordinates describe the start.
        EditFlight.addFlight(activity, "n123ab", null, 34.6372, -86.7751, "KMDQ", 34.8614, -86.5575, now - 3600000, 3600, "DCT", false);

        // Shown, the departure without a code is its point on the map.
        Logbook logbook = openLogbook();
        ListView list = listOf(logbook);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("GPS", text(row, R.id.airport_departure));
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, list.getAdapter().getItemId(0));
        AppDriver.idle(500);
        // Two waypoints: the departure without a code still becomes a point of the route.
        assertEquals(2, activity.fp.getPlannedRoute(true).split(";").length);

        // Share while the flight timer runs: the flight opens for editing and nothing is shared.
        activity.flightTimer.start("KHSV", 34.6372, -86.7751);
        // Showing the flight closed the logbook, so it is opened again.
        list = listOf(openLogbook());
        list.getAdapter().getView(0, null, list).findViewById(R.id.flight_menu).performClick();
        AppDriver.idle(300);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (String.valueOf(items.getAdapter().getItem(i)).startsWith("Share flight"))
                items.performItemClick(null, i, i);
        // A longer wait, so a share that had started would have shown its toast by now.
        AppDriver.idle(1500);
        assertNotNull(latest(EditFlight.class));
        assertFalse(ShadowToast.showedToast("Preparing to share the joy of flight ..."));
    }

    @Test
    public void durationsShortFlightsAndNegativeTotals() throws Exception {
        toMap();
        // 299 seconds is one under the 300-second minimum, so the flight is refused with a toast
        // and the table stays empty.
        storeFlight(299);
        AppDriver.idle(200);
        assertTrue(ShadowToast.showedToast("Minimum flight duration is 300 seconds, flight not saved"));
        assertEquals(0, flightCount());
        // 5219 s is 1 h 26 min 59 s, or 1.4497 h, which shows as 1.4.
        storeFlight(5219); // 1.45 h shows as 1.4

        Logbook logbook = openLogbook();
        ListView list = listOf(logbook);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1.4", text(row, R.id.flight_duration));
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        AppDriver.idle(300);
        EditFlight edit = (EditFlight) latest(EditFlight.class);
        View v = edit.getWindow().getDecorView();
        assertEquals("1:26:59 (1.4h)", text(v, R.id.editflight_duration));
        ((TextView) v.findViewById(R.id.editflight_hobbsstart)).setText("100.0");
        ((TextView) v.findViewById(R.id.editflight_hobbsend)).setText("99.5");
        // An end below the start gives a negative total of -0.5, drawn in opaque red, and Save is
        // disabled.
        assertEquals(0xffff0000, ((TextView) v.findViewById(R.id.editflight_hobbstotal)).getCurrentTextColor());
        assertFalse(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) v.findViewById(R.id.editflight_hobbsend)).setText("101.2");
        // 101.2 - 100.0 = 1.2, a positive total, so Save is enabled again.
        assertEquals("0001.2", text(v, R.id.editflight_hobbstotal));
        assertTrue(edit.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
