/*
 * Reads, edits, inserts and deletes rows of the flights table, and shows an AlertDialog that loads
 * one flight row into the editflight layout and writes the edited values back. The constructor
 * builds a map of known aircraft idents from the aircraft, flightplan and flights tables and the
 * Aircraft list, each carrying the highest tach and hobbs end readings logged for it. show() then
 * runs setupEditFlight, which fills every view from the row through a table of DBField entries and
 * attaches watchers that prefill start readings and recompute totals. The dialog appears only when
 * that setup finds the row. Static helpers format and parse the UTC "yyyy-MM-dd HH:mm:ss" strings
 * the db uses.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog for editing an existing flight (its record in the database).  Most of the methods are static, so
 * they can be called without having to create an object.
 * updateFlight saves the edits of a flight; delFlight deletes it; addFlight adds a new one.
 */
public class EditFlight extends AlertDialog {
	/**
	 * Shared formatters for db timestamps; the static block below puts both in UTC, so formatted
	 * strings never depend on the device time zone.
	 */
	public final static SimpleDateFormat dbtf_full = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
	public final static SimpleDateFormat dbtf_date = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
	/**
	 * _id of the flights row being edited; the constructor always replaces the -1.
	 */
	private int flightID = -1;
	private DialogInterface.OnDismissListener dismissListener = null;
	/**
	 * Keys are trimmed upper-case idents, so lookups must normalise the same way; values start at
	 * zero until init_airplanes finds readings.
	 */
	private HashMap<String,EngineTime> airplanes = new HashMap<String,EngineTime>();
	private static final String GPS = "GPS";
	private EldaTiaActivity avMap;
	/**
	 * Fills a view from a cursor column; a null row or a column of -1 means there is nothing to
	 * copy.
	 */
	private interface FieldSetter {
		void setField( TextView field, Cursor row, int column_id );
	}
	/**
	 * One entry of the table in setupEditFlight; focus marks the view that requests focus once
	 * filled.
	 */
	private class DBField {
		public String column;
		public int view_id;
		public FieldSetter setter;
		public TextWatcher watcher;
		public boolean focus;
		private DBField( String column, int view_id, FieldSetter setter, TextWatcher watcher ) {
			this( column, view_id, setter, watcher, false );
		}
		private DBField( String column, int view_id, FieldSetter setter, TextWatcher watcher, boolean focus ) {
			this.column = column;
			this.view_id = view_id;
			this.setter = setter;
			this.watcher = watcher;
			this.focus = focus;
		}
	}
	/**
	 * Keeps the dialog root so afterTextChanged can find sibling fields; the other two callbacks
	 * do nothing.
	 */
	private abstract class EldaTiaTextWatcher implements TextWatcher {
		protected View view;
		private EldaTiaTextWatcher( View view ) {
			this.view = view;
		}
		public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
		public void onTextChanged( CharSequence s, int start, int before, int count ) { }
		public abstract void afterTextChanged( Editable s );
	}
	private class EngineTime {
		public float tach;
		public float hobbs;
	}
	static {
		// times in the db are stored as UTC
		dbtf_full.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		dbtf_date.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}
	/**
	 * With a null row or -1 column it only disables the view, which timeSetter and the two total
	 * fields rely on.
	 */
	private FieldSetter readOnly = new FieldSetter() {
		public void setField( TextView field, Cursor row, int column_id ) {
			if ( row != null && column_id > -1 ) {
				field.setText( row.getString( column_id ) );
			}
			field.setEnabled( false );
		}
	};
	private FieldSetter routeSetter = new FieldSetter() {
		public void setField( TextView field, Cursor row, int column_id ) {
			if ( row != null && column_id > -1 ) {
				String route = row.getString( column_id );
				// Semicolons in the stored route are shown as spaces, e.g. "ABC;V23;DEF" becomes
				// "ABC V23 DEF"; a null, empty or "DCT" route leaves the field empty.
				field.setText( route != null && !route.isEmpty() && !route.equalsIgnoreCase( "DCT" ) ? route.replace( ';', ' ' ).trim() : null );
			}
		}
	};
	private FieldSetter timeSetter = new FieldSetter() {
		public void setField( TextView field, Cursor row, int column_id ) {
			readOnly.setField( field, null, -1 );
			if ( row != null && column_id > -1 ) {
				int time = row.getInt( column_id );
				// duration_s is in seconds; dividing by 360, rounding, then dividing by 10 gives
				// hours to one decimal, e.g. 5400 becomes 15 and then 1.5h.
				field.setText( String.format( "%s (%.1fh)",
						Timer.getFormattedTime( time, false ),
						Double.valueOf( Math.round( time / 360.0 ) / 10.0 ) ) );
			}
		}
	};
	private FieldSetter decimalSetter = new FieldSetter() {
		public void setField( TextView field, Cursor row, int column_id ) {
			String value = null;
			// "%06.1f" zero-pads to six characters, e.g. 12.34 becomes 12.3 and then "0012.3"; any
			// exception leaves value null, so the field is cleared.
			try { value = String.format( "%06.1f", Double.valueOf( Math.round( row.getFloat( column_id ) * 10.0 ) / 10.0 ) ); }
			catch ( Exception e ) { }
			field.setText( value );
		}
	};

