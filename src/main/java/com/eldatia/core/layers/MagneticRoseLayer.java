/*
 * Draws a compass rose bitmap centred on a map point, turned by the local declination plus the map
 * rotation. On top it draws an HSI needle with a deviation bar and tickmarks, a desired-course
 * marker, a heading marker and a radius distance label. The remaining flight distance picks a
 * phase row, which sets the needle sensitivity, the tick count and whether the label flashes. A
 * single base Matrix places the bitmap, and each overlay copies it and pre-rotates by its own
 * angle, so shapes are built in unscaled bitmap coordinates. The radius label cache is static and
 * shared by all instances.
 */
package com.eldatia.core.layers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.eldatia.core.BaseActivity;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;

/** Draws the magnetic compass rose, the HSI and the desired track on the map. */
public class MagneticRoseLayer extends MapPaneDisplayLayer {
    /**
     * Rows are in rising distance order and draw picks the first whose converted distance is at
     * least the flight distance. The last row (distance -1) is never compared and is the fallback.
     * Columns are label, distance, full-scale sensitivity, ticks per side and a transition flag;
     * only the rows between 3.0 and 4.0 and between 30.0 and 31.0 that step the sensitivity are
     * flagged to flash.
     */
    private final PhaseInfo[] Phases = new PhaseInfo[]{
            new PhaseInfo("A", 3.0f, 0.3f, 3, false),
            new PhaseInfo("T", 3.143f, 0.4f, 5, true),
            new PhaseInfo("T", 3.286f, 0.5f, 5, true),
            new PhaseInfo("T", 3.429f, 0.6f, 5, true),
            new PhaseInfo("T", 3.572f, 0.7f, 5, true),
            new PhaseInfo("T", 3.715f, 0.8f, 5, true),
            new PhaseInfo("T", 3.858f, 0.9f, 5, true),
            new PhaseInfo("T", 4.0f, 1.0f, 5, true),
            new PhaseInfo("T", 30.0f, 1.0f, 5, false),
            new PhaseInfo("E", 30.25f, 2.0f, 5, true),
            new PhaseInfo("E", 30.5f, 3.0f, 5, true),
            new PhaseInfo("E", 30.75f, 4.0f, 5, true),
            new PhaseInfo("E", 31.0f, 5.0f, 5, true),
            new PhaseInfo("E", -1.0f, 5.0f, 5, false)};

    /**
     * Bitmap size and centre are cached once; needle, course and heading shapes are laid out
     * against these before a matrix maps them to screen.
     */
    Bitmap mCompassBitmap = null;
    int mCompassWidth = 0;
    int mCompassHeight = 0;
    int mCompassCenterX = 0;
    int mCompassCenterY = 0;

    Paint mCdiPaint = null, mCdiBackPaint = null;
    Paint mDeviceHdgPaint = null, mPlaneHdgPaint = null;
    Paint mCoursePaint = null, mTickPaint = null, mTickBackPaint = null;

    /**
     * Point where declination was last sampled; moving more than 5000 from it, as measured by
     * distanceToM, replaces it and clears the radius cache.
     */
    GeoPoint mDeclinationPos = null;

    boolean mShowHSI = true;
    /**
     * Head, tick and stem sizes are multiples of outlineWidth (1% of bitmap height); mHSIScale
     * shrinks the whole HSI inside the rose.
     */
    float mHSIScale = 0.85f;
    float mHSIHead = 4.0f;
    float mHSITick = 0.7f;
    float mHSIStem = 0.8f;

    /**
     * draw recomputes these when radiusDist is 0 or the scale differs from prevScale.
     */
    private static Rect radiusTxBounds = new Rect();
    private static String radiusLabel, radiusUnit;
    private static float radiusDist;
    private static double prevScale = 0;

    /**
     * With one frame on and one off, a transition label shows on alternate draws.
     */
    private static int flashCounter;
    private static final int flashOn = 1;
    private static final int flashOff = 1;

