/*
 * Holds surveillance codes from a fixed table and keeps them consistent after each add. N clears
 * every other code, and any other code removes N. The mode codes are mutually exclusive, as is
 * each ADS-B band's out and out-and-in pair, through sets built by index. toString prints codes in
 * table order.
 */
package com.eldatia.core.equipment;

import java.util.HashSet;
import java.util.List;

public class SurveillanceEquipment extends Equipment {



	private Token[] validTokenArray = new Token[] {
			new Token("N", 		"Nil -- clears all current equipment"),
			new Token("A", 		"Mode A"),
			new Token("C", 		"Mode A/C"),
			new Token("E", 		"Mode S, ID, Alt, and Squitter"),
			new Token("H", 		"Mode S, ID, Alt, and Enhanced Squitter"),
			new Token("I", 		"Mode S, ID, no Alt"),
			new Token("L", 		"Mode S, ID, Alt, Squitter, and Enhanced Surv"),
			new Token("P", 		"Mode S, Alt, and no ID"),
			new Token("S", 		"Mode S, ID, and Alt"),
			new Token("X", 		"Mode S, no ID, and no Alt"),
			new Token("B1", 	"ADS-B, 1090 mHz Out"),
			new Token("B2", 	"ADS-B, 1090 mHz Out and In"),
			new Token("U1", 	"ADS-B, 978 mHz Out"),
			new Token("U2", 	"ADS-B, 978 mHz Out and In"),
			new Token("V1", 	"ADS-B, VDL Mode 4 Out"),
			new Token("V2", 	"ADS-B, VDL Mode 4 Out and In"),
			new Token("D1", 	"ADS-C, FANS"),
			new Token("G2", 	"ADS-C, ATN")
	};


	public SurveillanceEquipment() {

	}

	public SurveillanceEquipment(String equipment){
		this();
		// Any input containing N collapses to N alone, so "SB1N" adds only N.
		addEquipment(equipment.contains("N")?"N":equipment);
	}

    /**
     * Indices 1 to 9 are the mode codes A to X, and 10 to 15 the B, U and V pairs. D1 and G2 are
     * in no set, so they coexist with anything. These initializers run before the constructor
     * bodies despite their position, and after validTokenArray.
     */
    private HashSet<String> mutualExclMode = loadSet(1, 9);
    private HashSet<String> mutualExcl1090 = loadSet(10, 11);
    private HashSet<String> mutualExcl978 = loadSet(12, 13);
    private HashSet<String> mutualExclVDL = loadSet(14, 15);


	@Override
	Token[] getValidTokenArray() {
		return validTokenArray;
	}

	@Override
	boolean addItemBefore(String s) {
		return false;
	}

	/**
	 * At most one set applies: the chain stops at the first one for which removeMutuallyExclusive
	 * returns true.
	 */
	@Override
	boolean addItemAfter(String item) {

		// clear all tokens except for "N" when "N" is added
		if("N".equals(item)){
			// Walks from the end, removing every token other than N.
			for (int i = getTokens().size()-1; i>=0; i--){
				String currToken = getTokens().get(i);
				if(!"N".equals(currToken)){
					removeToken(currToken);
				}
			}
		}else if(!removeMutuallyExclusive(item, mutualExclMode))
			if(!removeMutuallyExclusive(item, mutualExcl1090))
				if(!removeMutuallyExclusive(item, mutualExcl978))
					removeMutuallyExclusive(item, mutualExclVDL);

		if(!"N".equals(item)){
			// remove the "N" token when anything else is added
			removeToken("N");
		}

		return false;
	}

	@Override
	boolean removeItemBefore(String item) {
		return false;
	}

	@Override
	public boolean validateItemAfter(String item, List<String> items) {
		return true;
	}

	/**
	 * The codes in the order of validTokenArray; like IcaoEquipment, an empty list prints as "N".
	 */
	@Override
	public String toString() {
		if (getTokens().size() == 0)
			return "N";

		StringBuilder builder = new StringBuilder();
		for (Token t : getValidTokenArray()) {
			if (containsToken(t.getSymbol()))
				builder.append(t.getSymbol());
		}
		return builder.toString();
	}

}
