package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;

import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class FlightPlan {

    /**
     * Pairs a numeric fix-type code with its display name and map icon.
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

    enum RouteType {ARRIVAL, DEPARTURE, TRANSITION, AIRWAY, ROUTE, MISC, UNKNOWN}


    public static final String RTE_DIRECT = "DCT";
    private static final String VIA = "via ";
    private static final String wptSeparators = "; ";
    private String[] availableRoutes;
    private static final String[] artccs = new String[] {"ZSE","ZOA","ZLC","ZDV","ZLA","ZAB","ZFW","ZHU","ZAU","ZMP",
                                                         "ZKC","ZME","ZTL","ZJX","ZMA","ZDC","ZID","ZOB","ZNY","ZBW",
                                                         "ZHN","ZSU","ZAN","ZUA"};
    private View containerView = null;
    private View currentInserter = null;

    private WeatherUpdaterBulk bulkWeatherUpdate;
    private BaseActivity app = null;
    private Context ctx = null;
    private boolean summaryMode = true;
    private int statusLineFontSize = 16;
    private Typeface fpEntryFont = null;
    private int fpEntryFontSize = 0;
    public int timeMode = 0;
    /**
     * timeMode indexes these labels, so it must stay within 0 to 3.
     */
    private String[] timeModeLabels = new String[] {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
    public int planningSpeed = 120;
    public int planningAltFL = 43;
    private double planningTime = 0.0;
    private double planningDist = 0.0;
    private View statusline;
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
    static Fixes fixes = new Fixes();

    private static final int MENU_VIA = 0;
    private Runnable flightPlanWeatherUpdater = new Runnable() {
        @Override
        public void run() {
            // With no bulk updater, this retries every minute. Once one exists, it refreshes every
            // 15 minutes.
            long delay = 60000L;
            if(bulkWeatherUpdate != null) {
                HashSet<String> stations = new HashSet<String>();
                // The lock is held only while collecting airport (type 1) names, and released
                // before the updater is stopped and restarted.
                fixes.lock();
                try {
                    for(int i = 0;i < fixes.size();i++) {
                        if(fixes.get(i).type == 1) stations.add(fixes.get(i).name);
                    }
                } finally {
                    fixes.unlock();
                }
                bulkWeatherUpdate.stopWeatherUpdate();
                bulkWeatherUpdate.startWeatherUpdate(stations);
                delay = 15*60000L;
            }
            // Reposts itself unconditionally, so the loop runs until the runnable is removed from
            // the activity's queue.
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
    private MenuItem.OnMenuItemClickListener vialistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            if(item.getItemId() == MENU_VIA) {
                String title = item.getTitle().toString();
                if(title.equals("DIRECT")) addAirportOrFix(dest, viapos);
                else {
                    // Strips the "via " prefix from the menu title and builds "airway.dest" for
                    // appendAirway.
                    appendAirway(title.substring(VIA.length()) + "." + dest, viapos);
                    drawPlan(false);
                }
            }
            return true;
        }
    };
    private View.OnCreateContextMenuListener viamaker = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            MenuItem item = menu.add(0, MENU_VIA, 0, "DIRECT");
            item.setOnMenuItemClickListener(vialistener);
            // availableRoutes must be set before this menu is created. "DIRECT" is always the
            // first entry.
            for(int i = 0;i < availableRoutes.length;i++) {
                item = menu.add(0, MENU_VIA, 0, VIA + shortenAirwayName(availableRoutes[i]));
                item.setOnMenuItemClickListener(vialistener);
            }
            item.setOnMenuItemClickListener(vialistener);
        }
    };
    private View.OnClickListener lastInsert = new View.OnClickListener() {
        public void onClick(View v) { setInserterMode(v, true); }
    };
    private View.OnClickListener normalInsert = new View.OnClickListener() {
        public void onClick(View v) {
            // The button's tag holds the plan position. The inserter is placed at that index in
            // the layout four levels above the button, so this depends on that exact nesting.
            int position = (Integer) v.getTag();
            currentInserter = inserter(false, position);
            ((LinearLayout) v.getParent().getParent().getParent().getParent()).addView(currentInserter, position);
        }
    };
    private View.OnClickListener normalDrop = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            // Drop first, then report the count change, then redraw with recalculation so totals
            // reflect the removed fix.
            dropFix(position);
            onFixCountChanged();
            drawPlan(false);
        }
    };
    private View.OnClickListener addCancel = new View.OnClickListener() {
        public void onClick(View v) { closeOpenInserter(); }
    };
    private TableRow.LayoutParams svParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
    private Runnable clearSuggestAdapter = new Runnable() {
        public void run() {
            // Clearing is synchronized on the adapter and skipped when it is already empty, which
            // avoids a needless change notification.
            synchronized(waypointSuggestAdapter) {
                if(waypointSuggestAdapter.getCount() > 0) {
                    waypointSuggestAdapter.clear();
                    waypointSuggestAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(0xFFFF0000);
    private String cachedPlannedDeparture = null;
    private String cachedPlannedArrival = null;
    private HashMap<String, RouteInfo> routeInfoLookupCache = new HashMap<String, RouteInfo>();
    private HashMap<Integer, Fix[]> routeWaypointsLookupCache = new HashMap<Integer, Fix[]>();
    // Menu item ids carry the plan row in their upper 16 bits.
    private MenuItem.OnMenuItemClickListener directtolistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            setDirect(item.getItemId() >> 16);
            return true;
        }
    };
    private MenuItem.OnMenuItemClickListener detaillistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            fixes.lock();
            try {
                int row = item.getItemId() >> 16;
                // The row is checked against the current size under the lock, because the plan may
                // have shrunk between opening the menu and clicking.
                if(row < fixes.size()) app.showAirportDetail(fixes.get(row).name, iv.getMarkerCurrent() != null);
            } finally {
                fixes.unlock();
            }
            return true;
        }
    };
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
    private MenuItem.OnMenuItemClickListener activatelistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            // Directs are deleted after activating the leg, and only then is the plan recomputed.
            activateSegment(item.getItemId() >> 16);
            deleteDirects();
            drawPlan(false);
            return true;
        }
    };
    private MenuItem.OnMenuItemClickListener zoomleglistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            int row = item.getItemId() >> 16;
            hideFlightPlanTab();
            zoomFlightPlanLeg(row);
            return true;
        }
    };
    private View sardialog = null;
    private AlertDialog sarad = null;
    private AdapterView.OnItemSelectedListener saritemlistener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Focus moves to the track field first, so it never rests in a field this switch is
            // about to disable.
            sardialog.findViewById(R.id.sardtk).requestFocus();
            // Pattern 0 uses legs, length and spacing. Pattern 1 uses only length. Pattern 2 uses
            // legs and spacing.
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
            // OK is enabled only while addSar with the dialog's row tag and true returns true. It
            // is re-evaluated on every pattern change and text edit.
            Button ok = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(addSar((Integer) sardialog.getTag(), true));
        }
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    private TextWatcher sarwatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            Button ok = sarad.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setEnabled(addSar((Integer) sardialog.getTag(), true));
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };
    private MenuItem.OnMenuItemClickListener sarlistener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            showSar(item.getItemId() >> 16);
            return true;
        }
    };
    private View.OnCreateContextMenuListener menumaker = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The long-pressed view's grandparent is the plan row, which carries the fix and its
            // wind estimate as tags.
            View rowView = (View) v.getParent().getParent();
            Fix f = (Fix) rowView.getTag(R.id.TAG_FIX);
            Winds.Wind wind = (Winds.Wind) rowView.getTag(R.id.TAG_WIND);
            // The plan row is shifted into the upper 16 bits of the item id, so every listener
            // recovers it with >> 16. For example, row 3 gives id 196608, and 196608 >> 16 is 3
            // again.
            MenuItem item = menu.add(0, f.row << 16, 0, "Go Direct To " + f.name);
            GeoPoint current = iv.getMarkerCurrent();
            // Going direct and activating a leg need a current position, so these items are
            // disabled without one.
            item.setEnabled(current != null);
            item.setIcon(R.drawable.directto_menu);
            item.setOnMenuItemClickListener(directtolistener);
            // Row 0 has no leg leading to it, so it gets no activate or zoom entries.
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
                // Airport weather is offered but disabled while the network is inactive.
                if(!NetworkState.active()) item.setEnabled(false);
            }
            if(EldaTiaActivity.showsar) {
                item = menu.add(0, f.row << 16, 0, "Search/Rescue ...");
                item.setIcon(android.R.drawable.ic_menu_help);
                item.setOnMenuItemClickListener(sarlistener);
            }
            // One submenu entry is added per procedure type stored for this fix.
            for(RouteType type : f.procedures.types.keySet()) {
                menu.add(0, f.row << 16, 0, Util.trimAndCapitalize(type.name()) + "s ...")
                        .setOnMenuItemClickListener(new OnRouteTypeMenuItemClickListener(f, type));
            }
        }
    };

    /**
     * Re-initialises the flight plan state whenever the authentication cookie changes.
     */
    private static class CookieWatcher implements AuthFetcher.OnCookieChanged {
        PathManager paths;
        public CookieWatcher(PathManager paths) { this.paths = paths; }
        /**
         * A cookie change reruns the static initialisation with the paths captured when the
         * watcher was made.
         */
        public void onCookieChanged() { FlightPlan.init(paths); }
    }
    private static CookieWatcher cookieWatcher = null;

    private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
        String contents;
        private String name;
        String updatetime;
        boolean deleted;
        public void setName(String name) { this.name = name; }
        /**
         * A plan with no name, or an empty one, is shown and sorted by its contents instead.
         */
        public String getName() { return (name == null || name.equals("")) ? contents : name; }
        public String toString() { return getName(); }
        public int compareTo(SavedFlightPlan other) { return getName().compareTo(other.getName()); }
    }
    private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<SavedFlightPlan>();
    private static ArrayList<SavedFlightPlan> allplans = new ArrayList<SavedFlightPlan>();
    private static final double xtkTolerance = 0.01;

    public FlightPlan() {
    }

    // Unknown fix types fall back to COORDN-FIX.
    public static FixType findFix(int value) {
        // If no entry had value 20, the fallback would stay at index 0.
        int fallback = 0;
        for(int i = 0;i < fixTypes.length;i++) {
            if(fixTypes[i].value == value) return fixTypes[i];
            if(fixTypes[i].value == 20) fallback = i;
        }
        return fixTypes[fallback];
    }
    
    /**
     * Returns the text between "(" and ")" when a well-ordered pair exists, otherwise the text
     * after the last space. "Route A (V23)" gives "V23" and "Airway V23" gives "V23". A name with
     * no space, or one starting with "(", comes back unchanged, as does null.
     */
    private String shortenAirwayName(String airway) {
    	if (airway != null) {
    		int i = airway.indexOf("(");
    		int j = airway.indexOf(")");
    		// A "(" with no ")" after it yields j < i, so it also falls back to the last-space
    		// rule.
    		if (i < 0 || j < i) {
    			i = airway.lastIndexOf(" ");
    			j = airway.length();
    		}
    		
    		if (i > 0) 
    			airway = airway.substring(i + 1, j);
    	}
    	return airway;
    }
    
    /**
     * Converts arc minutes to radians: π radians is 180 × 60 = 10800 minutes.
     */
    private static final double PIover10800 = Math.PI / 10800.0;
    private static final double goldenRatio = (Math.sqrt(5) + 1) / 2;

	
	private class OnRouteTypeMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
	    private Fix fix;
        private RouteType type;
	    public OnRouteTypeMenuItemClickListener(Fix fix, RouteType type) { this.fix = fix; this.type = type; } 
	    public boolean onMenuItemClick(MenuItem item) {
            // The procedure menu is built in a posted runnable, so it runs after this menu click
            // has returned.
            app.post(new ContextMenuBuilder(new RouteMenuMaker(fix, type)));
	        return true;
	    }
	}

    private class RedrawPlan implements Runnable {
        private boolean updateOnly;
        RedrawPlan(boolean updateOnly) { this.updateOnly = updateOnly; }
        public void run() { drawPlan(updateOnly); }
    }
    /**
     * Shared instances for posting. True redraws with updates only, and false recalculates the
     * plan.
     */
    private Runnable redrawPlanUpdate = new RedrawPlan(true);
    private Runnable redrawPlanRecalc = new RedrawPlan(false);
    private Runnable flightPlanWeatherNotifier = new Runnable() {
        public void run() {
            Weather w = app.getWeatherSource();
            if(w != null) {
                String fixString = null;
                fixes.lock();
                try {
                    // When the plan has no non-label fixes, fixString stays null and is still
                    // sent. This passes null rather than an empty list to setFlightPlan.
                    if(getNonLabelCount() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for(int i = 0;i < fixes.size();i++) {
                            FlightPlan.Fix f = fixes.get(i);
                            if(!f.isLabel()) {
                                if(sb.length() > 0) sb.append(";");
                                // Only a four-character airport name not starting with a digit is
                                // sent by name. Every other fix is sent as "lon,lat" rounded to
                                // two places, e.g. lat 47.4489 and lon -122.3094 give
                                // "-122.31,47.45". Longitude comes first.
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
    private Boundary planBoundary = new Boundary();
    private HashSet<String> planAirports = new HashSet<String>();
    private int weatherCorridorNM = 20;
    private final int corridorNM = 4;
    private Runnable planZoomer = new Runnable() { public void run() { zoomFlightPlan(); } };

	public void initFlightPlanView() {
		// The view is set up before the asynchronous update-only draw that fills it.
		setupFlightPlanView();
        asyncDrawPlan(true);
    }

	public void setStatusLineFontSize(int v) {
		statusLineFontSize = v;
		// Reapplies the new size to the existing status line at once.
		setupStatusLine(statusline);
	}
	
	public int getStatusLineFontSize() { return statusLineFontSize; }

}
