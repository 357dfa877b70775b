/*
 * A tap-to-start, long-press-to-reset timer shown in a TextView, plus static time-formatting
 * helpers and a dialog countdown. State is kept as epoch seconds in start and current, with
 * running deciding whether current follows the clock. A ticker runnable reposts itself at each
 * wall-clock second while running, and at each minute otherwise; every tick redraws. save() and
 * load() keep that state in shared preferences under keys prefixed by tag. The display mode picks
 * elapsed time, or the local or UTC clock time at which the run started.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// ============================================================================
// Timer

public class Timer {

	private static final long FULL_UNIT_OFFSET = 0;

	/**
	 * A start of 0 means never started: getOffsetSeconds returns 0 and stopIfStuck ignores the
	 * timer.
	 */
	protected long start = 0;
	protected long current = 0;
	protected boolean running = false;
	protected boolean warning = false;
	protected int mode = 0; // mode: 0/1: elapsed time, 2: local time, 3: zulu time
	protected TextView viewTimer = null;
	protected BaseActivity baseActivity = null;
	protected String tag = null;
	
	public Timer(BaseActivity activity, TextView text, String tag) {
		baseActivity = activity;
		// The prefix keeps several timers apart in preferences. A tag of " leg " gives keys like
		// "leg_timer_start".
		this.tag = tag==null ? "" : tag.trim()+"_";
		viewTimer = text;
		// The original background is parked in the view's tag so that setEnabled can put it back
		// after showing a warning color.
		viewTimer.setTag(viewTimer.getBackground());
		viewTimer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOrStop();
			}
		});
		viewTimer.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				reset();
				return true;
			}
		});
		adjustTicker();
		display();
	}
	
	private void adjustTicker() {
		// Removing first keeps a single ticker pending even after repeated start/stop calls.
		baseActivity.removeCallbacks(ticker);
		baseActivity.postAtTime(ticker, nextFullUnitInMillis(running));
	}

	private Runnable ticker = new Runnable() {
		public void run() {
			// The 24-hour check runs before each redraw. A reset there also stops the reposting,
			// because set() has already scheduled a fresh ticker.
			if(!stopIfStuck()) {
				display();
				baseActivity.postAtTime(this, nextFullUnitInMillis(running));
			}
		}
	};
	
	final ColorDrawable normalBackColor = new ColorDrawable(0);
	final ColorDrawable errorBackColor = new ColorDrawable(0xA0FF0000);
	final ColorDrawable hiliteBackColor = new ColorDrawable(0x80808080);

	public boolean isRunning() {
		return running;
	}

	public void save() {
		// Writes happen on a background thread. load() reads the same three keys back and passes
		// them through set().
		BaseActivity.backgroundTaskShort(new Thread("Save Timer State") {
			public void run() {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(baseActivity).edit();
				editor.putLong(tag+"timer_start", start);
				editor.putLong(tag+"timer_current", current);
				editor.putBoolean(tag+"timer_running", running);
				editor.apply();
			}
		});
	}

	public void load() {
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		final long start = app_preferences.getLong(tag+"timer_start", 0);
		final long current = app_preferences.getLong(tag+"timer_current", 0);
		boolean run = app_preferences.getBoolean(tag+"timer_running", false);
		set(start, current, run);
	}

	private void set(final long start, final long current, final boolean run) {
		// A stored current earlier than start cannot come from this class's own updates, so the
		// whole state is cleared.
		if(current < start) {
			// started in the future; something must have changed the clock in between stopping and starting, not much we can do
			set(0, 0, false);
			return;
		}
		this.start = start;
		this.current = current;
		this.running = run;
		adjustTicker();
		display();
	}
	
	public void start() {
		// The right side is evaluated before either field changes, so a stopped run resumes where
		// it left off. With start 1000 and current 1090, a start at 2000 sets both to 1910, and
		// the display continues from 90 seconds.
		current = start = currentTimeSeconds() - getElapsedSeconds(); // adjust for any excess time already elapsed (NOTE: this will be 0 unless we are using the timer in a non-standard way)
		running = true;
		adjustTicker();
		save();
	}
	
	public void stop() {
		running = false;
		current = currentTimeSeconds();
		adjustTicker();
	    display();
	    save();
	}
	
	public boolean stopIfStuck() {
		return stopIfStuck(24);
	}
	
	public boolean stopIfStuck(final int hours) {
		// Integer division counts whole hours only: 86399 seconds gives 23 and is kept, while
		// 86400 gives 24 and resets.
		boolean timedout = running && start > 0 && ((current - start) / 3600) >= hours;
		if(timedout) {
			set(0, 0, false);
		}
		return timedout;
	}
	
	public void reset() {
		current = start = currentTimeSeconds();
		display();
		save();
	}
	
	protected void startOrStop() {
		if(running)
			stop();
		else
			start();
	}

	public void setEnabled(boolean enable) {
		setEnabled(enable, warning);
	}

	public void setEnabled(final boolean enable, final boolean warn) {
		// Acts only when the enabled state actually changes. Otherwise the stored warning flag is
		// left as it is.
		if(viewTimer.isEnabled() != enable) {
			warning = warn;
			baseActivity.post(new Runnable() {
				public void run() {
				viewTimer.setEnabled(enable);
				viewTimer.setBackgroundDrawable(enable ? (Drawable)viewTimer.getTag() : (warn ? errorBackColor : normalBackColor));
			}});
		}
	}

	/**
	 * Change the timer display mode.
	 * @param mode 0/1: elapsed, 2: Local, 3: Zulu
	 */
	public void setDisplayMode(int mode) {
		this.mode = mode;
		display();
	}

	private void display() {
		// Modes 2 and 3 shift the current clock back by these seconds. They therefore show the
		// time the run started, and the current time when nothing has elapsed.
		final int seconds = getOffsetSeconds();
		String display = "";
		switch(mode) {
			case 0:
			case 1:
				display = getFormattedTime(seconds, !BaseActivity.isLargeScreen());
				break;
			case 2:
				display = getLocalTime(-(double)seconds / 3600.0);
				break;
			case 3:
				display = getZuluTime(-(double)seconds / 3600.0, false);
				break;
		}

		// blink colon
		if (running && seconds % 2 == 1)
			display = display.replace(':', ' ');

		// The text is set through post, so display() may be called from the ticker or from a
		// background caller.
		final String text = display;
		baseActivity.post(new Runnable() {
			public void run() {
				viewTimer.setText(text);
			}});
	}

	/**
	 * Returns the number of seconds currently elapsed if timer is running or the number of seconds indicated by a running timer.
	 * @return Number of seconds elapsed or in a running timer
	 */
	public int getOffsetSeconds() {
		// A running timer advances current here as a side effect. When stopped in a clock mode, c
		// becomes now if any time had elapsed, so the shown start time stays fixed while the clock
		// moves on.
		long c = current;
		if(running)
			current = c = currentTimeSeconds();
		else if(mode >= 2)
			c = c > start ? currentTimeSeconds() : start;
		return start == 0 ? 0 : (int)(c - start);
	}

	public int getElapsedSeconds() {
		if(start == 0 || current < start)
			return 0;
		return (int)(current - start);
	}

	private long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static long nextFullUnitInMillis(boolean useSeconds) {
		long unitMs = (useSeconds ? 1 : 60) * 1000L;
        // Returns an uptime-based deadline for postAtTime, aligned to the next wall-clock unit
        // boundary. At wall time 125300 ms with 1-second units the delay is 700 ms; at 125980 ms
        // it would be 20, which is raised to the 50 ms floor.
        return SystemClock.uptimeMillis() + Math.max(unitMs * (System.currentTimeMillis() / unitMs + 1)
				- System.currentTimeMillis(), 50);
	}
	
    public static Calendar getOffsetTime(Calendar calendar, double offset) {
    	if(calendar == null)
    		calendar = Calendar.getInstance();
    	calendar.add(Calendar.SECOND, (int)Math.round(offset * 3600.0));
    	return calendar;
    }

    public static String getFormattedOffsetTime(Calendar calendar, double offset, boolean zulu, boolean hhmm) {
    	calendar = Timer.getOffsetTime(calendar, offset);
    
		// Local "2:05PM" becomes "2:05pm" and then "2:05p". Zulu gives "14:05z", or "1405" when
		// hhmm strips every non-digit.
		SimpleDateFormat sdf = new SimpleDateFormat(zulu ? "HH:mm'z'" : "h:mma",Locale.US);
		sdf.setTimeZone(zulu ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		String s = sdf.format(calendar.getTime()).toLowerCase();
		return hhmm ? s.replaceAll("\\D+","") : s.replace("m","");
    }
    
    public static String getFormattedTime(double hours, boolean smallScreen) {
    	return getFormattedTime((int)Math.round(hours * 3600.0), smallScreen);
    }
    
    public static String getFormattedTime(int seconds, boolean padHours) {
		// For 3725 seconds, padHours gives "1:02" and no padHours gives "1:02:05". Under an hour,
		// 125 seconds gives "02:05" or "2:05".
		return (seconds >= 3600 && padHours) ? String.format("%d:%02d", seconds / 3600, (seconds % 3600) / 60)
		  	: (seconds >= 3600) ? String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60)
		: String.format("%"+(padHours ? "02" : "")+"d:%02d", seconds / 60, seconds % 60);
    }
    
    public static String getLocalTime(final double hours) {
    	return getFormattedOffsetTime(null, hours, false, false);
    }
    
    public static String getZuluTime(final double hours, boolean hhmm) {
    	return getFormattedOffsetTime(null, hours, true, hhmm);
    }

	/** Displays the seconds remaining until a dialog times out. */
	public static class DialogTimeout implements Runnable {
		Handler handler;
		AlertDialog alertDialog;
		ErrorDialog errorDialog;
		int secondsLeft; // Seconds remaining until the dialog times out.
		int whichButton; // The button to update with the remaining time. Use AlertDialog.BUTTON_ vars.

		public DialogTimeout(Handler handler, AlertDialog alertDialog, int whichButton, int seconds) {
			this(handler, whichButton, seconds);
			this.alertDialog = alertDialog;
		}

		public DialogTimeout(Handler handler, ErrorDialog errorDialog, int whichButton, int seconds) {
			this(handler, whichButton, seconds);
			this.errorDialog = errorDialog;
		}

		private DialogTimeout(Handler handler, int whichButton, int seconds) {
			this.handler = handler;
			secondsLeft = seconds;
			this.whichButton = whichButton;
		}

		/**
		 * An ErrorDialog's AlertDialog is looked up on each tick until one is found, and is then
		 * cached. If the dialog or button is missing, or the dialog is no longer showing, the
		 * countdown simply stops rescheduling.
		 */
		public void run() {
			AlertDialog alertDialog = this.alertDialog != null ? this.alertDialog :
					(errorDialog != null ? errorDialog.getAlertDialog() : null);
			this.alertDialog = alertDialog;
			Button btn = null;
			if(alertDialog != null)
				btn = alertDialog.getButton(whichButton);
			if(btn != null) {
				if(!alertDialog.isShowing())
					return;
				if(secondsLeft > 0) {
					// Splitting on non-breaking spaces strips the countdown added on the previous
					// tick, so the label does not grow. A button "OK" shows "OK  (0:05)" with five
					// seconds left.
					String[] parts = btn.getText().toString().split("\u00A0+");
					btn.setText(parts[0] + "\u00A0\u00A0("+getFormattedTime(secondsLeft--, false)+")");
					handler.postDelayed(this, 1000);
				} else
					btn.performClick();
			}
		}

		public void startTimeout() {
			handler.post(this);
		}

		public void cancelTimeout() {
			handler.removeCallbacks(this);
		}
	}
}
