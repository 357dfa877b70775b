/*
 * Turns device sensor readings into smoothed heading, pitch and roll in degrees, held in public
 * static fields for other code to read. useRotationVector picks the source: either the
 * rotation-vector sensor, or the accelerometer plus magnetic-field pair. The listener ignores
 * readings from the other source. Each accepted reading becomes a rotation matrix, is remapped for
 * the screen rotation, converted to angles and passed through a complementary filter. setup must
 * run before start, stop or suspend. start registers the listener from a background task, and a
 * generation counter lets stop or a later start cancel a registration that is still pending.
 */
package com.eldatia.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class Compass {

    /**
     * heading stays -1 until the first accepted reading and is reset to -1 by every stop or
     * suspend.
     */
    public static float heading = -1.0f;        // "standard" compass heading in degrees (0~360, -1 = error)
    public static float pitch = 0.0f;           // device pitch in degrees
    public static float roll = 0.0f;            // device roll in degrees
    public static float headingOffset = 0.0f;   // offset of device orientation compared to flight orientation
    public static boolean useRotationVector = true;
    /**
     * Records whether the compass was started, so resume re-registers after suspend but not after
     * stop.
     */
    static boolean enabled;

    // energy-saving complementary filter coefficients (to avoid doing any trig)
    // the lower the dampCoeff, the more responsive is the system and the more jumping
    // you see with a low-power sensor set
    private static final float dampCoeff = 0.3f;

    /**
     * Each source keeps its own raw and filtered angles, so one source's filter state is never fed
     * by the other.
     */
    private static float rvHeadingRaw;
    private static float rvPitchRaw;
    private static float rvRollRaw;
    private static float rvHeadingFiltered;
    private static float rvPitchFiltered;
    private static float rvRollFiltered;

    private static float amHeadingRaw;
    private static float amPitchRaw;
    private static float amRollRaw;
    private static float amHeadingFiltered;
    private static float amPitchFiltered;
    private static float amRollFiltered;

    private static SensorManager mSensorManager;
    private static Sensor mSensorRV;
    private static Sensor mSensorACC;
    private static Sensor mSensorMF;
    private static float[] mGravity;
    private static float[] mGeomagnetic;
    private static float[] mRotation;
    private static float[] orientationVals= new float[3];
    private static float[] mRotMatrix = new float[16];
    private static float[] mIncMatrix = new float[16];
    /**
     * Bumped by every start and stop; a queued registration goes ahead only if no bump came after
     * it was queued.
     */
    private static int registerGeneration;


    // The sensor listener
    private static SensorEventListener compassListener = new SensorEventListener(){

        public void onAccuracyChanged(Sensor sensor, int accuracy){
            // we do not use this, but we have to implement it as a part of the SensorEventListener
            // interface
        }

        public void onSensorChanged(SensorEvent event){

            switch (event.sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER:
                    if (useRotationVector)
                        break;
                    // Cloned because the system may reuse the event's values array for later
                    // events.
                    mGravity = event.values.clone();
                    processSensorData(SensorSource.ACCMAGNETIC);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    if (useRotationVector)
                        break;
                    mGeomagnetic = event.values.clone();
                    processSensorData(SensorSource.ACCMAGNETIC);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    if (!useRotationVector)
                        break;
                    mRotation = event.values.clone();
                    processSensorData(SensorSource.ROTATION);
                    break;
            }
        }
    };


    private static void processSensorData(SensorSource sensorSource)
    {
        boolean ok = false;

        // Needs one accelerometer and one magnetic reading. Both are cleared after use, so the
        // next matrix waits for a fresh pair. When getRotationMatrix returns false, no angles are
        // updated.
        if (sensorSource == SensorSource.ACCMAGNETIC && mGravity != null && mGeomagnetic != null)
        {
            ok = SensorManager.getRotationMatrix(mRotMatrix, mIncMatrix, mGravity, mGeomagnetic);
            mGravity = null;
            mGeomagnetic = null;
        }

        if (sensorSource == SensorSource.ROTATION && mRotation != null)
        {
            SensorManager.getRotationMatrixFromVector(mRotMatrix,mRotation);
            mRotation = null;
            ok = true;
        }

        // Remaps so the angles follow the screen as displayed; at ROTATION_0 the device axes
        // already match.
        if (ok) {
            switch (EldaTiaActivity.screenRotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(mRotMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRotMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRotMatrix);
                    break;
            }

            // getOrientation yields azimuth, pitch and roll in radians. Pitch is negated below, so
            // a raw -0.5 rad becomes about +28.6 degrees.
            SensorManager.getOrientation(mRotMatrix,orientationVals);

            if (sensorSource == SensorSource.ACCMAGNETIC)
            {
                amHeadingRaw = (float)Math.toDegrees(orientationVals[0]);
                amPitchRaw = -(float)Math.toDegrees(orientationVals[1]);
                amRollRaw = (float)Math.toDegrees(orientationVals[2]);

                amHeadingFiltered = calculateFilteredAngle(amHeadingRaw, amHeadingFiltered);
                amPitchFiltered = calculateFilteredAngle(amPitchRaw, amPitchFiltered);
                amRollFiltered = calculateFilteredAngle(amRollRaw, amRollFiltered);

                heading = GeoPoint.normalizeDirectionFloat(amHeadingFiltered);
                pitch = amPitchFiltered;
                roll = amRollFiltered;
            }

            if (sensorSource == SensorSource.ROTATION)
            {
                rvHeadingRaw = (float)Math.toDegrees(orientationVals[0]);
                rvPitchRaw = -(float)Math.toDegrees(orientationVals[1]);
                rvRollRaw = (float)Math.toDegrees(orientationVals[2]);

                rvHeadingFiltered = calculateFilteredAngle(rvHeadingRaw, rvHeadingFiltered);
                rvPitchFiltered = calculateFilteredAngle(rvPitchRaw, rvPitchFiltered);
                rvRollFiltered =  calculateFilteredAngle(rvRollRaw, rvRollFiltered);

                heading = GeoPoint.normalizeDirectionFloat(rvHeadingFiltered);
                pitch = rvPitchFiltered;
                roll = rvRollFiltered;
            }

        }
    }

    private enum SensorSource
    {
        ROTATION,
        ACCMAGNETIC
    }


    // Kalman, alphabeta, or complementary filters can be used
    // It would be interesting to compare these...
    private static float calculateFilteredAngle(float rawAngle,float filteredAngle)
    {
            float heading;
            float diff;
            // Moves the filtered value 30% of the way toward the reading along the shorter arc.
            // Example: filtered 170 and raw -170 give a difference of -340, wrapped to 20, so the
            // result is 170 + 6 = 176 instead of swinging back through zero.
            diff = adjustAngle(rawAngle - filteredAngle);
            heading = filteredAngle + dampCoeff*diff;
            // Wraps the result too, e.g. 178 + 0.3 * 10 = 181 becomes -179.
            return adjustAngle(heading);
    }

    // keeps angle in range -180..180
    private static float adjustAngle(float angle)
    {
        // Output lies in [-180, 180), so exactly 180 maps to -180. The loops also handle several
        // turns, e.g. 540 becomes -180.
        while (angle >= 180)
        {
            angle -= 360;
        }
        while (angle < -180)
        {
            angle += 360;
        }
        return angle;
    }


    /**
     * Only looks the sensors up; nothing is registered until start.
     */
    public static void setup(Activity a)
    {
        mSensorManager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        mSensorRV = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mSensorACC = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMF = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Shares the class lock with the registration task and stop, so registering and unregistering
     * cannot interleave.
     */
    public static synchronized void start(){
        // when the activity starts up or resumes, register (or reregister) the
        // compass listener with the Sensor Manager
        if (mSensorManager != null) {
            enabled = true;
            // Capturing the generation lets a later stop or start invalidate this task before it
            // runs.
            final int generation = ++registerGeneration;
            BaseActivity.backgroundTaskShort(new Thread("Register Compass Listeners Thread"){
                @Override
                public void run() {
                    synchronized (Compass.class) {
                        // A stop or newer start came after this task was queued, so registering
                        // now would undo it.
                        if (generation != registerGeneration)
                            return;
                        mSensorManager.registerListener(Compass.compassListener, mSensorRV,  SensorManager.SENSOR_DELAY_UI);
                        mSensorManager.registerListener(Compass.compassListener, mSensorACC, SensorManager.SENSOR_DELAY_UI);
                        mSensorManager.registerListener(Compass.compassListener, mSensorMF,  SensorManager.SENSOR_DELAY_UI);
                    }
                }
            });
        }
    }

    public static void stop(){
        stop(true);
    }

    private static synchronized void stop(boolean disable) {
        // Invalidates any registration task still queued by start.
        registerGeneration++;
        // unregister compass listener
        mSensorManager.unregisterListener(compassListener);
        heading = -1;
        // stop clears enabled, while suspend keeps it so that resume restarts.
        enabled = disable ? false : enabled;
    }

    public static void suspend() {
        stop(false);
    }

    public static void resume()
    {
        if (enabled)
            start();
    }
}
