/*
 * A Spinner that, when tableStyle is set in XML, replaces its drop-down with a dialog showing
 * every item as a radio button in a grid of tableColumns columns. performClick builds the grid
 * from the adapter's drop-down views and tags each button with its position. One shared listener
 * dismisses the dialog and selects the tagged position. DropDownAdapter wraps the spinner's
 * adapter with null checks, and onMeasure clears a selection that points past the end of the
 * adapter.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

public class EldaTiaSpinner extends Spinner {

	/**
	 * Holds the dialog from the latest performClick; it is assigned before any button can be
	 * tapped, so the listener can dismiss it.
	 */
	private AlertDialog mDialog;
	private boolean tableStyle = false;
	private int     tableColumns = 4;
	private Context ctx;
	
	/**
	 * Without attrs, initStyle is not run, so tableStyle stays false and this behaves as a plain
	 * Spinner.
	 */
	public EldaTiaSpinner(Context context) {
		super(BaseActivity.getThemedContext(context, true));
		ctx = context;
	}
	
	public EldaTiaSpinner(Context context, AttributeSet attrs) {
		super(BaseActivity.getThemedContext(context, true), attrs);
		ctx = context;
		initStyle(context, attrs);
	}
	
	public EldaTiaSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(BaseActivity.getThemedContext(context, true), attrs, defStyleAttr, defStyleRes);
		ctx = context;
		initStyle(context, attrs);
	}
	 
	private void initStyle(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EldaTiaSpinner);
		try {
			tableStyle   = a.getBoolean(R.styleable.EldaTiaSpinner_tableStyle, false);
			// At least two columns are used; a value of 0 or 1 in XML becomes 2.
			tableColumns = Math.max(a.getInt(R.styleable.EldaTiaSpinner_tableColumns, tableColumns), 2);
		} finally {
		    a.recycle();
		}
	}
	
    @Override 
    public boolean performClick() 
    { 
        // Without table style, the standard spinner popup is used.
        if(!tableStyle) {
        	return super.performClick();
        }
        
        View.OnClickListener oc = new View.OnClickListener() {
        	public void onClick(View v)
        	{
        		int pos = (int)v.getTag();
        		mDialog.dismiss();
        		setSelection(pos);
        	}
        };
        
        // The adapter must be an ArrayAdapter. Its drop-down layout is switched to
        // R.layout.dropdown_list_item, which must inflate to a RadioButton for the cast below, and
        // the switch stays on the adapter afterwards.
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) getAdapter();
        adapter.setDropDownViewResource(R.layout.dropdown_list_item);
        DropDownAdapter ddAdapter = new DropDownAdapter(getAdapter());
       
        ScrollView scroll = new ScrollView(BaseActivity.getThemedContext(ctx));
        scroll.setBackgroundColor(0xFF0677A4);
        scroll.setPadding(
			BaseActivity.S(10), 
            BaseActivity.S(10), 
            BaseActivity.S(10), 
            BaseActivity.S(10)
        );
        
        TableLayout mainView = new TableLayout(BaseActivity.getThemedContext(ctx)); 
        // Stretchable columns share the dialog width among the buttons.
        for(int i=0; i<tableColumns; i++) {
        	mainView.setColumnStretchable(i, true);
        }
        // create the layout parameters
        TableLayout.LayoutParams rowpar = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 
                TableLayout.LayoutParams.WRAP_CONTENT, 
                1.0f);
        scroll.addView(mainView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainView.setOrientation(LinearLayout.VERTICAL);
        
        TableRow row = null;
        for(int i=0; i<ddAdapter.getCount(); i++) {
        	// A new row starts every tableColumns items, e.g. 10 items with 4 columns give rows of
        	// 4, 4 and 2.
        	if( (i % tableColumns) == 0 ) {
        		row = new TableRow(BaseActivity.getThemedContext(ctx));
        		mainView.addView(row, rowpar);
        	}
			// Passing null as convertView makes the adapter create a fresh view for each item.
			RadioButton rb = (RadioButton) ddAdapter.getDropDownView(i, null, this);
        	rb.setChecked(i == getSelectedItemId());
        	rb.setTextColor(0xFFFFFFFF);
        	// The click listener reads this position tag to select the item.
        	rb.setTag(i);
			rb.setOnClickListener(oc);
        	row.addView(rb, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getThemedContext(ctx)); 
        builder.setView(scroll);
        
        mDialog = builder.create(); 
        mDialog.show(); 
        return true; 
    } 

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if( tableStyle ) {
			// The selected position may no longer exist in the adapter; clear it.
			if( getSelectedItemPosition() >= getAdapter().getCount() ) {
				setSelection(Spinner.INVALID_POSITION);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Delegates to the wrapped adapter, returning 0, null or -1 when it is null. It reports every
	 * item enabled with a single view type, and getView returns the drop-down view so both paths
	 * share one layout.
	 */
	private static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
        private SpinnerAdapter mAdapter;

        public DropDownAdapter(SpinnerAdapter adapter) {
            this.mAdapter = adapter;
        }

        public int getCount() {
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        public Object getItem(int i) {
            return mAdapter == null ? null : mAdapter.getItem(i);
        }

        public long getItemId(int i) {
            return mAdapter == null ? -1 : mAdapter.getItemId(i);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return getDropDownView(position, convertView, parent);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return mAdapter == null ? null : mAdapter.getDropDownView(position, convertView, parent);
        }

        public boolean isEmpty() {
            return getCount() == 0;
        }

        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(dataSetObserver);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(dataSetObserver);
            }
        }

        public boolean hasStableIds() {
            return mAdapter != null && mAdapter.hasStableIds();
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int i) {
            return true;
        }

        public int getItemViewType(int i) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }
    }
}
