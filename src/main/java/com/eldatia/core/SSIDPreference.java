/*
 * Edits one SSID string per preference key in a dialog and persists the trimmed text. A static map
 * shared by every instance records which key has claimed which SSID, so two keys cannot save the
 * same SSID. The positive button runs that check and keeps the dialog open with a toast when it
 * fails. resetRegistrations empties the map, and each later accepted value registers again.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class SSIDPreference
		extends DialogPreference {

	/**
	 * Maps each preference key to its registered SSID; being static, it outlives any single
	 * dialog.
	 */
	private static HashMap<String, String> knownSSIDs = new HashMap<String, String>();

	private EditText et = null;

	/**
	 * Last persisted value, shown in the text field when the dialog opens.
	 */
	private String defValue = DEFAULT_VALUE;

	private static final String DEFAULT_VALUE = "";

	public SSIDPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.ssid_preference);
	}

	public SSIDPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDialogLayoutResource(R.layout.ssid_preference);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		final AlertDialog dialog = (AlertDialog) getDialog();
		final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Replacing the positive button's listener stops the dialog from closing on invalid input.
		// Because this bypasses the usual close handling, a valid entry is saved by calling
		// onDialogClosed(true) directly.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String rs = et.getText().toString().trim();
				String msg = "Invalid SSID";
				if (!rs.isEmpty()) {
					// Rejects the SSID of the network that currently has internet access.
					if (rs.equals(NetworkState.ssid()) && NetworkState.internet()) {
						msg = "Invalid SSID - not an ADSB device";
					} else {
						String ow = verifyAndRegister(getKey(), rs);
						if (ow == null) {
							dialog.dismiss();
							onDialogClosed(true);
							return;
						} else {
							// The clashing key's text before its first underscore, upper-cased,
							// names the other device.
							msg = String.format("SSID \"%s\" is already used by device %s", rs, ow.split("_")[0].toUpperCase());
						}
					}
				}
				BaseActivity.toast(getContext(), msg);
			}
		});
	}

	/**
	 * Returns null and records rk→rs when no other key holds rs; otherwise it returns the clashing
	 * key and changes nothing. Example: with {a=X}, verifyAndRegister("b","X") returns "a", while
	 * verifyAndRegister("a","X") returns null and keeps a=X. A blank rs returns rk itself.
	 */
	public static String verifyAndRegister(String rk, String rs) {
		if (rs == null || rs.trim().isEmpty())
			return rk;
		String ow = null;
		for (String k: knownSSIDs.keySet()) {
			if (k.equals(rk)) continue;
			String s = knownSSIDs.get(k);
			if (s.equals(rs)) {
				ow = k;
				break;
			}
		}
		if (ow == null)
			knownSSIDs.put(rk, rs);
		return ow;
	}

	public static void resetRegistrations() {
		knownSSIDs.clear();
	}

	@Override
	protected void onBindDialogView(View view) {
		et = (EditText) view.findViewById(android.R.id.edit);
		et.setText(defValue);
		BaseActivity.focusAndShowKeyboard(et);
		Button b = (Button) view.findViewById(R.id.ssid_default);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fills in the SSID of the currently connected network.
				et.setText(NetworkState.ssid());
			}
		});
		super.onBindDialogView(view);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String value = a.getString(index);
		return (value != null) ? value : DEFAULT_VALUE;
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			defValue = getPersistedString(DEFAULT_VALUE);
		} else {
			defValue = (String) defaultValue;
			persistString(defValue);
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			defValue = et.getText().toString().trim();
			persistString(defValue);
		}
	}
}
