/*
 * Draws a Pirep icon at each report's location and returns the report under a tap. viewportChanged
 * fetches the reports in the current boundary from Weather and swaps them into visiblePireps under
 * the write lock. draw and onTouch read that list under the read lock. Both use the same
 * icon-sized box centred on the projected location, so a tap hits what was drawn.
 */
package com.eldatia.core.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;
import com.eldatia.core.Util;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Weather;

import java.util.Collection;
import java.util.LinkedList;

public class PirepLayer
        extends MapPaneDisplayLayer
        implements WeatherLayer, DisplayLayer.HandleTouchEvent {
    private Paint bitmapPaint;
    private Paint textPaint;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Null until the first viewportChanged, which only ever stores a list, possibly an empty one.
     */
    private Collection<Pirep> visiblePireps;
    private Bitmap pirepIcon;

    public PirepLayer(ImageViewer iv, double scale) {
        super(iv, scale);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setColor(-788594688);

        this.textPaint = new Paint();
        this.textPaint.setARGB(255, 255, 255, 255);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(S(14));
        this.textPaint.setTypeface(Typeface.DEFAULT);
        this.textPaint.setColor(-16777216);

        this.fillPaint = new Paint();
        this.fillPaint.setColor(-1);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.strokePaint = new Paint();
        this.strokePaint.setStrokeWidth(S(2));
        this.strokePaint.setColor(-16777216);
        this.strokePaint.setStyle(Paint.Style.STROKE);

        this.pirepIcon = Util.decodeBitmapResource(iv.getResources(), R.drawable.pirep);
    }

    public void draw(Canvas canvas, double scale, Weather weather) {
        if (this.visiblePireps == null) {
            return;
        }
        // Each icon is centred on its projected point; postDraw is requested when layerDataRead
        // returns false.
        if (!layerDataRead(new Runnable() {
            public void run() {
                int width = PirepLayer.this.pirepIcon.getWidth();
                int height = PirepLayer.this.pirepIcon.getHeight();

                for (Pirep pirep : PirepLayer.this.visiblePireps) {
                    PointF xy = PirepLayer.this.iv.locToXY(pirep.location.lat, pirep.location.lon);

                    canvas.drawBitmap(PirepLayer.this.pirepIcon, xy.x - width / 2, xy.y - height / 2, PirepLayer.this.bitmapPaint);
                }
            }
        })) {
            this.projection.postDraw();
        }
    }

    /**
     * Delegates with no Weather; the drawing comes from the list cached by viewportChanged either
     * way.
     */
    public void draw(Canvas canvas, double scale) {
        draw(canvas, scale, null);
    }

    public Object onTouch(MotionEvent ev) {
        // tryLock does not wait, so a tap while the list is being swapped, or before any list
        // exists, returns null.
        if ((this.visiblePireps == null) || (!this.layerDataLock.readLock().tryLock())) {
            return null;
        }
        try {
            float screenX = ev.getX();
            float screenY = ev.getY();

            int width = this.pirepIcon.getWidth();
            int height = this.pirepIcon.getHeight();
            RectF box = new RectF();

            // The first report in list order whose box contains the touch wins, so overlapping
            // icons resolve to the earlier report.
            for (Pirep pirep : this.visiblePireps) {
                PointF xy = this.iv.locToXY(pirep.location.lat, pirep.location.lon);

                box.left = xy.x - width / 2;
                box.right = (xy.x + width / 2);
                box.top = (xy.y - height / 2);
                box.bottom = (xy.y + height / 2);
                if (box.contains(screenX, screenY)) {
                    return pirep;
                }
            }

        } finally {
            // Unlocking here is correct only because the failed-tryLock case returned before the
            // try.
            this.layerDataLock.readLock().unlock();
        }

        return null;
    }

    public void drawTouch(Canvas canvas, double scale, Object touched) {
    }

    public void viewportChanged(Weather weather) {
        if (this.iv == null) {
            return;
        }
        // The fetch runs under the read lock, and only the reference swap takes the write lock.
        // With no weather, or with pireps hidden, an empty list is published so the old icons
        // disappear.
        final LinkedList<Pirep> tempPireps = new LinkedList<>();
        layerDataRead(new Runnable() {
            public void run() {
                if ((weather != null) && (weather.getShowPireps())) {
                    tempPireps.addAll(weather.getPireps(PirepLayer.this.iv.getLatLonBoundary()));
                }
            }
        });
        layerDataWrite(new Runnable() {
            public void run() {
                PirepLayer.this.visiblePireps = tempPireps;
            }
        });
    }

    public void refresh() {
    }
}
