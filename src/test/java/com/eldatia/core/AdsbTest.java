package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.weather.UDPGDL90Weather;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 33: a GDL90 receiver on Wi-Fi (UDP), its traffic, uplinked weather and ownship, and .adsb record/playback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsbTest {

    static final int[] HEARTBEAT = {0x00, 0x81, 0x41, 0xDB, 0xD0, 0x08, 0x02};

    /** A GDL90 ownship (10) or traffic (20) report: feet, knots, degrees true; NIC 8, NACp 9 (0 and 0 at 0,0: no position). */
    static int[] report(int id, int address, double lat, double lon, int altFt, int kt, int track, String callSign) {
        int[] m = new int[28];
        int la = (int) Math.round(lat * 8388608 / 180) & 0xFFFFFF, lo = (int) Math.round(lon * 8388608 / 180) & 0xFFFFFF;
        int alt = (altFt + 1000) / 25;
        int[] head = {id, 0, address >> 16 & 0xFF, address >> 8 & 0xFF, address & 0xFF, la >> 16, la >> 8 & 0xFF, la & 0xFF,
                lo >> 16, lo >> 8 & 0xFF, lo & 0xFF, alt >> 4, (alt & 0x0F) << 4 | 0x09, la == 0 && lo == 0 ? 0 : 0x89, kt >> 4, (kt & 0x0F) << 4, 0,
                (int) Math.round(track * 256 / 360.0) & 0xFF, 1};
        System.arraycopy(head, 0, m, 0, head.length);
        for (int i = 0; i < 8; i++)
            m[19 + i] = i < callSign.length() ? callSign.charAt(i) : ' ';
        return m;
    }

    /** Ownship geometric altitude (11), 5 ft steps. */
    static int[] geoAltitude(int ft) {
        return new int[] {0x0B, ft / 5 >> 8 & 0xFF, ft / 5 & 0xFF, 0x00, 0x0A};
    }

    /** One datagram with the framed messages, sent to the receiver port on the loopback address as a receiver does. */
    static void send(int port, int[]... messages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] m : messages)
            out.writeBytes(GDL90DecoderTest.frame(m, false));
        byte[] b = out.toByteArray();
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** What the user types into the map's search box. */
    static void search(Activity activity, String query) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        AppDriver.idle(300);
    }

    /** The host's part: a frame of the map drawn as the screen does, then the posts it makes. */
    static void drawMap(ImageViewer iv) {
        iv.draw(new Canvas(Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888)));
        AppDriver.idle(300);
    }

    @Test
    public void wifiReceiverShowsTrafficWeatherAndOwnshipAndItsStreamPlaysBack() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMap();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        ((CheckBox) activity.findViewById(R.id.layer_adsbt)).performClick();
        search(activity, "*ilevil*");
        assertTrue(AppDriver.until(() -> activity.getWeatherSource() instanceof UDPGDL90Weather, 3000));
        AppDriver.idle(500);

        // Ownship: the receiver's source is offered as a GPS source; 650 ft geometric altitude wins over the report's 600.
        send(43211, HEARTBEAT, report(10, 0xA00001, 34.6372, -86.7751, 600, 100, 90, "OWN"), geoAltitude(650));
        AlertDialog pick = AppDriver.waitForDialog("Pick a GPS Source", 5000);
        assertNotNull(pick);
        shadowOf(pick).clickOnItem(java.util.Arrays.asList(FlightDataManager.getDataSourceNames()).indexOf("iLevil"));
        AppDriver.idle(300);
        assertEquals("iLevil", FlightDataManager.getActive());
        send(43211, HEARTBEAT, report(10, 0xA00001, 34.6372, -86.7751, 600, 100, 90, "OWN"), geoAltitude(650));
        assertTrue(AppDriver.until(() -> iv.getGPSLocation() != null, 3000));
        assertEquals(34.6372, iv.getGPSLocation().getLatitude(), 1e-4);
        assertEquals(-86.7751, iv.getGPSLocation().getLongitude(), 1e-4);
        assertEquals(650, iv.getAltitude(), 0.5);
        assertEquals("100 kt as whole m/s", 99.1, iv.getSpeedKT(), 0.1);
        assertEquals(90, iv.getCRS());
        // A report without a position is dropped.
        send(43211, HEARTBEAT, report(10, 0xA00001, 0, 0, 600, 100, 90, "OWN"));
        AppDriver.idle(500);
        assertEquals(34.6372, iv.getGPSLocation().getLatitude(), 1e-4);
        drawMap(iv);

        // Traffic 1 NM north, 400 ft above, and a METAR uplinked as DLAC text.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String metar = String.format("METAR KHSV %02d%02d%02dZ 27010KT 10SM CLR 20/10 A3012=", now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        send(43211, HEARTBEAT, report(20, 0xAB4549, 34.6539, -86.7751, 1050, 120, 180, "N825V"), GDL90DecoderTest.uplink(metar));
        AppDriver.idle(1000);
        drawMap(iv);
        TextView adsb = activity.findViewById(R.id.mb_adsb_value);
        assertEquals("traffic alert (1)", adsb.getText().toString().toLowerCase());
        assertEquals(metar, activity.getWeatherSource().getMetars(iv.getLatLonBoundary()).stream()
                .filter(m -> m.airport.equals("KHSV")).findFirst().get().raw);

        // Recording: typed code, the stream goes to an .adsb file; the notification's tap ends it.
        search(activity, "*adsbrecord*");
        send(43211, HEARTBEAT, report(10, 0xA00001, 34.8614, -86.5575, 800, 100, 45, "OWN"));
        AppDriver.idle(500);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification recording = shadowOf(nm).getAllNotifications().stream().filter(n -> String.valueOf(
                n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Recording ADS-B data to ")).findFirst().get();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(recording.contentIntent).getSavedIntent());
        AppDriver.idle(300);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ADS-B Recording Complete: "));
        File[] logs = activity.paths.adsbdir.listFiles();
        assertEquals(1, logs.length);
        send(43211, HEARTBEAT, report(10, 0xA00001, 34.6372, -86.7751, 600, 100, 90, "OWN"));
        assertTrue(AppDriver.until(() -> Math.abs(iv.getGPSLocation().getLatitude() - 34.6372) < 1e-4, 3000));

        // Playback: the picker lists the file; Play replays the recorded ownship as simulated.
        search(activity, "*adsbplay*");
        AlertDialog picker = AppDriver.waitForDialog("ADS-B Playback", 3000);
        assertTrue(String.valueOf(picker.getListView().getItemAtPosition(0)).startsWith(logs[0].getName() + " ("));
        shadowOf(picker).clickOnItem(0);
        AppDriver.click(picker, AlertDialog.BUTTON_NEUTRAL);
        // The listener takes the log up once its pending receive (5 s timeout) returns.
        assertTrue(ShadowToast.getTextOfLatestToast(), AppDriver.until(() -> Math.abs(iv.getGPSLocation().getLatitude() - 34.8614) < 1e-4, 8000));
        assertEquals(-86.5575, iv.getGPSLocation().getLongitude(), 1e-4);
        assertTrue(((EldaTiaActivity) activity).mapFragment.getCurrentPos().simulated);
        assertTrue(AppDriver.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("ADS-B Playback Complete: "), 3000));
    }
}