	/**
	 * Runs the aircraft queries at construction, so the ident list and readings are ready before
	 * show().
	 */
	protected EditFlight( EldaTiaActivity avMap, int flightID, DialogInterface.OnDismissListener ol ) {
		super( BaseActivity.getThemedContext( avMap ) );
		this.avMap = avMap;
		this.flightID = flightID;
		this.dismissListener = ol;
		init_airplanes();
	}

	/**
	 * Offers the airports closest to the stored position (passing 20) plus a trailing "GPS" entry,
	 * and selects the stored icao, or "GPS" when none is stored.
	 */
	private void setIcao( Spinner spinner, Cursor row, boolean departure ) {
		if ( spinner != null && row != null ) {
			String prefix = departure ? "dep" : "arr";
			String icao = row.getString ( row.getColumnIndex( prefix + "_icao" ) );
			double lat  = row.getDouble( row.getColumnIndex( prefix + "_lat" ) );
			double lon  = row.getDouble( row.getColumnIndex( prefix + "_lon" ) );
			String[] airports = avMap.mapFragment.closestAirportsIcao( lat, lon, 20 );
			airports = Arrays.copyOf( airports, airports.length + 1 );
			airports[ airports.length - 1 ] = GPS;
			ArrayAdapter<String> adapter = new ArrayAdapter<String>( avMap, android.R.layout.simple_spinner_item, airports );
			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
			spinner.setAdapter( adapter );
			spinner.setSelection( adapter.getPosition( ( icao != null && !icao.isEmpty() ? icao : GPS ) ) );
		}
	}

	protected EditFlight( EldaTiaActivity avMap, int flightID ) {
		this( avMap, flightID, null );
	}

	/**
	 * Idents are collected first because the reading loop below only fills entries already in the
	 * map; the map is cleared so a repeat call starts empty.
	 */
	private void init_airplanes() {
		airplanes.clear();
		Cursor query = avMap.db.cquery( true, "aircraft", new String[] { "acident" }, null, null, null, null, null, null );
		add_planes_db( query );
		query = avMap.db.cquery( true, "flightplan", new String[] { "acident" }, null, null, null, null, null, null );
		add_planes_db( query );
		query = avMap.db.cquery( true, "flights", new String[] { "aircraft_id" }, null, null, null, null, null,
				null );
		add_planes_db( query );
		add_planes_wb();
		// load/cache the latest readings from tach/hobbs
		query = avMap.db.cquery( "flights", new String[] { "aircraft_id", "max( tach_end ) as tach", "max( hobbs_end ) as hobbs" },
			"aircraft_id is not null", null, "aircraft_id", null, null, null );
		// Grouping by aircraft_id yields one row per ident with its largest tach_end and
		// hobbs_end.
		if ( query != null ) {
			while ( query.moveToNext() ) {
				EngineTime et = airplanes.get( query.getString( 0 ) );
				if ( et != null ) {
					et.tach = query.getFloat( 1 );
					et.hobbs = query.getFloat( 2 );
				}
			}
			query.close();
		}
	}
	
	/**
	 * Reads column 0 and skips blank idents; a duplicate ident just replaces its zeroed entry,
	 * which is harmless because readings are loaded afterwards. Closes the cursor.
	 */
	private void add_planes_db( Cursor query )  {
		if ( query != null ) {
			while ( query.moveToNext() ) {
				String ident = query.getString( 0 );
				if ( ident != null && !ident.trim().isEmpty() ) {
					airplanes.put( ident.trim().toUpperCase(), new EngineTime() );
				}
			}
			query.close();
		}
	}
	
