/*
 * Runs the startup checks for the airports database in one of two flows. Before login it only
 * checks schema compatibility; after login it runs a chain covering georeferencing, prerelease
 * info, expiry, state selection, chart freshness and polls. Checks built on DialogStartup post a
 * dialog through the activity and block the checking thread on the DialogStartup monitor until the
 * dialog is dismissed. If the user accepted a download, they then also wait on a Blocker until the
 * download callback signals it. Quitting goes through quit, which ends the activity with either a
 * message or a numeric code.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

public class DatabaseChecks extends StartupChecks {
	/**
	 * True selects the post-login flow; run also folds it into app.loggedInChecksDone.
	 */
	private boolean loggedInChecks;

	public DatabaseChecks(EldaTiaActivity activity, boolean loggedInChecks) {
		// The label reads "schema" when loggedInChecks is true and "login" otherwise, e.g.
		// "Database Checks (login)" for the pre-login flow.
		super(activity, String.format("Database Checks (%s)", loggedInChecks ? "schema" : "login"));
		this.loggedInChecks = loggedInChecks;
	}

	@Override
	public void run() {
		// Paths may not exist yet; when they do, wait until they are initialized so no step runs
		// before path setup finishes.
		if (app.paths != null) 
			app.paths.waitUntilPathsInitialized();
		// Sticky flag: once a post-login DatabaseChecks runs it stays true, and a later pre-login
		// run never clears it. It is set before super.run starts the steps.
		app.loggedInChecksDone = loggedInChecks || app.loggedInChecksDone; 
		super.run();
	}
	
	@Override
	protected Runnable[] getFlow() {
		// The post-login list depends on a logged-in session, since several of its steps only act
		// when an auth cookie is present.
		if (!loggedInChecks)
			return new Runnable[] { new DatabaseSchemaCheck(app) };
		return new Runnable[] { 
				new DatabaseGeoCheck(app),
				new DatabaseFetchPrereleaseInfo(app),
				new DatabaseRevisionCheck(app),
				new StatesSelectedCheck(app),
				new ChartsRevisionCheck(app),
				new PollDialogs(app)
		};
	}

	private void quit(BaseActivity fullActivity) {
		quit(fullActivity, null);
	}
	
	/**
	 * A non-null message ends the activity with that text; null, including the one-argument
	 * overload, falls back to done(100L).
	 */
	private void quit(BaseActivity fullActivity, String message) {
		if (message != null)
			fullActivity.done(message);
		else
			fullActivity.done(100L);
	}

	/*
	 * DATABASE PROCESSING CLASSES
	 */

	private class DatabaseSchemaCheck extends DatabaseUpdateDialog {
		public DatabaseSchemaCheck(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			String newVersionString;
			// OLDER offers the download dialog, which cannot be cancelled when the database is
			// unusable. NEWER means the app is too old for the data, so the user is offered the
			// upgrade page and the app quits whichever button is pressed. Any other status needs
			// nothing.
			switch (fullActivity.db.getSchemaStatus()) {
			case OLDER:
				showAndBlock();
				break;
			case NEWER:
				newVersionString = "The newly updated database needs a newer version of EldaTia.  Would you like to upgrade your version of EldaTia now?";
				showAndBlock("Database Update", newVersionString, "Upgrade", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens fullActivity.newVersionUrl in whatever app handles ACTION_VIEW for
						// it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullActivity.newVersionUrl));
						fullActivity.startActivity(intent);
					}
				}, "Cancel");
				// Reached only after the dialog is dismissed, because showAndBlock blocks until
				// then.
				quit(fullActivity, "Incompatible database");
				break;
			default:
				break;
			}
		}
	}

	private class DatabaseGeoCheck extends DatabaseUpdateDialog {
		public DatabaseGeoCheck(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			// Only a usable database is offered a geo upgrade, and only when the subscription has
			// geo but the database lacks it; the dialog is cancelable, so declining keeps the
			// current data.
			if (!fullActivity.isDatabaseUsable())
				return;
			if (!fullActivity.subscription.isGeo() || fullActivity.db.hasGeo())
				return;
			String geoVersionString = "You have a subscription for georeferenced data, but your database does not contain georeferencing.  Update to georeferenced data now?";
			showAndBlock("Georeferenced Data", geoVersionString, true);
		}
	}

	private static class DatabaseFetchPrereleaseInfo extends StartupCheck {
		public DatabaseFetchPrereleaseInfo(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			// Skipped without a cookie or internet; any fetch failure is printed and ignored,
			// leaving prereleaseInfo unchanged.
			if (!AuthFetcher.hasCookie() || !NetworkState.internet())
				return;
			try {
				BaseFetcher fetcher = new AuthFetcher(baseActivity, baseActivity.getDBUrl(true), false);
				baseActivity.prereleaseInfo = fetcher.httpGetInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class DatabaseRevisionCheck extends DatabaseUpdateDialog {
		public DatabaseRevisionCheck(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			// The map fragment is told about expiry even when no prompt follows; the download
			// prompt needs both an expired database and an auth cookie.
			boolean expired = !fullActivity.isDatabaseValid();
			fullActivity.mapFragment.notifyExpiredAirports(expired);
			if (!expired || !AuthFetcher.hasCookie())
				return;
			showAndBlock();
		}

	}

	private static class StatesSelectedCheck extends StartupCheck {
		public StatesSelectedCheck(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			// Only asks when a usable database exists and no states have been chosen yet.
			if (!fullActivity.isDatabaseUsable() || fullActivity.statesSelected())
				return;
			SynchronizedErrorDialog("Select Territories", 
					"You have not selected which states you would like to pre-download data for.\n\nWould you like to do so in the application preferences now?",
					"Select", new Runnable() {
				@Override
				public void run() {
					// Opens EditPrefs on just the "states" fragment and passes the
					// checkChartsRevisions extra along to it.
					Bundle args = new Bundle();
					args.putString("pref-resource", "states");
					Intent intent = new Intent(fullActivity, EditPrefs.class);
					// display just the "states" fragment of preference menu:
					intent.putExtra(":android:show_fragment", EditPrefs.PrefsFragment.class.getName());
					intent.putExtra(":android:show_fragment_args", args);
					intent.putExtra(":android:no_headers", true);
					intent.putExtra("com.eldatia.value.checkChartsRevisions", true);
					fullActivity.startActivityForResult(intent, 0);
				}});
		}
	}

	public static class ChartsRevisionCheck extends DialogStartup {
		public ChartsRevisionCheck(EldaTiaActivity activity) {
			super(activity);
		}
		@Override
		public void run() {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fullActivity);
			// Date of the last chart update; "0000-00-00" when none is stored.
			String oldDate = sharedPreferences.getString("lastchartupdate", "0000-00-00");
			// Skips when the database is invalid, no states are chosen, no expiry date is known,
			// or charts were last updated for this same expiry date.
			if (!fullActivity.isDatabaseValid() || !fullActivity.statesSelected() 
					|| EldaTiaActivity.expiredate == null || EldaTiaActivity.expiredate.equals(oldDate))
				return;
			// The stored sentinel picks first-download wording: "0000-00-00" gives the "Download"
			// button, and any other stored date gives "Update".
			boolean initialDownload = oldDate.equals("0000-00-00");
			String message = initialDownload ?
					"Procedure and chart data should be downloaded for offline use. Would you like to download now?" : 
					"Procedure and chart data has changed since the last airports database update. Would you like to update now?"; 
			// The cookie test comes after the wording is built but before anything is shown;
			// without a cookie no prompt appears.
			if (!AuthFetcher.hasCookie())
				return;
			// needed is set only when Download/Update is tapped; done is set under the blocker's
			// monitor by updateCharts' completion callback.
			final Blocker blocker = new Blocker();
			showAndBlock("Offline Download", message, initialDownload ? "Download" : "Update", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					blocker.needed = true;
					fullActivity.mapFragment.updateCharts(new Runnable() {
						@Override
						public void run() {
							synchronized (blocker) {
								blocker.done = true;
								blocker.notify();
							}
						}});
				}

			}, "Cancel");
			// After dismissal, Cancel returns at once; otherwise this thread waits for the chart
			// update to finish. Interrupts are swallowed, so only done ends the wait.
			if (!blocker.needed)
				return;
			synchronized (blocker) {
				while (!blocker.done) {
					try {
						blocker.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/* 
	 * REUSABLE DATABASE PROCESSING CLASSES
	 */
	
	private abstract class DatabaseUpdateDialog extends DialogStartup {
		public DatabaseUpdateDialog(EldaTiaActivity activity) {
			super(activity);
		}
		/**
		 * Usable database: "Database Update" with a cancelable dialog. Unusable: "Database
		 * Download" with a dialog whose Cancel quits. An early database prefixes "Early " and uses
		 * the early-update sentence. E.g. unusable and not early gives "Airport database must be
		 * downloaded before this application can operate properly. Would you like to download it
		 * now?"
		 */
		public void showAndBlock() {
			boolean dbUsable = fullActivity.isDatabaseUsable();
			String title = (dbUsable ? "Database Update" : "Database Download");
			String message;
			if (fullActivity.isDatabaseEarly()) {
				title = "Early " + title;
				message = "Airport database is available for early update.";
			} else {
				message = "Airport database " + (dbUsable ? "should be updated to ensure" : "must be downloaded before")
					+ " this application can operate properly.";
			}
			message += " Would you like to download it now?";
			showAndBlock(title, message, dbUsable);
		}
		public void showAndBlock(String title, String message, boolean cancelable) {
			final Blocker blocker = new Blocker();
			DialogInterface.OnClickListener getStorageLocation = null;
			String extraNote = "\n\nThe app will ";
			// Only a mandatory download with more than one mount offers Storage Location;
			// otherwise getStorageLocation stays null and DialogStartup leaves out the neutral
			// button.
			if (!cancelable && EditPrefs.getMounts(false).length > 1) {
				getStorageLocation = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle args = new Bundle();
						// Opens EditPrefs on the "device" fragment aimed at sdcardLocation,
						// flagging that a storage change was requested.
						args.putString("pref-resource", "device");
						args.putString("pref-name", "sdcardLocation");
						Intent intent = new Intent(fullActivity, EditPrefs.class);
						// display just the "device" fragment of preference menu:
						intent.putExtra(":android:show_fragment", EditPrefs.PrefsFragment.class.getName());
						intent.putExtra(":android:show_fragment_args", args);
						intent.putExtra(":android:no_headers", true);
						intent.putExtra("com.eldatia.value.storageChangeRequested", true);
						fullActivity.startActivityForResult(intent, 0);
					}
				};
				extraNote = "\n\nThe app will restart if you change storage location and it will ";
			}
			// The exit note is appended to the message only for non-cancelable dialogs, matching
			// the Cancel handler below.
			extraNote += "exit if you choose not to download the data.";
			super.showAndBlock(title, message + "\n\nIt's recommended you use at least WiFi or 4G as this is a few megabytes of data." +
					(cancelable ? "" : extraNote), "Download", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Marks that waiting is needed, then starts the airport database
							// update from a posted runnable; its completion callback releases the
							// blocker.
							blocker.needed = true;
							fullActivity.post(new Runnable() {
								@Override
								public void run() {
									fullActivity.mapFragment.updateAirportsDB(new Runnable() {
										@Override
										public void run() {
											synchronized (blocker) {
												blocker.done = true;
												blocker.notify();
											}
										}});								
								}});
						}
					}, "Storage Location", getStorageLocation, "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining a mandatory download ends the app; declining an optional
							// one just returns.
							if (!cancelable)
								quit(fullActivity, "Database unavailable");
						}
					});
			// Without a Download tap there is nothing to wait for.
			if (!blocker.needed)
				return;
			synchronized (blocker) {
				while (!blocker.done) {
					try {
						blocker.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private abstract static class DialogStartup extends StartupCheck {
		public DialogStartup(EldaTiaActivity activity) {
			super(activity);
		}
		/**
		 * Two-button form: no neutral button and no action for the negative button.
		 */
		public void showAndBlock(String title, String message, String yesLabel, DialogInterface.OnClickListener yesAction, String noLabel) {
			showAndBlock(title, message, yesLabel, yesAction, null, null, noLabel, null);
		}
		public void showAndBlock(String title, String message, 
				String yesLabel, final DialogInterface.OnClickListener yesAction, 
				String restartLabel, final DialogInterface.OnClickListener restartAction, 
				String noLabel, final DialogInterface.OnClickListener noAction) {
			// Null labels default to "Yes" and "No"; each button cancels the dialog first and then
			// runs its action if one was given.
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fullActivity)
					.setTitle(title).setMessage(message).setPositiveButton(yesLabel == null ? "Yes" : yesLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							if (yesAction != null)
								yesAction.onClick(dialog, which);
						}
					}).setNegativeButton(
							noLabel == null ? "No" : noLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							if (noAction != null)
								noAction.onClick(dialog, which);
						}
					});
			// The neutral button is added only when both its label and its action are given.
			if (restartLabel != null && restartAction != null)
				alertBuilder.setNeutralButton(restartLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (restartAction != null)
							restartAction.onClick(dialog, which);
					}
				});
			// Built and shown from a posted runnable while this thread waits. Because the dialog
			// is not cancelable and ignores outside touches, only a button dismisses it, which
			// fires the notify that releases the wait.
			fullActivity.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog alert = alertBuilder.create();
					alert.setCancelable(false);
					alert.setCanceledOnTouchOutside(false);
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							synchronized (DialogStartup.this) {
								DialogStartup.this.notify();
							}
						}
					});
					alert.show();
				}
			});
			// Blocks the caller until the dismiss listener notifies; an interrupt just restarts
			// the wait, and the first notify ends it.
			synchronized (DialogStartup.this) {
				while (true) {
					try {
						wait();
						break;
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Shared between a dialog button and a download callback: needed says a download was started,
	 * and done, written under the object's monitor, says it finished.
	 */
	private static class Blocker {
		boolean done = false;
		boolean needed = false;		
	}


}
