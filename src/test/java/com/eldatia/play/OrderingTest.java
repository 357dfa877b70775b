/*
 * Covers the subscription flow. The first test opens the order screen from the map menu, checks
 * the intent it is given, runs that screen while billing is unavailable and returns a cancel
 * result. The second drives WebOrderingActivity directly by calling its WebViewClient's
 * onPageStarted with chosen URLs. It checks which ones close the screen, that the session cookie
 * was set, and that the payment page is handed to a browser.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldatia.core.users.WebOrderingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 5: ordering. Play billing cannot connect under the host, so no purchase is ever made. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * Both the initial page the order screen loads and the "url" extra it is started with.
     */
    private static final String ORDER_PAGE = "https://ds1.efbdata.example/authcookie/services/index-play.cgi";

    private static WebView webView(Activity a) {
        // Relies on the web view being the first child of the content frame; another layout would
        // raise ClassCastException here.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void subscriptionMenuOpensTheOrderScreenWhichStaysUnpaid() throws Exception {
        PlayEldaTiaActivity app = AppDriver.openMap();
        shadowOf(app).clickMenuItem(25);   // "Subscription"
        ShadowActivity.IntentForResult order = null;
        // Polls for up to 10 s of wall time, idling 50 ms per round; each
        // getNextStartedActivityForResult call takes one entry, so unrelated starts are used up
        // and dropped.
        for (long end = System.currentTimeMillis() + 10000; order == null && System.currentTimeMillis() < end; ) {
            AppDriver.idle(50);
            order = shadowOf(app).getNextStartedActivityForResult();
            if (order != null && order.requestCode != 10002)
                order = null;
        }
        assertNotNull("the order screen is started", order);
        assertEquals(PlayOrderingActivity.class.getName(), order.intent.getComponent().getClassName());
        assertEquals(ORDER_PAGE, order.intent.getStringExtra("url"));
        assertEquals("session=test", order.intent.getStringExtra("subscriptioncookie"));
        assertTrue(order.intent.getBooleanExtra("managesub", false));

        // Billing answers "unavailable": the screen closes without showing the order page.
        PlayOrderingActivity ordering = Robolectric.buildActivity(PlayOrderingActivity.class, order.intent).setup().get();
        assertTrue(AppDriver.until(ordering::isFinishing, 10000));
        AppDriver.idle(500);
        // A null last URL means the order page never loaded before the screen closed.
        assertNull(shadowOf(webView(ordering)).getLastLoadedUrl());

        // Hands back the cancel the closed screen gives, so the check below sees the app's
        // handling of an unpaid return.
        shadowOf(app).receiveResult(order.intent, Activity.RESULT_CANCELED, null);
        AppDriver.idle(500);
        assertFalse("nothing was bought", app.subscription.isValidInfo());
    }

    @Test
    public void orderPagesCloseWhenTheServerReturnsToTheSubscriptionPages() {
        // Each row holds a URL and the state expected after it starts loading. Only the later
        // order step stays open; the subscription pages and the sign-in error close the screen.
        String[][] pages = {
                {ORDER_PAGE + "?step=2", "open"},
                {"https://ds1.efbdata.example/authcookie/ss", "closed"},
                {"https://ds1.efbdata.example/authcookie/ssgeo", "closed"},
                {"https://accounts.google.com/signin/oauth/error?authError=abc", "closed"},
        };
        Intent intent = new Intent().putExtra("url", ORDER_PAGE).putExtra("subscriptioncookie", "session=test");
        for (String[] page : pages) {
            // A new activity for each row, since one that is finishing cannot be reused.
            WebOrderingActivity ordering = Robolectric.buildActivity(WebOrderingActivity.class, intent).setup().get();
            AppDriver.idle(100);
            WebView wv = webView(ordering);
            assertEquals(ORDER_PAGE, shadowOf(wv).getLastLoadedUrl());
            shadowOf(wv).getWebViewClient().onPageStarted(wv, page[0], null);
            // The URL is the assertion message, so a failure names the page.
            assertEquals(page[0], page[1].equals("closed"), ordering.isFinishing());
        }
        // The cookie from the "subscriptioncookie" extra must be stored for the server's host.
        assertTrue(CookieManager.getInstance().getCookie("ds1.efbdata.example").contains("session=test"));

        // Card payment goes to the browser, and the screen closes once the browser covers it.
        ActivityController<WebOrderingActivity> web = Robolectric.buildActivity(WebOrderingActivity.class, intent).setup();
        WebViewClient client = shadowOf(webView(web.get())).getWebViewClient();
        String stripe = "https://ds1.efbdata.example/services/index-stripe.cgi?email=a";
        client.onPageStarted(webView(web.get()), stripe, null);
        Intent browser = shadowOf(web.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(stripe, browser.getDataString());
        // The screen stays until it is paused, which happens when the browser covers it.
        assertFalse(web.get().isFinishing());
        web.pause();
        assertTrue(web.get().isFinishing());
    }
}
