package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.eldatia.core.weather.BaronWeather;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Weather;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 34: Baron MobileLink weather from the receiver (the replacement's port 8080): METARs,
 * lightning, the NEXRAD tile layer, freezing level and the receiver status screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaronTest {

    static String text(PlayEldaTiaActivity activity, int id) {
        TextView t = activity.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void mobileLinkWeatherAndReceiverStatus() throws Exception {
        // The host's part: a device that has been up for an hour (Robolectric's uptime clock starts
        // at 0, where the receiver's ten-minute refetch window would hold back every area).
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        PlayEldaTiaActivity activity = AppDriver.openMap();
        ImageViewer iv = activity.findViewById(R.id.mapview);
        AppDriver.gpsFix(activity, 34.6372, -86.7751, 200, 0, 0);
        AdsbTest.search(activity, "*baron*");
        assertEquals("Weather forced to Baron test service", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.until(() -> activity.getWeatherSource() instanceof BaronWeather, 3000));
        Weather baron = activity.getWeatherSource();
        // The receiver's first update starts with the switch and fetches METARs only for the areas
        // asked for by then, yet its PIREPs mark every area fetched for ten minutes. The map asks for
        // its area from a pool task that may come between the two; so once that update is over
        // (AIR/SIGMETs are its last feed), ten minutes pass and the area is asked for again.
        assertTrue(AppDriver.until(() -> !baron.getAirSigmets().isEmpty(), 5000));
        assertTrue("vertices keep their fractions", baron.getAirSigmets().stream()
                .anyMatch(a -> a.path[0].getLatitude() != Math.rint(a.path[0].getLatitude())));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        baron.getMetars(iv.getLatLonBoundary());
        AdsbTest.drawMap(iv);

        // METARs layer on: the receiver's reports for the map area (each fetch first acquires the session the receiver asks for).
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        ((CheckBox) activity.findViewById(R.id.layer_metars)).performClick();
        assertTrue(AppDriver.until(() -> baron.getMetars(iv.getLatLonBoundary()).stream().anyMatch(m -> m.airport.equals("KHSV")), 8000));
        Metars.Metar khsv = baron.getMetars(iv.getLatLonBoundary()).stream().filter(m -> m.airport.equals("KHSV")).findFirst().get();
        assertTrue(khsv.raw, khsv.raw.matches("KHSV \\d{6}Z 17008KT 10SM FEW035 SCT250 24/18 A3002 RMK.*"));
        assertEquals(34.6372, khsv.lat, 1e-4);
        assertTrue(baron.getLightning().size() > 0);
        assertTrue(baron.getLightning().stream().allMatch(g -> Math.abs(g.lat - 34.7) < 2 && Math.abs(g.lon + 87.5) < 2));

        // XM layer NEXRAD: the receiver's map tiles are fetched and their age shows in the message box.
        ((Spinner) activity.findViewById(R.id.layer_xm)).setSelection(1);
        File wx = new File(activity.paths.dir, "wx");
        assertTrue(AppDriver.until(() -> {
            AdsbTest.drawMap(iv);
            return wx.list() != null && wx.list().length > 0 && text(activity, R.id.mb_nexrad_value).toLowerCase().startsWith("age ");
        }, 10000));
        assertTrue(wx.list()[0], wx.list()[0].matches("radar-\\d+_\\d+-\\d+\\.png"));

        // Freezing level (the Weather tab's line) in feet: the receiver reports 3657 m for HSV's 0 C at 12000 ft.
        AtomicInteger feet = new AtomicInteger();
        baron.getFreezingLevel(34.6372, -86.7751, feet::set);
        assertTrue(AppDriver.until(() -> feet.get() != 0, 3000));
        assertEquals(11998, feet.get());

        // The options menu offers the receiver status screen only with Baron weather.
        MenuItem status = ((EldaTiaActivity) activity).optionsMenu.findItem(16);
        assertTrue(status.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, status);
        assertTrue(AppDriver.until(() -> "true".equals(text(activity, R.id.baron_status_tunerlock)), 5000));
        assertEquals("ML-TEST-000001", text(activity, R.id.baron_status_radioid));
        assertEquals("Aviator", text(activity, R.id.baron_status_srvlevel));
        assertEquals("OK", text(activity, R.id.baron_status_antenna));
        assertEquals("3", text(activity, R.id.baron_status_sigquality));
        assertTrue(Integer.parseInt(text(activity, R.id.baron_status_packets)) > 0);
        assertEquals("Aviator: the LT products and the rest", 11, ((TableLayout) activity.findViewById(R.id.baron_status_products)).getChildCount());
    }
}
