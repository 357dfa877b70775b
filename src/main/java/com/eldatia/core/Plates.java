/*
 * Downloads chart plates and per-state plate archives from the EldaTia server into paths.dir2.
 * Plates are checked by their leading bytes, and archives by a SHA1 signature stored in the
 * platesigs table. Both download paths try up to BaseFetcher.ATTEMPT_DELAYS.length + 1 times,
 * calling BaseFetcher.delayAttempt after each failed try and logging failures through
 * Util.downloadLogEntry. Instances take their database, path manager, plate type and description
 * from the activity, and type selects which platesigs rows are read. Subclasses supply getSigFile
 * and removeOld.
 */
package com.eldatia.core;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

public abstract class Plates {
   private static String logTag = "Plates";

   // checks the file's magic bytes against its extension
   public static boolean isRight(File fi) {
      FileInputStream is;
      int count;
      // Only .png and .fpk names are checked; a file with any other extension gets true without
      // being read.
      if (fi.getName().toLowerCase().endsWith("png")) {
         try {
            is = new FileInputStream(fi);
            byte[] buf = new byte[5];
            count = is.read(buf);
            is.close();
            // This needs a full five-byte read matching the first four bytes of the PNG signature;
            // a shorter file or a read error gives false.
            if (count == 5 && buf[0] == (byte)0x89 && buf[1] == 0x50 && buf[2] == 0x4E
                        && buf[3] == 0x47) {
               return true;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            return false;
         }
         return false;
      }
      else if (fi.getName().toLowerCase().endsWith("fpk")) {
         try {
            is = new FileInputStream(fi);
            byte[] buf = new byte[5];
            count = is.read(buf);
            is.close();
            if (count == 5 && buf[0] == (byte)0x12 && buf[1] == (byte)(0xAB) && buf[2] == (byte)(0x89)
                        && buf[3] == (byte)(0xEF)) {
               return true;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            return false;
         }
         return false;
      }
      return true;
   }

   /**
    * Returns true when dest ends up present and passing isRight. An existing valid file is kept
    * unless overwrite is set.
    */
   public static boolean downloadPlate(SimpleProgressDialog pd, PathManager paths, String pid,
               boolean overwrite) {
      String url = BaseActivity.getEldaTiaFullUrl("/ss/charts/charts/" + pid);
      AuthFetcher af = new AuthFetcher(url, false, "image/png");
      af.setProgressDialog(pd);
      File dest = new File(paths.dir2, pid);
      boolean downloaded = false;
      if (dest.exists() && isRight(dest) && !overwrite)
         downloaded = true;
      if (!downloaded) {
         if (!BaseActivity.verifyDirExists(dest.getParentFile())) {
            Util.downloadLogEntry(String.format("Failed to create directory %s", dest.getParentFile()));
            return downloaded;
         }
         // With three delays this makes four attempts. The loop stops as soon as a download passes
         // isRight, and a file that downloads but fails the header check is retried just like an
         // exception.
         for (int j = 0; !downloaded && j < BaseFetcher.ATTEMPT_DELAYS.length + 1; j++) {
            try {
               af.httpDownload(dest);
               if (dest.exists() && isRight(dest))
                  downloaded = true;
            }
            catch (Exception e) {
               if (EldaTiaActivity.isOutOfSpace(e)) {
                  BaseActivity.handleOutOfSpace(logTag);
               }
               Util.downloadLogEntry(String.format("Download of %s failed with exception: %s", pid, e));
            }
            if (!downloaded)
               BaseFetcher.delayAttempt(j);
         }
         if (!downloaded) {
            // Removing the leftover file keeps a partial or wrong download from being found later
            // by dest.exists().
            dest.delete();
            Util.downloadLogEntry(String.format("Failed to download %s %d times", pid,
                        BaseFetcher.ATTEMPT_DELAYS.length + 1));
         }
      }
      return downloaded;
   }

   BaseActivity baseActivity;
   Database db;
   PathManager paths;

   /**
    * type is the platesigs.type key for this subclass's rows; description appears only in progress
    * and log text.
    */
   String type, description;

   /**
    * Gives the page maximum stored in platecounts for the document plate, but only for the five
    * listed types. Every other type, a missing row or a query error yields 0.
    */
   protected int findMaxPage(String fptype, String plate) {
      int maxPage = 0;
      if (fptype.equals("AHS") || fptype.equals("HOT") || fptype.equals("LAH")
                  || fptype.equals("MIN") || fptype.equals("AFD")) {
         Cursor listCursor = null;
         try {
            listCursor = db.query("platecounts", new String[] { "max" }, "document=?", new String[] {
               plate }, null, null, null);
            if (listCursor != null && listCursor.moveToFirst()) {
               maxPage = listCursor.getInt(0);
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
         finally {
            Database.safeCloseCursor(listCursor);
         }
      }
      return maxPage;
   }

   /**
    * Fetches the archive listed in platesigs for state and this type, and checks the download's
    * SHA1 against the stored signature. A file already on disk is neither downloaded nor
    * rechecked. A state with no row is logged but still counts as done, so both cases return true.
    */
   protected boolean downloadStateZip(SimpleProgressDialog pd, String state) {
      boolean downloaded = false;
      Cursor c = null;
      File dest = null;
      for (int j = 0; !downloaded && j < BaseFetcher.ATTEMPT_DELAYS.length + 1; j++) {
         try {
            c = db.query("platesigs", new String[] { "url", "sig", "path" },
                        "state = ? and type = ?", new String[] { state, type }, null, null, null);
            if (!c.moveToFirst()) {
               Util.downloadLogEntry(String.format("%s %s not found in the database", state, description));
            }
            else {
               String url = BaseActivity.getEldaTiaFullUrl(
                           BaseActivity.getEldaTiaPartialUrl(c.getString(0)));
               String sig = c.getString(1);
               String file = c.getString(2);
               dest = new File(paths.dir2, file);
               if (!dest.exists()) {
                  if (!BaseActivity.verifyDirExists(dest.getParentFile())) {
                     throw new Exception(String.format("Failed to create directory %s",
                                 dest.getParentFile()));
                  }
                  if (pd != null)
                     pd.update(String.format("Downloading %s %s", state, description), -1, -1);
                  AuthFetcher af = new AuthFetcher(baseActivity, url, false);
                  af.setProgressDialog(pd);
                  // httpDownload's result is turned into a SHA1 string and compared with the row's
                  // sig. A mismatch is thrown so that the catch deletes the file and the loop
                  // retries.
                  String foundSig = Util.sha1ToString(af.httpDownload(dest));
                  if (!foundSig.equals(sig))
                     throw new Exception(
                                 String.format("SHA1 mismatch for url %s, expected '%s' != downloaded '%s'",
                                             url, sig, foundSig));
               }
            }
            downloaded = true;
         }
         catch (Exception e) {
            Util.downloadLogEntry(String.format("Download of %s %s failed with exception: %s",
                        state, description, e));
            if (pd != null) {
               // OR-ing keeps a flag that an earlier state's failure set, instead of clearing it.
               pd.errConnection |= EldaTiaActivity.isConnection(e);
               pd.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
            }
            else if (EldaTiaActivity.isOutOfSpace(e))
               BaseActivity.handleOutOfSpace(logTag);
            if (dest != null)
               dest.delete();
            // Connection loss and full storage end the retries at once with false. Other errors,
            // such as a SHA1 mismatch or a failed directory creation, go on to the next attempt.
            if (EldaTiaActivity.isConnection(e))
               return downloaded;
            else if (EldaTiaActivity.isOutOfSpace(e))
               return downloaded;
         }
         finally {
            Database.safeCloseCursor(c);
         }
         if (!downloaded)
            BaseFetcher.delayAttempt(j);
      }
      if (!downloaded) {
         Util.downloadLogEntry(String.format("Failed to download %s data %d times", state,
                     BaseFetcher.ATTEMPT_DELAYS.length + 1));
      }
      return downloaded;
   }

   /**
    * activity.db and activity.paths must already be set, since they are read only once, here.
    */
   public Plates(BaseActivity activity, String type, String description) {
      this.baseActivity = activity;
      this.db = activity.db;
      this.paths = activity.paths;
      this.type = type;
      this.description = description;
   }

   public abstract File getSigFile();

   public abstract void removeOld(SimpleProgressDialog pd);

   /**
    * Returns the dir2 path recorded in platesigs for state and plateType, or null if there is no
    * row or the query fails. It queries the db passed in rather than the instance's.
    */
   protected File findFpkFile(Database db, String plateType, String state) {
      Cursor c = null;
      File dest = null;
      try {
         c = db.query("platesigs", new String[] { "path" }, "state=? and type=?", new String[] { state,
            plateType }, null, null, null);
         if (c.moveToFirst())
            dest = new File(paths.dir2, c.getString(0));
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         Database.safeCloseCursor(c);
      }
      return dest;
   }

   /**
    * Builds one SHA1 over the signatures of every state enabled in the default preferences, each
    * keyed by its abbreviation and off by default. The result changes whenever the selection or a
    * selected state's signature changes, and is null if anything throws.
    */
   public String neededDigest() {
      String rv = null;
      try {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
         MessageDigest md = MessageDigest.getInstance("SHA1");
         ArrayList<String> sArray = new ArrayList<String>(50);
         for (StateBoundary boundary : StateBoundaries.boundaries) {
            if (prefs.getBoolean(boundary.abbrev, false)) {
               sArray.add(boundary.abbrev);
            }
         }
         // Sorting makes the digest independent of the order of StateBoundaries.boundaries, so
         // selecting TX then CA hashes the same as CA then TX.
         Collections.sort(sArray);
         for (String state : sArray) {
            Cursor c = null;
            try {
               c = db.query("platesigs", new String[] { "sig" }, "state = ? and type = ?", new String[] {
                  state, type }, null, null, null, "1");
               if (c != null && c.moveToFirst()) {
                  md.update(c.getString(0).getBytes());
               }
               else {
                  Log.v("EldaTia", String.format("No matches found for state %s in platesigs table",
                              state));
               }
            }
            finally {
               Database.safeCloseCursor(c);
            }
         }
         rv = Util.sha1ToString(md);
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return rv;
   }
}
