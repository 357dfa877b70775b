/*
 * Holds the two SQLite handles the app queries, opening each on demand through a synchronized
 * getter that reuses an open handle and otherwise tries again, so a failed open is retried on the
 * next call. Opening the airports file also parses its info table into the schema numbers, the
 * expiry and the geo flag, and copies the cycle and expiry into static fields of EldaTiaActivity.
 * The schema, expiry and geo checks each call getMainDatabase first, so they open the file
 * themselves and then read the values that step set. The plain query wrappers read the airports
 * file and the c-prefixed ones the user file; they return null, -1 or 0 when that file is
 * unavailable.
 */
package com.eldatia.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The main airports database (paths.dbloc, downloaded, read only) and the user database
 * (paths.cdbloc, created here). Both open lazily on first use, because instances are made in a
 * field initializer before paths exists. The main database carries a table
 * info(name, value) with the rows schema ("major.minor"), expires ("yyyy-MM-dd"), cycle and geo
 * ("1" when georeferenced).
 */
public class Database {
    /**
     * Schema this code reads. A file with the same major version is supported; an older minor
     * version lacks some tables (see isSchemaAtLeast).
     */
    public static final int SCHEMA_MAJOR = 1;
    /**
     * Together with SCHEMA_MAJOR this sets what getSchemaStatus reports: a file at 1.2 is OLDER,
     * 1.3 or 1.7 is CURRENT, and 2.0 is NEWER.
     */
    public static final int SCHEMA_MINOR = 3;

    /**
     * Cycle folder under RunwayScout/d-tpp/ of a procedure: its document is
     * "d-tpp/<cycle>/<name>.PDF".
     */
    public static final String SQL_PARSE_CYCLE = "substr(document, 7, instr(substr(document, 7), '/') - 1)";

    /**
     * OLDER also covers a major version below SCHEMA_MAJOR and the case where no airports file can
     * be opened.
     */
    public enum SchemaStatus { OLDER, CURRENT, NEWER }

    /**
     * Every statement uses IF NOT EXISTS, so running them on each open leaves existing tables and
     * their rows untouched. It also means a column added here never reaches a table that already
     * exists; that takes addColumnIfDoesNotExist.
     */
    private static final String[] USER_TABLES = {
            "CREATE TABLE IF NOT EXISTS userwaypoints (name TEXT UNIQUE, lat DOUBLE, lon DOUBLE, lonlen DOUBLE, deleted BOOLEAN, updatetime DATETIME)",
            "CREATE TABLE IF NOT EXISTS flightplan (fptype TEXT, acident TEXT, actype TEXT, icaoequip TEXT, icaoxpdr TEXT, emgradio TEXT, tas TEXT, depart TEXT, deptime TEXT, altitude TEXT, route TEXT, dest TEXT, timeenroute TEXT, remarks TEXT, fuel TEXT, alternate TEXT, safetyremarks TEXT, surviveequip TEXT, jackets TEXT, dingies TEXT, dinghiescap TEXT, dinghiescovered TEXT, pilotname TEXT, pilothomebase TEXT, pilotphone TEXT, pilotaddress TEXT, numsouls TEXT, color TEXT, closing TEXT)",
            "CREATE TABLE IF NOT EXISTS flightplans (name TEXT UNIQUE, contents TEXT, updatetime DATETIME, deleted BOOLEAN)",
            "CREATE TABLE IF NOT EXISTS aircraft (acident TEXT UNIQUE, actype TEXT, icaoequip TEXT, icaoxpdr TEXT, emgradio TEXT, surviveequip TEXT, jackets TEXT, dingies TEXT, dinghiescap TEXT, dinghiescovered TEXT, acwaketype TEXT, tas TEXT, color TEXT)",
            "CREATE TABLE IF NOT EXISTS pilots (pilotname TEXT UNIQUE, pilothomebase TEXT, pilotphone TEXT, pilotaddress TEXT)",
            "CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY, icao TEXT UNIQUE, ordinal INTEGER)",
            "CREATE TABLE IF NOT EXISTS flights (_id INTEGER PRIMARY KEY, aircraft_id TEXT, dep_icao TEXT, dep_lat DOUBLE, dep_lon DOUBLE, dep_time DATETIME, route TEXT, arr_icao TEXT, arr_lat DOUBLE, arr_lon DOUBLE, duration_s INTEGER, track BLOB, tach_start DOUBLE, tach_end DOUBLE, hobbs_start DOUBLE, hobbs_end DOUBLE, comments TEXT, updated DATETIME, synchronized BOOLEAN, deleted BOOLEAN, timer_clean BOOLEAN)",
            "CREATE TABLE IF NOT EXISTS plate_scribbles (ident TEXT, title TEXT, page INTEGER, scribbles TEXT)"
    };

