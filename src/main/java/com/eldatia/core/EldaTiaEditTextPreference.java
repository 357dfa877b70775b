/*
 * A text preference with its own dialog layout that applies the android:inputType given in XML to
 * the edit field. The value lives in defValue: it is restored or persisted at startup, copied into
 * the field when the dialog is bound, and replaced by the trimmed input when the dialog is
 * confirmed and the change listener agrees.
 */
package com.eldatia.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class EldaTiaEditTextPreference extends EditTextPreference {
	
	private EditText et = null;
	private String  defValue = "9";
	private int inputType = EditorInfo.TYPE_CLASS_TEXT;
	
	public EldaTiaEditTextPreference(Context context) {
		super(context);
		setupEditText(context, null);
	}
	
	public EldaTiaEditTextPreference (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupEditText(context, attrs);
	}
	
	public EldaTiaEditTextPreference (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupEditText(context, attrs);
	}
	
	private void setupEditText(Context context, AttributeSet attrs) {
		setDialogLayoutResource(R.layout.dialog_single_edit);
		if( attrs != null ) {
			// If there are no attrs or no such attribute, plain text input is kept.
			inputType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", 
					"inputType", inputType);
		}
	}
	
	@Override
	public void setText(String text) {
		// et is assigned only in onBindDialogView, so before the dialog is first bound only the
		// value is kept. The base class also keeps the text and persists it.
		defValue = text;
		if (et != null)
			et.setText(text);
		super.setText(text);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		// The dialog layout must contain an EditText with id android.R.id.edit.
		et = (EditText)v.findViewById(android.R.id.edit);
		et.setText(defValue);
		et.setInputType(inputType);
		super.onBindDialogView(v);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		String def = ta.getString(index);
		// With no android:defaultValue in XML, the fallback "9" is used.
		return def == null ? defValue : def;
	}
	
   @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted string is used, or the current defValue if none is stored;
        // otherwise the XML default is adopted and persisted.
        if (restoreValue) {
            defValue = getPersistedString(defValue);
        } else {
        	defValue = (String) defaultValue;
        	persistString(defValue);
        }
    }
	
	@Override
	protected void onDialogClosed (boolean positiveResult) {
		if( positiveResult ) {
			// The input is trimmed and passed through the change listener; a refused value leaves
			// the stored value untouched.
			String value = et.getText().toString().trim();
			if (callChangeListener(value))
				setText(value);
		}
	}
}
