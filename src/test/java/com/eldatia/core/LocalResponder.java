/*
 * Serves canned HTTPS replies on a loopback port so tests can drive the app's data-server calls
 * without a network. The constructor builds a TLS context from cert.pem and key.pem and starts the
 * server at once. answer registers a reply per path, and the one handler logs every request URI
 * and looks the reply up by path alone. useAsDataServer points the app's setting and its static
 * current server at this instance, and close stops it and puts the primary server back, so
 * try-with-resources keeps later tests unaffected.
 */
package com.eldatia.core;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;

/**
 * Test-only HTTPS responder on a free local port, with the data-server replacement's certificate,
 * reached by the app as "ds1.efbdata.example:port" through its "dataserver" setting. Each path
 * answers what the test set (code, body, header name/value pairs); others answer 404.
 */
public class LocalResponder implements AutoCloseable {
    private final HttpsServer server;
    /**
     * Keyed by path without query; each value holds code, body, then header names and values in
     * turn. Concurrent because the server's thread reads it while the test thread writes.
     */
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Full URIs, query included, in arrival order; copy-on-write so a test can stream it while the
     * handler appends.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LocalResponder() throws Exception {
        // Only the directory of the trust store path is used; without the property that is
        // target/stub-tls.
        File tls = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls/x")).getAbsoluteFile().getParentFile();
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(new File(tls, "cert.pem").toPath()));
        // Strips the PEM armour lines and all whitespace, leaving the Base64 of a PKCS#8 RSA key
        // as the spec below expects.
        String key = new String(Files.readAllBytes(new File(tls, "key.pem").toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A key store must be loaded before entries go in; null arguments give an empty one.
        ks.load(null, null);
        ks.setKeyEntry("k", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))),
                new char[0], new Certificate[] { cert });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so clients are not asked for certificates.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which server() then reports.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().toString());
            // The query is not part of the key, so one answer for a path covers every query on it.
            String[] a = answers.getOrDefault(x.getRequestURI().getPath(), new String[] { "404", "not found" });
            // Pairs start after code and body; a trailing name without a value is dropped, e.g.
            // five entries add only the pair at indexes 2 and 3.
            for (int i = 2; i + 1 < a.length; i += 2)
                x.getResponseHeaders().add(a[i], a[i + 1]);
            byte[] body = a[1].getBytes(StandardCharsets.UTF_8);
            // An empty body gives length 0, which this server sends as a chunked reply with
            // nothing written.
            x.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    /**
     * A later answer for the same path replaces the earlier one, also while the server runs.
     */
    public LocalResponder answer(String path, int code, String body, String... headers) {
        String[] a = new String[2 + headers.length];
        a[0] = String.valueOf(code);
        a[1] = body;
        System.arraycopy(headers, 0, a, 2, headers.length);
        answers.put(path, a);
        return this;
    }

    public String server() {
        return "ds1.efbdata.example:" + server.getAddress().getPort();
    }

    /** Makes this the data server, as for a process started with it in the "dataserver" setting. */
    public LocalResponder useAsDataServer() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("dataserver", server()).commit();
        BaseActivity.getServerPrimary(c);
        // The field is static, hence the null receiver.
        current().set(null, server());
        return this;
    }

    /** Stops, and puts the (process-wide) current server back to the primary one. */
    public void close() throws Exception {
        server.stop(0);
        current().set(null, BaseActivity.getServerPrimary(RuntimeEnvironment.getApplication()));
        // Also clears the process-wide alternate-server flag.
        BaseActivity.useAltServer = false;
    }

    private static Field current() throws Exception {
        Field current = BaseActivity.class.getDeclaredField("currentServer");
        current.setAccessible(true);
        return current;
    }
}
