/*
 * A named equipment whose valid codes are supplied at construction; its hooks do nothing, so codes
 * come and go without grouping or exclusion.
 */
package com.eldatia.core.equipment;

import java.util.List;

public class SimpleEquipment extends Equipment {

	private String name;
	private Token[] validTokenArray;
	
	public SimpleEquipment(String name, Token... tokenArray) {
		this.name = name;
		this.validTokenArray = tokenArray;
	}

	@Override
	boolean addItemBefore(String i) {
		// do nothing
		return false;
	}

	@Override
	boolean addItemAfter(String i) {
		// do nothing
		return false;
	}
	
	@Override
	boolean validateItemAfter(String i, List<String> list) {
		// do nothing
		return false;
	}

	@Override
	boolean removeItemBefore(String i) {
		// do nothing
		return false;
	}

	/**
	 * Unless item already equals the current encoding, every held code is removed by passing
	 * toString's output back, and then item is added.
	 */
	public void setEquipment(String item){
		if(toString().equals(item)) return;
		removeEquipment(toString());
		addEquipment(item);
	}
	

	@Override
	Token[] getValidTokenArray() {
		return this.validTokenArray;
	}
	
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(Token t : getValidTokenArray()){
			String s = t.getSymbol();
			if(containsToken(s))
				builder.append(s);
		}
		return builder.toString();
	}


	public String getName() {
		return name;
	}


}
