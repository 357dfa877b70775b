/*
 * Keeps one process-wide barometric altimeter. A pressure-sensor listener converts each reading
 * into an altitude using the current altimeter setting in inHg and passes it to a registered
 * callback. setAltitude goes the other way: it uses a binary search to find the setting that makes
 * the latest pressure read as a known elevation. start registers the listener and a monitor timer
 * that checks the station setting's age every 15 seconds. The monitor runs an adjust timer that
 * asks the callback to readjust every 10 minutes while the setting is fresh, and every 2 minutes
 * once it is an hour old or its age is unknown.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class BaroAltimeter {
  public interface BaroCallbackAlt {
    void updateBaroAlt(float alt);
  }

  public interface BaroCallbackAdj {
    void adjustBaroAlt();
  }

  private static BaroCallbackAlt baroCallbackAlt = null;
  private static BaroCallbackAdj baroCallbackAdj = null;

  /**
   * Search bounds for the altimeter setting in inHg; a result within 0.01 of either bound is
   * rejected.
   */
  private static final float lowAltimeter  = 25f;
  private static final float highAltimeter = 35f;
  /**
   * Converts inHg to hPa, the unit SensorManager.getAltitude expects; e.g. 29.92 inHg becomes
   * about 1013.1 hPa.
   */
  private static final float inHg2hPaMagicFactor = 33.86f;

  private static SensorManager sm = null;
  private static BaroListener baroListener = null;
  private static Sensor baroSensor = null;

  /**
   * Zero means no reading has arrived yet, and then setAltitude returns 0.
   */
  private static float lastPressure = 0f;
  private static Double altitude = null;
  private static float altsetting = (float) 29.92;
  private static boolean valid = false;
  private static boolean enabled = false;

  private static int stationScore = 0;
  private static String stationInfo = "";
  private static Calendar settTimestamp;

  private static Timer expTimer = null;
  private static Timer adjTimer = null;
  private static final long timerPeriodNormal = 600;     // 10 min
  private static final long timerPeriodFast   = 120;     //  2 min
  private static boolean timerNormalMode = true;        // starts as normal

  private static class BaroListener implements SensorEventListener {
    public void onSensorChanged(SensorEvent event) {
      if(event.sensor.getType() == Sensor.TYPE_PRESSURE) {
        lastPressure = event.values[0];
        // Altitude is recomputed from each reading against the current setting, so a new setting
        // takes effect at the next sensor event.
        altitude     = (double) SensorManager.getAltitude(altsetting*inHg2hPaMagicFactor, lastPressure);
        valid        = true;
        if (baroCallbackAlt != null)
          baroCallbackAlt.updateBaroAlt((float) (double) altitude);
      }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  }

  public static double getAltitude() {
    return altitude == null ? .0 : altitude;
  }

  public static float setAltitude(double alt) {
    float altsett = 0;
    if(lastPressure > 0) {
      altsett = binSearchAlt(29.92f, lowAltimeter, highAltimeter, alt, lastPressure);
      // Plausibility check
      if (altsett - lowAltimeter > 0.01 && highAltimeter - altsett > 0.01) {
        // Rounds to hundredths before storing, e.g. 30.0137 becomes 30.01; a rejected result
        // leaves the stored setting unchanged and returns 0.
        altsett = ((float)Math.round(altsett*100f))/100f; // round to 2 decimals
        altsetting = altsett;
      }
      else
        altsett = 0;
    }
    return altsett;
  }

  // Binary search algorithm for how to set the altimeter
  private static float binSearchAlt(float altsett, float a, float b, double el, float pressure) {
    // A higher setting gives a higher computed altitude for the same pressure, so an overshoot
    // moves the upper bound down. Halving the 10 inHg range brings it below 0.01 after about ten
    // recursions, unless an exact match ends the search earlier.
    double altcalc = SensorManager.getAltitude(altsett*inHg2hPaMagicFactor, pressure);

    // Check whether result is correct
    if (altcalc!=el && Math.abs(b - a) >= 0.01) {
      if (altcalc > el) {b = altsett;}      // altcalc too large, continue in the lower part
      else {a = altsett;}                   // otherwise continue in the upper part
      altsett = binSearchAlt((b + a)/2, a, b, el, pressure);    // do the call again
    }
    return altsett;
  }

  public static void setStationInfo(String si) {setStationInfo(si, Calendar.getInstance(TimeZone.getTimeZone("UTC")));}

  public static void setStationInfo(String si, Calendar date) {
    stationInfo = si;
    settTimestamp = date;
  }

  public static String getStationInfo() {
    int d = getAge();
    // A negative age is shown without the minutes suffix.
    return stationInfo + ((d < 0) ? "" : " " + d + " min");
  }

  public static void setStationScore(int sco) {stationScore = sco;}
  public static int getStationScore() {return stationScore;}
  public static int getAge() {
    return GenericParser.getAge(settTimestamp);
  }

  public static void setAltimeter(float altimeter) {altsetting = altimeter;}
  public static float getAltimeter() {return altsetting;}

  public static String getAltimeterString() {
    return String.format("%04.2f", altsetting);
  }

  public static boolean isEnabled() {return enabled;}

  public static boolean isValid() {return valid;}

  public static boolean isExpiredError() {
    int d = getAge();
    // A negative age counts as expired; an age of 60 minutes triggers the warning and 75 the
    // error.
    return d < 0 || d >= 75;
  }

  public static boolean isExpiredWarning() {
    int d = getAge();
    return d < 0 || d >= 60;
  }

/**
 * Public interface function that is called to actually start/enable the barometer
 */

  public static void start(BaseActivity c, BaroCallbackAlt callbackAlt, BaroCallbackAdj callbackAdj) {
    // A second start while running is ignored, so the callbacks passed in that call are not
    // installed.
    if (BaroAltimeter.enabled) {return;}

    // Just disable if any of these calls fail. Safe.
    if (sm == null) {
      try {sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);}
      catch (Exception e) {return;}
    }

    try {
      baroSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);

      baroListener = new BaroListener();
      // A false return, such as when no pressure sensor exists, is turned into an exception so the
      // failure path below handles it.
      if(!sm.registerListener(baroListener, baroSensor, SensorManager.SENSOR_DELAY_NORMAL))
        throw new Exception("No pressure sensor.");
      baroCallbackAlt = callbackAlt;
      baroCallbackAdj = callbackAdj;

      BaroAltimeter.enabled = true;
      startExpTimer();
    }
    catch (Exception e) {
      c.toast("No barometer available!");
      // On failure, the listener is unregistered, both timers stop and the useBaro preference is
      // set to false.
      stop();
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("useBaro",false); // Something went wrong with the barometer
      editor.apply();
    }
  }

  public static void stop() {
    stopExpTimer();
    if (sm != null && baroListener != null)
      sm.unregisterListener(baroListener);
    BaroAltimeter.enabled = false;
    // Clears valid so the last altitude is not reported as current; the stored altitude value
    // itself is kept.
    valid = false;
  }

