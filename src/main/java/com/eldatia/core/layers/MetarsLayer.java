/*
 * Keeps the METARs inside the current map boundary and draws each at its projected screen point.
 * viewportChanged reads the matching reports into a temporary list, then swaps the list in under
 * layerDataWrite, which draw reads under layerDataRead.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Weather;

import java.util.Collection;
import java.util.LinkedList;

/** METAR layer draws METAR weather reports at their respective locations. */
public class MetarsLayer extends MapPaneDisplayLayer implements WeatherLayer {
    /**
     * Stays null until the first viewportChanged, so earlier draws return at once.
     */
    private Collection<Metars.Metar> visibleMetars;

    public MetarsLayer(ImageViewer parent, double zoomOffset) {
        super(parent, zoomOffset);
    }

    @Override
    public void draw(final Canvas c, double scale, final Weather weather) {
        if (visibleMetars == null) return;

        Runnable getLocalLayerData = new Runnable() {
            public void run() {
                for (Metars.Metar metar : visibleMetars) {
                    PointF xy = iv.locToXY(metar.lat, metar.lon);
                    metar.draw(c, xy.x, xy.y);
                }
            }
        };

        // If the layer data could not be read then have the projection draw again
        if (!layerDataRead(getLocalLayerData)) {
            projection.postDraw();
        }
    }

    @Override
    public void draw(Canvas c, double scale) {
        draw(c, scale, null);
    }

    @Override
    public void viewportChanged(final Weather weather) {
        if (iv == null) return;

        // Retain metars within map boundary.
        final Collection<Metars.Metar> tempMetars = new LinkedList<Metars.Metar>();

        layerDataRead(new Runnable() {
            public void run() {
                if (weather != null && weather.getShowMetars()) {
                    tempMetars.addAll(weather.getMetars(iv.getLatLonBoundary()));
                }
            }
        });

        layerDataWrite(new Runnable() {
            public void run() {
                visibleMetars = tempMetars;
            }
        });
    }

    @Override
    public void refresh() {
    }
}
