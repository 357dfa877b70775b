/*
 * Extends BaseGeoPoint with a creation timestamp, a simulated flag and a cached android Location.
 * Bearings and distances are computed by converting both points through asLocation and calling the
 * platform Location methods. Magnetic bearings subtract a declination from GeomagneticField, which
 * is cached against the position and altitude it was computed for.
 */
package com.eldatia.core;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;

public class GeoPoint extends BaseGeoPoint {
    public boolean simulated = false;
    /**
     * Set to the wall-clock time at construction and copied into the Location. isStale compares
     * against it.
     */
    public long timestamp;
    private Location location = null;
    /**
     * -1 marks a declination that has not been computed yet. The dec_ fields record the inputs it
     * was computed for.
     */
    private float declination = -1;

    private double dec_lat = 0.0, dec_lon = 0.0, dec_alt = 0.0;

    public GeoPoint(double latitude, double longitude) {
        super(latitude, longitude);

        timestamp = System.currentTimeMillis();
    }

    public GeoPoint(double latitude, double longitude, double altitude) {
        super(latitude, longitude, altitude);

        timestamp = System.currentTimeMillis();
    }

    /**
     * Altitude is copied only when the Location has one; otherwise whatever the base constructor
     * leaves is kept. The timestamp is the current time, not the Location's own time.
     */
    public GeoPoint(Location location) {
        super(location.getLatitude(), location.getLongitude());

        if (location.hasAltitude()) {
            this.alt = location.getAltitude();
        }
        this.timestamp = System.currentTimeMillis();
    }

    public GeoPoint(BaseGeoPoint point) {
        super(point);

        timestamp = System.currentTimeMillis();
    }

    public GeoPoint(double latitude, double longitude, double altitude, boolean simulated) {
        this(latitude, longitude, altitude);

        this.simulated = simulated;
    }

    /**
     * Creates one Location on first use and reuses it afterwards, so every call returns the same
     * object, refreshed with the current coordinates, time and "simulated" extra. The existing
     * extras bundle is kept when present.
     */
    public Location asLocation() {
        Bundle bundle;
        if (location != null) {
            bundle = location.getExtras();
        } else {
            location = new Location("GeoPoint");
            bundle = null;
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(timestamp);
        bundle.putBoolean("simulated", isSimulated());
        location.setExtras(bundle);

        return location;
    }

    /**
     * A point counts as stale once more than 4000 ms have passed since it was constructed.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - timestamp > 4000;
    }

    public boolean isSimulated() {
        return simulated;
    }

    public int bearingToMag(GeoPoint destination) {
        return bearingToMag(destination, (float)alt);
    }

    public int bearingToMag(GeoPoint destination, float altitude) {
        return normalizeDirectionInt(bearingToTrueRaw(destination) - getDeclination(altitude));
    }

    public float bearingToMagRaw(GeoPoint destination) {
        return bearingToMagRaw(destination, (float)alt);
    }

    public float bearingToMagRaw(GeoPoint destination, float altitude) {
        return bearingToTrueRaw(destination) - getDeclination(altitude);
    }

    public int bearingToTrue(GeoPoint destination) {
        return normalizeDirectionInt(bearingToTrueRaw(destination));
    }

    public float bearingToTrueRaw(GeoPoint destination) {
        return asLocation().bearingTo(destination.asLocation());
    }

    public float distanceToM(GeoPoint destination) {
        return asLocation().distanceTo(destination.asLocation());
    }

    public float distanceToNM(GeoPoint destination) {
        return (float) (distanceToM(destination) * 0.000539956803);
    }

    public float distanceToSM(GeoPoint destination) {
        return (float) (distanceToM(destination) * 0.00062137119);
    }

    public float distanceToMiles(GeoPoint destination) {
        return (float) BaseActivity.getMilesFromM(distanceToM(destination));
    }

    /**
     * Converts the distance in nautical miles to seconds at the given ground speed: 10 NM at 120
     * gives 10*3600/120 = 300. A ground speed of zero or less returns Float.MAX_VALUE.
     */
    public float distanceToSeconds(GeoPoint destination, float groundspeed) {
        float distanceNM = distanceToNM(destination);

        if (groundspeed > 0) {
            return distanceNM * 3600 / groundspeed;
        }
        else {
            return Float.MAX_VALUE;
        }
    }

    /**
     * Maps any angle into 0 up to but not including 360: -30 becomes 330, and 0 stays 0.
     */
    public static double normalizeDirectionDouble(double input) {
        input = input % 360;

        return input + (input < 0 ? 360 : 0);
    }

    public static int normalizeDirectionInt(int input) {
        return normalizeDirectionInt(input, false);
    }

    /**
     * By default a result of 0 is reported as 360, so the range is 1..360: 720 gives 360 and -90
     * gives 270. With zeroOnly set, 0 stays 0.
     */
    public static int normalizeDirectionInt(int input, boolean zeroOnly) {
        input = input % 360;

        return input + (input < 0 || (!zeroOnly && input == 0) ? 360 : 0);
    }

    public static int normalizeDirectionInt(float input) {
        return normalizeDirectionInt(Math.round(input));
    }

    public static int normalizeDirectionInt(float input, boolean zeroOnly) {
        return normalizeDirectionInt(Math.round(input), zeroOnly);
    }

    public static float normalizeDirectionFloat(float input) {
        return (float) normalizeDirectionDouble(input);
    }

    /**
     * The declination is recomputed only when latitude, longitude or altitude differ from the
     * inputs of the last computation. It always uses the current time.
     */
    public float getDeclination(float altitude) {
        if (declination == -1 || dec_lat != lat || dec_lon != lon || dec_alt != altitude) {
            GeomagneticField geomagneticField = new GeomagneticField((float) lat, (float) lon, altitude, System.currentTimeMillis());

            declination = geomagneticField.getDeclination();

            dec_lat = lat;
            dec_lon = lon;
            dec_alt = altitude;
        }
        return declination;
    }

    public float getDeclination() {
        return getDeclination((float)alt);
    }

    /**
     * Projects from the start along the true bearing by half the nautical-mile distance, then
     * takes the average of the two altitudes.
     */
    public static GeoPoint getMidPoint(GeoPoint from, GeoPoint to) {
        GeoPoint midPoint = new GeoPoint(from.radial(from.bearingToTrueRaw(to), from.distanceToNM(to)/2));

        midPoint.alt = (from.alt + to.alt)/2;

        return midPoint;
    }
}
