package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Scribbling on the map: the pencils, a stroke, undo, clear and done. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScribblesTest {
    private PlayEldaTiaActivity activity;
    private ImageViewer iv;

    @Test
    public void pencilsDrawOnTheMapUndoClearAndDoneSaves() throws Exception {
        activity = AppDriver.openMapPastTutorial();
        iv = activity.findViewById(R.id.mapview);
        drawn(); // starts the "Data Expires" banner, gone after 7 s
        AppDriver.idle(7500);
        Bitmap clean = drawn();
        View tools = activity.findViewById(R.id.drawmodetools);

        activity.findViewById(R.id.scribblemode).performClick();
        assertEquals(View.VISIBLE, tools.getVisibility());
        // A drag scribbles rather than pans the map.
        GeoPoint center = iv.getCenterLocation();
        stroke(100, 150, 220, 150);
        assertEquals(center.lat, iv.getCenterLocation().lat, 1e-9);
        Bitmap black = drawn();
        assertFalse(black.sameAs(clean));
        assertEquals(0xFF000000, black.getPixel(160, 150));

        // The red pencil, then a second stroke in red.
        activity.findViewById(R.id.redscribbles).performClick();
        stroke(100, 220, 220, 220);
        assertEquals(0xFFFF0000, drawn().getPixel(160, 220));
        // Undo takes the red stroke away, clear the black one.
        activity.findViewById(R.id.undoscribbles).performClick();
        assertTrue(drawn().sameAs(black));
        activity.findViewById(R.id.redscribbles).performClick();
        stroke(100, 220, 220, 220);
        activity.findViewById(R.id.clearscribbles).performClick();
        assertTrue(drawn().sameAs(clean));

        // Done: the toolbar goes, the scribbles are kept in lat/lon, and drags pan again.
        stroke(100, 280, 220, 280);
        activity.findViewById(R.id.donescribbles).performClick();
        AppDriver.idle(300);
        assertEquals(View.GONE, tools.getVisibility());
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("map_scribbles", "");
        GeoPoint start = iv.xyToLoc(100, 280);
        assertTrue(saved, saved.startsWith(String.format(java.util.Locale.US, "0|%d,%f,%f,", 0xFFFF0000, start.lat, start.lon)));
        stroke(100, 330, 220, 330);
        assertTrue(iv.getCenterLocation().lon != center.lon);
    }

    /** A finger drawn across the map from (x1,y1) to (x2,y2), in map pixels. */
    private void stroke(float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        iv.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 + at[0], y1 + at[1], 0));
        for (int i = 1; i <= 10; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + at[0] + (x2 - x1) * i / 10, y1 + at[1] + (y2 - y1) * i / 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x2 + at[0], y2 + at[1], 0));
        AppDriver.idle(200);
    }

    private Bitmap drawn() {
        Bitmap b = Bitmap.createBitmap(iv.getWidth(), iv.getHeight(), Bitmap.Config.ARGB_8888);
        iv.draw(new Canvas(b));
        return b;
    }
}
