/*
 * Draws four concentric rings around the aircraft, labelled 10, 5, 2 and 1, in distance units or
 * in minutes at the current speed. draw measures how many screen pixels a radial of 100 spans at
 * the marker and scales that to the radius of the 10 ring. drawRing puts the label at the top and
 * bottom of each ring and draws the two side arcs with gaps around the labels. Each element is
 * drawn twice, first with backPaint's wider stroke and then with forePaint.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;

public class RingsLayer
        extends MapPaneDisplayLayer {
    /**
     * null hides the rings, true shows distance rings, and false shows time rings, which appear
     * only in the air.
     */
    private Boolean distance;
    private Paint backPaint = null;
    private Paint forePaint = null;

    public RingsLayer(ImageViewer iv, double scale) {
        super(iv, scale);

        this.backPaint = new Paint();
        this.backPaint.setColor(-1342177280);
        this.backPaint.setStyle(Paint.Style.STROKE);
        this.backPaint.setStrokeWidth(iv.S(4.0D));
        this.backPaint.setStrokeCap(Paint.Cap.ROUND);
        this.backPaint.setAntiAlias(true);
        this.backPaint.setTextAlign(Paint.Align.CENTER);
        this.backPaint.setTextSize(iv.S(16.0D));
        this.backPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.forePaint = new Paint();
        this.forePaint.setStrokeWidth(iv.S(3.0D));
        this.forePaint.setStrokeCap(Paint.Cap.ROUND);
        this.forePaint.setAntiAlias(true);
        this.forePaint.setTextAlign(Paint.Align.CENTER);
        this.forePaint.setTextSize(iv.S(16.0D));
        this.forePaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setRingType(Boolean distance) {
        this.distance = distance;
        this.projection.postDraw();
    }

    public Boolean getRingType() {
        return this.distance;
    }

    /**
     * Both paints get the same size so the outline text and the coloured text line up.
     */
    public void setTextSize(int size) {
        this.backPaint.setTextSize(size);
        this.forePaint.setTextSize(size);
        this.projection.postDraw();
    }

    public void draw(Canvas canvas, double scale) {
        GeoPoint marker = this.iv.getMarkerCurrent();

        if (this.distance == null) {
            return;
        }
        if (marker != null && (this.distance || this.iv.isInTheAir())) {
            PointF origin = this.iv.locToNonrotatedXY(marker.lat, marker.lon);

            BaseGeoPoint p1 = marker.radial(0.0D, 100.0D);
            PointF p1xy = this.iv.locToNonrotatedXY(p1.lat, p1.lon);
            // Pixels per radial 100, measured north and east in unrotated coordinates and
            // averaged, because the projection can stretch the two axes differently.
            float pY = Math.abs(origin.y - p1xy.y);

            BaseGeoPoint p2 = marker.radial(90.0D, 100.0D);
            PointF p2xy = this.iv.locToNonrotatedXY(p2.lat, p2.lon);
            float pX = Math.abs(origin.x - p2xy.x);
            float nmPerSec = (pX + pY) / 2.0F;

            // Rings are centred on the rotated screen position while the radius comes from the
            // unrotated measure, since rotation does not change lengths.
            PointF aircraft = this.iv.locToXY(marker.lat, marker.lon);

            String units = "min";
            if (this.distance) {
                units = BaseActivity.getDistanceUnits();
            }
            // Radius of the 10 ring in pixels. In time mode, 200 px per 100 at 120 kt gives 200 *
            // 120 / 600 = 40 px, so the 5, 2 and 1 rings are 20, 8 and 4 px. Distance mode scales
            // by getUnitFactorFromNM() / 10 instead.
            float seconds = nmPerSec * (!this.distance ? (float) this.iv.getSpeedKT() / 600.0F : (float) BaseActivity.getUnitFactorFromNM() / 10.0F);

            drawRing(canvas, aircraft, seconds, "10 " + units);
            drawRing(canvas, aircraft, seconds / 2.0F, "5 " + units);
            drawRing(canvas, aircraft, seconds / 5.0F, "2 " + units);
            drawRing(canvas, aircraft, seconds / 10.0F, "1 " + units);
        }
    }


    private void drawRing(Canvas canvas, PointF origin, float radius, String txt) {
        Rect bounds = new Rect();
        this.backPaint.getTextBounds(txt, 0, txt.length(), bounds);

        // Angle left open around each label at the top and bottom of the ring
        float stroke = bounds.width() * 126.0F / (3.1415927F * radius);
        if (stroke >= 80.0F) {
            return;
        }
        this.forePaint.setStyle(Paint.Style.FILL);
        this.forePaint.setColor(this.distance ? -15667184 : -16711681);

        // Half the text height moves the baseline down so the label sits roughly centred on the
        // ring line.
        float textNudge = bounds.height() / 2.0F;
        canvas.drawText(txt, origin.x, origin.y - radius + textNudge, this.backPaint);
        canvas.drawText(txt, origin.x, origin.y - radius + textNudge, this.forePaint);

        canvas.drawText(txt, origin.x, origin.y + radius + textNudge, this.backPaint);
        canvas.drawText(txt, origin.x, origin.y + radius + textNudge, this.forePaint);

        RectF circle = new RectF(origin.x - radius, origin.y - radius, origin.x + radius, origin.y + radius);

        this.forePaint.setStyle(Paint.Style.STROKE);

        // Arc angles start at 3 o'clock and run clockwise, so 270 is the top. This pair draws the
        // right side from just past the top label to just before the bottom one, and the next pair
        // draws the left side.
        canvas.drawArc(circle, 270.0F + stroke, 180.0F - 2.0F * stroke, false, this.backPaint);
        canvas.drawArc(circle, 270.0F + stroke, 180.0F - 2.0F * stroke, false, this.forePaint);

        canvas.drawArc(circle, 90.0F + stroke, 180.0F - 2.0F * stroke, false, this.backPaint);
        canvas.drawArc(circle, 90.0F + stroke, 180.0F - 2.0F * stroke, false, this.forePaint);
    }
}
