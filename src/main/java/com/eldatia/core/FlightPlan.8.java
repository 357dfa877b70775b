package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.core.weather.Weather;
import java.util.HashSet;
import java.util.LinkedList;

public class FlightPlan {
    private static SQLiteDatabase dbMain = null;
    private static SQLiteDatabase dbUser = null;

    static Fixes fixes = new Fixes();

    private ImageViewer iv;

    private BaseActivity app = null;
    private Context ctx = null;

    private Boundary planBoundary = new Boundary();
    private HashSet<String> planAirports = new HashSet<String>();
    private int weatherCorridorNM = 20;

    private Runnable planZoomer = new Runnable() {
        @Override
        public void run() {
            zoomFlightPlan();
        }
    };

    // marks airport fixes that have new weather and redraws the plan
    public void updateNewWeatherHighlights(final Weather weather) {
        boolean anyHighlight = false;
        fixes.lock();
        try {
            for (Fix fix : fixes) {
                // Only type 1 fixes are checked for new weather, the same type used as airports in
                // the fallback list.
                if (fix.type == 1) {
                    fix.highlight = weather.hasNewWeather(fix.name);
                    anyHighlight |= fix.highlight;
                }
            }
        } finally {
            fixes.unlock();
        }
        app.indicateWXreceiving(anyHighlight);
        asyncDrawPlan(true);
    }

    // recomputes the plan boundary, corridor airports and procedures, then saves the plan to preferences
    private void onFixCountChanged() {
        onFixCountChanged(null);
    }

