/*
 * Pairs a code symbol with its readable description and has no setters; toString joins them, as
 * "B2:  RNAV 5: GNSS".
 */
package com.eldatia.core.equipment;

public class Token {
	private String symbol;
	private String decode;
	
	public Token(String symbol, String decode) {
		this.symbol = symbol;
		this.decode = decode;
	}

	public String getSymbol() {
		return symbol;
	}
	
	public String getDecode() {
		return decode;
	}
	
	@Override
	public String toString() {
		return String.format("%s:  %s", getSymbol(), getDecode());
	}
}
