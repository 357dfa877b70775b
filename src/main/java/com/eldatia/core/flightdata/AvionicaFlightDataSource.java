/*
 * Connects to a data server over TCP, one port per logger, and reads fixed five-byte frames that
 * each carry one ARINC 429 word. Each frame is decoded and logged on that logger's own background
 * thread. Each frame also publishes a FlightData object. The first time this source is not the
 * active one, the thread asks FlightDataManager to choose a source. Receivers start only from the
 * constructor and only on specific Wi-Fi networks.
 */
package com.eldatia.core.flightdata;

import android.util.Log;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.NetworkState;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class AvionicaFlightDataSource extends FlightDataSource {
    private int startPort = 2100;
    private int numLoggers = 1;
    private String dataServer = "data.example";

    public final static String NAME = "Avionica";

    public AvionicaFlightDataSource(BaseActivity ba) {
        super(NAME, ba);

        String ssid = "";

        if (NetworkState.ssid() != null) {
            ssid = NetworkState.ssid().toLowerCase();
        }

        // The SSID is lowercased first, so the match ignores case; with no active network or
        // another SSID no receiver thread is started.
        if (NetworkState.active() && (ssid.equals("hangarnet") || ssid.equals("satlink"))) {

            // One thread per logger, with logger i on port startPort + i; with the defaults only
            // port 2100 is used.
            for (int i = 0; i < numLoggers; i++) {
                BaseActivity.backgroundTaskLong(new Thread(
                        new Receiver(dataServer, startPort + i, i),
                        "Avionica Flight Data Source"
                ));
            }
        }
    }

    private class Receiver implements Runnable {
        private String server;
        private int port;
        private int id;
        /**
         * Kept per receiver, so each connection thread requests choose at most once.
         */
        private boolean asked = false;

        public Receiver(String s, int p, int i) {
            server = s;
            port = p;
            id = i;
        }

        public void run() {
            byte[] buffer = new byte[5];
            byte[] data = new byte[5];
            int f, n;

            Socket socket = null;
            try {
                socket = new Socket(server, port);
                InputStream sis = socket.getInputStream();
                ARINC429.Decoded d = new ARINC429.Decoded();
                // A frame may span several reads; end of stream before a full frame ends
                // the loop and closes the socket. The thread then exits without reconnecting.
                while ((n = readFrame(sis, buffer)) == 5) {
                    f = buffer[0] & 0xFF;
                    // All bits of 0x95 must be set in the lead byte; a mismatch is only logged and
                    // the frame is still decoded.
                    if ((buffer[0] & 0x95) != 0x95) {
                        Log.e(NAME, "Channel " + id + " didn't start with 0x95 but " + f + ": " + String.format(
                                "%02x %02x %02x %02x %02x",
                                buffer[0], buffer[1], buffer[2], buffer[3], buffer[4]
                        ));
                    }
                    // Word bytes arrive in reverse order
                    data[3] = buffer[1];
                    data[2] = buffer[2];
                    data[1] = buffer[3];
                    data[0] = buffer[4];
                    // Decode inverts data in place, but data is refilled from buffer on every
                    // frame, so no inversion carries over. The label is read from data[3], which
                    // is buffer[1].
                    ARINC429.Decode(d, data, 0, true);
                    Log.v(NAME, "Channel " + id + " label " + String.format("%03o", d.label) +
                            " bcd = " + d.bcd + "/" + d.bcdFull + ", " +
                            "bcn = " + d.bcn + "/" + d.bcnFull + ", " +
                            ARINC429.flag2str(d.bcdFlag) + "/" + ARINC429.flag2str(d.bcnFlag) +
                            String.format(
                            "[ %02x %02x %02x %02x %02x ]",
                            buffer[0], buffer[1], buffer[2], buffer[3], buffer[4]
                    ));

                    FlightData fd = new FlightData();
                    if (! FlightDataManager.isActive(AvionicaFlightDataSource.this) && !asked) {
                        asked = true;
                        FlightDataManager.choose();
                    }
                    flightDataChanged(fd);
                }
                Log.e(NAME, "bad read " + n);
                sis.close();
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Returns 5 for a full frame, -1 when the stream ends before any byte, or the partial
         * count, e.g. 3, when it ends mid-frame.
         */
        private int readFrame(InputStream in, byte[] b) throws IOException {
            int off = 0;
            while (off < b.length) {
                int r = in.read(b, off, b.length - off);
                if (r < 0) {
                    return off == 0 ? -1 : off;
                }
                off += r;
            }
            return off;
        }
    }
}
