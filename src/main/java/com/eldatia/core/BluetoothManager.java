/*
 * Finds Bluetooth sensors by device name and passes each one to the consumer that matches: a
 * traffic receiver, an ADS-B weather receiver or a GPS source. run() fetches the default adapter
 * on a background thread and asks once for Bluetooth to be enabled if it is off; otherwise it
 * calls scan(). scan() first interprets bonded devices and then, if the requested consumer type
 * still has no device, registers a broadcast receiver and starts discovery. Consumers and found
 * devices live in shared static fields, so a device found before its consumer registers is applied
 * when the set method runs, and the other way round. shutdown() unregisters the receiver from the
 * activity that registered it.
 */
package com.eldatia.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.eldatia.core.flightdata.BluetoothGPSDataSource;
import com.eldatia.core.layers.XRXTraffic;
import com.eldatia.core.weather.BluetoothADSBWeather;

import java.util.Set;

public class BluetoothManager {

    /**
     * Gates all of the verbose logging in this class.
     */
    private static boolean debug = true;

    /**
     * Registered consumers; each set method keeps the first non-null one it is given.
     */
    private static XRXTraffic xrx;
    private static BluetoothGPSDataSource gps;
    private static BluetoothADSBWeather adsb;

    /**
     * Last device matched for each consumer, kept so a consumer registered later still receives
     * it.
     */
    private static BluetoothDevice xrxDev;
    private static BluetoothDevice gpsDev;
    private static BluetoothDevice adsbDev;

    private static BluetoothAdapter bta;
    /**
     * Activity from the latest run() call; the background thread reads this field, not its own
     * parameter, so a later run() can change which activity it uses.
     */
    private static BaseActivity ba;
    /**
     * Activity the receiver is currently registered with, so it can be unregistered from that same
     * activity.
     */
    private static BaseActivity regBa;
    /**
     * Set when the enable request is sent and never cleared, so the user is prompted at most once
     * while the class is loaded.
     */
    private static boolean asked;

    /**
     * A second consumer is ignored while one is held, but the held consumer is still handed the
     * known device again.
     */
    public static void setXRX(XRXTraffic x) {
        if (xrx == null)
            xrx = x;
        if (xrx != null && xrxDev != null)
            xrx.setDevice(xrxDev);
    }

    public static void setGPS(BluetoothGPSDataSource x) {
        if (gps == null)
            gps = x;
        if (gps != null && gpsDev != null)
            gps.setDevice(gpsDev);
    }

    public static void setADSB(BluetoothADSBWeather x) {
        if (adsb == null)
            adsb = x;
        if (adsb != null && adsbDev != null)
            adsb.setDevice(adsbDev);
    }

    /**
     * Clears only when the same instance is passed, so a stale consumer cannot remove a newer one.
     */
    public static void unsetXRX(XRXTraffic x) {
        if (xrx == x)
            xrx = null;
    }


    public static boolean bluetoothAvailable() {
        // Stays false until run()'s thread has fetched the adapter, and also when the device has
        // no Bluetooth.
        return bta != null;
    }

