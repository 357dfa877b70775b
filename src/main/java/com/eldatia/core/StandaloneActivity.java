/*
 * Shows a stack of fragments in R.id.fragment under a themed action bar on a black window. Back
 * pops the top fragment and calls done() once none is left, and preference rechecks also reach the
 * visible fragment.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;

public class StandaloneActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// set background
		Window window = getWindow();
        // Window features must be requested before content is added to the window, or Android
        // throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        android.app.ActionBar actionBar = super.getActionBar();
        Drawable background = getResources().getDrawable(R.drawable.action_bar_bg);
        actionBar.setBackgroundDrawable(background);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
    }

	@Override
	protected SharedPreferences recheckPrefs(Context c) {
		SharedPreferences prefs = super.recheckPrefs(c);
		if (currentFragment != null) {
			currentFragment.recheckPrefs(prefs);
		}
		return prefs;
	}

	@Override
	public void onBackPressed() {
		removeTopFragment();
		if (currentFragment == null) {
			done();
		}
	}

	protected int getFragmentViewID() {
		return R.id.fragment;
	}
}
