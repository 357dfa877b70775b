/*
 * Reads NMEA sentences from a Bluetooth GPS over an RFCOMM socket and publishes them as
 * FlightData. BluetoothManager hands the device in through setDevice, and connect throttles
 * attempts and starts run on a background thread. run splits the byte stream at carriage returns
 * and passes each sentence to process. GGA sentences update the shared position and altitude, and
 * RMC sentences add course and speed and publish the sample. One Location and one FlightData
 * object are reused for every sentence.
 */
package com.eldatia.core.flightdata;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BluetoothManager;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothGPSDataSource extends FlightDataSource implements Runnable {
    private static final String UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Shared across sentences: GGA fills position and altitude, then RMC adds bearing and speed
     * and publishes btgpsfd holding this same Location.
     */
    Location gpsloc;
    FlightData btgpsfd;

    private boolean hasBeenEnabled = false;

    private BluetoothDevice gpsDevice = null;
    private long lastGPSConnect = 0;
    /**
     * Together with connected this keeps connect from starting a second reader thread; run clears
     * both when the link ends.
     */
    private boolean connecting = false;
    private boolean connected = false;
    private boolean debug = false;
    private BluetoothSocket bts = null;
    private boolean ended = false;

    private boolean asked = false;

    public final static String NAME = "BT-GPS";

    public BluetoothGPSDataSource(BaseActivity ba) {
        super(NAME, ba);
        gpsloc = new Location("btgps");
        btgpsfd = new FlightData();
        BluetoothManager.setGPS(this);
        BluetoothManager.run(ba, this.getClass());
        recheck.run();
    }

    private void process(byte[] buf, int present) {
        String m = new String(buf, 0, present);
        if (debug) Log.v("BluetoothGPS", "GPS Received = " + m);
        String[] flds = m.split(",");
        if (flds[0].equals("$GPGGA")) {
            if ((flds.length > 9) && (flds[2].length() > 0)) {
                try {
                    // Latitude uses a fixed two-digit degree prefix and longitude three:
                    // "4807.038" gives 48 + 7.038/60 and "01131.000" gives 11 + 31/60.
                    Double lat = Double.parseDouble(flds[2].substring(0, 2)) + (Double.parseDouble(flds[2].substring(2)) / 60);
                    if (flds[3].equals("S")) lat = -lat;
                    Double lon = Double.parseDouble(flds[4].substring(0, 3)) + (Double.parseDouble(flds[4].substring(3)) / 60);
                    if (flds[5].equals("W")) lon = -lon;
                    Double alt = Double.parseDouble(flds[9]);
                    gpsloc.setLatitude(lat);
                    gpsloc.setLongitude(lon);
                    gpsloc.setAltitude(alt);
                    btgpsfd.ALT = alt;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (flds[0].equals("$GPRMC")) {
            // RMC is ignored until a GGA has set an altitude, so no sample is published before the
            // first altitude fix.
            if ((flds.length > 8) && (flds[7].length() > 0) && (btgpsfd.ALT != null)) {
                try {
                    // Knots to m/s, so 100 kn gives about 51.44 m/s.
                    float gs = Float.parseFloat(flds[7]) / 1.9438444F;
                    float crs = Float.parseFloat(flds[8]);
                    gpsloc.setBearing(crs);
                    gpsloc.setSpeed(gs);
                    btgpsfd.LOC = gpsloc;
                    btgpsfd.setDblFieldViaFilter(FlightData.Fields.COURSE, (double) crs);
                    btgpsfd.GS = (double) gs;
                    calcMagCrs(btgpsfd);
                    calcVSI(btgpsfd);
                    calcROT(btgpsfd);
                    // The first sample seen while this source is not the active one marks the
                    // device available and asks FlightDataManager to choose. Because asked is
                    // never reset, this happens once for the life of the object.
                    if (!FlightDataManager.isActive(BluetoothGPSDataSource.this) && !asked) {
                        asked = true;
                        isDeviceAvailable = true;
                        FlightDataManager.choose();
                    }
                    flightDataChanged(btgpsfd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // BLUETOOTH GPS
    public void run() {
        if (debug) Log.v("BluetoothGPS", "Starting thread for BT-GPS!");

        InputStream gpsis = null;
        try {
            try {
                bts = gpsDevice.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            } catch (NoSuchMethodError e) {
                // Insecure sockets unavailable on this platform
                bts = gpsDevice.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            }
            bts.connect();
            gpsis = bts.getInputStream();
            if (debug) Log.v("BluetoothGPS", "Connected to Bluetooth GPS!");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bts != null) bts.close();
            } catch (Exception ignore) {
            }
            bts = null;
        }
        // After a failed connect the flags are reset at the end of run, so a later setDevice call
        // can try again.
        if (bts == null || gpsis == null) {
            if (bts != null) {
                try {
                    bts.close();
                    bts = null;
                } catch (IOException ignore) {
                }
            }

        } else {
            connected = true;
            connecting = false;
            // Starting at -1 discards bytes until the first carriage return, so a sentence caught
            // midway at connect time is never parsed.
            int present = -1;
            int read = 0;
            byte[] buf = new byte[80];
            while (!ended) {
                try {
                    read = gpsis.read();
                    if (read < 0) break;
                    // For "$GPRMC,...\r\n", the \r sends the gathered bytes to process and
                    // restarts collection. The \n and any other byte below 0x20 are skipped.
                    if (read == 0x0D) {
                        if (present > -1) {
                            process(buf, present);
                        }
                        present = 0;
                    }
                    if (present > -1) {
                        if (read > 0x1F) {
                            buf[present] = (byte) read;
                            // Stops at the last slot, so an over-long sentence keeps overwriting
                            // index 79 instead of running past the 80-byte buffer.
                            if (present < (buf.length - 1)) {
                                present++;
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
            try {
                gpsis.close();
                bts.close();
            } catch (IOException ignore) {
            }
            bts = null;
            connected = false;
        }
        connecting = false;
        // Marks the device unavailable whenever the reader ends, whether or not it ever connected.
        isDeviceAvailable = false;
    }

    private void connect() {
        if (connecting || connected) return;
        // Allows at most one attempt per second. lastGPSConnect is stamped before the null-device
        // check, so an attempt with no device also counts.
        if ((System.currentTimeMillis() - lastGPSConnect) < 1000) return;
        lastGPSConnect = System.currentTimeMillis();
        connecting = true;
        if (gpsDevice == null) {
            connecting = false;
            return;
        }
        BaseActivity.backgroundTaskLong(new Thread(this, "Bluetooth Flight Data Source"));
    }

    /**
     * Polls once a second until Bluetooth is on, then runs BluetoothManager once more and stops
     * rescheduling.
     */
    private final Runnable recheck = new Runnable() {
        @Override
        public void run() {
            if (!hasBeenEnabled) {
                if (BluetoothManager.bluetoothEnabled()) {
                    hasBeenEnabled = true;
                    BluetoothManager.run(baseActivity, this.getClass());
                } else {
                    baseActivity.postDelayed(recheck, 1000);
                }
            }
        }
    };

    public void setDevice(BluetoothDevice btd) {
        // Only the first device is kept, but each call retries a link that failed or dropped.
        if (gpsDevice == null)
            gpsDevice = btd;
        connect();
    }
}
