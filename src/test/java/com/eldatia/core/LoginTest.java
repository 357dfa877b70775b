/*
 * Tests login replies, subscription status and server switching against a LocalResponder or the
 * stub server; none of them reaches a logged-in state. WebLogin's private login and getUserStatus
 * are invoked by reflection on a thread of their own through started, while finished waits in
 * AppDriver.until on the test thread so the main looper the app's threads wait for keeps running.
 * setUp and tearDown reset process-wide state each test expects fresh: the login notification, the
 * once-per-process purchase offer and AuthFetcher's cookie. Results are read from the responder's
 * request log, preferences, notifications, toasts and the intents the activity starts.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.eldatia.core.users.WebLogin;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;
import com.eldatia.play.PlayOrderingActivity;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Login and subscription. Google sign-in fails under the host, so no token reaches the login at a
 * start; its handling of the server's replies is driven with a token handed to its (private)
 * login step, against a test-only responder. No reply makes the app logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The toast shown when sign-in cannot start under the host.
     */
    private static final String NO_PLAY = "Google Play Services is not available. Please get it from the Play store";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // What a fresh process starts without: the login notification (kept until killed) and the
        // purchase offer (once per process).
        BaseActivity.killNotification(app, 0);
        // Gives the cancellation time to take effect before a test looks for a new notification.
        AppDriver.idle(50);
        BaseActivity.purchaseOffered = false;
    }

    @After
    public void tearDown() {
        // A cookie stored by one test's login must not reach the next test.
        AuthFetcher.setCookie(null);
    }

    private Notification loginNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 5 s for notification id 0 and returns it, or null if it never came.
        AppDriver.until(() -> shadowOf(nm).getNotification(0) != null, 5000);
        return shadowOf(nm).getNotification(0);
    }

    /** Runs call on a thread of its own, as the app's threads run (they wait for the main looper). */
    private static <T> FutureTask<T> started(Callable<T> call) {
        // Run on the test thread, the call would block the main looper that the app's work it
        // starts is waiting for.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "test login").start();
        return task;
    }

    private static <T> T finished(FutureTask<T> task) throws Exception {
        // Waits up to 10 s while driving the looper; get then returns the result or rethrows the
        // call's failure wrapped.
        AppDriver.until(task::isDone, 10000);
        return task.get();
    }

    /** WebLogin's login step with a token, as the account picker and Google would hand it on. */
    private static FutureTask<Boolean> login(WebLogin webLogin) throws Exception {
        // Looked up by its exact (String, String, boolean) signature; the call passes false as the
        // third argument.
        Method login = WebLogin.class.getDeclaredMethod("login", String.class, String.class, boolean.class);
        login.setAccessible(true);
        return started(() -> (Boolean) login.invoke(webLogin, "pilot@example.org", "token", false));
    }

    private static long logins(LocalResponder ds) {
        // Only the exact login URI with this email and token counts, so status checks are left
        // out.
        return ds.requests.stream().filter(r -> r.equals("/authcookie/oauth2_login.cgi?email=pilot@example.org;token=token")).count();
    }

    @Test
    public void startWithoutGoogleSignInEndsInTheLoginNotification() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMapPastTutorial();
        Notification n = loginNotification();
        assertNotNull(AppDriver.describe(activity), n);
        assertEquals("Login required for data access", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowToast.showedToast(NO_PLAY));
        // Without a server reply the activity stays logged out and the subscription type stays
        // unknown.
        assertFalse(activity.userLoggedIn);
        assertEquals("unknown", activity.subscription.getSafeType());
    }

    @Test
    public void loginRepliesRefuseOrderAndRetry() throws Exception {
        // try-with-resources restores the primary server even when an assertion fails.
        try (LocalResponder ds = new LocalResponder().useAsDataServer()) {
            PlayEldaTiaActivity activity = AppDriver.launch();
            WebLogin webLogin = new WebLogin(activity);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

            // 200 with a cookie: stored and sent to the status check, which refuses it.
            ds.answer("/authcookie/oauth2_login.cgi", 200, "OK", "Set-Cookie", "sid=200");
            // A 302 to the login page is how the status check refuses the cookie.
            ds.answer("/authcookie/ss/userstatus.cgi", 302, "", "Location", "/login");
            // login returns false, yet the cookie and email have been stored first.
            assertFalse(finished(login(webLogin)));
            assertEquals("sid=200", prefs.getString("authcookie_cookie", null));
            assertEquals("pilot@example.org", prefs.getString("authcookie_email", null));
            assertTrue(ds.requests.toString(), ds.requests.stream().anyMatch(r -> r.startsWith("/authcookie/ss/userstatus.cgi?uuid=")));
            assertEquals("Login returned 200 (OK) with an invalid cookie", loginNotification().extras.getString(Notification.EXTRA_TEXT));

            // 403: the token is refused, so the sign-in starts again (and fails without Google).
            ds.answer("/authcookie/oauth2_login.cgi", 403, "Forbidden");
            assertFalse(finished(login(webLogin)));
            assertTrue(ShadowToast.showedToast(NO_PLAY));
            // One request per login call so far: the 200 attempt and the 403 one.
            assertEquals(2, logins(ds));

            // 401: no valid subscription. Ordering is offered once, with the reply's cookie; when
            // it returns unpaid, the login is tried again and refused.
            ds.answer("/authcookie/oauth2_login.cgi", 401, "No valid subscription", "Set-Cookie", "sid=order");
            FutureTask<Boolean> refused = login(webLogin);
            ShadowActivity.IntentForResult[] order = { null };
            // Polls until the ordering activity has been started for a result, keeping its intent.
            assertTrue(AppDriver.until(() -> (order[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 5000));
            assertTrue(ShadowToast.showedToast("No valid subscription for user pilot@example.org"));
            assertEquals(PlayOrderingActivity.class.getName(), order[0].intent.getComponent().getClassName());
            assertEquals("sid=order", order[0].intent.getStringExtra("subscriptioncookie"));
            // A cancelled result stands for an order left unpaid.
            shadowOf(activity).receiveResult(order[0].intent, Activity.RESULT_CANCELED, null);
            assertFalse(finished(refused));
            // The two earlier requests, the 401 attempt and the retry after ordering came back
            // make four.
            assertEquals(4, logins(ds));
            assertEquals("You didn't purchase a subscription, so EldaTia functionality will be limited", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void expiredSubscriptionOffersRenewal() throws Exception {
        try (LocalResponder ds = new LocalResponder().useAsDataServer()) {
            // Yesterday in the default time zone, in the format the status reply uses.
            String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
            // The reply is made of key: value lines; {email} in the url is filled in before the
            // browser opens.
            ds.answer("/authcookie/ss/userstatus.cgi", 200, "subscription: Annual\nexpires: " + yesterday
                    + "\nplatform: EldaTia\ngeo: 0\nurl: https://ds1.efbdata.example/renew?who={email}\n");
            PlayEldaTiaActivity activity = AppDriver.launch();
            Method status = WebLogin.class.getDeclaredMethod("getUserStatus");
            status.setAccessible(true);
            WebLogin webLogin = new WebLogin(activity);
            // getUserStatus, like login, runs off the main thread; its return value is not
            // checked.
            finished(started(() -> status.invoke(webLogin)));

            AlertDialog renew = AppDriver.waitForDialog("Subscription", 5000);
            assertNotNull(AppDriver.describe(activity), renew);
            assertEquals("Your Annual subscription expired on " + yesterday + "\n\nWould you like to extend it now?",
                    AppDriver.message(renew));
            AppDriver.click(renew, AlertDialog.BUTTON_POSITIVE);
            Intent[] browser = { null };
            assertTrue(AppDriver.until(() -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
            assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
            // The placeholder is filled with fixed text rather than an address.
            assertEquals("https://ds1.efbdata.example/renew?who=the above user", browser[0].getDataString());
        }
    }

    @Test
    public void switchingToTheAlternateServerIsOfferedOnce() throws Exception {
        StubServer.ensureStarted();
        PlayEldaTiaActivity activity = AppDriver.launch();
        AppDriver.connectNetwork();
        int[] no = { 0 };
        // The callback counts declines; the first call shows the dialog, and accepting it does not
        // call the callback.
        activity.suggestAltServer(() -> no[0]++);
        AlertDialog dialog = AppDriver.waitForDialog("Switch Download Servers", 2000);
        assertTrue(AppDriver.message(dialog).contains("Would you like to switch to using the alternate server?"));
        AppDriver.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDriver.until(() -> "ds2.efbdata.example".equals(BaseActivity.getServerCurrent(activity)), 5000));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("ds2.efbdata.example", prefs.getString("dataserver", null));
        assertTrue(prefs.getBoolean("altserver", false));
        assertTrue(ShadowToast.showedToast("New data server: ds2.efbdata.example"));
        // After the switch a second suggestion calls the callback directly, which makes the one
        // counted decline.
        activity.suggestAltServer(() -> no[0]++); // offered once: now straight to "no"
        assertEquals(1, no[0]);

        // A server that cannot be validated leaves the current one unchanged and shows a toast.
        activity.setDataServer("nowhere.invalid");
        assertTrue(AppDriver.until(() -> ShadowToast.showedToast("Could not validate data server: nowhere.invalid"), 5000));
        assertEquals("ds2.efbdata.example", BaseActivity.getServerCurrent(activity));
        // Turning the alternate server off returns to the primary host.
        activity.setAltServer(false);
        assertTrue(AppDriver.until(() -> "ds1.efbdata.example".equals(BaseActivity.getServerCurrent(activity)), 5000));
    }
}
