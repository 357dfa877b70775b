package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 27: the airports database download and its swap, the chart and plate downloads, and the
 * notices of expired data, against the data-server replacement behind the login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {

    @Test
    public void expiredDatabaseIsReplacedThenChartsAndPlatesDownload() throws Exception {
        // An airports database whose data expired yesterday; the Alabama territory selected.
        StubServer.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        File db = new File(new File(app.getExternalFilesDirs(null)[0], "RunwayScout"), "airports.db");
        db.getParentFile().mkdirs();
        Files.copy(new File(StubServer.dataDir(), "airports-ss.db").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        SQLiteDatabase old = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("UPDATE info SET value = ? WHERE name = 'expires'", new Object[] {yesterday});
        old.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AL", true).commit();
        AuthFetcher.setCookie(null); // not logged in: the cookie of an earlier test's login is static

        PlayEldaTiaActivity activity = AppDriver.launch();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        AppDriver.click(AppDriver.waitForDialog("Tutorial, Page 1 of 22", 10000), AlertDialog.BUTTON_NEUTRAL);
        AppDriver.connectNetwork();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Not logged in: the update refuses to start and the database stays.
        shadowOf(activity).clickMenuItem(4);
        assertTrue(AppDriver.until(() -> ShadowToast.showedToast("Unable to start database download: no auth cookie"), 5000));
        assertTrue(activity.db.expired());
        AppDriver.idle(300);
        assertNotNull("expired airports notice", shadowOf(nm).getNotification(15));

        // Behind the login: charts can't be updated over expired data; the offered database update
        // swaps in the fresh database.
        AuthFetcher.setCookie("session=test");
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(5);
        AlertDialog expired = AppDriver.waitForDialog("Expired Airports Database", 5000);
        assertNotNull(expired);
        AppDriver.click(expired, AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDriver.until(() -> ShadowToast.showedToast("Database initialization successful."), 30000));
        assertFalse(activity.db.expired());
        assertTrue(EldaTiaActivity.expiredate.compareTo(yesterday) > 0);
        assertFalse(new File(db + ".tmp").exists());
        assertFalse(new File(db + ".gz.tmp").exists());
        assertNull(shadowOf(nm).getNotification(15));

        // No chart has been downloaded yet: the charts notice shows.
        assertTrue(AppDriver.until(() -> shadowOf(nm).getNotification(14) != null, 10000));

        // Update Charts, confirmed off WiFi: panels, FPK packs and plate packs download.
        shadowOf(activity).clickMenuItem(5);
        AppDriver.idle(300);
        AlertDialog offWifi = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.message(offWifi).startsWith("Updating chart imagery requires about 100MB per selected state."));
        AppDriver.click(offWifi, AlertDialog.BUTTON_POSITIVE);
        AppDriver.until(() -> activity.updateDialog == null && shadowOf(nm).getNotification(14) == null, 120000);
        assertNull(activity.updateDialog);
        assertEquals(EldaTiaActivity.expiredate, PreferenceManager.getDefaultSharedPreferences(app).getString("lastchartupdate", null));
        assertNull(shadowOf(nm).getNotification(14));
        assertTrue(activity.paths.iapSigFile.exists() && activity.paths.afdSigFile.exists());
    }
}
