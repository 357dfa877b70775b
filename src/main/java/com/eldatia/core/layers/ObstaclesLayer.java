/*
 * Draws tower and balloon obstacle symbols near the aircraft, shaded by how far below the aircraft
 * each one lies. viewportChanged asks ObstacleBoxes for the current boundary, whose populateBox
 * reads the obstacles table. It keeps the obstacles reachable within 600 seconds at the current
 * speed and publishes them to visibleObstacles under the layer's write lock. draw reads that list
 * under the read lock and picks an alpha and a colour bit for each obstacle. Each bitmapCode is a
 * bitmask of the TOWER_* flags and indexes towerBitmaps directly.
 */
package com.eldatia.core.layers;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.BoundingBoxes;
import com.eldatia.core.Database;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;

import java.util.ArrayList;

public class ObstaclesLayer
        extends MapPaneDisplayLayer {
    /**
     * Bit flags combined into bitmapCode and the towerBitmaps index: bit 0 lit, bit 1 tall, bit 2
     * balloon, then 8 for red and 16 for yellow; the zero-valued flags name the default state of
     * each bit.
     */
    private final int TOWER_UNLIT = 0;
    private final int TOWER_LIT = 1;
    private final int TOWER_SHORT = 0;
    private final int TOWER_TALL = 2;
    private final int TOWER_BALLOON = 4;
    private final int TOWER_GRAY = 0;
    private final int TOWER_RED = 8;
    private final int TOWER_YELLOW = 16;
    Paint paint;
    private Bitmap[] towerBitmaps;
    private ObstacleBoxes obstacleBoxes = new ObstacleBoxes();
    private boolean inAirCheck = true;
    /**
     * Only ever reassigned as a whole by viewportChanged's write step and only iterated by draw,
     * so draw walks a list that cannot change under its read lock.
     */
    private ArrayList<Obstacle> visibleObstacles = new ArrayList<Obstacle>();
    /**
     * Highest msl among visibleObstacles, or 0 when the list is empty; draw does nothing when the
     * aircraft is more than 3000 above it.
     */
    private int visibleObstaclesMaxMSL = 0;
    private final int SAFE_ALT_CLEARANCE = 3000;
    BaseActivity app;

    /**
     * geo carries lat, lon and msl (as alt); bitmapCode holds only the lit, tall and balloon bits,
     * and draw adds the colour bits.
     */
    private static class Obstacle {
        GeoPoint geo;
        int bitmapCode;
    }

    private static class ObstacleList
            extends ArrayList<Obstacle>
    {
        private static final long serialVersionUID = -1371345504853823939L;
        public ObstacleList(int i) {
            super(i);
        }
    }

    private class ObstacleBoxes
            extends BoundingBoxes<ObstacleList>
    {
        /**
         * The order matters: agl, lights and type are read by position 3, 4 and 5 below, while
         * lat, lon and msl are looked up by name.
         */
        final String[] columns = {"lat", "lon", "msl", "agl", "lights", "type"};

        /**
         * Loads every obstacle with lat in [south, north) and lon in [west, east), sorted by
         * ascending msl; the half-open ranges keep a point on a shared edge in only one box.
         */
        public ObstacleList populateBox(Boundary b) {
            ObstacleList obstacles = null;
            Cursor cursor = null;
            try {
                cursor = app.db.query("obstacles", this.columns, "lat >= ? and lat < ? and lon >= ? and lon < ?", new String[]{Double.toString(b.south), Double.toString(b.north), Double.toString(b.west), Double.toString(b.east)}, null, null, "msl");

                obstacles = new ObstacleList(cursor.getCount());
                while (cursor.moveToNext()) {
                    Obstacle o = new Obstacle();
                    o.geo = new GeoPoint(cursor.getFloat(cursor.getColumnIndex("lat")), cursor.getFloat(cursor.getColumnIndex("lon")), cursor.getInt(cursor.getColumnIndex("msl")));

                    int agl = cursor.getInt(3);
                    String lights = cursor.getString(4);
                    // An empty or null lights value is treated as unlit. The catch returns the
                    // obstacles read so far, or null if the query itself failed.
                    char beacon = (lights == null || lights.isEmpty()) ? 'N' : lights.charAt(0);
                    String type = cursor.getString(5);
                    // A balloon gets code 4 regardless of its lights or height. Any other obstacle
                    // sets bit 0 unless its first lights character is N or U, and sets bit 1 when
                    // agl is 1000 or more; for example, agl 1200 with a lit beacon gives 1 | 2 =
                    // 3.
                    if (type.equals("B")) {
                        o.bitmapCode = 4;
                    } else {
                        o.bitmapCode = (beacon != 'N' && beacon != 'U') ? 1 : 0;
                        o.bitmapCode |= ((agl < 1000) ? 0 : 2);
                    }

                    obstacles.add(o);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Database.safeCloseCursor(cursor);
            }
            return obstacles;
        }
    }

    public ObstaclesLayer(BaseActivity a, ImageViewer iv, double scale) {
        super(iv, scale);

        this.app = a;

        this.paint = new Paint();
        this.paint.setColor(-65536);

        // Every code built here and in draw is 0 to 3 or 4, plus 0, 8 or 16, and each of these has
        // a drawable; the largest is 4 | 16 = 20, so 26 slots are enough. The other slots stay 0.
        final int[] resourceIds = new int[26];
        resourceIds[this.TOWER_UNLIT | this.TOWER_SHORT | this.TOWER_GRAY] = R.drawable.tower_unlit_grey;
        resourceIds[this.TOWER_LIT | this.TOWER_SHORT | this.TOWER_GRAY] = R.drawable.tower_lit_grey;
        resourceIds[this.TOWER_UNLIT | this.TOWER_TALL | this.TOWER_GRAY] = R.drawable.tower_unlit_tall_grey;
        resourceIds[this.TOWER_LIT | this.TOWER_TALL | this.TOWER_GRAY] = R.drawable.tower_lit_tall_grey;
        resourceIds[this.TOWER_UNLIT | this.TOWER_SHORT | this.TOWER_RED] = R.drawable.tower_unlit_red;
        resourceIds[this.TOWER_LIT | this.TOWER_SHORT | this.TOWER_RED] = R.drawable.tower_lit_red;
        resourceIds[this.TOWER_UNLIT | this.TOWER_TALL | this.TOWER_RED] = R.drawable.tower_unlit_tall_red;
        resourceIds[this.TOWER_LIT | this.TOWER_TALL | this.TOWER_RED] = R.drawable.tower_lit_tall_red;
        resourceIds[this.TOWER_UNLIT | this.TOWER_SHORT | this.TOWER_YELLOW] = R.drawable.tower_unlit_yellow;
        resourceIds[this.TOWER_LIT | this.TOWER_SHORT | this.TOWER_YELLOW] = R.drawable.tower_lit_yellow;
        resourceIds[this.TOWER_UNLIT | this.TOWER_TALL | this.TOWER_YELLOW] = R.drawable.tower_unlit_tall_yellow;
        resourceIds[this.TOWER_LIT | this.TOWER_TALL | this.TOWER_YELLOW] = R.drawable.tower_lit_tall_yellow;
        resourceIds[this.TOWER_BALLOON | this.TOWER_GRAY] = R.drawable.balloon_grey;
        resourceIds[this.TOWER_BALLOON | this.TOWER_RED] = R.drawable.balloon_red;
        resourceIds[this.TOWER_BALLOON | this.TOWER_YELLOW] = R.drawable.balloon_yellow;


        final Resources resources = iv.getResources();
        this.towerBitmaps = new Bitmap[26];

        // Slots without a resource keep a null bitmap.
        for (int i = 0; i < 26; i++) {
            if (resourceIds[i] != 0) {
                this.towerBitmaps[i] = Util.decodeBitmapResource(resources, resourceIds[i]);
            }
        }
    }

    /**
     * Turning the check off lets viewportChanged collect obstacles even when iv reports the
     * aircraft is not in the air.
     */
    public void toggleInAirCheck() {
        this.inAirCheck ^= true;
    }

    public void draw(Canvas canvas, double scale) {
        // Assigned exactly once on each branch, so the anonymous Runnable can capture it.
        double altitude;
        if (iv != null) {
            altitude = this.iv.getAltitude();
        } else {
            altitude = 0.0D;
        }

        // Drawing needs scale at most 1, a nonzero altitude, and the highest visible obstacle no
        // more than 3000 below the aircraft. postDraw is requested only when these pass and
        // layerDataRead returns false.
        if (!(scale > 1.0D) && (altitude != 0.0D) && !(altitude - this.visibleObstaclesMaxMSL > 3000.0D) &&

                !layerDataRead(new Runnable() {
                    public void run() {
                        for (Obstacle obstacle : ObstaclesLayer.this.visibleObstacles) {
                            // Obstacles more than 3000 below are skipped; an obstacle above the
                            // aircraft gives a negative difference and falls into the red case.
                            if (altitude - obstacle.geo.alt <= 3000.0D) {
                                PointF point = ObstaclesLayer.this.projection.locToXY(obstacle.geo.lat, obstacle.geo.lon);
                                int alpha = 255;
                                int imageCode = obstacle.bitmapCode;
                                // Obstacles well below the aircraft fade out; closer ones are drawn yellow or red
                                if (altitude - obstacle.geo.alt > 1000.0D) {
                                    // Alpha falls from 224 at 1000 below to 148 at 2900 below,
                                    // then from 144 to 0 over the last 100. For example, 2000
                                    // below gives 224 - 40 = 184, and 2950 below gives 144 - 72 =
                                    // 72. Within 1000 below, the bitmap stays opaque: yellow from
                                    // 200 to 1000 below, red within 200.
                                    if (altitude - obstacle.geo.alt > 2900.0D) {
                                        alpha = 144 - Math.round((float)(altitude - obstacle.geo.alt - 2900.0D) * 144.0F / 100.0F);
                                    } else {
                                        alpha = 224 - Math.round((float)(altitude - obstacle.geo.alt - 1000.0D) * 80.0F / 2000.0F);
                                    }
                                } else if (altitude - obstacle.geo.alt > 200.0D) {
                                    imageCode |= 16;
                                } else {
                                    imageCode |= 8;
                                }

                                ObstaclesLayer.this.paint.setAlpha(alpha);
                                // Shifting by half the width and the full height puts the bitmap's
                                // bottom centre on the obstacle's location.
                                canvas.drawBitmap(ObstaclesLayer.this.towerBitmaps[imageCode], point.x - ObstaclesLayer.this.towerBitmaps[imageCode].getWidth() / 2, point.y - ObstaclesLayer.this.towerBitmaps[imageCode].getHeight(), ObstaclesLayer.this.paint);
                            }
                        }

                    }
                }))
            this.projection.postDraw();
    }

    /**
     * Without iv there is no boundary or marker to filter against, and the previous list stays.
     */
    public void viewportChanged() {
        if (this.iv == null) {
            return;
        }

        // When isSchemaAtLeast(1, 3) is false, nothing is read and the previous list stays in
        // place.
        if ((this.app != null) && (this.app.db != null) &&
                (this.app.db.isSchemaAtLeast(1, 3))) {
            // Results are gathered into locals under the read lock and published only in the short
            // write step. The one-element array lets the Runnable hand back the maximum.
            final ArrayList<Obstacle> tempObstacles = new ArrayList<Obstacle>();
            final int[] tempMaxMSL = new int[1];
            layerDataRead(new Runnable() {
                public void run() {
                    tempMaxMSL[0] = 0;
                    // With the in-air check on and the aircraft on the ground, nothing is
                    // collected, so an empty list with max 0 replaces the old one.
                    if ((!ObstaclesLayer.this.inAirCheck) || (ObstaclesLayer.this.iv.isInTheAir())) {
                        Boundary b = ObstaclesLayer.this.iv.getLatLonBoundary();

                        // The current boundary is added and timeout(10000) is applied before the
                        // loop; the loop then walks every boundary held in obstacleBoxes, not only
                        // the current one.
                        ObstaclesLayer.this.obstacleBoxes.add(b);
                        ObstaclesLayer.this.obstacleBoxes.timeout(10000);

                        GeoPoint marker = ObstaclesLayer.this.iv.getMarkerCurrent();

                        for (BoundingBoxes.BoundaryInfo obsda : ObstaclesLayer.this.obstacleBoxes.boundaries) {

                            if (obsda.data != null && marker != null)
                            {
                                for (Obstacle obs : (ObstacleList) obsda.data) {

                                    // Keeps obstacles the marker would reach within 600 seconds at
                                    // the current speed, according to distanceToSeconds; a null
                                    // marker collects nothing.
                                    float sec = marker.distanceToSeconds(obs.geo, (float) ObstaclesLayer.this.iv.getSpeedKT());
                                    if (sec <= 600.0F) {
                                        tempObstacles.add(obs);
                                        tempMaxMSL[0] = Math.max(tempMaxMSL[0], (int) obs.geo.alt);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            layerDataWrite(new Runnable() {
                public void run() {
                    ObstaclesLayer.this.visibleObstacles = tempObstacles;
                    ObstaclesLayer.this.visibleObstaclesMaxMSL = tempMaxMSL[0];
                }
            });
        }
    }
}
