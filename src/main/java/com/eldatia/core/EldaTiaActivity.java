/*
 * Runs the app's main screen: a map pane (leftView, holding the MapFragment) and a right-hand pane
 * that holds a stack of fragments, with screenState deciding which panes are visible and which
 * slide menu items appear. onCreate reads preferences, builds the layout and the map, then takes
 * the user through the EULA, privacy and location disclosures; onDisclosureAccepted chains these
 * and ends by running StartupChecks. Preference changes arrive through recheckPrefs, which
 * reapplies split mode, sensors, night mode, history size and the session UUID. Most data-source
 * callbacks are passed on to the map fragment, and LightListener switches night mode from the
 * ambient light sensor.
 */
package com.eldatia.core;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.legacy.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldatia.core.flightdata.AHRS;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.weather.BaronWeather;
import com.eldatia.core.weather.Weather;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Besides the base activity, it answers disclosure acceptance and the two barometric altimeter
 * callbacks; the barometer callbacks post their work rather than touching the map fragment
 * directly.
 */
@SuppressWarnings("resource")
public class EldaTiaActivity extends BaseActivity implements Disclosure.OnDisclosureAccepted, BaroAltimeter.BaroCallbackAlt, BaroAltimeter.BaroCallbackAdj
{
    /**
     * Shared static switch read by other classes; it mirrors the supportXplane preference and
     * decides in onCreate whether the X-Plane data source is loaded.
     */
    public static boolean supportXplane = false;
    public static boolean supportAvionica = false;
	/**
	 * dataCycle and expiredate are only displayed here, in the About dialog message.
	 */
	public static String dataCycle;
	public static String expiredate;
	/**
	 * Mirrors the useBTGPS preference and gates loading the Bluetooth GPS source in onCreate.
	 */
	public static boolean supportBTGPS = false;
	/**
	 * Set true in onCreate and false in onDestroy.
	 */
	public static boolean running;
	/**
	 * Read from the groundpointer preference (default true) in onCreate and recheckPrefs;
	 * recheckPrefs also pushes it into an open PFDFragment.
	 */
	public static boolean groundPointer = true;

	/**
	 * Flight track that the Track Log dialog in manageTrackLog summarizes, uploads and resets.
	 */
	public Track track = new Track(300,-1,5);
	public FlightPlan fp = new FlightPlan();
	/**
	 * Saved in onPause and loaded in onResume; both calls sit inside try blocks whose catch ends
	 * the activity with done().
	 */
	public FlightTimer flightTimer = null;
	/**
	 * Current attitude source; replace it through setAHRS so the old source stops monitoring this
	 * activity first.
	 */
	protected AHRS ahrs = null;
	/**
	 * Starts true only when the developer unlock file exists, and controls the visibility of menu
	 * group 9 (Dev Options).
	 */
	private boolean developerUnlock = false;

	/**
	 * Unit conversion factors: a name of the form X2Y is multiplied with a value in X to give Y,
	 * for example 1000 ft * 0.3048 = 304.8 m, and 304.8 m * 3.2808 ≈ 1000 ft.
	 */
	public static final double ft2mMagicFactor = 0.3048;
	public static final double m2ftMagicFactor = 3.280839895;

	/**
	 * Distance factors between metres, statute miles, nautical miles and feet; for example 92600 m
	 * * m2nmMagicFactor ≈ 50 NM, and 50 NM * nm2smMagicFactor ≈ 57.5 SM.
	 */
	public static final double m2smMagicFactor = 0.00062137119;
	public static final double sm2mMagicFactor = 1609.344;
	public static final double ft2smMagicNumber = 0.00018939394;
	public static final double m2nmMagicFactor = 0.000539956803;
	public static final double nm2mMagicFactor = 1852.0;
	public static final double ft2nmMagicNumber = 0.00016457883;
	public static final double nm2smMagicFactor = 1.150779448;
	/**
	 * Pressure between hectopascals and inches of mercury: 1013.25 hPa * 0.02953 ≈ 29.92 inHg.
	 */
	public static final double hpa2inhgMagicFactor = 0.029529983071445;
	public static final double inhg2hpaMagicFactor = 33.863886666667;
	/**
	 * Speed and length: 51.4 m/s * ms2ktMagicFactor ≈ 100 kt, or * ms2mphMagicFactor ≈ 115 mph;
	 * in2m turns inches into metres.
	 */
	public static final double ms2ktMagicFactor = 1.94384449244;
	public static final double in2mMagicFactor = 0.0254;
	public static final double ms2mphMagicFactor = 2.23693629205;

	/**
	 * Both are filled in by systemSetup; the light sensor feeds lightListener once onCreate
	 * registers it.
	 */
	private Sensor lightSensor;
	private SensorManager sensorManager;
    public static final int RES_JUMP_TO = 1;

	/**
	 * Aircraft icon choices; each entry bundles the normal, inverted and plate (green) drawable
	 * IDs for one shape, picked by array index.
	 */
	public static final PlaneShape PlaneShapes[] = {
		new PlaneShape(R.drawable.aircraft_plane, R.drawable.aircraft_plane_inv, R.drawable.aircraft_plane_green),
		new PlaneShape(R.drawable.aircraft_canard, R.drawable.aircraft_canard_inv, R.drawable.aircraft_canard_green),
		new PlaneShape(R.drawable.aircraft_heli, R.drawable.aircraft_heli_inv, R.drawable.aircraft_heli_green),
		new PlaneShape(R.drawable.aircraft_jet, R.drawable.aircraft_jet_inv, R.drawable.aircraft_jet_green),
		new PlaneShape(R.drawable.aircraft_rutan, R.drawable.aircraft_rutan_inv, R.drawable.aircraft_rutan_green)
	};

