/*
 * Weather source for ADS-B playback that switches to internet weather when no data arrives. A
 * 30-second watchdog is armed at construction and re-armed on every handled object. When it fires
 * and playback is off, it forces internet weather; otherwise it reschedules itself.
 */
package com.eldatia.core.weather;

import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;

public class PlaybackGDL90Weather extends GDL90Weather {
	private final int timeout = 30000;
	private Runnable switchToInternet = new Runnable() {
		public void run() {
			if (!PlaybackGDL90Weather.this.isPlayback()) {
		    	((EldaTiaActivity)baseActivity).forceInternetWeather();
		    } else {
				baseActivity.postDelayed(switchToInternet, timeout);
		    }
		}
	};
		
	public PlaybackGDL90Weather(EldaTiaActivity baseActivity,
			Runnable newWeather, Database database) {
		super(baseActivity, newWeather, database, "ADS-B Playback");
		forceDataSource = true;
		baseActivity.postDelayed(switchToInternet, timeout);
	}
	
	@Override
	protected void getRawData(RawGDL90Data data) {
		// Supplies no data, waiting up to one second or until notified on this object.
		data.data = null;
		data.length = 0;
		synchronized (this) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void handleGDL90Object(Object obj) {
		baseActivity.removeCallbacks(switchToInternet);
		baseActivity.postDelayed(switchToInternet, timeout);
		super.handleGDL90Object(obj);
	}
}
