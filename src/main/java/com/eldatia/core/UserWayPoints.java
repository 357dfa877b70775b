/*
 * Stores user-defined waypoints in the userwaypoints table of a SQLite user database and keeps the
 * live (not deleted) ones in a locked in-memory map keyed by upper-case name. init opens both
 * databases, rebuilds the map, and posts every table row, deleted ones included, to a merge
 * endpoint in a background task. The server's reply rows are applied through update, which adds or
 * soft-deletes, and then deleted rows are purged. Local adds and drops write the table first, then
 * the map, then ask the viewer to redraw, and may upload that single row. Dialogs and preference
 * entries let the user create, edit and delete waypoints, with names checked against the map and
 * against airports and fixes in the main database.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.TrafficStats;
import android.preference.DialogPreference;
import android.preference.PreferenceGroup;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UserWayPoints {
    /**
     * Match box used by find, in degrees: a row matches when both its latitude and longitude
     * differ from the query by at most this much.
     */
    private final static double tolerance = 0.00001;

    /**
     * Both handles are static and shared by every caller; dbMain is only queried for airports and
     * fixes, while dbUser holds the userwaypoints table.
     */
    private static SQLiteDatabase dbMain = null;
    private static SQLiteDatabase dbUser = null;

    /**
     * Registered with AuthFetcher at most once by init; its paths are reused by importWaypoints
     * when it reloads.
     */
    private static CookieWatcher cookieWatcher = null;
    /**
     * Set by setImageViewer; when non-null it is asked to redraw after changes and supplies the
     * flight plan checked before a delete.
     */
    private static ImageViewer iv = null;
    /**
     * Holds only waypoints whose deleted flag is below 1, keyed by the normalized name the
     * UserWayPoint constructor produces.
     */
    public static Points points = new Points();

    /**
     * Only put, get, remove and clear are wrapped in the read/write lock; containsKey, size and
     * the inherited views run without it. initialized is false while init rebuilds the map, and it
     * stays false if that rebuild throws.
     */
    public static class Points extends HashMap<String, UserWayPoint> {
        private static final long serialVersionUID = -7104258157690145042L;
        public boolean initialized = false;
        public ReadWriteLock lock = new ReentrantReadWriteLock();

        public Points() {
            super();
        }

        /**
         * Returns null when the map is empty or not yet initialized, so callers must check for
         * null before iterating the live entry set.
         */
        public Iterator<java.util.Map.Entry<String, UserWayPoint>> getIterator() {
            if ((size() >= 1) && initialized)
                return entrySet().iterator();
            else
                return null;
        }

        /**
         * Copies the values under the read lock, so the caller can sort or loop over the array
         * while other threads change the map.
         */
        public UserWayPoint[] valuesArray() {
            lock.readLock().lock();
            try {
                return values().toArray(new UserWayPoint[this.size()]);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public UserWayPoint put(String s, UserWayPoint uwp) {
            lock.writeLock().lock();
            try {
                return super.put(s, uwp);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public UserWayPoint get(Object o) {
            lock.readLock().lock();
            try {
                return super.get(o);
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public UserWayPoint remove(Object key) {
            UserWayPoint uwp = null;
            // The presence check is made before the write lock is taken; an absent key returns
            // null without ever locking.
            if (containsKey(key)) {
                lock.writeLock().lock();
                try {
                    uwp = super.remove(key);
                } finally {
                    lock.writeLock().unlock();
                }
            }
            return uwp;
        }

        @Override
        public void clear() {
            lock.writeLock().lock();
            try {
                super.clear();
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * On each cookie change it reruns init with the stored paths, which reloads the map and starts
     * a full sync.
     */
    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
        PathManager paths = null;

        public CookieWatcher(PathManager paths) {
            super();
            this.paths = paths;
        }

        public void onCookieChanged() {
            init(paths);
        }
    }

    /**
     * The constructor normalizes the name: it removes spaces, upper-cases it and cuts it to six
     * characters, e.g. " ab cdefgh" becomes "ABCDEF". An empty or null name gets the next free
     * USERnn. lonlen is computed from lat and stored alongside it.
     */
    public static class UserWayPoint implements Comparable<UserWayPoint> {
        public double lat = 0.0;
        public double lon = 0.0;
        public double lonlen = 0.0;
        public String name = "";
        /**
         * Only init copies this from the table; objects built elsewhere keep null, and a null here
         * makes the sync accept any server row for the name.
         */
        public String updatetime;

        public UserWayPoint(double _lat, double _lon, String _name) {
            lat = _lat;
            lon = _lon;
            String name2 = (_name == null) ? "" : _name.replaceAll(" ", "").toUpperCase();
            // The generated name depends on what the points map holds at construction time.
            if (name2.isEmpty())
                name2 = findAvailableName();
            else if (name2.length() > 6)
                name2 = name2.substring(0, 6);
            name = name2;
            lonlen = calcLonLen(lat);
        }

        @Override
        public int compareTo(UserWayPoint other) {
            // Orders by name only, which is what makes Arrays.sort in addPrefs list entries
            // alphabetically.
            return name.compareTo(other.name);
        }
    }

    /**
     * Metres per degree of longitude at the given latitude, as a cosine series with the latitude
     * turned into radians. At lat 0 this gives 111412.84 - 93.5 + 0.118 = 111319.458. At lat 60
     * the cosines are 0.5, -1 and 0.5, giving 55706.42 + 93.5 + 0.059 = 55799.979.
     */
    private static double calcLonLen(final double lat) {
        return (111412.84 * Math.cos(lat / 180 * Math.PI)) - (93.5 * Math.cos(3 * lat / 180 * Math.PI))
                + (0.118 * Math.cos(5 * lat / 180 * Math.PI));
    }

    /**
     * Brings an older userwaypoints table up to the columns the rest of the code reads and writes.
     * Backfills run only when the helper call returns true for the column.
     */
    private static void checkUserWayPointsTable() {
        Database.addColumnIfDoesNotExist(dbUser, "userwaypoints", "updatetime", "datetime");
        if (Database.addColumnIfDoesNotExist(dbUser, "userwaypoints", "deleted", "boolean")) {
            try {
                // Existing rows become live and are stamped with the current time, so the next
                // sync has an updatetime for each of them.
                dbUser.execSQL("UPDATE userwaypoints SET deleted='0', updatetime=datetime('now')");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each existing row gets lonlen computed from its own lat and is updated by rowid.
        if (Database.addColumnIfDoesNotExist(dbUser, "userwaypoints", "lonlen", "double")) {
            Cursor c = null;
            try {
                c = dbUser.query("userwaypoints", new String[]{"rowid", "lat"}, null, null, null, null, null);
                while (c.moveToNext())
                    dbUser.execSQL("update userwaypoints set lonlen = ? where rowid = ?",
                            new String[]{Double.toString(calcLonLen(c.getDouble(1))), c.getString(0)});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Database.safeCloseCursor(c);
            }
        }
    }

    public static boolean areDatabasesOpen() {
        return (dbMain != null && dbMain.isOpen() && dbUser != null && dbUser.isOpen());
    }

    /**
     * Returns false when paths is null or its wait call returns false. Handles that are already
     * open are reused, and the schema check runs each time dbUser is open. The result is true only
     * when both databases are open.
     */
    public static boolean openDatabases(PathManager paths) {
        boolean success = (paths != null && paths.waitUntilPathsInitialized());
        if (success) {
            dbMain = (dbMain != null && dbMain.isOpen()) ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
            dbUser = (dbUser != null && dbUser.isOpen()) ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
            if (dbUser != null && dbUser.isOpen())
                checkUserWayPointsTable();
            success = areDatabasesOpen();
        }
        return success;
    }

    public static void closeDatabases() {
        // Each handle is replaced by what the helper returns, so later open checks see the closed
        // state.
        dbUser = Database.safeCloseDatabase(dbUser);
        dbMain = Database.safeCloseDatabase(dbMain);
    }

    /**
     * With non-null paths the cookie watcher is created and registered, or just given the new
     * paths. With null paths an existing watcher is unregistered and both databases are closed
     * before the open check.
     */
    public static boolean init(PathManager paths) {
        Cursor c = null;
        boolean success = false;

        if (paths != null) {
            if (cookieWatcher == null) {
                cookieWatcher = new CookieWatcher(paths);
                AuthFetcher.addCookieWatcher(cookieWatcher);
            } else
                cookieWatcher.paths = paths;
        } else if (cookieWatcher != null) {
            AuthFetcher.removeCookieWatcher(cookieWatcher);
            cookieWatcher = null;
            closeDatabases();
        }

        // A null paths never opens anything; it succeeds only if both databases are still open.
        success = (areDatabasesOpen() || (paths != null && openDatabases(paths)));
        if (success) {
            StringBuilder formatted = new StringBuilder();
            try {
                // The write lock is held for the whole rebuild, so readers never see a half-filled
                // map; the nested clear and put take the same lock again, which the reentrant lock
                // allows on this thread.
                points.lock.writeLock().lock();
                // While this is false, getIterator returns null; if the query below throws, it
                // stays false and the sync is skipped.
                points.initialized = false;
                points.clear();
                c = dbUser.query("userwaypoints", new String[]{"name", "lat", "lon", "deleted", "updatetime"}, null,
                        null, null, null, null);
                while (c.moveToNext()) {
                    // append waypoints to send to server's mergeuserwp.php
                    String name = c.getString(0);
                    double lat = c.getDouble(1);
                    double lon = c.getDouble(2);
                    int deleted = c.getInt(3);
                    String updatetime = c.getString(4);
                    // Every row, deleted or not, is sent as name,lat,lon,deleted,updatetime, so
                    // deletions reach the server too.
                    formatted.append(name).append(",").append(lat).append(",").append(lon).append(",").append(deleted)
                            .append(",").append(updatetime).append("\n");
                    // add waypoints that aren't deleted to the map
                    if (deleted < 1) {
                        // The stored name goes through the constructor's normalization again, so
                        // the map key can differ from the name stored in the table.
                        UserWayPoint uwp = new UserWayPoint(lat, lon, name);
                        uwp.updatetime = updatetime;
                        points.put(uwp.name, uwp);
                    }
                }
                points.initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                points.lock.writeLock().unlock();
                Database.safeCloseCursor(c);
            }
            // A sync is started only after the whole table was read without error.
            if (points.initialized)
                syncWithServer(formatted.toString());
        }

        return success;
    }

    /**
     * Runs after a delay of 10 seconds when the map has entries, or 2 seconds when it is empty,
     * and only if a cookie exists when the task runs. The body is a multipart form with a single
     * file part, "userwp", holding the given lines. Each reply line is
     * name,lat,lon,deleted,updatetime and is applied through update without being uploaded again.
     * Then soft-deleted rows are purged and the viewer is redrawn.
     */
    private static void syncWithServer(final String formatted) {
        int delayMillis = (points.size() > 0) ? 10000 : 2000;
        BaseActivity.backgroundTaskShort(new Thread("User Waypoint Sync Thread") {
            @Override
            public void run() {
                if (AuthFetcher.hasCookie()) {
                    HttpURLConnection connection = null;
                    try {
                        String fullUrl = BaseActivity.getEldaTiaFullUrl("/ss/rs/mergeuserwp.php");
                        // The boundary is the current millisecond time in hex, which is unique per
                        // request in practice.
                        String boundary = Long.toHexString(System.currentTimeMillis());

                        connection = (HttpURLConnection) FirebasePerfUrlConnection
                                .instrument((new URL(fullUrl)).openConnection());
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                        connection.setRequestProperty("Cookie", AuthFetcher.getAuthCookie());
                        // Tags this thread's socket traffic with the thread id for Android network
                        // accounting.
                        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                        OutputStream ostream = connection.getOutputStream();
                        ostream.write(("--" + boundary + "\r\n").getBytes());
                        ostream.write(
                                "Content-Disposition: form-data; name=\"userwp\"; filename=\"userwp.txt\"\r\n\r\n".getBytes());
                        // Encoded with the platform default charset, like the boundary lines.
                        ostream.write(formatted.getBytes());
                        ostream.write(("\r\n--" + boundary + "--\r\n").getBytes());
                        ostream.close();

                        // merge results with local user dbase
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            String[] split = line.split(",");
                            // name,lat,lon,deleted,updatetime
                            if (split.length > 4) {
                                // The key is upper-cased to match the map's keys; waypoints
                                // deleted locally are not in the map, so the server's row is
                                // always applied for them.
                                UserWayPoint uwp = points.get(split[0].toUpperCase());
                                // If we don't already have this waypoint in memory OR
                                // the updatetime is more recent, then do the update
                                if (uwp == null || uwp.updatetime == null || uwp.updatetime.compareTo(split[4]) < 0) {
                                    // A line whose numbers fail to parse throws into the catch
                                    // below, which ends this run before the remaining lines and
                                    // the purge.
                                    UserWayPoints.update(split[0], split[1], split[2], split[3]);
                                }
                            }
                        }

                        reader.close();

                        // remove anything marked deleted
                        dbUser.execSQL("DELETE FROM userwaypoints WHERE deleted='1'");
                    } catch (Exception e) {
                        // sync failures are ignored
                    } finally {
                        if (connection != null)
                            connection.disconnect();
                    }
                    // Reached after success or failure of the request, but only when a cookie was
                    // present.
                    updateDisplay();
                }
            }
        }, delayMillis);
    }

    /**
     * Writes live rows in name order as NAME,coordinates lines ending in CRLF, with spaces
     * stripped from the formatted coordinates. Returns the number of lines written; an error while
     * opening the file returns 0 with nothing logged.
     */
    public static int exportWaypoints(File f) {
        int exported = 0;
        Cursor c = null;
        try {
            c = dbUser.query("userwaypoints", new String[]{"name", "lat", "lon"}, "deleted=0", null, null, null,
                    "name");
            FileWriter fw = new FileWriter(f);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                while (c.moveToNext()) {
                    bw.append(c.getString(0)).append(",")
                            .append(Coordinates.coords2str(c.getDouble(1), c.getDouble(2)).replaceAll(" ", ""))
                            .append("\r\n");
                    exported++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Flushing and closing in finally keeps the lines written before an error.
                bw.flush();
                bw.close();
                fw.close();
            }
        } catch (Exception e) {
        } finally {
            Database.safeCloseCursor(c);
        }
        return exported;
    }

    /**
     * With replace set, every row is soft-deleted and stamped first, so names missing from the
     * file stay deleted and go to the server as deletions on the next sync. Each line's name is
     * trimmed and upper-cased, and its coordinates are field 1, plus field 2 after a comma if
     * present; later fields are ignored. Lines whose coordinates do not parse are skipped.
     */
    public static int importWaypoints(File f, boolean replace) {
        int imported = 0;
        BufferedReader r = null;
        try {
            if (replace)
                dbUser.execSQL("UPDATE userwaypoints SET deleted='1',updatetime=datetime('now')");
            r = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = r.readLine()) != null) {
                String[] split = line.split(",");
                // name,coords
                if (split.length > 1) {
                    String name = split[0].trim().toUpperCase();
                    FlightPlan.Fix coords = FlightPlan
                            .coordinatesFix(split[1] + ((split.length > 2) ? ("," + split[2]) : ""), false);
                    if (coords != null) {
                        // Imported points are not uploaded one by one; the init in finally does
                        // the bulk reload.
                        add(new UserWayPoint(coords.lat, coords.lon, name), false);
                        // Counts lines whose coordinates parsed, whether or not add managed to
                        // write them.
                        imported++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With the paths in use, the open databases stay open, the map is rebuilt and a full
            // sync is sent.
            init(cookieWatcher != null ? cookieWatcher.paths : null);
        }
        return imported;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the static, shared databases when any instance is collected.
        closeDatabases();
        super.finalize();
    }

    /**
     * Checks the airports table by icao first, then the fixes table by fix, each limited to one
     * row. Any exception returns false.
     */
    private static boolean fixExists(String icao) {
        boolean exists = false;
        Cursor c = null;
        try {
            c = dbMain.query("airports", new String[]{"icao"}, "icao = ?", new String[]{icao}, null, null, "icao", "1");
            exists = c.moveToFirst();
            // The explicit close lets c be reused for the second query; safeCloseCursor in finally
            // handles the cursor left over on every path.
            c.close();
            if (!exists) {
                c = dbMain.query("fixes", new String[]{"fix"}, "fix = ?", new String[]{icao}, null, null, "fix", "1");
                exists = c.moveToFirst();
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            Database.safeCloseCursor(c);
        }
        return exists;
    }

    public static void setImageViewer(ImageViewer ivin) {
        iv = ivin;
    }

    private static void updateDisplay() {
        if (iv != null)
            iv.redrawSoon();
    }

    /**
     * Adds one preference entry per waypoint, using a snapshot array so sorting does not hold the
     * map's lock.
     */
    public static void addPrefs(Context ctx, PreferenceGroup preferenceScreen) {
        // sort alphabetical when adding
        UserWayPoint[] uwps = points.valuesArray();
        Arrays.sort(uwps);
        for (int i = 0; i < uwps.length; i++) {
            UserDialogPreference udp = new UserDialogPreference(ctx, null, uwps[i]);
            preferenceScreen.addPreference(udp);
        }
    }

    // find the first 'USERnn' that isn't taken
    private static String findAvailableName() {
        // Tries USER01 through USER99 against the map only; airport and fix names are checked
        // later in saveWaypoint. When all 99 are taken, USER01 is returned even though it exists.
        for (int i = 1; i < 100; i++) {
            // Zero-pads to two digits, e.g. i = 7 gives USER07.
            String name = String.format("USER%02d", i);
            if (!exists(name))
                return name;
        }
        return "USER01";
    }

    /**
     * Returns null unless name matches a map key exactly; the Location's provider string is set to
     * the waypoint name.
     */
    public static Location getLocation(String name) {
        Location location = null;
        UserWayPoint uwp = get(name);
        if (uwp != null) {
            location = new Location(name);
            location.setLatitude(uwp.lat);
            location.setLongitude(uwp.lon);
        }
        return location;
    }

    public static boolean exists(String name) {
        return points.containsKey(name);
    }

    private static UserWayPoint get(String name) {
        return points.get(name);
    }

    /**
     * Returns the first live waypoint within the tolerance box, or null when none matches or the
     * query fails.
     */
    public static String find(double lat, double lon) {
        String name = null;
        Cursor c = null;
        try {
            c = dbUser.query("userwaypoints", new String[]{"name"},
                    String.format(Locale.US, "deleted=0 and max(abs(lat-(%f)), abs(lon-(%f)))<=%f", lat, lon, tolerance), null, null,
                    null, null, "1");
            if (c.moveToFirst())
                name = c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.safeCloseCursor(c);
        }
        return name;
    }

    public static void drop(Context ctx, UserDialogPreference udp) {
        if (udp != null)
            drop(ctx, udp.uwp.name, udp);
    }

    public static void drop(Context ctx, final String name) {
        drop(ctx, name, null);
    }

    /**
     * Does nothing unless ctx is non-null and name is non-empty. If the viewer's flight plan
     * contains the name, the prompt warns about it, and on confirm the fix is removed from the
     * plan before the waypoint is dropped and uploaded.
     */
    public static void drop(Context ctx, final String name, final UserDialogPreference udp) {
        if (ctx != null && name != null && name.length() > 0) {
            FlightPlan fp = (iv == null) ? null : iv.getFlightPlan();
            // fp is null when there is no viewer or the viewer has no plan, and then no
            // flight-plan warning is shown.
            final boolean isInFlightPlan = (fp == null) ? false : (fp.countIcao(name) > 0);
            String msg = (isInFlightPlan
                    ? ("Waypoint " + name
                    + " is part of your flight plan. Deleting it will also remove it from the flight plan.\n\n")
                    : "");
            msg += "Do you want to permanently delete waypoint " + name + "?";
            final FlightPlan myFp = fp;
            new AlertDialog.Builder(ctx).setMessage(msg).setTitle("Confirm Waypoint Delete")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isInFlightPlan)
                                myFp.deleteAirportOrFix(name, true);
                            UserWayPoints.drop(name, true);
                            // The preference entry stays in the list but is disabled after
                            // deletion.
                            if (udp != null)
                                udp.setEnabled(false);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }
    }

    /**
     * Soft-deletes so the row can still be sent to the server: deleted becomes 1 and updatetime
     * becomes now, then the entry leaves the map. syncServer is false when the change comes from
     * the server, so it is not sent back. If the SQL throws, the map is left as it was.
     */
    private static void drop(final String name, boolean syncServer) {
        try {
            dbUser.execSQL("UPDATE userwaypoints SET deleted='1',updatetime=datetime('now') WHERE name=?",
                    new String[]{name});
            points.remove(name);
            updateDisplay();
            if (syncServer)
                uploadSingle(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the row as live, stamped with the current time, and only then updates the map and the
     * display. Returns null on failure, with the map unchanged. The map entry keeps the object's
     * own updatetime.
     */
    private static UserWayPoint add(UserWayPoint uwp, boolean syncServer) {
        try {
            dbUser.execSQL(
                    "insert or replace into userwaypoints (name,lat,lon,lonlen,deleted,updatetime) values (?,?,?,?,'0',datetime('now'))",
                    new String[]{uwp.name, Double.toString(uwp.lat), Double.toString(uwp.lon),
                            Double.toString(uwp.lonlen)});
            points.put(uwp.name, uwp);
            updateDisplay();
            if (syncServer)
                uploadSingle(uwp.name);
            return uwp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used for dialog saves, which always upload the new row.
     */
    private static UserWayPoint add(String name, double lat, double lon) {
        return add(new UserWayPoint(lat, lon, name), true);
    }

    /**
     * Sends one row, deleted or not, through the same sync path, so the same delay applies and the
     * server's reply is merged the same way. Columns are joined in query order:
     * name,lat,lon,deleted,updatetime.
     */
    private static void uploadSingle(String name) {
        Cursor c = null;
        try {
            c = dbUser.query("userwaypoints", new String[]{"name", "lat", "lon", "deleted", "updatetime"}, "name=?",
                    new String[]{name}, null, null, null);
            if (c.moveToFirst()) {
                StringBuilder formatted = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++)
                    formatted.append((formatted.length() > 0) ? "," : "").append(c.getString(i));
                formatted.append("\r\n");
                syncWithServer(formatted.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Database.safeCloseCursor(c);
        }
    }

    private static void update(String name, String latdeg, String londeg, String deleted) {
        UserWayPoint uwp = new UserWayPoint(Double.parseDouble(latdeg), Double.parseDouble(londeg), name);
        // Prefixing "0" turns an empty flag into 0, which means live; "1" becomes "01", which
        // parses to 1 and drops the point. A non-numeric flag throws to the caller.
        if (Integer.parseInt("0" + deleted.trim()) < 1)
            add(uwp, false);
        else
            drop(name, false);
    }

    /**
     * Checks run in this order: length 1 to 6 after upper-casing and trimming, a clash with
     * another waypoint (skipped when the name is unchanged), then a clash with an airport or fix.
     * Only then are the coordinates read, from two fields or one depending on the coordinate
     * format. Unparseable coordinates end in the catch with the "Invalid coordinates" toast. On a
     * rename, the old name is dropped only after the new one was added.
     */
    private static UserWayPoint saveWaypoint(View v, String oldWayName) {
        UserWayPoint uwp = null;
        try {
            String newWayName = ((EditText) (v.findViewById(R.id.wayname))).getText().toString().toUpperCase().trim();
            if ((newWayName.length() < 1) || (newWayName.length() > 6))
                BaseActivity.toast(v.getContext(),
                        "Name must be 1-6 characters long, only contain numbers or letters, no spaces.");
            else if ((oldWayName == null || !newWayName.equals(oldWayName)) && (get(newWayName) != null))
                BaseActivity.toast(v.getContext(), "Waypoint name '" + newWayName + "' already exists.");
            else if (fixExists(newWayName))
                BaseActivity.toast(v.getContext(),
                        "Waypoint name '" + newWayName + "' conflicts with a real fix or airport.");
            else {
                String coords = Coordinates.isFormatLatLon()
                        ? (((EditText) (v.findViewById(R.id.uwp_latitude))).getText().toString() + ","
                        + ((EditText) (v.findViewById(R.id.uwp_longitude))).getText().toString())
                        : ((EditText) (v.findViewById(R.id.uwp_coordinates))).getText().toString();
                FlightPlan.Fix fix = FlightPlan.coordinatesFix(coords, false);
                uwp = add(newWayName, fix.lat, fix.lon);
                if (uwp != null && oldWayName != null && !newWayName.equals(oldWayName))
                    drop(oldWayName, true);
            }
        } catch (Exception e) {
            BaseActivity.toast(v.getContext(), "Invalid coordinates");
        }
        return uwp;
    }

    /**
     * Inflates without a parent because the view is handed to an AlertDialog.
     */
    private static View getAddWaypointView(Context ctx, double lat, double lon, String wayName) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View wayPointView = inflater.inflate(R.layout.userwaypoint, null);
        initUWPView(wayPointView, lat, lon, wayName);
        return wayPointView;
    }

    // a coordinate of -200 means no value to prefill
    private static void initUWPView(View v, double lat, double lon, String wayName) {
        // In lat/lon format the separate latitude and longitude fields are shown and the combined
        // field is hidden; in the other format it is the reverse. setFilters replaces any filters
        // the layout set, leaving only the all-caps filter.
        EditText latText = (EditText) (v.findViewById(R.id.uwp_latitude));
        View latContainer = v.findViewById(R.id.uwp_latitude_container);
        if (Coordinates.isFormatLatLon()) {
            if (lat != -200.0)
                latText.setText(Coordinates.lat2str(lat));
            latText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            latContainer.setVisibility(View.VISIBLE);
        } else
            latContainer.setVisibility(View.GONE);

        EditText lonText = (EditText) (v.findViewById(R.id.uwp_longitude));
        View lonContainer = v.findViewById(R.id.uwp_longitude_container);
        if (Coordinates.isFormatLatLon()) {
            if (lon != -200.0)
                lonText.setText(Coordinates.lon2str(lon));
            lonText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            lonContainer.setVisibility(View.VISIBLE);
        } else
            lonContainer.setVisibility(View.GONE);

        EditText coordsText = (EditText) (v.findViewById(R.id.uwp_coordinates));
        View coordsContainer = v.findViewById(R.id.uwp_coordinates_container);
        if (!Coordinates.isFormatLatLon()) {
            // The combined field is prefilled only when both values are present.
            if (lat != -200.0 && lon != -200.0)
                coordsText.setText(Coordinates.coords2str(lat, lon));
            coordsText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            coordsContainer.setVisibility(View.VISIBLE);
        } else
            coordsContainer.setVisibility(View.GONE);

        EditText wayNameText = (EditText) (v.findViewById(R.id.wayname));
        // The name field is always set, even to a null or empty name.
        wayNameText.setText(wayName);
        wayNameText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    /**
     * A blank name is replaced by the next free USERnn before the view is built. The dialog closes
     * after Add whatever the outcome; a failed save only shows a toast.
     */
    public static void launchAddWaypoint(Context context, double lat, double lon, String wayName) {
        if (wayName == null || wayName.trim().equals(""))
            wayName = findAvailableName();
        final View wpv = getAddWaypointView(context, lat, lon, wayName);
        final String fwpn = wayName;
        new AlertDialog.Builder(context).setView(wpv).setTitle("Add User Waypoint")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveWaypoint(wpv, fwpn);
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * One entry per waypoint in the preference screen, titled with its name and summarized by its
     * coordinates. v is captured when the dialog binds so saveWaypoint can read its fields.
     */
    private static class UserDialogPreference extends DialogPreference {
        private UserWayPoint uwp;
        View v;

        public UserDialogPreference(Context ctx, AttributeSet attrs, UserWayPoint useUWP) {
            super(ctx, attrs);
            uwp = useUWP;
            updatePreferenceInfo();
            setDialogTitle("Edit User Waypoint");
            setDialogLayoutResource(R.layout.userwaypoint);
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            super.onPrepareDialogBuilder(builder);
            builder.setNegativeButton("Cancel", this);
            builder.setNeutralButton("Delete", this);
            builder.setPositiveButton("Save", this);
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);
            v = view;
            initUWPView(v, uwp.lat, uwp.lon, uwp.name);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            super.onClick(dialog, which);
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // After a successful save, uwp is replaced so a rename or move shows in the
                    // entry's title and summary.
                    UserWayPoint ruwp = saveWaypoint(v, uwp.name);
                    if (ruwp != null) {
                        uwp = ruwp;
                        updatePreferenceInfo();
                    }
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL: {
                    // Goes through the confirmation dialog; the entry is disabled only if the user
                    // confirms.
                    drop(getContext(), this);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    break;
            }
        }

        /**
         * Shows the waypoint name as the title and its formatted coordinates as the summary.
         */
        private void updatePreferenceInfo() {
            setTitle(uwp.name);
            setSummary(Coordinates.coords2str(uwp.lat, uwp.lon));
        }
    }
}
