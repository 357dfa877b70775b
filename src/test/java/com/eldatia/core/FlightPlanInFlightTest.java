package com.eldatia.core;

import static com.eldatia.core.FlightPlanUi.names;
import static com.eldatia.core.FlightPlanUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 17 in flight: cross-track and distance of the active leg, sequencing, direct-to and leg activation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlightPlanInFlightTest {

    @Test
    public void inFlightTheActiveLegShowsCrossTrackAndSequences() throws Exception {
        PlayEldaTiaActivity a = FlightPlanUi.toMap();
        FlightPlanUi.openTab(a);
        FlightPlanUi.type(a, -1, "KDCU ROCKT KHSV");
        View status = a.findViewById(R.id.statusline);
        assertEquals(View.GONE, status.getVisibility());

        // About 1 NM left of the leg KDCU-ROCKT, flying east at 120 kt.
        fly(a, 34.675, -86.90, 84);
        assertEquals(View.VISIBLE, status.getVisibility());
        Location here = location(34.675, -86.90), dcu = location(34.6527, -86.9454), rockt = location(34.66, -86.86);
        double xtk = Math.asin(Math.sin(dcu.distanceTo(here) / 6371000.0)
                * Math.sin(Math.toRadians(dcu.bearingTo(here) - dcu.bearingTo(rockt)))) * 6371000.0 / 1852;
        // Left of course (negative): steer right.
        assertTrue(xtk < -0.5);
        assertEquals(Math.round(-xtk * 10) / 10.0 + "\u2192", text(status, R.id.xtk));
        assertEquals(here.distanceTo(rockt) / 1852, Double.parseDouble(text(status, R.id.dis)), 0.1);

        // Past ROCKT, on course to KHSV: the plan moves on to the next leg.
        Location past = location(34.657, -86.850), khsv = location(34.6372, -86.7751);
        fly(a, 34.657, -86.850, 108);
        assertEquals(past.distanceTo(khsv) / 1852, Double.parseDouble(text(status, R.id.dis)), 0.1);

        // Go direct to the departure airport from the row menu, then activate the last leg again.
        FlightPlanUi.rowMenu(a, "KDCU", "Go Direct To KDCU");
        AppDriver.idleAdvancing(500);
        assertEquals(past.distanceTo(dcu) / 1852, Double.parseDouble(text(status, R.id.dis)), 0.1);
        assertEquals(Arrays.asList("KDCU", "ROCKT", "KHSV"), names(a));
        assertEquals("KDCU;ROCKT;KHSV", a.fp.toString());
        FlightPlanUi.rowMenu(a, "KHSV", "Activate Leg To KHSV");
        AppDriver.idleAdvancing(500);
        assertEquals(past.distanceTo(khsv) / 1852, Double.parseDouble(text(status, R.id.dis)), 0.1);
    }

    private static Location location(double lat, double lon) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /** A GPS fix at 120 kt on the given true track, as the built-in GPS reports it. */
    private static void fly(PlayEldaTiaActivity a, double lat, double lon, float track) {
        Location l = location(lat, lon);
        l.setProvider(LocationManager.GPS_PROVIDER);
        l.setSpeed(120 * 1852 / 3600f);
        l.setBearing(track);
        l.setAltitude(1500);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        AppDriver.idleAdvancing(1500);
    }
}
