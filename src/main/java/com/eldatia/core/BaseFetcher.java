/*
 * Fetches a URL with HTTP GET and returns the body as a stream, as a string, or as a file written
 * through a temporary file while a SHA1 digest is computed. rawResponse builds and sends the
 * request; rawHttpInputStream checks the status, wraps gzip bodies and gathers length,
 * modification time and any returned byte range into an HttpStreamInfo; the download methods read
 * from that result. A status that does not match goes to the replaceable BadResponse handler, and
 * a non-null result from it is returned in place of the built info. On a socket timeout with a
 * known size, httpDownload requests the rest with a Range header and keeps appending to the same
 * temp file. Subclasses can supply a cookie and inspect each accepted response.
 */
package com.eldatia.core;

import android.net.TrafficStats;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public abstract class BaseFetcher {

    /**
     * Called when the status is not the expected one; a non-null return is used as the result,
     * while null makes rawHttpInputStream return an info whose stream is null.
     */
    public interface BadResponse {
        public HttpStreamInfo badResponse(HttpResponse response, BaseFetcher f) throws IOException;
    }

    /**
     * Byte range for a resumed request; when contentStart is null the request is a full one that
     * must answer 200.
     */
    private class HttpRestart {
        Long contentStart, contentEnd;
    }

    /**
     * Logs the status line and returns null, so the caller gets an info with a null stream, size
     * -1 and timestamp 0.
     */
    class DefaultBadResponse implements BadResponse {
        public HttpStreamInfo badResponse(HttpResponse response, BaseFetcher f) {
            Util.downloadLogEntry(String.format("fetch of %s returned %s", urlString, response.getStatusLine()));
            return null;
        }
    }

    /**
     * Result of one request: size is -1 when unknown or when the body is gunzipped, timeStamp is 0
     * when Last-Modified is absent or unparseable, and contentStart/contentEnd come from a
     * Content-Range header.
     */
    public class HttpStreamInfo {
        InputStream is;
        long size, timeStamp;
        Long contentStart, contentEnd;
    }

    /**
     * SimpleDateFormat is not thread-safe, so every parse of this shared instance is done under a
     * lock on it.
     */
    public static final SimpleDateFormat headerDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    /**
     * Seconds to wait before retry attempts 0 and 1; delayAttempt ignores any other index.
     */
    public static final int[] ATTEMPT_DELAYS = {
            5, 20
    };

    HttpClient httpclient;
    String contentType;
    String urlString;
    SimpleProgressDialog dialog;
    /**
     * acceptGzip sends Accept-Encoding: gzip; forceGunzip unzips the body even when no gzip
     * Content-Encoding comes back.
     */
    boolean acceptGzip = false, forceGunzip = false;
    protected BadResponse badResponse = new DefaultBadResponse();

    public void setBadResponseHandler(BadResponse h) {
        badResponse = h;
    }

    /**
     * 30 s to connect and 60 s per socket read; a read that stalls past 60 s raises the
     * SocketTimeoutException that httpDownload's resume path handles.
     */
    public static HttpClient friendlyHttpClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
        return new DefaultHttpClient(httpParams);
    }

    public String getUrl() {
        return urlString;
    }

    public void resetHttpClient() {
        httpclient = friendlyHttpClient();
    }

    public void setProgressDialog(SimpleProgressDialog d) {
        dialog = d;
    }

    public void setForceUngzip(boolean b) {
        forceGunzip = b;
    }

    public BaseFetcher(String u, boolean acceptGzip) {
        this(u, acceptGzip, null, null);
    }

    public BaseFetcher(String u, boolean acceptGzip, String contentType) {
        this(u, acceptGzip, contentType, null);
    }

    public BaseFetcher(String u, boolean acceptGzip, HttpClient httpClient) {
        this(u, acceptGzip, null, httpClient);
    }

    /**
     * A null client is replaced by a new one with the timeouts above.
     */
    public BaseFetcher(String u, boolean acceptGzip, String contentType, HttpClient httpClient) {
        urlString = u;
        this.acceptGzip = acceptGzip;
        this.contentType = contentType;
        httpclient = (httpClient == null) ? friendlyHttpClient() : httpClient;
    }

    public void setAcceptGzip(boolean a) {
        acceptGzip = a;
    }

    public void setURL(String u) {
        urlString = u;
    }

    public void setURL(String u, String c) {
        urlString = u;
        contentType = c;
    }

    /**
     * Changes the params of the client this fetcher holds, so it affects every later request on
     * that client, including one passed in by the caller.
     */
    public void setRedirecting(boolean b) {
        HttpClientParams.setRedirecting(httpclient.getParams(), b);
    }

    /**
     * Hook run for each response whose status matched, after gzip wrapping and before the headers
     * are checked; it does nothing here.
     */
    public void responseCallback(HttpResponse response) {
    }

    /**
     * Hook for subclasses; a non-null value is sent as the Cookie header.
     */
    public String getCookie() {
        return null;
    }

    public HttpResponse rawResponse(HttpRestart restart) throws IOException {
        HttpGet method = new HttpGet(urlString);

        String cookie = getCookie();
        if (cookie != null)
            method.setHeader("Cookie", cookie);
        if (acceptGzip)
            method.setHeader("Accept-Encoding", "gzip");
        // JPEG requests ask caches not to serve a stored copy.
        if (contentType != null && contentType.equals("image/jpeg")) {
            method.setHeader("Pragma", "no-cache");
            method.setHeader("Cache-Control", "no-cache");
        }
        // The range is inclusive at both ends and needs contentEnd set along with contentStart;
        // start 3000 and end 4999 ask for the last 2000 bytes of a 5000-byte body.
        if (restart != null && restart.contentStart != null)
            method.setHeader("Range", String.format("bytes=%d-%d",
                restart.contentStart.longValue(), restart.contentEnd.longValue()));
        // Tags this thread's socket traffic with the thread id so it is counted separately in
        // traffic statistics.
        TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
        return FirebasePerfHttpClient.execute(httpclient, method);
    }

    public HttpStreamInfo rawHttpInputStream() throws IOException {
        return rawHttpInputStream(null);
    }

    private HttpStreamInfo rawHttpInputStream(HttpRestart restart) throws IOException {
        InputStream response_stream = null;
        HttpStreamInfo info = null;
        long lm = 0, cl = -1;

        HttpResponse response = rawResponse(restart);
        // A resumed request must come back as 206 Partial Content; a plain 200 to a Range request
        // goes to the bad-response handler.
        int expectedStatus = (restart == null || restart.contentStart == null) ? 200 : 206;
        Long contentStart = null, contentEnd = null;
        if (response.getStatusLine().getStatusCode() == expectedStatus) {
            HttpEntity entity = response.getEntity();
            if (entity != null)
                response_stream = entity.getContent();
            // A missing header (null) or a bad date lands in the catch and leaves lm at 0.
            try {
                Header last_modified = response.getFirstHeader("Last-Modified");
                Date d;
                synchronized (headerDateFormat) {
                    d = headerDateFormat.parse(last_modified.getValue());
                }
                lm = d.getTime();
            } catch (Exception e) {
            }
            Header ce = response.getFirstHeader("Content-Encoding");
            // The gzip check below relies on this wrapping: once wrapped, Content-Length is
            // ignored because it counts compressed bytes.
            if (forceGunzip || (ce != null && ce.getValue().equalsIgnoreCase("gzip"))) {
                response_stream = new GZIPInputStream(response_stream);
            }
            responseCallback(response);
            // A Content-Type mismatch or absence is only logged; the body is still returned.
            if (contentType != null) {
                Header received_ct = response.getFirstHeader("Content-Type");
                if (received_ct == null)
                    Util.downloadLogEntry(String.format("No Content-Type header received for url %s", urlString));
                else if (!received_ct.getValue().equals(contentType))
                    Util.downloadLogEntry(String.format("Content-Type mismatch for %s: %s != %s",
                        urlString, contentType, received_ct.getValue()));
            }
            Header content_length = response.getFirstHeader("Content-Length");
            // When the body is gunzipped the size stays -1, so httpDownload skips its byte-count check.
            if (!(response_stream instanceof GZIPInputStream) && content_length != null) {
                cl = Long.decode(content_length.getValue());
                // The dialog maximum is set only on the first request, so a resumed request's
                // shorter length does not replace the full size.
                if (dialog != null && (restart == null || restart.contentStart == null))
                    dialog.setMax((int)cl);
            }
            Header content_range = response.getFirstHeader("Content-Range");
            // For "bytes 3000-4999/5000" the text between the space and the dash gives start 3000,
            // and the text between the dash and the slash gives end 4999.
            if (content_range != null) {
                String crs = content_range.getValue();
                int space = crs.indexOf(' ');
                int dash = crs.indexOf('-');
                int slash = crs.indexOf('/');
                contentStart = Long.valueOf(crs.substring(space + 1, dash));
                contentEnd = Long.valueOf(crs.substring(dash + 1, slash));
            }
        } else {
            info = badResponse.badResponse(response, this);
        }
        // Reached when the status matched or the handler returned null; in the latter case the
        // stream is null, size -1 and timestamp 0.
        if (info == null) {
            info = new HttpStreamInfo();
            info.is = response_stream;
            info.size = cl;
            info.timeStamp = lm;
            info.contentStart = contentStart;
            info.contentEnd = contentEnd;
        }
        return info;
    }

    public InputStream httpInputStream() throws IOException {
        return rawHttpInputStream().is;
    }

    /**
     * True only for status 200; any exception leaves the status at 0, and the response body is
     * never read.
     */
    public boolean isUrlAvailable() {
        int response = 0;
        try {
            HttpResponse r = rawResponse(null);
            response = r.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean available = response == 200;
        Log.v("EldaTia", getUrl() + " is " + (available ? "" : "not ") + "available, response: " +
            response);
        return available;
    }

    /**
     * Requests the URL only to learn size and timestamp, then closes the body and clears the
     * stream and range fields; exceptions are printed instead of thrown.
     */
    public HttpStreamInfo httpGetInfo() {
        HttpStreamInfo stream = null;
        try {
            stream = rawHttpInputStream();
            stream.is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                stream.is = null;
                stream.contentStart = null;
                stream.contentEnd = null;
            }
        }
        return stream;
    }

    /**
     * Reads the whole body into memory and decodes it with the platform default charset; returns
     * null when there is no stream, on OutOfMemoryError or on any other read error.
     */
    public String httpDownloadToString() throws IOException {
        String htmlStr = null;
        byte[] data = new byte[65536];
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        HttpStreamInfo info = rawHttpInputStream();
        if (info != null && info.is != null) {
            try {
                int count, c;
                // Each outer pass fills the 64 KB buffer until it is full or read returns 0 or -1;
                // only a full buffer starts another pass. A 70000-byte body takes passes of 65536
                // and 4464 bytes; a body of exactly 65536 bytes needs a final pass that writes
                // nothing.
                do {
                    count = 0;
                    while ((c = info.is.read(data, count, data.length - count)) > 0 &&
                            (count += c) < data.length)
                        ;
                    sb.write(data, 0, count);
                } while (data.length == count);
                htmlStr = sb.toString();
            } catch (OutOfMemoryError e) {
                BaseActivity.handleOutOfMemory("http downloading to string");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    info.is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return htmlStr;
    }

    /**
     * Returns null for a null file, a null stream, a back press or a size mismatch; the file can
     * still be saved with a null digest if SHA1 is unavailable or memory ran out.
     */
    public MessageDigest httpDownload(final File f) throws IOException {
        if (f == null)
            return null;

        MessageDigest digest = null;
        HttpStreamInfo info = rawHttpInputStream();
        if (info.is == null)
            return null;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (Exception e) {
            Log.v("EldaTia", "caught exception " + e + " HUH?");
        }

        // total holds the byte count at the start of the current (re)started transfer
        int total = 0, count, size = 64 * 1024, bytes_read = 0;
        File tempFile = null;
        FileOutputStream tempStream = null;

        try {
            // The temp file is made beside the target so the final renameTo stays within one
            // directory.
            tempFile = File.createTempFile("fetcher-", null, f.getParentFile());
            tempStream = new FileOutputStream(tempFile);
            byte data[] = new byte[size];

            restart:
            while (true) {
                try {
                    while ((count = info.is.read(data)) >= 0) {
                        bytes_read += count;
                        tempStream.write(data, 0, count);
                        if (digest != null)
                            digest.update(data, 0, count);
                        if (dialog != null) {
                            dialog.update(bytes_read);
                            // Checked after each chunk; returning here lets the finally block
                            // delete the partial temp file.
                            if (dialog.backPressed) {
                                Util.downloadLogEntry("Download aborted due to back button " + urlString);
                                return null;
                            }
                        }
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    BaseActivity.handleOutOfMemory("calculating message digest");
                    digest = null;
                    break;
                } catch (SocketTimeoutException se) {
                    // give up if the size is unknown or nothing arrived since the last attempt
                    if (info.size == -1 || bytes_read == total) {
                        throw se;
                    }
                    // The stalled stream is closed on a background task so that closing it does
                    // not hold up the restart.
                    final InputStream stream = info.is;
                    BaseActivity.backgroundTaskShort(new Thread("Fetcher Stream Close Thread") {
                        public void run() {
                            try {
                                stream.close();
                            } catch (Exception e) {
                            }
                        }
                    });
                    Util.downloadLogEntry(String.format("Restarting download of %s from byte %d",
                        urlString, tempFile.length()));
                    // Asks for the bytes from the temp file's current length to the end, e.g.
                    // bytes=3000-4999 for a 5000-byte body with 3000 bytes already written.
                    HttpRestart restart = new HttpRestart();
                    restart.contentEnd = Long.valueOf(info.size - 1);
                    restart.contentStart = Long.valueOf(tempFile.length());
                    HttpStreamInfo newInfo = rawHttpInputStream(restart);
                    // The server must echo exactly the requested range in Content-Range; otherwise
                    // the appended bytes would not line up with the file, so the download fails
                    // with a new timeout.
                    if (newInfo == null || !restart.contentStart.equals(newInfo.contentStart) ||
                            !restart.contentEnd.equals(newInfo.contentEnd)) {
                        if (newInfo == null) {
                            Util.downloadLogEntry("Cannot restart from socket timeout exception. newInfo is null");
                        } else {
                            Util.downloadLogEntry(String.format("Cannot restart from socket timeout exception. newInfo %s rStart %s rEnd %s cStart %s cEnd %s",
                                newInfo, restart.contentStart, restart.contentEnd, newInfo.contentStart, newInfo.contentEnd));
                        }
                        throw new SocketTimeoutException();
                    }
                    info.is = newInfo.is;
                    // Records the count at this restart, so the next timeout with no new bytes
                    // gives up.
                    total = bytes_read;
                }
            }

            // An unknown size (-1, also used for gunzipped bodies) skips this check.
            if (info.size != -1 && bytes_read != info.size) {
                Util.downloadLogEntry(String.format(
                    "size mismatch downloading %s: %d != %d", urlString, bytes_read, info.size));
                return null;
            }

            if (info.timeStamp != 0)
                tempFile.setLastModified(info.timeStamp);

            if (f.exists()) {
                f.delete();
            } else {
                BaseActivity.verifyDirExists(f.getParentFile());
            }

            if (!tempFile.renameTo(f)) {
                String error = "Unable to create file " + f;
                Util.downloadLogEntry(error);
                throw new IOException(error);
            }
            // Clearing tempFile keeps the finally block from deleting the renamed file.
            tempFile = null;
            return digest;
        } finally {
            if (tempStream != null)
                tempStream.close();
            // Closes whichever stream is current, which is the restarted one after a resume.
            if (info.is != null)
                info.is.close();
            if (tempFile != null && tempFile.exists()) {
                Util.downloadLogEntry(String.format("deleting file: " + tempFile));
                tempFile.delete();
            }
        }
    }

    /**
     * Sleeps 5 s for attempt 0 and 20 s for attempt 1, and returns at once for any other number;
     * an interrupt is printed and ends the wait early.
     */
    public static void delayAttempt(int attempts) {
        if (attempts >= 0 && attempts < ATTEMPT_DELAYS.length) {
            try {
                Util.downloadLogEntry("Waiting " + ATTEMPT_DELAYS[attempts] + " seconds");
                Thread.sleep(ATTEMPT_DELAYS[attempts] * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
