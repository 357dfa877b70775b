/*
 * Maps latitude and longitude linearly to absolute pixels across a grid of equal panels, with
 * pixel 0,0 at the north-west corner of bounds. setScale must run before any conversion, panel
 * lookup or calcMilesPerPixel, since each one divides by the scale.
 */
package com.eldatia.core;

import android.graphics.Point;

public class RectProjMap extends SingleMap {
	
	private double scaleX, scaleY;
	
	public RectProjMap(EldaTiaActivity c, int pH) {
		super(c, pH);
	}
	
	/**
	 * x and y are the degrees of longitude and latitude that one panel width and one panel height
	 * span.
	 */
	public void setScale(double x, double y) {
		scaleX = x;
		scaleY = y;
	}
	
	/**
	 * One pixel's span in degrees of latitude, times 69.11 miles per degree.
	 */
	public void calcMilesPerPixel() {
		milesPerPixel =  (69.11)*Math.abs(absYToLat(0.0) - absYToLat(1.0));
	}

	private double getXScale() { return panelWidth/scaleX; }
	private double getYScale() { return panelHeight/scaleY; }
	
	@Override
	public double latToAbsY(double lat) {
		return (bounds.north-lat)*getYScale();
	}

	@Override
	public double lonToAbsX(double lon) {
		return (lon-bounds.west)*getXScale();
	}

	private double absXToLon(double x) {
		return (x/getXScale())+bounds.west;
	}

	private double absYToLat(double y) {
		return bounds.north-(y/getYScale());
	}

	@Override
	public GeoPoint absXYToLoc(double x, double y) {
		return new GeoPoint(absYToLat(y), absXToLon(x));
	}
	
	protected int panelXForLon(double lon) {
		return (int) lonToAbsX(lon)/panelWidth;
	}
	
	protected int panelYForLat(double lat) {
		return (int) latToAbsY(lat)/panelHeight;
	}
	
	@Override
	protected Point panelForLocation(double latitude, double longitude) {
		return new Point(panelXForLon(longitude), panelYForLat(latitude));
	}
	

	@Override
	public Boundary panelBoundary(int panelX, int panelY) {
		Boundary b = new Boundary(0, 0, 0, 0);
		
		b.west  = absXToLon(panelX*panelWidth);
		b.north = absYToLat(panelY*panelHeight);
		b.east  = absXToLon((panelX+1)*panelWidth);
		// Edge panels are clipped so they never extend past bounds.
		if (b.east > bounds.east)   b.east = bounds.east;
		b.south = absYToLat((panelY+1)*panelHeight);
		if (b.south < bounds.south) b.south = bounds.south;
		
		return b;
	}
}
