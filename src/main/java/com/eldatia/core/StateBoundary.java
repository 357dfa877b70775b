package com.eldatia.core;

class StateBoundary extends Boundary {
	
		/** state abbreviation */
		String abbrev;
		/** full state name */
		String name;
		/** true if over Flight Plan Required area */
		boolean fpRequired;

		/**
		 * Create a StateBoundary object.
		 * @param south southernmost latitude
		 * @param north northernmost latitude
		 * @param west westernmost longitude
		 * @param east easternmost longitude
		 */
		public StateBoundary(String abbrev, String name, double south, double west, double north, double east) {
			// Arguments go to the superclass as east, west, north, south, while this constructor
			// takes south, west, north, east.
			super(east, west, north, south);
			this.abbrev = abbrev;
			this.name = name;
			// A new boundary is never flagged as flight-plan-required.
			this.fpRequired = false;
		}
	}
