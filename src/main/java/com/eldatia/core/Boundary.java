/*
 * A latitude/longitude box in degrees whose constructed edges are rounded to 0.00001°, so boxes
 * built from the same numbers compare equal under the exact == test in equals(). It supports point
 * containment, overlap tests, snapping outward to a whole-degree grid and growing by a distance.
 * The no-argument constructor starts with inverted edges, so isValid() stays false until real
 * edges are set.
 */
package com.eldatia.core;

public class Boundary {

	public double north;
	public double south;
	public double east;
	public double west;

	private static final double ACCURACY = 0.00001;

	// Copy
	public Boundary(Boundary b) {
		this(b.north, b.south, b.east, b.west);
	}

	// Init
	public Boundary(double n, double s, double e, double w) {
		north = round(n);
		south = round(s);
		east = round(e);
		west = round(w);
	}

	// Round to ACCURACY
	private double round(double x) {
		// Example: 12.3456789 / 0.00001 = 1234567.89, which rounds to 1234568 and multiplies back
		// to about 12.34568. The same input always gives the same double.
		x /= ACCURACY;
		x = Math.round(x);
		x *= ACCURACY;
		return (x);
	}

	public Boundary() {
		reset();
	}

	// Latitude inside box?
	boolean containsLat(double x) {
		return (south <= x && x <= north);
	}

	// Longitude inside box?
	boolean containsLon(double x) {
		return (west <= x && x <= east);
	}

	// Does it contain a point?
	public boolean containsPoint(double la, double lo) {
		return (containsLat(la) && containsLon(lo));
	}

	// Check boundaries overlapped
	public boolean overlaps(Boundary b) {
		boolean a, o;
		// Each axis overlaps when either box holds an edge of the other; both axes must overlap.
		// Longitudes are compared as plain numbers, with no wrap at ±180.
		a = containsLat(b.north) || containsLat(b.south)
				|| b.containsLat(north) || b.containsLat(south);
		o = containsLon(b.east) || containsLon(b.west)
				|| b.containsLon(east) || b.containsLon(west);
		return (a && o);
	}

	// Boundary to the next whole range
	public Boundary rounded(int range) {
		double n, s, e, w;
		// North and east move to the next multiple strictly above, even when already on one: north
		// 4 with range 2 becomes (2+1)*2 = 6, and south -3 becomes floor(-1.5)*2 = -4. The result
		// always covers this box.
		n = (Math.floor(north / range) + 1) * range;
		s = Math.floor(south / range) * range;
		e = (Math.floor(east / range) + 1) * range;
		w = Math.floor(west / range) * range;
		return (new Boundary(n, s, e, w));
	}

	// Compare
	public boolean equals(Boundary b) {
		// Because it takes a Boundary, this overloads Object.equals rather than overriding it, and
		// a null argument throws.
		return (b.north == north && b.south == south && b.east == east && b.west == west);
	}

	// Reset
	public void reset()
	{
		// Sentinels outside every valid coordinate, with north below south and east below west, so
		// isValid() is false.
		north = -200;
		south = 200;
		east = -200;
		west = 200;
	}

	// Valid
	public boolean isValid() {
		return (north <= 90 && south >= -90 && south <= north && east <= 180
				&& west >= -180 && west <= east);
	}

	// Extend the boundary by a distance on every side
	public Boundary extend(float dist) {
		// Works on a copy and leaves this box unchanged. dist/60 becomes degrees of latitude at 60
		// units per degree, so 30 → 0.5°, clamped at ±90.
		Boundary extended = new Boundary(this);
		extended.north = round(Math.min(90, extended.north + dist / 60f));
		extended.south = round(Math.max(-90, extended.south - dist / 60f));
		// East and west are moved from the box's middle latitude with bearings 90 and 270, then
		// clamped to ±180.
		BaseGeoPoint p = new BaseGeoPoint((north + south) / 2, east);
		p.translate(90, dist);
		extended.east = round(Math.min(p.lon, 180.0));
		// The point is reset because translate() moved it.
		p.lat = (north + south) / 2;
		p.lon = west;
		p.translate(270, dist);
		extended.west = round(Math.max(p.lon, -180.0));
		return (extended);
	}

}