    /**
     * The bitmap must be decoded first because the cached sizes come from it, and setTextSize
     * needs the tick paints already created.
     */
    public MagneticRoseLayer(ImageViewer parent, double offset) {
        super(parent, offset);

        Resources res = parent.getContext().getResources();

        // Create compass bitmap;
        mCompassBitmap = Util.decodeBitmapResource(res, R.drawable.compass, false);

        mCompassWidth = mCompassBitmap.getWidth();
        mCompassHeight = mCompassBitmap.getHeight();
        mCompassCenterX = Math.round(mCompassWidth / 2);
        mCompassCenterY = Math.round(mCompassHeight / 2);

        mCdiPaint = new Paint();
        mCdiPaint.setColor(0xd000a000);
        mCdiPaint.setStyle(Paint.Style.FILL);
        mCdiPaint.setAntiAlias(true);
        mCdiPaint.setTextAlign(Paint.Align.LEFT);
        mCdiPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mCdiBackPaint = new Paint();
        mCdiBackPaint.setColor(0xd0000000);
        mCdiBackPaint.setStyle(Paint.Style.STROKE);
        mCdiBackPaint.setAntiAlias(true);
        mCdiBackPaint.setTextAlign(Paint.Align.LEFT);
        mCdiBackPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTickPaint = new Paint();
        mTickPaint.setColor(0xff000000);
        mTickPaint.setStyle(Paint.Style.FILL);
        mTickPaint.setAntiAlias(true);
        mTickPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mTickBackPaint = new Paint();
        mTickBackPaint.setColor(0xffffffff);
        mTickBackPaint.setStyle(Paint.Style.STROKE);
        mTickBackPaint.setAntiAlias(true);
        mTickBackPaint.setTypeface(Typeface.DEFAULT_BOLD);

        setTextSize(parent.getLayerTextSize());

        // Device heading (android)
        mDeviceHdgPaint = new Paint();
        mDeviceHdgPaint.setColor(0xd0ff0000);
        mDeviceHdgPaint.setAntiAlias(true);

        // Plane heading
        mPlaneHdgPaint = new Paint();
        mPlaneHdgPaint.setColor(0xd00000ff);
        mPlaneHdgPaint.setAntiAlias(true);

        // Selected course
        mCoursePaint = new Paint();
        mCoursePaint.setColor(0x70ffffff);
        mCoursePaint.setStyle(Paint.Style.FILL);
        mCoursePaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas c, double scale) {
        // Centres the rose and passes no deviation, heading, course or distance, so only the rose,
        // radius and heading marker are drawn, using the last phase.
        draw(c, scale, Math.round(iv.getMyWidth() / 2), Math.round(iv.getMyHeight() / 2), null, null, null, null, null);
    }

    public void setShowHSI(boolean showHSI) {
        mShowHSI = showHSI;
    }

