/*
 * Times a flight and logs it. start records the departure and stop records the arrival, and a
 * flight record is saved only when both positions are nonzero. startOrStop switches between the
 * two using the ImageViewer's current marker and its closest airport. save and load keep the
 * departure data with the base timer state under the tag prefix.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

public class FlightTimer extends Timer {

  private FlightPlan fp;
  private ImageViewer iv;
  private String depIcao = null;
  private double depLat = 0;
  private double depLon = 0;
  /**
   * When false, stop returns at once and the timer keeps running.
   */
  private boolean stopEnabled = true;
  
  public FlightTimer(BaseActivity ba, TextView timerView, String tag, FlightPlan fp, ImageViewer iv){
    super(ba, timerView, tag);
    this.fp = fp;
    this.iv = iv;
  }
  
  public void start(String depIcao, double depLat, double depLon){
    reset();
    iv.resetTrack();
    this.depIcao = depIcao;
    this.depLat = depLat;
    this.depLon = depLon;
    super.start();
    // A position of exactly (0,0) means no position; startOrStop passes it when there is no
    // current marker.
    if(this.depLat == 0 && this.depLon == 0)
      this.baseActivity.toast("Departure GPS position not available, flight will not be saved");
    else
      this.baseActivity.toast("Flight timer and track reset, logging started");
  }
  
  public void stopEnabled(boolean stopEnabled){
    this.stopEnabled = stopEnabled;
  }
  
  public void stop(String arrIcao, double arrLat, double arrLon){
    if(!this.stopEnabled)
      return;
    super.stop();
    // Both the departure and the arrival need a nonzero coordinate pair before the flight is added
    // with the elapsed time and the planned route.
    if((depLat != 0 || depLon != 0) && (arrLat != 0 || arrLon != 0))
      EditFlight.addFlight(baseActivity, null, depIcao, depLat, depLon, arrIcao, arrLat, arrLon, start * 1000L, getElapsedSeconds(), fp.getPlannedRoute(), warning);
    else
      this.baseActivity.toast("Departure or arrival GPS position not available, flight not saved");
  }
  
  protected void startOrStop(){
    GeoPoint gp = iv.getMarkerCurrent();
    double lat = 0, lon = 0;
    String aIcao = null;
    if(gp != null) {
      aIcao = iv.closestAirportIcao(gp.lat, gp.lon);
      lat = gp.lat;
      lon = gp.lon;
    }
    if(running)
      stop(aIcao, lat, lon);
    else
      start(aIcao, lat, lon);
  }
  
  public void reset() {
    depIcao = null;
    depLat = 0;
    depLon = 0;
    super.reset();
  }
  
  public void save(){
    super.save();
    // Writes the departure data on a background thread through apply, after the base class has
    // saved its own state.
    BaseActivity.backgroundTaskShort(new Thread("Save Flight Timer State"){
      public void run(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(tag+"timer_departure", depIcao);
        e.putFloat(tag+"timer_dep_lat", (float)depLat);
        e.putFloat(tag+"timer_dep_lon", (float)depLon);
        e.apply();
      }
    });
  }
  
  public void load(){
    super.load();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
    depIcao = prefs.getString(tag+"timer_departure", null);
    // Coordinates are stored as floats, so reloaded values keep only float precision.
    depLat = prefs.getFloat(tag+"timer_dep_lat", 0);
    depLon = prefs.getFloat(tag+"timer_dep_lon", 0);
  }
  
}
