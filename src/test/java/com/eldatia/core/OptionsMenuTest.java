package com.eldatia.core;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The main screen's options menu, drawer and Back on a large landscape screen, where the map and
 * a fragment pane share the split screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public class OptionsMenuTest {

    /** Chooses a menu item the user sees, as the framework hands it to the activity. */
    private static void select(PlayEldaTiaActivity activity, int id) {
        MenuItem item = activity.optionsMenu.findItem(id);
        assertTrue(item.getTitle() + " is offered", item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppDriver.idle(300);
    }

    private static AlertDialog confirmQuit() {
        AppDriver.idle(100);
        AlertDialog d = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to quit EldaTia?", AppDriver.message(d));
        return d;
    }

    /** Lets the drawer slide: its animation steps when the screen is drawn, frame by frame. */
    private static void slide(PlayEldaTiaActivity activity) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1024, 768,
                android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            AppDriver.idleAdvancing(20);
        }
    }

    private static boolean shown(PlayEldaTiaActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void slidingThePanesBackAndQuit() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        AppDriver.idle(500);
        Menu menu = activity.optionsMenu;
        assertFalse("nothing to slide to without a fragment", menu.findItem(13).isVisible() || menu.findItem(14).isVisible());

        select(activity, 15); // Nearest Airports opens in the right pane: split screen
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_right) instanceof RunwayScoutFragment);
        assertTrue(shown(activity, R.id.map_fragment) && shown(activity, R.id.main_right));
        select(activity, 14); // slide right: the map alone
        assertFalse(shown(activity, R.id.main_right));
        activity.onBackPressed(); // Back opens the split again
        assertTrue(shown(activity, R.id.map_fragment) && shown(activity, R.id.main_right));
        select(activity, 13); // slide left: the fragment alone
        assertFalse(shown(activity, R.id.map_fragment));
        assertFalse(menu.findItem(13).isVisible());
        select(activity, 14); // slide right from there: split again
        assertTrue(shown(activity, R.id.map_fragment) && shown(activity, R.id.main_right));
        activity.onBackPressed(); // Back pops the fragment
        AppDriver.idle(300);
        assertFalse(shown(activity, R.id.main_right));

        activity.onBackPressed(); // Back on the bare map asks to quit
        AppDriver.click(confirmQuit(), AlertDialog.BUTTON_NEGATIVE);
        AppDriver.idleAdvancing(600);
        assertFalse(activity.isFinishing());
        select(activity, 7); // Quit
        AppDriver.click(confirmQuit(), AlertDialog.BUTTON_POSITIVE);
        AppDriver.idleAdvancing(600);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutTutorialZuluClockAndDrawer() throws Exception {
        // A subscription a former login stored; the refused login at this start clears it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("subscriptiontype", "Annual").putString("subscriptionexpiration", "2020-01-31").commit();
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        AppDriver.idleAdvancing(500);

        select(activity, 24); // About
        AlertDialog about = AppDriver.waitForDialog("EldaTia Play 2.8.8 (2880)", 2000);
        assertNotNull(AppDriver.describe(activity), about);
        String text = AppDriver.message(about);
        assertTrue(text, text.contains("Subscription Type: unknown\nSubscription Expires: unknown"));
        assertNotNull(EldaTiaActivity.dataCycle); // read from the database in use
        assertTrue(text, text.endsWith("Data Cycle " + EldaTiaActivity.dataCycle + " Expires: " + EldaTiaActivity.expiredate));
        AppDriver.click(about, AlertDialog.BUTTON_NEGATIVE); // ChangeLog
        AlertDialog changeLog = AppDriver.waitForDialog("Change Log", 5000);
        assertNotNull(AppDriver.describe(activity), changeLog);
        AppDriver.click(changeLog, AlertDialog.BUTTON_POSITIVE);

        select(activity, 17); // Tutorial
        AlertDialog tutorial = AppDriver.waitForDialog("Tutorial, Page 1 of 22", 5000);
        assertNotNull(AppDriver.describe(activity), tutorial);
        AppDriver.click(tutorial, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Tutorial, Page 2 of 22", AppDriver.title(tutorial));
        AppDriver.click(tutorial, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tutorial.isShowing());

        MenuItem zulu = activity.optionsMenu.findItem(23);
        assertTrue("the Zulu clock shows on a wide screen", zulu.isVisible());
        assertTrue(((TextView) zulu.getActionView()).getText().toString().matches("\\d\\d:\\d\\dz"));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        slide(activity);
        assertTrue("the home icon opens the drawer", activity.drawerLayout.isDrawerOpen(activity.drawerLeftView));
        assertNull("the menu hides while the drawer is open", activity.optionsMenu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.drawerLeftView));
        assertNotNull(activity.optionsMenu);
    }
}
