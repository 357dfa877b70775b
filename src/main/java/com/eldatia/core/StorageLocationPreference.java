/*
 * A list preference for the storage directory that checks each chosen path before the new value is
 * kept. The constructors install a change listener that accepts a value only when it names an
 * existing directory, or one that a single mkdir() call can create. The listener shows a toast
 * either way, and showChangeWarning picks between a restart warning and a plain success message.
 */
package com.eldatia.core;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import androidx.preference.PreferenceManager;

import java.io.File;

public class StorageLocationPreference extends ListPreference {

	/** if true warning message will be shown about not deleting old file on storage location change */
	private boolean showChangeWarning = true;
	
	public StorageLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StorageLocationPreference(Context context) {
		this(context, null);
	}
	
	/**
	 * Opens the list dialog directly with the restart warning turned off. The flag is never set
	 * back to true, so every later change through this instance also gets the plain success
	 * message.
	 */
	public void show() {
		this.showChangeWarning = false;
		showDialog(null);
	}

	private void init() {
		setOnPreferenceChangeListener(changeListener);
	}
	
	private OnPreferenceChangeListener changeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(final Preference preference, Object newValue) {
			// The old location only fills in the warning text. Returning false below makes the
			// preference keep its previous value.
			final String oldLocation = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("sdcardLocation", "/mnt/sdcard");
			boolean accept = false;

			File file = new File((String) newValue);
			if((file.exists() && file.isDirectory()) || file.mkdir()) {
				accept = true;
			}

			String msg;
			if(!accept) {
				msg = "Cannot change storage location to "+file.getPath();
			} else if(showChangeWarning)
				msg = "New storage location will not take effect until the app is restarted, any data remaining in "+oldLocation+
						" must be removed manually.";
			else
				msg = "Storage location changed successfully";
			BaseActivity.toast(getContext(), msg);
			return accept;
		}
	};
}
