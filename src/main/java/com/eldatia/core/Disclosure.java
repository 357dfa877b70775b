/*
 * Shows a bundled HTML document (license, privacy or location statement) in a dialog that cannot
 * be cancelled, and records acceptance in a private preferences file. show compares the stored
 * accepted version with the version in the static table to decide whether the dialog is needed.
 * Accepting saves that version plus a timestamp, then calls back the activity if it implements
 * OnDisclosureAccepted. Refusing finishes the activity, and reset writes 0 back so the dialog can
 * appear again.
 */
package com.eldatia.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.util.EnumMap;

class Disclosure {

	/**
	 * Name of the preferences file that holds each document's accepted version and its "_ts"
	 * timestamp key.
	 */
	private static final String PREFERENCES_MANDATORY = "disclosure";
	
	enum Document {
	    EULA,		// End User License Agreement
	    PRIVACY,	// Privacy statement
	    LOCATION	// Location statement
	}
	
	interface OnDisclosureAccepted {
		void onDisclosureAccepted(Document doc);
	}
	
	private static class DocInfo {
		public int titleid;
		public String asset;
		public String prefkey;
		public int version;
		
		public DocInfo(int title, String path, String pref, int ver) {
			titleid = title;
			asset = path;
			prefkey = pref;
			version = ver;
		}
	}
	
	/**
	 * A stored version below the table's version forces the dialog. LOCATION has version 0 and
	 * stored values default to 0; since 0 < 0 is false, that dialog appears only when lookup is
	 * true.
	 */
	private static EnumMap<Document, DocInfo> docs;

	static {
		docs = new EnumMap<>(Document.class);
		docs.put(Document.EULA, new DocInfo(R.string.eula_title, "EULA.xhtml", "eula_accepted", 4) );
	    docs.put(Document.PRIVACY, new DocInfo(R.string.privacy_title, "privacy.html", "privacy_accepted", 2) );
	    docs.put(Document.LOCATION, new DocInfo(R.string.location_title, "location.html", "location_accepted", 0) );
	}
	
	static void show(Activity activity, Document doc, boolean lookup) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_MANDATORY, Context.MODE_PRIVATE);
		DocInfo di = docs.get(doc);
		
		// When lookup is true the dialog is view-only. Example: EULA is at version 4, so a stored
		// 3 (or a missing key, read as 0) shows the dialog, while a stored 4 goes straight to the
		// else branch.
		if( lookup || prefs.getInt(di.prefkey, 0) < di.version) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			WebView wv = new WebView(activity);
			final Activity fa = activity;
			final SharedPreferences fprefs = prefs;
			final DocInfo fdi = di;
			final Document fdoc = doc;
			final boolean flookup = lookup;
			
			builder.setTitle(di.titleid);
	        // Back presses and outside touches do not dismiss it; only the buttons close the
	        // dialog.
	        builder.setCancelable(false);
			 
	        builder.setPositiveButton((lookup) ? "OK" : "Accept", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	                if( !flookup ) {
	                	accept(fa, fdoc, fprefs, fdi.prefkey, fdi.version);
	                }
	            }
	        });
	        // Only the acceptance dialog offers Refuse. In lookup mode, OK just closes without
	        // saving or calling back.
	        if( !lookup ) {
		        builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int which) {
		                refuse(fa);
		            }
		        });
	        }
	        
			wv.loadUrl("file:///android_asset/" + di.asset);
			builder.setView(wv);
			builder.create().show();
		} else {
			// The document was already accepted, so nothing is saved (null prefs), but the
			// callback still runs.
			accept(activity, doc, null, null, 0);
		}
	}

	/**
	 * Saving is skipped when prefs or prefkey is null, which is how show marks an earlier
	 * acceptance.
	 */
	private static void accept(Activity activity, Document doc, SharedPreferences prefs, String prefkey, int version) {
		if( prefs != null && prefkey != null ) {
			saveWithTimestamp(prefs, prefkey, version);
		}
		
		if( activity instanceof OnDisclosureAccepted ) {
			((OnDisclosureAccepted) activity).onDisclosureAccepted(doc);
		}
	}
	
	private static void refuse(Activity activity) {
		activity.finish();
	}
	
	/**
	 * A null doc resets every document in the table; each reset stores 0 with a fresh timestamp.
	 */
	static void reset(Activity activity, Document doc) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_MANDATORY, Context.MODE_PRIVATE);
		if( doc != null ) {
			DocInfo di = docs.get(doc);
			saveWithTimestamp(prefs, di.prefkey, 0);
			BaseActivity.toast(activity, di.prefkey + " reset");
		} else {
			for (DocInfo value : docs.values()) {
				saveWithTimestamp(prefs, value.prefkey, 0);
			}
			BaseActivity.toast(activity,"All disclosures reset");
		}
	}
	
	/**
	 * Writes the value under key and the current time under key + "_ts" in one editor; apply
	 * commits both asynchronously.
	 */
	private static void saveWithTimestamp(SharedPreferences prefs, String key, int value) {
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putInt(key, value);
		prefEdit.putLong(key + "_ts", System.currentTimeMillis());
	    prefEdit.apply();
	}
}
