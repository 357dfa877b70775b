/*
 * Runs the saved flight plan menus against StubServer, whose uploads/flightplans.tsv holds one
 * tab-separated row per plan: name, route, a time and a deleted flag. A row written there first
 * stands for another device of the same user. The test then types a route, saves it under a unique
 * name and waits for the app's sync to write that row. After that it loads the other plan, deletes
 * its own plan and shares the loaded one. listed() reads the items of the latest dialog, and
 * waitForRow() polls the store while the app's background work runs.
 */
package com.eldatia.core;

import static com.eldatia.core.FlightPlanUi.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: named plans saved, synced with the data server, loaded, deleted, and a plan shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedPlansTest {

    @Test
    public void plansAreSavedSyncedLoadedDeletedAndShared() throws Exception {
        StubServer.ensureStarted();
        File store = new File(StubServer.dataDir(), "uploads/flightplans.tsv");
        // Both names end in the current time in milliseconds, so rows left in the appended store
        // by earlier runs cannot match.
        String mine = "Saved " + System.currentTimeMillis(), other = "Other device " + System.currentTimeMillis();
        // A plan another device of the same user has stored on the server.
        store.getParentFile().mkdirs();
        // Opened in append mode so existing rows stay; the fourth field, 0, marks the plan as not
        // deleted.
        try (FileWriter w = new FileWriter(store, true)) {
            w.write(other + "\tKMDQ;3M5;KHSV\t2024-05-15 12:00:00\t0\n");
        }

        PlayEldaTiaActivity a = FlightPlanUi.toMap();
        FlightPlanUi.openTab(a);
        FlightPlanUi.type(a, -1, "KHSV DCU V115 MSL KMSL");

        FlightPlanUi.planMenu(a, "Save Flight Plan");
        AlertDialog nameDialog = AppDriver.waitForDialog("Flight Plan Name", 1000);
        TextView name = nameDialog.findViewById(android.R.id.edit);
        // The default name is built from the route: departure to arrival, with the middle legs in
        // parentheses, and the airway V115 joined to its exit fix as V115.MSL.
        assertEquals("KHSV to KMSL (DCU;V115.MSL)", name.getText().toString());
        name.setText(mine);
        AppDriver.click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved Plan " + mine, ShadowToast.getTextOfLatestToast());
        String[] row = waitForRow(store, mine, "0");
        // The stored route is semicolon-separated, with the airway and its exit fix joined by a
        // dot, as in the default name.
        assertEquals("KHSV;DCU;V115.MSL;KMSL", row[1]);

        // The merge brought the other device's plan: load it.
        FlightPlanUi.planMenu(a, "Load Flight Plan");
        List<String> listed = listed();
        assertTrue(listed.toString(), listed.contains(mine) && listed.contains(other));
        FlightPlanUi.pick(other);
        // Loading replaces the map's plan; 2.5 s of advanced time lets it finish before the
        // waypoint names are read.
        AppDriver.idleAdvancing(2500);
        assertEquals(Arrays.asList("KMDQ", "3M5", "KHSV"), names(a));

        // Delete the saved plan: it leaves the list, and the server learns of it.
        FlightPlanUi.planMenu(a, "Delete Stored Plan");
        FlightPlanUi.pick(mine);
        AlertDialog confirm = AppDriver.waitForDialog("Confirm Flight Plan Delete", 1000);
        assertEquals("Do you want to delete flight plan " + mine + "?", AppDriver.message(confirm));
        AppDriver.click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Deleted Plan " + mine, ShadowToast.getTextOfLatestToast());
        // Deleting on the device must reach the server as a row for the same name with the deleted
        // flag set to 1.
        waitForRow(store, mine, "1");
        FlightPlanUi.planMenu(a, "Load Flight Plan");
        // The load dialog opened for this check is dismissed before sharing.
        assertTrue(!listed().contains(mine));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        // Share: a text with the plain route and the link that imports it.
        FlightPlanUi.planMenu(a, "Share Flight Plan");
        // The shared plan is the one loaded last, the other device's KMDQ, 3M5, KHSV.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("EldaTia Flight Plan From KMDQ To KHSV", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\n\nKMDQ 3M5 KHSV\n\n")
                && text.endsWith("https://www.eldatia.com/flightplan?route=KMDQ;3M5;KHSV"));
    }

    private static List<String> listed() {
        // Items are read through the adapter rather than from child views, so rows that are not
        // laid out are counted too.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    /** Waits until the server's store holds the named plan with the given deleted flag. */
    private static String[] waitForRow(File store, String name, String deleted) throws Exception {
        // Polls for up to 15 s, advancing 250 ms and rereading the whole file on each pass, since
        // the sync runs in the background.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; AppDriver.idleAdvancing(250)) {
            for (String line : Files.readAllLines(store.toPath())) {
                String[] f = line.split("\t");
                // The length check keeps rows with fewer than four fields from reaching f[3].
                if (f[0].equals(name) && f.length > 3 && f[3].equals(deleted))
                    return f;
            }
        }
        // The failure message lists the store's lines, to show which row was missing.
        throw new AssertionError("no row " + name + " deleted=" + deleted + " in " + Files.readAllLines(store.toPath()));
    }
}
