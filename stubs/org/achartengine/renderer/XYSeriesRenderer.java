// Stand-in for AChartEngine's XYSeriesRenderer (the library is not served by any registry here):
// keeps how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private boolean fillBelowLine;
    private int fillBelowLineColor = Color.argb(125, 0, 0, 200);
    private boolean fillPoints;
    private PointStyle pointStyle;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }

    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

    public boolean isFillBelowLine() { return fillBelowLine; }
    public void setFillBelowLine(boolean fill) { this.fillBelowLine = fill; }

    public int getFillBelowLineColor() { return fillBelowLineColor; }
    public void setFillBelowLineColor(int color) { this.fillBelowLineColor = color; }

    public boolean isFillPoints() { return fillPoints; }
    public void setFillPoints(boolean fill) { this.fillPoints = fill; }

    /** Null (the default) draws no point markers. */
    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle style) { this.pointStyle = style; }
}
