/*
 * Holds one AIRMET or SIGMET area: a hazard type bit combined with SIGMET_FLAG, a polygon of
 * Location vertices and its text. It is built either directly or by parsing one comma-separated
 * line, and sorts airmets before sigmets, then by text.
 */
package com.eldatia.core.weather;

import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

public class AIRSIGMET implements Comparable<AIRSIGMET> {

	/**
	 * Hazard types are single bits and SIGMET_FLAG is OR-ed in, so a convective sigmet has type
	 * 0x02 | 0x80 = 0x82.
	 */
	public static final int ICING        = 0x01;
	public static final int CONVECTION   = 0x02;
	public static final int TURBULENCE   = 0x04;
	public static final int IFR          = 0x08;
	public static final int MOUNTAIN_OBSCURATION = 0x10;
	public static final int VOLCANIC_ASH = 0x20;
	public static final int OUTLOOK      = 0x40;
	public static final int SIGMET_FLAG  = 0x80;  // otherwise airmet

	public boolean sigmet;
	public int type;
	public Location[] path;
	public String text;
	public boolean visible;


	public AIRSIGMET(int _type, boolean _sigmet, Location[] _path, String _text) {
		sigmet = _sigmet;
		type = _type | (sigmet ? SIGMET_FLAG : 0);
		path = _path;
		text = _text;
	}

	public AIRSIGMET(String line) {
		// The limit of 10 keeps any commas inside the text field s[9]; with fewer fields the
		// object is left with null path and text and type 0.
		String[] s = line.split(",",10);
		if (s.length < 10)
			return;

		sigmet = Integer.parseInt(s[0]) > 0;
		// An empty or unrecognised hazard letter leaves type 0, so only the sigmet bit may end up
		// set.
		switch (s[7].isEmpty() ? ' ' : s[7].toUpperCase().charAt(0)) {
			case 'Z': type = ICING; break;
			case 'C': type = CONVECTION; break;
			case 'T': type = TURBULENCE; break;
			case 'I': type = IFR; break;
			case 'M': type = MOUNTAIN_OBSCURATION; break;
			case 'V': type = VOLCANIC_ASH ; break;
			case 'O': type = OUTLOOK; break;
		}
		type |= (sigmet ? SIGMET_FLAG : 0);
		String[] vl = s[8].split(";");

		ArrayList<Location> locations = new ArrayList<>();
		for (int i=0; i<vl.length; i++) {
			// A middle vertex equal to the first is dropped, while a last vertex equal to the
			// first is kept as the closing point; vertices that fail to parse as lat/lon are
			// skipped with a warning.
			if (i > 0 && i < vl.length-1 && vl[i].equals(vl[0])) {
				Log.w("AIRSIGMET",(sigmet? String.format("Sigmet type %02X: ", type) : String.format("Airmet type %02X: ", type))+"dropping duplicate vortex "+vl[i]);
				continue;
			}
			String[] ll = vl[i].split("/");
			Location loc = new Location(sigmet ? "sigmet" : "airmet");
			try {
				loc.setLatitude(Double.parseDouble(ll[0]));
				loc.setLongitude(Double.parseDouble(ll[1]));
			} catch (Exception e) {
				Log.w("AIRSIGMET",(sigmet? String.format("Sigmet type %02X: ", type) : String.format("Airmet type %02X: ", type))+"invalid lat lon: "+(ll.length < 2 ? vl[i] + ", full string is " +line: ll[0] + ", " + ll[1] ));
				continue;
			}
			locations.add(loc);
		}
		path = locations.toArray(new Location[locations.size()]);
		text = s[9];
	}

	@Override
	public int compareTo(AIRSIGMET another) {
		// Airmets sort before sigmets; within the same kind the text decides.
		int rv = sigmet == another.sigmet ? 0 : sigmet ? 1 : -1;

		if (rv != 0)
			return rv;

		return text.compareTo(another.text);
	}

}
