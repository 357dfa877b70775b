/*
 * Runs the developer options list through to the crash report the next start uploads, and checks
 * the search box codes. The first test places a devunlock file and opens the map, then waits for
 * DefaultExceptionHandler to be installed. It picks *appcrash*, catches what the dialog's button
 * throws and hands it to that handler, which leaves a .stacktrace file. newProcess() then resets
 * the static state, the app is launched again, and the stub server's upload folder is polled for
 * the report. The second test sends ACTION_SEARCH intents with a known and an unknown code and
 * checks the toasts.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.eldatia.core.DefaultExceptionHandler;
import com.eldatia.core.DeveloperOptions;
import com.eldatia.core.ExceptionHandler;
import com.eldatia.core.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: the developer options list and its codes; with the crash code, job 6's crash report that
 * the next start uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsTest {

    /** What a new process starts with: no crash handler yet, and the traces not yet looked for. */
    private static void newProcess() throws Exception {
        // Static state outlives an activity in one JVM, so the trace flag goes back to null
        // through reflection, and the default handler is removed.
        Field registered = ExceptionHandler.class.getDeclaredField("hasTraces");
        registered.setAccessible(true);
        registered.set(null, null);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Returns whatever r throws, Errors included, or null when it finishes normally.
     */
    private static Throwable crashOf(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    @Test
    public void crashCodeFromTheListLeavesATraceThatTheNextStartUploads() throws Exception {
        newProcess();
        AppDriver.behindLogin();
        // An empty devunlock file under EldaTia in the external files directory, created before
        // the map opens.
        File unlock = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "EldaTia/devunlock");
        unlock.getParentFile().mkdirs();
        unlock.createNewFile();
        PlayEldaTiaActivity app = AppDriver.openMap();
        // Waits up to 5 seconds for the app's handler, which may be installed after openMap
        // returns; the trace check below depends on it.
        for (long end = System.currentTimeMillis() + 5000; !(Thread.getDefaultUncaughtExceptionHandler()
                instanceof DefaultExceptionHandler) && System.currentTimeMillis() < end; )
            AppDriver.idle(50);

        shadowOf(app).clickMenuItem(1009);   // "Dev Options"
        AppDriver.idle(500);
        ListView list = null;
        for (Fragment f : app.getSupportFragmentManager().getFragments())
            if (f instanceof DeveloperOptions)
                list = (ListView) f.getView();
        assertNotNull("the list shows", list);
        assertTrue(list.isShown());
        // 22 rows, and the position of each code in devoption_flags is its row index, which the
        // lookup of *appcrash* relies on.
        assertEquals(22, list.getAdapter().getCount());
        List<String> codes = Arrays.asList(app.getResources().getStringArray(com.eldatia.core.R.array.devoption_flags));
        int pos = codes.indexOf("*appcrash*");
        assertEquals("*appcrash*", list.getAdapter().getItem(pos).toString());
        // The row is built so that its text colour can be checked and the same view passed to
        // performItemClick.
        View row = list.getAdapter().getView(pos, null, list);
        assertTrue("light text on the black window", AppDriver.lightText(row));
        list.performItemClick(row, pos, pos);
        AlertDialog dummy = AppDriver.waitForDialog("Crash Test Dummy", 2000);
        assertNotNull(dummy);
        // The click runs on the test's thread, so the exception reaches the test, possibly
        // wrapped. The loop below walks causes to the one with the dummy's message and ends on
        // null if none matches.
        Throwable crash = crashOf(() -> AppDriver.click(dummy, AlertDialog.BUTTON_NEGATIVE));
        while (crash != null && !"Crash Test Dummy".equals(crash.getMessage()))
            crash = crash.getCause();
        assertNotNull("the app crashed", crash);
        // The runtime hands an uncaught exception to the default handler before the process dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        // Exactly one .stacktrace file in the app's files directory records the crash the handler
        // received.
        File[] traces = app.getFilesDir().listFiles((d, n) -> n.endsWith(".stacktrace"));
        assertEquals(1, traces.length);

        // Resets again, so the relaunch looks for traces and installs its handler as a new process
        // would.
        newProcess();
        // Bounds the upload search to files written from this launch on, with a second of slack
        // for file time resolution.
        long since = System.currentTimeMillis();
        AppDriver.launch();
        File stored = null;
        // Polls for up to 15 seconds, stopping at the first stored report that contains the
        // dummy's message.
        for (long end = System.currentTimeMillis() + 15000; stored == null && System.currentTimeMillis() < end; ) {
            AppDriver.idle(100);
            File[] uploaded = new File(StubServer.dataDir(), "uploads/backtraces").listFiles();
            for (File f : uploaded == null ? new File[0] : uploaded)
                if (f.lastModified() >= since - 1000
                        && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("Crash Test Dummy"))
                    stored = f;
        }
        assertNotNull("backtrace.php stored the trace", stored);
        String report = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        // The report is deleted once read, so it cannot match a later run.
        stored.delete();
        assertTrue(report, report.contains("package_name: com.eldatia.play"));
        assertTrue(report, report.contains("package_version: " + app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).versionName));
        // After the upload no .stacktrace file remains in the directory where the trace was
        // written.
        assertEquals("sent traces are removed", 0, traces[0].getParentFile().listFiles((d, n) -> n.contains(".stacktrace")).length);
    }

    @Test
    public void searchBoxRunsKnownCodesAndSearchesUnknownOnes() throws Exception {
        AppDriver.behindLogin();
        // Android creates the app's providers when its process starts; Robolectric does not.
        Robolectric.setupContentProvider(AviationSearchProvider.class, AviationSearchProvider.AUTHORITY);
        // The host has no geocoding service to ask for places the database lacks.
        ShadowGeocoder.setIsPresent(false);
        PlayEldaTiaActivity app = AppDriver.launch();
        // Delivers the search as the search box would. *messagestats* switches message stats on
        // and confirms it with a toast.
        app.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "*messagestats*"));
        AppDriver.idle(300);
        assertTrue(app.getShowMessageStats());
        assertEquals("Message stats will be displayed.", ShadowToast.getTextOfLatestToast());

        // An unknown starred code is searched like any text. It finds nothing in the database, and
        // with no geocoder present there is nothing else to find.
        app.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "*nosuchcode*"));
        AppDriver.idle(300);
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
    }
}
