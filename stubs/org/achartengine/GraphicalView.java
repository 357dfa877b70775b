// Stand-in for AChartEngine's GraphicalView (the library is not served by any registry here):
// a view that draws an XY line chart from a dataset and the renderer that goes with it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.ArrayList;
import java.util.List;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();
    private final RectF plot = new RectF();

    /**
     * AChartEngine's GraphicalView is built from a chart object that ChartFactory makes, while
     * this one takes the dataset and renderer itself and can only draw a line chart.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int[] margins = renderer.getMargins();
        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());

        double[] xTicks = ticks(renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getXLabels());
        double[] yTicks = ticks(renderer.getYAxisMin(), renderer.getYAxisMax(), renderer.getYLabels());

        // The left margin grows when the y labels and the y title would not fit in it.
        paint.setTextSize(renderer.getLabelsTextSize());
        float labelWidth = 0;
        for (double y : yTicks)
            labelWidth = Math.max(labelWidth, paint.measureText(label(y, yTicks)));
        for (int i = 0; i < renderer.getYTextLabelCount(); i++)
            labelWidth = Math.max(labelWidth, paint.measureText(renderer.getYTextLabel(i)));
        float gap = renderer.getLabelsTextSize() / 3;
        float yTitleWidth = renderer.getYTitle().isEmpty() ? 0 : renderer.getAxisTitleTextSize() * 1.3f;
        float left = Math.max(margins[1], yTitleWidth + labelWidth + 2 * gap);

        paint.setTextSize(renderer.getLegendTextSize());
        List<float[]> legend = layoutLegend(left, width);
        float legendHeight = legend.isEmpty() ? 0 : legend.get(legend.size() - 1)[1] + renderer.getLegendTextSize() * 0.5f;
        float bottom = height - margins[2] - (renderer.isFitLegend() ? legendHeight : 0);
        plot.set(left, margins[0], width - margins[3], bottom);

        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getMarginsColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }

        // Grid
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(renderer.getGridColor());
        if (renderer.isShowGrid()) {
            for (double x : xTicks)
                canvas.drawLine(toX(x), plot.top, toX(x), plot.bottom, paint);
            for (double y : yTicks)
                canvas.drawLine(plot.left, toY(y), plot.right, toY(y), paint);
        }
        if (renderer.isShowCustomTextGrid()) {
            for (int i = 0; i < renderer.getYTextLabelCount(); i++) {
                double y = renderer.getYTextLabelValue(i);
                if (inY(y))
                    canvas.drawLine(plot.left, toY(y), plot.right, toY(y), paint);
            }
        }

        // Axes
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        // Axis labels
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (double x : xTicks)
            canvas.drawText(label(x, xTicks), toX(x), plot.bottom + gap + renderer.getLabelsTextSize(), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        float textCenter = renderer.getLabelsTextSize() / 3;
        for (double y : yTicks)
            canvas.drawText(label(y, yTicks), plot.left - gap, toY(y) + textCenter, paint);
        for (int i = 0; i < renderer.getYTextLabelCount(); i++) {
            double y = renderer.getYTextLabelValue(i);
            if (inY(y))
                canvas.drawText(renderer.getYTextLabel(i), plot.left - gap, toY(y) + textCenter, paint);
        }

        // Titles
        paint.setTextAlign(Paint.Align.CENTER);
        if (!renderer.getChartTitle().isEmpty()) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(renderer.getChartTitle(), width / 2f, renderer.getChartTitleTextSize(), paint);
        }
        paint.setTextSize(renderer.getAxisTitleTextSize());
        if (!renderer.getXTitle().isEmpty())
            canvas.drawText(renderer.getXTitle(), plot.centerX(),
                    plot.bottom + gap + renderer.getLabelsTextSize() + gap + renderer.getAxisTitleTextSize(), paint);
        if (!renderer.getYTitle().isEmpty()) {
            canvas.save();
            canvas.rotate(-90, renderer.getAxisTitleTextSize(), plot.centerY());
            canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(), plot.centerY(), paint);
            canvas.restore();
        }

        // Series, paired with the renderers by position
        canvas.save();
        canvas.clipRect(plot);
        // Series that have no renderer, and renderers that have no series, are skipped here.
        // AChartEngine's ChartFactory instead throws an IllegalArgumentException when the dataset
        // and the renderer hold different numbers of series.
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            if (series.getItemCount() == 0)
                continue;
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float px = toX(series.getX(i));
                float py = toY(series.getY(i));
                if (i == 0)
                    line.moveTo(px, py);
                else
                    line.lineTo(px, py);
            }
            if (r.isFillBelowLine()) {
                // Closed down to the bottom of the plot; a series that ends where it starts fills
                // its own outline.
                Path fill = new Path(line);
                fill.lineTo(toX(series.getX(series.getItemCount() - 1)), plot.bottom);
                fill.lineTo(toX(series.getX(0)), plot.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(r.getFillBelowLineColor());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r.getLineWidth());
            paint.setColor(r.getColor());
            canvas.drawPath(line, paint);
            if (r.getPointStyle() == PointStyle.CIRCLE) {
                paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                for (int i = 0; i < series.getItemCount(); i++)
                    canvas.drawCircle(toX(series.getX(i)), toY(series.getY(i)), renderer.getPointSize(), paint);
            }
        }
        canvas.restore();

        // Legend at the bottom of the view: a short line in the series colour, then the title
        paint.setTextSize(renderer.getLegendTextSize());
        paint.setTextAlign(Paint.Align.LEFT);
        float top = height - legendHeight;
        float sample = renderer.getLegendTextSize() * 1.5f;
        for (int s = 0; s < legend.size(); s++) {
            float x = legend.get(s)[0];
            float y = top + legend.get(s)[1];
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s < count ? Math.min(renderer.getSeriesRendererAt(s).getLineWidth(), renderer.getLegendTextSize() / 4) : 1);
            paint.setColor(s < count ? renderer.getSeriesRendererAt(s).getColor() : renderer.getLabelsColor());
            canvas.drawLine(x, y - textCenter, x + sample, y - textCenter, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(dataset.getSeriesAt(s).getTitle(), x + sample + gap, y, paint);
        }
    }

    /**
     * Places the legend entries in rows from the left edge of the plot, wrapping at the view's
     * width. Each entry is {x, baseline below the top of the legend}; paint holds the legend text size.
     */
    private List<float[]> layoutLegend(float left, int width) {
        List<float[]> entries = new ArrayList<float[]>();
        float size = renderer.getLegendTextSize();
        float x = left;
        float row = size * 1.2f;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            float w = size * 1.5f + size / 3 + paint.measureText(dataset.getSeriesAt(s).getTitle()) + size;
            if (x > left && x + w > width) {
                x = left;
                row += size * 1.5f;
            }
            entries.add(new float[] {x, row});
            x += w;
        }
        return entries;
    }

    private float toX(double x) {
        double span = renderer.getXAxisMax() - renderer.getXAxisMin();
        if (span == 0)
            span = 1;
        return (float) (plot.left + (x - renderer.getXAxisMin()) / span * plot.width());
    }

    private float toY(double y) {
        double span = renderer.getYAxisMax() - renderer.getYAxisMin();
        if (span == 0)
            span = 1;
        return (float) (plot.bottom - (y - renderer.getYAxisMin()) / span * plot.height());
    }

    private boolean inY(double y) {
        return y >= renderer.getYAxisMin() && y <= renderer.getYAxisMax();
    }

    /** Round-numbered label values between min and max, about count of them. */
    private static double[] ticks(double min, double max, int count) {
        if (count <= 0 || !(max > min))
            return new double[0];
        double step = niceStep((max - min) / count);
        List<Double> values = new ArrayList<Double>();
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step)
            values.add(v);
        double[] ticks = new double[values.size()];
        for (int i = 0; i < ticks.length; i++)
            ticks[i] = values.get(i);
        return ticks;
    }

    /** 1, 2 or 5 times a power of ten, nearest to raw. */
    private static double niceStep(double raw) {
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        if (normal < 1.5)
            return magnitude;
        if (normal < 3)
            return 2 * magnitude;
        if (normal < 7)
            return 5 * magnitude;
        return 10 * magnitude;
    }

    /** The value with as many decimals as the step between the ticks needs. */
    private static String label(double value, double[] ticks) {
        double step = ticks.length > 1 ? ticks[1] - ticks[0] : 1;
        int decimals = (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9));
        return String.format("%." + decimals + "f", value);
    }
}
