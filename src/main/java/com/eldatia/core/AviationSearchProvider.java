/*
 * Answers search-suggestion queries by looking up the typed term in user waypoints, predefined
 * fixes and airports. It falls back to parsing coordinates or calling the platform Geocoder only
 * when all three database lookups return nothing. query takes the last URI path segment and
 * trySearch builds and merges one cursor per source. query then turns each merged row into the
 * suggestion columns, choosing an icon through getFixIcon. The database handles and the path
 * manager are static and shared across calls, and openDatabases needs onCreate to have set the
 * path manager first.
 */
package com.eldatia.core;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.List;

/** Search provider for the Aviation Search suggestions */

public class AviationSearchProvider extends ContentProvider {
  /**
   * Static so it survives across provider instances; onCreate builds it only when none exists yet.
   */
  private static PathManager paths;
  // Projection
  private static final String[] COLUMN_NAMES = {
          BaseColumns._ID,
          SearchManager.SUGGEST_COLUMN_TEXT_1,
          SearchManager.SUGGEST_COLUMN_TEXT_2,
          SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
          SearchManager.SUGGEST_COLUMN_INTENT_DATA,
          SearchManager.SUGGEST_COLUMN_ICON_1
  };

  /**
   * Opened lazily by openDatabases and reused; a handle that has been closed is reopened on the
   * next search.
   */
  private static SQLiteDatabase dbMain = null;
  private static SQLiteDatabase dbUser = null;

  public static final int SEARCH_SUGGEST = 0;

  public static UriMatcher uriMatcher;

  /* Search suggestion provider does not support deletes. */
  @Override
  public int delete(Uri uri, String where, String[] whereArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) { 
    // Only the suggestion URI has a type; every other URI raises IllegalArgumentException.
    switch (uriMatcher.match(uri)){
      case SEARCH_SUGGEST:
        return "vnd.android.cursor.dir/vnd.android.search.suggest";
    }
    throw new IllegalArgumentException("Unknown URI " + uri);
  }

  /* Search suggestion provider does not support inserts. */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean onCreate() {
    paths = paths != null ? paths : new PathManager(getContext(), false);
    return true;
  }

