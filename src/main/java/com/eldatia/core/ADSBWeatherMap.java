/*
 * A map layer of NEXRAD radar tiles received over ADS-B, indexed by GDL90 block numbers instead of
 * by projected coordinates. Each panel, scaled by the map scale, corresponds to one block in a
 * 450-wide by 2700-tall grid. xyToBlock and blockToPanel convert between panels and blocks, and
 * getBitmap turns each block's stored tile into a 32x4 bitmap.
 */
package com.eldatia.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.eldatia.core.weather.ADSBWeather;

import java.io.File;

public class ADSBWeatherMap extends SingleMap{
  ADSBWeather weather;
  ADSBWeather.RadarData radarData;
	
  public ADSBWeatherMap(EldaTiaActivity parent, int scale, ADSBWeather weather, ADSBWeather.RadarData radarData) {
  	super(parent, scale);
        this.bounds = new Boundary(180.0, -180.0, 180.0, -180.0);

        // The grid is 450 blocks across and 2700 rows; at scale 2 it becomes 225 by 1350 panels.
        this.maxx = 450/scale;
    	this.maxy = 2700/scale;
  	
    	this.weather = weather;
    	this.radarData = radarData;
    	

        this.type = "ADSB NEXRAD";
        this.name = "ADSB NEXRAD";

	}
	
	@Override
	public double latToAbsY(double lat) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double lonToAbsX(double lon) {
		throw new UnsupportedOperationException();
	}

	@Override
	GeoPoint absXYToLoc(double xi, double yi) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The point that GDL90.blockToLoc returns is treated as the minimum corner; a block spans 4
	 * arc-minutes of latitude and 48 of longitude, multiplied by scale.
	 */
	@Override
	public Boundary panelBoundary(int panelx, int panely) {
		BaseGeoPoint pt = panelToLatLon(panelx, panely);
		
		return new Boundary(pt.lat + this.scale*4.0/60.0, pt.lat, 
				pt.lon + this.scale*48.0/60.0, pt.lon);
	}

	private BaseGeoPoint panelToLatLon(int panelx, int panely) {
		return GDL90.blockToLoc(xyToBlock(panelx, panely));
	}
	
	/**
	 * Panel rows count down from the top while block rows count up, hence the flip. Example, scale
	 * 2, panel (10,5): x=20, row=2699-10=2689, block=20+2689*450=1210070.
	 */
	public int xyToBlock(int panelx, int panely) {
		panelx *= scale;
		panely = 2699 - (panely*scale);
		
		return panelx + panely*450;
	}
	
	/**
	 * Inverse of xyToBlock: block 1214560 at scale 1 gives column 10, row 2699, so panel (10,0).
	 */
	public Point blockToPanel(int block) {

		int panelx = block % 450;
		int panely = 2700 - ((block/450) + 1);
		panelx /= scale;
		panely /= scale;
		return new Point(panelx, panely);
	}
	
	@Override
	protected Point panelForLocation(double lat, double lon) {
		int block = GDL90.computeBlock(lat, lon);
		return blockToPanel(block);
	}

	@Override
	public Bitmap getBitmap(int panelx, int panely, boolean fast) 
						throws OutOfMemoryError {
		Bitmap bmp;
		int block = xyToBlock(panelx, panely);
		// Blocks recorded as empty get a blank tile, so nothing is drawn there. Blocks with no
		// data at all return null.
		if (radarData.emptyBlocks.get(block, -1L) > 0) {
		    bmp = Bitmap.createBitmap(32, 4, Bitmap.Config.ARGB_4444);
		} else {
		
		ADSBWeather.RadarTile radarTile = radarData.blocks.
				get(block);
		if(radarTile != null) { 
			bmp = Bitmap.createBitmap(radarTile.getPixels(), 
					32, 4, Bitmap.Config.ARGB_4444);
		} else
		    bmp = null;
		}
		return bmp;
	}
	@Override
	public File getFile(int panelx, int panely) {
		return null;
	}

	public ADSBWeather.RadarData getRadarData() {
		return radarData;
	}
}
