/*
 * Draws wind symbols for the visible area, each turned to match its direction on the rotated map.
 * viewportChanged collects the winds inside the current boundary from the Weather it is given, and
 * draw paints that cached list, so nothing shows until the first viewportChanged.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.eldatia.core.Boundary;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Rotation;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;

import java.util.Collection;
import java.util.LinkedList;

public class WindsLayer extends MapPaneDisplayLayer implements WeatherLayer
{
	private Collection<Winds.Wind> visibleWinds;
	
	public WindsLayer(ImageViewer iv, double scale) {
		super(iv, scale);
	}
	
	public void draw(final Canvas canvas, double scale, Weather idWeather) {
		if (visibleWinds==null) {
			// initial pause occurs upon first render request and will persist
			// until a viewport change fires
			return;
		}
		
		if (!layerDataRead(new Runnable() {
			public void run() {
				Rotation rot = iv.getMapRotation();
				Matrix matrix = new Matrix();
				for (Winds.Wind wind : visibleWinds) {
					
					if (!wind.isValid()) continue;
					
					PointF pt = iv.locToXY(wind.lat, wind.lon);

					matrix.reset();
					// The rotation about the symbol's screen point adds wind direction,
					// declination, a fixed 90 degrees and the map rotation.
					matrix.preRotate((float) (wind.winddir + wind.declination + 90 + rot.degrees), pt.x, pt.y);
					wind.draw(canvas, pt.x, pt.y, matrix);
				}
			}})) {
			// queue redraw request
			projection.postDraw();
		}
	}

	/* (non-Javadoc)
	 * @see com.eldatia.core.layers.DisplayLayer#draw(android.graphics.Canvas, double)
	 */
	@Override
	public void draw(final Canvas canvas, double scale) {
		// The three-argument draw does not use its weather argument, so null has no effect on what
		// is drawn.
		draw(canvas, scale, null);
	}

	public void viewportChanged(final Weather idWeather) {
		if (iv==null) return;
		
		final LinkedList<Winds.Wind> tempWinds=new LinkedList<Winds.Wind>();
		layerDataRead(new Runnable() {
			public void run() {
				Weather weather = idWeather;
				// With no weather or a negative wind altitude, the list stays empty and draw shows
				// no winds.
				if (weather!=null && weather.getWindAltitude()>=0) 	{
					Boundary bbox = iv.getLatLonBoundary();
					tempWinds.addAll(weather.getWinds(bbox));					
				}					
			}
		});
		
		layerDataWrite(new Runnable() {
			public void run() {
				visibleWinds=tempWinds;
			}
		});
	}

	public void refresh() {
	}

}
