/*
 * Fetches weather data over plain HTTP from the host in hostname and parses the JSON, XML and tile
 * descriptions it returns into METARs, PIREPs, lightning points, AIR/SIGMETs, TAFs, freezing
 * levels, TFRs and tiled radar-style map layers. Most requests go through the inner BaronFetcher.
 * On a 503 reply it acquires a session cookie from the host, stores it in a static field shared by
 * every instance, and retries once. METAR and PIREP lookups register the caller's boundary, and
 * the periodic update methods walk those boundaries to decide which areas to download. Map layers
 * are built on background threads and swapped into weatherLayer only after parsing succeeds.
 * activate starts a polling thread that feeds the host's NMEA sentences into the flight data
 * manager, and deactivate signals that thread to stop.
 */
package com.eldatia.core.weather;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseFetcher;
import com.eldatia.core.Boundary;
import com.eldatia.core.BoundingBoxes;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.Fetcher;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.NetworkState;
import com.eldatia.core.R;
import com.eldatia.core.SingleMap;
import com.eldatia.core.SpMercProjMap;
import com.eldatia.core.Util;
import com.eldatia.core.flightdata.BaronFlightDataSource;
import com.eldatia.core.flightdata.FlightDataManager;
import com.eldatia.core.layers.RadarLayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BaronWeather extends Weather {    
    /**
     * Cookie name=value taken from the host's Set-Cookie header. It is static, so every instance
     * and every fetcher shares it, and it stays null until the first 503 triggers a session
     * acquire.
     */
    static private String sessionCookie;
    
    public String hostname;
    /**
     * Latest lightning strikes. updateLightning replaces the whole list rather than editing it, so
     * a caller holding the old list keeps an unchanged snapshot.
     */
    private LinkedList<GeoPoint> lightningStrikes = new LinkedList<GeoPoint>();
    /**
     * Decoded lazily on the first completed draw and shared by all layers. Once set, it keeps
     * whichever variant was decoded first, even if the screen size check later gives a different
     * answer.
     */
    private static Bitmap baronLogo;
    /**
     * Boundaries registered by getMetars and getPireps. The update methods walk them to pick the
     * areas to download, and clearMetars replaces this with an empty set.
     */
    private BaronBoundaries boxes = new BaronBoundaries();
    private GPSThread gpsThread;
    /**
     * Pixel offset from the top-left corner of the canvas, used for both x and y when the logo is
     * drawn.
     */
    private static final int logooffset = 5;
    private final String logTag = getClass().getSimpleName();

    
    /**
     * Used only for its boundary bookkeeping (add, timeout, lastFetch). No per-box data is kept,
     * so populateBox returns null.
     */
    private static class BaronBoundaries extends BoundingBoxes<Object> 
    {
        @Override
        public Object populateBox(Boundary b) {
                return null;      
        }    
    }
    
    /**
     * Adds the shared sessionCookie to host requests. When usecookie is true, it installs itself
     * as the bad-response handler, so a 503 leads to a session acquire and a single retry.
     */
    class BaronFetcher extends BaseFetcher implements BaseFetcher.BadResponse {

        public BaronFetcher(String url, String cookies, boolean usecookie) {
            super(url, true, cookies);
            if (usecookie)
                setBadResponseHandler(this);
        }
        
        public BaronFetcher(String url, String cookies) {
            this(url, cookies, true);
        }

        public BaronFetcher(String url) {
            this(url, null, true);
        }
        
        /**
         * usecookie false is used for the retry after a session acquire. The handler is then not
         * installed, so a second 503 does not start another acquire.
         */
        public BaronFetcher(String url, boolean usecookie) {
            this(url, null, usecookie);
        }

        @Override
        public HttpStreamInfo badResponse(HttpResponse response, BaseFetcher orig) {
            // Only 503 is treated as a missing or expired session. Any other status is logged and
            // returns null, so the original download fails.
            if (response.getStatusLine().getStatusCode() != 503) {
                Log.v("EldaTia", String.format(
                        "Baron MobileLink download of %s failed with code %d",
                        orig.getUrl(), 
                        response.getStatusLine().getStatusCode()));
                return null;
            }
            
            // The acquire goes through a plain Fetcher rather than a BaronFetcher, so none of the
            // constructors here install this handler on it and a failing acquire cannot recurse
            // into badResponse.
            String url = String.format("http://%s/session/acquire", BaronWeather.this.hostname);
            BaseFetcher f = new Fetcher(url, false);
            HttpResponse resp;
            try {
                resp = f.rawResponse(null);
            } catch (IOException e) {
                Log.v("EldaTia", String.format(
                        "IOexception trying to acquire mobilelink session: %s", 
                        e));
                return null;
            }
            Log.v("BaronDebug","status "+resp.getStatusLine());
            Header h;
            // No Set-Cookie header means no session was granted. Every header is logged for
            // diagnosis and the original request fails with null.
            if ((h = resp.getFirstHeader("Set-Cookie")) == null) {
                for (Header h1 : resp.getAllHeaders())
                    Log.v("BaronDebug", "got header "+h1.getName()+h1.getValue());
                return null;
            }
            String cookies = h.getValue();
            Log.v("BaronDebug", "cookie header received");
            // Only the part before the first ';' is kept, which drops attributes. For example,
            // "sid=abc; Path=/" becomes "sid=abc".
            int sc = cookies.indexOf(';');
            // a cookie without attributes has no ';'
            sessionCookie = sc < 0 ? cookies : cookies.substring(0, sc);
            Log.v("BaronDebug", "session cookie acquired");
            try {
                // Retries the same URL with a fresh fetcher whose getCookie now returns the
                // updated sessionCookie. Passing false means that if the retry also fails, nothing
                // is attempted again.
                return new BaronFetcher(orig.getUrl(), false).rawHttpInputStream();
            } catch (IOException e) {
                Log.v("EldaTia", String.format(
                        "Refetch of %s with new cookie failed: %s",
                        orig.getUrl(), e));
                return null;
            }
        }

        @Override
        public String getCookie() {
            return sessionCookie;
        }
    }
    
    /**
     * The host string is stored unchecked and used for every URL. The layer container id and
     * AIR/SIGMET support are fixed for this source.
     */
    public BaronWeather(BaseActivity activity, String baronHost, Runnable callback, Database db) {
        super(activity, callback, db);
        hostname = baronHost;
        weatherLayerResource = R.id.xmlayers_container;
        supportsAirSigmets = true;
    }

    @Override
    public LinkedList<Metars.Metar> getMetars(Boundary b) {
        // When boxes.add returns true, adjustUpdates(true) is called so the periodic fetch reaches
        // this boundary. The returned list still comes from the base class.
        if (boxes.add(b))
            adjustUpdates(true);        
        return super.getMetars(b);
    }

    @Override
    public LinkedList<Pirep> getPireps(Boundary b) {
        if (boxes.add(b))
            adjustUpdates(true);
        
        return super.getPireps(b);
    }

    @Override
    public LinkedList<GeoPoint> getLightning() {
        // Returns the live field. It may be swapped out by the next updateLightning, so the caller
        // should not expect it to change in place.
        return lightningStrikes;
    }

    @Override
    public void getFreezingLevel(final double lat, final double lon,
            final FreezingLevelComplete onComplete) {
        // Runs on a short background task and hands the result to onComplete through
        // baseActivity.post. If the body is null, the array is empty, or an IOException or JSON
        // error occurs, the callback is never called.
        baseActivity.backgroundTaskShort(new Thread("Baron Fetch Freezing Levels") {
            public void run() {
                String url = String.format("http://%s/text/zdi.json?point=%f,%f", hostname, lat, lon);
                BaseFetcher f = new BaronFetcher(url);
                
                int altitude;
                try {
                    String zdi = f.httpDownloadToString();
                    if (zdi == null)
                        return;
                    Log.v("BaronDebug", "got json for tdi "+zdi);
                    JSONObject json = (JSONObject)(new JSONTokener(zdi)).nextValue();
                    JSONArray zerodegreeisotherm = json.getJSONArray("zerodegreeisotherm");
                    if (zerodegreeisotherm.length() > 0) {
                        JSONObject datapoint = (JSONObject)zerodegreeisotherm.get(0);
                        JSONObject alt = datapoint.getJSONObject("altitude");
                        // The value is read as an int, in meters, and converted to feet before
                        // truncation. For example, 1500 m times 3.28084 is 4921.26, which
                        // truncates to 4921.
                        float altitudeInMeters = alt.getInt("value");
                        double altitudeInFeet = altitudeInMeters * 3.28084;
                        altitude = (int)altitudeInFeet;
                        // The callback is handed to baseActivity.post rather than run directly on
                        // this worker thread.
                        baseActivity.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onFreezingLevelComplete(altitude);
                            }                            
                        });
                    }
                } catch (IOException e) {
                    Log.v("EldaTia",String.format("fetch of %s failed: %s", url, e));
                } catch (JSONException e) {
                    Log.v("EldaTia",String.format("fetch of %s failed: %s", url, e));
                }
            }
        });
    }

    @Override
    public Metars.Metar fetchMetar(String icao) {
        String url = String.format("http://%s/text/metar.json?id=%s",hostname,icao);
        BaseFetcher f = new BaronFetcher(url);

        Metars.Metar m = null;
        try {
            String metarlist = f.httpDownloadToString();
            if (metarlist != null) {
                ArrayList<Metars.Metar> metars = new ArrayList<Metars.Metar>();
                // setMetars returns false at the first entry with an error key. Entries parsed
                // before that entry are still in metars at that point.
                boolean gotit = setMetars(metarlist, metars);
                if (!gotit)
                    this.metars.unavailable(icao);
                else
                    m = cacheMetars(metars, icao);
            }
        } catch (Exception e) {
            Log.v("EldaTia", String.format("fetch of %s failed: %s",url,e));
        }
        return m;
    }

    @Override
    public void updatePireps() {
        ArrayList<Pirep> pList = new ArrayList<Pirep>();
        // Cutoff time. A boundary whose lastFetch is later than this is skipped. For example, if a
        // box was fetched at 1,000,000 ms, then at 1,300,000 the cutoff is 700,000 and the box is
        // skipped. At 1,700,000 the cutoff is 1,100,000 and the box is fetched again.
        long lastvalid = SystemClock.elapsedRealtime() - 600000L;

        // boxes.timeout is given the same 600000 ms window before the loop walks the boundaries.
        boxes.timeout(600000);
        for (BoundingBoxes.BoundaryInfo bi : boxes.boundaries) {
            if (bi.lastFetch > lastvalid)
                continue;
            try {
                updatePireps(bi.b, pList);
                // Stamped only after a successful fetch, so a box that threw is retried on the
                // next call.
                bi.lastFetch = SystemClock.elapsedRealtime();
                BaseActivity.killNotification(baseActivity, 3);
            } catch (IOException e) {           
                BaseActivity.showNotification(baseActivity, 3, e);
            } catch (JSONException e) {
                BaseActivity.showNotification(baseActivity, 3, e);
            }
        }
        for (Pirep p : pList)
            pireps.add(p.location, p);
    }

    @Override
    public void updateMetars() {
        ArrayList<Metars.Metar> ml = new ArrayList<Metars.Metar>();    
        ArrayList<Winds.Wind> wl = new ArrayList<Winds.Wind>();
        long lastvalid = SystemClock.elapsedRealtime() - 600000L;
        
        boxes.timeout(600000);
        for (BoundingBoxes.BoundaryInfo bi : boxes.boundaries) {
            // Uses the same 10-minute skip rule as updatePireps.
            if (bi.lastFetch > lastvalid)
                continue;
            try {
                updateMetars(bi.b, ml);
                BaseActivity.killNotification(baseActivity, 2);
            } catch (IOException e) {
                BaseActivity.showNotification(baseActivity, 2, e);
            } catch (JSONException e) {
                BaseActivity.showNotification(baseActivity, 2, e);
            }
        }
        
        try {
            // Lightning is one feed for the whole host and does not depend on the boundaries. It
            // is fetched on every call.
            updateLightning();
            BaseActivity.killNotification(baseActivity, 9);
        } catch (IOException e) {
            BaseActivity.showNotification(baseActivity, 9, e);
        } catch (JSONException e) {
            BaseActivity.showNotification(baseActivity, 9, e);
        }
        
        cacheMetars(ml);
        winds.setWinds(wl);
    }
    
    /**
     * Downloads winds aloft at one point and turns each u/v pair into speed and direction. For
     * example, u=3 and v=4 give speed sqrt(9+16)=5 and direction atan2(3,4)=36.87 degrees, cast to
     * 36 and 5. An IOException adds nothing, with no log; a JSON error is logged.
     */
    private void getLocWinds(String loc, double lat, double lon, Collection<Winds.Wind> winds) {
        Log.v("BaronDebug","getting winds for "+loc);
        String url = String.format("http://%s/text/winds.json?point=%.6f,%.6f", hostname, lat, lon);
        BaseFetcher f = new BaronFetcher(url); 
        try {
            String daloc = f.httpDownloadToString();
            JSONObject json = (JSONObject)(new JSONTokener(daloc)).nextValue();
            JSONArray windsArr = json.getJSONArray("winds");
            for (int i = 0; i < windsArr.length(); i++) {
                JSONObject wind = windsArr.getJSONObject(i);
                int alt = wind.getJSONObject("altitude").getInt("value");
                double u = wind.getJSONObject("u").getDouble("value");
                double v = wind.getJSONObject("v").getDouble("value");
                double spd = Math.sqrt(u * u + v * v);
                // With u as the first argument, atan2 measures the angle from the v axis toward
                // the u axis. Converted to degrees, the result lies in -180..180.
                double hdg = Math.atan2(u, v) * 180 / Math.PI;
                
                winds.add(new Winds.Wind(loc, lat, lon, alt, (int)hdg, (int)spd));
            }
        } catch (IOException e) {
        } catch (JSONException e) {
            Log.v("EldaTia","failed to parse XM winds "+e);
        }
    }
    
    private void updateMetars(Boundary b, ArrayList<Metars.Metar> ml) throws IOException, JSONException {
        // The box is sent as south,west,north,east, each rounded to one decimal by %.1f. For
        // example, south 37.26 is sent as 37.3. A null body adds nothing, and IOException or
        // JSONException propagates to the caller's notification handling.
        String url = String.format("http://%s/text/metar.json?bb=%.1f,%.1f,%.1f,%.1f", 
                hostname, b.south, b.west, b.north, b.east);
        BaseFetcher f = new BaronFetcher(url); 
        
        String metars = f.httpDownloadToString();
        if (metars == null) return;

        setMetars(metars, ml);
    }
    
    private void updatePireps(Boundary b, ArrayList<Pirep> pl) throws IOException, JSONException {
        // Uses the same one-decimal box query as updateMetars. Each report's raw code is parsed by
        // Pirep with the database. Reports whose location cannot be resolved are logged and
        // dropped.
        String url = String.format("http://%s/text/pirep.json?bb=%.1f,%.1f,%.1f,%.1f",
                hostname, b.south, b.west, b.north, b.east
                );
        BaseFetcher f = new BaronFetcher(url); 
        
        String xpireps = f.httpDownloadToString();
        if (xpireps == null) return;
        
        JSONObject xpiresp = (JSONObject)(new JSONTokener(xpireps)).nextValue();        
        JSONArray pireps = xpiresp.getJSONArray("pireps");
        
        for (int i=0; i < pireps.length(); i++) {
            JSONObject p = pireps.getJSONObject(i);
            String pirep = p.getString("code");
            Pirep pobj = new Pirep(pirep, db);
            if (pobj.location != null) {
                pl.add(pobj);
            } else {
                Log.v("EldaTia/BaronWeather","unknown location for pirep "+pirep);
            }
        }
    }
    
    /**
     * On a null body, lightningStrikes keeps the previous list. A parse error partway through also
     * leaves it unchanged, because the new list is assigned only after every strike is read.
     */
    private void updateLightning() throws IOException, JSONException {
        String url = String.format("http://%s/text/lightning.json", hostname);
        BaseFetcher f = new BaronFetcher(url); 
        
        String j = f.httpDownloadToString();
        LinkedList<GeoPoint> l = new LinkedList<GeoPoint>();
        if (j == null) return;

        JSONObject json = (JSONObject)(new JSONTokener(j)).nextValue();        
        JSONArray strikes = json.getJSONArray("lightning");

        for (int i=0; i < strikes.length(); i++) {
            JSONObject s = strikes.getJSONObject(i);
            JSONArray c = s.getJSONArray("coordinates");
            // Coordinates arrive as [lon, lat], so index 1 is passed first as the latitude.
            l.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
        }
        
        lightningStrikes = l;
    }
    
    /**
     * Parses a reply holding a "metars" array and appends each entry to ml. Returns false at the
     * first entry with an error key and true otherwise, including for an empty array.
     */
    private boolean setMetars(String metars, ArrayList<Metars.Metar> ml) throws JSONException {
        JSONObject json = (JSONObject)(new JSONTokener(metars)).nextValue();
        JSONArray allmetars = json.getJSONArray("metars");
        for (int i=0; i < allmetars.length(); i++) {
            JSONObject m = (JSONObject)allmetars.get(i);
            if (m.has("error"))
                return false;
            Metars.Metar m1 = new Metars.Metar(m.getString("code"));
            m1.airport = m.getString("station_id");
            JSONObject loc = m.getJSONObject("location");
            JSONObject geom = loc.getJSONObject("geometry");
            JSONArray coords = geom.getJSONArray("coordinates");
            // The location geometry wraps the pair in an outer array, so the first inner array is
            // read as [lon, lat].
            coords = coords.getJSONArray(0);  // this is an array of arrays
            m1.lon = coords.getDouble(0);
            m1.lat = coords.getDouble(1);
            ml.add(m1);
        }
        
        return true;
    }

    @Override
    public void updateAirSigmets() throws IOException, JSONException {
        String[][] vars = {
                { String.format("http://%s/text/airmet.json", hostname), "airmets" },
                { String.format("http://%s/text/sigmet.json", hostname), "sigmets" }
        };
        airSigMets.clear();
        for (String[] va : vars) {
            String url = va[0];
            String xairmets = va[1];
            
            BaseFetcher f = new BaronFetcher(url);
            String theairmets = f.httpDownloadToString();
            if (theairmets == null)
                continue;
            JSONObject json = (JSONObject)(new JSONTokener(theairmets)).nextValue();
            JSONArray airmets = json.getJSONArray(xairmets);
            for (int i=0; i < airmets.length(); i++) {
                JSONObject p = (JSONObject)airmets.get(i);
                String code = p.getString("code");
                int type;
                // Sigmet types come from substring checks run in order, so the first match wins.
                // For example, a code containing both CONVECTIVE and ICG gets type 2.
                boolean isSigmet = !xairmets.equals("airmets");
                if (isSigmet) {
                    if (code.contains("CONVECTIVE")) {
                        type = 2;
                    } else if (code.contains("ICG")) {
                        type = 1;
                    } else if (code.contains("TURB")) {
                        type = 4;
                    } else if (code.contains(" DS ") || 
                            code.contains(" VA ") || code.contains(" SS ")) {
                        // The surrounding spaces require DS, VA or SS to appear as separate
                        // tokens, so a word that merely contains these letters does not match.
                        type = 32;
                    } else {
                        type = 8;
                    }
                } else {
                    // Airmets use their type field instead of the text. Tango gets 4, the same
                    // number as TURB sigmets, and Zulu gets 1, the same number as ICG sigmets.
                    String xtype = p.getString("type");
                    if (xtype.equals("Tango")) 
                        type = 4;
                    else if (xtype.equals("Zulu"))
                        type = 1;
                    else
                        type = 8;                        
                }
                JSONObject shape = p.getJSONObject("shape");
                JSONObject geometry = shape.getJSONObject("geometry");
                String geoType = geometry.getString("type");
                // Any geometry other than Polygon is skipped after classification and never enters
                // the list.
                if (!geoType.equals("Polygon"))
                    continue;
                // Read as a flat list of [lon, lat] pairs, each of which becomes a Location.
                JSONArray coordsArray = geometry.getJSONArray("coordinates");
 
                Location[] coords = new Location[coordsArray.length()];
                for (int y=0; y < coordsArray.length(); y++) {
                    JSONArray coord = coordsArray.getJSONArray(y);
                    coords[y] = new Location("baron-airsigmet");
                    coords[y].setLongitude(coord.getDouble(0));
                    coords[y].setLatitude(coord.getDouble(1));
                }
                airSigMets.add(new AIRSIGMET(type, isSigmet, coords, code));
            }
        }
        Collections.sort(airSigMets);
    }

    /**
     * Saved by setWeatherLayer. updateMaps does nothing until it is set.
     */
    private EldaTiaActivity avMap;

    /**
     * Tiled chart whose tile downloads use BaronFetcher, so tile requests share the session cookie
     * and the 503 retry.
     */
    class BaronMap extends SpMercProjMap {
        public BaronMap(EldaTiaActivity avMap, int color, long timestamp) {
            super(avMap, color, timestamp);
            
            setGetNewFetcher(new GetFetcher() {
                public BaseFetcher getNewFetcher(String url, 
                        boolean softFail, String cookies) {
                    return new BaronFetcher(url, cookies);
                }
            });
        }  
    };

    @Override
    public void updateMaps() {
        if (avMap == null || weatherLayer == null) return;
        
        RadarLayer r = (RadarLayer)weatherLayer; 
        Map nxr = r.getMap();
        if (nxr == null)
            return;
        String mapName = nxr.type;
        SpMercProjMap cnxr = (SpMercProjMap)nxr.charts.get(0);
        
        Map nnxr = parseToMap(avMap, mapName, mapName);
        if (nnxr == null) return;
        SpMercProjMap cnnxr = (SpMercProjMap)nnxr.charts.get(0);
        
        // An equal timestamp means no newer frame, so nothing is redrawn.
        if (cnnxr.timeStamp == cnxr.timeStamp) return;
        
        r.resetRadar();
        for (SingleMap m : nxr.charts) {
            m.deletePanels();
            ((SpMercProjMap)m).timeStamp = cnnxr.timeStamp;
        }
        refreshMap();
    }

    @Override
    protected void adjustUpdates() {
        // Always reschedules with true.
        adjustUpdates(true);
    }    

    @Override
    public void setupLayerSelector(final EldaTiaActivity avMap, 
            final ImageViewer iv, View basicsContainer, View xmLayerLayout) {
        // Each spinner choice starts a background layer build with its own map name and color.
        // "None" or an unreadable selection clears weatherLayer and redraws right away.
        super.setupLayerSelector(avMap, iv, basicsContainer, xmLayerLayout);
        
        final Spinner layer = (Spinner)xmLayerLayout.findViewById(R.id.layer_xm);
        layer.setSelection(0);
        layer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Nexrad info in the message box is cleared on every selection, before any new
                // layer loads.
                iv.msgBox.setNexrad(null);
                String currentSelection = null;
                try {
                    // The view may be null or may not be a TextView. The catch then leaves
                    // currentSelection null, which is treated as "None".
                    currentSelection = ((TextView)view).getText().toString();
                } catch (Exception e) {}
                if (currentSelection == null || currentSelection.equals("None")) {
                    weatherLayer = null;
                    iv.redrawNowAsync();
                } else if (currentSelection.equals("NEXRAD")) {
                    setWeatherLayer(avMap, iv, "radar", "NEXRAD", 
                            4, 119);
                } else if (currentSelection.equals("Satellite Mosaic")) {
                    setWeatherLayer(avMap, iv, "satellitemosaic", 
                            "Satellite Mosaic", 4, 176);
                } else if (currentSelection.equals("Echo Tops")) {
                    setWeatherLayer(avMap, iv, "echotops", 
                            "Echo Tops", 4, 176);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        CheckBox l = (CheckBox)xmLayerLayout.findViewById(R.id.xmlightning);
        // The checkbox starts from the current lightning setting, and each change writes straight
        // back to it.
        l.setChecked(getShowLightning());
        l.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                setShowLightning(isChecked);                
            }
        });
        
    }
    
    /**
     * Thread that parses the map and attaches it to the supplied layer, making it weatherLayer
     * only on success. refreshMap runs either way, so a failed build still triggers a redraw.
     */
    private class NewWeatherLayer extends Thread {
        public NewWeatherLayer(final EldaTiaActivity avMap, final ImageViewer iv, 
                final String mapName, final String mapTitle, final RadarLayer l) {
            super(
                new Runnable() {
                    public void run() {
                        Map nxr = parseToMap(avMap, mapName, mapTitle);
                        if (nxr != null) {
                            l.setMap(nxr);
                            l.resetRadar();
                            weatherLayer = l;
                        }
                        refreshMap();
                    }
                },
                "BaronLayerSetup for "+mapName);
        }  
    };

    /**
     * Downloads the tile description at /tms/<mapName> and builds the charts through BaronMap, so
     * they use the session-aware fetcher. A null body produces a toast and returns null. Any other
     * exception is logged and null is returned.
     */
    private Map parseToMap(EldaTiaActivity avMap, String 
            mapName, String mapTitle) {
        Map nxr = null;
        String url = String.format("http://%s/tms/%s", hostname, mapName);
        BaseFetcher f = new BaronFetcher(url);
        try {
            
            String mp = f.httpDownloadToString();
            if (mp == null) {
                avMap.toast("No "+mapTitle+" weather map is currently available from MobileLink.");
                return null;
            }
            nxr = BaronMap.parseTmsXml(avMap, mapName, mp, new SpMercProjMap.CreateMap() {
                @Override
                public SpMercProjMap create(EldaTiaActivity avMap, int color,
                        long timestamp) {
                    return new BaronMap(avMap, color, timestamp);
                }               
            });
            for (SingleMap l : nxr.charts) {
                l.setRequiresInternet(false);
            }
        } catch (Exception e) {
            Log.v("EldaTia","failed to parse "+url+":"+e);
        }
        return nxr;
    }

    private void setWeatherLayer(EldaTiaActivity avMap, ImageViewer iv, 
            String mapName, String mapTitle, int quadDepth, int color) {
        // Stores the activity for later updateMaps calls. The layer object is created here, but it
        // only becomes weatherLayer after a successful parse on the background task.
        this.avMap = avMap;
        baseActivity.backgroundTaskShort(new NewWeatherLayer(avMap, iv, 
                mapName, mapTitle, new BaronWeatherLayer(iv, iv.getScreenScale(), 
                        color, avMap.getResources())));
    }
    
    /**
     * Radar layer whose refresh is a no-op, because new frames arrive through updateMaps. After
     * each draw it shows the frame age or the download state and stamps the logo.
     */
    static class BaronWeatherLayer extends RadarLayer {
        private Resources res;
        
        public BaronWeatherLayer(ImageViewer iv, double ds, int l,
                Resources res) {
            super(iv, ds, l);
            this.res = res;
        }

        @Override
        public void refresh() {
            //no-op
        }

        @Override
        protected void drawComplete(boolean complete, Canvas bufferedCanvas, 
                double scale, Rect canvasBounds, int zoom) {
            
            String notification; 
            if (complete) {
                // The age is the current time in seconds minus the chart timestamp, in whole
                // minutes. For example, now 1,000,000 s and timestamp 999,100 s give 900/60 = 15
                // min.
                long start = System.currentTimeMillis() / 1000;
                notification = "age " + (start - ((SpMercProjMap)chart).timeStamp) / 60 + " min";
            } else {
                if (NetworkState.active())
                    notification = "downloading ..";
                else
                    notification = "no connection";
            }

            // The progress indicator stays on only while drawing is incomplete and the network is
            // active.
            updateNotification(!complete && NetworkState.active(), "Baron");
            updateNexradInfo(notification);
            
            if (EldaTiaActivity.isLargeScreen()) {
                if (baronLogo == null)
                    baronLogo = Util.decodeBitmapResource(res, R.drawable.baron_logo_standard);
                
            } else {                
                if (baronLogo == null)
                    baronLogo = Util.decodeBitmapResource(res, R.drawable.baron_logo_compact);
            }
            if (baronLogo != null)
                bufferedCanvas.drawBitmap(baronLogo, logooffset, logooffset, null);
        }
        
    }

    @Override
    public void setupMapLayer(final EldaTiaActivity avMap, final ImageViewer iv) {
        // No layer is attached here. One is set only when the selector picks a map.
        weatherLayer = null;                                
    }
    
    @Override
    protected void clearMetars() {
        // Also drops every tracked boundary, so later updates download no METAR or PIREP areas
        // until getMetars or getPireps registers boxes again.
        metars.reset();
        boxes = new BaronBoundaries();
    }

    @Override
    protected void updateTfrs() {
        String url = String.format("http://%s/text/tfr.xml", hostname);
        BaseFetcher f = new BaronFetcher(url);
        try {
            if (f.httpDownload(tfrFile) != null)
                loadTfrs();
        } catch (IOException e) {
            if (EldaTiaActivity.isOutOfSpace(e)) {
                BaseActivity.handleOutOfSpace(logTag);
            }
        }
    }

    @Override
    public void getTaf(final String icao, final TafComplete onComplete) {
        // Background fetch of the first TAF for icao, posted to onComplete. An empty list, an
        // IOException or a JSON error means the callback is never called.
        baseActivity.backgroundTaskShort(new Thread("Baron Fetch TAF") {
            public void run() {
                String url = String.format("http://%s/text/taf.json?id=%s", hostname, icao);
                BaseFetcher f = new BaronFetcher(url);
                
                Tafs.Taf result = null;
                try {
                    String tafs = f.httpDownloadToString();
                    JSONObject json = (JSONObject)(new JSONTokener(tafs)).nextValue();
                    JSONArray tafsArr = json.getJSONArray("tafs");
                    if (tafsArr.length() > 0) {
                        JSONObject taf = (JSONObject)tafsArr.get(0);
                        result = new Tafs.Taf(taf.getString("code"));
                        final Tafs.Taf result1 = result;
                        baseActivity.post(new Runnable() {
                            @Override
                            public void run() {
                                onComplete.onTafComplete(result1);
                            }                            
                        });
                    }
                } catch (IOException e) {
                    Log.v("EldaTia",String.format("fetch of %s failed: %s",
                            url, e));
                } catch (JSONException e) {
                    Log.v("EldaTia",String.format("json parse of %s failed: %s", url, e));
                }                
            }
        });
    }

    @Override
    public synchronized void activate() {
        super.activate();
        gpsThread = baseActivity.backgroundTaskLong(new GPSThread());
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (gpsThread != null) {
            // The thread checks stop only at the top of its loop, after its current sleep, so it
            // may keep running for up to interval seconds (at most 15).
            gpsThread.stop = true;
            gpsThread = null;
        }
    }

    /**
     * Polls /radio/gps.json in a loop. With a fix, the NMEA sentences go to a flight data source
     * that is created and registered on first use, and the next poll is 1 s later. Without a fix,
     * the next poll is 5 s later, and after a malformed reply 15 s later. An IOException
     * unregisters the source so the manager can choose another one.
     */
    private class GPSThread extends Thread {
        int interval = 1;
        
        public GPSThread() {
            super("MobileLink GPS");
        }
        volatile boolean stop;
        @Override
        public void run() {
            // Local to this run, so every thread started by activate registers its own source on
            // its first fix.
            BaronFlightDataSource fds = null;
            
            while (!stop) {
                String url = String.format("http://%s/radio/gps.json", hostname); 
                BaseFetcher f = new Fetcher(url, false);
                try {
                    String location = f.httpDownloadToString();
                    try {
                        JSONObject json = (JSONObject)(new JSONTokener(location)).nextValue();
                        String quality = json.getString("quality");
                        if (quality.equals("No Fix")) {
                            interval = 5;
                        } else {
                            interval = 1;
                            JSONArray nmeaArr = json.getJSONArray("code");
                            
                            if (fds == null) {
                                fds = new BaronFlightDataSource(baseActivity);                    
                                FlightDataManager.registerDataSource(fds);
                                // After registering the new source, the manager is asked to choose
                                // again so the source can take effect.
                                FlightDataManager.choose();
                            }
                            String nmea[] = new String[nmeaArr.length()];
                            for (int i = 0; i < nmea.length; i++) {
                                nmea[i] = nmeaArr.getString(i);
                            }
                            fds.nmeaData(nmea);
                        }
                    } catch (JSONException e) {
                        interval = 15;
                    } catch (NullPointerException e2) {
                        // A NullPointerException, for example from a null body, ends polling for
                        // good by setting stop, and any registered source is left as it is.
                        stop = true;
                    } catch (ClassCastException e2) {
                        interval = 15;
                    }
                } catch (IOException e) {
                    // Unregisters by the name "ML GPS" and lets the manager choose again. A later
                    // successful poll with a fix creates and registers a new source.
                    if (fds != null) {
                        fds = null;
                        FlightDataManager.unregisterDataSource("ML GPS");
                        FlightDataManager.choose();
                    }                  
                }
                try {
                    // interval is in seconds, so the thread sleeps 1000, 5000 or 15000 ms.
                    sleep(interval * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
