/*
 * Lists airports from the local "airports" table, filtered by four checkboxes and a free-text
 * search, and sorted by distance from the current or last saved position (by icao when there is
 * none). Each row shows bearing, distance, runway and symbol data. Flight updates come through a
 * listener that is registered in onResume and removed in onPause and onDestroy. Each fix updates
 * curpos, then either redraws the rows or, if their cached distances are no longer ascending,
 * requeries through fillData. fillData builds the SQL, replaces the adapter and closes the old
 * cursor, and its binder records row distances for isListOrdered. onCreateView restores the search
 * text, filters and position from shared preferences, and onDestroy writes them back.
 */
package com.eldatia.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.preference.PreferenceManager;

import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.flightdata.FlightDataSource;
import com.eldatia.core.flightdata.FlightDataSource.FlightData;
import com.eldatia.core.flightdata.FlightDataSource.FlightDataListener;

public class RunwayScoutFragment extends BaseFragment {

	/**
	 * Query target, taken from the activity in onCreateView; fillData needs it set first.
	 */
	private Database db;
	/**
	 * Last position used for ordering, bearings and distances. It changes only on an update that
	 * has a location, or when seeded from saved preferences or from nearest.
	 */
	private FlightData curpos;

	/**
	 * True only while the latest update carried a location; without it, rows show "---" for
	 * distance.
	 */
	private boolean hasGPS = false;

	/**
	 * Supplied by newInstance; when non-null it replaces the saved position and clears the
	 * restored search in onCreateView.
	 */
	private FlightData nearest = null;
	/**
	 * True only when the latest update had both a location and trueCRS; it decides whether the
	 * rotated arrow is drawn.
	 */
	private boolean hasBearing = false;
	/**
	 * Current search text; null or blank adds no text filter. It is persisted in onDestroy.
	 */
	private String searchstring = null;
	/**
	 * Row limit passed to the query as its LIMIT; set from the "numresults" preference.
	 */
	private int numResults = 50;

	private View rootView;
	/**
	 * ORed across activity results, so once any result asks for a preference check it stays set
	 * and is forwarded in every later result.
	 */
	private boolean checkPrefs = false;

	/**
	 * Owns the current cursor, which is closed when fillData replaces the adapter and in
	 * onDestroy.
	 */
	private SimpleCursorAdapter adapter;
	private Bitmap dirIcon = null;
	/**
	 * Distance shown for each bound row, keyed by cursor position. It holds only rows drawn since
	 * the last fillData.
	 */
	private SparseArray<Double> itemDistances = new SparseArray<Double>();

	private FlightDataListener myfdl = new FlightDataSource.FlightDataListener() {
		public void onFlightDataChanged(FlightData fd) {
			// A null update (also sent by onFlightDataUnavailable) clears both flags but keeps the
			// old curpos.
			hasGPS = fd != null && fd.LOC != null;

			hasBearing = hasGPS && fd.trueCRS != null;

			curpos = hasGPS ? fd : curpos;

			if (hasGPS) {
				post(new Runnable() {
					public void run() {
						if (rootView != null) {
							ImageButton b = (ImageButton) rootView
									.findViewById(R.id.location);
							if (b != null)
								b.setEnabled(true);

							// If the distances already drawn are still ascending, only rebind the
							// rows with the new position; otherwise requery so the database
							// reorders them. With no adapter yet, fillData runs.
							if (adapter != null && isListOrdered()) {
								adapter.notifyDataSetChanged();
							} else {
								fillData(searchstring, getPublicOnly(),
										getBeaconsOnly(), getFuelOnly(), getAirportOnly());
							}
						}
					}
				});
			}
		}

		public void onFlightDataUnavailable() {
			onFlightDataChanged(null);
		}

		public void onFlightDataAvailable() {
		}
	};
	/**
	 * Passed to showAirportDetail. It is set by newInstance and overridden by the "hasdirectto"
	 * extra in onCreateView when that key is present.
	 */
	boolean hasDirectTo = false;

	public static RunwayScoutFragment newInstance(boolean directTo, FlightData nearest) {
		RunwayScoutFragment f = new RunwayScoutFragment();
		f.hasDirectTo = directTo;
		f.nearest = nearest;
		return f;
	}


