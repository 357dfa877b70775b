/*
 * Checks the own-ship marker, speed, course and altitude that the map view reports for three
 * position sources. Each test opens the map past the tutorial and first chooses Internal, then
 * feeds positions: a fix through the driver, little-endian X-Plane DATA packets sent to loopback
 * UDP port 49000, or NMEA sentences written into the shadow Bluetooth socket. A source that first
 * reports raises a picker, which pick answers before the position under test is sent.
 * assertAircraftAt then polls the marker for up to five seconds.
 */
package com.eldatia.core;

import static com.eldatia.core.MovingMapTest.frame;
import static com.eldatia.core.MovingMapTest.pickGpsSource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: the own ship on the map from the built-in GPS, X-Plane over UDP and a Bluetooth GPS. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnShipTest {

    private static void assertAircraftAt(ImageViewer iv, double lat, double lon, double knots) {
        // The source delivers on its own schedule, so the marker is polled. Latitude and longitude
        // must each be within 1e-4 degree. Speed is read only once the position matches, and must
        // be within half a knot.
        assertTrue("the aircraft at " + lat + "," + lon, AppDriver.until(() -> iv.getMarkerCurrent() != null
                && Math.abs(iv.getMarkerCurrent().lat - lat) < 1e-4 && Math.abs(iv.getMarkerCurrent().lon - lon) < 1e-4, 5000));
        assertEquals(knots, iv.getSpeedKT(), 0.5);
    }

    /** The "Pick a GPS Source" dialog that a new source raises lists the sources; a user picks one. */
    private static void pick(String source) {
        AlertDialog d = AppDriver.waitForDialog("Pick a GPS Source", 10000);
        assertNotNull("the source picker", d);
        ListView list = d.getListView();
        // Collects the picker's adapter items as strings, so the choice is made by the label the
        // user reads.
        String[] names = new String[list.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = (String) list.getItemAtPosition(i);
        int i = java.util.Arrays.asList(names).indexOf(source);
        // Both the requested source and Internal must be offered.
        assertTrue(java.util.Arrays.asList(names).contains("Internal") && i >= 0);
        // The row view is taken by child index, and i is passed as both position and id.
        list.performItemClick(list.getChildAt(i), i, i);
        AppDriver.idle(300);
        // The click must switch the active source in FlightDataManager, not just close the dialog.
        assertEquals(source, FlightDataManager.getActive());
    }

    @Test
    public void theBuiltInGpsPutsTheAircraftOnTheMap() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        pickGpsSource(activity, "Internal");
        // The fix carries altitude in metres and speed in metres per second. 1000 m × 3.28084
        // gives 3280.8 ft, and 50 m/s × 1.94384 gives 97.19 kn. Both numbers are asserted below.
        AppDriver.gpsFix(activity, 34.70, -86.70, 1000, 50, 90);
        assertAircraftAt(iv, 34.70, -86.70, 97.19);
        assertEquals(90, iv.getCRS());
        assertEquals(3280.8, iv.getAltitude(), 0.1);
        assertTrue(iv.isInTheAir());
        assertNotNull(iv.getGPSLocation());
        // A frame is run so that the map recentres on the aircraft before the centre is read.
        frame(activity);
        assertEquals("the map follows the aircraft", 34.70, iv.getCenterLocation().lat, 0.001);
    }

    private static byte[] xPlaneData(float knots, float lat, float lon, float feet) {
        // 77 bytes: the 5-byte "DATA@" header, then two records of 36 bytes. Each record is an int
        // index followed by eight floats.
        ByteBuffer b = ByteBuffer.allocate(5 + 2 * 36).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DATA@".getBytes(StandardCharsets.US_ASCII));
        // Record 3 repeats the speed in its first four slots.
        b.putInt(3).putFloat(knots).putFloat(knots).putFloat(knots).putFloat(knots).putFloat(0).putFloat(0).putFloat(0).putFloat(0);
        // Record 20 carries latitude, longitude and feet; the rest is zero.
        b.putInt(20).putFloat(lat).putFloat(lon).putFloat(feet).putFloat(0).putFloat(0).putFloat(0).putFloat(0).putFloat(0);
        return b.array();
    }

    private static void sendToXPlanePort(byte[] packet) throws Exception {
        // Sends from a temporary socket, then idles 300 ms so the app's receiver can take the
        // packet in.
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 49000));
        }
        AppDriver.idle(300);
    }

    @Test
    public void xPlaneDataPacketsOnUdp49000AfterPickingTheSource() throws Exception {
        // The X-Plane preference is set before the activity opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("supportXplane", true).commit();
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        pickGpsSource(activity, "Internal");
        // This first packet makes XPlane a new source and raises the picker. The packet after the
        // pick is the one whose position is checked.
        sendToXPlanePort(xPlaneData(120, 34.80f, -86.60f, 4500));
        pick("XPlane");
        sendToXPlanePort(xPlaneData(120, 34.81f, -86.60f, 4500));
        assertAircraftAt(iv, 34.81f, -86.60f, 120);
        assertEquals(4500, iv.getAltitude(), 1);
        // Only latitude changes between the two packets (34.80 to 34.81), so the derived course is
        // due north, 360.
        assertEquals("north, from the last two positions", 360, iv.getCRS());
    }

    @Test
    public void aBluetoothGpsSendsNmeaOverItsSerialSocket() throws Exception {
        // The GPS is paired and the Bluetooth preference is set before launch, so the source
        // exists when the map opens.
        AppDriver.pairBluetooth("00:11:22:33:44:55", "Garmin GLO 2");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useBTGPS", true).commit();
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        pickGpsSource(activity, "Internal");
        // Reads the static Bluetooth GPS object and waits until its socket field is filled, which
        // shows that the connection was made.
        Object source = ReflectionHelpers.getStaticField(FlightDataManager.class, "btgps");
        assertTrue("the app connects to the paired GPS",
                AppDriver.until(() -> ReflectionHelpers.getField(source, "bts") != null, 5000));
        BluetoothSocket socket = ReflectionHelpers.getField(source, "bts");
        // Bytes written to this feeder are what the app reads from the socket.
        OutputStream gpsSends = shadowOf(socket).getInputStreamFeeder();
        // 3448.000 N is 34°48′, or 34.80, and 08636.000 W is -86.60. The GGA altitude of 1372.0 M
        // × 3.28084 gives 4501 ft. The RMC speed is 100.0 knots on course 045.
        gpsSends.write(("\r\n$GPGGA,120000,3448.000,N,08636.000,W,1,08,0.9,1372.0,M,,,,*47\r\n"
                + "$GPRMC,120000,A,3448.000,N,08636.000,W,100.0,045.0,150524,,,A*6A\r\n").getBytes(StandardCharsets.US_ASCII));
        gpsSends.flush();
        pick("BT-GPS");
        // Only this RMC, sent after the pick, is needed to move the marker. The altitude checked
        // below comes from the earlier GGA.
        gpsSends.write("$GPRMC,120001,A,3448.000,N,08636.000,W,100.0,045.0,150524,,,A*6A\r\n".getBytes(StandardCharsets.US_ASCII));
        gpsSends.flush();
        assertAircraftAt(iv, 34.80, -86.60, 100);
        assertEquals(4501, iv.getAltitude(), 1);
    }
}
