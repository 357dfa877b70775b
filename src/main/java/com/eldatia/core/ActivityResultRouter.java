package com.eldatia.core;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Dispatches Activity results to handlers registered by request code. Callers register before
 * starting an activity and clear the code afterwards. SimpleActivityBlocker lets a background
 * thread wait for the result.
 */
public class ActivityResultRouter {
	
	/**
	 * Request codes begin at 10000.
	 */
	public static final int GOOGLE_AUTH = 10000;
	public static final int GOOGLE_ACCOUNT_PICKER = 10001;
	public static final int ORDER_ACTIVITY_COMPLETE = 10002;
	
	public static interface Handler {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	public static class SimpleActivityBlocker implements Handler {
		
		/**
		 * Guarded by this object's monitor; it is set by onActivityResult and reset by
		 * waitForResult.
		 */
		private boolean done;

		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			synchronized (this) {
				done = true;
				notifyAll();
			}
		}
		
		/**
		 * Blocks until onActivityResult runs. A result that arrived before this call is remembered
		 * and consumed here. Interruption just returns.
		 */
		public void waitForResult() {
			synchronized (this) {
				try {
					while (!done) {
						wait();
					}
					done = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private SparseArray<Handler> handlers = new SparseArray<Handler>();
	
	public void register(int requestCode, Handler handler) {
		// Registering a code again replaces the earlier handler.
		handlers.put(requestCode, handler);
	}
	
	public void clear(int requestCode) {
		handlers.delete(requestCode);
	}
	
	/**
	 * Returns false when no handler is registered, so the caller can fall back to its own
	 * handling.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		Handler handler = handlers.get(requestCode);
		if (handler == null) {
			return false;
		} else {
			handler.onActivityResult(requestCode, resultCode, data);
			return true;
		}
	}

}
