/*
 * Starts, under Robolectric, components that Android launches from the manifest and checks that
 * each reaches a working state. shown() runs the looper and returns the fragment each standalone
 * activity placed in its R.id.fragment container. The search test queries the provider's
 * suggestion URI for a code in the sample database that behindLogin() copies in. The wallpaper
 * test gives the engine a surface whose canvas draws into a bitmap, then checks that a frame was
 * posted and has visible pixels.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import androidx.fragment.app.Fragment;

import com.android.internal.view.BaseSurfaceHolder;
import com.eldatia.core.QuickWeatherActivity;
import com.eldatia.core.QuickWeatherFragment;
import com.eldatia.core.R;
import com.eldatia.core.RunwayScoutActivity;
import com.eldatia.core.RunwayScoutFragment;
import com.eldatia.core.StandaloneActivity;
import com.eldatia.core.WeightAndBalanceActivity;
import com.eldatia.core.WeightAndBalanceFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The components Android starts from the manifest alone (no code of the app starts them): the
 * standalone activities, the search provider and the live wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentStartTest {

    private static Fragment shown(StandaloneActivity activity) {
        // The fragment appears only after the looper runs. If none is there the lookup returns
        // null, and the instanceof checks fail.
        AppDriver.idle(500);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void standaloneActivitiesReachTheirScreens() throws Exception {
        // The database and cookie are placed before any activity starts, so none of them stops at
        // a login.
        AppDriver.behindLogin();
        assertTrue(shown(Robolectric.buildActivity(QuickWeatherActivity.class).setup().get())
                instanceof QuickWeatherFragment);
        assertTrue(shown(Robolectric.buildActivity(RunwayScoutActivity.class).setup().get())
                instanceof RunwayScoutFragment);
        assertTrue(shown(Robolectric.buildActivity(WeightAndBalanceActivity.class).setup().get())
                instanceof WeightAndBalanceFragment);
    }

    @Test
    public void searchProviderSuggestsAirportsOfTheSampleDatabase() throws Exception {
        AppDriver.behindLogin();
        // This is the search framework's suggestion query path with the typed text as its last
        // segment, here KHSV.
        Uri uri = Uri.parse("content://" + AviationSearchProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/KHSV");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            assertNotNull(c);
            assertTrue(c.moveToFirst());
            // Column 1 holds the code, and column 2 holds the code and airport name joined by " -
            // ".
            assertEquals("KHSV", c.getString(1));
            assertEquals("KHSV - HUNTSVILLE INTL/CARL T JONES FLD", c.getString(2));
            assertEquals("1", c.getString(3));   // the action a suggestion click sends
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperEngineDrawsAFrame() throws Exception {
        AppDriver.behindLogin();
        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        // onCreateEngine is called directly; the engine is then attached to a surface by hand
        // below.
        WallpaperService.Engine engine = service.onCreateEngine();
        // The host's part: the window system gives an attached engine a surface to draw on.
        final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // A one-element array lets the anonymous Surface count posts, since a lambda or inner
        // class cannot assign a local.
        final int[] posted = {0};
        // mSurfaceHolder and mDrawingAllowed are fields of WallpaperService.Engine that only a
        // window attach sets, so they are reached through reflection.
        BaseSurfaceHolder holder = (BaseSurfaceHolder) field(WallpaperService.Engine.class, "mSurfaceHolder").get(engine);
        // Every lockCanvas returns a canvas on the same bitmap, so each frame draws over it, and
        // unlockCanvasAndPost only counts.
        holder.mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted[0]++;
            }
        };
        field(WallpaperService.Engine.class, "mDrawingAllowed").setBoolean(engine, true);
        // The reported size matches the 480 × 800 bitmap, so the pixel checked below at 240, 400
        // is the centre.
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onSurfaceCreated(holder);
        // Gives the engine a second to draw and post at least one frame before its surface is
        // taken away.
        AppDriver.idle(1000);
        engine.onSurfaceDestroyed(holder);
        assertTrue("the engine posted a frame", posted[0] > 0);
        // A new ARGB_8888 bitmap is fully transparent, so alpha 0 at the centre would mean nothing
        // was drawn there.
        assertNotEquals("the frame is drawn", 0, Color.alpha(frame.getPixel(240, 400)));
    }

    /**
     * getDeclaredField finds only fields declared in c itself, not in its superclasses; the field
     * is returned already accessible.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
