/*
 * Downloads the gzip-compressed airports database with retries, unpacks it beside the current file
 * and swaps it in, reporting progress through the activity's update dialog. run checks
 * prerequisites, resets the download log, logs WiFi state and calls updateAirportsDatabase. A
 * false result or any exception becomes an error dialog or notification. onComplete is posted on
 * the early prerequisite return and again from the final finally block. Error flags accumulate on
 * the shared SimpleProgressDialog and decide in postErrorNotification whether Retry and the log
 * attachment are offered.
 */
package com.eldatia.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class DatabaseDownloader implements Runnable {
    private String logTag = this.getClass().getSimpleName();
    EldaTiaActivity activity;
    SimpleProgressDialog updateDialog;
    Runnable onComplete;

    public DatabaseDownloader(EldaTiaActivity activity, Runnable onComplete) {
        this.activity = activity;
        // The progress dialog is taken from the activity once, at construction; back presses and
        // error flags are read from it.
        this.updateDialog = activity.updateDialog;
        this.onComplete = onComplete;
    }

    private boolean updateAirportsDatabase() throws IOException {
        // Both temporary files sit next to dbloc, with the download in "<dbloc>.gz.tmp" and the
        // unpacked data in "<dbloc>.tmp", so the live database is untouched until the final
        // rename.
        File compressed = new File(this.activity.paths.dbloc + ".gz.tmp");
        File expanded = new File(this.activity.paths.dbloc + ".tmp");
        byte[] data = new byte[65536];
        String httpsURL = this.activity.getDBUrl();
        String dbDesc = String.format("%s Airports Database (%s%s georef, %s)", (this.activity.isDatabaseUsable() ? "Updating" : "Downloading"), (this.activity.isDatabaseEarly() ? "prerelease, " : ""), (this.activity.subscription.isGeo() ? "with" : "no"), this.activity.subscription.getSafeType());
        AuthFetcher dbFetcher = new AuthFetcher(this.activity, httpsURL, false);
        dbFetcher.setProgressDialog(this.updateDialog);
        // Up to ATTEMPT_DELAYS.length + 1 tries. E.g. with three delays, a failed first try shows
        // "waiting ... before attempt 2 of 4", and the last try has no delay after it. A back
        // press or an existing compressed file ends the loop early.
        for (int attempt = 0; attempt <= BaseFetcher.ATTEMPT_DELAYS.length; ++attempt) {
            this.updateDialog.setMessage(dbDesc);
            dbFetcher.httpDownload(compressed);
            if (this.updateDialog.backPressed || compressed.exists()) {
                break;
            }
            if (attempt < BaseFetcher.ATTEMPT_DELAYS.length) {
                String message = String.format("Download failed, waiting %d seconds before attempt %d of %d", BaseFetcher.ATTEMPT_DELAYS[attempt], attempt + 2, BaseFetcher.ATTEMPT_DELAYS.length + 1);
                this.updateDialog.update(message, 0, 0);
                BaseFetcher.delayAttempt(attempt);
            }
        }
        InputStream inputStream = null;
        // Opening the GZIP stream reads its header, so a non-gzip response fails here. A message
        // containing "unknown format" is reported as a subscription problem; any other IOException
        // is reported as an unpack error.
        if (compressed.exists()) {
            FileInputStream compressedStream = null;
            try {
                compressedStream = new FileInputStream(compressed);
                inputStream = new GZIPInputStream(compressedStream);
            } catch (IOException io) {
                if (compressedStream != null) {
                    try {
                        compressedStream.close();
                    } catch (IOException closeError) {
                        Util.downloadLogException(closeError);
                    }
                }
                if (io.getMessage() != null && io.getMessage().contains("unknown format")) {
                    this.activity.post(new ErrorDialog(this.activity, "Download error", "Downloading the database failed, probably due to incorrect subscription information. Please reset your subscription from the main menu, and try the download again."));
                } else {
                    this.activity.post(new ErrorDialog(this.activity, "Database Unpack Error", "Database failed to unpack properly. Might be worth trying to download again.", io));
                }
            }
        } else if (this.updateDialog.backPressed) {
            Util.downloadLogEntry("Database download cancelled by user");
        } else {
            Util.downloadLogEntry(String.format("Failed to download database %d times", BaseFetcher.ATTEMPT_DELAYS.length + 1));
        }
        // With no stream, returning backPressed makes a user cancel count as success, so run shows
        // no error; failed or unreadable downloads return false.
        if (inputStream == null) {
            return this.updateDialog.backPressed;
        }
        try {
            OutputStream uncompressed = new FileOutputStream(expanded);
            try {
                int decompressed;
                // Copies in 64 KiB chunks until read returns -1; a zero-length read writes nothing
                // but keeps the loop going.
                do {
                    decompressed = inputStream.read(data);
                    if (decompressed > 0) {
                        uncompressed.write(data, 0, decompressed);
                    }
                } while (decompressed >= 0);
            } finally {
                uncompressed.close();
            }
        } finally {
            inputStream.close();
        }
        // The unpacked file takes the download's timestamp.
        expanded.setLastModified(compressed.lastModified());
        compressed.delete();
        // Open database handles are closed before the old file is deleted; the unpacked file is
        // then renamed into place, and the rename result becomes the return value.
        UserWayPoints.closeDatabases();
        FlightPlan.closeDatabases();
        this.activity.db.closeDatabases();
        this.activity.paths.dbloc.delete();
        return expanded.renameTo(this.activity.paths.dbloc);
    }

    @Override
    public void run() {
        this.activity.paths.waitUntilPathsInitialized();
        // Each missing prerequisite is appended to the toast, e.g. " no internet connection no
        // auth cookie"; onComplete is still posted.
        if (!NetworkState.internet() || !AuthFetcher.hasCookie() || this.activity.paths.dbloc == null) {
            String message = "Unable to start database download:" + (!NetworkState.internet() ? " no internet connection" : "") + (!AuthFetcher.hasCookie() ? " no auth cookie" : "") + (this.activity.paths.dbloc == null ? " paths not initialized" : "");
            this.activity.toast(message);
            this.activity.post(this.onComplete);
            return;
        }
        Util.downloadLogReset(this.activity.paths.downloadLogFile, this.activity.getAdditionalInfo());
        Util.downloadLogEntry("Beginning download in DatabaseDownloader");
        try {
            // WiFi counts as connected only with an SSID, a positive link speed and WiFi enabled.
            // This is for the log only, and any failure is logged without stopping the download.
            WifiManager wifiManager = (WifiManager)this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (!(info.getSSID() == null || info.getLinkSpeed() <= 0 || !wifiManager.isWifiEnabled())) {
                Util.downloadLogEntry("WiFi is Enabled and connected");
            } else {
                Util.downloadLogEntry("WiFi is not in use or is not connected.");
            }
        } catch (Exception e) {
            Util.downloadLogException(e);
        } finally {
            Util.downloadLogEntry("");
        }
        // Stays true only if updateAirportsDatabase returns true without throwing; the finally
        // block logs the outcome and posts onComplete either way.
        boolean noErrors = true;
        try {
            Util.downloadLogEntry("Database file: " + this.activity.paths.dbloc);
            noErrors = this.updateAirportsDatabase();
            if (!noErrors) {
                this.postErrorNotification(null, this.activity.paths.downloadLogFile);
            }
        } catch (Exception e) {
            // Connection and out-of-space failures are neither attached to the log nor handed to
            // the error dialog. They are OR-ed into the dialog's flags, which
            // postErrorNotification reads.
            boolean attach = !EldaTiaActivity.isConnection(e) && !EldaTiaActivity.isOutOfSpace(e);
            if (this.updateDialog != null) {
                this.updateDialog.errConnection |= EldaTiaActivity.isConnection(e);
                this.updateDialog.errOutOfSpace |= EldaTiaActivity.isOutOfSpace(e);
            }
            Util.downloadLogEntry(String.format("Database download failed with exception: %s", e));
            if (attach) {
                Util.downloadLogException(e, attach);
            }
            noErrors = false;
            // A login failure gets a notification and a toast instead of the error dialog.
            if (EldaTiaActivity.isLogin(e)) {
                BaseActivity.showNotification(this.activity, 0);
                this.activity.toast("Failed to log in to download database");
            } else {
                // fe carries the exception only when attach is true and is null otherwise.
                final Exception fe = attach ? e : null;
                final Runnable normalError = new Runnable() {

                    @Override
                    public void run() {
                        DatabaseDownloader.this.postErrorNotification(fe, activity.paths.downloadLogFile);
                    }
                };
                // On the posted runnable, a timeout first offers an alternate server, handing it
                // the normal error notification; otherwise the notification is posted straight
                // away.
                this.activity.post(new Runnable() {

                    @Override
                    public void run() {
                        if (EldaTiaActivity.isTimeout(fe)) {
                            DatabaseDownloader.this.activity.suggestAltServer(normalError);
                        } else {
                            normalError.run();
                        }
                    }
                });
            }
        } finally {
            if (!noErrors) {
                Util.downloadLogEntry("Errors encountered in DatabaseDownloader");
            } else {
                Util.downloadLogEntry("Successfully finished in DatabaseDownloader");
            }
            this.activity.post(this.onComplete);
        }
    }

    /**
     * Retry reruns the airport database update. An out-of-space failure without a connection error
     * gets no action, no log attachment and no action timeout, and also triggers handleOutOfSpace.
     */
    private void postErrorNotification(Exception ex, File attachment) {
        String errMessage = this.updateDialog.getErrorMessage("download database");
        Runnable onAction = new Runnable() {

            @Override
            public void run() {
                DatabaseDownloader.this.activity.mapFragment.updateAirportsDB(null);
            }
        };
        String actionLabel = "Retry";
        if (!this.updateDialog.errConnection && this.updateDialog.errOutOfSpace) {
            onAction = null;
            actionLabel = null;
        }
        ErrorDialog errorDialog = new ErrorDialog(this.activity, "Database Download Failed", errMessage, ex, actionLabel, onAction);
        errorDialog.setNotificationID(null);
        if (this.updateDialog.errConnection || !this.updateDialog.errOutOfSpace) {
            errorDialog.setAttachment(attachment);
            errorDialog.setActionTimeout(-1, 300);
        }
        if (this.updateDialog.errOutOfSpace) {
            BaseActivity.handleOutOfSpace(this.logTag);
        }
        this.activity.post(errorDialog);
    }

}