	/**
	 * Loads the Aircraft list first so allAircraft holds current entries before its identifiers
	 * are added.
	 */
	private void add_planes_wb() {
		Aircraft.loadAircraft( avMap );
		for ( int i = 0; i < Aircraft.allAircraft.size(); i++ ) {
			String ident = Aircraft.allAircraft.get( i ).identifier;
			if ( ident != null && !ident.trim().isEmpty() ) {
				airplanes.put( ident.trim().toUpperCase(), new EngineTime() );
			}
		}
	}

	/**
	 * When setup fails, for example the row is missing, nothing is shown.
	 */
	public void show() {
		if ( init() ) {
			super.show();
		}
	}

	/**
	 * Delete removes the row with no confirmation; Save reads every field and passes the raw
	 * strings to updateFlight, which does the normalising.
	 */
	private boolean init()  {
		final ScrollView viewroot = (ScrollView) avMap.inflateThemedView( R.layout.editflight );
		boolean rc = setupEditFlight( viewroot, flightID );
		if ( rc ) {
			setTitle( "Edit Flight" );
			setView( viewroot );
			setButton( DialogInterface.BUTTON_NEGATIVE, "Cancel", new OnClickListener() { public void onClick( DialogInterface dialog, int which ) { } } );
			setButton( DialogInterface.BUTTON_NEUTRAL, "Delete", new OnClickListener( ) { public void onClick( DialogInterface dialog, int which ) { delFlight( avMap, flightID ); } } );
			setButton( DialogInterface.BUTTON_POSITIVE, "Save", new OnClickListener() { public void onClick( DialogInterface dialog, int which ) {
				String acident = ((TextView)viewroot.findViewById( R.id.editflight_acident )).getText().toString();
				// The spinner may hold "GPS", which updateFlight turns into a null icao.
				String depicao = ((Spinner)viewroot.findViewById( R.id.editflight_depicao )).getSelectedItem().toString();
				String route = ((TextView)viewroot.findViewById( R.id.editflight_route )).getText().toString();
				String arricao = ((Spinner)viewroot.findViewById( R.id.editflight_arricao )).getSelectedItem().toString();
				String tach_start = ((TextView)viewroot.findViewById( R.id.editflight_tachstart )).getText().toString();
				String tach_end  = ((TextView)viewroot.findViewById( R.id.editflight_tachend )).getText().toString();
				String hobbs_start = ((TextView)viewroot.findViewById( R.id.editflight_hobbsstart )).getText().toString();
				String hobbs_end  = ((TextView)viewroot.findViewById( R.id.editflight_hobbsend )).getText().toString();
				String comments = ((TextView)viewroot.findViewById( R.id.editflight_comments )).getText().toString();
				updateFlight( avMap, flightID, acident, depicao, route, arricao, tach_start, tach_end, hobbs_start, hobbs_end, comments );
				}
			} );
			// The listener may be null when the two-argument constructor was used.
			setOnDismissListener( dismissListener );
		}
		return rc;
	}

	/**
	 * On the first call the tag is null, so unboxing throws and the catch stores the view's
	 * default colour in the tag; later calls reuse it to undo the red.
	 */
	private boolean setValidTotal( TextView total, boolean validTotal ) {
		int defaultTextColor;
		try { defaultTextColor = (Integer) total.getTag(); }
		catch ( Exception e ) { defaultTextColor = total.getTextColors().getDefaultColor(); total.setTag( defaultTextColor ); }
		total.setTextColor( validTotal ? defaultTextColor : Color.RED );
		// A negative total disables Save. The button only exists once the dialog is shown, so
		// calls made during setup end in the watcher's catch after the colour is set.
		getButton( BUTTON_POSITIVE ).setEnabled( validTotal );
		return validTotal;
	}

