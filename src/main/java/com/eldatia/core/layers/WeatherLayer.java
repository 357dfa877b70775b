package com.eldatia.core.layers;

import android.graphics.Canvas;

import com.eldatia.core.weather.Weather;

public interface WeatherLayer {

	/**
	 * WindsLayer implements this by forwarding to the three-argument draw with a null weather.
	 */
	public abstract void draw(Canvas canvas, double scale);
	
	/**
	 * draw this weather layer
	 * 
	 * @param canvas
	 * @param scale
	 * @param weather can be null
	 */
	public abstract void draw(Canvas canvas, double scale, Weather weather);

	/**
	 * refresh any cached data, if necesssary
	 */
	public abstract void refresh();

	/**
	 * Event fired with a change to the users viewport (pan/zoom). This object should do any calculations
	 * necessary to determine what to draw on the next draw request.
	 */
	public void viewportChanged(Weather weather);

	public boolean reduceMemory();
}