	public static boolean waterrunways = false;
	public static boolean showsar = false;
	public static boolean showcenterlines = false;
	/**
	 * Refreshed from the muteredundant preference on every recheckPrefs.
	 */
	public static boolean muteredundant = false;
	public static boolean autoshowdiagram = true;
	/**
	 * leftView is the map fragment's view and rightView the main_right container that receives the
	 * fragment stack; switching their visibility is how the split modes work.
	 */
	View leftView;
	View rightView;
	/**
	 * Weather source used only when there is no map fragment; set through
	 * setWeatherSourceForWallpaper.
	 */
	private Weather weather;
	MapFragment mapFragment;
    public String newVersionUrl = "https://downloads.example/download-page/";
    public String newBetaUrl = "https://downloads.example/download-beta/";
    /**
     * When drawerShowMenu is false, onCreateOptionsMenu builds nothing and clears optionsMenu, so
     * updateRelatedMenu and onConfigurationChanged skip their menu changes.
     */
    public EldaTiaDrawerLayout drawerLayout = null;
	public ActionBarDrawerToggle drawerToggle = null;
	public View drawerLeftView = null;
	public boolean drawerShowMenu = true;
	public boolean suggested;
	/**
	 * Recently viewed plates; its size limit comes from the maxhist preference, clamped to 3..50
	 * in recheckPrefs.
	 */
	public DisplayHistory history = new DisplayHistory();
	/**
	 * Adapter and list for the navigation history; notifyHistoryChanged refreshes the adapter and
	 * adjustHistoryViewHeight resizes the list to its rows.
	 */
	public ListAdapter navHistoryAdapter;
	public ListView navHistoryView;
    /**
     * Also used as a monitor: onRequestPermissionsResult calls notify on it to wake a thread
     * waiting there.
     */
    public StartupChecks.PermissionsCheck permissionsCheck;
    public ArrayList<Map> charts = new ArrayList<>();
    public SimpleProgressDialog updateDialog = null;
    /**
     * Pane state: SINGLE means split screen is off and one pane shows at a time; MAP shows only
     * the map with split on; SPLIT shows both panes; RIGHT shows only the fragment pane; UNKNOWN
     * holds until onCreate reads the splitscreen preference.
     */
    private ScreenState screenState = ScreenState.UNKNOWN;
    /**
     * Back stack depth recorded when a slide hides one pane of a split; when the back stack is at
     * this depth, onBackPressed restores the split instead of popping. -1 means no restore is
     * pending.
     */
    private int backStackResplitCount = -1;

	/**
	 * A non-null handler marks the wallpaper variant, which gets the handler for its posted work;
	 * the plain activity passes null.
	 */
	public EldaTiaActivity(Handler handler)
	{		
		wallpaper = (handler != null);
		if (wallpaper)
			setHandler(handler);
		
	}

	/**
	 * Used when the system creates the normal, non-wallpaper activity.
	 */
	public EldaTiaActivity()
	{
		this(null);
	}

	/**
	 * Order matters: the action bar feature is requested before setContentView, screenState is
	 * fixed before adjustFragmentUI runs, and the disclosures start only after the map fragment is
	 * set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		running = true;

		developerUnlock = paths.devunlockFile.exists();

        // Window features must be requested before any content view is set, so this has to come
        // before setContentView.
        initActionBar();

        // systemSetup has already called done() with a message when the data directory is missing,
        // so the rest of setup is skipped.
        if (!systemSetup())
            return;
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A stored true starts in MAP (map shown, right pane empty); a stored false starts in
		// SINGLE.
		if (prefs.contains("splitscreen")) {
			screenState = prefs.getBoolean("splitscreen", true) ? ScreenState.MAP : ScreenState.SINGLE;
		}
		else
		{
			// On first run, large screens default to split mode, and the choice is written back so
			// later starts take the branch above.
			boolean defaultSplitScreen = isLargeScreen();
			screenState = defaultSplitScreen ? ScreenState.MAP : ScreenState.SINGLE;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("splitscreen", defaultSplitScreen).commit();
		}
		// The altserver preference (default false) chooses between the primary and alternate
		// download server.
		setAltServer(getBooleanAndPersist(prefs, "altserver", false));

        setContentView(R.layout.mainsplit);

	    leftView = findViewById(R.id.map_fragment);
		rightView = findViewById(R.id.main_right);
        // The right pane stays hidden until a fragment is opened; adjustFragmentUI makes it
        // visible.
        rightView.setVisibility(View.GONE);

        progressBar = (ProgressBar)findViewById(R.id.eldatia_progress);
        progressBar.setVisibility(View.GONE);

		mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // adjustFragmentUI then aligns pane visibility and the slide menu groups with the
        // screenState chosen above.
        mapFragment.setup();
        adjustFragmentUI();

		try
		{
            permissionsCheck = new StartupChecks.PermissionsCheck(this);
            // Shows the EULA first; onDisclosureAccepted continues the chain to the privacy and
            // location notices and finally StartupChecks.
            Disclosure.show(this, Disclosure.Document.EULA, false);
		}
		catch (Exception e)
		{
            // Any failure while creating the permission check or showing the disclosure ends the
            // activity with this message.
            done("Couldn't display user disclosure. Make sure you have the the most up to date Android System WebView component");
        }


		// Optional data sources load only when their preference is on; both preferences default to
		// off.
		supportXplane = getBooleanAndPersist(prefs,"supportXplane",false);
		supportBTGPS = getBooleanAndPersist(prefs,"useBTGPS",false);
		groundPointer = getBooleanAndPersist(prefs, "groundpointer", true);
		if (supportXplane)
			FlightDataManager.loadXPlane(this);
		if (supportBTGPS)
			FlightDataManager.loadBTGPS(this);

        // The listener starts suspended, so readings only cause switches once recheckPrefs resumes
        // it in automatic day/night mode.
        sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);

		// The rating prompt is posted to run 7000 ms (7 s) after creation.
		postDelayed(new RateApp(this),7000);
	}

	
	/**
	 * Skips the redraw in RIGHT state, where the map pane is hidden.
	 */
	private void postRedraw() {
		if (this.mapFragment != null && screenState != ScreenState.RIGHT)
			this.mapFragment.postRedraw();
	}
	
	
    /**
     * Posts the notice instead of calling the map fragment directly, and skips it if no map
     * fragment exists when the runnable runs.
     */
    public void bluetoothChanged()
    {
        post(new Runnable() {
            public void run()
            {
                if (EldaTiaActivity.this.mapFragment != null)
                    EldaTiaActivity.this.mapFragment.bluetoothChanged();
            }
        });

    }

    /**
     * Returns false after ending the activity when the data directory cannot be verified;
     * otherwise it prepares airport symbols at the current scale, the compass, and the sensor
     * handles that onCreate registers with.
     */
    private boolean systemSetup()
    {
        if (!BaseActivity.verifyDirExists(paths.dir)) {
            done("Location " +paths.dir+" not available");
            return false;
        }
        AirportSymbol.init(this.getResources(),this.getBaseContext(),sscale);
        Compass.setup(this);
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        return true;
    }


