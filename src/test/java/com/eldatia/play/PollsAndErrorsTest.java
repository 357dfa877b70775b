/*
 * Checks four flows of the running app. A poll is shown by PollDialogs on its own thread and the
 * chosen answer reaches the stub server's answers.csv; a second offer is then suppressed once by
 * the server and once by the user's preference. The rate prompt appears only past both the launch
 * count and the age limit. An ErrorDialog becomes a notification whose tap shows the dialog and
 * its mail report. The last flow checks that notifications clear when the task is removed and that
 * one notification is withheld while its parent shows. answers.csv is shared server state, so its
 * bytes are restored afterwards.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.preference.PreferenceManager;

import com.eldatia.core.AuthFetcher;
import com.eldatia.core.BaseActivity;
import com.eldatia.core.ErrorDialog;
import com.eldatia.core.NavigationService;
import com.eldatia.core.PollDialogs;
import com.eldatia.core.R;
import com.eldatia.core.RateApp;
import com.eldatia.core.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: polls, the rate-app prompt, the error dialog and the notifications. */
@RunWith(RobolectricTestRunner.class)
public class PollsAndErrorsTest {

    /**
     * Milliseconds in a day, used to backdate the first launch.
     */
    private static final long DAY = 86400000L;

    /** Runs the poll check on a thread of its own, as the checks after a login run it. */
    private static Thread runPolls(PlayEldaTiaActivity app) {
        // The thread blocks until the poll is answered, while the test thread idles the main
        // looper so the dialog can appear.
        Thread t = new Thread(new PollDialogs(app));
        t.start();
        return t;
    }

