/*
 * Draws TFR shapes from the current Weather and reports their age in the message box. A background
 * RenderThread calls each visible Tfr's render for a new scale, and draw paints only the TFRs
 * whose renderScale already matches. When the thread finishes, it stores the scale in renderScale
 * and posts a redraw. draw reads weather without a null check, so setWeather has to come first.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.NetworkState;
import com.eldatia.core.weather.Tfr;
import com.eldatia.core.weather.TfrSet;
import com.eldatia.core.weather.Weather;

/**
 * Layer implementation that renders TFR polygons. Rendering is done
 * in a separate thread.
 */
public class TfrLayer extends MapPaneDisplayLayer {

	private Weather weather=null;
	private final int staleTfrThresholdMin;
	
	/**
	 * Scale of the last render that ran to the end; it is -1 until then, so the first draw always
	 * starts a render.
	 */
	double renderScale=-1;
	RenderThread renderThread=null;
	private boolean showSfra=true;

	public TfrLayer(ImageViewer iv, double scale) {
		super(iv, scale);
		staleTfrThresholdMin = 30;
	}

	/**
	 * @param weather the weather to set
	 */
	public void setWeather(Weather weather) {
		this.weather = weather;
	}



	/**
	 * @param showSfra the showSfra to set
	 */
	public void setShowSfra(boolean showSfra) {
		this.showSfra = showSfra;
	}



	/**
	 * start a rendering job
	 * @param boundary
	 * @param scale
	 */
	synchronized private void render(Boundary boundary, double scale) {
		
		// While a render is running, a new request only tells it to stop; after it clears
		// renderThread, the scale still differs, so a later draw starts a fresh render.
		if (renderThread!=null) {
			renderThread.shouldDie=true;
		} else {
			
		renderThread = BaseActivity.backgroundTaskImmediate(new RenderThread(boundary, scale));
		}
	}

	protected void drawLabel() {
		// msgBox may not be set yet
		if (iv==null) return;
		if (iv.msgBox==null) return;
		TfrSet tfrs = weather.getTfrs();
		StringBuilder buf = new StringBuilder();
		if (tfrs.tsTimestamp>0) {
			// Ages are whole minutes: staleness is judged from tsTimestamp, but a fresh set shows
			// its age since tsModified.
			int age = (int)((System.currentTimeMillis()-tfrs.tsTimestamp)/60000);
            int ageAdd = (int)((System.currentTimeMillis()-tfrs.tsModified)/60000);
            if (age>staleTfrThresholdMin) {
                buf.append("stale (");
                buf.append(getAgeString(age));
                buf.append(")");
            } else {
                buf.append("age ");
                buf.append(getAgeString(ageAdd));
            }
		} else if (NetworkState.internet())
		{
			buf.append("downloading ..");
		} else	{
			buf.append("unavailable");
		}
		iv.msgBox.setTfr(buf.toString());
	}

	/**
	 * get human-readable age string (in min, hr or days)
	 * @param minutes length of period, in minutes
	 * @return age string
	 */
	public static String getAgeString(int minutes) {
        StringBuilder buf = new StringBuilder();
        String units = "min";
        // At two hours or more the value switches to hours with one decimal, and at 48 hours to
        // days: 150 gives "2.5 hr" and 3000 gives 2.083 days, shown as "2.1 days"; 90 stays "90
        // min".
        if (minutes>=120) {
            units="hr";
            float dmin = (float)minutes;
            float d = dmin/60;
            if (d>=48) {
                d=d/24;
                units="days";
            }

            d = Math.round(d*10);
            d = d / 10;
            buf.append(d);
        } else {
            buf.append(minutes);
        }
        buf.append(" ");
        buf.append(units);
        return buf.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.eldatia.core.layers.DisplayLayer#draw(android.graphics.Canvas, double)
	 */
	public void draw(Canvas canvas, double scale) {
		Boundary boundary = iv.getLatLonBoundary();
		if (scale!=renderScale) {
			render(boundary, scale);
		} else {
			TfrSet tfrs = weather.getTfrs();
			// If another thread holds the set's lock, this frame skips the TFRs instead of
			// waiting, and only the label is updated.
			if (tfrs!=null && tfrs.tryLock())
			try {
				for (Tfr tfr : tfrs) {

                    if (!showSfra && tfr.isSfra()) {
                        continue;
                    }

					if (!boundary.overlaps(tfr.boundingBox)) continue;
					// A TFR not yet rendered at this scale starts a render only when none is
					// already running.
					if (tfr.renderScale==scale) {
						tfr.draw(iv, canvas);
					} else if (renderThread==null)
					{
						render(boundary, scale);
					}
				}
			} finally {
				tfrs.unlock();
			}
		}
		drawLabel();
	}

	private class RenderThread extends Thread {
		double scale;
		public boolean shouldDie = false; // use this to signal the thread to exit
		Boundary visible;
		public RenderThread(Boundary visible, double scale) {
			super("TFR rendering thread");
			this.scale=scale;
			this.visible=visible;
		}
		public void run() {
			TfrSet tfrs = weather.getTfrs();
			if (visible==null || tfrs==null) return;
			for (Tfr tfr : tfrs) {
				if (visible.overlaps(tfr.boundingBox)) tfr.render(iv, scale);
				if (shouldDie) break;
			}
			synchronized (TfrLayer.this) {
				renderThread=null;
				// A cancelled render leaves renderScale as it was, so the next draw still sees a
				// mismatch and renders again.
				renderScale=shouldDie?renderScale:scale;
			}
			projection.postDraw();
		}
	}
}
