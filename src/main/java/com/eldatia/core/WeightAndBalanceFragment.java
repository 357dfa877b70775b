/*
 * Runs a weight-and-balance screen with three tabs: a loading view that draws the aircraft as
 * stacked image slices with weight inputs, a chart of the envelope, and a configuration editor for
 * the current Aircraft held in ac. Widget events go to WBMultiListener objects, which either
 * schedule a delayed recompute or copy table rows back onto ac, and whose edited flags
 * updateEdited turns into save, revert and add button states. Loading inputs get ids that encode a
 * station index and a field index, and recompute reads them back by the same encoding before
 * calling ac.compute. Entered weights, fuel and the last tab persist in SharedPreferences per
 * aircraft identifier. Unsaved config edits go to a temporary file on pause and are restored by
 * loadPlane(null) on resume.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Lifecycle order matters: onCreate builds the listeners, onCreateView inflates rootView and wires
 * the tabs and buttons, and onResume loads the aircraft and builds the loading view. Most private
 * methods call rootView.findViewById, so they rely on onCreateView having run first.
 */
public class WeightAndBalanceFragment extends BaseFragment {

    /**
     * Set by onCreateView, and every widget lookup in this class goes through it.
     */
    private View rootView;
        
    /**
     * Each config TableLayout starts with two non-data rows, so table child n matches list element
     * n - headerRows. Drop handlers remove child headerRows + list position.
     */
    final int headerRows = 2;
    
    private final int colorRed     = 0xFFFF3030;
    private final int colorGreen   = 0xFF17910E;
    private final int colorBlue    = 0xFF0677A4;
    private final int colorYellow  = 0xFFCCBA00;
    
    /**
     * Scales a layout size by the activity's screen scale and rounds half up. With sscale 1.5,
     * S(50) is (int)(75.0 + 0.5) = 75 and S(16) is (int)(24.0 + 0.5) = 24.
     */
    private int S(int pixels) { return (int)((pixels) * EldaTiaActivity.sscale + 0.5); }
    /**
     * Float version of the same scaling, without rounding.
     */
    private float S(float pixels) { return (float)(pixels * EldaTiaActivity.sscale); }
    private Aircraft ac;
    private LayoutInflater inflater;
    /**
     * The aircraft config_ac last filled in. Comparing it with ac tells config_ac whether the edit
     * flags belong to a different aircraft and must be cleared.
     */
    Aircraft lastac = null;

    /**
     * Loading-view inputs made by makeComponent and addFuel. buildPlane detaches their focus
     * listeners and empties the list before it builds new ones.
     */
    List<EditText> allFocusable = new LinkedList<EditText>();

    /**
     * Serves the loading-view inputs: it recomputes 1500 ms after the last keypress and
     * immediately on every focus change, because altfocus is false.
     */
    WBMultiListener dostuff;
    /**
     * The five table listeners are built with altfocus true, so only the key debounce or an
     * explicit call copies their rows onto ac.
     */
    WBMultiListener dowbstations;
    WBMultiListener domainfuelarms;
    WBMultiListener dowbranges;
    WBMultiListener dowbtrims;
    WBMultiListener dowblimitations;
    /**
     * Config-page fields and radio buttons. Its altfocus is false, so every focus change copies
     * the whole page onto ac at once.
     */
    WBMultiListener domiscconfig;

    /**
     * Placed in the high 16 bits of both fuel input ids, in the same slot that station inputs fill
     * with their station index. The low bits pick fuel[0] or fuel[1].
     */
    static final int FUEL_STATION = 0x270F;

    /**
     * Tag of the tab that was current before the latest tab change. The tab listener reads it to
     * detect leaving Config, and savePlane persists it.
     */
    String lasttab = "";
    private TabHost tabHost;
    
    /**
     * ORs the edited flags of the six config listeners. dostuff is left out, so typing loading
     * weights never marks the aircraft modified. The result is mirrored into ac.modified, which
     * config_ac reads back to keep the unsaved state across a rebuild.
     */
    void updateEdited() {
        Button saveplane    = (Button) rootView.findViewById(R.id.saveplane);
        Button addplane     = (Button) rootView.findViewById(R.id.addplane);
        Button revertplane  = (Button) rootView.findViewById(R.id.revertplane);

        boolean edited = domiscconfig.edited || 
                         dowbstations.edited || 
                         dowbranges.edited || 
                         dowblimitations.edited ||
                         dowbtrims.edited ||
                         domainfuelarms.edited;

        // With unsaved edits, Save is on and Add is off. Revert is on only when the aircraft has a
        // file it can be reread from.
        if (edited) {
            saveplane.setEnabled(true);
            revertplane.setEnabled(ac != null && ac.onDisk != null);
            addplane.setEnabled(false);
            ac.modified = true;
        } else {
            saveplane.setEnabled(false);
            revertplane.setEnabled(false);
            addplane.setEnabled(true);
            ac.modified = false;
        }
    }

    /**
     * Puts the four lists in their elements' natural order. It runs before charting so the
     * envelope series are built from ordered points.
     */
    private void sortAllCollections() {
        if (ac != null) {
            Collections.sort(ac.stations);
            Collections.sort(ac.fuelarms);
            Collections.sort(ac.ranges);
            Collections.sort(ac.trims);
        }
    }
    
    /**
     * One object serves as focus, key, spinner and checked-change listener, and also as the
     * Runnable posted to the Handler, since TimerTask implements Runnable. The work to do is the
     * runme passed in. Posting itself from onKey lets a later key remove the earlier pending post.
     */
    private class WBMultiListener extends TimerTask implements OnFocusChangeListener, OnKeyListener, OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
        public WBMultiListener(Handler h, boolean altfocus, Runnable runme, int waittime) {
            super();
            this.h = h;
            this.runme = runme;
            this.altfocus = altfocus;
            this.waittime = waittime;
        }
        
        // time to wait before computing after a keypress
        int waittime;
        /**
         * Caret position of the edited field, recorded on each key event.
         */
        int cursorpos;
        
        Handler h;
        
        /**
         * The view that last gained focus or received a key. update_mainfuelarms reads it to learn
         * which fuel-arm column and row the user typed into.
         */
        public View lastfocused;
        /**
         * Set by key, selection and check events. It is cleared only by resetchanges or by direct
         * assignment elsewhere in the fragment.
         */
        public boolean edited;
        
        // true if focus changes should not trigger a recompute
        public boolean altfocus;
        
        Runnable runme;
        
