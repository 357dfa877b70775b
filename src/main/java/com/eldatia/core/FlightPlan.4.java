package com.eldatia.core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.TrafficStats;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FlightPlan {
  private static SQLiteDatabase dbMain = null;
  private static SQLiteDatabase dbUser = null;
  static FlightPlan.Fixes fixes = new Fixes();
  private static CookieWatcher cookieWatcher = null;
  private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
  private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
  private PlanSetterThread planSetterThread;

  private BaseActivity app = null;
  private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(Color.RED);

  /**
   * The datum is the fix just before beginIndex, so a pattern can't be first in the plan (index
   * below 1 returns null). Any exception in the body, such as an out-of-range index or an empty
   * first argument, also returns null.
   */
  private Fix[] parseSar(int beginIndex, String fix) {
    if (1 > beginIndex) return null;
    ArrayList<Fix> rfixes = new ArrayList<Fix>();
    try {
      FlightPlan.Fix beginPoint = fixes.get(beginIndex-1);
      double lat = beginPoint.lat;
      double lon = beginPoint.lon;
      if (!fix.startsWith("SAR(") || !fix.endsWith(")")) return null;
      // Arguments after "SAR(": pattern letter, args[1], turn side, args[3], and for P and E also
      // args[4] and a line count in args[5].
      String[] args = fix.substring(4,fix.length()-1).split(",");
      if (args.length < 4) return null;
      FlightPlan.Fix sar = new Fix(fix,lat,lon,5);
      sar.sardef = fix;

      int dist = 0;
      boolean toright = false;
      double spacing = 0.0;
      int lines = 0;
      double speed = 0.0;
      try {
        dist = Integer.parseInt(args[1]);
      } catch (Exception e) {
      }
      // Unparseable numbers keep their zero defaults, so each pattern's positive-value check
      // rejects them.
      if (dist < 1) return null;
      toright = args[2].startsWith("R");
      try {
        speed = Double.parseDouble(args[3]);
      } catch (Exception e) {
      }
      if (args.length > 4) {
        try {
          spacing = Double.parseDouble(args[4]);
        } catch (Exception e) {
        }
        if (args.length > 5) {
          try {
            lines = Integer.parseInt(args[5]);
          } catch (Exception e) {
          }
        }
      }
      Location current = new Location("SAR");
      current.setLatitude(lat);
      current.setLongitude(lon);
      // Variation is taken once at the datum, using the Location's default altitude and the
      // current time, and reused for every leg.
      GeomagneticField gmf = new GeomagneticField((float)current.getLatitude(),(float)current.getLongitude(),
          (float)current.getAltitude(), System.currentTimeMillis());
      double variation = gmf.getDeclination();
      switch (args[0].charAt(0)) {
      case 'P':
        if (lines <= 0 || spacing <= 0.0 || speed <= 0.0) return null;
        sar.name = "SAR (PARALLEL)";
        // Each line but the last adds a leg and a crossover, so there are 2*lines-1 fixes (3 lines
        // give 5, numbered 0 to 4). Flipping toright makes successive turns alternate.
        for (int i=0; i<lines; i++) {
          Location next = sarMove(current,variation,dist,speed);
          rfixes.add(sarFix(next,i*2));
          if (i<lines-1) {
            dist = sarRotate(dist,90,toright);
            next = sarMove(next,variation,dist,spacing);
            rfixes.add(sarFix(next,i*2+1));
            dist = sarRotate(dist,90,toright);
            toright = !toright;
          }
          current = next;
        }
        break;
      case 'E':
        if (lines <= 0 || spacing <= 0.0) return null;
        sar.name = "SAR (EXP SQR)";
        double cur_dist = spacing;
        for (int i=0; i<lines; i++) {
          Location next = sarMove(current,variation,dist,cur_dist);
          // Leg lengths grow by spacing after every second leg: s, s, 2s, 2s, 3s...
          if (i%2 != 0) {
            cur_dist += spacing;
          }
          rfixes.add(sarFix(next,i));
          dist = sarRotate(dist,90,toright);
          current = next;
        }
        break;
      case 'S':
        if (speed <= 0.0) return null;
        sar.name = "SAR (SECTOR)";
        // Seven legs with 120-degree turns; legs 2 and 4 are twice as long as the others.
        for (int i=0; i<7; i++) {
          Location next;
          if (i == 2 || i == 4) {
            next = sarMove(current,variation,dist,speed*2.0);
          } else if (i==6) {
            // last leg returns to the datum
            next = new Location("sector");
            next.setLatitude(lat);
            next.setLongitude(lon);
          } else {
            next = sarMove(current,variation,dist,speed);
          }
          Fix sectorFix = sarFix(next,i);
          rfixes.add(sectorFix);
          dist = sarRotate(dist,120,toright);
          current = next;
        }
        break;
      default:
        return null;
      }
      // The pattern fix carrying sardef goes first at the datum, ahead of the generated points.
      rfixes.add(0, sar);
      return rfixes.toArray(new Fix[rfixes.size()]);
    } catch (Exception e) {
      return null;
    }
  }
  

  public static Fix coordinatesFix(double lat, double lon){
	  return coordinatesFix(lat,lon,null);
  }
  
  public static Fix coordinatesFix(double lat, double lon, String name){
    String latlon = Coordinates.coords2str(lat, lon, 2);
    if (name == null)
      name = String.format("%.1f,%.1f",((double)(Math.round(lat*10))/10.0), ((double)(Math.round(lon*10))/10.0));
    FlightPlan.Fix coords = new FlightPlan.Fix(name,lat,lon,0);
    coords.type = 7;
    coords.sardef = latlon;
    return coords;
  }

  public static Fix coordinatesFix(String llstring) {
      return coordinatesFix(llstring,true);
  }

  public static Fix coordinatesFix(String llstring, boolean menus) {
    Fix fix = null;
    // Spaces around a comma that has at least one space after it are removed, so "37.5, -122"
    // splits into two fields.
    String[] latlon = llstring.trim().replaceAll(" *,  *", ",").split(",");
    try {
      double lat, lon;
      lat = lon = -1000.0;
      // A single field is tried as MGRS and then UTM. Two fields are latitude and longitude. -1000
      // marks a value that was not parsed.
      if (latlon.length == 1) {
        Coordinates.LLCoords mgrs = Coordinates.MGRStoLL(latlon[0]);
        if (mgrs != null) {
          lat = mgrs.lat;
          lon = mgrs.lon;
        } else {
          Coordinates.LLCoords utm = Coordinates.UTMtoLL(Coordinates.parseUTMString(latlon[0]),null);
          if (utm != null) {
            lat = utm.lat;
            lon = utm.lon;
          }
        }
      } else if (latlon.length == 2) {
        lat = Coordinates.parseLatLon(latlon[0]);
        lon = Coordinates.parseLatLon(latlon[1]);
      }
      if (lat > -1000.0 && lon > -1000.0) {
        // With menus on, a user waypoint at the same position is used instead of a bare coordinate
        // fix.
        String userpoi = menus ? UserWayPoints.find(lat,lon) : null;
        fix = (userpoi != null)
            ? waypointFix(userpoi)
            : coordinatesFix(lat,lon);
      }
    } catch (Exception e) {
    }
    return fix;
  }

  public Spannable appendPlan(String definition) {
    return appendPlan(definition,fixes.size());
  }

  public Spannable appendPlan(String definition,int index) {
    return appendPlan(definition, index, false, null);
  }

  private Spannable appendPlan(String definition, int index, boolean remote, Character resumenav) {
    String[] copy = new String[0];
    if (definition != null)
       copy = definition.replaceAll("\\s+", " ")
                        .replaceAll(" *,  *", ",")
                        .replaceAll(String.format("[%s]+", "; "), " ")
                        .trim()
                        .toUpperCase()
                        .split(" ");
    SpannableStringBuilder erroneous = new SpannableStringBuilder();
    boolean firsttime = true;
    fixes.lock();
    try {
      // This snapshot lets one bad token undo the whole append; remote calls are always undone.
      FlightPlan.Fixes restore = new Fixes(fixes);
      for (int i=0; i<copy.length; i++) {
        if (copy[i] == null || copy[i].isEmpty() || copy[i].equals("DCT")) continue;
        int initindex = fixes.size();
        // After the first failed token in remote mode, later tokens are only echoed and not
        // resolved.
        if (!remote || firsttime) {
          Fix fix = getFix(copy[i]);
          if (fix != null) {
            addFix(index,fix);
          } else {
            Fix fixlist[] = parseSar(index,copy[i]);
            if (fixlist != null) {
              for (int j=0; j<fixlist.length; j++) {
                addFix(index+j,fixlist[j]);
              }
            } else {
              if (isAirway(copy[i])) {
                if (i+1 < copy.length) {
                  // The airway absorbs the next token as "AIRWAY.NEXT"; the nulled slot is skipped
                  // later.
                  copy[i] = copy[i] + "." + copy[i+1];
                  copy[i+1] = null;
                }
              }
              appendAirway(copy[i],index-1);
            }
          }
          // Later tokens are inserted after whatever this token added, keeping their order.
          index += fixes.size() - initindex;
        }
        if (erroneous.length() > 0) erroneous.append(" ");
        erroneous.append(copy[i]);
        // highlight the first entry that added no fix
        if (firsttime && fixes.size() == initindex) {
          erroneous.setSpan(
              !firsttime?new ForegroundColorSpan(Color.RED):fixFirstError,
              erroneous.length() - copy[i].length(), erroneous.length(),
              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          firsttime = false;
        }
      }
      // The plan is committed and redrawn only if every token resolved.
      if (firsttime && !remote) {
        onFixCountChanged();
        app.postNewWeatherHighlights();
        asyncDrawPlan(false);
      } else {
        fixes.clear();
        fixes.addAll(restore);
      }
    } finally {
      fixes.unlock();
    }
    // The result echoes the normalized tokens, plus resumenav when it is given.
    return erroneous.append((resumenav != null) ? resumenav.toString() : "");
  }

  public void setPlan(String definition) {
	  setPlan(definition,false,null);
  }
  public void setPlan(String definition, boolean resumenav, Runnable callback) {
    if (this.planSetterThread != null) {
      // The older setter is told to exit so it can't overwrite the newer plan.
      this.planSetterThread.exit = true;
    }
    this.planSetterThread = BaseActivity.backgroundTaskImmediate(new PlanSetterThread("Set Flight Plan Thread",definition,resumenav,callback));
  }

  public void directTo(String name) {
    Fix fix = getFix(name);
    if (fix == null) return;
    fixes.lock();
    try {
      int j;
      for(j=0; j<fixes.size(); j++) {
        if (fixes.get(j).name.equals(fix.name)) {
          break;
        }
      }
      // Add the waypoint to the end of the plan if it isn't there
      if (fixes.size()==j) {
        addFix(fix);
      }
      // setDirect runs only if the fix is present, which also covers an addFix that added nothing.
      if (fixes.size()>j) {
        setDirect(j);
      }
    } finally {
      fixes.unlock();
    }
  }
  
  public void store() { this.obtainFlightPlanName(); }
  public void delflightplan(SavedFlightPlan fp) {
	if (fp == null || fp.contents == null) return;
    try {
    	// This is a soft delete of every row with these contents. The new updatetime lets the
    	// merge carry the deletion.
    	dbUser.execSQL("UPDATE flightplans SET deleted=1, updatetime = datetime('now') WHERE contents=?",new String[]{fp.contents});
    	mergeFlightPlansAsync();
    	app.toast("Deleted Plan "+fp.getName());
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
	  PathManager paths;
	  public CookieWatcher(PathManager paths) { this.paths = paths; }
      @Override
      public void onCookieChanged() {
        // A new cookie reruns init, which reopens the databases if needed and merges again.
        FlightPlan.init(paths);
      }
  }
  private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
	  private String name;
	  public void setName(String name) { this.name = name; }
	  /**
	   * A blank name falls back to contents, and this is also what gets saved and sorted on.
	   */
	  public String getName() { return this.name != null && !this.name.equals("") ? this.name : this.contents; }
	  String contents, updatetime;
	  boolean deleted;
	  @Override
	  public String toString() { return getName(); }
	  @Override
	  public int compareTo(SavedFlightPlan fp) {
		  return this.getName().compareTo(fp.getName());
	  }
  }
  private static void checkFlightPlanTable() {
    Cursor c = null;
    try {
      // Makes sure the single-row "flightplan" table (not "flightplans") has a row.
      c = dbUser.query("flightplan", new String[] {"fptype"}, null, null, null, null, null);
      if (!c.moveToFirst()) {
          dbUser.execSQL("INSERT INTO flightplan (fptype) VALUES (1)");
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Database.safeCloseCursor(c);
    }
  }
  /**
   * True only when both databases are open.
   */
  public static boolean areDatabasesOpen() { return ((dbMain != null && dbMain.isOpen()) && (dbUser != null && dbUser.isOpen())); }
  public static boolean openDatabases(PathManager paths) {
    boolean opened = (paths != null && paths.waitUntilPathsInitialized());
    if (opened) {
      // Open handles are reused; only missing or closed ones are reopened.
      dbMain = (dbMain != null && dbMain.isOpen()) ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
      dbUser = (dbUser != null && dbUser.isOpen()) ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
      if (dbUser != null && dbUser.isOpen()) {
        checkFlightPlanTable();
      }
      opened = areDatabasesOpen();
    }
    return opened;
  }
  public static void closeDatabases() {
    dbUser = Database.safeCloseDatabase(dbUser);
    dbMain = Database.safeCloseDatabase(dbMain);
  }

  public static boolean init(PathManager paths) {
    // A null paths unregisters the watcher and closes the databases. Otherwise the watcher is
    // registered once, and later calls update its paths.
    if (paths != null) {
      if (cookieWatcher == null) {
        cookieWatcher = new CookieWatcher(paths);
        AuthFetcher.addCookieWatcher(cookieWatcher);
      }
      else cookieWatcher.paths = paths;
    } else {
      if (cookieWatcher != null) {
        AuthFetcher.removeCookieWatcher(cookieWatcher);
        cookieWatcher = null;
        closeDatabases();
      }
    }
    boolean ok = areDatabasesOpen();
    if (!ok && paths != null) ok = openDatabases(paths);
    if (ok) mergeFlightPlansAsync();
    return ok;
  }
  
  public static void mergeFlightPlansAsync() {
	  // The local load runs first so nondeletedplans is current before the delayed merge.
	  loadFlightPlansLocal();  // sync up local db to array
	  int mergedelay = nondeletedplans.size() > 0 ?
			  5000 /* merge plans after 5 seconds if you have local plans */ :
			  1000 /* merge plans sooner if no local plans */;
	  BaseActivity.backgroundTaskShort(new Thread("Merge Flight Plans") {
		  @Override
		  public void run() {
			  mergeFlightPlans();
		  }
	  }, mergedelay);
  }
  
  private static void mergeFlightPlans() {
	  // send local plans to the server and receive the merged list
	  String urlstr = BaseActivity.getEldaTiaFullUrl("/ss/rs/ufps.php");

	  // Without an auth cookie nothing is sent or reloaded.
	  if (AuthFetcher.hasCookie()) {
		  StringBuilder contents = new StringBuilder("");
		  List<String> lines = new LinkedList<String>();
		  synchronized (allplans) {
			  for (int i=0; i<allplans.size(); i++) {
				  SavedFlightPlan fp = allplans.get(i);
				  // Upload order per line: name, contents, updatetime, deleted flag, with tab
				  // separators and CRLF endings.
				  contents.append(fp.getName()+"\t");
				  contents.append(fp.contents+"\t");
				  contents.append(fp.updatetime+"\t");
				  contents.append((fp.deleted ? "1" : "0")+"\r\n");
			  }
		  }
		  try {
			  String boundary = Long.toHexString(System.currentTimeMillis());
			  HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlstr).openConnection());
			  conn.setDoInput(true);
			  conn.setDoOutput(true);
			  conn.setUseCaches(false);
			  conn.setRequestMethod("POST");
			  conn.setRequestProperty("Connection", "Keep-Alive");
			  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			  conn.setRequestProperty("Cookie",AuthFetcher.getAuthCookie());
			  TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
			  OutputStream out = conn.getOutputStream();
			  out.write(("--" + boundary + "\r\n").getBytes());
			  out.write("Content-Disposition: form-data; name=\"ufps\"; filename=\"ufps.txt\"\r\n\r\n".getBytes());
			  out.write(contents.toString().getBytes());
			  out.write(("\r\n--" + boundary + "--\r\n").getBytes());
			  String line;
			  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			  while ((line = reader.readLine()) != null) {
				  lines.add(line);
			  }
			  // An empty reply leaves local plans untouched.
			  if (lines.size() > 0) {
				  synchronized (allplans) {
					  allplans.clear();
					  for (int i=0; i<lines.size(); i++) {
						  String[] fields = lines.get(i).split("\\t");
						  // Reply fields come in a different order from the upload: updatetime,
						  // deleted, name, contents. Lines with fewer than four fields are
						  // skipped.
						  if (fields.length > 3) {
							  SavedFlightPlan fp = new SavedFlightPlan();
							  fp.updatetime = fields[0];
							  fp.deleted = Integer.parseInt(fields[1]) > 0;
							  fp.setName(fields[2]);
							  fp.contents = fields[3];
							  allplans.add(fp);
						  }
					  }
				  }
				  saveFlightPlansLocal();  // sync up db
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  // Reloading from the database restores the array if reply parsing failed after allplans
		  // was cleared.
		  loadFlightPlansLocal();  // sync up array
	  }
  }
  private static void loadFlightPlansLocal() {
	  Cursor c = null;
	  try {
		  c = dbUser.query("flightplans",new String[]{"name","contents","updatetime","deleted"},null,null,null,null,null);
		  synchronized (allplans) {
			  // Both lists are rebuilt under the allplans lock. nondeletedplans holds the same
			  // objects, sorted by displayed name.
			  allplans.clear();
			  nondeletedplans.clear();
			  while (c.moveToNext()) {
				  SavedFlightPlan fp = new SavedFlightPlan();
				  fp.setName(c.getString(0));
				  fp.contents = c.getString(1);
				  fp.updatetime = c.getString(2);
				  fp.deleted = c.getInt(3) > 0;
				  allplans.add(fp);
				  if (!fp.deleted) nondeletedplans.add(fp);
			  }
			  Collections.sort(nondeletedplans);
		  }
      } catch (Exception e) { e.printStackTrace(); } finally { Database.safeCloseCursor(c); }
  }
  public static void saveFlightPlansLocal() {
	  List<SavedFlightPlan> contents;
	  synchronized (allplans) {
		  // The database is written from a copy so the lock is not held during writes.
		  contents = new ArrayList<SavedFlightPlan>(allplans);
	  }
	  try {
		  // The table is emptied and rewritten from the list.
		  FlightPlan.dbUser.delete("flightplans", null, null);
		  for (SavedFlightPlan fp : contents) {
			  if (fp != null) {
				  FlightPlan.dbUser.execSQL("REPLACE INTO flightplans (name, contents, updatetime, deleted) VALUES (?, ?, ?, ?)",
				  new String[] { fp.getName(), fp.contents, fp.updatetime, fp.deleted ? "1" : "0" });
			  }
		  }
	  } catch (Exception e) {
        e.printStackTrace();
      }
  }
  
}
