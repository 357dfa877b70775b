package com.eldatia.core.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Objects;

/**
 * Utility class for useful operations with the Android UI
 *
 */
public class UiUtil {
	/**
	 * Arguments are the exception class, the method name and the exception message.
	 */
	private static final String UNEXPECTED_EXCEPTION = "Unexpected Exception type [%s] in [%s] message [%s]";
	
	/**
	 * Copies text from the given source to the given destination
	 * @param source Object
	 * @param destViewHost View
	 * @param destinationId int
	 */
	public static void copyText(Object source, View destViewHost, int destinationId) {
		View dest = destViewHost.findViewById(destinationId);
		copyText( source, dest );
	}
	/**
	 * Copies text from the given source view to the given destination
	 * @param source View
	 * @param destViewHost View
	 * @param destinationId int
	 */
	public static void copyText(View source, View destViewHost, int destinationId) {
		View dest = destViewHost.findViewById(destinationId);
		copyText( source, dest );
	}
	/**
	 * Copies text from the given source to the given destination
	 * @param sourceViewHost View
	 * @param sourceId int
	 * @param destination View
	 */
	public static void copyText(View sourceViewHost, int sourceId, View destination ) {		
		View source = sourceViewHost.findViewById(sourceId);
		copyText(source, destination);
	}
	/**
	 * Copies text from the given source to the given destination
	 * @param sourceViewHost View
	 * @param sourceId int
	 * @param destinationViewHost View
	 * @param destinationId int
	 */
	public static void copyText(View sourceViewHost, int sourceId, View destinationViewHost, int destinationId) {
		View dest = destinationViewHost.findViewById(destinationId);
		if( dest instanceof TextView ) copyText( sourceViewHost, sourceId, (TextView) dest );
		else if( dest instanceof Spinner ) copyText( sourceViewHost, sourceId, (Spinner) dest );
		else {
			String message = String.format("Unexpected View type of [%s] in copyText", dest.getClass().getCanonicalName() );
			Log.v("ICAO",  message );
			throw new RuntimeException(message);
		}
	}
	/**
	 * Copies text from the view with the given id to the given TextView
	 * @param sourceViewHost View
	 * @param sourceId int
	 * @param destination TextView
	 */
	public static void copyText(View sourceViewHost, int sourceId, TextView destination ) {
		View source = sourceViewHost.findViewById(sourceId);
		if( source instanceof TextView ) copyText( (TextView) source, destination );
		else if( source instanceof Spinner ) copyText( (Spinner) source, destination );
		else {
			String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
			Log.v("ICAO",  message );
			throw new RuntimeException(message);
		}
	}
	/**
	 * Copies text from the given source to the given destination
	 * @param source View The source view must be a TextView or Spinner or an
	 * exception will be thrown.
	 * @param destination View The destination view must be a TextView or Spinner or an 
	 * exception will be thrown.  
	 */
	public static void copyText(View source, View destination) {
		if( source instanceof TextView ) {
			if( destination instanceof TextView ) copyText((TextView)source, (TextView)destination );
			else if( destination instanceof Spinner ) copyText((TextView)source,(Spinner)destination );
			else {
				String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
				Log.v("ICAO",  message );
				throw new RuntimeException(message);
			}
		} else if( source instanceof Spinner ) {
			if( destination instanceof TextView ) copyText((Spinner)source,(TextView)destination);
			else if( destination instanceof Spinner ) copyText((Spinner)source,(Spinner)destination);
			else {
				String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
				Log.v("ICAO",  message );
				throw new RuntimeException(message);
			}
		} else {
			String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
			Log.v("ICAO",  message );
			throw new RuntimeException(message);
		}
	}
	
	/**
	 * Copies text from the given source to the given host's view
	 * @param source Object
	 * @param destination View  (must be TextView of Spinner or an exception
	 * will be thrown).
	 */
	public static void copyText(Object source, View destination) {
		// A null destination is only logged; any other type that is not a TextView or Spinner
		// throws.
		if( destination instanceof TextView ) copyText( source, (TextView) destination );
		else if( destination instanceof Spinner ) copyText( source, (Spinner) destination );
		else if( null != destination ){
			String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
			Log.v("ICAO",  message );
			throw new RuntimeException(message);
		} else 
			Log.d("ICAO", "Copy to destination is null");
	}
	
	/**
	 * Copies text from the view with the given id to the given Spinner
	 * @param sourceViewHost View
	 * @param sourceId int
	 * @param destination Spinner
	 */
	public static void copyText(View sourceViewHost, int sourceId, Spinner destination ) {
		View source = sourceViewHost.findViewById(sourceId);
		if( source instanceof TextView ) copyText( (TextView) source, destination );
		else if( source instanceof Spinner ) copyText( (Spinner) source, destination );
		else {
			String message = String.format("Unexpected View type of [%s] in copyText", destination.getClass().getCanonicalName() );
			Log.v("ICAO",  message );
			throw new RuntimeException(message);
		}
	}
	/**
	 * Copies text from a given TextView to another TextView
	 * @param source TextView
	 * @param destination TextView
	 */
	public static void copyText(TextView source, TextView destination) {
		// getSafeString trims, so the copied text loses surrounding whitespace.
		copyText( getSafeString( source ), destination );
	}

