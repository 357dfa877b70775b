/*
 * Holds the current flight plan as one static, lock-guarded list of Fix objects. It builds that
 * list from typed route text, from airway and procedure lookups in the SQLite navigation database,
 * and from search-and-rescue patterns, then shows it as a table of legs with bearing, wind,
 * heading, ground speed, distance and time. Every edit (insert, drop, direct-to, airway load,
 * inversion) changes the list under its lock. onFixCountChanged then recomputes the plan boundary,
 * the nearby weather airports and the procedures in the background and saves the route text, and
 * drawPlan rebuilds the rows or refreshes them in place. In flight, drawPlan also works out the
 * active leg's cross-track error and desired track, feeds the status line and moves the active
 * segment along. Saved plans are mirrored between a local table and a server by a tab-separated
 * exchange. The static databases must be opened through init or openDatabases before any lookup,
 * and setLayout and setImageViewer must run before drawing.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.TrafficStats;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;
import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

// All read/write accesses to "fixes" should hold the lock of "fixes"
// Flight plan list and its on-screen table of legs.
public class FlightPlan {

    /**
     * Pairs a numeric fix-kind code with a display name and an icon drawable. The constructor is
     * private, so the only instances are the entries of the fixTypes table that findFix searches.
     */
    public static class FixType {
        int value;
        String name;
        int icon;
        private FixType(int value, String name, int icon) {
            this.value = value;
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * RouteInfo.initRouteType gives a route the first of these constants whose name appears in its
     * upper-cased name. Order therefore matters: a name that holds both ARRIVAL and TRANSITION is
     * classed as ARRIVAL.
     */
    enum RouteType {ARRIVAL, DEPARTURE, TRANSITION, AIRWAY, ROUTE, MISC, UNKNOWN}


    /**
     * getPlannedRoute writes this token when the route clause is empty. appendPlan skips the
     * literal token "DCT" when it reads text back.
     */
    public static final String RTE_DIRECT = "DCT";
    /**
     * Prefix of each airway entry in the via menu. vialistener strips exactly this many characters
     * from the item title to get the airway name back.
     */
    private static final String VIA = "via ";
    /**
     * The same separator set, semicolon and space, that appendPlan turns into token breaks and
     * that FixInputTextWatcher treats as a terminating character.
     */
    private static final String wptSeparators = "; ";
    /**
     * Filled by addAirportOrFixWithRoutes just before the via menu is shown. viamaker iterates
     * over it, so it must be set before that menu is built.
     */
    private String[] availableRoutes;
    /**
     * isArtcc matches these names exactly and case-sensitively. trueFix refuses them, and
     * loadAirway and buildAirwayMenu skip route members that carry them, so they never become plan
     * fixes.
     */
    private static final String[] artccs = new String[] {"ZSE","ZOA","ZLC","ZDV","ZLA","ZAB","ZFW","ZHU","ZAU","ZMP",
                                                         "ZKC","ZME","ZTL","ZJX","ZMA","ZDC","ZID","ZOB","ZNY","ZBW",
                                                         "ZHN","ZSU","ZAN","ZUA"};
    /**
     * Root layout handed in by setLayout. setViewSummary moves it back into parentGroup, and
     * setViewFull detaches it so the caller can place it elsewhere.
     */
    private View containerView = null;
    /**
     * The single open insert row, if any. inserter and drawPlan's full rebuild call
     * removeOpenInserter, and drawPlan appends a final inserter only while this is null.
     */
    private View currentInserter = null;

    /**
     * Created in setLayout. flightPlanWeatherUpdater restarts it with the plan's current airport
     * names.
     */
    private WeatherUpdaterBulk bulkWeatherUpdate;
    private BaseActivity app = null;
    private Context ctx = null;
    /**
     * True in the compact view. isRoom returns false while it is set, so the wind, heading and
     * ground-speed columns stay hidden.
     */
    private boolean summaryMode = true;
    /**
     * Base size for the status line. Its width and height scale by this value over 16; for
     * example, 24 asks for 450 scaled pixels of width, capped at the screen width minus 30.
     */
    private int statusLineFontSize = 16;
    private Typeface fpEntryFont = null;
    private int fpEntryFontSize = 0;
    /**
     * Index into timeModeLabels, advanced by the time-mode button. getTimeString switches on it: 0
     * shows leg time, 1 cumulative time, 2 local ETA and 3 zulu ETA.
     */
    public int timeMode = 0;
    private String[] timeModeLabels = new String[] {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
    /**
     * Planned true airspeed typed by the user. Text that will not parse sets it to 0. drawPlan
     * uses it in the wind triangle whenever the aircraft is not in the air.
     */
    public int planningSpeed = 120;
    /**
     * Flight level in hundreds of feet. drawPlan places each fix at this altitude converted to
     * metres, and the field shows it as three digits, so 43 reads "043".
     */
    public int planningAltFL = 43;
    /**
     * Totals left by the last drawPlan: time in hours, the sum of distance over ground speed, and
     * distance in display units. getETE and getPlannedTime read the time.
     */
    private double planningTime = 0.0;
    private double planningDist = 0.0;
    private View statusline;
    /**
     * Navigation readouts that every drawPlan first resets to null. XTK, DTK, DIS_NEXT and
     * BRG_NEXT are set only in the air at the active leg's end fix; DIS_DEST is set in the air
     * whenever a non-label fix exists.
     */
    public Float XTK = null;
    public Float DTK = null;
    public Float DIS_NEXT = null;
    public Integer BRG_NEXT = null;
    public Float DIS_DEST = null;
    private LayoutInflater inflater;
    private ImageViewer iv;
    private LinearLayout coreView;
    private static final FixType[] fixTypes = new FixType[] {
            new FixType(4, "AIRWAY FIX", R.drawable.waypoint),
            new FixType(6, "SAR FIX", R.drawable.waypoint),
            new FixType(10, "NDB", R.drawable.ndb),
            new FixType(11, "NDB/DME", R.drawable.ndb),
            new FixType(12, "UHF/NDB", R.drawable.ndb),
            new FixType(13, "VOR", R.drawable.vor),
            new FixType(14, "VOR/DME", R.drawable.vordme),
            new FixType(15, "VORTAC", R.drawable.vortac),
            new FixType(16, "TACAN", R.drawable.tacan),
            new FixType(17, "RNAV-WP", R.drawable.waypoint),
            new FixType(18, "GPS-WP", R.drawable.waypoint),
            new FixType(19, "NRS-WAY", R.drawable.waypoint),
            new FixType(20, "COORDN-FIX", R.drawable.fix),
            new FixType(21, "RADAR", R.drawable.fix),
            new FixType(22, "REP-PT", R.drawable.fix),
            new FixType(23, "WAYPOINT", R.drawable.fix)
    };
    /**
     * Static, so every FlightPlan instance and Fix.isActive share one list. Compound reads and
     * edits must hold fixes.lock(). The lock is reentrant, so helpers such as addFix and dropFix
     * can lock again while a caller like appendPlan already holds it.
     */
    static Fixes fixes = new Fixes();

    /**
     * Item id of every via menu entry. vialistener tells DIRECT apart from an airway by the item
     * title, not by the id.
     */
    private static final int MENU_VIA = 0;
    /**
     * Reschedules itself: every minute until bulkWeatherUpdate exists, then every 15 minutes.
     * Airport names (type 1) go into a set, so an airport listed twice is fetched once.
     */
    private Runnable flightPlanWeatherUpdater = new Runnable() {
        @Override
        public void run() {
            long delay = 60000L;
            if(bulkWeatherUpdate != null) {
                HashSet<String> stations = new HashSet<String>();
                // The lock is held only while the names are copied, so starting the network update
                // does not block plan edits.
                fixes.lock();
                try {
                    for(int i = 0;i < fixes.size();i++) {
                        if(fixes.get(i).type == 1) stations.add(fixes.get(i).name);
                    }
                } finally {
                    fixes.unlock();
                }
                // Stopping first leaves only one bulk update running, for the fresh station set.
                bulkWeatherUpdate.stopWeatherUpdate();
                bulkWeatherUpdate.startWeatherUpdate(stations);
                delay = 15*60000L;
            }
            app.postDelayed(this, delay);
        }
    };
    private CodePerformanceTimer drawTimer = new CodePerformanceTimer();
    private ProgressBar progressBar = null;
    private ViewGroup parentGroup = null;
    private static SQLiteDatabase dbMain = null;
    private static SQLiteDatabase dbUser = null;
    private boolean statusshowing = false;
    private PlanSetterThread planSetterThread;
    private ArrayAdapter<String> waypointSuggestAdapter;

    private String dest = null;
    private int viapos = -1;
    /**
     * Handles picks from the via menu built by viamaker. DIRECT adds dest as a plain fix after
     * viapos. An entry such as "via V23" with dest "KSEA" loads the airway "V23.KSEA" starting
     * from the fix at viapos.
     */
    private MenuItem.OnMenuItemClickListener vialistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == MENU_VIA) {
                String title = item.getTitle().toString();
                if(title.equals("DIRECT")) addAirportOrFix(dest, viapos);
                else {
                    appendAirway(title.substring(VIA.length()) + "." + dest, viapos);
                    // addAirportOrFix redraws by itself but appendAirway does not, so this branch
                    // redraws here.
                    drawPlan(false);
                }
            }
            return true;
        }
    };
    /**
     * The first entry is DIRECT, then one "via" entry for each route name from findRoutes,
     * shortened by shortenAirwayName.
     */
    private View.OnCreateContextMenuListener viamaker = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuItem item = menu.add(0, MENU_VIA, 0, "DIRECT");
            item.setOnMenuItemClickListener(vialistener);
            for(int i = 0;i < availableRoutes.length;i++) {
                item = menu.add(0, MENU_VIA, 0, VIA + shortenAirwayName(availableRoutes[i]));
                item.setOnMenuItemClickListener(vialistener);
            }
            item.setOnMenuItemClickListener(vialistener);
        }
    };
    /**
     * The add button of the final inserter row makes that same row editable instead of creating a
     * new row.
     */
    private View.OnClickListener lastInsert = new View.OnClickListener() {
        public void onClick(View v) { setInserterMode(v, true); }
    };
    /**
     * The tag is the fix index that drawPlan gave this row. The new inserter is added at that
     * child index of the row container (the button's fourth ancestor), and its edit text inserts
     * before that fix.
     */
    private View.OnClickListener normalInsert = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            currentInserter = inserter(false, position);
            ((LinearLayout) v.getParent().getParent().getParent().getParent()).addView(currentInserter, position);
        }
    };
    /**
     * Drops the fix at the row's index, then recomputes the plan data in the background and
     * rebuilds the table.
     */
    private View.OnClickListener normalDrop = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            dropFix(position);
            onFixCountChanged();
            drawPlan(false);
        }
    };
    private View.OnClickListener addCancel = new View.OnClickListener() {
        public void onClick(View v) { closeOpenInserter(); }
    };
    /**
     * Zero width with weight 1, so the cell takes whatever width remains in its table row.
     */
    private TableRow.LayoutParams svParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
    /**
     * Empties the suggestion list. It is posted with a delay when editing ends, and
     * updateSuggestAdapter removes the pending post if editing starts again before it runs.
     */
    private Runnable clearSuggestAdapter = new Runnable() {
        public void run() {
            synchronized(waypointSuggestAdapter) {
                if(waypointSuggestAdapter.getCount() > 0) {
                    waypointSuggestAdapter.clear();
                    waypointSuggestAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * One shared span instance marks the first token that could not be resolved. isParseOK tests
     * whether this very instance is attached to a result, so appendPlan must use it for the first
     * error.
     */
    private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(0xFFFF0000);
    /**
     * Filled on first use by getPlannedDeparture and getPlannedArrival, and cleared by
     * clearFlightPlanCache on each full redraw.
     */
    private String cachedPlannedDeparture = null;
    private String cachedPlannedArrival = null;
    /**
     * Route lookups are keyed "fix1|airway|routeid|fix2" and only found routes are stored, so a
     * failed lookup is queried again next time. Route fix arrays are keyed by route id and shared,
     * which is why loadAirway copies the fixes it inserts.
     */
    private HashMap<String, RouteInfo> routeInfoLookupCache = new HashMap<String, RouteInfo>();
    private HashMap<Integer, Fix[]> routeWaypointsLookupCache = new HashMap<Integer, Fix[]>();
    // Menu item ids carry the plan row in their upper 16 bits.
    private MenuItem.OnMenuItemClickListener directtolistener = new MenuItem.OnMenuItemClickListener() {
        // Makes the menu's fix the target of a new DIRECT leg from the present position.
        public boolean onMenuItemClick(MenuItem item) {
            setDirect(item.getItemId() >> 16);
            return true;
        }
    };
    /**
     * The row is checked against the current size because the plan can shrink between building the
     * menu and clicking an item.
     */
    private MenuItem.OnMenuItemClickListener detaillistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            fixes.lock();
            try {
                int row = item.getItemId() >> 16;
                if(row < fixes.size()) app.showAirportDetail(fixes.get(row).name, iv.getMarkerCurrent() != null);
            } finally {
                fixes.unlock();
            }
            return true;
        }
    };
    /**
     * Opens the weather view for the airport at the row encoded in the item id, after the same
     * bounds check under the lock.
     */
    private MenuItem.OnMenuItemClickListener weatherlistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            fixes.lock();
            try {
                int row = item.getItemId() >> 16;
                if(row < fixes.size()) app.showWeather(fixes.get(row).name);
            } finally {
                fixes.unlock();
            }
            return true;
        }
    };
    /**
     * Activates the leg ending at the row and removes every DIRECT, since a DIRECT before a fix
     * makes activateSegment mark that fix as a solo segment.
     */
    private MenuItem.OnMenuItemClickListener activatelistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            activateSegment(item.getItemId() >> 16);
            deleteDirects();
            drawPlan(false);
            return true;
        }
    };
    /**
     * Hides the plan tab so the map is visible, then zooms the map onto the leg that ends at the
     * row.
     */
    private MenuItem.OnMenuItemClickListener zoomleglistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            int row = item.getItemId() >> 16;
            hideFlightPlanTab();
            zoomFlightPlanLeg(row);
            return true;
        }
    };
    /**
     * The SAR dialog view and its AlertDialog. The view's tag holds the start row; both cancel and
     * a successful add null the view, and addSar then returns false.
     */
    private View sardialog = null;
    private AlertDialog sarad = null;
    /**
     * Position 0 enables legs, length and spacing; position 1 only length; position 2 legs and
     * spacing. addSar reads only enabled fields, so a disabled field's text is ignored and sent as
     * 0.
     */
    private AdapterView.OnItemSelectedListener saritemlistener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            sardialog.findViewById(R.id.sardtk).requestFocus();
            switch(position) {
            case 0:
                sardialog.findViewById(R.id.sarlegs).setEnabled(true);
                sardialog.findViewById(R.id.sarlen).setEnabled(true);
                sardialog.findViewById(R.id.sarspacing).setEnabled(true);
                break;
            case 1:
                sardialog.findViewById(R.id.sarlegs).setEnabled(false);
                sardialog.findViewById(R.id.sarlen).setEnabled(true);
                sardialog.findViewById(R.id.sarspacing).setEnabled(false);
                break;
            case 2:
                sardialog.findViewById(R.id.sarlegs).setEnabled(true);
                sardialog.findViewById(R.id.sarlen).setEnabled(false);
                sardialog.findViewById(R.id.sarspacing).setEnabled(true);
                break;
            }
            Button ok = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
            // A validation-only addSar call decides whether the Add button is usable for the
            // current inputs.
            ok.setEnabled(addSar((Integer) sardialog.getTag(), true));
        }
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    /**
     * Revalidates after every edit of the track, length, spacing or legs field.
     */
    private TextWatcher sarwatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            Button ok = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(addSar((Integer) sardialog.getTag(), true));
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };
    /**
     * Opens the SAR dialog anchored at the row encoded in the item id.
     */
    private MenuItem.OnMenuItemClickListener sarlistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            showSar(item.getItemId() >> 16);
            return true;
        }
    };
    /**
     * The context menu of a plan row. The long-pressed highlight view's grandparent is the row
     * that drawPlan tagged with its Fix and leg wind. Every item id carries f.row shifted left by
     * 16, so row 3 gives id 196608 and the listeners get the row back with a right shift.
     */
    private View.OnCreateContextMenuListener menumaker = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            View rowView = (View) v.getParent().getParent();
            Fix f = (Fix) rowView.getTag(R.id.TAG_FIX);
            Winds.Wind wind = (Winds.Wind) rowView.getTag(R.id.TAG_WIND);
            MenuItem item = menu.add(0, f.row << 16, 0, "Go Direct To " + f.name);
            GeoPoint current = iv.getMarkerCurrent();
            item.setEnabled(current != null);
            item.setIcon(R.drawable.directto_menu);
            item.setOnMenuItemClickListener(directtolistener);
            // Activating and zooming need a leg, and the first row has no fix before it.
            if(f.row > 0) {
                item = menu.add(0, f.row << 16, 0, "Activate Leg To " + f.name);
                item.setEnabled(current != null);
                item.setIcon(R.drawable.directto_menu);
                item.setOnMenuItemClickListener(activatelistener);
                item = menu.add(0, f.row << 16, 0, "Zoom Leg To " + f.name);
                item.setIcon(R.drawable.zoom_in);
                item.setOnMenuItemClickListener(zoomleglistener);
            }
            if(wind != null) {
                item = menu.add(0, f.row << 16, 0, f.name + " Leg Wind Estimate");
                item.setIcon(R.drawable.ib_weather_states);
                item.setOnMenuItemClickListener(new WindInfoOnMenuItemClickListener(wind));
            }
            if(f.type == 1) {
                item = menu.add(0, f.row << 16, 0, f.name + " Airport Details");
                item.setIcon(R.drawable.airportdetail);
                item.setOnMenuItemClickListener(detaillistener);
                item = menu.add(0, f.row << 16, 0, f.name + " Airport Weather");
                item.setIcon(R.drawable.ib_weather_states);
                item.setOnMenuItemClickListener(weatherlistener);
                // The weather entry stays listed but is disabled while the network is down.
                if(!NetworkState.active()) item.setEnabled(false);
            }
            if(EldaTiaActivity.showsar) {
                item = menu.add(0, f.row << 16, 0, "Search/Rescue ...");
                item.setIcon(android.R.drawable.ic_menu_help);
                item.setOnMenuItemClickListener(sarlistener);
            }
            // One entry per route type that updateProcedures found for this fix, such as "Arrivals
            // ..."; TreeMap keeps them in RouteType order.
            for(RouteType type : f.procedures.types.keySet()) {
                menu.add(0, f.row << 16, 0, Util.trimAndCapitalize(type.name()) + "s ...")
                        .setOnMenuItemClickListener(new OnRouteTypeMenuItemClickListener(f, type));
            }
        }
    };

    /**
     * When the auth cookie changes, init runs again, which reopens the databases if needed and
     * merges saved plans with the server.
     */
    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
        PathManager paths;
        public CookieWatcher(PathManager paths) { this.paths = paths; }
        public void onCookieChanged() { FlightPlan.init(paths); }
    }
    private static CookieWatcher cookieWatcher = null;

    /**
     * getName falls back to the route text when the name is null or empty, so unnamed plans sort
     * and display by their contents.
     */
    private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
        String contents;
        private String name;
        String updatetime;
        boolean deleted;
        public void setName(String name) { this.name = name; }
        public String getName() { return (name == null || name.equals("")) ? contents : name; }
        public String toString() { return getName(); }
        public int compareTo(SavedFlightPlan other) { return getName().compareTo(other.getName()); }
    }
    /**
     * nondeletedplans is the sorted subset shown in the selector dialogs. Both lists are read and
     * rebuilt while holding the allplans monitor.
     */
    private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
    private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
    private static final double xtkTolerance = 0.01;

    public FlightPlan() {
    }

    // Unknown fix types fall back to COORDN-FIX.
    public static FixType findFix(int value) {
        // Returns the first entry with a matching value, e.g. 14 gives VOR/DME. On the way it
        // notes the index of the value-20 entry for the fallback; if 20 were absent the first
        // entry would be returned.
        int fallback = 0;
        for(int i = 0;i < fixTypes.length;i++) {
            if(fixTypes[i].value == value) return fixTypes[i];
            if(fixTypes[i].value == 20) fallback = i;
        }
        return fixTypes[fallback];
    }
    
    /**
     * Text inside the first "(...)" wins; otherwise the last word is used. "AIRWAY NO (V23)" gives
     * "V23" and "SOME THREE ARRIVAL" gives "ARRIVAL". A string with no space, or an opening
     * parenthesis at index 0, is returned unchanged because i must be above 0.
     */
    private String shortenAirwayName(String airway) {
    	if (airway != null) {
    		int i = airway.indexOf("(");
    		int j = airway.indexOf(")");
    		if (i < 0 || j < i) {
    			i = airway.lastIndexOf(" ");
    			j = airway.length();
    		}
    		
    		if (i > 0) 
    			airway = airway.substring(i + 1, j);
    	}
    	return airway;
    }
    
    private static final double PIover10800 = Math.PI / 10800.0;
    /**
     * About 1.618; getBigCirclePoint uses it to place the two probe directions of its
     * golden-section search.
     */
    private static final double goldenRatio = (Math.sqrt(5) + 1) / 2;

	
	/**
	 * Posts the route menu instead of showing it from inside this click, so the next context menu
	 * is built on a later pass of the message loop, after this one is handled.
	 */
	private class OnRouteTypeMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
	    private Fix fix;
        private RouteType type;
	    public OnRouteTypeMenuItemClickListener(Fix fix, RouteType type) { this.fix = fix; this.type = type; } 
	    public boolean onMenuItemClick(MenuItem item) {
            app.post(new ContextMenuBuilder(new RouteMenuMaker(fix, type)));
	        return true;
	    }
	}

    /**
     * There are exactly two instances, one per mode, because cancelPendingDraw removes pending
     * redraws by Runnable identity.
     */
    private class RedrawPlan implements Runnable {
        private boolean updateOnly;
        RedrawPlan(boolean updateOnly) { this.updateOnly = updateOnly; }
        public void run() { drawPlan(updateOnly); }
    }
    private Runnable redrawPlanUpdate = new RedrawPlan(true);
    private Runnable redrawPlanRecalc = new RedrawPlan(false);
    /**
     * Sends the weather source the plan as a ";"-joined list: four-character airport names that
     * start with a letter go by name, and every other non-label fix as "lon,lat" rounded to two
     * decimals. An airport KSEA followed by a point at 47.123,-122.456 gives "KSEA;-122.46,47.12".
     * With no non-label fixes, null is sent.
     */
    private Runnable flightPlanWeatherNotifier = new Runnable() {
        public void run() {
            Weather w = app.getWeatherSource();
            if(w != null) {
                String fixString = null;
                fixes.lock();
                try {
                    if(getNonLabelCount() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for(int i = 0;i < fixes.size();i++) {
                            FlightPlan.Fix f = fixes.get(i);
                            if(!f.isLabel()) {
                                if(sb.length() > 0) sb.append(";");
                                if(f.type == 1 && f.name.length() == 4 && !Character.isDigit(f.name.charAt(0))) sb.append(f.name);
                                else sb.append(String.format("%.2f,%.2f",
                                        Math.round(f.lon * 100.0)/100.0f,
                                        Math.round(f.lat * 100.0)/100.0f
                                ));
                            }
                        }
                        fixString = sb.toString();
                    }
                    w.setFlightPlan(fixString, planBoundary);
                } finally {
                    fixes.unlock();
                }
            }
        }
    };
    /**
     * Bounding box of the non-label fixes, rebuilt by onFixCountChanged. Readers and writers
     * synchronize on the object itself.
     */
    private Boundary planBoundary = new Boundary();
    /**
     * Airports found within weatherCorridorNM of the route legs by onFixCountChanged, guarded by
     * its own monitor.
     */
    private HashSet<String> planAirports = new HashSet<String>();
    /**
     * Greatest distance from a leg, in nautical miles, at which an airport joins planAirports; the
     * QuickWeather dialog can change it.
     */
    private int weatherCorridorNM = 20;
    private final int corridorNM = 4;
    private Runnable planZoomer = new Runnable() { public void run() { zoomFlightPlan(); } };

	/**
	 * Applies fonts and widths first, then queues an in-place redraw.
	 */
	public void initFlightPlanView() {
		setupFlightPlanView();
        asyncDrawPlan(true);
    }

	/**
	 * Changing the size re-runs the status line sizing on the current status view.
	 */
	public void setStatusLineFontSize(int v) {
		statusLineFontSize = v;
		setupStatusLine(statusline);
	}
	
	public int getStatusLineFontSize() { return statusLineFontSize; }
	
	/**
	 * Checks chart territories first, then re-marks segments from the first fix flagged as an
	 * active end. Fixes before that one are cleared as the scan passes, and activateSegment
	 * redraws the start, continue and end marks after an edit has moved rows. With no active end,
	 * every fix ends with no segment.
	 */
	private void fixSegments() {
		checkRequiredTerritories(null);
		fixes.lock();
		try {
			for (int i = 0; i < fixes.size(); i++) {
				Fix fix = fixes.get(i);
				if (fix.isActiveEnd()) {
					activateSegment(i);
					return;
				}
				fix.segment = R.drawable.segmentnone;
			}
		} finally {
			fixes.unlock();
		}
	}
	
	/**
	 * True when any fix carries a segment mark, which includes start and continue marks as well as
	 * end marks.
	 */
	public boolean hasActive() {
		fixes.lock();
		try {
			for (int i = 0; i < fixes.size(); i++) {
				Fix fix = fixes.get(i);
				if (fix.segment != R.drawable.segmentnone) {
					return true;
				}
			}
		} finally {
			fixes.unlock();
		}
		return false;
	}
	/**
	 * A new status line starts hidden; showstatus reveals it once drawPlan finds the aircraft in
	 * the air with a plan.
	 */
	public void setStatusWidgets(View newStatusLine) {
		if (newStatusLine != null)
			newStatusLine.setVisibility(View.GONE);
		setupStatusLine(newStatusLine);
	}
	
	/**
	 * Label text is 0.55 and value text 0.95 of the base size; at 16 that is 8.8 and 15.2. A null
	 * view only clears the reference.
	 */
	private void setupStatusLine(View newStatusLine) {
		statusline = newStatusLine;
		
		if (statusline == null) return;
		
		ViewGroup.LayoutParams lp = statusline.getLayoutParams();
		lp.width = Math.min(iv.S(300 * statusLineFontSize / 16), 
				EldaTiaActivity.screenWidth-30);
		lp.height = iv.S(40 * statusLineFontSize / 16);
	
		int[] ids = {R.id.statuslinedislabel, R.id.statuslineetelabel, R.id.statuslinextxlabel, 
				R.id.statuslineetalabel, R.id.statuslinedtklabel};
		for (int i = 0; i < ids.length; ++i) {
			((TextView) statusline.findViewById(ids[i])).setTextSize(0.55f*statusLineFontSize);
		}

		int[] ids1 = {R.id.dis, R.id.ete, R.id.xtk, R.id.eta, R.id.dtk}; 
		for (int i = 0; i < ids1.length; ++i)
			((TextView) statusline.findViewById(ids1[i])).setTextSize(0.95f*statusLineFontSize);

	}

	/**
	 * Returns the first line of fetchURLA, or "" when nothing came back.
	 */
	public static String fetchURL(String url_, String arg) {
		String[] names = fetchURLA(url_, arg);
		if (names.length > 0) return names[0]; else return "";
	}
	/**
	 * Fetches only when an auth cookie exists, sending it as a header and formatting arg into the
	 * URL when given. A numeric first line n is followed by n trimmed lines, so "2", "A", "B"
	 * gives ["A","B"]. A first line that is not a number becomes a one-element array, so "OK"
	 * gives ["OK"]. A non-200 status or no cookie gives an empty array, and n of 0 or less does
	 * too.
	 */
	public static String[] fetchURLA(String url_, String arg) {
		InputStream is = null;
		HttpClient httpclient = null;
		String[] names = {};
		try {
			if (AuthFetcher.hasCookie()) {
				String url = (arg == null) ? url_ : String.format(url_, arg);
				HttpGet httpGet = new HttpGet(url);
				httpclient = BaseFetcher.friendlyHttpClient();
				String cookie = new AuthFetcher(null, false).getCookie();
				httpGet.setHeader("Cookie", cookie);
				HttpResponse response = FirebasePerfHttpClient.execute(httpclient, httpGet);
				HttpEntity entity = null; 
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == 200)
					entity = response.getEntity();
								
				if (entity != null)
					is = entity.getContent();
			} 
			if (is != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = in.readLine(), numstr = line;
				try {
					int n = Integer.parseInt(numstr);
					if (n > 0) {
						names = new String[n];
						// If the body ends before n lines, the remaining entries stay null.
						for (int i = 0; i < n && (line = in.readLine()) != null; ++i)
							names[i] = line.trim();
					}
						
				} catch (Exception e) {
					//fall back on single line response;
					names = new String[1];
					names[0] = line;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			// Shutting down the connection manager releases the client's connections after each
			// call.
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
		return names;
	}
	/**
	 * statusshowing lets repeated redraws skip visibility changes that are already in effect.
	 */
	private void hidestatus() {
		if (!statusshowing) return;
		statusshowing = false;
		if (statusline != null)
			statusline.setVisibility(View.GONE);
	}
	private void showstatus() {
		if (statusshowing) return;
		statusshowing = true;
		if (statusline != null)
			statusline.setVisibility(View.VISIBLE);
	}
	private void showstatus(boolean yes) {
		if (yes) showstatus(); else hidestatus();
	}
	
	/**
	 * Removes the fix at i and repairs the airway structure around it. A label takes the subfixes
	 * right after it with it. For an airway fix, the airway before it is cut short and the rest is
	 * restarted. Example: A, label V1.C, B, X, C, D with X dropped gives A, label V1.B, B, C as a
	 * plain fix, D.
	 */
	private void dropFix(int i) {
		

		int airwaystart, airwayend;
		//............................AWY.AWY.AWY...................
		//...... ........ airwaystart i airwayend
		//..... airwaystart airwayend
		//..... i airwaystart airwayend
		//......i ........ airwaystart airwayend
		
		fixes.lock();
		try {
			Fix fix = null;
			Fix fixafter = null;
			
			if (i >= 0 && i < fixes.size())
				fix = fixes.get(i);
			// SAR subfixes cannot be removed one by one, and a bad index removes nothing; both
			// only redraw the plan.
			if (fix == null || fix.isSARFix()) {
				//construct the form of the user's fpl again - it might have changed
				asyncDrawPlan(false);
				return;
			}
			
			
				
			fixes.remove(i);
			if (fix.isLabel()) {//remove any subfixes
				for (; i < fixes.size() && fixes.get(i).isSubFix();)
					fixes.remove(i);
			}
			// The fix that followed the removed one; its position is looked up again after the
			// airway fixes are shuffled.
			if (i < fixes.size())
				fixafter = fixes.get(i);
			
			String airwayname = null;
			if (fix.isAirwayFix()) {
				airwaystart = i-1;
				// Walks back over airway fixes to the label (type 3) or to -1, and forward to the
				// first fix that is not an airway fix.
				for (; airwaystart >= 0 && fixes.get(airwaystart).isAirwayFix(); airwaystart--);
				airwayend = i;
				for (; airwayend < fixes.size() && fixes.get(airwayend).isAirwayFix(); airwayend++);
				// With no label in front, the orphaned airway fixes become plain fixes.
				if (airwaystart < 0) {
					for (int j = 0; j < airwayend; j++)
						fixes.get(j).type = 0;
				} else {
					// The label name is "AIRWAY.END"; the part before the dot is the airway.
					airwayname = fixes.get(airwaystart).name.split("\\.")[0];
					// The removed fix was the first after the label. If no airway fix follows, the
					// empty label goes. Otherwise the next airway fix becomes a plain entry fix
					// placed before the label, and the label is put back only if airway fixes
					// still follow.
					if (airwaystart == i-1) {
						if (airwayend == i) {
							fixes.remove(airwaystart);
						} else {
							Fix fixnext = fixes.get(i);
							fixnext.type = 0;
							Fix fixtmp = fixes.get(airwaystart);
							fixes.remove(airwaystart);
							fixes.remove(airwaystart);
							if (airwaystart < fixes.size() && fixes.get(airwaystart).isAirwayFix())
								fixes.add(airwaystart, fixtmp);
							fixes.add(airwaystart, fixnext); 
						}
					} else {
						// The label now ends at the fix before the gap, and the first airway fix
						// after the gap becomes a plain fix. If more airway fixes follow it, a new
						// label "AIRWAY.LAST" is inserted after it.
						fixes.get(airwaystart).name = airwayname+"."+fixes.get(i-1).name;
						if (airwayend > i) {
							fixes.get(i).type = 0;
							if (airwayend > i+1)
								fixes.add(i+1, new Fix(airwayname+"."+fixes.get(airwayend-1).name, 0, 0, 3));
						}
					}
				} 
				
				String name = airwayname == null ? "<null>" : airwayname;
				Log.v("dropAirwayFix", "airwayname = "+name+", index="+i+", airwaystart = "+airwaystart+", airwayend = "+airwayend);

				if (fixafter != null)	
					i = fixes.indexOf(fixafter);
			}
			
			// The removed fix was the entry fix in front of a label. With at least two airway
			// fixes left, the first one becomes the new entry fix ahead of the label: A, E, V1.C,
			// B, C with E dropped gives A, B, V1.C, C. With one left, the label is removed and
			// that fix becomes plain.
			if (i+1 < fixes.size() && fixes.get(i).type == 3) {
				Fix fixSID = fixes.get(i);
				Fix fixenroute = fixes.get(i+1);
				if (i+2 < fixes.size() && fixes.get(i+2).isAirwayFix()) {
					//preserve position of SID, replace enroute fix
					fixes.remove(i);
					fixes.remove(i);
					fixes.add(i, fixSID);
					fixenroute.type = 0;
					fixes.add(i, fixenroute);
				} else {//change type of enroute just after deleted SID
					fixes.remove(i);
					fixes.get(i).type = 0;
				}
			} 

			
			
			// A SAR label now sits after a different fix. The whole plan is set again from its
			// route text, and parseSar rebuilds the pattern from the new preceding fix.
			if (i+1 < fixes.size() && fixes.get(i).type == 5) {
				setPlan(getPlannedRoute(true));
			} else {
				// When the plan now ends with a DIRECT, all DIRECTs are removed before the
				// segments are re-marked.
				if (fixes.size() > 0 && fixes.get(fixes.size()-1).type == 2) {
					deleteDirects();
				}
				fixSegments();
			}		
			
			// Removing an airport changes which airports carry new-weather highlights.
			if (fix.type == 1)
				app.postNewWeatherHighlights();
		} finally {
			fixes.unlock();
		}
	}
	
	public static boolean isArtcc(String icao) {
		for (int i = 0; i < artccs.length; ++i)
			if (icao.equals(artccs[i]))
				return true;
		return false;
	}
	
	/**
	 * Inserts fix at index, clamped to the end, and repairs the airway structure it lands in.
	 * Inserting in front of a label moves the airway entry: A, E, V1.C, B, C with N before the
	 * label gives A, E, N, B, V1.C, C. Inserting among airway fixes splits the airway: A, V1.C, B,
	 * X, C, D with N before X gives A, V1.B, B, N, X, V1.C, C, D.
	 */
	private void addFix(int index, Fix fix) {
		Fix fixafter = null;
		int airwaystart, airwayend;
		//............................AWY.AWY.AWY...................
		//...... ........ airwaystart index airwayend
		//..... airwaystart airwayend
		//..... index airwaystart airwayend
		//......index ........ airwaystart airwayend
		
		fixes.lock();
		try {
		
		if (index < fixes.size())
			fixafter = fixes.get(index);
		else 
			index = fixes.size();
		
		fixes.add(index, fix);
		if (fixafter != null) {
			// The old entry fix stays before the new fix, so the first airway fix becomes the
			// entry fix. With only one airway fix, the label goes and that fix becomes plain.
			if (fixafter.type == 3) {
				Fix sid = fixes.get(index+1);
				Fix en1 = fixes.get(index+2);
				if (index+3 < fixes.size() && fixes.get(index+3).type == 4) {
					fixes.remove(index+1);
					fixes.remove(index+1);
					fixes.add(index+1, sid);
					en1.type = 0;
					fixes.add(index+1, en1); 
				} else {//change type of enroute that is originally just after SID
					fixes.remove(index+1);
					fixes.get(index+1).type = 0;
				}
			} else if (fixafter.type == 4) {
				// This backward walk stops at the label, which ends an airway's run of fixes.
				airwaystart = index-1;
				for (; fixes.get(airwaystart).type == 4; airwaystart--);
				airwayend = index+1;
				for (; airwayend < fixes.size() && fixes.get(airwayend).type == 4; airwayend++);
				String airwayname = fixes.get(airwaystart).name.split("\\.")[0];
				Log.v("insertAirwayFix", "airwayname = "+airwayname+", index="+(1+index)+", airwaystart = "+airwaystart+", airwayend = "+airwayend);
				//minimum airwaystart = index-1;
				if (airwaystart == index-1) {
					Fix fixtmp = fixes.get(airwaystart);
					fixes.remove(airwaystart);
					fixes.get(index).type = 0;
					if (index+1 < fixes.size() && fixes.get(index+1).type == 4)//if index+1 = size, we're at end
						fixes.add(index+1, fixtmp);
				} else {
					// The first part of the airway now ends at the fix before the new one; what
					// follows restarts with its first fix plain and, if more remain, a new label.
					fixes.get(airwaystart).name = airwayname+"."+fixes.get(index-1).name;
					if (airwayend > index+1) {
						fixes.get(index+1).type = 0;
						if (airwayend > index+2)
							fixes.add(index+2, new Fix(airwayname+"."+fixes.get(airwayend-1).name, 0, 0, 3));
					}
				}
			} 
		}
		
		// A new airport refreshes the highlights and restarts the bulk weather update after 5
		// seconds. The earlier pending run is removed, so several quick additions lead to one
		// update.
		if (fix.type == 1) {
			app.postNewWeatherHighlights();
			app.removeCallbacks(flightPlanWeatherUpdater);
			app.postDelayed(flightPlanWeatherUpdater, 5000L);
		}
		} finally {
			fixes.unlock();
		}
		// Runs after the lock block; fixSegments takes the lock itself.
		fixSegments();

	}
	
	/**
	 * Appends at the end; the index is clamped in addFix.
	 */
	public void addFix(Fix fix) {
		addFix(fixes.size(), fix);
	}
	
	public void setImageViewer(ImageViewer iv_) {
		iv = iv_;
	}
	/**
	 * Puts the compact view back under parentGroup at a fixed width and hides it. summaryMode is
	 * set before the early return, so a view already in place only changes mode. During setLayout
	 * parentGroup is still null, so nothing is moved then.
	 */
	public void setViewSummary() {
		if (containerView == null) return;
		ViewGroup parentgroup = (ViewGroup) containerView.getParent();
		summaryMode = true;
		
		if (parentGroup != null && parentGroup == parentgroup) return;
		
		ViewGroup.LayoutParams lp = containerView.getLayoutParams();
		lp.width = iv.S(EldaTiaActivity.isXLargeScreen() ? 400.0 : 
			(EldaTiaActivity.isLargeScreen() ? 350.0 : 310.0));
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		
		containerView.setVisibility(View.GONE);
		containerView.findViewById(R.id.planning_button).setVisibility(View.VISIBLE);
		containerView.findViewById(R.id.planning_edit).setVisibility(View.GONE);
		
		if (parentGroup != null) {
			if (parentgroup != null)
				parentgroup.removeView(containerView);
			parentGroup.addView(containerView);
		}
		
		setupFlightPlanView();
		drawPlan(false);
	}
	
	/**
	 * Uses the activity's map fragment only when the activity has one.
	 */
	public void hideFlightPlanTab() {
		if (app == null) return;
		if (((EldaTiaActivity) app).mapFragment != null)
			((EldaTiaActivity) app).mapFragment.tabViewHide(R.id.tab_flightplan);
	}
	
	/**
	 * Switches to the full view and detaches it from its parent so the caller can add it
	 * elsewhere. The empty catch covers a view that has no parent.
	 */
	public View setViewFull() {
		hideFlightPlanTab();
		if (containerView != null) {
			summaryMode = false;
			ViewGroup.LayoutParams lp = containerView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			containerView.setVisibility(View.VISIBLE);
			containerView.findViewById(R.id.planning_button).setVisibility(View.GONE);
			containerView.findViewById(R.id.planning_edit).setVisibility(View.VISIBLE);
			
			try {
			((ViewGroup)containerView.getParent()).removeView(containerView);
			} catch (Exception e) {}
			
			setupFlightPlanView();
			drawPlan(false);
		}
		return containerView;
	}
	
	
	/**
	 * Must run before drawing. It records the activity, context and inflater, creates the
	 * suggestion adapter and picks the entry font: a condensed face on screens that are not extra
	 * large. If finding the plan view or the summary setup throws, it returns before the speed,
	 * altitude and time controls are wired.
	 */
	public void setLayout(BaseActivity app_, Context ctx_, LinearLayout cv) {
		containerView = cv;
		app = app_;
		ctx = ctx_;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		waypointSuggestAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item);
		
		fpEntryFont = Typeface.create(
				EldaTiaActivity.isXLargeScreen() ? "sans-serif" : "sans-serif-condensed", Typeface.NORMAL);
		fpEntryFontSize = (EldaTiaActivity.isLargeScreen() ? 16 : 15);
		
		try {
			coreView = (LinearLayout) containerView.findViewById(R.id.fltplan);
			setViewSummary();
			parentGroup = (ViewGroup) containerView.getParent();
		} catch (Exception e) {
			return;
		}

		final Button timeModeButton;

		progressBar = (ProgressBar) containerView.findViewById(R.id.weather_caching_progress);
		progressBar.setVisibility(View.GONE);
		bulkWeatherUpdate = new WeatherUpdaterBulk(app, progressBar);



		final EditText speed = (EditText) containerView.findViewById(R.id.planning_speed_value);
		speed.setText(Integer.toString(planningSpeed));
		// The key is applied with onKeyDown before parsing, so the parsed text includes it. A
		// changed value, or 0 from empty or bad text, queues an in-place redraw and reports the
		// key as consumed.
		speed.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int eventAction = event.getAction();
				if (eventAction != KeyEvent.ACTION_DOWN)
					return false;
				v.onKeyDown(keyCode, event);
				boolean ret = false;
				int speed0 = planningSpeed;
				try {                 
					planningSpeed = Integer.parseInt(((EditText) v).getText().toString().trim());
				} catch (Exception e) {
					planningSpeed = 0;
				}
				if (speed0 != planningSpeed || planningSpeed == 0) {
					ret = true;
					asyncDrawPlan(true);
				}
				return ret;
		    }
		});
		speed.setSelectAllOnFocus(true);
		
		final EditText altitude = (EditText) containerView.findViewById(R.id.planning_alt_value);
		altitude.setText(String.format("%03d", planningAltFL));
		altitude.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int eventAction = event.getAction();
				if (eventAction != KeyEvent.ACTION_DOWN)
					return false;
				v.onKeyDown(keyCode, event);
				boolean ret = false;
				int alt = planningAltFL;
				try {                 
					planningAltFL = Integer.parseInt(((EditText) v).getText().toString().trim());
				} catch (Exception e) {
					planningAltFL = 0;
				}
				if (planningAltFL != alt || planningAltFL == 0) {
					ret = true;
					asyncDrawPlan(true);
				}
				return ret;
		    }
		});
		// On losing focus the field is rewritten as three digits, so a typed 8 shows as "008".
		altitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        if (!hasFocus && v != null) {
		            ((EditText)v).setText(String.format("%03d", planningAltFL));
		        }
		    }
		}); 
		altitude.setSelectAllOnFocus(true);

		
		timeModeButton = (Button) containerView.findViewById(R.id.fltplantimemode);
		timeModeButton.setText(timeModeLabels[timeMode]);
		// Cycles through the four modes, wrapping from 3 to 0. It also passes the mode to the
		// flight timer and refreshes the timer label before redrawing in place.
		timeModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timeMode = (timeMode + 1) % timeModeLabels.length;
					timeModeButton.setText(timeModeLabels[timeMode]);
					((EldaTiaActivity) app).flightTimer.setDisplayMode(timeMode);
					updateFlighTimerLabel();
					drawPlan(true);
				}
			});
		Button b = (Button) containerView.findViewById(R.id.planning_button);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EldaTiaActivity)app).showFullFlightPlan();
			}
		});
	}
	
	
	/**
	 * Modes 0 and 1 are elapsed-time modes and get "FT"; modes 2 and 3 are ETA modes and get "TO".
	 */
	public void updateFlighTimerLabel() {
		((TextView) containerView.findViewById(R.id.flighttimer_label))
			.setText(timeMode < 2 ? "FT" : "TO");
	}
	
	private static Fix getFix(String name) { return getFix(name, true); }
	/**
	 * Tries airport, named fix, user waypoint, coordinates and then radial/distance, and the first
	 * hit wins, so an airport ident hides a fix of the same name. radialDistanceFix resolves its
	 * base with searchRadialDist false, so radial forms cannot nest.
	 */
	private static Fix getFix(String name, boolean searchRadialDist) {
		Fix fix = airportFix(name);
		if (fix == null) fix = trueFix(name);
		if (fix == null)
			fix = waypointFix(name);
		if (fix == null)
			fix = coordinatesFix(name);
		if (fix == null && searchRadialDist)
			fix = radialDistanceFix(name);
		return fix;
	}
		
	/**
	 * Exact ident match, excluding idents that contain "-". Any exception, including an unopened
	 * database, gives null.
	 */
	private static Fix airportFix(String icao) {
		Cursor c = null;
		Fix fix = null;
		try {
			c = dbMain.query("airports", new String[]{"icao","lat","lon"}, "(icao = ?) AND (ident NOT LIKE '%-%')", new String[]{icao}, null, null, "icao");
			if (c.moveToFirst())
				fix = new Fix(c.getString(0), Float.parseFloat(c.getString(1)), Float.parseFloat(c.getString(2)), 1);
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		return fix;
	}

	/**
	 * The message includes the value of BaseActivity.getMethodName(1). A toast is shown only when
	 * an activity is attached.
	 */
	private void warnUpdateDatabase() {
		String s = "Airports database needs to be updated ("+BaseActivity.getMethodName(1)+")";
		Log.w("AirportsDB", s);
		if (app != null) 
			app.toast(s);
	}
	
	/**
	 * Uses the variation stored in the aliases table when the fix has a row there. Otherwise it
	 * negates the geomagnetic model's declination at the fix for the current time, so an east
	 * declination gives a negative value.
	 */
	private static double getVariation(Fix f) {
		Cursor c = null;
		boolean found = false;
		double variation = 0.0;
		
		try {
			c = dbMain.query("aliases", new String[] { "variation" }, "fix=?", new String[] { f.name }, null, null, null);
			if (c.moveToFirst()) {
				variation = c.getInt(0);
				found = true;
			}
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		
		return found ? variation : -new GeomagneticField((float) f.lat, (float) f.lon, 0.0f, System
				.currentTimeMillis()).getDeclination();
	}
	
	/**
	 * Changes the given Fix in place. The radial minus the variation gives the true course; with
	 * the model fallback that adds the declination. The fix is renamed "BASE/rrr/d" and becomes
	 * type 7, so "SEA/90/12" is named "SEA/090/12".
	 */
	private static Fix radialDistanceFix(Fix f, int radial, int distance) {
		BaseGeoPoint p = new BaseGeoPoint(f.lat, f.lon);
		p.translate(radial - getVariation(f), distance);
		f.name = String.format("%s/%03d/%d", f.name, GeoPoint.normalizeDirectionInt(radial), distance);
		f.lat = p.lat;
		f.lon = p.lon;
		f.type = 7;
		return f;
	}
	
	/**
	 * Needs exactly three "/" parts. Non-digits are stripped and "0" is prefixed, so "R090" reads
	 * 90 and an empty part reads 0, which is rejected. The radial must be 1 to 360 and the
	 * distance above 0.
	 */
	private static Fix radialDistanceFix(String fixstring) {
		String[] sections = fixstring.split("/");
		
		if (sections.length == 3) {
			try {
				Fix f = getFix(sections[0].trim(), false);
				if (f != null) {
					int radial = Integer.parseInt("0" + sections[1].replaceAll("[^0-9]", ""));
					int distance = Integer.parseInt("0" + sections[2].replaceAll("[^0-9]", ""));
					
					if (radial > 0 && radial <= 360 && distance > 0) return radialDistanceFix(f, radial, distance);
				}
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	/**
	 * Names that look like airways or match an ARTCC are refused before the query. Only the first
	 * matching row is used.
	 */
	private static Fix trueFix(String fixname) {
		Cursor c = null;
		Fix f = null;
		
		if (isArtcc(fixname) || isAirway(fixname)) return null;
		
		try {
			c = dbMain.query("fixes", new String[] { "fix", "lat", "lon" }, "fix = ?", new String[] { fixname }, null,
				null, null, "1");
			if (c.moveToFirst()) f = new Fix(c.getString(0), Float.parseFloat(c.getString(1)), Float.parseFloat(c
				.getString(2)), 0);
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		
		return f;
	}
	
	/**
	 * A user waypoint becomes a type 8 fix at its stored location.
	 */
	private static Fix waypointFix(String fixname) {
		Location lastLoc = UserWayPoints.getLocation(fixname);
		if (lastLoc != null) return new Fix(fixname, lastLoc.getLatitude(), lastLoc.getLongitude(), 8);
		
		return null;
	}
	
	public static boolean existsFix(String fixname) {
		// A null or empty name, or one getFix cannot resolve, counts as absent.
		return fixname == null || fixname.equals("") ? false : getFix(fixname) == null ? false : true;
	}
	
	/**
	 * Inserts after the fix at index. The default form passes the last index, which appends; on an
	 * empty plan it passes -1, which inserts at 0.
	 */
	public boolean addAirportOrFix(String afix, int index) {
		Fix f = getFix(afix);
		
		if (f != null) {
			addFix(index + 1, f);
			onFixCountChanged();
			drawPlan(false);
		}
		
		return f != null;
	}
	
	public boolean addAirportOrFix(String afix) {
		return addAirportOrFix(afix, fixes.size() - 1);
	}
	
	/**
	 * Lists route names that contain both fixes, leaving out arrival, departure and transition
	 * routes. Returns null when there are none or the query fails.
	 */
	private String[] findRoutes(String start, String destination) {
		ArrayList<String> routeNames = new ArrayList<String>();
		Cursor c = null;
		
		try {
			c = dbMain.query("fixes s, fixes e, routes r", new String[] { "r.name" },
				"s.fix = ? AND e.fix = ? AND s.route = e.route AND s.route = r.route",
				new String[] { start, destination }, "r.name", null, "r.name");
			
			while (c.moveToNext()) {
				String route = c.getString(0);
				
				if (route != null && !routeNames.contains(route) && !route.contains("ARRIVAL")
					&& !route.contains("DEPARTURE") && !route.contains("TRANSITION")) routeNames.add(route);
			}
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		
		return routeNames.size() > 0 ? (String[]) routeNames.toArray(new String[1]) : null;
	}
	
	public boolean addAirportOrFixWithRoutes(String dest) {
		return addAirportOrFixWithRoutes(dest, -1);
	}
	
	/**
	 * With fewer than two fixes this simply appends. Otherwise the fix goes after the leg where it
	 * adds the least extra distance.
	 */
	public boolean insertAirportOrFixWithRoutes(String dest) {
		try {
			fixes.lock();
			
			if (fixes.size() < 2) return addAirportOrFixWithRoutes(dest);
			
			Fix destFix = getFix(dest);
			
			if (destFix == null) return false;
			
			int saveIndex = -1;
			double minChange = 0;
			
			Location location = new Location("tmp");
			Location startLocation = new Location("start");
			Location endLocation = new Location("end");
			
			location.setLatitude(destFix.lat);
			location.setLongitude(destFix.lon);
			
			// Pick the leg whose detour through the new fix is shortest
			int ni;
			for (int index = 0; index < fixes.size() - 1; index = ni) {
				// Ignore labels
				ni = index + 1;
				for (; ni < fixes.size() && fixes.get(ni).isLabel(); ni++);
				if (ni >= fixes.size()) break;
				
				startLocation.setLatitude(fixes.get(index).lat);
				startLocation.setLongitude(fixes.get(index).lon);
				endLocation.setLatitude(fixes.get(ni).lat);
				endLocation.setLongitude(fixes.get(ni).lon);
				
				// The detour is start-to-new plus new-to-end minus start-to-end. A fix lying on
				// leg A-B adds about 0, so it goes after A rather than after any fix off to the
				// side.
				double change = startLocation.distanceTo(location) + endLocation.distanceTo(location)
					- startLocation.distanceTo(endLocation);
				
				if (saveIndex < 0 || change < minChange) {
					saveIndex = index;
					minChange = change;
				}
			}
			
			if (saveIndex > -1) return addAirportOrFixWithRoutes(dest, saveIndex);
		} finally {
			fixes.unlock();
		}
		
		return false;
	}
	
	/**
	 * If some route links the fix at viaindex to dest, the via menu is shown and true is returned
	 * at once; the insertion happens later in vialistener. A negative viaindex means the last fix.
	 */
	public boolean addAirportOrFixWithRoutes(String dest, int viaindex) {
		try {
			fixes.lock();
			
			if (viaindex < 0) viaindex = fixes.size() - 1;
			if (viaindex >= 0) {
				String[] routes = findRoutes(fixes.get(viaindex).name, dest);
				
				if (routes != null) {
					this.dest = dest;
					this.availableRoutes = routes;
					this.viapos = viaindex;
					
					// The menu listener is attached only for this call. Afterwards the viewer is
					// unregistered and made not long-clickable, so ordinary long presses on the
					// map do not open this menu.
					iv.setOnCreateContextMenuListener(viamaker);
					iv.showContextMenu();
					iv.setOnCreateContextMenuListener(null);
					app.unregisterForContextMenu(iv);
					iv.setLongClickable(false);
					
					return true;
				}
			}
		} finally {
			fixes.unlock();
		}
		
		return addAirportOrFix(dest, viaindex);
	}
	
	public boolean deleteAirportOrFix(String afix) {
		return deleteAirportOrFix(afix, false);
	}
	
	/**
	 * The name is resolved with getFix and compared case-insensitively with the resolved name, so
	 * "SEA/90/12" matches the stored "SEA/090/12". index-- makes the loop re-check the slot after
	 * a removal. Without removeAll it stops after the first match; dropFix may also remove
	 * subfixes.
	 */
	public boolean deleteAirportOrFix(String afix, boolean removeAll) {
		Fix delf = getFix(afix);
		if (delf == null) return false;
		boolean dropped = false;
		
		fixes.lock();
		
		try {
			for (int index = 0; index < fixes.size(); index++) {
				if ((!dropped || removeAll)) {
					if (fixes.get(index).name.equalsIgnoreCase(delf.name)) {
						dropFix(index--);
						dropped = true;
					}
				} else
					break;
			}
		} finally {
			fixes.unlock();
		}
		
		if (dropped) {
			onFixCountChanged();
			drawPlan(false);
		}
		
		return dropped;
	}
	
	/**
	 * The databases are static, so this closes them for every instance.
	 */
	protected void finalize() throws Throwable {
		closeDatabases();
		super.finalize();
	}
	
	/**
	 * Climbs from v to the view tagged as an inserter. Editable mode shows the text field and
	 * cancel button, refreshes suggestions and opens the keyboard. Otherwise the button is shown
	 * again and the suggestions are cleared after 10 seconds.
	 */
	private View setInserterMode(View v, boolean editable) {
		while (v != null && v.getTag(R.id.TAG_INSERTER) == null && v.getParent() != null)
			v = (View) v.getParent();
		
		if (v != null && v.getTag(R.id.TAG_INSERTER) != null) {
			View addButton = v.findViewById(R.id.insert);
			View inputEdit = v.findViewById(R.id.insert_waypoints);
			
			if (editable) {
				updateSuggestAdapter(false);
				addButton.setVisibility(View.GONE);
				inputEdit.setVisibility(View.VISIBLE);
				v.findViewById(R.id.drop).setVisibility(View.VISIBLE);
				BaseActivity.focusAndShowKeyboard((TextView) inputEdit);
			} else {
				app.hideSoftKeyboard();
				addButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.GONE);
				v.findViewById(R.id.drop).setVisibility(View.GONE);
				clearSuggestAdapter(10000);
			}
		}
		
		return v;
	}
	
	/**
	 * Index and zoom are stored as tags that doOK and the action handler read back. On Done the
	 * text is applied. On success the dialog, if any, is dismissed and the map may zoom; on
	 * failure true is returned so the action counts as handled and the text stays for editing.
	 */
	private MultiAutoCompleteTextView prepareWaypointEditText(View inserter, int index, boolean zoom,
		final AlertDialog dialog) {
		MultiAutoCompleteTextView editWaypoint = (MultiAutoCompleteTextView) inserter
			.findViewById(R.id.insert_waypoints);
		
		synchronized (waypointSuggestAdapter) {
			editWaypoint.setAdapter(waypointSuggestAdapter);
			editWaypoint.setTokenizer(new SpaceTokenizer());
		}
		editWaypoint.setTag(R.id.TAG_INDEX, index);
		editWaypoint.setTag(R.id.TAG_ZOOM, zoom);
		editWaypoint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					boolean failed = !doOK((EditText) v, false, null);
					if (!failed) {
						if (dialog != null) dialog.dismiss();
						Boolean zoom = (Boolean) v.getTag(R.id.TAG_ZOOM);
						if (zoom != null && zoom) zoomFlightPlanDelayed();
					}
					return failed;
				} else
					return false;
			}
		});
		editWaypoint.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		editWaypoint.addTextChangedListener(new FixInputTextWatcher(editWaypoint, dialog));
		
		return editWaypoint;
	}
	
	/**
	 * A null result counts as parsed. Otherwise the result is good unless fixFirstError is
	 * attached.
	 */
	private boolean isParseOK(Spannable result) {
		return result == null || result.getSpanEnd(fixFirstError) < 0;
	}
	
	/**
	 * Moves the error span onto the edit text. If appendPlan rewrote the text, for instance by
	 * upper-casing it or collapsing separators, the result replaces the text and the selection is
	 * clamped to its length. While correcting, the cursor stays put; otherwise it jumps to the end
	 * of the first error.
	 */
	private boolean setSelection(EditText et, Spannable result, boolean setText) {
		boolean parseOK = isParseOK(result);
		
		if (result != null) {
			int selectionStart = et.getSelectionStart();
			int selectionEnd = et.getSelectionEnd();
			int errorStart = result.getSpanStart(fixFirstError);
			int errorEnd = result.getSpanEnd(fixFirstError);
			
			et.getText().removeSpan(fixFirstError);
			
			if (!parseOK) {
				if (et.getText().toString().compareTo(result.toString()) != 0) {
					selectionEnd = Math.min(selectionEnd, result.length());
					selectionStart = Math.min(selectionStart, selectionEnd);
					et.setText(result);
				} else et.getText().setSpan(fixFirstError, errorStart, errorEnd, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			if (setText || parseOK)
				et.setSelection(selectionStart, selectionEnd);
			 else
				et.setSelection(errorEnd);
		}
		
		return parseOK;
	}
	
	/**
	 * With correcting true, appendPlan runs as a dry run that restores the plan afterwards; with
	 * false it applies the text. The completer character is added back to the returned text, so
	 * the separator just typed survives the rewrite.
	 */
	private boolean doOK(EditText et, boolean correcting, Character completer) {
		return setSelection(et, appendPlan(et.getText().toString(), (Integer) et.getTag(R.id.TAG_INDEX), correcting,
			completer), correcting);
	}
	
	/**
	 * Removes the open inserter and refreshes the rows in place.
	 */
	public void closeOpenInserter() {
		removeOpenInserter();
		drawPlan(true);
	}
	
	private void removeOpenInserter() {
		if (currentInserter != null) {
			LinearLayout parent = (LinearLayout) currentInserter.getParent();
			
			if (parent != null) parent.removeView(currentInserter);
			
			currentInserter = null;
		}
	}
	
	private void clearSuggestAdapter(long timeout) {
		app.postDelayed(clearSuggestAdapter, timeout);
	}
	
	/**
	 * Cancels any pending clear. Unless forced, a filled adapter is kept. Otherwise airport
	 * idents, live user waypoints, named fixes, "AIRWAY.FIX" pairs and procedure names are
	 * gathered on a background thread, then added and sorted on the UI thread.
	 */
	private void updateSuggestAdapter(boolean force) {
		app.removeCallbacks(clearSuggestAdapter);
		
		synchronized (waypointSuggestAdapter) {
			if (!force && waypointSuggestAdapter.getCount() > 0) return;
			
			waypointSuggestAdapter.clear();
			waypointSuggestAdapter.notifyDataSetChanged();
		}
		
		BaseActivity.backgroundTaskImmediate(new Thread("Update Waypoint Suggestions") {
			public void run() {
				Cursor c = null;
				final HashSet<String> waypoints = new HashSet<String>();
				
				try {
					c = dbMain.query("airports", new String[] { "distinct(icao)" }, null, null, null, null, null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbUser.query("userwaypoints", new String[] { "distinct(name)" }, "deleted='0'", null, null, null,
						null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbMain.query("fixes", new String[] { "distinct(fix)" }, null, null, null, null, null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					// Pairs the last word of each matching route name with each of its fixes, so a
					// route named "... V23" with fix SEA gives "V23.SEA".
					c = dbMain.query("routes r, fixes f", new String[] { "r.name", "f.fix" },
						"(r.route = f.route) AND (r.name like '%route no%' OR r.name like '%airway no%')", null, null,
						null, null);
					while (c.moveToNext()) {
						try {
							String[] pieces = c.getString(0).split(" ");
							waypoints.add(pieces[pieces.length - 1].trim().toUpperCase() + "."
								+ c.getString(1).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbMain.query("routes", new String[] { "distinct(name)" },
						"name like '%arrival%' OR name like '%departure%' OR name like '%transition%'", null, null, null,
						null);
					while (c.moveToNext()) {
						try {
							// Parentheses are removed, then the last word of a procedure name is
							// kept as a suggestion.
							String[] pieces = c.getString(0).replaceAll("[()]", "").split(" ");
							waypoints.add(pieces[pieces.length - 1].trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
				} catch (Exception e) {
					app.toast("Error updating waypoint suggestions");
					return;
				} finally {
					Database.safeCloseCursor(c);
				}
				
				if (waypoints.size() > 0)
				app.post(new Runnable() {
					public void run() {
						synchronized (waypointSuggestAdapter) {
							waypointSuggestAdapter.setNotifyOnChange(false);
							waypointSuggestAdapter.addAll(waypoints);
							waypointSuggestAdapter.sort(new Comparator<String>() {
								@Override
								public int compare(String lhs, String rhs) {
									return lhs.compareTo(rhs);
								}
							});
							waypointSuggestAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Only one inserter exists at a time. The final row starts as a plain add button that
	 * lastInsert makes editable. A mid-plan row opens ready to type and its add button does
	 * nothing.
	 */
	private View inserter(boolean finalinserter, int index) {
		removeOpenInserter();
		
		View inserter = inflater.inflate(R.layout.flightplan_insertrow, null);
		inserter.setTag(R.id.TAG_INSERTER, new Boolean(true));
		
		ImageView drop = (ImageView) inserter.findViewById(R.id.drop);
		drop.setOnClickListener(addCancel);
		app.setSelectableBackground(drop);
		
		prepareWaypointEditText(inserter, index, false, null);
		setInserterMode(inserter, !finalinserter);
		
		View insertButton = inserter.findViewById(R.id.insert);
		View inserterSeparator = inserter.findViewById(R.id.insertseparator);
		if (finalinserter) {
			insertButton.setOnClickListener(lastInsert);
			app.setSelectableBackground(insertButton);
			inserterSeparator.setVisibility(View.INVISIBLE);
		} else {
			insertButton.setOnClickListener(null);
			insertButton.setBackgroundColor(Color.TRANSPARENT);
			inserterSeparator.setVisibility(View.VISIBLE);
		}
		
		return inserter;
	}
	
	/**
	 * Shows the parsed text with its first error marked. After show, the positive button's
	 * listener is replaced by one that triggers the Done action, so the dialog closes only when
	 * the text parses. It inserts at index 0 because PlanSetterThread cleared the plan before the
	 * failed parse.
	 */
	private void correctPlan(final Spannable result, final boolean zoom) {
		View v = inflater.inflate(R.layout.flightplan_editdialog, null);
		updateSuggestAdapter(false);
		
		((TextView) v.findViewById(android.R.id.message))
			.setText("Errors were encountered while parsing requested flight plan. Please correct them and then try setting the plan again.");
		
		final AlertDialog dialog = new AlertDialog.Builder(app).setView(v).setTitle("Edit Flight Plan")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).setPositiveButton("Set Plan", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				app.hideSoftKeyboard();
				clearSuggestAdapter(10000);
			}
		});
		dialog.show();
		
		final EditText et = prepareWaypointEditText(v, 0, zoom, dialog);
		
		et.setText(result);
		et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		setSelection(et, result, false);
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		});
		
		BaseActivity.focusAndShowKeyboard(et);
	}
	
	/**
	 * The full route text, departure and arrival included; this is what the preferences and saved
	 * plans store.
	 */
	public String toString() {
		return getPlannedRoute(true);
	}
	
	/**
	 * With both airports known, KSEA, KPDX and route "BTG" give "KSEA to KPDX (BTG)". Otherwise it
	 * falls back to the full route text.
	 */
	public String getName() {
		String departure = getPlannedDeparture();
		String arrival = getPlannedArrival();
		String route = getPlannedRoute();
		
		if (departure.isEmpty() || arrival.isEmpty()) return toString();
		
		return departure + " to " + arrival + (!route.isEmpty() ? " (" + route + ")" : "");
	}
	
	private Fix sarFix(Location l, int numSarsSet) {
		// Numbers from 01 upward: numSarsSet 0 gives "SAR-01".
		String name = String.format("SAR-%02d", numSarsSet + 1);
		return new Fix(name, l.getLatitude(), l.getLongitude(), 6);
	}
	
	/**
	 * Adds the angle when clockwise and subtracts it otherwise, then normalizes with
	 * GeoPoint.normalizeDirectionInt; 350 plus 90 clockwise gives 440 before normalizing.
	 */
	private int sarRotate(int a1, int a2, boolean clockwise) {
		return GeoPoint.normalizeDirectionInt(a1 + (clockwise ? a2 : -a2));
	}
	
	/**
	 * The pattern passes the declination as n, so a magnetic angle is moved along the matching
	 * true direction.
	 */
	public static Location sarMove(Location l, double n, int angle, double d) {
		GeoPoint p = new GeoPoint(l);
		p.translate(angle + n, d);
		return p.asLocation();
	}

  /**
   * Reads "SAR(pattern,track,turn,length,spacing,legs)" anchored at the fix before beginIndex, so
   * index 0 is refused. It returns a type 5 label, holding the text in sardef, followed by the
   * generated SAR fixes, or null on any bad part. The local called speed is the fourth argument,
   * which addSar fills with the leg length.
   */
  private Fix[] parseSar(int beginIndex, String fix) {
    if (1 > beginIndex) return null;
    ArrayList<Fix> rfixes = new ArrayList<Fix>();
    try {
      FlightPlan.Fix beginPoint = fixes.get(beginIndex-1);
      double lat = beginPoint.lat;
      double lon = beginPoint.lon;
      if (!fix.startsWith("SAR(") || !fix.endsWith(")")) return null;
      String[] args = fix.substring(4,fix.length()-1).split(",");
      if (args.length < 4) return null;
      FlightPlan.Fix sar = new Fix(fix,lat,lon,5);
      sar.sardef = fix;

      int dist = 0;
      boolean toright = false;
      double spacing = 0.0;
      int lines = 0;
      double speed = 0.0;
      try {
        dist = Integer.parseInt(args[1]);
      } catch (Exception e) {
      }
      if (dist < 1) return null;
      // Any turn text that starts with "R" turns right; anything else turns left.
      toright = args[2].startsWith("R");
      try {
        speed = Double.parseDouble(args[3]);
      } catch (Exception e) {
      }
      if (args.length > 4) {
        try {
          spacing = Double.parseDouble(args[4]);
        } catch (Exception e) {
        }
        if (args.length > 5) {
          try {
            lines = Integer.parseInt(args[5]);
          } catch (Exception e) {
          }
        }
      }
      Location current = new Location("SAR");
      current.setLatitude(lat);
      current.setLongitude(lon);
      GeomagneticField gmf = new GeomagneticField((float)current.getLatitude(),(float)current.getLongitude(),
          (float)current.getAltitude(), System.currentTimeMillis());
      double variation = gmf.getDeclination();
      switch (args[0].charAt(0)) {
      case 'P':
        // Parallel track: each line is flown for the leg length, then the pattern turns 90, flies
        // the spacing and turns 90 again, flipping sides after each pair. "SAR(P,90,R,5.0,1.0,3)"
        // flies 090 for 5, 180 for 1, 270 for 5, 180 for 1 and 090 for 5, giving SAR-01 to SAR-05.
        if (lines <= 0 || spacing <= 0.0 || speed <= 0.0) return null;
        sar.name = "SAR (PARALLEL)";
        for (int i=0; i<lines; i++) {
          Location next = sarMove(current,variation,dist,speed);
          rfixes.add(sarFix(next,i*2));
          if (i<lines-1) {
            dist = sarRotate(dist,90,toright);
            next = sarMove(next,variation,dist,spacing);
            rfixes.add(sarFix(next,i*2+1));
            dist = sarRotate(dist,90,toright);
            toright = !toright;
          }
          current = next;
        }
        break;
      case 'E':
        // Expanding square: every leg turns 90 the same way and the length grows by one spacing
        // after each odd leg, so the legs run s, s, 2s, 2s, 3s and so on.
        if (lines <= 0 || spacing <= 0.0) return null;
        sar.name = "SAR (EXP SQR)";
        double cur_dist = spacing;
        for (int i=0; i<lines; i++) {
          Location next = sarMove(current,variation,dist,cur_dist);
          if (i%2 != 0) {
            cur_dist += spacing;
          }
          rfixes.add(sarFix(next,i));
          dist = sarRotate(dist,90,toright);
          current = next;
        }
        break;
      case 'S':
        // Sector search: seven legs turning 120 each. Legs 3 and 5 are twice the length, and the
        // seventh ends back at the start fix.
        if (speed <= 0.0) return null;
        sar.name = "SAR (SECTOR)";
        for (int i=0; i<7; i++) {
          Location next;
          if (i == 2 || i == 4) {
            next = sarMove(current,variation,dist,speed*2.0);
          } else if (i==6) {
            // last leg returns to the datum
            next = new Location("sector");
            next.setLatitude(lat);
            next.setLongitude(lon);
          } else {
            next = sarMove(current,variation,dist,speed);
          }
          Fix sectorFix = sarFix(next,i);
          rfixes.add(sectorFix);
          dist = sarRotate(dist,120,toright);
          current = next;
        }
        break;
      default:
        return null;
      }
      rfixes.add(0, sar);
      return rfixes.toArray(new Fix[rfixes.size()]);
    } catch (Exception e) {
      return null;
    }
  }
  

  /**
   * Uses a name rounded to 0.1 degree, so 47.26,-122.31 shows as "47.3,-122.3".
   */
  public static Fix coordinatesFix(double lat, double lon){
	  return coordinatesFix(lat,lon,null);
  }
  
  public static Fix coordinatesFix(double lat, double lon, String name){
    String latlon = Coordinates.coords2str(lat, lon, 2);
    if (name == null)
      name = String.format("%.1f,%.1f",((double)(Math.round(lat*10))/10.0), ((double)(Math.round(lon*10))/10.0));
    // sardef keeps the full coordinate string, so getPlannedRoute writes the exact position rather
    // than the rounded name.
    FlightPlan.Fix coords = new FlightPlan.Fix(name,lat,lon,0);
    coords.type = 7;
    coords.sardef = latlon;
    return coords;
  }

  public static Fix coordinatesFix(String llstring) {
      return coordinatesFix(llstring,true);
  }

  /**
   * One token is tried as MGRS and then UTM; two tokens are read as latitude and longitude. -1000
   * marks "not parsed". With menus on, a user waypoint at the parsed position is used in place of
   * a bare coordinate fix.
   */
  public static Fix coordinatesFix(String llstring, boolean menus) {
    Fix fix = null;
    String[] latlon = llstring.trim().replaceAll(" *,  *", ",").split(",");
    try {
      double lat, lon;
      lat = lon = -1000.0;
      if (latlon.length == 1) {
        Coordinates.LLCoords mgrs = Coordinates.MGRStoLL(latlon[0]);
        if (mgrs != null) {
          lat = mgrs.lat;
          lon = mgrs.lon;
        } else {
          Coordinates.LLCoords utm = Coordinates.UTMtoLL(Coordinates.parseUTMString(latlon[0]),null);
          if (utm != null) {
            lat = utm.lat;
            lon = utm.lon;
          }
        }
      } else if (latlon.length == 2) {
        lat = Coordinates.parseLatLon(latlon[0]);
        lon = Coordinates.parseLatLon(latlon[1]);
      }
      if (lat > -1000.0 && lon > -1000.0) {
        String userpoi = menus ? UserWayPoints.find(lat,lon) : null;
        fix = (userpoi != null)
            ? waypointFix(userpoi)
            : coordinatesFix(lat,lon);
      }
    } catch (Exception e) {
    }
    return fix;
  }

  public Spannable appendPlan(String definition) {
    return appendPlan(definition,fixes.size());
  }

  public Spannable appendPlan(String definition,int index) {
    return appendPlan(definition, index, false, null);
  }

  /**
   * Resolves each token of the normalized text in turn: DCT and empty tokens are skipped, then a
   * fix, a SAR pattern or an airway is tried. Text such as "KSEA V23 BTG KPDX" gives KSEA, the V23
   * airway to BTG, then KPDX. In remote mode, the dry run, only tokens up to the first error are
   * resolved, and the plan is always put back. A failed real run also restores it.
   */
  private Spannable appendPlan(String definition, int index, boolean remote, Character resumenav) {
    String[] copy = new String[0];
    if (definition != null)
       copy = definition.replaceAll("\\s+", " ")
                        .replaceAll(" *,  *", ",")
                        .replaceAll(String.format("[%s]+", "; "), " ")
                        .trim()
                        .toUpperCase()
                        .split(" ");
    SpannableStringBuilder erroneous = new SpannableStringBuilder();
    boolean firsttime = true;
    fixes.lock();
    try {
      // A shallow copy of the list: it holds the same Fix objects, which addFix may change, hence
      // the saved types and names below.
      FlightPlan.Fixes restore = new Fixes(fixes);
      // addFix changes types and label names of the fixes in place, so these are kept as well.
      int[] restoreTypes = new int[restore.size()];
      String[] restoreNames = new String[restore.size()];
      for (int i=0; i<restore.size(); i++) {
        restoreTypes[i] = restore.get(i).type;
        restoreNames[i] = restore.get(i).name;
      }
      for (int i=0; i<copy.length; i++) {
        if (copy[i] == null || copy[i].isEmpty() || copy[i].equals("DCT")) continue;
        int initindex = fixes.size();
        if (!remote || firsttime) {
          Fix fix = getFix(copy[i]);
          if (fix != null) {
            addFix(index,fix);
          } else {
            Fix fixlist[] = parseSar(index,copy[i]);
            if (fixlist != null) {
              for (int j=0; j<fixlist.length; j++) {
                addFix(index+j,fixlist[j]);
              }
            } else {
              // An airway-looking token takes the next token as its end, e.g. "V23" and "BTG"
              // become "V23.BTG", and that next token is set to null so it is skipped.
              if (isAirway(copy[i])) {
                if (i+1 < copy.length) {
                  copy[i] = copy[i] + "." + copy[i+1];
                  copy[i+1] = null;
                }
              }
              appendAirway(copy[i],index-1);
            }
          }
          // Advances the insertion point by the number of fixes this token added, so later tokens
          // follow them.
          index += fixes.size() - initindex;
        }
        if (erroneous.length() > 0) erroneous.append(" ");
        erroneous.append(copy[i]);
        // highlight the first entry that added no fix
        if (firsttime && fixes.size() == initindex) {
          erroneous.setSpan(
              !firsttime?new ForegroundColorSpan(Color.RED):fixFirstError,
              erroneous.length() - copy[i].length(), erroneous.length(),
              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          firsttime = false;
        }
      }
      // firsttime is still true only when every token added at least one fix.
      if (firsttime && !remote) {
        onFixCountChanged();
        app.postNewWeatherHighlights();
        asyncDrawPlan(false);
      } else {
        fixes.clear();
        fixes.addAll(restore);
        for (int i=0; i<restore.size(); i++) {
          restore.get(i).type = restoreTypes[i];
          restore.get(i).name = restoreNames[i];
        }
      }
    } finally {
      fixes.unlock();
    }
    return erroneous.append((resumenav != null) ? resumenav.toString() : "");
  }

  public void setPlan(String definition) {
	  setPlan(definition,false,null);
  }
  /**
   * The previous setter is only flagged; it checks the flag while waiting for the databases. The
   * resumenav argument reaches the thread as its zoom flag.
   */
  public void setPlan(String definition, boolean resumenav, Runnable callback) {
    if (this.planSetterThread != null) {
      this.planSetterThread.exit = true;
    }
    this.planSetterThread = BaseActivity.backgroundTaskImmediate(new PlanSetterThread("Set Flight Plan Thread",definition,resumenav,callback));
  }

  /**
   * Matches the first fix with the resolved name. If none exists it is appended first, then a
   * DIRECT to it is set up.
   */
  public void directTo(String name) {
    Fix fix = getFix(name);
    if (fix == null) return;
    fixes.lock();
    try {
      int j;
      for(j=0; j<fixes.size(); j++) {
        if (fixes.get(j).name.equals(fix.name)) {
          break;
        }
      }
      // Add the waypoint to the end of the plan if it isn't there
      if (fixes.size()==j) {
        addFix(fix);
      }
      if (fixes.size()>j) {
        setDirect(j);
      }
    } finally {
      fixes.unlock();
    }
  }
  
  public void store() { this.obtainFlightPlanName(); }
  /**
   * Deletion is soft: it sets the deleted flag and update time so the merge carries it to the
   * server. It matches by contents, so every plan with the same route text is marked.
   */
  public void delflightplan(SavedFlightPlan fp) {
	if (fp == null || fp.contents == null) return;
    try {
    	dbUser.execSQL("UPDATE flightplans SET deleted=1, updatetime = datetime('now') WHERE contents=?",new String[]{fp.contents});
    	mergeFlightPlansAsync();
    	app.toast("Deleted Plan "+fp.getName());
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
  /**
   * Makes sure the flightplan table holds a row, inserting one with fptype 1 when it is empty.
   */
  private static void checkFlightPlanTable() {
    Cursor c = null;
    try {
      c = dbUser.query("flightplan", new String[] {"fptype"}, null, null, null, null, null);
      if (!c.moveToFirst()) {
          dbUser.execSQL("INSERT INTO flightplan (fptype) VALUES (1)");
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Database.safeCloseCursor(c);
    }
  }
  public static boolean areDatabasesOpen() { return ((dbMain != null && dbMain.isOpen()) && (dbUser != null && dbUser.isOpen())); }
  /**
   * Waits for the paths and reuses any handle that is still open. Succeeds only when both
   * databases end up open.
   */
  public static boolean openDatabases(PathManager paths) {
    boolean opened = (paths != null && paths.waitUntilPathsInitialized());
    if (opened) {
      dbMain = (dbMain != null && dbMain.isOpen()) ? dbMain : Database.openMainDatabase(paths.dbloc.toString());
      dbUser = (dbUser != null && dbUser.isOpen()) ? dbUser : Database.openUserDatabase(paths.cdbloc.toString());
      if (dbUser != null && dbUser.isOpen()) {
        checkFlightPlanTable();
      }
      opened = areDatabasesOpen();
    }
    return opened;
  }
  public static void closeDatabases() {
    dbUser = Database.safeCloseDatabase(dbUser);
    dbMain = Database.safeCloseDatabase(dbMain);
  }

  /**
   * A non-null path registers one cookie watcher or updates its paths; null unregisters it and
   * closes the databases. Whenever both databases are open at the end, a server merge is started.
   */
  public static boolean init(PathManager paths) {
    if (paths != null) {
      if (cookieWatcher == null) {
        cookieWatcher = new CookieWatcher(paths);
        AuthFetcher.addCookieWatcher(cookieWatcher);
      }
      else cookieWatcher.paths = paths;
    } else {
      if (cookieWatcher != null) {
        AuthFetcher.removeCookieWatcher(cookieWatcher);
        cookieWatcher = null;
        closeDatabases();
      }
    }
    boolean ok = areDatabasesOpen();
    if (!ok && paths != null) ok = openDatabases(paths);
    if (ok) mergeFlightPlansAsync();
    return ok;
  }
  
  public static void mergeFlightPlansAsync() {
	  // Reading the local table first lets the selectors show local plans before the server
	  // answers.
	  loadFlightPlansLocal();  // sync up local db to array
	  int mergedelay = nondeletedplans.size() > 0 ?
			  5000 /* merge plans after 5 seconds if you have local plans */ :
			  1000 /* merge plans sooner if no local plans */;
	  BaseActivity.backgroundTaskShort(new Thread("Merge Flight Plans") {
		  @Override
		  public void run() {
			  mergeFlightPlans();
		  }
	  }, mergedelay);
  }
  
  /**
   * Posts every plan, deleted ones too, as tab-separated "name, contents, updatetime, deleted"
   * lines. The reply lines are read as "updatetime, deleted, name, contents"; lines with fewer
   * than four fields are dropped. A non-empty reply replaces allplans and is written to the table.
   * An empty reply or an error keeps the local set. Nothing is sent without an auth cookie.
   */
  private static void mergeFlightPlans() {
	  // send local plans to the server and receive the merged list
	  String urlstr = BaseActivity.getEldaTiaFullUrl("/ss/rs/ufps.php");

	  if (AuthFetcher.hasCookie()) {
		  StringBuilder contents = new StringBuilder("");
		  List<String> lines = new LinkedList<String>();
		  synchronized (allplans) {
			  for (int i=0; i<allplans.size(); i++) {
				  SavedFlightPlan fp = allplans.get(i);
				  contents.append(fp.getName()+"\t");
				  contents.append(fp.contents+"\t");
				  contents.append(fp.updatetime+"\t");
				  contents.append((fp.deleted ? "1" : "0")+"\r\n");
			  }
		  }
		  HttpURLConnection conn = null;
		  try {
			  // The multipart boundary is the current time in hex.
			  String boundary = Long.toHexString(System.currentTimeMillis());
			  conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlstr).openConnection());
			  conn.setDoInput(true);
			  conn.setDoOutput(true);
			  conn.setUseCaches(false);
			  conn.setRequestMethod("POST");
			  conn.setRequestProperty("Connection", "Keep-Alive");
			  conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			  conn.setRequestProperty("Cookie",AuthFetcher.getAuthCookie());
			  // Tags this thread's network traffic with the thread id for the platform's traffic
			  // accounting.
			  TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
			  OutputStream out = conn.getOutputStream();
			  out.write(("--" + boundary + "\r\n").getBytes());
			  out.write("Content-Disposition: form-data; name=\"ufps\"; filename=\"ufps.txt\"\r\n\r\n".getBytes());
			  out.write(contents.toString().getBytes());
			  out.write(("\r\n--" + boundary + "--\r\n").getBytes());
			  out.close();
			  String line;
			  BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			  while ((line = reader.readLine()) != null) {
				  lines.add(line);
			  }
			  reader.close();
			  if (lines.size() > 0) {
				  synchronized (allplans) {
					  allplans.clear();
					  for (int i=0; i<lines.size(); i++) {
						  String[] fields = lines.get(i).split("\\t");
						  if (fields.length > 3) {
							  SavedFlightPlan fp = new SavedFlightPlan();
							  fp.updatetime = fields[0];
							  fp.deleted = Integer.parseInt(fields[1]) > 0;
							  fp.setName(fields[2]);
							  fp.contents = fields[3];
							  allplans.add(fp);
						  }
					  }
				  }
				  saveFlightPlansLocal();  // sync up db
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
		  } finally {
			  if (conn != null) conn.disconnect();
		  }
		  loadFlightPlansLocal();  // sync up array
	  }
  }
  /**
   * Rebuilds both lists from the table under the allplans monitor; nondeletedplans is sorted by
   * display name.
   */
  private static void loadFlightPlansLocal() {
	  Cursor c = null;
	  try {
		  c = dbUser.query("flightplans",new String[]{"name","contents","updatetime","deleted"},null,null,null,null,null);
		  synchronized (allplans) {
			  allplans.clear();
			  nondeletedplans.clear();
			  while (c.moveToNext()) {
				  SavedFlightPlan fp = new SavedFlightPlan();
				  fp.setName(c.getString(0));
				  fp.contents = c.getString(1);
				  fp.updatetime = c.getString(2);
				  fp.deleted = c.getInt(3) > 0;
				  allplans.add(fp);
				  if (!fp.deleted) nondeletedplans.add(fp);
			  }
			  Collections.sort(nondeletedplans);
		  }
      } catch (Exception e) { e.printStackTrace(); } finally { Database.safeCloseCursor(c); }
  }
  /**
   * Works from a snapshot so the monitor is not held during database writes. The table is emptied
   * and then refilled row by row.
   */
  public static void saveFlightPlansLocal() {
	  List<SavedFlightPlan> contents;
	  synchronized (allplans) {
		  contents = new ArrayList<SavedFlightPlan>(allplans);
	  }
	  try {
		  FlightPlan.dbUser.delete("flightplans", null, null);
		  for (SavedFlightPlan fp : contents) {
			  if (fp != null) {
				  FlightPlan.dbUser.execSQL("REPLACE INTO flightplans (name, contents, updatetime, deleted) VALUES (?, ?, ?, ?)",
				  new String[] { fp.getName(), fp.contents, fp.updatetime, fp.deleted ? "1" : "0" });
			  }
		  }
	  } catch (Exception e) {
        e.printStackTrace();
      }
  }

	// To be run when the user selects a flight plan
	private abstract class PlanSelectorListener implements Runnable {
		/**
		 * Filled by select just before run, with the snapshot array and the index that was
		 * clicked.
		 */
		public SavedFlightPlan[] plans;
		public int index;
	}

	/**
	 * The array is a snapshot, so a merge finishing while the dialog is open cannot shift the
	 * indexes behind it.
	 */
	private void select (final String title, final PlanSelectorListener todo) {
		// Convert list to array
		final SavedFlightPlan plans[];
		synchronized (allplans) {
			plans = nondeletedplans.toArray(new SavedFlightPlan[nondeletedplans.size()]);
		}
		if (plans.length > 0) {
			// Build a list dialog with a cancel button
			DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int n) {
					todo.plans = plans;
					todo.index = n;
					todo.run();
				}
			};
			new AlertDialog.Builder(app)
			.setAdapter(new ArrayAdapter<>(app,
					android.R.layout.simple_spinner_dropdown_item,
					plans), o)
					.setTitle(title)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { return; } })
					.show();
		} else {
			app.toast("No saved flight plans");
		}
	}

	/**
	 * Loading goes through setPlan, so the plan is replaced on a background thread.
	 */
	public void load() {
		select("Select Flight Plan to Load", new PlanSelectorListener() {
			@Override
			public void run() {
				try { app.toast("Loading flight plan "+plans[index].name); setPlan(plans[index].contents); } catch (Exception e) { }
			}
		});
	}

	/**
	 * A second dialog asks for confirmation before the soft delete.
	 */
	public void delete() {
		select("Select Flight Plan to Delete", new PlanSelectorListener() {
			@Override
			public void run() {
				// Confirm if the user really wishes to delete the flight plan
				final SavedFlightPlan flightplan = plans[index];
				new AlertDialog.Builder(app)
				.setMessage("Do you want to delete flight plan "+flightplan.name+"?")
				.setTitle("Confirm Flight Plan Delete")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { try { delflightplan(flightplan); } catch (Exception e) { } } })
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { return; } })
				.create().show();
			}
		});
	}

	/**
	 * Reverses the plan and rebuilds each airway for the opposite direction. A, E, V1.C, B, C, D
	 * becomes D, C, V1.E, B, E, A. SAR labels are dropped, SAR points become coordinate fixes, and
	 * all segment marks are cleared. The Fix objects are changed in place.
	 */
	public void invert() {
		Fixes newfixes = new Fixes();
		deleteDirects();
		fixes.lock();
		String departure = "", arrival = "";
		try {
			for (int i=0;i<fixes.size();i++) {
				Fix current = fixes.get(i),
				// The next one
				next = (i<fixes.size()-1) ? fixes.get(i+1) : null;
				// Airway label: remember the airway name
				if (current.type==3) departure = current.name.split("\\.")[0];
				else if (current.type!=5) {
					// Insert GeoPoint-based position as a fix
					if (current.type==6) current = coordinatesFix(current.lat,current.lon);
					// Last fix of an airway becomes its start in the inverted plan
					if (current.type==4 && (next==null||next.type!=4)) {
						// In reverse, this last airway fix becomes the entry; the label gets the
						// airway name and the old entry fix as its new end.
						newfixes.add(0, new Fix(departure+"."+arrival,0,0, 3));
						current.type = 0;
					}
					// If the next one is an airway label then this fix becomes its end
					if (next != null && next.type==3) {
						// The fix just before a label becomes the last airway fix of the reversed
						// airway.
						current.type = 4;
						arrival = current.name;
					}
					current.segment = R.drawable.segmentnone;
					newfixes.add(0,current);
				}
			}
			fixes.clear();
			fixes.addAll(newfixes);
		} finally {
			fixes.unlock();
		}
		drawPlan(false);
	}

	// Add an airway and populate the fixes
	public boolean appendAirway(String name) { return appendAirway(name, fixes.size()-1); }
	/**
	 * name is "AIRWAY.END" or "AIRWAY.X.END" and the airway starts at the fix at position; no
	 * redraw is done here.
	 */
	private boolean appendAirway(final String name, final int position) {
		return loadAirway(position,name,-1,null);
	}
	
	private void clearFlightPlanCache() {
		cachedPlannedDeparture = null;
		cachedPlannedArrival = null;
	}
	
	// Get planned departure point
	public String getPlannedDeparture() {
		// Empty, not null, when the first fix is not an airport, so the cache still avoids another
		// scan.
		if (cachedPlannedDeparture!=null) return cachedPlannedDeparture;
		fixes.lock();
		try {
			if (fixes.size()>0&&fixes.get(0).type==1) cachedPlannedDeparture = fixes.get(0).name;
			else cachedPlannedDeparture = "";
		} finally {
			fixes.unlock();
		}
		return cachedPlannedDeparture;
	}

	// Get the planned arrival point from the flight plan
	public String getPlannedArrival() {
		// Needs at least two fixes, so a lone airport is a departure but not an arrival.
		if (cachedPlannedArrival!=null) return cachedPlannedArrival;
		fixes.lock();
		try {
			if (fixes.size()>1&&fixes.get(fixes.size()-1).type==1) cachedPlannedArrival = fixes.get(fixes.size()-1).name;
			else cachedPlannedArrival = "";
		} finally {
			fixes.unlock();
		}
		return cachedPlannedArrival;
	}

	public String getPlannedRoute() {
		return getPlannedRoute(false);
	}
	// Get the route clause out of the flight plan
	public String getPlannedRoute(boolean include_da) {
		// Leaves out airway fixes, SAR fixes and DIRECTs; without include_da it also leaves out
		// the first and last airports. For KSEA, V23.BTG, X, BTG, KPDX it gives
		// "KSEA;V23.BTG;KPDX", or "V23.BTG" without them. An empty clause becomes "DCT".
		StringBuilder plan = new StringBuilder();
		fixes.lock();
		try {
			for (int i=0; i<fixes.size(); i++) {
				Fix fix = fixes.get(i);
				if (fix.type==4
				||fix.type==6
				||fix.type==2
				||!include_da&&fix.type==1&&(i==0||i==fixes.size()-1)) continue;
				plan.append(plan.length()>0?";":"");
				// SAR fix
				plan.append(fix.sardef!=null?fix.sardef
					// Coordinates
					:fix.type==8||fix.type==7?Coordinates.coords2str(fix.lat, fix.lon, 2)
					// Or a name
					:fix.name);
			}
		} finally {
			fixes.unlock();
		}
		if (!include_da&&plan.length()==0) plan.append("DCT");
		return plan.toString();
	}

	// Gets the planned TAS, optionally converted to the display unit
	public String getTAS(boolean factored) {
		// Factored divides by the unit factor and rounds; unfactored gives the raw figure.
		return String.format("%d",factored ? Math.round(planningSpeed / BaseActivity.getUnitFactorFromNM()) : planningSpeed);
	}
	public String getTAS() {
		return getTAS(false);
	}
	// Gets the planned altitude
	public String getALT() {
		return String.format("%03d", planningAltFL);
	}

	// Returns ETE as 4-digit string
	public String getETE() {

		// 1.75 hours rounds to 105 minutes, giving "0145".
		int minutes = (int)Math.round(planningTime * 60.0);

		return String.format("%02d%02d", minutes / 60, minutes % 60);
	}
	public double getPlannedTime() {
		return planningTime;
	}
	
	/**
	 * Counts the rows that have a position, leaving out airway and SAR labels.
	 */
	public int getNonLabelCount() {
		int count=0;
		fixes.lock();
		try {
			for (int i=0;i<fixes.size();i++) {
				if (!fixes.get(i).isLabel()) count++;
			}
		} finally {
			fixes.unlock();
		}
		return count;
	}
	
	/**
	 * Needs a start fix and either an airway name or a route id with an end fix. The start may be
	 * fix1 or the route's first fix; sorting by start id descending picks fix1 when it lies on the
	 * route. Only found routes are cached.
	 */
	private RouteInfo getRouteInfo(final String fix1, final String airway, final int routeid, final String fix2) {
		// If there is a valid start point and (airway name or route id and endpoint)
		if (fix1 != null && (airway!=null || routeid>0 && fix2!=null)) {
			
			RouteInfo result = null;
			
			String cachekey = String.format("%s|%s|%d|%s",fix1,airway==null?"":airway,routeid,fix2!=null?fix2:"");
			result = routeInfoLookupCache.get(cachekey);
			
			// If the route lookup is cached, take it here
			if (result != null) return result;
			
			// Look up the route in the database
			Cursor c = null;
			try {
				String[] dp = {"r.route","r.name","fs.fix as startpoint","fe.fix as endpoint"};
				if (airway != null) {
					String[] airway_dots = airway.trim().split("\\.");
					// Illegal name
					if (airway_dots.length<2||!Character.isLetter(airway_dots[0].charAt(0))) return result;
					// Three parts "A.B.END" match routes whose name contains "(A.B)" and end at
					// END.
					if (airway_dots.length==3) {
						c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							dp, 	// fields
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.name LIKE ?",
							new String[] { fix1, airway_dots[2], "%("+airway_dots[0]+"."+airway_dots[1]+")%" }, // selectionArgs
							null, // grouping
							null, // having
							"r.route, fs._id desc",
							"1"
						);
					} else {
						// Normal search
						c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							dp, 	// fields
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.name LIKE ?",
							new String[] { fix1, airway_dots[1], "%"+airway_dots[0] }, // selectionArgs
							null, // grouping
							null, // having
							"r.route, fs._id desc",
							"1"
						);
						// Two parts "A.B" first try a route named "...A" ending at B; failing
						// that, a route whose name contains "(A.B)", run up to its last fix.
						if (c == null || c.getCount()==0) {
							Database.safeCloseCursor(c);
							// Fall back to the route ending at its last fix
							c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
								dp, 	// fields
								"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe._id = ends.last_id AND r.name LIKE ?",
								new String[] { fix1, "%("+airway_dots[0]+"."+airway_dots[1]+")%" }, // selectionArgs
								null, // grouping
								null, // having
								"r.route, fs._id desc",
								"1"
							);
						}
					}
				} else {
					// By route id
					c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
						dp, 	// fields
						"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.route = ?",
						// If airway is null, routeid and fix2 are used instead
						new String[] { fix1, fix2, Integer.toString(routeid) }, // selectionArgs
						null, // grouping
						null, // having
						"r.route, fs._id desc",
						"1"
					);
				}
				if (c != null) {
					if (c.moveToFirst()) {
						result = new RouteInfo(
							c.getInt(c.getColumnIndex("route")),
							c.getString(c.getColumnIndex("name")),
							c.getString(c.getColumnIndex("startpoint")),
							c.getString(c.getColumnIndex("endpoint"))
						);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
			
			if (result != null) routeInfoLookupCache.put(cachekey,result);
			
			return result;
		}
		// No name, either one is missing
		return null;
	}
	
	// Returns the fixes of the route passed, or null if they could not be found.
	private Fix[] getRouteFixes(final int route) {
		// All fixes of the route in id order, as type 4 fixes. An empty result is not cached, so
		// it is queried again next time.
		Fix[] subplan = routeWaypointsLookupCache.get(route);
		if (subplan != null) return subplan;
		// Get the fixes
		Cursor c = null;
		try {
			c = dbMain.query
			(
				"fixes",
				new String[]{"_id","fix","lat","lon"},	// select
				"route="+route, 						// where
				null, 									// where arg
				null, 									// group
				null, 									// having
				"_id"	 								// order
			);
			int count = c.getCount();
			// If none found, return null (which is also not in the cache)
			if (count>0) {
				// Go through the airway fixes and add them
				subplan = new Fix[count];
				for (int i=0; i<count; i++) {
					c.moveToPosition(i);
					subplan[i] = new Fix(c.getString(1),c.getDouble(2),c.getDouble(3), 4);
				}
				// Add it to the cache
				routeWaypointsLookupCache.put(route, subplan);
			}
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		return subplan;
	}

	// Inserts the fixes of an airway after the fix at the given position
	private boolean loadAirway(final int position, final String airway, final int routeid, final String endfix) {
		// Works out the start and end indexes of the route (the last occurrence wins if a name
		// repeats). If the current fix is not the route's start, a plain entry fix is added; then
		// a label and the fixes between come after it. With route P, Q, R, S from R to P, the
		// label "X.P" is followed by Q and P.
		fixes.lock();
		try {
			if (position<0||position>=fixes.size()) return false;
			int insert = position+1;
			String startname = fixes.get(position).name;
			RouteInfo info = getRouteInfo(startname, airway, routeid, endfix);
			Fix[] routefixes = info!=null ? getRouteFixes(info.id) : null;
			if (routefixes == null) return false;
			int start=-1, end=-1;
			for (int i=0;i<routefixes.length;i++) {
				if (routefixes[i].name.equals(info.fixStart)) start = i;
				if (routefixes[i].name.equals(info.fixEnd)) end = i;
			}
			// A route that lacks either end, or starts and ends on the same fix, loads nothing.
			if (end<=-1||start<=-1||end==start) return false;
			// Entry point of the airway is not the current fix, so add it
			// The route's fixes are shared through the lookup cache, so the plan gets copies that
			// later edits can change.
			if (!startname.equals(routefixes[start].name)) {
				fixes.add(insert, new Fix(routefixes[start].name, routefixes[start].lat, routefixes[start].lon, 0));
				insert = position+2;
			}
			String shortname = shortenAirwayName(info.nameFull);
			// A short name that already contains ".END" is used as it stands.
			String label = !shortname.contains("."+info.fixEnd) ? shortname+"."+info.fixEnd : shortname;
			// The airway fixes go right after the label, which addFix places at insert.
			int next = insert+1;
			addFix(insert, new Fix(label,0,0,3));
			// Walk the airway in the direction of the end fix
			int step = end>=start ? 1 : -1;
			for (int i=start+step; step<0 ? i>=end : i<=end; i+=step) {
				// Airway-like names and ARTCC codes inside a route are skipped.
				if (!isAirway(routefixes[i].name)&&!isArtcc(routefixes[i].name)) {
					fixes.add(next, new Fix(routefixes[i].name, routefixes[i].lat, routefixes[i].lon, 4));
					next++;
				}
			}
			onFixCountChanged();
			return true;
		} finally {
			fixes.unlock();
		}
	}

	// Adds a direct from the current position to the fix at the given position
	private void setDirect(int position) {
		// Nothing happens without a present position.
		GeoPoint from = iv.getMarkerCurrent();
		if (from == null) return;
		int crs = iv.getCRS();
		// In the air with a known course, the start of the DIRECT is the roll-out point of a
		// standard turn toward the fix. The loop keeps swinging around the turn centre until the
		// bearing to the fix is within 3 degrees of the course.
		if (crs>0&&iv.isInTheAir()) {
			Fix target = fixes.get(position);
			GeoPoint point = new GeoPoint(target.lat, target.lon);
			int turn = turnDegree(crs, from.bearingToTrue(point));
			Wallpaper.TurnCenterPoint center = Wallpaper.getStandardTurnCenter(from, (float) iv.getSpeed(), crs, turn>=0);
			// Follow a standard turn until heading roughly to the fix
			while (Math.abs(turn)>3) {
				float f = turn;
				from = new GeoPoint(center.geo.radial(center.radial+f, center.radius));
				center.radial += f;
				crs += turn;
				turn = turnDegree(crs, from.bearingToTrue(point));
			}
		}
		// The DIRECT goes right before the target, so activateSegment marks the target as a solo
		// segment; other DIRECTs are then removed.
		Fix direct = new Fix("DIRECT", from.lat, from.lon, 2);
		addFix(position, direct);
		activateSegment(position+1);
		deleteDirects(direct);
		onFixCountChanged();
		drawPlan(false);
	}

	private void deleteDirects() {
		deleteDirects(null);
	}

	// Removes all directs except the one passed
	private void deleteDirects(Fix keep) {
		// The inner while checks the same index again after dropFix removes a DIRECT, so
		// consecutive DIRECTs all go.
		fixes.lock();
		try {
			for (int i=0;i<fixes.size();i++) {
				while (i<fixes.size()&&fixes.get(i).type==2&&(keep==null||fixes.get(i)!=keep)) dropFix(i);
			}
		} finally {
			fixes.unlock();
		}
	}

	// Validates the SAR dialog and, unless only checking, adds the SAR after the given row
	private boolean addSar(int row, boolean checkonly) {
		// Validates the dialog and builds, for example, "SAR(P,90,R,5.0,1.0,3)". The track must be
		// 1 to 360 and every enabled field above 0. Any parse error gives false. When checkonly is
		// false, the pattern is added after row.
		View dialog = this.sardialog;
		if (dialog == null) return false;
		try {
			String pattern = ((Spinner) dialog.findViewById(R.id.sarpattern)).getSelectedItem().toString().substring(0, 1);
			int track = Integer.parseInt(((EditText) dialog.findViewById(R.id.sardtk)).getText().toString());
			if (track<1||track>360) return false;
			char turn = ((Spinner) dialog.findViewById(R.id.sarturn)).getSelectedItem().toString().charAt(0);
			double length = 0.0;
			if (dialog.findViewById(R.id.sarlen).isEnabled()) {
				length = Double.parseDouble(((EditText) dialog.findViewById(R.id.sarlen)).getText().toString());
				if (length<=0.0) return false;
			}
			double spacing = 0.0;
			if (dialog.findViewById(R.id.sarspacing).isEnabled()) {
				spacing = Double.parseDouble(((EditText) dialog.findViewById(R.id.sarspacing)).getText().toString());
				if (spacing<=0.0) return false;
			}
			int legs = 0;
			if (dialog.findViewById(R.id.sarlegs).isEnabled()) {
				legs = Integer.parseInt(((EditText) dialog.findViewById(R.id.sarlegs)).getText().toString());
				if (legs<=0) return false;
			}
			String sar = "SAR("+pattern+","+track+","+turn+","+length+","+spacing+","+legs+")";
			if (!checkonly) appendPlan(sar, row+1);
			return true;
		} catch (Exception e) { }
		return false;
	}

	private void showSar(final int row) {
		sardialog = app.inflateThemedView(R.layout.sardialog);
		// The row is stored as the view's tag so the spinner listener can revalidate against it.
		sardialog.setTag(Integer.valueOf(row));
		((EditText) sardialog.findViewById(R.id.sarstart)).setText(fixes.get(row).name);
		((Spinner) sardialog.findViewById(R.id.sarpattern)).setOnItemSelectedListener(saritemlistener);
		((EditText) sardialog.findViewById(R.id.sardtk)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlen)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarspacing)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlegs)).addTextChangedListener(sarwatcher);
		sarad = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
		.setView(sardialog)
		.setTitle("Search and Rescue")
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { sardialog = null; d.dismiss(); } })
		.setPositiveButton("Add SAR", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int n) {
				if (addSar(row, false)) {
					sardialog = null;
					d.dismiss();
				}
			}
		})
		.create();
		// Show must come before getButton, which returns the button only once the dialog is shown.
		sarad.show();
		// The add button starts disabled
		sarad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Tapping a row hides the tab, opens airport details for airports (mode 2 when the airport has
	 * new weather) and then selects the fix on the map with following turned off.
	 */
	private class PositionListener implements View.OnClickListener {
		Fix fix;
		public PositionListener(Fix fix) { this.fix = fix; }
		@Override public void onClick(View v) {
			if (iv==null) return;
			hideFlightPlanTab();
			if (fix.type==1) app.showAirportDetail(fix.name, false, fix.highlight ? 2 : 0);

			app.post(new Runnable() {
				public void run() {
					iv.setFollow(false);
					iv.selectFix(fix);
				}
			});
		}
	}
	
	private SpannableString condensedSpan(CharSequence s) {
		// Lets long route titles fit in the menu by switching them to the condensed face.
		SpannableString span1 = new SpannableString(s); 
		span1.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span1;
	}	
	
	public static boolean isAirway(String s1) {
		// a capital letter followed by digits only, at least 2 characters
		if (UserWayPoints.exists(s1) || s1.contains(",") || s1.length()<2) return false;
		for (int i1=0;i1<s1.length();i1++) {
			char c1 = s1.charAt(i1);
			if (c1<(i1==0?'A':'0') || c1>(i1==0?'Z':'9')) return false;
		}
		return true;
	}
	
	public int countIcao(String s1) {
		// Counts every row whose name matches, ignoring case, labels included.
		int count = 0;
		fixes.lock();
		try {
			for (Fix o1 : fixes) if (o1.name.equalsIgnoreCase(s1)) count++;
		} finally {
			fixes.unlock();
		}
		return count;
	}
	
	/**
	 * Lists the route's fixes, skipping airway-like and ARTCC names, from the first occurrence of
	 * the row's fix. For procedures (end true) only fixes from that point on are listed and only
	 * the route's last fix can be picked; otherwise all are listed and only the current one is
	 * disabled. Returns true when the current fix is the route's last listed fix.
	 */
	private boolean buildAirwayMenu(Fix rowFix, Menu m1, int routeid, boolean end) {
		Fix[] legs = getRouteFixes(routeid);
		int route_i = -1;
		boolean currentIsLast = false;

		if (legs!=null) {
			for (int i1=0;i1<legs.length && route_i<0;i1++) if (legs[i1].name.equals(rowFix.name)) route_i = i1;
			AirwayLoader airwayInsert = new AirwayLoader(rowFix, routeid);

			for (int i1=0;i1<legs.length;i1++) if (!isAirway(legs[i1].name) && !isArtcc(legs[i1].name)) {
				boolean column = i1==route_i;
				boolean afterColumn = i1>route_i;
				boolean last = i1==legs.length-1;	
				
				if (column || afterColumn || !end) {
					MenuItem mi = m1.add(0, (rowFix.row<<16) | routeid, 0, legs[i1].name);
					mi.setOnMenuItemClickListener(airwayInsert);
					mi.setEnabled(!column && (!end || last));
					currentIsLast = column && last;
				}
			}
		}

		return currentIsLast;
	}
	
	/**
	 * No rows or a failed query both count as the last fix, which keeps updateProcedures from
	 * adding the procedure.
	 */
	private boolean isLastFix(String fixName, int routeid) {
		Cursor c1 = null;
		try {
			c1 = dbMain.query("fixes", new String[] {"fix"}, "route = '" + routeid + "'", null, null, null, "_id DESC", "1");
			if (!c1.moveToFirst()) return true;
			return c1.getString(0).equals(fixName);
		} catch (Exception e) {
			warnUpdateDatabase();
			return true;
		} finally {
			Database.safeCloseCursor(c1);
		}
	}
	
	private String d2s(double d) {
		// 123.6 gives "124"; 12.34 gives "12.3".
		return d>=100 ? Long.toString(Math.round(d)) : Double.toString(Math.round(d*10)/10.0);
	}
	
	private static class XtkInfo {
		/**
		 * Cross-track in radians, plus whether it was measured from the leg's far end.
		 */
		double xtk;
		boolean rev;
		
		XtkInfo(double xtk2, boolean rev2) {
			xtk = xtk2;
			rev = rev2;
		}
	}
	
	public static int dtk(Location locHere, Location prevLoc, Location thisLoc, boolean elseMagnetic) {
		// Bearing from the nearest point on the leg's great circle to thisLoc. Despite its name,
		// elseMagnetic set to true asks for the true bearing.
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		GeoPoint thisLocPoint = new GeoPoint(thisLoc);
		return elseMagnetic ? nearest.bearingToTrue(thisLocPoint) : nearest.bearingToMag(thisLocPoint);
	}
	
	public static float xtk(Location locHere, Location prevLoc, Location thisLoc) {
		// Cross-track to the nearest great-circle point, rounded to 0.1.
		return (float)Math.round(xtkraw(locHere, prevLoc, thisLoc)*10)/10;
	}	

	private static double xtkraw(Location locHere, Location prevLoc, Location thisLoc) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		return xtk2raw(locHere, nearest.asLocation(), thisLoc);
	}
	
	public static int dtk2(Location locHere, Location prevLoc, Location thisLoc, boolean elseMagnetic) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		GeoPoint thisLocPoint = new GeoPoint(thisLoc);
		int direct = elseMagnetic ? nearest.bearingToTrue(thisLocPoint) : nearest.bearingToMag(thisLocPoint);
		// If the nearest point lies past thisLoc, both distances from prevLoc exceed the leg, so
		// the reciprocal course is returned.
		if (prevLoc.distanceTo(thisLoc)<=prevLoc.distanceTo(nearest.asLocation()) && thisLoc.distanceTo(nearest.asLocation())<=prevLoc.distanceTo(nearest.asLocation())) 
			direct = GeoPoint.normalizeDirectionInt(direct+180);
		return direct;
	}
	
	public static float xtk2(Location locHere, Location prevLoc, Location thisLoc) {
		return (float)Math.round(xtk2raw(locHere, prevLoc, thisLoc)*10)/10;
	}

	static double xtk2raw(Location locHere, Location prevLoc, Location thisLoc) {
		XtkInfo xtkinfo = xtkRadian(locHere, prevLoc, thisLoc);
		// The sign is flipped when the measurement came from the other end, so it stays relative
		// to the prevLoc-to-thisLoc direction.
		return distR2NM(xtkinfo.rev ? -xtkinfo.xtk : xtkinfo.xtk);
	}	

	private static XtkInfo xtkRadian(Location locHere, Location prevLoc, Location thisLoc) {
		boolean rev = false;
		// distanceTo gives metres; multiplying by 0.000539956803 (1/1852) gives nautical miles,
		// then distNM2R gives radians of arc.
		double dAD = distNM2R(prevLoc.distanceTo(locHere)*0.000539956803);
		double dBD = distNM2R(thisLoc.distanceTo(locHere)*0.000539956803);
		// measure from the nearer end of the leg
		if (dBD<dAD) { dAD=dBD; Location temp = prevLoc; prevLoc=thisLoc; thisLoc=temp; rev = true; }
		double DAD = Math.toRadians(prevLoc.bearingTo(locHere));
		double DAB = Math.toRadians(prevLoc.bearingTo(thisLoc));
		// The spherical cross-track formula, asin(sin d13 * sin(bearing13 - bearing12)), measured
		// from the nearer endpoint.
		double xtk = Math.asin(Math.sin(dAD)*Math.sin(DAD-DAB));
		return new XtkInfo(xtk, rev);	
	}
	
	public static GeoPoint getBigCirclePoint(Location locHere, Location prevLoc, Location thisLoc, boolean forSegment) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		
		// keep the point within the segment, snapping to the closer end
		if (forSegment) {
			// If either end is farther from the projected point than the leg is long, the point
			// lies outside the segment and snaps to the closer end.
			float dist1 = prevLoc.distanceTo(thisLoc);
			float dist2 = nearest.asLocation().distanceTo(prevLoc);
			float dist3 = nearest.asLocation().distanceTo(thisLoc);
			if (dist1<dist2 || dist1<dist3) {
				nearest = new GeoPoint(dist2<dist3 ? prevLoc : thisLoc);			
			}
		}
			
		return nearest;
	}

	public static GeoPoint getBigCirclePoint(Location locHere, Location prevLoc, Location thisLoc) {
		// golden-section search over the direction in which the cross-track distance vanishes
		double minTk = 1, maxTk = 360;
		// The step length is the present cross-track distance, so only the direction of the step
		// is searched.
		double saveXtk = Math.abs(xtk2raw(locHere, prevLoc, thisLoc));
		int noImprovement = 20;
		GeoPoint nearest = new GeoPoint(locHere);
		GeoPoint nearest2 = new GeoPoint(locHere);
	
		do {
			double tk1 = maxTk - (maxTk - minTk) / goldenRatio;
			double tk2 = minTk + (maxTk - minTk) / goldenRatio;
	
			nearest.lat = nearest2.lat = locHere.getLatitude();
			nearest.lon = nearest2.lon = locHere.getLongitude();
	
			nearest.translate(tk1, saveXtk);
			double f1 = Math.abs(xtk2raw(nearest.asLocation(), prevLoc, thisLoc));
			nearest2.translate(tk2, saveXtk);
			double f2 = Math.abs(xtk2raw(nearest2.asLocation(), prevLoc, thisLoc));
	
			// Accepts the first probe whose cross-track falls below 0.01.
			if (Math.min(f1, f2) < 0.01) {
				if (!(f1 < 0.01)) nearest = nearest2;
				break;
			}
	
			if (f1 < f2)
				maxTk = tk2;
			if (!(f1 < f2))
				minTk = tk1;
			// no convergence: fall back to the middle of the remaining interval
			if (noImprovement == 1)
				nearest = null;
		} while (--noImprovement > 0);
		
		if (nearest==null) {
			nearest = new GeoPoint(locHere);
			nearest.translate((minTk + maxTk) / 2, saveXtk);
		}
		
		return nearest;
	}
	
	/**
	 * Signed shortest turn: from 350 to 10 gives +20, and from 10 to 350 gives -20.
	 */
	public static int turnDegree(int prevFrom, int prevTo) {
		int degree = GeoPoint.normalizeDirectionInt(Math.abs(prevFrom - prevTo));
		int turn = Math.min(360-degree, degree);
		return GeoPoint.normalizeDirectionInt(prevFrom+turn)!=prevTo? -turn : turn;
	}
	
	/**
	 * Only within 5 nautical miles of thisLoc and with a known track. It sequences when turning
	 * from here toward the next fix takes no more than turning toward this fix along the desired
	 * track, and the track is within 50 degrees of the outbound leg; or when this fix already lies
	 * 90 or more degrees off the track.
	 */
	public static boolean shouldSequence(int trk, Location gpsPoint, Location prevLoc, Location thisLoc, Location nextLoc) {
		// should we advance the flight plan to the next fix?
		boolean sequence = false;

		int dtk1 = GeoPoint.normalizeDirectionInt(gpsPoint.bearingTo(thisLoc));
		
		if (trk > 0 && gpsPoint.distanceTo(thisLoc)*0.000539956803 < 5.0) {
			if (nextLoc!=null) {
				int dtk = dtk(gpsPoint, prevLoc, thisLoc, true);
				int dtk0b = GeoPoint.normalizeDirectionInt(gpsPoint.bearingTo(nextLoc));
				int dtk2b = GeoPoint.normalizeDirectionInt(thisLoc.bearingTo(nextLoc));
				sequence=Math.abs(turnDegree(dtk0b, dtk2b))<=Math.abs(turnDegree(dtk1, dtk)) && Math.abs(turnDegree(trk, dtk2b))<50;
			}
			if (!sequence) sequence = Math.abs(turnDegree(trk, dtk1)) >= 90;
		}
		
		return sequence;
	}
	
	public boolean activateSegment() {
		// Only in the air, using the GPS position.
		if (iv!=null && iv.isInTheAir()) return activateSegment(iv.getGPSLocation());
		return false;
	}
	
	/**
	 * Picks the leg whose clamped nearest point is closest to the GPS position and activates the
	 * leg ending at that fix. With fewer than two non-label fixes, -1 is passed and nothing is
	 * activated.
	 */
	private boolean activateSegment(Location gpsPoint) {
		double dtkbest = 0;
		int i1best = -1;
		
		fixes.lock();
		try {
			Fix prev = null;
			
			for (int i1 = 0; i1<fixes.size(); i1++) {
				Fix p1 = fixes.get(i1);
				if (p1.isLabel()) continue;

				if (prev!=null) {
					double dtk = gpsPoint.distanceTo(FlightPlan.getBigCirclePoint(gpsPoint, prev.getLocation(), p1.getLocation(), true).asLocation());
					if (i1best<0 || dtk<dtkbest) {
						dtkbest = dtk;
						i1best = i1;
					}
				}
				prev = p1;
			}
		} finally {
			fixes.unlock();
		}
		return activateSegment(i1best);
	}
	
	public void deactivateAll() {
		fixes.lock();
		try {
			for (int i1=0;i1<fixes.size();i1++) fixes.get(i1).segment = R.drawable.segmentnone;
		} finally {
			fixes.unlock();
		}
	}
	
	/**
	 * Refuses index 0, an out-of-range index and labels. A DIRECT just before makes a solo
	 * segment. Otherwise the previous non-label fix gets start, any labels between get continue,
	 * and the target gets end: for A, V1.C, B activating B, A is start, the label continue and B
	 * end.
	 */
	public boolean activateSegment(int index) {
		fixes.lock();
		try {
			if (index<=0 || index>=fixes.size() || fixes.get(index).isLabel()) return false;
		
			deactivateAll();
			
			if (index>0 && fixes.get(index-1).type==2) {
				fixes.get(index).segment = R.drawable.segmentsolo;
			} else {
				int se = index-1;
				
				while (se>=0 && fixes.get(se).isLabel()) se--;
				if (se<0) {
					fixes.get(index).segment = R.drawable.segmentsolo;
				} else {
					fixes.get(se++).segment = R.drawable.segmentstart; 
					while (se<index) fixes.get(se++).segment = R.drawable.segmentcont;
					fixes.get(index).segment = R.drawable.segmentend;
				}
			}
		} finally {
			fixes.unlock();
		}
		return true;
	}
	
	private void setupFlightPlanView() {
		// Styles the planning fields and sizes each column for small or large screens through
		// iv.S, so the image viewer must already be set.
		if (containerView==null) return;
		EditText planningSpeedField = (EditText)containerView.findViewById(R.id.planning_speed_value);
		planningSpeedField.setTextColor(Color.CYAN);

		EditText planningAltField = (EditText)containerView.findViewById(R.id.planning_alt_value);
		planningAltField.setTextColor(Color.CYAN);	
		
		Button speedAltButton = ((Button)containerView.findViewById(R.id.planning_button));
		// Reads like "TAS 120 <units> @ FL 043".
		speedAltButton.setText("TAS "+planningSpeed+" "+BaseActivity.getSpeedUnits()+" @ FL "+String.format("%03d", planningAltFL));
		speedAltButton.setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.planning_speed_label)).setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.planning_alt_label)).setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.flighttimer_label)).setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.flighttimer)).setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.wind_label)).setTypeface(fpEntryFont);
		TextView hdgLabel = (TextView)containerView.findViewById(R.id.hdg_label);
		hdgLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29);
		hdgLabel.setTypeface(fpEntryFont);
		TextView brgLabel = (TextView)containerView.findViewById(R.id.brg_label);
		brgLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29);
		brgLabel.setTypeface(fpEntryFont);
		TextView gsLabel = (TextView)containerView.findViewById(R.id.gs_label);
		gsLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(32);
		gsLabel.setTypeface(fpEntryFont);
		TextView disLabel = (TextView)containerView.findViewById(R.id.dis_label);
		disLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(44) : iv.S(34);
		disLabel.setTypeface(fpEntryFont);
		Button fltplantimemode = (Button)containerView.findViewById(R.id.fltplantimemode);
		fltplantimemode.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(91) : iv.S(76);
		fltplantimemode.setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.trip_label)).setTypeface(fpEntryFont);
		TextView totalView = (TextView)containerView.findViewById(R.id.totaldistance);
		totalView.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(40) : iv.S(32);
		totalView.setTypeface(fpEntryFont);
		totalView.setTextSize(fpEntryFontSize);
		TextView totalTime = (TextView)containerView.findViewById(R.id.planningtime);
		totalTime.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(65) : iv.S(50);
		totalTime.setTypeface(fpEntryFont);
		totalTime.setTextSize(fpEntryFontSize);
	}
	
	/**
	 * Narrow or summary layouts drop the wind, heading and ground-speed headers. The "Trip" label
	 * appears only when it is at least 50 scaled pixels wide.
	 */
	private void adjustLabelsVisibility() {
		boolean isRoom = isRoom();

		containerView.findViewById(R.id.wind_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.hdg_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.gs_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		
		TextView totalLabel = (TextView)containerView.findViewById(R.id.trip_label);
		totalLabel.setText(iv != null && totalLabel.getWidth()>=iv.S(50) ? "Trip" : "");
	}
		
	/**
	 * labels is drawPlan's update flag: refreshed rows keep their font and width. When any leg is
	 * active, every field first shows a placeholder such as "___@__", and only legs that get
	 * figures overwrite it. The click listener and context menu go only onto new non-label rows.
	 */
	private View adjustEntryRow(View layout, boolean labels, boolean expectedValues, PositionListener fixClickListen) {
		initEntryField((TextView)layout.findViewById(R.id.fixname), labels, false); 
		initEntryField((TextView)layout.findViewById(R.id.fixwind), labels, true, expectedValues ? "___@__" : "");
		initEntryField((TextView)layout.findViewById(R.id.fixheading), labels, true, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixbearing), labels, false, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixgroundspeed), labels, true, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixdistance), labels, false, expectedValues ? "____" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(44) : iv.S(34) ));
		initEntryField((TextView)layout.findViewById(R.id.fixete), labels, false, expectedValues ? "__:__" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(65) : iv.S(50) ));
		View highlight = layout.findViewById(R.id.highlight);
		if (fixClickListen!=null && !labels) {
			highlight.setClickable(true);
			highlight.setOnClickListener(fixClickListen);
			app.setSelectableBackground(highlight);
			
			app.registerForContextMenu(highlight);
			highlight.setOnCreateContextMenuListener(menumaker);
		}
		return highlight;
	}
	private void initEntryField(TextView field, boolean set, boolean conditional) { initEntryField(field, set, conditional, null, null); }
	private void initEntryField(TextView field, boolean set, boolean conditional, String watermark) { initEntryField(field, set, conditional, watermark, null); }
	/**
	 * Conditional fields are hidden when isRoom is false. The text is reset to the placeholder on
	 * every pass.
	 */
	private void initEntryField(TextView field, boolean set, boolean conditional, String watermark, Integer tmp) {
		if (field==null) return;
		if (!set) {
			if (iv != null && tmp != null) field.getLayoutParams().width = tmp;
			field.setTypeface(fpEntryFont);
			field.setTextSize(fpEntryFontSize);
		}
		
		if (conditional) field.setVisibility(isRoom() ? View.VISIBLE : View.GONE);
		if (watermark==null) watermark = "";
		if (!watermark.equals(field.getText())) field.setText(watermark);
	}
	
	/**
	 * Only the full view, with a container at least 400 scaled pixels wide.
	 */
	private boolean isRoom() {
		return !summaryMode && iv != null && containerView.getWidth() >= iv.S(400);
	}

	public void asyncDrawPlan(boolean postUpdate) {
		asyncDrawPlan(postUpdate, 100);
	}

	/**
	 * Cancels any pending redraw of the same kind before posting, so a burst of requests within
	 * the delay ends in one redraw.
	 */
	private void asyncDrawPlan(boolean postUpdate, long delay) {
		if (app != null) {
			Runnable cmd = cancelPendingDraw(postUpdate);
			app.postDelayed(cmd, delay);
		}
	}

	private Runnable cancelPendingDraw(boolean postUpdate) {
		Runnable cmd = postUpdate ? redrawPlanUpdate : redrawPlanRecalc;
		app.removeCallbacks(cmd);
		return cmd;
	}

	/**
	 * Full mode inflates a row per fix; update mode refreshes the existing rows and queues a full
	 * rebuild if they no longer match. Along the way it fills in leg figures and totals, sets the
	 * navigation readouts and may advance the active leg.
	 */
	private void drawPlan(boolean update) {
		try {
			if (coreView == null || containerView == null)
				return;

			fixes.lock();
			try {
				// This run replaces any queued redraw of the same kind.
				cancelPendingDraw(update);

				// A full rebuild discards the rows and the inserter and clears the cached
				// departure and arrival.
				if (!update) {
					removeOpenInserter();
					coreView.removeAllViews();
					clearFlightPlanCache();
				}
				adjustLabelsVisibility();

				XTK = null;
				DTK = null;
				DIS_NEXT = null;
				BRG_NEXT = null;
				DIS_DEST = null;

				// Below 10 is taken as no planned speed; in the air the GPS speed replaces it for
				// sequencing.
				double speed = planningSpeed < 10 ? 0 : planningSpeed;
				final boolean inTheAir = iv != null && iv.isInTheAir();
				GeoPoint myLocation = null;

				if (inTheAir) {
					myLocation = iv.getMarkerCurrent();
					speed = iv.getSpeed();

					// DIS_DEST is the distance from the present position to the last fix that has
					// a position.
					if (fixes.size() > 0)
						for (int i = fixes.size() - 1; i >= 0; i--) {
							Fix wpt = fixes.get(i);
							if (wpt.isLabel())
								continue;

							DIS_DEST = (float) myLocation.distanceToMiles(new GeoPoint(wpt.lat, wpt.lon));
							break;
						}
				}

				boolean anyActive = false;
				boolean nonActive = false;
				// Stops at the first active fix. nonActive ends true only when fixes exist and
				// none is active; then every leg gets figures. With an active leg, figures start
				// at its end fix and nonActive turns true after it.
				for (int i = 0; i < fixes.size() && !anyActive; i++) {
					anyActive = fixes.get(i).isActive(false);
					nonActive = !anyActive;
				}

				// An active leg makes no sense on the ground, so the marks are cleared and the
				// rows rebuilt once more, now with nothing active.
				if (!inTheAir && anyActive) {
					deactivateAll();
					drawPlan(false);
					return;
				}

				showstatus(inTheAir && fixes.size() > 0);

				// Active leg and the end of the leg after it, used for sequencing
				Location leg_true_start = null, leg_true_stop = null, leg_stop = null;
				int legStartNo = 0;
				int viewNo = 0;
				int fixNo = 0;
				boolean distZeroTimeError = false;
				boolean lastHidden = false;
				boolean allWindsKnown = true;
				double dist = 0.0;
				double time = 0.0;
				int bearingPrev = -1;
				GeoPoint prevLoc = null;

				// fixNo walks the fixes and viewNo walks the child rows; they drift apart when an
				// inserter row sits between them.
				while (fixNo < fixes.size()) {
					Fix fix = fixes.get(fixNo);
					View fixView = null;
					if (update) {
						fixView = coreView.getChildAt(viewNo);
					} else {
						int layout = fix.isLabel() ? R.layout.flightplan_airway : R.layout.flightplan_singlerow;
						fixView = inflater.inflate(layout, null);
					}
					if (update && fixView != null && fixView.getTag(R.id.TAG_INSERTER) != null) {
						// Skip over existing add button
						viewNo++;
						fixView = coreView.getChildAt(viewNo);
					}
					// In update mode, fewer rows than fixes ends the pass.
					if (fixView == null)
						break;

					TextView fixname = (TextView) fixView.findViewById(R.id.fixname);
					// A name mismatch means the rows no longer line up with the list; the trimmed
					// text is compared so the indent on subfixes does not count.
					if (update && !fix.name.equals(fixname.getText().toString().trim())) {
						// Rows no longer match the fixes, rebuild the whole list
						asyncDrawPlan(false);
						return;
					}

					PositionListener gotoposition = fix.isLabel() ? null : new PositionListener(fix);
					View rowbox = adjustEntryRow(fixView, update, anyActive, gotoposition);
					fixView.setTag(R.id.TAG_FIX, fix);
					String timestr = "";
					// Airway and SAR subfixes are indented by three spaces under their label.
					fixname.setText((fix.type == 4 || fix.type == 6 ? "   " : "") + fix.name);
					fixname.setTextColor(fix.highlight ? 0xFFFFDD31 : Color.CYAN);

					// The tags hold the fix index used by normalInsert and normalDrop. SAR subfix
					// rows get invisible buttons, since they cannot be inserted before or dropped.
					if (!update) {
						ImageView insert = (ImageView) fixView.findViewById(R.id.insert);
						insert.setOnClickListener(normalInsert);
						insert.setTag(fixNo);
						insert.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(insert);
						ImageView drop = (ImageView) fixView.findViewById(R.id.drop);
						drop.setOnClickListener(normalDrop);
						drop.setTag(fixNo);
						drop.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(drop);
					}
					((ImageView) fixView.findViewById(R.id.segment)).setImageResource(fix.segment);

					boolean N_A = false;
					if (!fix.isLabel()) {
						// Fixes are placed at the planning flight level: FL times 100 feet times
						// 0.3048 metres.
						GeoPoint loc = new GeoPoint(fix.lat, fix.lon, planningAltFL * 100 * 0.3048);

						// Find the end of the leg following the active one
						if (leg_true_stop != null && leg_stop == null) {
							// Once the active leg's end is known, the first later fix more than 5
							// seconds of flight from it becomes the end of the next leg, and its
							// index is saved for activation. A DIRECT in between cancels
							// sequencing for this pass.
							if (fix.type == 2) {
								leg_true_stop = null;
								leg_true_start = null;
							} else if (new GeoPoint(leg_true_stop).distanceToSeconds(loc, (float) speed) > 5.0f) {
								leg_stop = loc.asLocation();
								legStartNo = fixNo;
							}
						}

						if (fixNo > 0 && prevLoc != null) {

							final boolean hasActiveEnd = nonActive || fix.isActiveEnd();
							// Bearing from the previous fix, magnetic.
							int bearing = prevLoc.bearingToMag(loc); // magnetic, not true

							float dist_to_next = prevLoc.distanceToMiles(loc);
							// At the active end in the air, DTK and XTK come from the nearest
							// point on the leg's great circle, bearing and distance are taken from
							// the present position, and the leg's ends are kept for sequencing.
							if (inTheAir && fix.isActiveEnd()) {
								GeoPoint toGo = getBigCirclePoint(myLocation.asLocation(), prevLoc.asLocation(), loc.asLocation());

								DTK = toGo.bearingToMagRaw(loc);
								XTK = (float) BaseActivity.getMilesFromNM(xtk2raw(myLocation.asLocation(), toGo.asLocation(), loc.asLocation()));

								bearing = myLocation.bearingToMag(loc);
								BRG_NEXT = bearing;
								dist_to_next = myLocation.distanceToMiles(loc);
								DIS_NEXT = dist_to_next;

								leg_true_start = prevLoc.asLocation();
								leg_true_stop = loc.asLocation();

								updateStatusLine(dist_to_next, DTK, XTK);
								// Legs after the active one get their figures too
								nonActive = true;
							}

							if (hasActiveEnd) {
								TextView bearingTV = (TextView) fixView.findViewById(R.id.fixbearing);
								bearingTV.setText(String.format("%03d", bearing));
								bearingTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								TextView windSpeedAndDir = (TextView) fixView.findViewById(R.id.fixwind);

								Winds.Wind wind = iv != null ? iv.getWind(prevLoc, loc, true) : null;
								int wind_dir = 0;
								int wind_spd = 0;
								if (wind != null) {
									GeoPoint w = new GeoPoint(wind.lat, wind.lon, wind.alt * 0.3048);
									// Wind direction is turned from true to magnetic with the
									// declination at the wind's position, unless it is variable.
									wind_dir = wind.isVariable() ? wind.winddir : GeoPoint.normalizeDirectionInt(wind.winddir - w.getDeclination());
									wind_spd = (int) Math.round(BaseActivity.getMilesFromNM(wind.windspd));
								}

								fixView.setTag(R.id.TAG_WIND, wind);
								windSpeedAndDir.setText(String.format("%03d@%02d", wind_dir, wind_spd));
								allWindsKnown = allWindsKnown && wind != null;

								// Flipped to the direction the wind blows toward, as the wind
								// triangle below needs.
								wind_dir = GeoPoint.normalizeDirectionInt(wind_dir + 180);

								float heading;
								// The heading adds asin(windspeed * sin(course - windTo) / TAS).
								// Course 090, wind from 360 at 20 and TAS 120 gives asin(-20/120),
								// about -9.6, so a heading of 080.
								if (inTheAir && fix.isActiveEnd())
									heading = iv.getHDG();
								else
									heading = bearing + (float) Math.toDegrees(Math.asin(wind_spd * Math.sin(Math.toRadians(bearing - wind_dir)) / planningSpeed));

								int headingInt = GeoPoint.normalizeDirectionInt(heading);

								TextView headingTV = (TextView) fixView.findViewById(R.id.fixheading);
								headingTV.setText(String.format("%03d", headingInt));
								headingTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								// On the ground, ground speed is the wind component along the
								// course plus TAS times the cosine of the crab angle: 0 + 120 *
								// cos 10, about 118, in the example above. In the air the GPS
								// speed is used.
								double grnd_spd = inTheAir ? speed : (float) Math.cos(Math.toRadians(bearing - wind_dir)) * wind_spd
										+ (float) Math.cos(Math.toRadians(bearing - headingInt)) * planningSpeed;
								double legTime = 0.0;
								// A negative result is clamped to 0, and 0 marks the leg as
								// unflyable: "---" is shown, the row turns red and the total time
								// is flagged.
								grnd_spd = Math.max(0.0, grnd_spd);
								N_A = grnd_spd == 0.0;
								distZeroTimeError = distZeroTimeError || N_A;
								if (!N_A)
									legTime = dist_to_next / grnd_spd;

								TextView groundSpeedTV = (TextView) fixView.findViewById(R.id.fixgroundspeed);
								groundSpeedTV.setText(N_A ? "---" : Integer.toString((int) Math.round(grnd_spd)));
								groundSpeedTV.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

								TextView distanceTV = (TextView) fixView.findViewById(R.id.fixdistance);
								// After a hidden DIRECT row, distance and time are left blank on
								// the ground.
								distanceTV.setText((lastHidden && !inTheAir) ? "" : d2s(dist_to_next));
								distanceTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								dist += dist_to_next;
								time += legTime;

								TextView setete = (TextView) fixView.findViewById(R.id.fixete);
								if (N_A)
									timestr = "---";
								else if (!lastHidden || inTheAir)
									timestr = getTimeString(legTime, time);
								setete.setText(timestr);
								setete.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

								if (inTheAir && fix.isActiveEnd())
									updateStatusLine(Timer.getOffsetTime(null, legTime));

								// With muting on, a leg whose bearing equals the previous one is
								// greyed, except the active leg in the air.
								if (EldaTiaActivity.muteredundant) {
									if ((!inTheAir || !fix.isActiveEnd()) && bearingPrev == bearing) {
										((TextView) fixView.findViewById(R.id.fixbearing)).setTextColor(Color.GRAY);
										((TextView) fixView.findViewById(R.id.fixname)).setTextColor(Color.GRAY);
									}
									bearingPrev = bearing;
								}
							}
						} // END prevLoc != null

						// DIRECT rows are hidden but still serve as the start of the next leg.
						lastHidden = fix.type == 2;
						fixView.setVisibility(lastHidden ? View.GONE : View.VISIBLE);
						prevLoc = loc;
					}

					// Mark legs that cannot be flown at the computed ground speed
					if (N_A && rowbox != null)
						rowbox.setBackgroundColor(0xA0FF0000);
					else
						app.setSelectableBackground(rowbox);
					if (!update)
						coreView.addView(fixView);

					fixNo++;
					viewNo++;
				}

				// The final inserter is added only when none is open and not in wallpaper mode.
				if (currentInserter == null && !app.wallpaper) {
					currentInserter = inserter(true, fixNo);
					coreView.addView(currentInserter);
				}

				// Kept for getETE and getPlannedTime.
				planningTime = time;
				planningDist = dist;

				if (containerView != null) {
					TextView totaldistance = (TextView) containerView.findViewById(R.id.totaldistance);
					totaldistance.setText(d2s(dist));
					totaldistance.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

					TextView planningtime = (TextView) containerView.findViewById(R.id.planningtime);
					planningtime.setText(getTimeString(time));
					planningtime.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);
					planningtime.setBackgroundColor(distZeroTimeError ? 0xA0FF0000 : 0);
					((TextView) containerView.findViewById(R.id.planningtime_ext)).setBackgroundColor(distZeroTimeError ? 0xA0FF0000 : 0);

					// Planning speed and altitude are locked while in the air.
					for (int id : new int[] { R.id.planning_speed_value, R.id.planning_alt_value }) {
						EditText et = (EditText) containerView.findViewById(id);
						et.setEnabled(!inTheAir);
						et.setTextColor(inTheAir ? 0xFF999999 : Color.CYAN);
						if (inTheAir)
							et.clearFocus();
					}

					// The warning shows when any leg that got figures had no wind.
					containerView.findViewById(R.id.no_winds_aloft).setVisibility(allWindsKnown ? View.GONE : View.VISIBLE);
				}

				// With nothing active, the nearest leg is chosen. Otherwise the next leg is
				// activated only when a following leg end exists and Wallpaper.shouldSequence
				// agrees. Either change queues a full rebuild.
				if (!app.wallpaper && inTheAir) {
					boolean sequenced;
					if (!anyActive)
						sequenced = activateSegment(myLocation.asLocation());
					else
						sequenced = leg_stop != null
								&& Wallpaper.shouldSequence((int) Math.round(speed), iv.getCRS(), myLocation,
										new GeoPoint(leg_true_start), new GeoPoint(leg_true_stop), new GeoPoint(leg_stop))
								&& activateSegment(legStartNo);
					if (sequenced)
						asyncDrawPlan(false);
				}

				// A full rebuild also tells the map that its view changed.
				if (!update) {
					iv.viewportChanged(true); // Update screen
				}
			} finally {
				fixes.unlock();
			}
		} catch (Throwable thrown) {
			// The Throwable is rethrown as it is, without wrapping.
			throw rethrow$(thrown);
		}
	}

	/**
	 * The unchecked cast lets the compiler treat T as unchecked, so any Throwable, checked or not,
	 * is thrown unchanged and never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
		throw (T) t;
	}

	private void updateStatusLine(Calendar eta) {
		updateStatusLine(eta, (Float) null, (Float) null, (Float) null);
	}

	private void updateStatusLine(Float dis, Float dtk, Float xtk) {
		updateStatusLine(null, dis, dtk, xtk);
	}

	/**
	 * Null arguments leave their fields as they are. ETE is distance over GPS speed when airborne.
	 * A positive XTK shows a left arrow in front, a negative one a right arrow after, so 1.26
	 * reads "←1.3" and -0.5 reads "0.5→".
	 */
	private void updateStatusLine(Calendar eta, Float dis, Float dtk, Float xtk) {
		if (statusline == null)
			return;

		if (dis != null) {
			updateItemIfChanged(R.id.dis, d2s(dis));
			updateItemIfChanged(R.id.ete, iv != null && iv.isInTheAir() ? Timer.getFormattedTime(dis / iv.getSpeed(), true) : "__:__");
		}

		if (xtk != null) {
			float floatXTK = Math.round(xtk * 10.0f) / 10.0f;
			updateItemIfChanged(R.id.xtk, (floatXTK > 0 ? "\u2190" : "") + d2s(Math.abs(floatXTK)) + (floatXTK < 0 ? "\u2192" : ""));
		}

		if (dtk != null)
			updateItemIfChanged(R.id.dtk, String.format("%03d", GeoPoint.normalizeDirectionInt(dtk)));

		if (eta != null)
			updateItemIfChanged(R.id.eta, Timer.getFormattedOffsetTime(eta, 0.0d, timeMode != 2, false));
	}

	/**
	 * Writes only when the text changed, sparing layout passes on the frequent redraws.
	 */
	private void updateItemIfChanged(int id, String str) {
		TextView it = (TextView) statusline.findViewById(id);
		if (it != null && !str.equalsIgnoreCase(it.getText().toString()))
			it.setText(str);
	}

	private String getTimeString(double time) {
		return getTimeString(true, 0.0f, time);
	}

	private String getTimeString(double offset, double time) {
		return getTimeString(false, offset, time);
	}

	/**
	 * Absolute callers, such as the totals row, fall through from mode 0 to the cumulative format.
	 */
	private String getTimeString(boolean absolute, double offset, double time) {
		switch (timeMode) {
		case 0:
			if (!absolute)
				return Timer.getFormattedTime(offset, false);
			// else fall-through
		case 1:
			return Timer.getFormattedTime(time, false);
		case 2: // Local
			return Timer.getLocalTime(time);
		case 3: // UTC
			return Timer.getZuluTime(time, false);
		default:
			return "__:__";
		}
	}

    // marks airport fixes that have new weather and redraws the plan
    public void updateNewWeatherHighlights(final Weather weather) {
        // Only airports can be highlighted; the activity indicator shows whether any airport has
        // new weather.
        boolean anyHighlight = false;
        fixes.lock();
        try {
            for (Fix fix : fixes) {
                if (fix.type == 1) {
                    fix.highlight = weather.hasNewWeather(fix.name);
                    anyHighlight |= fix.highlight;
                }
            }
        } finally {
            fixes.unlock();
        }
        app.indicateWXreceiving(anyHighlight);
        asyncDrawPlan(true);
    }

    // recomputes the plan boundary, corridor airports and procedures, then saves the plan to preferences
    private void onFixCountChanged() {
        // Runs the recompute with nothing to call afterwards.
        onFixCountChanged(null);
    }

    /**
     * On a short background task, under the fixes lock: rebuilds the boundary and posts the
     * weather notifier one second later, then fills planAirports and queues procedure lookups for
     * new fixes. Last it stores the route text under "fltplan" in the default preferences.
     * onComplete runs afterwards on the same background thread.
     */
    private void onFixCountChanged(final Runnable onComplete) {
        BaseActivity.backgroundTaskShort(new Thread("Flight Plan Fixes Update") {
            @Override
            public void run() {
                fixes.lock();
                try {
                    Boundary excBoundary = null;

                    // recompute the plan boundary and the extended area used to scan for weather airports
                    synchronized (planBoundary) {
                        // A pending notifier is removed first, so several edits in a row send one
                        // notice.
                        app.removeCallbacks(flightPlanWeatherNotifier);
                        planBoundary.reset();
                        for (Fix f : fixes) {
                            if (!f.isLabel()) {
                                planBoundary.north = Math.max(planBoundary.north, f.lat);
                                planBoundary.south = Math.min(planBoundary.south, f.lat);
                                planBoundary.east  = Math.max(planBoundary.east, f.lon);
                                planBoundary.west  = Math.min(planBoundary.west, f.lon);
                            }
                        }
                        if (planBoundary.isValid()) {
                            excBoundary = planBoundary.extend(weatherCorridorNM);
                        }
                        app.postDelayed(flightPlanWeatherNotifier, 1000);
                    }

                    corridor:
                    synchronized (planAirports) {
                        // Candidates come from the box extended by the corridor width and are
                        // limited to ause 'PU', leaving out runwaytype starting WATER and runway
                        // starting H. Each is then tested against every leg; the first fix is
                        // tested as a point.
                        planAirports.clear();
                        // Breaking out here, or from the catch below, skips only the corridor
                        // search. planAirports is left cleared or filled.
                        if (excBoundary == null) {
                            break corridor;
                        }
                        LinkedList<Location> candidates = new LinkedList<Location>();
                        Cursor c = null;
                        try {
                            c = app.db.query("airports", new String[]{"icao", "lat", "lon"}, "(NOT ident LIKE '%-%') " +
                                    "AND (NOT runwaytype LIKE 'WATER%') AND (NOT runway LIKE 'H%') AND (ause='PU') AND (lat >= ?) AND (lat < ?) AND (lon >= ?) AND (lon < ?)",
                                    new String[]{Double.toString(excBoundary.south), Double.toString(excBoundary.north),
                                            Double.toString(excBoundary.west), Double.toString(excBoundary.east)}, null, null, null);
                            while (c.moveToNext()) {
                                Location l = new Location(c.getString(c.getColumnIndex("icao")));
                                l.setLatitude(c.getFloat(c.getColumnIndex("lat")));
                                l.setLongitude(c.getFloat(c.getColumnIndex("lon")));
                                candidates.add(l);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the query fails, only the plan's own airports are listed.
                            for (Fix f : fixes) {
                                if (f.type == 1) planAirports.add(f.name);
                            }
                            break corridor;
                        } finally {
                            Database.safeCloseCursor(c);
                        }
                        Log.v("quickweather", "Found " + candidates.size() + " candidate airports.");

                        Fix lastF = null;
                        for (Fix f : fixes) {
                            if (!f.isLabel()) {
                                for (Location l : candidates) {
                                    if (!planAirports.contains(l.getProvider()) && isWithinCorridor(l, lastF, f, weatherCorridorNM)) {
                                        planAirports.add(l.getProvider());
                                    }
                                }
                                lastF = f;
                            }
                        }
                        Log.v("quickweather", "Added " + planAirports.size() + " airports.");
                    }

                    // Each fix is looked up once; the checked flag is set even though the lookup
                    // runs on its own thread.
                    for (Fix f : fixes) {
                        if (!f.procedures.checked) {
                            updateProcedures(f);
                        }
                        f.procedures.checked = true;
                    }
                    SharedPreferences get = PreferenceManager.getDefaultSharedPreferences(ctx);
                    get.edit().putString("fltplan", FlightPlan.this.toString()).apply();
                } finally {
                    fixes.unlock();
                }
                if (onComplete != null) onComplete.run();
            }
        });
    }

    /**
     * For an airport, it matches its DP and STAR procedures to routes named like
     * "FIRSTWORD%DEPARTURE%" or "FIRSTWORD%ARRIVAL%", with each route's first and last fix. For
     * any other fix, it lists every route containing it.
     */
    private void updateProcedures(final Fix f) {
        BaseActivity.backgroundTaskShort(new Thread("Update Procedures for " + f.name) {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    if (f.type == 1) {
                        String name = f.name;
                        String joinSelect = "(select " +
                                "r.route, " +
                                "r.name, " +
                                "min(p.type) as type, " +
                                "min(f._id) as fix_start_id, " +
                                "max(f._id) as fix_end_id " +
                                "from routes r, " +
                                "(select substr(name, 1, instr(name, ' ') - 1) || '%' || " +
                                "case type when 'DP' then 'DEPARTURE' when 'STAR' then 'ARRIVAL' end || '%' as name, " +
                                "type " +
                                "from procedures " +
                                "where ident = ? " +
                                "and type in ('DP', 'STAR')) p, " +
                                "fixes f " +
                                "where r.name like p.name " +
                                "and r.route = f.route " +
                                "group by r.route, r.name) rt, " +
                                "fixes fs, " +
                                "fixes fe";
                        c = dbMain.query(
                                joinSelect,
                                new String[]{"rt.route", "rt.name", "fs.fix as fix_start", "fe.fix as fix_end"},
                                "rt.fix_start_id = fs._id and rt.fix_end_id = fe._id",
                                new String[]{name}, null, null, "rt.name, fs.fix, fe.fix");
                    } else {
                        c = dbMain.query("fixes f, routes r", new String[]{"r.route", "r.name", "null as fix_start", "null as fix_end"},
                                "f.fix=? AND f.route = r.route", new String[]{f.name}, "r.route", null, "r.name");
                    }
                    while (c.moveToNext()) {
                        int route = c.getInt(c.getColumnIndex("route"));
                        String name = c.getString(c.getColumnIndex("name"));
                        String fix_start = c.getString(c.getColumnIndex("fix_start"));
                        String fix_end = c.getString(c.getColumnIndex("fix_end"));
                        // RouteInfo takes its type and special flag from the route name.
                        RouteInfo route_info = new RouteInfo(route, name, fix_start, fix_end);
                        // special routes are skipped when already known or when this fix is the route's last fix
                        if (!route_info.special || (!f.procedures.routes.containsKey(route) && !isLastFix(f.name, route))) {
                            f.procedures.routes.put(route, route_info);
                            // Counts routes per type; the row context menu shows one entry per
                            // counted type.
                            f.procedures.types.put(route_info.type, f.procedures.types.containsKey(route_info.type) ? f.procedures.types.get(route_info.type) + 1 : 1);
                        }
                    }
                } catch (Exception e) {
                    warnUpdateDatabase();
                } finally {
                    Database.safeCloseCursor(c);
                }
            }
        });
    }

    private boolean isWithinCorridor(Location l, Fix f1, Fix f2, float corridorNM) {
        // A null f1 means the first fix, which is tested only as a point.
        return isWithinCorridor(l, f1 != null ? f1.getLocation() : null, f2.getLocation(), corridorNM);
    }

    /**
     * A point is inside when within corridorNM of either end. It also counts when both ends are no
     * farther than the leg length and its cross-track is within the corridor: 50 NM from each end
     * of a 100 NM leg and 12 NM off track is inside a 20 NM corridor.
     */
    public static boolean isWithinCorridor(Location l, Location l1, Location l2, float corridorNM) {
        double l2DistM = l.distanceTo(l2) * 0.000539956803;
        boolean within = l2DistM <= corridorNM;
        if (!within && l1 != null) {
            double l1DistM = l.distanceTo(l1) * 0.000539956803;
            within = l1DistM <= corridorNM;
            if (!within) {
                double corridorLenM = l1.distanceTo(l2) * 0.000539956803;
                if (l1DistM <= corridorLenM && l2DistM <= corridorLenM) {
                    within = Math.abs(xtk2(l, l1, l2)) <= corridorNM;
                }
            }
        }
        return within;
    }

    /**
     * Boxes the leg's end fix with the nearest earlier fix that has a position. Row 0, or an
     * out-of-range row, does nothing.
     */
    public boolean zoomFlightPlanLeg(int legIndex) {
        boolean ok = false;
        // find the current and previous fixes
        fixes.lock();
        try {
            if (legIndex > 0 && legIndex < fixes.size()) {
                Boundary boundary = new Boundary();
                Fix fixA = fixes.get(legIndex);
                Fix fixB = null;
                for (int idx = legIndex - 1; idx >= 0; --idx) {
                    fixB = fixes.get(idx);
                    if (!fixB.isLabel()) {
                        boundary.north = Math.max(fixB.lat, fixA.lat);
                        boundary.south = Math.min(fixB.lat, fixA.lat);
                        boundary.east = Math.max(fixB.lon, fixA.lon);
                        boundary.west = Math.min(fixB.lon, fixA.lon);
                        ok = zoomBoundary(boundary, false);
                        break;
                    }
                }
            }
        } finally {
            fixes.unlock();
        }
        return ok;
    }

    public void zoomFlightPlanDelayed() {
        // Removing first means several requests within the second lead to one zoom.
        app.removeCallbacks(planZoomer);
        app.postDelayed(planZoomer, 1000);
    }

    public boolean zoomFlightPlan() {
        synchronized (planBoundary) {
            // A boundary with no valid box is not zoomed to.
            return planBoundary.isValid() && zoomBoundary(planBoundary, true);
        }
    }

    /**
     * Turns following off, centres on the box and converts it to screen coordinates, adding the
     * recorded track when asked. The scale is multiplied by 1.4 times the larger fill ratio: a 300
     * by 200 box on a 1000 by 800 view gives 1.4 * 0.3 = 0.42. Following comes back on only when
     * there was nothing to zoom to.
     */
    private boolean zoomBoundary(Boundary b, boolean includeDrawings) {
        boolean ok = iv != null;
        if (ok) {
            boolean origFollow = iv.getFollow();
            iv.setFollow(false);
            RectF zoomArea = null;
            // Where is the track? Where is the flight plan?
            if (b.isValid()) {
                iv.setMapPosition((b.north + b.south) / 2, (b.east + b.west) / 2); // center the map
                // find the boundary x,y coordinates for zoom level purposes
                PointF tl = iv.locToXY(b.north, b.west);
                zoomArea = new RectF(tl.x, tl.y, tl.x, tl.y);
                PointF br = iv.locToXY(b.south, b.east);
                zoomArea.union(br.x, br.y);
            }
            // app must be a EldaTiaActivity here.
            Track track = ((EldaTiaActivity) app).track;
            if (includeDrawings && track != null) {
                GeoPoint firstPoint = track.getFirstPoint();
                if (zoomArea == null && firstPoint != null) {
                    iv.setMapPosition(firstPoint.lat, firstPoint.lon);
                }
                RectF rbounds = new RectF();
                track.computeBounds(iv, rbounds);
                if (zoomArea == null) {
                    zoomArea = rbounds;
                } else {
                    zoomArea.union(rbounds);
                }
            }
            ok = zoomArea != null;
            if (ok) { // anything at all?
                // decide how much to zoom
                GeoPoint center = iv.xyToLoc((zoomArea.right + zoomArea.left) / 2, (zoomArea.top + zoomArea.bottom) / 2);
                iv.setMapPosition(center.lat, center.lon);
                float xRatio = (zoomArea.right - zoomArea.left) / iv.getMyWidth();
                float yRatio = (zoomArea.bottom - zoomArea.top) / iv.getMyHeight();
                float multLevel = 1.4f * Math.max(xRatio, yRatio);
                iv.setScale(multLevel * iv.getScale());
                iv.redrawNowAsync();
            } else {
                iv.setFollow(origFollow);
            }
        }
        return ok;
    }

    /**
     * The typed width replaces weatherCorridorNM, with "0" prefixed so empty text gives 0. The
     * corridor is then recomputed and the airports are added when that finishes.
     */
    public void addAirportsToQuickWeather() {
        View qw_view = app.inflateThemedView(R.layout.quickweather_add_from_fp, true);
        final CheckBox cb = (CheckBox) qw_view.findViewById(R.id.clear_existing_airports);
        final EditText et = (EditText) qw_view.findViewById(R.id.corridor_width);
        et.setText(Integer.toString(weatherCorridorNM));
        final TextView tv = (TextView) qw_view.findViewById(R.id.corridor_units);
        tv.setText(BaseActivity.getDistanceUnits(true));

        new AlertDialog.Builder(app)
                .setTitle("Add Airports To QuickWeather")
                .setView(qw_view)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String v = et.getText().toString();
                            weatherCorridorNM = Integer.parseInt("0" + v);
                        } catch (Exception e) { }
                        // first check/modify the flight plan's current reading and then add to quickweather
                        onFixCountChanged(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (planAirports) {
                                    QuickWeatherFragment.addAirports(planAirports, cb.isChecked(), dbUser, app);
                                }
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    /**
     * Offers getName as the default. An empty route is not saved. Saving also starts a merge with
     * the server.
     */
    private void obtainFlightPlanName() {
        AlertDialog.Builder alert = new AlertDialog.Builder(app);

        alert.setTitle("Flight Plan Name");

        View nameView = app.inflateThemedView(R.layout.dialog_single_edit, true);
        final EditText input = (EditText) nameView.findViewById(android.R.id.edit);
        input.setText(getName());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.selectAll();

        alert.setView(nameView);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();

                String plan = FlightPlan.this.toString();

                if(plan.length()>0) {
                    Log.v("XXXXXXXX","About to try to save flight plan");
                    try {
                        dbUser.execSQL(
                                "REPLACE INTO flightplans (name,contents,updatetime,deleted) VALUES (?,?,datetime('now'),'0')",
                                new String[]{name, plan}
                        );
                        mergeFlightPlansAsync();
                        app.toast("Saved Plan " + name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });

        alert.show();

        BaseActivity.focusAndShowKeyboard(app, input);
    }

    /**
     * Marks each state boundary that any leg touches, stopping at the first touching leg. A
     * required territory counts as missing when its abbreviation is false in preferences. Without
     * a thread the map is told about missing charts; a cancelled thread reports none. Returns true
     * when something is missing.
     */
    public boolean checkRequiredTerritories(ChartChecker.UpdateCheckThread thr) {
        boolean allFound = true;
        if (ctx != null) {
            SharedPreferences get = PreferenceManager.getDefaultSharedPreferences(ctx);
            fixes.lock();
            try {
                for(StateBoundary b : StateBoundaries.boundaries) {
                    b.fpRequired = false;
                    Fix lastF = null;
                    for (Fix f : fixes) {
                        if (thr != null && thr.shouldDie) break;
                        if (!f.isLabel()) {
                            b.fpRequired = checkBoundaryLineIntersect(b, lastF, f);
                            if (b.fpRequired) break;
                            lastF = f;
                        }
                    }
                    allFound = allFound && (get.getBoolean(b.abbrev, false) || !b.fpRequired);
                }
            } finally {
                fixes.unlock();
            }
        }
        if (thr == null) {
            if (app != null && ((EldaTiaActivity)app).mapFragment != null) ((EldaTiaActivity)app).mapFragment.notifyExpiredCharts(!allFound, false);
        } else {
            if (thr.shouldDie) allFound = true;
        }
        return !allFound;
    }

    public void resetRequiredTerritories() {
        // Clears every flag and removes notification 16.
        for(StateBoundary b : StateBoundaries.boundaries) b.fpRequired = false;
        BaseActivity.killNotification(app, 16);
    }

    /**
     * Grows the box by about 0.033 degrees. Either fix inside, with a further margin of the same
     * size, counts. Otherwise the line through both fixes is intersected with each box edge, and a
     * crossing must lie on the grown box and within the leg's own grown bounding box.
     */
    private boolean checkBoundaryLineIntersect(Boundary b1, Fix f1, Fix f2) {
        boolean instersection = false;
        double delta = 0.03333333333333333;
        Boundary b1D = new Boundary(b1.north + delta, b1.south - delta, b1.east + delta, b1.west - delta);
        if (f1 != null && b1D.west - delta <= f1.lon && b1D.east + delta >= f1.lon && b1D.south - delta <= f1.lat && b1D.north + delta >= f1.lat) return true;
        if (f2 != null && b1D.west - delta <= f2.lon && b1D.east + delta >= f2.lon && b1D.south - delta <= f2.lat && b1D.north + delta >= f2.lat) return true;
        if (f1 != null && f2 != null) {
            Boundary flightPlanComponent = new Boundary(Math.max(f1.lat, f2.lat) + delta, Math.min(f1.lat, f2.lat) - delta, Math.max(f1.lon, f2.lon) + delta, Math.min(f1.lon, f2.lon) - delta);
            // have two points, lets draw a line through them...
            double x2m1 = f1.lon - f2.lon;
            double y2m1 = f1.lat - f2.lat;
            double d = f1.lon * f2.lat - f1.lat * f2.lon;
            // Corner pairs (latitude, longitude), walking north-east, south-east, south-west,
            // north-west and back to the start, so each step of the loop tests one edge.
            double pts[] = {b1D.north, b1D.east, b1D.south, b1D.east, b1D.south, b1D.west, b1D.north, b1D.west, b1D.north, b1D.east};

            for (int i = 2; i < pts.length && !instersection; i += 2) {
                // four point formula
                double x1m3 = pts[i - 1] - pts[i + 1];
                double x4m3 = pts[i - 2] - pts[i];
                double edgeCross = pts[i - 1] * pts[i] - pts[i - 2] * pts[i + 1];
                double denom = (x1m3 * y2m1 - x4m3 * x2m1);
                if (denom != 0) {
                    double px = (edgeCross * x2m1 - x1m3 * d) / denom;
                    double py = (edgeCross * y2m1 - d * x4m3) / denom;
                    instersection = b1D.west <= px && b1D.east >= px && b1D.south <= py && b1D.north >= py;
                    instersection = instersection && flightPlanComponent.west <= px && flightPlanComponent.east >= px && flightPlanComponent.south <= py && flightPlanComponent.north >= py;
                }
            }
        }
        return instersection;
    }
	
	private static class Procedures {
		/**
		 * checked is set once a lookup is queued. routes is keyed by route id, and types counts
		 * routes per RouteType in enum order for the menu.
		 */
		boolean checked = false;
		TreeMap<Integer, RouteInfo> routes = new TreeMap<Integer, RouteInfo>();
		TreeMap<RouteType, Integer> types = new TreeMap<RouteType, Integer>();
	}
	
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
		/**
		 * highlight marks an airport with new weather. segment is the drawable of the active-leg
		 * mark. sardef holds SAR or coordinate text written back by getPlannedRoute.
		 */
		boolean highlight = false;
		int segment = R.drawable.segmentnone;
		String sardef = null;
		Procedures procedures = new Procedures();
		String name;
		double lat;
		double lon;
		/**
		 * One Location per Fix, reused: every getLocation call overwrites it, so callers share and
		 * see later changes.
		 */
		private Location loc;
		/**
		 * Set by Fixes.get to the index of the last read, so it is current only right after
		 * reading the fix through the list.
		 */
		int row;
		int type;
		/**
		 * Labels head a block of subfixes and have no leg of their own.
		 */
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
		/**
		 * With includeDirect, a DIRECT also counts when the next fix holds the solo mark, read
		 * through the shared static list and this fix's row.
		 */
		public boolean isActive(boolean includeDirect) {
			return this.segment != R.drawable.segmentnone || (includeDirect && type == Fix.DIRECT && fixes.size()-1 > row && fixes.get(row+1).segment == R.drawable.segmentsolo);
		}
		public boolean isActiveEnd() {
			return this.segment == R.drawable.segmentend || this.segment == R.drawable.segmentsolo;
		}
		public Location getLocation() {
			if (loc == null)
				loc = new Location(name);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
			return loc;
		}
	}
	// List of plan fixes whose modifying calls are guarded by its own lock; get() records the row in the fix
	static class Fixes extends ArrayList<Fix> implements Lock {
		/**
		 * add, addAll and clear take this lock by themselves. remove, size and get do not, so
		 * callers hold lock() around any sequence of calls.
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
	// Converts nautical miles to radians of arc
	public static double distNM2R(double dist) {
		// 0.000290888 is π/10800: one nautical mile is one arc minute, so 60 NM gives about
		// 0.01745 radians, one degree.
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
			// A token starts after the last space before the cursor, skipping leading spaces, so
			// "KSEA V2" with the cursor at the end gives "V2".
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
			// A completed suggestion gets a trailing space, and any spans on it are copied over.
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
	
	private class FixInputTextWatcher implements TextWatcher {
		EditText et;
		AlertDialog dialog;
		public FixInputTextWatcher(EditText et, AlertDialog dialog) {
			this.et = et;
			this.dialog = dialog;
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Every edit dry-runs the text. The dialog button then reads "Set Plan" or "Go to
			// Error".
			int length = s.length();
			// a trailing ';' or ' ' is passed on as the terminating character
			Character terminator = length > 0 && "; ".indexOf(s.charAt(length - 1)) >= 0
					? Character.valueOf(s.charAt(length - 1)) : null;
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
	 * Waits, checking once a second, until both databases are open and user waypoints are loaded,
	 * or until exit is set. It then clears the plan and appends the text. A parse error leaves the
	 * plan empty and opens the correction dialog on the UI thread; success may zoom and then posts
	 * onComplete.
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
			while (!exit && (!areDatabasesOpen() || !UserWayPoints.points.initialized)) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			if (!exit && areDatabasesOpen() && UserWayPoints.points.initialized) {
				fixes.lock();
				try {
					if (bulkWeatherUpdate != null)
						bulkWeatherUpdate.stopWeatherUpdate();
					resetRequiredTerritories();
					fixes.clear();
					final Spannable result = appendPlan(plan == null ? "" : plan);
					if (!isParseOK(result)) {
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
	
	/**
	 * Derived entirely from the route name and its two end fixes.
	 */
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
			initRouteType();
			formatAirwayName();
			nameShort = shortenAirwayName(name);
		}
		// Procedures drop their type word and use digits for spelled-out numbers
		private void formatAirwayName() {
			nameFormatted = nameFull;
			if (special) {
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
			for (RouteType t : RouteType.values()) {
				if (nameFull.contains(t.name())) {
					type = t;
					break;
				}
			}
			special = type == RouteType.ARRIVAL || type == RouteType.TRANSITION || type == RouteType.DEPARTURE;
		}
	}
	
	/**
	 * For an airport procedure that starts elsewhere, the start fix is inserted before the airport
	 * for an arrival or after it for a departure. The airway then loads on a background thread up
	 * to the clicked fix name, and the table is rebuilt.
	 */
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
			BaseActivity.backgroundTaskImmediate(new Thread("Airway Loader Thread") {
				@Override
				public void run() {
					// The item title is the end fix name that buildAirwayMenu gave this item.
					loadAirway(loadRow, null, route, item.getTitle().toString());
					asyncDrawPlan(false);
				}
			});
			return true;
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
		/**
		 * Shows a menu built by any listener on the image viewer, then detaches it so ordinary
		 * long presses on the map do not open it.
		 */
		private View.OnCreateContextMenuListener listener;
		public ContextMenuBuilder(View.OnCreateContextMenuListener listener) {
			this.listener = listener;
		}
		@Override
		public void run() {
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
			// Posted, like the route menu, so the waypoint menu opens after this item's menu is
			// handled.
			app.post(new ContextMenuBuilder(new WaypointMenuMaker(fix, ri)));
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
				// Shows the note when there is one. Otherwise it shows airport, altitude and wind,
				// e.g. "KSEA   3000ft  270@15".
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
