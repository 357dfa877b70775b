/*
 * Shows a decoded plate image in an ImageView whose Matrix is driven by pan, pinch, double-tap and
 * optional zoom-button input, with page-flip arrows, freehand scribbles and a GPS position marker
 * drawn on top. The constructor decodes the bitmap from the supplied stream, looks up
 * geo-referencing for its size, restores saved scribbles from the plate_scribbles table and wires
 * a double-tap detector. Touch moves change the in-progress fields newscale, xpos and ypos, which
 * the matrix, PlateDrawing's coordinate conversions and the marker all read. On release, sanitize
 * clamps them and commits them to totalscale, xstartpos and ystartpos. The scales stay zero until
 * the view has a size, and suspend and resume release and re-decode the plate bitmap.
 */
package com.eldatia.core;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself as its own touch listener each time a bitmap is loaded, so onTouch handles
 * every gesture on this view.
 */
public class PlateViewer extends ImageView implements View.OnTouchListener {
    /**
     * Receives page - 1 or page + 1 when a flip arrow is pressed; this viewer's own page field is
     * not changed by that call.
     */
    public interface OnSetPage {
        public void requestPage(int page);
    }
    /**
     * Called once in the constructor and again on each resume; the returned stream is closed after
     * decoding, so each call must hand back a fresh stream.
     */
    public interface GetInputStream {
        public InputStream getInputStream();
    }
    /**
     * Told true when draw() enters scribble mode and false when done() leaves it.
     */
    public interface DrawingModeCallback {
        public void setDrawingMode(boolean amDrawing);
    }
    // Border around the page-flip and zoom buttons
    private static float pageBorder = BaseActivity.S(6.0f);
    /**
     * The paints and bitmaps below are static, so every PlateViewer shares them, and discard()
     * recycles them for any other viewer still using them.
     */
    private static Paint filler = new Paint();
    private static Paint texter = new Paint();
    private static Paint arrows = new Paint();
    private static Bitmap leftarrow = null, rightarrow = null;
    private static Rect leftRect = null, rightRect = null;
    private static Bitmap planeBitmap = null;
    private static Rect zoomoutRect = null, zoominRect = null;
    private static Bitmap zoomin = null, zoomout = null;

    /**
     * Plate-pixel coordinates from geo.map for the latest fix, or null when there is no fix or no
     * geo-referencing, which hides the marker.
     */
    private float[] coords;
    /**
     * A trueCrs of exactly zero makes onDraw draw a circle instead of the rotated airplane bitmap.
     */
    private double magCrs, trueCrs;
    private Paint positionPaint;
    private GeoRef geo;
    private OnSetPage setpage;
    private Matrix matrix = new Matrix();
    private boolean zoomButtons;
    private GestureDetector doubleTapDetector;
    private Paint drawingPaint;
    /**
     * Index into EldaTiaActivity.PlaneShapes; planesize picks one of three icon sizes and
     * planetrans is the marker's alpha out of 255.
     */
    private int planeshape = 0;
    private int planetrans = 170;
    private int planesize = 2;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    /**
     * Screen point of the ACTION_DOWN in drawing mode; set back to null once a stroke has been
     * started from it.
     */
    PointF lastStart = null;
    private PointF mid = new PointF();
    private Bitmap plateBitmap;
    private boolean amDrawing = false;

    private Drawing drawing = new PlateDrawing();
    /**
     * totalscale is the committed scale and newscale the scale during a gesture; xstartpos and
     * ystartpos are the committed translation and xpos and ypos the in-progress one. A minscale of
     * zero means the view has not been measured yet.
     */
    private float totalscale = 1.0f, newscale = 1.0f, oldDist = 1.0f,
                  xpos = 0.0f, ypos = 0.0f, xstartpos = 0.0f, ystartpos = 0.0f,
                  minscale = 0.0f, maxscale = 0.0f;
    private int page = 0, maxpage = 0;
    private boolean outOfMemory = false;
    private boolean suspended = false;
    private Plate plate;
    private DrawingModeCallback dmCallback;
    private PointF start;
    private View rootView = null;
    private TextView geoWarning = null;
    private Matrix planeMatrix = new Matrix();
    private GetInputStream gis;


