/*
 * Runs the main chart screen. It hosts the ImageViewer map, the flight plan, layers and sensors
 * slide-out tabs, the navigation drawer, and the options and context menus. It also picks the
 * active weather source from an internet source, Wi-Fi devices matched by SSID and a Bluetooth
 * receiver, and feeds flight data into the map. onCreate builds the weather sources, onCreateView
 * inflates the layout, and setup() wires the views and assigns iv; most methods use iv without a
 * null check, so setup() must run first. Background tasks persist preferences, load chart
 * metadata, run chart and airport database updates, and tune the barometric altimeter from nearby
 * METARs. State is shared with the activity through avMap: its flight plan, track, chart list,
 * drawer views and update dialog.
 */
package com.eldatia.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.layers.AbstractMapLayer;
import com.eldatia.core.users.WebLogin;
import com.eldatia.core.weather.ADSBWeather;
import com.eldatia.core.weather.BaronWeather;
import com.eldatia.core.weather.BluetoothADSBWeather;
import com.eldatia.core.weather.GDL90Weather;
import com.eldatia.core.weather.InternetWeather;
import com.eldatia.core.weather.MetarParser;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.PlaybackGDL90Weather;
import com.eldatia.core.weather.UDPGDL90Weather;
import com.eldatia.core.weather.Weather;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.TimeZone;

public class MapFragment extends BaseFragment {
	/**
	 * Map view. It stays null until setup() assigns it, so callers that can run earlier
	 * (savePrefs, postRedraw, lazyScreenUpdater) check it first.
	 */
	private ImageViewer iv;
	/**
	 * True only when the latest flight data has a location whose latitude and longitude are both
	 * non-zero. myfdl updates it on every flight data callback.
	 */
	public boolean hasGPS = false;

	private View rootView;
	private LayersTab layers;
	/**
	 * The same object as baseActivity, cast once in onCreate so activity-specific members can be
	 * reached directly.
	 */
	private EldaTiaActivity avMap = null;
	protected final String logTag = getClass().getSimpleName();

	/**
	 * Filled by the loadMapData background thread according to each parsed map's type. A field
	 * stays null until map data containing that type has been parsed.
	 */
	private Map sectionals, tacs, loalt, hialt, heli;
	private TerminalProcedures tpps;
	private AFD afd;
	/**
	 * Read from the "track_up" preference in recheckPrefs and handed to iv both there and in
	 * setup().
	 */
	private boolean trackUp = false;

	/**
	 * This and the three items below are created in onCreateOptionsMenu and may be null before it
	 * runs, which is why updateMenuState checks each one.
	 */
	private MenuItem updateairports;

	private MenuItem updatecharts;

	private MenuItem resetsubscription;
	private MenuItem managesubscription;

	/**
	 * Plane label size applied in setup(). The "fontsize" preference replaces it only when
	 * recheckPrefs runs while iv is already set, because the first recheckPrefs call from setup
	 * happens before iv exists.
	 */
	private final int fontSize = 16;

	/**
	 * The active weather source. It changes only through setWeather, which also activates the new
	 * source and deactivates the old one.
	 */
	private Weather weather;
	/**
	 * Built in onCreate and re-posted five seconds after each network change. It resets a device's
	 * SSID preference when that SSID turns out to have internet access.
	 */
	private Runnable deviceSSIDChecker;

	/**
	 * WeatherSource
	 *
	 * Container class for a Weather instance and its current availability status.
	 *
	 * The first WeatherSource is the internet Weather source.  Configured devices
	 * that are available take precedence over it.
	 */
	private static class WeatherSource {
		/**
		 * The wrapped source. The base class never reports itself available, so it is chosen only
		 * as the fallback at index 0 of weatherSources.
		 */
		Weather weather;

		public WeatherSource(Weather w) {
			weather = w;
		}
		public boolean available() { return false; }
		/**
		 * Returns true so that sources without an SSID never trigger the conflict reset in
		 * recheckPrefs.
		 */
		public boolean update(SharedPreferences prefs, boolean resetToDefault) { return true; }
	}
	/**
	 * Availability comes straight from the Bluetooth weather object. It inherits the always-valid
	 * update().
	 */
	private static class BluetoothWeatherSource extends WeatherSource {
		public BluetoothWeatherSource(BluetoothADSBWeather w) {
			super(w);
		}
		public boolean available() { return ((BluetoothADSBWeather) weather).isAvailable(); }
	}

	/**
	 * WifiWeatherSource
	 *
	 * Individual device Weather service identified by SSID.
	 */
	private static class WifiWeatherSource extends WeatherSource {
		/**
		 * prefKey names the preference holding the device SSID, and prefDefault is used when none
		 * is stored or a reset is asked for. ssid stays null until the first update() call.
		 */
		String prefKey, prefDefault, ssid = null;
		public WifiWeatherSource(String key, String defaultValue, Weather w) {
			super(w);
			prefKey = key;
			prefDefault = defaultValue;
		}
		/**
		 * Resolves the SSID and writes it back only when it differs from the stored value. For
		 * example, with no stored value the default is both used and saved; with resetToDefault
		 * true and a stored custom name, the default overwrites it.
		 */
		public boolean update(SharedPreferences prefs, boolean resetToDefault) {
			String current = prefs.getString(prefKey, null);
			ssid = (resetToDefault || current == null) ? prefDefault : current;
			if (current == null || !current.equals(ssid))
				prefs.edit().putString(prefKey, ssid).apply();
			// A non-null result from verifyAndRegister counts as invalid. recheckPrefs then resets
			// every source to its defaults.
			return SSIDPreference.verifyAndRegister(prefKey, ssid) == null;
		}
		/**
		 * A device wins only while the phone is joined to its SSID and that network has no
		 * internet. The same SSID with internet leaves the internet source selected.
		 */
		public boolean available() { return ssid != null && !ssid.isEmpty() && ssid.equals(NetworkState.ssid()) && !NetworkState.internet(); }
	}

	/**
	 * Index 0 is the fallback. Later entries are checked in array order, so the first available
	 * device wins. The force* methods replace only index 0, so an available device still outranks
	 * a forced source.
	 */
	private WeatherSource[] weatherSources;
	
	private SearchView searchView;

	/**
	 * Turns the network-dependent menu items on or off together and updates the print group the
	 * same way. Items not created yet are skipped.
	 */
	private void updateMenuState(boolean state) {
		if (updateairports != null)
			updateairports.setEnabled(state);
		if (updatecharts != null)
			updatecharts.setEnabled(state);
		if (resetsubscription != null)
			resetsubscription.setEnabled(state);
		if (managesubscription != null)
			managesubscription.setEnabled(state);
		setPrintVisible(state);
	}

	private final NetworkState.NetworkChangedListener ncl = new NetworkState.NetworkChangedListener() {
		@Override
		void onNetworkChanged(final boolean connected, final String ssid) {
			// Removing before re-posting debounces the SSID check. After a burst of network
			// changes, only one check runs, five seconds after the last change.
			baseActivity.removeCallbacks(deviceSSIDChecker);
			baseActivity.postDelayed(deviceSSIDChecker, 5000);

			// Menu changes are run on the UI thread here, while the weather re-selection and login
			// below run on the caller's thread.
			baseActivity.runOnUiThread(() -> {
				updateMenuState(connected);
			});

			// Wi-Fi device availability depends on both SSID and internet state, so every network
			// change can change which weather source wins.
			autoSelectWeather();

			avMap.logIn("Network state change");

			if (iv != null)
				iv.redrawSoon();
		}
	};

	public void bluetoothChanged() {
		autoSelectWeather();
	}

	/**
	 * Picks the first available source in array order, or index 0 when none is available. For
	 * example, when joined to a device SSID without internet, that WifiWeatherSource is selected
	 * and the log adds its SSID. The log says "already selected" when setWeather found the same
	 * object.
	 */
	private void autoSelectWeather() {
		if (weatherSources != null) {
			Weather w = weatherSources[0].weather;
			String details = "";
			for (WeatherSource ws : weatherSources) {
				if (ws.available()) {
					details = (ws instanceof WifiWeatherSource) ? String.format(" (ssid: %s)", NetworkState.ssid()) : "";
					w = ws.weather;
					break;
				}
			}
			boolean changed = setWeather(w);
			Log.v("EldaTia Weather", String.format("Weather %s%s %sselected", new Object[] { w.toString(), details, changed ? "" : "already " }));
		}
	}

	/**
	 * The last flight data received. It is null after data becomes unavailable.
	 */
	private FlightDataSource.FlightData currentpos;
	public FlightDataSource.FlightData getCurrentPos() { return currentpos; }

	/**
	 * Receives flight data from FlightDataManager once registerGPSListener has registered it, and
	 * pushes each update into the map, the direct-to button and the track.
	 */
	private final FlightDataSource.FlightDataListener myfdl = new FlightDataSource.FlightDataListener() {
		@Override
		public void onFlightDataChanged(FlightDataSource.FlightData fd) {
			// The previous fix state is kept so the direct-to button in MergedDetailFragment
			// changes only when a fix is gained or lost, not on every update.
			boolean hadGPS = hasGPS;
			currentpos = fd;
			// A coordinate of exactly 0.0 in either axis is treated the same as a missing
			// location.
			hasGPS = fd != null && fd.LOC != null && fd.LOC.getLatitude() != 0.0
					&& fd.LOC.getLongitude() != 0.0;
			if (hasGPS) {
				if (!hadGPS && avMap.currentFragment instanceof MergedDetailFragment)
					((MergedDetailFragment) avMap.currentFragment).showDirectTo(true);
				iv.setGPSLocation(fd.LOC.getLatitude(), fd.LOC.getLongitude(), fd.simulated);

				// Courses default to 0 when there is no true course. The magnetic course falls
				// back to the true course when only the true course is present.
				int trueCourse = 0, magCourse = 0;
				if (fd.trueCRS != null) {
					trueCourse = GeoPoint.normalizeDirectionInt(fd.trueCRS.floatValue());
					magCourse = fd.magCRS != null ? GeoPoint.normalizeDirectionInt(fd.magCRS.floatValue()) : trueCourse;
				}
				iv.setCRS(trueCourse, magCourse);
				// m/s to knots, meters to feet
				iv.setSpeed(fd.GS != null ? fd.GS.doubleValue() * 1.94384449244 : 0.0);
				iv.setAltitude(fd.ALT != null ? fd.ALT.doubleValue() * 3.280839895 : 0.0, fd.baroALT);
				iv.setVSI(fd.VSI != null ? fd.VSI.doubleValue() * 3.280839895 : 0.0);
				iv.setROT(fd.ROT != null ? fd.ROT.doubleValue() : 0.0);
				// Missing heading is passed as -1, which setSensors later uses to hide the compass
				// panel.
				iv.setCompassHeading(fd.HDG != null ? GeoPoint.normalizeDirectionInt(fd.HDG.floatValue()) : -1);
				// Track points are recorded only while taxiing or airborne. The altitude kept by
				// iv is in feet, so it is multiplied by 0.3048 back to meters.
				if (iv.isTaxiing() || iv.isInTheAir())
					avMap.track.add(System.currentTimeMillis(), fd.LOC.getLatitude(), fd.LOC.getLongitude(),
							0.3048 * iv.getAltitude());
			} else {
				// Without a fix, position, course and speed are zeroed so the display shows no
				// aircraft motion.
				iv.setGPSLocation(0.0, 0.0);
				iv.setCRS(0, 0);
				iv.setSpeed(0.0);
				if (hadGPS && avMap.currentFragment instanceof MergedDetailFragment)
					((MergedDetailFragment) avMap.currentFragment).showDirectTo(false);
			}
			// Both branches end with a flight plan redraw and a map redraw so ETEs and the
			// aircraft symbol follow the new state.
			avMap.fp.asyncDrawPlan(true);
			iv.redrawNowAsync();
		}

		@Override
		public void onFlightDataUnavailable() {
			// Loss of data follows the same path as a null update, clearing the fix and hiding
			// direct-to.
			onFlightDataChanged(null);
		}

		@Override
		public void onFlightDataAvailable() {}
	};

	/**
	 * Snapshots map, flight plan, subscription, history and weather settings on a background
	 * thread. Nothing is saved before iv exists, because most values are read from it. Any
	 * exception is swallowed before apply() runs, so a failure writes none of the values.
	 */
	public void savePrefs() {
		if (iv == null)
			return;

		BaseActivity.backgroundTaskImmediate(new Thread("Save Preferences Thread") {
			public void run() {
				try {
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(avMap).edit();

					ed.putFloat("scalef", (float) iv.getScale());
					ed.putString("fltplan", avMap.fp.toString());
					ed.putInt("fltplan_timemode", avMap.fp.timeMode);
					ed.putInt("fltplan_planningspeed", avMap.fp.planningSpeed);
					ed.putInt("fltplan_planningaltfl", avMap.fp.planningAltFL);
					ed.putFloat("barosetting", BaroAltimeter.getAltimeter());
					ed.putBoolean("compassrotationvector", Compass.useRotationVector);
					ed.putBoolean("show_magnetic_rose", iv.getShowMagneticRose());
					ed.putBoolean("hsi", iv.getHSI());
					ed.putBoolean("show_tfrs", iv.getShowTfrs());
					ed.putBoolean("show_sfra", iv.getShowSfra());
					ed.putBoolean("show_obstacles", iv.getShowObstacles());
					ed.putBoolean("show_xrxt", iv.getShowXRXTraffic());
					ed.putBoolean("show_adsbt", iv.getShowADSBTraffic());
					ed.putInt("adsbt_details_mask", iv.getADSBTrafficDetailsMask());
					ed.putBoolean("show_track", iv.getShowTrack());
					ed.putString("fuel_type", iv.getFuelType());
					ed.putString("ring_type", iv.getRingType());

					ed.putString("subscriptiontype", avMap.subscription.getType());
					ed.putString("subscriptionexpiration", avMap.subscription.getExpireString());
					ed.putString("subscriptionplatform", avMap.subscription.getPlatform());
					ed.putBoolean("subscriptiongeo", avMap.subscription.isGeo());
					ed.putString("subscriptionurl", avMap.subscription.getUrl());

					ed.putString("platehistory", avMap.history.getPlates());

					ed.putBoolean("devoptions_prerelease", avMap.prereleaseAccess);
					ed.putBoolean("devoptions_altmetars", avMap.alternateBulkMetarsTest);

					// weather-related
					weather.savePrefs(ed);

					// The map center is saved only while a chart is loaded. Otherwise the previous
					// latitude and longitude stay in place for the next loadPrefs.
					if (iv.getCurrentMap() != null) {
						BaseGeoPoint ll = iv.getCenterLocation();
						ed.putFloat("latitude", (float) ll.lat);
						ed.putFloat("longitude", (float) ll.lon);
					}

					ed.apply();
				} catch (Exception e) {
					// ignore
				}
			}
		});
	}

	/**
	 * Listeners are removed before the final save so no flight data or network callback reaches a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
		NetworkState.unregisterOnNetworkStatusChanged(ncl);
		savePrefs();
	}

	@Override
	public void onPause() {
		super.onPause();
		savePrefs();
	}

	/**
	 * Device availability may have changed while the fragment was paused, so the weather source is
	 * picked again.
	 */
	@Override 
	public void onResume() {
		super.onResume();
		autoSelectWeather();
	}