    /**
     * Gives access to paths, which holds the file locations; it may be null or not yet initialized
     * when the getters run.
     */
    private BaseActivity app;
    /**
     * Null until getMainDatabase succeeds, and set back to null by closeDatabases.
     */
    private SQLiteDatabase mainDb = null;
    private SQLiteDatabase userDb = null;
    /**
     * Valid only after a successful getMainDatabase; they keep the values of the last file that
     * was read.
     */
    private int schemaMajor, schemaMinor;
    /**
     * Raw text of the info rows; null when the row is absent.
     */
    private String expires, geo;

    /**
     * Only stores the activity. Neither file is touched until a getter runs.
     */
    public Database(BaseActivity app) {
        this.app = app;
    }

    /**
     * Returns null so a caller can close and clear a field in one assignment. Exceptions from
     * close are swallowed.
     */
    public static Cursor safeCloseCursor(Cursor c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Closes only a handle that is still open and returns null, as safeCloseCursor does.
     */
    public static SQLiteDatabase safeCloseDatabase(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen())
                db.close();
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    /**
     * Null when the file is missing or cannot be opened.
     */
    public static SQLiteDatabase openMainDatabase(String path) {
        try {
            // Without CREATE_IF_NECESSARY a missing file cannot be opened anyway, so the check
            // returns null before the attempt instead of going through the catch.
            if (new File(path).exists())
                return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens or creates the user database and its tables; null when that fails.
     */
    public static SQLiteDatabase openUserDatabase(String path) {
        SQLiteDatabase db = null;
        try {
            // CREATE_IF_NECESSARY makes the file on first use, and the table statements then build
            // its schema.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            for (String sql : USER_TABLES)
                db.execSQL(sql);
            return db;
        } catch (Exception e) {
            e.printStackTrace();
            // A handle that opened but failed during table creation is closed, and the method
            // returns null.
            return safeCloseDatabase(db);
        }
    }

    /**
     * True only when the column was added.
     */
    public static boolean addColumnIfDoesNotExist(SQLiteDatabase db, String table, String column, String type) {
        Cursor c = null;
        try {
            // The limit "0" fetches no rows, but the cursor still carries the table's column
            // names, so getColumnIndex can tell whether the column exists; it returns -1 for a
            // missing one.
            c = db.query(table, null, null, null, null, null, null, "0");
            if (c.getColumnIndex(column) >= 0)
                return false;
            // table, column and type go into the SQL text as given, so they must be a plain table
            // name, column name and column type.
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            safeCloseCursor(c);
        }
    }

    /**
     * Doubles the quotes for use inside an SQL string literal, without adding quotes.
     */
    public static String escapeSqlString(String s) {
        // For example O'Hare becomes O''Hare; null gives the empty string.
        return s == null ? "" : s.replace("'", "''");
    }

    /**
     * Null when there is no usable airports database. Opening reads the info table and publishes
     * the data cycle and expiry date.
     */
    public synchronized SQLiteDatabase getMainDatabase() {
        // A handle closed elsewhere fails isOpen and is replaced by a fresh open below.
        if (mainDb != null && mainDb.isOpen())
            return mainDb;
        mainDb = null;
        // When paths is absent or waitUntilPathsInitialized returns false, there is no file
        // location yet, and the method returns null.
        if (app.paths == null || !app.paths.waitUntilPathsInitialized())
            return null;
        SQLiteDatabase db = openMainDatabase(app.paths.dbloc.toString());
        if (db == null)
            return null;
        Cursor c = null;
        try {
            String schema = null, cycle = null;
            // Cleared before reading so that values from an earlier file do not survive when the
            // new info table lacks those rows.
            expires = geo = null;
            c = db.query("info", new String[] {"name", "value"}, null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(0);
                if (name.equals("schema")) schema = c.getString(1);
                else if (name.equals("expires")) expires = c.getString(1);
                else if (name.equals("cycle")) cycle = c.getString(1);
                else if (name.equals("geo")) geo = c.getString(1);
            }
            // "1.3" gives major 1 and minor 3, and "2" gives minor 0. A missing schema row leaves
            // schema null and a non-numeric part fails parseInt; both end in the catch, which
            // closes the file and returns null.
            String[] version = schema.split("\\.");
            schemaMajor = Integer.parseInt(version[0]);
            schemaMinor = version.length > 1 ? Integer.parseInt(version[1]) : 0;
            // The cycle and expiry are published only after the schema parsed, so a rejected file
            // does not change them.
            EldaTiaActivity.dataCycle = cycle;
            EldaTiaActivity.expiredate = expires;
            // Assigned last, so a failure anywhere above leaves mainDb null and the next call
            // opens the file again.
            mainDb = db;
        } catch (Exception e) {
            e.printStackTrace();
            safeCloseDatabase(db);
        } finally {
            safeCloseCursor(c);
        }
        return mainDb;
    }

    public synchronized SQLiteDatabase getUserDatabase() {
        if (userDb != null && userDb.isOpen())
            return userDb;
        userDb = null;
        // openUserDatabase returns null on failure, so a failed open is retried on the next call.
        if (app.paths != null && app.paths.waitUntilPathsInitialized())
            userDb = openUserDatabase(app.paths.cdbloc.toString());
        return userDb;
    }

    public boolean openDatabases() {
        // The && stops after the first check, so the user file is not opened when the airports
        // file is missing.
        return getMainDatabase() != null && getUserDatabase() != null;
    }

    public synchronized void closeDatabases() {
        // Both helpers return null, which clears the fields so the getters open the files again on
        // next use.
        mainDb = safeCloseDatabase(mainDb);
        userDb = safeCloseDatabase(userDb);
    }

    /**
     * Also true without a database. Data expires at the start of its expiry day.
     */
    public boolean expired() {
        // Both sides are zero-padded year-month-day strings, so comparing the text compares the
        // days. An equal string means the expiry day has begun and counts as expired. Today is
        // taken in the device's default time zone.
        return getMainDatabase() == null || expires == null
                || new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()).compareTo(expires) >= 0;
    }

    public SchemaStatus getSchemaStatus() {
        // No database is older than any schema, so the schema check offers the download.
        if (getMainDatabase() == null)
            return SchemaStatus.OLDER;
        // Any higher major version is NEWER, whatever its minor; a 2.0 file is NEWER than 1.3.
        if (schemaMajor > SCHEMA_MAJOR)
            return SchemaStatus.NEWER;
        // With the major equal, a lower minor is OLDER; a major below SCHEMA_MAJOR also fails
        // isSchemaAtLeast and is OLDER.
        return isSchemaAtLeast(SCHEMA_MAJOR, SCHEMA_MINOR) ? SchemaStatus.CURRENT : SchemaStatus.OLDER;
    }

    public boolean isSchemaSupported() {
        // Only the major version must match here, so a 1.1 file is supported even though
        // getSchemaStatus calls it OLDER.
        return getMainDatabase() != null && schemaMajor == SCHEMA_MAJOR;
    }

    public boolean isSchemaAtLeast(int major, int minor) {
        // For a 1.2 file, isSchemaAtLeast(1, 3) is false and isSchemaAtLeast(1, 2) is true; a 2.0
        // file passes for any 1.x.
        return getMainDatabase() != null && (schemaMajor > major || (schemaMajor == major && schemaMinor >= minor));
    }

    public boolean hasGeo() {
        // Only the exact value "1" counts; a missing geo row is false.
        return getMainDatabase() != null && "1".equals(geo);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Null when there is no airports database.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = getMainDatabase();
        // A null limit returns every matching row.
        return db == null ? null : db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        SQLiteDatabase db = getMainDatabase();
        return db == null ? null : db.rawQuery(sql, selectionArgs);
    }

    public Cursor cquery(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return cquery(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * Null when there is no user database.
     */
    public Cursor cquery(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SQLiteDatabase db = getUserDatabase();
        return db == null ? null : db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long cinsert(String table, ContentValues values) {
        SQLiteDatabase db = getUserDatabase();
        // -1 is also what SQLiteDatabase.insert returns when the insert fails, so callers handle
        // both cases the same way.
        return db == null ? -1 : db.insert(table, null, values);
    }

    public int cdelete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getUserDatabase();
        // Reports zero deleted rows when there is no user file.
        return db == null ? 0 : db.delete(table, whereClause, whereArgs);
    }

    /**
     * An airport by its 3- or 4-letter ident; null when not found.
     */
    public BaseGeoPoint findAirport(String ident) {
        String alternate = BaseActivity.getAlternateIcao(ident);
        // Idents containing '-' are runway-end rows, so only the airport row itself matches. When
        // getAlternateIcao returns null, ident is bound twice and the OR tests a single value.
        return findPoint("airports", "(icao = ? OR icao = ?) AND (ident NOT LIKE '%-%')",
                new String[] {ident, alternate == null ? ident : alternate});
    }

    /**
     * A new point for the fix; null when not found.
     */
    public BaseGeoPoint findFix(String fix) {
        return findPoint("fixes", "fix = ?", new String[] {fix});
    }

    private BaseGeoPoint findPoint(String table, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            // The limit "1" means only the first match is read. query returns null without an
            // airports file, which the check below handles.
            c = query(table, new String[] {"lat", "lon"}, selection, selectionArgs, null, null, null, "1");
            if (c != null && c.moveToFirst())
                return new BaseGeoPoint(c.getDouble(0), c.getDouble(1));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            safeCloseCursor(c);
        }
        // Reached when there is no row, no database, or an exception.
        return null;
    }
}