    public void draw(Canvas c, double scale, int x, int y, Float cdiDeviationNM, Float hdt, Float asi, Integer course, Float phaseFlightDistance) {
        // The rose is a square two thirds of the viewer's smaller side; roseSize is its
        // half-width.
        float hsiSize = (float) Math.min(iv.getMyWidth(), iv.getMyHeight()) / 1.5f; // HSI is a square
        float roseSize = hsiSize / 2f;

        // Skip if the rose lies outside the viewport
        boolean xVisible = (x + roseSize >= 0) && (x - roseSize <= iv.getMyWidth());
        boolean yVisible = (y + roseSize >= 0) && (y - roseSize <= iv.getMyHeight());
        if (!xVisible || !yVisible) return;

        // Now for the set of flight phases
        int index = Phases.length - 1;
        // Example, assuming the unit conversion leaves values unchanged: a distance of 3.5 skips
        // row 3 (3.429) and stops at row 4 (3.572), giving sensitivity 0.7, five ticks and
        // flashing. Anything past 31.0 ends the loop on the last row.
        if (phaseFlightDistance != null) {
            for (index = 0; index < Phases.length - 1; ++index) {
                if (Phases[index].getDistance() >= phaseFlightDistance) break;
            }
        }

        // Compass face
        GeoPoint currentPos = (GeoPoint) iv.xyToLoc(x, y);
        if (mDeclinationPos == null || currentPos.distanceToM(mDeclinationPos) > 5000) {
            mDeclinationPos = currentPos;
            resetRadiusData();
        }

        // The radius is the mean ground distance from the centre to the rose's east and north
        // edges. At 10 or more it rounds to a whole number (12.4 gives 12); below that one decimal
        // stays (3.46 gives 3.5).
        if (radiusDist == 0 || prevScale != scale) {
            GeoPoint p1 = (GeoPoint) currentPos;
            GeoPoint p2 = (GeoPoint) iv.xyToLoc(x + roseSize, y);
            radiusDist = p1.distanceToMiles(p2);
            p2 = (GeoPoint) iv.xyToLoc(x, y - roseSize);
            radiusDist += p1.distanceToMiles(p2);
            radiusDist /= 2;
            prevScale = scale;

            if (radiusDist >= 10) {
                radiusLabel = String.format("%d%s", Math.round(radiusDist), BaseActivity.getDistanceUnits());
            } else {
                radiusLabel = String.format("%.1f%s", Math.round(radiusDist * 10) / 10.0f, BaseActivity.getDistanceUnits());
            }
            mTickBackPaint.getTextBounds(radiusLabel, 0, radiusLabel.length(), radiusTxBounds);
        }

        final float declination = mDeclinationPos.getDeclination() + iv.getMapRotation().degrees;

        // Draw compass
        float compassScale = hsiSize / mCompassHeight;
        // Rotate about the bitmap centre, scale the height to hsiSize, then move the top-left to
        // (x - roseSize, y - roseSize), which lands the bitmap centre on (x, y).
        Matrix matrix = new Matrix();
        matrix.postRotate(declination, mCompassCenterX, mCompassCenterY);
        matrix.postScale(compassScale, compassScale);
        matrix.postTranslate(x - roseSize, y - roseSize);
        c.drawBitmap(mCompassBitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        float outlineWidth = mCompassHeight / 100f;
        float needleFatness = mHSIHead * outlineWidth;
        float stemFatness = mHSIStem * outlineWidth;
        float tickSize = mHSITick * outlineWidth;
        mCdiBackPaint.setStrokeWidth(stemFatness / 2);
        mTickBackPaint.setStrokeWidth(stemFatness);

        // If hdt provided then draw CDI needle
        if (mShowHSI && hdt != null) {
            float hsiRadius = mHSIScale * mCompassWidth / 2f;
            float hsiDeviationPixels = 0;
            if (cdiDeviationNM != null) {
                // One sensitivity equals full scale: a deviation of 0.35 with sensitivity 0.7
                // gives half of hsiRadius, and larger values clamp at the edge.
                hsiDeviationPixels = cdiDeviationNM * hsiRadius / Phases[index].getSensitivity();

                // Keep the deflection within the HSI radius
                hsiDeviationPixels = Math.max(-hsiRadius, hsiDeviationPixels);
                hsiDeviationPixels = Math.min(hsiRadius, hsiDeviationPixels);
            }
            Path hsiNeedle = constructNeedle(needleFatness, stemFatness, hsiDeviationPixels);
            float[] hsiTickmarks = constructTickmarks(hsiRadius, Phases[index].hsiTicks);

            // Pre-rotating by hdt and pre-scaling by mHSIScale about the bitmap centre turns the
            // needle relative to the rose and shrinks it inside; the tick points go through the
            // same mapping into screen coordinates.
            Matrix cdiMat = new Matrix(matrix);
            cdiMat.preRotate(hdt, mCompassCenterX, mCompassCenterY);
            cdiMat.preScale(mHSIScale, mHSIScale, mCompassCenterX, mCompassCenterY);
            hsiNeedle.transform(cdiMat);
            cdiMat.mapPoints(hsiTickmarks);

            // If in transition zone then flash the phase label
            flashCounter = Phases[index].transition ? ++flashCounter % (flashOff + flashOn) : 0;
            if (flashCounter < flashOn) {
                mCdiPaint.setTextSize(iv.S(iv.getPlaneTextSize()));
                mCdiBackPaint.setTextSize(iv.S(iv.getPlaneTextSize()));

                Rect cdiTxBounds = new Rect();
                final String label = Phases[index].label;
                mCdiPaint.getTextBounds(label, 0, Phases[index].label.length(), cdiTxBounds);

                c.save();
                // CDI has a hdt rotation
                c.rotate(hdt + declination, x, y);
                float labelX = x + stemFatness * 8;
                float labelY = y - roseSize * 0.6f;
                c.drawText(label, labelX, labelY + cdiTxBounds.height(), mCdiBackPaint);
                c.drawText(Phases[index].label, labelX, y - roseSize * .6f + cdiTxBounds.height(), mCdiPaint);
                c.restore();
            }

            for (int i = 0; i < hsiTickmarks.length; i += 2) {
                c.drawCircle(hsiTickmarks[i], hsiTickmarks[i + 1], tickSize * compassScale, mTickBackPaint);
                c.drawCircle(hsiTickmarks[i], hsiTickmarks[i + 1], tickSize * compassScale, mTickPaint);
            }

            c.drawPath(hsiNeedle, mCdiBackPaint);
            c.drawPath(hsiNeedle, mCdiPaint);
        }

        // Desired course for next waypoint
        if (course != null && course > 0) {
            Matrix courseMat = new Matrix(matrix);
            courseMat.preRotate(course, mCompassCenterX, mCompassCenterY);

            Path coursePath = new Path();
            coursePath.moveTo(mCompassCenterX, 2 * outlineWidth);
            coursePath.lineTo(mCompassCenterX - 1.5f * needleFatness, 7 * outlineWidth);
            coursePath.lineTo(mCompassCenterX + 1.5f * needleFatness, 7 * outlineWidth);
            coursePath.lineTo(mCompassCenterX, 2 * outlineWidth);
            mCoursePaint.setAlpha(iv.getPlaneTransparency());

            coursePath.transform(courseMat);
            c.drawPath(coursePath, mCdiBackPaint);
            c.drawPath(coursePath, mCoursePaint);
        }

        showRadius(c, x, y, roseSize);
        showMagneticHeading(c, matrix, needleFatness);
    }

    /**
     * Returns 2*hsiTicks+1 x,y pairs on the centre line, spread evenly across plus or minus the
     * given radius. For five ticks, i steps 0..20 over a divisor of 10: i=0 gives cx-r, i=10 gives
     * cx, i=20 gives cx+r, spacing r/5.
     */
    private float[] constructTickmarks(float hsiDeviationPixels, int hsiTicks) {
        float[] result = new float[(((hsiTicks * 2) + 1) * 2)];

        hsiTicks *= 2;
        for (int i = 0; i < result.length; i += 2) {
            result[i] = mCompassCenterX - hsiDeviationPixels + (i * hsiDeviationPixels) / hsiTicks;
            result[i + 1] = mCompassCenterY;
        }

        return result;
    }

    /**
     * Three closed subpaths in bitmap coordinates, with y growing downward. An arrowhead and upper
     * stem run from the top to quarter height, the deviation bar from quarter to three-quarter
     * height is shifted left by the deflection, and a lower stem runs to the bottom.
     */
    private Path constructNeedle(float needleFatness, float stemFatness, float hsiDeviationPixels) {
        Path hsiNeedle = new Path();

        hsiNeedle.moveTo(mCompassCenterX, 0);
        hsiNeedle.lineTo(mCompassCenterX + needleFatness, needleFatness * 2);
        hsiNeedle.lineTo(mCompassCenterX + stemFatness, needleFatness * 2);
        hsiNeedle.lineTo(mCompassCenterX + stemFatness, mCompassHeight / 4f);
        hsiNeedle.lineTo(mCompassCenterX - stemFatness, mCompassHeight / 4f);
        hsiNeedle.lineTo(mCompassCenterX - stemFatness, needleFatness * 2);
        hsiNeedle.lineTo(mCompassCenterX - needleFatness, needleFatness * 2);
        hsiNeedle.lineTo(mCompassCenterX, 0);

        hsiNeedle.moveTo(mCompassCenterX - hsiDeviationPixels - stemFatness, mCompassHeight / 4f);
        hsiNeedle.lineTo(mCompassCenterX - hsiDeviationPixels + stemFatness, mCompassHeight / 4f);
        hsiNeedle.lineTo(mCompassCenterX - hsiDeviationPixels + stemFatness, (3 * mCompassHeight) / 4f);
        hsiNeedle.lineTo(mCompassCenterX - hsiDeviationPixels - stemFatness, (3 * mCompassHeight) / 4f);
        hsiNeedle.lineTo(mCompassCenterX - hsiDeviationPixels - stemFatness, mCompassHeight / 4f);

        hsiNeedle.moveTo(mCompassCenterX - stemFatness, (3 * mCompassHeight) / 4f);
        hsiNeedle.lineTo(mCompassCenterX + stemFatness, (3 * mCompassHeight) / 4f);
        hsiNeedle.lineTo(mCompassCenterX + stemFatness, mCompassHeight);
        hsiNeedle.lineTo(mCompassCenterX - stemFatness, mCompassHeight);
        hsiNeedle.lineTo(mCompassCenterX - stemFatness, (3 * mCompassHeight) / 4f);

        return hsiNeedle;
    }

    /** Render radius distance at the lower right of the compass */
    private void showRadius(Canvas c, int x, int y, float hsiSize) {
        // The last argument receives roseSize, so the label is right-aligned on the rose's right
        // edge with its baseline on the bottom edge.
        float rx = x + hsiSize - radiusTxBounds.width();
        float ry = y + hsiSize;
        c.drawText(radiusLabel, rx, ry, mTickBackPaint);
        c.drawText(radiusLabel, rx, ry, mTickPaint);
    }

    private void resetRadiusData() {
        radiusDist = 0;
        radiusUnit = null;
        prevScale = 0;
    }

    /**
     * Skipped when the heading is below 0. A nonzero offset is added and switches to the plane
     * colour. The triangle's tip touches the bitmap top and its base lies height/40 beyond it,
     * pointing inward.
     */
    private void showMagneticHeading(Canvas c, Matrix matrix, float needleFatness) {
        // Magnetic heading, if available
        int compassHdg = iv.getCompassHeading();
        int compassOffset = iv.getCompassOffset();

        if (compassHdg > -1) {
            Paint hdgPaint = mDeviceHdgPaint;

            // If an offset is set then use plane color
            if (compassOffset != 0) {
                compassHdg += compassOffset;
                hdgPaint = mPlaneHdgPaint;
            }

            Matrix hdgMat = new Matrix(matrix);
            hdgMat.preRotate(compassHdg, mCompassCenterX, mCompassCenterY);

            Path hdgPath = new Path();
            hdgPath.moveTo(mCompassCenterX, 0);
            hdgPath.lineTo(mCompassCenterX - needleFatness * .7f, -mCompassHeight / 40);
            hdgPath.lineTo(mCompassCenterX + needleFatness * .7f, -mCompassHeight / 40);
            hdgPath.lineTo(mCompassCenterX, 0);

            hdgPath.transform(hdgMat);
            c.drawPath(hdgPath, hdgPaint);
        }
    }

    /**
     * The tick paints also draw the radius label, so clearing the cache forces its bounds to be
     * measured again.
     */
    public void setTextSize(int size) {
        mTickBackPaint.setTextSize(size);
        mTickPaint.setTextSize(size);
        resetRadiusData();
    }

    /**
     * The getters pass stored values through BaseActivity.getMilesFromNM, so draw compares
     * converted values.
     */
    private class PhaseInfo {
        public String label;
        public float distance; // in nm
        public float sensitivity;
        public int hsiTicks;
        public boolean transition;

        public float getDistance() {
            return (float) (BaseActivity.getMilesFromNM(distance));
        }

        public float getSensitivity() {
            return (float) (BaseActivity.getMilesFromNM(sensitivity));
        }

        public PhaseInfo(String label, float distance, float sensitivity, int hsiTicks, boolean transition) {
            this.label = label;
            this.distance = distance;
            this.sensitivity = sensitivity;
            this.hsiTicks = hsiTicks;
            this.transition = transition;
        }
    }
}
