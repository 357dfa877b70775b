/*
 * Looks up areas in the "sua" table whose stored bounding box contains a position. It returns them
 * sorted by name, with two characters in their text replaced by quotes.
 */
package com.eldatia.core;

import android.database.Cursor;

import java.util.Locale;

public class SUA {

	String name;
	String info;
	double minlat;
	double minlon;
	double maxlat;
	double maxlon;

	public static SUA[] findSUA(Database db, double lat, double lon) {

		SUA[] suas = null;
		if (db != null) {
			try {
				// Find areas whose bounding box contains the specified location
				String where = String.format(Locale.US,
						"minlat < %f AND maxlat > %f AND minlon < %f AND maxlon > %f",lat, lat, lon, lon);
				// Order by
				String orderBy = "name";
				String[] columns = { "name", "info", "minlat", "minlon", "maxlat", "maxlon" };
				Cursor cursor = db.query("sua", columns, where, null, null, null,orderBy);
				SUA[] pl = null;
				int len = cursor.getCount();
				if (len > 0) {
					pl = new SUA[len];
					for (int i = 0; i < len; i++) {
						cursor.moveToPosition(i);
						pl[i] = new SUA();
						pl[i].name    = fixUpQuotes(cursor.getString(0));
						pl[i].info    = fixUpQuotes(cursor.getString(1));
						pl[i].minlat  = cursor.getDouble(2);
						pl[i].minlon  = cursor.getDouble(3);
						pl[i].maxlat  = cursor.getDouble(4);
						pl[i].maxlon  = cursor.getDouble(5);
					}
				}
				cursor.close();
				suas = pl;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Null when db is null, when no rows match, or when the query throws.
		return suas;
	}

	private static String fixUpQuotes(String s) {
		if (s != null) {
			s = s.replaceAll("\u0092", "'");
			s = s.replaceAll("\u0094", "\"");
		}
		return s;
	}
}
