/*
 * Base fragment that keeps a reference to its host BaseActivity, refreshed in onCreate, onResume
 * and useNightMode, and passes toasts and handler posts through it. While no activity is held, the
 * post methods return false, getHandler returns null and toasts are dropped. done pops this
 * fragment and finishes the activity once no fragment is left.
 */
package com.eldatia.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public BaseActivity baseActivity = null;

    public BaseFragment() {
        baseActivity = (BaseActivity) getActivity();
    }

    public void useNightMode(boolean nightMode) {
        // Sets a static flag, so it applies to every activity, not just this fragment's host.
        BaseActivity.nightMode = nightMode;
        baseActivity = (BaseActivity) getActivity();
    }

    public void done() {
        baseActivity.removeTopFragment();
        if (baseActivity.currentFragment == null)
            baseActivity.done();
    }

    /**
     * Class simple name followed by each argument value joined with "|", in the bundle's key
     * iteration order; a fragment with arguments 42 and true gives a signature such as
     * "SomeFragment|42|true".
     */
    public String getSignature() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        Bundle b = getArguments();
        if (b != null) {
            for (String key : b.keySet()) {
                builder.append("|");
                builder.append(b.get(key).toString());
            }
        }
        return builder.toString();
    }

    public void recheckPrefs(SharedPreferences prefs) {
    }

    public void updateDisplay() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = (BaseActivity) getActivity();
    }

    public void onResume() {
        super.onResume();
        baseActivity = (BaseActivity) getActivity();
    }

    /**
     * Any failure to start the activity is shown as a toast of the exception message instead of
     * being thrown.
     */
    public void startActivity(Intent i) {
        try {
            super.startActivity(i);
        } catch (Exception e) {
            String msg = e.getMessage();
            toast(msg);
        }
    }

    public void toast(String msg) {
        if (baseActivity != null)
            baseActivity.toast(msg);
    }

    public Handler getHandler() {
        return baseActivity != null ? baseActivity.getHandler() : null;
    }

    public boolean post(Runnable r) {
        return baseActivity != null ? baseActivity.post(r) : false;
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return baseActivity != null ? baseActivity.postDelayed(r, delayMillis) : false;
    }

    public boolean postAtTime(Runnable r, long uptimeMillis) {
        return baseActivity != null ? baseActivity.postAtTime(r, uptimeMillis) : false;
    }

    public void removeCallbacks(Runnable r) {
        if (baseActivity != null)
            baseActivity.removeCallbacks(r);
    }
}
