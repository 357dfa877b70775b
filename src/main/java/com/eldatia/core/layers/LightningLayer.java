/*
 * Draws a bolt icon at each lightning strike that falls inside the current map view.
 * viewportChanged copies the in-bounds strikes from the Weather object into a private list, and
 * draw centres the icon on each of those points. The list is filled during a read pass and
 * replaced under a write, both through the base layer's data blocks.
 */
package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.eldatia.core.Boundary;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;
import com.eldatia.core.weather.Weather;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Manages overlaying lightning report information over map data.
 */
public class LightningLayer extends MapPaneDisplayLayer implements WeatherLayer {
    /**
     * The alpha in this colour makes the icons drawn with this paint partly transparent.
     */
    private Paint bitmapPaint = new Paint();
    private Bitmap lightningIcon;
    private LinkedList<GeoPoint> visibleLightning = new LinkedList<GeoPoint>();

    public LightningLayer(ImageViewer iv, double minResForDisplay) {
        super(iv, minResForDisplay);
        bitmapPaint.setColor(0xd0ff0000);
        lightningIcon = Util.decodeBitmapResource(iv.getResources(), R.drawable.bolt);
    }
    /**
     * Without a Weather argument it draws whatever viewportChanged last collected. The shown draw
     * does not use the weather parameter.
     */
    @Override public void draw(final Canvas canvas, double dDegPerPx) { draw(canvas, dDegPerPx, null); }
    @Override public void refresh() { }
    @Override
    public void draw(final Canvas canvas, double dDegPerPx, Weather w) {
        if(!layerDataRead(new Runnable() {
            @Override
            public void run() {
                // The half sizes offset each bitmap so that the icon is centred on the strike's
                // screen position.
                float iconHalfWidth = lightningIcon.getWidth() / 2.0f;
                float iconHalfHeight = lightningIcon.getHeight() / 2.0f;

                for (GeoPoint p : visibleLightning) {
                    PointF xy = iv.locToXY(p.lat, p.lon);
                    canvas.drawBitmap(lightningIcon, xy.x - iconHalfWidth, xy.y - iconHalfHeight, bitmapPaint);
                }
            }
        }))
            projection.postDraw();
    }
    /**
     * When weather is null or lightning display is off, the visible list is replaced by an empty
     * one, which clears the drawn icons.
     */
    @Override
    public void viewportChanged(final Weather weather) {
        if(iv == null)
            return;

        final LinkedList<GeoPoint> tempLightning = new LinkedList<GeoPoint>();
        layerDataRead(new Runnable() {
            @Override
            public void run() {
                if (weather != null && weather.getShowLightning()) {
                    Collection<GeoPoint> lightning = weather.getLightning();
                    if (lightning != null) {
                        Boundary b = iv.getLatLonBoundary();
                        for (GeoPoint p : lightning)
                            if (b.containsPoint(p.lat, p.lon))
                                tempLightning.add(p);
                    }
                }
            }
        });
        // Only the list reference is swapped, so draw sees either the old set or the complete new
        // one.
        layerDataWrite(new Runnable() {
            @Override
            public void run() {
                visibleLightning = tempLightning;
            }
        });
    };
}
