/*
 * Draws a centred, outlined data-expiry notice for seven seconds after the layer is first drawn,
 * fading it out over the last two. The first draw call stamps the start time, and each later call
 * works out the elapsed time and alpha from it. While the notice is live, each call asks for
 * another redraw 100 ms later, so the fade runs by itself.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.ImageViewer;

public class StartupLayer extends MapPaneDisplayLayer {

	private final String warning="";
	/**
	 * -1 means not yet shown, and draw replaces it with the time of the first draw; a value of -2
	 * makes draw return at once.
	 */
	private long firstshow=-1;
	
	private Paint strokePaint=new Paint();
	private Paint textPaint=new Paint();
	
	public StartupLayer(ImageViewer iv, double scale) {
		super(iv,scale);
		// setup the warning paints
		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setTextSize(S(24));
		strokePaint.setAntiAlias(true);
		strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(S(4));

		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(S(24));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setShadowLayer(S(3), S(2), S(2), 0xff000000);
	}


	/* (non-Javadoc)
	 * @see com.eldatia.core.layers.DisplayLayer#draw(android.graphics.Canvas, double)
	 */
	public void draw(Canvas canvas, double scale) {
		if (firstshow==-2) return;
		
		if (firstshow==-1) {
			firstshow = System.currentTimeMillis();
		}
		
		long diff = System.currentTimeMillis()-firstshow;
		
		// terminate after exactly 7 seconds
		if (diff>7000) return;
		
		// fade out over the last 2 seconds
		int alpha = 0xff000000;
		if (diff>5000) {
			// Linear fade from 255 to 0 across 5000..7000 ms: at 6000 ms this is 255 -
			// 1000*255/2000 = 128, which the shift turns into 0x80000000.
			alpha = 255-(((int)(diff-5000))*255/2000);
			alpha=(alpha << 24);
		}
		
		strokePaint.setTextSize(S(18));
		textPaint.setTextSize(S(18));
		textPaint.setColor(0x00FF0000 | alpha);
		textPaint.setShadowLayer(S(3), S(2), S(2), 0x000000 | alpha);
		strokePaint.setColor(0x000000 | alpha);
		if (EldaTiaActivity.expiredate!=null) {
			canvas.drawText("Data Expires: "+EldaTiaActivity.expiredate, iv.getWidth()/2, iv.getHeight()/2+S(30), strokePaint);
			textPaint.setColor(alpha|0x00FFFFFF);
			canvas.drawText("Data Expires: "+EldaTiaActivity.expiredate, iv.getWidth()/2, iv.getHeight()/2+S(30), textPaint);
		}
		
		// Put the paints back to their constructor colours and sizes so the expiry text's size and
		// alpha do not carry over.
		textPaint.setColor(0xffffffff);
		textPaint.setShadowLayer(S(3), S(2), S(2), 0xff000000);
		strokePaint.setTextSize(S(24));
		strokePaint.setColor(0xff000000);
		textPaint.setTextSize(S(24));
		// Only reached while the notice is live, so the redraw chain stops once 7000 ms have
		// passed.
		iv.redrawDelayed(100);
		
	}

}
