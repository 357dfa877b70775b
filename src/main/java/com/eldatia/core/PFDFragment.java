/*
 * Hosts the primary flight display view and feeds it sensor data while the fragment is resumed.
 * onCreateView inflates the layout and wires the PFD view's buttons and ground-pointer setting.
 * onResume creates a HandlerThread, gives its Handler to the view, schedules a repeating redraw
 * and attaches the activity's AHRS source with this fragment as the listener. The AHRSListener
 * callbacks push pitch, roll and lateral values into the view. onPause detaches the source, clears
 * the handler and quits the thread, so resume and pause must stay paired.
 */
package com.eldatia.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.eldatia.core.flightdata.AHRS;

public class PFDFragment extends BaseFragment implements AHRS.AHRSListener {
    private View rootView;
    private PFD pfd;
    HandlerThread thread;
    Handler pfdHandler;
    AHRS ahrs;

    static PFDFragment newInstance() {
        return new PFDFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        thread = BaseActivity.backgroundTaskLong(new HandlerThread("AHRS/PFD " + (
                ahrs != null ? "type " + ahrs.name : "(no sensors)")));
        pfdHandler = new Handler(thread.getLooper());
        pfd.setHandler(pfdHandler);
        // The first redraw runs after 2000 ms, then the runnable reposts itself every 500 ms; the
        // null check on pfdHandler ends the loop once onPause clears that field.
        pfdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pfd != null) {
                    pfd.postDraw();
                }
                if (pfdHandler != null) {
                    pfdHandler.postDelayed(this, 500);
                }
            }
        }, 2000);

        setAHRS(baseActivity.getAHRSSource());
    }

    /**
     * Stops the previous source before switching, so only one source reports to this fragment;
     * passing null just detaches.
     */
    public void setAHRS(AHRS a) {
        if (ahrs != null) {
            ahrs.stopMonitoring(baseActivity);
        }
        ahrs = a;
        if (ahrs != null) {
            ahrs.startMonitoring(baseActivity, pfdHandler, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the sensor source comes first, while pfdHandler still exists, before the
        // handler and thread are torn down.
        setAHRS(null);

        pfd.setHandler(null);
        pfdHandler = null;
        thread.quit();
        thread = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pfdfragment, container, false);

        pfd = (PFD) rootView.findViewById(R.id.pfdview);
        pfd.setRecenterView((Button) rootView.findViewById(R.id.pfdRecenterButton));
        pfd.setResetView((Button) rootView.findViewById(R.id.pfdResetButton));
        pfd.setGroundPointer(EldaTiaActivity.groundPointer);
        return rootView;
    }

    public void setGroundPointer(boolean on) {
        if (pfd != null) {
            pfd.setGroundPointer(on);
        }
    }

    @Override
    public void onPitchRollChanged(float pitch, float roll) {
        if (pfd != null) {
            pfd.setPitchRoll(pitch, roll);
        }
    }

    @Override
    public void onLateralDegreesChanged(float degs) {
        if (pfd != null) {
            pfd.setLateralDegrees(degs);
        }
    }

    @Override
    public void onLateralAccelerationChanged(float a) {
        if (pfd != null) {
            pfd.setLateralAcceleration(a);
        }
    }

    @Override
    public void useNightMode(boolean useColor) {
        super.useNightMode(useColor);
        if (pfd != null) {
            pfd.setNightMode(useColor);
        }
    }

}