    public static boolean bluetoothEnabled() {
        return bta != null && bta.isEnabled();
    }

    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent i) {
            if (debug)
                Log.v("BluetoothManager", "Broadcast Receiver " + i.getAction());
            // The filter registers only ACTION_FOUND, but the action is still checked before the
            // extra is read.
            if (BluetoothDevice.ACTION_FOUND.equals(i.getAction())) {
                BluetoothDevice dev = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev != null) {
                    interpret(dev);
                }
            }
        }
    };

    // Interpret a found device and assign to a sensor
    private static void interpret(BluetoothDevice dev) {
        // getName() can return null, and such devices are skipped.
        String name = null;
        if (dev != null)
            name = dev.getName();
        if (name != null) {
            if (debug)
                Log.v("BluetoothManager", "Discovered device " + name + ", bond state = " + dev.getBondState());
            // Order matters: "XGPS170…" and "XGPS190…" contain "GPS", so their test must come
            // before the generic check. For example, "XGPS190-1" goes to ADS-B while "XGPS160"
            // falls through to the GPS source.
            if (name.equals("XRX BLUE")) {
                if (debug)
                    Log.v("BluetoothManager", "Using " + name + " Bluetooth Traffic ... ");
                xrxDev = dev;
                if (xrx != null)
                    xrx.setDevice(dev);
            } else if (name.startsWith("XGPS170") ||
                    name.startsWith("XGPS190")) {
                if (debug)
                    Log.v("BluetoothManager", "Using " + name + " Bluetooth ADS-B and GPS ...");
                // These units are given only to the ADS-B weather consumer, not to the GPS source.
                adsbDev = dev;
                if (adsb != null)
                    adsb.setDevice(dev);
            } else if (name.contains("GPS") || name.startsWith("Garmin GLO")) {
                if (debug)
                    Log.v("BluetoothManager", "Using " + name + " Bluetooth GPS ... ");
                gpsDev = dev;
                if (gps != null)
                    gps.setDevice(dev);
            }
        }
    }

    /**
     * Posted 11 s after discovery starts; it only logs the end of the scan window.
     */
    private static final Runnable cancelScan = new Runnable() {
        @Override
        public void run() {
            if (debug)
                Log.v("BluetoothManager", "Scan finished");
        }
    };

    // Start the scanning (discover) process
    private static void scan(BaseActivity ba, Class<?> ty) {
        // Does nothing unless the adapter exists and is enabled.
        if (bta != null && bta.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice dev : pairedDevices) {
                    if (debug)
                        Log.v("BluetoothManager", "Found paired device " + dev.getName() + " - " + dev.getBondState() + " - " + dev.getAddress());
                    interpret(dev);
                }
            }
            // Discovery is started only for XRXTraffic or BluetoothGPSDataSource when no device is
            // known yet; any other type, such as BluetoothADSBWeather, gets only the bonded-device
            // pass.
            boolean get = false;
            if (ty == XRXTraffic.class && xrxDev == null)
                get = true;
            if (ty == BluetoothGPSDataSource.class && gpsDev == null)
                get = true;
            // Skipped while discovery is already running, which avoids registering the receiver
            // twice.
            if (get && !bta.isDiscovering()) {
                if (debug)
                    Log.v("BluetoothManager", "Starting a scan...");
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                if (regBa != null) {
                    // unregisterReceiver throws if the receiver is not registered there, so
                    // failures are ignored.
                    try {
                        regBa.unregisterReceiver(mReceiver);
                    } catch (Exception e) {
                    }
                }
                regBa = ba;
                ba.registerReceiver(mReceiver, filter);
                bta.startDiscovery();
                // 11 * 1000 = 11000 ms.
                ba.postDelayed(cancelScan, 11 * 1000);
            }
        }
    }

    public static void run(BaseActivity ba2, final Class<?> ty) {
        ba = ba2;
        BaseActivity.backgroundTaskImmediate(new Thread("Bluetooth Manager Thread") {
            public void run() {
                try {
                    // The adapter is looked up once and then reused.
                    if (bta == null) {
                        bta = BluetoothAdapter.getDefaultAdapter();
                    }
                    if (bta != null) {
                        // Bluetooth here
                        if (!bta.isEnabled()) {
                            // When Bluetooth is off, this call does not scan; run() has to be
                            // called again once it is enabled.
                            if (!asked)
                            {
                                asked = true;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                ba.startActivityForResult(enableBtIntent, 1);
                            }
                        } else {
                            scan(ba, ty);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void shutdown() {
        try {
            if(regBa!=null) {
                // regBa is cleared before unregistering, so even if that call throws, no later
                // scan() tries to unregister again.
                BaseActivity r = regBa;
                regBa = null;
                r.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
        }
    }

}
