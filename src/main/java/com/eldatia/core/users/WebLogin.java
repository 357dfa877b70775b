/*
 * Signs the user in to the server and loads their subscription status, as a startup check. run
 * first restores a saved session cookie. It then tries, in order, an existing logged-in flag, a
 * status query with that cookie, and a full OAuth2 sign-in whose email and token are exchanged for
 * a new cookie. A confirmed status fills baseActivity.subscription, may warn about expiry and
 * clears the failure notification. A 401 from the login leads to a one-time purchase offer, after
 * which login is retried once. The cookie and email persist in default shared preferences under
 * two keys that setCookie writes and clearCookie removes.
 */
package com.eldatia.core.users;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.eldatia.core.ActivityResultRouter;
import com.eldatia.core.AuthFetcher;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;
import com.eldatia.core.DatabaseChecks;
import com.eldatia.core.FboFuelDownloader;
import com.eldatia.core.Fetcher;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.StartupChecks;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class WebLogin extends StartupChecks.StartupCheck {
    /**
     * Static, so it is shared by all instances: a second run started while one is in progress
     * returns at once instead of repeating the sign-in.
     */
    static private ReentrantLock runLock = new ReentrantLock();
    /**
     * When true, toasts and the renewal dialog are skipped, and the flag is also passed on to the
     * authenticator.
     */
    private boolean silent;
    private SharedPreferences settings = null;

    public WebLogin(BaseActivity baseActivity) {this(baseActivity, false);}
    public WebLogin(BaseActivity baseActivity, boolean silent) {
        super(baseActivity);
        this.silent = silent;
        this.settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);
    }

    public void run() {
        if (!NetworkState.internet() || !baseActivity.loginAllowed)
            return;

        // tryLock returns false without waiting, and the finally that unlocks belongs to this try,
        // so unlock only runs when the lock was actually taken.
        if (runLock.tryLock()) try {
            // A cookie saved by an earlier setCookie is handed to the fetcher only if it holds
            // none yet, so the status query below can succeed without a new sign-in.
            String storedCookie = settings.getString("authcookie_cookie", null);
            if (!AuthFetcher.hasCookie() && storedCookie != null)
                AuthFetcher.setCookie(storedCookie);

            // Short-circuit order matters: the flag check costs nothing, the status query needs
            // one network call, and runAuth may show UI and block this thread.
            if (baseActivity.userLoggedIn ||
                getUserStatus() ||
                runAuth())
            {
                baseActivity.userLoggedIn = true;

                // DatabaseChecks is queued only while fullActivity has not yet set
                // loggedInChecksDone.
                if (fullActivity != null && !fullActivity.loggedInChecksDone) {
                    BaseActivity.backgroundTaskImmediate(new DatabaseChecks(fullActivity, true));
                }
            }
            else BaseActivity.showNotification(baseActivity, 0);
        }
        catch (Exception e) {
            // Any exception from the steps above lands on the same notification id 0 used for a
            // plain failure.
            BaseActivity.showNotification(baseActivity, 0, e);
        }
        finally {
            runLock.unlock();
        }
    }

    /**
     * Queries the server's user status with whatever cookie the fetcher holds, and returns true
     * only when all five expected fields arrive and form valid subscription info.
     */
    private boolean getUserStatus() {
        BaseFetcher f = new AuthFetcher(BaseActivity.getEldaTiaFullUrl("/ss/userstatus.cgi?uuid=" + baseActivity.uuid), false);
        String loginText;

        try {
            // Reset before the download so that any failure below leaves an empty SubscriptionInfo
            // rather than the previous user's data.
            baseActivity.subscription = new BaseActivity.SubscriptionInfo();
            loginText = f.httpDownloadToString();
        }
        catch (Throwable e) {
            return false;
        }
        if (loginText == null || loginText.isEmpty())
            return false;

        if (baseActivity.logPurchase) Log.v("Login", "loginText=[" + loginText + "]");
        Map<String,String> loginMap = new HashMap<String,String>();

        for (String line : loginText.split("\n")) {
            String[] nv = line.split(":", 2);
            if (nv.length == 2) {
                nv[0] = nv[0].trim();
                if (!loginMap.containsKey(nv[0]))
                    loginMap.put(nv[0], nv[1].trim());
            }
        }

        // A response missing any of these keys counts as not logged in, which also keeps the get
        // calls below from returning null.
        String[] expect = new String[] { "subscription", "expires", "platform", "geo", "url" };
        for (String key : expect)
            if (!loginMap.containsKey(key))
                return false;
        
        // geo becomes true only for the exact text 1 after trimming.
        BaseActivity.SubscriptionInfo subscription =
            new BaseActivity.SubscriptionInfo(
                loginMap.get("subscription"),
                loginMap.get("expires"),
                loginMap.get("platform"),
                loginMap.get("geo").equals("1"),
                loginMap.get("url"),
                true
            );
        
        if (!subscription.isValidInfo())
            return false;

        baseActivity.subscription = subscription;

        if (!silent) {
            baseActivity.toast(String.format("%s expires on %s", loginMap.get("subscription"), loginMap.get("expires")), 3000L);
            // warn if subscription is about to expire in the next week
            Date now = new Date();
            // Moves the cutoff one week ahead: 7*24*3600*1000 is 604,800,000 ms, which still fits
            // in an int. An expiry before this moment is therefore within seven days or already
            // past.
            now.setTime(now.getTime() + (7*24*3600*1000));
            if (baseActivity.subscription.getPlatform().equals("EldaTia") && baseActivity.subscription.getExpireDate().before(now)) {
                // Copied into finals because the anonymous Runnable can only capture effectively
                // final locals.
                final String fSubType = loginMap.get("subscription");
                final String fSubExpires = loginMap.get("expires");
                final String fSubUrl = loginMap.get("url");
                Runnable r = new Runnable() { @Override public void run() {
                    new RenewDialog(fSubType, fSubExpires, fSubUrl, baseActivity.subscription.isExpired()).show();
                } };
                // Posted because the dialog has to be created on the UI thread, while this method
                // may run on a worker thread.
                baseActivity.post(r);
            }
        }
        
        // Clears notification 0, the one run and login raise on failure, now that status is
        // confirmed.
        BaseActivity.killNotification(baseActivity, 0);
        BaseActivity.killNotification(baseActivity, 12);

        // Started only after a confirmed status.
        new FboFuelDownloader(baseActivity).launch();
        return true;
    }

    /**
     * Asks whether to renew. Yes launches the purchase flow on a background thread, because
     * makePurchaseSync can block while waiting for an activity result, and a completed native
     * purchase is followed by a fresh sign-in.
     */
    private class RenewDialog extends AlertDialog {
        public RenewDialog(String subType, String subExpires, String subUrl, boolean isExpired) {
            super(baseActivity);
            setTitle("Subscription");
            setIcon(R.drawable.eldatia);
            // %c picks d or s, so the verb reads expired or expires.
            setMessage(String.format("Your %s subscription expire%c on %s\n\nWould you like to extend it now?",
                subType, isExpired ? 'd' : 's', subExpires));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        BaseActivity.backgroundTaskImmediate(new Thread("Make Purchase Thread") {
                            @Override
                            public void run() {
                                if (makePurchaseSync(AuthFetcher.getAuthCookie()))
                                    runAuth();
                            }
                        });
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    }
                }
            };
            // -2 and -1 are the values of BUTTON_NEGATIVE and BUTTON_POSITIVE, which the
            // listener's switch matches.
            setButton(-2, "No", listener);
            setButton(-1, "Yes", listener);
        }
    }

    /**
     * Runs the interactive OAuth2 sign-in, suggesting the email saved by the last successful
     * login, then trades the email and token for a session cookie; a missing email or token means
     * failure.
     */
    private boolean runAuth() {
        OAuth2Authenticator auth = runAuth(settings.getString("authcookie_email", null));
        if (auth.email != null && auth.token != null)
            return login(auth.email, auth.token, false);
        else
            return false;
    }

    /**
     * Blocks the calling thread until auth is notified, so it must not be called on the UI thread:
     * the posted run needs that thread while this one waits.
     */
    private OAuth2Authenticator runAuth(final String suggestedEmail) {
        final OAuth2Authenticator auth = new OAuth2Authenticator(baseActivity, silent);
            
        // Posting while holding auth's monitor means a notify made under that monitor cannot
        // happen before wait releases it. Interrupts are swallowed and the wait resumes, so only a
        // notify ends the loop.
        synchronized (auth) {
            baseActivity.post(new Runnable() {
                    public void run() {
                        auth.run(suggestedEmail);
                    }
                });

            for ( ;; ) try {
                auth.wait();
                break;
            } catch (InterruptedException e) {}
        }

        return auth;
    }
    
    /**
     * Only the last Set-Cookie header is used, and its whole value, attributes included, becomes
     * the stored cookie.
     */
    private String findCookie(HttpResponse response) {
        Header cookieHeader = response.getLastHeader("Set-Cookie");
        return cookieHeader == null ? null : cookieHeader.getValue();
    }

    /**
     * A 200 with a cookie saves it and confirms status, and a 403 restarts the OAuth2 sign-in. A
     * 401 offers a purchase and, if the native purchase flow ran, retries once with
     * purchaseAttempted set so the retry cannot offer again.
     */
    private boolean login(String email, String googleToken, boolean purchaseAttempted) {
        try {
            String url = String.format("/oauth2_login.cgi?email=%s;token=%s", email, googleToken);
            Fetcher f = new Fetcher(BaseActivity.getEldaTiaFullUrl(url), false);
            final HttpResponse response = f.rawResponse(null);
            
            int httpCode = response.getStatusLine().getStatusCode();
            String cookieData = findCookie(response);
            // Says "an invalid" cookie when one was returned but not accepted, e.g. a 200 whose
            // status check failed, and "no" cookie otherwise.
            String errText = String.format("Login returned %d (%s) with %s cookie",
                httpCode, response.getStatusLine().getReasonPhrase(),
                (cookieData != null) ? "an invalid" : "no"
            );
            
            if (httpCode == 200 && cookieData != null) {
                setCookie(cookieData, email);
                if (getUserStatus())
                    return true;
            }
            else if (httpCode == 403) {
                return runAuth();
            }
            else if (httpCode == 401) {
                if (!silent)
                    baseActivity.toast((purchaseAttempted) ?
                        "You didn't purchase a subscription, so EldaTia functionality will be limited" :
                        "No valid subscription for user " + email
                    );
                
                if (purchaseAttempted)
                    return false;
                
                // makePurchaseSync returns true only for the native purchase activity, so a
                // browser purchase ends here without a retry.
                if (cookieData != null && makePurchaseSync(cookieData))
                    return login(email, googleToken, true);
            }
            
            BaseActivity.showNotification(baseActivity, 0, errText);
        }
        catch (IOException ex) {
            BaseActivity.showNotification(baseActivity, 0, ex);
        }
        
        return false;
    }

    public boolean makePurchaseSync(String cookieData) {
        return makePurchaseSync(cookieData, false);
    }
    public boolean makePurchaseSync(String cookieData, boolean logPurchase) {
        return makePurchaseSync(cookieData, null, null, baseActivity.logPurchase, logPurchase);
    }

    /**
     * The purchaseOffered flag allows one offer per activity unless manageSubscription is set.
     * Returns true only when the native ordering activity was used and has returned, since the
     * browser path gives no result to wait for.
     */
    public boolean makePurchaseSync(String cookieData, String paramEmail, String paramSubtype, boolean logPurchase, boolean manageSubscription) {
        if (!manageSubscription && baseActivity.purchaseOffered)
            return false;
        
        baseActivity.purchaseOffered = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(baseActivity);
        
        // Native ordering needs an ordering activity class, the Google build of the app, and a
        // subscription platform that is unset or Play.
        boolean useNativeActivity =
            baseActivity.orderingActivity != null &&
            baseActivity.isAppGoogle() &&
            (baseActivity.subscription.getPlatform() == null || baseActivity.subscription.getPlatform().equals("Play"));
            
        // The subscription URL wins over the default. {email} is filled from the saved login
        // email, or the fallback text when none is saved, and {subtype} from the subscription's
        // safe type.
        String purchaseUrl = baseActivity.subscription.getUrl();
        if (null == purchaseUrl) purchaseUrl = baseActivity.defaultOrderUrl;
        purchaseUrl = purchaseUrl.
            replaceAll("\\{email\\}", prefs.getString("authcookie_email", "the above user")).
            replaceAll("\\{subtype\\}", baseActivity.subscription.getSafeType());

        if (logPurchase) Log.v("OrderingActivity",
            "Launching " + (useNativeActivity ? "ordering activity." : "browser."));
        if (useNativeActivity) {
            Intent orderActivity = new Intent(baseActivity, baseActivity.orderingActivity);
            orderActivity.putExtra("subscriptioncookie", cookieData);
            orderActivity.putExtra("url", purchaseUrl);
            orderActivity.putExtra("logpurchase", logPurchase);
            orderActivity.putExtra("managesub", manageSubscription);
            orderActivity.putExtra("test_product", paramSubtype);
            orderActivity.putExtra("test_email",   paramEmail);

            // The blocker is registered under request code 10002 before the activity starts, so
            // the result cannot arrive unrouted. waitForResult blocks this thread, and the
            // registration is cleared afterwards.
            ActivityResultRouter.SimpleActivityBlocker activityBlocker = new ActivityResultRouter.SimpleActivityBlocker();
            final int requestCode = 10002;
            baseActivity.onActivityResultRouter.register(requestCode, activityBlocker);
            baseActivity.startActivityForResult(orderActivity, requestCode);
            activityBlocker.waitForResult();
            baseActivity.onActivityResultRouter.clear(requestCode);
        }
        else {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(purchaseUrl));
            baseActivity.startActivity(i);
        }
        return useNativeActivity;
    }

    /**
     * Keeps the cookie in the fetcher for this process and persists it with the email, which run
     * and runAuth read back on a later start.
     */
    private void setCookie(String cookieData, String email) {
        AuthFetcher.setCookie(cookieData);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("authcookie_cookie", cookieData);
        editor.putString("authcookie_email", email);
        editor.apply();
    }

    /**
     * Static, so it can be called without a WebLogin instance. Afterwards run needs a fresh OAuth2
     * sign-in unless the user is already flagged as logged in.
     */
    static public void clearCookie(SharedPreferences settings) {
        AuthFetcher.setCookie(null);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("authcookie_cookie");
        editor.remove("authcookie_email");
        editor.apply();
    }
}
