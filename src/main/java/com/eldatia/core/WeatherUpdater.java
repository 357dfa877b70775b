/*
 * Fetches aviation weather for one airport on its own thread and, when given a root view, shows it
 * on screen. METAR, TAF, METAR history and freezing level come back through the Weather callbacks
 * this class implements. Each callback queues its view work through the activity and then counts
 * one progress chunk. Chart images are handled by a list of ImageViewFetcher objects whose URLs
 * come from Selector spinner choices. run() resolves the airport, reads preferences, builds the
 * fetchers and posts placeholder UI, then loops: request weather, warm extra URLs, download each
 * enabled fetcher's current image, then prefetch every other selection. With no root view it makes
 * one pass; otherwise it waits on a lock between passes until the interval ends or stopUpdates()
 * wakes it, and on exit it blanks every image view.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.MetarParser;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The weather source reports straight back to this object because it implements each completion
 * interface. Every callback posts its view work and then calls updateProgress(), so each finished
 * request counts as one chunk of the cycle's progress.
 */
public class WeatherUpdater extends Thread implements Weather.MetarComplete, Weather.MetarHistoryComplete, Weather.TafComplete, Weather.FreezingLevelComplete, Weather.AreaForecastComplete {
    /**
     * Written by stopUpdates() on another thread and polled by run(), the download loops and
     * fetchBackground(); volatile makes the write visible to them without taking a lock.
     */
    private volatile boolean stopUpdates = false;
    private BaseActivity baseActivity;
    /**
     * The ident exactly as the caller passed it. It keys all progress reports and is compared with
     * the station of a returned METAR or TAF to decide whether to show the "Showing ... for" line.
     */
    private String airport;
    /**
     * Resolved from the ident at the start of run() when a constructor left it null; run() returns
     * at once if that lookup fails, so later code relies on it being set.
     */
    private BaseActivity.AirportBasics airportInfo;
    private WeatherUpdateProgress updateProgress;
    /**
     * Null means on-demand mode: there is no UI to update, run() makes one pass and exits, and
     * every view helper checks this or one of the roots below before touching views.
     */
    private View rootView;
    private View rootTaf;
    private View rootMetar;
    private View rootMetarHistory;
    /**
     * Seconds between refresh passes; run() multiplies it by 1000 for Object.wait, so 15*60 gives
     * a 900000 ms wait.
     */
    private int updateFrequency = 15*60;
    /**
     * Monitor used only to sleep between passes and to be woken early by stopUpdates().
     */
    private Object wakeUp = new Object();
    private SharedPreferences preferences;
    private View toggleMetar;
    private View toggleMetarHistory;
    private View toggleTaf;
    private View locateMetar;
    private View locateTaf;
    private Button reportTafParsing;
    private Button reportMetarParsing;
    private Button testTafParsing;
    private Button testMetarParsing;
    /**
     * Scroll offset to restore once images are in; run() sets it back to 0 after the first restore
     * so later passes leave the user's scrolling alone.
     */
    private int scrollY = 0;
    /**
     * Highest altitude in feet offered by the icing and turbulence level selectors. run()
     * overwrites it from preferences before the fetchers are built, because their selection lists
     * read it when they are constructed.
     */
    private int altLimit = 180*100;
    /**
     * Fraction of one cycle that each finished piece of work represents, recomputed at the start
     * of every pass. For example, 40 image items plus 2 extra URLs and 4 weather callbacks gives
     * 1/46.
     */
    private float chunkSize;
    /**
     * Additional URLs that each pass downloads only to fill the file cache; may be null.
     */
    private Set<String> extraUrls;

