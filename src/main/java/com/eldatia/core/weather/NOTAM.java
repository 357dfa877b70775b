/*
 * Holds a NOTAM's navaid id and text with a new/old flag. setOld marks it old at once, or, given
 * an activity and a view, after 10 seconds.
 */
package com.eldatia.core.weather;

import android.view.View;

import com.eldatia.core.BaseActivity;

import java.util.HashSet;

public class NOTAM {
	public NOTAM(String navaid, String text_) {
		this.navaid = navaid;
		this.text = text_;
	}

	public String navaid;
	public String text;
	private boolean old = true;

	public boolean isNew() { return !old; }
	public void setOld(){ setOld(null, null); }
	
	private HashSet<View> pendingViews = new HashSet<View>();
	
	public void setOld(final BaseActivity baseActivity, View parent) {
		if (old) {
			// Already old.
			return;
		} else if (baseActivity != null && parent != null) {
			// One timer per round; when it fires, its task passes true to setTransparentBackground
			// for each collected view.
			if (pendingViews.size() == 0) {
				baseActivity.postDelayed(new Runnable() {
					public void run() {
						old = true;
						baseActivity.postNewWeatherHighlights();
						for (View v : pendingViews) {
							baseActivity.setTransparentBackground(v, true);
						}
						pendingViews.clear();
					}
				}, 10000);
			}
			pendingViews.add(parent);
		} else {
			old = true;
		}
	}
}
