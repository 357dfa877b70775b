/*
 * Draws price labels for the cheapest fuel at airports on the map. A background task reads every
 * row of the fuelinfo table in a local SQLite file and keeps, for each airport, the lowest
 * positive price of the selected fuel type. It then attaches each airport's coordinates from the
 * activity's airport lookup and sorts the airport codes by price. On each viewport change, the
 * first ten sorted airports inside the visible boundary become the drawn set, and draw colours
 * each label by how old its price is. The cache, the sorted index and the visible list are read
 * and written inside layerDataRead or layerDataWrite blocks.
 */
package com.eldatia.core.layers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.Database;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Label;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;

public class FboFuelLayer extends MapPaneDisplayLayer {
    private static final TimeZone utc = TimeZone.getTimeZone("UTC");
    private final int MAX_RESULTS = 10;
    /**
     * Age thresholds in hours: under ageStale a price is fresh, from ageStale up to ageOld it is
     * stale, and beyond that it is old.
     */
    private final int ageOld = 168, ageStale = 72;

    private BaseActivity app = null;
    private Label label;

    /**
     * Null means no fuel type has been chosen, so the updater skips the database and only requests
     * a redraw.
     */
    private Boolean jetA = null;
    private boolean downloadDone = false;

    private HashMap<String, AirportFuel> fuelMap = new HashMap<String, AirportFuel>();
    private ArrayList<String> fuelIndex = new ArrayList<String>();
    private LinkedList<AirportFuel> visibleFuel = new LinkedList<AirportFuel>();

    public FboFuelLayer(BaseActivity app, ImageViewer iv, double minResForDisplay) {
        super(iv, minResForDisplay);
        this.app = app;
        label = new Label(iv, 180.0f, S(26));
    }

    /**
     * Once a forced call has set downloadDone, it stays true, so later unforced calls such as the
     * one from setFuelType also rebuild the cache. Before the first forced call, unforced calls do
     * nothing.
     */
    public void updateCache(boolean force) {
        downloadDone = downloadDone || force;
        if(downloadDone)
            BaseActivity.backgroundTaskShort(new Thread("Update Fuel Cache") { public void run() { layerDataWrite(fuelCacheUpdater); } });
    }
    public void setFuelType(Boolean newJetA) { jetA = newJetA; updateCache(false); }
    public Boolean getFuelType() { return jetA; }
    public void setTextSize(int size) { label.setTextSize(size); projection.postDraw(); }

    /**
     * Columns fetched from fuelinfo. Only the two price columns for the chosen fuel type are used
     * when computing an airport's price.
     */
    private String[] fuelCols = {
        "airport", "time",
        "price_100ll_ss", "price_100ll_fs", "price_jeta_fs", "price_jeta_prist"
    };

