/*
 * Loads a chart's georeference from the Charts table and maps latitude/longitude to pixel
 * positions on the chart image. The constructor reads two reference points and the draw bounds for
 * one normalized file name, scales the stored fractions by the image size and rotates the points
 * by the negated orientation. map() interpolates linearly between those rotated points and then
 * applies the inverse rotation. A static cache, keyed by the same normalized name, records whether
 * any reference coordinate is nonzero; both the constructor and addGeoRefFlag fill it, and
 * clearCache empties it.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Georeference information from the Charts table.
 */
public class GeoRef {
	/**
	 * Becomes true only after a matching row was read without an exception, and lookup returns
	 * null while it is false.
	 */
	private boolean valid = false;
	/**
	 * Pixel positions of the two reference points after the rotation by the negated orientation.
	 */
	float x1, y1, x2, y2;
	float lon1, lat1, lon2, lat2;
	float drawTop, drawBottom, drawLeft, drawRight;
	float orientation;
	/**
	 * Inverse of that rotation, applied to every result of map so that callers get positions in
	 * the unrotated image.
	 */
	Matrix unrotateMatrix;

	// Georef cache:  represents whether georef data exists for each
	// plate name
	private static HashMap<String, Boolean> grFlagCache =
		new HashMap<String, Boolean>();

