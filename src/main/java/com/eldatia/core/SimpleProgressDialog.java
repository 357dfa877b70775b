/*
 * Wraps a horizontal progress dialog that any thread can update. The setters store message,
 * maximum and count in fields and post one Runnable to a handler, which applies them to the real
 * dialog. Back and outside touches cannot cancel it; back only sets backPressed. The error flags
 * choose the text built by getErrorMessage.
 */
package com.eldatia.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class SimpleProgressDialog
		extends ProgressDialog {

	private Handler handler;

	private String newMessage;
	private int max;
	private int count;
	long lastUpdateMillis;

	boolean backPressed = false;
	boolean errConnection = false;
	boolean errOutOfSpace = false;

	public SimpleProgressDialog(Context context, String title) {
		super(context);
		// Posted updates run on the thread this handler belongs to.
		handler = BaseActivity.getHandler(context);
		max = 0;
		count = 0;
		rawSetTitle(title);
		rawSetMessage("");
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setIndeterminate(true);
		// Failures to show or dismiss are ignored rather than thrown.
		try {
			show();
		} catch (Exception ignored) {}
	}

	@Override
	public void onBackPressed() {
		backPressed = true;
	}

	public void setMessage(String message) {
		synchronized (this) {
			newMessage = message;
		}
		handler.post(updateDialog);
	}

	@Override
	public void setMax(int max) {
		this.max = max;
		handler.post(updateDialog);
	}

	public void update(String newMessage, int max, int count) {
		if (newMessage != null) {
			synchronized (this) {
				this.newMessage = newMessage;
			}
		}
		this.max = max;
		this.count = count;
		handler.post(updateDialog);
	}

	public void update(int count) {
		update(count, false);
	}

	/**
	 * Posts at most once per 100 ms unless forced or unless count has reached max, so the final
	 * value is always shown. For example, calls 40 and 80 ms after the last post are skipped, and
	 * one at 120 ms is posted.
	 */
	private void update(int count, boolean forceUpdate) {
		this.count = count;
		long now = System.currentTimeMillis();
		if (forceUpdate || this.count == max || (now - lastUpdateMillis) > 100) {
			lastUpdateMillis = now;
			handler.post(updateDialog);
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception ignored) {}
	}

	/**
	 * These raw setters call the base class directly, bypassing this class's overrides that post
	 * to the handler.
	 */
	private void rawSetTitle(String title) {
		super.setTitle(title);
	}

	private void rawSetMessage(String message) {
		super.setMessage(message);
	}

	private void rawSetMax(int max) {
		super.setMax(max);
	}

	private final Runnable updateDialog = new Runnable() {
		@Override
		public void run() {
			// A max of 0 or less shows an indeterminate bar.
			setIndeterminate(max <= 0);
			if (max > 0) {
				rawSetMax(max);
				setProgress(count);
			}
			String message;
			// Taking and clearing the message under the lock applies each new message once and
			// leaves the text alone when none has arrived.
			synchronized (SimpleProgressDialog.this) {
				message = newMessage;
				newMessage = null;
			}
			if (message != null) {
				rawSetMessage("\n" + message);
			}
		}
	};

	/**
	 * A connection error takes precedence over lack of space, which takes precedence over the
	 * generic text. For example, "Download" with only errOutOfSpace set gives "There isn't enough
	 * storage space available to download."
	 */
	public String getErrorMessage(String msg) {
		msg = msg.toLowerCase();
		String body = "Errors occurred while trying to " + msg;
		return errConnection
				? body + ", poor or unstable internet connection detected. Please verify your connection and try again. If you still can't "
				+ msg + " after a few attempts on a stable connection please mail the log."
				: errOutOfSpace
				? "There isn't enough storage space available to " + msg + "."
				: body + ". A log detailing the failures has been generated.";
	}
}
