/*
 * Point in degrees latitude and longitude plus altitude, able to find the point a given bearing
 * and distance away on a sphere. radial returns a new point and leaves this one alone; translate
 * moves this point in place; the altitude carries over unchanged.
 */
package com.eldatia.core;

public class BaseGeoPoint {

    public static final float INVALID_DIRECTION = -1.0f;

    public double lat, lon, alt;

    public BaseGeoPoint(BaseGeoPoint p) {
        lat = p.lat;
        lon = p.lon;
        alt = p.alt;
    }

    public BaseGeoPoint(double l, double l2) {
        lat = l;
        lon = l2;
    }

    public BaseGeoPoint(double l, double l2, double alt2) {
        lat = l;
        lon = l2;
        alt = alt2;
    }

    /**
     * Bearing in degrees clockwise from north, distance in nautical miles.
     */
    public BaseGeoPoint radial(double degrees, double nm) {
        return calcRadialPoint(degrees, nm, true);
    }

    public BaseGeoPoint translate(double degrees, double nm) {
        return calcRadialPoint(degrees, nm, false);
    }

    private BaseGeoPoint calcRadialPoint(double degrees, double nm, boolean newgp) {
        double PI = Math.PI;
        double RAD = PI / 180;
        double lat1 = lat * RAD;
        double lng1 = lon * RAD;
        double rbrng = degrees * RAD;
        // one nautical mile is one minute of arc
        double d = nm / 60 * RAD;
        // 60 nm gives d of one degree, about 0.01745 rad, which this spherical destination formula
        // turns into the new latitude.
        double lat2 = Math.asin(
            Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(rbrng));
        double lng2 = lng1;
        // At a pole cos(lat1) is 0, and the longitude is left as it was.
        if (Math.cos(lat1) != 0.0)
            lng2 += Math.atan2(Math.sin(rbrng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));

        while (lng2 > PI) lng2 -= 2 * PI;
        while (lng2 < -PI) lng2 += 2 * PI;

        // Longitude has been wrapped into the range -180 to 180 degrees; copying this point first
        // keeps its altitude.
        BaseGeoPoint newPoint = newgp ? new BaseGeoPoint(this) : this;
        newPoint.lat = lat2 / RAD;
        newPoint.lon = lng2 / RAD;
        return newPoint;
    }

}
