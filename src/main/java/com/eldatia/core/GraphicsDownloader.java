/*
 * Runs a chart update on a worker thread. run first checks the database, the internet connection
 * and the auth cookie, logs the WiFi state, then calls updateMaps and after it updateDocuments.
 * Both methods poll updateDialog.backPressed to stop early and report progress through the same
 * dialog. On success the expiry date is saved under "lastchartupdate"; on failure an ErrorDialog
 * is posted, shaped by the dialog's errConnection and errOutOfSpace flags. onComplete is posted to
 * the activity on every path out of run.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.preference.PreferenceManager;

import java.io.File;

/**
 * Downloads chart graphics.
 */
public class GraphicsDownloader implements Runnable {
	/**
	 * Passed to handleOutOfSpace when the dialog reports an out-of-space error.
	 */
	private String logTag = getClass().getSimpleName();
	EldaTiaActivity activity;
	SharedPreferences settings;
	SimpleProgressDialog updateDialog;
	File procdir;
	Database db;
	String expiredate;
	Runnable onComplete;
	/**
	 * Both arrays may hold null entries, which the update loops skip.
	 */
	Map[] maps;
	Plates[] docs;

	public GraphicsDownloader(EldaTiaActivity activity, Map[] maps,
		Plates[] docs, String expiredate, Runnable onComplete) {
		this.activity = activity;
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
		updateDialog = activity.updateDialog;
		procdir = new File(activity.paths.dir2, "d-tpp");
		db = activity.db;
		this.expiredate = expiredate;
		this.onComplete = onComplete;
		this.maps = maps;
		this.docs = docs;
	}

