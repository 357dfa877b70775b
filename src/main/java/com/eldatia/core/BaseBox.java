/*
 * Base for info boxes laid over an ImageViewer map. It fills TextViews by id, flashes labels whose
 * alert color changes, and places the box above a geographic marker, drawing a triangular pointer
 * on the map canvas. Subclasses pass in the box view and the ids of its labels and values, then
 * call setValue as data arrives. setPosition or setLocation sets the marker, and show(Canvas)
 * places the box on each draw.
 */
package com.eldatia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

public class BaseBox
{
    protected View rootView;
    private boolean valuesToUpperCase;
    protected boolean autoShowHide;
    protected ImageViewer iv;
    protected EldaTiaActivity app;
    private int[] labels;
    private int[] values;
    private GeoPoint marker;
    private RectF bounds;
    private Path ptrPath;
    private Paint ptrPaint;
    
    private final int bgAlpha = 0x90;
    
    /**
     * Gives defaults so that the protected constructor keeps empty id arrays when null is passed.
     */
    private BaseBox()
    {
        iv = null;
        app = null;
        ptrPath = new Path();
        ptrPaint = new Paint();
        labels = new int[0];
        values = new int[0];
        valuesToUpperCase = false;
        autoShowHide = false;
        marker = null;
        bounds = null;
    }
    
    protected BaseBox(View rootView, boolean valuesToUpperCase, boolean autoShowHide, ImageViewer iv, EldaTiaActivity app, Integer ptrColor, int[] labels, int[] values)
    {
        this();
        
        this.rootView = rootView;
        this.valuesToUpperCase = valuesToUpperCase;
        this.autoShowHide = autoShowHide;
        this.iv = iv;
        this.app = app;
        this.labels = labels == null ? this.labels : labels;
        this.values = values == null ? this.values : values;
        ptrPaint.setColor(ptrColor == null ? 0xCC292E30 : ptrColor);
        ptrPaint.setAntiAlias(true);
        ptrPaint.setStyle(Paint.Style.FILL);
    }
    
    /**
     * Clears marker and bounds so that show(Canvas) draws nothing and contains returns false until
     * a new position is set; each value is emptied through setValue, then made GONE along with
     * every label.
     */
    protected void reset()
    {
        hide();
        marker = null;
        bounds = null;
        for (int i : values)
        {
            TextView t = (TextView)rootView.findViewById(i);
            setValue(t, null);
            t.setVisibility(View.GONE);
        }
        for (int i : labels)
        {
            TextView t = (TextView)rootView.findViewById(i);
            t.setVisibility(View.GONE);
        }
    }
    
    /**
     * INVISIBLE keeps the view in layout, so its width and height stay available to show(Canvas);
     * returns whether the box had been visible.
     */
    protected boolean hide()
    {
        boolean wasVisible = rootView.getVisibility() == View.VISIBLE;
        rootView.setVisibility(View.INVISIBLE);
        return wasVisible;
    }
    