	/**
	 * Returns true only when the row is found and every step completes; any exception yields
	 * false, and the cursor is closed in finally either way.
	 */
	private boolean setupEditFlight( final ScrollView viewroot, int flightID )  {
		boolean rc = false;
		Cursor query = null;
		TextWatcher acident_listener = new EldaTiaTextWatcher( viewroot ) {
			public void afterTextChanged( Editable s ) {
				// When the typed ident is known, the start fields get its last end readings so a
				// new leg continues where the previous one stopped; zero readings are skipped.
				EngineTime et = airplanes.get( s.toString().trim().toUpperCase() );
				if ( et != null ) {
					if ( et.tach > 0 ) {
						( (TextView) view.findViewById( R.id.editflight_tachstart ) ).setText( String.format( "%06.1f", Double.valueOf( Math.round( et.tach * 10.0 ) / 10.0 ) ) );
					}
					if ( et.hobbs > 0 ) {
						( (TextView) view.findViewById( R.id.editflight_hobbsstart ) ).setText( String.format( "%06.1f", Double.valueOf( Math.round( et.hobbs * 10.0 ) / 10.0 ) ) );
					}
				}
			}
		};
		TextWatcher tach_calc_listener = new EldaTiaTextWatcher( viewroot ) {
			public void afterTextChanged( Editable s ) {
				try {
					float start = Float.valueOf( ((TextView)view.findViewById( R.id.editflight_tachstart )).getText().toString() ).floatValue();
					// Total is end minus start, e.g. 1234.5 and 1236.0 give "0001.5"; unparsable
					// text leaves the total unchanged.
					float dif = Float.valueOf( ((TextView)view.findViewById( R.id.editflight_tachend )).getText().toString() ).floatValue() - start;
					TextView total = (TextView) view.findViewById( R.id.editflight_tachtotal );
					total.setText( String.format( "%06.1f", Double.valueOf( Math.round( dif * 10.0 ) / 10.0 ) ) );
					setValidTotal( total, dif >= 0 );
				}
				catch ( Exception e ) { }
			}
		};
		TextWatcher hobbs_calc_listener = new EldaTiaTextWatcher( viewroot ) {
			public void afterTextChanged( Editable s ) {
				try {
					float start = Float.valueOf( ((TextView)view.findViewById( R.id.editflight_hobbsstart )).getText().toString() ).floatValue();
					float dif = Float.valueOf( ((TextView)view.findViewById( R.id.editflight_hobbsend )).getText().toString() ).floatValue() - start;
					TextView total = (TextView) view.findViewById( R.id.editflight_hobbstotal );
					total.setText( String.format( "%06.1f", Double.valueOf( Math.round( dif * 10.0 ) / 10.0 ) ) );
					setValidTotal( total, dif >= 0 );
				}
				catch ( Exception e ) { }
			}
		};
		try {
			query = avMap.db.cquery( "flights", null, "_id = ?", new String[] { Integer.toString( flightID ) }, null, null, null, null );
			if ( query != null && query.moveToFirst() ) {
				// Order matters: each watcher is attached before its setter runs, so filling the
				// fields fires it. aircraft_id precedes tach_start and hobbs_start so their stored
				// values overwrite the prefilled readings. The total fields have no column;
				// readOnly only disables them, and their text comes from the watchers.
				DBField[] fieldMap = new DBField[] { // column name in db, view resource id, setter, watcher
				    new DBField( "dep_time",    R.id.editflight_time,         readOnly, null ),
					new DBField( "aircraft_id", R.id.editflight_acident,     null, acident_listener, true ),
					new DBField( "route",       R.id.editflight_route,       routeSetter, null ),
					new DBField( "duration_s",  R.id.editflight_duration,    timeSetter, null ),
					new DBField( "tach_start",  R.id.editflight_tachstart,   decimalSetter,  tach_calc_listener ),
					new DBField( "tach_end",    R.id.editflight_tachend,     decimalSetter,  tach_calc_listener ),
					new DBField( null,          R.id.editflight_tachtotal,   readOnly, null ),
					new DBField( "hobbs_start", R.id.editflight_hobbsstart,  decimalSetter, hobbs_calc_listener ),
					new DBField( "hobbs_end",   R.id.editflight_hobbsend,    decimalSetter, hobbs_calc_listener ),
					new DBField( null,          R.id.editflight_hobbstotal,  readOnly, null ),
					new DBField( "comments",    R.id.editflight_comments,    null, null )
				};
				for ( int i = 0; i < fieldMap.length; i++ ) {
					// A null column maps to -1, which every setter treats as no value.
					int col = fieldMap[ i ].column != null ? query.getColumnIndex( fieldMap[ i ].column ) : -1;
					TextView view = (TextView)viewroot.findViewById( fieldMap[ i ].view_id );
					if ( fieldMap[ i ].watcher != null ) {
						view.addTextChangedListener( fieldMap[ i ].watcher );
					}
					if ( fieldMap[ i ].setter != null ) {
						fieldMap[ i ].setter.setField( view, query, col );
					}
					else if ( col > -1 ) {
						view.setText( query.getString( col ) );
					}
					if ( fieldMap[ i ].focus ) {
						view.requestFocus();
					}
				}
				// The sorted idents feed the autocomplete, which suggests matches after one typed
				// character.
				String[] ids = new String[ airplanes.size() ];
				airplanes.keySet().toArray( ids );
				Arrays.sort( ids );
				AutoCompleteTextView acident = (AutoCompleteTextView) viewroot.findViewById( R.id.editflight_acident );
				acident.setAdapter( new ArrayAdapter<String>( viewroot.getContext(), android.R.layout.simple_spinner_dropdown_item, ids ) );
				acident.setThreshold( 1 );
				// Must run before finally closes the cursor, because setIcao reads the icao, lat
				// and lon columns from the same row.
				setIcao( (Spinner)viewroot.findViewById( R.id.editflight_depicao ), query, true );
				setIcao( (Spinner)viewroot.findViewById( R.id.editflight_arricao ), query, false );
				rc = true;
				}
			}
		catch ( Exception e ) { }
		finally { if ( query != null ) { query.close(); } }
		return rc;
	}