	private GeoRef(BaseActivity a, String documentName,
		int graphicsX, int graphicsY) {
		// The same normalized key is used for the query and for the cache.
		String key = normalizeName(documentName);
		String[] keyArr = { key };
		try {
			java.lang.String[] cols = new String[] { "Lat1", "Long1", "Lat2",
				"Long2", "X1", "Y1", "X2", "Y2", "Orientation", "Draw_Top",
				"Draw_Bottom", "Draw_Left", "Draw_Right" 
			};
			Cursor c = a.db.query("Charts", cols, "File_Name=?",
				keyArr, null, null, null);
			// With no matching row, valid stays false and the fields stay zero.
			if (c.moveToFirst()) {
				// latitude/longitude of the two reference points
				lat1 = c.getFloat(0);
				lon1 = c.getFloat(1);
				lat2 = c.getFloat(2);
				lon2 = c.getFloat(3);
				
				// setup grFlagCache if necessary
				if (!grFlagCache.containsKey(key)) {
					// A cached entry is never overwritten here. A row whose four coordinates are
					// all zero counts as having no georeference.
					grFlagCache.put(key, lat1 !=0 || lat2 != 0 ||
						lon1 != 0 || lon2 != 0);
				}
				
				float[] pt = new float[4];
				// X and Y are stored as fractions of the image size. For example, X1 = 0.25 with
				// graphicsX = 800 gives 200.
				pt[0] = c.getFloat(4)*graphicsX;
				pt[1] = c.getFloat(5)*graphicsY;
				pt[2] = c.getFloat(6)*graphicsX;
				pt[3] = c.getFloat(7)*graphicsY;
				
				// Clip border area
				drawTop = c.getFloat(9)*graphicsY;
				drawBottom = c.getFloat(10)*graphicsY;
				drawLeft = c.getFloat(11)*graphicsX;
				drawRight = c.getFloat(12)*graphicsX;
				
				orientation = c.getFloat(8);
				Matrix rotateMatrix = new Matrix();
				rotateMatrix.postRotate(-orientation,
					(drawLeft+drawRight)*graphicsX/2.f, 
					(drawTop+drawBottom)*graphicsY/2.f);
				rotateMatrix.mapPoints(pt);
				x1 = pt[0];
				y1 = pt[1];
				x2 = pt[2];
				y2 = pt[3];

				unrotateMatrix = new Matrix();
				// The inverse is kept so that map can undo the rotation.
				rotateMatrix.invert(unrotateMatrix);
				unrotateMatrix.mapPoints(pt);
				valid = true;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String normalizeName(String name) {
		// normalize the document name so that,
		// KOZN/KOZN_APD.PDF -> KOZN_APD.PNG	
		int slashIndex = name.lastIndexOf("/");
		// Only a slash after index 0 cuts the path, so a name that starts with a slash is kept
		// whole. Upper-casing uses the default locale, matching the names read in addGeoRefFlag.
		if (slashIndex > 0)
			name = name.substring(slashIndex + 1);
		name = name.replace(".PDF", ".PNG");
		return name.trim().toUpperCase(Locale.getDefault());
	}

	public static void clearCache() {
		grFlagCache.clear();
	}

	/**
	 * Plates whose grName is already set are skipped. Cached names set grFlag directly. Uncached
	 * names are first cached as false, then quoted, with single quotes doubled, into one IN list
	 * so that a single query can turn them true where a row has a nonzero coordinate.
	 */
	public static void addGeoRefFlag(BaseActivity a, ArrayList<Plate> plates) {
		if (plates.size() == 0)
			return;

		String in = "";
		for (Plate pl : plates) {
			if (!pl.grName.equals(""))
				continue;
			pl.grName = normalizeName(pl.document);
			Boolean result = grFlagCache.get(pl.grName);
			if (result == null) {
				// Presetting false means a name with no Charts row stays false and is not queried
				// again.
				grFlagCache.put(pl.grName, false);
				in += (in.equals("") ? "" : ",");
				in += "'" + pl.grName.replace("'", "''") + "'";
			} else
				pl.grFlag = result.booleanValue();
		}
		boolean dirty = false;
		if (!in.equals("")) {
			try {
				Database db = a.db;
				Cursor c = db.query("Charts", new String[] { "Lat1", "Long1",
					"Lat2", "Long2", "File_Name" },
					"File_Name in (" + in + ")", null, null, null, null);
				if (c.moveToFirst()) {
					do {
						double lat1 = c.getFloat(0);
						double lon1 = c.getFloat(1);
						double lat2 = c.getFloat(2);
						double lon2 = c.getFloat(3);
						String name =
							c.getString(4).trim().toUpperCase(Locale.getDefault());
						grFlagCache.put(name, lat1 != 0 || lat2 !=0 ||
							lon1 != 0 || lon2 != 0);
					} while (c.moveToNext());
					// dirty is set only when at least one row came back; otherwise plates keep
					// their current grFlag.
					dirty = true;
				}
				c.close();
			} catch (Exception e) {
				// ignore
			}
			if (dirty) {
				for (Plate pl : plates)
					pl.grFlag = grFlagCache.get(pl.grName).booleanValue();
			}
		}
	}

	/**
	 * Returns null when no row matched or the query threw.
	 */
	public static GeoRef lookup(BaseActivity a, String documentName,
		int graphicsX, int graphicsY) {
		GeoRef g = new GeoRef(a, documentName, graphicsX, graphicsY);
		if (g.valid)
			return g;
		return null;
	}

	// map latitude/longitude coordinates to x/y coordinates
	// on the image
	public float[] map(double lat, double lon) {
		float arr[] = new float[2];
		// Linear interpolation: a longitude halfway between lon1 and lon2 gives an x halfway
		// between x1 and x2, and y works the same way with latitude.
		arr[0] = x1 + (float)(lon - lon1) *
			((x2 - x1) / (lon2 - lon1));
		arr[1] = y1 + (float)(lat - lat1) *
			((y2 - y1) / (lat2 - lat1));
		unrotateMatrix.mapPoints(arr);
		return arr;
	}

	// check if the mapped coordinate is inside the useful drawing
	// area
	public boolean valid(float x, float y) {
		// The bounds are inclusive, so a point exactly on an edge counts as inside.
		if (x < drawLeft) return false;
		if (y < drawTop) return false;
		if (x > drawRight) return false;
		if (y > drawBottom) return false;
		return true;
	}
}
