/*
 * Shows the user's favourite airports as a list of current weather rows, backed by the "favorites"
 * table, and keeps those rows up to date. rebuildData loads the table into the adapter, and each
 * row's initView resets it and asks the weather source for a METAR and a TAF. The answers come
 * back through onMetarComplete and onTafComplete, which find the matching visible rows and draw
 * into them. Three self-reposting runnables share the fragment's handler: DataRedrawer re-requests
 * weather, weatherCacher starts a bulk update at most every 15 minutes, and DataAccess refreshes
 * after a batch import. onPause removes the first two and stops the bulk update.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldatia.core.weather.MetarParser;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class QuickWeatherFragment extends BaseFragment implements Weather.MetarComplete, Weather.TafComplete {
	private ArrayList<String> airports = new ArrayList<String>();
	private ListView listView;
	private AirportAdapter adapter;
	/**
	 * Set from the "numresults" preference in recheckPrefs, falling back to 50 when that value
	 * does not parse.
	 */
	private int numResults = 50;
	/**
	 * Static, so one instance is shared by every addAirports call; it is created from the first
	 * call's database and activity, and later calls reuse it.
	 */
	private static DataAccess dataManager;
	/**
	 * Static time of the last bulk weather update; refreshData() resets it to 0 so that the next
	 * weatherCacher run passes its 15-minute gate.
	 */
	private static long lastWeatherCacheUpdate = 0;
	private WeatherUpdaterBulk bulkWeatherUpdate;
	private View rootView;
	private ProgressBar progressBar;
	
	/**
	 * Imports airports in bulk: each airport is only stored once its METAR arrives, then a
	 * debounced run() refreshes the list and reports how many were added.
	 */
	private static class DataAccess implements Runnable, Weather.MetarComplete {
		SQLiteDatabase dbUser;
		int airportCount=0;
		BaseActivity app;

		DataAccess(SQLiteDatabase dbUser, BaseActivity app) {
			this.dbUser=dbUser;
			this.app = app;
		}
		@Override
		public void run() {
			// Only refreshes when the activity is currently showing a QuickWeatherFragment; the
			// toast is shown in either case.
			if(app.currentFragment instanceof QuickWeatherFragment) {
				((QuickWeatherFragment)app.currentFragment).refreshData(true);
			}
			app.toast("Added " + airportCount + " airports");
		}
		
		/**
		 * Deletes every favourite whose icao is not in the collection. For {"AAA","BBB"} the
		 * clause becomes icao not in ('AAA', 'BBB'), with each value escaped. A null collection
		 * passes a null clause and removes every row.
		 */
		public void deleteAllAirportsExcept(Collection<String> airports) {
			app.removeCallbacks(this);
			StringBuilder where = null;
			if(airports!=null) {
				where = new StringBuilder();
				for(String a : airports) {
					if(where.length()>0) where.append(", ");
					DatabaseUtils.appendEscapedSQLString(where, String.valueOf(a));
				}
				if(where.length()>0) where.insert(0, "icao not in (").append(")");
			}
			dbUser.delete("favorites", where==null?null:where.toString(), null);
			// Removing and reposting with a 500 ms delay debounces run(), so many changes close
			// together give one refresh and one toast.
			app.postDelayed(this, 500);
		}

		public void addAirport(String airport) {
			// Does not write anything yet: the row is inserted in onMetarComplete, so an airport
			// with no METAR is never added.
			app.getWeatherSource().getMetar(BaseActivity.getLongIcao(airport), this);
		}

		@Override
		public void onMetarComplete(Metars.Metar m) {
			if(m!=null && dbUser.isOpen()) {
				app.removeCallbacks(this);
				// Stores m.airport, the identifier reported by the METAR, not necessarily the
				// string the caller passed in.
				dbUser.execSQL("REPLACE INTO favorites (icao) VALUES (?)", new String[] {m.airport});
				// Each completion pushes run() back by 500 ms, so the toast fires once after the
				// last METAR of a batch and shows the final count.
				app.postDelayed(this, 500);
				airportCount++;
			}
		}

		public void resetCount() {
			airportCount=0;
		}
	}
	
	
	public static QuickWeatherFragment newInstance() {
		return new QuickWeatherFragment();
	}

	@Override
	public void recheckPrefs(SharedPreferences prefs) {
		super.recheckPrefs(prefs);
		try { numResults = Integer.parseInt(prefs.getString("numresults", "50")); } catch(Exception e) { numResults=50; }
	}
	
	/**
	 * Cancels any pending redraw first, so only one is ever queued. With clearCache it runs at
	 * once after emptying the weather cache; without it, it waits for
	 * Timer.nextFullUnitInMillis(false).
	 */
	public void redrawData(boolean clearCache) {
		//Don't let two redraws (or weather updates) happen at the same time
		this.removeCallbacks(dataRedrawer);
		if(clearCache)  {
			dataRedrawer.clearWeatherCache=true;
			this.post(dataRedrawer);
		} else {
			this.postAtTime(dataRedrawer, Timer.nextFullUnitInMillis(false));
		}
	}
	
	private DataRedrawer dataRedrawer = new DataRedrawer();
	/**
	 * Re-requests METAR and TAF for every row currently attached to the list, then reschedules
	 * itself. It keeps looping until onPause or redrawData removes it.
	 */
	private class DataRedrawer implements Runnable {
		public boolean clearWeatherCache = false;
		
		@Override
		public void run() {
			if(listView!=null) {
				Weather c = baseActivity.getWeatherSource();
				if(clearWeatherCache) { 
					c.clearCache();
					// Reset after use, so only the run posted by redrawData(true) clears the cache
					// and the recurring runs that follow do not.
					clearWeatherCache=false;
				}
				for(int i=0; i<listView.getChildCount(); i++) {
					String icao = (String) listView.getChildAt(i).getTag(R.id.TAG_ICAO);
					c.getMetar(BaseActivity.getLongIcao(icao), QuickWeatherFragment.this);
					c.getTaf(BaseActivity.getLongIcao(icao), QuickWeatherFragment.this);
				}
			}
			QuickWeatherFragment.this.postAtTime(this, Timer.nextFullUnitInMillis(false));
		}
	}
	
	public void rebuildData() {
		rebuildData(true);
	}
	
	/**
	 * retry allows one second attempt after a database error. A second failure leaves an error
	 * message in the empty view instead of scheduling more attempts.
	 */
	private void rebuildData(boolean retry) {
		TextView emptyView = (TextView) rootView.findViewById(android.R.id.empty);
		View qwList = rootView.findViewById(R.id.qw_list);
		Cursor c=null;
		try {
			airports.clear();
			// Rows are ordered by ordinal, then icao, and that order becomes the list order.
			c = baseActivity.db.cquery("favorites", new String[] {"_id", "icao"}, null, null, null, null, "ordinal, icao", null);
			while(c.moveToNext()) {
				airports.add(c.getString(1));
			}		
		} catch(Exception e) {
			e.printStackTrace();
			if(retry) {
				this.postDelayed(new Runnable() {
					@Override
					public void run() {
						rebuildData(false);
					}
				}, 1000);
				// The finally block still runs on these returns, so the empty view and the list
				// are shown or hidden from whatever rows were read before the failure.
				return;
			} else {
				emptyView.setText("Error accessing database.\nPlease restart the app.");
				return;
			}
		} finally {
			Database.safeCloseCursor(c);
			emptyView.setVisibility(airports.size()>0?View.GONE: View.VISIBLE);
			qwList.setVisibility(airports.size()>0?View.VISIBLE: View.GONE);
		}
		// Builds a new adapter on every rebuild; getView then calls initView for each shown row,
		// which sends that row's weather requests.
		adapter = new AirportAdapter(baseActivity, R.layout.quickweather_row, airports);
		listView = (ListView) rootView.findViewById(R.id.qw_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stops the bulk update before opening the detail screen.
				bulkWeatherUpdate.stopWeatherUpdate();
				baseActivity.showAirportDetail((String)view.getTag(R.id.TAG_ICAO), true, 2);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the table and schedules redraws on every resume, matching the callbacks that
		// onPause removes.
		refreshData(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.removeCallbacks(weatherCacher);
		this.removeCallbacks(dataRedrawer);
		bulkWeatherUpdate.stopWeatherUpdate();
	}

	/* Action Bar Menu */
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem mi;
		final int LEVEL = 12, SUB = 0x10000;
		// The ids 1101–1103 set here are the cases handled in onOptionsItemSelected.
		mi = menu.add(LEVEL, 1101, SUB, "Delete All"); mi.setIcon(android.R.drawable.ic_menu_delete); 
		mi = menu.add(LEVEL, 1102, SUB, "Refresh"); mi.setIcon(android.R.drawable.ic_menu_more); 
		// The Preferences entry is only added when baseActivity.isFullActivity() is false.
		if(!baseActivity.isFullActivity()) {
			mi = menu.add(LEVEL, 1103, SUB, "Preferences"); mi.setIcon(android.R.drawable.ic_menu_preferences); 
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 1101: //Delete All
			deleteAllAirports();
			return true;
		case 1102: //Refresh
			refreshData();
			return true;
		case 1103: //Preferences
			Bundle a = new Bundle();
			a.putString("pref-resource", "weatherimagery");
			Intent prefIntent = new Intent(baseActivity, EditPrefs.class);
			prefIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, EditPrefs.PrefsFragment.class.getName());
			prefIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, a);
			prefIntent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
			startActivityForResult(prefIntent, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* End Action Bar Menu */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.quickweather, container, false);
		progressBar = (ProgressBar) rootView.findViewById(R.id.qw_caching_progress);
		progressBar.setVisibility(View.GONE);
		bulkWeatherUpdate = new WeatherUpdaterBulk(baseActivity, progressBar, baseActivity.isFullActivity()); 
		// The add dialog is built once per created view and reused; the click handler clears the
		// text before each show.
		View al=baseActivity.inflateThemedView(R.layout.dialog_single_edit, true);
		final EditText textview = (EditText) al.findViewById(android.R.id.edit);
		final ImageView btnAdd = (ImageView) rootView.findViewById(R.id.qw_fab);
		final AlertDialog dlgAdd = new AlertDialog.Builder(baseActivity)
			.setTitle("Add Favorite Airport").setView(al).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}		
			}).setPositiveButton("Add", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addAirport(textview, dialog);
				}
			}
		).create();
		// The add button is hidden while the dialog is open, and every way of closing the dialog
		// brings it back.
		dlgAdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				btnAdd.setVisibility(View.VISIBLE);
			}
		});
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnAdd.setVisibility(View.GONE);
				textview.setText(null);
				dlgAdd.show();
				BaseActivity.focusAndShowKeyboard(textview);				
			}
		});
		textview.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean done = (actionId == EditorInfo.IME_ACTION_DONE);
        		// The keyboard's Done key adds the airport the same way as the Add button and
        		// returns true only for that action.
        		if(done) addAirport((EditText)v, dlgAdd);
        		return done;
        	}
		});
        final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()
		    {
				// The spinner is stopped at once; progress is not tied to the weather requests
				// that refreshData starts.
				swipeLayout.setRefreshing(false);
		        refreshData();
		    }
		});
		return rootView;
	}
	
	/**
	 * User-triggered refresh: it forces a connection, zeroes the bulk-update time so caching runs
	 * again, and redraws with a cleared weather cache without reloading the table.
	 */
	private void refreshData() {
		BaseActivity.fileCache.forceConnection(getHandler());
		lastWeatherCacheUpdate=0;
		refreshData(false);
	}
	
	/**
	 * With rebuild, rows are reloaded and initView already requests weather, so the redraw only
	 * waits for the next timer unit. Without rebuild, the redraw runs at once and clears the
	 * cache.
	 */
	private void refreshData(boolean rebuild) {
		if(rebuild) rebuildData();
		redrawData(!rebuild);
		cacheWeatherImagery();
	}
	
	private Runnable weatherCacher = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // Refresh cached weather at most every 15 minutes
        	if(listView!=null && now - lastWeatherCacheUpdate >= 900000L) {
	            bulkWeatherUpdate.startWeatherUpdate(airports);
	            lastWeatherCacheUpdate = now;
        	}
            QuickWeatherFragment.this.postDelayed(this, 900000L);
        }
    };
    
	/**
	 * Removing before posting keeps only one weatherCacher pending; its first run comes 500 ms
	 * after the latest call.
	 */
	private void cacheWeatherImagery() {
		this.removeCallbacks(weatherCacher);
		this.postDelayed(weatherCacher, 500);
	}
	
	private void deleteAllAirports() {
		bulkWeatherUpdate.stopWeatherUpdate();
		baseActivity.db.cdelete("favorites", null, null);
		rebuildData();
	}
	
	/**
	 * The lookup and insert run on a background thread, and the refresh and dismiss are posted
	 * back to the fragment's handler. Input is upper-cased and trimmed, and an empty result is
	 * ignored with no message.
	 */
	private void addAirport(final EditText et, final DialogInterface dialog) {
		BaseActivity.backgroundTaskImmediate(new Thread("Add Airport Thread") {
			@Override
			public void run() {
				String icao;
				{
					String str=et.getText().toString();
					icao = str==null?"":str.toUpperCase().trim();
				}
				if(!icao.isEmpty()) {	
					// The duplicate check only sees rows currently attached to the list view,
					// through findViews.
					if(findViews(icao).size()>0) {
						baseActivity.toast("Airport "+icao+" is already in the list.");
					} else if(baseActivity.getAirportBasics(icao)==null) {
						baseActivity.toast(icao+" is not a valid airport identifier.");
					} else try {
						ContentValues val = new ContentValues();
						val.put("icao", icao);
						baseActivity.db.cinsert("favorites", val);
						QuickWeatherFragment.this.post(new Runnable() {
							@Override
							public void run() {
								refreshData(true);
								// The dialog is only dismissed after a successful insert, so it
								// stays open with the text for a duplicate or invalid entry.
								if(dialog!=null) dialog.dismiss();
							}
						});
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Entry point for bulk import. The count is reset first, so the final toast covers only this
	 * call. Optionally prunes airports not in the new set, then requests a METAR for each one;
	 * rows appear asynchronously.
	 */
	public static void addAirports(Collection<String> airports, boolean deleteOld, SQLiteDatabase dbUser, BaseActivity a){
		if(dataManager == null) dataManager = new DataAccess(dbUser, a);
		dataManager.resetCount();
		if(deleteOld) dataManager.deleteAllAirportsExcept(airports);
		for(String s : airports) {
			dataManager.addAirport(s);
		}
	}
	
	/**
	 * Matches a row when its stored identifier equals icao, or when BaseActivity.getAlternateIcao
	 * of that identifier does. Only attached children are searched, so responses for rows scrolled
	 * out of view are dropped.
	 */
	private List<View> findViews(String icao) {
		LinkedList<View> views = new LinkedList<View>();
		if(listView!=null && icao!=null) {
			for(int i=0; i<listView.getChildCount(); i++) {
				View v = listView.getChildAt(i);
				String id = (String) v.getTag(R.id.TAG_ICAO);
				if(icao.equals(id) || icao.equals(BaseActivity.getAlternateIcao(id))) views.add(v);
			}
		}
		return views;
	}

	@Override
	public void onMetarComplete(Metars.Metar m) {
		if(m!=null) {
			List<View> views = findViews(m.airport);
			for(View v : views) updateView(m, v);
		}		
	}

	@Override
	public void onTafComplete(Tafs.Taf t) {
		if(t!=null) {
			List<View> views = findViews(t.airport);
			for(View v : views) {
				TextView tv = (TextView) v.findViewById(R.id.qw_airportname);
				// Rows that have a TAF get a fixed name colour; initView restores the saved
				// default colour when the row is reused.
				tv.setTextColor(0xFF00A1E1);
			}
		}
	}

	private void initView(String icao, final View view) {
		// Read before the tag is reset. A row that was never drawn has no tag, so the unboxing
		// below throws; the catch swallows it and finally still resets the image.
		Boolean hasBitmaps = (Boolean) view.getTag(R.id.TAG_METAR_AVAILABLE);
		
		// The tag is true only after updateView has put generated bitmaps in the row, so the
		// placeholder resource drawable set below is never recycled.
		view.setTag(R.id.TAG_METAR_AVAILABLE, false);
		view.setTag(R.id.TAG_ICAO, icao);
		TextView tvAirport = (TextView) view.findViewById(R.id.qw_airportname);
		tvAirport.setText(icao);
		ColorStateList cl = (ColorStateList) tvAirport.getTag(R.id.TAG_COLOR);
		// The first time through, the view's default colours are saved; on later reuse they are
		// restored, which undoes any TAF colour left from another airport.
		if(cl==null) tvAirport.setTag(R.id.TAG_COLOR, tvAirport.getTextColors());
		else tvAirport.setTextColor(cl);
		
		ImageView removeButton = (ImageView) view.findViewById(R.id.qw_remove_airport);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icao is read from the tag at click time because a recycled row may now show
				// a different airport than when the listener was set.
				baseActivity.db.cdelete("favorites", "icao=?", new String[] {(String) view.getTag(R.id.TAG_ICAO)});
				rebuildData();
			}
		});
		
		ImageView iv;
		TextView tv;

		iv = (ImageView) view.findViewById(R.id.qw_image_metar);
		try { if(hasBitmaps) ((BitmapDrawable)iv.getDrawable()).getBitmap().recycle(); } catch(Exception ex) {}
		finally {iv.setImageResource(R.drawable.na);}

		iv = (ImageView) view.findViewById(R.id.qw_image_wind);
		try { if(hasBitmaps) ((BitmapDrawable)iv.getDrawable()).getBitmap().recycle(); } catch(Exception ex) {}
		finally { iv.setImageBitmap(null); iv.setVisibility(View.GONE); }
		
		tv = (TextView) view.findViewById(R.id.qw_wind);
		setTextViewValue(tv, null);
		
		tv = (TextView) view.findViewById(R.id.qw_clouds);
		setTextViewValue(tv, null);
		
		tv = (TextView) view.findViewById(R.id.qw_visibility);
		setTextViewValue(tv, null);
		
		tv = (TextView) view.findViewById(R.id.qw_conditions);
		setTextViewValue(tv, null);
		
		tv = (TextView) view.findViewById(R.id.qw_altimeter);
		setTextViewValue(tv, null);
		
		tv = (TextView) view.findViewById(R.id.qw_temperature);
		setTextViewValue(tv, null);
		
		// Every bind resets the row and then re-requests its weather, so the row fills in only
		// when the callbacks arrive.
		baseActivity.getWeatherSource().getMetar(BaseActivity.getLongIcao(icao), this);
		baseActivity.getWeatherSource().getTaf(BaseActivity.getLongIcao(icao), this);
	}
	
	private void updateView(Metars.Metar m, final View view) {
		final int SIZE_METAR=32;
		final int SIZE_ARROW=70;
		Boolean hasBitmaps = (Boolean) view.getTag(R.id.TAG_METAR_AVAILABLE);
		// Marks the row as holding generated bitmaps, so the next initView or updateView recycles
		// them before replacing them.
		view.setTag(R.id.TAG_METAR_AVAILABLE, true);
		
		{
			Bitmap bm = Bitmap.createBitmap(BaseActivity.S(SIZE_METAR), BaseActivity.S(SIZE_METAR), Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bm);
			// The station symbol is drawn centred on a square bitmap of SIZE_METAR, scaled by
			// BaseActivity.S.
			m.draw(c, bm.getWidth()/2f, bm.getHeight()/2f);
			ImageView metar = (ImageView) view.findViewById(R.id.qw_image_metar);
			try { if(hasBitmaps) ((BitmapDrawable)metar.getDrawable()).getBitmap().recycle(); } catch(Exception ex) {}
			finally { metar.setImageBitmap(bm); }
		}
		
		{
			Winds.Wind w = m.getWind();
			if(w!=null) {
				Bitmap bm = Bitmap.createBitmap(BaseActivity.S(SIZE_ARROW), BaseActivity.S(SIZE_ARROW), Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(bm); Matrix ma = new Matrix();
				float cX=bm.getWidth()/2f, cY=bm.getHeight()/2f;
				// Rotates about the bitmap centre by wind direction plus declination plus 90°.
				// Example: winddir 270 and declination 0 give a 360° turn.
				ma.preRotate(w.winddir + w.declination + 90f, cX, cY);
				// A calm wind is drawn at the centre; otherwise the drawing is anchored at S(65)
				// on a bitmap of width S(70), near the right edge before rotation.
				w.draw(c, w.isCalm()?cX:BaseActivity.S(65), cY, ma);
				ImageView wind = (ImageView) view.findViewById(R.id.qw_image_wind);
				try { if(hasBitmaps) ((BitmapDrawable)wind.getDrawable()).getBitmap().recycle(); } catch(Exception ex) {}
				finally { wind.setImageBitmap(bm); wind.setVisibility(View.VISIBLE); }
			}
		}
		
		MetarParser d = m.getMetarParser();
		TextView tv;
		tv = (TextView) view.findViewById(R.id.qw_wind);
		setTextViewValue(tv, d.getWindText());
		
		tv = (TextView) view.findViewById(R.id.qw_clouds);
		setTextViewValue(tv, d.getCloudsText());
		
		tv = (TextView) view.findViewById(R.id.qw_visibility);
		setTextViewValue(tv, d.getVisibilityText());
		
		tv = (TextView) view.findViewById(R.id.qw_conditions);
		setTextViewValue(tv, d.getConditionsText());
		
		tv = (TextView) view.findViewById(R.id.qw_altimeter);
		setTextViewValue(tv, d.getAltimeterText());
		
		tv = (TextView) view.findViewById(R.id.qw_temperature);
		setTextViewValue(tv, d.getTempDewpointText());
	}
	
	/**
	 * A null value hides the view, so fields the parser cannot supply take no space in the row.
	 */
	private void setTextViewValue(TextView t, String value) {
		if(t!=null) {
			t.setText(value);
			t.setVisibility(value!=null?View.VISIBLE:View.GONE);
		}
	}
	
	private class AirportAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater = null;
		int resourceId;

		public AirportAdapter(Context context, int resourceId, ArrayList<String> objects) {
			super(context, resourceId, objects);
			this.resourceId=resourceId;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled views are reused as they are; initView then resets every field of the row.
			if(v==null) v = inflater.inflate(this.resourceId, null);
			initView(this.getItem(position), v);
			return v;
		}
	}
}
