/*
 * Thin subclass of BaseFetcher that adds a static reachability check: a positive timeout builds a
 * client with matching connect and socket timeouts, and the check itself is done by BaseFetcher's
 * isUrlAvailable.
 */
package com.eldatia.core;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Fetcher extends BaseFetcher {
	public Fetcher(final String url, final boolean compress) {
		super(url, compress);
	}

	public Fetcher(final String url, final boolean compress,
			final HttpClient httpClient) {
		super(url, compress, httpClient);
	}

	public static boolean isUrlAvailable(final String url) {
		// Uses a default timeout of 5000 ms.
		return isUrlAvailable(url, 5000);
	}

	public static boolean isUrlAvailable(final String url, final int timeout) {
		HttpClient httpClient = null;		
		// With a timeout of zero or less, no client is built and null goes to the constructor.
		if (timeout > 0) {
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			httpClient = new DefaultHttpClient(httpParameters);
		}
		return new Fetcher(url, false, httpClient).isUrlAvailable();
	}
}
