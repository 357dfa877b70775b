package com.eldatia.core.util;

/**
 * Utility methods for String Manipulation
 */
public class StringUtil {
	/**
	 * Tests the string to see if its null or empty
	 * 
	 * @param value String (potentially null)
	 * @return boolean true if string is null or empty
	 */
	public static boolean isNullOrEmpty( String value ) {
		// Null and the empty string both count as empty; whitespace-only text does not.
		return value == null || value.length() == 0;
	}
	/**
	 * Tests the string to see if it's null or composed of nothing but whitespace
	 * @param value String
	 * @return boolean
	 */
	public static boolean isNullOrWhitespace( String value ) {
		return null == value || 0 == value.trim().length();
	}
	
	/**
	 * Strips leading portion of string up to and including a specific character
	 * (only when that character is not the first one)
	 * @param src String to convert
	 * @param toStrip char
	 * @return String a String which starts after a given character
	 */
	public static String stripLeading( String src, char toStrip ) {
		if( null == src ) return src;
		int pos = src.indexOf(toStrip);
		// pos > 0 keeps a separator in first position, e.g. "/ABC" stays "/ABC" while "K/ABC"
		// becomes "ABC".
		if( pos > 0 )
			src = src.substring(pos+1);
		return src;
	}
	
	/**
	 * Strips trailing portion of a string that starts with a given special character
	 * (only when that character is not the first one) and trims the result
	 * @param src String to convert
	 * @param toStrip char
	 * @return String the trimmed leading portion
	 */
	public static String stripTrailing( String src, char toStrip ) {
		if( null == src ) return src;
		int pos = src.indexOf(toStrip);
		if( pos > 0 ) src = src.substring(0, pos );
		// The result is trimmed even when no separator is found or the separator is first.
		return src.trim();
	}
	
	public static StringBuilder conditionalAppend( StringBuilder buffer, String valueToAppend ) {
		return conditionalAppend( buffer, valueToAppend, " " );
	}
	public static StringBuilder conditionalAppend( StringBuilder buffer, String valueToAppend, String separator ) {
		// Null or blank values add nothing, not even a separator, and the separator is never
		// placed before the first entry.
		if( isNullOrWhitespace( valueToAppend ) ) return buffer;
		if( buffer.length() > 0 ) buffer.append( separator );
		buffer.append( valueToAppend.trim() );
		return buffer;
	}
}
