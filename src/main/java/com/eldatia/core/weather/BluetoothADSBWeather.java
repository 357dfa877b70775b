/*
 * Feeds GDL90 bytes from a Bluetooth serial-port (RFCOMM) link to the GDL90Weather reader. The
 * constructor registers with BluetoothManager and, when supportBTGPS is set, polls once a second
 * until Bluetooth is enabled before running that manager. setDevice stores the device and calls
 * connect, which opens a socket to the SPP UUID and keeps its input stream. getRawData, called
 * from the listener thread, reads that stream; on end of stream or an error it closes the stream,
 * clears the connected flag and notifies the activity, so a later setDevice call can reconnect.
 */
package com.eldatia.core.weather;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.eldatia.core.BluetoothManager;
import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;

import java.io.IOException;
import java.io.InputStream;

public class BluetoothADSBWeather extends GDL90Weather
{
    // SPP UUID service 
    private static final String UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private BluetoothDevice adsbDevice = null;
    private BluetoothSocket bts = null;
    /**
     * connecting blocks re-entry while an attempt runs, connected is set only after the socket and
     * stream exist and is cleared by getRawData on a failed read, and hasBeenEnabled ends the
     * recheck polling.
     */
    private boolean connecting = false, connected = false, hasBeenEnabled = false;
    /**
     * Millisecond time of the last connect attempt, used to allow at most one attempt per second.
     */
    private long lastADSBConnect = 0;
    private boolean debug = true;

    /**
     * Set by connect and nulled after a failed read; getRawData reads from the socket only while
     * it is non-null.
     */
    private InputStream is = null;

    public BluetoothADSBWeather(EldaTiaActivity activity, Runnable msgHandler, Database db)
    {
        super (activity, msgHandler, db, "ADS-B");
        BluetoothManager.setADSB(this);
        if (EldaTiaActivity.supportBTGPS)
            baseActivity.postDelayed(recheck, 1000);
    }

    // Polls once a second until Bluetooth is enabled, then starts the Bluetooth manager
    private final Runnable recheck = new Runnable ()
    {
        public void run()
        {
            if (!hasBeenEnabled)
            {
                if (BluetoothManager.bluetoothEnabled())
                {
                    hasBeenEnabled = true;
                    BluetoothManager.run(baseActivity, this.getClass());
                }
                else
                    baseActivity.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void getRawData(RawGDL90Data rawData)
    {
        // A new buffer is made on each call, so the array handed to the listener is never
        // overwritten by the next read.
        byte[] buf = new byte [65536];
        rawData.length = 0;
        rawData.data = null;
        if (is != null)
        {
            try
            {
                // Blocks until bytes arrive. A result of 0 leaves rawData empty; the end of the
                // stream or an IOException drops the connection.
                int len = is.read(buf);
                if (len < 0)
                    throw new IOException("end of stream");
                if (len > 0)
                {
                    rawData.data = buf;
                    rawData.length = len;
                }
            }
            catch (IOException e)
            {
                // Dropping the stream makes later calls take the sleeping branch until connect
                // succeeds again.
                try {is.close();} catch (IOException e2) {e2.printStackTrace();}
                is = null;
                connected = false;
                EldaTiaActivity ra = (EldaTiaActivity) baseActivity;
                ra.bluetoothChanged();
            }
        }
        else
        {
            try
            {
                // With no link, sleeping a second keeps the listener loop from spinning; rawData
                // stays empty, so the loop just retries.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    // Am I available? Note: This is not necessarily synonymous
    // with isListenerActive().
    public boolean isAvailable()
    {
        return (is != null && connected);
    }

    private void connect()
    {
        if (connecting || connected) 
            return;
        // The time is stamped before the device check, so even a call with no device counts; e.g.
        // an attempt at 1000 ms blocks another until 2000 ms.
        if (System.currentTimeMillis() - lastADSBConnect < 1000) 
            return;
        lastADSBConnect = System.currentTimeMillis();
        connecting = true;

        if (adsbDevice == null)
        {
            connecting = false;
            return;
        }
        if (debug) Log.v("BluetoothADSB","Connecting BT-ADSB!");
        try
        {
            try
            {
                bts = adsbDevice.createInsecureRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            }
            catch(NoSuchMethodError e)
            {
                // Fall back to the secure socket when the insecure variant is unavailable
                bts = adsbDevice.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
            }
            // Blocks the calling thread until the link is up or the attempt throws.
            bts.connect();
            is = bts.getInputStream();

            if (debug) Log.v("BluetoothADSB","Connected to Bluetooth ADSB!");
        }
        catch (Exception eb)
        {
            try
            {
                if (bts != null) bts.close();
            }
            catch (Exception ignore) {}
            // A null socket here makes the check below treat the attempt as failed.
            bts = null;
        }
        if (bts == null || is == null)
        {
            // Close and toss the socket if we have it
            if (bts != null)
            {
                try { bts.close(); bts = null; }
                catch (IOException ignore) {}
            }
            // Resetting the flag lets a later setDevice call try again.
            connecting = false;
            return;
        }
        // Set only after the socket and stream exist, and the activity is told so it can refresh
        // its Bluetooth state.
        connected = true;
        connecting = false;
        EldaTiaActivity ra = (EldaTiaActivity) baseActivity;
        ra.bluetoothChanged();
    }

    public void setDevice(BluetoothDevice device)
    {
        // Any device offered after the first one is ignored, but each offer retries a link that
        // failed or dropped.
        if (adsbDevice == null)
            adsbDevice = device;
        connect();
    }
}
