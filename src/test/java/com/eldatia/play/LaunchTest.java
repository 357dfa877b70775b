/*
 * Runs the launcher activity through the startup checks that follow the disclosures, with a fresh
 * LocalResponder answering the app's version request in each test. Each test sets the version
 * reply, the stored database, settings or preferences before start(), then waits for the expected
 * dialogs by title, in the order the app shows them, and clicks through. The tests check for a
 * store or settings intent, a finishing activity or an updated preference. Anything the app reads
 * at startup must be written before start(), because the checks run as soon as the disclosures are
 * accepted.
 */
package com.eldatia.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.eldatia.core.LocalResponder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The startup checks after the disclosures, each refusal and branch once: the version check
 * against a test-only responder set as the data server, the schema check, the "Don't keep
 * activities" check and the change log on a new version. (The tutorial on the first run and the
 * way to the map: MapScreenTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Set up anew for each test, so one test's version reply never reaches the next.
     */
    private LocalResponder responder;

    @Before
    public void setUp() throws Exception {
        // Registered before any launch so that the app's first version request already reaches
        // this responder.
        responder = new LocalResponder().useAsDataServer();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, passed or failed, so the responder is always closed.
        responder.close();
    }

    /** Launch online, accept the disclosures and allow the permissions. */
    private PlayEldaTiaActivity start() {
        PlayEldaTiaActivity activity = AppDriver.launch();
        // Connected before the disclosures are accepted, because the checks under test begin once
        // they are.
        AppDriver.connectNetwork();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        return activity;
    }

    /** The sample airports database where the downloader puts it, its info row name set to value. */
    private static void database(String name, String value) throws Exception {
        // Must come first: it leaves the database at the path below, and OPEN_READWRITE without
        // CREATE_IF_NECESSARY fails on a missing file instead of creating one.
        AppDriver.behindLogin();
        File db = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "RunwayScout/airports.db");
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Bound arguments go in placeholder order, value then name; a name with no row changes
        // nothing and raises no error.
        sql.execSQL("UPDATE info SET value = ? WHERE name = ?", new Object[] { value, name });
        // Closed before launch so the app opens the edited file itself.
        sql.close();
    }

    /** Lets the app's delayed finish (posted by its startup thread after a toast) come due. */
    private static void finishes(PlayEldaTiaActivity activity) {
        // At most 20 rounds of 500 ms, so 10 s of looper time, stopping once isFinishing() is
        // true; callers assert afterwards, so a finish that never comes fails there.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++)
            AppDriver.idleAdvancing(500);
    }

    @Test
    public void newerVersionOffersUpdateAndNewerSchemaQuits() throws Exception {
        // The test expects 2881 to count as newer than the installed version and so to raise the
        // update prompt.
        responder.answer("/eldatia.ver", 200, "2881\n");
        // Schema 2.0 is expected to require a newer app and to raise the "Database Update" refusal
        // after the update prompt.
        database("schema", "2.0");
        PlayEldaTiaActivity activity = start();

        AlertDialog update = AppDriver.waitForDialog("New Version Available", 10000);
        // describe() is the failure message, so a missing dialog reports what the screen showed
        // instead.
        assertNotNull(AppDriver.describe(activity), update);
        assertEquals("Update", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        AppDriver.click(update, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.eldatia.play", store.getDataString());

        AlertDialog schema = AppDriver.waitForDialog("Database Update", 10000);
        assertTrue(AppDriver.message(schema).contains("needs a newer version of EldaTia"));
        // Negative declines, and the app is expected to quit through the delayed finish that
        // finishes() waits for.
        AppDriver.click(schema, AlertDialog.BUTTON_NEGATIVE);
        finishes(activity);
        assertTrue("an incompatible database quits", activity.isFinishing());
    }

    @Test
    public void unreadableVersionAndMissingDatabaseRefuse() throws Exception {
        // A non-numeric body, such as a login page, makes the version unreadable.
        responder.answer("/eldatia.ver", 200, "<html>WiFi login</html>");
        // No database is placed in this test, so the download prompt follows the failed check.
        PlayEldaTiaActivity activity = start();

        AlertDialog failed = AppDriver.waitForDialog("Version Check Failed", 10000);
        assertNotNull(AppDriver.describe(activity), failed);
        assertTrue(AppDriver.message(failed).contains("Unable to determine the latest application version"));

        AlertDialog download = AppDriver.waitForDialog("Database Download", 10000);
        assertNotNull(AppDriver.describe(activity), download);
        assertTrue(AppDriver.message(download).contains("must be downloaded before"));
        AppDriver.click(download, AlertDialog.BUTTON_NEGATIVE);
        finishes(activity);
        assertTrue("declining the download quits", activity.isFinishing());
    }

    @Test
    public void dontKeepActivitiesWarnsAndNewVersionShowsTheChangeLog() throws Exception {
        responder.answer("/eldatia.ver", 200, "2880\n");
        AppDriver.behindLogin();
        // A value of 1 here is the "Don't keep activities" developer option the app warns about.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        SharedPreferences changelog = RuntimeEnvironment.getApplication().getSharedPreferences("changelog", 0);
        // tutorialShown keeps the tutorial from covering these dialogs; commit() writes
        // synchronously, so the values are stored before launch.
        changelog.edit().putBoolean("tutorialShown", true).putInt("changelog.displayed", 2870).commit();
        PlayEldaTiaActivity activity = start();

        AlertDialog dontKeep = AppDriver.waitForDialog("Don't Keep Activities", 10000);
        assertNotNull(AppDriver.describe(activity), dontKeep);
        AppDriver.click(dontKeep, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        AlertDialog log = AppDriver.waitForDialog("Change Log", 10000);
        assertNotNull(AppDriver.describe(activity), log);
        AppDriver.click(log, AlertDialog.BUTTON_POSITIVE);
        assertTrue(!log.isShowing());
        // The displayed marker moves from 2870 to 2880 only after the log is accepted.
        assertEquals(2880, changelog.getInt("changelog.displayed", 0));
    }
}
