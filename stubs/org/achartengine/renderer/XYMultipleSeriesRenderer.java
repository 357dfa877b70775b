// Stand-in for AChartEngine's XYMultipleSeriesRenderer (the library is not served by any registry
// here): keeps the axes, labels, titles, grid, colours and series renderers of one chart.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final List<Double> yTextLabelValues = new ArrayList<Double>();
    private final List<String> yTextLabels = new ArrayList<String>();
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private boolean fitLegend;
    /**
     * These bounds start at 0 and are never taken from the data. AChartEngine fits any axis bound
     * that is not set to the series values. Here, with both bounds of an axis left at 0, that axis
     * gets no ticks and is mapped with a span of 1.
     */
    private double xMin, xMax, yMin, yMax;
    private int xLabels = 5;
    private int yLabels = 5;
    private boolean showGrid;
    private boolean showCustomTextGrid;
    private boolean applyBackgroundColor;
    private boolean antialiasing = true;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int[] margins = new int[] {20, 30, 10, 20};
    private float pointSize = 3;
    // Kept as set; the stand-in view neither pans nor zooms.
    private boolean panX = true, panY = true, zoomX = true, zoomY = true;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getSeriesRendererCount() { return renderers.size(); }

    public String getChartTitle() { return chartTitle; }
    public void setChartTitle(String title) { this.chartTitle = title; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setChartTitleTextSize(float size) { this.chartTitleTextSize = size; }

    public String getXTitle() { return xTitle; }
    public void setXTitle(String title) { this.xTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setYTitle(String title) { this.yTitle = title; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setAxisTitleTextSize(float size) { this.axisTitleTextSize = size; }

    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { this.labelsTextSize = size; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsColor(int color) { this.labelsColor = color; }

    public float getLegendTextSize() { return legendTextSize; }
    public void setLegendTextSize(float size) { this.legendTextSize = size; }
    /** True makes room for the legend below the bottom margin instead of drawing it inside. */
    public boolean isFitLegend() { return fitLegend; }
    public void setFitLegend(boolean fit) { this.fitLegend = fit; }

    public double getXAxisMin() { return xMin; }
    public void setXAxisMin(double min) { this.xMin = min; }
    public double getXAxisMax() { return xMax; }
    public void setXAxisMax(double max) { this.xMax = max; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMin(double min) { this.yMin = min; }
    public double getYAxisMax() { return yMax; }
    public void setYAxisMax(double max) { this.yMax = max; }

    /** Approximate number of numeric labels on each axis; 0 shows none. */
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { this.xLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { this.yLabels = count; }

    /** A label of its own text at the given y value. */
    public void addYTextLabel(double y, String text) {
        yTextLabelValues.add(y);
        yTextLabels.add(text);
    }
    public int getYTextLabelCount() { return yTextLabels.size(); }
    public double getYTextLabelValue(int index) { return yTextLabelValues.get(index); }
    public String getYTextLabel(int index) { return yTextLabels.get(index); }

    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean show) { this.showGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setShowCustomTextGrid(boolean show) { this.showCustomTextGrid = show; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { this.gridColor = color; }

    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { this.applyBackgroundColor = apply; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { this.marginsColor = color; }
    public int getAxesColor() { return axesColor; }
    public void setAxesColor(int color) { this.axesColor = color; }

    public boolean isAntialiasing() { return antialiasing; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }

    /** Top, left, bottom, right, in pixels. */
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }

    public float getPointSize() { return pointSize; }
    public void setPointSize(float size) { this.pointSize = size; }

    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
}