        /**
         * Records the focused view, or clears it on focus loss, then runs the work at once unless
         * altfocus is set.
         */
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                this.lastfocused = v;
            }

            // lost focus, cancel anything added by the onKey listener
            if (!hasFocus && this.lastfocused == v) {
                this.lastfocused = null;
            }

            if (!altfocus) {
                runme.run();
            }
        }
        
        /**
         * Cancels any pending run and posts a new one, so runme fires once, waittime ms after the
         * last key. For example, typing 1, 2, 0 quickly into a loading box gives one recompute
         * 1500 ms after the 0. It returns false so the EditText still handles the key itself.
         */
        public boolean onKey(View v, int keyCode, KeyEvent ke) {
            h.removeCallbacks(this);
            
            h.postDelayed(this, waittime);
            
            // Back and Enter do not count as edits. Any other key, including navigation keys, sets
            // edited.
            if ((keyCode != KeyEvent.KEYCODE_BACK) &&
                (keyCode != KeyEvent.KEYCODE_ENTER)) {
                edited = true;
            }

            updateEdited();
        
            EditText et = (EditText)v;
            
            // Enter clears the record, so the deferred run sees no field as the one being edited.
            // Other keys record this view as the one being edited.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                this.lastfocused = null;
            } else {
                this.lastfocused = v;
            }

            this.cursorpos = et.getSelectionStart();            
            
            return false;
        }
        
        /**
         * Entry point the Handler calls after the debounce delay.
         */
        public void run() {
            runme.run();
        }

        /**
         * Any selection, including one fired by the framework after setSelection, marks the
         * listener edited before running the work.
         */
        @Override
        public void onItemSelected(AdapterView<?> p, View view, int pos, long id) {
            Log.v("multilistener", "itemselected, " + p);
            edited = true;
            updateEdited();
            runme.run();
        }

        @Override
        public void onNothingSelected(AdapterView<?> p) {
            edited = true;
            Log.v("multilistener", "nothingselected, " + p);
            updateEdited();
            runme.run();
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            edited = true;
            updateEdited();
            runme.run();
        }
    }
    
    /**
     * Builds the seven listeners, all posting to the same Handler. The loading debounce is 1500 ms
     * and the config tables use 3000 ms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dostuff = new WBMultiListener(getHandler(), false, new Runnable() { 
            public void run() {
                recompute();
            }
        }, 1500);

        dowbstations = new WBMultiListener(getHandler(), true, new Runnable() { 
            public void run() {
                update_wbstations();
            }
        }, 3000);

        domainfuelarms = new WBMultiListener(getHandler(), true, new Runnable() {
            public void run() {
                update_mainfuelarms();
            }
        }, 3000);
        
        dowbranges = new WBMultiListener(getHandler(), true, new Runnable() { 
            public void run() {
                update_wbranges();
            }
        }, 3000);

        dowbtrims = new WBMultiListener(getHandler(), true, new Runnable() {
            public void run() {
                update_wbtrims();
            }
        }, 3000);

        dowblimitations = new WBMultiListener(getHandler(), true, new Runnable() { 
            public void run() {
                update_wblimitations();
            }
        }, 3000);
        
        // Copies every config field onto ac. Blank or unparseable numbers become 0 through
        // getIdFloat, so clearing a field and moving away stores 0.
        domiscconfig = new WBMultiListener(getHandler(), false, new Runnable() {
            public void run() {
                // copy the config fields onto the aircraft
                if (ac != null) {
                    // Identifiers are stored upper-cased, so the save duplicate check and the
                    // later lookups compare that form.
                    ac.identifier = getIdString(R.id.cfgidentifier).toUpperCase();
                    ac.emptyweight = getIdFloat(R.id.cfgemptyweight);
                    ac.emptyarm = getIdFloat(R.id.cfgemptyarm);
                    ac.maxzfwt = getIdFloat(R.id.cfgmaxzfwt);
                    ac.maxldgwt = getIdFloat(R.id.cfgmaxldgwt);
                    ac.maxva = getIdFloat(R.id.cfgmaxva);
                    ac.forwardmac = getIdFloat(R.id.cfgforwardmac);
                    ac.aftmac = getIdFloat(R.id.cfgaftmac);
                    
                    Spinner s = (Spinner)rootView.findViewById(R.id.cfgfueltype);
                    int loc = s.getSelectedItemPosition();
                    
                    // Spinner positions 0, 1 and 2 map to the three fuel types, and any other
                    // position leaves fueltype as it was. config_ac selects the spinner by
                    // fueltype.getCode(), so the codes must match these positions.
                    switch (loc) {
                        case 0: ac.fueltype = Aircraft.FuelType.AVGAS;  break;
                        case 1: ac.fueltype = Aircraft.FuelType.JETA;   break;
                        case 2: ac.fueltype = Aircraft.FuelType.POUNDS; break;
                    }
                    
                    // Both fuel entries are written whether or not the second one has a label.
                    ac.fuel[0].label = getIdString(R.id.cfgfuel0label);
                    ac.fuel[0].arm = getIdFloat(R.id.cfgfuel0arm);
                    ac.fuel[0].max = getIdFloat(R.id.cfgfuel0max);

                    ac.fuel[1].label = getIdString(R.id.cfgfuel1label);
                    ac.fuel[1].arm = getIdFloat(R.id.cfgfuel1arm);
                    ac.fuel[1].max = getIdFloat(R.id.cfgfuel1max);
                    
                    RadioButton ismoment = (RadioButton)rootView.findViewById(R.id.rangeismoments);
                    
                    ac.rangeismoments = ismoment.isChecked();
                    
                    RadioButton variableacarms = (RadioButton)rootView.findViewById(R.id.mainarmisvariable);
                    
                    ac.mainarmvariable = variableacarms.isChecked();

                    // Shows either the single fixed-arm editor or the fuel-arm table, following
                    // the radio button just read.
                    if (ac.mainarmvariable) {
                        rootView.findViewById(R.id.mainarmfixedll).setVisibility(View.GONE);
                        rootView.findViewById(R.id.mainarmtablell).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(R.id.mainarmfixedll).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.mainarmtablell).setVisibility(View.GONE);
                    }
                    
                    // remember whether the advanced section is shown
                    View advanced = rootView.findViewById(R.id.advanced);
                    // Whether the advanced section is expanded is kept on the aircraft itself.
                    ac.advanced = advanced.getVisibility() == View.VISIBLE;
                }
                
                
            }
        }, 3000);
    }
    
    /**
     * Runs every copy routine directly, skipping the debounce, so ac holds what is on screen
     * before the loading view is rebuilt on leaving Config. Misc config runs first, so a changed
     * fuel type is already in place when update_mainfuelarms uses its density.
     */
    public void doublecheck() {        
        domiscconfig.runme.run();
        dowbranges.runme.run();
        dowbstations.runme.run();
        domainfuelarms.runme.run();
        dowblimitations.runme.run();
        dowbtrims.runme.run();
    }
    
    /**
     * Searches inside the given row when parent is non-null, otherwise the whole page. A missing
     * view or any exception while reading it gives an empty string instead of failing.
     */
    private String getIdString(View parent, int id) {
        EditText et = null;
        
        if (parent == null) {
            et = (EditText)rootView.findViewById(id);
        } else {
            et = (EditText)parent.findViewById(id);
        }
        
        String input = "";
        
        try {
            input = et.getText().toString();
        } catch (Exception e) {}
        
        return input;
    }
    
    private String getIdString(int id) {
        return getIdString(null, id);
    }

    /**
     * Parses the field's text, and an empty or malformed entry gives 0. For example, "12.5" gives
     * 12.5f, while "" or "abc" gives 0.
     */
    private float getIdFloat(View parent, int id) {
        String input = getIdString(parent, id);
        
        float fuelval = 0;
        
        try {
            fuelval = Float.parseFloat(input);
        } catch (NumberFormatException nfe) {}
        
        return fuelval;
    }
    
    private float getIdFloat(int id) {
        return getIdFloat(null, id);
    }
    
    /**
     * Rebuilds the chart page from nothing each time the Chart tab is chosen. It shows a message
     * instead when there is no aircraft.
     */
    private void showWBChart() {
        
        LinearLayout page = (LinearLayout)rootView.findViewById(R.id.chartpage);

        page.removeAllViews();

        if (ac == null) {
            TextView errRow = new TextView(baseActivity);

            errRow.setText("No Aircraft Loaded");

            page.addView(errRow);

            return;
        }
        
        sortAllCollections();
        
        XYMultipleSeriesDataset ds = ac.getWBDataset();
        XYMultipleSeriesRenderer r = ac.getWBRenderer(S(16));
        
        // The chart is drawn only when the dataset and renderer both exist and have the same
        // number of series. Anything else shows the configuration message.
        if ((ds != null) && (r != null) && (ds.getSeriesCount() == r.getSeriesRendererCount())) {
            GraphicalView gv = ChartFactory.getLineChartView(baseActivity, ds, r);
            
            // This minimum height is in raw pixels and does not pass through S.
            gv.setMinimumHeight(400);

            page.addView(gv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));        
        } else {
            // if renderer didn't convert, just spit out an error for now
            TextView errRow = new TextView(baseActivity);

            errRow.setText("CG Envelope Not Configured Correctly");

            page.addView(errRow);
        }
    }
    
    /**
     * Builds one slice of the aircraft drawing: an image stretched to the slice, with subfields
     * weight boxes and a label on top. Box ids are (compnum << 16) | x, so station 2, field 1 gets
     * 0x20001, and recompute finds the box again with the same formula. station is dereferenced
     * only when subfields is above zero, which is why callers pass null with 0.
     */
    private FrameLayout makeComponent(int compnum, Aircraft.Station station, int drawableid, int subfields, String label) {
        FrameLayout fl = new FrameLayout(baseActivity);

        ImageView iv = new ImageView(baseActivity);

        iv.setPadding(0, 0, 0, 0);

        iv.setImageResource(drawableid);
        iv.setScaleType(ScaleType.FIT_XY);

        iv.setMaxWidth(S(500));
        
        fl.addView(iv, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

        if (subfields > 0) {
            LinearLayout weightpanel = new LinearLayout(baseActivity);
            LinearLayout dummypanel = new LinearLayout(baseActivity);
            
            weightpanel.setOrientation(LinearLayout.HORIZONTAL);
            dummypanel.setOrientation(LinearLayout.VERTICAL);
            
            weightpanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            dummypanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

            for (int x = 0; x < subfields; x++) {
                EditText et = (EditText)inflater.inflate(R.layout.styled_edittext, null);
                et.setMinWidth(S(50));
                et.setMaxWidth(S(50));
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                
                et.setId(((compnum << 16) | x));
                et.setOnKeyListener(dostuff);
                et.setOnFocusChangeListener(dostuff);
                allFocusable.add(et);
                
                // Stored weights are shown truncated to whole numbers, so 170.6 appears as 170.
                et.setText(Integer.toString((int)station.weights[x]));
                
                weightpanel.addView(et);
            }
            
            dummypanel.addView(weightpanel);

            TextView tv = new TextView(baseActivity);
            
            tv.setText(label);
            tv.setTextSize(16);
            tv.setTextColor(Color.BLACK);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);

            dummypanel.addView(tv);
            
            fl.addView(dummypanel, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
                                                                LayoutParams.WRAP_CONTENT));
        }
        
        return fl;
    }
    
    /**
     * Overlays a large bold title, used for the identifier on the cockpit slice.
     */
    private void addLabel(FrameLayout fl, String label) {
        TextView tv = new TextView(baseActivity);

        tv.setText(label);
        tv.setTextSize(24);
        tv.setTextColor(colorBlue);
        tv.setGravity(Gravity.LEFT);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        
        fl.addView(tv, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
                                                    LayoutParams.WRAP_CONTENT));
    }

    /**
     * Places the two fuel labels at the ends of a row, with four invisible EditTexts between them.
     * Invisible views keep their size, so the labels sit over the first and sixth boxes that
     * addFuel lays out the same way on the next slice.
     */
    private void addFuelLabels(FrameLayout fl, String label0, String label1) {
        LinearLayout weightpanel = new LinearLayout(baseActivity);
        LinearLayout dummypanel = new LinearLayout(baseActivity);
        
        weightpanel.setOrientation(LinearLayout.HORIZONTAL);
        dummypanel.setOrientation(LinearLayout.VERTICAL);
        
        weightpanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        dummypanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        TextView tv = new TextView(baseActivity);
        
        tv.setText(label0);
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setMinimumWidth(S(40));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        weightpanel.addView(tv, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));

        for (int x = 1; x < 5; x++) {
            EditText et = new EditText(baseActivity);
            et.setMinWidth(S(50));
            et.setMaxWidth(S(50));
            et.setPadding(0, 0, 0, S(20));
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setVisibility(View.INVISIBLE);

            weightpanel.addView(et);
        }

        tv = new TextView(baseActivity);
        tv.setText(label1);
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setMinimumWidth(S(40));
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        weightpanel.addView(tv, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        
        dummypanel.addView(weightpanel);

        fl.addView(dummypanel, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
                                                            LayoutParams.FILL_PARENT));                                    
    }
    
    
    /**
     * Reads every loading box into the station weights and fuel values, runs ac.compute and writes
     * the status text. It returns false when there is no aircraft or an entry is invalid; in that
     * case a toast is shown and the status text is left as it was. It returns true otherwise, even
     * when compute reports a limit problem.
     */
    private boolean recompute() {
        View page = rootView.findViewById(R.id.acparts);
        TextView tv = (TextView) rootView.findViewById(R.id.wbstatus);

        boolean hasac = ac != null;

        showPlaneStatus(hasac);

        if (!hasac) {
            tv.setText("");
            return false;
        }
        
        Aircraft.Station[] stations = ac.getStations();
        
        for (int x = 0; x < stations.length; x++) {
            
            for (int y = 0; y < stations[x].numfields; y++) {
            
                // If a station's box is missing, for example because its field count was raised in
                // config and the loading view is not yet rebuilt, that weight becomes 0.
                EditText et = (EditText)page.findViewById((x << 16) | y);
                        
                if (et == null) {
                    stations[x].weights[y] = 0;
                    continue;
                }
                
                float stationweight = 0;
                
                try {
                    String stringval = "";
                    
                    // An empty box counts as 0 rather than an error.
                    if (et.getText().toString().length() == 0) {
                        stringval = "0";
                    } else {
                        stringval = et.getText().toString();                
                    }
                    
                    stationweight = Float.parseFloat(stringval);
                    
                    // Negative values go to the same handler as parse errors. The first bad entry
                    // stops the pass, leaving earlier stations already updated.
                    if (stationweight < 0) {
                        throw new NumberFormatException();
                    }
                    
                    stations[x].weights[y] = stationweight;
                } catch (NumberFormatException nfe) {
                    baseActivity.toast("Invalid value for " + stations[x].label);
                    return false;
                }
            }
        }

        for (int n = 0; n < ac.fuel.length; n++) {
            // addFuel always creates both fuel boxes, the second one invisible for a single tank,
            // so both ids are normally found.
            EditText et = (EditText)page.findViewById((FUEL_STATION << 16) | n);
            
            if (et == null) {
                baseActivity.toast("Whoa, that shouldn't happen.  Can't find input fuel station " + n);
                return false;
            }
                        
            try {
                String stringval = "";
                
                if (et.getText().toString().length() == 0) {
                    stringval = "0";
                } else {
                    stringval = et.getText().toString();                
                }

                float inputfuel = Float.parseFloat(stringval);
                
                if (inputfuel < 0) {
                    throw new NumberFormatException();
                }
                
                ac.fuel[n].value = inputfuel;
            } catch (NumberFormatException nfe) {
                baseActivity.toast("Invalid value for " + ac.fuel[n].label);
                return false;
            }
        }
                    
        // A null result means the loading is within limits. Any other result is the message shown
        // in red.
        String results = ac.compute();
        
        if (results == null) {
            // When the envelope is in moments, the displayed CG is the moment divided by 1000;
            // otherwise it is the arm.
            float arm = ac.rangeismoments ? ac.moment / 1000.0f : ac.arm;

            float wt = 0;
            
            // wt is the heaviest envelope weight, and the shown Va is maxva * sqrt(weight / wt).
            // For example, maxva 105, weight 2000 and wt 2400 give 105 * 0.9129, about 95.85.
            for (int n = 0; n < ac.ranges.size(); n++) {
                wt = Math.max(wt, ac.ranges.get(n).weight);
            }
            
            // The CG is rounded to two decimals before formatting; for example, 41.236 gives
            // round(4123.6) / 100 = 41.24.
            String str = "Weight and Balance is OK\n" + 
                         "Takeoff Weight: "            + String.format("%.2f", ac.weight) + "\n" +
                         "Takeoff CG: "                + String.format("%.2f", Math.round(arm * 100.0f) / 100.0f) + "\n" +
                         "Takeoff Va: "                + String.format("%.2f", ac.maxva * Math.sqrt(ac.weight / wt)) + "\n" +
                         "Category: "                  + (ac.category == Aircraft.Category.UTILITY ? "Utility" : "Normal") + "\n";

            // Percent MAC appears only when positive, and takeoff trim only when compute produced
            // one.
            if (ac.pmac > 0) {
                str += "Percent MAC: " + String.format("%.1f", Math.round(ac.pmac * 10.0f) / 10.0f) + "\n";
            }
            
            if (ac.trim != null) {
                str += "Takeoff Trim: " + String.format("%.1f", Math.round(ac.trim * 10.0f) / 10.0f) + "\n";
            }
            
            // An out-of-bounds zero-fuel result still passes, but it adds a caution and turns the
            // status yellow instead of green.
            if (ac.zfcategory == Aircraft.Category.OUTOFBOUNDS) {
                str += "Caution: Zero-fuel weight/balance will be out of bounds -- See chart!\n";
                tv.setTextColor(colorYellow);
            } else {
                tv.setTextColor(colorGreen);
            }
            
            // Maximum landing fuel is shown only when it is positive and below the fuel actually
            // loaded.
            if ((ac.maxldgfuel > 0) && (ac.maxldgfuel < ac.totalfuel)) {
                str += "Maximum landing fuel: " + String.format("%.1f", Math.round(ac.maxldgfuel * 10.0f) / 10.0f) + "\n";
            }
            
            str = ac.stripNewLines(str);
            
            tv.setText(str);
        } else {
            tv.setText(results);
            tv.setTextColor(colorRed);
        }

        return true;
    }
    
    /**
     * Builds one fuel-arm table row. All three fields carry the FuelArm as their tag, so
     * update_mainfuelarms can tell which row the last focused view belongs to. num is not used.
     */
    private TableRow build_mainfuelarm(Aircraft.FuelArm fuelarm, int num) {
        TableRow tr = (TableRow)inflater.inflate(R.layout.wbrow_fuel, null);
                
        EditText amt  = (EditText)tr.findViewById(R.id.vfuelarmamt);
        EditText arm  = (EditText)tr.findViewById(R.id.vfuelarmarm);
        EditText mt   = (EditText)tr.findViewById(R.id.vfuelarmmoment);
        Button drop  = (Button)tr.findViewById(R.id.vfueldrop);
        
        amt.setTag(fuelarm);
        amt.setText(Float.toString(fuelarm.amt));
        amt.setOnKeyListener(domainfuelarms);
        amt.setOnFocusChangeListener(domainfuelarms);
        amt.setNextFocusRightId(R.id.vfuelarmarm);
        // The signed flag allows negative values, which the loading boxes do not permit.
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        arm.setTag(fuelarm);
        arm.setText(Float.toString(fuelarm.arm));
        arm.setOnKeyListener(domainfuelarms);
        arm.setOnFocusChangeListener(domainfuelarms);
        arm.setNextFocusRightId(R.id.vfuelarmmoment);
        arm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        mt.setTag(fuelarm);
        mt.setText(Float.toString(fuelarm.moment));
        mt.setOnKeyListener(domainfuelarms);
        mt.setOnFocusChangeListener(domainfuelarms);
        mt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        drop.setTag(fuelarm);
        
        drop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.mainarmtabletable);

                Aircraft.FuelArm orig = (Aircraft.FuelArm)v.getTag();
                
                // The row is found by its object in the list, and the table row removed is
                // headerRows plus that position. This holds only while the table was built in list
                // order, which config_mainfuelarms and the add button both keep.
                int pos = ac.fuelarms.indexOf(orig);
                
                tbl.removeViewAt(headerRows + pos);
                
                ac.fuelarms.remove(pos);
                
                domainfuelarms.edited = true;
                updateEdited();
            }
        });
        
        return tr;
    }
    
    /**
     * Builds one station row. The field-count spinner shows numfields - 1, so a one-field station
     * selects position 0.
     */
    private TableRow build_station(Aircraft.Station xstation, int num) {
        TableRow tr = (TableRow)inflater.inflate(R.layout.wbrow_station, null);
        
        EditText arm = (EditText)tr.findViewById(R.id.wbarm);
        Spinner boxes = (Spinner)tr.findViewById(R.id.wbboxes);
        EditText name = (EditText)tr.findViewById(R.id.wblabel);
        Button drop = (Button)tr.findViewById(R.id.wbdrop);
        
        arm.setTag(xstation);
        arm.setText(Float.toString(xstation.arm));
        arm.setOnKeyListener(dowbstations);
        arm.setOnFocusChangeListener(dowbstations);
        arm.setNextFocusRightId(R.id.wblabel);
        arm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        
        boxes.setSelection(xstation.numfields - 1);
        boxes.setTag(xstation);

        boxes.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Spinner s = (Spinner)p;
                
                // Acts only when the spinner differs from the stored field count. The selection
                // event fired for the initial setSelection therefore neither copies rows nor marks
                // the aircraft edited.
                if (((Aircraft.Station)p.getTag()).numfields != s.getSelectedItemPosition() + 1) {
                    update_wbstations();
                    
                    dowbstations.edited = true;
                    updateEdited();
                }
            }

            public void onNothingSelected(AdapterView<?> p) { }
        });
        
        name.setText(xstation.label);
        name.setOnKeyListener(dowbstations);
        name.setOnFocusChangeListener(dowbstations);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setTag(xstation);
        
        drop.setTag(xstation);
        
        drop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtable);

                Aircraft.Station orig = (Aircraft.Station)v.getTag();
                
                // Same position rule as the fuel-arm drop: table child headerRows + list index.
                int pos = ac.stations.indexOf(orig);
                
                tbl.removeViewAt(headerRows + pos);
                
                ac.stations.remove(pos);
                
                dowbstations.edited = true;
                updateEdited();
            }
        });
        
        return tr;
    }
    
    /**
     * Builds one envelope row. The category spinner uses position 0 for normal and 1 for utility.
     */
    private TableRow build_range(Aircraft.WeightAndBalanceRange wbrange, int num) {
        TableRow tr = (TableRow)inflater.inflate(R.layout.wbrow_envelope, null);
        
        EditText weight = (EditText)tr.findViewById(R.id.wbrweight);
        EditText forward = (EditText)tr.findViewById(R.id.wbrforward);
        EditText aft = (EditText)tr.findViewById(R.id.wbraft);
        Spinner cat = (Spinner)tr.findViewById(R.id.wbrcat);
        Button drop = (Button)tr.findViewById(R.id.wbdrop);
        
        weight.setText(Float.toString(wbrange.weight));
        weight.setTag(wbrange);
        weight.setOnKeyListener(dowbranges);
        weight.setOnFocusChangeListener(dowbranges);
        weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        weight.setNextFocusRightId(R.id.wbrforward);
        
        cat.setSelection(wbrange.category == Aircraft.Category.UTILITY ? 1 : 0);
        cat.setTag(wbrange);

        cat.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Spinner s = (Spinner)p;
                
                Aircraft.Category category = ((Aircraft.WeightAndBalanceRange)p.getTag()).category;
                
                Aircraft.Category newcategory = (s.getSelectedItemPosition() > 0) ? Aircraft.Category.UTILITY : Aircraft.Category.NORMAL;
                
                // Compares the spinner's category with the stored one, so the initial selection
                // does not mark an edit.
                if (category != newcategory) {
                    update_wbranges();
                    
                    dowbranges.edited = true;
                    updateEdited();
                }
            }

            public void onNothingSelected(AdapterView<?> p) { }
        });
        
        forward.setText(Float.toString(wbrange.forward));
        forward.setTag(wbrange);
        forward.setOnKeyListener(dowbranges);
        forward.setOnFocusChangeListener(dowbranges);
        forward.setNextFocusRightId(R.id.wbraft);
        forward.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        aft.setText(Float.toString(wbrange.aft));
        aft.setTag(wbrange);
        aft.setOnKeyListener(dowbranges);
        aft.setOnFocusChangeListener(dowbranges);
        aft.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        
        drop.setTag(wbrange);
        drop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbranges);

                Aircraft.WeightAndBalanceRange orig = (Aircraft.WeightAndBalanceRange)v.getTag();
                
                int pos = ac.ranges.indexOf(orig);
                
                tbl.removeViewAt(headerRows + pos);
                
                ac.ranges.remove(pos);
                
                dowbranges.edited = true;
                updateEdited();
            }
        });
        
        return tr;
    }

    /**
     * Builds one trim row. Only the trim value accepts negative entries.
     */
    private TableRow build_trim(Aircraft.Trim trim, int num) {
        TableRow tr = (TableRow)inflater.inflate(R.layout.wbrow_trim, null);
        
        EditText pmac = (EditText)tr.findViewById(R.id.wbtpmac);
        EditText trimtab = (EditText)tr.findViewById(R.id.wbttrim);
        Button drop = (Button)tr.findViewById(R.id.wbdrop);
        
        pmac.setText(Float.toString(trim.pmac));
        pmac.setTag(trim);
        pmac.setOnKeyListener(dowbtrims);
        pmac.setOnFocusChangeListener(dowbtrims);
        pmac.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        pmac.setNextFocusRightId(R.id.wbttrim);

        trimtab.setText(Float.toString(trim.trim));
        trimtab.setTag(trim);
        trimtab.setOnKeyListener(dowbtrims);
        trimtab.setOnFocusChangeListener(dowbtrims);
        trimtab.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        drop.setTag(trim);
        drop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtrims);

                Aircraft.Trim orig = (Aircraft.Trim)v.getTag();
                
                int pos = ac.trims.indexOf(orig);
                
                tbl.removeViewAt(headerRows + pos);
                
                ac.trims.remove(pos);
                
                dowbtrims.edited = true;
                updateEdited();
            }
        });
        
        return tr;
    }
    
    /**
     * Builds one limitation row. limitation is null for a new blank line. The drop button's tag is
     * the absolute table child index given at build time, headers included.
     */
    private TableRow build_limitation(Aircraft.Limitation limitation, int num) {
        TableRow tr = (TableRow)inflater.inflate(R.layout.wbrow_limitation, null);
        
        EditText et = (EditText)tr.findViewById(R.id.wblimitation);
        Button drop = (Button)tr.findViewById(R.id.wbdrop);
        
        if (limitation != null) {
            et.setText(limitation.contents);
        }
        
        et.setOnKeyListener(dowblimitations);
        et.setOnFocusChangeListener(dowblimitations);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        
        drop.setTag(new Integer(num));
        
        drop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wblimitations);

                Integer pos = (Integer)v.getTag();
                
                tbl.removeViewAt(pos);

                // After a removal, every later row is renumbered to its new child index, so later
                // drops still remove the right row.
                for (int line = pos; line < tbl.getChildCount(); line++) {
                    TableRow tr = (TableRow)tbl.getChildAt(line);
                    Button b = (Button)tr.findViewById(R.id.wbdrop);
                    b.setTag(new Integer(line));
                }
                
                // Rebuilds ac.limitations from the rows left in the table.
                update_wblimitations();
                
                dowblimitations.edited = true;
                updateEdited();
            }
        });
        
        return tr;
    }
    
    /**
     * Copies label, arm and field count from each table row onto the station at the same list
     * position, without re-sorting. A blank arm becomes 0.
     */
    private void update_wbstations() {
        if (ac == null) return;
        
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtable);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);
            
            float arm = getIdFloat(tr, R.id.wbarm);
            String label = getIdString(tr, R.id.wblabel);

            Spinner boxes = (Spinner)tr.findViewById(R.id.wbboxes);
            int numboxes = boxes.getSelectedItemPosition() + 1;
            
            Aircraft.Station xstation = ac.stations.get(n - headerRows);
            
            xstation.label = label;
            xstation.arm = arm;
            xstation.numfields = numboxes;
        }
    }
    
    /**
     * Copies the fuel-arm table back, keeping moment = arm * amt * density / 1000 consistent for
     * the row the user last edited. For example, amount 20, arm 48 and density 6 give a moment of
     * 5.76. Editing the moment to 5.76 instead gives an arm of 1000 * 5.76 / (6 * 20) = 48. A zero
     * amount keeps the typed arm. Other rows take all three values as typed.
     */
    private void update_mainfuelarms() {
        if (ac == null) return;
        
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.mainarmtabletable);
        
        Aircraft.FuelArm fuelarm = null;
        
        int lastfocus = -1;
        
        if (domainfuelarms.lastfocused != null) {
            fuelarm = (Aircraft.FuelArm)domainfuelarms.lastfocused.getTag();
            
            lastfocus = domainfuelarms.lastfocused.getId();
        }
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);

            Aircraft.FuelArm row = ac.fuelarms.get(n - headerRows);
            
            // Rows are matched to the focused field by object identity through the tag set in
            // build_mainfuelarm.
            if (row == fuelarm) {
                if (lastfocus == R.id.vfuelarmarm) {
                    row.amt = getIdFloat(tr, R.id.vfuelarmamt);
                    row.arm = getIdFloat(tr, R.id.vfuelarmarm);
                    row.moment = row.arm * row.amt * ac.fueltype.getDensity() / 1000.0f;
                } else if (lastfocus == R.id.vfuelarmmoment) {
                    row.amt = getIdFloat(tr, R.id.vfuelarmamt);
                    row.moment = getIdFloat(tr, R.id.vfuelarmmoment);
                    float denom = ac.fueltype.getDensity() * row.amt;
                    row.arm = (denom != 0) ? 1000.0f * row.moment / denom : getIdFloat(tr, R.id.vfuelarmarm); 
                } else if (lastfocus == R.id.vfuelarmamt) {
                    row.amt = getIdFloat(tr, R.id.vfuelarmamt);
                    row.arm = getIdFloat(tr, R.id.vfuelarmarm);
                    row.moment = getIdFloat(tr, R.id.vfuelarmmoment);
                    row.moment = row.arm * row.amt * ac.fueltype.getDensity() / 1000.0f;
                }
            } else {
                row.amt = getIdFloat(tr, R.id.vfuelarmamt);
                row.arm = getIdFloat(tr, R.id.vfuelarmarm);
                row.moment = getIdFloat(tr, R.id.vfuelarmmoment);
            }
        }
    }
    
    /**
     * Copies weight, forward, aft and category from each envelope row onto the range at the same
     * position.
     */
    private void update_wbranges() {
        if (ac == null) return;
        
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbranges);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);
            
            Aircraft.WeightAndBalanceRange wbrow = ac.ranges.get(n - headerRows);

            wbrow.weight = getIdFloat(tr, R.id.wbrweight);
            wbrow.forward = getIdFloat(tr, R.id.wbrforward);
            wbrow.aft = getIdFloat(tr, R.id.wbraft);
            
            Spinner s = (Spinner)tr.findViewById(R.id.wbrcat);
            wbrow.category = (s.getSelectedItemPosition() > 0) ? Aircraft.Category.UTILITY : Aircraft.Category.NORMAL;
        }
    }
    
    /**
     * Copies the percent-MAC and trim values of each row onto the trim at the same position.
     */
    private void update_wbtrims() {
        if (ac == null) return;
        
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtrims);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);
            
            Aircraft.Trim trim = ac.trims.get(n - headerRows);

            trim.pmac = getIdFloat(tr, R.id.wbtpmac);
            trim.trim = getIdFloat(tr, R.id.wbttrim);
        }
    }
    
    /**
     * Parses each limitation row into a new list that replaces ac.limitations. Rows that do not
     * parse turn red and are left out of the list, but stay in the table for correction.
     */
    private void update_wblimitations() {
        if (ac == null) return;
        
        List<Aircraft.Limitation> limits = new LinkedList<Aircraft.Limitation>();
        
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wblimitations);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);

            String limitstring = getIdString(tr, R.id.wblimitation);
                        
            Aircraft.Limitation limit = ac.parseLimitation(limitstring);

            EditText xet = (EditText)tr.findViewById(R.id.wblimitation);

            Log.v("limitations", "Limitation '" + limitstring + "' translated to " + limit);

            if (limit == null) {
                xet.setTextColor(Color.RED);
            } else {
                xet.setTextColor(Color.BLACK);
                
                limits.add(limit);
            }
        }

        ac.limitations = limits;
    }
    
    /**
     * Rebuilds the station table from ac.stations. Focus listeners are detached first, so
     * focus-loss events fired while rows are removed do not reach dowbstations.
     */
    private void config_wbstations() {
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtable);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);            
            EditText arm   = (EditText)tr.findViewById(R.id.wbarm);
            EditText label = (EditText)tr.findViewById(R.id.wblabel);
            
            arm.setOnFocusChangeListener(null);
            label.setOnFocusChangeListener(null);
        }
        
        while (tbl.getChildCount() > headerRows) {
            tbl.removeViewAt(headerRows);
        }
        
        if (ac != null) {
            // Sorting before the rows are built keeps table order equal to list order, which the
            // drop and update code rely on.
            Collections.sort(ac.stations);
            
            for (int n = 0; n < ac.stations.size(); n++) {
                tbl.addView(build_station(ac.stations.get(n), tbl.getChildCount()));
            }
        }
    }
    
    /**
     * Same rebuild for the envelope rows, sorted so table and list positions agree.
     */
    private void config_wbranges() {
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbranges);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);            
            EditText weight   = (EditText)tr.findViewById(R.id.wbrweight);
            EditText aft  = (EditText)tr.findViewById(R.id.wbraft);
            EditText forward  = (EditText)tr.findViewById(R.id.wbrforward);
            
            weight.setOnFocusChangeListener(null);
            aft.setOnFocusChangeListener(null);
            forward.setOnFocusChangeListener(null);
        }
        
        while (tbl.getChildCount() > headerRows) {
            tbl.removeViewAt(headerRows);
        }
        
        if (ac != null) {
            Collections.sort(ac.ranges);
            
            for (int n = 0; n < ac.ranges.size(); n++) {
                tbl.addView(build_range(ac.ranges.get(n), tbl.getChildCount()));
            }
        }
    }
    
    /**
     * Same rebuild for the fuel-arm rows.
     */
    private void config_mainfuelarms() {
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.mainarmtabletable);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);            
            EditText amt = (EditText)tr.findViewById(R.id.vfuelarmamt);
            EditText arm = (EditText)tr.findViewById(R.id.vfuelarmarm);
            EditText mt = (EditText)tr.findViewById(R.id.vfuelarmmoment);
            
            amt.setOnFocusChangeListener(null);
            arm.setOnFocusChangeListener(null);
            mt.setOnFocusChangeListener(null);
        }
        
        while (tbl.getChildCount() > headerRows) {
            tbl.removeViewAt(headerRows);
        }
        
        if (ac != null) {
            Collections.sort(ac.fuelarms);
            
            for (int n = 0; n < ac.fuelarms.size(); n++) {
                tbl.addView(build_mainfuelarm(ac.fuelarms.get(n), tbl.getChildCount()));
            }
        }
    }
    
    /**
     * Same rebuild for the trim rows.
     */
    private void config_wbtrims() {
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtrims);
        
        for (int n = headerRows; n < tbl.getChildCount(); n++) {
            TableRow tr = (TableRow)tbl.getChildAt(n);            
            EditText pmac   = (EditText)tr.findViewById(R.id.wbtpmac);
            EditText trim  = (EditText)tr.findViewById(R.id.wbttrim);
            
            pmac.setOnFocusChangeListener(null);
            trim.setOnFocusChangeListener(null);
        }
        
        while (tbl.getChildCount() > headerRows) {
            tbl.removeViewAt(headerRows);
        }
        
        if (ac != null) {
            Collections.sort(ac.trims);
            
            for (int n = 0; n < ac.trims.size(); n++) {
                tbl.addView(build_trim(ac.trims.get(n), tbl.getChildCount()));
            }
        }
    }
    
    /**
     * Rebuilds the limitation rows in list order without sorting. It returns before wiring the add
     * button when there is no aircraft.
     */
    private void config_wblimitations() {
        TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wblimitations);
        
        for (int line = headerRows; line < tbl.getChildCount(); line++) {
            TableRow tr = (TableRow)tbl.getChildAt(line);
                    
            EditText limit = (EditText)tr.findViewById(R.id.wblimitation);
            
            limit.setOnFocusChangeListener(null);
        }
        
        while (tbl.getChildCount() > headerRows) {
            tbl.removeViewAt(headerRows);
        }
        
        if (ac == null) return;
                
        for (int n = 0; n < ac.limitations.size(); n++) {
            tbl.addView(build_limitation(ac.limitations.get(n), tbl.getChildCount()));
        }
        
        Button addline = (Button)rootView.findViewById(R.id.wbaddlimitation);
        
        addline.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wblimitations);

                // The new row's drop tag is the current child count, which becomes its index once
                // it is added.
                View newline = build_limitation(null, tbl.getChildCount());
                
                tbl.addView(newline);
                
                EditText et = (EditText)newline.findViewById(R.id.wblimitation);
                
                BaseActivity.focusAndShowKeyboard(baseActivity, et);
            }
        });
    }
    
    /**
     * Creates a blank aircraft with the placeholder identifier, which the save button refuses
     * until renamed, and registers it with Aircraft.
     */
    private void newAircraft(BaseActivity baseActivity) {
        ac = new Aircraft(baseActivity);
        
        ac.identifier = "New Plane";
        
        ac.fuel[0].label = "Fuel";
        ac.fueltype = Aircraft.FuelType.AVGAS;

        ac.register();
    }

    /**
     * Always puts the delete button's text back. Only with allitems does it clear every config
     * listener's edit flag and focus record and refresh the buttons.
     */
    private void resetchanges(boolean allitems) {
        
        Button del = (Button)rootView.findViewById(R.id.delplane);
        
        del.setText("Delete");
        
        if (!allitems) return;
        
        domiscconfig.edited = false;
        domiscconfig.lastfocused = null;

        dowbranges.edited = false;
        dowbranges.lastfocused = null;

        dowblimitations.edited = false;
        dowblimitations.lastfocused = null;

        dowbstations.edited = false;
        dowbstations.lastfocused = null;
        
        dowbtrims.edited = false;
        dowbtrims.lastfocused = null;

        domainfuelarms.edited = false;

        updateEdited();
    }
    
    /**
     * Rebuilds all five config tables, then shows either the no-aircraft page or the config page
     * filled from ac and wired to domiscconfig.
     */
    private void config_ac() {
        View configpage = rootView.findViewById(R.id.configpage);
        View noplanepage = rootView.findViewById(R.id.configpage_noplanes);
        
        config_wbstations();
        config_wbranges();
        config_wblimitations();
        config_wbtrims();
        config_mainfuelarms();

        if (ac == null) {
            configpage.setVisibility(View.GONE);
            noplanepage.setVisibility(View.VISIBLE);
            return;
        } else {
            configpage.setVisibility(View.VISIBLE);
            noplanepage.setVisibility(View.GONE);
        }
        
        // Read before resetchanges: on an aircraft switch that call runs updateEdited, which sets
        // ac.modified to false.
        boolean edited = ac.modified;
        
        // only reset the edit state when switching to a different aircraft
        resetchanges(ac != lastac);

        lastac = ac;
        
        // Each text field is filled from ac and bound to domiscconfig. Moving focus between fields
        // copies the page at once, and typing copies it 3000 ms after the last key.
        EditText cfgidentifier = (EditText)rootView.findViewById(R.id.cfgidentifier);
        
        cfgidentifier.setText(ac.identifier);
        cfgidentifier.setOnFocusChangeListener(domiscconfig);
        cfgidentifier.setOnKeyListener(domiscconfig);
        
        EditText cfgemptyweight = (EditText)rootView.findViewById(R.id.cfgemptyweight);
        
        cfgemptyweight.setText(Float.toString(ac.emptyweight));
        cfgemptyweight.setOnFocusChangeListener(domiscconfig);
        cfgemptyweight.setOnKeyListener(domiscconfig);
        
        EditText cfgemptyarm = (EditText)rootView.findViewById(R.id.cfgemptyarm);

        cfgemptyarm.setText(Float.toString(ac.emptyarm));
        cfgemptyarm.setOnFocusChangeListener(domiscconfig);
        cfgemptyarm.setOnKeyListener(domiscconfig);

        EditText cfgmaxzfwt = (EditText)rootView.findViewById(R.id.cfgmaxzfwt);
        
        cfgmaxzfwt.setText(Float.toString(ac.maxzfwt));
        cfgmaxzfwt.setOnFocusChangeListener(domiscconfig);
        cfgmaxzfwt.setOnKeyListener(domiscconfig);
        
        EditText cfgmaxldgwt = (EditText)rootView.findViewById(R.id.cfgmaxldgwt);

        cfgmaxldgwt.setText(Float.toString(ac.maxldgwt));
        cfgmaxldgwt.setOnFocusChangeListener(domiscconfig);
        cfgmaxldgwt.setOnKeyListener(domiscconfig);

        EditText cfgmaxva = (EditText)rootView.findViewById(R.id.cfgmaxva);
        
        cfgmaxva.setText(Float.toString(ac.maxva));
        cfgmaxva.setOnFocusChangeListener(domiscconfig);
        cfgmaxva.setOnKeyListener(domiscconfig);
        
        EditText cfgforwardmac= (EditText)rootView.findViewById(R.id.cfgforwardmac);
        
        cfgforwardmac.setText(Float.toString(ac.forwardmac));
        cfgforwardmac.setOnFocusChangeListener(domiscconfig);
        cfgforwardmac.setOnKeyListener(domiscconfig);
        
        EditText cfgaftmac = (EditText)rootView.findViewById(R.id.cfgaftmac);

        cfgaftmac.setText(Float.toString(ac.aftmac));
        cfgaftmac.setOnFocusChangeListener(domiscconfig);
        cfgaftmac.setOnKeyListener(domiscconfig);

        Spinner s = (Spinner)rootView.findViewById(R.id.cfgfueltype);
        
        // Selects the spinner position equal to the fuel type's code, the same positions the
        // domiscconfig switch maps back.
        s.setSelection(ac.fueltype.getCode());
        
        s.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                Spinner s = (Spinner)rootView.findViewById(R.id.cfgfueltype);
                
                int loc = s.getSelectedItemPosition();
                
                // Only a real change of fuel type counts. domiscconfig.run copies the page
                // straight away, so ac.fueltype follows the spinner before updateEdited runs.
                if (loc != ac.fueltype.getCode()) {
                    domiscconfig.edited = true;
                    domiscconfig.run();
                    updateEdited();
                }
            }

            public void onNothingSelected(AdapterView<?> p) { }
        });
        
        
        EditText cfgfuel0label = (EditText)rootView.findViewById(R.id.cfgfuel0label);
        
        cfgfuel0label.setText(ac.fuel[0].label);
        cfgfuel0label.setOnFocusChangeListener(domiscconfig);
        cfgfuel0label.setOnKeyListener(domiscconfig);

        EditText cfgfuel0max = (EditText)rootView.findViewById(R.id.cfgfuel0max);
        
        cfgfuel0max.setText(Float.toString(ac.fuel[0].max));
        cfgfuel0max.setOnFocusChangeListener(domiscconfig);
        cfgfuel0max.setOnKeyListener(domiscconfig);

        EditText cfgfuel0arm = (EditText)rootView.findViewById(R.id.cfgfuel0arm);
        
        cfgfuel0arm.setText(Float.toString(ac.fuel[0].arm));
        cfgfuel0arm.setOnFocusChangeListener(domiscconfig);
        cfgfuel0arm.setOnKeyListener(domiscconfig);


        EditText cfgfuel1label = (EditText)rootView.findViewById(R.id.cfgfuel1label);
        
        cfgfuel1label.setText(ac.fuel[1].label);
        cfgfuel1label.setOnFocusChangeListener(domiscconfig);
        cfgfuel1label.setOnKeyListener(domiscconfig);

        EditText cfgfuel1max = (EditText)rootView.findViewById(R.id.cfgfuel1max);
        
        cfgfuel1max.setText(Float.toString(ac.fuel[1].max));
        cfgfuel1max.setOnFocusChangeListener(domiscconfig);
        cfgfuel1max.setOnKeyListener(domiscconfig);

        EditText cfgfuel1arm = (EditText)rootView.findViewById(R.id.cfgfuel1arm);
        
        cfgfuel1arm.setText(Float.toString(ac.fuel[1].arm));
        cfgfuel1arm.setOnFocusChangeListener(domiscconfig);
        cfgfuel1arm.setOnKeyListener(domiscconfig);

        
        RadioButton isarmrange = (RadioButton)rootView.findViewById(R.id.rangeisarms);
        RadioButton ismomentrange = (RadioButton)rootView.findViewById(R.id.rangeismoments);

        // Listeners are removed before setChecked, so loading ac's values does not look like a
        // user edit, and are attached again afterwards.
        isarmrange.setOnCheckedChangeListener(null);
        ismomentrange.setOnCheckedChangeListener(null);
        
        isarmrange.setChecked(!ac.rangeismoments);
        ismomentrange.setChecked(ac.rangeismoments);
        
        ismomentrange.setOnCheckedChangeListener(domiscconfig);
        isarmrange.setOnCheckedChangeListener(domiscconfig);
        
        RadioButton fixedarms = (RadioButton)rootView.findViewById(R.id.mainarmisfixed);
        RadioButton variablearms = (RadioButton)rootView.findViewById(R.id.mainarmisvariable);
        
        fixedarms.setOnCheckedChangeListener(null);
        variablearms.setOnCheckedChangeListener(null);

        fixedarms.setChecked(!ac.mainarmvariable);
        variablearms.setChecked(ac.mainarmvariable);
        
        variablearms.setOnCheckedChangeListener(domiscconfig);
        fixedarms.setOnCheckedChangeListener(domiscconfig);
        
        // Restores the modified state read before resetchanges, so an aircraft with unsaved edits
        // keeps Save enabled.
        if (edited) {
            domiscconfig.edited = true;
            updateEdited();
        }
    }
    
    /**
     * Lays out six boxes to match addFuelLabels. Box 0 is fuel[0] with id (FUEL_STATION << 16) |
     * 0, box 5 is fuel[1] with low bits 1, and boxes 1 to 4 are invisible spacers. Values are
     * shown truncated to whole numbers.
     */
    private void addFuel(FrameLayout fl, boolean isdoublewing) {
        LinearLayout weightpanel = new LinearLayout(baseActivity);
        LinearLayout dummypanel = new LinearLayout(baseActivity);
        
        weightpanel.setOrientation(LinearLayout.HORIZONTAL);
        dummypanel.setOrientation(LinearLayout.VERTICAL);

        weightpanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        dummypanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        for (int x = 0; x < 6; x++) {
            EditText et = (EditText)inflater.inflate(R.layout.styled_edittext, null);
            et.setMinWidth(S(50));
            et.setMaxWidth(S(50));
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            // The spacers are always hidden. The second tank's box is hidden unless isdoublewing,
            // but it still exists so recompute can find its id.
            if ((x > 0) && (x < 5)) et.setVisibility(View.INVISIBLE);
            if ((x == 5) && !isdoublewing) et.setVisibility(View.INVISIBLE);
            
            if (x == 0) {
                et.setId(((FUEL_STATION << 16) | 0));
                et.setText(Integer.toString((int)ac.fuel[0].value));
            } else if (x == 5) {
                et.setId(((FUEL_STATION << 16) | 1));
                et.setText(Integer.toString((int)ac.fuel[1].value));
            }
            
            et.setOnKeyListener(dostuff);
            et.setOnFocusChangeListener(dostuff);
            allFocusable.add(et);
            
            weightpanel.addView(et);
        }

        TextView tv = new TextView(baseActivity);
        
        tv.setText("");
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        dummypanel.addView(weightpanel);
        dummypanel.addView(tv);
        
        fl.addView(dummypanel, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
                                                            LayoutParams.WRAP_CONTENT));        
    }
    
    /**
     * Adds previous and next arrows based on ac's position in Aircraft.allAircraft. The left arrow
     * appears only when ac is not first, the right only when it is not last, and neither when ac
     * is not in the list. A click saves the current entries, loads the neighbour by identifier and
     * rebuilds all three views.
     */
    private void addNav(FrameLayout fl) {
        final int curidx = Aircraft.allAircraft.indexOf(ac);
        
        if (curidx > -1) { 
            if (curidx > 0) {
                ImageButton ib = new ImageButton(baseActivity);
                LinearLayout ll = new LinearLayout(baseActivity);
                
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setHorizontalGravity(Gravity.LEFT);

                ib.setImageResource(R.drawable.blue_leftarrow);

                baseActivity.setSelectableBackground(ib);

                ib.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The position is looked up again at click time, so it reflects the list
                        // as it is then rather than when the arrow was built.
                        int newidx = Aircraft.allAircraft.indexOf(ac);

                        savePlane();

                        // Clamped at the start of the list, so a stale arrow reloads the same
                        // aircraft.
                        if (newidx > 0) newidx--;
                        
                        Aircraft ac = Aircraft.allAircraft.get(newidx);

                        loadPlane(ac.identifier);

                        WeightAndBalanceFragment.this.buildPlane();
                        WeightAndBalanceFragment.this.recompute();
                        WeightAndBalanceFragment.this.config_ac();
                    }
                });
                
                ll.addView(ib, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));                

                fl.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            
            if (curidx < Aircraft.allAircraft.size() - 1) {
                ImageButton ib = new ImageButton(baseActivity);
                
                ib.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        int newidx = Aircraft.allAircraft.indexOf(ac);

                        savePlane();

                        Log.v("next", "Going to aircraft " + (newidx + 1));

                        if (newidx < Aircraft.allAircraft.size() - 1) newidx++;
                        
                        Aircraft ac = Aircraft.allAircraft.get(newidx);

                        Log.v("next", "Aircraft is " + ac.identifier);

                        loadPlane(ac.identifier);

                        WeightAndBalanceFragment.this.buildPlane();
                        WeightAndBalanceFragment.this.recompute();
                        WeightAndBalanceFragment.this.config_ac();
                    }
                });

                LinearLayout ll = new LinearLayout(baseActivity);
                
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setHorizontalGravity(Gravity.RIGHT);

                ib.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

                ib.setImageResource(R.drawable.blue_rightarrow);

                baseActivity.setSelectableBackground(ib);

                ll.addView(ib, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));                

                fl.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
    }
    
    /**
     * The status panel is shown only when an aircraft is loaded.
     */
    private void showPlaneStatus(boolean show) {
        ((LinearLayout)rootView.findViewById(R.id.acstatus)).setVisibility((show ? View.VISIBLE : View.GONE));
    }
    
    /**
     * Draws the loading view top to bottom: the cockpit with the identifier, the first fusestart
     * stations as body slices, the next two stations on the upper and lower wing halves with the
     * fuel labels and boxes, the remaining stations as body slices, then the tail. Wing halves
     * with no station left get a blank image.
     */
    private void buildPlane() {
        for (int n = 0; n < allFocusable.size(); n++) {
            allFocusable.get(n).setOnFocusChangeListener(null);
        }
        
        allFocusable.clear();
        
        LinearLayout acpage = (LinearLayout)rootView.findViewById(R.id.acparts);

        acpage.removeAllViews();
        
        boolean hasac = ac != null;
        
        showPlaneStatus(hasac);
        
        if (!hasac) {
            TextView errRow = new TextView(baseActivity);

            errRow.setText("No Aircraft Loaded");

            acpage.addView(errRow);

            return;
        }
        
        // Each station's array index is used as compnum, which is what recompute expects when it
        // rebuilds the box ids.
        Aircraft.Station[] stations = ac.getStations();

        // cockpit
        
        FrameLayout fl = makeComponent(0, null, R.drawable.airplanecockpit, 0, "");

        addLabel(fl, ac.identifier);

        acpage.addView(fl, 
              new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        int fusestart;
        
        // Stations beyond the two wing slots are split, with two thirds, rounded up, placed ahead
        // of the wings. For example, six stations give plsc 4 and fusestart ceil(2.67) = 3:
        // stations 0 to 2 are body, 3 and 4 are wings, and 5 comes after. Two or fewer stations
        // give fusestart 0.
        int plsc = stations.length - 2;
        
        // if we have extra stations, put 2/3 of them in the fuselage
        if (plsc > 0) {
            fusestart = (int)Math.ceil(plsc * 2.0 / 3.0);
        } else {
            fusestart = 0;
        }
        
        // body
        
        int n = 0;

        // Set once the navigation arrows are attached, so they go on the first body slice, or on
        // the upper wing when there are no body slices before it.
        boolean hasfueltank = false;

        for (; n < fusestart; n++) {
            fl = makeComponent(n, stations[n], R.drawable.airplanebody, stations[n].numfields, stations[n].label);
    
            if (!hasfueltank) {
                addNav(fl);
                hasfueltank = true;
            }

            acpage.addView(fl, 
                  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        
        // left wing
        if (n < stations.length) {
            fl = makeComponent(n, stations[n], R.drawable.airplanewingstop, stations[n].numfields, stations[n].label);
        } else {
            fl = makeComponent(0, null, R.drawable.airplanewingstop, 0, "");
        }
        
        // n advances even when no station was left, so the following checks and loop see the array
        // as used up.
        n++;

        addFuelLabels(fl, ac.fuel[0].label, ac.fuel[1].label);        
        
        if (!hasfueltank) {
            addNav(fl);
            hasfueltank = true;
        }

        acpage.addView(fl, 
              new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // right wing
        if (n < stations.length) {
            fl = makeComponent(n, stations[n], R.drawable.airplanewingsbottom, stations[n].numfields, stations[n].label);
        } else {
            fl = makeComponent(0, null, R.drawable.airplanewingsbottom, 0, "");
        }
        
        n++;

        // The second fuel box is visible only when fuel[1] has a non-empty label.
        if (ac.fuel[1].label.length() > 0) {
            addFuel(fl, true);
        } else {
            addFuel(fl, false);
        }
        
        acpage.addView(fl, 
              new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        while (n < stations.length) {
            final int qn = n;
            acpage.addView(makeComponent(qn, stations[qn], R.drawable.airplanebody, stations[qn].numfields, stations[qn].label), 
                           new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            
            n++;
        }
        
        acpage.addView(makeComponent(0, null, R.drawable.airplanetail, 0, ""), 
                             new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
    
    // load last plane identifier
    void loadPlane(String planeid) {
        // A null planeid means startup: the stored identifier is used and the temporary file of
        // unsaved edits is considered. An explicit identifier deletes any temporary file instead.
        // An unknown identifier leaves the current ac in place.
        boolean pickplane = planeid == null;
        
        SharedPreferences s = baseActivity.getSharedPreferences("EldaTiaWeightAndBalance", 0);

        if (planeid == null) planeid = s.getString("identifier", "");
        
        Aircraft ac = Aircraft.lookupAircraft(planeid);
        
        if (ac != null) this.ac = ac;
            
        Log.v("weightandbalance", "Loading " + planeid + " = " + this.ac);
        
        File tempfile = new File(baseActivity.paths.wbdir, "__tmp__.txt");

        if (!pickplane || !tempfile.exists()) {
            if (tempfile.exists()) tempfile.delete();
        } else {
            Aircraft tac = Aircraft.readAircraft(baseActivity, tempfile);
            
            Log.v("weightandbalance", "Trying temp aircraft " + tempfile + " with ac == " + this.ac + ", tac == " + tac);

            if (this.ac != null) {
                File onDisk = this.ac.onDisk;
                
                int idx = Aircraft.allAircraft.indexOf(this.ac);
                
                // A temporary aircraft that cannot be read leaves ac unchanged, but the file is
                // still deleted below.
                if (tac != null) {
                    // if we were editing one that already exists,
                    // replace it in the list otherwise add it to the list
                    if (this.ac.identifier.equalsIgnoreCase(planeid)) { 
                        // remove the original aircraft from the list
                        // (we'll overwrite the disk file if/when we save)
                        if (idx > -1) {
                            Aircraft.allAircraft.remove(idx);
                        }
                        
                        // use this aircraft
                        this.ac = tac;

                        // but keep the old location on disk
                        this.ac.onDisk = onDisk;

                        Aircraft.allAircraft.add(tac);
                    } else {
                        this.ac = tac;
                        
                        // we don't want any file to be overwritten on save
                        this.ac.onDisk = null;
                        
                        Aircraft.allAircraft.add(tac);
                    }

                    buildPlane();
                    config_ac();
                    
                    // Restored edits are marked unsaved again, so Save stays enabled and savePlane
                    // rewrites the temporary file on the next pause.
                    domiscconfig.edited = true;
                    updateEdited();
                }

                tempfile.delete();

                // Calls itself with a non-null identifier, which skips this branch and goes on to
                // load that aircraft's saved weights and fuel.
                loadPlane(this.ac.identifier);
            } else if (tac != null) {
                this.ac = tac;
                
                buildPlane();
                config_ac();
                
                domiscconfig.edited = true;
                updateEdited();
                
                tempfile.delete();
                
                loadPlane(this.ac.identifier);
            }
        }
        
        // With nothing stored or found, the first known aircraft is used.
        if (this.ac == null) {
            this.ac = Aircraft.getFirstAircraft();
        }
        
        // Keys are identifier/station/label/field and identifier/fuel/label, and missing keys give
        // 0. For example, "ABC/station/Front/0" holds field 0 of station Front. Renaming a station
        // or fuel tank therefore starts its entry again at 0.
        if (this.ac != null) {
            Aircraft.Station[] stations = this.ac.getStations();
            
            for (int x = 0; x < stations.length; x++) {
                for (int y = 0; y < stations[x].numfields; y++) {
                    stations[x].weights[y] = s.getFloat(this.ac.identifier + "/station/" + stations[x].label + "/" + y, 0);
                    
                    Log.v("loadPlane", "loading " + this.ac.identifier + "/station/" + stations[x].label + "/" + y + " = " + stations[x].weights[y]);
                }
            }
            
            for (int n = 0; n < this.ac.fuel.length; n++) {
                this.ac.fuel[n].value = s.getFloat(this.ac.identifier + "/fuel/" + this.ac.fuel[n].label, 0);
                
                Log.v("loadPlane", "loading " + this.ac.identifier + "/fuel/" + this.ac.fuel[n].label + " = " + this.ac.fuel[n].value);
            }
        }
    }
    
    
    
    // save last plane identifier
    void savePlane() {
        // Writes the entries under the same keys loadPlane reads, along with the identifier and
        // the current tab.
        if (ac == null) return;

        SharedPreferences.Editor se = baseActivity.getSharedPreferences("EldaTiaWeightAndBalance", 0).edit();
        
        Aircraft.Station[] stations = ac.getStations();
        
        se.putString("identifier", ac.identifier);
        
        Log.v("savePlane", "saving identifier " + ac.identifier);

        for (int x = 0; x < stations.length; x++) {
            for (int y = 0; y < stations[x].numfields; y++) {
                se.putFloat(ac.identifier + "/station/" + stations[x].label + "/" + y, stations[x].weights[y]);
                
                Log.v("savePlane", "saving " + ac.identifier + "/station/" + stations[x].label + "/" + y + " = " + stations[x].weights[y]);
            }
        }

        for (int n = 0; n < ac.fuel.length; n++) {
            se.putFloat(ac.identifier + "/fuel/" + ac.fuel[n].label, ac.fuel[n].value);
            
            Log.v("savePlane", "saving " + ac.identifier + "/fuel/" + ac.fuel[n].label + " = " + ac.fuel[n].value);
        }

        se.putString("tab", lasttab);
        
        Button saveplane    = (Button) rootView.findViewById(R.id.saveplane);
        
        File tempfile = new File(baseActivity.paths.wbdir, "__tmp__.txt");
        
        // The temporary file is written only while Save is enabled, that is, while updateEdited
        // sees unsaved config edits. ac.onDisk is cleared for the write and put back afterwards.
        // Otherwise any old temporary file is deleted.
        if (saveplane.isEnabled()) {
            File onDisk = ac.onDisk;
            ac.onDisk = null;
            Aircraft.writeAircraft(tempfile, ac);
            ac.onDisk = onDisk;
        } else {
            if (tempfile.exists()) tempfile.delete();
        }        
        
        // apply commits the edits asynchronously, without blocking the UI thread.
        se.apply();
    }
    
    /**
     * Loads the remembered aircraft and any unsaved edits, builds and computes the loading view,
     * then returns to the tab last shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadPlane(null);

        buildPlane();
        recompute();

        SharedPreferences ss = baseActivity.getSharedPreferences("EldaTiaWeightAndBalance", 0);
        
        String lasttab = ss.getString("tab", null);
        
        if (lasttab != null) {
            // Switching tabs here runs the tab listener, which may refresh the chart or the config
            // page.
            tabHost.setCurrentTabByTag(lasttab);
        }
    }
    
    /**
     * Both onDestroyView and onPause save, so entries and unsaved edits are kept however the
     * fragment goes away.
     */
    @Override
    public void onDestroyView() {
        savePlane();
        super.onDestroyView();
    }
    
    @Override
    public void onPause() {
        savePlane();
        super.onPause();
    }
    
    /**
     * Inflates the themed layout, sets up the three tabs and all button handlers, and loads the
     * aircraft list. It opens the Config tab when no aircraft exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = BaseActivity.getThemedLayoutInflater(baseActivity);

        rootView = baseActivity.inflateThemedView(R.layout.weightandbalance, container);
        
        
        tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
        tabHost.setup();
        
        // These tags are what the tab listener compares and what savePlane and onResume store and
        // restore.
        final TabSpec spec1 = tabHost.newTabSpec("Loading");
        final TabSpec spec2 = tabHost.newTabSpec("Chart");
        final TabSpec spec3 = tabHost.newTabSpec("Config");
        
        // On leaving Config it warns about unsaved changes, copies every table onto ac, and
        // rebuilds and recomputes the loading view. Entering Chart or Config refreshes that page.
        // lasttab is updated last so the first check sees the previous tab.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                
                if (lasttab.equalsIgnoreCase("Config")) {
                    Log.v("tabchanged", "recompute stuff");
                    
                    Button saveplane    = (Button) rootView.findViewById(R.id.saveplane);
                    
                    if (saveplane.isEnabled()) {
                        baseActivity.toast("Saving your aircraft at the top of the config page is strongly recommended!");
                    }

                    doublecheck();
                    buildPlane();
                    recompute();
                }
                
                if (tabId.equalsIgnoreCase("Chart")) {
                    showWBChart();
                }
                
                if (tabId.equalsIgnoreCase("Config")) {
                    config_ac();
                }
                
                lasttab = tabId;
            }
        });

        
        spec1.setIndicator("Loading");
        spec1.setContent(R.id.aircraftpage);
        
        spec2.setIndicator("Chart");
        spec2.setContent(R.id.chartpage);
        
        spec3.setIndicator("Config");
        spec3.setContent(R.id.configroot);
        
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
                        
        Button loaddemo        = (Button) rootView.findViewById(R.id.loaddemo);
        Button addplane2       = (Button) rootView.findViewById(R.id.addplane2);
        Button revertplane     = (Button) rootView.findViewById(R.id.revertplane);
        Button delplane        = (Button) rootView.findViewById(R.id.delplane);

        // Loads the sample aircraft and switches to the first one, refreshing all three views.
        loaddemo.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Aircraft.loadSamples(baseActivity);
                
                ac = Aircraft.getFirstAircraft();

                loadPlane(ac.identifier);
                buildPlane();
                recompute();
                config_ac();
            }
        });

        Button addplane        = (Button) rootView.findViewById(R.id.addplane);

        // Creates and shows a new aircraft, then marks it edited so Save is enabled and Add
        // disabled until it is saved.
        addplane.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                newAircraft(baseActivity);
                buildPlane();
                recompute();
                config_ac();
                domiscconfig.edited = true;
                updateEdited();
            }
        });

        Button saveplane       = (Button) rootView.findViewById(R.id.saveplane);

        // Before writing, the identifier must be non-empty, not a placeholder, and unique among
        // other aircraft ignoring case. A successful save clears all edit flags.
        saveplane.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (ac == null) return;
                
                // An empty identifier, the default "New Plane" or the literal "New Aircraft" is refused.
                if (ac.identifier.length() == 0) {
                    baseActivity.toast("Identifier can't be empty");
                    return;
                } else if (ac.identifier.equals("New Aircraft") || ac.identifier.equalsIgnoreCase("New Plane")) {
                    baseActivity.toast("Gotta name the aircraft something...");
                    return;
                }

                // check for any duplicates
                for (int x = 0; x < Aircraft.allAircraft.size(); x++) {
                    Aircraft xac = Aircraft.allAircraft.get(x);
                    
                    if ((xac != ac) && xac.identifier.equalsIgnoreCase(ac.identifier)) {
                        baseActivity.toast("Already have another aircraft with identifier '" + ac.identifier + "'");
                        return;
                    }
                }
                
                if (ac.save()) {
                    baseActivity.toast("Saved aircraft " + ac.identifier);
                    resetchanges(true);
                } else {
                    baseActivity.toast("Unable to write to SD Card");
                }
            }
        });

        // Rereads the aircraft from its file and swaps it into the same list position. It then
        // refreshes the config page and reloads its saved entries. The edit flags are cleared
        // whether or not the reread worked.
        revertplane.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (ac == null) return;
                
                Aircraft ac2 = Aircraft.readAircraft(baseActivity, ac.onDisk);
                
                if (ac2 != null) {
                    int idx = Aircraft.allAircraft.indexOf(ac);
                    
                    if (idx > -1) {
                        Aircraft.allAircraft.remove(idx);
                        Aircraft.allAircraft.add(idx, ac2);
                        
                        ac = ac2;
                        
                        config_ac();
                        loadPlane(ac.identifier);
                    }
                }
                
                resetchanges(true);
            }
        });

        // Same as the other add button: a new edited aircraft with all views refreshed.
        addplane2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                newAircraft(baseActivity);
                buildPlane();
                recompute();
                config_ac();
                domiscconfig.edited = true;
                updateEdited();
            }
        });

        delplane.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmPlaneDelete();
            }
        });

        Button watchvid = (Button)rootView.findViewById(R.id.watchvid);
        
        // Opens a fixed web page through an ACTION_VIEW intent.
        watchvid.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flightpad.example/weight-and-balance/")));
            }
        });

        Button addstation = (Button)rootView.findViewById(R.id.wbaddstation);

        // Appends a new station to the end of both the list and the table, so positions still
        // match, and puts the cursor in its arm field. Sorting waits until the table is next
        // rebuilt.
        addstation.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtable);
                
                Aircraft.Station xstation = ac.new Station("New Station", 0, 1);
                
                ac.stations.add(xstation);
                
                View newstation = build_station(xstation, tbl.getChildCount());
                
                tbl.addView(newstation);
                
                EditText et = (EditText)newstation.findViewById(R.id.wbarm);
                
                BaseActivity.focusAndShowKeyboard(baseActivity, et);
            }
        });

        Button addrange = (Button)rootView.findViewById(R.id.wbaddrange);

        // Appends a zeroed normal-category envelope row and focuses its weight field.
        addrange.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbranges);
                
                Aircraft.WeightAndBalanceRange wbrange = ac.new WeightAndBalanceRange(0, 0, 0, Aircraft.Category.NORMAL);
                
                ac.ranges.add(wbrange);
                
                View newrange = build_range(wbrange, tbl.getChildCount());
                
                tbl.addView(newrange);
                
                EditText et = (EditText)newrange.findViewById(R.id.wbrweight);
                
                BaseActivity.focusAndShowKeyboard(baseActivity, et);
            }
        });

        Button addfuelarm = (Button)rootView.findViewById(R.id.vfueladd);

        // Appends a zeroed fuel-arm row and focuses its amount field.
        addfuelarm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.mainarmtabletable);
                
                Aircraft.FuelArm fuelarm = ac.new FuelArm(0, 0, 0);
                
                ac.fuelarms.add(fuelarm);
                
                View newfuelarm = build_mainfuelarm(fuelarm, tbl.getChildCount());
                
                tbl.addView(newfuelarm);
                
                EditText et = (EditText)newfuelarm.findViewById(R.id.vfuelarmamt);
                
                BaseActivity.focusAndShowKeyboard(baseActivity, et);
            }
        });

        Button addtrim = (Button)rootView.findViewById(R.id.wbaddtrim);

        // Appends a zeroed trim row and focuses its percent-MAC field.
        addtrim.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                TableLayout tbl = (TableLayout)rootView.findViewById(R.id.wbtrims);
                
                Aircraft.Trim trim = ac.new Trim(0, 0);
                
                ac.trims.add(trim);
                
                View v2 = build_trim(trim, tbl.getChildCount());
                
                tbl.addView(v2);
                
                EditText et = (EditText)v2.findViewById(R.id.wbtpmac);
                
                BaseActivity.focusAndShowKeyboard(baseActivity, et);
            }
        });

        Button csvdl = (Button)rootView.findViewById(R.id.wbemail);
        
        // Shares a plain-text report. It recomputes first so the status text is current, then adds
        // the date, identifier, the aircraft's homework text and the status text.
        csvdl.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Long date and time style in the device's locale.
                String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date());
                
                if (ac == null) return;
                
                WeightAndBalanceFragment.this.recompute();
                
                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");

                String subject = ac.identifier + " Weight and Balance";

                String str = "Weight and Balance Computation\n" +
                             "==============================\n" +
                             "\n" +
                             "Date: " + date + "\n" +
                             "Identifier: " + ac.identifier;
                
                str += "\n\n" + ac.homework;
                
                str += "\n\n" + ((TextView) rootView.findViewById(R.id.wbstatus)).getText();
                
                str += "\n\n" + "==============================\n";
                
                str += String.format("FlightPad %s \u00A9 2011-%s Sample Avionics, LLC\n", baseActivity.getAppVersion(), ChangeLog.COPYRIGHT_YEAR);
                
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT, str);

                startActivity(i);                
            }
        });
        
        // Fills Aircraft.allAircraft before onResume, so loadPlane can look up the remembered
        // identifier.
        Aircraft.loadAircraft(baseActivity);

        if (Aircraft.allAircraft.isEmpty()) {
            tabHost.setCurrentTabByTag("Config");
        }


        return rootView;
    }
    
    /**
     * After confirmation, removes the aircraft from the list and deletes its file. The next
     * current aircraft is the one now at the same index, else the one before, else none. For
     * example, deleting C from [A, B, C] picks B, and deleting A picks B.
     */
    private void confirmPlaneDelete() {
        AlertDialog.Builder alert = new AlertDialog.Builder(baseActivity);

        alert.setTitle("Confirm Delete Plane");
        alert.setMessage("Are you sure you want to delete plane " + ac.identifier + "?");

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {}
        });

        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int idx = Aircraft.allAircraft.indexOf(ac);
                
                Aircraft.allAircraft.remove(ac);
                
                if (ac.onDisk != null) ac.onDisk.delete();
                
                if (idx > -1) {
                    if (idx < Aircraft.allAircraft.size()) {
                        ac = Aircraft.allAircraft.get(idx);
                    } else if (idx > 0) {
                        ac = Aircraft.allAircraft.get(idx - 1);
                    } else {
                        ac = null;
                    }
                } else {
                    if (Aircraft.allAircraft.size() > 0) {
                        ac = Aircraft.getFirstAircraft();
                    } else {
                        ac = null;
                    }
                }
                
                if (ac != null) loadPlane(ac.identifier);
    
                buildPlane();
                recompute();
                config_ac();
            }
        });
        
        alert.show();        
    }
    
    public static WeightAndBalanceFragment newInstance() {
        return new WeightAndBalanceFragment();
    }
    
    /**
     * Replaces the top fragment with a new instance, whose onCreateView inflates the layout again
     * with the current theme.
     */
    @Override
    public void useNightMode(boolean isNight) {
        super.useNightMode(isNight);
        
        if (baseActivity != null) {
            baseActivity.replaceTopFragment(newInstance());
        }

    }
}
