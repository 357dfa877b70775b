package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.HashMap;

// All read/write accesses to "fixes" should hold the lock of "fixes"
public class FlightPlan {

	private static SQLiteDatabase dbMain = null;
	static Fixes fixes = new Fixes();

	private static ArrayList<SavedFlightPlan> nondeletedplans = new ArrayList<>();

	private ImageViewer iv;
	private BaseActivity app = null;

	// Current planning speed TAS and altitude (for ETA calculations)
	// Planning speed is always in NM
	public int planningSpeed = 120, planningAltFL = 43;
	// Calculated flight ETE in hours
	private double planningTime = 0.0;
	private String cachedPlannedDeparture = null;
	private String cachedPlannedArrival = null;

	// Search and rescue dialog, while it is shown
	private View sardialog = null;
	private AlertDialog sarad = null;

	private static class SavedFlightPlan implements Comparable<SavedFlightPlan> {
		String contents, updatetime;
		private String name;
		
		boolean deleted;

		public void setName(String name) {
			this.name = name;
		}
		
		public String getName() {
			// Try: name, contents
			if (name != null && !name.equals(""))
				return name;
			// An unnamed plan is shown and sorted by its contents.
			return contents;
		}
		@Override
		public String toString() {
			// ArrayAdapter uses this text for each entry in the selection list.
			return getName();
		}
		@Override
		public int compareTo(SavedFlightPlan arg) {
			return getName().compareTo(arg.getName());
		}
	}

	// To be run when the user selects a flight plan
	private abstract class PlanSelectorListener implements Runnable {
		public SavedFlightPlan[] plans;
		public int index;
	}

