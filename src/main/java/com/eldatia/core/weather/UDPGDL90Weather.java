/*
 * Feeds GDL90 weather data received over UDP into GDL90Weather. activate opens a socket on the
 * configured port (default 43211) with a receive timeout (default 5000 ms), and deactivate closes
 * it. getRawData receives one datagram per call. A shared lock keeps a receive from overlapping
 * socket setup or teardown.
 */
package com.eldatia.core.weather;

import android.net.TrafficStats;
import android.os.Build;

import com.eldatia.core.Database;
import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ErrorDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UDPGDL90Weather extends GDL90Weather {

    private int port = 43211;
    private int timeout = 5000;
    private DatagramSocket udpSocket;
    private final Lock lock = new ReentrantLock();

    public UDPGDL90Weather(EldaTiaActivity activity,
            Runnable updateListener, Database database,
            String preferenceSuffix) {
        super(activity, updateListener, database, preferenceSuffix);
    }

    public UDPGDL90Weather(EldaTiaActivity activity,
            Runnable updateListener, Database database,
            String preferenceSuffix, int port, int timeout) {
        super(activity, updateListener, database, preferenceSuffix);
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public synchronized void activate() {
        super.activate();
        lock.lock();
        try {
            // Tags this thread's socket traffic with its thread id for Android network usage
            // accounting.
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            // A zero or negative port or timeout opens no socket, so getRawData then returns no
            // data.
            if ((port > 0) && (timeout > 0))
                try {
                    int sdkVersion = Build.VERSION.SDK_INT;
                    // Below API level 26 the socket is created unbound so address reuse can be
                    // switched on before binding to the port.
                    if (sdkVersion >= 26)
                        udpSocket = new DatagramSocket(port);
                    else {
                        udpSocket = new DatagramSocket(null);
                        udpSocket.setReuseAddress(true);
                        udpSocket.bind(new InetSocketAddress(port));
                    }
                    udpSocket.setSoTimeout(timeout);
                } catch (SocketException error) {
                    baseActivity.post(new ErrorDialog(baseActivity, "Error",
                            "Cannot create UDP socket for " + name + " packets",
                            error));
                }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public synchronized void deactivate() {
        super.deactivate();
        lock.lock();
        try {
            if (udpSocket != null) {
                udpSocket.close();
                udpSocket = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void getRawData(RawGDL90Data raw) {
        // Reset first so a skipped, timed-out or failed receive reports length 0 and null data.
        raw.length = 0;
        raw.data = null;
        // tryLock returns empty at once while activate or deactivate holds the lock; a receive in
        // turn keeps the lock for up to the timeout, so those calls may wait that long.
        if (lock.tryLock()) {
            DatagramPacket packet;
            try {
                // 65536 bytes fits any UDP payload; raw.data is the whole buffer and raw.length
                // the count of bytes actually received.
                byte[] buffer = new byte[65536];
                packet = new DatagramPacket(buffer, buffer.length);
                if (udpSocket != null) {
                    udpSocket.receive(packet);
                    raw.data = packet.getData();
                    raw.length = packet.getLength();
                }
            } catch (SocketException e) {
            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }
    }

}
