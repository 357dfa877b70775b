/*
 * Reports crashes to a remote URL: register records app details, checks the files directory for
 * saved traces, then, on a background thread, uploads them and installs a DefaultExceptionHandler
 * that wraps the previous default handler. submitStackTraces posts each ".stacktrace" file as a
 * UTF-8 form, marks accepted ones with a ".sent" suffix, then deletes the sent files and trims the
 * unsent ones. TRACES_DIR and hasTraces are static state set by the first register call, and
 * submitStackTraces relies on TRACES_DIR being set. setUsername and setAdditionalInfo store values
 * in G; the username goes into every later upload.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ExceptionHandler {
	public static final String TAG = "EldaTia.ExHandler";

	private static final String SENT_EXTENSION = ".stacktrace.sent";
	private static final String NOTSENT_EXTENSION = ".stacktrace";
	private static File TRACES_DIR;

	/** true if there are stack traces that need upload, false otherwise */
	private static Boolean hasTraces;

	public static boolean register(final Context context) {
		return register(context, null);
	}

	/**
	 * Call for registering EldaTia.ExceptionHandler.
	 * @param URL - a url where to post stack traces
	 * @return true if there are stack traces to post, false otherwise.
	 */
	 
	public static boolean register(final Context context, final String URL) {

		// Only the first call does any work; later calls return the cached result and ignore their
		// URL argument, so the handler is never installed twice.
		if (hasTraces != null)
			return hasTraces;
		
		// A null URL keeps the G.URL value that is already set.
		G.URL = (URL == null) ? G.URL : URL;

		Log.i(TAG, "Registering default exceptions handler: " + G.URL);

		PackageManager pm = context.getPackageManager();

		// If the package lookup fails, the stack trace is printed and the G fields set here keep
		// their previous values, including FILES_PATH.
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			G.APP_VERSION = info.versionName;
			G.APP_PACKAGE = info.packageName;
			G.FILES_PATH = context.getFilesDir().getAbsolutePath();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Log.i(TAG, "TRACE_VERSION: " + G.TraceVersion);
		Log.d(TAG, "APP_VERSION: " + G.APP_VERSION);
		Log.d(TAG, "APP_PACKAGE: " + G.APP_PACKAGE);
		Log.d(TAG, "FILES_PATH: " + G.FILES_PATH);
		Log.d(TAG, "URL: " + G.URL);

		TRACES_DIR = new File(G.FILES_PATH + "/");

		// Counted before the background upload starts, so a true result means traces existed at
		// startup, even if they are sent a moment later.
		hasTraces = BaseActivity.getFiles(TRACES_DIR, NOTSENT_EXTENSION).length > 0;

		new Thread() {
			@Override
			public void run() {
				submitStackTraces();
				// The crash handler is installed only after the upload pass ends, on this thread;
				// a crash before then goes to the previous default handler, which the new handler
				// is given.
				Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
			}
		}.start();

		return hasTraces;
	}

	/**
	 * Submits stack traces files left over from previous executions. Afterwards
	 * deletes the submitted files and trims the remaining unsent ones.
	 */
	public static void submitStackTraces() {
		try {
			Log.d(TAG, "Looking for exceptions in: " + G.FILES_PATH);
			final File[] list = BaseActivity.getFiles(TRACES_DIR, NOTSENT_EXTENSION);

			if (list != null && list.length > 0) {
				Log.d(TAG, "Found " + list.length + " stacktrace" + (list.length > 1 ? "s" : ""));

				for (int i = 0; i < list.length; i++) {
					
					/** Resolve file name and details */
					final String filePath = list[i].getAbsolutePath();
					final String fileName = list[i].getName();					
					// The version is the file name up to the first dash, e.g. "2.1-abc.stacktrace"
					// gives "2.1"; a name with no dash gives the whole name.
					final String pckgVersion = fileName.split("-")[0];
					
					/** Read content to a string **/
					final StringBuilder contents = new StringBuilder();
					final BufferedReader input = new BufferedReader(new FileReader(filePath));
					String line = null;
					
					while ((line = input.readLine()) != null) {
						contents.append(line);
						// Every line, including the last, ends with the platform separator.
						contents.append(System.getProperty("line.separator"));
					}
					input.close();
					
					
					final String version = contents.toString();
					Log.d(TAG, "Transmitting stack trace " + filePath);
					Log.d(TAG, "Stacktrace contents: "+version);

					/** Transmit stack trace with POST request */
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(G.URL);

					/** Add values to your POST */
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("username", G.username));
					nameValuePairs.add(new BasicNameValuePair("package_name", G.APP_PACKAGE));
					nameValuePairs.add(new BasicNameValuePair("package_version", pckgVersion));
					nameValuePairs.add(new BasicNameValuePair("stacktrace", version));
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					/** Execute request */
					final int statusCode;
					try {
						HttpResponse response = FirebasePerfHttpClient.execute(httpClient, httpPost);
						statusCode = response.getStatusLine().getStatusCode();
						if (response.getEntity() != null)
							response.getEntity().consumeContent();
					} finally {
						// Runs even if execute throws. That exception then reaches the outer
						// catch, which ends the loop and leaves later files for the next pass.
						httpClient.getConnectionManager().shutdown();
					}

					if (statusCode == HttpStatus.SC_OK) {
						Log.d(TAG, "Stack trace " + filePath + " transmitted");
						
						final File sentFile = new File(filePath + SENT_EXTENSION);
						// Renaming or deleting takes the file out of the unsent set, so it is not
						// posted again.
						if (!list[i].renameTo(sentFile)) {
							// If we failed to rename, just delete it
							list[i].delete();
						}
					} else {
						Log.w(TAG, "Stack trace " + filePath + " transmission failed with response status "
								+ statusCode);
					}
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Runs on success and on failure: sent files are removed and unsent ones are
				// trimmed with a limit of 20.
				BaseActivity.deleteFiles(TRACES_DIR, SENT_EXTENSION);
				BaseActivity.trimFilesByCount(TRACES_DIR, NOTSENT_EXTENSION, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static void setUsername(final String username) {
		// A null argument leaves the earlier username in place.
		if(username != null)
			G.username = username;
	}
	
	public static void setAdditionalInfo(final String info) {
		if(info != null)
			G.additionalInfo = info;
	}
}