	private void animate(int vis, int tabID) {
		animate(vis, tabID, null);
	}
	/**
	 * Slides a tab container horizontally by its own width. Showing starts one width to the right
	 * and moves to 0; hiding moves from 0 to one width. The container is made visible before a
	 * show, but for a hide it stays visible until the end action runs.
	 */
	private void animate(int vis, int tabID, final AnimationEndAction aea) {
		Animation anim;
		
		View tab = rootView.findViewById(tabID);
		View tabcontainer = tab.findViewById(R.id.tab_container);
		// A tab without a container is left untouched.
		if (tabcontainer == null || tab == null)
			return;
		
		if (vis == View.VISIBLE) {
			tabcontainer.setVisibility(vis);
			anim = new TranslateAnimation(
					tabcontainer.getWidth(), 0,
					0, 0);
		} else {
			anim = new TranslateAnimation(
					0, tabcontainer.getWidth(),
					0, 0);
		}
		anim.setDuration(200);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.reset();

		// At the end of the 200 ms slide, AnimationEnder hands the container to aea. With no aea,
		// nothing more happens.
		anim.setAnimationListener(new AnimationEnder(tabcontainer, aea));
		tab.clearAnimation();
		tab.setAnimation(anim);

		tabcontainer.invalidate();
	}

	public boolean tabViewHide(final int tabID) {
		return tabViewHide(tabID, null);
	}
	/**
	 * Returns true only when the tab was open and a close animation started. Any lookup failure is
	 * swallowed and reported as false. The default end action hides the container, except for the
	 * flight plan tab while a FlightPlanFragment is current.
	 */
	public boolean tabViewHide(final int tabID, AnimationEndAction aea) {
		boolean hadbeenvisible = false;
		try {
			View tab = rootView.findViewById(tabID);
			View tabcontainer = tab.findViewById(R.id.tab_container);
			if (tabcontainer.getVisibility() == View.VISIBLE) {
				avMap.hideSoftKeyboard();
				if (aea == null)
					aea = new AnimationEndAction() {
						@Override
						void Action(View holder) {
							if (holder != null
									&& (tabID != R.id.tab_flightplan
											|| avMap.currentFragment == null
											|| !(avMap.currentFragment instanceof FlightPlanFragment)))
								holder.setVisibility(View.GONE);
						}
					};

				// Drops the touch-consuming listener that tabViewShow installed, so touches pass
				// through again once the panel is closing.
				tabcontainer.setOnTouchListener(null);
				animate(View.GONE, tabID, aea);
				
				ImageView show_hide = (ImageView) tab
						.findViewById(R.id.tab_showhide);
				show_hide.setActivated(false);
				hadbeenvisible = true;
			}
		} catch (Exception e) {
		}
		return hadbeenvisible;
	}

