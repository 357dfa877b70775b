/*
 * A custom View that draws an airport chart symbol from a small set of shared, statically cached
 * drawables. init sizes everything from a display scale and builds separate symbol sets for
 * towered and untowered airports. Each setter stores one attribute and calls updateColors.
 * updateColors initializes the shared state lazily, picks a symbol set, re-rotates the runway
 * bitmap when the direction changes, and invalidates the view. onDraw then layers the beacon, the
 * fuel ticks, the circle, and the runway or an inner marker.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AirportSymbol extends View {

	private static double scale = 1;
	private boolean	isTowered = false;
	private boolean	hasFuel = false;
	private boolean	isPaved = false;
	private	boolean	hasBeacon = false;
	private boolean isHeliport = false;
	private boolean isPublic = false;
	private int		runwayLen = 0;
	private int		runwayDir = 0;
	/**
	 * Starts at -1 so that the first updateColors call always builds a rotated runway.
	 */
	private int		oldRunwayDir = -1;
	private Symbol	current;
	private BitmapDrawable	runway;	

	private static int	width = 52;
	private static int	height = 52;
	/**
	 * The static drawables are shared by every instance and are rebuilt whenever init runs.
	 */
	private static Symbol towered;
	private static Symbol untowered;
	private static Bitmap rawrunway;
	private static BitmapDrawable heliport;
	private static BitmapDrawable restricted;
	private static ShapeDrawable innercircle;
	
	private static class Symbol {
		private ShapeDrawable[] ticks;
		private ShapeDrawable circle;
		private BitmapDrawable beacon;
		
		Symbol() {
			ticks = new ShapeDrawable[3];
		}
	}
	
	/**
	 * This constructor only refreshes if the shared symbols already exist; otherwise the first
	 * setter call runs init.
	 */
	public AirportSymbol(Context c) {
		super(c);
		if(towered != null)
			updateColors();
	}
		
	public AirportSymbol(Context c, AttributeSet a) {
		super(c, a);
		updateColors();
	}

	public AirportSymbol(Context c, AttributeSet a, int d) {
		super(c, a, d);
		updateColors();
	}

	/**
	 * Truncates toward zero: at scale 1.5, scaled(8)=12 and scaled(52)=78.
	 */
	private static int scaled(int px) {
		return (int) (px*scale);
	}
	
	/**
	 * A single call builds all three tick rectangles, the ring and the beacon in one colour, so
	 * towered and untowered airports look different.
	 */
	private static Symbol initSymbols(Symbol sym, Resources res, boolean istowered) {
		if(sym == null) sym = new Symbol();
		
		int color;
		if(istowered)
			color = 0xff3D89E7;
		else
			color = 0xffAC3ABD;
		
		for(int i = 0; i < 3; i++) {
			sym.ticks[i] = new ShapeDrawable(new RectShape());
			sym.ticks[i].getPaint().setColor(color);
		}
		
		// Ticks 0 and 2 are vertical bars that differ only in top edge; tick 1 is horizontal.
		sym.ticks[0].setBounds(
				(int) (width/2 - width/13), 
				scaled(12), 
				(int) (width/2 + width/13), 
				height - scaled(4));
		sym.ticks[1].setBounds(
				scaled(8),
				(int) (height/2 - height/13 + scaled(4)),
				width - scaled(8),
				(int) (height/2 + height/13 + scaled(4)));
		sym.ticks[2].setBounds(
				(int) (width/2 - width/13), 
				scaled(22), 
				(int) (width/2 + width/13), 
				height - scaled(4));
		
		sym.circle = new ShapeDrawable(new OvalShape());
		sym.circle.setBounds(
				(int) (width/13) + scaled(8),
				(int) (height/13) + scaled(12),
				(int) (width - width/13) - scaled(8),
				(int) (height - height/13) - scaled(4));
		sym.circle.getPaint().setColor(color);

		// Passes the previous beacon bitmap, if there is one, along with the resource id.
		sym.beacon = new BitmapDrawable(
				Util.decodeBitmapResource(
						sym.beacon == null ? null : sym.beacon.getBitmap(), 
						res, istowered ? 
								R.drawable.beacontowered :
								R.drawable.beacon));
		sym.beacon.setBounds((int) (width/2 - width/5), 
				0, 
				(int) (width/2 + width/5),
				(int) (height/2.8));
		
		return sym;
	}
	
	/**
	 * The scale must be stored before width and height are computed, because scaled() reads it.
	 * Example: at scale 1.5 the size is 78x78, and the heliport icon spans x 15+12=27 to 63-12=51.
	 */
	public static void init(Resources res, Context c, double scale) {
		AirportSymbol.scale = scale;
		width = scaled(52);
		height = scaled(52);
		Log.v("init", "width = " + width + ", height = " + height);
		rawrunway = Util.decodeBitmapResource(rawrunway, res, R.drawable.runway);
		heliport = new BitmapDrawable(
				Util.decodeBitmapResource(
						heliport == null ? null : heliport.getBitmap(), 
						res, R.drawable.heliport));
		heliport.setBounds(
				(int) (width/5) + scaled(8),
				(int) (height/5) + scaled(12),
				(int) (width - width/5) - scaled(8),
				(int) (height - height/5) - scaled(4));
		restricted = new BitmapDrawable(
				Util.decodeBitmapResource(
						restricted == null ? null : restricted.getBitmap(), 
						res, R.drawable.restricted));
		restricted.setBounds(
				(int) (width/5) + scaled(8),
				(int) (height/5) + scaled(12),
				(int) (width - width/5) - scaled(8),
				(int) (height - height/5) - scaled(4));
		innercircle = new ShapeDrawable(new OvalShape());
		innercircle.setBounds(
				(int) (width/6.5 + scaled(8)),
				(int) (height/6.5 + scaled(12)),
				(int) (width - width/6.5 - scaled(8)),
				(int) (height - height/6.5 - scaled(4)));
		innercircle.getPaint().setColor(Color.BLACK);
		towered = initSymbols(towered, res, true);
		untowered = initSymbols(untowered, res, false);
		
	}

	private void updateColors() {
		// A null rawrunway means init has never run, so the first instance to need the symbols
		// triggers it with the activity's scale.
		if(rawrunway == null) init(getResources(), getContext(), EldaTiaActivity.sscale); 
	    if(isTowered)
	    	current = towered;
	    else
	    	current = untowered;
	    	    
	    // Rotating a bitmap allocates a new one, so this happens only when the direction actually
	    // changes.
	    if(runwayDir != oldRunwayDir) {
	    	Matrix m = new Matrix();
    		m.postRotate(runwayDir+90);
    		Bitmap bitmap = Bitmap.createBitmap(rawrunway, 0, 0, 
    				rawrunway.getWidth(), rawrunway.getHeight(), m, true);
    		runway = new BitmapDrawable(bitmap);
    		runway.setBounds(
    				(int) (width/13) + scaled(8),
    				(int) (height/13) + scaled(12),
    				(int) (width - width/13) - scaled(8),
    				(int) (height - height/13) - scaled(4));
    		oldRunwayDir = runwayDir;
	    }
	    invalidate();
	}
	
	public void setIsTowered(boolean istowered) {
		isTowered = istowered;
		updateColors();
	}
	
	public void setHasFuel(boolean hasfuel) {
		hasFuel = hasfuel;
		updateColors();
	}
	
	public void setIsPaved(boolean ispaved) {
		isPaved = ispaved;
		updateColors();
	}

	public void setHasBeacon(boolean hasbeacon) {
		hasBeacon = hasbeacon;
		updateColors();
	}
	
	public void setRunwayLength(int runwaylen) {
		runwayLen = runwaylen;
		updateColors();
	}
	
	public void setRunwayDir(int runwaydir) {
		runwayDir = runwaydir;
		updateColors();
	}

	public void setIsHeliport(boolean ish) {
		isHeliport = ish;
		updateColors();
	}
	
	public void setIsPublic(boolean isp) {
		isPublic = isp;
		updateColors();
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		// With a beacon, fuel shows as ticks 1 and 2; without one, as ticks 0 and 1.
		if(hasBeacon) {
			current.beacon.draw(canvas);
			if(hasFuel)
			for(int i = 1; i < 3; i++) {
				current.ticks[i].draw(canvas);
			}
		} else {
			if(hasFuel)
			for(int i = 0; i < 2; i++) {
				current.ticks[i].draw(canvas);
			}
		}
		
		current.circle.draw(canvas);
		// Paved runways of at least 1500 draw the rotated runway; otherwise a black inner circle
		// is drawn, with a heliport icon or, for non-public fields, a restricted icon on top.
		if(isPaved && runwayLen >= 1500) {
			runway.draw(canvas);
    	} else {
    		innercircle.draw(canvas);
    		if(isHeliport)
    			heliport.draw(canvas);
    		else if(!isPublic)
    			restricted.draw(canvas);
    	} 	
		
	}
}
