/*
 * Preference screen loaded from the briefing XML resource. Orientation is applied through a
 * ScreenInfo when the screen is created and resumed, and released when it is paused and destroyed.
 * The result is set to OK when the screen is created.
 */
package com.eldatia.core;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BriefingPrefs extends PreferenceActivity {

    private BaseActivity.ScreenInfo si = new BaseActivity.ScreenInfo();

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on resume because onPause releases it.
        BaseActivity.setupScreenOrientation(this, si);
    }

    @Override
    protected void onPause() {
        super.onPause();
        si.onDestroy();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        si.onDestroy();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        addPreferencesFromResource(R.xml.briefing);
        BaseActivity.setupScreenOrientation(this, si);
        // Set at creation so the result is OK however the screen is closed.
        setResult(RESULT_OK, new Intent());
    }

}
