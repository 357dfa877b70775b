package com.eldatia.core.databinding;

import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Class to link a single column with one or more associated editing views. It is assumed that
 * there is some means to combine the values or select a specific value based on the
 * values of the associated views
 *
 */
public abstract class MultiViewDataBinding extends DefaultDataBinding {
    private View[] viewArray = null;

    /**
     * Constructor creates compound database binding linked to specified editing views and column
     *
     * @param column Database column name
     * @param top View that contains specified editing views
     * @param views IDs of associated editing views
     */
    public MultiViewDataBinding( String column, View top, int... views ){
        // IDs are looked up under top. An ID that is not found leaves a null entry at that
        // position.
        this( column, buildTextViewArray( top, views ) );
    }

    /**
     * Constructor creates compound database binding linked to specified editing views and column
     *
     * @param column Database column name
     * @param views Associated editing view(s)
     */
    public MultiViewDataBinding( String column, View... views ){
        // The base class gets no view, so its viewType stays null and its setValueOnView does
        // nothing. Subclasses must move values between the column and the views through
        // setColumnOnView and getViewValue.
        super( column, null );
        setViewArray( views );
    }

    /**
     * Build array of editing views based on specified top-level view and set of IDs
     *
     * @param top Top-level view containing specified IDs
     * @param views Array of IDs describing associated editing views
     *
     * @return Array of views corresponding to specified IDs
     */
    private static View[] buildTextViewArray( View top, int... views ){
        View[] tva = new View[ views.length ];

        for( int i = 0; i < views.length; i++ ){
            tva[ i ] = top.findViewById( views[ i ] );
        }

        return tva;
    }

    /**
     * The index follows the order of the views passed to the constructor. The cast fails if that
     * view is not a TextView.
     */
    public TextView getTextViewAt( int i ){
        return (TextView)getViewArray()[ i ];
    }

    public Spinner getSpinnerAt( int i ){
        return (Spinner)getViewArray()[ i ];
    }

    @Override
    /**
     * Set the state of the associated views from the database column
     *
     * @param c Database table
     */
    public abstract void setColumnOnView( Cursor c );

    /**
     * @return The current state the associated view(s)
     */
    @Override
    public abstract Object getViewValue();

    /**
     * @return Array of associated editing views
     */
    public View[] getViewArray() {
        return viewArray;
    }

    /**
     * @param viewArray Array of associated editing views
     */
    public void setViewArray( View[] viewArray ) {
        // The array is stored as given, not copied, so later changes to it affect this binding.
        this.viewArray = viewArray;
    }
}
