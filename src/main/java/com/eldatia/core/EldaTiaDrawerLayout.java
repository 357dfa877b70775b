/*
 * A DrawerLayout that always measures with exact sizes and chooses which touches to report as
 * consumed from the left drawer's state and an edge threshold in pixels.
 */
package com.eldatia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class EldaTiaDrawerLayout extends DrawerLayout
{
    private View mDrawerLeftView = null;
    private float edgeThreshold = 30.0f;

    public EldaTiaDrawerLayout(Context context)
    {
        super(context);
    }

    public EldaTiaDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EldaTiaDrawerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // DrawerLayout requires EXACTLY measure specs, so the given sizes are re-wrapped as
        // EXACTLY for parents that pass AT_MOST or UNSPECIFIED.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The left drawer is looked up once after inflation, so the layout must contain
        // R.id.left_drawer.
        mDrawerLeftView = findViewById(R.id.left_drawer);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        super.onTouchEvent(event);
        // The drawer logic always sees the event first. Only an ACTION_DOWN beyond edgeThreshold,
        // with the drawer closed and hidden, is reported unconsumed, e.g. a down at x=100 with the
        // default 30.
        if( event.getX() <= edgeThreshold ||
			event.getAction() != MotionEvent.ACTION_DOWN ||
			isDrawerOpen(mDrawerLeftView) ||
			isDrawerVisible(mDrawerLeftView) )
        {
            return true;
        } else {
            return false;
        }
    }

    public void setEdgeThreshold(float threshold) {
        edgeThreshold = threshold;
    }
}