  public static Address findAddress(Context context, String location) {
    // Returns the first geocoder match, or null when offline, when no geocoder is present, when
    // nothing matches or when the lookup throws.
    if (NetworkState.internet() && Geocoder.isPresent()) {
      try {
        Geocoder geocoder = new Geocoder(context);
        List<Address> addressList = geocoder.getFromLocationName(location, 1);
        if (addressList != null && addressList.size() > 0)
          return addressList.get(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  private static Cursor geoQuery(String s, boolean search_coords_addr, Context c) {
    // Columns follow the same order as the database cursors so MergeCursor rows line up: id, lat,
    // lon, title, identifier, then the type tag that getFixIcon reads.
    String[] lb = {"_id", "lat", "lon", "title", "identifier", "\"g\" || \"eo\""};
    MatrixCursor mc = new MatrixCursor(lb);
    if (search_coords_addr && Geocoder.isPresent()) {
      try {
        // Text that parses as coordinates, with both lat and lon non-zero, yields a single row and
        // skips the address lookup.
        FlightPlan.Fix f = FlightPlan.coordinatesFix(s); // check for coordinates
        if (f != null && f.lat != 0d && f.lon != 0d)
          mc.addRow(new Object[]{"0", "0", "0", "Coordinates", Coordinates.coords2str(f.lat, f.lon), new String("geo")});
        else {
          Geocoder g = new Geocoder(c);
          List<Address> l = g.getFromLocationName(s, 3);
          if (l != null) for (int i = 0; i < l.size(); i++) {
            Address a = l.get(i); // check for addresses
            String t = a.getFeatureName();
            t = t != null ? t : new String("Address");
            // The second text is the first address line plus locality and admin area when present,
            // e.g. "1 Main St", "Springfield" and "IL" give "1 Main St, Springfield, IL".
            s = a.getAddressLine(0);
            s = a.getLocality() != null ? s + ", " + a.getLocality() : s;
            s = a.getAdminArea() != null ? s + ", " + a.getAdminArea() : s;
            // Addresses with no address lines are dropped; row ids are the result index, from 0 to
            // 2.
            if (a.getMaxAddressLineIndex() > -1)
              mc.addRow(new Object[]{Integer.toString(i), Double.toString(a.getLatitude()), Double.toString(a.getLongitude()),
                      t, s, new String("geo")});
          }
        }
      }
      catch (Exception e) {e.printStackTrace();}
    }
    return mc;
  }

  public static void openDatabases() {
    // Returns without opening anything if the paths never finish initialising, and the handles
    // keep their previous values.
    if (!paths.waitUntilPathsInitialized()) {return;}
    dbMain = dbMain == null || !dbMain.isOpen() ? Database.openMainDatabase(paths.dbloc.toString()) : dbMain;
    dbUser = dbUser == null || !dbUser.isOpen() ? Database.openUserDatabase(paths.cdbloc.toString()) : dbUser;
  }

  public static void closeDatabases()
  {
    dbUser = Database.safeCloseDatabase(dbUser);
    dbMain = Database.safeCloseDatabase(dbMain);
  }

  @Override
  protected void finalize() throws Throwable {
    closeDatabases();
    super.finalize();
  }

  public static Cursor trySearch(String s, Context context) {
    return trySearch(s, context, 2);
  }

  private static Cursor trySearch(String term, Context context, int minLen) {
    // The length check runs on the escaped text, so through the public overload a term needs at
    // least 2 characters. "search_suggest_query" is the path the search framework sends when the
    // query text is empty.
    String s = Database.escapeSqlString(term);
    if(s.length() < minLen || s.equalsIgnoreCase("search_suggest_query")) {
      return null;
    }

    // If a handle is still null afterwards, the queries below throw, the exception is caught and
    // the method returns null.
    openDatabases();

    String selection_pFIX = "(f.fix LIKE '"+s+"%') OR (a.name LIKE '%"+s+"%')";
    String selection_uFIX = "(name LIKE '%"+s+"%') AND deleted='0'";
    String selection_APT = "(NOT ident LIKE '%-%') AND "+
            "((icao  LIKE '%"+s+"%') OR (city  LIKE '%"+s+"%') OR "+
            "(state LIKE '%"+s+"%') OR (name  LIKE '%"+s+"%'))";

    Cursor cursor = null;
    Cursor uFIX = null;  // user waypoints table
    Cursor pFIX = null;  // predef fixes
    Cursor APT = null;
    Cursor geoSearch = null;

    try {
      String[] lb = {"_id", "lat", "lon", "name", "icao", "\"a\" || \"irport\"", "atct", "fueltypes"};

      APT = dbMain.query("airports", lb, selection_APT, null, null, null,
              "ause desc, runwaylen desc, icao");

      // Grouping by fix, alias name and fix type lists each combination once, using its smallest
      // id and coordinates.
      lb = new String[]{"min(f._id) as _id", "min(f.lat) as lat", "min(f.lon) as lon", "a.name", "f.fix", "\"f\" || \"ix\"", "f.fixtype"};
      pFIX = dbMain.query("fixes f left join aliases a on f.fix = a.fix", lb, selection_pFIX, null, "f.fix, a.name, f.fixtype", null, "f.fix, a.name, f.fixtype");

      // User waypoints have no alias, so the title is null, and the seventh column is the constant
      // 23, which getFixIcon passes to FlightPlan.findFix.
      lb = new String[]{"min(rowid) as rowid", "min(lat) as lat", "min(lon) as lon", "null", "name", "\"f\" || \"ix\"", "23"};
      uFIX = dbUser.query("userwaypoints", lb, selection_uFIX, null, "name", null, "name");

      if (APT != null && pFIX != null && uFIX != null) {
        // Geocoding runs only when no database source matched; for example, a term that matches a
        // single airport gets no address rows.
        geoSearch = geoQuery(s, APT.getCount() == 0 && pFIX.getCount() == 0 && uFIX.getCount() == 0, context);
        // The merge order sets the suggestion order: user waypoints, then fixes, then airports,
        // then geocoder rows.
        cursor = new MergeCursor(new Cursor[] {uFIX, pFIX, APT, geoSearch});
      }
    }
    catch(Exception e) {e.printStackTrace();}
    finally {
      // A merged cursor with results keeps its parts open for the caller
      if ((cursor == null) || (cursor.getCount() < 1)) {
        cursor = Database.safeCloseCursor(cursor);
        APT = Database.safeCloseCursor(APT);
        pFIX = Database.safeCloseCursor(pFIX);
        uFIX = Database.safeCloseCursor(uFIX);
        geoSearch = Database.safeCloseCursor(geoSearch);
      }
    }
    return cursor;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String s = uri.getLastPathSegment();

    MatrixCursor matrixCursor= new MatrixCursor(COLUMN_NAMES);
    Cursor cursor = trySearch(s, getContext());
      
    if (cursor != null) {
      while (cursor.moveToNext()) {
        int    id   = cursor.getInt(0);
        String name = cursor.getString(3);
        String icao = cursor.getString(4);

        // The second text is the identifier plus " - name" when a name exists. For airports, atct
        // becomes alt, and a non-empty fueltypes sets the fuel flag.
        matrixCursor.addRow(new Object[] {
                id,
                icao,
                icao + ((name == null) ? "" : " - " + name),
                1,
                icao,
                getFixIcon(cursor.getString(5), cursor.getColumnCount() > 6 ? cursor.getInt(6) : 0, cursor.getColumnCount() > 7 && cursor.getString(7).length() > 0)
        });
      }
      cursor.close();
    }
    
    return matrixCursor;
  }

  public static int getFixIcon(String type, int alt, boolean fuel) {
    // The type tags "pirep", "geo" and "fix" pick their icons directly. Any other tag gets an
    // airport icon chosen by alt > 0 and fuel, e.g. alt 1 with fuel gives airport_110 and alt 0
    // without fuel gives airport_000.
    return type.equals("pirep") ? R.drawable.pirep :
            type.equals("geo") ? R.drawable.waypoint :
                    type.equals("fix") ? FlightPlan.findFix(alt).icon :
                            alt > 0 ? fuel ? R.drawable.airport_110 : R.drawable.airport_100
                                    : fuel ? R.drawable.airport_010 : R.drawable.airport_000;
  }

  /* Search suggestion provider does not support updates. */
  @Override
  public int update(Uri uri, ContentValues values, String selection,  String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

}
