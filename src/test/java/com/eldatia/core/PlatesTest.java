/*
 * Tests chart plates end to end. The first test replaces the airports database with a
 * georeferencing one, launches past the disclosures and the tutorial, and opens the airport list
 * with menu item 15. It taps KHSV and downloads every chart. It then drives the plate viewer
 * through own-ship drawing and the off-plate warning, zoom, scribbles stored in plate_scribbles,
 * the approach timer, night mode, printing and paging. The second test downloads the AL state pack
 * through TerminalProcedures on a worker thread, finds KHSV's plates inside it, then alters the
 * stored signature and expects the pack to be refused and deleted.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 21: plates downloaded from the airport details and viewed; the state packs they may come from. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatesTest {

    private static File runwayScoutDir() {
        // Both the copied database and the downloaded charts live under RunwayScout in the first
        // external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "RunwayScout");
    }

    /** The button of the row named name in the details' chart list. */
    private static Button chartButton(android.app.Activity activity, String name) {
        // Matches the procname text exactly, row by row. When no row matches, the AssertionError
        // names the missing chart.
        ViewGroup list = activity.findViewById(R.id.charts_detail);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.procname)).getText().toString()))
                return list.getChildAt(i).findViewById(R.id.viewchart);
        throw new AssertionError(name);
    }

    private static View open(PlayEldaTiaActivity activity, String chart) {
        // The button both downloads and opens the chart, so the wait for PlateFragment is allowed
        // up to 30 s. The 500 ms idle lets the fragment lay out before its view is returned.
        chartButton(activity, chart).performClick();
        assertTrue(AppDriver.until(() -> activity.currentFragment instanceof PlateFragment, 30000));
        AppDriver.idle(500);
        return activity.currentFragment.getView();
    }

    /** The viewer of page n (1 for a single page) among those the plate's pager keeps. */
    private static PlateViewer viewer(View plate, int n) {
        // The plate's root view holds the pager as its first child. Only pages that the pager
        // currently holds as children can be found.
        ViewGroup pager = (ViewGroup) ((ViewGroup) plate).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((PlateViewer) pager.getChildAt(i)).getPage() == n)
                return (PlateViewer) pager.getChildAt(i);
        throw new AssertionError("page " + n);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is dispatched straight to the view. An ACTION_DOWN is followed at once by an
        // ACTION_UP at the same point, which makes a tap. Other actions are sent alone.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        if (action == MotionEvent.ACTION_DOWN)
            touch(v, MotionEvent.ACTION_UP, x, y);
    }

    private static Bitmap draw(View v) {
        // The bitmap takes the view's current size. Callers use it both to read pixels and to
        // force a draw pass.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void chartsDownloadFromAirportDetailsAndShowInTheViewer() throws Exception {
        // Behind the login, with the airports database of a georeferencing subscription.
        AppDriver.behindLogin();
        // The copy happens before launch, so the app opens the georeferencing database in place of
        // any existing one.
        Files.copy(new File(StubServer.dataDir(), "airports-ssgeo.db").toPath(),
                new File(runwayScoutDir(), "airports.db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        PlayEldaTiaActivity activity = AppDriver.launch();
        AppDriver.connectNetwork();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        // The negative button dismisses the tutorial, leaving the map and menu usable.
        AppDriver.click(AppDriver.waitForDialog("Tutorial, Page 1 of 22", 10000), AlertDialog.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(15);
        AppDriver.idle(500);
        AirportDetailsTest.tapAirport(activity, "KHSV");

        View all = activity.findViewById(R.id.downloadall);
        all.performClick();
        // The download-all button disappears once every chart is fetched. The A/FD row then offers
        // View, and its page exists as afd/se_41.png.
        assertTrue(AppDriver.until(() -> all.getVisibility() == View.GONE, 60000));
        assertEquals("View", chartButton(activity, "Airport/Facility Directory").getText().toString());
        assertTrue(new File(runwayScoutDir(), "afd/se_41.png").isFile());

        View plate = open(activity, "ILS OR LOC RWY 18R");
        PlateViewer viewer = viewer(plate, 1);

        // Own ship on the georeferenced plate: drawn inside its area, a warning outside it.
        Bitmap without = draw(viewer), page;
        String document = ((PlateFragment) activity.currentFragment).plate.document;
        try (FileInputStream in = new FileInputStream(new File(runwayScoutDir(), document))) {
            page = BitmapFactory.decodeStream(in);
        }
        // The page's pixel size comes from decoding its file. GeoRef turns the latitude and
        // longitude into page pixels, and the viewer's image matrix then maps those to view
        // coordinates.
        float[] xy = GeoRef.lookup(activity, document, page.getWidth(), page.getHeight()).map(34.645, -86.789);
        viewer.getImageMatrix().mapPoints(xy);
        int x = (int) xy[0], y = (int) xy[1];
        AppDriver.gpsFix(activity, 34.645, -86.789, 300, 40, 0);
        // The fix lies inside the plate's area, so the pixel under it must change once own-ship is
        // drawn.
        assertTrue(AppDriver.until(() -> draw(viewer).getPixel(x, y) != without.getPixel(x, y), 10000));
        assertEquals(View.GONE, plate.findViewById(R.id.geowarning).getVisibility());
        AppDriver.gpsFix(activity, 34.70, -86.789, 300, 40, 0);
        // Calling draw inside the condition renders the viewer on each poll. Latitude 34.70 lies
        // off this plate, so the warning must appear.
        assertTrue(AppDriver.until(() -> draw(viewer) != null
                && plate.findViewById(R.id.geowarning).getVisibility() == View.VISIBLE, 10000));

        // The zoom-in button doubles the scale.
        float[] before = new float[9], after = new float[9];
        // Index 0 of the matrix values is the horizontal scale.
        viewer.getImageMatrix().getValues(before);
        // The tap falls 40 px right of centre and 30 px above the bottom, where the zoom-in button
        // lies in this layout.
        touch(viewer, MotionEvent.ACTION_DOWN, viewer.getWidth() / 2f + 40, viewer.getHeight() - 30);
        viewer.getImageMatrix().getValues(after);
        assertEquals(2 * before[0], after[0], 0.001);

        // Scribbles: pencils replace the top tools; a red stroke is kept for this plate and page.
        plate.findViewById(R.id.scribblemode).performClick();
        assertEquals(View.GONE, plate.findViewById(R.id.viewertoolstop).getVisibility());
        plate.findViewById(R.id.redscribbles).performClick();
        // The first step sends DOWN and, through touch, an UP; the five MOVE steps follow at 20 px
        // and 10 px intervals.
        for (int i = 0; i < 6; i++)
            touch(viewer, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50 + i * 20, 50 + i * 10);
        plate.findViewById(R.id.donescribbles).performClick();
        assertEquals(View.VISIBLE, plate.findViewById(R.id.viewertoolstop).getVisibility());
        try (Cursor c = activity.db.cquery("plate_scribbles", new String[] { "scribbles" }, "ident=? and title=? and page=?",
                new String[] { "KHSV", "ILS OR LOC RWY 18R", "1" }, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // -65536 is opaque red (0xFFFF0000) as a signed ARGB int. It shows that the stroke was
            // saved in the red pencil's colour.
            assertTrue(c.getString(0), c.getString(0).startsWith("0|-65536,"));
        }

        // The approach timer runs on a tap and restarts from zero on a long press.
        Button timer = plate.findViewById(R.id.approachtimer);
        timer.performClick();
        // Advancing the clock by 2.5 s must move the timer off 00:00.
        AppDriver.idleAdvancing(2500);
        assertNotEquals("00:00", timer.getText().toString());
        timer.performLongClick();
        AppDriver.idle(100);
        // The regex dot accepts the separator. Both 00:00 and 00:01 pass, since the restarted
        // timer may already have ticked.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00.0[01]"));

        activity.setNightMode(true);
        // Night mode is applied as a colour filter on the viewer and removed when day mode
        // returns.
        assertNotNull(viewer.getColorFilter());
        activity.setNightMode(false);
        assertNull(viewer.getColorFilter());

        // Print hands the page to a print application.
        ComponentName printer = new ComponentName("org.example.print", "org.example.print.Print");
        IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/png");
        // A fake activity answering the PRINT action for image/png is registered, so that the
        // print menu item finds an application to hand the page to.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(printer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(printer, filter);
        // Drains earlier started intents, so the next one read must come from menu item 18.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        shadowOf(activity).clickMenuItem(18);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.androidprinting.intent.action.PRINT", started.getAction());
        assertEquals("image/png", started.getType());

        // Back leaves the plate and returns to the details' chart list.
        activity.onBackPressed();
        AppDriver.idle(500);

        // Takeoff minimums have two pages: the right arrow turns to the second.
        View minimums = open(activity, "TAKEOFF MINIMUMS");
        TextView pages = minimums.findViewById(R.id.pageinfo);
        assertEquals("1 of 2", pages.getText().toString());
        PlateViewer first = viewer(minimums, 1);
        // The first page is drawn so that its size and matrix are set before the edge tap.
        draw(first);
        // The right arrow sits 20 px in from the right edge, at mid-height.
        touch(first, MotionEvent.ACTION_DOWN, first.getWidth() - 20, first.getHeight() / 2f);
        AppDriver.idle(500);
        assertEquals("2 of 2", pages.getText().toString());
    }

    @Test
    public void statePacksAreCheckedAgainstTheirSignatureAndPlatesAreFoundInThem() throws Exception {
        AppDriver.behindLogin();
        RunwayScoutActivity activity = Robolectric.buildActivity(RunwayScoutActivity.class).setup().get();
        // A session cookie is set for AuthFetcher before any download starts.
        AuthFetcher.setCookie("session=test");
        AppDriver.connectNetwork();
        TerminalProcedures procedures = new TerminalProcedures(activity);
        File pack = new File(runwayScoutDir(), "d-tpp/AL-iap.fpk");

        assertTrue(downloadStateZip(activity, procedures));
        assertTrue(pack.isFile());
        java.util.ArrayList<Plate> plates = procedures.platesByIdent(activity, "KHSV");
        assertEquals(4, plates.size());
        for (Plate p : plates) {
            assertEquals(pack, p.stateFpk);
            assertTrue(p.name, p.exists());
            // Multi-page plates are read at page 2, the others with -1. Each stream must decode to
            // a bitmap.
            assertNotNull(p.name, BitmapFactory.decodeStream(p.getInputStream(activity, p.maxPage > 1 ? 2 : -1)));
        }

        // A pack whose SHA1 differs from platesigs.sig is refused and removed (after its retries).
        assertTrue(pack.delete());
        // The app's databases are closed before the signature table is edited through a separate
        // connection.
        activity.db.closeDatabases();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(runwayScoutDir(), "airports.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Sets the AL iap signature to "0000", which cannot match the pack's SHA1, so the next
        // download must fail and leave no file.
        db.execSQL("update platesigs set sig = ? where state = ? and type = ?", new Object[] { "0000", "AL", "iap" });
        db.close();
        assertFalse(downloadStateZip(activity, procedures));
        assertFalse(pack.exists());
    }

    /** Downloads the AL pack off the main thread, as GraphicsDownloader does, and waits for it. */
    private static boolean downloadStateZip(BaseActivity activity, Plates plates) {
        SimpleProgressDialog dialog = new SimpleProgressDialog(activity, "Downloading");
        // result[0] holds the download's return value and result[1] is the done flag. If the
        // thread throws, the flag stays false and the 90 s wait fails.
        boolean[] result = new boolean[2];
        new Thread(() -> {
            result[0] = plates.downloadStateZip(dialog, "AL");
            result[1] = true;
        }).start();
        assertTrue("download finished", AppDriver.until(() -> result[1], 90000));
        return result[0];
    }
}
