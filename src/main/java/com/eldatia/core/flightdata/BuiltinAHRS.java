/*
 * Feeds the AHRS listener from the device's own orientation and accelerometer sensors.
 * startMonitoring registers this object for both sensors on the given Handler, and stopMonitoring
 * unregisters them. Each sensor event is routed by comparing its sensor with the stored ones.
 */
package com.eldatia.core.flightdata;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class BuiltinAHRS extends AHRS implements SensorEventListener {

    Sensor orientationSensor, linearAccelSensor;

    public BuiltinAHRS(){
        super("BuiltinAHRS");
    }

    @Override
    public void startMonitoring(Context ctx, Handler handler, AHRSListener listener) {
        super.startMonitoring(ctx, handler, listener);
        SensorManager sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
    }

    @Override
    public void stopMonitoring(Context ctx) {
        super.stopMonitoring(ctx);
        SensorManager sensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this, orientationSensor);
        // With the fields cleared, an event still in flight matches neither branch in
        // onSensorChanged.
        orientationSensor = null;
        sensorManager.unregisterListener(this, linearAccelSensor);
        linearAccelSensor = null;
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        if(ev.sensor == orientationSensor){
            // Pitch becomes its absolute value minus 90, so -30 and 30 both give -60. Roll is
            // passed as reported, without the sign flip that AHRS.setData applies.
            setPitchRoll(Math.signum(ev.values[1]) * ev.values[1] - 90, ev.values[2]);
        }else if(ev.sensor == linearAccelSensor){
            // Only the x axis of the accelerometer reading is used, and it is reported as lateral
            // acceleration.
            setLateralAcceleration(ev.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
