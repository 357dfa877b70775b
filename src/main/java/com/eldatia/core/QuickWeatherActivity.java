/*
 * Standalone screen showing the quick weather view fed by an InternetWeather source, which
 * getWeatherSource exposes. onCreate configures that source from the default preferences and
 * activates it before the layout and view are shown. onDestroy removes it from AuthFetcher's
 * cookie watchers.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.Weather;

public class QuickWeatherActivity extends StandaloneActivity {
   private InternetWeather weather;

   public Weather getWeatherSource() {
      return weather;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      weather = new InternetWeather(this, null, db);
      weather.loadPrefs(prefs);
      weather.activate();
      setContentView(R.layout.standaloneactivity);
      showQuickWeather();
   }

   @Override
   public void onResume() {
      super.onResume();
      BaseActivity.hideAppRunningNotification(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      AuthFetcher.removeCookieWatcher(weather);
   }
}