    @Test
    public void pollIsShownAndTheAnswerReachesTheServer() throws Exception {
        File answers = new File(StubServer.dataDir(), "uploads/answers.csv");
        // The original contents are kept for the finally block; null means the file was absent and
        // is deleted at the end.
        byte[] before = answers.exists() ? Files.readAllBytes(answers.toPath()) : null;
        try {
            PlayEldaTiaActivity app = AppDriver.openMap();
            Thread polls = runPolls(app);
            AlertDialog poll = AppDriver.waitForDialog("User poll", 10000);
            assertNotNull(poll);
            RadioGroup choices = poll.findViewById(R.id.answers);
            assertEquals(4, choices.getChildCount());
            // Submit is neutral and stays disabled until a choice is checked.
            assertFalse("Submit waits for an answer", poll.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
            RadioButton radar = (RadioButton) choices.getChildAt(1);
            assertEquals("Radar", radar.getText().toString());
            radar.setChecked(true);
            AppDriver.click(poll, AlertDialog.BUTTON_NEUTRAL);
            assertFalse(poll.isShowing());
            // Returning within 5 s shows that answering the poll released the waiting thread.
            polls.join(5000);
            assertFalse("the startup thread goes on", polls.isAlive());
            String sent = "";
            // The upload is asynchronous, so the file is reread every 100 ms for up to 10 s until
            // it ends with question 17, answer 2.
            for (long end = System.currentTimeMillis() + 10000; !sent.endsWith(",17,2\n") && System.currentTimeMillis() < end; ) {
                AppDriver.idle(100);
                sent = answers.exists() ? new String(Files.readAllBytes(answers.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue("answer.php stored question 17, answer 2", sent.endsWith(",17,2\n"));

            // The server no longer offers an answered poll, and a user who turned polls off gets none.
            ShadowDialog.reset();
            runPolls(app).join(10000);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showpolls", false).commit();
            // Restoring the file lets the server offer the poll again, so the missing dialog in
            // this run is due to the preference alone.
            Files.write(answers.toPath(), before == null ? new byte[0] : before);
            runPolls(app).join(10000);
            AppDriver.idle(200);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            if (before == null)
                answers.delete();
            else
                Files.write(answers.toPath(), before);
        }
    }

    @Test
    public void rateAppPromptComesAfterTenLaunchesAndAMonth() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences rater = context.getSharedPreferences("appRater", 0);
        // Nine earlier launches and a first launch 30 days ago; this launch brings the count to
        // 10.
        rater.edit().putLong("launchCount", 9).putLong("dateFirstLaunch", System.currentTimeMillis() - 30 * DAY).commit();
        PlayEldaTiaActivity app = AppDriver.launch();
        // Eight seconds of looper time lets the launch-time rate check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(10, rater.getLong("launchCount", 0));
        String title = "Rate EldaTia " + app.getAppVersion();
        assertNull("30 days are not enough", AppDriver.waitForDialog(title, 500));

        rater.edit().putLong("dateFirstLaunch", System.currentTimeMillis() - 32 * DAY).commit();
        // Run directly, without a relaunch, so the count stays at 10 and only the backdated 32
        // days differ.
        new RateApp(app).run();
        AlertDialog prompt = AppDriver.waitForDialog(title, 2000);
        assertNotNull(prompt);
        AppDriver.click(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.eldatia.play", store.getDataString());
        // Choosing Rate must clear showRateAgain so the prompt is not shown again.
        assertFalse("asked once", rater.getBoolean("showRateAgain", true));
    }

    @Test
    public void errorGoesToANotificationWhoseTapShowsTheDialog() throws Exception {
        // The cookie lives in a static for the whole process, so an earlier test's login would
        // otherwise remain and stop the login toast at the end.
        AuthFetcher.setCookie(null);   // not logged in (the cookie is kept per process)
        PlayEldaTiaActivity app = AppDriver.launch();
        assertEquals(NavigationService.class.getName(),
                shadowOf(app.getApplication()).getNextStartedService().getComponent().getClassName());

        // The test expects the error to arrive as notification 17, with the exception saved to
        // lasterror.txt.
        app.post(new ErrorDialog(app, "Chart Error", "Cannot open the chart", new IOException("disk full")));
        AppDriver.idle(500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(17);
        assertNotNull(n);
        assertEquals("Chart Error", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cannot open the chart", n.extras.getString(Notification.EXTRA_TEXT));
        String saved = new String(Files.readAllBytes(new File(app.paths.dir, "lasterror.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("caught exception: disk full"));

        // The tap: Android hands the notification's intent to the running (singleTop) activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("notification.errordialog", tap.getAction());
        // Called directly, as Android does for a singleTop activity that is already running.
        app.onNewIntent(tap);
        AlertDialog dialog = AppDriver.waitForDialog("Chart Error", 2000);
        assertNotNull(dialog);
        assertEquals("Cannot open the chart", AppDriver.message(dialog));
        AppDriver.click(dialog, AlertDialog.BUTTON_NEUTRAL);   // "Mail"
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is the error title after a fixed report prefix.
        assertEquals("[EldaTia Issue Report] Chart Error", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("disk full"));

        // Removing the task from recents clears the notifications.
        Robolectric.setupService(NavigationService.class).onTaskRemoved(null);
        // onTaskRemoved on a new service instance must clear every notification, leaving none.
        assertEquals(0, shadowOf(nm).size());

        // The table: "charts" is withheld while its parent "charts for the flight plan" shows,
        // whose tap asks for a login before any download.
        BaseActivity.showNotification(app, 16);
        // Posted after 16 and expected to be withheld while 16 shows.
        BaseActivity.showNotification(app, 14);
        AppDriver.idle(300);
        assertNull(shadowOf(nm).getNotification(14));
        tap = shadowOf(shadowOf(nm).getNotification(16).contentIntent).getSavedIntent();
        assertEquals("notification.update.charts.flightplan", tap.getAction());
        app.onNewIntent(tap);
        AppDriver.idle(300);
        // Not logged in, so the tap is expected to end in this toast instead of a download.
        assertEquals("You need to be logged in for data updates to work.", ShadowToast.getTextOfLatestToast());
    }
}
