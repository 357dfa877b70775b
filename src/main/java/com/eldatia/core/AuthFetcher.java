/*
 * An HTTP fetcher that attaches a single process-wide subscription cookie and recovers from
 * authentication redirects. setCookie stores the cookie and notifies registered watchers, directly
 * or through their Handler. When redirects are off, badResponse sees 3xx statuses. It then logs
 * the user out, runs WebLogin and, if a cookie now exists, retries the request once. Otherwise it
 * warns about unstable connectivity, throttled to one warning per 30 seconds, and throws.
 */
package com.eldatia.core;

import android.os.Handler;

import com.eldatia.core.users.WebLogin;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public class AuthFetcher extends BaseFetcher implements BaseFetcher.BadResponse {
	private BaseActivity activity;
	
	public static interface OnCookieChanged {
		public void onCookieChanged();
	}
	
	/**
	 * Time of the last recorded warning, shared across instances; 0 means none yet.
	 */
	private static long lastUnstableWarning = 0;
	
	/**
	 * Also serves as the lock for cookie changes and the watcher list.
	 */
	private static LinkedList<CookieChangedNotifier> onCookieChangedList = 
		new LinkedList<AuthFetcher.CookieChangedNotifier>();
	private static String subscriptioncookie = null;

	private static class CookieChangedNotifier {
		Handler h;
		OnCookieChanged callback;
		boolean active = true;
		
		/**
		 * A watcher without a Handler runs on the caller's thread; one with a Handler is posted. A
		 * watcher that throws is marked inactive and is skipped from then on, but stays in the
		 * list.
		 */
		public void call() {
			if (h == null) {
				try {
					callback.onCookieChanged();
				} catch (Exception e) {
					active = false;
				}
			} else {
				h.post(new Runnable() {
					public void run() {
						try {
							callback.onCookieChanged();
						} catch (Exception e) {
							active = false;
						}
					}
				});
			}
		}
	}

	public AuthFetcher(String uri, boolean acceptGzip) {
		this(uri, acceptGzip, null, null);
	}
	
	public AuthFetcher(String uri, boolean acceptGzip, 
			String uaContentType) {
		this(uri, acceptGzip, uaContentType, null);
	}
	
	/**
	 * Registers itself as the bad-response handler so 3xx statuses come to badResponse below.
	 */
	public AuthFetcher(String uri, boolean acceptGzip, 
				String uaContentType, HttpClient client) {
		super(uri, acceptGzip, uaContentType, client);
		setRedirecting(false);
		setBadResponseHandler(this);
	}
	
	public AuthFetcher(BaseActivity activity, String uri, boolean acceptGzip) {
	    this(activity, uri, acceptGzip, null);
	}
	
	/**
	 * Only these constructors keep an activity; without one, badResponse just throws on a 3xx.
	 */
	public AuthFetcher(BaseActivity activity, String uri, boolean acceptGzip, 
                    String uaContentType) {
	    this(uri, acceptGzip, uaContentType, null);
        this.activity = activity;
    }
	
	public static void addCookieWatcher(OnCookieChanged ncb) {
		addCookieWatcher(ncb, null);
	}
	
	public static void addCookieWatcher(OnCookieChanged ncb, Handler hndlr) {
		synchronized(onCookieChangedList) {				
			CookieChangedNotifier notifier = new CookieChangedNotifier();	
			notifier.h = hndlr;
			notifier.callback = ncb;
			onCookieChangedList.add(notifier);
		}
	}
	
	/**
	 * Removes only the first watcher with the identical callback.
	 */
	public static void removeCookieWatcher(OnCookieChanged ncb) {
		synchronized(onCookieChangedList) {
			for(int i = 0; i < onCookieChangedList.size(); i++) {
				if(onCookieChangedList.get(i).callback == ncb) {
					onCookieChangedList.remove(i);
					break;
				}
			}
		}
	}
	
	public static boolean hasCookie() {
		return subscriptioncookie != null;
	}
	
	public static void setCookie(String newCookieValue) {
		synchronized(onCookieChangedList) {
			// Blank or whitespace-only values clear the cookie; others are stored trimmed.
			// Watchers are told in both cases.
			if(newCookieValue != null && !newCookieValue.trim().isEmpty()) {
				subscriptioncookie = newCookieValue.trim();
			} else
				subscriptioncookie = null;
			for(CookieChangedNotifier n : onCookieChangedList) {
				if (n.active) n.call();
			}
		}
	}
	
	@Override
	public String getCookie() {
		return subscriptioncookie;
	}
	
	public static String getAuthCookie() {
		return subscriptioncookie;
	}

    @Override
    public HttpStreamInfo badResponse(HttpResponse r, BaseFetcher fetcher) throws IOException {
        int code = r.getStatusLine().getStatusCode();
        if (code >= 300 && code < 400) {
            IOException e = new IOException();
            e.initCause(new LoginError(r.getStatusLine().getReasonPhrase() + " ("+r.getStatusLine().getStatusCode()+")"));
            if (activity != null) {
                activity.logOut();
                new WebLogin(activity, true).run();
                
                // The retry uses a fetcher without an activity, so a second redirect throws
                // instead of prompting another login.
                if (AuthFetcher.hasCookie()) {
                    BaseFetcher refetch = new AuthFetcher(fetcher.getUrl(), 
                            fetcher.acceptGzip, fetcher.contentType);
                   return refetch.rawHttpInputStream();
                } else {
                    // the user still isn't logged in, warn user about unstable connectivity
                    warnConnectionUnstable(e);
                }
            } 
            throw e;
        } else {
            return new DefaultBadResponse().badResponse(r, fetcher);
        }
    }
    
    private void warnConnectionUnstable(Exception e) {
        if (activity != null && NetworkState.internet()) {
            long t = System.currentTimeMillis();
            // The first failure only records the time. Later ones warn only if more than 30 s have
            // passed: a failure at 100000 ms is recorded, one at 120000 is ignored, and one at
            // 140000 warns.
            if (t > 30000+lastUnstableWarning) {
                if (lastUnstableWarning > 0) {
                    activity.toast("Internet connectivity appears unstable. " +
                            "Try resetting your internet connection and then "+
                            "logging in.");
                    BaseActivity.showNotification(activity, 0, e);
                }
                lastUnstableWarning = System.currentTimeMillis();
            }
        }
    }

    /**
     * Carries the status text as the cause of the thrown IOException.
     */
    public class LoginError extends Throwable {
        private static final long serialVersionUID = -4576854520511392862L;
        private String message;
        public LoginError(String message) {
            this.message = message;
        }
        public String getMessage() {
            // The no-argument Throwable constructor leaves super's message null, so only the
            // stored text is returned.
            String msg = super.getMessage();
            return message + (msg != null ? ("\n\n" + msg) : "");
        }
    }

	
}