    private void clearCache() {
        layerDataWrite(new Runnable() {
            @Override
            public void run() {
                fuelIndex.clear();
                fuelMap.clear();
                visibleFuel.clear();
            }
        });
    }
    private void sortCache() {
        layerDataWrite(new Runnable() {
            @Override
            public void run() {
                fuelIndex = new ArrayList<String>(fuelMap.keySet());
                // Orders airport codes by ascending price so that viewportChanged meets the
                // cheapest airports first.
                Collections.sort(fuelIndex, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return Float.valueOf(fuelMap.get(lhs).price).compareTo(Float.valueOf(fuelMap.get(rhs).price));
                    }
                });
            }
        });
    }
    private Runnable fuelCacheUpdater = new Runnable() {
        @Override
        public void run() {
            // The cache is emptied first, so a missing file or a failed read leaves no prices from
            // the previous fuel type behind.
            clearCache();

            if(app != null && jetA != null && app.paths.fbofuelloc.exists()) {
                Cursor fuelInfoCursor = null;
                SQLiteDatabase fuelInfoDb = null;
                try {
                    String [] priceCols;
                    if(jetA)
                        priceCols = new String[] { "price_jeta_fs", "price_jeta_prist" };
                    else
                        priceCols = new String[] { "price_100ll_ss", "price_100ll_fs" };

                    fuelInfoDb = SQLiteDatabase.openDatabase(app.paths.fbofuelloc.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    fuelInfoCursor = fuelInfoDb.query("fuelinfo", fuelCols, null, null, null, null, null);
                    if(fuelInfoCursor != null && fuelInfoCursor.moveToFirst()) do {
                        String airport = fuelInfoCursor.getString(fuelInfoCursor.getColumnIndex("airport"));
                        float bestPrice = 0f;
                        Calendar bestTimeStamp = null;

                        for(String price: priceCols) {
                            float parsedPrice = 0;
                            // The dollar sign is stripped before parsing, so "$5.25" becomes 5.25.
                            // A null, empty or unparseable cell leaves 0, which the check below
                            // skips.
                            try { parsedPrice = Float.parseFloat(fuelInfoCursor.getString(fuelInfoCursor.getColumnIndex(price)).replace("$", "")); } catch(Exception e) { }

                            // Keeps the lowest positive price of the two columns. For example,
                            // 5.80 and 5.40 yield 5.40, while 0 and 5.80 yield 5.80.
                            if(parsedPrice > 0f && (bestPrice == 0f || parsedPrice < bestPrice) ) {
                                if(bestTimeStamp == null) {
                                    bestTimeStamp = Calendar.getInstance(utc);
                                    // The time column holds seconds since the epoch and is scaled
                                    // to milliseconds.
                                    bestTimeStamp.setTimeInMillis(1000L * fuelInfoCursor.getLong(fuelInfoCursor.getColumnIndex("time")));
                                }
                                bestPrice = parsedPrice;
                            }
                        }

                        AirportFuel newAirport;
                        if (fuelMap.containsKey(airport))
                            newAirport = fuelMap.get(airport);
                        else
                            newAirport = new AirportFuel();

                        // When several rows share an airport, a lower price replaces the stored
                        // one. On an equal price, the row with the newer timestamp wins. A row
                        // with no usable price never adds an entry.
                        if(bestPrice > 0f && bestTimeStamp != null &&
                                (newAirport.price == 0f
                                        || newAirport.price > bestPrice
                                        || (newAirport.price == bestPrice && newAirport.timestamp.getTimeInMillis() < bestTimeStamp.getTimeInMillis()))) {
                            newAirport.price = bestPrice;
                            // Two decimals, so 5.4 is shown as "$5.40".
                            newAirport.priceFormatted = String.format("$%.2f", newAirport.price);
                            newAirport.timestamp = bestTimeStamp;
                            fuelMap.put(airport, newAirport);
                        }
                    } while(fuelInfoCursor.moveToNext());
                    HashMap<String, BaseActivity.AirportBasics> apInfo = app.getAirportBasics(fuelMap.keySet());
                    // Airports that the lookup returns without basic info are dropped. The rest
                    // receive the coordinates used for the boundary test and for label placement.
                    for(String apName : apInfo.keySet()) {
                        AirportFuel addItem = fuelMap.get(apName);
                        BaseActivity.AirportBasics newInfo = apInfo.get(apName);
                        if(addItem.price > 0f && newInfo != null) {
                            addItem.lat = newInfo.lat;
                            addItem.lon = newInfo.lon;
                            fuelMap.put(apName, addItem);
                        }
                        else
                            fuelMap.remove(apName);
                    }
                    sortCache();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    clearCache();
                    app.toast("Fuel Layer Error");
                } finally {
                    Database.safeCloseCursor(fuelInfoCursor);
                    Database.safeCloseDatabase(fuelInfoDb);
                    // Placed in finally so that the visible list is rebuilt and a redraw is
                    // requested even after an error.
                    viewportChanged();
                    projection.postDraw();
                }
            }
            else
                projection.postDraw();
        }
    };
    private class AirportFuel {
        public Calendar timestamp = null;
        public float price;
        public String priceFormatted;
        public double lon, lat;
        /**
         * Returns -1 without a timestamp. Otherwise the elapsed milliseconds are divided by
         * 3,600,000 with truncation, so 5,400,000 ms gives 1 hour.
         */
        public int getAgeInHours() {
            Calendar now = Calendar.getInstance(utc);
            if(timestamp == null)
                return -1;
            return (int)((now.getTimeInMillis() - timestamp.getTimeInMillis()) / 3600000L);
        }
    };

    @Override
    public void draw(final Canvas canvas, double dDegPerPx) {
        // When layerDataRead returns false nothing is drawn, and another draw is requested
        // instead.
        if(!layerDataRead(new Runnable() {
            @Override
            public void run() {
                for (AirportFuel item : visibleFuel) {
                    int itemAge = item.getAgeInHours();
                    // Ages 0 to 71 hours draw white, 72 to 167 amber, and 168 or more, or -1, red.
                    // For example, 100 hours draws amber.
                    label.setColor((itemAge >= 0 && itemAge < ageStale) ? 0xffffffff : ((itemAge >= ageStale && itemAge < ageOld) ? 0xffffc000 : 0xffff2020));
                    label.setAnchor(item.lat, item.lon);
                    label.setText(item.priceFormatted);
                    label.draw(canvas);
                }
            }
        }))
            projection.postDraw();
    }
    @Override
    public void viewportChanged() {
        if(iv == null)
            return;

        // The new visible list is built during a read pass and then swapped in under a write, so
        // draw never sees a half-filled list.
        final LinkedList<AirportFuel> tempFuel = new LinkedList<AirportFuel>();
        layerDataRead(new Runnable() {
            @Override
            public void run() {
                Boundary b = iv.getLatLonBoundary();
                // Because fuelIndex is sorted by price, stopping at MAX_RESULTS keeps the ten
                // cheapest airports inside the boundary.
                for(int i = 0; i < fuelIndex.size() && tempFuel.size() < MAX_RESULTS; i++) {
                    AirportFuel item = fuelMap.get(fuelIndex.get(i));
                    if(item == null)
                        continue;
                    if(b.containsPoint(item.lat, item.lon))
                        tempFuel.add(item);
                }
            }
        });
        layerDataWrite(new Runnable() {
            @Override
            public void run() {
                visibleFuel = tempFuel;
            }
        });
    };
}