    private void onFixCountChanged(final Runnable onComplete) {
        BaseActivity.backgroundTaskShort(new Thread("Flight Plan Fixes Update") {
            @Override
            public void run() {
                fixes.lock();
                try {
                    Boundary excBoundary = null;

                    // recompute the plan boundary and the extended area used to scan for weather airports
                    synchronized (planBoundary) {
                        // flightPlanWeatherNotifier is pulled and posted again 1 s later on each
                        // recompute, so a burst of changes triggers it only once.
                        app.removeCallbacks(flightPlanWeatherNotifier);
                        planBoundary.reset();
                        for (Fix f : fixes) {
                            if (!f.isLabel()) {
                                planBoundary.north = Math.max(planBoundary.north, f.lat);
                                planBoundary.south = Math.min(planBoundary.south, f.lat);
                                planBoundary.east  = Math.max(planBoundary.east, f.lon);
                                planBoundary.west  = Math.min(planBoundary.west, f.lon);
                            }
                        }
                        if (planBoundary.isValid()) {
                            excBoundary = planBoundary.extend(weatherCorridorNM);
                        }
                        app.postDelayed(flightPlanWeatherNotifier, 1000);
                    }

                    synchronized (planAirports) {
                        planAirports.clear();
                        // Returning here, or from the catch below, leaves run() early. The
                        // procedure update, the save to preferences and onComplete are then all
                        // skipped. planAirports is still left cleared or filled.
                        if (excBoundary == null) {
                            return;
                        }
                        LinkedList<Location> candidates = new LinkedList<Location>();
                        Cursor c = null;
                        try {
                            // The latitude and longitude bounds are half-open: south and west are
                            // included, north and east are not.
                            c = app.db.query("airports", new String[]{"icao", "lat", "lon"}, "(NOT ident LIKE '%-%') " +
                                    "AND (NOT runwaytype LIKE 'WATER%') AND (NOT runway LIKE 'H%') AND (ause='PU') AND (lat >= ?) AND (lat < ?) AND (lon >= ?) AND (lon < ?)",
                                    new String[]{Double.toString(excBoundary.south), Double.toString(excBoundary.north),
                                            Double.toString(excBoundary.west), Double.toString(excBoundary.east)}, null, null, null);
                            while (c.moveToNext()) {
                                // The ICAO code is stored as the Location's provider string, so
                                // getProvider() serves as the airport key further down.
                                Location l = new Location(c.getString(c.getColumnIndex("icao")));
                                l.setLatitude(c.getFloat(c.getColumnIndex("lat")));
                                l.setLongitude(c.getFloat(c.getColumnIndex("lon")));
                                candidates.add(l);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the query fails, planAirports falls back to the plan's own type 1
                            // fixes.
                            for (Fix f : fixes) {
                                if (f.type == 1) planAirports.add(f.name);
                            }
                            return;
                        } finally {
                            Database.safeCloseCursor(c);
                        }
                        Log.v("quickweather", "Found " + candidates.size() + " candidate airports.");

                        // Each candidate is tested against the leg ending at each non-label fix.
                        // Labels are skipped, so they never start or end a leg.
                        Fix lastF = null;
                        for (Fix f : fixes) {
                            if (!f.isLabel()) {
                                for (Location l : candidates) {
                                    if (!planAirports.contains(l.getProvider()) && isWithinCorridor(l, lastF, f, weatherCorridorNM)) {
                                        planAirports.add(l.getProvider());
                                    }
                                }
                                lastF = f;
                            }
                        }
                        Log.v("quickweather", "Added " + planAirports.size() + " airports.");
                    }

                    // Procedures are fetched once per fix. The checked flag is set straight away,
                    // even though updateProcedures runs in its own background task.
                    for (Fix f : fixes) {
                        if (!f.procedures.checked) {
                            updateProcedures(f);
                        }
                        f.procedures.checked = true;
                    }
                    SharedPreferences get = PreferenceManager.getDefaultSharedPreferences(ctx);
                    get.edit().putString("fltplan", FlightPlan.this.toString()).apply();
                } finally {
                    fixes.unlock();
                }
                if (onComplete != null) onComplete.run();
            }
        });
    }

    private void updateProcedures(final Fix f) {
        BaseActivity.backgroundTaskShort(new Thread("Update Procedures for " + f.name) {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    if (f.type == 1) {
                        String name = f.name;
                        // For an airport, each DP or STAR name gives a LIKE pattern. It is built
                        // from the text before the first space plus DEPARTURE or ARRIVAL, with a %
                        // after each part. Each matching route then reports its lowest and highest
                        // fix _id, which are joined back to fixes to get the start and end fix
                        // names.
                        String joinSelect = "(select " +
                                "r.route, " +
                                "r.name, " +
                                "min(p.type) as type, " +
                                "min(f._id) as fix_start_id, " +
                                "max(f._id) as fix_end_id " +
                                "from routes r, " +
                                "(select substr(name, 1, instr(name, ' ') - 1) || '%' || " +
                                "case type when 'DP' then 'DEPARTURE' when 'STAR' then 'ARRIVAL' end || '%' as name, " +
                                "type " +
                                "from procedures " +
                                "where ident = ? " +
                                "and type in ('DP', 'STAR')) p, " +
                                "fixes f " +
                                "where r.name like p.name " +
                                "and r.route = f.route " +
                                "group by r.route, r.name) rt, " +
                                "fixes fs, " +
                                "fixes fe";
                        c = dbMain.query(
                                joinSelect,
                                new String[]{"rt.route", "rt.name", "fs.fix as fix_start", "fe.fix as fix_end"},
                                "rt.fix_start_id = fs._id and rt.fix_end_id = fe._id",
                                new String[]{name}, null, null, "rt.name, fs.fix, fe.fix");
                    } else {
                        // For other fixes, every route passing through the fix is listed once,
                        // with no start or end fix.
                        c = dbMain.query("fixes f, routes r", new String[]{"r.route", "r.name", "null as fix_start", "null as fix_end"},
                                "f.fix=? AND f.route = r.route", new String[]{f.name}, "r.route", null, "r.name");
                    }
                    while (c.moveToNext()) {
                        int route = c.getInt(c.getColumnIndex("route"));
                        String name = c.getString(c.getColumnIndex("name"));
                        String fix_start = c.getString(c.getColumnIndex("fix_start"));
                        String fix_end = c.getString(c.getColumnIndex("fix_end"));
                        RouteInfo route_info = new RouteInfo(route, name, fix_start, fix_end);
                        // special routes are skipped when already known or when this fix is the route's last fix
                        if (!route_info.special || (!f.procedures.routes.containsKey(route) && !isLastFix(f.name, route))) {
                            f.procedures.routes.put(route, route_info);
                            // Counts how many accepted routes share each route type.
                            f.procedures.types.put(route_info.type, f.procedures.types.containsKey(route_info.type) ? f.procedures.types.get(route_info.type) + 1 : 1);
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, including a query error, leads to warnUpdateDatabase.
                    warnUpdateDatabase();
                } finally {
                    Database.safeCloseCursor(c);
                }
            }
        });
    }

    private boolean isWithinCorridor(Location l, Fix f1, Fix f2, float corridorNM) {
        return isWithinCorridor(l, f1 != null ? f1.getLocation() : null, f2.getLocation(), corridorNM);
    }

    public static boolean isWithinCorridor(Location l, Location l1, Location l2, float corridorNM) {
        // 0.000539956803 is 1/1852, which turns the metres from Location.distanceTo into nautical
        // miles. For example, 37040 m becomes 20 NM, exactly the default corridor width.
        double l2DistM = l.distanceTo(l2) * 0.000539956803;
        boolean within = l2DistM <= corridorNM;
        // A point near either end of the leg is inside the corridor. With no previous fix (l1
        // null), only the distance to l2 counts.
        if (!within && l1 != null) {
            double l1DistM = l.distanceTo(l1) * 0.000539956803;
            within = l1DistM <= corridorNM;
            if (!within) {
                double corridorLenM = l1.distanceTo(l2) * 0.000539956803;
                // The xtk2 test is only applied when the point is no farther from either end than
                // the leg is long. This keeps points beyond an endpoint from passing on a small
                // xtk2 value alone.
                if (l1DistM <= corridorLenM && l2DistM <= corridorLenM) {
                    within = Math.abs(xtk2(l, l1, l2)) <= corridorNM;
                }
            }
        }
        return within;
    }

    public boolean zoomFlightPlanLeg(int legIndex) {
        boolean ok = false;
        // find the current and previous fixes
        fixes.lock();
        try {
            // Index 0 has no leg before it. The previous non-label fix is the other end of the
            // leg. If every earlier fix is a label, nothing is zoomed and false is returned.
            if (legIndex > 0 && legIndex < fixes.size()) {
                Boundary boundary = new Boundary();
                Fix fixA = fixes.get(legIndex);
                Fix fixB = null;
                for (int idx = legIndex - 1; idx >= 0; --idx) {
                    fixB = fixes.get(idx);
                    if (!fixB.isLabel()) {
                        boundary.north = Math.max(fixB.lat, fixA.lat);
                        boundary.south = Math.min(fixB.lat, fixA.lat);
                        boundary.east = Math.max(fixB.lon, fixA.lon);
                        boundary.west = Math.min(fixB.lon, fixA.lon);
                        ok = zoomBoundary(boundary, false);
                        break;
                    }
                }
            }
        } finally {
            fixes.unlock();
        }
        return ok;
    }

    public void zoomFlightPlanDelayed() {
        app.removeCallbacks(planZoomer);
        // Repeated calls within 1 s are merged into a single zoom.
        app.postDelayed(planZoomer, 1000);
    }

    public boolean zoomFlightPlan() {
        synchronized (planBoundary) {
            return planBoundary.isValid() && zoomBoundary(planBoundary, true);
        }
    }

    private boolean zoomBoundary(Boundary b, boolean includeDrawings) {
        boolean ok = iv != null;
        if (ok) {
            boolean origFollow = iv.getFollow();
            // Following is turned off so the map stays on the zoomed area. It is only restored
            // when there is nothing to zoom to.
            iv.setFollow(false);
            RectF zoomArea = null;
            // Where is the track? Where is the flight plan?
            if (b.isValid()) {
                iv.setMapPosition((b.north + b.south) / 2, (b.east + b.west) / 2); // center the map
                // find the boundary x,y coordinates for zoom level purposes
                PointF tl = iv.locToXY(b.north, b.west);
                // The rectangle starts as a single point and is grown with union, so the corner
                // order of the screen coordinates does not matter.
                zoomArea = new RectF(tl.x, tl.y, tl.x, tl.y);
                PointF br = iv.locToXY(b.south, b.east);
                zoomArea.union(br.x, br.y);
            }
            // app must be a EldaTiaActivity here.
            Track track = ((EldaTiaActivity) app).track;
            if (includeDrawings && track != null) {
                GeoPoint firstPoint = track.getFirstPoint();
                if (zoomArea == null && firstPoint != null) {
                    iv.setMapPosition(firstPoint.lat, firstPoint.lon);
                }
                RectF rbounds = new RectF();
                track.computeBounds(iv, rbounds);
                if (zoomArea == null) {
                    zoomArea = rbounds;
                } else {
                    zoomArea.union(rbounds);
                }
            }
            ok = zoomArea != null;
            if (ok) { // anything at all?
                // decide how much to zoom
                GeoPoint center = iv.xyToLoc((zoomArea.right + zoomArea.left) / 2, (zoomArea.top + zoomArea.bottom) / 2);
                iv.setMapPosition(center.lat, center.lon);
                float xRatio = (zoomArea.right - zoomArea.left) / iv.getMyWidth();
                float yRatio = (zoomArea.bottom - zoomArea.top) / iv.getMyHeight();
                // The scale is multiplied by 1.4 times the larger span ratio. An area filling half
                // the view in width and a quarter in height gives 0.5 × 1.4 = 0.7.
                float multLevel = 1.4f * Math.max(xRatio, yRatio);
                iv.setScale(multLevel * iv.getScale());
                iv.redrawNowAsync();
            } else {
                iv.setFollow(origFollow);
            }
        }
        return ok;
    }

    public void addAirportsToQuickWeather() {
        View qw_view = app.inflateThemedView(R.layout.quickweather_add_from_fp, true);
        final CheckBox cb = (CheckBox) qw_view.findViewById(R.id.clear_existing_airports);
        final EditText et = (EditText) qw_view.findViewById(R.id.corridor_width);
        et.setText(Integer.toString(weatherCorridorNM));
        final TextView tv = (TextView) qw_view.findViewById(R.id.corridor_units);
        tv.setText(BaseActivity.getDistanceUnits(true));

        new AlertDialog.Builder(app)
                .setTitle("Add Airports To QuickWeather")
                .setView(qw_view)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String v = et.getText().toString();
                            // The leading "0" turns an empty entry into 0, and "25" into 25
                            // through "025". A non-numeric or negative entry throws, which keeps
                            // the previous width.
                            weatherCorridorNM = Integer.parseInt("0" + v);
                        } catch (Exception e) { }
                        // first check/modify the flight plan's current reading and then add to quickweather
                        onFixCountChanged(new Runnable() {
                            @Override
                            public void run() {
                                // planAirports stays locked while the airports are added, so a
                                // concurrent recompute cannot clear it halfway.
                                synchronized (planAirports) {
                                    QuickWeatherFragment.addAirports(planAirports, cb.isChecked(), dbUser, app);
                                }
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    private void obtainFlightPlanName() {
        AlertDialog.Builder alert = new AlertDialog.Builder(app);

        alert.setTitle("Flight Plan Name");

        View nameView = app.inflateThemedView(R.layout.dialog_single_edit, true);
        final EditText input = (EditText) nameView.findViewById(android.R.id.edit);
        input.setText(getName());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.selectAll();

        alert.setView(nameView);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();

                String plan = FlightPlan.this.toString();

                // An empty plan string is not saved. The row is written with the current time and
                // deleted set to '0'.
                if(plan.length()>0) {
                    Log.v("XXXXXXXX","About to try to save flight plan");
                    try {
                        dbUser.execSQL(
                                "REPLACE INTO flightplans (name,contents,updatetime,deleted) VALUES (?,?,datetime('now'),'0')",
                                new String[]{name, plan}
                        );
                        mergeFlightPlansAsync();
                        app.toast("Saved Plan " + name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });

        alert.show();

        // Called after show(), so the dialog's field exists when it is focused.
        BaseActivity.focusAndShowKeyboard(app, input);
    }

    public boolean checkRequiredTerritories(ChartChecker.UpdateCheckThread thr) {
        boolean allFound = true;
        if (ctx != null) {
            SharedPreferences get = PreferenceManager.getDefaultSharedPreferences(ctx);
            fixes.lock();
            try {
                for(StateBoundary b : StateBoundaries.boundaries) {
                    b.fpRequired = false;
                    Fix lastF = null;
                    for (Fix f : fixes) {
                        // A cancelled check stops scanning legs. Line 429 then forces a false
                        // result.
                        if (thr != null && thr.shouldDie) break;
                        if (!f.isLabel()) {
                            b.fpRequired = checkBoundaryLineIntersect(b, lastF, f);
                            // The first leg found inside or crossing the state is enough to mark
                            // it required.
                            if (b.fpRequired) break;
                            lastF = f;
                        }
                    }
                    // A state counts as covered when its abbrev preference is true or the plan
                    // does not need it.
                    allFound = allFound && (get.getBoolean(b.abbrev, false) || !b.fpRequired);
                }
            } finally {
                fixes.unlock();
            }
        }
        if (thr == null) {
            if (app != null && ((EldaTiaActivity)app).mapFragment != null) ((EldaTiaActivity)app).mapFragment.notifyExpiredCharts(!allFound, false);
        } else {
            if (thr.shouldDie) allFound = true;
        }
        // Returns true when at least one required state is not covered.
        return !allFound;
    }

    public void resetRequiredTerritories() {
        for(StateBoundary b : StateBoundaries.boundaries) b.fpRequired = false;
        BaseActivity.killNotification(app, 16);
    }

    private boolean checkBoundaryLineIntersect(Boundary b1, Fix f1, Fix f2) {
        boolean instersection = false;
        // 1/30 of a degree. The state box is widened by this amount, and endpoints are tested
        // against twice this margin.
        double delta = 0.03333333333333333;
        Boundary b1D = new Boundary(b1.north + delta, b1.south - delta, b1.east + delta, b1.west - delta);
        if (f1 != null && b1D.west - delta <= f1.lon && b1D.east + delta >= f1.lon && b1D.south - delta <= f1.lat && b1D.north + delta >= f1.lat) return true;
        if (f2 != null && b1D.west - delta <= f2.lon && b1D.east + delta >= f2.lon && b1D.south - delta <= f2.lat && b1D.north + delta >= f2.lat) return true;
        if (f1 != null && f2 != null) {
            Boundary flightPlanComponent = new Boundary(Math.max(f1.lat, f2.lat) + delta, Math.min(f1.lat, f2.lat) - delta, Math.max(f1.lon, f2.lon) + delta, Math.min(f1.lon, f2.lon) - delta);
            // have two points, lets draw a line through them...
            double x2m1 = f1.lon - f2.lon;
            double y2m1 = f1.lat - f2.lat;
            double d = f1.lon * f2.lat - f1.lat * f2.lon;
            // The corners are stored as lat, lon pairs, going around the box and repeating the
            // first corner at the end. That makes the loop at i = 2, 4, 6, 8 cover the four edges.
            double pts[] = {b1D.north, b1D.east, b1D.south, b1D.east, b1D.south, b1D.west, b1D.north, b1D.west, b1D.north, b1D.east};

            for (int i = 2; i < pts.length && !instersection; i += 2) {
                // four point formula
                double x1m3 = pts[i - 1] - pts[i + 1];
                double x4m3 = pts[i - 2] - pts[i];
                double edgeCross = pts[i - 1] * pts[i] - pts[i - 2] * pts[i + 1];
                // A zero denominator means the leg and the edge are parallel, and that edge is
                // skipped.
                double denom = (x1m3 * y2m1 - x4m3 * x2m1);
                if (denom != 0) {
                    double px = (edgeCross * x2m1 - x1m3 * d) / denom;
                    double py = (edgeCross * y2m1 - d * x4m3) / denom;
                    // The crossing point of the two infinite lines only counts when it lies inside
                    // both the widened state box and the widened box around the leg.
                    instersection = b1D.west <= px && b1D.east >= px && b1D.south <= py && b1D.north >= py;
                    instersection = instersection && flightPlanComponent.west <= px && flightPlanComponent.east >= px && flightPlanComponent.south <= py && flightPlanComponent.north >= py;
                }
            }
        }
        return instersection;
    }

}
