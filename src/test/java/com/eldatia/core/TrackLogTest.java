/*
 * Checks the track log in two ways: through the running app, and on the Track class alone. The
 * first test feeds GPS fixes through AppDriver and opens the log dialog with the trackLog helper.
 * It then checks the time, distance and speed shown, uploads the track to the stub data server and
 * reads the stored file back, opens the online view and resets. The second test builds Track
 * objects directly to check which positions are kept, and the duration, distance and average speed
 * they give, with trimming by age and reset.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track log: time, distance and speed of the flown track, reset, upload and the online view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackLogTest {
    private PlayEldaTiaActivity activity;

    @Test
    public void trackLogShowsTheFlightUploadsAndResets() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        // Standing still is not recorded; then 6 NM flown north within about 5 s, at 86°06' W.
        AppDriver.gpsFix(activity, 34.60, -86.10, 900, 0, 0);
        AppDriver.gpsFix(activity, 34.60, -86.10, 900, 60, 0);
        AppDriver.idle(5300);
        // 0.10 degrees of latitude is 6 arcminutes, about 6 NM, flown in the 5.3 s of idling.
        AppDriver.gpsFix(activity, 34.70, -86.10, 900, 60, 0);

        AlertDialog log = trackLog();
        // Hours, to one decimal, round to 0.0 for a few seconds.
        assertEquals("0:05 (0.0h)", text(log, R.id.track_log_time));
        assertEquals("6 NM", text(log, R.id.track_log_distance));
        int kt = Integer.parseInt(text(log, R.id.track_log_speed).replace(" KT", ""));
        // 6 NM in 5 to 6 s gives 6 * 3600 / 6 = 3600 KT to 6 * 3600 / 5 = 4320 KT.
        assertTrue(kt + " KT", kt >= 6 * 3600 / 6 && kt <= 6 * 3600 / 5);

        // Upload: the data server keeps the track as text, one line a position.
        long since = System.currentTimeMillis() - 1000;
        AppDriver.click(log, AlertDialog.BUTTON_NEUTRAL);
        // Waits up to 10 s, idling 200 ms at a time, for a toast starting with "Upload";
        // String.valueOf turns a missing toast into "null".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Upload"); )
            AppDriver.idle(200);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload successful. View at:"));
        String uploaded = null;
        // Only gpslog- files modified since one second before the upload count; if several match,
        // the last one listed wins.
        for (File f : new File(StubServer.dataDir(), "uploads/tracks").listFiles())
            if (f.lastModified() >= since && f.getName().contains("gpslog-"))
                uploaded = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        String[] lines = uploaded.split("\r\n");
        assertEquals(2, lines.length);
        // Positions are written as degrees and decimal minutes: 34.60 is 34°36.0000'
        // ("3436.0000,N") and -86.10 is 086°06.0000' W.
        assertTrue(lines[0], lines[0].contains(",3436.0000,N,08606.0000,W,2,,"));
        // Two lines for the fixes at 34.60 and 34.70; the standing fix is not among them.
        assertTrue(lines[1], lines[1].contains(",3442.0000,N,08606.0000,W,2,,"));

        // Online opens the uploaded tracks in the browser.
        AppDriver.click(trackLog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button starts a view intent, read back from the activity's shadow.
        Intent online = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertTrue(online.getDataString(), online.getDataString().endsWith("/ss/skytracker"));

        // Reset empties the track; an empty track can be neither reset nor uploaded.
        AppDriver.click(trackLog(), AlertDialog.BUTTON_NEGATIVE);
        // The dialog is opened again after the reset, so it shows the emptied track.
        log = trackLog();
        assertEquals("0:00 (0.0h)", text(log, R.id.track_log_time));
        assertEquals("0 NM", text(log, R.id.track_log_distance));
        assertFalse(log.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        assertFalse(log.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void statisticsCountTheKeptPositionsOnly() {
        // As the app's track log: everything kept, a position at most every 5 s.
        Track track = new Track(300, -1, 5, false);
        assertEquals(0, track.getDuration());
        track.add(100000, 34.60, -86.77, 300);
        // A single position has no duration, and its average speed is 0.
        assertEquals(0, track.getAverageSpeed(), 0);
        track.add(103000, 34.65, -86.77, 300); // 3 s on: dropped
        track.add(105000, 34.70, -86.77, 300);
        track.add(165000, 34.70, -86.67, 300);
        // The duration runs from the first kept time, 100000, to the last, 165000: 65000 ms.
        assertEquals(65000, track.getDuration());
        float[] leg1 = new float[1], leg2 = new float[1];
        android.location.Location.distanceBetween(34.60, -86.77, 34.70, -86.77, leg1);
        android.location.Location.distanceBetween(34.70, -86.77, 34.70, -86.67, leg2);
        // The distance is the sum of the two kept legs; the dropped point at 103000 adds nothing.
        // The tolerance is 1 m.
        assertEquals(leg1[0] + leg2[0], track.getDistance(), 1);
        // The average speed is in metres per second: the distance over 65 s.
        assertEquals((leg1[0] + leg2[0]) / 65, track.getAverageSpeed(), 0.01);

        // A track that keeps 60 s drops what is older, with its distance.
        Track recent = new Track(60, 5, false);
        long now = System.currentTimeMillis();
        recent.add(now - 90000, 34.60, -86.77, 300);
        recent.add(now - 30000, 34.70, -86.77, 300);
        recent.add(now, 34.70, -86.67, 300);
        // The position 90 s old is beyond the 60 s kept, so trim drops it and reports true.
        assertTrue(recent.trim());
        assertEquals(30000, recent.getDuration());
        // The leg from the dropped position goes with it, leaving only the second leg.
        assertEquals(leg2[0], recent.getDistance(), 1);

        track.reset();
        assertTrue(track.isEmpty());
        assertEquals(0, track.getDistance(), 0);
    }

    private AlertDialog trackLog() {
        // Menu item 21 opens the log dialog; the idle lets it show before it is fetched as the
        // latest dialog.
        shadowOf(activity).clickMenuItem(21);
        AppDriver.idle(200);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes a wrong or missing dialog fail here rather than later.
        assertEquals("Track Log", AppDriver.title(d));
        return d;
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
