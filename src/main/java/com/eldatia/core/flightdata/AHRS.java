/*
 * Holds one listener and forwards attitude readings to it. startMonitoring sets the listener and
 * stopMonitoring clears it. Every forwarding method is synchronized and drops readings while no
 * listener is set. GDL90 AHRS records enter through setData, while subclasses can push values
 * through the direct setters.
 */
package com.eldatia.core.flightdata;

import android.content.Context;
import android.os.Handler;

import com.eldatia.core.GDL90;

public class AHRS {

    public interface AHRSListener{
        void onPitchRollChanged(float pitch, float roll);
        void onLateralDegreesChanged(float lateralDegrees);
        void onLateralAccelerationChanged(float lateralAcceleration);
    }

    public String name;
    /**
     * Null until startMonitoring and again after stopMonitoring; the Context and Handler arguments
     * are not kept here.
     */
    private AHRSListener listener;

    public AHRS(String name){
        this.name = name;
    }

    public synchronized void startMonitoring(Context ctx, Handler h, AHRSListener l){
        this.listener = l;
    }

    public synchronized void stopMonitoring(Context ctx){
        this.listener = null;
    }

    public synchronized void setData(GDL90.AHRSData data){
        if(data != null && listener != null){
            if(data.validPitch && data.validRoll){
                // Roll is negated on this path only, so a received roll of 10 reaches the listener
                // as -10. The pair is sent only when both pitch and roll are marked valid, and
                // setData never reports lateral acceleration.
                listener.onPitchRollChanged(data.pitch, -data.roll);
            }
            if(data.validLateralDegrees){
                listener.onLateralDegreesChanged(data.lateralDegrees);
            }
        }
    }

    // Direct setter methods for different data types
    public synchronized void setPitchRoll(float pitch, float roll) {
        if (listener != null) {
            listener.onPitchRollChanged(pitch, roll);
        }
    }

    public synchronized void setLateralDegrees(float lateralDegrees) {
        if (listener != null) {
            listener.onLateralDegreesChanged(lateralDegrees);
        }
    }

    public synchronized void setLateralAcceleration(float lateralAcceleration) {
        if (listener != null) {
            listener.onLateralAccelerationChanged(lateralAcceleration);
        }
    }

}
