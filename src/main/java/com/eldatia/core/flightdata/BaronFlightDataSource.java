/*
 * Turns a batch of NMEA sentences into one FlightData sample. GGA supplies altitude, and RMC
 * supplies speed, true course and position. The sample is published after the derived-value calls.
 * A new object is built per call, so fields absent from the batch stay unset.
 */
package com.eldatia.core.flightdata;

import android.location.Location;

import com.eldatia.core.BaseActivity;

public class BaronFlightDataSource extends FlightDataSource {
    public final static String NAME = "ML GPS";

    public BaronFlightDataSource(BaseActivity ba) {
        super(NAME, ba);
        isDeviceAvailable = true;
    }

    public void nmeaData(String[] sList) {
        FlightData fd = new FlightData();

        fd.LOC = new Location("MobileLink");

        for (String s : sList) {
            String[] comp = s.split(",");
            // Later sentences of the same type overwrite earlier ones within the same batch.
            if (comp[0].equals("$GPGGA")) {
                if (!comp[9].isEmpty()) {
                    fd.ALT = Double.valueOf(comp[9]);
                    fd.LOC.setAltitude(fd.ALT);
                }
            } else if (comp[0].equals("$GPRMC")) {
                if (!comp[7].isEmpty()) {
                    // Knots to metres per second: 100 kn / 1.94384449244 gives about 51.44 m/s.
                    fd.GS = Double.valueOf(comp[7]) / 1.94384449244;
                }
                if (!comp[8].isEmpty()) {
                    fd.trueCRS = Double.valueOf(comp[8]);
                }
                if (!comp[3].isEmpty() && !comp[5].isEmpty()) {
                    double latitude = decodeLatLon(comp[3]);
                    latitude = comp[4].equals("S") ? -latitude : latitude;
                    double longitude = decodeLatLon(comp[5]);
                    longitude = comp[6].equals("W") ? -longitude : longitude;
                    fd.LOC.setLatitude(latitude);
                    fd.LOC.setLongitude(longitude);
                }
            }
        }

        calcMagCrs(fd);
        calcVSI(fd);
        calcROT(fd);

        flightDataChanged(fd);
    }

    private static double decodeLatLon(String s) {
        // Minutes start two digits before the dot: "4807.038" gives 48 + 7.038/60 ≈ 48.1173, and
        // "01131.000" gives 11 + 31/60 ≈ 11.5167.
        int sep = s.indexOf('.') - 2;
        return Integer.valueOf(s.substring(0, sep)) + Double.valueOf(s.substring(sep)) / 60.0d;
    }
}
