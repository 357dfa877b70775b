package com.eldatia.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.eldatia.core.AuthFetcher;
import com.eldatia.core.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for the tests: starts the launcher activity as Android does, runs the main
 * looper while the app's own threads work, reads what the user sees and touches what a user
 * touches. behindLogin() is the one place where tests begin behind the login check.
 */
public class AppDriver {

    /** Creates, starts and resumes the launcher activity, then lets its startup run. */
    public static PlayEldaTiaActivity launch() {
        ActivityController<PlayEldaTiaActivity> controller = Robolectric.buildActivity(PlayEldaTiaActivity.class);
        controller.setup();
        idle(1000);
        return controller.get();
    }

    /** Runs the main looper for about ms milliseconds, so that background threads can post to it. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a dialog that is not yet known shows, or ms pass. */
    public static AlertDialog waitForDialog(String title, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle(50);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && title.equals(title(d)))
                    return (AlertDialog) d;
            }
        }
        return null;
    }

    public static String title(Dialog d) {
        TextView t = d.findViewById(android.R.id.title);
        if (t == null)
            t = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return t == null ? null : String.valueOf(t.getText());
    }

    public static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : String.valueOf(t.getText());
    }

    /** Clicks one of a dialog's buttons as a user does. */
    public static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle(200);
    }

    /** Accepts the EULA and the privacy statement as a user does. */
    public static void acceptDisclosures() {
        click(waitForDialog("End User License Agreement", 5000), AlertDialog.BUTTON_POSITIVE);
        click(waitForDialog("Privacy Policy", 5000), AlertDialog.BUTTON_POSITIVE);
    }

    /** Answers the system's permission request as a user who allows everything. */
    public static void allowRequestedPermissions(Activity activity) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle(50);
            org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                idle(200);
                return;
            }
        }
        throw new AssertionError("no permission request");
    }

    /**
     * What a finished login and airports download leave behind, set by test code alone: the
     * sample airports database (built by the data-server replacement) where DatabaseDownloader
     * puts it, and the cookie a login stores.
     */
    public static void behindLogin() throws Exception {
        StubServer.ensureStarted();
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "RunwayScout");
        dir.mkdirs();
        Files.copy(new File(StubServer.dataDir(), "airports-ss.db").toPath(), new File(dir, "airports.db").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        AuthFetcher.setCookie("session=test");
    }

    /** What the user sees: the title, the dialogs that show and the visible fragments. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("Activity: " + activity.getClass().getName() + "\nTitle: "
                + activity.getTitle() + "\n");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing())
                sb.append("Dialog: ").append(title(d)).append(" / ").append(message(d)).append('\n');
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f.isVisible())
                    sb.append("Fragment: ").append(f.getClass().getSimpleName()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Draws the activity's window and every dialog shown over it into target/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing())
                continue;
            View v = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
            v.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The host's part of being online: Android tells a network callback about the networks already
     * up when it registers, Robolectric does not. This reports the active network, with validated
     * internet, to the callbacks the app registered (NetworkState), and lets them settle.
     */
    public static void connectNetwork() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.Network network = cm.getActiveNetwork();
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(network, caps);
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged(network, caps);
        idle(500);
    }

    /** A device paired in Android's Bluetooth settings, with Bluetooth on. */
    public static void pairBluetooth(String address, String name) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(device));
    }

    /**
     * Like idle(ms), but the main looper's clock moves along with the time that passes, so the
     * app's delayed posts (postDelayed) come due as they would on a device.
     */
    public static void idleAdvancing(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The device's GPS reporting a fix (metres, m/s, degrees true) to the location listeners the
     * app registered, as the built-in GPS source does on a device; then lets the app handle it.
     * An app activity ends the process on destroy (System.exit), which the test JVM cannot do, so
     * an earlier test's app may have registered its built-in source with that test's location
     * service; the source is then registered again here, as the app itself registers it.
     */
    public static void gpsFix(Activity activity, double lat, double lon, double altM, float speedMs, float bearing) throws Exception {
        android.location.LocationManager lm = (android.location.LocationManager) activity
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        if (shadowOf(lm).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty()) {
            java.lang.reflect.Field f = com.eldatia.core.flightdata.FlightDataManager.class.getDeclaredField("internal");
            f.setAccessible(true);
            lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 0, 0,
                    (android.location.LocationListener) f.get(null));
        }
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(altM);
        l.setSpeed(speedMs);
        l.setBearing(bearing);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        idle(100);
    }

    /**
     * Behind the login and online: the disclosures and permissions passed to the map screen. The
     * tutorial's back button (neutral, disabled on page 1) leaves the tutorial showing, so the
     * startup checks wait there, before the login; openMapPastTutorial() closes it.
     */
    public static PlayEldaTiaActivity openMap() throws Exception {
        return openMap(AlertDialog.BUTTON_NEUTRAL);
    }

    /**
     * As openMap(), but the tutorial is closed with its Close button (the negative one; the
     * neutral one pages back), so the startup checks go on to the login, which the data-server
     * replacement refuses.
     */
    public static PlayEldaTiaActivity openMapPastTutorial() throws Exception {
        return openMap(AlertDialog.BUTTON_NEGATIVE);
    }

    private static PlayEldaTiaActivity openMap(int tutorialButton) throws Exception {
        behindLogin();
        PlayEldaTiaActivity activity = launch();
        connectNetwork();
        acceptDisclosures();
        allowRequestedPermissions(activity);
        click(waitForDialog("Tutorial, Page 1 of 22", 10000), tutorialButton);
        return activity;
    }

    /** Runs the main looper until cond holds or ms pass; returns whether it holds. */
    public static boolean until(java.util.function.BooleanSupplier cond, long ms) {
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); idle(50))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }

    /** Whether the text view draws light text, as it must on the black window and the dark panels. */
    public static boolean lightText(View textView) {
        return Color.luminance(((TextView) textView).getCurrentTextColor()) > 0.5f;
    }

    /** Whether the text view's text differs in lightness from the colour drawn just behind it, so that it shows. */
    public static boolean textShows(View textView) {
        return lightText(textView) != Color.luminance(colourAt(textView)) > 0.5f;
    }

    /** The colour drawn just inside the view's top left corner in its window. */
    public static int colourAt(View view) {
        View root = view.getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return shot.getPixel(at[0] + 1, at[1] + 1);
    }
}
