/*
 * Hosts the scratch pad. On back, it decides whether the scratch route goes to the map or first to
 * a prompt about updating the flight plan. The running-app notification is shown only while the
 * activity is paused.
 */
package com.eldatia.core;

import android.os.Bundle;

/*
 * Presents the scratch pad in a standalone activity.
 */
public class ScratchPadActivity extends StandaloneActivity {

	@Override
	public void onPause() {
		super.onPause();
		BaseActivity.showAppRunningNotification(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BaseActivity.hideAppRunningNotification(this);
	}

	@Override
	public void onBackPressed() {
		// If the routes are unchanged, the map gets null and the activity closes. If they differ
		// and the plan is non-empty, only the suggestion is shown and the activity stays open. If
		// they differ and the plan is empty, the map gets the scratch route.
		if (currentFragment == null || !(currentFragment instanceof ScratchPadFragment)) {
			super.onBackPressed();
		} else {
			ScratchPadFragment sp = (ScratchPadFragment) currentFragment;
			String plannedRoute = sp.getPlannedRoute();
			String scratchRoute = sp.getScratchRoute();
			if (scratchRoute.equals(plannedRoute))
				scratchRoute = null;
			else if (plannedRoute.length() > 0) {
				sp.suggestUpdateFlightplan(plannedRoute, scratchRoute);
				return;
			}
			sp.updateMapPage(scratchRoute);
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.standaloneactivity);
		showScratchPad();
	}
}