/**
 * TimerTask that periodically asks for an altimeter setting adjustment
 */

  private static void startAdjTimer(boolean normalMode) {
    timerNormalMode = normalMode;
    TimerTask timerAdj = new TimerTask() {
      @Override
      public void run() {
        if (baroCallbackAdj != null)
          baroCallbackAdj.adjustBaroAlt();
      }
    };
    // Normal mode waits a full 10 minutes before its first request; fast mode fires at once and
    // then every 2 minutes.
    long delay  = timerNormalMode ? timerPeriodNormal: 0;
    delay     *= 1000; // because go into msecs
    long period = timerNormalMode ? timerPeriodNormal: timerPeriodFast;
    period    *= 1000; // because go into msecs

    // A cancelled Timer rejects new tasks, which is why stopAdjTimer sets the field to null so
    // that a fresh Timer is created here.
    adjTimer = adjTimer == null ? new Timer("BaroAdjust") : adjTimer;
    adjTimer.schedule(timerAdj, delay, period); //Set timer
  }

  private static void stopAdjTimer() {
    if (adjTimer != null) {
      adjTimer.cancel();
      adjTimer = null;
    }
  }

/**
 * TimerTask that watches the age of the station altimeter setting and switches the adjust timer mode
 */

  private static void startExpTimer() {
    TimerTask timerExp = new TimerTask() {
      @Override
      public void run() {
        synchronized (BaroAltimeter.class) {
          // Bails out if stopExpTimer has already run, because cancel does not interrupt a task
          // that is already executing.
          if (expTimer == null) {return;}
          // Flips the mode when the setting's staleness disagrees with it; e.g. a setting reaching
          // 60 minutes in normal mode restarts the adjust timer in fast mode. Otherwise it only
          // creates a missing adjust timer, as on the first tick 15 seconds after start.
          if ((isExpiredWarning() && timerNormalMode) || (!isExpiredWarning() && !timerNormalMode)) {
            stopAdjTimer();
            startAdjTimer(!timerNormalMode);
          }
          else if (adjTimer == null) {
            startAdjTimer(timerNormalMode);
          }
        }
      }
    };
    expTimer = expTimer == null ? new Timer("BaroMonitor") : expTimer;
    long secDelay  = 15;
    long msecPeriod = 1000 * secDelay;
    expTimer.schedule(timerExp, msecPeriod, msecPeriod); // Set timer
  }

  private static void stopExpTimer() {
    synchronized (BaroAltimeter.class) {
      if (expTimer != null) {
        expTimer.cancel();
        expTimer = null;
      }
      // Also stops the adjust timer, under the same lock the monitor task holds, so the two cannot
      // interleave.
      stopAdjTimer();
    }
  }
}