	/**
	 * Adds a flight between two airports that ends now and lasts the given hours.
	 */
	public static void addTestFlight( BaseActivity avMap, String dep_icao, String arr_icao, String route, double hours ) {
		// Matches either icao and excludes idents that contain a hyphen.
		String query = "(icao = ? OR icao = ?) AND (ident NOT LIKE '%-%')";
		String[] fields = { "icao", "lat", "lon" };
		Cursor c = avMap.db.query( "airports", fields, query, new String[] { String.valueOf( dep_icao ), String.valueOf( arr_icao ) }, null, null, null, null );
		if (c != null ) {
			double dep_lat = 0;
			double dep_lon = 0;
			double arr_lat = 0;
			double arr_lon = 0;
			while ( c.moveToNext() ) {
				String icao = c.getString( c.getColumnIndex( "icao" ) );
				double lat = c.getDouble( c.getColumnIndex( "lat" ) );
				double lon = c.getDouble( c.getColumnIndex( "lon" ) );
				if ( icao.equalsIgnoreCase( dep_icao ) ) {
					dep_lat = lat;
					dep_lon = lon;
				}
				if (icao.equalsIgnoreCase( arr_icao ) ) {
					arr_lat = lat;
					arr_lon = lon;
				}
			}
			c.close();
			// A zero coordinate counts as not found, so the flight is added only when both
			// airports were matched.
			if ( dep_lat != 0 && dep_lon != 0 && arr_lat != 0 && arr_lon != 0 ) {
				// Hours become seconds, e.g. 1.5 becomes 5400, and the departure is that many
				// milliseconds before now.
				long duration = Math.round( (double) hours * 3600.0 );
				addFlight( avMap, null, dep_icao, dep_lat, dep_lon, arr_icao, arr_lat, arr_lon, 
						(System.currentTimeMillis() - duration * 1000), duration, route, false );
			}
		}
	}

	/**
	 * Overwrites only the editable columns, stamps updated with the current UTC time and resets
	 * synchronized and deleted to "0"; positions, time and track stay as stored.
	 */
	public static void updateFlight( BaseActivity avMap, int flightID, String acident, String dep_icao, String route, String arr_icao,
									 String tach_begin, String tach_end, String hobbs_begin, String hobbs_end, String comments )  {
		final String sql = "UPDATE flights set "
				+ "aircraft_id = ?, dep_icao = ?, route = ?, arr_icao = ?, tach_start = ?, tach_end = ?, hobbs_start = ?, hobbs_end = ?, comments = ?, updated = ?, synchronized = ?, deleted = ?"
				+ " WHERE _id = ?";
		SQLiteDatabase userdb = avMap.db.getUserDatabase();
		acident = acident != null ? acident.trim().toUpperCase() : acident;
		route = route != null ? route.replace( ';', ' ' ).trim().toUpperCase() : route;
		// "GPS" is the spinner's placeholder for no airport and is stored as null.
		dep_icao = GPS.equalsIgnoreCase( dep_icao ) ? null : dep_icao;
		arr_icao = GPS.equalsIgnoreCase( arr_icao ) ? null : arr_icao;
		userdb.execSQL( sql, new String[] { acident, dep_icao, route, arr_icao, tach_begin, tach_end, hobbs_begin, hobbs_end, comments, getDBTimeFull(), "0", "0", Integer.toString( flightID ) } );
	}