    /**
     * Maps between bitmap and screen coordinates using the in-progress transform, so strokes
     * follow pans and zooms; for example, with newscale 2 and xpos -100, bitmap x 150 appears at
     * screen x 200.
     */
    private class PlateDrawing extends Drawing {
        @Override
        public PointF pointToXy(float x, float y) {
            return new PointF(x * newscale + xpos, y * newscale + ypos);
        }

        @Override
        public PointF xyToPoint(float x, float y) {
            return new PointF((x - xpos) / newscale, (y - ypos) / newscale);
        }
    }

    /**
     * The bitmap must be decoded before the geo lookup, since GeoRef.lookup takes the decoded
     * width and height.
     */
    public PlateViewer(BaseActivity context, Plate plate, GetInputStream gis,
                       DrawingModeCallback dmCallback, int curPage, int maxPage) {
        super(context);
        start = new PointF();
        page = curPage;
        maxpage = maxPage;
        this.gis = gis;
        this.plate = plate;
        this.dmCallback = dmCallback;

        loadBitmapFromStream(gis.getInputStream());

        drawingPaint = new Paint();
        drawingPaint.setARGB(255, 0, 0, 0);
        drawingPaint.setStrokeWidth(BaseActivity.S(3.0f));
        drawingPaint.setStyle(Paint.Style.STROKE);

        positionPaint = new Paint();
        positionPaint.setARGB(255, 255, 0, 0);
        positionPaint.setStrokeWidth(BaseActivity.S(3.0f));
        positionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        positionPaint.setAlpha(planetrans);
        positionPaint.setAntiAlias(true);
        positionPaint.setFilterBitmap(true);

        // Because arrows is static, this alpha applies to the arrows and zoom buttons of every
        // viewer.
        arrows.setAlpha(159); // 159/255ths opaque

        if (plateBitmap != null) { // Excellent, we can do geo
            geo = GeoRef.lookup(context, plate.document, plateBitmap.getWidth(),
                                plateBitmap.getHeight());
            if (geo != null)
                updateAirplane();
        } else if (outOfMemory)
            Log.v("XXXXXXXXXXXXX", "We're out of memory, that's why...");
        else
            Log.v("XXXXXXXXXXXXX", "We have memory, not sure why it didn't happen...");

        Cursor c = null;
        try {
            // Recover any previous scribblings, if this is the same plate
            c = context.db.cquery("plate_scribbles",
                       new String[] { "scribbles" },
                       "ident=? and title=? and page=?",
                       new String[] { plate.ident, plate.name, "" + curPage },
                       null, null, null, null);
            if (c != null)
                if (c.moveToFirst())
                    drawing.thaw(c.getString(0), drawingPaint);
        } catch (Exception e) {
            e.printStackTrace();
        } finally { Database.safeCloseCursor(c); }

        // Only the double-tap callbacks do work; single taps return false and fall through to the
        // normal drag handling in onTouch.
        doubleTapDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener());
        doubleTapDetector.setOnDoubleTapListener
            (new GestureDetector.OnDoubleTapListener() {
                public boolean onDoubleTap(MotionEvent event) {
                    boolean ret;
                    if (plateBitmap == null)
                        ret = false;
                    else {
                        // This sets only matrix and the committed fields; the ACTION_DOWN branch
                        // that follows in onTouch copies them into newscale, xpos and ypos, and
                        // the release recomputes the matrix through sanitize.
                        matrix.reset();
                        double ytap = event.getY();
                        // The scale at which the plate width fills the view; for example, a
                        // 1080-pixel view over a 2160-pixel bitmap gives 0.5.
                        float fullscale = (float) getWidth() /
                                          (float) plateBitmap.getWidth();
                        if (totalscale >= fullscale) { // Currently zoomed, zoom out fully
                            totalscale = minscale;
                            // Zooming out recenters the whole plate at the fit scale on both axes.
                            ystartpos = (getHeight() - plateBitmap.getHeight()*totalscale) / 2.0f;
                            xstartpos = (getWidth() - plateBitmap.getWidth()*totalscale) / 2.0f;
                        } else {  // Zoom in about the requested point
                            xstartpos = 0;
                            // Keeps the tapped row under the finger: with ytap 600, ystartpos 200,
                            // totalscale 0.25 and fullscale 0.5, bitmap row 1600 maps back to 600,
                            // giving ystartpos -200.
                            ystartpos = (float)(ytap-(ytap-ystartpos)/totalscale*fullscale);
                            totalscale = fullscale;
                        }
                        matrix.postScale(totalscale, totalscale);
                        matrix.postTranslate(xstartpos, ystartpos);
                        ret = true;
                    }
                    return(ret);
                }
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }
            });
    }

    // Determine the space between the first two fingers
    private float spacing(MotionEvent event) {
        // Assumes the event carries at least two pointers; it is only called from the pointer-down
        // and zoom-move paths.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the first two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setRootView(View rootView) { this.rootView = rootView; }

    /**
     * Fits the whole plate on its tighter axis: a 1080x1920 view over a 2160x2800 bitmap gives
     * minX 0.5 and minY about 0.686, so minscale is 0.5 and maxscale 2.5.
     */
    private void computeScales() {
        if (plateBitmap != null) {
            // Determine the initial scale on either the width or the height
            // so the whole plate fits in the view.
            float minX = (float) getWidth() / plateBitmap.getWidth();
            float minY = (float) getHeight() / plateBitmap.getHeight();
            minscale = minX < minY ? minX : minY;
            maxscale = 5.0f * minscale;
            totalscale = newscale = minscale;
        }
    }

    /**
     * Recycles every shared bitmap as well as this viewer's plate, so the static ones are rebuilt
     * lazily by the next viewer's onDraw or updateAirplane.
     */
    public void discard() {
        // Release all bitmaps, we're being thrown away
        leftarrow = discardBitmap(leftarrow);
        rightarrow = discardBitmap(rightarrow);
        zoomin = discardBitmap(zoomin);
        zoomout = discardBitmap(zoomout);
        plateBitmap = discardBitmap(plateBitmap);
        planeBitmap = discardBitmap(planeBitmap);
        System.gc();
    }

    /**
     * Returns null once the bitmap is recycled, and callers assign the result back so the field is
     * cleared.
     */
    private Bitmap discardBitmap(Bitmap b) {
        if (b != null) {
            b.recycle();
            b = null;
        }
        return(b);
    }

    /**
     * Saving here keeps scribbles across the release; resume() must be called before the plate is
     * shown again.
     */
    public void suspend() {
        // Release the plate bitmap to reduce our memory consumption
        plateBitmap = discardBitmap(plateBitmap);
        this.setImageBitmap(null);
        save();
    }

    public void resume() {
        // Reload the plate bitmap after a suspend
        loadBitmapFromStream(gis.getInputStream());
    }

    public boolean isDrawing() { return(amDrawing); }

    /**
     * Returns true during a pinch, or when zoomed past the fit scale, and false before a bitmap
     * exists or the scales are computed.
     */
    public boolean isPannable() {
        boolean noPan;

        if ((plateBitmap == null) || (minscale == 0.0))
            noPan = false;
        else if (mode == ZOOM)
            noPan = true;
        else
            noPan = totalscale > minscale;
        return(noPan);
    }

    public void useNightMode(boolean nightMode) {
        if (nightMode) {
             // Invert the colors at 80% intensity, offset by 205
             float colormat[] = {
                 -0.8f, 0f, 0f, 0f, 205f,
                 0f, -0.8f, 0f, 0f, 205f,
                 0f, 0f, -0.8f, 0f, 205f,
                 0f, 0f, 0f, 0f, 205f
             };
             setColorFilter(new ColorMatrixColorFilter(colormat));
        } else
            setColorFilter(null);
    }

    public void useZoomButtons(boolean zoomEnabled) { zoomButtons = zoomEnabled; }
    public int getPage()                            { return(page);              }

    /**
     * The local x holds the vertical position and y the horizontal one; the two buttons sit at the
     * bottom, on either side of the horizontal middle, pageBorder from the edge.
     */
    private void setupZoomRectangles() {
        if (zoomin != null) {
            int x = (int) (getHeight() - pageBorder - zoomin.getHeight()),
                y = (int) (getWidth()/2 + pageBorder);

            zoominRect = new Rect(y, x, y + zoomin.getWidth(), x + zoomin.getHeight());
        }
        if (zoomout != null) {
            int x = (int) (getHeight() - pageBorder - zoomout.getHeight()),
                y = (int) (getWidth()/2 - pageBorder - zoomout.getWidth());

            zoomoutRect = new Rect(y, x, y +  zoomout.getWidth(), x + zoomout.getHeight());
        }
    }

    /**
     * Centres each arrow vertically and places it pageBorder in from the left or right edge.
     */
    private void setupFlipRectangles() {
        if (leftarrow != null) {
            int y = (getHeight() - leftarrow.getHeight())/2, x = (int) pageBorder;
            leftRect = new Rect(x, y, x + leftarrow.getWidth(), y + leftarrow.getHeight());
        }

        if (rightarrow != null) {
            int y = (getHeight() - rightarrow.getHeight())/2;
            int x = (int) (getWidth() - rightarrow.getWidth() - pageBorder);

            rightRect = new Rect(x, y, x + rightarrow.getWidth(), y + rightarrow.getHeight());
        }
    }

    /**
     * Requires setRootView to have been called first, since the warning view is looked up from
     * rootView on first use.
     */
    private void showGeoWarning(boolean warn) {
        if (geoWarning == null)
            geoWarning = (TextView) rootView.findViewById(R.id.geowarning);
        geoWarning.setVisibility(warn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Resources res = null;

        // Without a bitmap, only a centred message is drawn, and it tells an out-of-memory failure
        // apart from any other decode failure.
        if (plateBitmap == null) {
            filler.setColor(0xafffffff); // Translucent white text
            filler.setStyle(Paint.Style.FILL_AND_STROKE);
            filler.setAntiAlias(true);
            filler.setTextSize(BaseActivity.S(25.0f));
            filler.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(outOfMemory ? "Out of Memory" : "Image Missing",
                            getWidth()/2, getHeight()/2 + texter.getTextSize()/2,
                            filler);
        } else {
            // If onSizeChanged has not yet produced scales, they are computed here, and a second
            // draw is requested with the fitted matrix.
            if (minscale == 0) {
                init();
                if (minscale != 0)
                    invalidate();
            }
            super.onDraw(canvas);
            drawing.draw(canvas);

            // The arrows appear only when both page and maxpage are non-zero; their bitmaps and
            // hit rectangles are built on first use.
            if ((page != 0) && (maxpage != 0)) {
                if ((leftarrow == null) || (rightarrow == null)) {
                    res = getResources();
                    leftarrow = Util.createScaledBitmap(leftarrow, res,
                                               R.drawable.blue_leftarrow, -1,
                                               BaseActivity.S(48), false);
                    rightarrow = Util.createScaledBitmap(rightarrow, res,
                                                R.drawable.blue_rightarrow, -1,
                                                BaseActivity.S(48), false);
                    setupFlipRectangles();
                }
                // There is no left arrow on the first page and no right arrow on the last.
                if (page > 1)
                    canvas.drawBitmap(leftarrow, null, leftRect, arrows);
                if (page < maxpage)
                    canvas.drawBitmap(rightarrow, null, rightRect, arrows);
            }

            if (zoomButtons) {
                if ((zoomin == null) || (zoomout == null)) {
                    if (res == null)
                        res = getResources();
                    zoomin = Util.createScaledBitmap(zoomin, res, R.drawable.zoom_in,
                                            BaseActivity.S(48), BaseActivity.S(48), false);
                    zoomout = Util.createScaledBitmap(zoomout, res, R.drawable.zoom_out,
                                             BaseActivity.S(48), BaseActivity.S(48), false);
                    setupZoomRectangles();
                }
                // Each zoom button is shown only while it could still change the scale.
                if (totalscale > minscale)
                    canvas.drawBitmap(zoomout, null, zoomoutRect, arrows);
                if (totalscale < maxscale)
                    canvas.drawBitmap(zoomin, null, zoominRect, arrows);
            }

            if ((coords != null) && (geo != null)) {
                boolean good = geo.valid(coords[0], coords[1]);
                showGeoWarning(!good);
                if (good) {
                    // Uses the same mapping as PlateDrawing.pointToXy, so the marker stays on the
                    // plate during a gesture.
                    float xg = coords[0] * newscale + xpos,
                          yg = coords[1] * newscale + ypos;
                    if ((trueCrs != 0.0) && (planeBitmap != null)) {
                        int height = planeBitmap.getHeight()/2, width = planeBitmap.getWidth()/2;
                        planeMatrix.reset();
                        // The icon is turned by track plus plate orientation, rounded to whole
                        // degrees by adding 0.5 and truncating, about its own centre, then moved
                        // so that centre lands on the position.
                        planeMatrix.preRotate((int) (trueCrs + geo.orientation + 0.5), width, height); // Round!
                        planeMatrix.postTranslate(xg-width, yg-height);
                        canvas.drawBitmap(planeBitmap, planeMatrix, positionPaint);
                    } else // Draw a circle since we don't have an airplane drawn
                        canvas.drawCircle(xg, yg, BaseActivity.S(5.0f), positionPaint);
                }
            }
        }
    }

    /**
     * Keeps the plate edges from leaving gaps, and centres an axis that is smaller than the view;
     * a 2000-pixel width at scale 0.5 in a 1080 view gives xpos 40. It appends to matrix, so
     * callers reset the matrix first.
     */
    private void sanitize() {
        if (xpos < -(plateBitmap.getWidth() * totalscale - getWidth()))
            xpos = -(plateBitmap.getWidth() * totalscale - getWidth());
        if (xpos > 0)
            xpos = 0;
        if (ypos < -(plateBitmap.getHeight() * totalscale - getHeight()))
            ypos = -(plateBitmap.getHeight() * totalscale - getHeight());
        if (ypos > 0)
            ypos = 0;

        if (plateBitmap.getHeight() * totalscale < getHeight())
            ypos = (getHeight() - plateBitmap.getHeight() * totalscale) / 2.0f;
        if (plateBitmap.getWidth() * totalscale < getWidth())
            xpos = (getWidth() - plateBitmap.getWidth() * totalscale) / 2.0f;

        xstartpos = xpos;
        ystartpos = ypos;

        matrix.postScale(totalscale, totalscale);
        matrix.postTranslate(xstartpos, ystartpos);
        this.setImageMatrix(matrix);
    }

    /**
     * Resets to the fitted, centred view.
     */
    private void init() {
        matrix.reset();
        computeScales();
        if ((minscale != 0) && (plateBitmap != null)) {
            totalscale = minscale;
            ypos = (getHeight() - plateBitmap.getHeight() * totalscale) / 2.0f;
            xpos = (getWidth() - plateBitmap.getWidth() * totalscale) / 2.0f;
            sanitize();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        init();
        if (minscale != 0.0f)
            this.invalidate();
        setupZoomRectangles();
        setupFlipRectangles();
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The detector is fed first, so double taps are seen even when no bitmap is loaded.
        doubleTapDetector.onTouchEvent(event);

        if (plateBitmap == null)
            return false;

        ImageView view = (ImageView) v;
        // setImageMatrix only takes effect with the MATRIX scale type.
        view.setScaleType(ImageView.ScaleType.MATRIX);

        if (minscale == 0)
            computeScales();

        // A stroke starts only after the finger moves away from its down point, so a plain tap
        // adds nothing; the view redraws only when addPoint returns true.
        if (amDrawing) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    lastStart = new PointF(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if ((lastStart != null) &&
                        ((lastStart.x != event.getX()) || 
                         (lastStart.y != event.getY()))) {
                        drawing.addStart(drawingPaint, event.getX(), event.getY());
                        lastStart = null;
                    }
                    if ((lastStart == null) && 
                        drawing.addPoint(event.getX(), event.getY()))
                        this.invalidate();
                    break;
            }
            return(true);
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // A flip-arrow press requests the new page but still goes on to start a drag.
                    if ((leftRect != null) && (page > 1) && leftRect.contains((int) event.getX(), (int) event.getY()))
                        if (setpage != null)
                            setpage.requestPage(page - 1);
                    if ((rightRect != null) && (page < maxpage) && rightRect.contains((int) event.getX(), (int) event.getY()))
                        if (setpage != null)
                            setpage.requestPage(page + 1);

                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    newscale = totalscale;
                    xpos = xstartpos;
                    ypos = ystartpos;

                    // The zoom buttons only set the in-progress scale and offset; the release then
                    // clamps to minscale and maxscale and sanitizes.
                    if (zoomButtons) {
                        if ((zoomin != null) && zoominRect.contains((int) event.getX(), (int) event.getY())) {
                            newscale = totalscale * 2.0f;
                            xpos -= getWidth() * totalscale;
                            ypos -= getHeight() * totalscale;
                        }
                        if ((zoomout != null) && zoomoutRect.contains((int) event.getX(), (int) event.getY())) {
                            newscale = totalscale / 2.0f;
                            xpos += getWidth() * totalscale / 2.0f;
                            ypos += getHeight() * totalscale / 2.0f;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Commits the gesture: the scale is clamped, and sanitize rebuilds the matrix
                    // and stores the new start positions.
                    matrix.reset();
                    mode = NONE;
                    // Clamp the zoom to the predetermined limits
                    if (newscale < minscale)
                        newscale = minscale;
                    if (newscale > maxscale)
                        newscale = maxscale;
                    totalscale = newscale;
                    sanitize();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A spacing of 5 pixels or less does not start a pinch, which keeps the later
                    // newDist / oldDist ratio away from a tiny divisor.
                    oldDist = spacing(event);
                    if (oldDist > 5f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    matrix.reset();
                    if (mode == DRAG) {
                        if (view.getLeft() >= -392) {
                            // A drag
                            xpos = xstartpos + (event.getX() - start.x);
                            ypos = ystartpos + (event.getY() - start.y);
                        }
                    } else if (mode == ZOOM) {
                        // A zoom
                        float newDist = spacing(event);
                        if (newDist > 5f) {
                            float delta = (newDist / oldDist);
                            // The ratio is capped so newscale never passes maxscale; the minimum
                            // is enforced only on release.
                            if (totalscale * delta > maxscale)
                                delta = maxscale / totalscale;
                            newscale = totalscale * delta;
                            // Keeps the pinch midpoint fixed on screen: with xstartpos 0, mid.x
                            // 500 and delta 2, xpos becomes -500, and bitmap x 500 maps to 500 * 2
                            // - 500 = 500.
                            xpos = (xstartpos * delta - mid.x * (delta-1));
                            ypos = (ystartpos * delta - mid.y * (delta-1));
                        }
                    }
                    matrix.postScale(newscale, newscale);
                    matrix.postTranslate(xpos, ypos);
                    view.setImageMatrix(matrix);
                    invalidate();
                    break;
            }
        }
        // The matrix is applied after every non-drawing event, including ACTION_DOWN, which is
        // where a double tap's matrix reaches the view.
        view.setImageMatrix(matrix);
        invalidate();

        return(true);
    }

    public boolean loadedProperly() { return(plateBitmap != null); }

    /**
     * RGB_565 uses two bytes per pixel instead of four for ARGB_8888. An OutOfMemoryError leaves
     * plateBitmap null with outOfMemory set, and the stream is closed whatever happens.
     */
    private void loadBitmapFromStream(InputStream is) {
        Bitmap.Config config = Bitmap.Config.RGB_565;

        outOfMemory = false;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inMutable = true;
            opts.inPreferredConfig = config;
            plateBitmap = BitmapFactory.decodeStream(is, null, opts);
        } catch (OutOfMemoryError oom) {
            outOfMemory = true;
            plateBitmap = null;
        } finally {
            if (is != null)
                try { is.close(); } catch (IOException e) { }
        }
        this.setImageBitmap(plateBitmap);
        this.setOnTouchListener(this);
    }

    public void setOnSetPage(OnSetPage setpage) { this.setpage = setpage; }

    public void setMagCrs(double magCrs) {
        if (this.magCrs != magCrs)
            this.magCrs = magCrs;
    }

    /**
     * The new course is only used on the next draw; markGPSPosition is what requests the redraw.
     */
    public void setTrueCrs(double trueCrs) {
        if (this.trueCrs != trueCrs)
            this.trueCrs = trueCrs;
    }

    /**
     * A position of exactly 0,0 counts as no fix and clears the marker; postInvalidate lets this
     * be called from a thread other than the UI thread.
     */
    public void markGPSPosition(double lat, double lon) {
        float coords[] = null;
        if (((lat != 0.0) || (lon != 0.0)) && (geo != null))
            coords = geo.map(lat, lon);
        this.coords = coords;
        postInvalidate();
    }

    // Update the plane icon shape, size and transparency
    public void setPlaneIconParams(int newPlaneShape, int newPlaneSize, int newPlaneTrans) {
        planetrans = newPlaneTrans;
        if ((planesize != newPlaneSize) || (planeshape != newPlaneShape)) {
            planesize = newPlaneSize;
            planeshape = newPlaneShape;
            updateAirplane();
        }
        positionPaint.setAlpha(planetrans);
        positionPaint.setAntiAlias(true);
        positionPaint.setFilterBitmap(true);
    }

    private void updateAirplane() {

        // planeshape must be a valid index into PlaneShapes; planesize 0 gives 30x31, 1 gives
        // 45x47 and any other value 60x62, all before BaseActivity.S scaling.
        int res = EldaTiaActivity.PlaneShapes[planeshape].plate, w, h;

        switch (planesize) {
            case 0:   w = 30; h = 31;
                      break;
            case 1:   w = 45; h = 47;
                      break;
            default:  w = 60; h = 62;
                      break;
        }
        planeBitmap = Util.createScaledBitmap(planeBitmap, getResources(),
                                      res, BaseActivity.S(w), BaseActivity.S(h), true);
    }

    /**
     * Replaces drawingPaint rather than changing it, so any stroke that kept a reference to the
     * earlier Paint object keeps its colour.
     */
    public void setColor(int color) {
        Paint newdraw = new Paint(drawingPaint);
        newdraw.setColor(color);
        drawingPaint = newdraw;
    }

    public void undoScribbles() {
        drawing.removeLast();
        this.invalidate();
    }

    public void clearScribbles() {
        drawing.reset();
        this.invalidate();
    }

    /**
     * done() saves before leaving drawing mode, so the scribbles are stored under the current
     * page.
     */
    public void draw() {amDrawing = true; dmCallback.setDrawingMode(true); }
    public void done() { save(); amDrawing = false; dmCallback.setDrawingMode(false); }

    /**
     * Deletes every row for this ident, title and page and then inserts at most one, so an empty
     * drawing leaves no row behind.
     */
    private void save() {
        BaseActivity c = (BaseActivity) getContext();
        c.db.cdelete("plate_scribbles", "ident=? and title=? and page=?",
                     new String[] { plate.ident, plate.name, "" + page });
        if (drawing.length() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("title", plate.name);
            cv.put("ident", plate.ident);
            cv.put("page", page);
            cv.put("scribbles", drawing.freeze());
            c.db.cinsert("plate_scribbles", cv);
        }
    }
};
