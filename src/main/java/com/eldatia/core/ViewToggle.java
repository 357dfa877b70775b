/*
 * Switches between two lists of views by showing one and hiding the other with GONE. The
 * constructor starts in NORMAL, and requesting the current state does nothing.
 */
package com.eldatia.core;

import android.util.Log;
import android.view.View;

import java.util.List;

public class ViewToggle
{ 
	public static final int ALTERNATE = 1;
	public static final int NORMAL = 0;
	private static final int NOT_SET = -1;
	private List<View> normalList, altList;
	/**
	 * NOT_SET lets the constructor's first setViewState(NORMAL) take effect.
	 */
	int viewState = NOT_SET;
	
	public ViewToggle(List<View> normalList, List<View> altList)
	{
		this.normalList = normalList;
		this.altList = altList;
		setViewState(NORMAL);
	}
	
	public void setViewState(int newState)
	{
		if (viewState == newState)
			return;
		
		// Any state other than NORMAL shows altList; 0 equals View.VISIBLE.
		setListState(newState == NORMAL ? altList : normalList, View.GONE);
		setListState(newState == NORMAL ? normalList : altList, 0);
		viewState = newState;
	}
	
	private void setListState(List<View> viewList, int state)
	{
		if (viewList == null)
			Log.v( "ICAO", "ViewList is null" );
		else
		{
			for (View v : viewList)
				if (v == null)
					Log.v( "ICAO", "v is null" );
				else
					v.setVisibility(state);
		}
	}	
}
