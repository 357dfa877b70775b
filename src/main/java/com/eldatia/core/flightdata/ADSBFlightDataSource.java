/*
 * Turns one ADS-B position report into a FlightData sample and publishes it through the
 * FlightDataSource base class. Altitude arrives in feet and is stored in metres, and missing
 * satellite counts become zero.
 */
package com.eldatia.core.flightdata;

import android.location.Location;

import com.eldatia.core.BaseActivity;

public class ADSBFlightDataSource extends FlightDataSource {

    public final static String NAME = "ADS-B";

    public ADSBFlightDataSource(String name, BaseActivity ba) {
        super(name, ba);
        // The source is reported as available from construction, before any report arrives.
        isDeviceAvailable = true;
    }

    public void newLocation(
        float lat,
        float lon,
        Integer alt,
        int crs,
        int tas,
        double posH,
        Integer satsLocked,
        Integer satsVisible,
        boolean simulated
    ) {
        FlightData fd = new FlightData();

        fd.LOC = new Location(name);
        fd.LOC.setLatitude(lat);
        fd.LOC.setLongitude(lon);
        if (alt == null) {
            fd.ALT = null;
        } else {
            // Feet to metres: 1000 ft / 3.280839895 gives 304.8 m. The Location altitude is set
            // only when an altitude was given.
            fd.ALT = alt / 3.280839895;
            fd.LOC.setAltitude(fd.ALT);
        }
        fd.simulated = simulated;
        fd.GS = (double) tas;
        fd.trueCRS = (double) crs;
        fd.accuracy = posH;
        fd.satsLocked = satsLocked != null ? satsLocked : 0;
        fd.satsVisible = satsVisible != null ? satsVisible : 0;

        calcMagCrs(fd);
        calcVSI(fd);
        calcROT(fd);

        flightDataChanged(fd);
    }
}