    /**
     * Posted once per run by prepareUI(). It puts "Retrieving ..." placeholders in every section
     * and wires the raw/decoded toggles. Because it touches rootView without a null check, it must
     * only be posted when rootView is set, which prepareUI() ensures.
     */
    private Runnable prepareUI = new Runnable() {
        @Override
        public void run() {
            // Null data makes each setter show only the default text and hide its decoded view and
            // toggle.
            setMetar(null, "Retrieving METAR ...");
            setTaf(null, "Retrieving TAF ...");
            setMetarHistory(null, "Retrieving METAR history ...");

            // Show/hide metar history based on user preference
            rootView.findViewById(R.id.show_metar_history).setVisibility(preferences.getBoolean("metarhist", true) ? View.VISIBLE : View.GONE);

            // The same id is passed as both text view and container, so showing or hiding affects
            // only that one text view.
            prepareTextView(R.id.frzlvl_txt, R.id.frzlvl_txt, preferences.getBoolean("frzlvl", true), "freezing level");

            // Each toggle flips its stored preference and swaps the raw and decoded containers at
            // once. The setters read the same preference later, so the choice survives refreshes.
            baseActivity.setSelectableBackground(toggleMetar);
            toggleMetar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newVal = !preferences.getBoolean("decoded_metar", false);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("decoded_metar", newVal);
                    editor.apply(); // *NOT* .commit()
                    showDecoded(rootMetar, newVal);
                }
            });
            baseActivity.setSelectableBackground(toggleMetarHistory);
            toggleMetarHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newVal = !preferences.getBoolean("decoded_metar_history", false);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("decoded_metar_history", newVal);
                    editor.apply(); // *NOT* .commit()
                    showDecoded(rootMetarHistory, newVal);
                }
            });
            baseActivity.setSelectableBackground(toggleTaf);
            toggleTaf.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newVal = !preferences.getBoolean("decoded_taf", false);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("decoded_taf", newVal);
                    editor.apply(); // *NOT* .commit()
                    showDecoded(rootTaf, newVal);
                }
            });
            baseActivity.setSelectableBackground(locateMetar);
            baseActivity.setSelectableBackground(locateTaf);

            updateUI.run(); // Allows image fetchers to setup their selectors
        }
    };

    /**
     * Applies any freshly fetched images to their views. updateProgress() may post this many times
     * in a burst, so it removes its own pending copies once it has run.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            // Only fetchers holding a new bitmap are touched. updateViews() clears image
            // afterwards, so each downloaded bitmap is applied exactly once, and
            // configureSelectors() does nothing after a selector's spinner is bound.
            for (final ImageViewFetcher ivf : imageFetchers) {
                if (ivf.image != null) {
                    ivf.updateViews();
                    ivf.configureSelectors();
                }
            }
            // Drops queued duplicates of this runnable; any that were posted before this point are
            // now redundant, since every pending image has just been applied.
            baseActivity.removeCallbacks(this);
        }
    };

    /**
     * Filled once by setupImageFetchers() in run(). The order of this list is the order in which
     * images are downloaded and prefetched.
     */
    private ArrayList<ImageViewFetcher> imageFetchers = new ArrayList<ImageViewFetcher>();

    /**
     * The view lookups run only with a root view. In on-demand mode the section roots stay null,
     * which is what makes setMetar, setTaf and setMetarHistory do nothing.
     */
    WeatherUpdater(BaseActivity baseActivity, String airport, BaseActivity.AirportBasics airportInfo, WeatherUpdateProgress updateProgress, View rootView, int scrollY, Set<String> extraUrls) {
        super("Weather Update Thread for "+airport);
        this.baseActivity = baseActivity;
        this.airport = airport;
        this.airportInfo = airportInfo;
        this.updateProgress = updateProgress;
        this.rootView = rootView;
        this.scrollY = scrollY;
        this.extraUrls = extraUrls;
        if (rootView != null) {
            rootMetar = rootView.findViewById(R.id.metar_root);
            rootMetarHistory = rootView.findViewById(R.id.metar_history_root);
            rootTaf = rootView.findViewById(R.id.taf_root);
            toggleMetar = rootView.findViewById(R.id.metar_toggle);
            toggleMetarHistory = rootView.findViewById(R.id.metar_history_toggle);
            toggleTaf = rootView.findViewById(R.id.taf_toggle);
            locateMetar = rootView.findViewById(R.id.metar_locate);
            locateTaf = rootView.findViewById(R.id.taf_locate);
        }
    }

    /**
     * On-demand update by ident only: no views, and the airport details are looked up in run().
     */
    WeatherUpdater(BaseActivity baseActivity, String airport, WeatherUpdateProgress updateProgress, Set<String> extraUrls) {
        this(baseActivity, airport, null, updateProgress, null, 0, extraUrls);
    }

    /**
     * On-demand update from already resolved airport details, so run() skips the lookup.
     */
    WeatherUpdater(BaseActivity baseActivity, BaseActivity.AirportBasics airportInfo, WeatherUpdateProgress updateProgress) {
        this(baseActivity, airportInfo.icao, airportInfo, updateProgress, null, 0, null);
    }

    /**
     * Interactive update bound to a screen. airportInfo is resolved in run(), and scrollY is
     * restored after the first image pass.
     */
    WeatherUpdater(BaseActivity baseActivity, String airport, WeatherUpdateProgress updateProgress, View rootView, int scrollY) {
        this(baseActivity, airport, null, updateProgress, rootView, scrollY, null);
    }

    /**
     * Can be called from any thread. The flag is set first and the notify is done under the lock,
     * so a run() thread sleeping between passes wakes immediately. One that has not yet reached
     * the wait sees the flag under the same lock and skips the wait.
     */
    public void stopUpdates() {
        stopUpdates = true;
        synchronized(wakeUp) {
            wakeUp.notify();
        }
        // Returns the shared file cache to its normal connection handling on the activity handler,
        // as run() also does after waiting for the weather cache.
        BaseActivity.fileCache.resumeNormalConnection(baseActivity.getHandler());
    }

    /**
     * Progress stops being reported once stopped, but a redraw is still requested. Progress is
     * reported under the ident the caller passed in, which is how a bulk caller keys it.
     */
    private void updateProgress() {
        if (!stopUpdates) updateProgress.onWeatherUpdateChunkComplete(airport, chunkSize);
        updateUI();
    }

    // Shows or hides the text view and its container, setting the
    // intermediate message to display while the data is retrieved
    private String prepareTextView(int textViewId, int containerViewId, boolean visible, String dataName) {
        return prepareTextView(textViewId, containerViewId, visible, dataName, null);
    }

    /**
     * Returns the placeholder text when shown, or null when hidden. The optional listener makes
     * the text tappable and gives it the selectable background.
     */
    private String prepareTextView(int textViewId, int containerViewId, boolean visible, String dataName, ClickyListener onClick) {
        TextView txtView = (TextView)rootView.findViewById(textViewId);
        View containerView = rootView.findViewById(containerViewId);
        String text = null;
        if (visible) {
            text = "Retrieving "+dataName+" ...";
            txtView.setText(text);
            txtView.setVisibility(View.VISIBLE);
            containerView.setVisibility(View.VISIBLE);
            if (onClick != null) {
                txtView.setOnClickListener(onClick);
                baseActivity.setSelectableBackground(txtView);
            }
        } else {
            txtView.setVisibility(View.GONE);
            containerView.setVisibility(View.GONE);
        }
        return text;
    }

    // This is where the data messages are actually set
    private void updateTextView(int textViewId, String text, String dataName) {
        // Does nothing in on-demand mode, so callbacks can call this without checking for a
        // screen.
        if (rootView != null) {
            TextView txtView = (TextView)rootView.findViewById(textViewId);
            // Null, empty or whitespace-only text counts as no data and shows the "not available"
            // message instead.
            if (text == null || text.trim().equals("")) {
                updateTextViewNoData(txtView, dataName);
            } else {
                txtView.setText(text);
            }
        }
    }

    /**
     * Same as the String overload, but keeps the spans of styled text; blankness is judged on its
     * plain string.
     */
    private void updateTextView(int textViewId, Spannable text, String dataName) {
        if (rootView != null) {
            TextView txtView = (TextView)rootView.findViewById(textViewId);
            if (text == null || text.toString().trim().equals("")) {
                updateTextViewNoData(txtView, dataName);
            } else {
                txtView.setText(text);
            }
        }
    }

    private void updateTextViewNoData(TextView textView, String dataName) {
        // Capitalises only the first letter of dataName, so "freezing level" becomes "Freezing
        // level not available"; dataName must be non-empty or charAt(0) throws.
        textView.setText(Character.toUpperCase(dataName.charAt(0))+dataName.substring(1)+" not available");
        // The freezing-level line is hidden rather than showing the message.
        if (textView.getId() == R.id.frzlvl_txt) textView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the history section from newline-separated reports: one raw line per report, and,
     * when there is real data, up to five charts of decoded values. With no data it shows
     * defaultText as the single raw line and hides the toggle.
     */
    private void setMetarHistory(String metarHistory, String defaultText) {
        if (rootMetarHistory != null) {
            // Only non-blank history counts as data; everything below that parses or charts is
            // guarded by this flag.
            boolean custom = metarHistory != null && !metarHistory.trim().isEmpty();
            // The decoded view is never shown for placeholder text, whatever the stored preference
            // says.
            boolean showDecoded = custom && preferences.getBoolean("decoded_metar_history", false);
            // Runs of newlines split as one, so blank lines between reports make no empty entries.
            // "A\n\nB" gives two reports, A and B.
            String[] history = custom ? metarHistory.split("\n+", 0) : new String[] {defaultText};
            Metars.Metar[] metarAry = new Metars.Metar[history.length];
            LayoutInflater inflater = BaseActivity.getThemedLayoutInflater(baseActivity);

            // Offset 0 clears every old line from the raw container before the new ones are added.
            ViewGroup rawContainer = removeChildren(rootMetarHistory, R.id.raw_container, 0);
            for (int i = 0; i < history.length; i++) {
                TextView txtMetar = (TextView) inflater.inflate(R.layout.metar_history_item, null);
                txtMetar.setText(history[i].trim());
                rawContainer.addView(txtMetar);
                if (custom) {
                    // Each line is parsed into a Metar here so the chart builders below can read
                    // values from its parser.
                    metarAry[i] = new Metars.Metar(history[i]);
                    // Triggers weather decoding test dialog:
                    if (baseActivity.weatherDecodingTests) {
                        baseActivity.setSelectableBackground(txtMetar);
                        txtMetar.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                testWeather(true, ((TextView) v).getText().toString());
                            }
                        });
                    }
                }
            }
            
            // The decoded container is cleared completely and refilled with one chart per measure
            // that has any points. Charts with no data are skipped, so the container may end up
            // empty.
            if (custom) {
                ViewGroup decodedContainer = (ViewGroup)removeChildren(rootMetarHistory, R.id.decoded_container, 0);
                XYMultipleSeriesDataset dataset = getTemperatureDataset(metarAry);
                // Series 0 of the temperature dataset is the dewpoint series. It gains a point
                // exactly when the temperature series does, so testing it is the same as testing
                // for any temperature.
                if (dataset.getSeriesAt(0).getItemCount() > 0) {
                    GraphicalView graphicalView = ChartFactory.getLineChartView(baseActivity, dataset, getTemperatureRenderer(metarAry));
                    graphicalView.setMinimumHeight(BaseActivity.S(250));
                    decodedContainer.addView(graphicalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                dataset = getAltimeterDataset(metarAry);
                if (dataset.getSeriesAt(0).getItemCount() > 0) {
                    GraphicalView graphicalView = ChartFactory.getLineChartView(baseActivity, dataset, getAltimeterRenderer(metarAry));
                    graphicalView.setMinimumHeight(BaseActivity.S(250));
                    decodedContainer.addView(graphicalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                dataset = getWindSpeedDataset(metarAry);
                if (dataset.getSeriesAt(0).getItemCount() > 0) {
                    GraphicalView graphicalView = ChartFactory.getLineChartView(baseActivity, dataset, getWindSpeedRenderer(metarAry));
                    graphicalView.setMinimumHeight(BaseActivity.S(250));
                    decodedContainer.addView(graphicalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                dataset = getWindDirectionDataset(metarAry);
                if (dataset.getSeriesAt(0).getItemCount() > 0) {
                    GraphicalView graphicalView = ChartFactory.getLineChartView(baseActivity, dataset, getWindDirectionRenderer(metarAry));
                    graphicalView.setMinimumHeight(BaseActivity.S(250));
                    decodedContainer.addView(graphicalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                dataset = getVisibilityDataset(metarAry);
                if (dataset.getSeriesAt(0).getItemCount() > 0) {
                    GraphicalView graphicalView = ChartFactory.getLineChartView(baseActivity, dataset, getVisibilityRenderer(metarAry));
                    graphicalView.setMinimumHeight(BaseActivity.S(250));
                    decodedContainer.addView(graphicalView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            
            // The raw/decoded toggle appears only when there is real history to decode.
            toggleMetarHistory.setVisibility(custom ? View.VISIBLE : View.GONE);
            showDecoded(rootMetarHistory, showDecoded);
        }
    }
    
    /**
     * Finds the y range of the temperature chart over both temperature and dewpoint. A dewpoint
     * counts only when that report also has a temperature, matching which points the dataset
     * plots.
     */
    private XYMultipleSeriesRenderer getTemperatureRenderer(Metars.Metar[] metarHistory) {
        // Start values outside the expected range so the first real reading replaces both bounds.
        float maxTemp = -100, minTemp = 100;
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            Float temp = parser.getTemperature();
            Float dp = parser.getDewpoint();
            if (temp != null) {
                maxTemp = Math.max(maxTemp, temp);
                minTemp = Math.min(minTemp, temp);
                if (dp != null) {
                    maxTemp = Math.max(maxTemp, dp);
                    minTemp = Math.min(minTemp, dp);
                }
            }
        }
        HistorySpan time = getHistorySpan(metarHistory);
        XYMultipleSeriesRenderer renderer = getRenderer(time.newest, time.oldest, maxTemp, minTemp, 0);
        // Series renderers pair with dataset series by order. The dataset adds Dewpoint first and
        // Temperature second, so dewpoint is drawn in the first colour and temperature in the
        // second.
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFF0077FF));
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFF00AA00));
        renderer.setYTitle("Temperature [°C]");
        return renderer;
    }
    
    /**
     * Plots temperature and dewpoint against each report's relative age; reports without a
     * temperature add no point to either series.
     */
    private XYMultipleSeriesDataset getTemperatureDataset(Metars.Metar[] metarHistory) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries seriesT = new XYSeries("Temperature");
        XYSeries seriesDP = new XYSeries("Dewpoint");
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            float time = parser.getRelativeAge();
            Float temp = parser.getTemperature();
            Float dp = parser.getDewpoint();
            if (temp != null) {
                seriesT.add(time, temp);
                // A missing dewpoint is plotted at the temperature, so both series always have the
                // same number of points.
                if (dp == null) dp = temp;
                seriesDP.add(time, dp);
            }
        }
        dataset.addSeries(seriesDP);
        dataset.addSeries(seriesT);
        return dataset;
    }
    
    /**
     * Pressure chart, labelled with two decimals (accuracy 2) because altimeter values differ only
     * in hundredths.
     */
    private XYMultipleSeriesRenderer getAltimeterRenderer(Metars.Metar[] metarHistory) {
        // The upper bound starts at 0 and the lower at 100, so any real reading replaces both.
        float maxAltimeter = 0, minAltimeter = 100;
        for (int x = 0; x < metarHistory.length; x++) {
            Float altimeter = metarHistory[x].getMetarParser().getAltimeter();
            if (altimeter != null) {
                maxAltimeter = Math.max(maxAltimeter, altimeter);
                minAltimeter = Math.min(minAltimeter, altimeter);
            } 
        }
        HistorySpan time = getHistorySpan(metarHistory);
        XYMultipleSeriesRenderer renderer = getRenderer(time.newest, time.oldest, maxAltimeter, minAltimeter, 2);
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFFFF8800));
        renderer.setYTitle("Pressure [inHg]");
        return renderer;
    }
    
    private XYMultipleSeriesDataset getAltimeterDataset(Metars.Metar[] metarHistory) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("Altimeter");
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            float time = parser.getRelativeAge();
            Float altimeter = parser.getAltimeter();
            if (altimeter != null) series.add(time, altimeter);
        }
        dataset.addSeries(series);
        return dataset;
    }
    
    /**
     * The y range covers sustained speed and gust together, since both are drawn on the same
     * chart.
     */
    private XYMultipleSeriesRenderer getWindSpeedRenderer(Metars.Metar[] metarHistory) {
        float maxSpeed = -100, minSpeed = 100;
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            Winds.Wind wind = parser.getWind(metarHistory[x].airport, metarHistory[x].lat, metarHistory[x].lon);
            if (wind != null) {
                maxSpeed = Math.max(Math.max(maxSpeed, wind.windspd), wind.windgst);
                minSpeed = Math.min(Math.min(minSpeed, wind.windspd), wind.windgst);
            }
        }
        HistorySpan time = getHistorySpan(metarHistory);
        XYMultipleSeriesRenderer renderer = getRenderer(time.newest, time.oldest, maxSpeed, minSpeed, 0);
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFFEE5959));
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFF6AB6F7));
        renderer.setYTitle("Speed [KT]");
        return renderer;
    }
        
    /**
     * Adds a speed point and a gust point for every report with a decoded wind. Gusts are added
     * first, so they take the first colour from the renderer.
     */
    private XYMultipleSeriesDataset getWindSpeedDataset(Metars.Metar[] metarHistory) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries seriesWSpd = new XYSeries("Wind");
        XYSeries seriesWGst = new XYSeries("Gusts");
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            float time = parser.getRelativeAge();
            Winds.Wind wind = parser.getWind(metarHistory[x].airport, metarHistory[x].lat, metarHistory[x].lon);
            if (wind != null) {
                seriesWSpd.add(time, wind.windspd);
                seriesWGst.add(time, wind.windgst);
            }
        }
        dataset.addSeries(seriesWGst);
        dataset.addSeries(seriesWSpd);
        return dataset;
    }
    
    /**
     * Uses the same running direction value as the dataset so the axis range matches the plotted
     * line.
     */
    private XYMultipleSeriesRenderer getWindDirectionRenderer(Metars.Metar[] metarHistory) {
        float maxDir = -1000, minDir = 1000;
        int dir = 0;
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            Winds.Wind wind = parser.getWind(metarHistory[x].airport, metarHistory[x].lat, metarHistory[x].lon);
            // Reports with no wind, or with a direction of 0 or less, are left out of both the
            // range and the line.
            if (wind != null && wind.winddir > 0) {
                if (x == 0) {
                    dir = wind.winddir;
                } else {
                    // Each later report adds the turn FlightPlan.turnDegree returns from the
                    // previous plotted value. The plotted value is therefore a running sum rather
                    // than the raw heading, and the axis labels are brought back into heading form
                    // by getRenderer's round360 mode.
                    dir += FlightPlan.turnDegree(dir, wind.winddir);
                }
                maxDir = Math.max(maxDir, dir);
                minDir = Math.min(minDir, dir);
            }
        }
        HistorySpan time = getHistorySpan(metarHistory);
        // round360 makes the y labels three-digit headings through GeoPoint.normalizeDirectionInt,
        // while the axis itself stays on the running value.
        XYMultipleSeriesRenderer renderer = getRenderer(time.newest, time.oldest, maxDir, minDir, 0, true);
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFFBB6000));
        renderer.setYTitle("Direction [°]");
        return renderer;
    }
    
    /**
     * Must accumulate direction exactly as getWindDirectionRenderer does, or the line and the axis
     * range would disagree.
     */
    private XYMultipleSeriesDataset getWindDirectionDataset(Metars.Metar[] metarHistory) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("Wind Direction");
        int dir = 0;
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            float time = parser.getRelativeAge();
            Winds.Wind wind = parser.getWind(metarHistory[x].airport, metarHistory[x].lat, metarHistory[x].lon);
            if (wind != null && wind.winddir > 0) {
                if (x == 0) {
                    dir = wind.winddir;
                } else {
                    dir += FlightPlan.turnDegree(dir, wind.winddir);
                }
                series.add(time, dir);
            }
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * Visibility chart in statute miles, labelled with one decimal.
     */
    private XYMultipleSeriesRenderer getVisibilityRenderer(Metars.Metar[] metarHistory) {
        float maxVisibility = 0, minVisibility = 100;
        for (int x = 0; x < metarHistory.length; x++) {
            Float visibility = metarHistory[x].getMetarParser().getVisibilitySM();
            if (visibility != null) {
                maxVisibility = Math.max(maxVisibility, visibility);
                minVisibility = Math.min(minVisibility, visibility);
            }
        }
        HistorySpan time = getHistorySpan(metarHistory);
        XYMultipleSeriesRenderer renderer = getRenderer(time.newest, time.oldest, maxVisibility, minVisibility, 1);
        renderer.addSeriesRenderer(getXYSeriesRenderer(0xFFE0C10F));
        renderer.setYTitle("Distance [SM]");
        return renderer;
    }
    
    private XYMultipleSeriesDataset getVisibilityDataset(Metars.Metar[] metarHistory) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYSeries series = new XYSeries("Visibility");
        for (int x = 0; x < metarHistory.length; x++) {
            MetarParser parser = metarHistory[x].getMetarParser();
            float time = parser.getRelativeAge();
            Float altimeter = parser.getVisibilitySM();
            if (altimeter != null) series.add(time, altimeter);
        }
        dataset.addSeries(series);
        return dataset;
    }

    /**
     * X-axis bounds of the relative ages: newest holds the largest value and oldest the smallest,
     * both seeded far outside any real range.
     */
    private class HistorySpan {
        float oldest = 1000;
        float newest = -1000;
    }
    
    /**
     * Spans the ages of all reports, including those that had no value for a given chart, so every
     * chart shares the same time axis.
     */
    private HistorySpan getHistorySpan(Metars.Metar[] metarHistory) {
        HistorySpan time = new HistorySpan();
        for (int x = 0; x < metarHistory.length; x++) {
            float t = metarHistory[x].getMetarParser().getRelativeAge();
            time.newest = Math.max(time.newest, t);
            time.oldest = Math.min(time.oldest, t);
        }
        return time;
    }
    
    /**
     * One coloured line; its position in the renderer decides which dataset series it draws.
     */
    private XYSeriesRenderer getXYSeriesRenderer(int color) {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(color);
        renderer.setLineWidth(BaseActivity.S(3));
        return renderer;
    }

    /**
     * Default overload for charts whose y labels are plain numbers.
     */
    private XYMultipleSeriesRenderer getRenderer(float xhigh, float xlow, float yhigh, float ylow, int accuracy) {
        return getRenderer(xhigh, xlow, yhigh, ylow, accuracy, false);
    }

    /**
     * Builds the shared AChartEngine renderer. It places custom y labels at even steps from ylow,
     * pads both axes by a tenth of their span, and applies the day or night colours. Panning and
     * zooming are off, so the charts are static pictures of the history.
     */
    private XYMultipleSeriesRenderer getRenderer(float xhigh, float xlow, float yhigh, float ylow, int accuracy, boolean round360) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        float textSize = BaseActivity.S(16);
        int scaleCount = 10;
        renderer.setXLabels(scaleCount);
        // Automatic y labels are turned off; the labels added in the loop below replace them.
        renderer.setYLabels(0);
        
        // The step is at least one unit of the last shown decimal and otherwise about a sixth of
        // the range, rounded to that decimal. With ylow 29.92, yhigh 30.12 and accuracy 2:
        // 0.20*100/6 rounds to 3, so the step is 0.03.
        float increment = (float) Math.pow(10, -accuracy);
        increment = Math.max(increment, (float) Math.round((yhigh-ylow)*Math.pow(10, accuracy)/6)/(float) Math.pow(10, accuracy)); //max 6 marker labels
        // Produces "%.2f" for accuracy 2, and "%03.0f" in round360 mode so headings print as three
        // digits.
        String format = String.format("%%%s.%df", (round360 ? "03" : ""), accuracy);
        int scale = 0;
        // Labels run from ylow while below yhigh plus one step, so the top label reaches or passes
        // yhigh. For 29.92 to 30.12 in steps of 0.03 that is 8 labels, 29.92 to 30.13. A
        // non-positive step adds none.
        for (float y = ylow; increment > 0 && y < yhigh+increment; y = ylow+scale*increment) {
            // The conditional promotes the int from normalizeDirectionInt to float, so both
            // branches suit the %f format.
            renderer.addYTextLabel(y, String.format(format, (round360 ? GeoPoint.normalizeDirectionInt(y) : y)));
            scale++;
        }
        // Raises the top of the range to the last label so that label is not cut off; in the
        // example yhigh becomes 30.13.
        yhigh = Math.max(yhigh, ylow+(scale-1)*increment);
        
        renderer.setShowCustomTextGrid(true);
        // When all values are equal the gap is 0, so the value itself sets the padding; a single
        // reading of 20 pads by 2. A value of 0 gets no padding.
        float xxgap = xhigh - xlow; if (!(xxgap > 0)) xxgap = xhigh;
        float yygap = yhigh - ylow; if (!(yygap > 0)) yygap = yhigh;
        float xpad = xxgap / (float)scaleCount;
        float ypad = yygap / (float)scaleCount;
        renderer.setXAxisMax(xhigh + xpad);
        renderer.setXAxisMin(xlow - xpad);
        renderer.setYAxisMax(yhigh + ypad);
        renderer.setYAxisMin(ylow - ypad);

        renderer.setXTitle("Time [h]");
        renderer.setAxisTitleTextSize(textSize);
        renderer.setApplyBackgroundColor(true);
        renderer.setAntialiasing(true);
        renderer.setShowGrid(true);
        renderer.setGridColor(0xFFCCCCCC);
        renderer.setBackgroundColor(BaseActivity.nightMode ? Color.BLACK : 0xFFF7F7F7);
        renderer.setAxesColor(BaseActivity.nightMode ? Color.WHITE : Color.DKGRAY);
        renderer.setMarginsColor(BaseActivity.nightMode ? Color.BLACK : 0xFFF7F7F7);
        // Margins scale with the text size so the axis titles and labels fit on any screen
        // density.
        renderer.setMargins(new int[] {(int)(0.5*textSize), (int)(2.5*textSize), (int)(2.6*textSize), (int)(1*textSize)});
        renderer.setLabelsColor(!BaseActivity.nightMode ? Color.BLACK : 0xFFCCCCCC);
        renderer.setLabelsTextSize(textSize * 0.8f);
        renderer.setFitLegend(true);
        renderer.setLegendTextSize(textSize);
        renderer.setChartTitleTextSize(textSize);
        // Turning off pan and zoom keeps the chart fixed while the page scrolls.
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        return renderer;
    }

    /** Display METAR in raw and decoded views, stacking decoded properties **/
    private void setMetar(Metars.Metar metar, String defaultText) {
        if (rootMetar != null) {
            // With metar null, showMetar gets only the default text; the night-mode branch passes
            // a highlight colour only by day.
            baseActivity.showMetar(rootMetar, metar, defaultText, toggleMetar, locateMetar, 0, BaseActivity.S(10), 14f, null, (BaseActivity.nightMode ? null : 0x90FFFF00), null);
            // Decoded view only when there is a METAR and the stored preference asks for it.
            boolean showDecoded = metar != null && preferences.getBoolean("decoded_metar", false);
            // Offset 1 keeps the first child of the decoded container and drops the rows left from
            // the previous METAR.
            removeChildren(rootMetar, R.id.decoded_container, 1);

            if (metar != null) {
                // The report built here is what the report button and the long press send by
                // email, so it mirrors every decoded row shown.
                final StringBuilder report = new StringBuilder("Raw METAR:\n\n").append(metar.raw).append("\n\nParsed Fields:\n\n");
                GenericParser.DecodedValue[] values = metar.getMetarParser().getDecodedValues().toArray(new GenericParser.DecodedValue[0]);
                for (int i = 0; i < values.length; i++) {
                    // Each decoded value becomes one label/value row in the decoded container, in
                    // parser order.
                    setDecoded(rootMetar, values[i].label, values[i].value);
                    // Append to report
                    if (!values[i].label.isEmpty()) {
                        // Multi-line values are flattened for the email body, so "few\n broken"
                        // becomes "few, broken".
                        report.append(String.format("%s = ", values[i].label))
                              .append(String.format("%s\n", values[i].value.replaceAll(" *\n *", ", ")));
                    } else {
                        report.append("\n");
                    }
                }
                // Shows weather decoding test controls:
                rootMetar.findViewById(R.id.test_container).setVisibility(baseActivity.weatherDecodingTests ? View.VISIBLE : View.GONE);
                if (baseActivity.weatherDecodingTests) {
                    // These buttons are wired only while decoding tests are enabled; otherwise
                    // their container stays hidden.
                    reportMetarParsing = (Button) rootMetar.findViewById(R.id.report_issue);
                    reportMetarParsing.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            reportIssue("EldaTia METAR Parsing Issue", report.toString());
                        }
                    });
                    testMetarParsing = (Button) rootMetar.findViewById(R.id.test_weather);
                    testMetarParsing.setText("Test METAR");
                    testMetarParsing.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            testWeather(true, metar.raw);
                        }
                    });
                }
                // Adds long click
                rootMetar.findViewById(R.id.decoded_container).setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        reportIssue("EldaTia METAR Parsing Issue", report.toString());
                        // Returning false leaves the long press unconsumed while still opening the
                        // report.
                        return false;
                    }
                });

                TextView txtStation = (TextView)rootMetar.findViewById(R.id.metar_station);
                // Nothing is looked up when the METAR is for the requested airport. For another
                // station the line shows its ident and its radial from the requested airport, and
                // it is hidden if that station cannot be resolved.
                BaseActivity.AirportBasics airportBasics = airport.equals(metar.airport) ? null : baseActivity.getAirportBasics(metar.airport);
                if (airportBasics != null) {
                    GeoPoint user = new GeoPoint(airportInfo.lat, airportInfo.lon);
                    GeoPoint station = new GeoPoint(airportBasics.lat, airportBasics.lon);
                    txtStation.setText(String.format("Showing METAR for %s (%s)", metar.airport, baseActivity.getRadialString(user, station)));
                    txtStation.setVisibility(View.VISIBLE);
                } else {
                    txtStation.setVisibility(View.GONE);
                }
            }

            showDecoded(rootMetar, showDecoded);
        }
    }
    /** Display TAF in raw and decoded views, stacking decoded properties **/
    private void setTaf(Tafs.Taf taf, String defaultText) {
        if (rootTaf != null) {
            baseActivity.showTaf(rootTaf, taf, defaultText, toggleTaf, locateTaf, 0, BaseActivity.S(10), 14f, null, (BaseActivity.nightMode ? null : 0x90FFFF00), null);
            boolean showDecoded = taf != null && preferences.getBoolean("decoded_taf", false);
            removeChildren(rootTaf, R.id.decoded_container, 1);

            if (taf != null) {
                // The report starts from the formatted raw TAF rather than its single-line form.
                final StringBuilder report = new StringBuilder("Raw TAF:\n\n").append(taf.rawFormatted).append("\n\nParsed Fields:\n\n");
                GenericParser.DecodedValue[] values = taf.getTafParser().getDecodedValues().toArray(new GenericParser.DecodedValue[0]);
                for (int i = 0; i < values.length; i++) {
                    setDecoded(rootTaf, values[i].label, values[i].value);
                    // Append to report
                    if (!values[i].label.isEmpty()) {
                        report.append(String.format("%s = ", values[i].label))
                              .append(String.format("%s\n", values[i].value.replaceAll(" *\n *", ", ")));
                    } else {
                        report.append("\n");
                    }
                }
                // Shows weather decoding test controls:
                rootTaf.findViewById(R.id.test_container).setVisibility(baseActivity.weatherDecodingTests ? View.VISIBLE : View.GONE);
                if (baseActivity.weatherDecodingTests) {
                    reportTafParsing = (Button) rootTaf.findViewById(R.id.report_issue);
                    reportTafParsing.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            reportIssue("EldaTia TAF Parsing Issue", report.toString());
                        }
                    });
                    testTafParsing = (Button) rootTaf.findViewById(R.id.test_weather);
                    testTafParsing.setText("Test TAF");
                    testTafParsing.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            testWeather(false, taf.rawFormatted);
                        }
                    });
                }
                // Adds long click
                rootTaf.findViewById(R.id.decoded_container).setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        reportIssue("EldaTia TAF Parsing Issue", report.toString());
                        return false;
                    }
                });

                TextView txtStation = (TextView)rootTaf.findViewById(R.id.taf_station);
                // Starts as "same" and is set to false once the distant-station line has been
                // filled in.
                boolean sameAirport = airport.equals(taf.airport);
                if (!sameAirport) {
                    // A failed lookup shows up as an exception, for example a null AirportBasics
                    // dereferenced below. It is treated like the same airport, so the station line
                    // is hidden instead of showing partial data.
                    try {
                        BaseActivity.AirportBasics airportBasics = baseActivity.getAirportBasics(taf.airport);
                        GeoPoint user = new GeoPoint(airportInfo.lat, airportInfo.lon);
                        GeoPoint station = new GeoPoint(airportBasics.lat, airportBasics.lon);
                        txtStation.setText(String.format("Showing TAF for %s (%s)", taf.airport, baseActivity.getRadialString(user, station)));
                        txtStation.setVisibility(View.VISIBLE);
                        sameAirport = false;
                    } catch (Exception e) {
                        sameAirport = true;
                    }
                }
                if (sameAirport) {
                    txtStation.setVisibility(View.GONE);
                }
            }

            showDecoded(rootTaf, showDecoded);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The recipient,
     * subject and report are prefilled, and a prompt is appended for the user to describe the
     * problem.
     */
    private void reportIssue(String subject, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@weather-support.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text+"\n\nPlease describe all decoding issues you noticed:\n\n\n");
        baseActivity.startActivity(emailIntent);
    }

    /**
     * Lets the user edit a raw METAR or TAF and see how it decodes. The edited text is parsed and
     * pushed through onMetarComplete or onTafComplete, so it replaces the displayed section
     * exactly as a fetched report would.
     */
    private void testWeather(final boolean testMetar, String raw) {
        View view = baseActivity.inflateThemedView(R.layout.dialog_single_edit, true);
        final EditText txtWeather = (EditText)view.findViewById(android.R.id.edit);
        txtWeather.setSingleLine(false);
        txtWeather.setText(raw);
        AlertDialog dialog = new AlertDialog.Builder(baseActivity)
            .setTitle("Test "+(testMetar ? "METAR" : "TAF"))
            .setView(view)
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setPositiveButton("Test", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // All whitespace runs, including newlines, collapse to single spaces before
                    // parsing, so "A\n  B" is tested as "A B".
                    String raw = txtWeather.getText().toString().replaceAll("\\s+", " ").trim();
                    if (!raw.isEmpty()) {
                        if (testMetar) {
                            Metars.Metar metar = new Metars.Metar(raw);
                            // Going through the normal callback also calls updateProgress(), which
                            // reports a chunk to the listener unless updates were stopped.
                            onMetarComplete(metar);
                        } else {
                            Tafs.Taf taf = new Tafs.Taf(raw);
                            onTafComplete(taf);
                        }
                    } else {
                        baseActivity.toast("Nothing to test");
                    }
                }
            }).create();
        dialog.show();
    }

    /** Helpers to manage raw / decoded views **/
    private void showDecoded(View root, boolean showDecoded) {
        root.findViewById(R.id.raw_container).setVisibility(showDecoded ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.decoded_container).setVisibility(showDecoded ? View.VISIBLE : View.GONE);
    }
    /**
     * Removes children from the given index onwards and returns the container for refilling. With
     * offset 1 and five children, only the first child remains.
     */
    private ViewGroup removeChildren(View root, int containerID, int offset) {
        ViewGroup children = (ViewGroup)root.findViewById(containerID);
        while (children.getChildCount() > offset) children.removeViewAt(offset);
        return children;
    }
    /**
     * Inflates one label/value row and appends it to the decoded container under root.
     */
    private void setDecoded(View root, String label, String value) {
        LayoutInflater inflater = BaseActivity.getThemedLayoutInflater(baseActivity);
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.decoded_item, null);
        TextView textLabel = (TextView) itemView.findViewById(R.id.decoded_label);
        textLabel.setText(label);
        TextView textValue = (TextView) itemView.findViewById(R.id.decoded_value);
        textValue.setText(value);
        ViewGroup decodedView = (ViewGroup)root.findViewById(R.id.decoded_container);
        decodedView.addView(itemView);
    }

    /**
     * In on-demand mode there is no screen, so nothing is posted.
     */
    private void prepareUI() {
        if (rootView != null) baseActivity.post(prepareUI);
    }

    /**
     * Each call queues one updateUI run; the runnable then clears any duplicates still queued.
     */
    private void updateUI() {
        if (rootView != null) baseActivity.post(updateUI);
    }

    /**
     * Within each pass the listener gets onWeatherUpdateStart, then one
     * onWeatherUpdateChunkComplete per finished piece, then onWeatherUpdateStop, all keyed by the
     * ident this updater was created with.
     */
    public interface WeatherUpdateProgress {
        void onWeatherUpdateChunkComplete(String airport, float chunkSize);
        void onWeatherUpdateStart(String airport);
        void onWeatherUpdateStop(String airport);
    }

    /**
     * The order of these first steps matters. Airport details must exist before anything else, and
     * preferences and altLimit must be read before setupImageFetchers builds selector lists. The
     * fetchers must exist before prepareUI's final updateUI run.
     */
    public void run() {
        airportInfo = (this.airportInfo == null ? baseActivity.getAirportBasics(this.airport) : this.airportInfo);
        if (airportInfo == null) return;
        // With no root view this is a one-shot update that only fills caches and reports progress.
        boolean onDemand = rootView == null;

        preferences = PreferenceManager.getDefaultSharedPreferences(baseActivity);
        // Prepending "0" makes an empty preference parse as 0 instead of throwing: "180" parses as
        // 180, giving 18000 ft, while "" gives 0, so the icing and turbulence lists get no
        // numbered levels.
        altLimit = 100 * Integer.parseInt("0"+preferences.getString("imagery_alt_limit", "180"));
        setupImageFetchers();
        prepareUI();

        Weather weather = baseActivity.getWeatherSource();
        // Waits until the weather source's cache is up to date before resuming normal file-cache
        // connections and starting requests.
        if (weather != null) weather.waitForCacheUpdate();
        BaseActivity.fileCache.resumeNormalConnection(baseActivity.getHandler());

        // This loop is for auto-refresh:
        do {
            updateProgress.onWeatherUpdateStart(airport);

            // Each fetcher counts the product of its selector sizes, whether or not its preference
            // is enabled. Day 1 to 3 outlooks count as 3, and a fetcher without selectors counts
            // as 1.
            int chunkCount = 0;
            for (ImageViewFetcher ivf : imageFetchers) {
                chunkCount += ivf.getItemCount();
            }
            chunkSize = 1f / chunkCount;

            // Start updating METAR, TAF and related data
            weather = baseActivity.getWeatherSource();
            // With no weather source, only the image items make up the progress, so chunkSize
            // stays 1/chunkCount.
            if (weather != null) {
                int extraChunks = (extraUrls != null ? extraUrls.size() : 0);
                // Four chunks are budgeted for the weather callbacks, plus one per extra URL.
                extraChunks += 4;
                chunkSize = 1f / (chunkCount + extraChunks);
                // This object is passed as the callback, so results arrive in onMetarComplete and
                // onTafComplete, which post the display and count progress.
                weather.getMetar(airportInfo, 69.04676687999999, this);
                weather.getTaf(airportInfo, 69.04676687999999, this);

                // History and freezing level are requested only when their sections are enabled,
                // matching the visibility that prepareUI sets.
                if (preferences.getBoolean("metarhist", true)) {
                    weather.getMetarHistory(BaseActivity.getLongIcao(this.airportInfo.icao), this);
                }
                if (preferences.getBoolean("frzlvl", true)) {
                    weather.getFreezingLevel(airportInfo.lat, airportInfo.lon, this);
                }
            }

            if (!stopUpdates) {
                // Fetch additionally requested urls
                if (extraUrls != null) {
                    for (String url : extraUrls) {
                        try {
                            // The stream is opened and closed straight away only to populate the
                            // cache. Failures are ignored, and progress is still counted so the
                            // pass can finish its total.
                            BaseActivity.fileCache.getCacheBackedHttpUrlStream(url, 43200000L).close();
                        } catch (Exception e) {
                        }
                        updateProgress();
                        if (stopUpdates) break;
                    }
                }

                // Download all the images
                for (int x = 0; x < imageFetchers.size() && !stopUpdates; x++) {
                    ImageViewFetcher fetcher = imageFetchers.get(x);
                    if (preferences.getBoolean(fetcher.prefKey, fetcher.prefDefault)) {
                        fetcher.fetchAndUpdate();
                    }
                }

                // Restore the previous scroll position
                if (scrollY > 0) {
                    rootView.postDelayed(new Runnable() {
                        public void run() {
                            rootView.findViewById(R.id.infoholder).scrollTo(0, scrollY);
                            scrollY = 0;
                        }
                    }, 1000);
                }

                // Prefetch the remaining selections in the background
                for (int x = 0; x < imageFetchers.size() && !stopUpdates; x++) {
                    ImageViewFetcher fetcher = imageFetchers.get(x);
                    if (preferences.getBoolean(fetcher.prefKey, fetcher.prefDefault)) {
                        fetcher.fetchBackground(true);
                    }
                }
            }

            // Sent even when the pass was cut short by a stop.
            updateProgress.onWeatherUpdateStop(airport);

            // if this is on demand (no ui to update), then exit
            if (onDemand || stopUpdates) break;
            else synchronized(wakeUp) { if (!stopUpdates) try { wakeUp.wait(updateFrequency*1000); } catch (InterruptedException ioe) {} }
        } while (!onDemand && !stopUpdates);

        // Drops any pending UI runnables, then blanks every image view. updateViews(true) recycles
        // the bitmaps the views held and hides their containers.
        baseActivity.removeCallbacks(prepareUI);
        baseActivity.removeCallbacks(updateUI);
        for (final ImageViewFetcher ivf : imageFetchers) {
            baseActivity.post(new Runnable() {
                public void run() {
                    ivf.updateViews(true);
                }
            });
        }
    }

    /**
     * Told the new value whenever the user picks an item in a selector's spinner.
     */
    public interface OnSelectorChangedListener {
        void onSelectorChanged(String criteria);
    }
    
    /**
     * One spinner choice: value goes into URLs, while label is what ArrayAdapter displays through
     * toString().
     */
    private class SimpleSelection {
        String value;
        String label;
        SimpleSelection(String value, String label) {
            this.value = value;
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }
    
    /**
     * A choice tied to a coordinate so the nearest region to the airport can be chosen by default.
     */
    private class RegionSelection extends SimpleSelection {
        double latitude;
        double longitude;
        public RegionSelection(double latitude, double longitude, String value) {
            this(latitude, longitude, value, value);
        }
        public RegionSelection(double latitude, double longitude, String value, String label) {
            super(value, label);
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
    
    /**
     * A choice list bound lazily to a spinner in rootView. Until that spinner exists, the criteria
     * come from the first selection, or from the nearest region for region selectors.
     */
    private abstract class Selector<T extends SimpleSelection> {
        Spinner spinner = null;
        ArrayList<T> selections = new ArrayList<T>();
        ImageViewFetcher fetcher;
        int spinnerID;
        OnSelectorChangedListener listener;

        /**
         * Called from the Selector constructor, so anonymous subclasses can fill selections there;
         * anything they read must already be set, such as altLimit and additionalWx.
         */
        public abstract void setupSelections();

        public Selector(ImageViewFetcher fetcher, int spinnerID, OnSelectorChangedListener listener) {
            this.fetcher = fetcher;
            this.spinnerID = spinnerID;
            this.listener = listener;
            setupSelections();
        }

        public Selector(ImageViewFetcher fetcher, int spinnerID) {
            this(fetcher, spinnerID, null);
        }

        public void configureSelector() {
            configureSelector(null);
        }

        /**
         * Binds the spinner only once: later calls find spinner set and do nothing. criteria picks
         * the initial item by value, and an unmatched value leaves the spinner at its first item.
         */
        protected void configureSelector(String criteria) {
            if (rootView != null && spinner == null) {
                spinner = (Spinner)rootView.findViewById(spinnerID);
                // Criteria must be read before the listener is attached and the selection set,
                // because getSelectorCriteria depends on whether spinner is null.
                if (criteria == null) criteria = getSelectorCriteria();
                ArrayAdapter<T> spinnerArrayAdapter = new ArrayAdapter<T>(spinner.getContext(), android.R.layout.simple_spinner_item, selections);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerArrayAdapter);
                // With zero or one choice the spinner is hidden, for example the animation
                // selector when only "Static" is offered.
                spinner.setVisibility(selections.size() > 1 ? View.VISIBLE : View.GONE);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        fetcher.updateViews();
                        BaseActivity.backgroundTaskImmediate(new Thread("Weather Item Update Thread") {
                            public void run() { fetcher.fetchAndUpdate(); }
                        });
                        if (listener != null) {
                            listener.onSelectorChanged(getSelectorCriteria());
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                for (int i = 0; i < selections.size(); i++) {
                    if (selections.get(i).value.equals(criteria)) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        public String getSelectorCriteria() {
            // Before binding, or when the spinner reports no selection (-1), the first selection's
            // value is used.
            return selections.get(spinner != null ? Math.max(spinner.getSelectedItemPosition(), 0) : 0).value;
        }
    }
    
    /**
     * Maps a selector's spinner id to its chosen value; each fetcher's getUrl reads its values by
     * those ids.
     */
    private class Criteria extends HashMap<Integer, String> {}
    
    /**
     * One chart image section. Its selectors define which images exist, getUrl turns a Criteria
     * into a URL, and fetched bitmaps wait in image/imageUri until updateViews applies and clears
     * them.
     */
    private abstract class ImageViewFetcher {
        /**
         * Preference key and default that decide whether run() fetches or prefetches this image.
         */
        String prefKey;
        boolean prefDefault;
        int itemID;
        int containerID;
        ArrayList<Selector> selectors = new ArrayList<Selector>();
        /**
         * Set by a fetch and consumed by updateViews; guarded by this fetcher's monitor.
         */
        Bitmap image;
        Uri imageUri;
        
        public abstract String getUrl(Criteria criteria);

        public Bitmap fetchAndCache() {
            return fetchAndCache(null, FileCache.BitmapReturn.NEVER);
        }

        /**
         * The returnBitmap mode decides whether fileCache hands back a decoded bitmap: ALWAYS for
         * display, NEVER when only caching.
         */
        public Bitmap fetchAndCache(Criteria criteria, FileCache.BitmapReturn returnBitmap) {
            return BaseActivity.fileCache.fetchBitmap(getUrl(criteria), returnBitmap);
        }
        
        /**
         * Fetches the image for the spinners' current choices, or the defaults before the spinners
         * are bound.
         */
        public void fetchAndUpdate() {
            fetchAndUpdate(getFetcherCriteria());
        }
        
        public void fetchAndUpdate(Criteria criteria) {
            fetchAndUpdate(criteria, null);
        }
        
        /**
         * The bitmap and its URI are stored together under the same lock that updateViews holds,
         * so the views never see one without the other. Progress counts only when a bitmap was
         * obtained.
         */
        public void fetchAndUpdate(Criteria criteria, Uri imageUri) {
            Bitmap image = fetchAndCache(criteria, FileCache.BitmapReturn.ALWAYS);
            if (image != null) {
                synchronized(this) {
                    this.image = image;
                    try {
                        // Without an explicit URI, the cached file is exposed through the app's
                        // FileProvider so a viewer app can open it; a failure there leaves
                        // imageUri as it was.
                        this.imageUri = (imageUri != null ? imageUri : FileProvider.getUriForFile(baseActivity, BaseActivity.FILE_PROVIDER_AUTHORITY, new File(getFileName(criteria))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                updateProgress();
            }
        }

        public void fetchBackground(boolean excludeDefaultImage) {  // Download all selectable images in the background
            fetchBackground(excludeDefaultImage, new Criteria(), 0);
        }

        /**
         * Walks every combination of selector values depth first, reusing one Criteria map that
         * each level overwrites. With 15 regions, 2 products and 2 animation modes that is 60
         * combinations, 59 of them fetched when the current one is excluded.
         */
        private void fetchBackground(boolean excludeDefaultImage, Criteria criteria, int selectorPosition) {
            if (stopUpdates) return;
            if (selectorPosition < selectors.size()) {
                Selector selector = selectors.get(selectorPosition);
                for (int i = 0; !stopUpdates && i < selector.selections.size(); i++) {
                    // Selectors are held raw, so the element is cast back to SimpleSelection to
                    // read its value.
                    criteria.put(selector.spinnerID, ((SimpleSelection) selector.selections.get(i)).value);
                    fetchBackground(excludeDefaultImage, criteria, selectorPosition + 1);
                }
            } else {
                // HashMap.equals compares contents, so the combination matching the current
                // spinner choices is skipped when asked. Each other combination counts one
                // progress chunk, matching getItemCount.
                if (!excludeDefaultImage || !criteria.equals(getFetcherCriteria())) {
                    Bitmap background = fetchAndCache(criteria, FileCache.BitmapReturn.NEVER);
                    // Only the cache is wanted here; any bitmap handed back is released at once.
                    if (background != null) background.recycle();
                    updateProgress();
                }
            }
        }
        
        public void configureSelectors() {
            for (Selector selector : selectors) selector.configureSelector();
        }
        
        /**
         * Product of selector sizes, as used for the progress budget. 3 region choices and 5 time
         * steps give 15; no selectors give 1.
         */
        public int getItemCount() {
            int count = 1;
            for (Selector selector : selectors) count *= selector.selections.size();
            return count;
        }
        
        private Criteria getFetcherCriteria() {
            Criteria criteria = new Criteria();
            for (Selector selector : selectors) criteria.put(selector.spinnerID, selector.getSelectorCriteria());
            return criteria;
        }

        private ImageViewFetcher() {}
        
        /**
         * createSelectors() runs from this constructor, after the selectors list has been
         * initialised, so overriding fetchers can add to it.
         */
        public ImageViewFetcher(String prefKey, boolean prefDefault, int itemID, int containerID) {
            this.prefKey = prefKey;
            this.prefDefault = prefDefault;
            this.itemID = itemID;
            this.containerID = containerID;

            createSelectors();
        }

        protected void createSelectors() {}

        /**
         * Region selector whose default is the region nearest the airport rather than the first
         * entry.
         */
        protected void addSatRegionSelector(int selectorID) {
            selectors.add(new RegionSelector(this, selectorID) {
                public void setupSelections() {
                    // Value format: satellite:path prefix:region:static image size:loop image size
                    selections.add(new RegionSelection(0, 0,  "GOES16::CONUS:625x375:625x375", "Continental US"));
                    selections.add(new RegionSelection(61.82193374633789, -150.923095703125,  "GOES18:SECTOR:ak:500x500:1000x1000", "Alaska"));
                    selections.add(new RegionSelection(42.3992805480957, -84.49414825439453,  "GOES16:SECTOR:cgl:600x600:600x600", "Central Great Lakes"));
                    selections.add(new RegionSelection(25.376569747924805, -89.31269836425781,  "GOES16:SECTOR:gm:500x500:1000x1000", "Gulf of Mexico"));
                    selections.add(new RegionSelection(20.596500396728516, -157.5592498779297,  "GOES18:SECTOR:hi:600x600:600x600", "Hawaii"));
                    selections.add(new RegionSelection(43.151405334472656, -73.54078674316406,  "GOES16:SECTOR:ne:600x600:600x600", "Northeast"));
                    selections.add(new RegionSelection(43.37742614746094, -108.67588806152344,  "GOES16:SECTOR:nr:600x600:600x600", "North Rockies"));
                    selections.add(new RegionSelection(43.37742614746094, -119.9609375,  "GOES18:SECTOR:pnw:600x600:600x600", "Pacific Northwest"));
                    selections.add(new RegionSelection(36.357337951660156, -119.919677734375,  "GOES18:SECTOR:psw:600x600:600x600", "Pacific Southwest"));
                    selections.add(new RegionSelection(18.235828399658203, -66.47361755371094,  "GOES16:SECTOR:pr:600x600:600x600", "Puerto Rico"));
                    selections.add(new RegionSelection(30.116466522216797, -82.96990203857422,  "GOES16:SECTOR:se:600x600:600x600", "Southeast"));
                    selections.add(new RegionSelection(32.48881530761719, -89.94336700439453,  "GOES16:SECTOR:smv:600x600:600x600", "Southern Mississippi Valley"));
                    selections.add(new RegionSelection(32.09009552001953, -100.01648712158203,  "GOES16:SECTOR:sp:600x600:600x600", "Southern Plains"));
                    selections.add(new RegionSelection(33.597984313964844, -110.90955352783203,  "GOES16:SECTOR:sr:600x600:600x600", "Southern Rockies"));
                    selections.add(new RegionSelection(43.25525665283203, -95.93206787109375,  "GOES16:SECTOR:umv:600x600:600x600", "Upper Mississippi Valley"));
                }

                // Starts the spinner on the region nearest the airport.
                public void configureSelector()  {
                    super.configureSelector(getSelectorCriteria());
                }

                // Before binding, this returns the nearest region, so first fetches and prefetch
                // exclusion use it; afterwards it follows the spinner.
                public String getSelectorCriteria() {
                    return spinner != null ? super.getSelectorCriteria() : closestRegion(airportInfo.lat, airportInfo.lon);
                }
            });
        }

        protected void addRadarRegionSelector(int selectorID) {
            selectors.add(new RegionSelector(this, selectorID) {
                public void setupSelections() {
                    selections.add(new RegionSelection(0, 0,  "CONUS", "Continental US"));
                    selections.add(new RegionSelection(61.82193374633789, -150.923095703125,  "ALASKA", "Alaska"));
                    selections.add(new RegionSelection(42.3992805480957, -84.49414825439453,  "CENTGRLAKES", "Central Great Lakes"));
                    selections.add(new RegionSelection(13.453023910522461, 144.77049255371094,  "GUAM", "Guam"));
                    selections.add(new RegionSelection(20.596500396728516, -157.5592498779297,  "HAWAII", "Hawaii"));
                    selections.add(new RegionSelection(43.151405334472656, -73.54078674316406,  "NORTHEAST", "Northeast"));
                    selections.add(new RegionSelection(43.37742614746094, -108.67588806152344,  "NORTHROCKIES", "North Rockies"));
                    selections.add(new RegionSelection(43.37742614746094, -119.9609375,  "PACNORTHWEST", "Pacific Northwest"));
                    selections.add(new RegionSelection(36.357337951660156, -119.919677734375,  "PACSOUTHWEST", "Pacific Southwest"));
                    selections.add(new RegionSelection(18.235828399658203, -66.47361755371094,  "TJUA", "Puerto Rico"));
                    selections.add(new RegionSelection(30.116466522216797, -82.96990203857422,  "SOUTHEAST", "Southeast"));
                    selections.add(new RegionSelection(32.48881530761719, -89.94336700439453,  "SOUTHMISSVLY", "Southern Mississippi Valley"));
                    selections.add(new RegionSelection(32.09009552001953, -100.01648712158203,  "SOUTHPLAINS", "Southern Plains"));
                    selections.add(new RegionSelection(33.597984313964844, -110.90955352783203,  "SOUTHROCKIES", "Southern Rockies"));
                    selections.add(new RegionSelection(43.25525665283203, -95.93206787109375,  "UPPERMISSVLY", "Upper Mississippi Valley"));
                }

                public void configureSelector()  {
                    super.configureSelector(getSelectorCriteria());
                }

                public String getSelectorCriteria() {
                    return spinner != null ? super.getSelectorCriteria() : closestRegion(airportInfo.lat, airportInfo.lon);
                }
            });
        }

        protected void addGairmetRegionSelector(int selectorID) {
            selectors.add(new RegionSelector(this, selectorID) {
                public void setupSelections() {
                    selections.add(new RegionSelection(0, 0,  "us", "Continental US"));
                    selections.add(new RegionSelection(42.729583740234375, -96.2873306274414,  "nc", "North Central"));
                    selections.add(new RegionSelection(42.91930389404297, -82.46674346923828,  "ne", "Northeast"));
                    selections.add(new RegionSelection(42.67526626586914, -110.2557373046875,  "nw", "Northwest"));
                    selections.add(new RegionSelection(33.506771087646484, -98.09805297851562,  "sc", "South Central"));
                    selections.add(new RegionSelection(31.70136070251465, -88.63796997070312,  "se", "Southeast"));
                    selections.add(new RegionSelection(34.12082290649414, -109.07322692871094,  "sw", "Southwest"));
                }

                public void configureSelector()  {
                    super.configureSelector(getSelectorCriteria());
                }

                public String getSelectorCriteria() {
                    return spinner != null ? super.getSelectorCriteria() : closestRegion(airportInfo.lat, airportInfo.lon);
                }
            });
        }

        /**
         * Cache file name derived from the URL for these criteria; it gives the FileProvider URI
         * of the downloaded image.
         */
        public String getFileName(Criteria criteria) {
            return BaseActivity.fileCache.cacheFileName(getUrl(criteria));
        }
        
        public void updateViews() {
            updateViews(false);
        }
        
        /**
         * Synchronized with the fetch so the image and its URI are read together. Without
         * forceBlank and with nothing new, a visible view becomes INVISIBLE, keeping its layout
         * space. forceBlank hides the container and clears the view and its click handler.
         * Otherwise the new image is shown, and the fields are cleared afterwards.
         */
        public synchronized void updateViews(boolean forceBlank) {
            if (rootView != null) {
                View view = rootView.findViewById(itemID);
                if (!forceBlank && image == null && imageUri == null) {
                    if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.INVISIBLE);
                } else {
                    int visibility = forceBlank ? View.GONE : View.VISIBLE;
                    rootView.findViewById(containerID).setVisibility(visibility);
                    view.setVisibility(visibility);
                    
                    if (view instanceof WebView) {
                        WebView webView = (WebView)view;
                        // A WebView shows the image by URI inside minimal HTML; with no URI, or
                        // when blanking, it shows a text notice instead.
                        String content =  "<body style=\"margin: 0;\">"+(forceBlank || imageUri == null ? "No Image Available" : "<img src=\""+imageUri.toString()+"\" width=\"100%\" />")+"</body>";
                        // Cleared so a reused URI does not show a stale cached copy.
                        webView.clearCache(true);
                        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
                    } else {
                        // An ImageView is changed only when a new bitmap exists or when blanking;
                        // its previous bitmap is recycled first, and errors from a missing or
                        // non-bitmap drawable are ignored.
                        if (forceBlank || image != null) {
                            ImageView imageView = (ImageView)view;
                            try {
                                ((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
                            } catch (Exception e) {}
                            imageView.setImageBitmap(forceBlank ? null : image);
                        }
                    }
                    
                    // Tapping a shown image opens its URI with a JPEG type; blanking removes that
                    // handler and the background.
                    if (forceBlank) {
                        view.setOnClickListener(null);
                        view.setBackgroundColor(0);
                    } else if (imageUri != null) {
                        view.setOnClickListener(new ClickyListener(imageUri, "image/jpeg"));
                        baseActivity.setSelectableBackground(view);
                    }
                }
            } else if (image != null) image.recycle();
            // The pending image is consumed whether or not it was applied, which is why updateUI
            // reapplies only new downloads. In on-demand mode the bitmap is recycled instead.
            image = null;
            imageUri = null;
        }
    }

    /**
     * Adds nearest-region lookup to a selector of RegionSelection entries.
     */
    private abstract class RegionSelector extends Selector<RegionSelection> {
        public RegionSelector(ImageViewFetcher fetcher, int spinnerID) {
            super(fetcher, spinnerID);
        }

        /**
         * Compares squared differences in degrees, which is enough to rank regions, and returns
         * the value of the closest. An airport at 41, -87 scores about 8.3 against Central Great
         * Lakes and about 81 against Southern Mississippi Valley, so the first wins. A latitude or
         * longitude of exactly 0 returns null.
         */
        protected String closestRegion(double latitude, double longitude) {
            String selection = null;
            double distance = 0;
            if (latitude != 0.0 && longitude != 0.0) {
                try {
                    for (RegionSelection rs : selections) {
                        double rsd = (latitude - rs.latitude) * (latitude - rs.latitude) + (longitude - rs.longitude) * (longitude - rs.longitude);
                        // The first entry always sets the initial best, so the 0 start distance is
                        // never compared on its own.
                        if (rsd < distance || selection == null) {
                            distance = rsd;
                            selection = rs.value;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
            return selection;
        }
    }
    
    /**
     * Opens a URI in another app when a view is tapped.
     */
    private class ClickyListener implements View.OnClickListener {
        Uri uri; String mime;
        public ClickyListener(Uri uri) {
            this(uri, null);
        }
        public ClickyListener(Uri uri, String mime) {
            this.uri = uri;
            this.mime = mime;
        }
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Web URIs, or calls without a MIME type, get data only so any handler can open them.
            // Content URIs get their type plus a read grant, so the receiving app can read the
            // FileProvider file.
            if (uri.getScheme().startsWith("http") || mime == null) {
                intent.setData(uri);
            } else {
                intent.setDataAndType(uri, mime);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            baseActivity.startActivity(intent);
        }
    }
    
    /**
     * Reads the cached copy of url line by line and returns capture group 1 of the first line that
     * matches pattern, or null when nothing matches or the URL is null or unavailable.
     */
    private String getRelativeImageName(String url, String pattern) {
        String id = null;
        if (url != null) {
            FileCache.CacheFileStream http = BaseActivity.fileCache.getCacheBackedHttpUrlStream(url);
            if (http != null) {
                // Locks on the cache file so this read does not overlap other users of the same
                // file.
                synchronized(http.file) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(http), 1024*8);
                    Pattern r = Pattern.compile(pattern);
                    try {
                        String line;
                        while (id == null && (line = reader.readLine()) != null) {
                            Matcher m = r.matcher(line);
                            if (m.find()) id = m.group(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A read error deletes the cached copy so the next fetch downloads it
                        // again.
                        BaseActivity.fileCache.deleteCache(url);
                    } finally {
                        try { reader.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
                        try { http.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
                    }
                }
            }
        }
        return id;
    }
    
    /**
     * Builds every image section in display order. Each anonymous fetcher supplies its URL
     * template and any selectors; icing, turbulence, freezing level and IFR share the G-AIRMET
     * region list, and the overrides of fetchAndCache pass extra arguments to
     * fileCache.fetchBitmap.
     */
    private void setupImageFetchers() {
        // Loop animations are offered for satellite and radar only when the additional weather
        // preference is on; otherwise each has only a static choice and its spinner stays hidden.
        final boolean additionalWx = preferences.getBoolean("additionalwx", false);
        // Positional format strings: argument 1 is the time value and argument 2 the altitude
        // value.
        final String CIP_GIF = "https://aviationweather.gov/data/products/icing/F%1$s_%2$s_sevsld.gif";
        final String GTG_GIF = "https://aviationweather.gov/data/products/turbulence/F%1$s_gtg_%2$s_total.gif";

        // No selectors: its URL depends only on the airport location through Weather.closestTFR.
        imageFetchers.add(new ImageViewFetcher("tfrmap", true, R.id.tfr_img, R.id.tfr_container) {
            public String getUrl(Criteria criteria) {
                String url = Weather.closestTFR(airportInfo.location);
                // A null path from the lookup makes getUrl return null, so no URL is built.
                return url != null ? "https://tfr.faa.gov/"+url : null;
            }
            public void fetchAndUpdate(Criteria criteria) {
                // Tapping this image opens a fixed web list page rather than the cached image
                // file.
                super.fetchAndUpdate(criteria, Uri.parse("https://tfr.faa.gov/tfr2/list.html"));
            }
        });
        // The day number goes straight into the URL, so "2" picks the day-2 outlook image.
        imageFetchers.add(new ImageViewFetcher("outlook", true, R.id.convective_img, R.id.convective_container) {
            public String getUrl(Criteria criteria) {
                String cday = criteria.get(R.id.convective_sel);
                return "https://www.spc.noaa.gov/products/outlook/day"+cday+"otlk.gif";
            }
            protected void createSelectors() {
                selectors.add(new Selector<SimpleSelection>(this, R.id.convective_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("1", "Day 1"));
                        selections.add(new SimpleSelection("2", "Day 2"));
                        selections.add(new SimpleSelection("3", "Day 3"));
                    }
                });
            }
        });
        // The selector value is the suffix of the image name, for example "ic" for icing.
        imageFetchers.add(new ImageViewFetcher("sigmets", true, R.id.sigmets_img, R.id.sigmets_container) {
            public Bitmap fetchAndCache(Criteria criteria, FileCache.BitmapReturn returnBitmap) {
                return BaseActivity.fileCache.fetchBitmap(getUrl(criteria), returnBitmap, 60, 855-360);
            }
            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/sigmet/sigmet_ic.gif
                return "https://aviationweather.gov/data/products/sigmet/sigmet_"+criteria.get(R.id.sigmets_sel)+".gif";
            }
            protected void createSelectors() {
                selectors.add(new Selector<SimpleSelection>(this, R.id.sigmets_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("all", "All Active"));
                        selections.add(new SimpleSelection("cb", "Convective"));
                        selections.add(new SimpleSelection("ic", "Icing"));
                        selections.add(new SimpleSelection("if", "IFR"));
                        selections.add(new SimpleSelection("tb", "Turbulence"));
                    }
                });
            }
        });
        // Splits both selector values into fields and assembles the path. Region
        // "GOES16:SECTOR:ne:600x600:600x600" with product "ABI:13" gives
        // GOES16/ABI/SECTOR/ne/13/600x600.jpg when static, and ends with GOES16-NE-13-600x600.gif
        // for a loop.
        imageFetchers.add(new ImageViewFetcher("sat", true, R.id.sat_img, R.id.sat_container) {
            public String getUrl(Criteria criteria) {
                String[] productType = criteria.get(R.id.sat_type_sel).split(":");
                String[] regionType = criteria.get(R.id.sat_region_sel).split(":");

                StringBuilder sb = new StringBuilder("https://cdn.star.nesdis.noaa.gov/");
                sb.append(regionType[0]).append("/");
                sb.append(productType[0]).append("/");
                // The Continental US value leaves this field empty, so that path segment is
                // skipped.
                if (!regionType[1].isEmpty()) sb.append(regionType[1]).append("/");
                sb.append(regionType[2]).append("/");
                sb.append(productType[1]).append("/");
                if (criteria.get(R.id.sat_animation_sel).equals("loop")) {
                    sb.append(regionType[0]).append("-").append(regionType[2].toUpperCase()).append("-").append(productType[1]).append("-").append(regionType[4]).append(".gif");
                } else {
                    sb.append(regionType[3]).append(".jpg");
                }
                return sb.toString();
            }
            protected void createSelectors() {
                addSatRegionSelector(R.id.sat_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.sat_type_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("GLM:EXTENT3", "Lightning + GeoColor"));
                        selections.add(new SimpleSelection("ABI:13", "Clean Longwave - IR"));
                    }
                });
                selectors.add(new Selector<SimpleSelection>(this, R.id.sat_animation_sel) {
                    public void setupSelections() {
                        if (additionalWx) selections.add(new SimpleSelection("loop", "Loop"));
                        selections.add(new SimpleSelection("static", "Static"));
                    }
                });
            }
        });
        // G-AIRMET and CIP images come from different products with different fetch arguments,
        // chosen by the altitude selector's "gairmet" value.
        imageFetchers.add(new ImageViewFetcher("icing", true, R.id.icing_img, R.id.icing_container) {
            public Bitmap fetchAndCache(Criteria criteria, FileCache.BitmapReturn returnBitmap) {
                String url = getUrl(criteria);
                if (criteria.get(R.id.icing_altitude_sel).equals("gairmet")) { // gairmet
                    return BaseActivity.fileCache.fetchBitmap(url, returnBitmap, null, null);
                } else { // cip
                    return BaseActivity.fileCache.fetchBitmap(url, returnBitmap, 35, 645);
                }
            }

            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/gairmet/F00_gairmet_zulu-i_nw.gif
                if (criteria.get(R.id.icing_altitude_sel).equals("gairmet")) { // gairmet
                    // Only the hour before "_" is used for G-AIRMET, so "03_fip" becomes F03.
                    return "https://www.aviationweather.gov/data/products/gairmet/F"+criteria.get(R.id.icing_time_sel).split("_")[0]+"_gairmet_zulu-i_"+criteria.get(R.id.icing_region_sel)+".gif";
                } else { // cip
                    // Time "03_fip" and altitude "090" give F03_fip_090_sevsld.gif.
                    return String.format(CIP_GIF, criteria.get(R.id.icing_time_sel), criteria.get(R.id.icing_altitude_sel));
                }
            }
            protected void createSelectors() {
                // Enables the region spinner only while G-AIRMET is chosen; the CIP images ignore
                // region.
                OnSelectorChangedListener celi = new OnSelectorChangedListener() {
                    public void onSelectorChanged(String criteria) {
                        enableView(R.id.icing_region_sel, criteria.equals("gairmet"));
                    }
                };
                selectors.add(new Selector<SimpleSelection>(this, R.id.icing_altitude_sel, celi) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("gairmet", "G-AIRMET"));
                        selections.add(new SimpleSelection("max", "CIP - Max"));
                        selections.add(new SimpleSelection("010", "CIP - 1000"));
                        // Levels run from 30 in steps of 20 and stop at 290 or the altitude limit.
                        // With 18000 ft that is 30 through 170, eight entries. Levels below 180
                        // are labelled in feet (30 gives "CIP - 3000"); those from 180 up get an
                        // FL label such as "CIP - FL190".
                        for (int alt = 30; alt <= 290 && alt*100 <= altLimit; alt+=20) {
                            selections.add(new SimpleSelection(String.format("%03d", alt), String.format("CIP - %s%03d", alt >= 180 ? "FL" : "", alt * (alt >= 180 ? 1 : 100))));
                        }
                    }
                });
                addGairmetRegionSelector(R.id.icing_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.icing_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("00_cip", "Current"));
                        selections.add(new SimpleSelection("03_fip", "3 hr"));
                        selections.add(new SimpleSelection("06_fip", "6 hr"));
                        selections.add(new SimpleSelection("09_fip", "9 hr"));
                        selections.add(new SimpleSelection("12_fip", "12 hr"));
                    }
                });
            }
        });
        // Same structure as icing: the altitude selector picks G-AIRMET or GTG images, and the
        // region spinner is enabled only for G-AIRMET.
        imageFetchers.add(new ImageViewFetcher("turbulence", true, R.id.turb_img, R.id.turb_container) {
            public Bitmap fetchAndCache(Criteria criteria, FileCache.BitmapReturn returnBitmap) {
                String url = getUrl(criteria);
                if (criteria.get(R.id.trb_altitude_sel).equals("gairmet")) {
                    return BaseActivity.fileCache.fetchBitmap(url, returnBitmap, null, null);
                } else { // gtg
                    return BaseActivity.fileCache.fetchBitmap(url, returnBitmap, 35, 645);
                }
            }

            public String getUrl(Criteria criteria) {
                //https://www.aviationweather.gov/data/products/gairmet/F09_gairmet_tango_se.gif
                if (criteria.get(R.id.trb_altitude_sel).equals("gairmet")) {
                    return "https://www.aviationweather.gov/data/products/gairmet/F"+criteria.get(R.id.trb_time_sel)+"_gairmet_tango_"+criteria.get(R.id.trb_region_sel)+".gif";
                } else { // gtg
                    return String.format(GTG_GIF, criteria.get(R.id.trb_time_sel), criteria.get(R.id.trb_altitude_sel));
                }
            }
            protected void createSelectors() {
                OnSelectorChangedListener celi = new OnSelectorChangedListener() {
                    public void onSelectorChanged(String criteria) {
                        enableView(R.id.trb_region_sel, criteria.equals("gairmet"));
                    }
                };
                selectors.add(new Selector<SimpleSelection>(this, R.id.trb_altitude_sel, celi) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("gairmet", "G-AIRMET"));
                        selections.add(new SimpleSelection("max", "GTG2 - Max"));
                        // Starts at 110, so with an 18000 ft limit only 110, 130, 150 and 170 are
                        // listed after "max".
                        for (int alt = 110; alt <= 410 && alt*100 <= altLimit; alt+=20) {
                            selections.add(new SimpleSelection(String.format("%03d", alt), String.format("GTG2 - %s%03d", alt >= 180 ? "FL" : "", alt * (alt >= 180 ? 1 : 100))));
                        }
                    }
                });
                addGairmetRegionSelector(R.id.trb_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.trb_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("00", "Current"));
                        selections.add(new SimpleSelection("03", "3 hr"));
                        selections.add(new SimpleSelection("06", "6 hr"));
                        selections.add(new SimpleSelection("09", "9 hr"));
                        selections.add(new SimpleSelection("12", "12 hr"));
                    }
                });
            }
        });
        // Region and forecast hour go straight into the G-AIRMET image name.
        imageFetchers.add(new ImageViewFetcher("frzlvl", true, R.id.frzlvl_img, R.id.frzlvl_container) {
            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/gairmet/F09_gairmet_zulu-f_nw.gif
                return "https://aviationweather.gov/data/products/gairmet/F"+criteria.get(R.id.frzlvl_time_sel)+"_gairmet_zulu-f_"+criteria.get(R.id.frzlvl_region_sel)+".gif";
            }
            protected void createSelectors() {
                addGairmetRegionSelector(R.id.frzlvl_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.frzlvl_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("00", "Current"));
                        selections.add(new SimpleSelection("03", "3 hr"));
                        selections.add(new SimpleSelection("06", "6 hr"));
                        selections.add(new SimpleSelection("09", "9 hr"));
                        selections.add(new SimpleSelection("12", "12 hr"));
                    }
                });
            }
        });
        // Built like the freezing-level fetcher, for the IFR G-AIRMET images.
        imageFetchers.add(new ImageViewFetcher("ifr", true, R.id.ifr_img, R.id.ifr_container) {
            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/gairmet/F09_gairmet_sierra_nw.gif
                return "https://aviationweather.gov/data/products/gairmet/F"+criteria.get(R.id.ifr_time_sel)+"_gairmet_sierra_"+criteria.get(R.id.ifr_region_sel)+".gif";
            }
            protected void createSelectors() {
                addGairmetRegionSelector(R.id.ifr_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.ifr_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("00", "Current"));
                        selections.add(new SimpleSelection("03", "3 hr"));
                        selections.add(new SimpleSelection("06", "6 hr"));
                        selections.add(new SimpleSelection("09", "9 hr"));
                        selections.add(new SimpleSelection("12", "12 hr"));
                    }
                });
            }
        });
        imageFetchers.add(new ImageViewFetcher("progchart", true, R.id.progchart_img, R.id.progchart_container) {
            // "000" selects the surface analysis image name; every other hour uses the prog image
            // name.
            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/progs/F048_wpc_prog.gif
                //https://aviationweather.gov/data/products/progs/F012_wpc_prog.gif
                //https://aviationweather.gov/data/products/progs/F000_wpc_sfc.gif
                return "https://www.aviationweather.gov/data/products/progs/F"+criteria.get(R.id.progchart_time_sel)+"_wpc_"+(criteria.get(R.id.progchart_time_sel).equals("000") ? "sfc" : "prog")+".gif";
            }
            protected void createSelectors() {
                selectors.add(new Selector<SimpleSelection>(this, R.id.progchart_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("000", "Surface Analysis"));
                        selections.add(new SimpleSelection("006", "6 Hour Forecast"));
                        selections.add(new SimpleSelection("012", "12 Hour Forecast"));
                        selections.add(new SimpleSelection("018", "18 Hour Forecast"));
                        selections.add(new SimpleSelection("024", "24 Hour Forecast"));
                        selections.add(new SimpleSelection("030", "30 Hour Forecast"));
                        selections.add(new SimpleSelection("036", "36 Hour Forecast"));
                        selections.add(new SimpleSelection("048", "48 Hour Forecast"));
                        selections.add(new SimpleSelection("060", "60 Hour Forecast"));
                        selections.add(new SimpleSelection("072", "3 Day Forecast"));
                        selections.add(new SimpleSelection("096", "4 Day Forecast"));
                        selections.add(new SimpleSelection("120", "5 Day Forecast"));
                        selections.add(new SimpleSelection("144", "6 Day Forecast"));
                        selections.add(new SimpleSelection("168", "7 Day Forecast"));
                    }
                });
            }
        });
        // The animation value "0" selects the static image and "loop" the animation.
        imageFetchers.add(new ImageViewFetcher("radardetail", true, R.id.radar_img, R.id.radar_container) {
            public String getUrl(Criteria criteria) {
                return "https://radar.weather.gov/ridge/standard/"+criteria.get(R.id.radar_region_sel)+"_"+criteria.get(R.id.radar_animation_sel)+".gif";
            }
            protected void createSelectors() {
                addRadarRegionSelector(R.id.radar_region_sel);
                selectors.add(new Selector<SimpleSelection>(this, R.id.radar_animation_sel) {
                    public void setupSelections() {
                        if (additionalWx) selections.add(new SimpleSelection("loop", "Loop"));
                        selections.add(new SimpleSelection("0", "Static"));
                    }
                });
            }
        });
        // Time, type and region values are joined into the image name.
        imageFetchers.add(new ImageViewFetcher("af", true, R.id.aviationforecast_img, R.id.aviationforecast_container) {
            public String getUrl(Criteria criteria) {
                //https://aviationweather.gov/data/products/gfa/F15_gfa_clouds_ne.png
                //https://aviationweather.gov/data/products/gfa/F15_gfa_sfc_ne.png
                return "https://aviationweather.gov/data/products/gfa/F" + criteria.get(R.id.af_time_sel) + "_gfa_" + criteria.get(R.id.af_type_sel) + "_" + criteria.get(R.id.af_region_sel) + ".png";
            }
            protected void createSelectors() {
                // Region selector with its own list, defaulting to the region nearest the airport
                // in the same way as the shared region selectors.
                selectors.add(new RegionSelector(this, R.id.af_region_sel) {
                    public void setupSelections() {
                        selections.add(new RegionSelection(0, 0,  "us", "Continental US"));
                        selections.add(new RegionSelection(39.11089324951172, -96.4756088256836,  "c", "Central"));
                        selections.add(new RegionSelection(37.934791564941406, -83.76488494873047,  "e", "East"));
                        selections.add(new RegionSelection(45.10529708862305, -95.97240447998047,  "nc", "North Central"));
                        selections.add(new RegionSelection(44.02734375, -76.99725341796875,  "ne", "Northeast"));
                        selections.add(new RegionSelection(44.92938995361328, -115.06209564208984,  "nw", "Northwest"));
                        selections.add(new RegionSelection(31.16714096069336, -99.28304290771484,  "sc", "South Central"));
                        selections.add(new RegionSelection(29.96553611755371, -89.0615005493164,  "se", "Southeast"));
                        selections.add(new RegionSelection(36.04338836669922, -112.83634185791016,  "sw", "Southwest"));
                        selections.add(new RegionSelection(41.24300765991211, -114.95204162597656,  "w", "West"));
                    }

                    public void configureSelector()  {
                        super.configureSelector(getSelectorCriteria());
                    }

                    public String getSelectorCriteria() {
                        return spinner != null ? super.getSelectorCriteria() : closestRegion(airportInfo.lat, airportInfo.lon);
                    }
                });
                selectors.add(new Selector<SimpleSelection>(this, R.id.af_type_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("sfc", "Surface"));
                        selections.add(new SimpleSelection("clouds", "Clouds"));
                    }
                });
                selectors.add(new Selector<SimpleSelection>(this, R.id.af_time_sel) {
                    public void setupSelections() {
                        selections.add(new SimpleSelection("03", "3 hr"));
                        selections.add(new SimpleSelection("06", "6 hr"));
                        selections.add(new SimpleSelection("09", "9 hr"));
                        selections.add(new SimpleSelection("12", "12 hr"));
                        selections.add(new SimpleSelection("15", "15 hr"));
                        selections.add(new SimpleSelection("18", "18 hr"));
                    }
                });
            }
        });
    }
    
    /**
     * The TAF display is queued through the activity rather than done on the calling thread, and
     * the progress chunk is counted straight away.
     */
    public void onTafComplete(final Tafs.Taf taf) {
        baseActivity.post(new Runnable() {
            public void run() { setTaf(taf, "TAF not available"); }
        });
        updateProgress();
    }
    
    /**
     * A null METAR makes setMetar show "METAR not available" with the decoded view and test
     * controls left as they are.
     */
    public void onMetarComplete(final Metars.Metar metar) {
        baseActivity.post(new Runnable() {
            public void run() { setMetar(metar, "METAR not available"); }
        });
        updateProgress();
    }

    /**
     * Blank or null history shows the not-available text and hides the toggle and charts.
     */
    public void onMetarHistoryComplete(final String history) {
        baseActivity.post(new Runnable() {
            public void run() { setMetarHistory(history, "METAR history not available"); }
        });
        updateProgress();
    }
    
    /**
     * Only counts progress; the forecast itself is not displayed.
     */
    public void onAreaForecastComplete(final Spannable forecast) {
        updateProgress();
    }

    /**
     * A negative level is passed on as null, which shows "Freezing level not available" and then
     * hides that line.
     */
    public void onFreezingLevelComplete(final int freezingLevel) {
        baseActivity.post(new Runnable() {
            public void run() {
                updateTextView(R.id.frzlvl_txt, (freezingLevel >= 0) ? String.format("Freezing level over %s at %d ft", airportInfo.icao, freezingLevel) : null, "freezing level");
            }
        });
        updateProgress();
    }

    /**
     * Changes enabled state on the view's own queue, since selector listeners may fire while views
     * are being set up; in on-demand mode there is no view and nothing happens.
     */
    private void enableView(final int viewID, final boolean enable) {
        final View view = rootView != null ? rootView.findViewById(viewID) : null;
        if (view != null) {
            view.post(new Runnable() {
                public void run() {
                    view.setEnabled(enable);
                }
            });
        }
    }
}
