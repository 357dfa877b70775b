/*
 * Covers requested areas with a grid of 2° tiles, each holding data that the subclass builds in
 * populateBox() the first time that tile is requested. add() snaps the box outward to the grid,
 * refreshes the timestamp of tiles it already has and creates any missing ones. timeout() drops
 * tiles not touched within the given age. The list is copy-on-write, so other threads can iterate
 * it while tiles are added or removed.
 */
package com.eldatia.core;

import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

// Class for generating and validating bounding boxes of operations
public abstract class BoundingBoxes<T> {

    public CopyOnWriteArrayList<BoundaryInfo> boundaries = new CopyOnWriteArrayList<BoundingBoxes<T>.BoundaryInfo>();
    private int degPerTile = 2;

    public BoundingBoxes() {
    }

    public void reset() {
        boundaries.clear();
    }

    /**
     * Called from add() for each new tile on the caller's thread, so the caller bears its cost.
     */
    abstract public T populateBox(Boundary b);

    public boolean add(Boundary b) {
        return (add(b, null));
    }

    public class BoundaryInfo {
        public Boundary b;
        public T data;
        public long timestamp;
        public long lastFetch = 0;

        public BoundaryInfo(Boundary boundary, T dataObject) {
            b = boundary;
            data = dataObject;
            // elapsedRealtime() is monotonic since boot, so the ages used by timeout() do not
            // change when the wall clock changes.
            timestamp = SystemClock.elapsedRealtime();
        }
    }

    public boolean add(Boundary bee, T data) {
        double lat, lon;
        boolean isNew = false;
        // Example: south 31.3, north 33.1, west -97.5, east -95.2 snaps to 30..34 and -98..-94,
        // which gives tiles at lat 30 and 32 and lon -98 and -96, so 4 tiles.
        Boundary b = bee.rounded(degPerTile);
        for (lat = b.south; lat < b.north; lat += (double) degPerTile) {
            for (lon = b.west; lon < b.east; lon += (double) degPerTile) {
                boolean exists = false;
                Boundary tile = new Boundary(lat + degPerTile, lat, lon
                        + degPerTile, lon);
                for (int i = 0; i < boundaries.size(); i++) {
                    BoundaryInfo n = boundaries.get(i);
                    // Tiles are built from whole-number edges and rounded the same way, so an
                    // exact match finds an existing tile.
                    if (n.b.equals(tile)) {
                        n.timestamp = SystemClock.elapsedRealtime();
                        exists = true;
                    }
                }
                if (!exists) {
                    boundaries.add(new BoundaryInfo(tile,
                            populateBox(tile)));
                    isNew = true;
                }
            }
        }
        // True if at least one tile was created on this call.
        return (isNew);
    }

    public void timeout(int age) {
        long oldestTime = SystemClock.elapsedRealtime() - age;
        // Iterating backwards keeps indices not yet visited stable after a removal; age is in
        // milliseconds.
        for (int i = boundaries.size() - 1; i >= 0; i--) {
            BoundaryInfo n = boundaries.get(i);
            if (n.timestamp < oldestTime) {
                boundaries.remove(i);
            }
        }
    }

}
