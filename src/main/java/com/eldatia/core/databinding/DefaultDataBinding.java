/*
 * Binds one database column to one Spinner or TextView and records which kind it is, so reads and
 * writes pick the right accessor. Column values come from a Cursor, as an int for a spinner and as
 * a trimmed string otherwise, and are written into the view; getViewValue reads the view's current
 * state back out. A binding built with a null view has no type, reads its column as text and
 * ignores writes. Exceptions in the three accessors are logged and then rethrown.
 */
package com.eldatia.core.databinding;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Helper class for data binding between a table column and an associated
 * editing view
 */
public class DefaultDataBinding implements DataBindingInterface {
    protected String column = null;
    protected View view = null;
    protected ViewType viewType = null;

    /**
     * A null view leaves both view and viewType null and ignores t; MultiViewDataBinding reaches
     * this state through super(column, null).
     */
    protected DefaultDataBinding(String column, View v, ViewType t ){
        this.column = column;

        if( v != null ){
            this.view = v;
            switch( t ){
                case SPINNER:
                case TEXTVIEW:
                    viewType = t;
                    break;
                default:
                    throw new RuntimeException( String.format( "Unexpected value: [%s]", t ) );
            }
        }

    }

    /**
     * v must be non-null because findViewById is called on it; an ID that isn't found yields a
     * null view and so an unbound binding.
     */
    protected DefaultDataBinding(String column, int viewId, View v, ViewType t ){
        this( column, v.findViewById( viewId ), t );
    }

    /**
     * Non-abstract constructor
     *
     * @param column Database column name
     * @param viewId View associated with data binding
     * @param v Top-level view containing viewId
     *
     * @throws RuntimeException - if view type is not recognized
     */
    public DefaultDataBinding( String column, int viewId, View v ){
        this( column, v.findViewById( viewId ) );
    }

    /**
     * Non-abstract constructor
     *
     * @param column Database column name
     * @param v View associated with data binding
     *
     * @throws RuntimeException - if view type is not recognized
     */
    public DefaultDataBinding( String column, View v ){
        // The type is inferred from the view's class, so a view that is neither a Spinner nor a
        // TextView throws here.
        this( column, v, getViewTypeFromView( v ) );
    }

    /**
     * Returns the view associated with this data binding
     *
     * @return View associated with this data binding
     */
    public View getView(){
        return view;
    }

    /* (non-Javadoc)
     * @see com.eldatia.core.databinding.DataBindingInterface#getColumnName()
     */
    @Override
    public String getColumnName() {
        return column;
    }

    /* (non-Javadoc)
     * @see com.eldatia.core.databinding.DataBindingInterface#getColumnValue(android.database.Cursor)
     */
    @Override
    public Object getColumnValue( Cursor c ) {
        try {
            int columnIndex = c.getColumnIndex( getColumnName() );
            // With no view type the column is read as text, so "  KSFO " becomes "KSFO" and a null
            // string becomes "".
            if( viewType == null ){
                String s = c.getString( columnIndex );
                return ( s == null ? "" : s.trim() );
            }

            switch( viewType ){
                case SPINNER:
                    // The int read here is later used by setValueOnView as the spinner's selected
                    // position.
                    return c.getInt( columnIndex );

                case TEXTVIEW:
                    String s = c.getString( columnIndex );
                    return ( s == null ? "" : s.trim() );

                default:
                    throw new RuntimeException( String.format( "Unexpected value: [%s]", viewType ) );
            }

        }
        catch( Exception e ){
            // The exception class and message are logged under the tag ICAO, and the same
            // exception is then rethrown so callers still see the failure.
            Log.e( "ICAO", String.format( "Unexpected exception [%s] in getColumnValue() message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
            throw e;
        }
    }

    /* (non-Javadoc)
     * @see com.eldatia.core.databinding.DataBindingInterface#getViewValue()
     */
    @Override
    public Object getViewValue() {
        try {
            switch( viewType ){
                case SPINNER:
                    // Returns the adapter id of the selected item as a long.
                    return ((Spinner)getView()).getSelectedItemId();

                case TEXTVIEW:
                    CharSequence cs = ((TextView)getView()).getText();
                    // Null or empty text gives "", otherwise the text's CharSequence is returned
                    // without conversion to String.
                    return ( cs == null || cs.length() == 0 ? "" : cs );

                default:
                    throw new IllegalStateException( String.format( "Unexpected value: [%s]", viewType ) );
            }
        }
        catch( Exception e ){
            Log.e( "ICAO", String.format( "Unexpected exception [%s] in getViewValue() message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
            throw e;
        }
    }


    /* (non-Javadoc)
     * @see com.eldatia.core.databinding.DataBindingInterface#setColumnOnView(android.database.Cursor)
     */
    @Override
    public void setColumnOnView( Cursor c ) {
        // The value goes through getColumnValue, so a TEXTVIEW receives a trimmed String and a
        // SPINNER receives an Integer position, the types setValueOnView casts to.
        setValueOnView( getColumnValue( c ) );
    }

    /*
     * (non-Javadoc)
     * @see com.eldatia.core.databinding.DataBindingInterface#setValueOnView(java.lang.Object)
     */
    @Override
    public void setValueOnView(Object value) {
        View tv = getView();

        // An unbound binding drops the value instead of throwing.
        if( tv == null ){
            return;
        }

        try {
            // value must be an Integer for SPINNER and a String for TEXTVIEW, or the cast throws
            // ClassCastException, which the catch logs and rethrows.
            switch( viewType ){
                case SPINNER:
                    ((Spinner)getView()).setSelection( (Integer)value );
                    break;

                case TEXTVIEW:
                    ((TextView)getView()).setText( (String)value );
                    break;

                default:
                    throw new IllegalStateException( String.format( "Unexpected value: [%s]", viewType ) );
            }
        }
        catch( Exception e ){
            Log.e( "ICAO", String.format( "Unexpected exception type [%s] in setValueOnView( Object value ) message [%s]", e.getClass().getCanonicalName(), e.getMessage() ) );
            throw e;
        }
    }

    /**
     * A null view maps to a null type rather than an error, which is what lets unbound bindings be
     * built.
     */
    static ViewType getViewTypeFromView( View v ){
        if( v == null ){
            return null;
        }

        // isAssignableFrom checks the runtime class and accepts subclasses, so an EditText, being
        // a TextView subclass, maps to TEXTVIEW.
        if( Spinner.class.isAssignableFrom( v.getClass() ) ){
            return ViewType.SPINNER;
        }

        if( TextView.class.isAssignableFrom( v.getClass() ) ){
            return ViewType.TEXTVIEW;
        }

        throw new RuntimeException( String.format( "Unexpected view type: [%s]", v.getClass().getCanonicalName() ) );
    }
}
