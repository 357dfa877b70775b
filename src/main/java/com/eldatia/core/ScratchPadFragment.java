/*
 * Runs a pilot's scratch pad with tabs for departure, enroute, arrival, notes and briefing. Typing
 * an airport ident into either autocomplete field posts fillData, which queries the airports and
 * freqs tables and the procedure and directory sources to fill that airport's page with info,
 * frequencies, runway checkboxes and chart spinners. Wind, altimeter and temperature entries drive
 * the crosswind text, the runway visual assist and density altitude, while an E6B section combines
 * typed values with GPS data from a registered flight-data listener. Page fields, enroute events,
 * scribbles and the current tab go to default SharedPreferences and are restored after creation,
 * with the updating counter raised so listeners skip their focus-chaining side effects.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ScratchPadFragment extends BaseFragment {
	/**
	 * Root of the inflated layout; every lookup goes through it, so it must be set by onCreateView
	 * before any other method runs.
	 */
	private View rootView;
	/**
	 * Chart source queried for plates by airport ident when filling procedure spinners, diagram
	 * buttons and history.
	 */
	private TerminalProcedures tpp;
	/**
	 * Source of the facility directory plate for an airport, used by fillData and as a fallback in
	 * updateMapPage.
	 */
	private AFD afd;
	/**
	 * Themed inflater kept from onCreateView for inflating runway checkboxes and enroute event
	 * rows later.
	 */
	private LayoutInflater inflater;
	/**
	 * Plan values come from the launching intent; showfp hands TAS and ALT to Briefing, and ETE
	 * only while the route is unchanged.
	 */
	private String planTAS;
	private String planRTE;
	private String planETE;
	private String planALT;
	
	/**
	 * Column order matters because fillData reads c1 by index: 1 name, 2 city, 3 state, 4 and 5
	 * the two AWOS entries, 6 the CTAF/UNICOM frequency and 7 the elevation.
	 */
	private static final String[] fields = { "icao", "name", "city", "state", "awosfreq", "awostel",
			"freq", "alt" };
	/**
	 * Index 0 is the service label matched against ATIS, CLEARANCE, GROUND, TOWER and DEPARTURE;
	 * index 1 is the frequency text shown.
	 */
	private static final String[] ffields = { "services", "freqs" };
	/**
	 * fillRunways reads by index: 0 length, 1 width, 2 ident, 3 alignment, 4 and 5 position, 6
	 * surface, 7 runway name, 8 traffic pattern.
	 */
	private static final String[] rfields = { "runwaylen", "runwaywidth",
			"ident", "runwayalign", "lat", "lon", "runwaytype", "runway",
			"traffic" };
	
	/**
	 * One adapter is set on both the departure and arrival autocomplete fields.
	 */
	private static ArrayAdapter<String> airportAdapter;

	/**
	 * Posted rather than run directly so fillData executes after the text or selection callback
	 * that triggered it has returned.
	 */
	private Runnable update = new Runnable() {
		public void run() {
			fillData();
		}
	};

	public static final TimeZone utc = TimeZone.getTimeZone("UTC");

	/**
	 * Fields persisted for each page; the preference key is the resource name plus "." plus the
	 * page name. A page lacking a field is skipped because findViewById returns null, and the
	 * view's class picks the stored type: string, spinner position, boolean or pipe-joined
	 * booleans for the runway list.
	 */
	private int[] savedFields = new int[] { R.id.atisver, R.id.winddir,
			R.id.windspd, R.id.windgust, R.id.visibility, R.id.ceilingtype,
			R.id.ceilingalt, R.id.temperature, R.id.dewpoint, R.id.altimeter,
			R.id.runways, R.id.radarvectors, R.id.departureprocedure,
			R.id.departuretype, R.id.firstaltitude, R.id.departurehdg,
			R.id.secondaltitude, R.id.aftertime, R.id.departurefreqs,
			R.id.squawk, R.id.voidtime, R.id.voidtimegiven, R.id.runway,
			R.id.taxivia, R.id.arrivalprocedure, R.id.approachprocedure,
			R.id.altitude, R.id.e6baltimeter, R.id.oat, R.id.hdg, R.id.ias };
	
    /**
     * Stays true until onCreateView has run its first fillData; while true, runwaylistener keeps
     * the visual assist hidden.
     */
    boolean nolocation = true;

	/**
	 * Accepts the setting either in inHg or in hundredths, so 2992 becomes 29.92; anything outside
	 * 24 to 35 after that becomes null, and a null input passes straight through.
	 */
	private static Double normalizeAltimeter(Double alt) {
		if (alt != null) {
			if (alt > 100)
				alt /= 100.0;
			if (!ScratchPadFragment.isValidAltimeter(alt))
				alt = null;
		}
		return alt;
	}

	/* Constants */
	static private double T_r = 0.0019812; // temperature lapse rate in regions
											// up to tropopause
	static private double h_Tr = 36089.24; // international standard atmosphere
											// tropopause altitude
	static private double T_Tr = -56.5; // international standard atmosphere
										// tropopause temperature (dry)
	static private double T_0 = 15.0; // standard sea level temperature
	static private double c2k = 273.15; // conversion celsius to kelvin
	/**
	 * Sea-level pressure in inHg, the scale for standardPressure and for the impact pressure in
	 * mach.
	 */
	static private double P_0 = 29.92126; // standard pressure in inHg
	/**
	 * Speed of sound at 15 C in knots; mach divides indicated airspeed by it, and speedOfSound(15)
	 * reproduces it (38.967854 × √288.15 ≈ 661.48).
	 */
	static private double CS_0 = 661.4786; // 15 C sound speed in knots

	/**
	 * Speed of sound in knots from temperature in Celsius, proportional to the square root of the
	 * absolute temperature.
	 */
	private static double speedOfSound(double T_c) {
		return 38.967854 * Math.sqrt(T_c + ScratchPadFragment.c2k);
	}

	/**
	 * Standard-atmosphere pressure in inHg at a given altitude; 0 ft gives 29.92126 and 10000 ft
	 * gives about 20.58.
	 */
	private static double standardPressure(double altitude /* in feet */) {

		return P_0
				* Math.pow(1.0 - Math.pow(10.0, -6.0) * 6.8755856 * altitude,
						5.2558797);
	}

	/**
	 * Station pressure from field altitude A in feet (0.3048 converts to meters) using a 0.0065
	 * K/m lapse over 288 K; at 5000 ft and 29.92 it yields about 24.89 inHg, and at 0 ft it equals
	 * the setting.
	 */
	private static double getStationPressure_inHg(double A,
			double altimeterSetting_inHg) {
		return altimeterSetting_inHg
				* Math.pow((1.0 - 0.3048 * A * 0.0065 / 288.0),
						5.2561);
	}

	/**
	 * Vapor pressure in hPa from a Celsius temperature by a Magnus-type formula: 0 C gives 6.11
	 * and 10 C gives about 12.28.
	 */
	private static double getVaporPressure_hPa(double dewpoint_c) {
		return Math.pow(10.0, 7.5 * dewpoint_c / (dewpoint_c + 237.3)) * 6.11;
	}

	/**
	 * Returns null unless altitude, both temperatures and the altimeter lie in their valid ranges.
	 * It takes station pressure, raises the temperature to a virtual temperature with the
	 * vapor-pressure term (33.8639 converts inHg to hPa; the result is back in Celsius after
	 * subtracting c2k), forms a density ratio over the Rankine temperature and maps it to feet. A
	 * dry 15 C day at sea level with 29.92 gives about 20 ft.
	 */
	public static Double getDensityAltitude(double alt_feet,
			double temperature_c, double dewPoint_c,
			double altimeterSetting_inHg) {
		if (!ScratchPadFragment.isValidAltitude(alt_feet)
				|| !ScratchPadFragment.isValidTemp(temperature_c)
				|| !ScratchPadFragment.isValidTemp(dewPoint_c)
				|| !ScratchPadFragment.isValidAltimeter(altimeterSetting_inHg))
			return null;

		double p = ScratchPadFragment.getStationPressure_inHg(alt_feet,
				altimeterSetting_inHg);
		double e = ScratchPadFragment.getVaporPressure_hPa(dewPoint_c);

		double Tv_k = (temperature_c + ScratchPadFragment.c2k)
				/ (1 - (e / (33.863886666667 * p)) * 0.378)
				- ScratchPadFragment.c2k;

		double rho_v = 17.326 * p
				/ ((Tv_k * 1.8 + 32.0) + 459.69);

		return (1 - Math.pow(rho_v, 0.235)) * 145366.45;

	}

	/**
	 * Returns null for out-of-range inputs; otherwise the station pressure in hPa over 1013.25 is
	 * the pressure ratio fed to the standard formula. At 0 ft a setting of 30.92 gives about -910
	 * ft, and 29.92 gives about 0.
	 */
	public static Double getPressureAltitude(double alt_feet,
			double altimeterSetting_inHg) {
		if (!ScratchPadFragment.isValidAltitude(alt_feet)
				|| !ScratchPadFragment.isValidAltimeter(altimeterSetting_inHg))
			return null;

		double p = ScratchPadFragment.getStationPressure_inHg(alt_feet,
				altimeterSetting_inHg);
		double p_hPa = p * 33.863886666667 / 1013.25;

		return (1 - Math.pow(p_hPa, 0.190284)) * 145366.45;
	}

	/**
	 * Relative humidity in percent as the ratio of dewpoint to air vapor pressure; equal
	 * temperature and dewpoint give 100, and out-of-range temperatures give null.
	 */
	public static Double getRelativeHumidity(double temperature_c,
			double dewpoint_c) {
		if (!ScratchPadFragment.isValidTemp(temperature_c)
				|| !ScratchPadFragment.isValidTemp(dewpoint_c))
			return null;

		double e_v = ScratchPadFragment.getVaporPressure_hPa(dewpoint_c);
		double e = ScratchPadFragment.getVaporPressure_hPa(temperature_c);

		if (e == 0)
			return null;

		return e_v * 100.0 / e;

	}

	/**
	 * Converts indicated airspeed to impact pressure with the sea-level compressible-flow formula,
	 * divides by standard pressure at the given altitude and solves for Mach. The temp argument is
	 * not read here. 661.48 knots at 0 ft gives (1.2^3.5 - 1) = 0.893, then √(5 × 0.2) = 1.0.
	 */
	public static double mach(double kias, double alt /* feet */,
			double temp /* celsius */) {
		double deltaP = ScratchPadFragment.P_0
				* (Math.pow(Math.pow(kias / ScratchPadFragment.CS_0, 2) * 0.2
						+ 1.0, 3.5) - 1.0);
		double s = deltaP / ScratchPadFragment.standardPressure(alt);
		return Math.sqrt(5.0 * (Math.pow(s + 1.0, 0.2857142857142857) - 1.0));
	}

	/**
	 * True airspeed as Mach times the speed of sound at the given temperature; 100 knots at sea
	 * level and 15 C comes back as about 100.
	 */
	public static double trueAirspeed(double kias, double alt /* feet */,
			double temp /* celsius */) {
		double m = ScratchPadFragment.mach(kias, alt, temp);
		return m * ScratchPadFragment.speedOfSound(temp);
	}

	/**
	 * Reads a numeric field from anywhere under rootView.
	 */
	private Double getVal(int which) {
		return getVal(rootView, which);
	}

	/**
	 * Returns null when the field is empty or not a number, and also when the view is missing,
	 * since the resulting exception is caught too.
	 */
	private Double getVal(View v, int which) {
		EditText e = (EditText) v.findViewById(which);
		try {
			return Double.parseDouble(e.getText().toString());
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Rounds to sig decimal places before showing: 0.1512 with sig 2 becomes 0.15. With sig 0 it
	 * rounds to a whole number but Double.toString still prints ".0", as in 100.0; null shows
	 * dashes.
	 */
	private void setVal(int which, Double what, int sig) {
		TextView e = (TextView) rootView.findViewById(which);
		if (what != null) {
			if (sig > 0) {
				double scale = Math.pow(10.0, sig);
				what = (Math.round(what * scale) / scale);
			} else {
				what = (double) Math.round(what);
			}
			e.setText(Double.toString(what));
		} else {
			e.setText("-----");
		}
	}

	private void setVal(int which, double[] what) {
		TextView e = (TextView) rootView.findViewById(which);
		if (what != null) {
			for (int n = 0; n < 2; n++)
				what[n] = Math.round(what[n]);
			e.setText(Double.toString(what[1]) + "@"
					+ Double.toString(what[0]));
		} else {
			e.setText("-----");
		}
	}

	/**
	 * Solves the wind triangle from heading/TAS and track/groundspeed. U is the wind speed by the
	 * law of cosines, written with 4·tas·gs·sin²(Q/2); W is the direction, wrapped into 0 to 2π
	 * and then turned to degrees. Heading 0, track 0, TAS 100 and GS 80 give {20, 0}: a 20-knot
	 * wind from north.
	 */
	private double[] computeWind(double hdg, double trk, double tas, double gs) {
		trk = (trk * Math.PI) / 180.0;
		double Z2 = Math.pow(tas - gs, 2.0);
		double Q2 = ((hdg * Math.PI) / 180.0) - trk;
		double U = Math.sqrt(Z2 + (4.0 * tas * gs * Math.pow(Math.sin(Q2 / 2.0), 2.0)));
		double W = trk + Math.atan2(tas * Math.sin(Q2), tas * Math.cos(Q2) - gs);
		if (W < 0.0)
			W = (Math.PI * 2.0) + W;
		if (W > (2 * Math.PI))
			W -= (Math.PI * 2.0);
		W = (W * 180.0) / Math.PI;
		return new double[] { U, W };
	}

	/**
	 * Needs altitude, altimeter, OAT and IAS; any missing one blanks all three outputs. Mach and
	 * TAS use pressure altitude rather than indicated altitude. Wind also needs a typed heading
	 * plus GPS track and groundspeed from the flight-data listener, with the magnetic course taken
	 * as track.
	 */
	private void updateE6B() {
		final Double alt = getVal(R.id.altitude);
		final Double altimeter = normalizeAltimeter(getVal(R.id.e6baltimeter));
		final Double oat = getVal(R.id.oat);
		final Double ias = getVal(R.id.ias);
		final Double hdg = getVal(R.id.hdg);
		if (alt != null && altimeter != null && oat != null && ias != null) {
			final Double palt = getPressureAltitude(alt, altimeter);
			if (palt == null) {
				// altitude out of range
				setVal(R.id.trueairspeed, null, 0);
				setVal(R.id.mach, null, 0);
				setVal(R.id.wind, null, 0);
				return;
			}
			final Double mach = mach(ias, palt, oat);
			setVal(R.id.mach, mach, 2);
			final Double tas = trueAirspeed(ias, palt, oat);
			setVal(R.id.trueairspeed, tas, 0);
			// hasBearing and hasSpeed are only set by the flight-data listener, so wind stays
			// blank until GPS data with course and groundspeed arrives.
			if (hasBearing && hasSpeed && hdg != null) {
				setVal(R.id.wind, computeWind(hdg, curpos.magCRS, tas, speed));
			} else {
				setVal(R.id.wind, null, 0);
			}
		} else {
			setVal(R.id.trueairspeed, null, 0);
			setVal(R.id.mach, null, 0);
			setVal(R.id.wind, null, 0);
		}
	}

	/**
	 * Every edit to any of these fields reruns updateE6B.
	 */
	private static final int[] e6bfields = new int[] { R.id.altitude,
			R.id.ias, R.id.hdg, R.id.e6baltimeter, R.id.oat };

	private TextWatcher e6bwatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			updateE6B();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Attaches the one shared watcher to each E6B field; onCreateView calls this once, and each
	 * further call would add another listener.
	 */
	private void e6bsetup() {
		for (int n = 0; n < e6bfields.length; n++) {
			((EditText) rootView.findViewById(e6bfields[n]))
					.addTextChangedListener(e6bwatcher);
		}
	}

    /**
     * Also unregisters the flight-data listener and saves, so state is written even if
     * onDestroyView was not reached; saveSettings swallows its own exceptions.
     */
    @Override
	public void onDestroy() {
    	super.onDestroy();
		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
        saveSettings();
	}

	/**
	 * Last fix that carried a location; updates without one leave it unchanged, so it can be stale
	 * while hasGPS is false.
	 */
	private FlightDataSource.FlightData curpos = null;
	private boolean hasBearing = false;
	private boolean hasGPS = false;
	/**
	 * Last groundspeed in knots, kept when an update lacks groundspeed.
	 */
	private double speed = 0.0;
	private boolean hasSpeed = false;
	/**
	 * The five pencil buttons; a click on any resets all of them to the off image before showing
	 * its own on image, so only one looks selected.
	 */
	private ArrayList<ImageButton> colorButtons = new ArrayList<ImageButton>(5);
	
	/**
	 * Refreshes the visual assist on both airport pages.
	 */
	private void updatePosition() {
		updatePosition(rootView.findViewById(R.id.departure));
		updatePosition(rootView.findViewById(R.id.arrival));
	}

	/**
	 * The assist's tag holds the runway Location set by runwaylistener. Track comes from the
	 * magnetic course; distance is converted from meters to nautical miles and course is the true
	 * bearing minus declination, normalized. Without GPS or a selected runway, distance is -1 and
	 * course 0.
	 */
	private void updatePosition(final View scrollView) {
		VisualAssist va = (VisualAssist) scrollView.findViewById(R.id.runwayassist);
		if (va != null) {
			Location rwyPosition = (Location) va.getTag();
			if (hasBearing && curpos != null && curpos.magCRS != null) {
				va.setTrack(Math.round(curpos.magCRS.floatValue()));
			} else {
				va.setTrack(0);
			}
			if (hasGPS && rwyPosition != null && curpos != null && curpos.LOC != null && curpos.DEC != null) {
				va.setDistance(curpos.LOC.distanceTo(rwyPosition) * 0.000539956803); // meters -> nm
				va.setCourse(GeoPoint.normalizeDirectionInt(curpos.LOC.bearingTo(rwyPosition) - curpos.DEC.floatValue()));
			} else {
				va.setDistance(-1);
				va.setCourse(0);
			}
		}
	}

	/**
	 * Sets the shared GPS flags from each update and posts the UI refresh so it runs through the
	 * fragment's post. When the location is gone, the flags drop but nothing is posted, so the
	 * displays keep their last values.
	 */
	private FlightDataSource.FlightDataListener myfdl = new FlightDataSource.FlightDataListener() {
		@Override
		public void onFlightDataChanged(FlightDataSource.FlightData curpos) {
			hasGPS = (curpos != null && curpos.LOC != null);
			hasBearing = (hasGPS && curpos.trueCRS != null);
			ScratchPadFragment.this.curpos = hasGPS ? curpos : ScratchPadFragment.this.curpos;
			hasSpeed = (hasGPS && curpos.GS != null);
			speed = hasSpeed ? (curpos.GS * 1.94384449244) : speed; // m/s -> knots
			if (hasGPS) ScratchPadFragment.this.post(new Runnable() {
				public void run() {
					updatePosition();
					updateE6B();
				}				
			});
		}

		@Override
		public void onFlightDataAvailable() {
		}

		@Override
		public void onFlightDataUnavailable() {
			// Treated like an update with no data, which clears all three availability flags.
			onFlightDataChanged(null);
		}
	};


	/**
	 * Added to wind speed and gust fields on both pages; any change rechecks field visibility and
	 * rebuilds runway wind texts for both pages, not just the edited one.
	 */
	private TextWatcher windwatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			checkParams(rootView.findViewById(R.id.departure));
			checkParams(rootView.findViewById(R.id.arrival));
			updateRunways(rootView.findViewById(R.id.departure));
			updateRunways(rootView.findViewById(R.id.arrival));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Above zero while fields are filled or restored programmatically; listeners test it to skip
	 * focus moves and automatic spinner opening that should only follow user input.
	 */
	int updating = 0;
	
	/**
	 * Listens on an airport ident field; lastVal starts as the field's initial text so only a real
	 * change, or a dropdown selection, posts a refill.
	 */
	private class KeyListener implements TextWatcher,
			AdapterView.OnItemSelectedListener {
		String lastVal;

		public KeyListener(TextView tv) {
			super();
			lastVal = tv.getText().toString();
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			ScratchPadFragment.this.post(update);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			ScratchPadFragment.this.post(update);
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			String cur = arg0.toString();
			if (!cur.equals(lastVal)) {
				lastVal = cur;
				ScratchPadFragment.this.post(update);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Added to temperature, dewpoint and altimeter fields; recomputes density altitude on both
	 * pages.
	 */
	private TextWatcher temppresswatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			updateDensityAlt(rootView.findViewById(R.id.departure));
			updateDensityAlt(rootView.findViewById(R.id.arrival));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Walks up to the enclosing ScrollView to find the page. Position 0 is "Not selected", and
	 * position n maps to runway checkbox n-1 because runwayAdapter lists them in that order. The
	 * assist gets size, grass surface for names starting TURF or SOD, and magnetic alignment from
	 * the runway's true alignment minus the declination at its position; the Location tag feeds
	 * updatePosition.
	 */
	private AdapterView.OnItemSelectedListener runwaylistener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			View scrollView = parent;
			while (!(scrollView instanceof ScrollView))
				scrollView = (View) scrollView.getParent();
			int num = parent.getSelectedItemPosition();
			VisualAssist va = (VisualAssist) scrollView.findViewById(R.id.runwayassist);
			TextView windReadingTxt = (TextView) scrollView
					.findViewById(R.id.runwayheading);
			TextView rwyOrientLabel = (TextView) scrollView
			.findViewById(R.id.runwayorientlabel);
			TextView rwyWindLabel = (TextView) scrollView
			.findViewById(R.id.runwaywindlabel);
			if (num == 0 || nolocation) {
				va.setVisibility(View.GONE);
				rwyOrientLabel.setVisibility(View.GONE);
				rwyWindLabel.setVisibility(View.GONE);
				if (windReadingTxt != null)
					windReadingTxt.setVisibility(View.GONE);
			} else {
				rwyOrientLabel.setVisibility(View.VISIBLE);
				va.setVisibility(View.VISIBLE);
				LinearLayout gl = (LinearLayout) scrollView
						.findViewById(R.id.runways);
				
				Runway rw = (Runway) ((CheckBox) gl.getChildAt(num - 1))
						.getTag();
				Location rwl = new Location("scratchpad");
				rwl.setLatitude(Float.parseFloat(rw.lat));
				rwl.setLongitude(Float.parseFloat(rw.lon));
				va.setRunwaySize(Integer.parseInt(rw.length), Integer.parseInt(rw.width));
				va.setIsGrass(rw.surface.startsWith("TURF") || rw.surface.startsWith("SOD"));
				va.setRunwayName(rw.runway);
				va.setIdentifier("a-" + rw.runway);
				va.setRunwayAlignment(Math.round(Float.parseFloat(rw.align) - (new GeoPoint(rwl)).getDeclination()));
				va.setTag(rwl);
				
				if (windReadingTxt != null) {
					windReadingTxt.setVisibility(View.VISIBLE);
					windReadingTxt.setText("Runway Heading is " + rw.align);
				}
				// check to see if a windsock is entered
				updateWindsock(scrollView);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * The windsock direction is set only when speed is above 0 and the selected direction parses
	 * to a positive number; calm, empty or non-numeric input falls back to 0 through the catch.
	 * The label shows windSituation's text or hides when that returns null.
	 */
	private void updateWindsock(View scrollView) {
		VisualAssist va = (VisualAssist) scrollView.findViewById(R.id.runwayassist);
		
		Spinner windDir = (Spinner) scrollView.findViewById(R.id.winddir);
		EditText windSpd = (EditText) scrollView.findViewById(R.id.windspd);
		TextView rwyWindLabel = (TextView) scrollView.findViewById(R.id.runwaywindlabel);

		try {
			int ws = Integer.parseInt(windSpd.getText().toString());
			if (ws > 0) {
				int wd = Integer.parseInt(windDir.getSelectedItem().toString());
				if (wd > 0)
					va.setWindDir(wd);
				else
					va.setWindDir(0);
			} else {
				va.setWindDir(0);
			}
		} catch (Exception e) {
			va.setWindDir(0);
		}
		
		String wx = windSituation(scrollView, null);
		if (wx != null) {
			rwyWindLabel.setText("Runway Wind: " + wx);
			rwyWindLabel.setVisibility(View.VISIBLE);
		} else {
			rwyWindLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With rcb null the runway comes from the runway spinner, and position 0 or a position past
	 * the checkbox count returns null. Any unparsable wind direction, speed or alignment, such as
	 * "calm", also returns null. A missing or lower gust is taken as equal to the speed, so the
	 * range collapses to one number.
	 */
	String windSituation(View scrollView, CheckBox rcb) {
		if (rcb == null) {
			Spinner rwy = (Spinner) scrollView.findViewById(R.id.runway);
			LinearLayout gl = (LinearLayout) scrollView
					.findViewById(R.id.runways);
			int rwycnt = gl.getChildCount();
			int num = rwy.getSelectedItemPosition();
			if (num < 1)
				return null;
			if (num > rwycnt)
				return null;
			rcb = (CheckBox) gl.getChildAt(num - 1);
		}
		Runway r = (Runway) rcb.getTag();
		
		String windStr = ((EditText) scrollView.findViewById(R.id.windspd)).getText().toString();
		String dirStr = ((Spinner) scrollView.findViewById(R.id.winddir)).getSelectedItem().toString();
		String gustStr = ((EditText) scrollView.findViewById(R.id.windgust)).getText().toString();

		try {
			float wd = Float.parseFloat(dirStr);
			float rd = Float.parseFloat(r.align);
			float ws = Float.parseFloat(windStr);
			float wg = 0;
			try {
				wg = Float.parseFloat(gustStr);
			} catch (Exception e) {
			}
			if (wg < ws)
				wg = ws;

			// Wind 300 at 10 gusting 15 on runway alignment 270 gives dif = 30°: crosswind 5 to
			// 7.5 (rounds to "5-8 from right") and headwind 8.66 to 12.99 ("9-13 on nose").
			float dif = deg2rad(wd) - deg2rad(rd); 
			// The side is taken across north as well: wind 350 on runway 010 is from the left.
			if (dif > Math.PI) dif -= 2 * Math.PI;
			else if (dif < -Math.PI) dif += 2 * Math.PI;
			float adif = Math.abs(dif);
			// Unwrapped difference, so both sides of north count: |350 - 10| = 340 is above 270
			// and reads as on the nose. At exactly 90 or 270 neither nose nor tail is appended.
			float adifdeg = Math.abs(wd - rd);
			
			float xMin = (float) Math.abs((ws * Math.sin(adif)));
			float xMax = (float) Math.abs((wg * Math.sin(adif)));
			
			float hMin = (float) Math.abs((ws * Math.cos(adif)));
			float hMax = (float) Math.abs((wg * Math.cos(adif)));
			
			String xStr = Integer.toString(Math.round(xMin));
			if (Math.round(xMin) != Math.round(xMax)) {
				xStr += "-" + Integer.toString(Math.round(xMax));
			}

			String hStr = Integer.toString(Math.round(hMin));
			if (Math.round(hMin) != Math.round(hMax)) {
				hStr += "-" + Integer.toString(Math.round(hMax));
			}

			String crossStr;
			// Crosswind reads "none" only when the wrapped difference is exactly zero.
			if (dif < 0)
				crossStr = xStr + " from left";
			else if (dif > 0)
				crossStr = xStr + " from right";
			else
				crossStr = "none";

			if (hMin == 0)
				hStr = "none";
			else if (adifdeg > 90 && adifdeg < 270)
				hStr += " on tail";
			else if (adifdeg < 90 || adifdeg > 270)
				hStr += " on nose";

			return crossStr + ", " + hStr;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Runs the document download on a background thread named after the plate, with a progress
	 * dialog; the button is handed to the runnable along with the plate.
	 */
	private void beginDownload(Plate plate, Button b) {
		if (plate == null || b == null)
			return;
		String name = "Download " + plate.name;
		BaseActivity.backgroundTaskImmediate(new Thread(new DetailFragment.DocumentRunnable(
				baseActivity, plate, b, null,
				new SimpleProgressDialog(baseActivity, name)), name));
	}

	/**
	 * Shared by the ATIS, wind direction, visibility, ceiling, departure type and departure
	 * frequency spinners. Visibility checks and runway texts always update; focus chaining runs
	 * only while updating is 0. For ATIS and visibility, the first callback just marks the next
	 * spinner's tag, and later ones open that spinner.
	 */
	private AdapterView.OnItemSelectedListener windlistener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			View scrollView = parent;
			while (!(scrollView instanceof ScrollView))
				scrollView = (View) scrollView.getParent();
			checkParams(scrollView);
			if (parent == scrollView.findViewById(R.id.winddir)) {
				updateRunways(scrollView);
			}
			if (updating > 0)
				return;
			if (parent == scrollView.findViewById(R.id.atisver)) {
				if (scrollView.findViewById(R.id.winddir).getTag() == null) {
					scrollView.findViewById(R.id.winddir).setTag(
							(Boolean) true);
				} else {
					scrollView.findViewById(R.id.winddir).performClick();
				}
			}
			if (parent == scrollView.findViewById(R.id.winddir)) {
				((EditText) scrollView.findViewById(R.id.windspd))
						.selectAll();
				scrollView.findViewById(R.id.windspd).requestFocus();
			}
			if (parent == scrollView.findViewById(R.id.visibility)) {
				if (scrollView.findViewById(R.id.ceilingtype).getTag() == null) {
					scrollView.findViewById(R.id.ceilingtype).setTag(
							(Boolean) true);
				} else {
					scrollView.findViewById(R.id.ceilingtype).performClick();
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * The spinner's tag holds the resource id of the airport field for its page, set in fillData.
	 * Position 0 is the "No … Procedure" entry, so it and an unknown chart hide the button;
	 * otherwise the button is prepared for the plate and tagged with it.
	 */
	private AdapterView.OnItemSelectedListener chartlistener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String charttxt = parent.getSelectedItem().toString();
			String aptident = ((EditText) rootView.findViewById((Integer) parent.getTag()))
					.getText().toString();
			Button b = (Button) ((View) parent.getParent()).findViewById(R.id.viewordownload);
			Plate plate = tpp.plateByName(baseActivity, aptident, charttxt);
			if (plate != null && position > 0) {
				(new DetailFragment.UpdateButton(b, plate)).run();
				b.setTag(plate);
				b.setOnClickListener(diagramer);
				b.setVisibility(View.VISIBLE);
			} else
				b.setVisibility(View.GONE);
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Shows the tagged plate if its file exists, otherwise starts its download.
	 */
	private View.OnClickListener diagramer = new View.OnClickListener() {
		public void onClick(View v) {
			Plate plate = (Plate) v.getTag();
			if (plate.exists()) {
				plate.show(baseActivity);
			} else {
				beginDownload(plate, (Button) v);
			}
		}
	};

	/**
	 * Rebuilds the runway checkboxes from the cursor, one per row in cursor order. The id is the
	 * part of the ident after its last '-', so "X-Y" gives "Y". When the runway name does not
	 * start with that id its two halves are swapped, so "36/18" with id "18" becomes "18/36".
	 */
	private void fillRunways(View scrollView, Cursor c) {
		LinearLayout gl = (LinearLayout) scrollView.findViewById(R.id.runways);
		gl.removeAllViews();
		for (int n = 0, cnt = c.getCount(); n < cnt; n++) {
			c.moveToPosition(n);
			CheckBox rcb = (CheckBox) inflater.inflate(
					R.layout.scratchpad_rwy_checkbox, null);
			Runway rw = new Runway();
			String ids[] = c.getString(2).split("-");
			rw.runwayid = ids[ids.length - 1];
			rw.length = c.getString(0);
			rw.width = c.getString(1);
			rw.align = c.getString(3);
			rw.lat = c.getString(4);
			rw.lon = c.getString(5);
			rw.surface = c.getString(6);
			rw.runway = c.getString(7);
			rw.pattern = c.getString(8);
			if (!rw.runway.startsWith(rw.runwayid)) {
				// just in case
				String[] rdirs = rw.runway.split("/");
				if (rdirs.length > 1) {
					rw.runway = rdirs[1] + "/" + rdirs[0];
				}
			}
			rcb.setTag(rw);
			updateRunway(rcb, scrollView);
			gl.addView(rcb, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Label is "id - length×width (pattern traffic)", plus a second line with the crosswind text
	 * when windSituation can compute one.
	 */
	private void updateRunway(CheckBox cb, View scrollView) {
		Runway rw = (Runway) cb.getTag();
		String cbtxt = rw.runwayid + " - " + rw.length + "\u00d7" + rw.width;
		cbtxt += " (" + rw.pattern + " traffic)";
		String wxtxt = windSituation(scrollView, cb);
		if (wxtxt != null)
			cbtxt += "\n" + wxtxt;
		cb.setText(cbtxt);
	}
	
	/**
	 * Refreshes every runway label, then the windsock for the selected runway.
	 */
	private void updateRunways(View scrollView) {
		LinearLayout gl = (LinearLayout) scrollView.findViewById(R.id.runways);
		int rwycnt = gl.getChildCount();
		for (int n = 0; n < rwycnt; n++) {
			CheckBox rcb = (CheckBox) gl.getChildAt(n);
			updateRunway(rcb, scrollView);
		}
		updateWindsock(scrollView);
	}


	/**
	 * Index 0 is "Not selected" followed by one entry per checkbox in the same order, which keeps
	 * spinner position n pointing at checkbox n-1.
	 */
	private ArrayAdapter<String> runwayAdapter(View scrollView) {
		LinearLayout gl = (LinearLayout) scrollView.findViewById(R.id.runways);
		int rwycnt = gl.getChildCount();
		String rwystr[] = new String[rwycnt + 1];
		rwystr[0] = "Not selected";
		for (int n = 0; n < rwycnt; n++) {
			Runway rw = (Runway) ((CheckBox) gl.getChildAt(n)).getTag();
			rwystr[n + 1] = rw.runwayid + " - " + rw.length + "\u00d7" + rw.width;
		}
		ArrayAdapter<String> rwyadapter = new ArrayAdapter<String>(
				baseActivity, android.R.layout.simple_spinner_item,
				rwystr);
		rwyadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return rwyadapter;
	}

	/**
	 * All values stay as the strings read from the cursor and are parsed only where used, so bad
	 * data surfaces at that use.
	 */
	private class Runway {
		String runwayid;
		String length;
		String width;
		String align;
		String lat;
		String lon;
		String surface;
		String runway;
		String pattern;
	}

	/**
	 * Returns "None" when the spinner is missing or has no selection; updateMapPage uses the
	 * result as a name prefix.
	 */
	private String getSpinner(int id) {
		try {
			return ((Spinner) rootView.findViewById(id)).getSelectedItem()
					.toString();
		} catch (Exception e) {
			return "None";
		}
	}

	/**
	 * Returns true so the editor action is consumed after the event is logged.
	 */
	private TextView.OnEditorActionListener eventadder2 = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			addEvent();
			return true;
		}
	};

	private View.OnClickListener eventadder = new View.OnClickListener() {
		public void onClick(View arg0) {
			addEvent();
		}
	};

	/**
	 * toString returns the label because the spinner's ArrayAdapter displays it; hint and
	 * inputtype are applied to the text field on selection.
	 */
	private class event {
		String label;
		String hint;
		int inputtype;

		public event(String label, String hint, int inputtype) {
			super();
			this.label = label;
			this.hint = hint;
			this.inputtype = inputtype;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Order matters: eventlistener indexes this array by spinner position.
	 */
	private event allevents[] = {
			new event("Frequency Change", "e.g. 118.05",
					InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL),
			new event("Altimeter Setting", "e.g. 29.92",
					InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL),
			new event("Altitude Change", "e.g. 030", InputType.TYPE_CLASS_NUMBER),
			new event("Heading Assignment", "e.g. 080",
					InputType.TYPE_CLASS_NUMBER),
			new event("Cleared Arrival", "e.g. BEERT4",
					InputType.TYPE_CLASS_TEXT),
			new event("Cleared Approach", "e.g. ILS-18L",
					InputType.TYPE_CLASS_TEXT),
			new event("Cleared To Land", "e.g. 18L", InputType.TYPE_CLASS_TEXT),
			new event("Crossing Restriction", "e.g. 30 E of MEM at 060",
					InputType.TYPE_CLASS_TEXT),
			new event("Routing Change", "e.g. KHSV MEM KMEM",
					InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
			new event("Squawk", "e.g. 1200", InputType.TYPE_CLASS_NUMBER),
			new event("Clearance Limit", "e.g. LDK",
					InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
			new event("Other", "e.g. Signature is FBO", InputType.TYPE_CLASS_TEXT), };

	/**
	 * Clears the text, applies the hint and input type for the chosen event, and prefills routing
	 * changes with the scratch route and arrival, approach or landing runway events with the
	 * matching spinner's selection when one is chosen.
	 */
	private AdapterView.OnItemSelectedListener eventlistener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			EditText et = (EditText) rootView.findViewById(R.id.eventtext);
			et.requestFocus();
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setHint(allevents[position].hint);
			et.setInputType(allevents[position].inputtype);
			et.setText(null);
			if (allevents[position].label.equals("Routing Change")) {
				et.setText(getScratchRoute());
			} else if (allevents[position].label.equals("Cleared Arrival")) {
				Spinner sp = (Spinner) rootView.findViewById(R.id.arrivalprocedure);
				if (sp != null && sp.getSelectedItemPosition() > 0) {
					et.setText(sp.getSelectedItem().toString());
				}
			} else if (allevents[position].label.equals("Cleared Approach")) {
				Spinner sp = (Spinner) rootView.findViewById(R.id.approachprocedure);
				if (sp != null && sp.getSelectedItemPosition() > 0) {
					et.setText(sp.getSelectedItem().toString());
				}
			} else if (allevents[position].label.equals("Cleared To Land")) {
				Spinner sp = (Spinner) rootView.findViewById(R.id.arrival).findViewById(R.id.runway);
				if (sp != null && sp.getSelectedItemPosition() > 0) {
					et.setText(sp.getSelectedItem().toString());
				}
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * With empty true it holds a single row of empty strings, so fillData can still read c1's
	 * columns and its length checks see "" for an unknown airport; with false it has no rows and
	 * the loops over it do nothing.
	 */
	private Cursor emptyCursor(String[] feilds, boolean empty) {
		MatrixCursor mx = new MatrixCursor(feilds);
		if (empty) {
			String[] row = new String[feilds.length];
			for (int n = 0; n < row.length; n++)
				row[n] = "";
			mx.addRow(row);
		}
		return mx;
	}

	/**
	 * Elevation comes from the tag fillData stored; a null tag or any empty temperature, dewpoint
	 * or altimeter field throws while unboxing, the exception is dropped and the line is hidden.
	 */
	private void updateDensityAlt(View scrollView) {
		Double density = null;
		try {
			int elev = 0;
			elev = (Integer) ((TextView) scrollView.findViewById(R.id.elevation)).getTag(R.id.TAG_ELEVATION);
			Double temp = getVal(scrollView, R.id.temperature);
			Double dewp = getVal(scrollView, R.id.dewpoint);
			Double alt = normalizeAltimeter(getVal(scrollView, R.id.altimeter));
			density = getDensityAltitude(elev, temp, dewp, alt);
		} catch (Exception e) {
		} finally {
			TextView densityAlt = (TextView) scrollView
					.findViewById(R.id.densityalt);
			if (density != null) {
				densityAlt.setText("Density Altitude "
						+ density.intValue() + " ft");
				densityAlt.setVisibility(View.VISIBLE);
			} else {
				densityAlt.setVisibility(View.GONE);
			}
		}	
	}
	
	/**
	 * Airport rows are those whose ident has no '-', and runway rows those whose ident has one,
	 * both matched on the upper-cased, trimmed ident. An unknown ident fills the page from
	 * placeholder cursors, and a query failure closes what is open and leaves the page as it was.
	 */
	private void fillData(String ident, View scrollView) {
		Cursor c1 = null;
		try {
			c1 = baseActivity.db.query("airports", fields, "ident not like '%-%' and icao=?",
					new String[] { ident.toUpperCase().trim() }, null, null, null);
		} catch (Exception e) {
			Database.safeCloseCursor(c1);
			return;
		}
		Cursor c2 = null;
		ArrayList<Plate> plates;
		Plate facil;
		Cursor c3 = null;
		try {
			if (c1.moveToFirst()) {
				String arCode = ident.toUpperCase().trim();
				c2 = baseActivity.db.query("freqs", ffields, "icao=?",
						new String[] { ident.toUpperCase().trim() }, null, null, null);
				plates = tpp.platesByIdent(baseActivity, arCode);
				if (plates == null) {
					plates = new ArrayList<Plate>();
				}
				c3 = baseActivity.db.query("airports", rfields, "ident LIKE '%-%' AND icao=?",
								new String[] { ident.toUpperCase().trim() },
								null, null, null);
				facil = afd.plateByIdent(baseActivity, arCode);
			} else {
				c1.close();
				c1 = emptyCursor(fields, true);
				c2 = emptyCursor(ffields, false);
				plates = new ArrayList<Plate>();
				c3 = emptyCursor(rfields, false);
				facil = null;
			}
		} catch (Exception e) {
			Database.safeCloseCursor(c1);
			Database.safeCloseCursor(c2);
			Database.safeCloseCursor(c3);
			return;
		}
	
		// Raised from here until the end so adapter changes and selections below don't trigger
		// focus jumps; every path after this point reaches the matching decrement unless an
		// exception escapes.
		updating++;

		c1.moveToFirst();

		TextView airportInfo = (TextView) scrollView.findViewById(R.id.info);
		airportInfo.setText(c1.getString(1));
		TextView airportCity = (TextView) scrollView.findViewById(R.id.city);
		airportCity.setText(c1.getString(2).length() > 0 ? c1
				.getString(2) + ", " + c1.getString(3) : "");

		TextView airportElevation = (TextView) scrollView
				.findViewById(R.id.elevation);
		Integer elev = null;
		if (c1.getString(7).length() > 0) {
			// Converted with the meters-to-feet factor: 100 becomes 328 ft. An empty column leaves
			// elev null and shows "Unknown".
			elev = (int) Math.round(c1.getFloat(7) * 3.280839895);
		}
		airportElevation.setText("Elevation "
				+ (elev != null ? elev + " ft" : "Unknown"));
		// Stored for updateDensityAlt; null when the elevation is unknown.
		airportElevation.setTag(R.id.TAG_ELEVATION, elev);

		TextView airportWeather = (TextView) scrollView.findViewById(R.id.atis);
		String contents = "";
		// ATIS frequencies come first, then the two AWOS entries from the airport row.
		for (int n = 0, cnt = c2.getCount(); n < cnt; n++) {
			c2.moveToPosition(n);
			if (c2.getString(0).contains("ATIS")) {
				contents += c2.getString(1) + " (" + c2.getString(0) + ")\n";
			}
		}
		if (c1.getString(4) != null && c1.getString(4).length() > 0)
			contents += c1.getString(4) + " (AWOS)\n";
		if (c1.getString(5) != null && c1.getString(5).length() > 0)
			contents += c1.getString(5) + " (AWOS)\n";

		// trim drops the trailing newline; with no sources only the heading remains.
		airportWeather.setText(("Weather Reporting:\n"
				+ contents).trim());

		Spinner sp = (Spinner) scrollView.findViewById(R.id.atisver);
		sp.setOnItemSelectedListener(windlistener);

		sp = (Spinner) scrollView.findViewById(R.id.winddir);
		sp.setOnItemSelectedListener(windlistener);

		EditText et = (EditText) scrollView.findViewById(R.id.windspd);
		et.addTextChangedListener(windwatcher);
		// Enter in the wind speed field moves focus to the gust field with its text selected.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				View scrollView = v;
				if (updating > 0)
					return false;

				while (!(scrollView instanceof ScrollView)) {
					scrollView = (View) scrollView.getParent();
				}
				scrollView.findViewById(R.id.windgust).requestFocus();
				((EditText) scrollView.findViewById(R.id.windgust)).selectAll();
				return true;
			}
		});

		et = (EditText) scrollView.findViewById(R.id.windgust);
		et.addTextChangedListener(windwatcher);
		// Enter in the gust field opens the visibility spinner; returning false leaves the default
		// action in place.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				View scrollView = v;
				if (updating > 0)
					return false;
				while (!(scrollView instanceof ScrollView)) {
					scrollView = (View) scrollView.getParent();
				}
				scrollView.findViewById(R.id.visibility).performClick();
				return false;
			}
		});

		sp = (Spinner) scrollView.findViewById(R.id.visibility);
		sp.setOnItemSelectedListener(windlistener);

		sp = (Spinner) scrollView.findViewById(R.id.ceilingtype);
		sp.setOnItemSelectedListener(windlistener);

		et = (EditText) scrollView.findViewById(R.id.temperature);
		et.addTextChangedListener(temppresswatcher);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				View scrollView = v;
				if (updating > 0)
					return false;

				while (!(scrollView instanceof ScrollView)) {
					scrollView = (View) scrollView.getParent();
				}
				scrollView.findViewById(R.id.dewpoint).requestFocus();
				return true;
			}
		});

		et = (EditText) scrollView.findViewById(R.id.dewpoint);
		et.addTextChangedListener(temppresswatcher);
		et = (EditText) scrollView.findViewById(R.id.altimeter);
		et.addTextChangedListener(temppresswatcher);

		// Enter in the altimeter field scrolls so the last runway checkbox is on screen.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				View scrollView = v;
				if (updating > 0)
					return false;
				while (!(scrollView instanceof ScrollView)) {
					scrollView = (View) scrollView.getParent();
				}
				final LinearLayout ll = (LinearLayout) scrollView
						.findViewById(R.id.runways);
				if (ll.getChildCount() > 0) {
					View cb = ll.getChildAt(ll.getChildCount() - 1);
					cb.requestRectangleOnScreen(new Rect(0, 0, 10, cb
							.getHeight() + 10), true);
				}
				return true;
			}
		});

		sp = (Spinner) scrollView.findViewById(R.id.departuretype);
		if (sp != null)
			sp.setOnItemSelectedListener(windlistener);

		// Must run before the runway spinner's adapter is built, since runwayAdapter reads the
		// checkboxes created here.
		fillRunways(scrollView, c3);

		TextView twrInfo = (TextView) scrollView.findViewById(R.id.clearance);
		// Prefers CLEARANCE entries, falls back to GROUND entries, and only then adds the fixed
		// phone line.
		if (twrInfo != null) {
			contents = "Clearance Delivery:\n";
			boolean found = false;
			for (int n = 0, cnt = c2.getCount(); n < cnt; n++) {
				c2.moveToPosition(n);
				if (c2.getString(0).contains("CLEARANCE")) {
					contents += c2.getString(1) + " (" + c2.getString(0)
							+ ")\n";
					found = true;
				}
			}
			if (!found) {
				for (int n = 0, cnt = c2.getCount(); n < cnt; n++) {
					c2.moveToPosition(n);
					if (c2.getString(0).contains("GROUND")) {
						contents += c2.getString(1) + " (" + c2.getString(0)
								+ ")\n";
						found = true;
					}
				}
			}
			if (!found) {
				contents += "1-888-766-8267 (Flight Service Clearance)\n";
			}
			contents = contents.trim();
			twrInfo.setText(contents);
		}

		// Only the departure page has this spinner, so its clear button resets the departure page,
		// with force set so all fields empty.
		sp = (Spinner) scrollView.findViewById(R.id.departureprocedure);
		if (sp != null) {
			((Button) scrollView.findViewById(R.id.clear)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					updating++;
					View scrollView = rootView.findViewById(R.id.departure);
					loadSettings(scrollView, "departure", true);
					updating--;
				}
			});
			ArrayList<String> stars = new ArrayList<String>();
			for (Plate i : plates) {
				// DP and DPO charts fill the list; names containing ", CONT" are left out.
				if ((i.type.equals("DP") || i.type.equals("DPO"))
						&& !i.name.contains(", CONT"))
					stars.add((i).name);
			}
			if (stars.size() > 0) {
				stars.add(0, "No Departure Procedure");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						baseActivity,
						android.R.layout.simple_spinner_item, stars
								.toArray(new String[stars.size()]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(adapter);
				sp.setVisibility(View.VISIBLE);
			} else {
				sp.setVisibility(View.GONE);
			}
			// Tells chartlistener which airport field to read the ident from.
			sp.setTag(R.id.depapt);
			Button b4 = (Button) ((View) sp.getParent()).findViewById(R.id.viewordownload);
			b4.setVisibility(View.GONE);
			sp.setOnItemSelectedListener(chartlistener);
		}

		sp = (Spinner) scrollView.findViewById(R.id.arrivalprocedure);
		if (sp != null) {
			((Button) scrollView.findViewById(R.id.clear)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					updating++;
					View scrollView = rootView.findViewById(R.id.arrival);
					loadSettings(scrollView, "arrival", true);
					updating--;
				}
			});

			ArrayList<String> stars = new ArrayList<String>();
			for (Plate i : plates) {
				if (i.type.equals("STAR") && !i.name.contains(", CONT"))
					stars.add((i).name);
			}
			if (stars.size() > 0) {
				stars.add(0, "No Arrival Procedure");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						baseActivity,
						android.R.layout.simple_spinner_item, stars
								.toArray(new String[stars.size()]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(adapter);
				sp.setVisibility(View.VISIBLE);
			} else {
				sp.setVisibility(View.GONE);
			}
			Button b4 = (Button) ((View) sp.getParent()).findViewById(R.id.viewordownload);
			b4.setVisibility(View.GONE);
			sp.setTag(R.id.arrapt);
			sp.setOnItemSelectedListener(chartlistener);
		}
		
		sp = (Spinner) scrollView.findViewById(R.id.approachprocedure);
		
		Button b = (Button) scrollView.findViewById(R.id.airportdiagram);
		b.setVisibility(View.GONE);
		// When several APD plates match, the last one sets the button's tag.
		for (Plate plate : plates) {
			if (plate.type.equals("APD") && !plate.name.contains(", CONT")) {
				if (plate.exists())
					b.setText("View Airport Diagram");
				else
					b.setText("Download Airport Diagram");
				b.setVisibility(View.VISIBLE);
				b.setTag(plate);
			}
		}
		b.setOnClickListener(diagramer);

		b = (Button) scrollView.findViewById(R.id.facilitydirectory);
		b.setVisibility(View.GONE);
		if (facil != null) {
			if (facil.exists())
				b.setText("View Facility Directory");
			else
				b.setText("Download Facility Directory");
			b.setVisibility(View.VISIBLE);
			b.setTag(facil);
		}
		b.setOnClickListener(diagramer);

		b = (Button) scrollView.findViewById(R.id.takeoffminimums);
		if (b != null) {
			b.setVisibility(View.GONE);
			for (Plate plate : plates) {
				if (plate.type.equals("MIN") && plate.name.contains("TAKE")) {
					if (plate.exists())
						b.setText("View Takeoff Minimums");
					else
						b.setText("Download Takeoff Minimums");
					b.setVisibility(View.VISIBLE);
					b.setTag(plate);
				}
			}
			b.setOnClickListener(diagramer);
		}

		b = (Button) scrollView.findViewById(R.id.lahso);
		if (b != null) {
			b.setVisibility(View.GONE);
			for (Plate plate : plates) {
				if (plate.type.equals("LAH")) {
					if (plate.exists())
						b.setText("View Land Hold Short");
					else
						b.setText("Download Land Hold Short");
					b.setVisibility(View.VISIBLE);
					b.setTag(plate);
				}
			}
			b.setOnClickListener(diagramer);
		}

		// Approaches are for the arrival airport, hence the arrapt tag.
		if (sp != null) {
			ArrayList<String> iaps = new ArrayList<String>();
			for (Plate i : plates) {
				if (i.type.equals("IAP") && !i.name.contains(", CONT"))
					iaps.add((i).name);
			}
			if (iaps.size() > 0) {
				iaps.add(0, "No Approach Procedure");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						baseActivity,
						android.R.layout.simple_spinner_item, iaps
								.toArray(new String[iaps.size()]));
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sp.setAdapter(adapter);
				sp.setVisibility(View.VISIBLE);
			} else {
				sp.setVisibility(View.GONE);
			}
			sp.setTag(R.id.arrapt);
			((View) sp.getParent()).findViewById(R.id.viewordownload).setVisibility(View.GONE);
			sp.setOnItemSelectedListener(chartlistener);
		}

		// "Not selected" is first and "Other..." is last; checkParams shows the custom frequency
		// field when the last item is chosen.
		sp = (Spinner) scrollView.findViewById(R.id.departurefreqs);
		if (sp != null) {
			ArrayList<String> freqs = new ArrayList<String>();
			freqs.add("Not selected");
			for (int n = 0; n < c2.getCount(); n++) {
				c2.moveToPosition(n);
				if (c2.getString(0).contains("DEPARTURE")) {
					freqs.add(c2.getString(1) + " (" + c2.getString(0) + ")");
				}
			}
			freqs.add("Other...");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(baseActivity,
					android.R.layout.simple_spinner_item,
					freqs.toArray(new String[freqs.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);
			sp.setOnItemSelectedListener(windlistener);
		}

		sp = (Spinner) scrollView.findViewById(R.id.runway);
		sp.setAdapter(runwayAdapter(scrollView));
		sp.setOnItemSelectedListener(runwaylistener);
		TextView twrInfo_1 = (TextView) scrollView.findViewById(R.id.tower);
		contents = "";
		for (int n = 0, cnt = c2.getCount(); n < cnt; n++) {
			c2.moveToPosition(n);
			if (c2.getString(0).contains("TOWER")) {
				contents += c2.getString(1) + " (" + c2.getString(0) + ")\n";
			}
		}
		if (contents.length() > 0) {
			contents = "Tower:\n" + contents;
			// The CTAF/UNICOM frequency is appended after tower entries, or shown alone when there
			// is no tower.
			contents = (c1.getString(6).length() > 0) ? contents
					+ "CTAF/UNICOM:\n" + c1.getString(6) + "\n" : contents;
			contents = contents.trim();
			twrInfo_1.setText(contents);
			twrInfo_1.setVisibility(View.VISIBLE);
		} else if (c1.getString(6).length() > 0) {
			twrInfo_1.setText("CTAF/UNICOM:\n" + c1.getString(6));
			twrInfo_1.setVisibility(View.VISIBLE);
		} else {
			twrInfo_1.setText("");
			twrInfo_1.setVisibility(View.GONE);
		}

		TextView gndInfo = (TextView) scrollView.findViewById(R.id.ground);
		contents = "";
		for (int n = 0, cnt = c2.getCount(); n < cnt; n++) {
			c2.moveToPosition(n);
			if (c2.getString(0).contains("GROUND")) {
				contents += c2.getString(1) + " (" + c2.getString(0) + ")\n";
			}
		}
		if (contents.length() > 0) {
			contents = "Ground Control\n" + contents;
			gndInfo.setText(contents.trim());
			gndInfo.setVisibility(View.VISIBLE);
		} else {
			gndInfo.setText(contents);
			gndInfo.setVisibility(View.GONE);
		}

		CheckBox cb = (CheckBox) scrollView.findViewById(R.id.voidtimegiven);
		if (cb != null) {
			cb.setOnCheckedChangeListener(voidtimelistener);
		}
	
		// All three cursors are closed here on the normal path, including placeholders.
		c1.close();
		c2.close();
		c3.close();

		// Recomputed now that the elevation tag holds the new airport's value.
		updateDensityAlt(scrollView);
		updating--;
	}

	/**
	 * Shows the void time field only while its checkbox is checked.
	 */
	private CompoundButton.OnCheckedChangeListener voidtimelistener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			View scrollView = buttonView;
			while (!(scrollView instanceof ScrollView))
				scrollView = (View) scrollView.getParent();
			scrollView.findViewById(R.id.voidtime).setVisibility(
					isChecked ? View.VISIBLE : View.GONE);
		}
	};

	/**
	 * Digits are stripped from speed and gust and parsed with a leading "0", so "" gives 0 and
	 * "1a5" gives 15; an overlong number fails and stays 0. Calm hides the speed and gust fields.
	 * The gust is raised to the speed unless the user is editing it. A non-SKC ceiling reveals its
	 * altitude field and focuses it only the first time, and so does the custom departure
	 * frequency.
	 */
	private void checkParams(View viewv) {
		EditText addspeedv = (EditText) viewv.findViewById(R.id.windspd);
		View windatv = viewv.findViewById(R.id.windat);
		Spinner winddirv = (Spinner) viewv.findViewById(R.id.winddir);
		View windgv = viewv.findViewById(R.id.windg);
		EditText windgustv = (EditText) viewv.findViewById(R.id.windgust);
		Spinner ceilingtypev = (Spinner) viewv.findViewById(R.id.ceilingtype);
		View ceilingaltv = viewv.findViewById(R.id.ceilingalt);
		Spinner departuretypev = (Spinner) viewv.findViewById(R.id.departuretype);
		View departurehdgv = viewv.findViewById(R.id.departurehdg);
		Spinner departurefreqsv = (Spinner) viewv.findViewById(R.id.departurefreqs);
		View depfreqcustomv = viewv.findViewById(R.id.depfreqcustom);
		
		String winddir2 = winddirv.getSelectedItem().toString();
		int windgust2 = 0;
		try {
			windgust2 = Integer.parseInt("0"
					+ windgustv.getText().toString().replaceAll(
							"[^0-9]", ""));
		} catch (Exception e) {
		}
		int windspd2 = 0;
		try {
			windspd2 = Integer.parseInt("0"
					+ addspeedv.getText().toString().replaceAll(
							"[^0-9]", ""));
		} catch (Exception e) {
		}
		String ceiling = ceilingtypev.getSelectedItem().toString();
		boolean calm = winddir2.equals("calm");
		addspeedv.setVisibility(calm ? View.GONE : View.VISIBLE);
		windatv.setVisibility(calm ? View.GONE : View.VISIBLE);
		windgv.setVisibility(calm ? View.GONE : View.VISIBLE);
		windgustv.setVisibility(calm ? View.GONE : View.VISIBLE);

		if (!windgustv.hasFocus() && windspd2 > windgust2) {
			windgustv.setText(Integer.toString(windspd2));
		}

		if (!ceiling.equals("SKC")) {
			if (ceilingaltv.getVisibility() == View.GONE) {
				ceilingaltv.setVisibility(View.VISIBLE);
				ceilingaltv.requestFocus();
			}
		} else {
			ceilingaltv.setVisibility(View.GONE);
		}

		if (departuretypev != null) {
			// Position 1 of the departure type spinner is the choice that needs a heading.
			if (departuretypev.getSelectedItemPosition() == 1) {
				departurehdgv.setVisibility(View.VISIBLE);
			} else {
				departurehdgv.setVisibility(View.GONE);
			}
		}

		if (departurefreqsv != null) {
			if (departurefreqsv.getSelectedItemPosition() >= (departurefreqsv
					.getCount() - 1)) {
				if (depfreqcustomv.getVisibility() == View.GONE) {
					depfreqcustomv.setVisibility(View.VISIBLE);
					depfreqcustomv.requestFocus();
				}
			} else {
				depfreqcustomv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Optionally passes a new route to the activity, then adds existing plates for both airports
	 * to history: diagrams, departure takeoff minimums, procedures whose names start with the
	 * selected spinner text, and arrival LAHSO charts. When an airport had no diagram, its
	 * facility directory plate is added instead.
	 */
	public void updateMapPage(String rteplan) {
		String[] depAirport = new String[2];
		String depcode = ((EditText) rootView.findViewById(R.id.depapt)).getText()
				.toString();
		String arrcode = ((EditText) rootView.findViewById(R.id.arrapt)).getText()
				.toString();
		depAirport[0] = depcode.toUpperCase().trim();
		depAirport[1] = arrcode.toUpperCase().trim();

		if (rteplan != null)
			baseActivity.setFlightPlan(rteplan);
		String appr = getSpinner(R.id.approachprocedure);
		String dep = getSpinner(R.id.departureprocedure);
		String ars = getSpinner(R.id.arrivalprocedure);
		boolean depdone = false;
		boolean ardone = false;
		for (int n = 0; n < depAirport.length; n++) {
			String da = depAirport[n];
			ArrayList<Plate> plates = tpp.platesByIdent(baseActivity, da);
			if (plates != null)
				for (Plate i : plates) {
					boolean get = false;
					if (i.type.equals("APD")) {
						if (i.ident.equals(depcode))
							depdone = true;
						if (i.ident.equals(arrcode))
							ardone = true;
						get = true;
					}
					if (i.type.equals("MIN") && i.name.contains("TAKE")
							&& i.ident.equals(depcode))
						get = true;
					if ((i.type.equals("DP") || i.type.equals("DPO"))
							&& i.name.startsWith(dep) && i.ident.equals(depcode))
						get = true;
					if (i.type.equals("STAR") && i.name.startsWith(ars)
							&& i.ident.equals(arrcode))
						get = true;
					if (i.type.equals("IAP") && i.name.startsWith(appr)
							&& i.ident.equals(arrcode))
						get = true;
					if (i.type.equals("LAH") && i.ident.equals(arrcode))
						get = true;
					if (get && i.exists())
						baseActivity.addToHistory(i);
				}
		}
		if (!depdone || !ardone)
			for (int n = 0; n < depAirport.length; n++) {
				String da = depAirport[n];
				Plate i = afd.plateByIdent(baseActivity, da);
				if (i != null) {
					if ((i.ident.equals(depcode) && !depdone)
							|| (i.ident.equals(arrcode) && !ardone && i.exists())) {
						baseActivity.addToHistory(i);
					}
				}
			}
	}

	/**
	 * Yes passes the page's route on and No passes null; both then refresh history through
	 * updateMapPage and call done.
	 */
	public void suggestUpdateFlightplan(final String oldrte, final String newrte) {
		String msg = "The flight route on this page is:\n\n"+newrte+"\n\n";
		msg+="Would you like it to replace the old flight route of:\n\n"+oldrte+"\n\n";
		msg+="in the flight plan tab?";
		new AlertDialog.Builder(BaseActivity.getThemedContext(baseActivity))
		.setTitle("Route Changed")
		.setMessage(msg)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				updateMapPage(newrte);
				done();
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				updateMapPage(null);
				done();
			}
		}).create().show();
	}
	
	/**
	 * Keeps only the first space-separated word of each airport field, so "X Y" becomes "X", and
	 * writes it back when it differs. Tab titles 0 and 2 show the idents; the arrival page is
	 * filled before the departure page, and the briefing warning is rechecked last.
	 */
	private void fillData() {
    	AutoCompleteTextView et = (AutoCompleteTextView) rootView.findViewById(R.id.arrapt);
		String ars = et.getText().toString();
		String[] ars2 = ars.trim().split(" ");
		if (!ars2[0].equals(ars)) {
			ars = ars2[0];
			et.setText(ars);
		}
		et = (AutoCompleteTextView) rootView.findViewById(R.id.depapt);
		String dep = et.getText().toString();
		String[] dep2 = dep.trim().split(" ");
		if (!dep2[0].equals(dep)) {
			dep = dep2[0];
			et.setText(dep);
		}

		TabWidget tabs = (TabWidget) rootView.findViewById(android.R.id.tabs);
		TextView tab0 = (TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title);
		StringBuilder ident = new StringBuilder(EldaTiaActivity.isLargeScreen() ? "Departure" : "Dep");
		if (dep.length() > 0) {
			ident.append(" - ");
			ident.append(dep);
		}
		tab0.setText(ident.toString());

		TextView tab2 = (TextView) tabs.getChildTabViewAt(2).findViewById(android.R.id.title);
		ident.setLength(0);
		ident.append(EldaTiaActivity.isLargeScreen() ? "Arrival" : "Arr");
		if (ars.length() > 0) {
			ident.append(" - ");
			ident.append(ars);
		}
		tab2.setText(ident.toString());

		fillData(ars, rootView.findViewById(R.id.arrival));
		fillData(dep, rootView.findViewById(R.id.departure));

		checkBriefing();
	}

	/**
	 * Current UTC time as "HH:mm:ss Z" for event entries.
	 */
	private String getZuluTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(utc);
		return sdf.format(new Date()) + " Z";
	}

	/**
	 * Appends one row to the bottom of the event table.
	 */
	private void addEvent(String time, String type, String txt) {
		TableLayout tl = (TableLayout) rootView.findViewById(R.id.eventtable);
		View row = inflater.inflate(R.layout.enroute_entry, null);
		((TextView) row.findViewById(R.id.event_time)).setText(time);
		((TextView) row.findViewById(R.id.event_type)).setText(type);
		((TextView) row.findViewById(R.id.event_details)).setText(txt);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tl.addView(row, tl.getChildCount(), lp);
	}
	
	/**
	 * Logs the event with the current UTC time. A routing change that differs from the scratch
	 * route is split on ';': the first part becomes departure, the last arrival, and the middle
	 * parts the route, so "A;V1;B;C" gives route "V1;B". Fewer than three parts set the route to
	 * DCT.
	 */
	private void addEvent() {
		Spinner sp = (Spinner) rootView.findViewById(R.id.eventtype);
		String type = sp.getSelectedItem().toString();
		EditText et = (EditText) rootView.findViewById(R.id.eventtext);
		String txt = et.getText().toString();
		String time = getZuluTime();
		addEvent(time, type, txt);
		if (type.equals("Routing Change")
				&& !getScratchRoute().equals(et.getText().toString())) {
			String[] rte = et.getText().toString().split(";");
			String rte2 = "";
			if (rte.length > 2) {
				for (int rn = 1; rn < rte.length - 1; rn++) {
					if (rte2.length() > 0)
						rte2 += ";";
					rte2 += rte[rn];
				}
			} else {
				rte2 = "DCT";
			}

			if (rte.length > 0)
				((EditText) rootView.findViewById(R.id.depapt)).setText(rte[0]);
			if (rte.length > 1)
				((EditText) rootView.findViewById(R.id.arrapt))
						.setText(rte[rte.length - 1]);
			((EditText) rootView.findViewById(R.id.route)).setText(rte2);
		}
		et.setText("");
	}

	/**
	 * Restores the drawing saved under "scribbles", or an empty one.
	 */
	private void initScribbles() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		Scribbles s = (Scribbles) rootView.findViewById(R.id.scribblearea);
		String scribbles = settings.getString("scribbles", "");
		s.setScribbles(scribbles);
	}

    /**
     * Saves before the views go away, while rootView still holds the current values.
     */
    @Override
	public void onDestroyView() {
        saveSettings();
		super.onDestroyView();
	}

	/**
	 * Restores a page's fields only when the ident stored for that page matches the current one;
	 * "enroute" has no ident check. With force, every field is cleared instead. Each call also
	 * blanks the briefing view and event table, and re-adds stored events only when both stored
	 * idents match and force is false.
	 */
	private void loadSettings(View scrollView, String text, boolean force) {
		String dep = ((EditText) rootView.findViewById(R.id.depapt)).getText()
				.toString();
		String arr = ((EditText) rootView.findViewById(R.id.arrapt)).getText()
				.toString();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		String dep2 = settings.getString(text, "");
		boolean loadfield = true;

		if (text.equals("departure"))
			if (!dep.equals(dep2))
				loadfield = false;
		if (text.equals("arrival"))
			if (!arr.equals(dep2))
				loadfield = false;
		if (force) {
			loadfield = false;
		}

		for (int n = 0; n < savedFields.length; n++) {
			String name = getResources().getResourceName(savedFields[n]);
			String key = name + "." + text;
			View v = scrollView.findViewById(savedFields[n]);
			if (v != null) {
				if (v instanceof EditText) {
					EditText v2 = (EditText) v;
					if (loadfield) {
						v2.setText(settings.getString(key, ""));
					} else {
						v2.setText("");
					}
				} else if (v instanceof Spinner) {
					Spinner v2 = (Spinner) v;
					if (loadfield) {
						v2.setSelection(settings.getInt(key, 0));
					} else {
						// Clearing the tag makes windlistener treat the next ATIS or visibility
						// selection as a first callback again.
						if (v2.getSelectedItemId() > 0
								&& v2.getTag() instanceof Boolean) {
							v2.setTag(null);
						}
						v2.setSelection(0);
					}
				} else if (v instanceof CheckBox) {
					CheckBox v2 = (CheckBox) v;
					if (loadfield) {
						v2.setChecked(settings.getBoolean(key, false));
					} else {
						v2.setChecked(false);
					}
				} else if (v instanceof LinearLayout) {
					// Runway check states come back from the pipe-joined string in order;
					// checkboxes beyond the stored count stay unchecked.
					String vs = settings.getString(key, null);
					String[] vsv = null;
					if (vs != null) {
						vsv = vs.split("\\|");
					}
					LinearLayout ll = (LinearLayout) v;
					for (int m = 0; m < ll.getChildCount(); m++) {
						boolean ck = loadfield && (vsv != null)
								&& (m < vsv.length);
						((CheckBox) ll.getChildAt(m)).setChecked(ck ? Boolean
								.parseBoolean(vsv[m]) : false);
					}
				} else {
					Log.v("XXXXXXX", "Need to load value for " + key);
				}
			}
		}

		String enroute = settings.getString("enroute", "");
		String[] enroutes = enroute.split("\\|");
		WebView wv = (WebView) rootView.findViewById(R.id.briefingarea);
		wv.loadUrl("about:blank");
		wv.setTag("");
		TableLayout tl = (TableLayout) rootView.findViewById(R.id.eventtable);
		tl.removeAllViews();
		boolean loadenroutes = true;
		String dep2ar = settings.getString("departure", "");
		String arr2ar = settings.getString("arrival", "");
		if (!dep.equals(dep2ar))
			loadenroutes = false;
		if (!arr.equals(arr2ar))
			loadenroutes = false;
		if (force) {
			loadenroutes = false;
		}

		// Events are stored as time, type, details triplets; an incomplete trailing group is
		// ignored, and an empty string yields no events.
		if (loadenroutes)
			for (int n = 0; n < enroutes.length - 2; n += 3) {
				addEvent(enroutes[n], enroutes[n + 1], enroutes[n + 2]);
			}
	}

	/**
	 * Joins with the separator between elements; an empty array gives "".
	 */
	private String join(String[] a, String by) {
		if (a.length < 1)
			return "";
		String rv = a[0];
		for (int n = 1; n < a.length; n++) {
			rv += by + a[n];
		}
		return rv;
	}

	/**
	 * Each row adds "|time|type|details" and the leading pipe is removed, matching the triplets
	 * loadSettings reads back.
	 */
	private String getEnroute() {
		TableLayout tl = (TableLayout) rootView.findViewById(R.id.eventtable);
		String enroutes = "";
		for (int n = 0; n < tl.getChildCount(); n++) {
			View v = tl.getChildAt(n);
			enroutes += "|" + ((TextView) v.findViewById(R.id.event_time)).getText();
			enroutes += "|" + ((TextView) v.findViewById(R.id.event_type)).getText();
			enroutes += "|" + ((TextView) v.findViewById(R.id.event_details)).getText();
		}
		if (enroutes.length() > 0)
			enroutes = enroutes.substring(1);
		else
			enroutes = "";
		return enroutes;
	}

	/**
	 * The briefing view's tag holds the pair the cached briefing was for; the warning shows when
	 * it is set and differs from the current "DEP/ARR" ignoring case.
	 */
	private void checkBriefing() {
		String dep = ((EditText) rootView.findViewById(R.id.depapt)).getText()
				.toString();
		String arr = ((EditText) rootView.findViewById(R.id.arrapt)).getText()
				.toString();
		String curpair = dep + "/" + arr;
		WebView wv = (WebView) rootView.findViewById(R.id.briefingarea);
		String cachedpair = (String) wv.getTag();
		View v = rootView.findViewById(R.id.badbriefing);
		v.setVisibility(View.GONE);
		if (cachedpair != null
				&& !cachedpair.toUpperCase().equals(curpair.toUpperCase())) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ETE is passed only while the scratch route still equals the planned one.
	 */
	private void showfp() {
		Briefing.showfp(baseActivity);
		Briefing.setDeparture(((EditText) rootView.findViewById(R.id.depapt))
				.getText().toString());
		Briefing.setDest(((EditText) rootView.findViewById(R.id.arrapt)).getText()
				.toString());
		Briefing.setRoute(((EditText) rootView.findViewById(R.id.route)).getText()
				.toString());
		Briefing.setTAS(planTAS);
		Briefing.setALT(planALT);
		if (!isRouteChanged())
			Briefing.setETE(planETE);
	}

	/**
	 * Each call also rewrites the global keys for idents, events, scribbles and current tab, then
	 * the page's own fields; apply writes asynchronously.
	 */
	private void saveSettings(View scrollView, String name) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("departure", ((EditText) rootView.findViewById(R.id.depapt))
				.getText().toString());
		editor.putString("arrival", ((EditText) rootView.findViewById(R.id.arrapt))
				.getText().toString());
		editor.putString("enroute", getEnroute());
		editor.putString("scribbles", ((Scribbles) rootView.findViewById(R.id.scribblearea)).getScribbles());
		editor.putInt("currenttab", ((TabHost) rootView.findViewById(R.id.tablist)).getCurrentTab());

		for (int n = 0; n < savedFields.length; n++) {
			String key = getResources().getResourceName(savedFields[n]) + "."
					+ name;
			View v = scrollView.findViewById(savedFields[n]);
			if (v != null) {
				if (v instanceof EditText) {
					editor.putString(key, ((EditText) v).getText().toString());
				} else if (v instanceof Spinner) {
					editor.putInt(key, ((Spinner) v).getSelectedItemPosition());
				} else if (v instanceof CheckBox) {
					editor.putBoolean(key, ((CheckBox) v).isChecked());
				} else if (v instanceof LinearLayout) {
					LinearLayout ll = (LinearLayout) v;
					String[] vals = new String[ll.getChildCount()];
					for (int m = 0; m < ll.getChildCount(); m++)
						vals[m] = Boolean.toString(((CheckBox) ll
								.getChildAt(m)).isChecked());
					editor.putString(key, join(vals, "|"));
				} else {
					Log.v("XXXXXXX", "Need to save value for " + key);
				}
			}
		}

		editor.apply();
	}

    /**
     * Saves all three pages; any failure is printed and the rest skipped.
     */
    public void saveSettings() {
        try {
            saveSettings(rootView.findViewById(R.id.departure),"departure");
            saveSettings(rootView.findViewById(R.id.arrival),"arrival");
            saveSettings(rootView.findViewById(R.id.enroute),"enroute");
        } catch (Exception ex) { ex.printStackTrace(); }
    }
    
    /**
     * Loads arrival, enroute and departure in that order; the last call decides the event table.
     * updating is lowered only after a one-second delay, so late selection callbacks from the
     * restore are still suppressed.
     */
    private void loadSettings() {
    	updating++;
        try {
			loadSettings(rootView.findViewById(R.id.arrival),"arrival",false);
			loadSettings(rootView.findViewById(R.id.enroute),"enroute",false);
			loadSettings(rootView.findViewById(R.id.departure),"departure",false);
	        Briefing.loadCachedBriefing(baseActivity);
        } catch (Exception ex) { ex.printStackTrace(); }
        
		initScribbles();

		postDelayed(new Runnable() {
			public void run() {
				updating--;
			} }, 1000);
    }

    public String getPlannedRoute() { return planRTE; }
    /**
     * Builds "DEP;ROUTE;ARR" in upper case, leaving out an empty or DCT route and trimming stray
     * semicolons at either end: "aaa", "v1", "bbb" gives "AAA;V1;BBB", and an empty arrival gives
     * "AAA".
     */
    public String getScratchRoute() { 
    	String rte = ((EditText) rootView.findViewById(R.id.route)).getText().toString();
    	if (!"DCT".equals(rte) && rte.length() >= 1)
    		rte += ";";
    	else
    		rte = "";
    	return (((EditText) rootView.findViewById(R.id.depapt)).getText()
				.toString() + ";" + 
    			rte + 
				((EditText) rootView.findViewById(R.id.arrapt)).getText()
				.toString()).toUpperCase().replaceAll("^;+|;+$", "");
    }
    /**
     * True whenever the scratch route no longer equals the plan's full route string.
     */
    public boolean isRouteChanged() { return (getScratchRoute().equals(getPlannedRoute()) == false); }

	/**
	 * Reads night mode and flight details from the intent, inflates the layout and builds five
	 * tabs, then fills the airport pages, wires events, scribble pencils, E6B and briefing
	 * buttons. Saved settings are restored only afterwards by a delayed post.
	 */
	@Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(_inflater, container, savedInstanceState);

        Intent i = baseActivity.getIntent();

        BaseActivity.nightMode = i.getBooleanExtra("nightmode", false);

        // create our GUI elements from XML layout file
        LayoutInflater inflater = BaseActivity.getThemedLayoutInflater(baseActivity);
        this.inflater = inflater;
        rootView = (View) baseActivity.inflateThemedView(
                EldaTiaActivity.isLargeScreen() ? R.layout.scratchpad_large : R.layout.scratchpad,
                container);
        TabHost th = (TabHost) rootView.findViewById(R.id.tablist);
        th.setup();
        TabHost.TabSpec t1 = th.newTabSpec("departure").setContent(R.id.departure)
                .setIndicator(EldaTiaActivity.isLargeScreen() ? "Departure" : "Dep");
        TabHost.TabSpec t2 = th.newTabSpec("enroute").setContent(R.id.enroute)
                .setIndicator(EldaTiaActivity.isLargeScreen() ? "Enroute" : "Enr");
        TabHost.TabSpec t3 = th.newTabSpec("arrival").setContent(R.id.arrival)
                .setIndicator(EldaTiaActivity.isLargeScreen() ? "Arrival" : "Arr");
        TabHost.TabSpec t4 = th.newTabSpec("scribbles").setContent(R.id.scribbles)
                .setIndicator("Notes");
        TabHost.TabSpec t5 = th.newTabSpec("brief-file").setContent(R.id.briefing)
                .setIndicator(EldaTiaActivity.isLargeScreen() ? "Brief/File" : "Brief/File");
        th.addTab(t1);
        th.addTab(t2);
        th.addTab(t3);
        th.addTab(t4);
        th.addTab(t5);
        th.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String arg0) {
				if (arg0.equalsIgnoreCase("scribbles")) {
					baseActivity.hideSoftKeyboard();
				}
				if (arg0.equalsIgnoreCase("brief-file")) {
					baseActivity.hideSoftKeyboard();
				}
			}
		});

        // get flight information from extras passed in upon creation
        String d = getSafeStringExtra(i,"departure");
        String a = getSafeStringExtra(i,"arrival");
        String enroutes =  getSafeStringExtra(i,"route");
        planRTE = getSafeStringExtra(i, "plan_full");
        planTAS = getSafeStringExtra(i, "plan_tas");
        planALT = getSafeStringExtra(i, "plan_alt");
        planETE = getSafeStringExtra(i, "plan_ete");
		// The tab comes from the intent when given, otherwise from the saved preference.
		int inputTab = i.getIntExtra("currenttab", -1);
		if (inputTab < 0) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(baseActivity);
			inputTab = settings.getInt("currenttab", 0);
		}
		th.setCurrentTab(inputTab);

        tpp = new TerminalProcedures(baseActivity);
        afd = new AFD(baseActivity);

        AutoCompleteTextView acAr = (AutoCompleteTextView) rootView.findViewById(R.id.arrapt);
        acAr.setText(a);
        KeyListener arclk = new KeyListener(acAr);
        acAr.setOnItemSelectedListener(arclk);
        acAr.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        acAr.addTextChangedListener(arclk);
        acAr.setAdapter(ScratchPadFragment.airportAdapter);

        AutoCompleteTextView acDep = (AutoCompleteTextView) rootView.findViewById(R.id.depapt);
        acDep.setText(d);
        KeyListener depclk = new KeyListener(acDep);
        acDep.setOnItemSelectedListener(depclk);
        acDep.addTextChangedListener(depclk);
        acDep.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        acDep.setAdapter(ScratchPadFragment.airportAdapter);

        ((EditText) rootView.findViewById(R.id.route)).setText(enroutes);

        // The first fill runs with nolocation still true, so runway selection during it keeps the
        // assist hidden.
        fillData();
    	nolocation = false;

        ArrayAdapter<event> eventadapter = new ArrayAdapter<event>(
                baseActivity, android.R.layout.simple_spinner_item,
                allevents);
        eventadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp = (Spinner) rootView.findViewById(R.id.eventtype);
        sp.setAdapter(eventadapter);
        sp.setOnItemSelectedListener(eventlistener);

        ((Button) rootView.findViewById(R.id.addevent)).setOnClickListener(eventadder);
        ((EditText) rootView.findViewById(R.id.eventtext)).setOnEditorActionListener(eventadder2);
        ((Button) rootView.findViewById(R.id.clearevents)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                TableLayout tl = (TableLayout) rootView.findViewById(R.id.eventtable);
                tl.removeAllViews();
                loadSettings(rootView.findViewById(R.id.enroute),"enroute",true);
            }
        });
        ((ImageButton) rootView.findViewById(R.id.donescribbles)).setVisibility(View.GONE);
        ((ImageButton) rootView.findViewById(R.id.clearscribbles)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View view) {
        				((Scribbles) rootView.findViewById(R.id.scribblearea)).clear();
        			}
        		});
        ((ImageButton) rootView.findViewById(R.id.undoscribbles)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View view) {
        				((Scribbles) rootView.findViewById(R.id.scribblearea)).undo();
        			}
        		});

        ImageButton redscribbles = (ImageButton) rootView.findViewById(R.id.redscribbles);
        // Each pencil holds its off and on images as tags, which the click handlers swap between.
        redscribbles.setTag(R.string.pencil_off, (Drawable) getResources().getDrawable(R.drawable.pencil_red_off));
        redscribbles.setTag(R.string.pencil_on, (Drawable) getResources().getDrawable(R.drawable.pencil_red_on));
        redscribbles.setImageDrawable((Drawable) redscribbles.getTag(R.string.pencil_off));
        redscribbles.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		for (ImageButton but: colorButtons) {
        			but.setImageDrawable((Drawable) but.getTag(R.string.pencil_off));
        		}
        		((ImageButton) v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
        		((Scribbles) rootView.findViewById(R.id.scribblearea)).red();
        	}
        });
        colorButtons.add(redscribbles);
        
        ImageButton bluescribbles = (ImageButton) rootView.findViewById(R.id.bluescribbles);
        bluescribbles.setTag(R.string.pencil_off, (Drawable) getResources().getDrawable(R.drawable.pencil_blue_off));
        bluescribbles.setTag(R.string.pencil_on, (Drawable) getResources().getDrawable(R.drawable.pencil_blue_on));
        bluescribbles.setImageDrawable((Drawable) bluescribbles.getTag(R.string.pencil_off));
        bluescribbles.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		for (ImageButton but: colorButtons) {
        			but.setImageDrawable((Drawable) but.getTag(R.string.pencil_off));
        		}
        		((ImageButton) v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
        		((Scribbles) rootView.findViewById(R.id.scribblearea)).blue();
        	}
        });
        colorButtons.add(bluescribbles);
        
        ImageButton greenscribbles = (ImageButton) rootView.findViewById(R.id.greenscribbles);
        greenscribbles.setTag(R.string.pencil_off, (Drawable) getResources().getDrawable(R.drawable.pencil_green_off));
        greenscribbles.setTag(R.string.pencil_on, (Drawable) getResources().getDrawable(R.drawable.pencil_green_on));
        greenscribbles.setImageDrawable((Drawable) greenscribbles.getTag(R.string.pencil_off));
        greenscribbles.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		for (ImageButton but: colorButtons) {
        			but.setImageDrawable((Drawable) but.getTag(R.string.pencil_off));
        		}
        		((ImageButton) v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
        		((Scribbles) rootView.findViewById(R.id.scribblearea)).green();
        	}
        });
        colorButtons.add(greenscribbles);
        
        ImageButton yellowscribbles = (ImageButton) rootView.findViewById(R.id.yellowscribbles);
        yellowscribbles.setTag(R.string.pencil_off, (Drawable) getResources().getDrawable(R.drawable.pencil_yellow_off));
        yellowscribbles.setTag(R.string.pencil_on, (Drawable) getResources().getDrawable(R.drawable.pencil_yellow_on));
        yellowscribbles.setImageDrawable((Drawable) yellowscribbles.getTag(R.string.pencil_off));
        yellowscribbles.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		for (ImageButton but: colorButtons) {
        			but.setImageDrawable((Drawable) but.getTag(R.string.pencil_off));
        		}
        		((ImageButton) v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
        		((Scribbles) rootView.findViewById(R.id.scribblearea)).yellow();
        	}
        });
        colorButtons.add(yellowscribbles);
        
        ImageButton blackscribbles = (ImageButton) rootView.findViewById(R.id.blackscribbles);
        blackscribbles.setTag(R.string.pencil_off, (Drawable) getResources().getDrawable(R.drawable.pencil_black_off));
        blackscribbles.setTag(R.string.pencil_on, (Drawable) getResources().getDrawable(R.drawable.pencil_black_on));
        // Black starts in the on state, unlike the other pencils.
        blackscribbles.setImageDrawable((Drawable) blackscribbles.getTag(R.string.pencil_on));
        blackscribbles.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		for (ImageButton but: colorButtons) {
        			but.setImageDrawable((Drawable) but.getTag(R.string.pencil_off));
        		}
        		((ImageButton) v).setImageDrawable((Drawable) v.getTag(R.string.pencil_on));
        		((Scribbles) rootView.findViewById(R.id.scribblearea)).black();
        	}
        });
        colorButtons.add(blackscribbles);
        
        e6bsetup();
        updateE6B();

        ((Button) rootView.findViewById(R.id.requestbriefing)).setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View view) {
        				showfp();
        			}
        		});
        
        ((Button) rootView.findViewById(R.id.clearbriefing)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
				        WebView wv = (WebView) rootView.findViewById(R.id.briefingarea);
				        wv.loadUrl("about:blank");
				        wv.setTag("");
				        Briefing.clearCachedBriefing(baseActivity);
					}
				});
        ((Button) rootView.findViewById(R.id.configbriefing)).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
				    	Intent viewIntent = new Intent(baseActivity, BriefingPrefs.class);
				    	startActivity(viewIntent);					
					}
				});
        // Hidden at creation; when clicked with a cached briefing it shares the file as a stream
        // with a temporary read grant.
        Button emailb = (Button) rootView.findViewById(R.id.briefingemail);
        emailb.setVisibility(View.GONE);
        emailb.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
			    if (Briefing.cachedBriefingResult != null &&
			    		Briefing.cachedBriefingTitle != null ) {
			    	String version = baseActivity.getAppVersion();
			    	String body = String.format("Attached please find briefing obtained for %s.\n\nEldaTia %s "+"\u00A9 2011-%s Example Flight Software\n", Briefing.cachedBriefingTitle, version, ChangeLog.COPYRIGHT_YEAR);
			    	Intent email = new Intent(Intent.ACTION_SEND);
			    	email.setType("text/plain");
			    	email.putExtra(Intent.EXTRA_SUBJECT, "EldaTia Briefing: " + Briefing.cachedBriefingTitle);
			    	email.putExtra(Intent.EXTRA_TEXT, body);
					email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
							baseActivity, BaseActivity.FILE_PROVIDER_AUTHORITY,
							Briefing.cachedBriefingResult));
					email.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    	startActivity(email);
			    }   		
        	}
        });

		// Posted with a short delay instead of called directly, so the restore runs after
		// onCreateView has returned the view.
		postDelayed(new Runnable() {
				public void run() {
			        loadSettings();
				}
			}, 10);
			
        return rootView;
    }

	@Override
    public void onResume() {
		super.onResume();
        // Registers for flight data only while resumed; onPause removes it.
        Briefing.checkPreferences(baseActivity, rootView);
		FlightDataManager.registerDataListener(baseActivity, myfdl);
    }

	@Override
    public void onPause() {
		super.onPause();
		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
    }

	/**
	 * Turns a missing extra into "" so callers can use it without null checks.
	 */
	private String getSafeStringExtra(Intent intent, String which) {
    	String v = intent.getStringExtra(which);
        if (v == null) {
        	v = "";
        }
        return v;
    }
    
    public static ScratchPadFragment newInstance() {
        ScratchPadFragment f = new ScratchPadFragment();
        return f;
    }

	/**
	 * Degrees to radians as float, for windSituation's side and component math.
	 */
	private float deg2rad(float deg) {
		return (float)(deg * Math.PI / 180.0);
	}
	
	/**
	 * Accepted altimeter range in inHg, applied after normalizeAltimeter's scaling.
	 */
	private static boolean isValidAltimeter(double a) {
		return a >= 24.0 && a <= 35.0;
	}

	/**
	 * Altitudes outside -1000 to 60000 ft make the altitude functions return null.
	 */
	private static boolean isValidAltitude(double a) {
		return a >= -1000.0 && a <= 60000.0;
	}

	/**
	 * Temperatures and dewpoints outside -50 to 60 C make the density and humidity functions
	 * return null.
	 */
	private static boolean isValidTemp(double t) {
		return t >= -50.0 && t <= 60.0;
	}
	
}
