/*
 * Checks the weather imagery on an airport's Weather tab in the quick weather screen, with the
 * prog charts preference switched off before the activity starts. The test opens KHSV's tab and
 * polls each image view until it shows a picture, whether it is a WebView page or an ImageView
 * bitmap. It then checks the default region choices, waits for a second outlook day to be cached
 * in the background, switches the outlook to that day and checks the viewer intents that taps
 * start.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** Job 30: the weather imagery on an airport's Weather tab, from the imagery hosts' replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageryTest {

    /**
     * The tab mixes two kinds of views. A WebView counts once its last loaded HTML holds an img
     * from a content URI; an ImageView counts once it holds a BitmapDrawable with a bitmap. In
     * both cases isShown also requires every ancestor to be visible.
     */
    static boolean hasImage(View tab, int id) {
        if (tab.findViewById(id) instanceof WebView) {
            // getLastLoadDataWithBaseURL is null until a page has been loaded, which is checked
            // before data is read.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) tab.findViewById(id)).getLastLoadDataWithBaseURL();
            return tab.findViewById(id).isShown() && page != null && page.data.contains("<img src=\"content://");
        }
        ImageView image = tab.findViewById(id);
        return image.isShown() && image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
    }

    static String selected(View tab, int spinner) {
        // String.valueOf turns a missing selection into the text null rather than throwing.
        return String.valueOf(((Spinner) tab.findViewById(spinner)).getSelectedItem());
    }

    @Test
    public void weatherTabShowsImagerySelectsAndPrefetches() throws Exception {
        // The weather imagery preferences: the prog charts switched off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("progchart", false).commit();
        ActivityController<QuickWeatherActivity> controller = QuickWeatherTest.start();
        QuickWeatherActivity activity = controller.get();
        QuickWeatherTest.add(activity, "KHSV");
        QuickWeatherTest.row(activity, "KHSV");
        View tab = QuickWeatherTest.openWeatherTab(activity, "KHSV");
        int[] images = {R.id.tfr_img, R.id.convective_img, R.id.sigmets_img, R.id.icing_img, R.id.turb_img,
                R.id.frzlvl_img, R.id.ifr_img, R.id.sat_img, R.id.radar_img, R.id.aviationforecast_img};
        for (int id : images) {
            // Runs for at most 30 seconds of wall time, advancing the looper 100 ms per pass, and
            // stops as soon as the image shows; the assertion below repeats the check, so a
            // timeout fails.
            for (long end = System.currentTimeMillis() + 30000; !hasImage(tab, id) && System.currentTimeMillis() < end; )
                AppDriver.idleAdvancing(100);
            // The resource entry name as the message tells which view had no image.
            assertTrue(tab.getResources().getResourceEntryName(id), hasImage(tab, id));
        }
        assertEquals(View.GONE, tab.findViewById(R.id.progchart_container).getVisibility());

        // Regions start nearest the airport; loops are offered only with additional weather.
        assertEquals("Southeast", selected(tab, R.id.icing_region_sel));
        assertEquals("Southern Mississippi Valley", selected(tab, R.id.radar_region_sel));
        assertEquals("East", selected(tab, R.id.af_region_sel));
        assertEquals(View.GONE, tab.findViewById(R.id.radar_animation_sel).getVisibility());
        // The message names the kinds of entries that make up the 11 items expected.
        assertEquals("G-AIRMET, CIP max and 1000 to 17000 ft", 11, ((Spinner) tab.findViewById(R.id.icing_altitude_sel)).getCount());

        // The other choices are fetched in the background meanwhile.
        File day3 = new File(BaseActivity.fileCache.cacheFileName("https://www.spc.noaa.gov/products/outlook/day3otlk.gif"));
        for (long end = System.currentTimeMillis() + 30000; !day3.exists() && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(200);
        assertTrue("day 3 outlook prefetched", day3.exists());

        // Choosing another day shows its image; a tap opens it in a viewer.
        ImageView outlook = tab.findViewById(R.id.convective_img);
        // Kept for comparison by identity: a new drawable object means the chosen day has been
        // loaded.
        Object day1 = outlook.getDrawable();
        ((Spinner) tab.findViewById(R.id.convective_sel)).setSelection(1);
        for (long end = System.currentTimeMillis() + 10000; outlook.getDrawable() == day1 && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(100);
        assertNotSame(day1, outlook.getDrawable());
        assertTrue(hasImage(tab, R.id.convective_img));
        outlook.performClick();
        // getNextStartedActivity removes the intent it returns, so the later call gets only the
        // TFR tap's intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().toString().endsWith(new File(BaseActivity.fileCache.cacheFileName(
                "https://www.spc.noaa.gov/products/outlook/day2otlk.gif")).getName()));
        tab.findViewById(R.id.tfr_img).performClick();
        assertEquals("https://tfr.faa.gov/tfr2/list.html", String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));
        // Pauses the activity at the end of the test.
        controller.pause();
    }
}
