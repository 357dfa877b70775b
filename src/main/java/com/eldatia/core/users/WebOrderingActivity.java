/*
 * Shows a purchase page in a WebView that carries the session cookie passed in the intent, and
 * closes itself when navigation returns to the subscription pages or hits an OAuth error. Pages
 * matched by prePageFilter are handed to an external browser instead, and exitPending makes the
 * next pause or resume finish the activity. Overridable members such as onPostCreate, getTag and
 * prePageFilter let subclasses change the start page, log tag and filtering.
 */
package com.eldatia.core.users;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldatia.core.BaseActivity;

public class WebOrderingActivity extends Activity {

    protected Handler handler;
    protected WebView wv;
    protected boolean exitPending = false;
    protected boolean logPurchase = false;
    protected boolean manageSub = false;
    protected String purchaseUrl = null;
    protected String userEmail   = null;
    protected String productID   = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Bound to the main looper so post and loadUrl work from any thread.
	    handler = new Handler(getMainLooper());

	    wv = new WebView(this);
	    wv.setWebViewClient(new FilteringWebViewClient());
	    
        WebSettings wvs = wv.getSettings();
        wvs.setJavaScriptEnabled(true);
        wvs.setJavaScriptCanOpenWindowsAutomatically(true);
        wvs.setUserAgentString(BaseActivity.httpUserAgent);

        Intent intent = getIntent();
        logPurchase = intent.getBooleanExtra("logpurchase", false);
	    manageSub   = intent.getBooleanExtra("managesub", false);
	    purchaseUrl = intent.getStringExtra("url");
	    userEmail   = intent.getStringExtra("test_email");
	    productID   = intent.getStringExtra("test_product");
        String subscriptionCookie = intent.getStringExtra("subscriptioncookie");
        
        // Existing cookies are removed first so the WebView presents only the passed session
        // cookie to the primary server, and sync flushes it before the page loads.
        CookieSyncManager.createInstance(this);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (subscriptionCookie != null) {
            // clear any potential existing cookie
            cm.removeAllCookie();
            cm.setCookie(BaseActivity.getServerPrimary(this), subscriptionCookie);
            CookieSyncManager.getInstance().sync();
        }
        else if (logPurchase) {
            logW(String.format("No cookie passed to purchase activity."));
        }

        setContentView(wv);
        // Called last so the WebView and extras are ready; with no url extra, nothing loads.
        onPostCreate();
	}

	protected void onPostCreate() {
	    if (purchaseUrl != null)
	        loadUrl(purchaseUrl);
	}

	@Override
	public void  onPause() {
	    super.onPause();
	    
	    // Once a page has been handed to the browser, leaving this activity ends it; otherwise a
	    // notification shows while the app is in the background.
	    if (exitPending)
	        finish();
	    else
	        BaseActivity.showAppRunningNotification(this);
	}

	@Override
	public void  onResume() {
	    super.onResume();
        BaseActivity.hideAppRunningNotification(this);
        
        // Also checked here so a pending exit is honoured if the flag was set while paused.
        if (exitPending)
            finish();
	}

    private class FilteringWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A filtered URL returns before the close checks, so it never also finishes here.
            if (prePageFilter(url))
                return;
            
            // close on server redirects back to the subscription pages or on OAuth errors
            if (url.endsWith("/ss") ||
                url.endsWith("/ssgeo") ||
                url.contains("accounts.google.com/signin/oauth/error?authError="))
            {
                finish();
            }
            else super.onPageStarted(view, url, favicon);
        }
    };

    public boolean prePageFilter(String url) {
        // Returns true after launching the browser, marking the activity to finish once it is
        // paused.
        if (url.contains("index-stripe.cgi")) {
            // load purchase browser for web-based purchases
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            exitPending = true;
            return true;
        }
        return false;
    }


    protected void notifyAndFinish(String msg) {
        BaseActivity.toast(this, msg);
        logD(msg);
        finish();
    }

    protected String getTag() {
        return "OrderingActivity/Web";
    }

    /**
     * Verbose and debug logs appear only when logpurchase was set, while warnings and errors
     * always log.
     */
    protected void logV(String msg) {
        if (logPurchase) Log.v(getTag(), msg);
    }
    protected void logD(String msg) {
        if (logPurchase) Log.d(getTag(), msg);
    }
    protected void logE(String msg) {
        Log.e(getTag(), msg);
    }
    protected void logW(String msg) {
        Log.w(getTag(), msg);
    }

    protected boolean post(Runnable r) {
        return handler.post(r);
    }


    /**
     * Posted so the load runs on the main thread whichever thread calls it.
     */
    protected void loadUrl(final String url) {
        post(new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl(url);
                }
            });
        
    }
}
