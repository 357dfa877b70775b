/*
 * Records a freehand drawing as line segments, each with its own paint, stored as points in a
 * coordinate space that the subclass defines through xyToPoint and pointToXy. Touch handling calls
 * addStart to begin a segment and addPoint to extend the newest one. draw maps the points back to
 * screen coordinates. freeze and thaw convert all segments to and from text: a version section "0"
 * followed by one "|"-separated section per segment.
 */
package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public abstract class Drawing {
    public static final int RED = 0;
    public static final int BLUE = 1;
    public static final int GREEN = 2;
    public static final int YELLOW = 3;
    public static final int BLACK = 4;
    /**
     * Both arrays are indexed by the constants above, e.g. GREEN (2) gives "Green" and 0xFF00A000.
     */
    public static String[] ColorNames = {"Red", "Blue", "Green", "Yellow", "Black"};
    public static int[] ColorRGB = {0xFFFF0000, 0xFF0000FF, 0xFF00A000, 0xFFFFFF00, 0xFF000000};

    class Segment
    {
        ArrayList<PointF> points;
        Paint paint;
        float lastX = -1, lastY = -1;

        public Segment(Paint p, float x, float y)
        {
            points = new ArrayList<>();
            paint = p;
            points.add(xyToPoint(x, y));
        }

        /**
         * Rebuilds a segment from its frozen form by copying and recolouring the paint, then
         * reading values in y,x pairs. An unparsable value, or an unpaired trailing value, throws
         * and that pair is dropped by the catch.
         */
        public Segment(Paint p, String freeze)
        {
            points = new ArrayList<>();
            paint = new Paint(p);
            String[] color_segs = freeze.split(",");
            paint.setColor(Integer.parseInt(color_segs[0]));
            for(int i=1; i<color_segs.length; i+=2) {
                try {
                    points.add(new PointF(Float.parseFloat(color_segs[i+1]), Float.parseFloat(color_segs[i])));
                } catch(Exception e) {}
            }
        }

        public boolean add(float x, float y) {
            // Repeating the last added position adds nothing and returns false.
            if(lastX == x && lastY == y)
                return false;
            PointF p1 = xyToPoint(x, y);
            points.add(p1);
            lastX = x;
            lastY = y;
            return true;
        }

        public String freeze() {
            String[] points_segs = new String[points.size() + 1];
            int n = 0;
            // The colour is written as a signed int, e.g. red 0xFFFF0000 becomes -65536, which
            // Integer.parseInt reads back. Locale.US keeps '.' as the decimal separator so
            // Float.parseFloat can parse the values.
            points_segs[n++] = String.format(Locale.US, "%d", paint.getColor());
            for(PointF point : points) {
                // Each point adds "y,x" as one element, so joining with commas gives
                // color,y,x,y,x..., which the thawing constructor reads pairwise.
                points_segs[n++] = String.format(Locale.US, "%f,%f", point.y, point.x);
            }
            return TextUtils.join(",", points_segs);
        }

        void draw(Canvas canvas) {
            PointF prev = null;
            for(PointF point : points) {
                // Stored points go back through the subclass mapping, so lines follow the current
                // mapping rather than the raw touch coordinates.
                PointF p1 = pointToXy(point.x, point.y);
                if( prev != null ) {
                    canvas.drawLine(prev.x, prev.y, p1.x, p1.y, paint);
                }
                prev = p1;
            }
        }
    };

    public abstract PointF xyToPoint(float x, float y);
    public abstract PointF pointToXy(float x, float y);

    LinkedList<Segment> segments = new LinkedList<>();

    public void addStart(Paint paint, float touchX, float touchY)
    {
        Segment newSegment = new Segment(paint, touchX, touchY);
        segments.add(newSegment);
    }

    public boolean addPoint(float touchX, float touchY)
    {
        boolean resp = false;
        if(segments.size() > 0) {
            // Points go to the newest segment; with no segment yet, nothing is added and false is
            // returned.
            resp = segments.get(segments.size()-1).add(touchX, touchY);
        }
        return resp;
    }

    public void draw(Canvas canvas) {
        for(Segment seg : segments ) {
            seg.draw(canvas);
        }
    }

    public void thaw(String freeze, Paint paint) {
        segments.clear();
        String[] sections = freeze.split("\\|");
        // Input whose first section is not "0" (including an empty string) leaves the drawing
        // empty.
        if(sections.length != 0 && sections[0].equals("0") ) {
            for(int i=1; i<sections.length; i++) {
                segments.add(new Segment(paint, sections[i]));
            }
        }
    }

    public String freeze() {
        int n = 0;
        String[] sections = new String[segments.size()+1];
        sections[n++] = "0";    // Version
        for(Segment seg : segments) {
            sections[n++] = seg.freeze();
        }
        return TextUtils.join("|", sections);
    }

    public void reset() {
        segments.clear();
    }

    public int length() {
        return segments.size();
    }

    public void removeLast() {
        if( segments.size() > 0 )
            segments.removeLast();
    }
};
