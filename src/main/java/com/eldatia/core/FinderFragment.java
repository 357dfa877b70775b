/*
 * Guides the pilot to one airport's runway. The fragment looks up the runway for the ident given
 * to newInstance, passes its size, name, heading and position to the VisualAssist view, and then
 * shows distance, bearing, ground speed, time, height above the runway and descent rate from live
 * flight data. onCreate reads the ident, and onCreateView inflates the layout and calls
 * setupViews, which sets dest. The flight data listener is registered in onResume and removed in
 * onPause. Each update that has a location posts updatePosition, which needs both rootView and
 * dest to be set already.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

public class FinderFragment extends BaseFragment {

  private View rootView;
  /**
   * Airport ident read back from the fragment arguments; when it is null, setupViews is skipped.
   */
  private String ident;
  /**
   * Last flight data that had a location; it stays null until the first fix arrives.
   */
  private FlightDataSource.FlightData curpos = null;
  /**
   * Runway position and altitude built in setupViews; it stays null when no runway row is found.
   */
  private Location dest = null;
  /**
   * Whether the latest flight data update carried a location.
   */
  private boolean hasGPS = false;
  /**
   * Plane icon settings loaded in recheckPrefs; the defaults here match the fallback values used
   * there.
   */
  private int planeShape = 0;
  private int planeTrans = 170;
  private int planeSize = 2;
  
  /**
   * Static, so hiding the warning lasts across all later instances; it starts false, so the warning
   * container starts shown.
   */
  private static boolean warningHidden = false;
  
  /**
   * The ident is stored in the arguments Bundle under the same key that onCreate reads, so it
   * survives the fragment being recreated.
   */
  public static FinderFragment newInstance(String ident){
    FinderFragment ff = new FinderFragment();
    Bundle args = new Bundle();
    args.putString("com.eldatia.value.ident", ident);
    ff.setArguments(args);
    return ff;
  }

  @Override
  public void recheckPrefs(SharedPreferences prefs) {
    super.recheckPrefs(prefs);
    
    String planeShapeStr = prefs.getString("planeshape", "0");
    try {
      planeShape = Integer.parseInt(planeShapeStr);
    }
    catch(Exception e) {
      planeShape = 0;
    }
    
    String planeTransStr = prefs.getString("planetrans", "170");
    try {
      planeTrans = Integer.parseInt(planeTransStr);
    }
    catch(Exception e) {
      planeTrans = 170;
    }
    
    String planeSizeStr = prefs.getString("planesize", "2");
    try {
      planeSize = Integer.parseInt(planeSizeStr);
    }
    catch(Exception e) {
      planeSize = 2;
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Paired with the unregister call in onPause, so the fragment gets no updates while it is not
    // in the foreground.
    FlightDataManager.registerDataListener(baseActivity, myfdl);
  }

  @Override
  public void onPause() {
    super.onPause();
    FlightDataManager.unregisterDataListener(baseActivity, myfdl);
  }

  private FlightDataSource.FlightDataListener myfdl = new FlightDataSource.FlightDataListener() {

    @Override
    public void onFlightDataChanged(FlightDataSource.FlightData fd) {
      // A null update or one without a location clears hasGPS.
      hasGPS = fd != null && fd.LOC != null;
      // keep the last known position when the fix is lost
      curpos = hasGPS ? fd : curpos;
      // Nothing is redrawn after a lost fix, so the screen keeps the last values shown.
      if(hasGPS) {
        post(new Runnable() {
          public void run() {
            updatePosition();
          }
        });
      }
    }

    @Override
    public void onFlightDataUnavailable() {
      // Loss of the data source is handled as a null update: hasGPS is cleared and curpos is kept.
      onFlightDataChanged(null);
    }

    @Override
    public void onFlightDataAvailable() {
      // noop
    }
    
  };
  
  private void updatePosition(){
    VisualAssist va = (VisualAssist)rootView.findViewById(R.id.visualassist);
    // Heading falls back to 0 when the data has no magnetic course.
    int hdg = curpos.magCRS != null ? GeoPoint.normalizeDirectionInt(curpos.magCRS.floatValue()) : 0;
    va.setTrack(hdg);
    float distM = curpos.LOC.distanceTo(dest);
    double dist = BaseActivity.getMilesFromM(distM);
    // round down to one decimal place
    dist = (int)(dist * 10) / 10.0;
    va.setDistance(hasGPS ? dist : -1);
    int bearing = new GeoPoint(curpos.LOC).bearingToMag(new GeoPoint(dest));
    va.setCourse(hasGPS ? bearing : 0);
    // GS is in m/s; convert to knots, then to display units
    int GSkts = (hasGPS && curpos.GS != null ? (int)BaseActivity.getMilesFromNM(curpos.GS * 1.94384449244) : 0);
    TextView tv = (TextView)rootView.findViewById(R.id.finder_groundspeed);
    tv.setText("" + (GSkts > 0 ? GSkts : "---") + " " + BaseActivity.getSpeedUnits());
    // altitude above destination, metres to feet
    Integer altDiff = (hasGPS && curpos.ALT != null ? (int)Math.round((curpos.ALT - dest.getAltitude()) * 3.280839895) : null);
    tv = (TextView)rootView.findViewById(R.id.finder_altitude);
    tv.setText((altDiff != null ? altDiff.toString() : "-----") + " ft");
    tv= (TextView)rootView.findViewById(R.id.finder_time);
    
    // Time to go is distance divided by speed, in hours, and is computed only for a positive speed
    // so there is no division by zero. For example, 12.3 at 120 gives 0.1025 h, which is 0 h, 6
    // min and 9 s, shown as 00:06:09.
    if(GSkts > 0){
      double timereq = dist / GSkts;
      int Hrs = (int)timereq;
      int Mins = (int)((timereq - Hrs) * 60.0);
      int Secs = (int)((((timereq - Hrs) * 60.0) - Mins) * 60.0);
  
      if(hasGPS)
        tv.setText(String.format("%02d:%02d:%02d", Hrs, Mins, Secs));
      else
        tv.setText("--:--:--");
  
      tv = (TextView)rootView.findViewById(R.id.finder_descentrate);
      int fpm;
      // A descent rate needs at least one whole minute remaining, otherwise the divisor is zero.
      // Leftover seconds are dropped, so 984 ft over 6 min gives 164 fpm. A negative result means
      // the aircraft is below the runway.
      if(Mins > 0 || Hrs > 0) {
        if(hasGPS && altDiff != null) {
          fpm = (int)((double)altDiff / ((Hrs * 60.0) + (double)Mins));
          String fpmStr = fpm + " fpm ";
          if(fpm < 0) fpmStr += " (climb!)";
          tv.setText(fpmStr);
        }
        else {
          tv.setText("---- fpm ");
        }
      }
      else {
        tv.setText("---- fpm ");
      }
    }
    else{
      // With no ground speed only the time shows dashes; the descent rate text keeps whatever it
      // showed before.
      tv.setText("--:--:--");
    }
    
    tv = (TextView)rootView.findViewById(R.id.finder_distance);
    tv.setText("" + (hasGPS ? Double.toString(dist) : "---") + " " + BaseActivity.getDistanceUnits());
    tv = (TextView)rootView.findViewById(R.id.finder_bearing);
    // degree sign
    tv.setText((hasGPS ? String.format("%03d", bearing) : "---") + (char)0x00B0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        
    Bundle args = getArguments();
    if(args != null){
      ident = args.getString("com.eldatia.value.ident");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    rootView = inflater.inflate(R.layout.finder, container, false);
    // Preferences are read before setupViews so the current plane icon settings reach the view.
    recheckPrefs(PreferenceManager.getDefaultSharedPreferences(baseActivity));
    if(ident != null)
      setupViews();
    return rootView;
  }

  /**
   * Reads the airport's runways, ordered by ident and runway, and uses only the first row.
   */
  private void setupViews() {
    Cursor c = null;
    ImageViewer.Runway r = null;
    try {
      // Any exception from the query is swallowed and leaves r null; the cursor is closed in
      // either case.
      c = baseActivity.db.query("airports", ImageViewer.rwyFields, "ident=?", new String[]{ident}, null, null, "ident, runway", null);
      if(c.moveToFirst())
        r = ImageViewer.getRunway(c);
    }
    catch(Exception e) {
      
    }
    finally {
      Database.safeCloseCursor(c);
    }
    
    if(r == null) {
      // With no runway there is nothing to guide to, so the fragment ends here and dest stays
      // null.
      done();
      return;
    }
    
    VisualAssist va = (VisualAssist)rootView.findViewById(R.id.visualassist);
    va.setRunwaySize(r.len, r.width);
    va.setRunwayName(r.runway);
    va.setIdentifier(ident);
    // A runway counts as grass when its surface type starts with TURF or SOD.
    va.setIsGrass(r.runwaytype.startsWith("TURF") || r.runwaytype.startsWith("SOD"));
    va.setRunwayAlignment(r.mag);
    va.setPlaneIconParams(planeShape, planeSize, planeTrans);
    dest = new Location("runway");
    dest.setAltitude(r.alt);
    dest.setLatitude(r.lat);
    dest.setLongitude(r.lon);

    ((TextView)rootView.findViewById(R.id.finder_airport)).setText(r.icao);
    ((TextView)rootView.findViewById(R.id.finder_runway)).setText(r.runwayname);
    
    if(!EldaTiaActivity.isLargeScreen()){
      // make some changes for smaller screens
      int labels[][] =
        {{R.id.finder_warning, 13}, // warning
         {R.id.finder_airport, 18},
         {R.id.finder_runway, 18},
         {R.id.finder_distance_label, 12},
         {R.id.finder_groundspeed_label, 12},
         {R.id.finder_time_label, 12},
         {R.id.finder_bearing_label, 12},
         {R.id.finder_altitude_label, 12}, 
         {R.id.finder_descentrate_label, 12},
         {R.id.finder_distance, 13},
         {R.id.finder_groundspeed, 13},
         {R.id.finder_time, 13},
         {R.id.finder_bearing, 13},
         {R.id.finder_altitude, 13},
         {R.id.finder_descentrate, 13},
        };
      for(int[] label : labels){
        TextView tv = (TextView)rootView.findViewById(label[0]);
        tv.setTextSize(label[1]);
      }
    }

    Button btn = (Button)rootView.findViewById(R.id.hidewarning);
    btn.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
        rootView.findViewById(R.id.warningcontainer).setVisibility(View.GONE);
        warningHidden = true;
      }
    });
    
    // Reapplies the shared flag so the warning stays hidden in newly built views.
    if(warningHidden)
      rootView.findViewById(R.id.warningcontainer).setVisibility(View.GONE);
  }



}