	@Override
	public void recheckPrefs(SharedPreferences settings) {
		// A non-numeric preference value falls back to 50 rows.
		try {
			numResults = Integer.parseInt(settings.getString("numresults",
					"50"));
		} catch (final NumberFormatException ee) {
			numResults = 50;
		}
	}

	/**
	 * Plain substring test on the surface text, so "ASPH-CONC" counts as paved. s must be
	 * non-null.
	 */
	public static boolean isPaved(String s) {
		return s.contains("ASPH") || s.contains("CONC");
	}

	/**
	 * Converts a runway designator to degrees: "09L" keeps "09", which is 9 scaled by 10 to 90. A
	 * three-digit value such as "360" is used as is. Compass letters map directly, "H..." gives -1
	 * (heliport), and anything else gives 0.
	 */
	public static int getRunwayDir(String runway) {
		// Deletes everything from the first non-digit to the end, so only leading digits remain;
		// "NE" becomes "".
		String digits = runway.replaceAll("[^\\d].*$", "");
		int dir = 0;
		if (digits.length() > 0) {
			dir = Integer.parseInt(digits);
			dir *= (digits.length() < 3) ? 10 : 1;
		}
		// Reached when there are no leading digits or the digits are all zeros.
		if (dir == 0) {
			// may be compass dir instead
			if (runway.equals("N"))
				dir = 360;
			else if (runway.equals("NE"))
				dir = 45;
			else if (runway.equals("E"))
				dir = 90;
			else if (runway.equals("SE"))
				dir = 135;
			else if (runway.equals("S"))
				dir = 180;
			else if (runway.equals("SW"))
				dir = 225;
			else if (runway.equals("W"))
				dir = 270;
			else if (runway.equals("NW"))
				dir = 315;
			else if (runway.startsWith("H"))
				dir = -1;
		}
		return dir;
	}

