package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;

import androidx.preference.PreferenceManager;

import com.android.internal.view.BaseSurfaceHolder;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 28: the live wallpaper flies a simulated aircraft along the stored flight plan over the
 * charts the app downloaded. The system's part, a surface for the engine, draws into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperFlightTest {

    /** The surface the system hands a wallpaper engine: a bitmap, and the texts drawn on it. */
    private static class BitmapSurface extends BaseSurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        final List<String> texts = new ArrayList<>();
        int frames;

        public void onUpdateSurface() {}
        public void onRelayoutContainer() {}
        public boolean onAllowLockCanvas() { return true; }
        public boolean isCreating() { return false; }
        public void setKeepScreenOn(boolean screenOn) {}

        @Override
        public Canvas lockCanvas() {
            texts.clear();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    }

    private Wallpaper wallpaper;
    private BitmapSurface surface;

    @Before
    @After
    public void noAppRunning() {
        // The wallpaper pauses while the app runs; an app launched by an earlier test in this JVM
        // is never destroyed.
        EldaTiaActivity.running = false;
    }

    /** Starts the service and its engine as the system does when the wallpaper is shown. */
    private void showWallpaper(String storedPlan) throws Exception {
        AppDriver.behindLogin();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fltplan", storedPlan).commit();
        wallpaper = Robolectric.setupService(Wallpaper.class);
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        surface = new BitmapSurface();
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(engine, surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, 0, 480, 800);
        AppDriver.idleAdvancing(3000);
    }

    private Object field(String name) throws Exception {
        Field f = com.eldatia.core.Wallpaper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(wallpaper);
    }

    @Test
    public void fliesTheStoredPlanOverTheCharts() throws Exception {
        // TAC panels as a chart download leaves them: <dir>/tac/<first sig char>/<file>.
        StubServer.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        for (File panel : new File(StubServer.dataDir(), "www/ss/charts/tac").listFiles()) {
            String name = panel.getName();
            File dest = new File(app.getExternalFilesDirs(null)[0],
                    "EldaTia/tac/" + name.charAt(name.lastIndexOf('-') + 1) + "/" + name);
            dest.getParentFile().mkdirs();
            Files.copy(panel.toPath(), dest.toPath());
        }
        showWallpaper("KHSV KMDQ KDCU");

        EldaTiaActivity simulated = (EldaTiaActivity) field("app");
        assertEquals("KHSV;KMDQ;KDCU", simulated.fp.getPlannedRoute(true));
        GeoPoint khsv = new GeoPoint(34.6372, -86.7751);
        GeoPoint position = (GeoPoint) field("currLoc");
        int frames = surface.frames;
        double before = khsv.distanceToMiles(position);
        AppDriver.idleAdvancing(8500);

        // The aircraft left KHSV on the first leg's course (039 true) toward KMDQ ...
        assertTrue(khsv.distanceToMiles(position) > before + 0.1);
        assertEquals(khsv.bearingToTrue(new GeoPoint(34.8614, -86.5575)), khsv.bearingToTrue(position), 5);
        assertTrue(simulated.track.getDistance() > 0);
        // ... and each position update drew a frame: charts, the plan's magenta legs, own ship.
        assertTrue(surface.frames >= frames + 4);
        int chart = 0, magenta = 0;
        for (int y = 0; y < 800; y += 4)
            for (int x = 0; x < 480; x += 4) {
                int c = surface.bitmap.getPixel(x, y);
                chart += c != 0xff202020 ? 1 : 0;
                magenta += (c & 0xffffff) == 0xff00ff ? 1 : 0;
            }
        assertTrue("chart drawn", chart > 480 * 800 / 16 / 2);
        assertTrue("plan drawn", magenta > 20);
        assertTrue(!surface.texts.contains("No Valid Flight Plan"));
    }

    @Test
    public void withoutPlanOrWhileTheAppRuns() throws Exception {
        showWallpaper("");
        assertTrue(surface.texts.contains("No Valid Flight Plan"));
        EldaTiaActivity.running = true;
        AppDriver.idleAdvancing(2500);
        assertTrue(surface.texts.contains("Wallpaper paused - EldaTia is running"));
    }
}
