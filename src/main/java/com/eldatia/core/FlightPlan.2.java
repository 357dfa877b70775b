package com.eldatia.core;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FlightPlan {
	private static SQLiteDatabase dbMain = null;
	static Fixes fixes = new Fixes();
	private WeatherUpdaterBulk bulkWeatherUpdate;
	private ImageViewer iv;
	private View containerView = null;
	private ProgressBar progressBar = null;
	private LinearLayout coreView;
	private ViewGroup parentGroup = null;
	private BaseActivity app = null;
	private Context ctx = null;
	private LayoutInflater inflater;
	private boolean summaryMode = true;
	
	private ArrayAdapter<String> waypointSuggestAdapter;
	
	private int statusLineFontSize = 16;
	
	private String[] timeModeLabels = {"ETE (leg)", "ETE (cum)", "ETA (dev)", "ETA (zulu)"};
	public int timeMode = 0;
	public int planningSpeed = 120;
	public int planningAltFL = 43;
	
	/**
	 * Marks every fix before the first active end as having no segment, then hands that index to
	 * activateSegment and stops. If no fix is an active end, every fix is cleared.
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
	
	private Typeface fpEntryFont = null; 
	private int fpEntryFontSize = 0;
	
	private View statusline = null;
	public void setStatusWidgets(View newStatusLine) {
		if (newStatusLine != null)
			newStatusLine.setVisibility(View.GONE);
		setupStatusLine(newStatusLine);
	}
	
	private void setupStatusLine(View newStatusLine) {
		statusline = newStatusLine;
		
		if (statusline == null) return;
		
		ViewGroup.LayoutParams lp = statusline.getLayoutParams();
		// Sizes scale with statusLineFontSize against a base of 16, in integer math. At 20 the
		// width is S(375), capped at screen width minus 30, and the height is S(50).
		lp.width = Math.min(iv.S(300 * statusLineFontSize / 16), 
				EldaTiaActivity.screenWidth-30);
		lp.height = iv.S(40 * statusLineFontSize / 16);
	
		int[] ids = {R.id.statuslinedislabel, R.id.statuslineetelabel, R.id.statuslinextxlabel, 
				R.id.statuslineetalabel, R.id.statuslinedtklabel};
		// Labels use 0.55 and values 0.95 of the font size: 8.8 and 15.2 at the default of 16.
		for (int i = 0; i < ids.length; ++i) {
			((TextView) statusline.findViewById(ids[i])).setTextSize(0.55f*statusLineFontSize);
		}

		int[] ids1 = {R.id.dis, R.id.ete, R.id.xtk, R.id.eta, R.id.dtk}; 
		for (int i = 0; i < ids1.length; ++i)
			((TextView) statusline.findViewById(ids1[i])).setTextSize(0.95f*statusLineFontSize);

	}

	public static String fetchURL(String url_, String arg) {
		String[] names = fetchURLA(url_, arg);
		if (names.length > 0) return names[0]; else return "";
	}
	public static String[] fetchURLA(String url_, String arg) {
		InputStream is = null;
		String[] names = {};
		try {
			// Without an auth cookie no request is made and the result is empty.
			if (AuthFetcher.hasCookie()) {
				String url = (arg == null) ? url_ : String.format(url_, arg);
				HttpGet httpGet = new HttpGet(url);
				HttpClient httpclient = BaseFetcher.friendlyHttpClient();
				String cookie = new AuthFetcher(null, false).getCookie();
				httpGet.setHeader("Cookie", cookie);
				HttpResponse response = FirebasePerfHttpClient.execute(httpclient, httpGet);
				HttpEntity entity = null; 
				StatusLine status = response.getStatusLine();
				// Only a 200 response is read; any other status gives an empty result.
				if (status.getStatusCode() == 200)
					entity = response.getEntity();
								
				if (entity != null)
					is = entity.getContent();
			} 
			// The body is a count line followed by that many lines: "2\nABC\nDEF" gives
			// {"ABC","DEF"}. A count of 0 or less gives an empty array. A body that ends early
			// leaves the remaining entries null.
			if (is != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = in.readLine(), numstr = line;
				try {
					int n = Integer.parseInt(numstr);
					if (n > 0) {
						names = new String[n];
						for (int i = 0; i < n && (line = in.readLine()) != null; ++i)
							names[i] = line.trim();
					}
						
				} catch (Exception e) {
					//fall back on single line response;
					names = new String[1];
					// If the first line is not a number, the result is that single line. An empty
					// body gives one null entry.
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
		}
		return names;
	}
	
	private boolean statusshowing = false;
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
	 * Removes the fix at i and repairs the plan around it: a label's subfixes, the airway entry
	 * that names the airway's exit, and a type 3 fix left at i. An index out of range or a SAR fix
	 * only redraws the plan.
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
			if (i < fixes.size())
				fixafter = fixes.get(i);
			
			String airwayname = null;
			if (fix.isAirwayFix()) {
				airwaystart = i-1;
				for (; airwaystart >= 0 && fixes.get(airwaystart).isAirwayFix(); airwaystart--);
				airwayend = i;
				for (; airwayend < fixes.size() && fixes.get(airwayend).isAirwayFix(); airwayend++);
				if (airwaystart < 0) {
					for (int j = 0; j < airwayend; j++)
						fixes.get(j).type = 0;
				} else {
					// Airway entry names are "AIRWAY.EXIT", so the text before the first dot is
					// the airway name; "V16.ABC" gives "V16".
					airwayname = fixes.get(airwaystart).name.split("\\.")[0];
					// The dropped fix came right after the entry. With no airway fixes after it,
					// the entry goes too. Otherwise the next fix becomes a plain type 0 fix, and
					// the entry goes back after it only if airway fixes still follow.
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
						// The dropped fix was inside the airway. The entry now exits at the fix
						// before the gap, the fix after the gap becomes plain, and any airway
						// fixes beyond it get a new type 3 entry named for the last of them.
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

				// The removals and inserts above shift indices, so i is found again from the fix
				// that followed the dropped one.
				if (fixafter != null)	
					i = fixes.indexOf(fixafter);
			}
			
			// A type 3 fix at i with a fix after it. If an airway follows, the next fix moves
			// ahead of it as a plain fix; otherwise the type 3 fix is removed and the next fix
			// made plain.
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

			
			
			// A type 5 fix at i makes the plan be rebuilt from its route text instead of patched.
			if (i+1 < fixes.size() && fixes.get(i).type == 5) {
				setPlan(getPlannedRoute(true));
			} else {
				if (fixes.size() > 0 && fixes.get(fixes.size()-1).type == 2) {
					deleteDirects();
				}
				fixSegments();
			}		
			
			// Type 1 is what airportFix builds, so dropping an airport refreshes the weather
			// highlights.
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
		
		// An index at or past the end appends.
		if (index < fixes.size())
			fixafter = fixes.get(index);
		else 
			index = fixes.size();
		
		fixes.add(index, fix);
		if (fixafter != null) {
			// Inserting right before a type 3 fix. index+2 is read, so a type 3 fix must have a
			// fix after it.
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
				airwaystart = index-1;
				// This loop has no lower bound, so a run of type 4 fixes must always have a
				// non-type-4 fix before it.
				for (; fixes.get(airwaystart).type == 4; airwaystart--);
				airwayend = index+1;
				for (; airwayend < fixes.size() && fixes.get(airwayend).type == 4; airwayend++);
				String airwayname = fixes.get(airwaystart).name.split("\\.")[0];
				Log.v("insertAirwayFix", "airwayname = "+airwayname+", index="+(1+index)+", airwaystart = "+airwaystart+", airwayend = "+airwayend);
				//minimum airwaystart = index-1;
				if (airwaystart == index-1) {
					// Inserted right after the entry. The entry is removed, the fix after the new
					// one becomes plain, and the entry returns after it only while airway fixes
					// follow.
					Fix fixtmp = fixes.get(airwaystart);
					fixes.remove(airwaystart);
					fixes.get(index).type = 0;
					if (index+1 < fixes.size() && fixes.get(index+1).type == 4)//if index+1 = size, we're at end
						fixes.add(index+1, fixtmp);
				} else {
					fixes.get(airwaystart).name = airwayname+"."+fixes.get(index-1).name;
					if (airwayend > index+1) {
						fixes.get(index+1).type = 0;
						if (airwayend > index+2)
							fixes.add(index+2, new Fix(airwayname+"."+fixes.get(airwayend-1).name, 0, 0, 3));
					}
				}
			} 
		}
		
		if (fix.type == 1) {
			app.postNewWeatherHighlights();
			// The pending callback is removed first, so a burst of airport additions gives one
			// weather update, 5000 ms after the last addition.
			app.removeCallbacks(flightPlanWeatherUpdater);
			app.postDelayed(flightPlanWeatherUpdater, 5000L);
		}
		} finally {
			fixes.unlock();
		}
		fixSegments();

	}
	
	public void addFix(Fix fix) {
		addFix(fixes.size(), fix);
	}
	
	public void setImageViewer(ImageViewer iv_) {
		iv = iv_;
	}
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
	
	public void hideFlightPlanTab() {
		if (app == null) return;
		if (((EldaTiaActivity) app).mapFragment != null)
			((EldaTiaActivity) app).mapFragment.tabViewHide(R.id.tab_flightplan);
	}
	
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
			
			// Detaches the view so the caller can place it elsewhere. With no parent, the failure
			// is ignored.
			try {
			((ViewGroup)containerView.getParent()).removeView(containerView);
			} catch (Exception e) {}
			
			setupFlightPlanView();
			drawPlan(false);
		}
		return containerView;
	}
	
	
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
			// setViewSummary ran before parentGroup was set, so that first call moved nothing. The
			// parent found now becomes the summary home.
			parentGroup = (ViewGroup) containerView.getParent();
		} catch (Exception e) {
			// If the expected views are missing, none of the controls below get listeners.
			return;
		}

		final Button timeModeButton;

		progressBar = (ProgressBar) containerView.findViewById(R.id.weather_caching_progress);
		progressBar.setVisibility(View.GONE);
		bulkWeatherUpdate = new WeatherUpdaterBulk(app, progressBar);



		final EditText speed = (EditText) containerView.findViewById(R.id.planning_speed_value);
		speed.setText(Integer.toString(planningSpeed));
		speed.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				int eventAction = event.getAction();
				if (eventAction != KeyEvent.ACTION_DOWN)
					return false;
				// The key is applied to the text before parsing, so the value read includes it.
				// Returning true then keeps the view from handling it again.
				v.onKeyDown(keyCode, event);
				boolean ret = false;
				int speed0 = planningSpeed;
				try {                 
					planningSpeed = Integer.parseInt(((EditText) v).getText().toString().trim());
				} catch (Exception e) {
					// Empty or non-numeric text counts as 0, and 0 always forces a redraw.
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
		// Shown as three digits, so 43 shows as "043".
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
		altitude.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Reformats when focus leaves, so an entry like "5" shows as "005".
		        if (!hasFocus && v != null) {
		            ((EditText)v).setText(String.format("%03d", planningAltFL));
		        }
		    }
		}); 
		altitude.setSelectAllOnFocus(true);

		
		timeModeButton = (Button) containerView.findViewById(R.id.fltplantimemode);
		timeModeButton.setText(timeModeLabels[timeMode]);
		timeModeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cycles 0 to 3. Modes 0 and 1 are ETE and 2 and 3 are ETA, which the timer
					// label shows as FT or TO.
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
	
	
	public void updateFlighTimerLabel() {
		((TextView) containerView.findViewById(R.id.flighttimer_label))
			.setText(timeMode < 2 ? "FT" : "TO");
	}
	
	private static Fix getFix(String name) { return getFix(name, true); }
	/**
	 * The first match wins in this order, so an airport ident hides a fix or waypoint of the same
	 * name. Radial/distance parsing is tried last, and only when asked for.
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
		
	private static Fix airportFix(String icao) {
		Cursor c = null;
		Fix fix = null;
		try {
			// Idents containing '-' are excluded. Any failure, including coordinates that don't
			// parse, gives null.
			c = dbMain.query("airports", new String[]{"icao","lat","lon"}, "(icao = ?) AND (ident NOT LIKE '%-%')", new String[]{icao}, null, null, "icao");
			if (c.moveToFirst())
				fix = new Fix(c.getString(0), Float.parseFloat(c.getString(1)), Float.parseFloat(c.getString(2)), 1);
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		return fix;
	}

	private void warnUpdateDatabase() {
		String s = "Airports database needs to be updated ("+BaseActivity.getMethodName(1)+")";
		Log.w("AirportsDB", s);
		if (app != null) 
			app.toast(s);
	}
}