    protected void show()
    {
        rootView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Example: if iv.S(13.0) gives 13, the marker maps to pixel (200, 300) and the box is 50 high,
     * the box goes to (161, 237), with its bottom 13 above the marker. The pointer's tip sits on
     * the marker, and its base runs 14 to each side just above the box bottom.
     */
    protected void show(Canvas canvas)
    {
        if (isValidPosition())
        {
            PointF pixel = iv.locToXY(marker.lat, marker.lon);
            int fullSize = iv.S(13.0);
            int halfSize = iv.S(13.0);
            float pw = rootView.getWidth();
            float ph = rootView.getHeight();
            float px = pixel.x-fullSize*3;
            float py = pixel.y-halfSize-ph;
            rootView.setX(px);
            rootView.setY(py);
            bounds = new RectF(px, py, px+pw, py+ph);
            
            ptrPath.reset();
            ptrPath.moveTo(pixel.x, pixel.y);
            ptrPath.lineTo(pixel.x+fullSize+1, pixel.y-halfSize-1);
            ptrPath.lineTo(pixel.x-fullSize-1, pixel.y-halfSize-1);
            ptrPath.close();
            canvas.drawPath(ptrPath, ptrPaint);
            show();
        }
    }
    /**
     * Only when enabled: shows the box when any value view has text and hides it when all are
     * empty.
     */
    protected void autoShowHide()
    {
        if (autoShowHide)
        {
            boolean valid = false;
            for (int i : values)
                valid = valid || !getValue(i).equals("");
            
            if (valid)
                show();
            else 
                hide();
        }
    }
    protected void setValue(int labelId, int valueId, String value) { setValue(labelId, valueId, value, null); }
    /**
     * Flashing starts only when a non-null color differs from the label's previous one; the same
     * color again leaves a running flash alone, and null stops it and clears the label background.
     * Tags on the label keep the color, the flasher and its counter across calls.
     */
    protected void setValue(final int labelId, final int valueId, String value, Integer color)
    {
        TextView label = (TextView)rootView.findViewById(labelId);
        Integer oldColor = (Integer)label.getTag(R.id.TAG_COLOR);
        label.setTag(R.id.TAG_COLOR, color);
        Runnable flasher = (Runnable)label.getTag(R.id.TAG_FLASHER);
        if (color != null && (oldColor == null || color.intValue() != oldColor.intValue()))
        {
            // flash
            if (flasher != null) 
                app.removeCallbacks(flasher);
            flasher = new Runnable()
            {
                public void run()
                {
                    TextView label = (TextView)rootView.findViewById(labelId);
                    TextView value = (TextView)rootView.findViewById(valueId);
                    // Example: the counter starts at 6, so passes 6, 4, 2 and 0 show the color and
                    // 5, 3 and 1 show none; that is seven passes 300 ms apart, ending colored,
                    // after which the tags are cleared.
                    int count = (int)label.getTag(R.id.TAG_COUNTER);
                    label.setBackgroundColor(0x00000000);
                    value.setBackgroundColor(0x00000000);
                    boolean switch_colors_on_this_pass = count % 2 == 0;
                    if (switch_colors_on_this_pass)
                    {
                        // Keeps the color's RGB and forces alpha to 0x90; for example, 0xFFFF0000
                        // becomes 0x90FF0000.
                        label.setBackgroundColor(color & 0x00FFFFFF | 0x90000000);
                        value.setBackgroundColor(color & 0x00FFFFFF | 0x90000000);
                    }
                    if (count > 0)
                    {
                        label.setTag(R.id.TAG_COUNTER, count-1);
                        app.postDelayed((Runnable)label.getTag(R.id.TAG_FLASHER), 300);
                    }
                    else
                    {
                        label.setTag(R.id.TAG_FLASHER, null);
                        label.setTag(R.id.TAG_COUNTER, null);
                    }
                }
            };
            label.setTag(R.id.TAG_FLASHER, flasher);
            label.setTag(R.id.TAG_COUNTER, 6); // passes left; colored on even counts
            app.post(flasher);
        }
        else if (color == null)
        {
            // stop flashing
            if (flasher != null) 
                app.removeCallbacks(flasher);
            label.setBackgroundColor(0x00000000);
        }
        
        label.setVisibility(value == null || value.trim().equals("") ? View.GONE : View.VISIBLE);
        
        setValue(valueId, value, color);
    }
    
    protected void setValue(int valueId, String value) { setValue(valueId, value, null); }
    protected void setValue(int valueId, String value, Integer color)
    {
        TextView t = (TextView)rootView.findViewById(valueId);
        t.setBackgroundColor(color == null ? 0x00000000 : color & 0x00FFFFFF | 0x90000000);
        setValue(t, value);
    }
    /**
     * The trimmed value is compared with the shown text ignoring case, so a shown ABC and a new
     * value of " abc " count as unchanged and the view is untouched. Otherwise null or blank
     * empties the view and makes it GONE. autoShowHide runs either way.
     */
    protected void setValue(TextView t, String value)
    {
        String oldValue = (value != null ? value.trim() : "");
        oldValue = oldValue.equalsIgnoreCase(getValue(t)) ? null : oldValue;
        if (oldValue != null)
        {
            t.setText(valuesToUpperCase ? oldValue.toUpperCase() : oldValue);
            t.setVisibility(oldValue.equals("") ? View.GONE : View.VISIBLE);
        }
        autoShowHide();
    }
    protected String getValue(int valueId)
    {
        TextView t = (TextView)rootView.findViewById(valueId);
        return getValue(t);
    }
    protected String getValue(TextView t)
    {
        return t.getText().toString();
    }
    
    public boolean isVisible()
    {
        return rootView.getVisibility() == View.VISIBLE;
    }
    
    public void setPosition(BaseGeoPoint position)
    {
        this.marker = new GeoPoint(position);
    }
    
    public GeoPoint getPosition()
    {
        return this.marker;
    }
    
    public void setLocation(Location location)
    {
        this.marker = new GeoPoint(location);
    }
    
    public Location getLocation()
    {
        return marker != null ? marker.asLocation() : null;
    }
    
    public boolean isValidPosition()
    {
        return marker != null;
    }
    
    /**
     * False until show(Canvas) has placed the box, and again after reset.
     */
    public boolean contains(float x, float y)
    {
        return bounds != null && bounds.contains(x, y);
    }
}
