package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The layers tab: its controls switch what the map draws, from the sample data and weather. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayersTest {
    private PlayEldaTiaActivity activity;
    private ImageViewer iv;

    @Test
    public void layersTabSwitchesWhatTheMapDraws() throws Exception {
        openLayersTab();
        // Each control, once switched, makes the map draw something else; switched back, the map
        // draws as before. Surface winds (the winds' first setting) come from the METARs, so the
        // winds are off while the METARs are switched.
        select(R.id.layer_winds, "Off").run();
        click(R.id.layer_metars).run();
        assertSwitches("METARs", click(R.id.layer_metars), click(R.id.layer_metars));
        assertSwitches("PIREPs", click(R.id.layer_pireps), click(R.id.layer_pireps));
        assertSwitches("AIR/SIGMETs", airSigmets(AlertDialog.BUTTON_POSITIVE), airSigmets(AlertDialog.BUTTON_NEGATIVE));
        assertSwitches("winds aloft", select(R.id.layer_winds, "6000"), select(R.id.layer_winds, "Off"));
        assertSwitches("TFRs", click(R.id.layer_tfrs), click(R.id.layer_tfrs));
        assertSwitches("fuel prices", select(R.id.layer_fuel, "100LL"), select(R.id.layer_fuel, "None"));
        assertSwitches("range rings", select(R.id.layer_rings, "Distance"), select(R.id.layer_rings, "None"));
        assertSwitches("magnetic rose", click(R.id.layer_magnetic_rose), click(R.id.layer_magnetic_rose));
        // A second fix, more than 5 s on (the track keeps a position per 5 s), makes a track.
        AppDriver.gpsFix(activity, 34.66, -86.72, 762, 50, 90);
        assertSwitches("own track", click(R.id.layer_tracker), click(R.id.layer_tracker));
        // ADS-B traffic: a target the receiver reports is drawn while the layer is on, also when
        // the device's own traffic alerts are used (a setting).
        Runnable traffic = () -> {
            click(R.id.layer_adsbt).run();
            GDL90.OtherTrafficReport t = new GDL90.OtherTrafficReport();
            t.lat = 34.68f;
            t.lon = -86.70f;
            t.alt = 3000;
            t.validLocation = t.validAltitude = true;
            t.targetId = 0xABC123;
            activity.reportTraffic(t);
        };
        assertSwitches("ADS-B traffic", traffic, click(R.id.layer_adsbt));
        iv.setHardwareADSBTrafficAlert(true);
        assertSwitches("ADS-B traffic with device alerts", traffic, click(R.id.layer_adsbt));

        // Radar and its loop: the NEXRAD line of the message strip follows them.
        click(R.id.layer_radar).run();
        drawn();
        assertTrue(AppDriver.until(() -> text(R.id.mb_nexrad_value).length() > 0, 5000));
        click(R.id.radar_loop).run();
        assertTrue(AppDriver.until(() -> text(R.id.mb_nexrad_label).equalsIgnoreCase("NEXRAD (LOOP)"), 3000));
        click(R.id.radar_loop).run();
        click(R.id.layer_radar).run();
        assertTrue(AppDriver.until(() -> text(R.id.mb_nexrad_value).isEmpty(), 3000));
        assertFalse(activity.findViewById(R.id.radar_loop).isShown());
        // XRX traffic has no Bluetooth receiver here: the message strip says so.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(R.id.layer_xrxt).run();
        drawn();
        assertTrue(AppDriver.until(() -> text(R.id.mb_xrx_value).equalsIgnoreCase("No BT/Traf Inop"), 3000));

        // Obstacles show zoomed in to scale 1, while airborne; they are on from the start.
        click(R.id.zoomin).run();
        click(R.id.zoomin).run();
        assertSwitches("obstacles", click(R.id.layer_obstacles), click(R.id.layer_obstacles));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void layersShowOnlyWhatIsInViewAndChosen() throws Exception {
        openLayersTab();
        Weather w = activity.getWeatherSource();
        // METARs: the stations in view; KMSL, west of it, is loaded but left out.
        assertTrue(w.getMetars(new Boundary(90, -90, 180, -180)).stream().anyMatch(m -> m.airport.equals("KMSL")));
        List<String> names = new ArrayList<>();
        for (Metars.Metar m : (Collection<Metars.Metar>) field(field(iv, "metarsLayer"), "visibleMetars"))
            names.add(m.airport);
        Collections.sort(names);
        assertEquals(Arrays.asList("KDCU", "KHSV", "KHUA", "KMDQ"), names);

        // Winds aloft: of five stations at five altitudes, the one in view at the chosen altitude.
        select(R.id.layer_winds, "6000").run();
        Collection<Winds.Wind> winds = (Collection<Winds.Wind>) filled(field(iv, "windsLayer"), "visibleWinds");
        assertEquals(1, winds.size());
        assertEquals("HSV", winds.iterator().next().airport.trim());
        assertEquals(6000, winds.iterator().next().alt);

        // AIR/SIGMETs: only the kinds ticked (icing, the first choice) are drawn.
        click(R.id.layer_airsigmets).run();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 0, 0);
        AppDriver.click(d, AlertDialog.BUTTON_NEUTRAL);
        drawn();
        for (AIRSIGMET a : w.getAirSigmets())
            assertEquals(a.type == 1, a.visible);

        // Fuel prices: per airport the lowest price of the chosen fuel; KDCU sells no Jet A.
        select(R.id.layer_fuel, "Jet A").run();
        assertEquals(Arrays.asList("$5.85", "$6.55"), shown(filled(field(iv, "fuelLayer"), "visibleFuel"), "priceFormatted"));
        select(R.id.layer_fuel, "100LL").run();
        assertEquals(Arrays.asList("$5.79", "$5.99", "$6.29"), shown(filled(field(iv, "fuelLayer"), "visibleFuel"), "priceFormatted"));

        // Obstacles (scale 1): none on the ground; airborne at 50 kt those within 10 minutes.
        click(R.id.zoomin).run();
        click(R.id.zoomin).run();
        AppDriver.gpsFix(activity, 34.66, -86.74, 762, 0, 90);
        assertEquals(0, obstacles().size());
        AppDriver.gpsFix(activity, 34.66, -86.74, 762, 25.7f, 90);
        assertEquals(Arrays.asList("34.6089,-86.6219", "34.6417,-86.7861"), obstacles());
    }

    @Test
    public void xrxTrafficArcPointsAtTheTargetsBearing() throws Exception {
        // An XRX receiver paired in Android's Bluetooth settings; the own ship stands still.
        AppDriver.pairBluetooth("00:11:22:33:44:66", "XRX BLUE");
        activity = AppDriver.openMapPastTutorial();
        iv = activity.findViewById(R.id.mapview);
        AppDriver.gpsFix(activity, 34.66, -86.74, 762, 0, 0);
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        click(R.id.layer_xrxt).run();
        Object layer = field(iv, "xrxTraffic");
        assertTrue(AppDriver.until(() -> { try { return field(layer, "bts") != null; } catch (Exception e) { return false; } }, 5000));
        Bitmap[] last = { drawn() };
        assertTrue(AppDriver.until(() -> { AppDriver.idle(250); return last[0].sameAs(last[0] = drawn()); }, 15000));

        // A frame: one target 2.5 nm away at bearing 360 (byte 36), bytes 1..21 keyed, then the keyed bytes' sum; the next '$' ends it.
        int[] frame = new int[22];
        frame[1] = 30; frame[2] = 25; frame[3] = 35; frame[4] = 5; frame[5] = 36;
        OutputStream out = shadowOf((BluetoothSocket) field(layer, "bts")).getInputStreamFeeder();
        out.write('$');
        int sum = 0;
        for (int i = 1; i < 22; i++) {
            int keyed = frame[i] == 0 ? 0 : frame[i] ^ 118;
            sum += keyed;
            out.write(keyed);
        }
        out.write(new byte[] {(byte) sum, '$'});
        out.flush();
        assertTrue(AppDriver.until(() -> drawn() != null && text(R.id.mb_xrx_value).equalsIgnoreCase("Traffic detected"), 3000));
        Bitmap after = drawn();
        PointF own = iv.locToXY(34.66, -86.74);
        int rad = (int) (75 * iv.getResources().getDisplayMetrics().density + 0.5);
        assertFalse("drawn to the north", after.getPixel((int) own.x, (int) own.y - rad) == last[0].getPixel((int) own.x, (int) own.y - rad));
        assertEquals("not to the east", last[0].getPixel((int) own.x + rad, (int) own.y), after.getPixel((int) own.x + rad, (int) own.y));
        // The Bluetooth manager keeps the adapter and the device in static fields: the next test starts without them.
        ReflectionHelpers.setStaticField(BluetoothManager.class, "bta", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "xrxDev", null);
    }

    /** Behind the login, online and airborne at 2500 ft near Huntsville, with the layers tab open. */
    private void openLayersTab() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        iv = activity.findViewById(R.id.mapview);
        AppDriver.gpsFix(activity, 34.66, -86.74, 762, 50, 90);
        new FboFuelDownloader(activity).run(); // the fuel prices that a login fetches
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        // Weather comes once a layer asks for it: METARs switched on fetch all feeds, the TFRs
        // (shown from the start) among them. The first draw shows the "Data Expires" banner for 7 s.
        click(R.id.layer_metars).run();
        drawn();
        long shown = System.currentTimeMillis();
        assertTrue(AppDriver.until(() -> System.currentTimeMillis() > shown + 7500
                && activity.getWeatherSource().getTfrs().size() > 0, 30000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Runnable click(int id) {
        return () -> activity.findViewById(id).performClick();
    }

    private Runnable select(int id, String item) {
        return () -> {
            Spinner s = activity.findViewById(id);
            for (int i = 0; i < s.getCount(); i++)
                if (item.equals(s.getItemAtPosition(i)))
                    s.setSelection(i);
        };
    }

    /** The AIR/SIGMETs button, then All (positive) or None (negative) in its dialog. */
    private Runnable airSigmets(int button) {
        return () -> {
            click(R.id.layer_airsigmets).run();
            AppDriver.click((AlertDialog) ShadowDialog.getLatestDialog(), button);
        };
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The layer's list once its fetch for the view has filled it. */
    private Collection<?> filled(Object layer, String list) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; AppDriver.idle(200)) {
            drawn();
            Collection<?> c = (Collection<?>) field(layer, list);
            if (c != null && !c.isEmpty())
                return c;
        }
        return Collections.emptyList();
    }

    /** The given field of each item, sorted. */
    private static List<String> shown(Collection<?> items, String name) throws Exception {
        List<String> shown = new ArrayList<>();
        for (Object item : items)
            shown.add(String.valueOf(field(item, name)));
        Collections.sort(shown);
        return shown;
    }

    /** The obstacles loaded anew once the switch is turned off and on, as lat,lon. */
    private List<String> obstacles() throws Exception {
        Object before = field(iv.obstaclesLayer, "visibleObstacles");
        click(R.id.layer_obstacles).run();
        click(R.id.layer_obstacles).run();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && field(iv.obstaclesLayer, "visibleObstacles") == before; )
            AppDriver.idle(100);
        List<String> at = new ArrayList<>();
        for (Object o : (Collection<?>) field(iv.obstaclesLayer, "visibleObstacles")) {
            GeoPoint g = (GeoPoint) field(o, "geo");
            at.add(String.format(java.util.Locale.US, "%.4f,%.4f", g.lat, g.lon));
        }
        Collections.sort(at);
        return at;
    }

    /** The map as the screen draws it. */
    private Bitmap drawn() {
        Bitmap b = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
        iv.draw(new Canvas(b));
        return b;
    }

    /** Switches a layer on and off, drawing until the map settles after each step. */
    private void assertSwitches(String layer, Runnable on, Runnable off) {
        Bitmap[] last = { drawn() };
        // Settled: two draws 250 ms apart alike, so that nothing is still arriving.
        assertTrue(AppDriver.until(() -> {
            AppDriver.idle(250);
            return last[0].sameAs(last[0] = drawn());
        }, 15000));
        Bitmap before = last[0];
        on.run();
        assertTrue(layer + " drawn", AppDriver.until(() -> !drawn().sameAs(before), 20000));
        off.run();
        assertTrue(layer + " gone again", AppDriver.until(() -> drawn().sameAs(before), 20000));
    }
}
