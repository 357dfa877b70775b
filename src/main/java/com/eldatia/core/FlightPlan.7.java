package com.eldatia.core;

import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.eldatia.core.weather.Winds;
import java.util.Calendar;

// Flight plan list and its on-screen table of legs.
public class FlightPlan {

	static Fixes fixes = new Fixes();
	private LinearLayout coreView;
	private LayoutInflater inflater;
	private ImageViewer iv;
	private View statusline;
	private View containerView = null;
	private View currentInserter = null;

	private BaseActivity app = null;

	// To keep track on current planning settings
	public int timeMode = 0; // 0 - leg time, 1 - cumulative time, 2 - local clock, 3 - Zulu clock
	public int planningSpeed = 120;
	public int planningAltFL = 43;
	private double planningTime = 0.0d; // Hours
	private double planningDist = 0.0d; // Miles/km

	public Float XTK = null;
	public Float DTK = null;
	public Float DIS_NEXT = null;
	public Integer BRG_NEXT = null;
	public Float DIS_DEST = null;

	private View.OnClickListener normalDrop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			dropFix(position);
			onFixCountChanged();
			drawPlan(false);
		}
	};

	/**
	 * There is one shared runnable per mode, so removeCallbacks can cancel an in-place update and
	 * a full rebuild separately.
	 */
	private Runnable redrawPlanUpdate = new RedrawPlan(true);
	private Runnable redrawPlanRecalc = new RedrawPlan(false);

	private class PositionListener implements View.OnClickListener {
		Fix fix;

		public PositionListener(Fix f) {
			this.fix = f;
		}

		@Override
		public void onClick(View v) {
			if (iv != null) {
				hideFlightPlanTab();
				if (fix.type == 1)
					app.showAirportDetail(fix.name, false, fix.highlight ? 2 : 0);
				app.post(new Runnable() {
					@Override
					public void run() {
						iv.setFollow(false); // Stop following the aircraft before selecting the fix
						iv.selectFix(fix);
					}
				});
			}
		}
	}

	public void asyncDrawPlan(boolean postUpdate) {
		asyncDrawPlan(postUpdate, 100);
	}

	private void asyncDrawPlan(boolean postUpdate, long delay) {
		if (app != null) {
			// Removing the same runnable before posting it again merges repeated requests inside
			// the delay into one redraw. A request in the other mode stays queued.
			Runnable cmd = cancelPendingDraw(postUpdate);
			app.postDelayed(cmd, delay);
		}
	}

	private Runnable cancelPendingDraw(boolean postUpdate) {
		Runnable cmd = postUpdate ? redrawPlanUpdate : redrawPlanRecalc;
		app.removeCallbacks(cmd);
		return cmd;
	}

	private void drawPlan(boolean update) {
		try {
			if (coreView == null || containerView == null)
				return;

			fixes.lock();
			try {
				// This draw does the work now, so any queued draw of the same mode is dropped.
				cancelPendingDraw(update);

				// A full rebuild inflates fresh rows. An update reuses the existing rows by
				// position and only rewrites their figures.
				if (!update) {
					removeOpenInserter();
					coreView.removeAllViews();
					clearFlightPlanCache();
				}
				adjustLabelsVisibility();

				XTK = null;
				DTK = null;
				DIS_NEXT = null;
				BRG_NEXT = null;
				DIS_DEST = null;

				// Planning speeds under 10 count as zero. When airborne, the measured speed
				// replaces this value.
				double speed = planningSpeed < 10 ? 0 : planningSpeed;
				final boolean inTheAir = iv != null && iv.isInTheAir();
				GeoPoint myLocation = null;

				if (inTheAir) {
					myLocation = iv.getMarkerCurrent();
					speed = iv.getSpeed();

					if (fixes.size() > 0)
						for (int i = fixes.size() - 1; i >= 0; i--) {
							Fix wpt = fixes.get(i);
							if (wpt.isLabel())
								continue;

							DIS_DEST = (float) myLocation.distanceToMiles(new GeoPoint(wpt.lat, wpt.lon));
							break;
						}
				}

				boolean anyActive = false;
				boolean nonActive = false;
				// After the loop, nonActive is true only when the list is non-empty and no fix is
				// active. It then lets every leg get its figures.
				for (int i = 0; i < fixes.size() && !anyActive; i++) {
					anyActive = fixes.get(i).isActive(false);
					nonActive = !anyActive;
				}

				// An active leg has no meaning on the ground. The plan is deactivated and rebuilt
				// by a recursive call, and this pass stops.
				if (!inTheAir && anyActive) {
					deactivateAll();
					drawPlan(false);
					return;
				}

				showstatus(inTheAir && fixes.size() > 0);

				// Active leg and the end of the leg after it, used for sequencing
				Location leg_true_start = null, leg_true_stop = null, leg_stop = null;
				int legStartNo = 0;
				int viewNo = 0;
				int fixNo = 0;
				boolean distZeroTimeError = false;
				boolean lastHidden = false;
				boolean allWindsKnown = true;
				double dist = 0.0;
				double time = 0.0;
				int bearingPrev = -1;
				GeoPoint prevLoc = null;

				// fixNo and viewNo differ once an inserter row sits between fix rows.
				while (fixNo < fixes.size()) {
					Fix fix = fixes.get(fixNo);
					View fixView = null;
					if (update) {
						fixView = coreView.getChildAt(viewNo);
					} else {
						int layout = fix.isLabel() ? R.layout.flightplan_airway : R.layout.flightplan_singlerow;
						fixView = inflater.inflate(layout, null);
					}
					if (update && fixView != null && fixView.getTag(R.id.TAG_INSERTER) != null) {
						// Skip over existing add button
						viewNo++;
						fixView = coreView.getChildAt(viewNo);
					}
					if (fixView == null)
						break;

					TextView fixname = (TextView) fixView.findViewById(R.id.fixname);
					// The name was drawn with a leading indent for types 4 and 6, so it is trimmed
					// before comparing.
					if (update && !fix.name.equals(fixname.getText().toString().trim())) {
						// Rows no longer match the fixes, rebuild the whole list
						asyncDrawPlan(false);
						return;
					}

					PositionListener gotoposition = fix.isLabel() ? null : new PositionListener(fix);
					View rowbox = adjustEntryRow(fixView, update, anyActive, gotoposition);
					fixView.setTag(R.id.TAG_FIX, fix);
					String timestr = "";
					fixname.setText((fix.type == 4 || fix.type == 6 ? "   " : "") + fix.name);
					fixname.setTextColor(fix.highlight ? 0xFFFFDD31 : Color.CYAN);

					if (!update) {
						ImageView insert = (ImageView) fixView.findViewById(R.id.insert);
						insert.setOnClickListener(normalInsert);
						insert.setTag(fixNo);
						// Rows of type 6 cannot be inserted before or dropped.
						insert.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(insert);
						ImageView drop = (ImageView) fixView.findViewById(R.id.drop);
						drop.setOnClickListener(normalDrop);
						drop.setTag(fixNo);
						drop.setVisibility(fix.type == 6 ? View.INVISIBLE : View.VISIBLE);
						app.setSelectableBackground(drop);
					}
					((ImageView) fixView.findViewById(R.id.segment)).setImageResource(fix.segment);

					boolean N_A = false;
					if (!fix.isLabel()) {
						// The altitude is in metres. For example, FL43 is 4300 ft, which gives
						// about 1310.6 m.
						GeoPoint loc = new GeoPoint(fix.lat, fix.lon, planningAltFL * 100 * 0.3048);

						// Find the end of the leg following the active one
						if (leg_true_stop != null && leg_stop == null) {
							if (fix.type == 2) {
								leg_true_stop = null;
								leg_true_start = null;
							} else if (new GeoPoint(leg_true_stop).distanceToSeconds(loc, (float) speed) > 5.0f) {
								leg_stop = loc.asLocation();
								legStartNo = fixNo;
							}
						}

						if (fixNo > 0 && prevLoc != null) {

							// Legs before the active end are left blank. Line 247 turns this on
							// for every later leg.
							final boolean hasActiveEnd = nonActive || fix.isActiveEnd();
							int bearing = prevLoc.bearingToMag(loc); // magnetic, not true

							float dist_to_next = prevLoc.distanceToMiles(loc);
							if (inTheAir && fix.isActiveEnd()) {
								// The active leg is measured from the great-circle point abeam the
								// aircraft, not from the previous fix.
								GeoPoint toGo = getBigCirclePoint(myLocation.asLocation(), prevLoc.asLocation(), loc.asLocation());

								DTK = toGo.bearingToMagRaw(loc);
								XTK = (float) BaseActivity.getMilesFromNM(xtk2raw(myLocation.asLocation(), toGo.asLocation(), loc.asLocation()));

								bearing = myLocation.bearingToMag(loc);
								BRG_NEXT = bearing;
								dist_to_next = myLocation.distanceToMiles(loc);
								DIS_NEXT = dist_to_next;

								leg_true_start = prevLoc.asLocation();
								leg_true_stop = loc.asLocation();

								updateStatusLine(dist_to_next, DTK, XTK);
								// Legs after the active one get their figures too
								nonActive = true;
							}

							if (hasActiveEnd) {
								TextView bearingTV = (TextView) fixView.findViewById(R.id.fixbearing);
								bearingTV.setText(String.format("%03d", bearing));
								bearingTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								TextView windSpeedAndDir = (TextView) fixView.findViewById(R.id.fixwind);

								Winds.Wind wind = iv != null ? iv.getWind(prevLoc, loc, true) : null;
								int wind_dir = 0;
								int wind_spd = 0;
								if (wind != null) {
									GeoPoint w = new GeoPoint(wind.lat, wind.lon, wind.alt * 0.3048);
									// The reported wind is true, and subtracting the declination
									// makes it magnetic like the bearing. Variable winds keep
									// their raw value.
									wind_dir = wind.isVariable() ? wind.winddir : GeoPoint.normalizeDirectionInt(wind.winddir - w.getDeclination());
									wind_spd = (int) Math.round(BaseActivity.getMilesFromNM(wind.windspd));
								}

								fixView.setTag(R.id.TAG_WIND, wind);
								windSpeedAndDir.setText(String.format("%03d@%02d", wind_dir, wind_spd));
								allWindsKnown = allWindsKnown && wind != null;

								// From here on wind_dir is the direction the wind blows toward.
								wind_dir = GeoPoint.normalizeDirectionInt(wind_dir + 180);

								float heading;
								if (inTheAir && fix.isActiveEnd())
									heading = iv.getHDG();
								else
									heading = bearing + (float) wind_spd * (float) Math.toDegrees(Math.asin(Math.sin(Math.toRadians(bearing - wind_dir)) / planningSpeed));

								int headingInt = GeoPoint.normalizeDirectionInt(heading);

								TextView headingTV = (TextView) fixView.findViewById(R.id.fixheading);
								headingTV.setText(String.format("%03d", headingInt));
								headingTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								// On the ground the ground speed is the tailwind component plus
								// the aircraft's speed along the bearing. A zero or negative
								// result makes the leg N/A, the row turns red, and the total time
								// is flagged.
								double grnd_spd = inTheAir ? speed : (float) Math.cos(Math.toRadians(bearing - wind_dir)) * wind_spd
										+ (float) Math.cos(Math.toRadians(bearing - headingInt)) * planningSpeed;
								double legTime = 0.0;
								grnd_spd = Math.max(0.0, grnd_spd);
								N_A = grnd_spd == 0.0;
								distZeroTimeError = distZeroTimeError || N_A;
								if (!N_A)
									legTime = dist_to_next / grnd_spd;

								TextView groundSpeedTV = (TextView) fixView.findViewById(R.id.fixgroundspeed);
								groundSpeedTV.setText(N_A ? "---" : Integer.toString((int) Math.round(grnd_spd)));
								groundSpeedTV.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

								TextView distanceTV = (TextView) fixView.findViewById(R.id.fixdistance);
								// A leg that ends past a hidden (type 2) fix shows no distance or
								// time while planning.
								distanceTV.setText((lastHidden && !inTheAir) ? "" : d2s(dist_to_next));
								distanceTV.setTextColor((inTheAir && fix.isActiveEnd()) ? Color.WHITE : Color.CYAN);

								dist += dist_to_next;
								time += legTime;

								TextView setete = (TextView) fixView.findViewById(R.id.fixete);
								if (N_A)
									timestr = "---";
								else if (!lastHidden || inTheAir)
									timestr = getTimeString(legTime, time);
								setete.setText(timestr);
								setete.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

								if (inTheAir && fix.isActiveEnd())
									updateStatusLine(Timer.getOffsetTime(null, legTime));

								// When bearings repeat, the row is greyed out. The active leg is
								// never greyed in flight.
								if (EldaTiaActivity.muteredundant) {
									if ((!inTheAir || !fix.isActiveEnd()) && bearingPrev == bearing) {
										((TextView) fixView.findViewById(R.id.fixbearing)).setTextColor(Color.GRAY);
										((TextView) fixView.findViewById(R.id.fixname)).setTextColor(Color.GRAY);
									}
									bearingPrev = bearing;
								}
							}
						} // END prevLoc != null

						// Type 2 fixes still count toward distance and time but their rows are
						// hidden.
						lastHidden = fix.type == 2;
						fixView.setVisibility(lastHidden ? View.GONE : View.VISIBLE);
						prevLoc = loc;
					}

					// Mark legs that cannot be flown at the computed ground speed
					if (N_A && rowbox != null)
						rowbox.setBackgroundColor(0xA0FF0000);
					else
						app.setSelectableBackground(rowbox);
					if (!update)
						coreView.addView(fixView);

					fixNo++;
					viewNo++;
				}

				// A single trailing inserter is added, except in wallpaper mode.
				if (currentInserter == null && !app.wallpaper) {
					currentInserter = inserter(true, fixNo);
					coreView.addView(currentInserter);
				}

				planningTime = time;
				planningDist = dist;

				if (containerView != null) {
					TextView totaldistance = (TextView) containerView.findViewById(R.id.totaldistance);
					totaldistance.setText(d2s(dist));
					totaldistance.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);

					TextView planningtime = (TextView) containerView.findViewById(R.id.planningtime);
					planningtime.setText(getTimeString(time));
					planningtime.setTextColor(inTheAir ? Color.WHITE : Color.CYAN);
					planningtime.setBackgroundColor(distZeroTimeError ? 0xA0FF0000 : 0);
					((TextView) containerView.findViewById(R.id.planningtime_ext)).setBackgroundColor(distZeroTimeError ? 0xA0FF0000 : 0);

					for (int id : new int[] { R.id.planning_speed_value, R.id.planning_alt_value }) {
						EditText et = (EditText) containerView.findViewById(id);
						et.setEnabled(!inTheAir);
						et.setTextColor(inTheAir ? 0xFF999999 : Color.CYAN);
						if (inTheAir)
							et.clearFocus();
					}

					containerView.findViewById(R.id.no_winds_aloft).setVisibility(allWindsKnown ? View.GONE : View.VISIBLE);
				}

				if (!app.wallpaper && inTheAir) {
					boolean sequenced;
					// With no active leg, a segment is picked from the position alone. Otherwise
					// the plan advances only once the next leg's end was found and shouldSequence
					// agrees.
					if (!anyActive)
						sequenced = activateSegment(myLocation.asLocation());
					else
						sequenced = leg_stop != null
								&& Wallpaper.shouldSequence((int) Math.round(speed), iv.getCRS(), myLocation,
										new GeoPoint(leg_true_start), new GeoPoint(leg_true_stop), new GeoPoint(leg_stop))
								&& activateSegment(legStartNo);
					// Sequencing changes which fix is active, so the rows are rebuilt in full.
					if (sequenced)
						asyncDrawPlan(false);
				}

				if (!update) {
					iv.viewportChanged(true); // Update screen
				}
			} finally {
				fixes.unlock();
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private void updateStatusLine(Calendar eta) {
		updateStatusLine(eta, (Float) null, (Float) null, (Float) null);
	}

	private void updateStatusLine(Float dis, Float dtk, Float xtk) {
		updateStatusLine(null, dis, dtk, xtk);
	}

	private void updateStatusLine(Calendar eta, Float dis, Float dtk, Float xtk) {
		if (statusline == null)
			return;

		if (dis != null) {
			updateItemIfChanged(R.id.dis, d2s(dis));
			// Distance divided by ground speed gives hours. For example, 30 at 120 gives 0.25 h.
			updateItemIfChanged(R.id.ete, iv != null && iv.isInTheAir() ? Timer.getFormattedTime(dis / iv.getSpeed(), true) : "__:__");
		}

		if (xtk != null) {
			// XTK is rounded to tenths, so 0.26 shows as "←0.3" and -0.26 as "0.3→".
			float floatXTK = Math.round(xtk * 10.0f) / 10.0f;
			updateItemIfChanged(R.id.xtk, (floatXTK > 0 ? "\u2190" : "") + d2s(Math.abs(floatXTK)) + (floatXTK < 0 ? "\u2192" : ""));
		}

		if (dtk != null)
			updateItemIfChanged(R.id.dtk, String.format("%03d", GeoPoint.normalizeDirectionInt(dtk)));

		if (eta != null)
			updateItemIfChanged(R.id.eta, Timer.getFormattedOffsetTime(eta, 0.0d, timeMode != 2, false));
	}

	private void updateItemIfChanged(int id, String str) {
		TextView it = (TextView) statusline.findViewById(id);
		// Text that is unchanged apart from case is not set again.
		if (it != null && !str.equalsIgnoreCase(it.getText().toString()))
			it.setText(str);
	}

	private String getTimeString(double time) {
		return getTimeString(true, 0.0f, time);
	}

	private String getTimeString(double offset, double time) {
		return getTimeString(false, offset, time);
	}

	/**
	 * In leg-time mode the per-leg figures show the leg's own time. The plan total passes absolute
	 * and falls through to the cumulative time.
	 */
	private String getTimeString(boolean absolute, double offset, double time) {
		switch (timeMode) {
		case 0:
			if (!absolute)
				return Timer.getFormattedTime(offset, false);
			// else fall-through
		case 1:
			return Timer.getFormattedTime(time, false);
		case 2: // Local
			return Timer.getLocalTime(time);
		case 3: // UTC
			return Timer.getZuluTime(time, false);
		default:
			return "__:__";
		}
	}

}
