/*
 * Shows the runway scout screen with its own internet weather source and passes results from child
 * activities back to its caller. Flags and plate lists from each result are merged into one return
 * intent.
 */
package com.eldatia.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Weather;

import java.util.ArrayList;

public class RunwayScoutActivity extends StandaloneActivity {
	private InternetWeather weather;
	
	
	/**
	 * Collects extras across every child result and is sent back on each setResult.
	 */
	private Intent returnIntent = new Intent();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) {
			return;
		}
		
		boolean check = data.getBooleanExtra("checkPrefs", false);
		if (check) {
			returnIntent.putExtra("checkPrefs", true);
		}

		if (data.hasExtra("plates")) {
			ArrayList<Parcelable> newPlates = data.getParcelableArrayListExtra("plates");
			
			// Plates collected earlier are appended after the new ones, so nothing from earlier
			// results is lost.
			if (returnIntent.hasExtra("plates")) {
				newPlates.addAll(returnIntent.getParcelableArrayListExtra("plates"));
			}
			
			returnIntent.putExtra("plates", newPlates);
		}
		
		setResult(RESULT_OK, returnIntent);
		// For request 1 the activity finishes even when the bundle holds no airport or direct-to
		// target.
		if (requestCode == 1) {
			Bundle b = data.getExtras();
			handleBundle(b, returnIntent);
			finish();
		}
	}
	
	private void handleBundle(Bundle b, Intent out) {
		if (b == null) return;
		String id = b.getString("com.eldatia.value.airport");
		String destination = b.getString("directto");
		// Either a non-empty airport or a non-empty direct-to destination is enough to copy the
		// bundle into the result.
		if ((id != null) && (id.length()>0) || destination!=null && destination.length()>0) {
			out.putExtras(b);
			setResult(RESULT_OK, out);
			finish();
		}
	}
	
	@Override
	public Weather getWeatherSource() {
		return weather;
	}

	// Nothing to redraw in this activity when weather updates arrive.
	private Runnable rinvalidate = new Runnable() {
		public void run() {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		weather = new InternetWeather(this, rinvalidate, db);
		weather.loadPrefs(prefs);
		weather.activate();
		
		// Passes the saved auth cookie, or null when none is stored, to AuthFetcher.
		AuthFetcher.setCookie(prefs.getString("authcookie_cookie", null));
		
		setContentView(R.layout.standaloneactivity);
		showRunwayScout();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		AuthFetcher.removeCookieWatcher(weather);
	}
}
