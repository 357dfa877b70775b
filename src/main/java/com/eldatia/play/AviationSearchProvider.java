/*
 * Replaces the inherited uriMatcher with one that matches only search-suggestion queries under
 * AUTHORITY, mapping them to code 0.
 */
package com.eldatia.play;

import android.app.SearchManager;
import android.content.UriMatcher;

public class AviationSearchProvider extends com.eldatia.core.AviationSearchProvider {

    public static final String AUTHORITY = "com.eldatia.core.search";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
    }
}