	/**
	 * Requests the action bar window feature and uses the same drawable as both the bar's icon and
	 * its background.
	 */
	private void initActionBar() {

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_ACTION_BAR);

		ActionBar actionBar = super.getActionBar();

        actionBar.setIcon(R.drawable.action_bar_bg);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));

	}


    /**
     * Suspending lightListener drops any queued day/night toggle so it cannot fire while paused;
     * the flight timer is saved and a running-app notification is shown. Any exception ends the
     * activity through done().
     */
    @Override
    public void onPause() {
		try {
			super.onPause();
			lightListener.suspend();
			flightTimer.save();
			Compass.suspend();
			BaseActivity.showAppRunningNotification(this);
		} catch (Exception e) {
			done();
		}
    }

	/**
	 * Reverses onPause: hides the notification, resumes the compass, reloads the timer and resyncs
	 * the drawer indicator; any exception ends the activity. The light listener is resumed by
	 * recheckPrefs, not here.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();
			BaseActivity.hideAppRunningNotification(this);
			Compass.resume();
			flightTimer.load();
			drawerToggle.syncState();
		} catch (Exception e) {
			done();
		}

    }


	@Override
	//taking care of the optimized layout differences for landscape and portrait
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		LinearLayout container = ((LinearLayout)findViewById(R.id.fragment_frame));

        // Layouts without fragment_frame get no adjustment at all, including the drawer toggle
        // update at the end.
        if(container == null) return;

		LinearLayout.LayoutParams mainParam = null;

        // Landscape defaults; the portrait case switches the slide items to up/down arrows and
        // titles because the panes are stacked vertically there.
        int slideleft = R.drawable.ic_menu_leftarrow;
        int slideright = R.drawable.ic_menu_rightarrow;
        String slideleftTitle = "Slide screen left";
        String sliderightTitle = "Slide screen right";

		switch (newConfig.orientation) 
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			container.setOrientation(LinearLayout.HORIZONTAL);
			// Both panes get the same base size of 200 px and weight 1, so they split the
			// container evenly; the 5 px padding separates the right pane from the map on the side
			// where they meet.
			mainParam = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
			rightView.setPadding(5, 0, 0, 0);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			container.setOrientation(LinearLayout.VERTICAL);;
			mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200,1.0f);
			rightView.setPadding(0, 5, 0, 0);
            slideleft = R.drawable.ic_menu_uparrow;
            slideright = R.drawable.ic_menu_downarrow;
            slideleftTitle = "Slide screen up";
            sliderightTitle = "Slide screen down";
			break;
		}

        // Caches the display rotation after the change.
        screenRotation = getWindowManager().getDefaultDisplay().getRotation();

        // Items 13 and 14 are the slide left/right entries added in onCreateOptionsMenu.
        if (optionsMenu != null) {
            optionsMenu.findItem(13).setIcon(slideleft).setTitle(slideleftTitle);
            optionsMenu.findItem(14).setIcon(slideright).setTitle(sliderightTitle);
        }

        if (currentFragment != null)
			currentFragment.updateDisplay();

        showHideMenuTime();

		// Both panes take the same parameters, which keeps their halves equal after the
		// orientation flip.
		container.updateViewLayout(leftView, mainParam);
		container.updateViewLayout(rightView, mainParam);

        drawerToggle.onConfigurationChanged(newConfig);

	}


    /**
     * Marks the app as stopped, unregisters the light listener, shuts down Bluetooth and then ends
     * the whole process with System.exit(0).
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        running = false;
		if (sensorManager != null)
			sensorManager.unregisterListener(lightListener);

        BluetoothManager.shutdown();

        System.exit(0);
    }

    /**
     * Item IDs are what onOptionsItemSelected switches on, and group IDs let visibility change per
     * group: 4 and 5 hold slide left/right, 7 the weather status item, 8 Print (hidden), 9 Dev
     * Options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

		if (!drawerShowMenu){
			optionsMenu = null;
			return true;
		}

		super.onCreateOptionsMenu(menu);

        MenuItem item;
        int param;

        // 3<<16 equals Menu.CATEGORY_SECONDARY and 1<<17 equals Menu.CATEGORY_SYSTEM, the category
        // part of the order value.
        item = menu.add(4, 13, 3<<16, "Slide screen left");
        setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(5, 14, 3<<16, "Slide screen right");
        setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Arrows and titles follow the current orientation, matching what onConfigurationChanged
        // sets later.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            param = R.drawable.ic_menu_leftarrow;
            menu.findItem(13).setIcon(param);
            param = R.drawable.ic_menu_rightarrow;
            menu.findItem(14).setIcon(param);
        }
        else
        {
            param = R.drawable.ic_menu_uparrow;
            menu.findItem(13).setIcon(param).setTitle("Slide screen up");
            param = R.drawable.ic_menu_downarrow;
            menu.findItem(14).setIcon(param).setTitle("Slide screen down");
        }

        item = menu.add(6, 15, Menu.NONE, "Nearest Airports");
        item.setIcon(R.drawable.ic_menu_nearest);
        setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(1, 6, 1<<17, "Preferences").setIcon(android.R.drawable.ic_menu_preferences);

        menu.add(1, 19, 1<<17, "Logbook").setIcon(android.R.drawable.ic_menu_recent_history);

        menu.add(1, 21, 1<<17, "Track Log").setIcon(R.drawable.ic_waypoint_bulk);
        menu.add(1, 20, 1<<17, "Share Flight").setIcon(R.drawable.ic_action_share);


        item = menu.add(8, 18, 1<<17, "Print").setIcon(R.drawable.ic_menu_printer);
        this.optionsMenu.setGroupVisible(8, false);

        item = menu.add(6, 17, 1<<17, "Tutorial").setIcon(android.R.drawable.ic_menu_help);
        item = menu.add(6, 24, 1<<17, "About").setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(7, 16, 1<<17, "MobileLink Status").setIcon(android.R.drawable.ic_menu_info_details);

        // The status item in group 7 shows only when the map's weather source is a BaronWeather.
        optionsMenu.setGroupVisible(7, mapFragment!= null && mapFragment.getWeather() instanceof BaronWeather);
		menu.add(9, 1009, 1<<17, "Dev Options");
        optionsMenu.setGroupVisible(9, developerUnlock);

        menu.add(6, 7, 1<<17, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        
        // Finally sets the slide items' visibility to match screenState.
        updateSplitModeMenu();

        return true;
    }

	/**
	 * Flips the dev flag and shows or hides menu group 9 to match.
	 */
	public void toggleDeveloperUnlock()
	{
		this.developerUnlock = !developerUnlock;

		optionsMenu.setGroupVisible(9, this.developerUnlock);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// The drawer toggle gets the first chance at the item, which consumes the home/drawer
		// button.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

        Intent prefs;

        switch (item.getItemId()) {
        // Slide right is visible in SPLIT and RIGHT: from SPLIT it hides the fragment pane and
        // remembers the back stack depth; from RIGHT it brings the map back and returns to SPLIT.
        case 14: //slide right
            if(screenState == ScreenState.SPLIT)
            {
                rightView.setVisibility(View.GONE);
				backStackResplitCount = getSupportFragmentManager().getBackStackEntryCount();
				screenState = ScreenState.MAP;
            }
            else
            {
                leftView.setVisibility(View.VISIBLE);
				backStackResplitCount = -1;
                screenState = ScreenState.SPLIT;
				this.mapFragment.showOptionsMenu(optionsMenu);
            }
            updateSplitModeMenu();
            return true;
        // Slide left is visible in SPLIT and, with a fragment open, in MAP: from SPLIT it hides
        // the map; from MAP it shows the fragment pane again. Example: in SPLIT with 2 back stack
        // entries, sliding left stores 2, so the next back press at depth 2 restores the split.
        case 13: //slide left
            if(screenState == ScreenState.SPLIT)
            {
                leftView.setVisibility(View.GONE);
				backStackResplitCount = getSupportFragmentManager().getBackStackEntryCount();
                screenState = ScreenState.RIGHT;
                this.mapFragment.hideOptionsMenu(optionsMenu);
            }
            else if (currentFragment != null)
            {

				rightView.setVisibility(View.VISIBLE);
				backStackResplitCount = -1;
                screenState = ScreenState.SPLIT;
            }
            updateSplitModeMenu();
            return true;
		// Without a map fragment, the runway scout opens with no GPS fix and no position.
		case 15: //nearest
            if (mapFragment != null)
                showRunwayScout(mapFragment.hasGPS, mapFragment.getCurrentPos());
            else
                showRunwayScout(false, null);
			return true;
        case 1009: //dev debug
            showDeveloperOptions();
            return true;
        case 16: //baron status
            showBaronStatus();
            return true;

        case 17: //tutorial
            new ChangeLog(this, 1).runAsThread();
            return true;

        case 20: //share
            if(mapFragment != null) mapFragment.shareFlight(false);
            return true;
        case 19: //logbook
            Logbook logbook = new Logbook(this);
            logbook.show();
            return true;
        case 21: //track log
            manageTrackLog();
            return true;
        case 24: // about
            new SupportDialog(this).show();
            return true;
        case 6: //preferences
            // The export directory is passed as an extra; the result (request code 0) reaches the
            // map fragment through onActivityResult.
            prefs = new Intent(this, EditPrefs.class);
            prefs.putExtra("export_directory", this.paths.exportdir.getPath());
            startActivityForResult(prefs, 0);
            return true;
        case 2: // search
            onSearchRequested();
            return true;
        case 7: // quit
            confirmExit();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the track log view from track in statute or nautical units, as useStatuteMiles
     * decides, and offers Reset, Upload and an online view.
     */
    private void manageTrackLog()
    {
        View filter = inflateThemedView(R.layout.track_log, true);
		TextView time = (TextView) filter.findViewById(R.id.track_log_time);
		// Duration is in milliseconds, so it is turned into seconds; hours to one decimal come
		// from rounding seconds/360 and dividing by 10, e.g. 5400 s → 15 → 1.5h.
		int seconds = (int)(track.getDuration() / 1000);
		time.setText(String.format("%s (%.1fh)", Timer.getFormattedTime(seconds, false), Math.round(seconds / ((double) 360)) / (double) 10));

		TextView value = (TextView) filter.findViewById(R.id.track_log_distance);
		// Distance is in metres: 92600 m gives 50 NM, or 58 SM.
		value.setText(String.format("%d %s", (int)Math.round(track.getDistance() * (useStatuteMiles() ? m2smMagicFactor : m2nmMagicFactor)), useStatuteMiles() ? "SM" : "NM"));

		TextView speed = (TextView) filter.findViewById(R.id.track_log_speed);
		// Average speed is in m/s: 51.4 m/s gives 100 KT, or 115 MPH.
		speed.setText(String.format("%d %s", (int)Math.round(track.getAverageSpeed() * (useStatuteMiles() ? ms2mphMagicFactor : ms2ktMagicFactor)), useStatuteMiles() ? "MPH" : "KT"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(filter);
		builder.setTitle("Track Log");
		builder.setNegativeButton("Reset",
				new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int whichButton) {
		    	   EldaTiaActivity.this.track.reset();
		    	   // Redraws so the cleared track disappears from the map, unless only the right
		    	   // pane shows.
		    	   postRedraw();
		   		}
		   	}
		);
		builder.setNeutralButton("Upload",
				new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int whichButton) {
                   track.upload(EldaTiaActivity.this);
		   		}
		   	}
		);
		builder.setPositiveButton("Online",
				new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int whichButton) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getEldaTiaFullUrl("/ss/skytracker",true)));
					startActivity(browserIntent);
		   		}
		   	}
		);

		AlertDialog dialog = builder.create();
		dialog.show();
		// Dialog buttons exist only after show(); Reset and Upload stay disabled while the track
		// is empty.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!this.track.isEmpty());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(!this.track.isEmpty());
    }

	@Override
	public void onNewIntent(Intent intent)
	{
		// New intents go straight to the map fragment; nothing happens without one.
		if (mapFragment != null)
		    mapFragment.handleNewIntent(intent, false);
	}

	@Override
	protected void showImageViewer(boolean fadeIn)
    {
        // The image viewer opens only when there is a map fragment and the database is usable.
        if (mapFragment != null && isDatabaseUsable())
            mapFragment.showImageViewer(fadeIn);
	}

	@Override
	public void onDisclosureAccepted(Disclosure.Document document) {
		// Each accepted document opens the next one: EULA, then privacy, then location, after
		// which StartupChecks runs as an immediate background task.
		if (document == Disclosure.Document.EULA)
            Disclosure.show(this, Disclosure.Document.PRIVACY, false);
        else if (document == Disclosure.Document.PRIVACY)
            Disclosure.show(this, Disclosure.Document.LOCATION, false);
        else if (document == Disclosure.Document.LOCATION)
            backgroundTaskImmediate(new StartupChecks(this));
	}


    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The GPS listener is registered again now that the permission answer is in.
        mapFragment.registerGPSListener();
        // notify requires holding the monitor of permissionsCheck; without the synchronized block
        // it would throw IllegalMonitorStateException.
        synchronized (permissionsCheck)
        {
            permissionsCheck.notify();
        }
    }


	@Override
	protected int getFragmentViewID() { return R.id.main_right; }

	/**
	 * With a fragment on top: SINGLE hides the map in favour of the fragment, MAP becomes SPLIT,
	 * and SPLIT and RIGHT keep their state; the right pane is shown. With no fragment: the map is
	 * shown, the right pane hidden, and every state but SINGLE becomes MAP. Clearing
	 * backStackResplitCount first drops any pending resplit.
	 */
	@Override
	protected void adjustFragmentUI() {
		try {
		    backStackResplitCount = -1;
			if (currentFragment != null) {

				if(screenState == ScreenState.SINGLE) {
                    leftView.setVisibility(View.GONE);
                    mapFragment.hideOptionsMenu(optionsMenu);
                }
                else {
                    screenState = screenState == ScreenState.MAP ? ScreenState.SPLIT : screenState;
                    updateSplitModeMenu();
                }
				rightView.setVisibility(View.VISIBLE);
			} else if (screenState != ScreenState.UNKNOWN) {
				leftView.setVisibility(View.VISIBLE);
				rightView.setVisibility(View.GONE);
                screenState = screenState != ScreenState.SINGLE ? ScreenState.MAP : screenState;
                mapFragment.showOptionsMenu(optionsMenu);
                updateSplitModeMenu();
                this.postRedraw();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back is handled in this order: a pending resplit at the recorded depth, then popping the top
	 * fragment, then the map's own back handling, and only then the quit prompt.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment != null) {
		    if(getSupportFragmentManager().getBackStackEntryCount() == backStackResplitCount)
            {
                leftView.setVisibility(View.VISIBLE);
                rightView.setVisibility(View.VISIBLE);
                backStackResplitCount = -1;
                screenState = ScreenState.SPLIT;
                updateSplitModeMenu();
                mapFragment.showOptionsMenu(optionsMenu);
            }
            else
            {
                removeTopFragment();
                // After the pop, a plate fragment that comes back on top gets its runway highlight
                // reapplied on the map.
                if (currentFragment instanceof PlateFragment) {
                    if (((PlateFragment) currentFragment).plate != null)
                        ((PlateFragment) currentFragment).plate.highlightRunway((EldaTiaActivity) this); //restore airport highlight
                }
            }
		}
		else
			if (!mapFragment.onBackPressed()) //if nothing on map viewwrapper to handle the back press then exit
				confirmExit();
	}

	private void confirmExit()
    {
        new EldaTiaActivity.ConfirmExitDialog().show();
    }

    /**
     * Yes closes the current flight if needed, clears the fragment stack and ends the activity
     * through done(500); No only dismisses.
     */
    private class ConfirmExitDialog extends AlertDialog
    {
        public ConfirmExitDialog()
        {
            super(EldaTiaActivity.this);
            setMessage("Are you sure you want to quit EldaTia?");
            setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            });
            setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (mapFragment != null)
                        mapFragment.closeFlightIfNecessary();

                    removeAllFragments();

                    done(500);
                }
            });
        }
    }

	@Override
	public boolean onSearchRequested() 
	{
		// Search needs a supported airport database schema; the return value says whether search
		// was started.
		boolean ret = db.isSchemaSupported();
		if (!ret)
		{
			toast("Search requires supported Airports Database.");
		}
		else
			startSearch(null, false, null, false);
		return ret;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Touches the activity itself receives go to the map fragment; false when there is none.
		if (mapFragment != null)
			return mapFragment.onTouchEvent(event);
		else
			return false;
	}

	/**
	 * Set on any dismissal of the dialog, so the switch is offered at most once per activity;
	 * later calls run onNo at once. onNo runs only for Cancel, not for Switch or other dismissals.
	 */
	private boolean suggestedAlt = false;
	public void suggestAltServer(final Runnable onNo)
	{
		if (suggestedAlt)
		{
			onNo.run();
			return;
		}
		AlertDialog.OnDismissListener onDismissListener = new AlertDialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				suggestedAlt = true;
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The wording depends on which server is active now: on the alternate it suggests going
		// back to the primary, on the primary it suggests the alternate.
		String message = "A timeout occured trying to download data from the " +
				(useAltServer
						? "alternate download server. Would you like to switch back to using the primary server?"
						: "primary download server. Would you like to switch to using the alternate server?") +
				"\n\nIf you switch, you will need to login once more and attempt the download again.";
		AlertDialog dlg = builder.setTitle("Switch Download Servers")
                .setMessage(message)
                .setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// Switch flips the server choice; the user then has to log in and retry
                    	// the download.
                    	EldaTiaActivity.this.setAltServer(!BaseActivity.useAltServer);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						onNo.run();
                    }
                }).create();
		dlg.setOnDismissListener(onDismissListener);
		dlg.show();
	}

	/**
	 * Any timeout or refused or broken connection counts, including every SocketException, so a
	 * true result covers more than strict timeouts.
	 */
	public static boolean isTimeout(Exception e)
    {
        return e instanceof ConnectTimeoutException
                || e instanceof SocketTimeoutException
                || e instanceof SocketException
                || e instanceof ConnectException
                || e instanceof HttpHostConnectException;
    }

    /**
     * Also counts DNS failures (UnknownHostException) as connection problems.
     */
    public static boolean isConnection(Exception e)
    {
        return isTimeout(e) ||
                    e instanceof UnknownHostException;
    }
    public static final int DOWNLOAD_RETRY_DELAY = 300;

	/**
	 * Matches an IOException whose message mentions ENOSPC, the POSIX name for no space left on
	 * the device; a null message gives false.
	 */
	public static  boolean isOutOfSpace(Exception e)
    {
        String msg = e.getMessage();
		return e instanceof IOException && msg != null && msg.contains("ENOSPC");
    }
    /**
     * Only the direct cause is checked; a LoginError nested deeper is not found.
     */
    public static  boolean isLogin(Exception e) { return e.getCause() instanceof AuthFetcher.LoginError; }

    /**
     * True as soon as any state boundary's abbreviation is switched on in preferences.
     */
    public boolean statesSelected()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (StateBoundary sb : StateBoundaries.boundaries)
            if (prefs.getBoolean(sb.abbrev, false))
                return true;
        return false;
    }

    // polls the database for the map XML blob, giving up after about two seconds
    public InputStream loadXmlFromDatabase()
    {
        long start = System.currentTimeMillis();
        Cursor cur = null;
        // Matches the row named after the map XML file.
        String sql = "name ='"+paths.mapXml.getName()+"'";
        ByteArrayInputStream bais = null;
        // Each pass queries, closes the cursor in finally, and returns once a blob is found or
        // more than 2000 ms have passed since start, sleeping 500 ms between passes; query errors
        // count as not found. That allows about five passes before null is returned.
        do {
        try {
            cur = db.query("xmlblobs", new String[]{"contents"}, sql, null, null, null, null);
            if (cur != null && cur.moveToFirst())
                bais = new ByteArrayInputStream(cur.getString(0).getBytes());
        } catch (Exception e) {
        } finally {
            Database.safeCloseCursor(cur);
        }
        if (bais != null ||
                (start+2000) < System.currentTimeMillis()) return bais;
        try { Thread.sleep(500); } catch (InterruptedException e) {
            e.printStackTrace();
        }
        } while(true);
    }

	/**
	 * Does nothing when the mode is unchanged, so repeated sensor or preference calls cause no
	 * redraw; otherwise it sets the shared static flag and passes it to the map and the current
	 * fragment.
	 */
	public void setNightMode(boolean value)
	{
		if (EldaTiaActivity.nightMode == value)
			return;
		EldaTiaActivity.nightMode = value;
		if (mapFragment != null)
			mapFragment.useNightMode(nightMode);
		if (currentFragment != null)
			currentFragment.useNightMode(nightMode);
	}

    /**
     * The primary group gets show and the secondary group the opposite.
     */
    public void updateRelatedMenu(int primary, int secondary, boolean show)
    {
        updateRelatedMenu(primary, secondary, show, null);
    }

    /**
     * A non-null secondaryShow sets the secondary group directly instead of the opposite of show;
     * nothing happens without an options menu.
     */
    public void updateRelatedMenu(int primary, int secondary, boolean show, Boolean secondaryShow)
    {
        if (optionsMenu != null)
        {
            this.optionsMenu.setGroupVisible(primary, show);
			this.optionsMenu.setGroupVisible(secondary, secondaryShow != null ? secondaryShow : !show);
		}
    }

    /**
     * Groups 4 (slide left) and 5 (slide right): SINGLE and UNKNOWN hide both; MAP shows slide
     * left only when a fragment is open; RIGHT shows only slide right; SPLIT shows both. The
     * current fragment then redraws its display.
     */
    public void updateSplitModeMenu() {
        switch (screenState) {
            case SINGLE:
            case UNKNOWN:
                this.updateRelatedMenu(4, 5, false, false);
                break;
            case MAP:
				this.updateRelatedMenu(4, 5, currentFragment != null, false);
                break;
            case RIGHT:
				this.updateRelatedMenu(4, 5, false);
                break;
            case SPLIT:
				this.updateRelatedMenu(4, 5, true, true);
                break;

		}
        if (currentFragment != null)
        currentFragment.updateDisplay();
        showHideMenuTime();
    }

	public void showPFD() {
		openFragment(PFDFragment.newInstance());
	}

	public void showDeveloperOptions()
	{
		openFragment(new DeveloperOptions());
	}

    public void showBaronStatus() { openFragment(new BaronStatusFragment()); }

    /**
     * The action runs once the flight plan tab's hide animation ends, hiding that tab view and
     * opening FlightPlanFragment; when tabViewHide returns false, it runs at once with no view.
     * requireNonNull throws if there is no map fragment.
     */
    public void showFullFlightPlan()
    {
        MapFragment.AnimationEndAction action = Objects.requireNonNull(mapFragment).new AnimationEndAction() {
            @Override
            void Action(View v) {
                if (v != null) v.setVisibility(View.GONE);
                openFragment(new FlightPlanFragment());
            }
        };
        if (!mapFragment.tabViewHide(R.id.tab_flightplan, action))
            action.Action(null);
    }

    /**
     * Keeps backing out while the top fragment is a FlightPlanFragment, relying on onBackPressed
     * to change currentFragment.
     */
    public void hideFullFlightPlan()
    {
        while(currentFragment != null && currentFragment instanceof FlightPlanFragment)
            onBackPressed();

    }

    public void setWeatherSourceForWallpaper(Weather ww)
	{
		this.weather = ww;
	}

	@Override
	public Weather getWeatherSource() {
		// Prefers the map fragment's weather; the field set for the wallpaper is the fallback.
		return mapFragment != null ? mapFragment.getWeather() : this.weather;
	}

	@Override
	public Location getGPSLocation()
	{
		return (mapFragment != null) ? mapFragment.getGPSLocation() : null;
	}

	@Override
	public AHRS getAHRSSource()
	{
		return this.ahrs;
	}

	/**
	 * About dialog: the title carries the app version, the message the subscription type and
	 * expiry plus data cycle details, and the buttons open the change log, the privacy notice or a
	 * support request.
	 */
	private class SupportDialog extends AlertDialog 
	{
		public SupportDialog(final EldaTiaActivity dc) 
		{
			super(dc);
			setTitle(String.format("EldaTia %s", dc.getAppVersion()));
			setIcon(R.drawable.eldatia);
			setMessage(String.format("Copyright © 2011-%s Sample Flight Software, LLC\n\nSubscription Type: %s\nSubscription Expires: %s\nData Cycle %s Expires: %s%s",
					ChangeLog.COPYRIGHT_YEAR,
					subscription.getSafeType(),
					subscription.getSafeExpireString(),
					dataCycle,
					expiredate,
					dc.prereleaseAccess ? "\nEarly access is enabled" : ""
					));
			setButton(DialogInterface.BUTTON_NEGATIVE, "ChangeLog", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ChangeLog(dc, 3).runAsThread();

				}
			});
			setButton(DialogInterface.BUTTON_NEUTRAL, "Privacy", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Disclosure.show(dc, Disclosure.Document.PRIVACY, true);
				}
			});

			
			setButton(DialogInterface.BUTTON_POSITIVE, "Contact Us", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					contactSupport("Support Request", "", true);
				}
			});
		}
			
	}

	/**
	 * Clear empties the plate history and refreshes the list; Cancel does nothing.
	 */
	public void confirmClearHistory()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm Clear History");
		builder.setMessage("Are you sure you want to clear document history?");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    }
		});
		builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
				history.clear();
				notifyHistoryChanged();
		    }
		});
		
		builder.show();
	}

	/**
	 * Posted, like the maxhist change in recheckPrefs, so history changes run one after another
	 * through post and the list is refreshed right after.
	 */
	@Override
	public void addToHistory(final Plate p)
	{
		post(new Runnable() {
			@Override
			public void run() {
				history.addPlate(p);
				notifyHistoryChanged();
			}
		});
	}

	/**
	 * The adapter is cast to BaseAdapter; the height is recomputed afterwards because the list is
	 * sized to its rows.
	 */
	public void notifyHistoryChanged()
	{
		if (navHistoryAdapter != null)
			((BaseAdapter)navHistoryAdapter).notifyDataSetChanged();
		adjustHistoryViewHeight();
	}

	/**
	 * Sizes the history list to show all rows without scrolling: each row is measured with
	 * measure(0,0), an unspecified size, and the heights plus count-1 dividers are summed.
	 * Example: three 48 px rows with 1 px dividers give 146 px. The history container shows only
	 * while history has entries.
	 */
	public void adjustHistoryViewHeight() {
		ListAdapter adapter = null;

		if (this.navHistoryView != null) {
			adapter = this.navHistoryView.getAdapter();
		}

		if (adapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, this.navHistoryView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = this.navHistoryView.getLayoutParams();
			params.height = totalHeight
					+ (this.navHistoryView.getDividerHeight() * (adapter.getCount() - 1));
			this.navHistoryView.setLayoutParams(params);
			this.navHistoryView.requestLayout();

		}
		if (this.mapFragment != null)
			this.mapFragment.viewShow(R.id.nav_history_container, history != null && history.size() > 0);
	}

	/**
	 * Stops the old source monitoring this activity first, then shows the PFD container only when
	 * a source exists and hands the source to an open PFDFragment.
	 */
	public void setAHRS(AHRS ahrs)
	{
		if (this.ahrs != null)
			this.ahrs.stopMonitoring(this);
		this.ahrs = ahrs;
		mapFragment.viewShow(R.id.nav_pfd_container, ahrs != null);
		if (currentFragment instanceof PFDFragment)
			((PFDFragment) currentFragment).setAHRS(ahrs);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results, such as the preferences screen's (request code 0), are passed on to the map
		// fragment.
		if (mapFragment != null)
			mapFragment.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    protected SharedPreferences recheckPrefs(Context c)
    {
        // Returns the base class's preferences after the activity-level ones have been applied.
        SharedPreferences prefs = super.recheckPrefs(c);
        // The wallpaper's activity is never attached, so only the base preferences apply there.
        if (!wallpaper)
            recheckPrefs(false);
        return prefs;
    }

    /**
     * Applies preferences to the running activity; chart=true would skip refreshing the map
     * fragment, and recheckPrefs(Context) passes false.
     */
    private void recheckPrefs(boolean chart)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setupScreenOrientation();

		// Turning split screen off from any other state drops all fragments so the map shows
		// alone; turning it on from SINGLE gives MAP. The false default only matters if the key is
		// missing, since onCreate stores it.
		boolean newSplitScreen = prefs.getBoolean("splitscreen", false);
		if (!newSplitScreen && this.screenState != ScreenState.SINGLE) {
			this.screenState = ScreenState.SINGLE;
			removeAllFragments();
		}
		else if (newSplitScreen && screenState == ScreenState.SINGLE)
		{
			this.screenState = ScreenState.MAP;
		}

        muteredundant = prefs.getBoolean("muteredundant", false);
        Coordinates.updateCoordinatesFormat(prefs);

        if (prefs.getBoolean("useCompass", true))
            Compass.start();
        else
            Compass.stop();

        if (prefs.getBoolean("useBaro", false))
            BaroAltimeter.start(this, this, this);
        else
        {
            // With the barometer off, the altimeter setting falls back to 29.92 inHg, standard
            // sea-level pressure.
            BaroAltimeter.stop();
            BaroAltimeter.setAltimeter(29.92f);
        }

        if (!chart)
        {
            if (mapFragment != null) mapFragment.recheckPrefs(prefs);
        }
        if (currentFragment != null)
            currentFragment.recheckPrefs(prefs);

		// daynightmode works as a bit set: bit 2 means automatic (light sensor), bit 1 means night
		// when not automatic. "0" forces day, "1" night, "2" or "3" automatic; an unparsable value
		// gives 2.
		int nightInt;
		try {
			nightInt = Integer.parseInt(prefs.getString("daynightmode", "2"));
		} catch (Exception e) {
			nightInt = 2;
		}
		nightAuto = (nightInt & 2) > 0;
		// Automatic mode resumes the light listener, which checks the last reading at once; in
		// manual mode onSensorChanged ignores readings.
		if (nightAuto)
			lightListener.resume();
		else
			setNightMode((nightInt & 1) > 0);

		setAltServer(getBooleanAndPersist(prefs, "altserver", false));

		groundPointer = getBooleanAndPersist(prefs, "groundpointer", true);
		if (currentFragment != null && currentFragment instanceof PFDFragment) {
			((PFDFragment)currentFragment).setGroundPointer(groundPointer);
		}


        int maxhist;
		try {
			maxhist = Integer.parseInt(prefs.getString("maxhist", "8"));
		} catch (Exception e) {
			maxhist = 8;
		}

		// Clamped to 3..50: "1" gives 3, "100" gives 50, an unparsable value 8. The new limit is
		// applied through post.
		final int historySize = Math.min(Math.max(maxhist, 3),50);
		post(new Runnable() {
			@Override
			public void run() {
				history.setMaxhist(historySize);
			}
		});

        //Setup the UUID for the session
        uuid = prefs.getString("uuid", "");
        if (uuid.length() < 1) {
            uuid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (uuid == null || uuid.length() < 1) {
                uuid = UUID.randomUUID().toString();
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("uuid", uuid).commit();
        }
    }

	@Override
	public void highlightRunway(ImageViewer.Runway runway)
	{
		mapFragment.highlightRunway(runway);
	}

	/**
	 * Only the airport is used; the other two arguments are ignored.
	 */
	public void centerMap(String airport, String unused1, String unused2)
	{
		mapFragment.centerOnAirport(airport, false);
		popToMap();
	}

	/**
	 * In SINGLE mode the fragment stack covers the map, so it is cleared; in other states the
	 * fragments stay.
	 */
	private void popToMap()
	{
		if (screenState == ScreenState.SINGLE)
			removeAllFragments();
	}

	public void directTo(String waypoint)
	{
		fp.directTo(waypoint);
		popToMap();
	}
	
	public void developerCode(String arg)
	{
		mapFragment.developerCode(arg);
	}

	public boolean getShowMessageStats()
	{
		return (mapFragment != null) ? mapFragment.showMessageStats : false;
	}


	/**
	 * These data-source callbacks forward to the map fragment and do nothing, or return false,
	 * when there is none.
	 */
	@Override
	public boolean indicatorADSBactive(final boolean value) {
		return mapFragment != null ? mapFragment.indicatorADSBactive(value) : false;
	}

	@Override
	public void indicateADSBreceiving(final DataStats stats) {
		if (mapFragment != null) mapFragment.indicateADSBreceiving(stats);
	}

	@Override
	public void indicateGPSreceiving(final DataStats stats) {
		if (mapFragment != null) mapFragment.indicateGPSreceiving(stats);
	}

	@Override
	public void indicateWXreceiving(final boolean value) {
		if (mapFragment != null) mapFragment.indicateWXreceiving(value);
	}
	
	@Override
	public void gpsSourcesChanged()
	{
		if (mapFragment != null) mapFragment.gpsSourcesChanged();
	}
	
	@Override public void resetSubscription()
	{
		if (mapFragment != null) mapFragment.resetSubscription();
	}

	@Override
	public void updateNewWeatherHighlights()
	{
		// The base class updates its highlights first, then the map does.
		super.updateNewWeatherHighlights();
		if (mapFragment != null) mapFragment.updateNewWeatherHighlights();
	}

	@Override
	public void reportTraffic(final GDL90.OtherTrafficReport otr)
	{
		if (mapFragment != null)
			mapFragment.reportTraffic(otr);

	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncs the drawer indicator after the activity's state has been restored.
        super.onPostCreate(savedInstanceState);
        if (this.drawerToggle != null)
            this.drawerToggle.syncState();
    }

	public void forceInternetWeather() { mapFragment.forceInternetWeather(); }

    /**
     * Found and hidden in onCreate; the methods below change it only through post.
     */
    ProgressBar progressBar;

    public void progressBarShow() { progressBarShow(null); }
    /**
     * A null max means 100; the maximum is set before the bar is shown.
     */
    public void progressBarShow(final Integer max)
    {
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(max != null ? max : 100);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void progressBarHide() {
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void progressBarProgress(final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }

    @Override
    public void updateBaroAlt(final float altitudeMeters)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // Altitude arrives in metres and the map expects feet: 1000 m gives 3280.84 ft.
                if (mapFragment != null)
                    mapFragment.updateBaro(altitudeMeters * 3.28084f);
            }
        });
    }

    @Override
    public void adjustBaroAlt()
    {
        post(new Runnable() {
            @Override
            public void run() {
                if (mapFragment != null)
                    mapFragment.adjustBaro();
            }
        });
    }

	@Override
	public boolean isFullActivity() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling super, so the menu is shown as built in
		// onCreateOptionsMenu.
		return true;
	}

	/**
	 * Day/night switching from the light sensor with hysteresis: below 12 lux night is wanted,
	 * above 16 day, and in between the current mode stays. A switch is posted 10 s later and
	 * cancelled if a newer reading no longer calls for it; e.g. 10 lux in day mode schedules
	 * night, and 14 lux four seconds later cancels it.
	 */
	private class LightListener implements SensorEventListener {
		private float thresholdNight = 12;
		private float thresholdDay = 16;
		private float lastValue = 0;

		private class LightSwitcher implements Runnable {
			/**
			 * suspend starts true, so nothing switches until resume(); pending keeps more than one
			 * toggle from being queued; delay is in seconds.
			 */
			public boolean suspend = true;
			public boolean pending = false;
			public int delay = 10;

			/**
			 * Flips the mode rather than setting a target, so the pending flag and the cancel in
			 * scheduleSwitch keep it from flipping twice.
			 */
			public void run() {
				pending = false;
				EldaTiaActivity.this.setNightMode(!EldaTiaActivity.nightMode);
			}
		}
		private LightSwitcher dayNightModeToggle = new LightSwitcher();


		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings are ignored entirely in manual day/night mode.
			if (!nightAuto) return;

			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				lastValue = event.values[0];
				scheduleSwitch(false);
			}
		}

		/**
		 * immediate posts with a 0 ms delay and is used when resuming; otherwise the delay is
		 * delay*1000 ms.
		 */
		private void scheduleSwitch(boolean immediate) {
			if (dayNightModeToggle.suspend) return;
			if ((lastValue < thresholdNight && !nightMode) ||
					(lastValue > thresholdDay && nightMode))
			{
				if (!dayNightModeToggle.pending) {
						dayNightModeToggle.pending = true;
						postDelayed(dayNightModeToggle, immediate ? 0 : dayNightModeToggle.delay * 1000);
					}
			}
			else
				removePendingSwitch();
		}

		private void removePendingSwitch() {
			EldaTiaActivity.this.removeCallbacks(dayNightModeToggle);
			dayNightModeToggle.pending = false;
		}

		/**
		 * Called from onPause; also drops any queued toggle.
		 */
		public void suspend() {
			dayNightModeToggle.suspend = true;
			removePendingSwitch();
		}

		/**
		 * Called from recheckPrefs in automatic mode; checks the last reading at once.
		 */
		public void resume() {
			dayNightModeToggle.suspend = false;
			scheduleSwitch(true);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}
	private LightListener lightListener = new LightListener();

	/**
	 * Drawable resource IDs of one aircraft shape for normal, inverted and plate (green) display.
	 */
	public static class PlaneShape
    {
        public final int normal;
        public final int inverted;
        public final int plate;

        public PlaneShape(int normal, int inverted, int plate) {
            this.normal = normal;
            this.inverted = inverted;
            this.plate = plate;
        }
    }

}
