package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import com.eldatia.core.weather.Winds;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FlightPlan {
	private BaseActivity app = null;
	private ImageViewer iv = null;
	private WeatherUpdaterBulk bulkWeatherUpdate;
	
	/**
	 * Per-fix procedure data. Routes are keyed by route id.
	 */
	private static class Procedures {
		boolean checked = false;
		TreeMap<Integer, RouteInfo> routes = new TreeMap<Integer, RouteInfo>();
		TreeMap<RouteType, Integer> types = new TreeMap<RouteType, Integer>();
	}
	
	enum RouteType {
		ARRIVAL,
		DEPARTURE,
		TRANSITION,
		AIRWAY,
		ROUTE,
		MISC,
		UNKNOWN
	}
	
	/**
	 * A plan entry. The type is one of the int constants below, and row holds its index in fixes
	 * once read through get().
	 */
	public static class Fix {

		public static final int FIX = 0;
		public static final int AIRPORT = 1;
		public static final int DIRECT = 2;
		public static final int AIRWAY = 3;
		public static final int AIRWAYFIX = 4;
		public static final int SAR = 5;
		public static final int SARFIX = 6;
		public static final int COORDS = 7;
		public static final int USERWAYPOINT = 8;
		boolean highlight = false;
		int segment = R.drawable.segmentnone;
		String sardef = null;
		Procedures procedures = new Procedures();
		String name;
		double lat;
		double lon;
		private Location loc;
		int row;
		int type;
		public boolean isLabel() {
			return type == AIRWAY || type == SAR;
		}
		public boolean isSubFix() {
			return type == AIRWAYFIX || type == SARFIX;
		}
		public boolean isAirwayFix() {
			return type == AIRWAYFIX;
		}
		public boolean isSARFix() {
			return type == SARFIX;
		}
		public Fix(String name, double lat, double lon, int type) {
			this.name = name;
			this.lat = lat;
			this.lon  = lon;
			this.type = type;
		}
		public boolean isActive(boolean includeDirect) {
			// A DIRECT fix also counts as active when the next plan fix is a solo segment. This
			// relies on row being current, which only holds after a fixes.get() call on this fix.
			return this.segment != R.drawable.segmentnone || (includeDirect && type == Fix.DIRECT && fixes.size()-1 > row && fixes.get(row+1).segment == R.drawable.segmentsolo);
		}
		public boolean isActiveEnd() {
			return this.segment == R.drawable.segmentend || this.segment == R.drawable.segmentsolo;
		}
		/**
		 * One Location object is reused across calls, so callers share it. Latitude and longitude
		 * are copied in on every call, so later edits to lat and lon still show up.
		 */
		public Location getLocation() {
			if (loc == null)
				loc = new Location(name);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			return loc;
		}
	}
	
	public static class FixType {
		int value;
		String name;
		int icon;
		private FixType(int value, String name, int icon) {
			this.value = value;
			this.name = name;
			this.icon = icon;
		}
	};
	
	private class RedrawPlan implements Runnable {
		private boolean updateOnly;
		RedrawPlan(boolean updateOnly) {
			this.updateOnly = updateOnly;
		}
		@Override
		public void run() {
			drawPlan(updateOnly);
		}
	}
	
	static Fixes fixes = new Fixes();
	// List of plan fixes whose modifying calls are guarded by its own lock; get() records the row in the fix
	static class Fixes extends ArrayList<Fix> implements Lock {
		/**
		 * The lock is reentrant, so a thread holding fixes.lock() can still call add() and
		 * clear(), as the plan setter thread does.
		 */
		private Lock lock = new ReentrantLock();
		public Fixes(int capacity) {
			super(capacity);
		}
		public Fixes() {
			super();
		}
		public Fixes(Collection<? extends Fix> c) {
			super(c);
		};
		@Override
		public boolean add(Fix object) {
			lock.lock();
			try {
				return super.add(object);
			} finally {
				lock.unlock();
			}
		}
		@Override
		public void add(int location, Fix object) {
			lock.lock();
			try {
				super.add(location, object);
			} finally {
				lock.unlock();
			}
		}
		@Override
		public boolean addAll(Collection<? extends Fix> collection) {
			lock.lock();
			try {
				return super.addAll(collection);
			} finally {
				lock.unlock();
			}
		}
		@Override
		public boolean addAll(int location, Collection<? extends Fix> collection) {
			lock.lock();
			try {
				return super.addAll(location, collection);
			} finally {
				lock.unlock();
			}
		} 
		@Override
		public Fix get(int index) {
			// The row is not updated by the other list methods. An insert or removal leaves the
			// rows of later fixes stale until each one is read through get() again. This read does
			// not take the lock.
			Fix fix = super.get(index);
			if (fix != null)
				fix.row = index;
			return fix;
		}
		@Override
		public void clear() {
			lock.lock();
			try {
				super.clear();
			} finally {
				lock.unlock();
			}
		}
		@Override
		public void lock() {
			lock.lock();
		}
		@Override
		public void lockInterruptibly() throws InterruptedException {
			lock.lockInterruptibly();
		}
		@Override
		public boolean tryLock() {
			return lock.tryLock();
		}
		@Override
		public boolean tryLock(long time, TimeUnit unit)
				throws InterruptedException {
			return lock.tryLock(time, unit);
		}
		@Override
		public void unlock() {
			lock.unlock();
		}
		@Override
		public Condition newCondition() {
			return lock.newCondition();
		}
	};

	private static class XtkInfo {
		double xtk;
		boolean rev;
		XtkInfo(double xtk_, boolean rev_) {
			xtk = xtk_;
			rev = rev_;
		}
	}
	// Converts nautical miles to radians of arc
	public static double distNM2R(double dist) {
		// One nautical mile is one arcminute, which is pi/10800 radians. For example, 60 NM gives
		// about 0.01745 rad, which is one degree.
		return dist*0.0002908882086657216;
	}
	// Converts radians of arc to nautical miles
	public static double distR2NM(double dist) {
		return dist/0.0002908882086657216;
	}
	
	// Splits plan input into space separated tokens for autocompletion
	private class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int start = cursor;
			while (start > 0 && text.charAt(start - 1) != ' ')
				start--;
			while (start < cursor && text.charAt(start) == ' ')
				start++;
			return start;
		}
		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int length = text.length();
			for (int i = cursor; i < length; i++) {
				if (text.charAt(i) == ' ')
					return i;
			}
			return length;
		}
		@Override
		public CharSequence terminateToken(CharSequence text) {
			int end = text.length();
			while (end > 0 && text.charAt(end - 1) == ' ')
				end--;
			if (end > 0 && text.charAt(end - 1) == ' ')
				return text;
			if (text instanceof Spanned) {
				SpannableString terminated = new SpannableString(text + " ");
				TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, terminated, 0);
				return terminated;
			}
			return text + " ";
		}
	}
	
	/**
	 * Re-parses the whole input on every edit, passing along the last character when it ends a
	 * token.
	 */
	private class FixInputTextWatcher implements TextWatcher {
		EditText et;
		AlertDialog dialog;
		public FixInputTextWatcher(EditText et, AlertDialog dialog) {
			this.et = et;
			this.dialog = dialog;
		}
		@Override
		public void afterTextChanged(Editable s) {
			int length = s.length();
			// a trailing ';' or ' ' is passed on as the terminating character
			Character terminator = length > 0 && "; ".indexOf(s.charAt(length - 1)) >= 0
					? Character.valueOf(s.charAt(length - 1)) : null;
			// The positive button offers to go to the error whenever the current text does not
			// parse.
			boolean ok = doOK(et, true, terminator);
			Button button = null;
			if (dialog != null)
				button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null)
				button.setText(ok ? "Set Plan" : "Go to Error");
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	/**
	 * Replaces the whole plan from a string on a background thread once the databases are ready.
	 * Setting exit stops the wait.
	 */
	private class PlanSetterThread extends Thread {
		private String plan;
		public volatile boolean exit = false;
		private boolean zoom;
		private Runnable onComplete;
		public PlanSetterThread(String threadName, String plan, boolean zoom, Runnable onComplete) {
			super(threadName);
			this.plan = plan;
			this.zoom = zoom;
			this.onComplete = onComplete;
		}
		@Override
		public void run() {
			// An interrupt is swallowed here. Only the exit flag or ready databases and user
			// waypoints end this one-second poll.
			while (!exit && (!areDatabasesOpen() || !UserWayPoints.points.initialized)) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			// This check is repeated because the loop above also ends when exit is set.
			if (!exit && areDatabasesOpen() && UserWayPoints.points.initialized) {
				// The lock is held from clearing through parsing, so no other writer sees a
				// half-built plan.
				fixes.lock();
				try {
					// Bulk weather updates stop before the fixes are cleared.
					if (bulkWeatherUpdate != null)
						bulkWeatherUpdate.stopWeatherUpdate();
					resetRequiredTerritories();
					fixes.clear();
					final Spannable result = appendPlan(plan == null ? "" : plan);
					if (!isParseOK(result)) {
						// On a parse error, whatever was parsed is still drawn. The correction
						// dialog is posted to the UI thread. onComplete runs only on success.
						asyncDrawPlan(false);
						app.post(new Runnable() {
							public void run() {
								correctPlan(result, zoom);
							}
						});
					} else {
						if (zoom)
							zoomFlightPlanDelayed();
						if (onComplete != null)
							app.post(onComplete);
					}
				} finally {
					fixes.unlock();
				}
			}
		}
	}
	
	private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
		String contents;
		boolean deleted;
		private String name;
		String updatetime;
		public void setName(String name) {
			this.name = name;
		}
		// Falls back to the plan contents when no name is set
		public String getName() {
			return name != null && !name.equals("") ? name : contents;
		}
		@Override
		public String toString() {
			return getName();
		}
		@Override
		public int compareTo(SavedFlightPlan other) {
			// Plans are ordered by display name, so two plans with the same name compare as equal.
			return getName().compareTo(other.getName());
		}
	}
	
	private static class CookieWatcher implements AuthFetcher.OnCookieChanged {

		PathManager paths;
		public CookieWatcher(PathManager paths) {
			this.paths = paths;
		}
		public void onCookieChanged() {
			init(paths);
		}
	}
	
	private abstract class PlanSelectorListener implements Runnable {
		public int index;
		public SavedFlightPlan[] plans;
	}
	
	private class RouteInfo {
		String nameFormatted;
		boolean special;
		RouteType type;
		int id;
		String nameFull;
		String fixStart;
		String fixEnd;
		String nameShort;
		RouteInfo(int id, String name, String fixStart, String fixEnd) {
			this.id = id;
			nameFull = name.trim().toUpperCase();
			this.fixStart = fixStart;
			this.fixEnd = fixEnd;
			// The type must be set before formatting, because formatAirwayName depends on type and
			// special.
			initRouteType();
			formatAirwayName();
			// The short name is built from the raw argument, not from the trimmed and upper-cased
			// nameFull.
			nameShort = shortenAirwayName(name);
		}
		// Procedures drop their type word and use digits for spelled-out numbers
		private void formatAirwayName() {
			nameFormatted = nameFull;
			if (special) {
				// For example, "ARRIVAL XYZ TWO" becomes "XYZ 2". The type word is removed only
				// when it is followed by a space.
				nameFormatted = nameFull.replace(type.name() + " ", "")
						.replaceAll(" ONE", " 1")
						.replaceAll(" TWO", " 2")
						.replaceAll(" THREE", " 3")
						.replaceAll(" FOUR", " 4")
						.replaceAll(" FIVE", " 5")
						.replaceAll(" SIX", " 6")
						.replaceAll(" SEVEN", " 7")
						.replaceAll(" EIGHT", " 8")
						.replaceAll(" NINE", " 9");
			}
		}
		private void initRouteType() {
			type = RouteType.UNKNOWN;
			// The first RouteType in declaration order whose name appears in the route name wins.
			// A name containing both ARRIVAL and TRANSITION becomes ARRIVAL, so reordering the
			// enum changes the results.
			for (RouteType t : RouteType.values()) {
				if (nameFull.contains(t.name())) {
					type = t;
					break;
				}
			}
			special = type == RouteType.ARRIVAL || type == RouteType.TRANSITION || type == RouteType.DEPARTURE;
		}
	}
	
	private class AirwayLoader implements MenuItem.OnMenuItemClickListener {
		private Fix fix;
		private int route;
		public AirwayLoader(Fix fix, int route) {
			this.fix = fix;
			this.route = route;
		}
		@Override
		public boolean onMenuItemClick(final MenuItem item) {
			RouteInfo info = fix.procedures.routes.get(route);
			// fix.row is taken from the last get() call on this fix.
			int row = fix.row;
			// an airport procedure starting elsewhere gets its start fix inserted before (arrival) or after (departure)
			if (fix.type == Fix.AIRPORT && info.fixStart != null && !info.fixStart.equals(fix.name)) {
				Fix start = getFix(info.fixStart);
				if (start != null) {
					if (info.type == RouteType.ARRIVAL)
						addFix(row, start);
					else if (info.type == RouteType.DEPARTURE)
						addFix(++row, start);
				}
			}
			final int loadRow = row;
			// Loading runs off the UI thread, and the plan is redrawn once it is done.
			BaseActivity.backgroundTaskImmediate(new Thread("Airway Loader Thread") {
				@Override
				public void run() {
					loadAirway(loadRow, null, route, item.getTitle().toString());
					asyncDrawPlan(false);
				}
			});
			return true;
		}
	}
	
	private class PositionListener implements View.OnClickListener {
		Fix f;
		public PositionListener(Fix f) {
			this.f = f;
		}
		@Override
		public void onClick(View v) {
			if (iv != null) {
				hideFlightPlanTab();
				if (f.type == Fix.AIRPORT)
					app.showAirportDetail(f.name, false, f.highlight ? 2 : 0);
				// Selection is posted so it runs after the tab is hidden.
				app.post(new Runnable() {
					public void run() {
						iv.setFollow(false);
						iv.selectFix(f);
					}
				});
			}
		}
	}
	
	private class WaypointMenuMaker implements View.OnCreateContextMenuListener {
		private Fix fix;
		private RouteInfo ri;
		public WaypointMenuMaker(Fix fix, RouteInfo ri) {
			this.fix = fix;
			this.ri = ri;
		}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(ri.nameFormatted + " Waypoints");
			buildAirwayMenu(fix, menu, ri.id, ri.special);
		}
	}
	
	private class RouteMenuMaker implements View.OnCreateContextMenuListener {
		private Fix fix;
		private RouteType type;
		public RouteMenuMaker(Fix fix, RouteType type) {
			this.fix = fix;
			this.type = type;
		}
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(fix.name + " " + Util.trimAndCapitalize(type.name()) + "s");
			for (Integer key : fix.procedures.routes.keySet()) {
				RouteInfo ri = fix.procedures.routes.get(key);
				if (ri.type == type) {
					String title = ri.nameFormatted
							+ (ri.fixStart != null && ri.fixEnd != null ? " " + ri.fixStart + "/" + ri.fixEnd : "");
					// item id packs the fix row in the high bits and the route id in the low 16 bits
					menu.add(0, fix.row << 16 | ri.id, 0, condensedSpan(title))
							.setOnMenuItemClickListener(new OnRouteMenuItemClickListener(fix, ri));
				}
			}
		}
	}
	
	// Shows a context menu on the image viewer built by the given listener, then detaches it again
	private class ContextMenuBuilder implements Runnable {
		private View.OnCreateContextMenuListener listener;
		public ContextMenuBuilder(View.OnCreateContextMenuListener listener) {
			this.listener = listener;
		}
		@Override
		public void run() {
			// The listener must be attached before showContextMenu(), because that is where the
			// menu is built.
			iv.setOnCreateContextMenuListener(listener);
			iv.showContextMenu();
			iv.setOnCreateContextMenuListener(null);
			app.unregisterForContextMenu(iv);
			iv.setLongClickable(false);
		}
	}
	
	private class OnRouteMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		private Fix fix;
		private RouteInfo ri;
		public OnRouteMenuItemClickListener(Fix fix, RouteInfo ri) {
			this.fix = fix;
			this.ri = ri;
		}
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// The next menu is posted so it opens after this click has been handled.
			app.post(new ContextMenuBuilder(new WaypointMenuMaker(fix, ri)));
			return true;
		}
	}
	
	private class OnRouteTypeMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		private Fix fix;
		private RouteType type;
		public OnRouteTypeMenuItemClickListener(Fix fix, RouteType type) {
			this.fix = fix;
			this.type = type;
		}
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			app.post(new ContextMenuBuilder(new RouteMenuMaker(fix, type)));
			return true;
		}
	}
	
	private class WindInfoOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
		private Winds.Wind wind;
		WindInfoOnMenuItemClickListener(Winds.Wind wind) {
			this.wind = wind;
		}
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			item.getItemId();
			if (wind != null) {
				String note = wind.note;
				String message = note == null || note.trim().isEmpty()
						? String.format("%s  %5dft  %03d@%02d", wind.airport, wind.alt, wind.winddir, wind.windspd)
						: note;
				new AlertDialog.Builder(app).setTitle("Wind Information").setMessage(message)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();
			}
			return true;
		}
	}

}
