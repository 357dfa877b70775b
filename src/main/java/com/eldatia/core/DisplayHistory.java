/*
 * Keeps a most-recently-used list of plates, newest at index 0 and capped at maxhist entries (8 by
 * default). addPlate moves a repeated plate to the front, and getPlates flattens the list into a
 * semicolon-separated string.
 */
package com.eldatia.core;

import java.util.ArrayList;

class DisplayHistory extends ArrayList<DisplayHistory.Entry> {
	private static final long serialVersionUID = -3514832033599186861L;
	private int maxhist = 8;
	
	public void setMaxhist(int maxhist) {
		this.maxhist = maxhist;
		// Lowering the cap drops the oldest entries at once, e.g. 8 entries with setMaxhist(5)
		// loses the last three.
		trimSize();
	}
	
	private void trimSize() {
		while(size() > maxhist) {
			remove(size() - 1);
		}
	}
	
	public void addPlate(Plate plate) {
		Entry e = new Entry(String.format("%s %s", plate.ident, plate.name), plate);
		// A matching entry is removed first so that a repeated plate moves to the front instead of
		// appearing twice.
		for(int i=0; i<size(); i++) {
			if( e.equals(get(i)) ) {
				remove(i);
				break;
			}
		}
		add(0, e);
		trimSize();
	}
	
	public String getPlates() {
		String s = "";
		for(int i=0; i<size(); i++) {
			Entry e = get(i);
			if(e.plate != null) {
				if(s.length() > 0)
					s += ";";
				// AFD plates are written as type:ident, all others as type:ident:name; entries
				// without a plate are skipped.
				if( e.plate.type.equals("AFD") ) {
					s += e.plate.type + ":" + e.plate.ident;
				} else {
					s += e.plate.type + ":" + e.plate.ident + ":" + e.plate.name;
				}
			}
		}
		return s;
	}
	
	class Entry {
		String name;
		Plate plate;

		public Entry(String name, Plate plate) {
			this.name = name;
			this.plate = plate;
		}
		
		public boolean equals(Entry other) {
			Entry e = (Entry) other;
			return e.name.equals(name) && e.plate != null && plate != null && e.plate.equals(plate);
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
}
