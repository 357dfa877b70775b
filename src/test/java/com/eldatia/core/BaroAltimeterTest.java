package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Job 36: the phone's barometer as altimeter, the altimeter setting taken from a METAR, typed and reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaroAltimeterTest {

    /** The pressure sensor reports hPa, then the GPS its next fix (500 m, on the ground at KHSV); returns the map's altitude. */
    static double altitudeAt(PlayEldaTiaActivity activity, Sensor pressure, float hPa) throws Exception {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {hPa}).build(), pressure);
        AppDriver.gpsFix(activity, 34.6372, -86.7751, 500, 0, 0);
        return ((ImageViewer) activity.findViewById(R.id.mapview)).getAltitude();
    }

    @Test
    public void barometerAltitudeFollowsTheAltimeterSetting() throws Exception {
        // A phone with a pressure sensor; on the map, on the ground at KHSV, the GPS altitude shows (500 m).
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(pressure);
        PlayEldaTiaActivity activity = AppDriver.openMap();
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        ((CheckBox) activity.findViewById(R.id.layer_metars)).performClick();
        assertTrue(AppDriver.until(() -> !activity.getWeatherSource().getMetars(new Boundary(35.5, 34, -86, -87.5)).isEmpty(), 10000));
        assertEquals(1640.4, altitudeAt(activity, pressure, 977f), 1);

        // The user turns "use barometer" on in the settings and comes back: 977 hPa under standard pressure is 1000 ft.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useBaro", true).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(1000.5, altitudeAt(activity, pressure, 977f), 1);

        // Within 15 s the setting comes from the freshest nearby METAR: KHSV's A3002, or KMDQ's A3003 when KHSV's is an hour old.
        assertTrue(AppDriver.until(() -> BaroAltimeter.getStationInfo().matches("K[A-Z]{3} \\(30\\.0[23]\\) .*"), 20000));
        activity.findViewById(R.id.tab_sensors).findViewById(R.id.tab_showhide).performClick();
        AppDriver.idle(300);
        EditText setting = activity.findViewById(R.id.altimeterValue);
        assertTrue(setting.isShown());
        assertEquals(BaroAltimeter.getStationInfo().substring(6, 11), setting.getText().toString());

        // Typing 30.12: 0.20 inHg above standard, the same pressure reads 183 ft higher.
        setting.setText("");
        for (int key : new int[] {KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2})
            setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals("30.12", setting.getText().toString());
        assertEquals(1183.5, altitudeAt(activity, pressure, 977f), 1);
        // Reset: standard pressure again.
        activity.findViewById(R.id.altimeterReset).performClick();
        assertEquals("29.92", setting.getText().toString());
        assertEquals(1000.5, altitudeAt(activity, pressure, 977f), 1);
    }

    @Test
    public void withNoMetarsLoadedTheNearestAirportsReportIsFetched() throws Exception {
        // The METAR layer stays off, so no bulk report is at hand; a single airport's report sets the altimeter.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(pressure);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useBaro", true).commit();
        PlayEldaTiaActivity activity = AppDriver.openMap();
        altitudeAt(activity, pressure, 977f);
        assertTrue(BaroAltimeter.getStationInfo(), AppDriver.until(
                () -> BaroAltimeter.getStationInfo().matches("K[A-Z]{3} \\[30\\.0[23]\\] .*"), 20000));
        // The barometer's timers, callbacks and station are static: the next test starts without them.
        BaroAltimeter.stop();
        BaroAltimeter.setStationInfo("", null);
    }

    @Test
    public void densityAndPressureAltitude() {
        // Standard atmosphere: 145366 * (1 - (p / 29.92)^0.190284) ft; at sea level p is the setting.
        assertEquals(937, ScratchPadFragment.getPressureAltitude(0, 28.92), 3);
        // Hot and dry at 5000 ft (NWS: 145366 * (1 - (17.326 p / T Rankine)^0.235), p 24.90 inHg at the station),
        // and moist air a little higher still.
        double dry = ScratchPadFragment.getDensityAltitude(5000, 30, -40, 29.92);
        assertEquals(7815, dry, 30);
        assertTrue(ScratchPadFragment.getDensityAltitude(5000, 30, 25, 29.92) > dry + 100);
        assertNull("a setting outside 24..35 inHg", ScratchPadFragment.getPressureAltitude(5000, 40));
        assertNull("a temperature outside -50..60 C", ScratchPadFragment.getDensityAltitude(5000, 70, 0, 29.92));
    }
}
