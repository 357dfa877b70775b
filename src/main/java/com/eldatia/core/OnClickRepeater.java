package com.eldatia.core;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class OnClickRepeater implements View.OnTouchListener {

    //The Handler that will execute the repeating runnable
    private Handler handler = new Handler();
    private final View.OnClickListener clickListener;
    private View downView = null;
    private final int normalInterval;
    private int initialInterval;

    //The Runnable that repeats the click and then posts itself to the handler for further execution
    private Runnable handlerRunnable = new Runnable() {
        public void run() {
            // The next repetition is posted before the click runs, so the interval counts from the
            // start of each click.
            handler.postDelayed(this, normalInterval);
            clickListener.onClick(downView);
        }
    };

    public OnClickRepeater(int initialIntervalMillis, int normalIntervalMillis, View.OnClickListener clickListener) {
        this.initialInterval = initialIntervalMillis;
        this.normalInterval = normalIntervalMillis;
        this.clickListener = clickListener;
    }

    public OnClickRepeater(View.OnClickListener clickListener) {
        // By default it repeats after 500 ms, then every 100 ms.
        this(500, 100, clickListener);
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drop any pending repeat so a second down cannot start a parallel chain.
                handler.removeCallbacks(handlerRunnable);
                downView = v;
                handler.postDelayed(handlerRunnable, initialInterval);
                // The first click fires at once. Repeats begin after initialInterval.
                clickListener.onClick(v);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only up and cancel stop repeating. Moving off the view does not.
                handler.removeCallbacks(handlerRunnable);
                downView = null;
                break;
        }
        // A clickable view still handles the touch itself. Otherwise the touch is consumed here.
        return !v.isClickable();
    }
}
