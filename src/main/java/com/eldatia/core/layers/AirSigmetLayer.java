package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.SparseArray;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;
import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.Weather;

import java.util.LinkedList;

public class AirSigmetLayer extends MapPaneDisplayLayer implements WeatherLayer {
	private final Paint SIGAIRMETPaint = new Paint();

	private final Region screen= new Region();
	private final Region visPath=new Region(); //tempory object for memory reuse
	private final Matrix matrix=new Matrix();
	private final Path tmpPath=new Path();
	private int screen_margin=0;
	private final boolean combineFills=true;

	private final boolean showEdges=true;

	//convenience vars for all record types, which are basically Bitmaps with regions + options
	//such as color
	private class BitmapData{
		Path path=new Path(); //translatable
		Region region=new Region();
		BitmapShader shader; //bitmap +original matrix
		int width,height;
		public int color;

		public BitmapData(ImageViewer iv, int bmpid, int color) {
			Bitmap bmp = Util.createScaledBitmap(iv.getResources(), bmpid, S(96), S(96), true);

			shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			width = bmp.getWidth();
			height = bmp.getHeight();
			this.color = color;
		}

		public void addRegion(Region r) {
			//combine subpath to main path
			region.op(r,Region.Op.UNION);
			updatePath();
		}

		public void clearRegion() {
			region.setEmpty();
			path.reset();
		}

		//after changes happened to region, update path object
		private void updatePath() {
			path.set(region.getBoundaryPath());
			path.close();
		}
	}

	private final SparseArray<BitmapData> bitmaps=new SparseArray<BitmapData>();

	//constructor
	public AirSigmetLayer(ImageViewer iv,double scale) {
		super(iv,scale);

		int v=2;
		// Areas are clipped to the screen plus this margin, so the straight edge left where an
		// area is cut off lies just outside the view and its stroke is not seen.
		screen_margin=S(5);
		SIGAIRMETPaint.setAntiAlias(true);
		SIGAIRMETPaint.setStrokeWidth(S(v));

		//fill pattern and outline color per type; the 128 bit marks the SIGMET variant of a type
		bitmaps.put(2, new BitmapData(iv,R.drawable.convect,0xFF0088));
		// Type 130 shares the instance of type 2, so both collect into the same region and
		// pattern.
		bitmaps.put(130, bitmaps.get(2));
		bitmaps.put(1,new BitmapData(iv,R.drawable.icing,0x0088));
		bitmaps.put(129, new BitmapData(iv,R.drawable.icingsigmet,0x0088));
		bitmaps.put(8,new BitmapData(iv,R.drawable.ifr,0x00FF00));
		bitmaps.put(136, bitmaps.get(8));
		bitmaps.put(16,new BitmapData(iv,R.drawable.mtnobsc,0x008800));
		bitmaps.put(144, bitmaps.get(16));
		bitmaps.put(4,new BitmapData(iv,R.drawable.turb,0xFFFF00));
		bitmaps.put(132, new BitmapData(iv,R.drawable.turbsigmet,0xFFFF00));
		bitmaps.put(32, new BitmapData(iv,R.drawable.volcano,0x880088));
		bitmaps.put(160, bitmaps.get(32));
		bitmaps.put(64,new BitmapData(iv,R.drawable.outlook,0xFF9900));
		bitmaps.put(192, bitmaps.get(64));
	}

	public int opacity=255;

	@Override
	public void draw(Canvas c,double scale) {
		draw(c, scale, null);
	}

	@Override
	public void draw(Canvas c,double scale,Weather weather) {
		if(weather==null) {
			return;
		}
		int kindMask=weather.getAirSigmetMask();
		LinkedList<AIRSIGMET> sigmets = weather.getAirSigmets();
		if(kindMask==0 || sigmets ==null || sigmets.isEmpty())
			return;

		//total area
		screen.set(-screen_margin, -screen_margin, iv.getMyWidth()+screen_margin, iv.getMyHeight()+screen_margin);
		//use screensize as clippregion to draw on

		//use fresh regions for all data types, then draw with bitmap shaders
		for(int i=0;i<bitmaps.size();i++) {
			BitmapData data=bitmaps.valueAt(i);
			data.clearRegion();
		}

		// The fill loop below leaves the last pattern's shader on the paint, so it must be cleared
		// for edges to draw in plain color.
		SIGAIRMETPaint.setShader(null);

		synchronized(sigmets) {
			for(AIRSIGMET s: sigmets){

				int	t = s.type;

				// An item is shown when any bit of its type is set in the mask.
				s.visible=(kindMask&t)>0;
				if(!s.visible) continue;
				if(s.path.length<=2) {
					//fewer than three points do not form an area
					continue;
				}

				tmpPath.reset();
				//create path float array of all points
				{
					PointF p = iv.locToXY(s.path[0].getLatitude(),s.path[0].getLongitude());
					tmpPath.moveTo(p.x, p.y);
				}
				//add all points
				for (int pi = 1; pi < s.path.length; pi++) {
					PointF p = iv.locToXY(s.path[pi].getLatitude(),s.path[pi].getLongitude());
					tmpPath.lineTo(p.x, p.y);
				}
				tmpPath.close();
				// Clips the area to the screen region. This is false when none of it is on screen,
				// and s.visible then records that it was skipped.
				boolean visible = s.visible =visPath.setPath(tmpPath, screen);
				if(visible){
					// The type must be one of the keys registered in the constructor.
					BitmapData bm = bitmaps.get(s.type);
					// Areas of the same pattern are merged into one region so overlaps are filled
					// once.
					bm.addRegion(visPath);

					//draw outer path only
					tmpPath.set(visPath.getBoundaryPath());
					tmpPath.close();

					SIGAIRMETPaint.setStyle(Paint.Style.STROKE);
					// These colors carry no alpha byte, so the setAlpha that follows must stay
					// after setColor or the edge is drawn fully transparent.
					SIGAIRMETPaint.setColor(s.sigmet?0xff0000:bm.color);

					//draws outer edge in sigmet red or the type color
					SIGAIRMETPaint.setAlpha(opacity);
					c.drawPath(tmpPath, SIGAIRMETPaint);

				}
			}//for(sigmet
		}//synchronized
		//draw all paths, clipped in one go
		SIGAIRMETPaint.setStyle(Paint.Style.FILL);
		//bmp filled area
		//fetch pos for movement
		float xpos = iv.getXPos();
		float ypos = iv.getYPos();
		for(int i=0;i<bitmaps.size();i++) {
			BitmapData data=bitmaps.valueAt(i);
			if(!data.region.isEmpty() && bitmaps.indexOfValue(data)==i) {
				//set matrix offset to total drawing offset
				{
					matrix.reset();
					// Shift the tiling by the map offset so the pattern moves with the map.
					// Example: width 96 and xpos 200 give 200%96=8 and a shift of 88. With REPEAT
					// tiling, shifts that differ by a whole width look the same.
					matrix.setTranslate(data.width-xpos%data.width,data.height-ypos%data.height);
					data.shader.setLocalMatrix(matrix);
				}
				SIGAIRMETPaint.setShader(data.shader);
				SIGAIRMETPaint.setAlpha(opacity);
				c.drawPath(data.path, SIGAIRMETPaint);
			}
		}
	}

	@Override
	public void viewportChanged(Weather objRef) {
		//ignore we draw each frame
	}

	@Override
	public void refresh() {
		//nothing to clean up here
	}

}
