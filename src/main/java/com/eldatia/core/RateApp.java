/*
 * Decides on each run whether to ask the user to rate the app, using launch counts and dates kept
 * in the "appRater" preferences. A prompt needs at least 10 launches, 31 days since the stored
 * first-launch date, and showRateAgain still true. Every 365 days the first-launch date is reset
 * and the prompt re-enabled. The dialog's buttons write back through the same editor: OK and No
 * turn the prompt off, while Later restarts the 31-day wait.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateApp implements Runnable{
	private static final int LAUNCHES_UNTIL_PROMPT = 10;
	private static final long DAYS_UNTIL_PROMPT = 31;
	private static final long DAYS_UNTIL_RESET = 365;
	private static final long MS_PER_DAY = 86400000L;
    private static final String APP_PACKAGE = "com.eldatia.play";
    private BaseActivity app;

    public RateApp(BaseActivity app) {
    	this.app=app;
    }
    
    @Override
    public void run() {
        SharedPreferences prefs = app.getSharedPreferences("appRater", 0);
        SharedPreferences.Editor editor = prefs.edit();

        // Get current launch counts
        long date_firstLaunch = prefs.getLong("dateFirstLaunch", 0);
        boolean resetEvery = prefs.getBoolean("showRateAgain", true);
        long launch_count = prefs.getLong("launchCount", 0);
        long ct=System.currentTimeMillis();

        // A stored date of 0 means a first run, or Later was chosen. After 365 days, showRateAgain
        // is re-enabled even if the user had declined.
        if(date_firstLaunch==0 || (ct >= date_firstLaunch + DAYS_UNTIL_RESET*MS_PER_DAY)){
        	// Reset first-launch date and re-enable the prompt
        	date_firstLaunch=ct;
        	resetEvery=true;
            editor.putLong("dateFirstLaunch", date_firstLaunch).putBoolean("showRateAgain", resetEvery);
        }

        launch_count++;
        editor.putLong("launchCount", launch_count);
        // The incremented count is saved on every run whether or not a dialog follows; nothing
        // here resets it.
        editor.apply();

        // If the criteria is satisfied, launch the rate dialog
        if (resetEvery && launch_count >= LAUNCHES_UNTIL_PROMPT){
            // Example: the 10th launch 20 days after the stored date does not prompt, but any
            // later launch from day 31 on does.
            if (ct >= date_firstLaunch + (DAYS_UNTIL_PROMPT * MS_PER_DAY)){
            	showRateDialog(editor);
            }
        }
    }

    public void showRateDialog(final SharedPreferences.Editor editor){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(app);
    	dialog.setTitle("Rate EldaTia " + app.getAppVersion());
    	dialog.setMessage("If you enjoy using EldaTia, would you mind taking a moment to rate it?\n\nThank you for your support!");

    	dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {                
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Chooses between a store-app URI and a web URL for the same package listing.
    			if(app.isAppGoogle()) {
        			app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE)));    				
    			} else {
        			String url = "https://play.google.com/store/apps/details?id=" + APP_PACKAGE + "&hl=en_US";
        			app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			}
    			editor.putBoolean("showRateAgain", false); editor.apply();
    		}
    	});
    	dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			editor.putBoolean("showRateAgain", false); editor.apply();
    		}
    	});
    	dialog.setNeutralButton("Later", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Zeroing the date makes the next run store a fresh first-launch date, which
    			// starts a new 31-day wait; the launch count is kept, so the prompt can return
    			// after that wait.
    			editor.putLong("dateFirstLaunch", 0); editor.apply();
    		}
    	});
    	dialog.show();               
    }
}
