/*
 * Spinner subclass whose constructors only forward to Spinner; its one added behavior is in
 * onMeasure.
 */
package com.eldatia.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that resets an out-of-range selection before measuring, so a shrunken adapter does not crash it.
 */

public class CompatSpinner extends Spinner
{
    public CompatSpinner(Context context)
    {
        super(context);
    }

    public CompatSpinner(Context context, int mode)
    {
        super(context, mode);
    }

    public CompatSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CompatSpinner(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CompatSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode)
    {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: a selection at position 4 after the adapter shrinks to 3 items gives 4 >= 3, so
        // the selection becomes -1 before the base measure runs. A null adapter skips the check.
        if (getAdapter() != null && (getSelectedItemPosition() >= getAdapter().getCount()))
        {
            setSelection(-1);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
