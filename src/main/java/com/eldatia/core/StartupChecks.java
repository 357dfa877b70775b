package com.eldatia.core;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.eldatia.core.users.WebLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * Interact with the user, hardware, etc on startup.
 */
public class StartupChecks extends Thread {

	public EldaTiaActivity app;

	public StartupChecks(EldaTiaActivity app) {
		this(app, "Startup Checks");
	}
	
	protected StartupChecks(EldaTiaActivity app, String name) {
		super(name);
		this.app = app;
	}

	/**
	 * The checks run in this order, one after another. The permissions check comes first so that
	 * later checks run with permissions settled.
	 */
	protected Runnable[] getFlow() {
		Runnable checks[] = {
			app.permissionsCheck,
			new SettingsCheck(app,
					Settings.Global.getInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0),
					"Don't Keep Activities",
					"Don't keep activities in developer options is turned on. This will make the activity manager aggressively finish activities and processes as soon as they are no longer needed which could destabilize EldaTia app. You should turn this functionality off if you encounter unexpected behavior.",
					new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)),
			new VersionCheck(app),
			new DatabaseChecks(app, false),
			new ChangeLog(app, 2),
			new WebLogin(app),
		};

		return checks;
	}
	
	public void run() {
		app.loginAllowed = true;
		
		Runnable[] checks = getFlow();
        // Each check runs on this thread, not the UI thread, so the checks that block on dialogs
        // hold up every later check until they are dismissed.
        for (Runnable check : checks) {
            check.run();
        }
	}

	public abstract static class StartupCheck implements Runnable {
		protected BaseActivity baseActivity;
		protected EldaTiaActivity fullActivity;

		public StartupCheck(BaseActivity app) {
			baseActivity = app;
			// This is null for other activities, so checks that use fullActivity take a
			// EldaTiaActivity in their constructor.
			fullActivity = app instanceof EldaTiaActivity ? (EldaTiaActivity)app : null;
		}

		// Wait for a dialog to be closed - should only be invoked from
		// a thread that isn't the ui thread (otherwise it won't be able
		// to close!)
		public void SynchronizedErrorDialog(String text, String detailText, String postiveButton, Runnable onPositive) {
			SynchronizedErrorDialog(new ErrorDialog(baseActivity, text, detailText, postiveButton, onPositive));
		}

		public void SynchronizedErrorDialog(final ErrorDialog d) {
			// Dismissing the dialog wakes the thread waiting on d.
			d.setOnDismiss(new Runnable() {
				public void run() {
					synchronized(d) {
						d.notify();
					}
				}
			});
			// put the notification on the main ui thread
			d.setNotificationID(null);
			baseActivity.post(d);
			// wait for a resp
			synchronized(d) { 
				while (true) {
					// An interrupt does not end the wait. Only a notify lets the loop break.
					try {
						d.wait();
						break;
					} catch (InterruptedException ex) { }
				}
			}
		}
	}

	public static class VersionCheck extends StartupCheck {
		public static int VERSION_CODE;
		public static String VERSION_NAME;
		
		public VersionCheck(EldaTiaActivity app) {
			super(app);
			initVersionInfo(app);
		}

		public void run() {
			if (!NetworkState.internet()) {
				return;
			}

			String stableVersion = null;
			String betaVersion = null;
			
			Fetcher fetcher = new Fetcher(BaseActivity.getEldaTiaFullUrl("/eldatia.ver", false), false);
			boolean needBeta = PreferenceManager.getDefaultSharedPreferences(fullActivity).getBoolean("betaReleases", false);
			try {
				stableVersion = fetcher.httpDownloadToString();
				if (needBeta) {
					fetcher.setURL(BaseActivity.getEldaTiaFullUrl("/eldatia.beta", false));
					betaVersion = fetcher.httpDownloadToString();
				}
			} catch (IOException e) {
				// we should end up here if the internet connection is iffy.
				if (stableVersion == null) {
					return;
				}
			}

			try {
				int newStableVersion = Integer.parseInt(stableVersion.trim());
				// Without a beta, the current code is used, so the beta alone can never trigger an
				// update.
				int newBetaVersion = betaVersion != null ? Integer.parseInt(betaVersion.trim()) : VERSION_CODE;
				int latestVersion = Math.max(newStableVersion, newBetaVersion);

				if (latestVersion > VERSION_CODE) {
					// A beta is reported only when stable is no newer. For example, with current
					// 100, stable 100 and beta 102, the dialog offers the beta.
					final boolean beta = newStableVersion <= VERSION_CODE;
					final String betaTag = beta ? "Beta " : "";
					final String betaUrl = beta ? fullActivity.newBetaUrl : fullActivity.newVersionUrl;
					SynchronizedErrorDialog("New " + betaTag + "Version Available",
							"A newer " + betaTag.toLowerCase() + "version of EldaTia is now available.",
							"Update", new Runnable() { public void run() { fullActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(betaUrl))); } } );

				}
			} catch (Exception e) {
				// A non-numeric response lands here, for example a WiFi login page, so the user is
				// offered a browser.
				if (NetworkState.active()) {
					final String SSID = NetworkState.ssid();
					ErrorDialog v = new ErrorDialog(fullActivity, "Version Check Failed", "Unable to determine the latest application version. Additional information may be required for full internet access using \"" + SSID + "\".\n\nYou may need to open a browser to complete WiFi setup, choose another network or turn off WiFi on your device.", "Open Browser", new Runnable() {public void run() {fullActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));}}, "Manage WiFi", new Runnable() {public void run() {fullActivity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));}});
					v.setNotificationID(null);
					fullActivity.post(v);
					// not a synchronized dialog so we can move on to the next checks if the user wants.
				}
			}
		}

		public static void initVersionInfo(Context c) {
			// The values are cached in statics. A failed lookup leaves the code at 0, so the next
			// call tries again.
			if (VERSION_CODE <= 0) {
				try {
					PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
					VERSION_CODE = info.versionCode;
					VERSION_NAME = info.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}
		
	private static class SettingsCheck extends StartupCheck {
		int value;
		String message;
		String title;
		Intent intent;

		public SettingsCheck(EldaTiaActivity app, int value, String title, String message, Intent intent) {
			super(app);
			this.value = value;
			this.title = title;
			this.message = message;
			this.intent = intent;
		}

		public void run() {
			// A nonzero value means the developer setting is on.
			if (value != 0 &&
				title != null && message != null && intent != null) {

				SynchronizedErrorDialog(title, message, "Adjust", new Runnable() {
					public void run() {
						fullActivity.startActivity(intent);
					}
				});
			}
		}
	}

	public static class PermissionsCheck extends StartupCheck {

		// Sent as the request code for the permissions request, so it must be unique to this check.
		private static final int REQUEST_BASE = 1000;

		public enum Level {
			BASIC,
		}

		private final HashMap<Level, ArrayList<String>> permissions = new HashMap<>();
		private Level level = Level.BASIC;

		public PermissionsCheck(EldaTiaActivity app) {
			super(app);
			ArrayList<String> basic = new ArrayList<>();

			basic.add(ACCESS_FINE_LOCATION);

			// Android 12 and above need runtime Bluetooth scan and connect permissions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				basic.add(Manifest.permission.BLUETOOTH_SCAN);
				basic.add(Manifest.permission.BLUETOOTH_CONNECT);
			}

			// Storage permissions are requested below Android 13. Notification permission is
			// requested from 13 on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				basic.add(WRITE_EXTERNAL_STORAGE);
				basic.add(READ_EXTERNAL_STORAGE);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				basic.add(Manifest.permission.POST_NOTIFICATIONS);
			}
			basic.add("android.permission.USE_CREDENTIALS");
			basic.add("com.android.launcher.permission.INSTALL_SHORTCUT");
			basic.add("com.google.android.providers.gsf.permission.READ_GSERVICES");

			permissions.put(Level.BASIC, basic);
		}

		public void setLevel(Level level) {
			this.level = level;
		}

		@Override
		public void run() {
			// Only BASIC has a list.
			ArrayList<String> requiredPermissions = permissions.get(level);
			String[] permissions = requiredPermissions.toArray(new String[0]);

			// The permission result handling must notify this same object, app.permissionsCheck.
			// Blocking here requires running off the UI thread. The request is made while the
			// monitor is held, so a result that comes at once waits for this thread to wait.
			synchronized(fullActivity.permissionsCheck) {
				// Request the permissions. This will dialog the user if needed; we then wait
				// until the permissions check is notified.
				ActivityCompat.requestPermissions(fullActivity, permissions, REQUEST_BASE);
				while (true) {
					try {
						fullActivity.permissionsCheck.wait();
						return;
					} catch (InterruptedException ex) {
						// keep waiting
					}
				}
			}
		}
	}
}
