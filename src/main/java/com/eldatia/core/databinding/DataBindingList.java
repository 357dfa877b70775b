/*
 * An ordered list of column bindings that builds SQL fragments and value arrays in the same
 * element order, so column names, ? placeholders, SET assignments and view values line up by
 * index; setColumnsOnViews pushes one cursor row into every bound view.
 */
package com.eldatia.core.databinding;

import android.database.Cursor;

import java.util.ArrayList;

public class DataBindingList extends ArrayList<DataBindingInterface> {
    public DataBindingList(DataBindingInterface... alb) {
        super();
        for (DataBindingInterface b : alb) {
            add(b);
        }
    }

    public String[] getColumnNameArray() {
        String[] names = new String[size()];

        for (int i = 0; i < size(); i++) {
            names[ i ] = get(i).getColumnName();
        }

        return names;
    }

    public String getColumnNames() {
        StringBuilder sb = new StringBuilder();

        for (DataBindingInterface b : this) {
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append(b.getColumnName());
        }

        return sb.toString();
    }

    /**
     * Only the number of bindings matters here, so the loop variable goes unused; three bindings
     * give "?, ?, ?".
     */
    public String questionMarks() {

        StringBuilder sb = new StringBuilder();

        for (DataBindingInterface b : this) {
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append("?");
        }

        return sb.toString();
    }

    public String getColumnNameSet() {
        StringBuilder sb = new StringBuilder();

        for (DataBindingInterface b : this) {
            // The first entry gets a SET prefix instead of a comma, so columns a and b give "SET a
            // = ?, b = ?"; an empty list yields "".
            sb.append(sb.length() == 0 ? "SET " : ", ");
            sb.append(b.getColumnName());
            sb.append(" = ?");
        }

        return sb.toString();
    }

    /**
     * Index i holds the value of binding i, matching the placeholder order from questionMarks and
     * getColumnNameSet.
     */
    public Object[] getViewValueSet() {
        Object[] values = new Object[size()];

        for (int i = 0; i < size(); i++) {
            values[i] = get(i).getViewValue();
        }

        return values;
    }

    public void setColumnsOnViews(Cursor c) {
        for (DataBindingInterface b : this) {
            b.setColumnOnView(c);
        }
    }
}
