/*
 * Resolves the storage locations the app uses and prepares those directories. The constructor
 * picks a base root from the sdcardLocation preference or from external storage. It moves legacy
 * folders into the app-specific external files directory on that volume, then points the public
 * File fields below it. Directory creation, database location, file migration and cleanup run on a
 * background thread that sets dbloc and cdbloc under the shared BaseActivity.fileCache lock, so
 * callers must call waitUntilPathsInitialized before using those two fields.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

public class PathManager {
    private static final String DIR_DROID = "EldaTia";
    private static final String DIR_SCOUT = "RunwayScout";
    /**
     * Thirty days in milliseconds: 30 x 24 x 3600 x 1000 = 2,592,000,000.
     */
    private static final long _30DAYS = 2592000000L;

    private File root;
    public File dir;
    public File dir2;
    public File mapXml;
    public File filecache;
    public File devunlockFile;
    public File adsbdir;
    public File dbloc;
    public File cdbloc;
    public File downloadLogFile;
    public File panels;
    public File exportdir;
    public File importdir;
    public File wbdir;
    public File fbofuelloc;
    public File procdir;
    public File iapSigFile;
    public File afddir;
    public File afdSigFile;

    private Context context;

    public PathManager(Context context, boolean initialStartup) {
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String location = prefs.getString("sdcardLocation", "");
        // An empty, null or nonexistent saved location falls back to external storage; the
        // fallback is written back to preferences only on initial startup.
        if (location == null || location.isEmpty() || !new File(location).exists()) {
            root = Environment.getExternalStorageDirectory();
            if (initialStartup) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sdcardLocation", root.getPath());
                editor.apply();
            }
        } else {
            root = new File(location);
        }

        // Starts with the first app-specific directory and, scanning in order, takes the last one
        // whose path lies under root, so the app folders follow the chosen volume when one
        // matches.
        File[] appDirs = this.context.getExternalFilesDirs(null);
        File appFileRoot = appDirs[0];
        for (int i = 0; i < appDirs.length; i++) {
            if (appDirs[i] != null && appDirs[i].getAbsolutePath().startsWith(root.getAbsolutePath())) {
                appFileRoot = appDirs[i];
            }
        }

        dir = new File(root, DIR_DROID);
        dir2 = new File(root, DIR_SCOUT);
        // These renames happen while root still names the old base, moving existing legacy folders
        // into the app-specific root before root is reassigned.
        if (dir.exists()) {
            dir.renameTo(new File(appFileRoot, DIR_DROID));
        }
        if (dir2.exists()) {
            dir2.renameTo(new File(appFileRoot, DIR_SCOUT));
        }

        // Must run before downloadLogFile is built, since that file name embeds VERSION_CODE.
        StartupChecks.VersionCheck.initVersionInfo(this.context);

        root = appFileRoot;

        dir = new File(root, DIR_DROID);
        mapXml = new File(dir, "map.xml");
        devunlockFile = new File(dir, "devunlock");
        adsbdir = new File(dir, "adsb");
        filecache = new File(dir, "cache");
        panels = new File(dir, "panels");
        exportdir = new File(dir, "export");
        importdir = new File(dir, "import");
        wbdir = new File(dir, "wb");
        downloadLogFile = new File(dir, "download_" + StartupChecks.VersionCheck.VERSION_CODE + ".log");
        dir2 = new File(root, DIR_SCOUT);
        fbofuelloc = new File(dir2, "fbofuel.db");
        procdir = new File(dir2, "d-tpp");
        iapSigFile = new File(dir2, "iap.sig");
        afddir = new File(dir2, "afd");
        afdSigFile = new File(dir2, "afd.sig");

        // The cache is created once and reused; it has to exist before the thread below starts,
        // because that thread synchronizes on it.
        if (BaseActivity.fileCache == null) {
            BaseActivity.fileCache = new FileCache(filecache);
        }

        Thread pmInit = new Thread("Path Manager Initialization Thread") {
            public void run() {
                synchronized (BaseActivity.fileCache) {
                    // These are set first so waitUntilPathsInitialized can return as early as
                    // possible; cdbloc may end up in private storage rather than dir2.
                    dbloc = new File(dir2, "airports.db");
                    cdbloc = workaroundForIssue79994(dir2, "custom.db");
                    UserWayPoints.init(PathManager.this);
                    FlightPlan.init(PathManager.this);

                    // Move files
                    File srcdir = new File("/sdcard/QWcache/");
                    // A legacy cache directory replaces the cache folder when it is present;
                    // otherwise an old weather folder under dir is emptied and removed.
                    if (srcdir.exists()) {
                        synchronized (BaseActivity.fileCache) {
                            filecache.delete();
                            srcdir.renameTo(filecache);
                        }
                    } else {
                        srcdir = new File(dir, "weather");
                        if (srcdir.exists()) {
                            synchronized (BaseActivity.fileCache) {
                                BaseActivity.deleteFiles(srcdir, null);
                                srcdir.delete();
                            }
                        }
                    }

                    BaseActivity.verifyDirExists(dir);
                    BaseActivity.verifyFileExists(new File(dir, ".nomedia"));

                    BaseActivity.verifyDirExists(dir2);
                    BaseActivity.verifyFileExists(new File(dir2, ".nomedia"));

                    BaseActivity.verifyDirExists(filecache);

                    BaseActivity.verifyDirExists(panels);
                    // Creates numbered subfolders 0 through 9 under panels.
                    for (int i = 0; i < 10; i++) {
                        BaseActivity.verifyDirExists(String.format("%s/%d", panels.getPath(), i));
                    }

                    BaseActivity.verifyDirExists(wbdir);
                    try {
                        File oldWb = new File(Environment.getExternalStorageDirectory(),
                                "WeightAndBalanceAC");
                        if (oldWb.isDirectory()) {
                            BaseActivity.moveFiles(oldWb, ".txt", wbdir);
                            oldWb.delete();
                        }
                    } catch (Exception e) {
                        // Ignore
                    }

                    // Moves stray .adsb files from dir into adsbdir, and the two signature files
                    // into dir2, where iapSigFile and afdSigFile point.
                    BaseActivity.moveFiles(dir, ".adsb", adsbdir);
                    BaseActivity.moveFiles(dir, "iap.sig", dir2);
                    BaseActivity.moveFiles(dir, "afd.sig", dir2);

                    fileCleanup(dir);
                    fileCleanup(dir2);

                    // Remove gif panels
                    BaseActivity.deleteFiles(panels, "gif");
                }
            }
        };
        BaseActivity.backgroundTaskImmediate(pmInit, 10);
    }

    /**
     * Applied to both dir and dir2, with the same extensions and the 30-day age limit for
     * fbofuel.db.
     */
    private void fileCleanup(File dir) {
        // Remove temp files
        BaseActivity.deleteFiles(dir, "tmp");

        // Remove gif files
        BaseActivity.deleteFiles(dir, "gif");

        // Remove jpeg images
        BaseActivity.deleteFiles(dir, "jpg");
        BaseActivity.deleteFiles(dir, "jpeg");

        // Prune the fbofuel database file if it's > 30 days old
        BaseActivity.trimFilesByAge(dir, "fbofuel.db", _30DAYS);
    }

    // This is a work-around for Android issue 79994.
    private File workaroundForIssue79994(File publicStorage, String filename) {
        // Chooses which copy of the user database to use, the public one in dir2 or the one in the
        // app's private files directory, by testing whether the public copy can be written. a
        // starts as the public copy and b as the private one; if both resolve to the same file,
        // the public one is used unchanged. Example: public storage is unwritable and only the
        // private copy has the userwaypoints table, so the swap makes a the private copy, it is
        // valid, and the public copy is deleted while the private one is returned.
        UserDataInfo a = new UserDataInfo(new File(publicStorage, filename));
        UserDataInfo b = new UserDataInfo(new File(context.getFilesDir(), filename));

        // null means the write test was skipped because both paths resolve to the same file; true
        // or false records the test result.
        Boolean bothCanWrite = null;
        SQLiteDatabase db = null;
        try {
            if (!a.file.getCanonicalPath().equals(b.file.getCanonicalPath())) {
                db = SQLiteDatabase.openDatabase(a.file.toString(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // Creates and then drops a throwaway table only to prove the database is writable;
                // an SQLiteException from either step marks it unwritable.
                db.execSQL("CREATE TABLE IF NOT EXISTS TestIssue79994 (TestID int primary key not null)");
                db.execSQL("DROP TABLE TestIssue79994");
                bothCanWrite = true;
            }
        } catch (SQLiteException ex) {
            bothCanWrite = false;
        } catch (Exception ex) {
            // Any other failure, such as an I/O error while resolving canonical paths, warns the
            // user and falls back to the public file without any copying or deleting.
            ex.printStackTrace();
            // IO issues on the public storage device.
            String msg = "Error";
            if (ex instanceof IOException) {
                msg = "Disk I/O error";
            }
            msg += " initializing database, app might not work correctly.";
            BaseActivity.toast(context, msg);

            return a.file;
        } finally {
            Database.safeCloseDatabase(db);
        }

        if (bothCanWrite == null) {
            // Just want to use the one in public, it works.
            return a.file;
        }

        if (!bothCanWrite) {
            // Public storage is not writable, prefer the private storage file.
            UserDataInfo t = a;
            a = b;
            b = t;
        }

        // When the preferred copy lacks a valid schema but the other copy has one, the preferred
        // copy is replaced by a copy of the other. The source is deleted only if copying
        // succeeded; otherwise the source itself is returned. In every other case the
        // non-preferred copy is deleted.
        if (!a.valid && b.valid) {
            // Only the other file is valid, copy it over.
            a.file.delete();
            if (BaseActivity.copyFile(b.file, a.file)) {
                b.file.delete();
                return a.file;
            } else {
                return b.file;
            }
        } else {
            b.file.delete();
            return a.file;
        }
    }

    /**
     * Polls every 500 ms until both database paths are set, giving up after 1 s on the UI thread
     * or 10 s elsewhere, which is about three polls on the UI thread. Returns true only when both
     * paths are set, and shows a toast on timeout.
     */
    public boolean waitUntilPathsInitialized() {
        final long maxWait = BaseActivity.isUIThread() ? 1000 : 10000;
        final long initTime = System.currentTimeMillis();
        while (cdbloc == null || dbloc == null) {
            if (System.currentTimeMillis() - initTime > maxWait) {
                BaseActivity.toast(context, "Timed out opening database. Application will not " +
                        "work properly until it is restarted.");
                break;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        return (cdbloc != null && dbloc != null);
    }

    private class UserDataInfo {
        File file;
        boolean valid = false;
        public UserDataInfo(File f) {
            file = f;
            checkValidSchema();
        }

        /**
         * valid becomes true only when the file exists, opens read-only and a one-row query on the
         * userwaypoints name column returns a cursor; a missing file or any exception leaves it
         * false.
         */
        private void checkValidSchema() {
            if (file == null || !file.exists()) {
                return;
            }

            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                db = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                c = db.query("userwaypoints", new String[] {"name"}, null, null, null, null, null, "1");
                valid = c != null;
            } catch (Exception ex) {
                valid = false;
            } finally {
                Database.safeCloseCursor(c);
                Database.safeCloseDatabase(db);
            }
        }
    }
}