	/**
	 * Flights under 300 seconds are rejected with a toast. A null ident falls back to the first
	 * flightplan row's acident, and all text is trimmed and upper-cased before the insert.
	 */
	public static void addFlight( BaseActivity avMap, String acident, String dep_icao, double dep_lat, double dep_lon, String arr_icao, double arr_lat, double arr_lon, long dep_time, long duration_s, String route, boolean clean_timer )  {
		if( duration_s >= 300 ) {
			if ( acident == null ) {
				Cursor planecursor = avMap.db.cquery( "flightplan", new String[] { "acident" }, null, null, null, null, null, null );
				if ( planecursor != null ) {
					if ( planecursor.moveToFirst() ) {
						acident = planecursor.getString( planecursor.getColumnIndex( "acident" ) );
					}
					planecursor.close();
				}
			}
			ContentValues values = new ContentValues();
			route = route != null ? route.replace( ';', ' ' ).trim().toUpperCase() : route;
			acident = acident != null ? acident.trim().toUpperCase() : acident;
			dep_icao = dep_icao != null ? dep_icao.trim().toUpperCase() : dep_icao;
			arr_icao = arr_icao != null ? arr_icao.trim().toUpperCase() : arr_icao;
			values.put( "aircraft_id", acident );
			values.put( "dep_icao", dep_icao );
			values.put( "dep_lat", dep_lat );
			values.put( "dep_lon", dep_lon );
			values.put( "dep_time", EditFlight.getDBTimeFull( dep_time ) );
			// "DCT" is stored as null, matching routeSetter, which shows it as empty.
			values.put( "route", route != null && route.equalsIgnoreCase( "DCT" ) ? null : route );
			// The track is only available when avMap is a full EldaTiaActivity, and it is stored
			// only when pack returns data.
			if ( avMap.isFullActivity() ) {
				byte[] track = ( (EldaTiaActivity)avMap ).track.pack();
				if ( track != null ) {
					values.put( "track", track );
				}
			}
			values.put( "arr_icao", arr_icao );
			values.put( "arr_lat", arr_lat );
			values.put( "arr_lon", arr_lon );
			values.put( "duration_s", duration_s );
			values.put( "updated", EditFlight.getDBTimeFull() );
			values.put( "timer_clean", Boolean.valueOf( clean_timer ) );
			values.put( "synchronized", Boolean.valueOf( false ) );
			values.put( "deleted", Boolean.valueOf( false ) );
			avMap.db.cinsert( "flights", values );
			avMap.toast( "Flight saved" );
		}
		else {
			avMap.toast( "Minimum flight duration is 300 seconds, flight not saved" );
		}
	}

	/**
	 * Removes the row outright; the deleted column is not set here.
	 */
	public static void delFlight( BaseActivity avMap, int id )  {
		avMap.db.cdelete( "flights", "_id = ?", new String[] { Integer.toString( id ) } );
	}

	public static String getDBTimeFull() {
		return getDBTimeFull( null );
	}

	/**
	 * A null time formats the current moment.
	 */
	public static String getDBTimeFull( Long time ) {
		return dbtf_full.format( time != null ? new Date( time.longValue() ) : new Date() );
	}

	/**
	 * Reduces a full db timestamp to its date part in UTC; an unparsable string gives null.
	 */
	public static String getDBTimeDate( String time ) {
		String date;
		try { date = dbtf_date.format( dbtf_full.parse( time ) ); }
		catch ( ParseException e ) { date = null; }
		return date;
	}

	/**
	 * Returns a UTC Calendar for the timestamp, or null when it cannot be parsed.
	 */
	public static Calendar getDBTimeCalendar( String time ) {
		Calendar cal;
		try { cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) ); cal.setTime( dbtf_full.parse( time ) ); }
		catch ( ParseException e ) { cal = null; }
		return cal;
	}
}
