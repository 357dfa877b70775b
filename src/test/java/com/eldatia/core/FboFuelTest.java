package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 26: fbofuel.db fetched from the data-server replacement as a login starts it, the fuel price
 * layer on the map and the FBO tab of the airport details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FboFuelTest {

    /** Texts the map draws, with the colour of the last paint each was drawn with. */
    private static Map<String, Integer> drawnTexts(ImageViewer iv) {
        final Map<String, Integer> texts = new LinkedHashMap<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(iv.getWidth(), 1), Math.max(iv.getHeight(), 1),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.put(text, paint.getColor());
                super.drawText(text, x, y, paint);
            }
        };
        iv.draw(canvas);
        return texts;
    }

    private static String texts(View v) {
        if (v instanceof TextView)
            return v.isShown() ? ((TextView) v).getText() + "\n" : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void fuelDownloadFillsLayerAndFboTab() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMap();
        ImageViewer iv = activity.findViewById(R.id.mapview);

        // Airport details of KHSV from the nearest list, FBO tab: no fuel data yet.
        shadowOf(activity).clickMenuItem(15);
        AppDriver.idle(1000);
        ListView nearest = activity.findViewById(R.id.rs_list);
        for (int i = 0; i < nearest.getChildCount(); i++)
            if (texts(nearest.getChildAt(i)).contains("KHSV"))
                nearest.performItemClick(nearest.getChildAt(i), i, 0);
        AppDriver.idle(2000);
        TabHost tabs = activity.findViewById(R.id.tabhost);
        tabs.setCurrentTab(1);
        AppDriver.idle(1000);
        assertTrue(texts(activity.findViewById(R.id.tablayout)).contains(
                "Valid EldaTia subscription is required for FBO information"));

        // Fuel layer 100LL, then the download a login starts.
        ((Spinner) activity.findViewById(R.id.layer_fuel)).setSelection(1);
        AppDriver.idle(500);
        assertTrue(drawnTexts(iv).keySet().stream().noneMatch(t -> t.startsWith("$")));
        new FboFuelDownloader(activity).launch();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !drawnTexts(iv).containsKey("$5.99"); )
            AppDriver.idle(200);
        assertTrue(activity.paths.fbofuelloc.exists());
        assertTrue(!new java.io.File(activity.paths.fbofuelloc + ".tmp").exists());

        // Cheapest 100LL per airport; white under 72 hours old, amber to a week, red beyond.
        Map<String, Integer> prices = drawnTexts(iv);
        assertEquals(0xffffffff, (int) prices.get("$5.99"));   // KMDQ, self serve, a day old
        assertEquals(0xffffc000, (int) prices.get("$6.29"));   // KHSV, second FBO, 5 days old
        assertEquals(0xffff2020, (int) prices.get("$5.79"));   // KDCU, 9 days old
        ((Spinner) activity.findViewById(R.id.layer_fuel)).setSelection(2);
        AppDriver.idle(1000);
        prices = drawnTexts(iv);
        assertTrue(prices.containsKey("$6.55") && prices.containsKey("$5.85") && !prices.containsKey("$5.99"));

        // FBO tab again: both KHSV FBOs with prices and services.
        tabs.setCurrentTab(2);
        AppDriver.idle(500);
        tabs.setCurrentTab(1);
        AppDriver.idle(1000);
        String fbo = texts(activity.findViewById(R.id.tablayout));
        assertTrue(fbo.contains("Signature Aviation HSV"));
        assertTrue(fbo.contains("Huntsville Aviation"));
        assertTrue(fbo.contains("$6.29"));
        assertTrue(fbo.contains("$7.45"));
    }
}
