package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.BluetoothADSBWeather;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 35 (and the Bluetooth path of job 33): a Dual XGPS170 paired over Bluetooth sends GDL90 AHRS
 * messages; the PFD from the drawer shows the attitude, and recenter/reset move its zero.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PfdTest {

    /** Dual AHRS ('D' 'N' 0x01 0x00): roll, pitch, heading, slip in 0.1 degree, 0x7FFF when not valid. */
    static byte[] ahrs(int roll, int pitch, int slip) {
        int[] m = {0x44, 0x4E, 0x01, 0x00, roll >> 8 & 0xFF, roll & 0xFF, pitch >> 8 & 0xFF, pitch & 0xFF, 0, 0, slip >> 8 & 0xFF, slip & 0xFF};
        return GDL90DecoderTest.frame(m, false);
    }

    static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** What the user sees on the PFD (a SurfaceView, which Robolectric does not render): the drawn attitude. */
    static float shown(PFD pfd, String name) throws Exception {
        return (Float) field(pfd, PFD.class, name);
    }

    @Test
    public void bluetoothAhrsDrivesThePfd() throws Exception {
        // The user's setting "use Bluetooth GPS", and the receiver paired in Android's Bluetooth settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useBTGPS", true).commit();
        AppDriver.pairBluetooth("00:11:22:33:44:55", "XGPS170-44556");

        PlayEldaTiaActivity activity = AppDriver.openMap();
        for (long end = System.currentTimeMillis() + 5000; !(activity.getWeatherSource() instanceof BluetoothADSBWeather)
                && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(100);
        BluetoothADSBWeather source = (BluetoothADSBWeather) activity.getWeatherSource();
        OutputStream device = shadowOf((BluetoothSocket) field(source, BluetoothADSBWeather.class, "bts")).getInputStreamFeeder();

        View pfdItem = activity.findViewById(R.id.nav_pfd_container);
        assertEquals("no PFD before an AHRS reports", View.GONE, pfdItem.getVisibility());
        device.write(ahrs(100, 50, 15));
        device.flush();
        assertTrue(AppDriver.until(() -> pfdItem.getVisibility() == View.VISIBLE, 3000));
        activity.findViewById(R.id.nav_pfd).performClick();
        AppDriver.idle(500);
        assertTrue(AppDriver.describe(activity), AppDriver.describe(activity).contains("Fragment: PFDFragment"));

        PFD pfd = activity.findViewById(R.id.pfdview);
        device.write(ahrs(100, 50, 15));
        AppDriver.idle(500);
        assertEquals(5f, shown(pfd, "pitch"), 1e-4);
        assertEquals("right bank turns the horizon left", -10f, shown(pfd, "rotation"), 1e-4);
        assertEquals(1.5f, shown(pfd, "lateralDegrees"), 1e-4);
        // Only a report with both pitch and roll valid moves the horizon.
        device.write(ahrs(200, 0x7FFF, 15));
        AppDriver.idle(500);
        assertEquals(-10f, shown(pfd, "rotation"), 1e-4);

        // Recenter takes the current attitude as zero; Reset shows the raw attitude again.
        View recenter = activity.findViewById(R.id.pfdRecenterButton), reset = activity.findViewById(R.id.pfdResetButton);
        recenter.performClick();
        assertEquals(View.VISIBLE, reset.getVisibility());
        assertEquals(View.INVISIBLE, recenter.getVisibility());
        device.write(ahrs(200, 30, 0));
        AppDriver.idle(500);
        assertEquals(-2f, shown(pfd, "pitch"), 1e-4);
        assertEquals(-10f, shown(pfd, "rotation"), 1e-4);
        reset.performClick();
        assertEquals(3f, shown(pfd, "pitch"), 1e-4);
        assertEquals(-20f, shown(pfd, "rotation"), 1e-4);
        assertEquals(View.VISIBLE, recenter.getVisibility());

        // The link drops; when the Bluetooth manager next offers the receiver, the app connects again.
        device.close();
        assertTrue(AppDriver.until(() -> !source.isAvailable(), 3000));
        AppDriver.idleAdvancing(1000);
        BluetoothManager.run(activity, BluetoothADSBWeather.class);
        assertTrue(AppDriver.until(source::isAvailable, 3000));
    }
}
