/*
 * Shows radar imagery as a map layer. It picks the SingleMap in the attached Map that covers the
 * view centre at the current scale and lets the AbstractMapLayer base draw that chart's panels.
 * Resetting and snapshot changes act on every SingleMap in the Map, then drop or dirty the cached
 * panels and post a redraw. Notification id 10 carries the current weather source.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.Map;
import com.eldatia.core.SingleMap;
import com.eldatia.core.weather.Weather;

public class RadarLayer
        extends AbstractMapLayer
        implements WeatherLayer {
    private Map _map = null;
    private ImageViewer iv;
    /**
     * Starts at -1 so the first draw always looks up a chart.
     */
    private double lastScale = -1.0D;
    private int notificationDelay = 300000;

    public RadarLayer(ImageViewer iv, double scale) {
        this(iv, scale, 119);
    }

    /**
     * prescale false and setLength(2) are settings on the AbstractMapLayer base; the two-argument
     * constructor supplies alpha 119.
     */
    public RadarLayer(ImageViewer iv, double scale, int alpha) {
        super(iv, scale);
        this.alpha = alpha;
        this.iv = iv;
        this.prescale = false;
        setLength(2);
    }

    /**
     * Panels from the old map are dropped first so they are not drawn against the new one.
     */
    public void setMap(Map m) {
        dropPanels();
        this._map = m;
    }

    public Map getMap() {
        return this._map;
    }

    public void resetRadar() {
        resetRadar(0L);
    }

    /**
     * Both branches dereference _map.app, so a map must be set before this is called.
     */
    protected void updateNotification(boolean enabled, String sensorName) {
        if (enabled) {
            BaseActivity.showNotification(this._map.app, 10, "Weather source: " + sensorName, this.notificationDelay);
        } else {
            BaseActivity.killNotification(this._map.app, 10);
        }

    }

    /**
     * seconds 0 deletes all stored panels of every SingleMap, and any other value is passed on to
     * deletePanels. Either way, in-memory panels are dropped and a redraw is posted, even with no
     * map.
     */
    public void resetRadar(long seconds) {
        if (this._map != null) {
            for (SingleMap map : this._map.allMaps()) {
                if (seconds == 0L) {
                    map.deletePanels();
                } else {
                    map.deletePanels(seconds);
                }
            }

            BaseActivity.killNotification(this._map.app, 10);
        }
        dropPanels();
        this.projection.postDraw();
    }

    public void draw(Canvas canvas, double scale) {
        BaseGeoPoint center = this.projection.getCenterLocation();
        if (this._map == null) {
            return;
        }
        // Re-selects the chart only when the scale changed, no chart is set or the centre has left
        // the chart's bounds, so most frames skip the findMap lookup.
        if ((scale != this.lastScale) || (chart == null) || (!chart.bounds.containsPoint(center.lat, center.lon))) {
            SingleMap map = this._map.findMap(center.lat, center.lon, scale, false);
            this.lastScale = scale;
            setChart(map);
        }
        super.draw(canvas, scale);
    }

    public void draw(Canvas canvas, double scale, Weather weather) {
        draw(canvas, scale);
    }

    public void refresh() {
        dirtyPanels();
    }

    public void viewportChanged(Weather weather) {
    }

    protected void updateNexradInfo(String info) {
        if ((this.iv != null) && (this.iv.msgBox != null)) {
            this.iv.msgBox.setNexrad(info);
        }
    }

    protected void updateNexradLabel(boolean nexradIsCurrent) {
        if ((this.iv != null) && (this.iv.msgBox != null)) {
            this.iv.msgBox.setNexradLabel(nexradIsCurrent);
        }
    }

    /**
     * Returns 0 when no chart is selected.
     */
    public int getSnapshot() {
        return this.chart != null ? this.chart.getVariant() : 0;
    }

    public void setSnapshot(int snapshot) {
        // Does nothing when the selected chart already shows this variant. Otherwise it sets the
        // variant on every SingleMap and on the chart, marks panels dirty and redraws.
        if ((this._map != null) && ((this.chart == null) || (this.chart.getVariant() != snapshot))) {
            for (SingleMap map : this._map.allMaps()) {
                map.setVariant(snapshot);
            }
            if (this.chart != null) {
                this.chart.setVariant(snapshot);
            }
            refresh();
            this.projection.postDraw();
        }
    }
}
