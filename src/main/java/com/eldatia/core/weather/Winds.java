/*
 * Keeps the current set of winds-aloft reports and draws each one as a wind barb on a canvas.
 * update starts a background Updater that streams the winds URL through the file cache and parses
 * each line with Wind.parseAloft. It then swaps in the whole new list with one assignment, so a
 * reader of the field gets either the old list or the complete new one. The updating flag allows
 * one fetch at a time and is cleared when the Updater ends, including after a failure. All Wind
 * instances share one static Paint and two static Paths, and draw locks the Paint while it uses
 * them.
 */
package com.eldatia.core.weather;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.FileCache;
import com.eldatia.core.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Winds {
    private static String logTag = "Winds";

    /**
     * reset clears this list in place, while the Updater and setWinds replace the reference with a
     * new list.
     */
    private volatile ArrayList<Wind> winds = new ArrayList<Wind>();

    private volatile boolean updating = false;

    /**
     * Needs at least two lines of text. The first line is split into whitespace-separated altitude
     * headers, where a token FT is followed by the starting altitude; the loop stops one short of
     * the end so alts[i+1] stays in range. The second line is split into matching wind/temperature
     * tokens. Both are only logged.
     */
    public static void ingest(String srvs, double lat, double lon, String rawWind) {

        Log.v(logTag, "Ingesting airport " + srvs + " at " + lat + ", " + lon + ", rawWind = " + rawWind);

        String[] rows = rawWind.split("\n");

        if (rows.length > 1) {
            Log.v(logTag, "rows = " + rows[0] + ", " + rows[1]);

            String[] alts = rows[0].split("\\s+");
            String[] wtemps = rows[1].split("\\s+");

            for (int i = 0; i < alts.length - 1; i++) {
                Log.v(logTag, "alt " + i + " = " + alts[i]);
                if (alts[i].equals("FT")) {
                    Log.v(logTag, "Starting altitude " + alts[i+1]);
                }
            }
            for (int i = 0; i < wtemps.length; i++) {
                Log.v(logTag, "wtemp " + i + " = " + wtemps[i]);

            }
        }
    }

    public ArrayList<Wind> getWinds() {
        return winds;
    }

    public void setWinds(ArrayList<Wind> winds) {
        this.winds = winds;
    }

    public void update() {
        // Returns at once while a fetch is still running; the Updater clears the flag when it
        // finishes.
        if (updating) return;
        updating = true;

        BaseActivity.backgroundTaskShort(new Thread(new Updater(), "Fetch Winds"));
    }

    public void reset() {
        winds.clear();
    }

    private class Updater implements Runnable {

        @Override
        public void run() {

            FileCache.CacheFileStream cfst;
            BufferedReader br = null;

            try {

                cfst = BaseActivity.fileCache.getCacheBackedHttpUrlStream(Weather.getUrlWinds(), true, null, false);

                if (cfst != null) {
                    // The cache file object stays locked for the whole read and both closes.
                    synchronized (cfst.file) {
                        br = new BufferedReader(new InputStreamReader(cfst));
                        String line;
                        Wind w;
                        ArrayList<Wind> parsedWinds = new ArrayList<Wind>();

                        try {
                            // Lines that parseAloft rejects are skipped. A field that is not a
                            // number throws instead, goes to the catch below and leaves the
                            // previous list in place.
                            while ((line = br.readLine()) != null) {
                                w = Wind.parseAloft(line);
                                if (w != null) {
                                    parsedWinds.add(w);
                                }
                            }
                            Log.v(logTag, "Downloaded " + parsedWinds.size() + " winds");

                            synchronized (Winds.this) {
                                // Assigned only after the whole stream has parsed, so a failed
                                // download never leaves a partial list.
                                winds = parsedWinds;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on success or failure. Each close has its own try, so if the
                            // reader fails to close, the cache stream is still closed.
                            try {
                                br.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                cfst.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Log.w(logTag, "Cannot update winds");
                }
            } catch (Exception e) {
                // Running out of storage is passed to the app-wide handler; other failures are
                // only printed.
                if (EldaTiaActivity.isOutOfSpace(e)) {
                    BaseActivity.handleOutOfSpace(logTag);
                } else {
                    e.printStackTrace();
                }
            }

            // Reached after any caught Exception too, so one failed fetch does not block later
            // update calls.
            updating = false;
        }
    }

    /**
     * A single winds-aloft sample, with position, altitude, direction and speeds, plus the code
     * that renders it as a barb.
     */
    public static class Wind {
        public String airport;
        public double lat;
        public double lon;
        public int alt;
        public float declination;

        public int winddir;
        public int windspd;

        /**
         * Both creation paths keep this at least equal to windspd, and equal to it when there is
         * no gust.
         */
        public int windgst;

        /**
         * Set to -10000 by the public constructors; parseAloft fills it from the seventh field.
         */
        @SuppressWarnings("unused")
        public int temp;

        public String note;

        /**
         * Shared by every Wind. draw takes this Paint's lock before touching it or either Path.
         */
        private static Paint strokePaint = new Paint();
        private static Path p_barb = new Path();
        private static Path p_vrble = new Path();

        /**
         * Barb geometry: len is the shaft length, and step is the spacing unit for flags and
         * feathers.
         */
        private static int step = BaseActivity.S(3);
        private static int len = BaseActivity.S(55);

        /**
         * ARGB colours for the background outline, the sustained-wind strokes and the gust
         * strokes.
         */
        private static int color_back = 0xff0000af;
        private static int color_wind = 0xff8fcafc;
        private static int color_gust = 0xffff0000;

        static {
            strokePaint.setARGB(255, 0, 0, 0);
            strokePaint.setAntiAlias(true);
        }

        /**
         * Expects at least seven comma-separated fields: airport, lat, lon, alt, direction, speed
         * and temperature; any further fields are ignored. Returns null for shorter lines or for
         * values that isValid rejects. A non-numeric field throws NumberFormatException. Unlike
         * the public constructors, it sets gust equal to speed and declination to 0.
         */
        public static Wind parseAloft(String line) {
            line = line.trim();
            String[] cols = line.split(",");

            if (cols.length < 7) {
                return null;
            }
            Wind w = new Wind();
            w.airport = cols[0];
            w.lat = Double.parseDouble(cols[1]);
            w.lon = Double.parseDouble(cols[2]);
            w.alt = Integer.parseInt(cols[3]);
            w.winddir = Integer.parseInt(cols[4]);
            w.windspd = Integer.parseInt(cols[5]);
            w.windgst = w.windspd;
            w.temp = Integer.parseInt(cols[6]);
            w.declination = 0;

            if (!w.isValid()) {
                w = null;
            }
            return w;
        }

        public Wind(String airport, double lat, double lon, int alt, int winddir, int windspd) {
            this(airport, lat, lon, alt, winddir, windspd, 0);
        }

        /**
         * If the gust is below windspd it is raised to windspd, so the six-argument form's 0 means
         * no gust. Declination is computed from a GeoPoint at this position and altitude.
         */
        public Wind(String airport, double lat, double lon, int alt, int winddir, int windspd, int windgst) {
            temp = -10000;
            this.airport = airport;
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
            this.winddir = winddir;
            this.windspd = windspd;
            this.windgst = Math.max(windspd, windgst);
            this.declination = new GeoPoint(lat, lon, alt).getDeclination();
        }

        private Wind() {
        }

        /**
         * A direction of 0 counts as variable, and draw adds a ring for it.
         */
        public boolean isVariable() {
            return winddir == 0;
        }

        /**
         * Both creation paths keep gust at or above speed, so for objects built that way this
         * reduces to windspd == 0.
         */
        public boolean isCalm() {
            return windspd == 0 && windspd >= windgst;
        }


        /**
         * Rejects speeds outside 0..998, directions outside 0..360, negative altitudes, and a
         * latitude or longitude of exactly 0.
         */
        public boolean isValid() {
            if (windspd < 0 || windspd >= 999 || winddir < 0 || winddir > 360 ||
                    lat == 0 || lon == 0 || alt < 0) {
                return false;
            }
            return true;
        }

        /**
         * Draws in two passes: a wide background stroke of the ring and barb, then a narrower
         * foreground. Both paths are built around (x, y) and then transformed by m.
         */
        public void draw(Canvas canvas, float x, float y, Matrix m) {

            if (!isValid()) return;

            // The Paint and Paths are static, so this lock keeps concurrent draws from mixing
            // settings or rebuilding p_barb partway through a draw.
            synchronized(strokePaint) {
                strokePaint.setStrokeCap(Paint.Cap.ROUND);

                strokePaint.setColor(color_back);
                strokePaint.setStrokeWidth(BaseActivity.S(6));
                strokePaint.setStyle(Paint.Style.STROKE);

                // Draw the background for the wind barbs.

                if (isVariable() || isCalm()) {
                    // A calm wind gets only this ring and no barb; a variable wind gets the ring
                    // as well as a barb.
                    p_vrble.reset();
                    p_vrble.addCircle(x, y, BaseActivity.S(19), Path.Direction.CW);

                    p_vrble.transform(m);

                    canvas.drawPath(p_vrble, strokePaint);
                }

                if (!isCalm()) {
                    // The background is built with the gust speed so it outlines the larger of the
                    // two barbs.
                    buildBarb(x, y, m, true);
                    canvas.drawPath(p_barb, strokePaint);
                }

                // Draw the foreground for the wind barbs.

                strokePaint.setColor(color_wind);
                strokePaint.setStrokeWidth(BaseActivity.S(3));

                if (!isCalm()) {
                    strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    // p_barb still holds the gust barb from the background pass. It is filled in
                    // gust colour, then rebuilt from sustained speed and filled over it, so only
                    // the gust excess stays in gust colour.
                    if (windgst > windspd) {
                        strokePaint.setColor(color_gust);
                        canvas.drawPath(p_barb, strokePaint);
                        buildBarb(x, y, m, false);
                        strokePaint.setColor(color_wind);
                    }
                    canvas.drawPath(p_barb, strokePaint);
                    strokePaint.setStyle(Paint.Style.STROKE);
                }

                if (isVariable() || isCalm()) {
                    canvas.drawPath(p_vrble, strokePaint);
                }

            }
        }

        /**
         * Builds a centre dot and a shaft of length len to the left of (x, y). It then adds flags
         * worth 50, feathers worth 10 and a half feather for a remaining 5, after rounding the
         * speed to the nearest 5. Example: 65 rounds to 65, giving one flag (15 left), one feather
         * (5 left) and one half feather.
         */
        private void buildBarb(float x, float y, Matrix m, boolean useGust) {
            p_barb.reset();

            p_barb.addCircle(x, y, BaseActivity.S(2), Path.Direction.CW);
            p_barb.moveTo(x, y);
            p_barb.lineTo(x - len, y);

            boolean gmode = false;

            do {
                float endx = x - len;
                // The first pass uses the higher of speed and gust when useGust is set; any second
                // pass uses sustained speed.
                int spd = useGust && !gmode ? Math.max(windspd, windgst) : windspd;
                int rndspd = Math.round(spd / 5f) * 5;
                // Example: at 7 with no gust, round(1.4)*5 = 5, so the lone half feather is moved
                // two steps in from the tip. At 50 or more, the start moves out one step to make
                // room for a flag.
                if (rndspd < 10 && windgst == windspd) {
                    endx += step * 2;
                } else if (rndspd >= 50) {
                    endx -= step;
                }

                p_barb.moveTo(x - len, y);

                // A second pass happens only after the first pass with useGust, when the gust
                // rounds to 50 or more and the speed rounds below 50 (47 rounds to 45, 48 rounds
                // to 50). Example: speed 40 with gust 55 draws a flag and a half feather, then
                // four feathers into the same path.
                gmode = useGust && !gmode && windgst > 47 && windspd < 48;

                // Each flag is a closed triangle four steps tall; endx moves one step before the
                // flag and two steps after it.
                while (rndspd >= 50) {
                    endx += step;
                    p_barb.moveTo(endx - step * 2, y - step * 4);
                    p_barb.lineTo(endx, y);
                    p_barb.lineTo(endx - step * 2, y);
                    p_barb.lineTo(endx - step * 2, y - step * 4);

                    rndspd -= 50;
                    endx += step * 2;
                }
                while (rndspd >= 10) {
                    p_barb.moveTo(endx - step * 2, y - step * 4);
                    p_barb.lineTo(endx, y);
                    rndspd -= 10;
                    endx += step * 2;
                }
                if (rndspd >= 5) {
                    p_barb.moveTo(endx - step, y - step * 2);
                    p_barb.lineTo(endx, y);
                }
            } while (gmode);

            // Applied once, after all passes are built.
            p_barb.transform(m);
        }
    }
}
