/*
 * Parses a pilot report string into its fields and turns them into readable lines. The constructor
 * splits on spaces and slashes and takes the token after each keyword as that field. It then
 * resolves the position to a database fix, shifted by bearing and distance when those are given.
 * verbose builds the display lines once and caches them.
 */
package com.eldatia.core.weather;

import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Database;

public class Pirep {
	public String code;
	public BaseGeoPoint location;
	public String time;
	public String altitude;
	public String aircraft;
	public String sky;
	public String weather;
	public String temperature;
	public String wind;
	public String turbulence;
	public String icing;
	public String remarks;
	public boolean urgent;
	private String decoded[] = null;

	/**
	 * Returns the token after idx, or null when idx is the last one.
	 */
	private	String next(String toks[], int idx) {
		idx++;
		return idx >= toks.length ? null : toks[idx];
	}
	
	public Pirep(String code_, Database database) {
		String pos = null;
		
		code = code_;
		location = null;
		String toks[] = code_.split("[ /]");
		for (int i = 0; i < toks.length; i++) {
			if (toks[i].equals("OV")) {
				pos = next(toks, i);
			} else if (toks[i].equals("TM")) {
				time = next(toks, i);
			} else if (toks[i].startsWith("FL")) {
				// Any token starting with FL gives the rest of that token as the altitude, so
				// FL085 gives 085.
				altitude = toks[i].substring(2);
			} else if (toks[i].equals("TP")) {
				aircraft = next(toks, i);
			} else if (toks[i].equals("SK")) {
				sky = next(toks, i);
			} else if (toks[i].equals("WX")) {
				weather = next(toks, i);
			} else if (toks[i].equals("TA")) {
				temperature = next(toks, i);
			} else if (toks[i].equals("WV")) {
				wind = next(toks, i);
			} else if (toks[i].equals("TB")) {
				turbulence = next(toks, i);
			} else if (toks[i].equals("IC")) {
				icing = next(toks, i);
			}
		}
		
		// Remarks are everything after the first /RM; a match at index 0 is ignored.
		int rm = code_.indexOf("/RM");
		if (rm > 0) {
			remarks = code_.substring(rm + 3).trim();
		}
		
		// Position is a fix id, optionally followed by bearing and distance.
		if (pos != null && pos.length() > 2) {
			// The first three characters are the fix id. With exactly nine characters, the next
			// three are the bearing and the last three the distance: ABC090015 lies 15 from ABC on
			// bearing 90. Non-numeric digits leave the position at the fix itself.
			location = database.findFix(pos.substring(0, 3));
			if (location != null) {
				if (pos.length() == 9) {
					try {
						int brg = Integer.valueOf(pos.substring(3, 6));
						int dist = Integer.valueOf(pos.substring(6, 9));
						location.translate(brg, dist);
					} catch (NumberFormatException n) {
						
					}
				}
			}
		}
	}
	
	public String[] verbose() {
		int lines = 0;
		
		if (decoded != null) {
			return decoded;
		}
		// Without a located position, or with fewer than three fields, the raw code becomes the
		// only line.
		if (location == null) {
			decoded = new String[1];
			decoded[0] = code;
			return decoded;
		}
		
		lines += time != null ? 1 : 0;
		lines += altitude != null ? 1 : 0;
		lines += aircraft != null ? 1 : 0;
		lines += sky != null ? 1 : 0;
		lines += weather != null ? 1 : 0;
		lines += temperature != null ? 1 : 0;
		lines += wind != null ? 1 : 0;
		lines += turbulence != null ? 1 : 0;
		lines += icing != null ? 1 : 0; 
		lines += remarks != null ? 1 : 0;
	
		if (lines < 3) {
			decoded = new String[1];
			decoded[0] = code;
			return decoded;
		}

		// The array is sized from the counts above, so every field filled below must match one
		// that was counted.
		decoded = new String[lines];
		
		int line = 0;
		
		if (time != null) {
			decoded[line++] = "Time: "+ time +"UTC";
		}
		if (altitude != null) {
			decoded[line++] = "Altitude "+ altitude;
		}
		if (aircraft != null) {
			decoded[line++] = "Aircraft "+ aircraft;
		}
		if (sky != null) {
			decoded[line++] = "Sky condition " + sky;
		}
		if (weather != null) {
			decoded[line++] = "Weather " + weather;
		}
		if (temperature != null) {
			// A leading M means minus, so M05 gives Temperature -05C.
			if (temperature.charAt(0) == 'M') {
				decoded[line++] = "Temperature -"+ temperature.substring(1) +"C";
			} else {
				decoded[line++] = "Temperature "+ temperature +"C";
			}
		}
		if (wind != null) {
			// The first three characters are the direction and the rest is the speed, so 27030
			// gives Winds 30 from 270.
			decoded[line++] = "Winds "+ (wind.length() >= 3 ? wind.substring(3) +" from "+ wind.substring(0, 3) : wind);
		}
		if (turbulence != null) {
			decoded[line++] = "Turbulence "+ turbulence;
		}
		if (icing != null) {
			decoded[line++] = "Icing "+ icing;
		}
		if (remarks != null) {
			decoded[line++] = "Remarks "+ remarks;
		}
		
		return decoded;
	}
}
