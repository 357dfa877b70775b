package com.eldatia.core.databinding;

import android.database.Cursor;

/**
 * Links one table column to the view or views that edit it.
 */
public interface DataBindingInterface {
    /**
     * The only view kinds DefaultDataBinding can read and write.
     */
    public enum ViewType {SPINNER, TEXTVIEW}

    /**
     * @return Name of the column associated with this data binding
     */
    public String getColumnName();

    /**
     * Read the value of the column associated with this data binding
     * from the supplied cursor
     *
     * @return Current value of the column associated with this data binding
     */
    public Object getColumnValue( Cursor c );

    /**
     * Return the current state of the associated view(s)
     *
     * @return Current state of the associated view(s)
     */
    public Object getViewValue();

    /**
     * Set the state of the associated view(s) based on the current
     * value of the column associated with this data binding
     */
    public void setColumnOnView( Cursor c );

    /**
     * Set the associated view(s) state based on the supplied value
     *
     * @param value New value for the view-state
     */
    public void setValueOnView( Object value );
}