	private void select (final String title, final PlanSelectorListener todo) {
		if (nondeletedplans.size() > 0) {
			// Convert list to array
			final SavedFlightPlan plans[] = nondeletedplans.toArray(new SavedFlightPlan[nondeletedplans.size()]);
			// Build a list dialog with a cancel button
			DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int n) {
					todo.plans = plans;
					todo.index = n;
					todo.run();
				}
			};
			new AlertDialog.Builder(app)
			.setAdapter(new ArrayAdapter<>(app,
					android.R.layout.simple_spinner_dropdown_item,
					plans), o)
					.setTitle(title)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { return; } })
					.show();
		} else {
			// With no saved plans, no dialog is shown.
			app.toast("No saved flight plans");
		}
	}

	public void load() {
		select("Select Flight Plan to Load", new PlanSelectorListener() {
			@Override
			public void run() {
				try { app.toast("Loading flight plan "+plans[index].name); setPlan(plans[index].contents); } catch (Exception e) { }
			}
		});
	}

	public void delete() {
		select("Select Flight Plan to Delete", new PlanSelectorListener() {
			@Override
			public void run() {
				// Confirm if the user really wishes to delete the flight plan
				final SavedFlightPlan flightplan = plans[index];
				new AlertDialog.Builder(app)
				.setMessage("Do you want to delete flight plan "+flightplan.name+"?")
				.setTitle("Confirm Flight Plan Delete")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { try { delflightplan(flightplan); } catch (Exception e) { } } })
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { return; } })
				.create().show();
			}
		});
	}

	public void invert() {
		// Walks the plan forward but prepends every kept fix, so newfixes ends up reversed.
		// Directs (type 2) are dropped beforehand, type 5 entries are skipped, and type 6
		// positions are turned into coordinate fixes.
		Fixes newfixes = new Fixes();
		deleteDirects();
		fixes.lock();
		String departure = "", arrival = "";
		try {
			for (int i=0;i<fixes.size();i++) {
				Fix current = fixes.get(i),
				// The next one
				next = (i<fixes.size()-1) ? fixes.get(i+1) : null;
				// Airway label: remember the airway name
				if (current.type==3) departure = current.name.split("\\.")[0];
				else if (current.type!=5) {
					// Insert GeoPoint-based position as a fix
					if (current.type==6) current = coordinatesFix(current.lat,current.lon);
					// Last fix of an airway becomes its start in the inverted plan
					if (current.type==4 && (next==null||next.type!=4)) {
						// Prepended before current, so the reversed plan reads current, label, and
						// the old last airway fix becomes the entry point. The label joins the
						// airway name (departure) with the old entry fix (arrival), e.g. "V4.ABC".
						newfixes.add(0, new Fix(departure+"."+arrival,0,0, 3));
						current.type = 0;
					}
					// If the next one is an airway label then this fix becomes its end
					if (next != null && next.type==3) {
						// This check must run after the type 4 one. A fix that ends one airway and
						// starts the next is first reset to 0 and then marked 4, with arrival
						// taken from it.
						current.type = 4;
						arrival = current.name;
					}
					current.segment = R.drawable.segmentnone;
					newfixes.add(0,current);
				}
			}
			fixes.clear();
			fixes.addAll(newfixes);
		} finally {
			fixes.unlock();
		}
		drawPlan(false);
	}

	// Add an airway and populate the fixes
	public boolean appendAirway(String name) { return appendAirway(name, fixes.size()-1); }
	private boolean appendAirway(final String name, final int position) {
		return loadAirway(position,name,-1,null);
	}
	
	private void clearFlightPlanCache() {
		cachedPlannedDeparture = null;
		cachedPlannedArrival = null;
	}
	
	// Get planned departure point
	public String getPlannedDeparture() {
		// null means not yet computed and "" means no departure. The value stays until
		// clearFlightPlanCache resets it.
		if (cachedPlannedDeparture!=null) return cachedPlannedDeparture;
		fixes.lock();
		try {
			if (fixes.size()>0&&fixes.get(0).type==1) cachedPlannedDeparture = fixes.get(0).name;
			else cachedPlannedDeparture = "";
		} finally {
			fixes.unlock();
		}
		return cachedPlannedDeparture;
	}

	// Get the planned arrival point from the flight plan
	public String getPlannedArrival() {
		if (cachedPlannedArrival!=null) return cachedPlannedArrival;
		fixes.lock();
		try {
			// Needs at least two fixes, so a single airport is never both departure and arrival.
			if (fixes.size()>1&&fixes.get(fixes.size()-1).type==1) cachedPlannedArrival = fixes.get(fixes.size()-1).name;
			else cachedPlannedArrival = "";
		} finally {
			fixes.unlock();
		}
		return cachedPlannedArrival;
	}

	public String getPlannedRoute() {
		return getPlannedRoute(false);
	}
	// Get the route clause out of the flight plan
	public String getPlannedRoute(boolean include_da) {
		StringBuilder plan = new StringBuilder();
		fixes.lock();
		try {
			for (int i=0; i<fixes.size(); i++) {
				Fix fix = fixes.get(i);
				// Airway fixes, positions and directs never appear. The first and last airport
				// appear only with include_da.
				if (fix.type==4
				||fix.type==6
				||fix.type==2
				||!include_da&&fix.type==1&&(i==0||i==fixes.size()-1)) continue;
				plan.append(plan.length()>0?";":"");
				// SAR fix
				plan.append(fix.sardef!=null?fix.sardef
					// Coordinates
					:fix.type==8||fix.type==7?Coordinates.coords2str(fix.lat, fix.lon, 2)
					// Or a name
					:fix.name);
			}
		} finally {
			fixes.unlock();
		}
		// An empty route clause is sent as "DCT".
		if (!include_da&&plan.length()==0) plan.append("DCT");
		return plan.toString();
	}

	// Gets the planned TAS, optionally converted to the display unit
	public String getTAS(boolean factored) {
		return String.format("%d",factored ? Math.round(planningSpeed / BaseActivity.getUnitFactorFromNM()) : planningSpeed);
	}
	public String getTAS() {
		return getTAS(false);
	}
	// Gets the planned altitude
	public String getALT() {
		// Zero-padded to three digits, e.g. 43 gives "043".
		return String.format("%03d", planningAltFL);
	}

	// Returns ETE as 4-digit string
	public String getETE() {

		int minutes = (int)Math.round(planningTime * 60.0);

		// Example: 1.5 h gives 90 minutes, which is "0130". From 100 hours on the string grows
		// past four digits.
		return String.format("%02d%02d", minutes / 60, minutes % 60);
	}
	public double getPlannedTime() {
		return planningTime;
	}
	
	public int getNonLabelCount() {
		int count=0;
		fixes.lock();
		try {
			for (int i=0;i<fixes.size();i++) {
				if (!fixes.get(i).isLabel()) count++;
			}
		} finally {
			fixes.unlock();
		}
		return count;
	}

	private HashMap<String,RouteInfo> routeInfoLookupCache = new HashMap<String, FlightPlan.RouteInfo>();
	
	private RouteInfo getRouteInfo(final String fix1, final String airway, final int routeid, final String fix2) {
		// If there is a valid start point and (airway name or route id and endpoint)
		if (fix1 != null && (airway!=null || routeid>0 && fix2!=null)) {
			
			RouteInfo result = null;
			
			// The key holds all four inputs with nulls as "", e.g. "ABC|V4|-1|" for an airway
			// lookup.
			String cachekey = String.format("%s|%s|%d|%s",fix1,airway==null?"":airway,routeid,fix2!=null?fix2:"");
			result = routeInfoLookupCache.get(cachekey);
			
			// If the route lookup is cached, take it here
			if (result != null) return result;
			
			// Look up the route in the database
			Cursor c = null;
			try {
				// Every query orders by "r.route, fs._id desc" with limit 1. Since ends.first_id
				// is the route's minimum _id, a row where fs.fix really equals fix1 sorts ahead of
				// the fall-back to the route's first fix.
				String[] dp = {"r.route","r.name","fs.fix as startpoint","fe.fix as endpoint"};
				if (airway != null) {
					String[] airway_dots = airway.trim().split("\\.");
					// Illegal name
					if (airway_dots.length<2||!Character.isLetter(airway_dots[0].charAt(0))) return result;
					if (airway_dots.length==3) {
						// Three-part names "A.B.END" match the route whose name contains "(A.B)"
						// and that reaches END.
						c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							dp, 	// fields
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.name LIKE ?",
							new String[] { fix1, airway_dots[2], "%("+airway_dots[0]+"."+airway_dots[1]+")%" }, // selectionArgs
							null, // grouping
							null, // having
							"r.route, fs._id desc",
							"1"
						);
					} else {
						// Normal search
						c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
							dp, 	// fields
							"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.name LIKE ?",
							new String[] { fix1, airway_dots[1], "%"+airway_dots[0] }, // selectionArgs
							null, // grouping
							null, // having
							"r.route, fs._id desc",
							"1"
						);
						if (c == null || c.getCount()==0) {
							Database.safeCloseCursor(c);
							// Fall back to the route ending at its last fix
							c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
								dp, 	// fields
								"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe._id = ends.last_id AND r.name LIKE ?",
								new String[] { fix1, "%("+airway_dots[0]+"."+airway_dots[1]+")%" }, // selectionArgs
								null, // grouping
								null, // having
								"r.route, fs._id desc",
								"1"
							);
						}
					}
				} else {
					// By route id
					c = dbMain.query("routes r inner join fixes fs on r.route = fs.route inner join fixes fe on r.route = fe.route inner join (select route, min(_id) as first_id, max(_id) as last_id from fixes group by route) ends on r.route = ends.route",
						dp, 	// fields
						"(fs.fix=? OR fs._id = ends.first_id) AND fs._id <> fe._id AND fe.fix=? AND r.route = ?",
						// If airway is null, routeid and fix2 are used instead
						new String[] { fix1, fix2, Integer.toString(routeid) }, // selectionArgs
						null, // grouping
						null, // having
						"r.route, fs._id desc",
						"1"
					);
				}
				if (c != null) {
					if (c.moveToFirst()) {
						result = new RouteInfo(
							c.getInt(c.getColumnIndex("route")),
							c.getString(c.getColumnIndex("name")),
							c.getString(c.getColumnIndex("startpoint")),
							c.getString(c.getColumnIndex("endpoint"))
						);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				warnUpdateDatabase();
			} finally {
				Database.safeCloseCursor(c);
			}
			
			// Only hits are cached, so a failed lookup hits the database again next time.
			if (result != null) routeInfoLookupCache.put(cachekey,result);
			
			return result;
		}
		// No name, either one is missing
		return null;
	}
	
	private HashMap<Integer,Fix[]> routeWaypointsLookupCache = new HashMap<Integer, Fix[]>();
	
	// Returns the fixes of the route passed, or null if they could not be found.
	private Fix[] getRouteFixes(final int route) {
		Fix[] subplan = routeWaypointsLookupCache.get(route);
		if (subplan != null) return subplan;
		// Get the fixes
		Cursor c = null;
		try {
			c = dbMain.query
			(
				"fixes",
				new String[]{"_id","fix","lat","lon"},	// select
				"route="+route, 						// where
				null, 									// where arg
				null, 									// group
				null, 									// having
				"_id"	 								// order
			);
			// The query orders by _id, so the array follows route order. Each entry is created as
			// an airway fix (type 4).
			int count = c.getCount();
			// If none found, return null (which is also not in the cache)
			if (count>0) {
				// Go through the airway fixes and add them
				subplan = new Fix[count];
				for (int i=0; i<count; i++) {
					c.moveToPosition(i);
					subplan[i] = new Fix(c.getString(1),c.getDouble(2),c.getDouble(3), 4);
				}
				// Add it to the cache
				routeWaypointsLookupCache.put(route, subplan);
			}
		} catch (Exception e) {
			warnUpdateDatabase();
		} finally {
			Database.safeCloseCursor(c);
		}
		return subplan;
	}

	// Inserts the fixes of an airway after the fix at the given position
	private boolean loadAirway(final int position, final String airway, final int routeid, final String endfix) {
		fixes.lock();
		try {
			// position must be an existing index; the airway goes in right after it.
			if (position<0||position>=fixes.size()) return false;
			int insert = position+1;
			String startname = fixes.get(position).name;
			RouteInfo info = getRouteInfo(startname, airway, routeid, endfix);
			Fix[] routefixes = info!=null ? getRouteFixes(info.id) : null;
			if (routefixes == null) return false;
			int start=-1, end=-1;
			// If a name repeats in the route, its last occurrence wins.
			for (int i=0;i<routefixes.length;i++) {
				if (routefixes[i].name.equals(info.fixStart)) start = i;
				if (routefixes[i].name.equals(info.fixEnd)) end = i;
			}
			if (end<=-1||start<=-1||end==start) return false;
			// Entry point of the airway is not the current fix, so add it
			if (!startname.equals(routefixes[start].name)) {
				routefixes[start].type = 0;
				fixes.add(insert, routefixes[start]);
				insert = position+2;
			}
			String shortname = shortenAirwayName(info.nameFull);
			// Example: "V4" with end "XYZ" gives "V4.XYZ". A short name already containing ".XYZ"
			// is used as is.
			String label = !shortname.contains("."+info.fixEnd) ? shortname+"."+info.fixEnd : shortname;
			int next = insert+1;
			addFix(insert, new Fix(label,0,0,3));
			// Walk the airway in the direction of the end fix
			int step = end>=start ? 1 : -1;
			// Includes the end fix and runs in either direction, e.g. start=5, end=2 visits 4, 3,
			// 2. Airway and ARTCC names inside the route are left out.
			for (int i=start+step; step<0 ? i>=end : i<=end; i+=step) {
				if (!isAirway(routefixes[i].name)&&!isArtcc(routefixes[i].name)) {
					fixes.add(next, routefixes[i]);
					next++;
				}
			}
			onFixCountChanged();
			return true;
		} finally {
			fixes.unlock();
		}
	}

	// Adds a direct from the current position to the fix at the given position
	private void setDirect(int position) {
		GeoPoint from = iv.getMarkerCurrent();
		if (from == null) return;
		int crs = iv.getCRS();
		// When airborne with a known course, a standard-rate turn is simulated until within 3
		// degrees of the bearing to the fix, so the direct starts where the turn ends.
		if (crs>0&&iv.isInTheAir()) {
			Fix target = fixes.get(position);
			GeoPoint point = new GeoPoint(target.lat, target.lon);
			int turn = turnDegree(crs, from.bearingToTrue(point));
			Wallpaper.TurnCenterPoint center = Wallpaper.getStandardTurnCenter(from, (float) iv.getSpeed(), crs, turn>=0);
			// Follow a standard turn until heading roughly to the fix
			while (Math.abs(turn)>3) {
				float f = turn;
				from = new GeoPoint(center.geo.radial(center.radial+f, center.radius));
				center.radial += f;
				crs += turn;
				turn = turnDegree(crs, from.bearingToTrue(point));
			}
		}
		Fix direct = new Fix("DIRECT", from.lat, from.lon, 2);
		addFix(position, direct);
		// The direct sits at position, which pushes the target fix to position+1.
		activateSegment(position+1);
		// Runs after the new direct is added; it is kept by identity, and every other direct is
		// removed.
		deleteDirects(direct);
		onFixCountChanged();
		drawPlan(false);
	}

	private void deleteDirects() {
		deleteDirects(null);
	}

	// Removes all directs except the one passed
	private void deleteDirects(Fix keep) {
		fixes.lock();
		try {
			for (int i=0;i<fixes.size();i++) {
				while (i<fixes.size()&&fixes.get(i).type==2&&(keep==null||fixes.get(i)!=keep)) dropFix(i);
			}
		} finally {
			fixes.unlock();
		}
	}

	// Validates the SAR dialog and, unless only checking, adds the SAR after the given row
	private boolean addSar(int row, boolean checkonly) {
		// Once the SAR dialog is closed, sardialog is null and nothing is added.
		View dialog = this.sardialog;
		if (dialog == null) return false;
		try {
			String pattern = ((Spinner) dialog.findViewById(R.id.sarpattern)).getSelectedItem().toString().substring(0, 1);
			int track = Integer.parseInt(((EditText) dialog.findViewById(R.id.sardtk)).getText().toString());
			// The track must be 1 to 360. Non-numeric input throws and ends up as false.
			if (track<1||track>360) return false;
			char turn = ((Spinner) dialog.findViewById(R.id.sarturn)).getSelectedItem().toString().charAt(0);
			double length = 0.0;
			// Disabled fields stay 0 in the SAR string and are not validated.
			if (dialog.findViewById(R.id.sarlen).isEnabled()) {
				length = Double.parseDouble(((EditText) dialog.findViewById(R.id.sarlen)).getText().toString());
				if (length<=0.0) return false;
			}
			double spacing = 0.0;
			if (dialog.findViewById(R.id.sarspacing).isEnabled()) {
				spacing = Double.parseDouble(((EditText) dialog.findViewById(R.id.sarspacing)).getText().toString());
				if (spacing<=0.0) return false;
			}
			int legs = 0;
			if (dialog.findViewById(R.id.sarlegs).isEnabled()) {
				legs = Integer.parseInt(((EditText) dialog.findViewById(R.id.sarlegs)).getText().toString());
				if (legs<=0) return false;
			}
			// Example: pattern P, track 90, turn R, length 2, spacing 0.5, legs disabled gives
			// "SAR(P,90,R,2.0,0.5,0)".
			String sar = "SAR("+pattern+","+track+","+turn+","+length+","+spacing+","+legs+")";
			// With checkonly the input is only validated. Otherwise the SAR goes in right after
			// row.
			if (!checkonly) appendPlan(sar, row+1);
			return true;
		} catch (Exception e) { }
		return false;
	}

	private void showSar(final int row) {
		sardialog = app.inflateThemedView(R.layout.sardialog);
		sardialog.setTag(Integer.valueOf(row));
		((EditText) sardialog.findViewById(R.id.sarstart)).setText(fixes.get(row).name);
		((Spinner) sardialog.findViewById(R.id.sarpattern)).setOnItemSelectedListener(saritemlistener);
		((EditText) sardialog.findViewById(R.id.sardtk)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlen)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarspacing)).addTextChangedListener(sarwatcher);
		((EditText) sardialog.findViewById(R.id.sarlegs)).addTextChangedListener(sarwatcher);
		sarad = new AlertDialog.Builder(BaseActivity.getThemedContext(app))
		.setView(sardialog)
		.setTitle("Search and Rescue")
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int n) { sardialog = null; d.dismiss(); } })
		.setPositiveButton("Add SAR", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int n) {
				if (addSar(row, false)) {
					sardialog = null;
					d.dismiss();
				}
			}
		})
		.create();
		// AlertDialog buttons exist only after show(), so disabling the add button has to come
		// after this.
		sarad.show();
		// The add button starts disabled
		sarad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
}
