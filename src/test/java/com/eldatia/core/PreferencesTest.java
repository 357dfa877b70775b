/*
 * Drives the app's settings screens under Robolectric and checks what they store, show and hand
 * back. EditPrefs is reached in two ways. One is the intent the map's Preferences menu item sends,
 * after which the test walks the headers one by one. The other is screen(), which builds the
 * intent PreferenceActivity uses to show a single fragment. select() and clickPreference() act on
 * the returned screen as a user would. The tests then read the default SharedPreferences, the
 * latest toast and the result intent the activity set, while BriefingPrefs is only started and
 * inspected.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** EditPrefs (its headers and screens, as the app starts them) and BriefingPrefs. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    /** EditPrefs showing one screen, started as the app starts it for that screen. */
    private static EditPrefs screen(String resource, String name, Intent base) {
        // The fragment loads its XML screen from pref-resource; pref-name is added only when
        // given, and the device test uses it to open one setting at once.
        Bundle args = new Bundle();
        args.putString("pref-resource", resource);
        if (name != null)
            args.putString("pref-name", name);
        // Copying base keeps its extras, so flags the caller adds can come back in the result
        // intent. The three extras are PreferenceActivity's keys for the fragment to show, its
        // arguments, and hiding the header list.
        Intent intent = new Intent(base).setClass(RuntimeEnvironment.getApplication(), EditPrefs.class)
                .putExtra(":android:show_fragment", EditPrefs.PrefsFragment.class.getName())
                .putExtra(":android:show_fragment_args", args).putExtra(":android:no_headers", true);
        // setup() runs the lifecycle through resume, so the fragment and its list exist by the
        // time the helper returns.
        return Robolectric.buildActivity(EditPrefs.class, intent).setup().get();
    }

    /** Picks an item of the screen's options menu that the screen offers. */
    private static void select(EditPrefs prefs, int id) {
        // The menu is built fresh on each call and filled by the activity itself, so only items
        // the current screen creates can be found.
        Menu menu = new RoboMenu(prefs);
        prefs.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        // Fails naming the item id instead of dispatching a null item when the screen does not
        // offer it.
        assertNotNull("item " + id + " offered", menu.findItem(id));
        prefs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // Gives any dialog, toast or started activity the item causes time to appear before the
        // caller checks it.
        AppDriver.idle(200);
    }

    /** Taps a setting in the screen's list, as the user does. */
    private static void clickPreference(EditPrefs prefs, String key) {
        // lastPreferenceFragment is the screen shown last, and its list view is where the tap is
        // delivered.
        PreferenceScreen screen = prefs.lastPreferenceFragment.getPreferenceScreen();
        ListView list = prefs.lastPreferenceFragment.getView().findViewById(android.R.id.list);
        // performItemClick needs an adapter position, not a key, so the row is found by comparing
        // each adapter item with the Preference object itself; headings and categories take
        // positions too.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                try {
                    shadowOf(list).performItemClick(i);
                } catch (NullPointerException noInsets) {
                    // The host: a text setting's dialog shows, then asks its unattached EditText
                    // for the keyboard's insets controller, which Robolectric does not have.
                }
                // Lets the setting's dialog or change listener run before the caller looks at the
                // result.
                AppDriver.idle(100);
                return;
            }
        // Reached only when no row of the current screen holds that key.
        throw new AssertionError(key + " not listed");
    }

    @Test
    public void everyHeaderOpensItsScreenAndUserWaypointsAreAddedAndExported() throws Exception {
        // Going through the map makes EditPrefs start with exactly the headers intent the app
        // sends.
        PlayEldaTiaActivity map = AppDriver.openMapPastTutorial();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, map.optionsMenu.findItem(6)); // Preferences
        Intent started = shadowOf(map).getNextStartedActivity();
        // Cleared so that later reads of the map's started activities see only the share intent
        // and nothing from here.
        shadowOf(map).clearNextStartedActivities();
        EditPrefs headers = Robolectric.buildActivity(EditPrefs.class, started).setup().get();
        ListView list = headers.getListView();
        // Expected pref-resource of each header in list order; the count check fails if a header
        // is added or removed.
        String[] screens = { "general", "map", "device", "states", "charts", "weatherimagery", "userwaypoints" };
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // A header click replaces the header list with that screen, so each header after the
            // first is reached by going back first.
            if (i > 0) {
                headers.onBackPressed(); // back to the headers
                AppDriver.idle(100);
            }
            shadowOf(list).performItemClick(i);
            AppDriver.idle(200);
            assertEquals(screens[i], headers.lastPreferenceFragment.getArguments().getString("pref-resource"));
            PreferenceScreen shown = headers.lastPreferenceFragment.getPreferenceScreen();
            assertTrue(screens[i] + " shows its settings", shown.getPreferenceCount() > 0);
        }
        // After the loop the activity is showing the last header, the user waypoints screen, so
        // the same instance is used as that screen.
        EditPrefs waypoints = headers;

        select(waypoints, 1212); // Add Waypoint
        // waitForDialog looks the dialog up by its title, waiting up to 2000 ms.
        AlertDialog add = AppDriver.waitForDialog("Add User Waypoint", 2000);
        // The first free USERnn name (the data server may have merged others in).
        String name = ((EditText) add.findViewById(R.id.wayname)).getText().toString();
        assertTrue(name, name.matches("USER\\d\\d") && !UserWayPoints.exists(name));
        // The dialog offers either separate latitude and longitude fields or one combined field,
        // depending on the coordinate format; both branches enter 34.75, -86.5.
        if (Coordinates.isFormatLatLon()) {
            ((EditText) add.findViewById(R.id.uwp_latitude)).setText(Coordinates.lat2str(34.75));
            ((EditText) add.findViewById(R.id.uwp_longitude)).setText(Coordinates.lon2str(-86.5));
        } else
            ((EditText) add.findViewById(R.id.uwp_coordinates)).setText(Coordinates.coords2str(34.75, -86.5));
        AppDriver.click(add, AlertDialog.BUTTON_POSITIVE);
        assertTrue(UserWayPoints.exists(name));

        // The toast is read right after the export item runs, before the share intent is taken
        // from the shadow.
        select(waypoints, 1211); // Export
        String exported = ShadowToast.getTextOfLatestToast();
        Intent share = shadowOf(waypoints).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.eldatia.play.files", uri.getAuthority()); // the Play build's FileProvider
        // Exactly one uwp_*.csv may be in the export directory, so the shared Uri can be matched
        // to it by file name.
        File[] csv = map.paths.exportdir.listFiles((d, n) -> n.startsWith("uwp_") && n.endsWith(".csv"));
        assertEquals(1, csv.length);
        assertTrue(uri.getPath().endsWith(csv[0].getName()));
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8);
        // The new waypoint's row is its name, a comma, and coords2str(34.75, -86.5) with every
        // space removed, ended by CRLF.
        assertTrue(text, text.contains(name + "," + Coordinates.coords2str(34.75, -86.5).replaceAll(" ", "") + "\r\n"));
        // The toast's count must equal the number of CRLF-separated lines, e.g. a three-line file
        // must be reported as 3 user waypoints exported.
        assertEquals(text.split("\r\n").length + " user waypoints exported.", exported);
    }

    @Test
    public void statesSelectAllNoneAndRegions() {
        // The starting intent carries checkChartsRevisions so the test can see the screen pass it
        // back in its result.
        Intent fromCheck = new Intent().putExtra("com.eldatia.value.checkChartsRevisions", true);
        EditPrefs states = screen("states", null, fromCheck);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(states);
        select(states, 1201); // Select All
        assertTrue(prefs.getBoolean("AK", false) && prefs.getBoolean("WA", false));
        select(states, 1202); // Deselect All
        assertFalse(prefs.getBoolean("AK", true) || prefs.getBoolean("WA", true));
        // Southeast is chosen right after Deselect All, so WA and TX must stay cleared while AL,
        // FL and KY are set.
        select(states, 1205); // Select Southeast
        assertTrue(prefs.getBoolean("AL", false) && prefs.getBoolean("FL", false) && prefs.getBoolean("KY", false));
        assertFalse(prefs.getBoolean("WA", true) || prefs.getBoolean("TX", true));
        // Checks that the checkbox on screen follows the stored value, not only SharedPreferences.
        assertTrue(((CheckBoxPreference) states.lastPreferenceFragment.findPreference("GA")).isChecked());

        // The result echoes the caller's checkChartsRevisions flag and adds checkPrefs.
        Intent result = shadowOf(states).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(states).getResultCode());
        assertTrue(result.getBooleanExtra("com.eldatia.value.checkChartsRevisions", false));
        assertTrue(result.getBooleanExtra("checkPrefs", false));
    }

    @Test
    public void deviceScreenStorageLocationRangeChecksAndToasts() {
        // pref-name sdcardLocation makes the device screen open that setting's dialog as soon as
        // it starts.
        EditPrefs device = screen("device", "sdcardLocation", new Intent().putExtra("com.eldatia.value.storageChangeRequested", true));
        AlertDialog storage = AppDriver.waitForDialog("Storage location", 2000);
        assertNotNull("pref-name opens the storage location at once", storage);
        // getMounts(false) gives the choices the dialog must list, one row for each.
        String[] mounts = EditPrefs.getMounts(false);
        assertEquals(mounts.length, storage.getListView().getCount());
        // Picking the first row must store that mount path and report success in a toast.
        shadowOf(storage.getListView()).performItemClick(0);
        AppDriver.idle(200);
        assertEquals("Storage location changed successfully", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device);
        assertEquals(mounts[0], prefs.getString("sdcardLocation", null));
        // The result carries storageChanged and also echoes the caller's storageChangeRequested
        // extra.
        assertTrue(shadowOf(device).getResultIntent().getBooleanExtra("com.eldatia.value.storageChanged", false));
        assertTrue(shadowOf(device).getResultIntent().getBooleanExtra("com.eldatia.value.storageChangeRequested", false));

        // Typing 5, below the allowed 10 to 99, must store 10 instead, show a toast saying so, and
        // rewrite the preference's own text to 10.
        clickPreference(device, "threshold_airborne");
        AlertDialog threshold = AppDriver.waitForDialog("Airborne speed threshold", 2000);
        ((EditText) threshold.findViewById(android.R.id.edit)).setText("5");
        AppDriver.click(threshold, AlertDialog.BUTTON_POSITIVE);
        assertEquals("10", prefs.getString("threshold_airborne", null));
        assertEquals("Threshold range is 10 - 99. Setting threshold to 10", ShadowToast.getTextOfLatestToast());
        assertEquals("the setting's own text follows", "10",
                ((android.preference.EditTextPreference) device.lastPreferenceFragment.findPreference("threshold_airborne")).getText());

        // Toggling the Bluetooth GPS checkbox must warn through a toast that a restart is needed.
        clickPreference(device, "useBTGPS");
        assertEquals("Changing Bluetooth GPS requires a restart of the application!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void briefingPrefsShowsTheBriefingSettings() {
        // Started with no extras, BriefingPrefs must list wxwidth and fpackemail and set RESULT_OK
        // with a result intent that holds no extras.
        PreferenceActivity briefing = Robolectric.buildActivity(BriefingPrefs.class).setup().get();
        assertNotNull(briefing.findPreference("wxwidth"));
        assertNotNull(briefing.findPreference("fpackemail"));
        assertEquals(Activity.RESULT_OK, shadowOf(briefing).getResultCode());
        assertNull(shadowOf(briefing).getResultIntent().getExtras());
    }
}