	/**
	 * Copies text from a given Spinner to a given TextView
	 * @param source Spinner
	 * @param destination TextView
	 */
	public static void copyText(Spinner source, TextView destination) {
		copyText(getSafeString( source ), destination);
	}
	/**
	 * Copies text from a given Object to a given TextView
	 * @param source Object
	 * @param destinationTextView TextView
	 */
	public static void copyText(Object source, TextView destinationTextView) {
		if( null == destinationTextView ) return;
		String srcValue = null == source ? null : source.toString();
		String destValue = getSafeString(destinationTextView);			
		// setText runs only when the value differs, so an unchanged value does not fire
		// TextWatcher callbacks. The destination value is trimmed and never null, so a null source
		// always calls setText(null), and a source with surrounding spaces is always written.
		if( ! Objects.equals(destValue, srcValue) )
			destinationTextView.setText(srcValue);
		
	}
	/**
	 * Copies text from a given Spinner to a given Spinner
	 * @param source Spinner
	 * @param destination Spinner
	 */	
	public static void copyText( Spinner source, Spinner destination ) {
		copyText( getSafeString(source), destination);
	}
	/**
	 * Copies text from a given TextView to a given Spinner
	 * @param source TextView
	 * @param destination Spinner
	 */
	public static void copyText(TextView source, Spinner destination) {
		// The CharSequence is turned into a String by the Object overload.
		copyText( source.getText(), destination );
	}
	/**
	 * Selects the first Spinner item starting with the source's text; the first item is
	 * selected when the source is empty or nothing matches
	 * @param source Object
	 * @param destination Spinner
	 */
	public static void copyText( Object source, Spinner destination ) {
		if( null == destination ) return; // Nothing to do...
		if( null == source ) destination.setSelection(0);
		else {
			String sourceValue = source.toString(); 
			// Drops text up to the first '/' and from the first ':', then upper-cases, e.g.
			// "a/kord: name" gives "KORD". A separator in first position is not stripped.
			String searchKey = StringUtil.stripTrailing( StringUtil.stripLeading( sourceValue, '/' ), ':' ).trim().toUpperCase();
			if( StringUtil.isNullOrWhitespace( searchKey ) ) {
				destination.setSelection(0);		
			}
			else {
				Adapter adapter = destination.getAdapter();
				boolean selected = false;
				// Case-insensitive prefix match; the first matching item wins, so item order
				// decides ties.
				for( int i = 0; i < adapter.getCount(); i++ ) 
					if( adapter.getItem(i).toString().toUpperCase().startsWith( searchKey ) ) {
						destination.setSelection(i);
						selected = true;
						break;
					}
				// Falls back to the first item when nothing matches.
				if( ! selected ) destination.setSelection(0);
			}
		}		
	}

	
	/**
	 * Retrieves the text contained within the given viewHost
	 * @param viewHost View
	 * @param id int
	 * @return String
	 */
	public static String getSafeString(View viewHost, int id) {
		// Never throws. A missing id, an unsupported view type or any exception leaves "" as the
		// result.
		String rv = "";
		try {
			View v = viewHost.findViewById(id);
			if( v instanceof TextView ) rv = getSafeString((TextView)v);
			else if( v instanceof Spinner ) rv = getSafeString((Spinner)v); 
			else {
				String message = String.format("view id [%s] is of unexpected type [%s]", id, v.getClass().getCanonicalName() );
				Log.v("ICAO",  message );
			}
		} catch( Exception e ) {
			// A missing view makes getClass() fail inside the try, so it ends up here and is
			// logged.
			String msg = String.format(UNEXPECTED_EXCEPTION, e.getClass().getCanonicalName(), "getSafeString( int id )", e.getMessage() );
			Log.v("ICAO", msg );
		}
		return rv;
}

	/**
	 * Returns the selected item from the Spinner in a null-safe manner
	 * @param source Spinner (nullable)
	 * @return String
	 */
	public static String getSafeString(Spinner source ) {
		String rv = "";
		if( null != source )
			try {
				// With no selected item getSelectedItem() returns null; the exception is caught
				// and "" is returned.
				rv = source.getSelectedItem().toString().trim();
			} catch( Exception e ) {
				String msg = String.format( UNEXPECTED_EXCEPTION, e.getClass().getCanonicalName(), "getSafeString( Spinner spinner )", e.getMessage() );
				Log.v("ICAO", msg );
			}
		return rv;
	}
	
	/**
	 * Returns the text from the TextView in a null-safe manner
	 * @param source TextView (nullable)
	 * @return String
	 */
	public static String getSafeString(TextView source) {
		String rv = "";
		if( null != source ) 
			try {
				rv = source.getText().toString().trim();
			} catch( Exception e ) {
				String msg = String.format( UNEXPECTED_EXCEPTION, e.getClass().getCanonicalName(), "getSafeString( TextView tv )", e.getMessage() );
				Log.v("ICAO", msg );
			} 
		return rv;
	}
	
	/**
	 * Removes this View from its parent in the view hierarchy
	 * @param child View
	 */
	public static void removeParent(View child) {
		if( null == child ) return;
		// The parent is cast to ViewGroup, so any other parent type throws ClassCastException.
		ViewGroup parent = (ViewGroup) child.getParent();
		if( null != parent )
			parent.removeView(child);
	}
}