	// search a db table
	private void fillData(String searchfield,
			boolean publiconly, boolean beaconsonly, boolean fuelonly, boolean airportonly) {
		final StringBuilder where = new StringBuilder("");
		final String plusminus = "-";

        where.append("(NOT ident LIKE '%" + plusminus + "%')");
		if (!EldaTiaActivity.waterrunways)
			where.append(" AND (NOT runwaytype LIKE 'WATER%')");

		String order = null;
		if (curpos != null) {
			final double dlat = curpos.LOC.getLatitude();
			final double dlon = curpos.LOC.getLongitude();

			// Sum of the squared latitude difference and the squared longitude difference scaled
			// by lonlen/111000. Example: dlat 0.1, dlon 0.2, lonlen 55500 gives 0.01 + 0.04 × 0.25
			// = 0.02. Only the order of rows uses it.
			order = "(((lat - " + dlat + ") * (lat - " + dlat
                    + ")) + (( lon - " + dlon + ") * ( lon - " + dlon
                    + ") * lonlen / 111000.0 * lonlen / 111000.0))";
		} else {
			order = "icao";
		}

		if (publiconly)
			where.append(" AND (ause='PU')");

		// Uses the same beacon rule as the row symbol: non-empty and not "C".
		if(beaconsonly)
			where.append(" AND (NOT beacon='')")
				.append(" AND (NOT beacon='C')");

		if(fuelonly)
			where.append(" AND (NOT fueltypes='')");

		// The binder reads these by index (1 ident, 2 icao, 13 runway, 18 freq and so on), so
		// reordering this array breaks the rows.
		final String[] cols = new String[] { "_id", "ident", "icao", "lat",
                "lon", "lonlen", "alt", "city", "state", "name", "ause",
                "fueltypes", "beacon", "runway", "runwaylen", "runwaywidth",
                "runwaytype", "atct", "freq" };

		// Terms are split on single whitespace characters, and every term must match at least one
		// of the four columns. Example: "san ca" needs both "san" and "ca" to appear. A run of
		// spaces yields an empty term, whose '%%' pattern matches any non-null value.
		if (searchfield != null && (searchfield = searchfield.trim())
				.length() > 0) {
			final String[] text = searchfield.split("\\s");

			for (int i = 0; i < text.length; i++) {
				// quote characters are doubled so the term stays inside the SQL literal
				final String term = text[i].replace("'", "''");
				where.append(" AND ((icao LIKE '%").append(term)
                        .append("%') OR (city LIKE '%").append(term)
                        .append("%') OR (state LIKE '%").append(term)
                        .append("%') OR (name LIKE '%").append(term)
                        .append("%'))");
			}
		}

		// Drops runways starting with "H", the same prefix getRunwayDir treats as a heliport.
		if(airportonly)
			where.append(" AND (NOT runway LIKE 'H%')");

		final TextView empty = (TextView) rootView
				.findViewById(android.R.id.empty);
		Cursor c = null;
		try {
			View v = rootView.findViewById(R.id.rs_list);

			// If the query fails, the empty view gets a message and the method returns, leaving
			// the previous adapter and list unchanged.
			c = db.query("airports", cols, where.toString(), null, null, null,
					order, Integer.toString(numResults));
			if(c.getCount() > 0) {
			    empty.setVisibility(View.GONE);
			    v.setVisibility(View.VISIBLE);
			} else {
                empty.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }
		} catch (final Exception ee) {
			empty.setText("No Airport Database -- Select Update Airports from Menu");
			return;
		}

		if (dirIcon == null) {
			dirIcon = Util.decodeBitmapResource(getResources(),
					R.drawable.windarrow, false);
		}

		// Cleared before the new cursor is bound so isListOrdered sees only the new rows.
		itemDistances.clear();

		// The previous cursor is closed here because the adapter being replaced holds it.
		if (adapter != null)
			adapter.getCursor().close();

		// Only "ident" is mapped; the binder returns true for it and fills the whole row itself.
		adapter = new SimpleCursorAdapter(baseActivity, R.layout.airport_row, c,
				new String[] { "ident" }, new int[] { R.id.airportholder }, 0);

		adapter.setViewBinder(new ViewBinder() {
			public boolean setViewValue(View row, Cursor c, int columnIndex) {
				final Location loc = new Location("RunwayScout");

				final int len = c.getInt(14);
				final int width = c.getInt(15);
				final String runway = c.getString(13);

                // Coordinates are read as strings and parsed as floats before use in Location.
                loc.setLatitude(Float.parseFloat(c.getString(3)));
                loc.setLongitude(Float.parseFloat(c.getString(4)));

				TextView tv;
				tv = (TextView) row.findViewById(R.id.airportname);
				tv.setText(c.getString(2));
				// Public-use airports are drawn in white, all others in grey.
				if (c.getString(10).equals("PU")) {
					tv.setTextColor(0xFFffffff);
				} else {
					tv.setTextColor(0xFF888777);
				}

				tv = (TextView) row.findViewById(R.id.airportident);
				tv.setText(c.getString(1));

				tv = (TextView) row.findViewById(R.id.airportdesc);
				tv.setText(Util.capitalizeWords(c.getString(9)));

				tv = (TextView) row.findViewById(R.id.airportloc);
				tv.setText(Util.capitalizeWords(c.getString(7)) + ", "
						+ c.getString(8));

				final AirportSymbol s = (AirportSymbol) row
						.findViewById(R.id.airportsymbol);

				s.setIsTowered(c.getInt(17) > 0);
				s.setHasFuel(c.getString(11).length() > 0);
				s.setIsPaved(isPaved(c.getString(16)));
				s.setHasBeacon(c.getString(12).length() > 0
                        && !c.getString(12).equals("C"));
				s.setRunwayLength(len);
				s.setIsPublic(c.getString(10).equals("PU"));

				tv = (TextView) row.findViewById(R.id.runwayinfo);
				if(width > 0 && len > 0)
                    tv.setText(len + "×" + width + " " + runway + " ");
				else
					tv.setText("");

                tv = (TextView) row.findViewById(R.id.freq);
                tv.setText(c.getString(18));

				tv = (TextView) row.findViewById(R.id.airportbearing);
				// -1 marks a heliport. Any other result, including 0 from an unparseable
				// designator, is drawn as a runway with that direction.
				if (getRunwayDir(c.getString(13)) > -1) {
					s.setRunwayDir(getRunwayDir(runway));
					s.setIsHeliport(false);
				} else {
					s.setIsHeliport(true);
				}

				ImageView iv = (ImageView) row.findViewById(R.id.bearingarrow);
				TextView ntv = (TextView) row
						.findViewById(R.id.nobearingarrow);

				// The text bearing is bearingTo minus curpos.DEC, normalized. Example: 100 − 10
				// gives "090°".
				if (curpos != null && curpos.LOC != null && curpos.DEC != null) {
					int bearing = GeoPoint.normalizeDirectionInt(curpos.LOC
                            .bearingTo(loc) - curpos.DEC.floatValue());

					tv.setText(String.format("%03d", bearing)
                            + "\u00B0 ");

					// The arrow is turned by the bearing minus magCRS, so it points relative to
					// the current track. Example: bearing 90 with magCRS 60 rotates it 30°. The
					// text was already set before this subtraction.
					if (hasBearing) {
						if (curpos.magCRS != null)
							bearing -= curpos.magCRS;

						final float pivotX = (iv.getWidth()
                                - iv.getPaddingLeft() - iv.getPaddingRight()) / 2;
						final float pivotY = (iv.getHeight()
                                - iv.getPaddingTop() - iv.getPaddingBottom()) / 2;
						final float r = BaseActivity.S(dirIcon.getWidth()) / 2;
						final float b = BaseActivity.S(dirIcon.getHeight()) / 2;

						// Fits the icon's larger half-extent to 60% of the smaller half of the
						// view. Example: pivots 50 and 40 with a half-icon of 20 give 40 × 0.6 /
						// 20 = 1.2.
						final float scale = Math.min(pivotX, pivotY) * .6f
								/ Math.max(r, b);

						final Matrix m = new Matrix();
						// first centre it on the pivot point
						m.preTranslate(pivotX - r, pivotY - b);
						// second scale from centre point
						m.postScale(scale, scale, pivotX, pivotY);
						// third rotate from centre point
						m.postRotate(bearing, pivotX, pivotY);

						iv.setScaleType(ScaleType.MATRIX);
						iv.setImageMatrix(m);
						iv.setImageBitmap(dirIcon);

						iv.setVisibility(View.VISIBLE);
						ntv.setVisibility(View.GONE);
					} else {
						iv.setImageBitmap(null);

						iv.setVisibility(View.GONE);
						ntv.setVisibility(View.VISIBLE);
					}
				} else {
					tv.setText("---" + "\u00B0 ");
					iv.setImageBitmap(null);

					iv.setVisibility(View.GONE);
					ntv.setVisibility(View.VISIBLE);
				}

				tv = (TextView) row.findViewById(R.id.airportdistance);
				final String distUnits = BaseActivity.getDistanceUnits();

				double dist = 0;
				if (curpos != null && hasGPS) {
					dist = BaseActivity.getMilesFromM(curpos.LOC.distanceTo(loc));
					// Truncated to one decimal, not rounded: 12.37 becomes 12.3.
					dist = ((int) (10 * dist)) / 10.0;
					tv.setText(dist + distUnits);
				} else {
					tv.setText("---" + distUnits);
				}

				// Rows farther than 20 are stored as whole numbers (23.6 becomes 24.0), so
				// isListOrdered compares them coarsely. Without GPS, 0 is stored.
				itemDistances.put(c.getPosition(), dist > 20 ? Math.round(dist) : dist);

				return true;
			}
		});

		final ListView list = (ListView) rootView.findViewById(R.id.rs_list);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's name view holds the icao column, so that value is what
				// showDetail receives.
				TextView o = (TextView) view.findViewById(R.id.airportname);
				showDetail(o.getText().toString());
			}
		});
	}

	/**
	 * SparseArray keeps its keys sorted, so valueAt follows cursor position. With zero or one
	 * entry, or with equal neighbours, the result is true.
	 */
	private boolean isListOrdered() {
		boolean ordered = true;
		if(itemDistances.size() > 1) {
			for (int position = 1; ordered && position < itemDistances.size(); position++) {
				ordered &= itemDistances.valueAt(position) >= itemDistances.valueAt(position - 1);
			}
		}

		return ordered;
	}

	private boolean getPublicOnly() {
	    return getCheckBoxState(R.id.publiconly, true);
	}

	private boolean getBeaconsOnly() {
		return getCheckBoxState(R.id.beaconsonly, true);
	}

	private boolean getFuelOnly() {
		return getCheckBoxState(R.id.fuelonly, true);
	}

	private boolean getAirportOnly() {
		return getCheckBoxState(R.id.airportonly, true);
	}

	/**
	 * The checkbox getters return def when the view lacks the box; rootView itself must already be
	 * set.
	 */
	private boolean getCheckBoxState(int rid, boolean def) {
        CheckBox cb = (CheckBox) rootView.findViewById(rid);
        return cb != null ? cb.isChecked() : def;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null)
			adapter.getCursor().close();

		// Checkbox states are saved only while the view exists. The search and position are always
		// saved, the position as floats.
		final SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(baseActivity).edit();
        if(rootView != null) {
            editor.putBoolean("publiconly", getPublicOnly());
            editor.putBoolean("beaconsonly", getBeaconsOnly());
            editor.putBoolean("fuelonly", getFuelOnly());
			editor.putBoolean("airportonly", getAirportOnly());
        }
		editor.putString("searchstring", searchstring);

		if (curpos != null && curpos.LOC != null) {
			editor.putFloat("lat", (float) curpos.LOC.getLatitude());
			editor.putFloat("lon", (float) curpos.LOC.getLongitude());
		}

		editor.apply();

		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
	}

	/**
	 * When the extras name an airport or a direct-to target, they are copied into the result
	 * intent, set as OK, and the screen is finished.
	 */
	private void handleBundle(Bundle extras, Intent intent) {
		if (extras != null) {

			final String idx = extras.getString("com.eldatia.value.airport");
			final String dir = extras.getString("directto");

			if ((idx != null && idx.length() > 0)
                    || (dir != null && dir.length() > 0)) {
				intent.putExtras(extras);
				baseActivity.setResult(Activity.RESULT_OK, intent);
				done();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		if (resultCode == Activity.RESULT_OK) {

			final Intent intent = new Intent();

			// If checkPrefs is not present in the result, it stays false.
			boolean refresh = result.getBooleanExtra("checkPrefs", false);

			checkPrefs |= refresh;

			intent.putExtra("checkPrefs", checkPrefs);

			switch (requestCode) {
			case 1: {
				handleBundle(result.getExtras(), intent);
				done();
				break;
			}
			}
			// Runs after handleBundle, but both calls use the same intent, so the copied extras
			// stay in the final result.
			baseActivity.setResult(Activity.RESULT_OK, intent);
		}
	}

	private void showDetail(String ident) {
		baseActivity.showAirportDetail(ident, hasDirectTo);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AirportSymbol.init(baseActivity.getResources(), baseActivity, EldaTiaActivity.sscale);
    }

	@Override
	public void onResume() {
		super.onResume();

		FlightDataManager.registerDataListener(baseActivity, myfdl);
	}

	@Override
	public void onPause() {
		super.onPause();

		FlightDataManager.unregisterDataListener(baseActivity, myfdl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.runwayscout, container, false);

		final ImageButton location = (ImageButton) rootView
				.findViewById(R.id.location);

		location.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Clearing the search leaves only the checkbox filters, listed by distance.
				final EditText e = (EditText) rootView
						.findViewById(R.id.searchairport);
				e.setText(null);

				searchstring = null;
				fillData(searchstring, getPublicOnly(),
						getBeaconsOnly(), getFuelOnly(), getAirportOnly());
			}

		});
		
		// Stays disabled until the first fix with a location enables it in the listener.
		location.setEnabled(false);

		final ImageButton search = (ImageButton) rootView
				.findViewById(R.id.search);

		search.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final EditText e = (EditText) rootView
						.findViewById(R.id.searchairport);
				searchstring = e.getText().toString();
				fillData(searchstring, getPublicOnly(),
						getBeaconsOnly(), getFuelOnly(), getAirportOnly());
			}

		});

		final PathManager paths = baseActivity.paths;

		// Creates the paths.dir2 directory if it is absent.
		if (!paths.dir2.exists()) {
			paths.dir2.mkdir();
		}

		db = baseActivity.db;

		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(baseActivity);

		// Read preferences
		searchstring = settings.getString("searchstring", null);

		final Bundle extras = baseActivity.getIntent().getExtras();
		// The nearest-mode extra drops the restored search text.
		if (extras != null && extras.getBoolean("com.eldatia.value.nearestmode", false))
			searchstring = null;

		final float lat = settings.getFloat("lat", 0f);
		final float lon = settings.getFloat("lon", 0f);

		// A saved position with either coordinate exactly 0 is ignored.
		if (Math.abs(lat) > 0 && Math.abs(lon) > 0) {
			curpos = new FlightData();
			curpos.LOC = new Location("oldlocation");
			curpos.ALT = 0d;
			curpos.LOC.setLongitude(lon);
			curpos.LOC.setLatitude(lat);
			FlightDataSource.calcMagCrs(curpos);
		}

		if (nearest != null) {
			searchstring = null;
			curpos = nearest;
		}

		final boolean largeScreen = EldaTiaActivity.isLargeScreen();

		CheckBox check = (CheckBox) rootView.findViewById(R.id.publiconly);
		// The state is set before the listener is attached, so restoring it does not trigger a
		// query.
		check.setChecked(settings
				.getBoolean("publiconly", true));
        check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each checkbox listener passes its own new state and reads the other three from
                // their views.
                fillData(searchstring, isChecked, getBeaconsOnly(),
						getFuelOnly(), getAirportOnly());
            }
        });
		// Short labels are used on screens that are not large.
		check.setText(largeScreen ? "Public Only" : "Public");

		check = (CheckBox) rootView.findViewById(R.id.beaconsonly);
		check.setChecked(settings.getBoolean("beaconsonly", false));
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				fillData(searchstring, getPublicOnly(), isChecked,
						getFuelOnly(), getAirportOnly());
			}
		});
		check.setText(largeScreen ? "With Beacon" : "Beacon");

		check = (CheckBox) rootView.findViewById(R.id.fuelonly);
		check.setChecked(settings.getBoolean("fuelonly", false));
        check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                fillData(searchstring, getPublicOnly(),
						getBeaconsOnly(), isChecked, getAirportOnly());
            }
        });
		check.setText(largeScreen ? "With Fuel" : "Fuel");

		check = (CheckBox) rootView.findViewById(R.id.airportonly);
		check.setChecked(settings.getBoolean("airportonly", true));
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				fillData(searchstring, getPublicOnly(),
						getBeaconsOnly(), getFuelOnly(), isChecked);
			}
		});
		check.setText(largeScreen ? "With Runways" : "Runways");

		// Loads numResults before the first fillData.
		recheckPrefs(settings);

		final EditText searchbox = (EditText) rootView
				.findViewById(R.id.searchairport);

		searchbox.setRawInputType(InputType.TYPE_CLASS_TEXT);
		searchbox.setImeOptions(EditorInfo.IME_ACTION_GO);

		searchbox.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				final EditText searchbox = (EditText) rootView
						.findViewById(R.id.searchairport);
				searchstring = searchbox.getText().toString();

				fillData(searchstring, getPublicOnly(),
						getBeaconsOnly(), getFuelOnly(), getAirportOnly());

				// Returning false leaves the editor action to its default handling after the
				// search runs.
				return false;
			}
		});

		searchbox.setText(searchstring);

		fillData(searchstring, getPublicOnly(),
				getBeaconsOnly(), getFuelOnly(), getAirportOnly());

		if (extras != null) {
			// The fragment's hasDirectTo field changes only when the extra key is present.
			Boolean hasDirectTo = extras.containsKey("com.eldatia.value.hasdirectto")
					? Boolean.valueOf(extras.getBoolean("com.eldatia.value.hasdirectto"))
					: null;

			if (hasDirectTo != null) {
				this.hasDirectTo = hasDirectTo;
			}

			final String ident = extras.getString("com.eldatia.value.ident");

			// An ident extra opens its detail at once and finishes this screen.
			if (ident != null) {
				showDetail(ident);
				done();
			}
		}

		return rootView;
	}

}
