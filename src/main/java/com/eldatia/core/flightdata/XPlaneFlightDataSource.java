/*
 * Receives X-Plane UDP packets on a background thread and folds selected records into one shared
 * FlightData object that is passed on to the flight data framework. The constructor binds the
 * socket and starts the thread. The run loop then decodes each DATA packet's records in order,
 * updating ground speed, heading, position and altitude, and derives true course from movement.
 * After the records it computes vertical speed and rate of turn, then publishes.
 */
package com.eldatia.core.flightdata;

import android.location.Location;
import android.net.TrafficStats;

import com.eldatia.core.BaseActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/*
    Listens for X-Plane "DATA" UDP packets on port 49000. Each record is a
    4-byte little-endian index followed by 8 little-endian floats. Used indices:
    3	Speeds	(ground speed in knots at slot 3)
    19	Heading
    20	Lat/lon/alt	deg/deg/ft
*/

public class XPlaneFlightDataSource extends FlightDataSource implements Runnable {
    public static final String NAME = "XPlane";
    /**
     * Last position used for course, replaced only after the aircraft moves more than 1 metre, so
     * the bearing is always taken over a measurable distance.
     */
    private Location prevLocation;
    private boolean asked;
    /**
     * Reused and changed in place for every packet; the same instance goes to flightDataChanged
     * each time.
     */
    private FlightData xplanefd = new FlightData();
    /**
     * One buffer shared by every receive; 65536 bytes holds any UDP payload.
     */
    private byte receiveData[] = new byte[65536];
    private DatagramSocket xps;

    public XPlaneFlightDataSource(BaseActivity eFBmobile) {
        super(NAME, eFBmobile);

        asked = false;

        try {
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            // If binding fails, the exception skips starting the thread, so no packets are ever
            // read.
            xps = new DatagramSocket(49000);
            xplanefd.LOC = new Location("xplane");

            BaseActivity.backgroundTaskLong(new Thread(this, "X-Plane Flight Data Source"));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        DatagramPacket DP;

        while (true) {
            DP = new DatagramPacket(receiveData, receiveData.length);

            try {
                xps.receive(DP);
                // Needs the 4-byte tag plus the byte that precedes the first record.
                if (DP.getLength() >= 5) {
                    byte[] data = DP.getData();
                    byte[] header = new byte[4];
                    int i = 0;
                    float[] data_buffer;
                    int data_idx, int_data;

                    for (i = 0; i < 4; i++)
                        header[i] = data[i];

                    data_buffer = new float[8];

                    if (new String(header).equals("DATA")) {

                        // Records start after the 5-byte header and are 36 bytes each
                        i = 5;
                        // A record needs 36 bytes from i, so i+35 must stay below the length; e.g.
                        // a 41-byte packet gives i=5, 5<6, one record read, i becomes 41 and the
                        // loop stops.
                        while (i < DP.getLength() - 35) {
                            data_idx = 0;
                            // Little-endian assembly; bytes 3,0,0,0 give index 3.
                            int_data = ((data[i] & 0xff)) + ((data[i + 1] & 0xff) * 256) + ((data[i + 2] & 0xff) * 65536) + ((data[i + 3] & 0xff) * 16777216);
                            i += 4;
                            while (data_idx < 8) {
                                // Same byte order, with the bits reinterpreted as an IEEE float.
                                data_buffer[data_idx++] = Float.intBitsToFloat(((data[i] & 0xff)) + ((data[i + 1] & 0xff) * 256) + ((data[i + 2] & 0xff) * 65536) + ((data[i + 3] & 0xff) * 16777216));
                                i += 4;
                            }

                            switch (int_data) {
                                // E.g. 100 knots in slot 3 becomes about 51.4 m/s.
                                case 3:
                                    // knots to m/s
                                    xplanefd.GS = data_buffer[3] / 1.94384449;
                                    break;
                                case 19:
                                    xplanefd.HDG = (double) data_buffer[0];
                                    break;
                                case 20:
                                    xplanefd.LOC.setLatitude(data_buffer[0]);
                                    xplanefd.LOC.setLongitude(data_buffer[1]);
                                    // feet to meters
                                    xplanefd.ALT = data_buffer[2] / 3.280839895;
                                    xplanefd.LOC.setAltitude(xplanefd.ALT);

                                    // The first position only records a start point, so true
                                    // course keeps its previous value.
                                    if (prevLocation == null) {
                                        prevLocation = new Location("xplane");
                                        prevLocation.set(xplanefd.LOC);
                                    } else {
                                        if (prevLocation.distanceTo(xplanefd.LOC) > 1) {
                                            if (prevLocation != null)
                                                xplanefd.trueCRS = (double) prevLocation.bearingTo(xplanefd.LOC);
                                            else
                                                prevLocation = new Location("xplane");

                                            prevLocation.set(xplanefd.LOC);
                                        }
                                    }

                                    // Magnetic course is recomputed on every position record, even
                                    // when true course did not change.
                                    calcMagCrs(xplanefd);
                            }
                        }

                        // Runs once per packet after all records, so these calculations see the
                        // packet's final values.
                        calcVSI(xplanefd);
                        calcROT(xplanefd);

                        // Runs only once: after the first DATA packet arrives while this source is
                        // inactive, it marks the device available and asks the manager to pick a
                        // source.
                        if (!FlightDataManager.isActive(this) && !asked) {
                            asked = isDeviceAvailable = true;
                            FlightDataManager.choose();
                        }

                        flightDataChanged(xplanefd);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Any receive error ends the thread permanently.
                break;
            }
        }
    }
}
