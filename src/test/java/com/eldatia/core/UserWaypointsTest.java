package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** User waypoints: a shared CSV imported, then listed, edited, deleted, added, exported and merged with the data server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserWaypointsTest {
    private PlayEldaTiaActivity activity;

    // Names of this run only (3 letters + 3), as the shared data server keeps every run's.
    private final String run = String.format("%3s", Long.toString(System.currentTimeMillis() / 1000 % 46656, 36))
            .replace(' ', '0').toUpperCase();

    @After
    public void deleteFromServer() throws Exception {
        // The user's other device deletes this run's waypoints, so that they show nowhere else.
        StringBuilder gone = new StringBuilder();
        for (String role : new String[] { "SRV", "HOM", "LAK", "CMP", "NEW", "FAR", "DMS", "DMM" })
            gone.append(run).append(role).append(",34.5,-86.6,1,").append(utcNow()).append("\n");
        serverMerge(gone.toString());
    }

    @Test
    public void sharedCsvIsImportedEditedDeletedAddedExportedAndMergedWithTheServer() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        String home = run + "HOM", lake = run + "LAK", camp = run + "CMP", added = run + "NEW", other = run + "SRV";
        serverMerge(other + ",34.8,-86.5,0," + utcNow() + "\n"); // stored by the user's other device
        EditPrefs prefs = importCsv(home + ",34.5,-86.6\n" + lake.toLowerCase() + " , 34.70, -86.90\n");
        assertEquals("2 user waypoints imported.", ShadowToast.getTextOfLatestToast());
        assertTrue(titles(prefs).containsAll(Arrays.asList(home, lake)));
        // Changes are stamped to the second and the server keeps the newer, so edit in a later second, as a user would.
        AppDriver.idle(1100);

        AlertDialog edit = open(prefs, lake);
        assertEquals("Edit User Waypoint", AppDriver.title(edit));
        ((EditText) edit.findViewById(R.id.wayname)).setText(camp);
        AppDriver.click(edit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(titles(prefs).contains(camp) && UserWayPoints.exists(camp));
        assertFalse(UserWayPoints.exists(lake));

        AppDriver.click(open(prefs, home), AlertDialog.BUTTON_NEUTRAL);
        AppDriver.click(AppDriver.waitForDialog("Confirm Waypoint Delete", 3000), AlertDialog.BUTTON_POSITIVE);
        assertFalse(UserWayPoints.exists(home));

        shadowOf(prefs).clickMenuItem(1212);
        AlertDialog add = AppDriver.waitForDialog("Add User Waypoint", 3000);
        ((EditText) add.findViewById(R.id.wayname)).setText(added);
        ((EditText) add.findViewById(R.id.uwp_latitude)).setText("34°40.000'N");
        ((EditText) add.findViewById(R.id.uwp_longitude)).setText("086°40.000'W");
        AppDriver.click(add, AlertDialog.BUTTON_POSITIVE);
        assertTrue(UserWayPoints.exists(added));

        String csv = export(prefs);
        assertEquals(Intent.ACTION_SEND, shadowOf(prefs).getNextStartedActivity().getAction());
        assertTrue(csv, csv.contains(camp + ",34°42.000'N,086°54.000'W\r\n" + added + ",34°40.000'N,086°40.000'W\r\n"));

        // The merge: the other device's waypoint came in from the server; the changes went out.
        assertTrue(AppDriver.until(() -> UserWayPoints.exists(other)
                && serverMerge("").contains(home + ",34.5,-86.6,1,") && serverMerge("").contains(added + ","), 30000));
        String server = serverMerge("");
        assertTrue(server, server.matches("(?s).*" + added + ",34.66\\d*,-86.66\\d*,0,.*"));
        assertTrue(server, server.contains(camp + ",34.7,-86.9,0,") && server.contains(lake + ",34.7,-86.9,1,"));
    }

    @Test
    public void importReadsNamesAndCoordinatesAndTheExportWritesThemBack() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        EditPrefs prefs = importCsv(" " + run.toLowerCase() + " far away , 34.5 , -86.5\n" // no spaces, upper case, 6 letters
                + run + "DMS,34°30'00.0\"N,086°36'00.0\"W\n" // degrees, minutes and seconds
                + run + "DMM,N34 45.0,W86 45.0\n" // degrees and minutes, hemisphere first
                + run + "BAD,north,west\n" + run + "ONE\n\n"); // no coordinates; an empty line
        assertEquals("3 user waypoints imported.", ShadowToast.getTextOfLatestToast());
        assertTrue(titles(prefs).containsAll(Arrays.asList(run + "FAR", run + "DMS", run + "DMM")));
        // Written back in name order as name,coordinates lines.
        String csv = export(prefs);
        assertTrue(csv, csv.contains(run + "DMM,34°45.000'N,086°45.000'W\r\n" + run + "DMS,34°30.000'N,086°36.000'W\r\n"
                + run + "FAR,34°30.000'N,086°30.000'W\r\n"));
    }

    /** The CSV shared through the app's file provider, opened with the app and imported; returns the list then shown. */
    private EditPrefs importCsv(String content) throws Exception {
        File file = new File(activity.paths.exportdir, "j4points.csv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        forgetFileProviderPaths();
        Uri uri = FileProvider.getUriForFile(activity, BaseActivity.FILE_PROVIDER_AUTHORITY, file);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv"));
        AppDriver.click(AppDriver.waitForDialog("Import Content", 5000), AlertDialog.BUTTON_POSITIVE);
        Intent[] started = new Intent[1];
        assertTrue(AppDriver.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        return Robolectric.buildActivity(EditPrefs.class, started[0]).setup().get();
    }

    /** The Export menu item; returns the CSV it wrote. */
    private String export(EditPrefs prefs) throws Exception {
        forgetFileProviderPaths();
        shadowOf(prefs).clickMenuItem(1211);
        AppDriver.idle(300);
        File[] files = activity.paths.exportdir.listFiles((d, n) -> n.startsWith("uwp_"));
        Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }

    /** FileProvider keeps the paths of the first app instance in the JVM; a device's new process starts without. */
    private static void forgetFileProviderPaths() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Taps the waypoint's row in the list and returns the dialog it opens. */
    private static AlertDialog open(EditPrefs prefs, String name) {
        ListView list = prefs.lastPreferenceFragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                AppDriver.idle(300);
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        throw new AssertionError(name + " not listed");
    }

    private static List<String> titles(EditPrefs prefs) {
        List<String> t = new ArrayList<>();
        PreferenceGroup g = (PreferenceGroup) prefs.lastPreferenceFragment.findPreference("pref_userwaypoints_screen");
        for (int i = 0; i < g.getPreferenceCount(); i++)
            t.add(String.valueOf(g.getPreference(i).getTitle()));
        return t;
    }

    private static String utcNow() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The user's other device merging name,lat,lon,deleted,time lines; returns all the server keeps, alike. */
    private static String serverMerge(String lines) {
        AppDriver.idle(200);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BaseActivity.getEldaTiaFullUrl("/ss/rs/mergeuserwp.php"))
                    .openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data;boundary=B");
            c.setRequestProperty("Cookie", AuthFetcher.getAuthCookie());
            c.getOutputStream().write(("--B\r\nContent-Disposition: form-data; name=\"userwp\"; filename=\"u.txt\"\r\n\r\n"
                    + lines + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
