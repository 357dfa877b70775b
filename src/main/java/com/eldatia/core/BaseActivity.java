/*
 * Shared base for the app's activities, bundling UI helpers, file utilities, airport lookups,
 * data-server selection and a status-notification system behind static and instance methods.
 * onCreate sets up screen metrics, themed contexts, the data server, the crash reporter, the
 * navigation service and notification channels. onResume reloads unit and screen preferences and
 * records the context used for notifications, and onDestroy undoes these steps. Notifications live
 * in a fixed static table indexed by the NID constants, and most show and kill calls are posted
 * through a per-context main-thread Handler kept in a static map. That lets delayed shows
 * debounce, and lets parent entries suppress or cancel their children. Static state such as units,
 * screen size, server URLs and the thread pool is shared by all instances and reflects whichever
 * activity last set it.
 */
package com.eldatia.core;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.AHRS;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.users.WebLogin;
import com.eldatia.core.users.WebOrderingActivity;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseActivity extends FragmentActivity
{
	/**
	 * Statute miles per nautical mile; setStatuteMiles uses it as the factor from nautical miles
	 * when statute units are on, so 10 nm reads as about 11.51 sm.
	 */
	private static final double MILESPERNM = 1.150779448;
	
	public static final String BLANK_DATE = "0000-00-00";
	public static final String ELDATIA_AIRNAV_BASE = "http://www.airnav.com/airport/";
	private static final String ELDATIA_VALUE = "com.eldatia.value";
	/**
	 * String keys built on the shared value prefix; they are public so other classes use the same
	 * keys.
	 */
	public static final String ELDATIA_VALUE_CHECK_CHARTS = "com.eldatia.value.checkChartsRevisions";
	public static final String ELDATIA_VALUE_DIRECTTO = "com.eldatia.value.directto";
	public static final String ELDATIA_VALUE_IDENT = "com.eldatia.value.ident";
	public static final String ELDATIA_VALUE_PLATE = "com.eldatia.value.plate";
	public static final String ELDATIA_VALUE_STORAGE_CHANGED = "com.eldatia.value.storageChanged";
	public static final String ELDATIA_VALUE_STORAGE_CHANGE_REQUESTED = "com.eldatia.value.storageChangeRequested";
	public static final String ELDATIA_VALUE_TAB = "com.eldatia.value.tab";
	
	/**
	 * Indexes into the dataServers array loaded from the dataserver_vals resource: entry 0 is the
	 * primary host and entry 1 the alternate.
	 */
	private static final int SERVER_PRIMARY = 0;
	private static final int SERVER_ALTERNATE = 1;
	
	/**
	 * Marks a notification with no parent; isParentVisible stops its walk on this value.
	 */
	private static final int NID_NO_PARENT = -1;
	/**
	 * Each NID value is used as an index into the Notifications table, as the system notification
	 * ID and as the PendingIntent request code, so it must equal the position of its entry in that
	 * table.
	 */
	public static final int NID_C_LOGIN							=  0;
	public static final int NID_A_APP_RUNNING					=  1;
	public static final int NID_E_METAR							=  2;
	public static final int NID_E_PIREP							=  3;
	public static final int NID_E_WIND							=  4;
	public static final int NID_E_AIRMET						=  5;
	public static final int NID_E_TFR_GENERIC					=  6;
	public static final int NID_E_TFR_PARSING					=  7;
	public static final int NID_E_WEATHER_MAP					=  8;
	public static final int NID_E_LIGHTNING						=  9;
	public static final int NID_E_NEXRAD						= 10;
	public static final int NID_E_FUEL							= 11;
	public static final int NID_E_AUTHENTICATION				= 12;
	public static final int NID_C_GPS_SIGNAL					= 13;
	public static final int NID_C_BAD_CHARTS					= 14;
	public static final int NID_C_BAD_AIRPORTS					= 15;
	public static final int NID_C_FLTPLN_CHARTS					= 16;
	public static final int NID_E_ERROR_DIALOG					= 17;
	public static final int NID_E_OUT_OF_SPACE					= 18;
	public static final int NID_I_ADSB_RECORDING				= 19;
	public static final int NID_I_ADSB_PLAYBACK					= 20;
	public static final int NID_LAST							= NID_I_ADSB_PLAYBACK;

	/**
	 * Filled lazily by initServerUrls on first use and then kept for the process; currentServer
	 * holds the host in use, seeded from the "dataserver" preference.
	 */
	private static String[] dataServers = null;
	private static String currentServer = null;
	/**
	 * Set in onCreate from a WebView's default user-agent string, so it stays null until the first
	 * activity is created.
	 */
	public static String httpUserAgent = null;
	
	/**
	 * Request code for the Play Services resolution dialog; onActivityResult checks it before
	 * handing any other code to the router.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 11000;
	
	/**
	 * Channel parameters keyed by channel ID, filled once in the static block below and read both
	 * when registering channels and when building each notification.
	 */
	private static HashMap<String, NotificationChannelParams> notificationChannels = new HashMap<String, NotificationChannelParams>();
	/**
	 * Per-channel look of a notification: icons, accent color, priority for releases without
	 * channels and importance for releases with them. largeBitmap caches the decoded large icon
	 * the first time showNotificationCore needs it.
	 */
	private static class NotificationChannelParams
	{
		String id;
		String name;
		String description;
		int iconSmall;
		int iconLarge;
		int color;
		int priority;
		int importance;
		Bitmap largeBitmap;
		
		public NotificationChannelParams(String id, String name, String description, int iconSmall, int iconLarge, int color, int priority, int importance)
		{
			this.id = id;
			this.name = name;
			this.description = description;
			this.iconSmall = iconSmall;
			this.iconLarge = iconLarge;
			this.color = color;
			this.priority = priority;
			this.importance = importance;
		}
	}

	/**
	 * Channel IDs used as keys in notificationChannels and as the IDs registered with the system.
	 */
	public final static String CID_ERROR		= "EldaTia.Error";
	public final static String CID_CAUTION		= "EldaTia.Caution";
	public final static String CID_INFO			= "EldaTia.Info";
	public final static String CID_DEV			= "EldaTia.Development";
	
	/**
	 * Four channels are defined here; onCreate turns each entry into a NotificationChannel on API
	 * 26 and later, while older releases use only the priority field when building.
	 */
	static
	{
		notificationChannels.put(CID_ERROR,	new NotificationChannelParams(
												CID_ERROR,
												"EldaTia Error",
												"EldaTia Error Messages",
												R.drawable.notification_caution,
												R.drawable.eldatia,
												0xFFED1D24,
												NotificationCompat.PRIORITY_HIGH,
												NotificationManager.IMPORTANCE_HIGH
												));
		notificationChannels.put(CID_CAUTION,	new NotificationChannelParams(
												CID_CAUTION,
												"EldaTia Warning",
												"EldaTia Warning Messages",
												R.drawable.notification_caution,
												R.drawable.eldatia,
												0xFFFFA500,
												NotificationCompat.PRIORITY_DEFAULT,
												NotificationManager.IMPORTANCE_DEFAULT
												));
		notificationChannels.put(CID_INFO,		new NotificationChannelParams(
												CID_INFO,
												"EldaTia Information",
												"EldaTia Information Messages",
												R.drawable.notification_caution,
												R.drawable.eldatia,
												0xFFB3B8BB,
												NotificationCompat.PRIORITY_LOW,
												NotificationManager.IMPORTANCE_LOW
												));
		notificationChannels.put(CID_DEV,		new NotificationChannelParams(
												CID_DEV,
												"EldaTia Development",
												"EldaTia Development Messages",
												R.drawable.notification_caution,
												R.drawable.eldatia,
												0xFF00AEEF,
												NotificationCompat.PRIORITY_LOW,
												NotificationManager.IMPORTANCE_LOW
												));
	}

	/**
	 * Runtime state for one notification slot. The constructor fixes the channel, default title,
	 * tap action, parent link and flags. title, summary and details are one-shot values that
	 * showNotificationCore consumes and clears, while visible, pending and the two Runnables track
	 * what is on screen or queued.
	 */
	private static class NotificationDetail
	{
		String channelID = null;
		String deftitle = null;
		String title = null;
		String summary = null;
		String details = null;
		String action = "";
		int parentID = NID_NO_PARENT;
		boolean ongoing = false;
		boolean autocancel = false;
		/**
		 * When true, a new show replaces what is visible; when false, canUpdate refuses new
		 * content while the entry is visible or pending.
		 */
		boolean updateprev = true;
		boolean visible = false;
		boolean pending = false;
		/**
		 * Seconds until automatic removal; zero or less disables it.
		 */
		int killtimeout = -1;
		Runnable rundelayed = null;
		Runnable killdelayed = null;
		AutoKillAction killaction = null;
		PendingIntent intent = null;
		ErrorDialog dialog = null;

		/**
		 * A null action becomes an empty string, which gives an intent action of just
		 * "notification.".
		 */
		NotificationDetail(String channelID, String defaultTitle,String action, int parentID, boolean ongoing,
				boolean autocancel, boolean updateprev, int killtimeout, AutoKillAction killaction)
		{
			this.channelID = channelID;
			this.deftitle = defaultTitle;
			this.action = (action == null ? "" : action);
			this.parentID = parentID;
			this.ongoing = ongoing;
			this.autocancel = autocancel;
			this.updateprev = updateprev;
			this.killtimeout = killtimeout;
			this.killaction = killaction;
		}
	}
	/**
	 * Callback run when a slot's kill timeout fires; it receives the context that was given to the
	 * show call.
	 */
	public static abstract class AutoKillAction
	{
		public abstract void run(Context context);
	}

	/**
	 * Entry order must match the NID constants, because the code indexes this array directly by
	 * notification ID.
	 */
	private static NotificationDetail[] Notifications =
	{
		// Informative Notifications
		new NotificationDetail(CID_CAUTION, "Login required for data access", "authenticate", NID_NO_PARENT, true, false, false, 60, new AutoKillAction(){
			// Runs when the 60-second timeout of the login entry fires and forces a fresh login,
			// but only when the context passed to the show call was a BaseActivity.
			public void run(Context context){
				if(context != null && context instanceof BaseActivity)	((BaseActivity)context).logIn("Notification auto login", true);
			}}),
		new NotificationDetail(CID_INFO,    "Application running", "errordialog", NID_NO_PARENT, true, false, true, -1, null),
		
		// Notification-based Error Notifications
		new NotificationDetail(CID_ERROR,   "Cannot update METARs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update PIREPs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update winds", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update AIR/SIGMETs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update TFRs", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "An error occurred parsing TFR data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update weather map", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update lightning data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update NEXRAD", "errordialog", NID_NO_PARENT, false, true, false, -1, null),
		new NotificationDetail(CID_ERROR,   "Cannot update fuel data", "errordialog", NID_NO_PARENT, false, true, true, -1, null),
		new NotificationDetail(CID_ERROR,   "Authentication Error", "errordialog", NID_NO_PARENT, false, true, false, -1, null),
		new NotificationDetail(CID_CAUTION, "No GPS signal or signal suspect", "gpssignal", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing or expired charts", "update.charts", NID_C_FLTPLN_CHARTS, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing or expired airports database", "update.airports", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_CAUTION, "Missing charts for planned flight", "update.charts.flightplan", NID_NO_PARENT, true, false, false, -1, null),
		new NotificationDetail(CID_ERROR,   "Error Dialog", "errordialog", NID_NO_PARENT, false, true, true, 300, null),
		new NotificationDetail(CID_ERROR,   "Out Of Space", "errordialog", NID_NO_PARENT, true, true, false, -1, null),
		new NotificationDetail(CID_DEV,     "Stop ADS-B log recording", "gdl90.stoprecording", NID_NO_PARENT, true, false, true, -1, null),
		new NotificationDetail(CID_DEV,     "Stop ADS-B log playback",  "gdl90.stopplayback",  NID_NO_PARENT, true, false, true, -1, null)
	};

	/**
	 * The user's subscription, parsed from strings. The expiry is parsed with the yyyy-MM-dd
	 * pattern and stays null on bad input, which makes isExpired true and isValidInfo false; the
	 * safe getters substitute "unknown" for missing values.
	 */
	public static class SubscriptionInfo
	{
		private static final String UNKNOWN = "unknown";	
		private String type = null;
		private Date expires = null;
		/**
		 * Each instance owns its own formatter, since SimpleDateFormat keeps parse state between
		 * calls.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		private String platform = null;
		private boolean geo = false;
		private String url = null;
		private boolean server = false;
		
		public SubscriptionInfo() {};

		public SubscriptionInfo(String type, String expires, String platform, boolean geo, String url, boolean server)
		{
			this.type = type;
			this.platform = platform;
			this.geo = geo;
			this.url = url;
			this.server = server;
			try
			{
				this.expires = sdf.parse(expires);
			}
			catch (Exception e) {} // Leave expiry unset if the date cannot be parsed
		}

		public boolean		isGeo()				{ return geo; }
		public String 		getExpireString() 	{ return expires != null ? sdf.format(expires) : null; }
		public String 		getSafeExpireString() { return expires != null ? sdf.format(expires) : UNKNOWN; }
		public Date			getExpireDate()		{ return expires; }
		/**
		 * A missing expiry counts as expired. Otherwise the parsed date is midnight at the start
		 * of that day, so the subscription counts as expired from that midnight onward.
		 */
		public boolean		isExpired()			{ return expires == null || expires.before(new Date()); }
		public boolean		isValidInfo()		{ return type != null && expires != null && platform != null && url != null; }
		public String		getType()			{ return type; }
		public String		getSafeType()		{ return getSafeString(type); }
		public String		getPlatform()		{ return platform; }
		public String		getSafePlatform()	{ return getSafeString(platform); }
		public String		getUrl()			{ return url; }
		
		private String getSafeString(String s)
		{
			return (s == null) ? UNKNOWN : s;
		}
	}

	/**
	 * Minimal airport record, filled either from the airports table or from a cached web page;
	 * priority holds the longest runway length.
	 */
	public class AirportBasics
	{
		public String icao = null;
		public double lat = 0.0;
		public double lon = 0.0;
		public int priority = 0;
		public double alt = 0.0;
		public String facility = null;
		public String location = null;
	}

	private static String logTag = "BaseActivity";

	/**
	 * Unit state shared by all activities. setStatuteMiles fills all five fields together; until
	 * it first runs, the unit strings are null and both factors are zero.
	 */
	private static boolean statuteMiles;
	private static String speedUnits;
	private static String distanceUnits;
	private static double unitFactorFromM;
	private static double unitFactorFromNM;

	/**
	 * Creates the worker threads for threadExecutor at normal priority.
	 */
	private static ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			// Uses the low 16 bits of the thread ID, giving names like "EldaTia 001F".
			t.setName(String.format("EldaTia %04X", t.getId() & 0xFFFF));
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	};

	/**
	 * Five-thread scheduled pool shared by every backgroundTaskShort call; work beyond five
	 * running tasks waits in its queue, whereas the Long and Immediate variants start their own
	 * threads.
	 */
	private static ScheduledExecutorService threadExecutor = Executors.newScheduledThreadPool(5, threadFactory);

	/**
	 * Wraps a task so the pool thread running it is renamed "E: " plus the task name, which then
	 * shows in thread dumps and crash traces. The name is not restored afterwards, so a pool
	 * thread keeps the name of its last task.
	 */
	private static class ExecutorRunnable implements Runnable
	{
		String name = null;
		Runnable innerRunnable = null;

		public ExecutorRunnable(Runnable r, String name)
		{
			this.name = name;
			this.innerRunnable = r;
		}

		public void run()
		{
			Thread.currentThread().setName("E: " + name);
			innerRunnable.run();
		}
	}

	/**
	 * Short tasks go to the shared pool and run after ms milliseconds. The Thread overloads use
	 * the Thread only as a Runnable and for its name; its run method executes on a pool thread and
	 * the Thread itself is never started.
	 */
	public static ScheduledFuture<?> backgroundTaskShort(Runnable r, String name) { return backgroundTaskShort(r, name, 0); }
	public static ScheduledFuture<?> backgroundTaskShort(Runnable r, String name, long ms)
	{
		return threadExecutor.schedule(new ExecutorRunnable(r, name), ms, TimeUnit.MILLISECONDS);
	}
	public static ScheduledFuture<?> backgroundTaskShort(Thread r) { return backgroundTaskShort(r, 0); }
	public static ScheduledFuture<?> backgroundTaskShort(Thread r, long ms) { return backgroundTaskShort(r, r.getName(), ms); }
	/**
	 * Long and immediate tasks start their own Thread outside the pool and return it, so callers
	 * can keep or join it.
	 */
	public static <T extends Thread> T backgroundTaskLong(T r) { r.start(); return r; }
	public static <T extends Thread> T backgroundTaskImmediate(T r) { return backgroundTaskImmediate(r, Thread.NORM_PRIORITY); }
	public static <T extends Thread> T backgroundTaskImmediate(T r, int prio) { r.setPriority(prio); r.start(); return r; }

	public static boolean useStatuteMiles()   { return statuteMiles; }

	/**
	 * With statute on, the units become "mph" and "sm", and 1609 m times 0.00062137119 gives about
	 * 1.0 sm. With statute off, the units stay nautical and the factor from nautical miles is 1.0.
	 */
	public static void setStatuteMiles(boolean statute)
	{
		statuteMiles = statute;
		speedUnits    = (statute ? "mph" : "kt");
		distanceUnits = (statute ? "sm" : "nm");
		unitFactorFromM  = (statute ? 0.00062137119 : 0.000539956803);
		unitFactorFromNM = (statute ? MILESPERNM : 1.0);
	}
	
	public static double getUnitFactorFromM() { return unitFactorFromM; }
	public static double getUnitFactorFromNM() { return unitFactorFromNM; }

	/**
	 * Converts into the active distance unit; with nautical units, 1852 m times 0.000539956803
	 * gives about 1.0.
	 */
	public static double getMilesFromM (double m)  { return m  * unitFactorFromM; }
	public static double getMilesFromNM(double nm) { return nm * unitFactorFromNM; }
	 
	public static String getDistanceUnits()                  { return getDistanceUnits(false); }
	/**
	 * Returns null before setStatuteMiles has run, and the uppercase form then throws.
	 */
	public static String getDistanceUnits(boolean uppercase) { return uppercase ? distanceUnits.toUpperCase() : distanceUnits; }
	public static String getSpeedUnits()    				 { return getSpeedUnits(false); }
	public static String getSpeedUnits(boolean uppercase)    { return uppercase ? speedUnits.toUpperCase() : speedUnits; }
	 
	public String getRadialString(GeoPoint location, GeoPoint destination) { return getRadialString(location, destination, 0.0); }
	/**
	 * Builds "distance unit bearing°" text with an optional time en route, treating speed as
	 * distance units per hour. Example: a raw distance of 12.34 becomes 12.3, which prints as "12"
	 * because it is at least 10. At speed 120 the ETE is 12.3 × 3600 / 120 = 369 s, appended as "
	 * 6:09".
	 */
	public String getRadialString(GeoPoint location, GeoPoint destination, double speed)
	{
		// Multiplying by 10, rounding and dividing keeps one decimal: 7.46 becomes 74.6, then 75,
		// then 7.5.
		float distance = Math.round(location.distanceToMiles(destination) * 10.0f) / 10.0f;
		int   bearing = location.bearingToMag(destination);
		// -1 means no ETE when the speed is zero or negative, which skips the time suffix.
		int   ETE = (speed > 0.0 ? (int)Math.round(distance * 3600 / speed) : -1);
		String radialString = distance >= 10 ? 
			String.format("%d%s %03d\u00B0", Math.round(distance), getDistanceUnits(), bearing) :
			String.format("%.1f%s %03d\u00B0", distance, getDistanceUnits(), bearing);
		if (ETE >= 0)
			radialString += String.format(" %2d:%02d", ETE / 60, ETE % 60);
		return radialString;
	}

	 /**
	  * Screen classes come from the physical size in dp computed in onCreate, and both the longer
	  * and the shorter side must reach the thresholds. A 600 × 400 dp screen is small and normal
	  * but not large, because 600 is below 640.
	  */
	 public static boolean isSmallScreen()  { return Math.max(screenWidthDP, screenHeightDP) >= 426 && Math.min(screenWidthDP, screenHeightDP) >= 320; }
	 public static boolean isNormalScreen() { return Math.max(screenWidthDP, screenHeightDP) >= 470 && Math.min(screenWidthDP, screenHeightDP) >= 320; }
	 public static boolean isLargeScreen()  { return Math.max(screenWidthDP, screenHeightDP) >= 640 && Math.min(screenWidthDP, screenHeightDP) >= 480; }
	 public static boolean isXLargeScreen() { return Math.max(screenWidthDP, screenHeightDP) >= 960 && Math.min(screenWidthDP, screenHeightDP) >= 720; }

	 /**
	  * Scales sizes by the display density: with density 2.0, S(10) returns 20. sscale stays 1
	  * until onCreate sets it.
	  */
	 public static int   S(int px)   { return round(sscale * px); }
	 public static float S(float px) { return (float)(sscale * px); }
	 
	 /**
	  * Reloads the default preferences and reapplies the statute-miles choice; onResume calls it
	  * so that unit changes made on other screens take effect.
	  */
	 protected SharedPreferences recheckPrefs(Context con)
	 {
		 // Retrieve basic user preferences
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
		 if (prefs != null)
		 {
			 // Monitor changes of statute mile preference
			 setStatuteMiles(prefs.getBoolean("statuteMiles", false));
		 }
		 return prefs;
	 }

	 public boolean isAppGoogle() { return appIsPlay; }

	 /**
	  * nightMode chooses the theme whenever a caller passes no explicit night/day choice.
	  */
	 public static boolean nightMode = false;
	 public static boolean nightAuto = false;
	 /**
	  * Themed wrappers of the first activity that initialized them. getThemedContext returns one
	  * of these when given a null base context, and they are null until some activity has run
	  * initDefaultThemedContexts.
	  */
	 private static Context contextNight = null;
	 private static Context contextDay   = null;
	 private static final int styleNight = R.style.EldaTia_Night;
	 private static final int styleDay   = R.style.EldaTia_Day;

	 public static FileCache fileCache = null;

     /**
      * True only on the thread whose Looper is the main Looper.
      */
     public static boolean isUIThread()
     {
         return Looper.getMainLooper().equals(Looper.myLooper());
     }

 	 public static LayoutInflater getThemedLayoutInflater(Context baseContext) { return getThemedLayoutInflater(baseContext, null); }
	 public static LayoutInflater getThemedLayoutInflater(Context baseContext, Boolean useNightTheme)
	 {
		 return LayoutInflater.from(getThemedContext(baseContext, useNightTheme));
	 }
	 public static Context getThemedContext(Context baseContext) { return getThemedContext(baseContext, null); }
	 /**
	  * A null useNightTheme falls back to the global nightMode. With a base context this wraps it
	  * in the matching style; with none it returns a cached context, which may still be null.
	  */
	 public static Context getThemedContext(Context baseContext, Boolean useNightTheme)
	 {
		 boolean useNightMode = (useNightTheme == null ? nightMode : useNightTheme);
		 return baseContext != null ? new ContextThemeWrapper(baseContext, useNightMode ? styleNight : styleDay) :
			 (useNightMode ? contextNight : contextDay);
	 }

	 /**
	  * Builds the pair only once, so both keep wrapping the first activity that ran this.
	  */
	 private void initDefaultThemedContexts()
	 {
		 if (contextDay == null || contextNight == null)
		 {
			 contextNight = new ContextThemeWrapper(this, styleNight);
			 contextDay   = new ContextThemeWrapper(this, styleDay);
		 }
	 }

	 public View inflateThemedView(int id) { return inflateThemedView(id, null, null); }
	 public View inflateThemedView(int id, ViewGroup root) { return inflateThemedView(id, root, null); }
	 public View inflateThemedView(int id, Boolean useNightTheme) { return inflateThemedView(id, null, useNightTheme); }
	 /**
	  * Inflates without attaching to root, which only supplies layout params. The light gray
	  * background is applied only when global night mode is off and the caller did not ask for the
	  * night theme.
	  */
	 public View inflateThemedView(int id, ViewGroup root, Boolean useNightTheme)
	 {
		 View v = getThemedLayoutInflater(this, useNightTheme).inflate(id, root, false);
		 if (!nightMode && (useNightTheme == null || useNightTheme == false)) v.setBackgroundColor(0xFFF7F7F7);
		 return v;
	 }

	 @Override
	 public void onStart()
	 {
		 super.onStart();
		 // Gives the window a black background each time the activity starts.
		 getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
	 }
	 @Override
	 protected void onStop()
	 {
	     // Exceptions from the superclass stop are printed and swallowed, so shutdown carries on.
	     try	{ super.onStop();	} 
		 catch(Exception e) {	e.printStackTrace();	}
	 }
	 
	 /**
	  * Returns whether Play Services are available. On failure with promptError it first tries the
	  * resolution dialog, whose result comes back under REQUEST_GOOGLE_PLAY_SERVICES; when the
	  * error cannot be resolved or no dialog shows, it logs and toasts instead.
	  */
	 public boolean checkGooglePlayServices(boolean promptError)
	 {
		 int errorCode = googleApi.isGooglePlayServicesAvailable(this);
		 if (errorCode != ConnectionResult.SUCCESS && promptError)
		 {
			 if (!googleApi.isUserResolvableError(errorCode) || !googleApi.showErrorDialogFragment(this, errorCode, REQUEST_GOOGLE_PLAY_SERVICES))
			 {
				 String msg = "Google Play Services are not available: " + googleApi.getErrorString(errorCode);
				 Log.w("EldaTia", msg);
				 toast(msg);
			 }
		 }
		 return (errorCode == ConnectionResult.SUCCESS);
	 }
	 
	 /**
	  * Screen metrics written by every onCreate and read statically, so they reflect the last
	  * activity created; sscale is the density factor used by S.
	  */
	 public static double sscale = 1;
	 public static int screenRotation = 0;
	 public static int screenWidth = 0;
	 public static int screenHeight = 0;
	 private static float screenHeightDP = 0;
	 private static float screenWidthDP = 0;

	 /**
	  * Context for static notification calls that have none, such as handleOutOfSpace. It is set
	  * in onResume, so it is null until the first activity resumes.
	  */
	 private static Context notificationContext = null;

	 /**
	  * The user agent, path manager and network monitor are set up before super.onCreate, so
	  * anything restored during super.onCreate can already use them.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {
	   // Get system HTTP User Agent to include in HTTP fetchers
	   httpUserAgent = new WebView(this).getSettings().getUserAgentString();

	   // Initialize the paths
	   paths = new PathManager(this, true);
	   
	   // Start monitoring connectivity
	   NetworkState.startMonitor(this);

	   // Normal start-up
	   super.onCreate(savedInstanceState);
	   
	   // Is phone call possible?
	   Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1234567890")); 
	   // An activity that resolves ACTION_DIAL for a sample number shows that the device can place
	   // calls, and canDialPhone records this.
	   canDialPhone = intent.resolveActivity(getPackageManager()) != null;
	   
	   // Handle Google Play Services (if available)
	   googleApi = GoogleApiAvailability.getInstance();
	   // Shows the resolution dialog or a toast when Play Services are missing; the returned flag
	   // is not used here.
	   checkGooglePlayServices(true);
	   
	   // Determine screen metrics
	   DisplayMetrics metrics = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(metrics);
	   sscale = metrics.density;
	   
	   screenRotation = getWindowManager().getDefaultDisplay().getRotation();
	   screenWidth = metrics.widthPixels;
	   screenHeight = metrics.heightPixels;
	   // Uses physical dpi rather than density: 1080 px at 480 xdpi gives 360 dp, the value the
	   // isXxxScreen checks compare.
	   screenWidthDP = metrics.widthPixels * 160.0f / metrics.xdpi;
	   screenHeightDP = metrics.heightPixels * 160.0f / metrics.ydpi;
	   
	   // Must run before any getThemedContext call that passes no base context.
	   initDefaultThemedContexts();
	   
	   // Make main activity available for GPS-related tasks
	   FlightDataManager.setActivity(this);

	   // Set default language
	   Configuration config = getResources().getConfiguration();
	   // Fills a missing locale with the device default so that resource lookups have one.
	   if(config.locale == null)
	   {
		   config.locale = Locale.getDefault(); 
		   getResources().updateConfiguration(config,  getBaseContext().getResources().getDisplayMetrics()) ; 
	   }
	   
	   // Set screen orientation
	   setupScreenOrientation();
	   
	   SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	   
	   // Passes the stored "dataserver" value; on first run it is empty, and setDataServer then
	   // migrates the legacy "altserver" flag.
	   setDataServer(this, settings);
	   
	   String info = getAdditionalInfo();
	   	 
	   // Initialize exception handler
	   ExceptionHandler.setUsername(settings.getString("authcookie_email", "unknown"));
	   // Crash reports carry the stored login email and the device and version block, and are
	   // posted to the primary server's report script.
	   ExceptionHandler.setAdditionalInfo("\n\n" + info);
	   // getServerPrimary loads the server list if setDataServer has not already done so.
	   ExceptionHandler.register(this, "https://" + getServerPrimary(this) + "/backtrace.php");
	   
	   // Empty callbacks; the connection object only serves to bind now and to unbind in
	   // onDestroy.
	   serviceConn = new ServiceConnection()
	   {
		   @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
		   @Override public void onServiceDisconnected(ComponentName name)			  {}
	   };
	   serviceIntent = new Intent(this, NavigationService.class);

	   // Starts and binds the navigation service off the main thread; any failure is swallowed,
	   // leaving the app running without the service.
	   backgroundTaskImmediate(new Thread("EldaTia Service Launch")
	   {
		   public void run()
		   {
			   try // Launch navigation service
			   {
				   startService(serviceIntent);
				   bindService(serviceIntent, serviceConn, BIND_AUTO_CREATE);
			   }
			   catch (Exception e) {}
		   }
	   });
	   
	   // Channels exist only from API 26. Creating a channel whose ID already exists updates its
	   // name and description, so repeating this in every onCreate is harmless.
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
	   {
		   NotificationManager notificationManager = getSystemService(NotificationManager.class);
		   for (String channelID : notificationChannels.keySet())
		   {
			   NotificationChannelParams param = notificationChannels.get(channelID);
			   NotificationChannel channel = new NotificationChannel(channelID,  param.name, param.importance);
			   channel.setDescription(param.description);
			   notificationManager.createNotificationChannel(channel);
		   }
	   }

	   // Colors the status and navigation bars.
	   customizeSystemBar(this);

	   try
	   {
		   PackageManager pm = getPackageManager();
		   ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		   // A build marked with the app_is_play meta-data flag is treated as the store build,
		   // which also switches the FileProvider authority used for attachments. If the bundle
		   // has no meta-data, the exception is printed and the defaults stay.
		   appIsPlay = appInfo.metaData.getBoolean("app_is_play", false);
		   if (appIsPlay)
			   FILE_PROVIDER_AUTHORITY = "com.eldatia.play.files";
	   }
	   catch (Exception e)
	   {
		   e.printStackTrace();
	   }

	   GenericParser.initializeMaps(this);
	 }

	 /**
	  * Static so any Activity can share the bar styling: it draws system-bar backgrounds and sets
	  * both bars to colorPrimaryDark.
	  */
	 static public void customizeSystemBar(Activity ac)
	 {
	   Window window = ac.getWindow();
	   int color = ac.getResources().getColor(R.color.colorPrimaryDark);
	   window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	   window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	   window.setStatusBarColor(color);
	   window.setNavigationBarColor(color);
	 }

	 /**
	  * Releases the wake lock, stops network monitoring and closes the databases. Unbinding and
	  * stopping the service can throw if they never bound, and that is ignored.
	  */
	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 si.onDestroy();
		 NetworkState.stopMonitor();

		 // Close database
		 db.closeDatabases();

		// Stop navigation service
		try 
		{
			unbindService(serviceConn);
			stopService(serviceIntent);
		} 
		catch (Exception e) {}
		
		// Runs before handlers.clear, so these removals reach the cached handler;
		// removeAllCallbacks then drops anything still queued.
		killAllNotifications(this);
		removeAllCallbacks();
		synchronized (handlers) { handlers.clear(); }
	 }

	 /**
	  * The wake lock is held only while the activity is in the foreground: it is dropped here and
	  * taken again by setupScreenOrientation in onResume.
	  */
	 @Override
	 protected void onPause()
	 {
		super.onPause();
		// Releases the screen wake lock.
		si.onDestroy();
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	 {
		 // If the user returns from the Play Services dialog and the services are still missing,
		 // the activity finishes; every other request code goes to the router.
		 if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES)
		 {
			 if (!checkGooglePlayServices(false))
				 finish();
		 }
		 else
		 {
			 onActivityResultRouter.handleResult(requestCode, resultCode, intent);
		 }
	 }

	 /**
	  * Re-reads preferences, reapplies the screen policy and rebinds the flight-data manager to
	  * this activity. The most recently resumed activity therefore receives GPS callbacks and any
	  * notification call made without a context.
	  */
	 @Override
	 public void onResume()
	 {
		 super.onResume();

		 // Reload settings
		 recheckPrefs(this);
		 setupScreenOrientation();
		 
		 initDefaultThemedContexts();

		 // Bind main activity for GPS-related tasks
		 FlightDataManager.setActivity(this);

		 notificationContext = this;
	 }

	 public void logIn(String reason) { logIn(reason, false); }
	 /**
	  * With forceRelogin, the saved cookie is cleared and a toast shows before the login thread
	  * starts; the thread is named after the reason.
	  */
	 public void logIn(String reason, boolean forceRelogin)
	 {
		 if (forceRelogin)
		 {
			 logOut();
			 toast(reason + ", authenticating user ...");
		 }
		 backgroundTaskImmediate(new Thread(new WebLogin(this), reason));
	 }
	 /**
	  * Clears the saved login cookie from the default preferences and marks the user logged out;
	  * no server call is made.
	  */
	 public void logOut()
	 {
		 WebLogin.clearCookie(PreferenceManager.getDefaultSharedPreferences(this));
		 userLoggedIn = false;
	 }
	 
	// Routes activity results to registered handlers
	public ActivityResultRouter onActivityResultRouter = new ActivityResultRouter();

	 public String uuid = "";
	 protected Menu optionsMenu = null;

	 /**
	  * Layout ID of the container into which openFragment places fragments.
	  */
	 protected abstract int getFragmentViewID();
	 
	 /**
	  * Shows UTC time in the action bar; it is created in onCreateOptionsMenu.
	  */
	 private Timer zuluTimer = null;

	 public boolean wallpaper = false;

	 public boolean prereleaseAccess = false;
	 public BaseFetcher.HttpStreamInfo prereleaseInfo = null;

	 public boolean canDialPhone = false;
	 public boolean logPurchase = false;
	 public boolean loginAllowed = false;
	 public boolean userLoggedIn = false;
	 public boolean loggedInChecksDone = false;

	 public boolean alternateBulkMetarsTest = false;
	 public boolean weatherDecodingTests = false;

	 public static boolean purchaseOffered = false;

	 public static void focusAndShowKeyboard(final TextView tv) { focusAndShowKeyboard(null, tv); }
	 /**
	  * Defers focus and the implicit keyboard request to the view's message queue, so they run
	  * once the view is attached; any failure is ignored.
	  */
	 public static void focusAndShowKeyboard(final Context context, final TextView tv)
	 {
		if(tv != null)
		{
			final Context appContext = (context == null ? tv.getContext() : context);
			tv.post(new Runnable() {
				public void run()
				{
					try {
						tv.requestFocus();
						InputMethodManager im = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						im.showSoftInput(tv, InputMethodManager.SHOW_IMPLICIT);
					} catch (Exception e) {}
				}
			});
		}
	 }

	 /**
	  * Dispatches a down and an up touch at the view's (0,0) after 100 ms. Focus is requested
	  * immediately, before the touch arrives.
	  */
	 public static void focusAndShowKeyboard2(final TextView tv)
	 {
		if(tv != null)
		{
			tv.postDelayed(new Runnable() 
			{
				public void run()
				{
					// Emulate pointer click
		 			MotionEvent motionEvent  = MotionEvent.obtain(SystemClock.uptimeMillis(),
		 					SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
		 			tv.dispatchTouchEvent(motionEvent);
		 			motionEvent.recycle();
		 			motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),  
		 					SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
		 			tv.dispatchTouchEvent(motionEvent);
		 			motionEvent.recycle();
				}
			},100);
			tv.requestFocus();
		}
	 }

	 public void hideSoftKeyboard()
	 {
		 // Remove soft keyboard (if it is displayed)
		try {
			InputMethodManager im =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view, getCurrentFocus returns null and the exception is swallowed,
			// so nothing happens.
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		} catch (Exception e) {}
	 }

	 /**
	  * Builds a SearchView tied to this activity's searchable configuration and swaps the
	  * framework search-button icon for the app's own.
	  */
	 public SearchView getSearchView()
	 {
		 // Create new search view
		 SearchView searchView = new SearchView(this);
		 SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		 SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
		 try { searchView.setSearchableInfo(info); } 
		 catch (Exception e) { e.printStackTrace(); }
		 
		 // Retrieve the IDs of internal UI elements
		 int searchPlateID = getResources().getIdentifier("android:id/search_button", null, null);
		 
		 // Replace button icon with custom icon
		 ImageView iv = (ImageView)searchView.findViewById(searchPlateID);
		 iv.setImageResource(R.drawable.ic_menu_search);

		 return searchView;
	 }
	 
	 /**
	  * Adds a disabled Zulu-time item with ID 23 in group 11. Its action view is a TextView driven
	  * by a Timer in display mode 3, and showHideMenuTime toggles group 11.
	  */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
		optionsMenu = menu;

		// Define Zulu time menu item
		TextView timeView = new TextView(this);
		timeView.setTextColor(Color.WHITE);
		timeView.setPadding(0, S(1), S(10), 0);
		timeView.setTextSize(18);
		zuluTimer = new Timer(this, timeView, "zulu");
		zuluTimer.setDisplayMode(3);
		zuluTimer.setEnabled(false);
		MenuItem zuluItem = menu.add(11, 23, 0, "Zulu Time");
		zuluItem.setActionView(timeView);

		setShowAsAction(zuluItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		zuluItem.setEnabled(false);
		
	   	return true;
	 }
	 
	 /**
	  * After 200 ms, group 11 is hidden only when items 13 and 14 are both visible and the window
	  * is no wider than S(400) px; with density 2.0 that limit is 800 px.
	  */
	 public void showHideMenuTime()
	 {
		// Hide the time display when the menu is too narrow to fit it
		postDelayed(new Runnable(){
		  public void run()
		  {
			  if (optionsMenu != null)
			  {
				  int width = getWindow().getDecorView().getWidth();
				  MenuItem search = optionsMenu.findItem(13);
				  MenuItem refresh = optionsMenu.findItem(14);
				  optionsMenu.setGroupVisible(11, 
					  !search.isVisible() || !refresh.isVisible() || width > S(400));
			  }}
		}, 200);
	 }

	 public void setShowAsAction(MenuItem item, int showAsAction)
	 {
		 item.setShowAsAction(showAsAction);
	 }

	 /**
	  * A flight-plan position waiting to be attached to the next search intent; startActivity
	  * consumes it and resets it.
	  */
	 int flightPlanInsertIndex = -1;
	 public void setFlightPlan(String planString)
	 {
		 // Stored in the shared result intent, which is handed back to the caller as addToHistory
		 // does.
		 result.putExtra("flightplan", planString);
		 setResult(RESULT_OK, result);
	 }

	 /**
	  * Appends to any plates already stored in the result intent, so each call extends the list
	  * handed back to the caller.
	  */
	 public void addToHistory(Plate plate)
	 {
		 ArrayList<Plate> plates = result.getParcelableArrayListExtra("plates");
		 if (plates == null)
			 plates = new ArrayList<Plate>();
		 plates.add(plate);
		 result.putExtra("plates", plates);
		 setResult(RESULT_OK, result);
	 }

	 protected BaseFragment currentFragment = null;

	 /**
	  * The pending insert index is attached only to search intents or intents with action "1", and
	  * it is reset after every call either way. Launch failures, such as no matching activity,
	  * show as toasts instead of crashing.
	  */
	 @Override
	 public void startActivity(Intent intent)
	 {
		 String action = intent.getAction();
		 if(flightPlanInsertIndex != FP_INVALID_INDEX && 
				 (Intent.ACTION_SEARCH.equals(action) || Integer.toString(1).equals(action)))
		 {
			 intent.putExtra("plan_insert_index", flightPlanInsertIndex);
		 }
		 flightPlanInsertIndex = FP_INVALID_INDEX;
		 try {
			 super.startActivity(intent);
		 } catch (Exception e) {
			 toast(e.getMessage());
		 }
	 }
	 
	 /**
	  * Same guard for launches that expect a result.
	  */
	 @Override
	 public void startActivityForResult(Intent intent, int requestCode) {
		 try {
			super.startActivityForResult(intent, requestCode);
		 } catch (Exception e) {
			toast(e.getMessage());
		 }
	 }

	 public static boolean verifyDirExists(String dirname) { return verifyDirExists(new File(dirname)); }
	 /**
	  * True when the directory already exists or was created together with its parents; false for
	  * null or a failed mkdirs.
	  */
	 public static boolean verifyDirExists(File dir)
	 {
		 return (dir != null && (dir.exists() || dir.mkdirs()));
	 }

	 public static boolean verifyFileExists(String filename) { return verifyFileExists(new File(filename)); }
	 /**
	  * Creates an empty file only when none exists; errors such as a missing parent directory give
	  * false.
	  */
	 public static boolean verifyFileExists(File file)
	 {
		 try
		 {
			 return (file != null && (file.exists() || file.createNewFile()));
		 }
		 catch (Exception e)
		 {
			 return false;
		 }
	 }

	 /**
	  * Returns null when the directory cannot be created or listed; otherwise returns the matching
	  * files sorted oldest first by modification time. A null suffix matches every name.
	  */
	 public static File[] getFiles(File dir, final String suffix)
	 {
		 if (!verifyDirExists(dir))
			 return null;

		 File[] files = dir.listFiles(new FilenameFilter()
		 {
			 public boolean accept(File dir, String filename)
			 {
				 return ((suffix != null) ? filename.endsWith(suffix) : true);
			 }
		 });

		 if (files != null)
		 {
			 // Sort files by modification time, oldest first
			 class Pair implements Comparable<Pair>
			 {
				 public File file;
				 public long time;
				 public Pair(File file) { this.file = file; time = file.lastModified(); }
				 /**
				  * Times are read once per file, so the sort sees stable values; Long.signum keeps
				  * the result in int range where casting the long difference could overflow.
				  */
				 public int compareTo(Pair other) { return Long.signum(time - other.time); }
			 }

			 Pair[] list = new Pair[files.length];
			 for (int i = 0; i < files.length; ++i) list[i] = new Pair(files[i]);
			 Arrays.sort(list);
			 for (int i = 0; i < files.length; ++i) files[i] = list[i].file;
		 }

		 return files;
	 }

	 public static int deleteFiles(File dir, final String suffix)
	 {
		 return trimFilesByCount(dir, suffix, 0);
	 }

	 /**
	  * Deletes the oldest files until at most maxFiles remain: 10 matches with maxFiles 3 deletes
	  * the seven oldest. The count grows for each attempt, whether or not delete succeeds.
	  */
	 public static int trimFilesByCount(File dir, final String suffix, int maxFiles)
	 {
		 int deleted = 0;
		 File[] files = getFiles(dir, suffix);
		 if (files != null)
		 {
			 for (int i = 0; i < files.length - maxFiles; ++i)
			 {
				 files[i].delete();
				 ++deleted;
			 }
		 }

		 return deleted;
	 }

	 public static int trimFilesByAge(File dir, final String suffix, long oldBy)
	 {
		 return trimFilesByAge(dir, suffix, null, oldBy);
	 }

	 /**
	  * Deletes files older than an age in milliseconds, where a per-path entry in patrimony
	  * overrides oldBy. Example: with oldBy 86400000, a file last modified two days ago is
	  * deleted, but it stays if patrimony gives its path 604800000.
	  */
	 public static int trimFilesByAge(File dir, final String suffix, HashMap<String, Long> patrimony, long oldBy)
	 {
		 int trimmed = 0;
		 File[] files = getFiles(dir, suffix);
		 if (files != null)
		 {
			 long now = System.currentTimeMillis();
			 for (int i = 0; i < files.length; ++i)
			 {
				 // The override map is keyed by the file's full path.
				 long age = (patrimony != null && patrimony.containsKey(files[i].getPath()) ? patrimony.get(files[i].getPath()) : oldBy);
				 if (files[i].lastModified() + age < now)
				 {
					 files[i].delete();
					 ++trimmed;
				 }
			 }
		 }

		 return trimmed;
	 }

	 /**
	  * Renames matching files into toDir under their own names, counting each attempt. Nothing
	  * moves if toDir cannot be created.
	  */
	 public static int moveFiles(File fromDir, final String suffix, File toDir)
	 {
		 int moved = 0;
		 if (verifyDirExists(toDir))
		 {
			 File[] files = getFiles(fromDir, suffix);
			 if (files != null)
			 {
				 for (int i = 0; i < files.length; ++i)
				 {
					 File moveTo = new File(toDir, files[i].getName());
					 files[i].renameTo(moveTo);
					 ++moved;
				 }
			 }
		 }

		 return moved;
	 }

	 /**
	  * Copies the content and then the source's modification time, so age-based trimming treats
	  * the copy like the original. Out-of-space errors raise the out-of-space notification, other
	  * errors are printed, and any failure returns false.
	  */
	 public static boolean copyFile(File fromFile, File toFile)
	 {
		 boolean copied =  false;
		 FileInputStream is = null;
		 try
		 {
			 is = new FileInputStream(fromFile);
			 if (streamToFile(is, toFile))
			 {
				 toFile.setLastModified(fromFile.lastModified());
				 copied =  true;
			 }
		 }
		 catch (Exception e)
		 {
			 if (EldaTiaActivity.isOutOfSpace(e))
				 handleOutOfSpace(logTag);
			 else
				 e.printStackTrace();
		 }
		 finally
		 {
			 if (is != null)
				 try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		 }

		 return copied;
	 }

	 /**
	  * Writes through a 64 KB buffer until end of stream. It returns false only for null
	  * arguments; on a failure the partial file is deleted and the exception is rethrown. The
	  * input stream is left open for the caller.
	  */
	 public static boolean streamToFile(InputStream is, File file) throws Exception
	 {
		 boolean success = false;
		 if (is == null || file == null) return success;

		 FileOutputStream os = null;
		 try
		 {
			 os = new FileOutputStream(file);
			 int nRead = 0;
			 byte[] buffer = new byte[1024 * 64];
			 while ((nRead = is.read(buffer)) != -1)
				 os.write(buffer, 0, nRead);
			 os.flush();
			 success = true;
		 }
		 catch (Exception e)
		 {
			 if (file.exists()) file.delete();
			 throw e;
		 }
		 finally
		 {
			 if (os != null)
				 os.close();
		 }

		 return success;
	 }

	 /**
	  * meg starts at 1024 and grows by 1024 per step, so step i accepts sizes below 1024^(i+1) and
	  * divides by meg/1024. Example: 1536 bytes fail the byte step, pass the KB step and print as
	  * 1536 / 1024 = "1.5KB". Sizes of 1024 TB or more return null.
	  */
	 public static String getFormattedSize(File file)
	 {
		 String suffix;
		 long size = file.length();
		 long meg = 1024;
		 
		 String[] suffixes = { "B", "KB", "MB", "GB", "TB" };
		 for (int i = 0; i < suffixes.length; ++i)
		 {
			 if (size < meg)
			 {
				 suffix = suffixes[i];
				 return ((i == 0) ? String.valueOf(size) : String.format("%.1f", (double)size / (double)(meg / 1024))) + suffix;
			 }
			 meg *= 1024;
		 }

		 return null;
	 }

	 public static void handleOutOfMemory(String tag)
	 {
		// Handle an out of memory event
		Log.e("OutOfMemoryError", tag);
	 }
	 
	 /**
	  * The one-argument form names the code that called it via getCaller(2). Showing the
	  * notification needs notificationContext; before any onResume that is null, and only the log
	  * line is written.
	  */
	 public static void handleOutOfSpace(String tag) { handleOutOfSpace(tag, getCaller(2), null); }
	 public static void handleOutOfSpace(String tag, String caller, Exception e)
	 {
		 showNotification(notificationContext, NID_E_OUT_OF_SPACE, "There isn't enough storage left for EldaTia to work properly. Please free some space and restart the app.");
		 Log.w(tag, caller + ": " + (e != null ? e.getMessage() : "not enough space left for EldaTia to work properly"));
	 }
	 
	 /**
	  * Skips the transaction when the current fragment has the same signature, ignoring case, so
	  * reopening the same screen does not stack duplicates. Each new fragment goes on the back
	  * stack under its signature, and commitAllowingStateLoss lets this run after state has been
	  * saved. adjustFragmentUI runs in both cases.
	  */
	 protected boolean openFragment(BaseFragment fragment)
	 {
		 String fragTag;
		 if (fragment == null) return false;

		 if (currentFragment == null || !currentFragment.getSignature().equalsIgnoreCase(fragment.getSignature()))
		 {
			 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			 fragTag = fragment.getSignature();
			 ft.addToBackStack(fragTag);
			 ft.replace(getFragmentViewID(), fragment);
			 ft.commitAllowingStateLoss();
			 currentFragment = fragment;
		 }

		 adjustFragmentUI();

		 return true;
	 }
	 
	 /**
	  * Pops the top entry first. When nothing could be popped, currentFragment is cleared so
	  * openFragment cannot skip a fragment whose signature matches the old one.
	  */
	 protected boolean replaceTopFragment(BaseFragment fragment)
	 {
		 // Drop the top fragment before opening the new one
		 if (fragment != null && !removeFragments(false, false))
		 {
			 currentFragment = null;
		 }
		 return openFragment(fragment);
	 }

	 /**
	  * With all set, the loop pops first and checks all second, so it keeps popping until the
	  * stack is empty. currentFragment is re-read from the container even if popping threw. The
	  * result is whether the stack ended empty for all, otherwise whether one pop happened.
	  */
	 private boolean removeFragments(boolean all, boolean adjustUI)
	 {
		FragmentManager fm = getSupportFragmentManager();
		boolean success = false;
		try {
			while ((success = fm.popBackStackImmediate()) && all);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			currentFragment = (BaseFragment) fm.findFragmentById(getFragmentViewID());
			if(adjustUI) adjustFragmentUI();
		}

		return all ? fm.getBackStackEntryCount() == 0 : success;
	 }
	 protected boolean removeTopFragment () { return removeFragments(false, true); }
	 protected boolean removeAllFragments() { return removeFragments(true , true); }
	 protected void adjustFragmentUI() { }
	 
	 protected void showPlate(Plate plate)
	 {
		 openFragment(PlateFragment.newInstance(plate));
	 }
	 
	 protected void showAirportDetail(String icao, boolean select)
	 {
		 showAirportDetail(icao, select, 0);
	 }
	 /**
	  * defaultPage selects the page the merged detail screen opens on.
	  */
	 protected void showAirportDetail(String icao, boolean select, int defaultPage)
	 {
		 openFragment(MergedDetailFragment.newInstance(icao, select, defaultPage));
	 }
	 protected void showWeather(String icao)
	 {
		 showWeather(icao, false);
	 }
	 protected void showWeather(String icao, boolean select)
	 {
		 // Weather opens the merged detail screen on page 2.
		 openFragment(MergedDetailFragment.newInstance(icao, select, 2));
	 }
	 protected void showRunwayFinder(String icao)
	 {
		 openFragment(FinderFragment.newInstance(icao));
	 }
	 protected void showWeightAndBalance()
	 {
		 openFragment(WeightAndBalanceFragment.newInstance());
	 }
	 protected void showScratchPad()
	 {
		 openFragment(ScratchPadFragment.newInstance());
	 }
	 protected void showRunwayScout()
	 {
		 showRunwayScout(false, null);
	 }
	 protected void showRunwayScout(boolean onePane, FlightDataSource.FlightData fd)
	 {
		 openFragment(RunwayScoutFragment.newInstance(onePane, fd));
	 }
	 protected void showQuickWeather()
	 {
		 openFragment(QuickWeatherFragment.newInstance());
	 }
	 /**
	  * Hooks with no behavior in this class.
	  */
	 protected void showImageViewer(boolean landscape)
	 {
	 }

	 protected void setupWeatherSelectAirport(View airportView, String airport, int visibility)
	 {
	 }

	 // No pending flight plan insert position
	 public static final int FP_INVALID_INDEX = -1;
	 
	 /**
	  * Shared result intent that setFlightPlan and addToHistory hand back through setResult.
	  */
	 private Intent result = new Intent();
	 public void done(final String msg)
	 {
		 done(msg, 3000);
	 }
	 /**
	  * Shows msg as a toast, then finishes after timeout ms (3000 with the short form).
	  */
	 public void done(final String msg, final long timeout)
	 {
		 toast(msg);
		 done(timeout);
	 }
	 public void done(long timeout)
	 {
		 postDelayed(new Runnable() { public void run() { done(); }}, timeout);
	 }
	 /**
	  * Removes the app-running notification before finishing; exceptions are printed.
	  */
	 public void done()
	 {
		 try
		 {
			 hideAppRunningNotification(this);
			 finish();
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Created with this activity during field initialization.
	  */
	 public Database db = new Database(this);
	 public PathManager paths = null;
	 
	 public String getDBUrl() { return getDBUrl(prereleaseAccess); }
	 /**
	  * Chooses the geo or plain database folder from the subscription and the test or release
	  * file, then builds a full URL on the current server with the cookie-auth prefix.
	  */
	 public String getDBUrl(boolean prelease)
	 {
		 return getEldaTiaFullUrl((subscription.isGeo() ? "/ssgeo/" : "/ss/") + 
			 (prelease ? "test-airports.db.gz" : "airports.db.gz"));				 
	 }

	 /**
	  * True when the database passes the basic check but fails the prerelease timestamp check,
	  * meaning a newer prerelease is known.
	  */
	 public boolean isDatabaseEarly()				{ return isDatabaseValid(false) && !isDatabaseValid(true); }
     public boolean isDatabaseValid()				{ return isDatabaseValid(true); }
	 /**
	  * Valid means a database object that is not expired. With prerelease access and known stream
	  * info, the server timestamp must also be no later than the local file's modification time
	  * plus 60000 ms: a stamp 30 s newer still passes, one 2 minutes newer fails.
	  */
	 public boolean isDatabaseValid(boolean prelease)
	 {
		 boolean valid = (db != null && !db.expired());
		 if (valid && prelease && prereleaseAccess && prereleaseInfo != null)
			 valid = (prereleaseInfo.timeStamp <= paths.dbloc.lastModified() + 60000);
			 
		 return valid;
	 }

	 /**
	  * Usable whenever the main database handle is open, even if the data has expired.
	  */
	 public boolean isDatabaseUsable()              { return (db != null && db.getMainDatabase() != null); }

	 /**
	  * Debounce: repeated calls within 200 ms collapse into one updateNewWeatherHighlights call.
	  */
	 private Runnable newWeatherHighlightsUpdater = new Runnable() { public void run() { updateNewWeatherHighlights(); }};
	 public void postNewWeatherHighlights()
	 {
		 removeCallbacks(newWeatherHighlightsUpdater);
		 postDelayed(newWeatherHighlightsUpdater, 200);
	 }

	 /**
	  * Adds 0.5 and truncates: 2.5 gives (25 + 5) / 10 = 3.0, so 3, while 2.4 gives 2.9, so 2.
	  */
	 public static int round(double x) { return (int)((x * 10 + 5) / 10); }
	 
	 /**
	  * Empty until filled elsewhere; with no data isGeo is false, which selects the plain database
	  * folder.
	  */
	 public SubscriptionInfo subscription = new SubscriptionInfo();

	 // Purchase order information
	 public String newVersionUrl;
	 public String newBetaUrl;
	 public String defaultOrderUrl;
	 public Class<?> orderingActivity;
	  
	 private ScreenInfo si = new ScreenInfo();

	 /**
	  * Owns the wake lock taken by setupScreenOrientation; onDestroy releases it and clears the
	  * field, so the next setup starts fresh.
	  */
	 public static class ScreenInfo
	 {
		 private PowerManager.WakeLock pm = null;

		 public void onDestroy()
		 {
			 if (pm != null)
			 {
				 pm.release();
				 pm = null;
			 }
		 }
	 }

	 public void setupScreenOrientation() { setupScreenOrientation(this, si, -1, false); }
	 public void setupScreenOrientation(boolean force_dim) { setupScreenOrientation(this, si, -1, force_dim); }
	 public void setupScreenOrientation(int orientationMode) { setupScreenOrientation(this, si, orientationMode, false); }
	 public static void setupScreenOrientation(Activity baseActivity, ScreenInfo si) { setupScreenOrientation(baseActivity, si, -1, false); }
	 /**
	  * Applies the "keepscreen" policy, default "1": 2 holds a bright wake lock and 1 a dim one.
	  * Anything else, including text that fails to parse and stays 0, releases the lock unless
	  * force_dim asks for a dim one. A held lock is always released before a new one is taken.
	  * Orientation comes from orientationMode, or from the "orientation" preference when it is
	  * negative: 2 is landscape, 1 portrait, anything else follows the user's rotation.
	  */
	 public static void setupScreenOrientation(Activity baseActivity, ScreenInfo si, int orientationMode, boolean force_dim)
	 {
		 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);

		 PowerManager powerManager = (PowerManager)baseActivity.getSystemService(Activity.POWER_SERVICE);
		 String polValue = settings.getString("keepscreen", "1");
		 int policy = 0;
		 try
		 {
		    policy = Integer.parseInt(polValue);
		 } 
		 catch (Exception e) {}

		 if (policy == 2)
		 {
			 // Keep the screen on and bright
			 if (si.pm != null) si.pm.release();
			 si.pm = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "EldaTia - Bright Screen");
			 si.pm.acquire();
		 }
		 else if (policy != 1 && !force_dim)
		 {
			 // Let the screen turn off normally
			 if (si.pm != null) { si.pm.release(); si.pm = null; }
		 }
		 else
		 {
			 // Keep the screen on, dimmed
			 if (si.pm != null) si.pm.release();
			 si.pm = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "EldaTia - Dim Screen");
			 si.pm.acquire();
		 }

		 // Locked mode?
		 int orientationPolicy = orientationMode;
		 if (orientationPolicy < 0)
		 {
			 polValue = settings.getString("orientation", "0");
			 try
			 {
				 orientationPolicy = Integer.parseInt(polValue);
			 } catch (Exception e) { orientationPolicy = 0; }
		 }
		 if (orientationPolicy == 2) // Landscape
			 baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		 else if (orientationPolicy == 1) // Portrait
			 baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 else
			 baseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); // Follow the user's rotation setting
	 }

	 /**
	  * Returns 4-character idents unchanged and maps others through getAlternateIcao: "SFO" gives
	  * "KSFO", and a 2-letter ident gives null.
	  */
	 public static String getLongIcao(String icao)
	 {
		 return (icao == null || icao.length() != 4 ? getAlternateIcao(icao) : icao);
	 }
	 /**
	  * Returns 3-character idents unchanged; "KSFO" gives "SFO", and a 4-letter ident not starting
	  * with K gives null.
	  */
	 public static String getShortIcao(String icao)
	 {
		 return (icao == null || icao.length() != 3 ? getAlternateIcao(icao) : icao);
	 }
	 /**
	  * Trims and uppercases, then strips or adds the K prefix: " ksfo" gives "SFO", "sfo" gives
	  * "KSFO", and any other length gives null.
	  */
	 public static String getAlternateIcao(String ident)
	 {
		 String alt = null;
		 if (ident != null)
		 {
			 ident = ident.trim().toUpperCase();
			 if (ident.length() == 4 && ident.charAt(0) == 'K') alt = ident.substring(1);
			 else if (ident.length() == 3) alt = 'K' + ident;
		 }
		 return alt;
	 }
	 
	 /**
	  * Looks up the normalized ident and, when the database is usable, its K-prefix twin,
	  * preferring the exact match. Without a usable database it falls back to the cached web page
	  * for the ident as given.
	  */
	 public AirportBasics getAirportBasics(final String icao)
	 {
		 AirportBasics ab = null;
		 if (icao != null)
		 {
			 HashSet<String> icaos = new HashSet<String>();
			 String icao1 = icao.trim().toUpperCase();
			 icaos.add(icao1);
			 String icao2 = (isDatabaseUsable() ? getAlternateIcao(icao1) : null);
			 if (icao2 != null) icaos.add(icao2);
			 
			 HashMap<String, AirportBasics> bases = getAirportBasics(icaos, true);
			 if ((ab = bases.get(icao1)) == null && icao2 != null)
				 ab = bases.get(icao2);
		 }
		 
		 return ab;
	 }
	 public HashMap<String, AirportBasics> getAirportBasics(final Set<String> icaos) { return getAirportBasics(icaos, false); }
	 /**
	  * Returns an empty map for an empty set, or when the database is unusable and this is not a
	  * single-airport lookup. Up to 4000 idents use one IN query with single quotes doubled.
	  * Larger sets page through the whole table with limits "0,4000", "4000,4000" and so on,
	  * stopping at the first empty page or error and keeping only requested idents. Idents
	  * containing a hyphen are excluded either way.
	  */
	 private HashMap<String, AirportBasics> getAirportBasics(final Set<String> icaos, boolean icaosAreSingular)
	 {
		 HashMap<String, AirportBasics> bases = new HashMap<String, AirportBasics>();
		 
		 int nIcaos = icaos.size();
		 if (nIcaos > 0 && (isDatabaseUsable() || icaosAreSingular))
		 {
			 if (!isDatabaseUsable())
				 getAirportsDataFromAirNav(icaos, bases);
			 else if (nIcaos <= 4000)
			 {
				 // Capacity estimate of about six characters per quoted ident plus the fixed
				 // clause text.
				 StringBuilder where = new StringBuilder(nIcaos * 6 + 100);
				 for (String icao : icaos)
				 {
					 if (where.length() == 0) where.append("(icao in ("); else where.append(",");
					 where.append("'").append(icao.replace("'", "''")).append("'");
				 }
				 where.append(")) AND ").append("(ident NOT LIKE '%-%')");
				 
				 getAirportsDataFromDB(icaos, bases, where.toString(), null);
			 }
			 else
			 {
				 // Too many airports for an IN clause, so page through all airports
				 for (int index = 0; getAirportsDataFromDB(icaos, bases, "(ident NOT LIKE '%-%')", index + ",4000"); index += 4000);
			 }
		 }
		 
		 return bases;
	 }

	 /**
	  * For each ident, reads the airport page through the file cache and scrapes the coordinates,
	  * elevation, name and location, and runway dimensions. An entry is stored only when every
	  * pattern matched and the longest runway is positive; the return is false if any ident
	  * failed.
	  */
	 private boolean getAirportsDataFromAirNav(final Set<String> icaos, HashMap<String, AirportBasics> bases)
	 {
		 boolean success = true;
		 final String url_prefix = "http://www.airnav.com/airport/";
		 for (String icao : icaos)
		 {
 			 boolean fileValid = false;
 			 // 12 * 3600 * 1000 ms lets a cached page be reused for up to 12 hours.
 			 FileCache.CacheFileStream cfs = fileCache.getCacheBackedHttpUrlStream(url_prefix + icao, 12 * 3600 * 1000);
 			 if (fileValid = (cfs != null))
 		 	 {
				 // Locks on the cached file, so other code that locks the same file object waits
				 // while it is read.
				 synchronized (cfs.file)
				 {
					 try
					 {
						 String buf = fileCache.loadStringFromStream(cfs);
						 cfs.close();
						 AirportBasics ab = new AirportBasics();
						 ab.icao = icao;
						 
						 // &= on booleans evaluates both sides, so every later pattern still runs
						 // after a miss, but a single miss keeps fileValid false.
						 Pattern pattern = Pattern.compile("Lat/Long.+<BR> *(-?[0-9]+\\.[0-9]+) */ *(-?[0-9]+\\.[0-9]+)<BR>[^\\n\\r]*(\\n|\\r)");
						 Matcher matcher = pattern.matcher(buf);
						 if (fileValid &= matcher.find())
						 {
							 ab.lat = Double.parseDouble(matcher.group(1));
							 ab.lon = Double.parseDouble(matcher.group(2));
						 }
						 
						 pattern = Pattern.compile("Elevation.+<TD valign=top> *([0-9]+(\\.[0-9]+)?) *ft[^\\n\\r]*(\\n|\\r)");
						 matcher = pattern.matcher(buf);
						 if (fileValid &= matcher.find())
							 ab.alt = Double.parseDouble(matcher.group(1));
							 
						 // Retrieve name and location
						 pattern = Pattern.compile("<b>" + icao + "</b>[^\\n\\r]+(?:\\n|\\r)+[^\\n\\r]+<b>(.+)</b><br>(.+)</font>[^\\n\\r]*(\\n|\\r)");
						 matcher = pattern.matcher(buf);
						 if (fileValid &= matcher.find())
						 {
							 ab.facility = matcher.group(1);
							 ab.location = matcher.group(2);
						 }
						 
						 // Use longest runway length as priority
						 int longest = 0; 
						 pattern = Pattern.compile("Dimensions.+<TD colspan=3 valign=top> *([0-9]+)[^\\n\\r]*(\\n|\\r)");
						 matcher = pattern.matcher(buf);
						 // Keeps the largest leading number over all Dimensions rows: rows of 5000
						 // and 7200 give a priority of 7200.
						 while (matcher.find())
							 longest  = Math.max(longest, Integer.parseInt(matcher.group(1)));
						 ab.priority = longest;
						 
						 if (fileValid &= (ab.priority > 0))
							 bases.put(icao, ab);
					 }
					 catch (Exception e)
					 {
						 fileValid = false;
						 e.printStackTrace();
					 }
				 }
			 }
			 success &= (fileValid);
		 }
		 
		 return success;
	 }
	 
	 /**
	  * Queries the airports table ordered by icao, with the given selection and an optional
	  * "offset,count" limit, and keeps only requested idents, first row per ident. Returns true
	  * when at least one row came back and false on no rows or any error, which is what ends the
	  * paging loop.
	  */
	 private boolean getAirportsDataFromDB(final Set<String> icaos, HashMap<String, AirportBasics> bases,
		 final String selection, String limit)
	 {
		 boolean success = false;
		 Cursor cursor = null;
		 try
		 {
			 final String columns[] = { "icao", "lat", "lon", "runwaylen", "alt", "city", "state", "name" };
			 cursor = db.query("airports", columns, selection, null, null, null, "icao", limit);
			 
			 if (cursor.moveToFirst())
			 {
				 success = true;
				 int colIcao       = cursor.getColumnIndex("icao");
				 int colLat        = cursor.getColumnIndex("lat");
				 int colLon        = cursor.getColumnIndex("lon");
				 int colPriority   = cursor.getColumnIndex("runwaylen");
				 int colAlt        = cursor.getColumnIndex("alt");
				 int colFacility   = cursor.getColumnIndex("name");
				 int colCity       = cursor.getColumnIndex("city");
				 int colState      = cursor.getColumnIndex("state");

				 do
				 {
					 String icao = cursor.getString(colIcao);
					 if (icaos.contains(icao) && !bases.containsKey(icao))
					 {
						 AirportBasics ab = new AirportBasics();
						 ab.icao = icao;
						 ab.lat = cursor.getDouble(colLat);
						 ab.lon = cursor.getDouble(colLon);
						 ab.priority = cursor.getInt(colPriority);
						 ab.alt = cursor.getDouble(colAlt);
						 // Facility names are word-capitalized, and the location is formatted from
						 // city and the uppercased state.
						 ab.facility = Util.capitalizeWords(cursor.getString(colFacility));
						 ab.location = DetailFragment.parseCityState(cursor.getString(colCity), cursor.getString(colState).toUpperCase());
						
						 bases.put(icao, ab);
					 }
				 } while (cursor.moveToNext());
			 }
		 }
		 catch (Exception e) { success = false; }	
		 finally
		 {
			 Database.safeCloseCursor(cursor);
		 }
		 
		 return success;
	 }

	 public void toggleWeatherDecodingTests()
	 {
		 weatherDecodingTests = !weatherDecodingTests;
		 toast("Weather decoding tests and reporting is now " + (weatherDecodingTests ? "enabled." : "disabled."));
	 }

	/**
	 * Fills the TAF box inside showBaseView. When there is no TAF text or a lookup fails,
	 * textVisibility becomes GONE, so altView and the select-airport hook follow the actual
	 * outcome; the box is returned for further adjustment.
	 */
	public View showTaf(View showBaseView, Tafs.Taf taf, String noDataString, View altView,
			View selectAirportView, int textVisibility, int padding, float textSize, Integer textAndBorderColor,
			Integer alertingColor, Integer maxWidth) 
	{
		final LinearLayout tafBox = (LinearLayout) showBaseView.findViewById(R.id.taf_root);
		tafBox.setVisibility(textVisibility);
		if (textVisibility == View.VISIBLE) 
		{
			try
			{
				TextView tv = (TextView) showBaseView.findViewById(R.id.taf_raw);
				setAltAppearance(tv, textVisibility, textSize, textAndBorderColor);
				tv.setPadding(padding, padding, padding, padding);
				if (maxWidth != null) tv.setMaxWidth(maxWidth);
				
				if (taf != null && !taf.rawFormatted.equals("")) 
					tv.setText(taf.rawFormatted);
				else 
				{
					tv.setText(noDataString);
					// The box itself stays visible to show noDataString; only altView and the
					// select-airport view receive GONE.
					textVisibility = View.GONE;
				}
			} 
			catch (Exception e) 
			{
				tafBox.setVisibility(View.GONE);
				textVisibility = View.GONE;
			}
		}

		if (altView != null) 
			altView.setVisibility(textVisibility);
		setupWeatherSelectAirport(selectAirportView, taf != null ? taf.airport : null, textVisibility);
		
		return tafBox;
	}

	/**
	 * Same flow as showTaf, plus pressure and density altitude rows. A METAR flagged new gets
	 * alertingColor as the box background, and metar.setOld is then given the box.
	 */
	public View showMetar(View showBaseView, Metars.Metar metar, String noDataString, View altView,
			View selectAirportView, int textVisibility, int padding, float textSize, Integer textAndBorderColor,
			Integer alertingColor, Integer maxWidth) 
	{
		final LinearLayout metarBox = (LinearLayout) showBaseView.findViewById(R.id.metar_root);
		metarBox.setVisibility(textVisibility);
		if (textVisibility == View.VISIBLE) 
		{
			try
			{
				TextView tv = (TextView) showBaseView.findViewById(R.id.metar_raw);
				setAltAppearance(tv, textVisibility, textSize, textAndBorderColor);
				tv.setPadding(padding, padding, padding, padding);
				if (maxWidth != null) tv.setMaxWidth(maxWidth);

				LinearLayout llAlt = (LinearLayout) showBaseView.findViewById(R.id.calculated_alt);
				int alertColor = Color.TRANSPARENT;
				llAlt.setPadding(padding, 0, padding, padding);

				if (metar != null && !metar.raw.equals("")) 
				{
					tv.setText(metar.raw);

					llAlt.setVisibility(textVisibility);
					TextView label = (TextView) showBaseView.findViewById(R.id.pressure_alt_label);
					setAltAppearance(label, textVisibility, textSize, textAndBorderColor);
					tv = (TextView) showBaseView.findViewById(R.id.pressure_alt);
					setAltText(tv, metar.getPressureAlt());
					setAltAppearance(tv, textVisibility, textSize, textAndBorderColor);
					label = (TextView) showBaseView.findViewById(R.id.density_alt_label);
					setAltAppearance(label, textVisibility, textSize, textAndBorderColor);
					tv = (TextView) showBaseView.findViewById(R.id.density_alt);
					setAltText(tv, metar.getDensityAlt());
					setAltAppearance(tv, textVisibility, textSize, textAndBorderColor);
					if(metar.isNew() && alertingColor != null)
						alertColor = alertingColor;
				} 
				else 
				{
					tv.setText(noDataString);
					textVisibility = View.GONE;
					llAlt.setVisibility(textVisibility);
				}
				// The background stays transparent unless the alert case applied, and setOld is
				// called only in that case, so a null METAR never reaches it.
				metarBox.setBackgroundColor(alertColor);
				if(alertColor != Color.TRANSPARENT)
					metar.setOld(this, metarBox);
			}
			catch (Exception e)
			{
				metarBox.setVisibility(View.GONE);
				textVisibility = View.GONE;
			}
		}
		
		if (altView != null) 
			altView.setVisibility(textVisibility);

		setupWeatherSelectAirport(selectAirportView, metar != null ? metar.airport : null, textVisibility);

		return metarBox;
	}

	/**
	 * Rounds to the nearest foot, so 5432.6 shows "5433 ft"; null shows "--- ft".
	 */
	private void setAltText(TextView tv, Double value)
	{
		if (value != null)
			tv.setText(String.format("%d ft", Math.round(value)));
		else
			tv.setText("--- ft");
	}

	/**
	 * A null color keeps the current text color.
	 */
	private void setAltAppearance(TextView tv, int textVisibility, float textSize, Integer color)
	{
		tv.setTextSize(textSize);
		tv.setVisibility(textVisibility);
		if(color != null)
			tv.setTextColor(color);
	}

	/**
	 * Does nothing while wallpaper is set; otherwise resolves the theme's selectableItemBackground
	 * for touch feedback.
	 */
	public void setSelectableBackground(View view)
	{
		if(view != null && !wallpaper){
			TypedValue outValue = new TypedValue(); 
			getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			view.setBackgroundResource(outValue.resourceId);
		}
	}
	/**
	 * Walks the whole subtree when recurse is set.
	 */
	public void setTransparentBackground(View view, boolean recurse)
	{
		if (view != null)
		{
			view.setBackgroundColor(Color.TRANSPARENT);
			if(recurse && view instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)view;
				for(int i=0; i<vg.getChildCount(); i++)
					setTransparentBackground(vg.getChildAt(i), true);
			}
		}
	}
	public void setViewVisibility(View view, int visibility, boolean recurse)
	{
		if(view != null)
		{
			view.setVisibility(visibility);
			if(recurse && view instanceof ViewGroup)
			{
				ViewGroup vg = (ViewGroup)view;
				for(int i=0; i<vg.getChildCount(); i++)
					setViewVisibility(vg.getChildAt(i), visibility, true);
			}
		}
	}

	/**
	 * Any out-of-range ID returns null instead of throwing.
	 */
	public static ErrorDialog getNotificationDialog(int notificationID)
	{
		try { return Notifications[notificationID].dialog; }
		catch (Exception e) { return null; }
	}

	public static void clearNotificationDialog(int notificationID)
	{
		try { Notifications[notificationID].dialog = null; }
		catch (Exception e) {}
	}

	/**
	 * Auto-cancel entries are marked not visible, since the system removes those when tapped, and
	 * all others are marked visible. Out-of-range IDs are ignored.
	 */
	public static void clearNotificationVisibility(int notificationID)
	{
		try
		{
			NotificationDetail nd = Notifications[notificationID];
			nd.visible = !nd.autocancel;
		}
		catch (Exception e) {}
	}

	/**
	 * A LoginError cause redirects the report to the login slot. The summary is the cause's
	 * message (or the exception's) and the details its stack trace, and both are dropped silently
	 * when canUpdate refuses.
	 */
	public static void showNotification(Context context, int notificationID, Exception e, long delay)
	{
		// Login failures are reported through the login notification
		if (e != null && e.getCause() instanceof AuthFetcher.LoginError)
			notificationID = NID_C_LOGIN;
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].summary = getExceptionMessage(e);
			Notifications[notificationID].details = getCallStack(e);
			showNotification(context, notificationID, delay);
		}
	}

	public static void showNotification(Context context, int notificationID, String title, String summary, String details, long delay)
	{
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].title = title;
			Notifications[notificationID].summary = summary;
			Notifications[notificationID].details = details;
			showNotification(context, notificationID, delay);
		}
	}

	public static void showNotification(Context context, int notificationID, String summary, String details, long delay)
	{
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].summary = summary;
			Notifications[notificationID].details = details;
			showNotification(context, notificationID, delay);
		}
	}

	public static void showNotification(Context context, int notificationID, String summary, long delay)
	{
		showNotification(context, notificationID, summary, null, delay);
	}

	/**
	 * Debounced show: marks the slot pending and reposts one shared Runnable delay ms ahead, so
	 * repeated calls within the delay produce a single notification with the latest text. It needs
	 * a non-null context with a handler; the Runnable is created once per slot and cleared by
	 * killNotificationCore.
	 */
	public static void showNotification(final Context context, final int notificationID, long delay)
	{
		if (context != null && canUpdate(notificationID))
		{
			Notifications[notificationID].pending = true;
			if (Notifications[notificationID].rundelayed == null)
			{
				Notifications[notificationID].rundelayed = new Runnable()
				{
					public void run()
					{
						// A kill in between resets pending, so a cancelled show does nothing when
						// it fires.
						if (Notifications[notificationID].pending)
						{
							Notifications[notificationID].pending = false;
							showNotificationCore(context, notificationID);
						}
					}
				};
			}
			Handler h = getHandler(context);
			if (h != null)
			{
				h.removeCallbacks(Notifications[notificationID].rundelayed);
				h.postDelayed(Notifications[notificationID].rundelayed, delay);
			}
		}
	}

	public static void showNotification(Context context, int notificationID, Exception e)
	{
		// Login failures are reported through the login notification
		if (e != null && e.getCause() instanceof AuthFetcher.LoginError)
			notificationID = NID_C_LOGIN;
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].summary = getExceptionMessage(e);
			Notifications[notificationID].details = getCallStack(e);
			showNotification(context, notificationID);
		}
	}

	public static void showNotification(Context context, int notificationID, String title, String summary, String details, ErrorDialog dialog)
	{
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].title = title;
			Notifications[notificationID].summary = summary;
			Notifications[notificationID].details = details;
			Notifications[notificationID].dialog = dialog;
			showNotification(context, notificationID);
		}
	}

	public static void showNotification(Context context, int notificationID, String summary, String details)
	{
		if (canUpdate(notificationID))
		{
			Notifications[notificationID].summary = summary;
			Notifications[notificationID].details = details;
			showNotification(context, notificationID);
		}
	}

	public static void showNotification(Context context, int notificationID, String summary)
	{
		showNotification(context, notificationID, summary, null);
	}

	/**
	 * Walks parent links upward and is true if any ancestor is visible. Only NID_C_BAD_CHARTS has
	 * a parent, so it stays hidden while the flight-plan charts notification shows.
	 */
	private static boolean isParentVisible(int notificationID)
	{
		int parentID = Notifications[notificationID].parentID;
		return parentID != NID_NO_PARENT && (Notifications[parentID].visible || isParentVisible(parentID));
	}

	/**
	 * Example: the login slot has updateprev false, so once shown or pending it ignores new
	 * content until killed, while the METAR error slot is replaced by every new report.
	 */
	private static boolean canUpdate(int notificationID)
	{
		return Notifications[notificationID].updateprev || (!Notifications[notificationID].pending && !Notifications[notificationID].visible);
	}

	/**
	 * Immediate show, posted to the context's main-thread handler; nothing happens if no handler
	 * can be obtained.
	 */
	public static void showNotification(final Context context, final int notificationID)
	{
		Handler h = getHandler(context);
		if (h != null)
		{
			h.post(new Runnable()
			{
				public void run()
				{
					showNotificationCore(context, notificationID);
				}
			});
		}
	}

	/**
	 * Runs on the handler's thread. It returns early for a null context, a visible ancestor or a
	 * refused update. Otherwise it cancels the old copy, builds the notification from the channel
	 * parameters and the slot's one-shot text, marks it visible and schedules any auto-kill.
	 */
	private static void showNotificationCore(final Context context, final int notificationID)
	{
		if (context == null || isParentVisible(notificationID) || !canUpdate(notificationID))
			return;

		// Cancelling first also clears the queued Runnables and any dialog, and cancels child
		// notifications.
		killNotificationCore(context, notificationID, false);
		synchronized (Notifications)
		{
			NotificationDetail nd = Notifications[notificationID];
			NotificationChannelParams param = notificationChannels.get(nd.channelID);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, param.id)
				.setSmallIcon(param.iconSmall).setColor(param.color).setPriority(param.priority);
			try
			{
				// The large icon is decoded once per channel and cached; a decoding failure leaves
				// the notification without one.
				if (param.largeBitmap == null)
					param.largeBitmap = Util.decodeBitmapResource(context.getResources(), param.iconLarge);
				builder.setLargeIcon(param.largeBitmap);
			}
			catch (Exception e) {}

			String title = (nd.title != null ? nd.title : nd.deftitle);
			// With a summary, the title heads the notification; without one, the app name heads it
			// and the title becomes the text.
			if (nd.summary != null)
			{
				builder.setContentTitle(title);
				builder.setContentText(nd.summary);
			}
			else
			{
				builder.setContentTitle("EldaTia");
				builder.setContentText(title);
			}

			PendingIntent pi = null;
			try
			{
				// Tapping relaunches the context's own activity class with action "notification."
				// plus the slot's action and the slot's text as extras, and single-top with
				// clear-top reuses an existing instance. Every slot except app-running also sets
				// no-history.
				Intent intent = new Intent(context, context.getClass());
				intent.setAction("notification." + nd.action);
				intent.putExtra("notificationID", notificationID);
				intent.putExtra("notificationTitle", title);
				intent.putExtra("notificationSummary", nd.summary);
				intent.putExtra("notificationDetails", nd.details);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
					(notificationID != NID_A_APP_RUNNING ? Intent.FLAG_ACTIVITY_NO_HISTORY : 0));
				// Using the notification ID as the request code gives each slot its own
				// PendingIntent, and FLAG_CANCEL_CURRENT replaces the previous one so stale extras
				// are not delivered.
				pi = PendingIntent.getActivity(context, notificationID, intent,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				builder.setContentIntent(pi);
				builder.setUsesChronometer(true);
				builder.setAutoCancel(nd.autocancel);
				builder.setOngoing(nd.ongoing);
				builder.setTicker(title);
				NotificationManagerCompat.from(context).notify(notificationID, builder.build());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The text fields are consumed, so a later show without new text falls back to
			// deftitle and no summary.
			nd.visible = true;
			nd.title = null;
			nd.summary = null;
			nd.details = null;
			nd.intent = pi;

			// Schedule automatic removal
			if (nd.killtimeout > 0)
			{
				// For example, the error-dialog slot with killtimeout 300 is removed after 300000
				// ms; the kill passes true, so the slot's AutoKillAction runs if it has one.
				if (nd.killdelayed == null)
				{
					nd.killdelayed = new Runnable()
					{
						public void run()
						{
							killNotification(context, notificationID, true);
						}
					};
				}
				Handler h = getHandler(context);
				if (h != null)
					h.postDelayed(nd.killdelayed, nd.killtimeout * 1000);
			}
		}
	}

	public static void killNotification(Context context, int notificationID) { killNotification(context, notificationID, false); }
	/**
	 * Posts the kill to the context's handler; with killAction true, the slot's AutoKillAction
	 * also runs, provided the notification is still showing or pending.
	 */
	public static void killNotification(final Context context, final int notificationID, final boolean killAction)
	{
		Handler h = getHandler(context);
		if (h != null)
		{
			h.post(new Runnable()
			{
				public void run()
				{
					killNotificationCore(context, notificationID, killAction);
				}
			});
		}
	}

	private static void killNotificationCore(Context context, int notificationID, boolean killAction)
	{
		if (context == null)
			return;

		synchronized (Notifications)
		{
			NotificationDetail nd = Notifications[notificationID];
			// The only skipped case is an auto-kill for a slot with an action that is no longer
			// visible or pending, so the action does not fire for a notification already removed.
			if (nd.visible || nd.pending || !killAction || nd.killaction == null)
			{
				Handler h = getHandler(context);
				if (h != null)
				{
					h.removeCallbacks(nd.rundelayed);
					h.removeCallbacks(nd.killdelayed);
				}
				nd.rundelayed = null;
				nd.killdelayed = null;
				try
				{
					((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
				}
				catch (Exception e) {}
				nd.visible = false;
				nd.pending = false;
				if (nd.dialog != null)
				{
					nd.dialog.dismiss();
					nd.dialog = null;
				}
				if (killAction && nd.killaction != null)
				{
					try { nd.killaction.run(context); }
					catch (Exception e) {}
				}
				nd.intent = null;
			}
		}
		// Children are killed even when this slot itself was skipped.
		killNotificationChildren(context, notificationID, killAction);
	}

	/**
	 * Kills every slot whose parent is parentID, recursing through their own children.
	 */
	private static void killNotificationChildren(Context context, int parentID, boolean killAction)
	{
		for (int i = 0; i < Notifications.length; ++i)
		{
			if (i != parentID && Notifications[i].parentID == parentID)
				killNotificationCore(context, i, killAction);
		}
	}

	/**
	 * Cancels every slot directly on the calling thread, without running auto-kill actions.
	 */
	public static void killAllNotifications(Context context)
	{
		for (int i = 0; i < Notifications.length; ++i)
			killNotificationCore(context, i, false);
	}

	/**
	 * Shows the app-running slot after 2000 ms, but only if no ongoing notification is visible at
	 * the time of the call.
	 */
	public static void showAppRunningNotification(Context context)
	{
		// Only show when no other ongoing notification is visible
		boolean show = true;
		for (NotificationDetail nd : Notifications)
			show = show && !(nd.ongoing && nd.visible);
		if (show)
			showNotification(context, NID_A_APP_RUNNING, 2000);
	}

	public static void hideAppRunningNotification(Context context)
	{
		killNotification(context, NID_A_APP_RUNNING);
	}

	public void contactSupport(String subject, String body, boolean addInfo) { contactSupport(subject, body, null, addInfo); }
	/**
	 * Opens an email composer addressed to support with the given subject and body. An attachment
	 * is shared through FileProvider with read permission, and if sharing fails the error is
	 * appended to the body instead; addInfo appends the device and version block.
	 */
	public void contactSupport(String subject, String body, File attachment, boolean addInfo)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@efbsite.example" });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			String text = "";
			if (body != null)
				text = body + (body.length() != 0 ? "\n\n" : "");
			if (attachment != null)
			{
				try
				{
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, attachment));
					// setFlags replaces any flags already on the intent with the read grant.
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				catch (Exception e)
				{
					text += String.format("Failed to load %s: %s\n\n", attachment.getPath(), e);
				}
			}
			intent.putExtra(Intent.EXTRA_TEXT, addInfo ? text + getAdditionalInfo() : text);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			toast("Could not find an email application");
		}
		catch (Exception e)
		{
			toast("Unable to send the message");
		}
	}

	public boolean indicatorADSBactive(boolean ask)
	{
		// Default implementation for non fragments
		return false;
	}

	public boolean isFullActivity()
	{
		return false;
	}
	
	/**
	 * Sets the download links and the ordering screen; the order URL is built on the primary
	 * server without the cookie-auth prefix.
	 */
	public void updateStoreInfo()
	{
		newVersionUrl = "https://efbsite.example/download-page/";
		newBetaUrl = "https://efbsite.example/download-beta/";
		defaultOrderUrl = getEldaTiaFullUrl(getServerPrimary(this), "/services/index-stripe.cgi", false);
		orderingActivity = WebOrderingActivity.class;
	}
		
	/**
	 * The server getters load the list on first use; with a null context and no earlier load,
	 * dataServers stays null.
	 */
	public static String getServerPrimary(Context context)
	{
		initServerUrls(context);
		return dataServers[SERVER_PRIMARY];
	}
	public static String getServerAlternate(Context context)
	{
		initServerUrls(context);
		return dataServers[SERVER_ALTERNATE];
	}

	public static String getServerCurrent(Context context)
	{
		initServerUrls(context);
		return currentServer;
	}

	/**
	 * Compares the current server with the alternate entry, ignoring case.
	 */
	public static boolean isServerAlternate(Context context)
	{
		initServerUrls(context);
		return currentServer.equalsIgnoreCase(dataServers[SERVER_ALTERNATE]);
	}

	/** The last choice made through setAltServer; true selects the alternate server. */
	public static boolean useAltServer = false;

	/**
	 * Switches between the primary and alternate data servers and keeps the choice in the legacy
	 * "altserver" preference, which is read back on every preference check. Only a changed choice
	 * switches, so a server chosen through "dataserver" stays until then.
	 */
	public void setAltServer(boolean alt)
	{
		if (alt == useAltServer)
			return;
		useAltServer = alt;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("altserver", alt).apply();
		setDataServer(alt ? getServerAlternate(this) : getServerPrimary(this));
	}
	
	private static void initServerUrls(Context context) { initServerUrls(context, null); }
	/**
	 * Runs once per process: loads the server list from resources and seeds currentServer from
	 * "dataserver", defaulting to the primary. editablePrefs lets setDataServer pass in the
	 * preferences it is about to edit.
	 */
	private static void initServerUrls(Context context, SharedPreferences editablePrefs)
	{
		if(dataServers == null && context != null)
		{
			SharedPreferences prefs = (editablePrefs != null ? editablePrefs : 
				PreferenceManager.getDefaultSharedPreferences(context));

			String[] serverUrls;
			Resources res = context.getResources();
			dataServers = serverUrls = res.getStringArray(R.array.dataserver_vals);
			currentServer = prefs.getString("dataserver", serverUrls[SERVER_PRIMARY]);
		}
	}
	
	public void setDataServer(Context context, SharedPreferences prefs)
			{ setDataServer(context, prefs, prefs.getString("dataserver", "")); }
	public void setDataServer(String newServer) { setDataServer(this, null, newServer); }
	/**
	 * An empty server means none is stored yet: it picks the alternate if the legacy "altserver"
	 * flag is set, else the primary, stores that as "dataserver", drops the flag and still
	 * verifies it. A non-empty server is verified only when it differs from currentServer,
	 * ignoring case; otherwise the store info is refreshed directly.
	 */
	private void setDataServer(Context context, SharedPreferences prefs2, String newServer)
	{
		final SharedPreferences prefs = (prefs2 != null ? prefs2 : 
			PreferenceManager.getDefaultSharedPreferences(context));
		final SharedPreferences.Editor editor = prefs.edit();
		initServerUrls(context, prefs);
		
		boolean changed = true;
		if ((newServer = newServer.trim()).isEmpty()) 
		{
			// No server set yet, so pick primary or legacy alternate
			newServer = (prefs.getBoolean("altserver", false) ? getServerAlternate(context) :
				getServerPrimary(context));
			editor.remove("altserver");
			editor.putString("dataserver", newServer);
			editor.apply();
		}
		else
		{
			changed = !newServer.equalsIgnoreCase(currentServer);
		}

		if(changed)
		{
			// Verification runs off the main thread. If the version file downloads and the server
			// differs from the current one, it is saved, becomes current and the subscription is
			// reset. Without internet or on any failure, a toast reports it and the current server
			// stays; the store info is refreshed in every case.
			final String finalServer = newServer;
			// Try to validate server address
			backgroundTaskImmediate(new Thread("Verify Data Server Thread")
			{	public void run()
				{
					if(NetworkState.internet())
					{
						try
						{
							Fetcher f = new Fetcher(getEldaTiaFullUrl(finalServer, "/eldatia.ver", false), false);
							String ver = f.httpDownloadToString();
							if(ver != null)
							{
								if(!finalServer.equalsIgnoreCase(currentServer))
								{
									toast("New data server: " + finalServer);
									// The assignment inside putString changes currentServer and
									// the stored value together.
									editor.putString("dataserver", currentServer = finalServer).apply();
									resetSubscription();
								}
								updateStoreInfo();
								return;
							}
						}
						catch (Exception e) {}
					}
					toast("Could not validate data server: " + finalServer);
					updateStoreInfo();
				}}
			);
		}
		else
			updateStoreInfo();
	}
	
	/**
	 * Removes the longest prefix that ends in the host name fixed in the pattern, leaving only the
	 * path; a null URL passes through unchanged.
	 */
	public static String getEldaTiaPartialUrl(String url)
	{
		if (url != null)
			url = url.replaceFirst("^.*efbdata\\.example", "");
		
		return url;
	}

	public static String getEldaTiaFullUrl(String url) { return getEldaTiaFullUrl(currentServer, url, true); }
	public static String getEldaTiaFullUrl(String url, boolean cookieAuth) { return getEldaTiaFullUrl(currentServer, url, cookieAuth); }
	public static String getEldaTiaFullUrl(String server, String url, boolean cookieAuth)
	{
		final String COOKIE_AUTH_PREFIX = "/authcookie";
		if (url != null)
		{
			url = url.trim();
			if (url.equals("/")) 		url = "";
			else if (!(url.isEmpty() || url.startsWith("/")))
										url = "/" + url;
			url = "https://" + server + (cookieAuth ? COOKIE_AUTH_PREFIX : "") + url;
		}

		return url;
	}
	
	 /**
	  * Reads a boolean and writes it back on a pool thread, so a default that was used once
	  * becomes the stored value from then on.
	  */
	 public boolean getBooleanAndPersist(SharedPreferences settings, final String key, boolean defaultValue)
	 {
		 final SharedPreferences prefs = settings;
		 final boolean ret = prefs.getBoolean(key, defaultValue);
		 backgroundTaskShort(new Thread("Save Boolean Preference") { public void run () { prefs.edit().putBoolean(key, ret).apply(); }});
		 return ret;
	 }
	 
	/**
	 * Multi-line block of kernel, Android release, API level, device, current server and app
	 * version, used in crash reports and support mail.
	 */
	public String getAdditionalInfo()
	{
		String info = "[Additional Info]\n";
		info += "Kernel = " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL+")\n";
		info += "Android = " + android.os.Build.VERSION.RELEASE + "\n";
		info += "API = " + android.os.Build.VERSION.SDK_INT + "\n";
		info += "Model = " + android.os.Build.MODEL+" ("+ android.os.Build.PRODUCT + ")\n";
		info += "Brand = " + android.os.Build.BRAND + "\n";
		info += "Server = " + getServerCurrent(this) + "\n";
		info += "EldaTia = " + getAppVersion() + "\n\n";
		return info;
	}
	
	public String getAppVersion()
	{
		// Loads the version name and code before they are read.
		StartupChecks.VersionCheck.initVersionInfo(this);
		return ((isAppGoogle() ? "Play " : "Web ") + StartupChecks.VersionCheck.VERSION_NAME + " (" + StartupChecks.VersionCheck.VERSION_CODE + ")");
	}
	
	public static String getExceptionMessage(Exception e)
	{
		// Prefers the cause's message; a null exception gives null.
		Throwable throwable = (e != null && e.getCause() != null ? e.getCause() : e);
		return (throwable != null ? throwable.getMessage() : null);
	}
	
	public static String getMethodName(int nCallersAbove)
	{
		// Skips three frames at the top of the trace, and nCallersAbove counts further up from
		// there; a value past the end of the trace throws.
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		return ste[nCallersAbove + 3].getMethodName();
	}

	public static String getCallStack() { return getCallStack(null); }
	/**
	 * One indented line per frame, taken from the exception if given, otherwise from the current
	 * thread.
	 */
	public static String getCallStack(Exception e)
	{
		StringBuilder callStack = new StringBuilder();
		final StackTraceElement[] ste = (e == null ? Thread.currentThread().getStackTrace() : e.getStackTrace());

		for (StackTraceElement element : ste)
		{
			callStack.append("    ");
			callStack.append(element.toString());
			callStack.append("\n");
		}

		return callStack.toString();
	}
	
	public static String getCaller_2() { return getCaller(2); }
	public static String getCaller(int levelsUp)
	{
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		int idx;
		// get to the first calling stack trace
		for (idx = 0; idx < ste.length; ++idx)
		{
			// The search starts at the top of the trace, so it stops at getCaller's own frame,
			// ahead of any getCaller_2 frame below it.
			if (ste[idx].toString().contains("getCaller"))
				break;
		}
		// Offsets count from getCaller's own frame: 1 is its caller and 2 is the caller's caller.
		// handleOutOfSpace(tag) uses 2 to name whoever called it. A stack too short for the offset
		// gives "EldaTia".
		return ((idx < ste.length - levelsUp) ? ste[idx + levelsUp].toString() : "EldaTia");
	}

	// UI thread handlers
	private static HashMap<Context, Handler> handlers = new HashMap<Context, Handler>();
	
	protected void setHandler(Handler handler)    { BaseActivity.setHandler(this, handler); }
	/**
	 * Registers a handler for a context, replacing any cached one; null contexts are ignored.
	 */
	protected static void setHandler(Context context, Handler handler)
	{
		if(context != null)
		{
			synchronized (handlers) { handlers.put(context, handler); }
		}
	}
    public  Handler getHandler() { return BaseActivity.getHandler(this); }
    /**
     * Returns the handler registered for the context, or creates one on its main looper and caches
     * it. Entries hold their contexts strongly until an onDestroy clears the whole map; a null
     * context gets no new handler.
     */
    public static Handler getHandler(Context context)
    {
		synchronized (handlers)
		{
			Handler handler = handlers.get(context);
			
			// Create and remember a main-thread handler for this context
			if(context != null && handler == null)
			{
				try
				{
					handler = new Handler(context.getMainLooper());
				}
				catch (Exception e)
				{
					return handler;
				}

				try
				{
					handlers.put(context, handler);
				}
				catch (Exception e) {}			
			}

			return handler;
		}
    }
    
    /**
     * The instance posting helpers go through this activity's handler and report false when there
     * is none.
     */
    public boolean post(Runnable r)
    {
    	Handler h = getHandler();
    	return (h != null ? h.post(r) : false);
    }
    public boolean postDelayed(Runnable r, long of)
    {
    	Handler h = getHandler();
    	return (h != null ? h.postDelayed(r, of) : false);
    }
    public boolean postAtTime(Runnable r, long at)
    {
    	Handler h = getHandler();
    	return (h != null ? h.postAtTime(r, at) : false);
    }
    public void removeCallbacks(Runnable r)
    {
    	Handler h = getHandler();
    	if(h != null) h.removeCallbacks(r);
    }
    public void removeAllCallbacks()
    {
    	Handler h = getHandler();
    	// Drops all queued work on this activity's handler, including notification Runnables that
    	// were posted for this context.
    	if(h != null) h.removeCallbacksAndMessages(null);
    }

    public void toast(String msg)                        { toast(this, msg, 0); }
    public void toast(String msg, long delay)            { toast(this, msg, delay); }
    public static void toast(final Context con, final String msg){ toast(con, msg, 0); }
    /**
     * Ignores null or empty messages. The Runnable holds the context only weakly and shows a long
     * toast only if the context is still a live Activity when it runs, so toasts for non-activity
     * contexts or finished activities are dropped.
     */
    public static void toast(final Context con, final String msg, long delay)
    {
    	final Handler h = getHandler(con);
    	final WeakReference<Context> weakContext = new WeakReference<Context>(con);
    	if(h != null && msg != null && !msg.isEmpty())
    	{
    		h.postDelayed(new Runnable() {
				public void run() 
				{
					try
					{
						// Ensure weak context is not null
						 Context iwc = (Context)weakContext.get();
						 if(iwc != null && iwc instanceof Activity)
						 {
							 Activity ia = (Activity)iwc;
							 // Ensure owning activity is alive
							 if (!ia.isDestroyed() && !ia.isFinishing())
								 Toast.makeText(ia, msg, Toast.LENGTH_LONG).show();
						 }
					}
					catch (Exception e)
					{
						Log.w("ToastError", msg);
						e.printStackTrace();
					}
				}}, delay);
    	}
    }
	
	/**
	 * Empty hooks for GPS, ADS-B, weather, traffic and subscription events; this class does
	 * nothing with them.
	 */
	public void gpsSourcesChanged()
	{
	}
	
	public void indicateGPSreceiving(DataStats ds) {}

	public void indicateADSBreceiving(DataStats ds) {}

	public void indicateWXreceiving(boolean active) {}

	public void reportTraffic(GDL90.OtherTrafficReport otr) {}
	
	public void resetSubscription() {}

	enum ScreenState{ SINGLE, MAP, SPLIT, RIGHT, UNKNOWN };

	public void updateNewWeatherHighlights() {}

	public GoogleApiAvailability googleApi = null;
	private ServiceConnection serviceConn = null;
	private Intent serviceIntent = null;
	private static boolean appIsPlay = false;
	/**
	 * Authority for the FileProvider URIs in contactSupport; onCreate switches it for store
	 * builds.
	 */
	public static String FILE_PROVIDER_AUTHORITY = "com.eldatia.web.files";

	/**
	 * This class provides no sources; with getGPSLocation returning null, runwayFinder uses the
	 * tagged runway as it is.
	 */
	public AHRS getAHRSSource() 
	{
		return null;
	}
	
	public Weather getWeatherSource()
	{
		return null;
	}
	
	public Location getGPSLocation()
	{
		return null;
	}

	public void highlightRunway(ImageViewer.Runway runway)
	{
	}

	/**
	 * Click handler for views tagged with a runway and its two directional ends. With a GPS fix
	 * and both ends present, it computes for each end the turn between the bearing to that end and
	 * its magnetic heading, and picks the smaller turn, rwMag1 on ties. It then opens the runway
	 * finder, highlights that runway and dismisses any tagged dialog.
	 */
	public final View.OnClickListener runwayFinder = new View.OnClickListener() 
	{			
		public void onClick(View selected)
		{
			ImageViewer.Runway rw = (ImageViewer.Runway)selected.getTag(R.id.TAG_RUNWAY); 
			ImageViewer.Runway rwMag1 = (ImageViewer.Runway)selected.getTag(R.id.TAG_RUNWAY_DIR1); 
			ImageViewer.Runway rwMag2 = (ImageViewer.Runway)selected.getTag(R.id.TAG_RUNWAY_DIR2);
			if (rw != null)
			{
				// Pick the runway direction needing the smallest turn from the current position
				Location lastLocation = getGPSLocation();
				if(lastLocation != null && rwMag1 != null && rwMag2 != null)
				{
					GeoPoint cp = new GeoPoint(lastLocation);
					GeoPoint gp1 = new GeoPoint(rwMag1.lat, rwMag1.lon);
					GeoPoint gp2 = new GeoPoint(rwMag2.lat, rwMag2.lon);
					int br1 = cp.bearingToMag(gp1);
					int br2 = cp.bearingToMag(gp2);
					int td1 = Math.abs(FlightPlan.turnDegree(br1, rwMag1.mag));
					int td2 = Math.abs(FlightPlan.turnDegree(br2, rwMag2.mag));
					// Example: turns of 30° toward end 1 and 150° toward end 2 select end 1.
					rw = (td2 < td1 ? rwMag2 : rwMag1);
				}
				BaseActivity.this.showRunwayFinder(rw.ident);
				highlightRunway(rw);
			}
			
			Dialog dlg = (Dialog)selected.getTag(R.id.TAG_DIALOG);
			if (dlg != null)
				dlg.dismiss();
		}
	};
	/**
	 * Highlights the tagged runway without opening the finder, then dismisses any tagged dialog.
	 */
	public final View.OnClickListener runwayHighlighter = new View.OnClickListener() 
	{			
		public void onClick(View selected)
		{
			ImageViewer.Runway rw = (ImageViewer.Runway)selected.getTag(R.id.TAG_RUNWAY); 
			if (rw != null)
				highlightRunway(rw);
			
			Dialog dlg = (Dialog)selected.getTag(R.id.TAG_DIALOG);
			if (dlg != null)
				dlg.dismiss();
		}
	};
}
