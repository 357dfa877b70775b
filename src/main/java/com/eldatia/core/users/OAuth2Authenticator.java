/*
 * Obtains a Google OAuth2 token for the userinfo.email scope, either for a given account name or
 * after the user picks one, and handles activity results for request codes 10000 (recovery) and
 * 10001 (account picker). run starts the flow, getToken fetches on a background thread, and
 * onActivityResult resumes it with the chosen or re-authorised account. Finishing paths call done,
 * which unregisters both codes and calls notifyAll so a thread waiting on this object wakes;
 * done(true) also sets exiting and closes the activity.
 */
package com.eldatia.core.users;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.eldatia.core.ActivityResultRouter;
import com.eldatia.core.BaseActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.android.gms.common.AccountPicker;

public class OAuth2Authenticator implements ActivityResultRouter.Handler {
	public String email;
	public String token;

	/**
	 * Static, so once done(true) sets it, run returns at once in every instance for the rest of
	 * the process.
	 */
	private static boolean exiting = false;
	private boolean silent = false;
	/**
	 * Account saved before launching a recovery intent; being set also stops a second recovery
	 * attempt by this instance.
	 */
	private String restartEmail;
	
	BaseActivity activity;

	public OAuth2Authenticator(BaseActivity _activity, boolean _silent) {
		activity = _activity;
		silent = _silent;
		activity.onActivityResultRouter.register(10000, this);
		activity.onActivityResultRouter.register(10001, this);
	}

	public void run(String pkgName) {
		if (exiting)
			return;
		
		if (!activity.checkGooglePlayServices(false)) {
			warnNoGooglePlayServices();
			return;
		}

		// With no account name a silent run ends at once, while an interactive one opens the
		// account picker.
		if (pkgName == null) {
			if (silent)
				done(false);
			else {
				try {
					chooseAccount();
				} catch (Exception e) {
					warnNoGooglePlayServices();
				}
			}
		} else {
			getToken(pkgName);
		}
	}
	
	private void warnNoGooglePlayServices() {
		activity.toast("Google Play Services is not available. Please get it from the Play store");
		done(false);
	}

	private void done(boolean exit) {
		activity.onActivityResultRouter.clear(10000);
		activity.onActivityResultRouter.clear(10001);
		synchronized (this) {
			notifyAll();
		}
		if (exit) {
			exiting = true;
			activity.done(2000L);
		}
	}

	private void chooseAccount() {
		Intent i = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
		activity.startActivityForResult(i, 10001);
	}

	private void getToken(final String pkgName) {
		
		BaseActivity.backgroundTaskImmediate(new Thread("Authentication") {
			@Override
			public void run() {
				String token = null;
				try {
					token = GoogleAuthUtil.getToken(activity, pkgName, "oauth2:https://www.googleapis.com/auth/userinfo.email");
					// Clears notification 12 left by an earlier failed attempt.
					BaseActivity.killNotification(activity, 12);
				} catch (UserRecoverableNotifiedException e) {
					activity.toast("Check notifications to log in properly, and restart EldaTia");
					done(true);
				} catch (Exception e) {
					// Recovery is tried once and only when not silent; if launching it throws, the
					// error notification below is shown instead.
					if ((e instanceof UserRecoverableAuthException) && (restartEmail == null) && (!silent)) {
						restartEmail = pkgName;
						try {
							activity.startActivityForResult(((UserRecoverableAuthException) e).getIntent(), 10000);
							return;
						} catch (Exception e2) { }
					}
					String rmsg = "Unable to get Google authentication token for " + pkgName;
					if (BaseActivity.getExceptionMessage(e) != null)
						rmsg += "\n\nDetails: " + BaseActivity.getExceptionMessage(e);
					BaseActivity.showNotification(activity, 12,
							"Error getting Google authentication token. Try resetting your internet connection and then logging in again.", rmsg);
					done(false);
				}
				// token stays null on every exception path, each of which has already called done
				// or launched recovery.
				if (token != null) {
					email = pkgName;
					OAuth2Authenticator.this.token = token;
					done(false);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String pkgName = null;
		String r = null;
		// A successful recovery retries with the saved account; a cancelled one asks the user to
		// authorize and exits.
		if (requestCode == 10000) {
			if (resultCode == Activity.RESULT_OK) {
				if (restartEmail != null)
					pkgName = restartEmail;
				else 
					r = "authorize";
			} else 
				r = "authorize";
		} else if (requestCode == 10001) {
			if (resultCode == Activity.RESULT_OK) {
				pkgName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			} else
				r = "select";
		}
		if (pkgName != null)
			getToken(pkgName);
		else if (r != null) {
			// For example, cancelling the picker shows "You must select a Google account..." and
			// closes the activity.
			activity.toast(String.format("You must %s a Google account for use with EldaTia.", r));
			done(true);
		}
	}

	/**
	 * Invalidates the cached token so the next getToken fetches a new one.
	 */
	public void invalidate() {
		GoogleAuthUtil.invalidateToken(activity, token);
	}
}
