package com.eldatia.core;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FlightPlan {
	private static SQLiteDatabase dbMain = null;
	static Fixes fixes = new Fixes();
	private ImageViewer iv = null;
	private View containerView = null;
	private BaseActivity app = null;
	private boolean summaryMode = true;
	private Typeface fpEntryFont = null;
	private int fpEntryFontSize = 0;
	public int planningSpeed = 120;
	public int planningAltFL = 43;
	
	private class PositionListener implements View.OnClickListener {
		Fix fix;
		public PositionListener(Fix fix) { this.fix = fix; }
		@Override public void onClick(View v) {
			if (iv==null) return;
			hideFlightPlanTab();
			// Only fixes of type 1 open the airport detail, and a highlighted fix passes mode 2
			// instead of 0.
			if (fix.type==1) app.showAirportDetail(fix.name, false, fix.highlight ? 2 : 0);

			// The map update is posted so it runs after the tab is hidden.
			app.post(new Runnable() {
				public void run() {
					// Follow is turned off first so the map stays on the selected fix.
					iv.setFollow(false);
					iv.selectFix(fix);
				}
			});
		}
	}
	
	private SpannableString condensedSpan(CharSequence s) {
		SpannableString span1 = new SpannableString(s); 
		span1.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span1;
	}	
	
	/**
	 * For example, "V23" qualifies while "KSEA", "V" and names of user waypoints do not.
	 */
	public static boolean isAirway(String s1) {
		// a capital letter followed by digits only, at least 2 characters
		if (UserWayPoints.exists(s1) || s1.contains(",") || s1.length()<2) return false;
		for (int i1=0;i1<s1.length();i1++) {
			char c1 = s1.charAt(i1);
			if (c1<(i1==0?'A':'0') || c1>(i1==0?'Z':'9')) return false;
		}
		return true;
	}
	
	public int countIcao(String s1) {
		int count = 0;
		fixes.lock();
		try {
			// Matching ignores case, and duplicates are each counted.
			for (Fix o1 : fixes) if (o1.name.equalsIgnoreCase(s1)) count++;
		} finally {
			fixes.unlock();
		}
		return count;
	}
	
	/**
	 * This lists the route's fixes, skipping airways and ARTCC names. At an end row only the
	 * current fix and those after it appear, and only the last is enabled. It returns true only
	 * when the last entry added is both the row's fix and the final leg.
	 */
	private boolean buildAirwayMenu(Fix rowFix, Menu m1, int routeid, boolean end) {
		Fix[] legs = getRouteFixes(routeid);
		int route_i = -1;
		boolean currentIsLast = false;

		if (legs!=null) {
			for (int i1=0;i1<legs.length && route_i<0;i1++) if (legs[i1].name.equals(rowFix.name)) route_i = i1;
			AirwayLoader airwayInsert = new AirwayLoader(rowFix, routeid);

			for (int i1=0;i1<legs.length;i1++) if (!isAirway(legs[i1].name) && !isArtcc(legs[i1].name)) {
				boolean column = i1==route_i;
				boolean afterColumn = i1>route_i;
				boolean last = i1==legs.length-1;	
				
				if (column || afterColumn || !end) {
					// The item id packs the row into the upper 16 bits and routeid into the lower
					// 16 bits. For example, row 3 and route 5 give 0x30005, so routeid must stay
					// below 65536.
					MenuItem mi = m1.add(0, (rowFix.row<<16) | routeid, 0, legs[i1].name);
					mi.setOnMenuItemClickListener(airwayInsert);
					mi.setEnabled(!column && (!end || last));
					currentIsLast = column && last;
				}
			}
		}

		return currentIsLast;
	}
	
	/**
	 * An empty route and a query failure both count as the last fix.
	 */
	private boolean isLastFix(String fixName, int routeid) {
		Cursor c1 = null;
		try {
			// The highest _id is taken as the route's final fix.
			c1 = dbMain.query("fixes", new String[] {"fix"}, "route = '" + routeid + "'", null, null, null, "_id DESC", "1");
			if (!c1.moveToFirst()) return true;
			return c1.getString(0).equals(fixName);
		} catch (Exception e) {
			warnUpdateDatabase();
			return true;
		} finally {
			Database.safeCloseCursor(c1);
		}
	}
	
	private String d2s(double d) {
		// Values of 100 or more are shown whole, so 123.6 becomes "124". Smaller values keep one
		// decimal, so 12.34 becomes "12.3".
		return d>=100 ? Long.toString(Math.round(d)) : Double.toString(Math.round(d*10)/10.0);
	}
	
	private static class XtkInfo {
		double xtk;
		boolean rev;
		
		XtkInfo(double xtk2, boolean rev2) {
			xtk = xtk2;
			rev = rev2;
		}
	}
	
	/**
	 * Passing true for elseMagnetic gives the true bearing and false gives the magnetic one,
	 * measured from the nearest point on the track line to thisLoc.
	 */
	public static int dtk(Location locHere, Location prevLoc, Location thisLoc, boolean elseMagnetic) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		GeoPoint thisLocPoint = new GeoPoint(thisLoc);
		return elseMagnetic ? nearest.bearingToTrue(thisLocPoint) : nearest.bearingToMag(thisLocPoint);
	}
	
	public static float xtk(Location locHere, Location prevLoc, Location thisLoc) {
		// The result is rounded to tenths, so 2.349 becomes 2.3.
		return (float)Math.round(xtkraw(locHere, prevLoc, thisLoc)*10)/10;
	}	

	private static double xtkraw(Location locHere, Location prevLoc, Location thisLoc) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		return xtk2raw(locHere, nearest.asLocation(), thisLoc);
	}
	
	public static int dtk2(Location locHere, Location prevLoc, Location thisLoc, boolean elseMagnetic) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		GeoPoint thisLocPoint = new GeoPoint(thisLoc);
		int direct = elseMagnetic ? nearest.bearingToTrue(thisLocPoint) : nearest.bearingToMag(thisLocPoint);
		// When nearest lies beyond thisLoc, the bearing from nearest to thisLoc points back along
		// the leg, so it is turned 180 degrees to keep the leg direction.
		if (prevLoc.distanceTo(thisLoc)<=prevLoc.distanceTo(nearest.asLocation()) && thisLoc.distanceTo(nearest.asLocation())<=prevLoc.distanceTo(nearest.asLocation())) 
			direct = GeoPoint.normalizeDirectionInt(direct+180);
		return direct;
	}
	
	public static float xtk2(Location locHere, Location prevLoc, Location thisLoc) {
		return (float)Math.round(xtk2raw(locHere, prevLoc, thisLoc)*10)/10;
	}

	static double xtk2raw(Location locHere, Location prevLoc, Location thisLoc) {
		XtkInfo xtkinfo = xtkRadian(locHere, prevLoc, thisLoc);
		// If xtkRadian measured from thisLoc instead of prevLoc, the sign is flipped so it stays
		// relative to the prevLoc to thisLoc direction.
		return distR2NM(xtkinfo.rev ? -xtkinfo.xtk : xtkinfo.xtk);
	}	

	private static XtkInfo xtkRadian(Location locHere, Location prevLoc, Location thisLoc) {
		boolean rev = false;
		// This factor converts metres to nautical miles, so 1852 m gives 1.0 NM.
		double dAD = distNM2R(prevLoc.distanceTo(locHere)*0.000539956803);
		double dBD = distNM2R(thisLoc.distanceTo(locHere)*0.000539956803);
		// measure from the nearer end of the leg
		if (dBD<dAD) { dAD=dBD; Location temp = prevLoc; prevLoc=thisLoc; thisLoc=temp; rev = true; }
		double DAD = Math.toRadians(prevLoc.bearingTo(locHere));
		double DAB = Math.toRadians(prevLoc.bearingTo(thisLoc));
		// This is the spherical cross-track formula, asin(sin(d) * sin(bearing to here - bearing
		// of leg)), with angles in radians.
		double xtk = Math.asin(Math.sin(dAD)*Math.sin(DAD-DAB));
		return new XtkInfo(xtk, rev);	
	}
	
	public static GeoPoint getBigCirclePoint(Location locHere, Location prevLoc, Location thisLoc, boolean forSegment) {
		GeoPoint nearest = getBigCirclePoint(locHere, prevLoc, thisLoc);
		
		// keep the point within the segment, snapping to the closer end
		if (forSegment) {
			float dist1 = prevLoc.distanceTo(thisLoc);
			float dist2 = nearest.asLocation().distanceTo(prevLoc);
			float dist3 = nearest.asLocation().distanceTo(thisLoc);
			if (dist1<dist2 || dist1<dist3) {
				nearest = new GeoPoint(dist2<dist3 ? prevLoc : thisLoc);			
			}
		}
			
		return nearest;
	}
	
	private static final double goldenRatio = (Math.sqrt(5) + 1) / 2;

	/**
	 * This returns the point on the track line abeam locHere.
	 */
	public static GeoPoint getBigCirclePoint(Location locHere, Location prevLoc, Location thisLoc) {
		// golden-section search over the direction in which the cross-track distance vanishes
		double minTk = 1, maxTk = 360;
		// Every candidate is saveXtk away from locHere, so only its direction is searched.
		double saveXtk = Math.abs(xtk2raw(locHere, prevLoc, thisLoc));
		// The search runs at most 20 rounds.
		int noImprovement = 20;
		GeoPoint nearest = new GeoPoint(locHere);
		GeoPoint nearest2 = new GeoPoint(locHere);
	
		do {
			double tk1 = maxTk - (maxTk - minTk) / goldenRatio;
			double tk2 = minTk + (maxTk - minTk) / goldenRatio;
	
			nearest.lat = nearest2.lat = locHere.getLatitude();
			nearest.lon = nearest2.lon = locHere.getLongitude();
	
			nearest.translate(tk1, saveXtk);
			double f1 = Math.abs(xtk2raw(nearest.asLocation(), prevLoc, thisLoc));
			nearest2.translate(tk2, saveXtk);
			double f2 = Math.abs(xtk2raw(nearest2.asLocation(), prevLoc, thisLoc));
	
			// A candidate within 0.01 of the track line is accepted, and tk1 wins when both
			// qualify.
			if (Math.min(f1, f2) < 0.01) {
				if (!(f1 < 0.01)) nearest = nearest2;
				break;
			}
	
			// If f1 equals f2, only minTk moves.
			if (f1 < f2)
				maxTk = tk2;
			if (!(f1 < f2))
				minTk = tk1;
			// no convergence: fall back to the middle of the remaining interval
			if (noImprovement == 1)
				nearest = null;
		} while (--noImprovement > 0);
		
		// With no convergence, the point is placed at the middle of the remaining direction
		// interval.
		if (nearest==null) {
			nearest = new GeoPoint(locHere);
			nearest.translate((minTk + maxTk) / 2, saveXtk);
		}
		
		return nearest;
	}
	
	/**
	 * This returns the signed smallest turn from prevFrom to prevTo, positive clockwise. For
	 * example, 350 to 10 gives +20 and 10 to 350 gives -20.
	 */
	public static int turnDegree(int prevFrom, int prevTo) {
		int degree = GeoPoint.normalizeDirectionInt(Math.abs(prevFrom - prevTo));
		int turn = Math.min(360-degree, degree);
		return GeoPoint.normalizeDirectionInt(prevFrom+turn)!=prevTo? -turn : turn;
	}
	
	public static boolean shouldSequence(int trk, Location gpsPoint, Location prevLoc, Location thisLoc, Location nextLoc) {
		// should we advance the flight plan to the next fix?
		boolean sequence = false;

		int dtk1 = GeoPoint.normalizeDirectionInt(gpsPoint.bearingTo(thisLoc));
		
		// A track of 0 never sequences, and nothing sequences farther than 5 NM from thisLoc.
		if (trk > 0 && gpsPoint.distanceTo(thisLoc)*0.000539956803 < 5.0) {
			if (nextLoc!=null) {
				int dtk = dtk(gpsPoint, prevLoc, thisLoc, true);
				int dtk0b = GeoPoint.normalizeDirectionInt(gpsPoint.bearingTo(nextLoc));
				int dtk2b = GeoPoint.normalizeDirectionInt(thisLoc.bearingTo(nextLoc));
				// With a next fix, advance when the remaining turn onto the next leg is no larger
				// than the current off-course angle and the track is within 50 degrees of the next
				// leg.
				sequence=Math.abs(turnDegree(dtk0b, dtk2b))<=Math.abs(turnDegree(dtk1, dtk)) && Math.abs(turnDegree(trk, dtk2b))<50;
			}
			// The fix is treated as passed once it lies 90 degrees or more off the current track.
			if (!sequence) sequence = Math.abs(turnDegree(trk, dtk1)) >= 90;
		}
		
		return sequence;
	}
	
	public boolean activateSegment() {
		if (iv!=null && iv.isInTheAir()) return activateSegment(iv.getGPSLocation());
		return false;
	}
	
	/**
	 * This picks the leg whose in-segment point is closest to gpsPoint and activates it by the
	 * index of its end fix.
	 */
	private boolean activateSegment(Location gpsPoint) {
		double dtkbest = 0;
		int i1best = -1;
		
		fixes.lock();
		try {
			Fix prev = null;
			
			// Labels are skipped, so prev is always the previous non-label fix. With fewer than
			// two such fixes, i1best stays -1 and activation returns false.
			for (int i1 = 0; i1<fixes.size(); i1++) {
				Fix p1 = fixes.get(i1);
				if (p1.isLabel()) continue;

				if (prev!=null) {
					double dtk = gpsPoint.distanceTo(FlightPlan.getBigCirclePoint(gpsPoint, prev.getLocation(), p1.getLocation(), true).asLocation());
					if (i1best<0 || dtk<dtkbest) {
						dtkbest = dtk;
						i1best = i1;
					}
				}
				prev = p1;
			}
		} finally {
			fixes.unlock();
		}
		return activateSegment(i1best);
	}
	
	public void deactivateAll() {
		fixes.lock();
		try {
			for (int i1=0;i1<fixes.size();i1++) fixes.get(i1).segment = R.drawable.segmentnone;
		} finally {
			fixes.unlock();
		}
	}
	
	public boolean activateSegment(int index) {
		fixes.lock();
		try {
			// Index 0 cannot end a segment, and label rows are rejected.
			if (index<=0 || index>=fixes.size() || fixes.get(index).isLabel()) return false;
		
			// This runs while the lock is held and deactivateAll locks again, so the lock must
			// allow reentry.
			deactivateAll();
			
			// After a type 2 fix the leg is drawn alone.
			if (index>0 && fixes.get(index-1).type==2) {
				fixes.get(index).segment = R.drawable.segmentsolo;
			} else {
				int se = index-1;
				
				while (se>=0 && fixes.get(se).isLabel()) se--;
				if (se<0) {
					fixes.get(index).segment = R.drawable.segmentsolo;
				} else {
					fixes.get(se++).segment = R.drawable.segmentstart; 
					while (se<index) fixes.get(se++).segment = R.drawable.segmentcont;
					fixes.get(index).segment = R.drawable.segmentend;
				}
			}
		} finally {
			fixes.unlock();
		}
		return true;
	}
	
	private void setupFlightPlanView() {
		if (containerView==null) return;
		EditText planningSpeedField = (EditText)containerView.findViewById(R.id.planning_speed_value);
		planningSpeedField.setTextColor(Color.CYAN);

		EditText planningAltField = (EditText)containerView.findViewById(R.id.planning_alt_value);
		planningAltField.setTextColor(Color.CYAN);	
		
		Button speedAltButton = ((Button)containerView.findViewById(R.id.planning_button));
		// The flight level is zero-padded to three digits, so 43 shows as "043".
		speedAltButton.setText("TAS "+planningSpeed+" "+BaseActivity.getSpeedUnits()+" @ FL "+String.format("%03d", planningAltFL));
		speedAltButton.setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.planning_speed_label)).setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.planning_alt_label)).setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.flighttimer_label)).setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.flighttimer)).setTypeface(fpEntryFont);
		
		((TextView)containerView.findViewById(R.id.wind_label)).setTypeface(fpEntryFont);
		TextView hdgLabel = (TextView)containerView.findViewById(R.id.hdg_label);
		hdgLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29);
		hdgLabel.setTypeface(fpEntryFont);
		TextView brgLabel = (TextView)containerView.findViewById(R.id.brg_label);
		brgLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29);
		brgLabel.setTypeface(fpEntryFont);
		TextView gsLabel = (TextView)containerView.findViewById(R.id.gs_label);
		gsLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(32);
		gsLabel.setTypeface(fpEntryFont);
		TextView disLabel = (TextView)containerView.findViewById(R.id.dis_label);
		disLabel.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(44) : iv.S(34);
		disLabel.setTypeface(fpEntryFont);
		Button fltplantimemode = (Button)containerView.findViewById(R.id.fltplantimemode);
		fltplantimemode.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(91) : iv.S(76);
		fltplantimemode.setTypeface(fpEntryFont);
		((TextView)containerView.findViewById(R.id.trip_label)).setTypeface(fpEntryFont);
		TextView totalView = (TextView)containerView.findViewById(R.id.totaldistance);
		totalView.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(40) : iv.S(32);
		totalView.setTypeface(fpEntryFont);
		totalView.setTextSize(fpEntryFontSize);
		TextView totalTime = (TextView)containerView.findViewById(R.id.planningtime);
		totalTime.getLayoutParams().width = EldaTiaActivity.isLargeScreen() ? iv.S(65) : iv.S(50);
		totalTime.setTypeface(fpEntryFont);
		totalTime.setTextSize(fpEntryFontSize);
	}
	
	private void adjustLabelsVisibility() {
		boolean isRoom = isRoom();

		containerView.findViewById(R.id.wind_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.hdg_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		containerView.findViewById(R.id.gs_label).setVisibility(isRoom ? View.VISIBLE : View.GONE);
		
		TextView totalLabel = (TextView)containerView.findViewById(R.id.trip_label);
		// The trip label is blank unless it is at least S(50) wide.
		totalLabel.setText(iv != null && totalLabel.getWidth()>=iv.S(50) ? "Trip" : "");
	}
		
	private View adjustEntryRow(View layout, boolean labels, boolean expectedValues, PositionListener fixClickListen) {
		initEntryField((TextView)layout.findViewById(R.id.fixname), labels, false); 
		initEntryField((TextView)layout.findViewById(R.id.fixwind), labels, true, expectedValues ? "___@__" : "");
		initEntryField((TextView)layout.findViewById(R.id.fixheading), labels, true, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixbearing), labels, false, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixgroundspeed), labels, true, expectedValues ? "___" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(39) : iv.S(29) ));
		initEntryField((TextView)layout.findViewById(R.id.fixdistance), labels, false, expectedValues ? "____" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(44) : iv.S(34) ));
		initEntryField((TextView)layout.findViewById(R.id.fixete), labels, false, expectedValues ? "__:__" : "", Integer.valueOf( EldaTiaActivity.isLargeScreen() ? iv.S(65) : iv.S(50) ));
		View highlight = layout.findViewById(R.id.highlight);
		// Label rows never get click or context-menu handling.
		if (fixClickListen!=null && !labels) {
			highlight.setClickable(true);
			highlight.setOnClickListener(fixClickListen);
			app.setSelectableBackground(highlight);
			
			app.registerForContextMenu(highlight);
			highlight.setOnCreateContextMenuListener(menumaker);
		}
		return highlight;
	}
	private void initEntryField(TextView field, boolean set, boolean conditional) { initEntryField(field, set, conditional, null, null); }
	private void initEntryField(TextView field, boolean set, boolean conditional, String watermark) { initEntryField(field, set, conditional, watermark, null); }
	/**
	 * When set is true this is a label row, which keeps its own font and width. Conditional fields
	 * are hidden when there is no room.
	 */
	private void initEntryField(TextView field, boolean set, boolean conditional, String watermark, Integer tmp) {
		if (field==null) return;
		if (!set) {
			if (iv != null && tmp != null) field.getLayoutParams().width = tmp;
			field.setTypeface(fpEntryFont);
			field.setTextSize(fpEntryFontSize);
		}
		
		if (conditional) field.setVisibility(isRoom() ? View.VISIBLE : View.GONE);
		if (watermark==null) watermark = "";
		if (!watermark.equals(field.getText())) field.setText(watermark);
	}
	
	private boolean isRoom() {
		// There is room only outside summary mode, with a container at least S(400) wide.
		return !summaryMode && iv != null && containerView.getWidth() >= iv.S(400);
	}
}
