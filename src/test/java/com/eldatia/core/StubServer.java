package com.eldatia.core;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the local replacement of the data server and weather hosts (stubs/server/dataserver.py)
 * once per test JVM, unless something already answers on port 443, and stops it when the JVM
 * exits. The app reaches it through the hosts file and truststore set in surefire's argLine.
 */
public class StubServer {
    private static Process process;

    /** The server's data dir; what the app uploads is kept in dataDir()/uploads. */
    public static File dataDir() {
        return new File(tlsDir().getParentFile(), "stub-data");
    }

    private static File tlsDir() {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore != null ? new File(trustStore).getAbsoluteFile().getParentFile()
                : new File("target", "stub-tls").getAbsoluteFile();
    }

    public static synchronized void ensureStarted() {
        if (process != null || answers())
            return;
        File data = dataDir();
        data.mkdirs();
        try {
            process = new ProcessBuilder("python3", "stubs/server/dataserver.py", "--data", data.getPath(),
                    "--tls", tlsDir().getPath()).redirectErrorStream(true)
                    .redirectOutput(new File(data, "server.log")).start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the data server", e);
        }
        final Process started = process;
        // Stopped before the JVM ends, so that the next test JVM finds port 443 free, not a server going away.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // The first start builds the sample data, which takes a few seconds.
        for (long end = System.currentTimeMillis() + 180000; !answers(); ) {
            if (!started.isAlive() || System.currentTimeMillis() > end)
                throw new IllegalStateException("data server did not start, see " + new File(data, "server.log"));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
