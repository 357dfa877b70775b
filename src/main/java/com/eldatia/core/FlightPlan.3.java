package com.eldatia.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

public class FlightPlan {
	
	private static SQLiteDatabase dbUser = null;
	private static SQLiteDatabase dbMain = null;
	static Fixes fixes = new Fixes();
	private String[] availableRoutes;
	private ImageViewer iv;
	private BaseActivity app = null;
	private String dest = null;
	private int viapos = -1;
	
	private static double getVariation(Fix f) {
		Cursor c = null;
		boolean found = false;
		double variation = 0.0;
		
		try {
			c = dbMain.query("aliases", new String[] { "variation" }, "fix=?", new String[] { f.name }, null, null, null);
			if (c.moveToFirst()) {
				// getInt truncates a stored variation to whole degrees.
				variation = c.getInt(0);
				found = true;
			}
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		
		// Falls back to the negated model declination at sea level and the current time when the
		// table has no row or the query throws. With 10° east declination this returns -10, so
		// radial 090 is translated along 100 at line 64.
		return found ? variation : -new GeomagneticField((float) f.lat, (float) f.lon, 0.0f, System
				.currentTimeMillis()).getDeclination();
	}
	
	private static Fix radialDistanceFix(Fix f, int radial, int distance) {
		BaseGeoPoint p = new BaseGeoPoint(f.lat, f.lon);
		p.translate(radial - getVariation(f), distance);
		// The passed Fix is modified in place and returned: renamed, moved and retyped. For
		// example, "ABC" with radial 90 and distance 25 becomes "ABC/090/25".
		f.name = String.format("%s/%03d/%d", f.name, GeoPoint.normalizeDirectionInt(radial), distance);
		f.lat = p.lat;
		f.lon = p.lon;
		f.type = 7;
		return f;
	}
	
	private static Fix radialDistanceFix(String fixstring) {
		String[] sections = fixstring.split("/");
		
		if (sections.length == 3) {
			try {
				Fix f = getFix(sections[0].trim(), false);
				if (f != null) {
					// The leading "0" lets a section with no digits parse as 0 instead of
					// throwing, and 0 then fails the range check. Letters are dropped, so "R090"
					// and "25NM" read as 90 and 25.
					int radial = Integer.parseInt("0" + sections[1].replaceAll("[^0-9]", ""));
					int distance = Integer.parseInt("0" + sections[2].replaceAll("[^0-9]", ""));
					
					// The radial must be 1..360, so north has to be written 360, not 000. The
					// distance must be positive.
					if (radial > 0 && radial <= 360 && distance > 0) return radialDistanceFix(f, radial, distance);
				}
			} catch (Exception e) {
			}
		}
		
		return null;
	}
	
	private static Fix trueFix(String fixname) {
		Cursor c = null;
		Fix f = null;
		
		// ARTCC and airway names are never resolved as fixes here.
		if (isArtcc(fixname) || isAirway(fixname)) return null;
		
		try {
			c = dbMain.query("fixes", new String[] { "fix", "lat", "lon" }, "fix = ?", new String[] { fixname }, null,
				null, null, "1");
			// Only the first matching row is used. The result has type 0.
			if (c.moveToFirst()) f = new Fix(c.getString(0), Float.parseFloat(c.getString(1)), Float.parseFloat(c
				.getString(2)), 0);
		} catch (Exception e) {
		} finally {
			Database.safeCloseCursor(c);
		}
		
		return f;
	}
	
	private static Fix waypointFix(String fixname) {
		Location lastLoc = UserWayPoints.getLocation(fixname);
		if (lastLoc != null) return new Fix(fixname, lastLoc.getLatitude(), lastLoc.getLongitude(), 8);
		
		return null;
	}
	
	public static boolean existsFix(String fixname) {
		// A null or empty name is false without a lookup.
		return fixname == null || fixname.equals("") ? false : getFix(fixname) == null ? false : true;
	}
	
	public boolean addAirportOrFix(String afix, int index) {
		Fix f = getFix(afix);
		
		if (f != null) {
			// index is the position the new fix goes after. Appending passes size()-1, so an empty
			// plan inserts at 0.
			addFix(index + 1, f);
			onFixCountChanged();
			drawPlan(false);
		}
		
		return f != null;
	}
	
	public boolean addAirportOrFix(String afix) {
		return addAirportOrFix(afix, fixes.size() - 1);
	}
	
	private String[] findRoutes(String start, String destination) {
		ArrayList<String> routeNames = new ArrayList<String>();
		Cursor c = null;
		
		try {
			c = dbMain.query("fixes s, fixes e, routes r", new String[] { "r.name" },
				"s.fix = ? AND e.fix = ? AND s.route = e.route AND s.route = r.route",
				new String[] { start, destination }, "r.name", null, "r.name");
			
			while (c.moveToNext()) {
				String route = c.getString(0);
				
				// Procedure routes are excluded, and any name is kept only once.
				if (route != null && !routeNames.contains(route) && !route.contains("ARRIVAL")
					&& !route.contains("DEPARTURE") && !route.contains("TRANSITION")) routeNames.add(route);
			}
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		
		// Returns null rather than an empty array when nothing matches, and callers test for null.
		return routeNames.size() > 0 ? (String[]) routeNames.toArray(new String[1]) : null;
	}
	
	public boolean addAirportOrFixWithRoutes(String dest) {
		return addAirportOrFixWithRoutes(dest, -1);
	}
	
	public boolean insertAirportOrFixWithRoutes(String dest) {
		try {
			fixes.lock();
			
			// With fewer than two fixes there is no leg to split, so the fix is appended.
			if (fixes.size() < 2) return addAirportOrFixWithRoutes(dest);
			
			Fix destFix = getFix(dest);
			
			if (destFix == null) return false;
			
			int saveIndex = -1;
			double minChange = 0;
			
			Location location = new Location("tmp");
			Location startLocation = new Location("start");
			Location endLocation = new Location("end");
			
			location.setLatitude(destFix.lat);
			location.setLongitude(destFix.lon);
			
			// Pick the leg whose detour through the new fix is shortest
			int ni;
			for (int index = 0; index < fixes.size() - 1; index = ni) {
				// Ignore labels
				ni = index + 1;
				// A leg runs from index to the next non-label fix. The next leg then starts there,
				// so later legs never start on a label.
				for (; ni < fixes.size() && fixes.get(ni).isLabel(); ni++);
				if (ni >= fixes.size()) break;
				
				startLocation.setLatitude(fixes.get(index).lat);
				startLocation.setLongitude(fixes.get(index).lon);
				endLocation.setLatitude(fixes.get(ni).lat);
				endLocation.setLongitude(fixes.get(ni).lon);
				
				// This is the extra distance of detouring through the new fix. Legs of 10 km and
				// 12 km around a 20 km leg cost 2 km.
				double change = startLocation.distanceTo(location) + endLocation.distanceTo(location)
					- startLocation.distanceTo(endLocation);
				
				if (saveIndex < 0 || change < minChange) {
					saveIndex = index;
					minChange = change;
				}
			}
			
			// The new fix goes right after the start of the cheapest leg.
			if (saveIndex > -1) return addAirportOrFixWithRoutes(dest, saveIndex);
		} finally {
			fixes.unlock();
		}
		
		return false;
	}
	
	public boolean addAirportOrFixWithRoutes(String dest, int viaindex) {
		try {
			fixes.lock();
			
			// A negative index means after the last fix. On an empty plan it stays -1, and line
			// 241 then inserts at 0.
			if (viaindex < 0) viaindex = fixes.size() - 1;
			if (viaindex >= 0) {
				String[] routes = findRoutes(fixes.get(viaindex).name, dest);
				
				if (routes != null) {
					this.dest = dest;
					this.availableRoutes = routes;
					this.viapos = viaindex;
					
					// The menu listener is attached only for this one showContextMenu call and
					// detached right after. That stops a later long press on the image from
					// reopening it.
					iv.setOnCreateContextMenuListener(viamaker);
					iv.showContextMenu();
					iv.setOnCreateContextMenuListener(null);
					app.unregisterForContextMenu(iv);
					iv.setLongClickable(false);
					
					// True here means a route menu was shown, not that a fix was added. dest,
					// availableRoutes and viapos carry the pending choice.
					return true;
				}
			}
		} finally {
			fixes.unlock();
		}
		
		// This is reached when no route connects the two fixes, after the lock has been released.
		return addAirportOrFix(dest, viaindex);
	}
	
	public boolean deleteAirportOrFix(String afix) {
		return deleteAirportOrFix(afix, false);
	}
	
	public boolean deleteAirportOrFix(String afix, boolean removeAll) {
		Fix delf = getFix(afix);
		boolean dropped = false;
		
		fixes.lock();
		
		try {
			for (int index = 0; index < fixes.size(); index++) {
				if ((!dropped || removeAll)) {
					// Only the first match is dropped unless removeAll is set. Names compare
					// without case.
					if (fixes.get(index).name.equalsIgnoreCase(delf.name)) {
						// The post-decrement re-checks the same index, which now holds the element
						// that followed the removed one.
						dropFix(index--);
						dropped = true;
					}
				} else
					break;
			}
		} finally {
			fixes.unlock();
		}
		
		if (dropped) {
			onFixCountChanged();
			drawPlan(false);
		}
		
		return dropped;
	}
	
	protected void finalize() throws Throwable {
		closeDatabases();
		super.finalize();
	}
	
	private View.OnClickListener lastInsert = new OnClickListener() {
		public void onClick(View v) {
			setInserterMode(v, true);
		}
	};
	private View.OnClickListener addCancel = new OnClickListener() {
		public void onClick(View v) {
			closeOpenInserter();
		}
	};
	private View currentInserter = null;
	
	private View setInserterMode(View v, boolean editable) {
		// Climbs from the clicked view up to the row tagged as an inserter.
		while (v != null && v.getTag(R.id.TAG_INSERTER) == null && v.getParent() != null)
			v = (View) v.getParent();
		
		if (v != null && v.getTag(R.id.TAG_INSERTER) != null) {
			View addButton = v.findViewById(R.id.insert);
			View inputEdit = v.findViewById(R.id.insert_waypoints);
			
			if (editable) {
				updateSuggestAdapter(false);
				addButton.setVisibility(View.GONE);
				inputEdit.setVisibility(View.VISIBLE);
				v.findViewById(R.id.drop).setVisibility(View.VISIBLE);
				BaseActivity.focusAndShowKeyboard((TextView) inputEdit);
			} else {
				app.hideSoftKeyboard();
				addButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.GONE);
				v.findViewById(R.id.drop).setVisibility(View.GONE);
				// Suggestions are dropped 10 s after the inserter closes. Reopening within that
				// time cancels the clear at line 413 and keeps the loaded list.
				clearSuggestAdapter(10000);
			}
		}
		
		return v;
	}
	
	private MultiAutoCompleteTextView prepareWaypointEditText(View inserter, int index, boolean zoom,
		final AlertDialog dialog) {
		MultiAutoCompleteTextView editWaypoint = (MultiAutoCompleteTextView) inserter
			.findViewById(R.id.insert_waypoints);
		
		synchronized (waypointSuggestAdapter) {
			editWaypoint.setAdapter(waypointSuggestAdapter);
			editWaypoint.setTokenizer(new SpaceTokenizer());
		}
		editWaypoint.setTag(R.id.TAG_INDEX, index);
		editWaypoint.setTag(R.id.TAG_ZOOM, zoom);
		editWaypoint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					boolean failed = !doOK((EditText) v, false, null);
					if (!failed) {
						if (dialog != null) dialog.dismiss();
						Boolean zoom = (Boolean) v.getTag(R.id.TAG_ZOOM);
						if (zoom != null && zoom) zoomFlightPlanDelayed();
					}
					// Returning true on failure consumes the action, so the field stays open for
					// correction.
					return failed;
				} else
					return false;
			}
		});
		editWaypoint.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		editWaypoint.addTextChangedListener(new FixInputTextWatcher(editWaypoint, dialog));
		
		return editWaypoint;
	}
	
	private LayoutInflater inflater;
	private ArrayAdapter<String> waypointSuggestAdapter;
	
	private ForegroundColorSpan fixFirstError = new ForegroundColorSpan(Color.RED);
	
	private boolean isParseOK(Spannable result) {
		// A missing result or an unattached error span (getSpanEnd gives -1) counts as parsed.
		return result == null || result.getSpanEnd(fixFirstError) < 0;
	}
	
	private boolean setSelection(EditText et, Spannable result, boolean setText) {
		boolean parseOK = isParseOK(result);
		
		if (result != null) {
			int selectionStart = et.getSelectionStart();
			int selectionEnd = et.getSelectionEnd();
			int errorStart = result.getSpanStart(fixFirstError);
			int errorEnd = result.getSpanEnd(fixFirstError);
			
			et.getText().removeSpan(fixFirstError);
			
			if (!parseOK) {
				// If parsing changed the text, it is replaced and the saved selection is clamped
				// to the new length. Otherwise only the error span is re-attached and the typed
				// text is kept.
				if (et.getText().toString().compareTo(result.toString()) != 0) {
					selectionEnd = Math.min(selectionEnd, result.length());
					selectionStart = Math.min(selectionStart, selectionEnd);
					et.setText(result);
				} else et.getText().setSpan(fixFirstError, errorStart, errorEnd, android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			// On a failed parse the cursor moves to the end of the first error, unless the text
			// was being set.
			if (setText || parseOK)
				et.setSelection(selectionStart, selectionEnd);
			 else
				et.setSelection(errorEnd);
		}
		
		return parseOK;
	}
	
	private boolean doOK(EditText et, boolean correcting, Character completer) {
		return setSelection(et, appendPlan(et.getText().toString(), (Integer) et.getTag(R.id.TAG_INDEX), correcting,
			completer), correcting);
	}
	
	public void closeOpenInserter() {
		removeOpenInserter();
		drawPlan(true);
	}
	
	private void removeOpenInserter() {
		if (currentInserter != null) {
			LinearLayout parent = (LinearLayout) currentInserter.getParent();
			
			if (parent != null) parent.removeView(currentInserter);
			
			currentInserter = null;
		}
	}
	
	private void clearSuggestAdapter(long timeout) {
		app.postDelayed(clearSuggestAdapter, timeout);
	}
	
	private void updateSuggestAdapter(boolean force) {
		app.removeCallbacks(clearSuggestAdapter);
		
		synchronized (waypointSuggestAdapter) {
			// A filled adapter is reused unless force is set.
			if (!force && waypointSuggestAdapter.getCount() > 0) return;
			
			waypointSuggestAdapter.clear();
			waypointSuggestAdapter.notifyDataSetChanged();
		}
		
		BaseActivity.backgroundTaskImmediate(new Thread("Update Waypoint Suggestions") {
			public void run() {
				Cursor c = null;
				final HashSet<String> waypoints = new HashSet<String>();
				
				try {
					c = dbMain.query("airports", new String[] { "distinct(icao)" }, null, null, null, null, null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbUser.query("userwaypoints", new String[] { "distinct(name)" }, "deleted='0'", null, null, null,
						null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbMain.query("fixes", new String[] { "distinct(fix)" }, null, null, null, null, null);
					while (c.moveToNext()) {
						try {
							waypoints.add(c.getString(0).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbMain.query("routes r, fixes f", new String[] { "r.name", "f.fix" },
						"(r.route = f.route) AND (r.name like '%route no%' OR r.name like '%airway no%')", null, null,
						null, null);
					while (c.moveToNext()) {
						try {
							// The last word of the route name becomes an airway prefix. A name
							// ending in "V4" with fix "XYZ" gives "V4.XYZ".
							String[] pieces = c.getString(0).split(" ");
							waypoints.add(pieces[pieces.length - 1].trim().toUpperCase() + "."
								+ c.getString(1).trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
					
					c = dbMain.query("routes", new String[] { "distinct(name)" },
						"name like '%arrival%' OR name like '%departure%' OR name like '%transition%'", null, null, null,
						null);
					while (c.moveToNext()) {
						try {
							// Parentheses are stripped, and the last word of the procedure name is
							// offered.
							String[] pieces = c.getString(0).replaceAll("[()]", "").split(" ");
							waypoints.add(pieces[pieces.length - 1].trim().toUpperCase());
						} catch (Exception exc) {
						}
					}
					Database.safeCloseCursor(c);
				} catch (Exception e) {
					app.toast("Error updating waypoint suggestions");
					// On any query failure the adapter is left empty, and the next open reloads
					// it.
					return;
				} finally {
					Database.safeCloseCursor(c);
				}
				
				// The results are handed to the UI thread. Notifications are off during addAll and
				// sort so that a single notify follows.
				if (waypoints.size() > 0)
				app.post(new Runnable() {
					public void run() {
						synchronized (waypointSuggestAdapter) {
							waypointSuggestAdapter.setNotifyOnChange(false);
							waypointSuggestAdapter.addAll(waypoints);
							waypointSuggestAdapter.sort(new Comparator<String>() {
								@Override
								public int compare(String lhs, String rhs) {
									return lhs.compareTo(rhs);
								}
							});
							waypointSuggestAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
	
	private View inserter(boolean finalinserter, int index) {
		// Only one inserter row exists at a time.
		removeOpenInserter();
		
		View inserter = inflater.inflate(R.layout.flightplan_insertrow, null);
		inserter.setTag(R.id.TAG_INSERTER, new Boolean(true));
		
		ImageView drop = (ImageView) inserter.findViewById(R.id.drop);
		drop.setOnClickListener(addCancel);
		app.setSelectableBackground(drop);
		
		prepareWaypointEditText(inserter, index, false, null);
		// The final inserter starts collapsed behind its button, while in-line inserters open for
		// typing at once.
		setInserterMode(inserter, !finalinserter);
		
		View insertButton = inserter.findViewById(R.id.insert);
		View inserterSeparator = inserter.findViewById(R.id.insertseparator);
		if (finalinserter) {
			insertButton.setOnClickListener(lastInsert);
			app.setSelectableBackground(insertButton);
			inserterSeparator.setVisibility(View.INVISIBLE);
		} else {
			insertButton.setOnClickListener(null);
			insertButton.setBackgroundColor(Color.TRANSPARENT);
			inserterSeparator.setVisibility(View.VISIBLE);
		}
		
		return inserter;
	}
	
	private void correctPlan(final Spannable result, final boolean zoom) {
		View v = inflater.inflate(R.layout.flightplan_editdialog, null);
		updateSuggestAdapter(false);
		
		((TextView) v.findViewById(android.R.id.message))
			.setText("Errors were encountered while parsing requested flight plan. Please correct them and then try setting the plan again.");
		
		final AlertDialog dialog = new AlertDialog.Builder(app).setView(v).setTitle("Edit Flight Plan")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).setPositiveButton("Set Plan", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				app.hideSoftKeyboard();
				clearSuggestAdapter(10000);
			}
		});
		dialog.show();
		
		final EditText et = prepareWaypointEditText(v, 0, zoom, dialog);
		
		et.setText(result);
		et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		setSelection(et, result, false);
		// The positive button's listener is replaced after show() so a click no longer dismisses
		// the dialog by itself. It goes through the DONE action, which dismisses only when the
		// plan parses.
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		});
		
		BaseActivity.focusAndShowKeyboard(et);
	}
	
	public String toString() {
		return getPlannedRoute(true);
	}
	
	public String getName() {
		String departure = getPlannedDeparture();
		String arrival = getPlannedArrival();
		String route = getPlannedRoute();
		
		// Without both a departure and an arrival, the full route string is used.
		if (departure.isEmpty() || arrival.isEmpty()) return toString();
		
		return departure + " to " + arrival + (!route.isEmpty() ? " (" + route + ")" : "");
	}
	
	private Fix sarFix(Location l, int numSarsSet) {
		// Numbering is 1-based with two digits, so the first point is "SAR-01".
		String name = String.format("SAR-%02d", numSarsSet + 1);
		return new Fix(name, l.getLatitude(), l.getLongitude(), 6);
	}
	
	private int sarRotate(int a1, int a2, boolean clockwise) {
		// Clockwise adds a2 and counter-clockwise subtracts it, before normalizing.
		return GeoPoint.normalizeDirectionInt(a1 + (clockwise ? a2 : -a2));
	}
	
	public static Location sarMove(Location l, double n, int angle, double d) {
		GeoPoint p = new GeoPoint(l);
		// n is added to the bearing before translating by d.
		p.translate(angle + n, d);
		return p.asLocation();
	}
}