	/**
	 * For each enabled plate set, removes old files, then downloads a zip for each state whose
	 * abbreviation is switched on in settings. After the first failed zip the remaining states are
	 * skipped, and the method returns false before writing the signature mark, so that set is not
	 * recorded as current. A back press returns the current ok value.
	 */
	private boolean updateDocuments() {
		boolean ok = true;
		for (Plates p: docs) {
			if (p == null || !ChartChecker.isChartEnabled(settings, p.type))
				continue;
			p.removeOld(updateDialog);
			for (StateBoundary b: StateBoundaries.boundaries) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateDocuments()");
					return ok;
				}
				if (ok && settings.getBoolean(b.abbrev, false))
					ok &= p.downloadStateZip(updateDialog, b.abbrev);
			}
			if (!ok)
				return ok;
			Util.writeMark(activity, p.getSigFile(), p.neededDigest());
		}
		return ok;
	}

	private boolean updateMaps() {
		// Remove all jpegs first.
		Util.removeJpgs(activity.paths.dir);
		try {
			// Sectionals, Terminal Area Charts and Helicopter Charts
			// live in the same directory, so only the first enabled
			// one of them cleans it.
			boolean sectional = false;
			for (Map m : maps) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateMaps() primary cleanup");
					return true;
				}
				if (m == null || !ChartChecker.isChartEnabled(settings, m.type))
					continue;
				// Only the first chart of each map decides the directory cleanup.
				SingleMap sm = m.charts.get(0);
				if (sm.dirName.equals(sm.type)) {
					boolean sectionalPush = sm.type.
						matches("tac|sectional|heli");
					// For example, with sectional then tac enabled, sectional cleans the shared
					// directory and sets the flag, so tac does not clean it again. Types outside
					// the group always clean their own directory.
					if (!sectional || !sectionalPush)
						m.cleanDir(updateDialog);
					sectional |= sectionalPush;
				}
			}
		} catch (Exception e) {
			Util.downloadLogEntry(String.format(
				"Removing expired charts failed with exception: %s", e));
			return false;
		}

		// download charts	
		boolean ok = true;
		AuthFetcher dl = new AuthFetcher(activity, "", false);
		for (Map m : maps) {
			if (m == null || !ChartChecker.isChartEnabled(settings, m.type))
				continue;
			String primaryStateName = m.neededDigest();
			for (SingleMap sm: m.allMaps()) {
				// skip charts whose panels come with another fpk chart
				if (sm.fpkChart != null && sm.fpkChart != sm)
					continue;
				// Indexed as [y][x], the same order used when checking each cursor row.
				boolean[][] needed = sm.panelsNeededArray();
				int toDownload = 0;
				for (int i=0; i<needed.length; i++)
					for (int j=0; j<needed[i].length; j++)
						toDownload += (needed[i][j] ? 1 : 0);
				if (toDownload == 0)
					continue;

				// start progress dialog at beginning of download
				updateDialog.update("Downloading " + (sm.scale == 1 ?
						sm.name : String.format("%s (%dx%d)",
						sm.name, sm.scale, sm.scale)), toDownload, 0);

				// Fetch panel signatures from the database; fpk charts
				// also need the matching signatures from panelfpksigs.
				Cursor c = null;
				try {
					// Charts with an fpk chart use the join so that each row also carries the
					// panelfpksigs signature.
					if (sm.fpkChart != null) {
						c = db.rawQuery(
							"select panelsigs.x, panelsigs.y, panelsigs.sig, " +
								"panelfpksigs.sig " +
								"from panelsigs " +
								"join panelfpksigs " +
								"on (panelsigs.x = panelfpksigs.x " +
								"and panelsigs.y = panelfpksigs.y " +
								"and panelsigs.name = panelfpksigs.name " +
								"and panelsigs.scale = panelfpksigs.scale) " +
								"where panelsigs.name = ? " +
								"and panelsigs.scale = ?",
							new String[] {sm.name,
								String.format("%d", sm.scale)});
					} else {
						c = db.query("panelsigs",
							new String[] { "x", "y", "sig" },
							"name=? and scale=?",
							new String[] { sm.name,
								String.format("%d", sm.scale) },
							null, null, null);
					}
					int panelsDone = 0;
					while (c.moveToNext()) {
						if (updateDialog.backPressed) {
							Util.downloadLogEntry("backPressed in updateMaps() download");
							// Returning from inside the try still runs the finally that closes the
							// cursor, and this map gets no download mark.
							return ok;
						}
						int x = c.getInt(0);
						int y = c.getInt(1);
						if (needed[y][x]) {
							// Progress counts a panel before its download is attempted.
							updateDialog.update(++panelsDone);
							String sig = c.getString(2);
							boolean downloaded;
							if (sm.rawFpkUrl != null) {
								String ozi = c.getString(3);
								downloaded = sm.
									downloadFpk(dl, x, y, sig, ozi, updateDialog); 
							}
							else
								downloaded = sm.
									downloadPanel(dl, x, y, sig, updateDialog);
							// Throwing here ends this map's panel loop through the catch, so ok
							// becomes false and the outer loop stops before setDownloadMark.
							if (!downloaded) {
								throw new Exception(String.format("Download of %s %s failed",
										sm.rawFpkUrl != null ? "fpk" : "panel", sm.formatPanelName(x, y)));
							}
						}
					}
				} catch (Exception e) {
					Util.downloadLogEntry(e.getMessage());
					ok = false;
					// reset the http client after a failure
					dl.resetHttpClient();
					break;
				} finally {
					Database.safeCloseCursor(c);
				}
			}
			// save download checksum state
			if (ok)
				m.setDownloadMark(primaryStateName);
			else
				break;
		}
		
		// Remove old chart directories once all new charts
		// are downloaded successfully.
		if (ok) {
			// The step total of 3 matches the three subdirectories below.
			updateDialog.update("Cleaning old directories", 3, 0);
			int cleanDirs = 0;
			String[] subDirs = new String[] {
				"loalt", "hialt", "sectional"
			};
			for (String subDir: subDirs) {
				if (updateDialog.backPressed) {
					Util.downloadLogEntry("backPressed in updateMaps() final cleanup");
					return ok;
				}
				Util.removeJpgs(new File(activity.paths.dir, subDir));
				updateDialog.update(++cleanDirs);
			}
		}
		return ok;
	}

	@Override
	public void run() {
		// Download and install the chart/procedure/airport graphics.
		// Make sure access is possible before doing anything.
		if (!activity.isDatabaseValid() ||
			!NetworkState.internet() ||
			!AuthFetcher.hasCookie()) {
			// The reason names each check that failed.
			String reason =
				"Unable to start chart update:" +
				(!activity.isDatabaseValid() ? " database is not valid" : "") +
				(!NetworkState.internet() ? " no internet connection" : "") +
				(!AuthFetcher.hasCookie() ? " no auth cookie" : "");
			activity.toast(reason);
			// onComplete is posted even on this early exit, so the caller always hears back.
			activity.post(onComplete);
			return;
		}
		Util.downloadLogReset(activity.paths.downloadLogFile,
			activity.getAdditionalInfo());
		Util.downloadLogEntry("Beginning download in GraphicsDownloader");

		try {
			WifiManager wifiManager = (WifiManager)
				activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// WiFi state is only logged; any exception here is logged and does not stop the
			// update.
			if (wifiInfo.getSSID() != null && wifiInfo.getLinkSpeed() > 0 && wifiManager.isWifiEnabled())
				Util.downloadLogEntry("WiFi is Enabled and connected");
			else
				Util.downloadLogEntry("WiFi is not in use or is not connected.");
		}
		catch (Exception e) {
			Util.downloadLogException(e);
		}
		finally {
			Util.downloadLogEntry("");
		}

		boolean success = true;
		boolean retryable = true;
		boolean errorPosted = false;
		try {
			// A back press skips the method entirely and is logged as success, leaving success
			// true.
			if (updateDialog.backPressed || updateMaps()) {
				Util.downloadLogEntry("updateMaps succeeeded");
			}
			else {
				Util.downloadLogEntry("updateMaps failed");
				success = false;
			}
			if (updateDialog.backPressed || updateDocuments()) {
				Util.downloadLogEntry("updateDocuments succeeeded");
			}
			else {
				Util.downloadLogEntry("updateDocuments failed");
				success = false;
			}
		} catch (Exception ex) {
			success = false;

			// don't count retries for:
			//   1) connection issues OR
			//   2) out of space
			retryable = !(EldaTiaActivity.isConnection(ex) ||
				EldaTiaActivity.isOutOfSpace(ex));

			// These flags are ORed in, so an error recorded earlier in the dialog is kept.
			if (updateDialog != null) {
				updateDialog.errConnection |= EldaTiaActivity.
					isConnection(ex);
				updateDialog.errOutOfSpace |= EldaTiaActivity.
					isOutOfSpace(ex);
			}
			Util.downloadLogException(ex, retryable);
			// The exception is attached only when it is retryable; connection and out-of-space
			// errors pass null.
			postErrorNotification(retryable ? ex : null, activity.paths.downloadLogFile);
			errorPosted = true;
		} finally {
			// After a back press, nothing is saved and no error is posted, even if success stayed
			// true.
			if (!updateDialog.backPressed) {
				if (!success) { 
					Util.downloadLogEntry("Errors encountered in GraphicsDownloader");
					if (!errorPosted)
						postErrorNotification(null, activity.paths.downloadLogFile);
				} else {
					SharedPreferences.Editor ed = settings.edit();
					ed.putString("lastchartupdate", expiredate);
					ed.apply();
					Util.downloadLogEntry("Successfully finished in GraphicsDownloader");
				}
			}
			else {
				Util.downloadLogEntry("Download in GraphicsDownloader cancelled by user");
			}
			activity.post(onComplete);
		}
	}

	/**
	 * The Retry label and its action, which calls updateCharts(null), are dropped only when out of
	 * space without a connection error. The same condition decides whether the download log is
	 * attached and the action timeout is set. Out of space also calls handleOutOfSpace. The dialog
	 * is posted to the activity rather than shown from this thread.
	 */
	private void postErrorNotification(Exception e, File attachmentFile)
	{
		String message = updateDialog.getErrorMessage("download charts");
		Runnable onGo = new Runnable() {
			@Override
			public void run() {
				activity.mapFragment.updateCharts(null);
			}
		};
		String label = "Retry";
		if (updateDialog.errConnection || !updateDialog.errOutOfSpace) {
		}
		else {
			label = null;
			onGo = null;
		}
		ErrorDialog notify = new ErrorDialog(activity,
			"Chart Download Failed", message, e, label, onGo);
		notify.setNotificationID(null);
		if (updateDialog.errConnection || !updateDialog.errOutOfSpace) {
			notify.setAttachment(attachmentFile);
			notify.setActionTimeout(-1, 300);
		}
		if (updateDialog.errOutOfSpace)
			BaseActivity.handleOutOfSpace(logTag);

		activity.post(notify);
	}
}