	public boolean tabViewShow(int tabID) {
		return tabViewShow(tabID, null);
	}
	/**
	 * Returns true only when the tab was closed and now starts sliding in. bringToFront keeps an
	 * opening tab above the other two.
	 */
	public boolean tabViewShow(int tabID, AnimationEndAction aea) {
		boolean showed = false;
		try {
			View tab = rootView.findViewById(tabID);
			View tabcontainer = tab.findViewById(R.id.tab_container);
			if (tabcontainer.getVisibility() != View.VISIBLE) {
				tab.bringToFront();

				tabcontainer.setOnTouchListener(new View.OnTouchListener() {
					/**
					 * Kill stray drags.
					 */
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true; // Don't care, just consume it all
					}
				});

				ImageView show_hide = (ImageView) tab
						.findViewById(R.id.tab_showhide);
				show_hide.setActivated(true);
				animate(View.VISIBLE, tabID, aea);
				showed = true;
			}
		} catch (Exception e) {
		}
		return showed;
	}

	public void tabViewHideAll() {
		tabViewHide(R.id.tab_flightplan);
		tabViewHide(R.id.tab_layers);
		tabViewHide(R.id.tab_sensors);
	}

	/**
	 * A tap on an open tab just closes it. A tap on a closed tab closes every tab, prepares its
	 * content (summary flight plan, fresh sensor widgets or layer list), then slides it in. For
	 * example, tapping layers while the flight plan is open closes the flight plan and opens
	 * layers.
	 */
	private void tabViewToggle(int tabID) {
		if (!tabViewHide(tabID)) {
			tabViewHideAll();
			if (tabID == R.id.tab_flightplan) {
				avMap.hideFullFlightPlan();
				avMap.fp.setViewSummary();
				avMap.fp.closeOpenInserter();
			} else if (tabID == R.id.tab_sensors) {
				setSensors(rootView);
			} else if (tabID == R.id.tab_layers) {
				iv.toggleLayers(true);
			}
			tabViewShow(tabID);
		}
	}

	public void postRedraw() {
		if (iv != null)
			iv.viewportChanged(true);
	}
	
	public void centerOnAirport(String airport, boolean selectInfo) {
		centerOnAirport(airport, selectInfo, null);
	}
	/**
	 * Null or empty identifiers are ignored. Following is switched off before the fix is selected
	 * so the map stays on the selected airport.
	 */
	public void centerOnAirport(String airport, boolean selectInfo, Integer fpInsertIndex) {
		if (airport == null || airport.length() <= 0)
			return;
		ImageViewer i = (ImageViewer) rootView.findViewById(R.id.mapview);
		i.setFollow(false);
		i.selectFix(airport, true, fpInsertIndex, selectInfo);
	}

	public void highlightRunway(ImageViewer.Runway rw) {
		iv.setRunwayHighlight(rw);
	}
	
	/**
	 * Reads the airport identifier extra. A missing key gives null, which centerOnAirport ignores.
	 */
	private void handleBundle(Bundle b) {
		if (b != null) {
			String airport = b.getString("com.eldatia.value.airport");
			centerOnAirport(airport, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		setupActionBar();
	}
	
	/**
	 * Passes the planned route, speed, altitude and ETE to ScratchPadActivity. currentTab picks
	 * its opening tab: -1 from the drawer, 4 from the brief/file menu item.
	 */
	private void setupExtras(Intent i, int currentTab) {
		i.putExtra("departure", avMap.fp.getPlannedDeparture());
		i.putExtra("arrival", avMap.fp.getPlannedArrival());
		i.putExtra("route", avMap.fp.getPlannedRoute());
		i.putExtra("plan_full", avMap.fp.toString());
		i.putExtra("plan_tas", avMap.fp.getTAS(true));
		i.putExtra("plan_alt", avMap.fp.getALT());
		i.putExtra("plan_ete", avMap.fp.getETE());
		i.putExtra("currenttab", currentTab);
		i.putExtra("nightmode", BaseActivity.nightMode);
	}

	private void setupActionBar() {
		ActionBar ab = avMap.getActionBar();

		setupNavDrawer();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		displayChartTitle();
	}

	/**
	 * Invalidates the options menu only when the flag actually changes, so continuous slide
	 * callbacks do not rebuild it each frame.
	 */
	private void drawerShowMenu(boolean show) {
		if (avMap.drawerShowMenu != show) {
			avMap.drawerShowMenu = show;
			avMap.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Builds the drawer toggle and the drawer item listeners. iv must already be set, because the
	 * edge threshold is scaled through iv.S.
	 */
	private void setupNavDrawer() {
		avMap.drawerLayout = (EldaTiaDrawerLayout) rootView;
		avMap.drawerToggle = new ActionBarDrawerToggle(avMap,
				avMap.drawerLayout, R.drawable.ic_drawer,
				R.string.orange, // "open drawer" description for accessibility
				R.string.green // "close drawer" description for accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				drawerShowMenu(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerShowMenu(false);
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// While sliding, the map menu stays shown until the drawer is 30% open.
				drawerShowMenu(slideOffset < 0.30f);
			}
		};

		avMap.drawerLayout.setDrawerListener(avMap.drawerToggle);

		avMap.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		avMap.drawerLayout.setEdgeThreshold(iv.S(30.0));
		
		avMap.drawerLeftView = avMap.drawerLayout.findViewById(R.id.left_drawer);
		
		// Each chart entry's tag holds its index into avMap.charts, set by
		// drawerItemSetChartIndex. An entry without a tag yields -1, the list lookup throws, and
		// the click only closes the drawer. A successful pick stores the chart type under
		// "maptype" for setDefaultMapType.
		final int[] ids = { R.id.nav_sectional, R.id.nav_terminal,
				R.id.nav_heli, R.id.nav_loalt, R.id.nav_hialt };
		for (int id : ids)
			rootView.findViewById(id).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
					try {
						iv.setMaps(avMap.charts.get(drawerItemGetChartIndex(v)));
						PreferenceManager.getDefaultSharedPreferences(avMap)
						.edit().putString("maptype", iv.getCurrentMap().type).apply();
					} catch (Exception e) {
					}
				}
			});
		rootView.findViewById(R.id.nav_flightpad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				openScratchPad(-1);
			}
		});
		rootView.findViewById(R.id.nav_weightbalance).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				avMap.showWeightAndBalance();
			}
		});
		rootView.findViewById(R.id.nav_quickweather).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				avMap.showQuickWeather();
			}
		});
		rootView.findViewById(R.id.nav_pfd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				avMap.showPFD();
			}
		});

		rootView.findViewById(R.id.nav_history_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				avMap.confirmClearHistory();
			}
		});

		// The history list reads avMap.history directly, and a click shows the plate at that
		// position.
		avMap.navHistoryView = (ListView) rootView.findViewById(R.id.nav_history_list);
		avMap.navHistoryAdapter = new HistoryAdapter(avMap, R.layout.navdrawer_list_item, avMap.history);
		avMap.navHistoryView.setAdapter(avMap.navHistoryAdapter);
		avMap.navHistoryView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				avMap.drawerLayout.closeDrawer(avMap.drawerLeftView);
				avMap.history.get(position).plate.show(avMap);
			}
		});

		avMap.adjustHistoryViewHeight();
	}
	
	/**
	 * The scratch pad's result returns through onActivityResult with request code 0.
	 */
	private void openScratchPad(int tabNumber) {
		Intent i = new Intent(avMap, ScratchPadActivity.class);
		setupExtras(i, tabNumber);
		startActivityForResult(i, 0);
	}
	
	/**
	 * The action bar title becomes the current chart's name, or null before any chart is loaded.
	 */
	public void displayChartTitle() {
		ActionBar ab = avMap.getActionBar();
		Map m = iv.getCurrentMap();
		ab.setTitle(m == null ? null : m.name);
	}
	
	/**
	 * Stores the chart index in the drawer item's tag and hides the item's parent row when the
	 * index is negative.
	 */
	public void drawerItemSetChartIndex(int view_id, int idx) {
		View v = rootView.findViewById(view_id);
		v.setTag(idx);
		viewShow((View) v.getParent(), idx >= 0);
	}
	
	public int drawerItemGetChartIndex(int view_id) {
		return drawerItemGetChartIndex(rootView.findViewById(view_id));
	}
	
	/**
	 * Returns -1 when the view has no tag or the tag is not an integer.
	 */
	public int drawerItemGetChartIndex(View v) {
		int tag = -1;
		try {
			tag = Integer.parseInt(v.getTag().toString());
		} catch (Exception e) {}
		return tag;
	}
	
	public void viewShow(int view_id, boolean show) {
		viewShow(rootView.findViewById(view_id), show);
	}
	
	/**
	 * The visibility change is queued through post() rather than applied at once, so background
	 * code such as UpdateChartsFinished can call it.
	 */
	public void viewShow(final View v, final boolean show) {
		post(new Runnable(){
			@Override
			public void run() {
				v.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.v("EldaTia", "Low Memory -- trying to reduce");
		if (iv != null)
			iv.reduceMemory();
	}
	
	/**
	 * Field initializers such as lazyScreenUpdater have already run, so the sources below receive
	 * a non-null redraw callback. The array order fixes the priority used by autoSelectWeather:
	 * internet fallback first, then five Wi-Fi devices keyed by their SSID preference, then
	 * Bluetooth.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		avMap = (EldaTiaActivity) baseActivity;

		setHasOptionsMenu(true);
		
		chartChecker = new ChartChecker(baseActivity);
		weatherSources = new WeatherSource[] {
				new WeatherSource(new InternetWeather(avMap, lazyScreenUpdater, avMap.db)),
				new WifiWeatherSource("skyradar_ssid", "skyradar-XX", new UDPGDL90Weather(avMap, lazyScreenUpdater, avMap.db, "SkyRadar")),
				new WifiWeatherSource("pathfinder_ssid", "pathfinderXXX", new UDPGDL90Weather(avMap, lazyScreenUpdater, avMap.db, "Pathfinder")),
				new WifiWeatherSource("ilevil_ssid", "iLevil-Android1", new UDPGDL90Weather(avMap, lazyScreenUpdater, avMap.db, "iLevil")),
				new WifiWeatherSource("stratux_ssid", "stratux", new UDPGDL90Weather(avMap, lazyScreenUpdater, avMap.db, "Stratux", 4000, 5000)),
				new WifiWeatherSource("mobilelink_ssid", "MobileLink", new BaronWeather(avMap, "10.1.11.1", lazyScreenUpdater, avMap.db)),
				new BluetoothWeatherSource(new BluetoothADSBWeather(avMap, lazyScreenUpdater, avMap.db))
		};
		// When the phone is joined to a device SSID that also has internet, that device can never
		// win, so its SSID preference is reset to the default. The toast names the device from the
		// key prefix, for example "abc_ssid" gives "ABC".
		deviceSSIDChecker = new Runnable() {
			@Override
			public void run() {
				String currentssid = NetworkState.ssid();
				if (weatherSources == null || currentssid == null)
					return;
				for (WeatherSource weatherSource : weatherSources)
					if (weatherSource instanceof WifiWeatherSource) {
						WifiWeatherSource ws = (WifiWeatherSource) weatherSource;
						if (currentssid.equals(ws.ssid) && NetworkState.internet()) {
							BaseActivity.toast(avMap, String.format("Resetting SSID for device %s", ws.prefKey.split("_")[0].toUpperCase()));
							ws.update(PreferenceManager.getDefaultSharedPreferences(avMap), true);
						}
					}
			}
		};
	}

	/**
	 * The inflated root is the drawer layout; setupNavDrawer casts it to EldaTiaDrawerLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.main, container, false);
		return rootView;
	}

	/**
	 * Flight plan menu (show it).
	 */
	private final View.OnCreateContextMenuListener fpmenumaker = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Item ids 1001 to 1008 are handled in onContextItemSelected. Every item that acts on
			// the current plan is disabled when the plan has no non-label entries, while load and
			// delete stay enabled.
			boolean hasplan = avMap.fp.getNonLabelCount() > 0;

			MenuItem mi;
			mi = menu.add(0, 1002, 1, "Clear Flight Plan");
			mi.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			mi.setEnabled(hasplan);

			mi = menu.add(0, 1001, 1, "Invert Flight Plan");
			mi.setIcon(android.R.drawable.ic_menu_rotate);
			mi.setEnabled(hasplan);

			mi = menu.add(0, 1003, 1, "Save Flight Plan ...");
			mi.setIcon(android.R.drawable.ic_menu_add);
			mi.setEnabled(hasplan);

			mi = menu.add(0, 1004, 1, "Load Flight Plan ...");
			mi.setIcon(android.R.drawable.ic_menu_upload);

			mi = menu.add(0, 1005, 1, "Delete Stored Plan ...");
			mi.setIcon(android.R.drawable.ic_menu_delete);

			mi = menu.add(0, 1006, 1, "Add To QuickWeather ...");
			mi.setIcon(android.R.drawable.ic_menu_myplaces);
			mi.setEnabled(hasplan);

			mi = menu.add(0, 1007, 1, "Share Flight Plan ...");
			mi.setIcon(android.R.drawable.ic_menu_share);
			mi.setEnabled(hasplan);

			mi = menu.add(0, 1008, 1, "Brief/File Flight Plan ...");
			mi.setIcon(android.R.drawable.ic_menu_agenda);
			mi.setEnabled(hasplan);
		}
	};
	/**
	 * The listener is attached just before showContextMenu so the menu is built from fpmenumaker
	 * alone.
	 */
	private void showFPMenu(View v){
		v.setOnCreateContextMenuListener(fpmenumaker);
		v.showContextMenu();
		// prevent additional context menu contributions to flight plan menu
		v.setOnCreateContextMenuListener(null);
		avMap.unregisterForContextMenu(v);
	}
	
	/**
	 * The three indicators in use. They are picked from dataIndicators in setDataIndicators() and
	 * stay null until then, so the indicate* methods do nothing before setup.
	 */
	private DataIndicator dataWeather = null, dataGPS = null, dataADSB = null;
	/**
	 * Toggled by the "*messagestats*" developer code. It shows or hides the raw statistics section
	 * of the details panels.
	 */
	public boolean showMessageStats = false;

	/**
	 * Three indicators per tab, keyed by the tab's view id.
	 */
	private final SparseArray<DataIndicator[]> dataIndicators = new SparseArray<DataIndicator[]>();
	
	public void indicateWXreceiving(boolean state) {
		setIndicatorReceiving( dataWeather, state, null, 0xFFFFEA00 );
	}

	public void indicateGPSreceiving(DataStats ds) {
		setIndicatorReceiving( dataGPS, ds != null, ds, Color.GREEN );
	}

	public void indicateADSBreceiving(DataStats ds) {
		setIndicatorReceiving( dataADSB, ds != null, ds, Color.GREEN );
	}

	/**
	 * Returns false while the ADS-B indicator does not exist yet. Showing paints green and arms a
	 * 4000 ms timeout that turns it red unless new data arrives.
	 */
	public boolean indicatorADSBactive(boolean show) {
		boolean visible = dataADSB != null;
		if (visible) {
			if (show) {
				dataADSB.setDataReceived( Color.GREEN );
				dataADSB.setActive(4000, Color.RED);
			} else
				dataADSB.setInactive();
		}
		return visible;
	}

	/**
	 * A null indicator is ignored, and a false state paints the expired colour through
	 * setDataUnavailable.
	 */
	private void setIndicatorReceiving(DataIndicator di, boolean state, DataStats ds, int color) {
		if (di != null) {
			if (state) {
				di.setDataReceived( color, ds );
			} else {
				di.setDataUnavailable();
			}
		}
	}
	
    private void setDataIndicators(int tabID, View tab) {
    	final DataIndicator[] di = new DataIndicator[] {
			new DataIndicator( (ImageView) tab.findViewById(R.id.data_indicator_1) ),
			new DataIndicator( (ImageView) tab.findViewById(R.id.data_indicator_2) ),
			new DataIndicator( (ImageView) tab.findViewById(R.id.data_indicator_3) )
		};
    	dataIndicators.put(tabID, di);
    }

    /**
     * All nine indicators start hidden. Then only three are used: slot 0 of the flight plan tab
     * for weather, and slots 0 and 1 of the sensors tab for GPS and ADS-B, whose details go into
     * the sensors tab container.
     */
    public void setDataIndicators() {
    	// add as needed here when a new Fragment with the tabview widget gets added
    	setDataIndicators(R.id.tab_flightplan, rootView.findViewById(R.id.tab_flightplan));
    	setDataIndicators(R.id.tab_layers, rootView.findViewById(R.id.tab_layers));
    	setDataIndicators(R.id.tab_sensors, rootView.findViewById(R.id.tab_sensors));

    	// now set the initial display states
		for (int i=0; i < dataIndicators.size(); i++)
			for (DataIndicator ds : dataIndicators.valueAt(i))
				ds.setVisible(false);

		View gpsSection = rootView.findViewById(R.id.tab_sensors).findViewById(R.id.tab_container);

		dataWeather = dataIndicators.get(R.id.tab_flightplan)[0];
		dataWeather.setName("weather");
		dataWeather.setVisible(true);

		dataGPS = dataIndicators.get(R.id.tab_sensors)[0];
		dataGPS.setName("GPS");
		dataGPS.setVisible(true);
		dataGPS.setDetailViews( gpsSection, (LinearLayout) gpsSection.findViewById(R.id.gpsContainer) );
		// GPS starts red and expires to red after 4000 ms, so it stays red until a green report
		// arrives. ADS-B has no timeout until indicatorADSBactive(true).
		dataGPS.setDataReceived( Color.RED );
		dataGPS.setActive( 4000, Color.RED );

		dataADSB = dataIndicators.get(R.id.tab_sensors)[1];
		dataADSB.setName("ADS-B");
		dataADSB.setVisible(true);
		dataADSB.setDetailViews( gpsSection, (LinearLayout) gpsSection.findViewById(R.id.adsbContainer) );
    }

	/**
	 * Order matters. autoSelectWeather runs first because LayersTab and recheckPrefs (through
	 * loadPrefs) use weather. loadPrefs runs before iv exists, so recheckPrefs skips its map parts
	 * and the plane icon, pattern and text settings are applied again further down. The network
	 * listener is registered before the current status is requested.
	 */
	public void setup() {
		DisplayMetrics metrics = new DisplayMetrics();
		avMap.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(avMap);

		autoSelectWeather();

		layers = new LayersTab(avMap, rootView, weather);

		double scale = loadPrefs();

		tpps = new TerminalProcedures(avMap);
		afd = new AFD(avMap);

		NetworkState.registerOnNetworkStatusChanged(ncl);
		NetworkState.updateStatus(ncl);

		// Long press is disabled so the handles' own long-click listeners handle long presses.
		gd_flightplan = new GestureDetector(avMap, flightPlanFlinger);
		gd_flightplan.setIsLongpressEnabled(false);
		gd_layers = new GestureDetector(avMap, layersFlinger);
		gd_layers.setIsLongpressEnabled(false);
		gd_sensors = new GestureDetector(avMap, sensorsFlinger);
		gd_sensors.setIsLongpressEnabled(false);

		ImageButton fp_ops = (ImageButton) rootView.findViewById(R.id.fp_ops);

		fp_ops.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFPMenu(v);
			}
		});

		View tab;
		ImageView show_hide;

		tab = rootView.findViewById(R.id.tab_flightplan);
		show_hide = (ImageView) tab.findViewById(R.id.tab_showhide);
		show_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabViewToggle(R.id.tab_flightplan);
			}
		});
		show_hide.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return avMap.fp.zoomFlightPlan();
			}
		});
		// onDown returns false, so a plain tap still reaches the handle's click and long-click
		// handling. Only a fling or scroll that toggles the tab is consumed.
		show_hide.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd_flightplan.onTouchEvent(event);
			}			
		});

		tab = rootView.findViewById(R.id.tab_layers);
		show_hide = (ImageView) tab.findViewById(R.id.tab_showhide);
		show_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabViewToggle(R.id.tab_layers);
			}
		});
		show_hide.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				iv.toggleLayers();
				return true;
			}
		});
		show_hide.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd_layers.onTouchEvent(event);
			}			
		});

		tab = rootView.findViewById(R.id.tab_sensors);
		show_hide = (ImageView) tab.findViewById(R.id.tab_showhide);
		show_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabViewToggle(R.id.tab_sensors);
			}
		});
		show_hide.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gd_sensors.onTouchEvent(event);
			}			
		});

		// The indicators exist before iv is set, so flight data arriving early already has
		// somewhere to report.
		setDataIndicators();

		// Initialize map
		iv = (ImageViewer) rootView.findViewById(R.id.mapview);
		// iv is assigned only on the line above; from here on the map-dependent calls can run.
		iv.setApp(avMap, this, metrics.density);

		// Runs after iv and loadPrefs, because its UI-thread completion calls iv.setMaps and
		// iv.setMapPosition with the start position read by loadPrefs.
		loadMapData();
		iv.setInfoBoxView(rootView.findViewById(R.id.info_box));
		iv.setMessageBoxView(rootView.findViewById(R.id.message_box));
		iv.setPirepBoxView(rootView.findViewById(R.id.pirep_box));
		iv.setPlaneTextSize(fontSize);
		iv.setScale(scale);
		iv.setWeather(weather);
		iv.setTrackUp(trackUp);
		iv.setDrawTools((LinearLayout) rootView.findViewById(R.id.drawmodetools));
		
		// The same keys savePrefs writes, with defaults 0, 120 and 80 for a first run.
		avMap.fp.timeMode = prefs.getInt("fltplan_timemode", 0);
		avMap.fp.planningSpeed = prefs.getInt("fltplan_planningspeed", 120);
		avMap.fp.planningAltFL = prefs.getInt("fltplan_planningaltfl", 80);
		avMap.fp.setImageViewer(iv);
		avMap.fp.setLayout(
				avMap, avMap, 
				(LinearLayout) rootView
				.findViewById(R.id.tab_flightplan)
				.findViewById(R.id.tab_container));

		avMap.fp.setStatusWidgets(
				rootView.findViewById(R.id.statusline));

		avMap.flightTimer = new FlightTimer(
				baseActivity, 
				(TextView) rootView.findViewById(R.id.flighttimer), 
				"flight",
				avMap.fp,
				iv);
		avMap.flightTimer.setDisplayMode(avMap.fp.timeMode);
		// The timer starts disabled, and its label is refreshed from the flight plan right after.
		avMap.flightTimer.setEnabled(false);
		avMap.fp.updateFlighTimerLabel();
		iv.setOrientationView(rootView.findViewById(R.id.north_pointer));

		iv.setShowMagneticRose(prefs.getBoolean("show_magnetic_rose", false));
		iv.setHSI(prefs.getBoolean("hsi", false));
		iv.setShowTfrs(prefs.getBoolean("show_tfrs", true));
		iv.setShowSfra(prefs.getBoolean("show_sfra", true));
		iv.setShowObstacles(prefs.getBoolean("show_obstacles", true));
		iv.setShowADSBTraffic(prefs.getBoolean("show_adsbt", false));
		iv.setADSBTrafficDetailsMask(prefs.getInt("adsbt_details_mask", 67));
		iv.setShowTrack(prefs.getBoolean("show_track", true));
		iv.setFuelType(prefs.getString("fuel_type", null));
		iv.setRingType(prefs.getString("ring_type", null));
		iv.setAltFlightPath(prefs.getBoolean("altFlightPath", false));
		
		// Called after the iv settings above so the layer tab controls match the restored state.
		layers.updateShowMagneticRoseAndHSI();
		layers.updateShowTfrs();
		layers.updateShowObstacles();
		layers.updateShowXRXTraffic();
		layers.updateShowADSBTraffic();
		layers.updateFuel();
		layers.updateRings();
		layers.updateShowTrack();
		
		iv.setFlightPlan(avMap.fp);
		iv.setTrack(avMap.track);
		iv.setPlaneIconParams(planeshape, planesize, planetrans);
		iv.setPatternSpacing(patternspacing);
		UserWayPoints.setImageViewer(iv);

		ImageButton b;
		b = (ImageButton) rootView.findViewById(R.id.zoomin);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.zoomIn();
			}
		});

		b = (ImageButton) rootView.findViewById(R.id.zoomout);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.zoomOut();
			}
		});

		b = (ImageButton) rootView.findViewById(R.id.scribblemode);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv.scribble();
			}
		});

		// Runs last; loadDocHistory needs tpps and afd, which were created earlier in setup.
		loadDocHistory( prefs.getString("platehistory", "") );
	}

    /**
     * A registration failure becomes a toast instead of an exception. On success the map follows
     * the aircraft.
     */
    public void registerGPSListener() {
		try {
			FlightDataManager.registerDataListener(baseActivity, myfdl);
			ImageViewer i = (ImageViewer) rootView.findViewById(R.id.mapview);
			i.setFollow(true);
		} catch (Exception e) {
			baseActivity.toast("Location Service (GPS) Not Available");
		}
    }

	/**
	 * Not thread safe.  Sets whether buttons for map zoom are visible or not.
	 */
	public void updateZoomControls() {
		ImageButton b;
		// Zoom in disappears at scale 0.25 or below and zoom out at 16 or above. At scale 16 only
		// zoom in shows. INVISIBLE keeps the buttons' layout space.
		double scale = iv.getScale();
		b = (ImageButton) rootView.findViewById(R.id.zoomin);
		b.setVisibility(scale > 0.25 ? ImageButton.VISIBLE : ImageButton.INVISIBLE);

		b = (ImageButton) rootView.findViewById(R.id.zoomout);
		b.setVisibility(iv.getScale() < 16.0 ? ImageButton.VISIBLE : ImageButton.INVISIBLE);
	}
	
	/**
	 * One listener per tab, each bound to its tab id for handleGesture.
	 */
	final private GestureDetector.OnGestureListener layersFlinger = new OpenCloseListener(R.id.tab_layers);
	final private GestureDetector.OnGestureListener flightPlanFlinger = new OpenCloseListener(R.id.tab_flightplan);
	final private GestureDetector.OnGestureListener sensorsFlinger = new OpenCloseListener(R.id.tab_sensors);
	private GestureDetector gd_flightplan, gd_layers, gd_sensors;

	private class OpenCloseListener implements GestureDetector.OnGestureListener {
		int tabID;
		public OpenCloseListener(int tabID) {
			this.tabID = tabID;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return handleGesture(velocityX);
		}
		@Override
		public void onLongPress(MotionEvent e) {
			Log.v("Long press", "Long press!");
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return handleGesture(distanceX);
		}
		@Override
		public void onShowPress(MotionEvent e) {}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		/**
		 * An open tab toggles on a positive vector and a closed tab on a negative one; any other
		 * combination is not consumed. Fling passes velocityX and scroll passes distanceX, which
		 * carry opposite sign conventions for the same finger direction. A tab in any other
		 * visibility state is ignored.
		 */
		private boolean handleGesture(float moveVector) {
			try {
				View tab = rootView.findViewById(tabID);
				View tabcontainer = tab.findViewById(R.id.tab_container);
				int vis = tabcontainer.getVisibility();
				if ((vis == View.VISIBLE && moveVector > 0) || 
					(vis == View.GONE && moveVector < 0)) {
					tabViewToggle(tabID);
					return true;
				}
			} catch (Exception e) { }
			return false;
		}
	}

	public Weather getWeather() {
		return weather;
	}
	public Location getGPSLocation() {
		return iv.getGPSLocation();
	}
	/**
	 * Compares by identity, so re-selecting the current object returns false with no side effects.
	 * Prefs load on the caller's thread, while deactivation and activation run on a background
	 * thread that reads the weather field at run time. Menu group 7 is shown only for
	 * BaronWeather.
	 */
	private boolean setWeather(Weather weather) {
		final Weather oldWeather = this.weather;
		if (weather == oldWeather)
			return false;
		
		this.weather = weather;
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(avMap);
		this.weather.loadPrefs(prefs);
		BaseActivity.backgroundTaskImmediate(new Thread("Weather Activation Thread") {
			public void run() {
				if (oldWeather != null)
					oldWeather.deactivate();
				MapFragment.this.weather.activate();
				MapFragment.this.baseActivity.runOnUiThread(() -> {
					if (layers != null)
						layers.setWeather(MapFragment.this.weather);
					if (iv != null)
						iv.setWeather(MapFragment.this.weather);
					if (optionsMenu != null)
						optionsMenu.setGroupVisible(7, MapFragment.this.weather instanceof BaronWeather);
				});
			}
		});
		return true;
	}
	
	/**
	 * Group 8 needs a PlateFragment in front, the caller's flag and internet. It is skipped while
	 * the map menu is hidden and optionsMenu is null.
	 */
	public void setPrintVisible(boolean vis) {
		if (optionsMenu != null)
			optionsMenu.setGroupVisible(8,
				avMap.currentFragment instanceof PlateFragment && vis
				&& NetworkState.internet());
	}

	private Menu optionsMenu;

	/**
	 * Returns true when the query matched one of the asterisk-wrapped codes, so handleNewIntent
	 * skips the normal search. Any other text returns false.
	 */
	public boolean developerCode(String query) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(avMap);

		if (query.equals("*baron*"))
			forceBaronWeather();
		else if (query.equals("*ilevil*"))
			forceUDPGDL90Weather();
		else if (query.equals("*iweather*"))
			forceInternetWeather();
		else if (query.equals("*adsbtileage*"))
		{
			if ( weather instanceof ADSBWeather )
				((ADSBWeather) weather).toggleRadarAge();
			else
				avMap.toast("Weather source needs to be a subclass of ADSBWeather.");
		}
		else if (query.equals("*adsbtileidx*"))
		{
			if ( weather instanceof ADSBWeather )
				((ADSBWeather) weather).toggleRadarIndex();
			else
				avMap.toast("Weather source needs to be a subclass of ADSBWeather.");
		}
		else if (query.equals("*devunlock*"))
			avMap.toggleDeveloperUnlock();
		else if (query.equals("*obsalways*")) {
			iv.obstaclesLayer.toggleInAirCheck();
		}
		else if (query.equals("*maptiles*")) {
			iv.mapLayer.toggleShowMapTileInfo();
		}
		else if (query.equals("*adsbrecord*")) {
			if ( weather instanceof GDL90Weather )
				((GDL90Weather) weather).startRecording(avMap.paths.adsbdir);
			else
				avMap.toast("Weather source needs to be a subclass of GDL90Weather.");
		}
		else if (query.equals("*adsbplay*")) {
			// If the current source is not GDL90Weather, it first switches to the playback source.
			// The cast relies on setWeather assigning the field before it returns; activation
			// itself happens later on a background thread.
			if ( !(weather instanceof GDL90Weather) )
				forcePlaybackWeather();
			((GDL90Weather) weather).startPlayback(avMap.paths.adsbdir);
		}
		else if (query.equals("*messagestats*")) {
			showMessageStats = !showMessageStats;
			avMap.toast("Message stats will " + (showMessageStats ? "" : "not ") + "be displayed.");
		}
		else if (query.equals("*cookie*")) {
			if (!AuthFetcher.hasCookie())
				avMap.toast("Login cookie is null");
			else {
				AuthFetcher cookie = new AuthFetcher("", false);
				avMap.contactSupport("AuthCookie", "AuthFetcherCookie=" + cookie.getCookie() + "\n", true);
			}
		}
		else if (query.equals("*prerelease*")) {
			avMap.prereleaseAccess = !avMap.prereleaseAccess;
			avMap.toast("Prerelease database fetching is now " + avMap.prereleaseAccess);
		}
		else if (query.equals("*altmetars*")) {
			avMap.alternateBulkMetarsTest = !avMap.alternateBulkMetarsTest;
			avMap.toast("Alternate bulk metar fetching is now " + avMap.alternateBulkMetarsTest);
		}
		else if (query.equals("*logpurchase*")) {
			avMap.logPurchase = !avMap.logPurchase;
			avMap.toast("In app purchase logging is now " + avMap.logPurchase);
		}
		else if (query.equals("*testpurchase*")) {
			BaseActivity.backgroundTaskImmediate(new Thread("Test Purchase") {
				public void run() {
					WebLogin wl = new WebLogin(avMap);
					if (wl.makePurchaseSync(AuthFetcher.getAuthCookie(), settings.getString("authcookie_email", null), "com.eldatia.weekly.test", true, false)) {
						avMap.logOut();
						wl.run();
					}
				}
			});
		}
		else if (query.equals("*testflight*")) {
			// The logged duration is the larger of the planned time and the track duration,
			// converted from milliseconds to hours. For example, 5,400,000 ms gives 1.5.
			EditFlight.addTestFlight(avMap, avMap.fp.getPlannedDeparture(), avMap.fp.getPlannedArrival(),
					avMap.fp.getPlannedRoute(), Math.max(avMap.fp.getPlannedTime(), (double)avMap.track.getDuration()/(3600.0*1000.0)));
			avMap.toast("Flight " + avMap.fp.getPlannedRoute(true) + " added to logbook.");
		}
		else if (query.equals("*testcoordinates*")) {
			// Round-trips 1000 random points through UTM and its string form. Latitude spans -80
			// to just under 84 and longitude -180 to under 180. A null result or a difference over
			// 0.0001 degrees in either axis counts as an error.
			int errors = 0;
			for(int i = 0; i < 1000; i++) {
				double lat = Math.random() * 164.0 - 80.0;
				double lon = Math.random() * 360.0 - 180.0;
				Coordinates.UTMCoords c = Coordinates.LLtoUTM(lat, lon);
				if (c != null)
					c = Coordinates.parseUTMString(c.toString());
				Coordinates.LLCoords d = Coordinates.UTMtoLL(c, null);
				if (d == null) {
					Log.v("coords_test", "Invalid lat/lon: " + lat + ", " + lon);
					errors++;
				} else if (Math.abs(lat - d.lat) > 0.0001) {
					Log.v("coords_test", "Lat (error): " + lat + ", " + d.lat + " (" + Math.abs(lat - d.lat) + ")");
					errors++;
				} else if (Math.abs(lon - d.lon) > 0.0001) {
					Log.v("coords_test", "Lon (error): " + lon + ", " + d.lon + " (" + Math.abs(lon - d.lon) + ")");
					errors++;
				}
			}
			Log.v("coords_test", "Done: " + 1000 + " iterations, " + errors + " errors.");
			avMap.toast("Done testing.");
		}
		else if (query.equals("*decodingtests*")) {
			avMap.toggleWeatherDecodingTests();
		}
		else if (query.equals("*resetdisclosures*")) {
			Disclosure.reset(avMap, null);
		}
		else if (query.equals("*appcrash*")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(avMap);
			alert.setMessage("Crash the app for testing purposes");
			alert.setTitle("Crash Test Dummy");
			alert.setNegativeButton("Crash", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					throw new RuntimeException("Crash Test Dummy");
				}
			});
			alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog ad = alert.create();
			ad.show();
		}
		else if (query.equals("*dataserver*")) {
			AlertDialog.Builder alert = new AlertDialog.Builder(avMap);
			final View layout = avMap.inflateThemedView(R.layout.dialog_single_edit, true);
			final EditText et = (EditText) layout.findViewById(android.R.id.edit);
			et.setText(BaseActivity.getServerCurrent(avMap));
			alert.setView(layout);
			alert.setTitle("Custom data server name or IP");
			alert.setNegativeButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The entered name or address is trimmed before it is stored.
					avMap.setDataServer(et.getText().toString().trim());
					dialog.dismiss();
				}
			});
			alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog ad = alert.create();
			ad.show();
		}
		else
			return false;
		return true;
	}

	/**
	 * Collapses the search box, then dispatches on the action: notifications, search, flight plan
	 * links, other views as content import, a bare last path segment as an airport, or else the
	 * extras. When click is true, lastPlan is applied afterwards with restore telling setPlan
	 * whether it came from a link.
	 */
	public void handleNewIntent(Intent intent, boolean click) {
		if (searchView != null) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
		}
		boolean restore = false;

		iv.requestFocus();

		// A missing intent or action becomes "" so the contains and equals tests below cannot
		// throw.
		String action = intent != null && intent.getAction() != null ? intent.getAction() : "";

		Uri data = intent != null ? intent.getData() : null;
		String lastPathSegment = data != null && data.getLastPathSegment() != null ? data.getLastPathSegment() : "";
        
		if (action.contains("notification")) {
			handleNotification(intent);
		} else if (action.equals(Intent.ACTION_SEARCH)) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				query = query.trim();
				if (!developerCode(query)) {
					// A missing insert index gives -1, which is passed on as a non-null Integer.
					int insIndex = intent.getIntExtra("plan_insert_index", -1);
					trySearch(query, insIndex);
				}
			}
		} else if (action.equals(Intent.ACTION_VIEW) && lastPathSegment.equals("flightplan")) {
			String route = data.getQueryParameter("route");
			if (route != null) {
				// The route is decoded into lastPlan and applied through the click branch below.
				// The intent's data is cleared so later reads find no flightplan link.
				lastPlan = Uri.decode(route);
				restore = true;
				click = true;
				intent.setData(null);
			}
		} else if (action.equals(Intent.ACTION_VIEW)) {
			importContent(intent);
		} else if (!lastPathSegment.isEmpty())
			centerOnAirport(lastPathSegment, false, intent.getIntExtra("plan_insert_index", -1));
		else if (intent != null)
			handleBundle(intent.getExtras());

		if (click)
			avMap.fp.setPlan(lastPlan, restore, null);
	}

	/**
	 * Only content: URIs are imported. Without a display name nothing happens, and an open failure
	 * is only logged. The opened stream is handed to the confirmation dialog unread.
	 */
	private void importContent(Intent intent) {
		String scheme = intent.getScheme();
		if (scheme != null && scheme.equals("content")) {
			ContentResolver cr = avMap.getContentResolver();
			Uri uri = intent.getData();

			String name = getContentName(cr, uri);
			if (name == null)
				return;

			try {
				InputStream is = cr.openInputStream(uri);
				confirmImportContent(name, is);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Import runs in the background: the file count is trimmed, the stream is copied into the
	 * import directory, waypoints are imported (the checkbox decides whether existing ones are
	 * cleared), the copy is deleted, and the user waypoint preferences open. Cancel does nothing
	 * with the stream.
	 */
	private void confirmImportContent(final String importFilename, final InputStream is) {
		View content = avMap.inflateThemedView(R.layout.import_content, true);
		final CheckBox cb = (CheckBox) content.findViewById(R.id.clear_existing_data);

		TextView tv = (TextView) content.findViewById(R.id.content_label);
		tv.setText(tv.getText().toString() + " from " + importFilename);

		AlertDialog.Builder builder = new AlertDialog.Builder(avMap)
			.setTitle("Import Content")
			.setView(content)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
				}
			})
			.setPositiveButton("Import", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					BaseActivity.backgroundTaskImmediate(new Thread("Content Import Thread") {
						@Override
						public void run() {
							try {
								BaseActivity.verifyDirExists(avMap.paths.importdir);
								BaseActivity.trimFilesByCount(avMap.paths.importdir, ".csv", 20-1);
								File f = new File(avMap.paths.importdir, importFilename);
								String importDirPath = avMap.paths.importdir.getCanonicalPath() + File.separator;
								// Canonical paths are compared so a display name that resolves
								// outside the import directory, for example one containing "../",
								// stops before anything is written.
								if (!f.getCanonicalPath().startsWith(importDirPath))
									return;
								BaseActivity.streamToFile(is, f);
								int count = UserWayPoints.importWaypoints(f, cb.isChecked());
								toast( (count > 0 ? Integer.toString(count) : "No") + " user waypoints imported.");
								f.delete();

								Bundle args = new Bundle();
								args.putString("pref-resource", "userwaypoints");
								
								Intent i = new Intent(avMap, EditPrefs.class);
								i.putExtra(":android:show_fragment", EditPrefs.PrefsFragment.class.getName());
								i.putExtra(":android:show_fragment_args", args);
								i.putExtra(":android:no_headers", true);
								i.putExtra("export_directory", avMap.paths.exportdir.getPath());
								startActivityForResult(i, 0);
							} catch (Exception e) {
								if (EldaTiaActivity.isOutOfSpace(e))
									BaseActivity.handleOutOfSpace(logTag);
								else
									e.printStackTrace();
							}
						}
					});
				}
			});
		AlertDialog ad = builder.create();
		ad.show();
	}
 
	/**
	 * Returns null when the query gives no cursor, no rows or no display-name column. The cursor
	 * is closed in every case where one was returned.
	 */
	private String getContentName(ContentResolver resolver, Uri uri){
		Cursor cursor = resolver.query(uri, null, null, null, null);
		String name = null;
		if (cursor != null){
			if(cursor.moveToFirst()){
		        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		        if(nameIndex >= 0){
		        	name = cursor.getString(nameIndex);
		        }
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * The action string is matched by substrings, so one notification can trigger several
	 * branches. A stored dialog for the id wins over building a new error dialog. Notification
	 * visibility for the id is cleared at the end in every case.
	 */
	private void handleNotification(Intent i) {
		String action = i.getAction();
		String title = i.getStringExtra("notificationTitle");
		String summary = i.getStringExtra("notificationSummary");
		String details = i.getStringExtra("notificationDetails");
		int notificationID = i.getIntExtra("notificationID", -1);
		ErrorDialog ed = BaseActivity.getNotificationDialog(notificationID);
		if (ed == null && action.contains("errordialog") && summary != null)
			ed = new ErrorDialog(avMap, title, summary, details);

		if (ed != null) {
			ed.show();
			BaseActivity.clearNotificationDialog(notificationID);
		}

		if (action.contains("authenticate"))
			avMap.logIn("Notification manual login", true);

		if (action.contains("gdl90")) {
			if (weather instanceof GDL90Weather)
				((GDL90Weather) weather).handleIntent(i);
		}

		// Updates need a login cookie. A "charts" action that also contains "flightplan" first ORs
		// each state's fpRequired flag into its preference; for example, false and required gives
		// true, and no existing selection is cleared.
		if (action.contains("update")) {
			if (!AuthFetcher.hasCookie())
				avMap.toast("You need to be logged in for data updates to work.");
			else if (action.contains("airports"))
				updateAirportsDB(null);
			else if (action.contains("charts")) {
				if (action.contains("flightplan")) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(avMap);
					SharedPreferences.Editor editor = prefs.edit();
					for (StateBoundary sb : StateBoundaries.boundaries) {
						boolean current = prefs.getBoolean(sb.abbrev, false);
						editor.putBoolean(sb.abbrev, current || sb.fpRequired);
					}
					editor.apply();
				}
				updateCharts(null);
			}
		}

		// some messages may only be applicable in certain circumstances

		// no GPS fix while the internal data source is active
		if (action.contains("gpssignal") && iv.getGPSLocation() == null && FlightDataManager.isActiveInternal() ) {
			Intent gpsOptionsIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(gpsOptionsIntent);
		}

		BaseActivity.clearNotificationVisibility(notificationID);
	}

	/**
	 * The force methods replace only the fallback slot, so an available Wi-Fi or Bluetooth device
	 * still takes precedence over the forced source.
	 */
	public void forceBaronWeather() {
		weatherSources[0] = new WeatherSource(new BaronWeather(avMap, "mobiletest.baronservices.com:8080", lazyScreenUpdater, avMap.db));
		autoSelectWeather();
		avMap.toast("Weather forced to Baron test service");
	}

	public void forceUDPGDL90Weather() {
		weatherSources[0] = new WeatherSource(new UDPGDL90Weather(avMap, lazyScreenUpdater, avMap.db, "iLevil"));
		autoSelectWeather();
		avMap.toast("Weather forced to ILevil ADS-B");
	}

	public void forceInternetWeather() {
		weatherSources[0] = new WeatherSource(new InternetWeather(avMap, lazyScreenUpdater, avMap.db));
		autoSelectWeather();
		avMap.toast("Weather forced to internet");
	}

	public void forcePlaybackWeather() {
		weatherSources[0] = new WeatherSource(new PlaybackGDL90Weather(avMap, lazyScreenUpdater, avMap.db));
		autoSelectWeather();
		avMap.toast("Weather forced to playback ADS-B");
	}

	/**
	 * setDetailAvailable
	 *
	 * Whether or not details are available in the airport info box
	 *
	 * Not thread safe, obviously.
	 */
	public void setDetailAvailable(boolean availability, AirportType type) {
		// The weather shortcut appears only for the internet weather source. Runway selection
		// appears only for airports, not heliports.
		iv.infoBox.showDetailsIndicator(availability && type != AirportType.NONE);
		iv.infoBox.showRunwaySel(availability && type == AirportType.AIRPORT);
		iv.infoBox.showWeather(availability && type != AirportType.NONE && weather instanceof InternetWeather);
	}

	/**
	 * showOptionsMenu
	 *
	 * Restore options menu to its standard visible item state
	 *
	 * Not thread safe, obviously.
	 */
	public void showOptionsMenu(Menu menu) {
		// Groups 0 and 1 hold the search item and the update and account items.
		if (menu != null) {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(0, true);
		}
	}

	/**
	 * hideOptionsMenu
	 *
	 * Hide the standard options menu item groups
	 *
	 * Not thread safe, obviously.
	 */
	public void hideOptionsMenu(Menu menu) {
		if (menu != null) {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(0, false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// no map menu while the nav drawer has the menu hidden
		if (!avMap.drawerShowMenu) {
			// Clearing optionsMenu makes setWeather and setPrintVisible skip menu changes while
			// the drawer hides it.
			optionsMenu = null;
			return;
		}

		optionsMenu = menu;
		final int ID_NONE = 0;
		final int SUBSCRIPTION_GROUP = 2;
		final int FOLLOW_GROUP = 3;
		final int INDEPENDENT_ID = 1;

		MenuItem mi;
		// The center and no-follow items sit in groups 2 and 3. updateRelatedMenu is passed both
		// groups with the follow state, which counts as following while iv is null.
		mi = menu.add(SUBSCRIPTION_GROUP, 9, ID_NONE, "Center on airplane");
		mi.setIcon(R.drawable.ic_menu_centeroff);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mi = menu.add(FOLLOW_GROUP, 10, ID_NONE, "Don't move map");
		mi.setIcon(R.drawable.ic_menu_centeron);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mi = menu.add(0, 2, ID_NONE, "Search");
		mi.setIcon(R.drawable.ic_menu_search);
		// The search view is shared from the activity, and focusing it closes any open flight plan
		// inserter.
		searchView = baseActivity.getSearchView();
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					avMap.fp.closeOpenInserter();
				}
			}
		});
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mi.setActionView(searchView);

		updateairports = menu.add(INDEPENDENT_ID, 4, ID_NONE, "Update Airports DB");
		updateairports.setIcon(android.R.drawable.ic_menu_rotate);

		updatecharts = menu.add(INDEPENDENT_ID, 5, ID_NONE, "Update Charts");
		updatecharts.setIcon(android.R.drawable.ic_menu_agenda);

		resetsubscription = menu.add(INDEPENDENT_ID, 3, ID_NONE, "Account Login");
		resetsubscription
				.setIcon(android.R.drawable.ic_menu_share);

		managesubscription = menu.add(INDEPENDENT_ID, 25, ID_NONE, "Subscription");
		managesubscription
				.setIcon(android.R.drawable.ic_menu_share);

		updateMenuState(NetworkState.internet());

		avMap.updateRelatedMenu(
				FOLLOW_GROUP, 
				2, 
				iv == null || iv.getFollow()
				);
		
		onPrepareOptionsMenu(menu);
	}

	/**
	 * updateDialog also serves as the busy flag: both update paths start only while it is null,
	 * and their completion runnables dismiss it and set it back to null.
	 */
	private void genericUpdate(String caption) {
		if (avMap.updateDialog == null) {
			avMap.updateDialog = new SimpleProgressDialog(avMap, caption);
		}
	}

	public void notifyExpiredCharts(boolean expiredGraphicsTiles,
			boolean expiresoon) {
		// Each notice has a fixed id (16, 14, 15), and the same id clears it. 16 is 14's parent and
		// clearing it also clears 14, so it is left alone while 14 stays needed.
		if (expiredGraphicsTiles)
			BaseActivity.showNotification( avMap, 16, "Tap here to select missing charts and download them." );
		else if (!expiresoon)
			BaseActivity.killNotification( avMap, 16 );
		if (expiresoon)
			BaseActivity.showNotification( avMap, 14, "Tap here or select 'Update Charts' to update." );
		else
			BaseActivity.killNotification( avMap, 14 );
	}

	/**
	 * Uses its own notification id, 15, separate from the chart notices.
	 */
	public void notifyExpiredAirports(boolean expiresoon) {
		if (expiresoon)
			BaseActivity.showNotification( avMap, 15, "Tap here or select 'Update Airports DB' to update." );
		else
			BaseActivity.killNotification( avMap, 15 );
	}

	/**
	 * Handed to every weather source, which can ask for a redraw without a reference to the map.
	 */
	final private Runnable lazyScreenUpdater = new Runnable() {
		@Override
		public void run() {
			if (iv != null)
				iv.redrawSoon();
		}
	};

	long lastupdate = 0L;
	/**
	 * The pressure value is unused. It throttles invalidation to once per second; calls at 0, 400
	 * and 1200 ms after the last redraw invalidate only at 1200.
	 */
	public void updateBaro(float f) {
		long now = System.currentTimeMillis();
		long dur = now - lastupdate;
		if (dur > 1000) {
			lastupdate = now;
			rootView.postInvalidate(); // update screen
		}
	}

	/**
	 * Uses a score to decide whether a new altimeter source may replace the current one. A manual
	 * setting (score -1) is kept until it reaches the expired-warning state. The score is reset to
	 * 0, a nearby field elevation on the ground scores 50000, and an accepted METAR scores up to
	 * 100000.
	 */
	public void adjustBaro() {
		Location loc = iv.getGPSLocation();
		if (loc == null)
			return;
		else if (!BaroAltimeter.isExpiredWarning() && BaroAltimeter.getStationScore() < 0)
			// keep a manually entered altimeter setting
			return;

		ArrayList<Integer> sorted = new ArrayList<Integer>();
		Location reference = new Location("aptLoc");
		int curscore = 0, maxscore = 50000;
		Cursor airport = null;

		// Once the setting has reached the expired-error state, the station info reads "UPDATING
		// ..." while new data is looked up.
		boolean beginUpdate = BaroAltimeter.isExpiredError();
		if (beginUpdate)
			BaroAltimeter.setStationInfo("UPDATING ...", null);
		BaroAltimeter.setStationScore(curscore);

		try {
			// Asks for at most 75 airports within 50000 meters. sorted receives cursor positions,
			// which getMetarViaSingle visits in list order.
			airport = iv.closestAirport(loc.getLatitude(), loc.getLongitude(), maxscore, 75 /*MAXIMUM number of airports*/, sorted);
			if (airport != null) {
				reference.setLatitude(airport.getDouble(airport
						.getColumnIndex("lat")));
				reference.setLongitude(airport.getDouble(airport
						.getColumnIndex("lon")));
				if (!iv.isInTheAir()) {
					// On the ground with an expired setting, the nearest airport counts only when
					// the distance in meters times 0.000539956803 is at most 1. Elevation is
					// multiplied by 3.280839895 for display, so a stored 100 shows as "328 ft".
					if (BaroAltimeter.isExpiredWarning() && loc.distanceTo(reference) * 0.000539956803 <= 1) {
						int elevation = airport.getInt(airport
								.getColumnIndex("alt"));
						String icao = airport.getString(airport
								.getColumnIndex("icao"));
						String info = String.format("%s (%d ft)", new Object[] { icao,
								Math.round( (double)elevation * 3.280839895) });
						BaroAltimeter.setAltitude((double) elevation);
						BaroAltimeter.setStationInfo(info);
						BaroAltimeter.setStationScore(curscore = maxscore);
						savePrefs();
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}

		// The per-airport lookup runs only when no bulk METAR qualified. It reads the airports
		// from the cursor, so the cursor is closed after it.
		Metars.Metar m = getMetarViaBulk(loc, maxscore, maxscore+50000);
		if (m != null)
			adjustBaroToMetar(m, maxscore+50000, true);
		else
			getMetarViaSingle(loc, maxscore, maxscore+50000, airport, sorted);
		Database.safeCloseCursor(airport);
	}

	/**
	 * Only a strictly higher score replaces the current station. A missing altimeter group leaves
	 * everything unchanged. Bulk results are labelled "ABCD (30.01)" and single lookups "ABCD
	 * [30.01]".
	 */
	private void adjustBaroToMetar(Metars.Metar metar, int score, boolean addParens) {
		if (metar == null || BaroAltimeter.getStationScore() >= score) {
			if (BaroAltimeter.isExpiredError() && BaroAltimeter.getStationScore() == 0)
				BaroAltimeter.setStationInfo("NO METAR DATA", null);
			return;
		}

		MetarParser parser = metar.getMetarParser();

		Float f = parser.getAltimeter();
		if (f == null)
			return;

		String altstring = String.format(addParens ? "%s (%.02f)" : "%s [%.02f]", metar.airport, f);

		BaroAltimeter.setAltimeter(f);
		BaroAltimeter.setStationInfo(altstring, parser.getIssuance());
		BaroAltimeter.setStationScore(score);

		savePrefs();
		iv.redrawSoon();
	}

	/**
	 * Builds a box by moving the range times √2 to the northwest and southeast, so the box reaches
	 * its corners. Each METAR within range scores maxscore minus its distance, minus maxdistance
	 * when an hour or older. For example, one 10,000 m away and fresh scores 90000, and the same
	 * one old scores 40000. Only a METAR beating the current station score is returned.
	 */
	private Metars.Metar getMetarViaBulk(Location loc, int maxdistance, int maxscore) {
		Metars.Metar localMetar = null;
		if (weather != null) {
			double searchRange = maxdistance * .000539956803;

			Location nw = FlightPlan.sarMove(loc, 0, 315, searchRange * Math.sqrt(2));
			double maxLat = nw.getLatitude(), minLon = nw.getLongitude();
			Location se = FlightPlan.sarMove(loc, 0, 135, searchRange * Math.sqrt(2));
			double minLat = se.getLatitude(), maxLon = se.getLongitude();

			LinkedList<Metars.Metar> metars = weather.getMetars(new Boundary(maxLat, minLat, maxLon, minLon));

			Location reference = new Location("aptLoc");
			int curscore = BaroAltimeter.getStationScore();
			for (int i = 0; i < metars.size(); i++) {
				Metars.Metar m = metars.get(i);
				reference.setLatitude(m.lat);
				reference.setLongitude(m.lon);
				int dist = (int) loc.distanceTo(reference);
				if (dist > maxdistance)
					continue;
				if (m.raw.contains("$"))
					continue; // this means the reported numbers may not be
								// trustworthy.
				int vdist = maxscore - dist;
				MetarParser parser = metars.get(i).getMetarParser();
				if (parser.getAge() >= 60) // an hour or older scores lower
					vdist -= maxdistance;
				if (vdist > curscore) {
					curscore = vdist;
					localMetar = metars.get(i);
				}
			}
		}
		return localMetar;
	}

	/**
	 * Requests METARs airport by airport. It stops at the first airport whose score cannot beat
	 * the current station score. Lookups are asynchronous, so that test sees only results that
	 * have already arrived. Each callback applies the score captured for its own airport.
	 */
	private void getMetarViaSingle(Location loc, final int radius, int maxscore, Cursor closest, ArrayList<Integer> sorted) {
		if (weather == null || closest == null || sorted == null || sorted.size() <= 0)
			return;

		Location reference = new Location("aptLoc");

		for (int i = 0; i < sorted.size(); i++) {
			closest.moveToPosition((int) sorted.get(i));
			final String icao = closest.getString(closest
					.getColumnIndex("icao"));
			double lat = closest.getDouble(closest.getColumnIndex("lat"));
			double lon = closest.getDouble(closest.getColumnIndex("lon"));
			reference.setLatitude(lat);
			reference.setLongitude(lon);

			final int dist = (int) loc.distanceTo(reference);
			final int vdist = (maxscore - dist);

			if (BaroAltimeter.getStationScore() >= vdist)
				break;

			final int bestScore = vdist;
			weather.getMetar(icao, new Weather.MetarComplete() {
				@Override
				public void onMetarComplete(Metars.Metar metar) {
					if (metar != null && metar.raw != null && !metar.raw.equals("") && !metar.raw.contains("$")) {
						MetarParser parser = metar.getMetarParser();

						int score = bestScore + (parser.getAge() >= 60 ? -radius : 0);

						adjustBaroToMetar(metar, score, false);
					}
				}
			});
		}
	}

	/**
	 * A null input resets to 29.92 with score 0, so a METAR may replace it later. Parsed values
	 * must lie within 25 to 35 inclusive; anything else or a parse failure only toasts, and
	 * nothing changes. Values below 28 or above 32 are accepted with a warning. Valid manual
	 * values get score -1, which adjustBaro keeps.
	 */
	public void setBaro(String altimeter_in) {
		float altimeter;
		Calendar cal = null;

		if (altimeter_in == null || altimeter_in == "") {
			altimeter = 29.92f;
		} else {
			try {
				altimeter = Float.parseFloat(altimeter_in);
				if (altimeter < 25.00f || altimeter > 35.00f)
					throw new Exception();
				cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				String complaint = "";
				if (altimeter < 28.00f)
					complaint = "low";
				else if (altimeter > 32.00f)
					complaint = "high";
				if (complaint != "")
					baseActivity.toast("Wow, that sure seems like an unreasonably " + complaint + " pressure, but you're the boss!");
			} catch (Exception e) {
				baseActivity.toast("Not a valid altimeter setting.");
				return;
			}
		}

		String altstring = String.format("MANUAL (%.02f)", altimeter);

		BaroAltimeter.setAltimeter(altimeter);
		BaroAltimeter.setStationInfo(altstring, cal);

		int score = cal != null ? -1 : 0;
		BaroAltimeter.setStationScore(score);

		savePrefs();
	}

	private Spinner gpsSpinner = null;
	private ArrayAdapter<String> gpsAdapter = null;

	/**
	 * Rebuilds the adapter from the current source names. If the active source is not in the list,
	 * getPosition returns -1 and position 0 is selected.
	 */
	public void gpsSourcesChanged() {
		if (gpsSpinner != null && avMap != null) {
			gpsAdapter = new ArrayAdapter<String>(avMap, android.R.layout.simple_spinner_item, FlightDataManager.getDataSourceNames());
			gpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			gpsSpinner.setAdapter(gpsAdapter);
			int pos = Math.max(gpsAdapter.getPosition(FlightDataManager.getActive()), 0);
			gpsSpinner.setSelection(pos);
		}
	}

	/**
	 * Runs each time the sensors tab opens, attaching fresh listeners to the same views. The
	 * compass panel needs the "useCompass" preference and a heading above -1. The altimeter panel
	 * needs "useBaro".
	 */
	private void setSensors(View rootView) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(avMap);

		View compass;
		View altimeter;

		compass = rootView.findViewById(R.id.compassContainer);
		altimeter = rootView.findViewById(R.id.altimeterContainer);

		gpsSpinner = (Spinner) rootView.findViewById(R.id.gpsSource);
		gpsSourcesChanged();
		gpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?>parent, View view, int position, long id) {
				FlightDataManager.activate(gpsAdapter.getItem(position));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		int heading = iv.getCompassHeading(true);

		if (prefs.getBoolean("useCompass", true) && heading > -1) {
			compass.setVisibility(View.VISIBLE);

			final CheckBox useRotationVector = (CheckBox) rootView.findViewById(R.id.compassRotationVector);
			final EditText compassValue = (EditText) rootView.findViewById(R.id.compassValue);
			final ImageButton compassIncrease = (ImageButton) rootView.findViewById(R.id.compassIncrease);
			final ImageButton compassDecrease = (ImageButton) rootView.findViewById(R.id.compassDecrease);
			final Button compassReset = (Button) rootView.findViewById(R.id.compassReset);

			// Handles key-down only. It forwards the key to the view first so the text already
			// holds it, then parses the result. A number that normalizeDirectionInt changes is
			// replaced by its normalized value, zero-padded to three digits. The offset is entered
			// minus measured heading: 090 entered with a compass heading of 80 gives 10.
			compassValue.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() != KeyEvent.ACTION_DOWN)
						return false;
	
					v.onKeyDown(keyCode, event);
	
					String valueString = compassValue.getText().toString().trim();
	
					int newHeading = 0;
					if (!valueString.equals("")) {
						try {
							newHeading = Integer.parseInt(valueString);
						} catch (Exception e) {	/* ignore */ }
						if (newHeading != GeoPoint.normalizeDirectionInt(newHeading)) {
							newHeading = GeoPoint.normalizeDirectionInt(newHeading);
							valueString = String.format("%03d", newHeading);
							compassValue.setText(valueString);
							compassValue.setSelection(valueString.length());
						}
					}
	
					iv.setCompassOffset( newHeading != 0 ? newHeading - iv.getCompassHeading() : 0 );
					return true;
				}
			});

			compassValue.setText(String.format("%03d", heading));
			compassValue.setSelectAllOnFocus(true);

			// Each step moves the shown heading by one degree, normalized, and recomputes the
			// offset against the live compass heading. Unparsable text is ignored.
			compassIncrease.setOnTouchListener(new OnClickRepeater(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int newHeading = GeoPoint.normalizeDirectionInt( Integer.parseInt(compassValue.getText().toString()) + 1);
						String valueString = String.format("%03d", newHeading);
						compassValue.setText(valueString);
						compassValue.setSelection(valueString.length());

						iv.setCompassOffset(newHeading - iv.getCompassHeading());
					} catch (Exception e) {
						// ignore
					}
				}
			}));

			compassDecrease.setOnTouchListener(new OnClickRepeater(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int newHeading = GeoPoint.normalizeDirectionInt( Integer.parseInt(compassValue.getText().toString()) - 1);
						String valueString = String.format("%03d", newHeading);
						compassValue.setText(valueString);
						compassValue.setSelection(valueString.length());

						iv.setCompassOffset(newHeading - iv.getCompassHeading());
					} catch (Exception e) {
						// ignore
					}
				}
			}));

			compassReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						compassValue.setText("000");
						compassValue.setSelection(compassValue.getText().toString().length());

						iv.setCompassOffset(0);
					} catch (Exception e) {
						// ignore
					}
				}
			});

			useRotationVector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					Compass.useRotationVector = checked;
				}
			});
			useRotationVector.setChecked(Compass.useRotationVector);
		} else {
			compass.setVisibility(View.GONE);
		}

		if (prefs.getBoolean("useBaro", false)) {
			altimeter.setVisibility(View.VISIBLE);

			final EditText altimeterValue = (EditText) rootView.findViewById(R.id.altimeterValue);
			final ImageButton altimeterIncrease = (ImageButton) rootView.findViewById(R.id.altimeterIncrease);
			final ImageButton altimeterDecrease = (ImageButton) rootView.findViewById(R.id.altimeterDecrease);
			final Button altimeterReset = (Button) rootView.findViewById(R.id.altimeterReset);

			// Keys that do not lengthen the text, such as delete, stop after being forwarded. When
			// the text before the key is appended reads two digits with no dot, a dot is added.
			// Later keys call setBaro: typing 2, 9, 1 gives "29.", then "29.1" is applied.
			altimeterValue.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() != KeyEvent.ACTION_DOWN)
						return false;

					String odata = altimeterValue.getText().toString();
					v.onKeyDown(keyCode, event);
					if (odata.length() >= altimeterValue.getText().length())
						return true;
					
					String data = altimeterValue.getText().toString();
					if (data.length() == 2 && data.indexOf(".") == -1)
						altimeterValue.getText().append(".");
					if (data.indexOf(".") == 2)
						setBaro(data);
					return true;
				}
			});
			altimeterValue.setText(BaroAltimeter.getAltimeterString());
			altimeterValue.setSelectAllOnFocus(true);

			// Steps by 0.01, rounds through two-decimal formatting and applies at once. Parse
			// failures are ignored.
			altimeterIncrease.setOnTouchListener(new OnClickRepeater(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						float f = Float.parseFloat(altimeterValue.getText()
								.toString());
						f += 0.01f;
						String data = String.format("%.02f", f);
						altimeterValue.setText(data);
						altimeterValue.setSelection(data.length());
						setBaro(data);
					} catch (Exception e) {
						// ignore
					}
				}
			}));

			altimeterDecrease.setOnTouchListener(new OnClickRepeater(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						float f = Float.parseFloat(altimeterValue.getText()
								.toString());
						f -= 0.01f;
						String data = String.format("%.02f", f);
						altimeterValue.setText(data);
						altimeterValue.setSelection(data.length());
						setBaro(data);
					} catch (Exception e) {
						// ignore
					}
				}
			}));

			// Resetting passes null so setBaro applies 29.92 with score 0.
			altimeterReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						altimeterValue.setText("29.92");
						altimeterValue.setSelection(altimeterValue.getText()
								.toString().length());

						setBaro(null);
					} catch (Exception e) {
						// ignore
					}
				}
			});
		} else {
			altimeter.setVisibility(View.GONE);
		}
	}

	/**
	 * NONE hides all detail controls in setDetailAvailable. HELIPORT keeps details but not runway
	 * selection.
	 */
	public static enum AirportType {
		NONE, AIRPORT, HELIPORT
	}

	/**
	 * Builds the dialog in a posted runnable. The list view's tag holds the dialog, which
	 * RunwayAdapter passes to fillRunwayView through parent.getTag(). "Clear Highlight" is offered
	 * only while a runway is highlighted.
	 */
	public void selectRunway(final ImageViewer.Runway runways[]) {
		if (runways == null)
			return;

		post(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(avMap);
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				if (iv.isRunwayHighlighted()) {
					b.setNeutralButton("Clear Highlight", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							iv.setRunwayHighlight(null);
						}
					});
				}

				AlertDialog ad = b.create();
			
				ListView lv = new ListView(avMap);
				lv.setPadding(iv.S(10.0), 0, iv.S(10.0), 0);

				RunwayAdapter ra = new RunwayAdapter(avMap, R.layout.runway, new ArrayList<ImageViewer.Runway>(Arrays.asList(runways)) );

				lv.setAdapter(ra);
				lv.setTag(ad);

				ad.setTitle("Select Runway to Highlight or Find");
				ad.setView(lv);
				ad.show();
			}
		});
	}

	/**
	 * Created in onCreate. The check gets all five charts and both plate sets, and any chart may
	 * still be null before loadMapData finishes.
	 */
	ChartChecker chartChecker;
	private void checkChartsAndPanels() {
		chartChecker.check(avMap, this, new Map[] { sectionals, tacs, loalt, hialt, heli }, new Plates[] { tpps, afd });
	}

	/**
	 * Parses chart metadata in the background, preferring an on-device map file over the database
	 * copy. A parse failure shows an error dialog and stops. A chart type missing from new data
	 * keeps its earlier value, since the fields are never cleared.
	 */
	public void loadMapData() {
		BaseActivity.backgroundTaskImmediate(new Thread("Map Loader Thread") {
			public void run() {
				if (! avMap.db.isSchemaSupported() )
					return;

				ArrayList<Map> maps = null;
				try {
					// on-device file takes precedence over the database copy
					if (avMap.paths.mapXml.exists())
						maps = Map.parseMapData(new FileInputStream(
								avMap.paths.mapXml), avMap, true);
					else {
						InputStream xml = avMap.loadXmlFromDatabase();
						if (xml != null)
							maps = Map.parseMapData(xml, avMap, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.w("loadMapData",
							String.format(
									"Cannot parse XML map data from main app: %s",
									e));
					post(new ErrorDialog(
							avMap,
							"Error",
							"Failed to parse XML map data. App might not work properly until it is restarted",
							e));
				}

				if (maps == null)
					return;

				for (Map m : maps) {
					if (m == null)
						continue;
					else if (m.type.equals("loalt"))
						loalt = m;
					else if (m.type.equals("hialt"))
						hialt = m;
					else if (m.type.equals("sectional"))
						sectionals = m;
					else if (m.type.equals("tac"))
						tacs = m;
					else if (m.type.equals("heli"))
						heli = m;
					else if (m.type.equals("nexrad")) {
						// The radar map goes to every source built in onCreate so it survives a
						// weather source switch.
						for (WeatherSource ws : weatherSources)
							ws.weather.setRadarMap(m);
					} else
						Log.w("loadMapData", "Unknown map type: " + m.type);
				}

				// The chart list is rebuilt in a fixed order with drawer indices matching list
				// positions. For example, without tac and heli data the indices are sectional 0,
				// low altitude 1 and high altitude 2.
				post(new Runnable() {
					public void run() {
						avMap.charts.clear();

						if (sectionals != null) {
							drawerItemSetChartIndex(R.id.nav_sectional, avMap.charts.size());
							avMap.charts.add(sectionals);
						} else {
							post( new ErrorDialog(avMap, "Map Data Error", "No sectional chart information found") );
						}

						if (tacs != null) {
							drawerItemSetChartIndex(R.id.nav_terminal, avMap.charts.size());
							avMap.charts.add(tacs);
						}

						if (heli != null) {
							drawerItemSetChartIndex(R.id.nav_heli, avMap.charts.size());
							avMap.charts.add(heli);
						}

						if (loalt != null) {
							drawerItemSetChartIndex(R.id.nav_loalt, avMap.charts.size());
							avMap.charts.add(loalt);
						}

						if (hialt != null) {
							drawerItemSetChartIndex(R.id.nav_hialt, avMap.charts.size());
							avMap.charts.add(hialt);
						}

						setDefaultMapType();
						iv.setMapPosition(startLat, startLon);
						checkChartsAndPanels();
					}
				});
			}
		});
	}

	private void trySearch(String query) {
		trySearch(query, null);
	}
	/**
	 * Column 4 holds the identifier and column 3 an optional description, giving labels like "ABC
	 * - Name". A single result centers immediately. Otherwise a pick list opens, and a pick
	 * selects without opening the info box.
	 */
	private void trySearch(String query, final Integer fpInsertIndex) {
		Cursor c = AviationSearchProvider.trySearch(query, avMap);

		if (c == null) {
			avMap.toast("No results found.");
			return;
		}

		int count = c.getCount();
		String[] labels = new String[count];
		final String[] icaos = new String[count];
		for (int i = 0; i < count; i++) {
			c.moveToPosition(i);
			String desc = c.getString(3);
			icaos[i] = c.getString(4);
			labels[i] = icaos[i] + (desc == null ? "" : " - " + desc.trim());
		}
		c.close();

		if (count == 1) {
			centerOnAirport(icaos[0], true, fpInsertIndex);
		} else {
			AlertDialog.Builder splashBuilder = new AlertDialog.Builder(avMap);
			splashBuilder.setTitle("Select Item");
			splashBuilder.setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ImageViewer i = (ImageViewer) rootView.findViewById(R.id.mapview);
					i.setFollow(false);
					i.selectFix(icaos[which], true, fpInsertIndex, false);
				}
			});
			splashBuilder.show();
		}
	}

	/**
	 * Short-circuits: the info box first, then the tabs in order. Each press closes only the first
	 * thing that was open and returns true; it returns false when nothing was open.
	 */
	public boolean onBackPressed() {
		return iv.hideInfo()
				|| tabViewHide(R.id.tab_flightplan) || tabViewHide(R.id.tab_layers)
				|| tabViewHide(R.id.tab_sensors);
	}
	
	/**
	 * Ignored while an update dialog exists. The chart checker is stopped and
	 * setupScreenOrientation(true) is called before downloading; UpdateAirportsDBComplete is
	 * passed to the downloader and makes the matching no-argument call.
	 */
	public void updateAirportsDB(final Runnable onComplete) {
		if (avMap.updateDialog == null) {
			chartChecker.killThread();
			avMap.setupScreenOrientation(true);
			genericUpdate("Update Airports Database");
			BaseActivity.backgroundTaskImmediate(new Thread(new DatabaseDownloader(avMap,
					new UpdateAirportsDBComplete(onComplete)), "Update Airports Database"));
		}
	}

    private class UpdateAirportsDBComplete implements Runnable {
    	Runnable onComplete;
    	public UpdateAirportsDBComplete(Runnable onComplete) {
    		this.onComplete = onComplete;
		}
        @Override
		public void run() {
    		// backPressed is read before the dialog is dismissed and dropped, to tell a cancel
    		// apart from a finished download.
    		boolean canceled = false;
        	if (avMap.updateDialog != null) {
        		canceled = avMap.updateDialog.backPressed;
            	avMap.updateDialog.dismiss();
            	avMap.updateDialog = null;
        	}
        	// Reopens the databases, user waypoints and flight plans. Any failure skips the chart
        	// reload. The expiry notice, orientation, GeoRef cache and callback are handled either
        	// way.
        	if (avMap.db == null || !avMap.db.openDatabases() || !UserWayPoints.init(avMap.paths) || !FlightPlan.init(avMap.paths)) {
        		avMap.toast("Database initialization failed. Please try downloading again.");
        	} else {
        		loadMapData();
        		avMap.toast("Database " + (canceled ? "download cancelled." : "initialization successful."));
        	}
        	notifyExpiredAirports(!avMap.isDatabaseValid());
           	avMap.setupScreenOrientation();
           	GeoRef.clearCache();
   			if (onComplete != null)
   				onComplete.run();
		}
	}
	
    /**
     * The current chart's type wins over the stored "maptype" preference. Any unrecognized type,
     * and "sectional", selects the sectionals.
     */
    private void setDefaultMapType() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(avMap);
		String maptype;
		Map m = iv.getCurrentMap();
		if (m != null) {
			maptype = m.type;
		} else {
			maptype = settings.getString("maptype", "sectional");
		}
		switch (maptype) {
		case "hialt":
			iv.setMaps(hialt);
			break;
		case "loalt":
			iv.setMaps(loalt);
			break;
		case "tac":
			iv.setMaps(tacs);
			break;
		case "heli":
			iv.setMaps(heli);
			break;
		default:
			iv.setMaps(sectionals);
			break;
		}
    }
    
	/**
	 * Chart updates need a valid airports database, and otherwise offer that update instead. The
	 * download starts without asking on Wi-Fi with a positive link speed, or when no states are
	 * selected. Otherwise a prompt appears once, and avMap.suggested suppresses repeats until it
	 * is answered.
	 */
	public void updateCharts(final Runnable onComplete) {
		if (!avMap.isDatabaseValid(false)) {
			ErrorDialog ed = new ErrorDialog(avMap, "Expired Airports Database",
					"Airports database has expired and must be updated before chart imagery can be updated.\n\nWould you like to update the database now?",
					"Update Database",
					new Runnable() {
						@Override
						public void run() {
							updateAirportsDB(null);
						}
					});
			ed.setNotificationID(null);
			post(ed);
			return;
		}

		DialogInterface.OnClickListener dlgyes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.cancel();
				doUpdateCharts(onComplete);
				avMap.suggested = false;
			}
		};
		DialogInterface.OnClickListener dlgno = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null)
					dialog.cancel();
				avMap.suggested = false;
			}
		};

		WifiManager mainWifi = (WifiManager) avMap.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mainWifi.getConnectionInfo();
		
		Log.v("updatecharts", "Wifi ssid=" + wifiInfo.getSSID()
				+ ", statesSelected = " + avMap.statesSelected() + " Speed = "
				+ wifiInfo.getLinkSpeed());
		if ((wifiInfo.getSSID() != null && wifiInfo.getLinkSpeed() > 0 && mainWifi
				.isWifiEnabled()) || !avMap.statesSelected()) {
			// Calling the Yes handler with a null dialog runs the same path as the button,
			// skipping the cancel through its null check.
			dlgyes.onClick(null, 0);
			doUpdateCharts(onComplete);
		} else if (avMap.suggested)
			return;
		else {
			avMap.suggested = true;
			AlertDialog ad = new AlertDialog.Builder(avMap)
					.setMessage("Updating chart imagery requires about 100MB per selected state.  It's STRONGLY recommended that you use a WiFi connection to do so, and you are currently not connected to Wifi.\n\nDo you still want to download the chart imagery?")
					.setPositiveButton("Yes", dlgyes)
					.setNegativeButton("No", dlgno).create();
			ad.show();
		}
	}

	/**
	 * Guarded by updateDialog like the database update. The map is hidden and its panels dropped
	 * before new imagery is downloaded, and UpdateChartsFinished shows it again.
	 */
	private void doUpdateCharts(final Runnable onComplete) {
		if (avMap.updateDialog == null) {
			chartChecker.killThread();
			avMap.setupScreenOrientation(true);
			showImageViewer(false);
			iv.mapLayer.dropPanels();
			genericUpdate("Update Charts");
			BaseActivity.backgroundTaskImmediate(new Thread(new GraphicsDownloader(avMap,
					new Map[] { sectionals, tacs, heli, loalt, hialt },
					new Plates[] { tpps, afd }, EldaTiaActivity.expiredate,
					new UpdateChartsFinished(onComplete)), "Update Charts"));
		}
	}

    /**
     * Restores the state that doUpdateCharts changed: the dialog is closed, the chart is
     * reselected, the map is shown again, charts are rechecked and the orientation lock is
     * released.
     */
    private class UpdateChartsFinished implements Runnable {
    	Runnable onComplete;
    	public UpdateChartsFinished(Runnable onComplete) {
    		this.onComplete = onComplete;
    	}
        @Override
		public void run() {
        	if (avMap.updateDialog != null) {
	        	avMap.updateDialog.dismiss();
	        	avMap.updateDialog = null;
        	}
        	setDefaultMapType();
        	showImageViewer(true);
        	checkChartsAndPanels();
        	avMap.setupScreenOrientation();
			if (onComplete != null)
				onComplete.run();
        }
    }

    public void showImageViewer(boolean show) {
    	viewShow(iv, show);
    }
    
	public void resetSubscription() {
		avMap.logIn("Reset subscription", true);
	}

	public void manageSubscription() {
		BaseActivity.backgroundTaskImmediate(new Thread("Manage Subscription") {
			public void run() {
				WebLogin wl = new WebLogin(avMap);
				wl.makePurchaseSync(AuthFetcher.getAuthCookie(), true);
			}
		});
	}

	/**
	 * Runs of ";" in the route become single spaces for the plain-text line, so "A;;B" reads "A
	 * B". The link keeps the raw route.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1001:
			avMap.fp.invert();
			break;
		case 1002:
			avMap.fp.setPlan("");
			break;
		case 1003:
			avMap.fp.store();
			break;
		case 1004:
			avMap.fp.load();
			break;
		case 1005:
			avMap.fp.delete();
			break;
		case 1006:
			avMap.fp.addAirportsToQuickWeather();
			break;
		case 1007: {
			String route = avMap.fp.getPlannedRoute(true);

			String message = String.format(
						"To import, copy the line below and paste it into EldaTia flight plan tab:\n\n%s\n\n"
						+ "Alternatively, if you are viewing this message on an Android device with EldaTia installed, "
						+ "you can just tap the link below:\n\nhttps://www.eldatia.com/flightplan?route=%s",
					route.replaceAll(";+", " "), // plain route for people not
												// rendering a link
					route);

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("EldaTia Flight Plan From %s To %s", avMap.fp.getPlannedDeparture(), avMap.fp.getPlannedArrival()));
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			break;
		}
		case 1008:
			openScratchPad(4);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Ids 9 and 10 return true at once. Ids 3, 25, 4, 5 and 18 fall through to the superclass
	 * after acting, and so does any unmatched id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 3:
			resetSubscription();
			break;
		case 25:
			manageSubscription();
			break;
		case 4:
			updateAirportsDB(null);
			break;
		case 5:
			updateCharts(null);
			break;
		case 9:
			iv.recenterAndFollow();
			return true;
		case 10:
			iv.setFollow(false);
			return true;
		case 8:
			avMap.showAirportDetail(iv.infoBox.getIcao(), true);
			return true;
		case 11:
			iv.runWeatherActivity();
			return true;
		case 12:
			iv.directTo();
			return true;
		case 18:
			if (avMap.currentFragment instanceof PlateFragment)
				((PlateFragment) avMap.currentFragment).print();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A null result intent is ignored. Results are applied in order: plates to history, a
	 * replacement or direct-to flight plan, storage changes, then a chart revision check. A
	 * changed storage location schedules a relaunch 4000 ms later after a 2000 ms notice. Request
	 * code 1 with RESULT_OK also goes through handleBundle.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		if (i == null)
			return;

		ArrayList<Plate> plates = i.getParcelableArrayListExtra("plates");
		if (plates != null)
			for (Plate p : plates)
				avMap.addToHistory(p);

		if (i.getStringExtra("flightplan") != null)
			avMap.fp.setPlan(i.getStringExtra("flightplan"));

		if (i.getStringExtra("directto") != null)
			avMap.fp.directTo(i.getStringExtra("directto"));

		if (i.getBooleanExtra("com.eldatia.value.storageChangeRequested", false)) {
			Intent defaultIntent = avMap.getIntent();
			defaultIntent.putExtra("com.eldatia.value.storageChangeRequested", false);
			if (i.getBooleanExtra("com.eldatia.value.storageChanged", false)) {
				avMap.done(
						"Restarting EldaTia for storage location changes to take effect",
						2000);

				defaultIntent.putExtra("com.eldatia.value.storageChanged", false);
				PendingIntent intent = PendingIntent.getActivity(avMap, 0,
						defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT
								| PendingIntent.FLAG_IMMUTABLE);
				AlarmManager mgr = (AlarmManager) avMap
						.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 4000,
						intent);
			} else {
				BaseActivity.backgroundTaskImmediate(new StartupChecks(avMap));
			}
		}
		
		if (i.getBooleanExtra("com.eldatia.value.checkChartsRevisions", false))
			BaseActivity.backgroundTaskShort(new DatabaseChecks.ChartsRevisionCheck(avMap), "Charts Revision Check");

		if (resultCode == Activity.RESULT_OK && requestCode == 1)
			handleBundle(i.getExtras());
	}

	/**
	 * Defaults used until recheckPrefs parses the preference strings. A value that fails to parse
	 * falls back to these numbers.
	 */
	private int planeshape = 0;
	private int planesize = 2;
	private int planetrans = 170;
	private int patternspacing = 1;

	/**
	 * Reload and apply display preferences
	 *
	 * @param prefs preferences
	 */
	@Override
	public void recheckPrefs(SharedPreferences prefs) {
		super.recheckPrefs(prefs);
		String data = prefs.getString("planeshape", "0");
		try {
			planeshape = Integer.parseInt(data);
		} catch (Exception e) {
			planeshape = 0;
		}

		data = prefs.getString("planesize", "1");
		try {
			planesize = Integer.parseInt(data);
		} catch (Exception e) {
			planesize = 2;
		}

		data = prefs.getString("planetrans", "210");
		try {
			planetrans = Integer.parseInt(data);
		} catch (Exception e) {
			planetrans = 170;
		}

		data = prefs.getString("patternspacing", "1");
		try {
			patternspacing = Integer.parseInt(data);
		} catch (Exception e) {
			patternspacing = 1;
		}

		boolean zoombuttons = prefs.getBoolean("zoomButtons", false);
		boolean pinchZoom = prefs.getBoolean("pinchToZoom", true);

		trackUp = prefs.getBoolean("track_up", false);
		EldaTiaActivity.waterrunways = prefs.getBoolean("includeWaterRunways", false);
		EldaTiaActivity.showsar = prefs.getBoolean("showsar", false);
		EldaTiaActivity.showcenterlines = prefs.getBoolean("showcenterlines", true);
		EldaTiaActivity.autoshowdiagram = prefs.getBoolean("autoshowdiagram", true);

		// Without gesture scaling, pinch zoom is forced off and the zoom buttons on, whatever the
		// preferences say.
		if (!ImageViewer.gestureScaleAvailable()) {
			pinchZoom = false;
			zoombuttons = true;
		}

		AbstractMapLayer.setSkipBorder(!prefs.getBoolean("prefetchBorder", false));

		if (iv != null) {
			iv.setPlaneIconParams(planeshape, planesize, planetrans);
			iv.setPatternSpacing(patternspacing);
			iv.setGestureScaleEnabled(pinchZoom);
			iv.setShowTapeMeasure(prefs.getBoolean("showTapeMeasure", true));
			iv.setThreeQuarter(prefs.getBoolean("threequarter", false));
			iv.setTrackUp(trackUp);
			iv.setTrackPrediction(prefs.getString("trackprediction", "dh"));
			// A "0" prefix lets an empty preference parse as 0: "" becomes "0", while "60" becomes
			// "060", which is 60.
			iv.setAutoTrackingDelay( Integer.parseInt("0"+prefs.getString("autotracking_delay", "60")) );
			iv.setThresholdAirborne( Integer.parseInt("0"+prefs.getString("threshold_airborne", "30")) );
			iv.setCloseFlightDelay( Integer.parseInt("0"+prefs.getString("close_flight_delay", "20")) );
			iv.setHardwareADSBTrafficAlert(prefs.getBoolean("hardware_ADSB_traffic_alert", false));

			LinearLayout zoomgroup = (LinearLayout) rootView
					.findViewById(R.id.zoomcontrol);
			zoomgroup.setVisibility(zoombuttons ? View.VISIBLE : View.GONE);
		}

		// The hardware acceleration window flag follows the stored "hardwareRender" value.
		accel = avMap.getBooleanAndPersist(prefs, "hardwareRender", false);
		if (accel)
			avMap.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		else
			avMap.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		AbstractMapLayer.setLowerQuality(prefs.getBoolean("lowerQuality", false));
		BaseActivity.setStatuteMiles(prefs.getBoolean("statuteMiles", false));

		// This local value shadows the fontSize field and defaults to 22.
		int fontSize = Integer.parseInt(prefs.getString("fontsize", "22"));

		avMap.fp.setStatusLineFontSize(fontSize);
		avMap.fp.initFlightPlanView();
		if (iv != null) {
			iv.setPlaneTextSize(fontSize);
			iv.setAltFlightPath(prefs.getBoolean("altFlightPath", false));
		}

		// Registrations are cleared so each source can register its SSID again. The && stops
		// calling update() after the first failure, and the second pass then resets every source
		// to its default.
		SSIDPreference.resetRegistrations();
		boolean validWeatherSources = true;
		for (WeatherSource ws : weatherSources)
			validWeatherSources = validWeatherSources && ws.update(prefs, false);
		if (!validWeatherSources) {
			SSIDPreference.resetRegistrations();
			for (WeatherSource ws : weatherSources)
				ws.update(prefs, true);
			avMap.toast("SSID settings for external devices were reset due to conflicts or invalid values.\nGo to Preferences->Device Settings to verify/adjust them.", 5000);
		}

		// metar loading for the barometric altimeter
		weather.setLoadMetars(4, prefs.getBoolean("useBaro", false));

		checkChartsAndPanels();
	}
	
	/**
	 * Entries are split on ";" and fields on ":". Three or more fields look up a procedure plate
	 * by fields 1 and 2, two fields look up a directory entry by field 1, and fewer add nothing.
	 * Entries are walked last to first. An empty string gives one empty entry and nothing is
	 * added.
	 */
	private void loadDocHistory(final String st) {
		// Runs with a delay, after the rest of the setup.
		BaseActivity.backgroundTaskShort(new Thread("Load Document History Thread") {
			public void run() {
				String[] plates = st.split(";");
				Plate p;
				for (int i = plates.length-1; i >= 0; i--) {
					String[] data = plates[i].split(":");
					if (data.length > 2)
						p = tpps.plateByName(avMap, data[1], data[2]);
					else
						p = data.length > 1 ? afd.plateByIdent(avMap, data[1]) : null;
					if (p != null)
						avMap.addToHistory(p);
				}
			}
		}, 500);
	}

	public Plate plateByName(String airport, String plate) {
		return tpps.plateByName(baseActivity, airport, plate);
	}

	@Override
	public void useNightMode(boolean nightmode) {
		super.useNightMode(nightmode);
		if (iv != null)
			iv.setNightMode(nightmode);
	}

	/**
	 * Start position when no map center has been saved. loadPrefs replaces it with the stored
	 * latitude and longitude.
	 */
	private double startLat = 34.6371944, startLon = -86.7750556;
	private String lastPlan = "";
	boolean accel;
	
	/**
	 * Returns the stored scale, 4 by default, for setup() to apply once iv exists. It ends with
	 * recheckPrefs, which dereferences weather, so a source must already be selected.
	 */
	public double loadPrefs() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(avMap);

		double scale = settings.getFloat("scalef", 4);
		startLat = settings.getFloat("latitude", 34.6371944f);
		startLon = settings.getFloat("longitude", -86.7750556f);
		lastPlan = settings.getString("fltplan", "");
		BaroAltimeter.setAltimeter(settings.getFloat("barosetting", 29.92f));
		Compass.useRotationVector = settings.getBoolean("compassrotationvector", true);

		avMap.subscription = new BaseActivity.SubscriptionInfo(
				settings.getString("subscriptiontype", null),
				settings.getString("subscriptionexpiration", null),
				settings.getString("subscriptionplatform", null),
				settings.getBoolean("subscriptiongeo", false),
				settings.getString("subscriptionurl", null),
				false);

		avMap.prereleaseAccess = settings.getBoolean("devoptions_prerelease", false);
		avMap.alternateBulkMetarsTest = settings.getBoolean("devoptions_altmetars", false);

		recheckPrefs(settings);

		return scale;
	}
	
	/**
	 * Focus moves to the map before the event is handed over.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		iv.requestFocus();
		return iv.handleMotion(event);
	}

	public void updateNewWeatherHighlights() {
		if (iv != null)
			iv.updateNewWeatherHighlights();
	}

	public void fuelDownloadDone() {
		if (iv != null)
			iv.updateFuelCache(true);
	}
	
	public void reportTraffic(GDL90.OtherTrafficReport traffic) {
		if (iv != null)
			iv.reportTraffic(traffic);
	}
	
	public void closeFlightIfNecessary() {
		if (iv != null)
			iv.closeFlightIfNecessary();
	}

	public String[] closestAirportsIcao(double lat, double lon, int dist) {
		return iv != null ? iv.closestAirportsIcao(lat, lon, dist) : null;
	}

	public ImageView getTabShowHideView(int tabID) {
		return  (ImageView) rootView.findViewById(tabID).findViewById(R.id.tab_showhide);
	}

	/**
	 * The subject and text mention the planned departure and arrival when both are set, with a
	 * separate wording when they are the same. The file is shared through FileProvider with a read
	 * grant.
	 */
	private void sendScreenshot(File fScreenShot) {
		Intent share = new Intent();
		String dep, arr, subject, message;

		if (avMap.fp != null && (dep = avMap.fp.getPlannedDeparture()) != null && !dep.isEmpty()
				&& (arr = avMap.fp.getPlannedArrival()) != null && !arr.isEmpty()) {
			if (dep.equals(arr)) {
				subject = "EldaTia - Fly With Android around " + dep;
				message = "#EldaTia helps me fly with #Android"
							+ " around #" + dep + ". Go to www.EldaTia.com to try it free for 30 days.";
			} else {
				subject = "EldaTia - Fly With Android from " + dep + " to " + arr;
				message = "#EldaTia helps me fly with #Android"
							+ " from #" + dep + " to #" + arr + ". Go to www.EldaTia.com to try it free for 30 days.";
			}
		} else {
			subject = "EldaTia - Fly With Android";
			message = "#EldaTia helps me fly with #Android. Go to www.EldaTia.com to try it free for 30 days.";
		}

		share.setAction(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, message);
		share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(avMap, BaseActivity.FILE_PROVIDER_AUTHORITY, fScreenShot));
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		avMap.startActivity(Intent.createChooser(share, "send"));
	}

	// Internal class used to carry contextual application state for capturing a 
	// sanitized screenshot.  Fields indicate whether the property values for 
	// each feature that may need to be hidden are to be restored.
	private class AppState {
		/**
		 * Each flag holds the value returned when the feature was switched off, and
		 * afterScreenshot uses it to decide what to switch back on.
		 */
		boolean nightMode = false;
		boolean showLayers = true;
		boolean msgBox = true;
	}

	/**
	 * beforeScreenshot()
	 *
	 * Switch to day mode and optionally hide the layers and message box
	 * for the screenshot.
	 *
	 * @param hideOverlays whether layers and message box are hidden
	 */
	private AppState beforeScreenshot(boolean hideOverlays) {
		// When hideOverlays is false, showLayers and msgBox keep their default true values.
		AppState as = new AppState();
		as.nightMode = iv.setNightMode(false);
		if (hideOverlays) {
			as.showLayers = iv.toggleLayers(false, false);
			as.msgBox = iv.msgBox.hide();
		}
		return as;
	}
	private void afterScreenshot(AppState as) {
		if (as.nightMode)
			iv.setNightMode(as.nightMode);
		if (as.showLayers)
			iv.toggleLayers(as.showLayers, false);
		if (as.msgBox)
			iv.msgBox.show();
	}

	/**
	 * The display state is switched at once, and the capture runs 1000 ms later. The state is
	 * restored right after the capture, before the file is written. Screenshot files are trimmed
	 * with a count of 19, then the PNG is written and shared. Write failures are only logged.
	 */
	public void shareFlight(final boolean hideOverlays) {
		avMap.toast("Preparing to share the joy of flight ...");

		final AppState as = beforeScreenshot(hideOverlays);

		postDelayed(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = captureScreenshot(rootView);

				afterScreenshot(as);

				File filesPath = new File(avMap.paths.dir + "/screenshots");
				BaseActivity.trimFilesByCount(filesPath, ".png", 20-1);
				
				String sPath = filesPath.getPath() + "/" + Util.getFileNameUTC()
						+ ".png";

				try {
					File fScreenShot = new File(sPath);
					FileOutputStream out = new FileOutputStream(fScreenShot);
					try {
						bm.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					sendScreenshot(fScreenShot);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	/**
	 * Draws the whole window decor, not just v, into an ARGB_4444 bitmap. The label goes in a band
	 * 24 scaled units high at the bottom. When the visible frame's top inset is at least that
	 * tall, the label moves into it instead, centered with a 2-unit lift; a 48 px inset gives y =
	 * 24 minus S(2). Text is 80% of the band height.
	 */
	private Bitmap captureScreenshot(View v) {
		View r = avMap.getWindow().getDecorView();

		Bitmap bm = Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_4444);

		Canvas cs = new Canvas(bm);
		r.draw(cs);

		Rect sb = new Rect();
		r.getWindowVisibleDisplayFrame(sb);
		float boxHeight = iv.S(24.0), y = bm.getHeight() - boxHeight;
		if (sb.top >= boxHeight) {
			boxHeight = sb.top;
			y = boxHeight / 2.0f - iv.S(2.0);
		}

		PointF p = new PointF(bm.getWidth() / 2.0f, y);

		Label l = new Label(iv, "www.EldaTia.com - Fly With Android", 0, 0, 0xFF00A1E1, p);
		l.setDrawAnchor(false);
		l.setTextSize(Math.round(boxHeight * 0.8f));
		l.draw(cs);

		return bm;
	}

	/**
	 * Drawer history rows. Each bind sets the drop icon's tag to the row position and attaches a
	 * new listener, so recycled rows remove the right entry.
	 */
	private class HistoryAdapter extends ArrayAdapter<DisplayHistory.Entry> {
		private LayoutInflater inflater = null;
		int resourceId;

		public HistoryAdapter(Context context, int res, DisplayHistory data) {
			super(context, res, data);
			resourceId = res;
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(resourceId, null);

			TextView name = (TextView) convertView.findViewById(R.id.navdrawer_item);
			name.setText(this.getItem(position).name);

			ImageView drop = (ImageView) convertView.findViewById(R.id.drop);
			drop.setTag(Integer.valueOf(position));
			drop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					avMap.history.remove(((Integer) v.getTag()).intValue());
					avMap.notifyHistoryChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Runway rows. The parent list's tag is the dialog set in selectRunway, which fillRunwayView
	 * receives.
	 */
	private class RunwayAdapter extends ArrayAdapter<ImageViewer.Runway> {

		private LayoutInflater inflater;
		int resourceId;

		public RunwayAdapter(Context context, int res, ArrayList<ImageViewer.Runway> data) {
			super(context, res, data);
			resourceId = res;

			inflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(resourceId, null);

			DetailFragment.fillRunwayView(convertView, getItem(position), avMap, (Dialog) parent.getTag());
			return convertView;
		}
	}

	/**
	 * Callback run by AnimationEnder with the tab container when a slide finishes.
	 */
	abstract public class AnimationEndAction {
		abstract void Action(View holder);
	}

	private class AnimationEnder implements Animation.AnimationListener {
		View container;
		AnimationEndAction aea = null;
		public AnimationEnder(View holder, AnimationEndAction aea) {
			this.container = holder;
			this.aea = aea;
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if (aea != null)
				aea.Action(container);
		}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * DataIndicator
	 *
	 * Widget indicators show when sources of data, such as internet weather,
	 * GPS, ADS-B, etc., may be unavailable on a timeout, and on-demand when
	 * a warning report is received.
	 *
	 * In Fragments that have them, they should be near the status line.
	 *
	 */
	private class DataIndicator {
		ImageView viewIndicator = null;
		View viewTab = null;
		LinearLayout viewContainer = null, viewDetails = null;
		LinearLayout viewContainerRaw = null, viewDetailsRaw = null;
		/**
		 * A timeout of 0 means the indicator never expires. granularity is a quarter of the
		 * timeout, or 1000 ms without one, and limits how often repeated reports repaint. A 4000
		 * ms timeout gives 1000.
		 */
		long timeout = 0, timestamp = 0, granularity = 1000;
		LayoutInflater inflater = null;
		DataStats.DataStatsMap dataStats = null;
		String name;
		/**
		 * A null foreground colour means no indicator image is shown. The background grey is
		 * applied once by the constructor.
		 */
		Integer colorForeground = null,
				colorBackground = 0xFF8F8F8F,
				colorExpired = null,
				colorAmber = 0xFFFFC000,
				colorWhite = 0xFFFFFFFF;
		ColorDrawable drawableGreen = new ColorDrawable(0xFF00FF00),
					  drawableRed = new ColorDrawable(0xFFFF0000);

		/**
		 * The background colour is applied through post(), and the indicator starts inactive with
		 * no timeout and no image.
		 */
		DataIndicator(ImageView indicatorView) {
			viewIndicator = indicatorView;
			inflater = LayoutInflater.from(avMap);
			post( new Runnable() {
       			public void run() {
       				indicatorView.setBackgroundColor( colorBackground );
       			}
       		});
			setInactive();
		}
		DataIndicator(ImageView indicatorView, long timeout) {
			this(indicatorView);
			setActive(timeout);
		}
		DataIndicator(ImageView indicatorView, long timeout, int expiredColor) {
			this(indicatorView);
			setActive(timeout, expiredColor);
		}

		public void setDetailViews(View tab, LinearLayout container) {
			viewTab = tab;
			viewContainer = container;
			if (viewContainer != null) {
				viewDetails = (LinearLayout) container.findViewById(R.id.dataDetailsSummary);
				viewDetailsRaw = (LinearLayout) container.findViewById(R.id.dataDetailsRaw);
				viewContainerRaw = (LinearLayout) container.findViewById(R.id.containerDetailsRaw);
			} else {
				viewDetails = viewDetailsRaw = null;
				viewContainerRaw = null;
			}
		}

		public void setVisible(final boolean visible) {
			post(new Runnable() {
           		@Override
           		public void run() {
           			viewIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
           		}
           	});
		}

		public void setDataReceived(int foregroundColor) {
			setDataReceived(foregroundColor, null);
		}
		/**
		 * The expiry timer is restarted on every report. The repaint is skipped only when a paint
		 * happened within granularity, stats are present, and the colour is unchanged. For
		 * example, GPS reports every 200 ms with a 4000 ms timeout repaint about once per second.
		 */
		public void setDataReceived(int foregroundColor, DataStats ds) {
			resetTimer();

			// optimize display for screen updates around warnings and new data
			// basically don't call setDataReceivedInternal() once a second
			// for indefinite periods of time just so the timeout gets reset
			long now = System.currentTimeMillis();
			if (timestamp == 0 || now - timestamp > granularity || ds == null
					|| colorForeground == null || colorForeground != foregroundColor) {
				timestamp = now;
				setDataReceivedInternal(foregroundColor, ds);
			}
		}

		/**
		 * A warning in the stats overrides the requested colour with amber. A pending paint is
		 * removed before posting, so only the latest state is drawn.
		 */
		private void setDataReceivedInternal(final Integer foregroundColor, final DataStats ds) {
			removeCallbacks(setDataReceived);
			colorForeground = ds != null && ds.getDataStatsWarning() ? colorAmber : foregroundColor;
			dataStats = ds != null ? ds.getDataStatsRaw() : null;
			post(setDataReceived);
		}

		/**
		 * Posts the expiry immediately unless both colours are null or the indicator already shows
		 * the expired colour object.
		 */
		public void setDataUnavailable() {
			if ((colorForeground != null ||
					colorExpired != null) &&
					colorForeground != colorExpired) {
				removeCallbacks(timeoutExpired);
				post(timeoutExpired);
			}
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Drops the timeout, and clears the image if one is shown.
		 */
		public void setInactive() {
			setActive(0, null);
			if (colorForeground != null)
				setDataReceivedInternal(null, null);
		}

		public void setActive(long timeoutMilliseconds) {
			setActive(timeoutMilliseconds, null);
		}
		/**
		 * The details container is shown only when a timeout is set. Calling this also restarts
		 * the expiry timer.
		 */
		public void setActive(long timeoutMilliseconds, Integer expiredColor) {
			timeout = timeoutMilliseconds;
			colorExpired = expiredColor;
			granularity = timeout > 0 ? timeout/4 : 1000;
			post(new Runnable() {
       			public void run() {
       				if (viewContainer != null)
       					viewContainer.setVisibility(timeout > 0 ? View.VISIBLE : View.GONE);
       			}
       		});
			resetTimer();
		}

		private void resetTimer() {
			removeCallbacks(timeoutExpired);
			if (timeout > 0)
				postDelayed(timeoutExpired, timeout);
		}

		/**
		 * Paints the expired colour. A null expired colour removes the image instead.
		 */
		private final Runnable timeoutExpired = new Runnable() {
			@Override
			public void run() {
				setDataReceivedInternal(colorExpired, null);
			}
		};

		// Formats data contained in paired String/DataRecord entries,
		// in the order of the sorted keys
		private final Runnable setDataReceived = new Runnable() {
			@Override
			public void run() {
				// Detail rows are rebuilt only while the tab holding them is visible. viewTab is
				// set together with the detail views in setDetailViews.
				viewIndicator.setImageDrawable( colorForeground == null ? null : new ColorDrawable( colorForeground ) );

				if ( (viewDetails != null || viewDetailsRaw != null)
						&& viewTab.getVisibility() == View.VISIBLE ) {
					if (viewDetails != null)
						viewDetails.removeAllViews();
					if (viewDetailsRaw != null)
						viewDetailsRaw.removeAllViews();
					if (viewContainerRaw != null)
						viewContainerRaw.setVisibility(showMessageStats ? View.VISIBLE : View.GONE);

					long currentTime = System.currentTimeMillis();
					String previousMainID = null;
					if (dataStats != null)
						synchronized (dataStats) {
							for (String key : dataStats.getSortedKeys()) {
								DataStats.DataRecord dr = dataStats.get(key);
								LinearLayout container = null;
								if (dr != null && dr.rawData && dr.visible && viewDetailsRaw != null) {
									container = viewDetailsRaw;
								} else if ( dr != null && !dr.rawData && dr.visible && viewDetails != null ) {
									container = viewDetails;
								} else {
									continue;
								}
								LinearLayout newline = (LinearLayout) inflater.inflate(R.layout.data_indicator_details, null);
								TextView view;
								view = (TextView) newline.findViewById(R.id.main_label);
								// In the summary, a main label equal to the previous summary row's
								// label is left blank, so a group's name appears once.
								view.setText(previousMainID != null && previousMainID.equals(dr.mainID) && !dr.rawData ? null : dr.mainID);
								view.setTextColor(dr.warning ? colorAmber : colorWhite);
								view.setVisibility(dr.mainID != null ? View.VISIBLE : View.GONE);

								view = (TextView) newline.findViewById(R.id.sub_label);
								view.setText(dr.subID);
								view.setTextColor(dr.warning ? colorAmber : colorWhite);

								view = (TextView) newline.findViewById(R.id.value);
								if (dr.valueInt != null) {
									view.setText(String.format("%d", dr.valueInt));
								} else if (dr.valueFloat != null) {
									view.setText(String.format("%.2f", dr.valueFloat));
								} else if (dr.valueString == null || dr.valueString.equals("")) {
									// Records without a value show a message rate once they have
									// at least 4 messages or 4000 ms of history. For example, 20
									// messages over 5000 ms gives "4.0/s".
									if (dr.counter < 4 && currentTime - dr.startTimestamp < 4000) {
										view.setText(null);
									} else {
										double averageFrequency = dr.counter * 1000.0 / (currentTime - dr.startTimestamp);
										view.setText(String.format("%.1f/s", averageFrequency));
									}
								} else {
									view.setText(dr.valueString);
								}
								view.setTextColor(dr.warning ? colorAmber : colorWhite);

								ImageView indicator = (ImageView) newline.findViewById(R.id.indicator);
								// Raw rows get a green dot when their last message is under 1500
								// ms old, and red otherwise.
								indicator.setImageDrawable((currentTime - dr.lastTimestamp < 1500) ? drawableGreen : drawableRed);
								indicator.setVisibility( dr.rawData ? View.VISIBLE : View.GONE );

								container.addView(newline);
								if (!dr.rawData)
									previousMainID = dr.mainID;
							}
						}
				}
			}
		};
	}
}
