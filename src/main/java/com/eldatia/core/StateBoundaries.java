/*
 * Holds a fixed table of rectangular latitude and longitude boxes, each tagged with a two-letter
 * code and a display name. The table covers US states plus a few nearby areas: the District of
 * Columbia, Puerto Rico, the Virgin Islands and parts of Mexico. Nothing is computed here; the
 * class only exposes the static array to the rest of the package.
 */
package com.eldatia.core;

class StateBoundaries {
	/**
	 * Going by their ranges, each entry's four numbers run west longitude, south latitude, east
	 * longitude, north latitude, in degrees; Hawaii, for one, spans -159.7644 to -154.8078 and
	 * 18.9483 to 22.2290. The boxes are loose rather than exact outlines: many coastal states
	 * share an eastern edge of -60.5, several southern edges are set to 24, and northern edges
	 * such as 48.5 or 49.25 reach past borders. As a result, neighboring boxes overlap and one
	 * point can fall inside more than one entry.
	 */
	static final StateBoundary boundaries[] = {
		new StateBoundary("AL", "Alabama", -88.4711, 24, -84.8892, 35.0012),
		new StateBoundary("AK", "Alaska", -179.999, 51.3718, -129.9863, 71.3516),
		new StateBoundary("AZ", "Arizona", -114.8152, 24, -109.0425, 37.0003),
		new StateBoundary("AR", "Arkansas", -94.6162, 33.0021, -89.7034, 36.5019),
		new StateBoundary("BM", "Baja Mexico", -117.64, 22.5531, -109.1390, 32.81),
		new StateBoundary("CA", "California", -125.0000, 24, -114.1361, 42.0062),
		new StateBoundary("CO", "Colorado", -109.048, 36.9948, -102.0430, 41.0039),
		new StateBoundary("CT", "Connecticut", -73.7272, 40.9875, -71.7993, 42.0500),
		new StateBoundary("DE", "Delaware", -75.7865, 38.4517, -60.5000, 39.8045),
		new StateBoundary("DC", "District of Columbia", -77.1174, 38.7912, -76.9093, 38.9939),
		new StateBoundary("FL", "Florida", -87.6003, 24, -60.5000, 31.0030),
		new StateBoundary("GA", "Georgia", -85.6067, 28, -60.5000, 35.0012),
		new StateBoundary("HI", "Hawaii", -159.7644, 18.9483, -154.8078, 22.2290),
		new StateBoundary("ID", "Idaho", -117.2415, 41.9952, -111.0471, 49.2500),
		new StateBoundary("IL", "Illinois", -91.5108, 36.9838, -87.4962, 42.5101),
		new StateBoundary("IN", "Indiana", -88.0275, 37.7835, -84.8070, 41.7597),
		new StateBoundary("IA", "Iowa", -96.6372, 40.3795, -90.1635, 43.5014),
		new StateBoundary("KS", "Kansas", -102.0539, 36.9948, -94.5943, 40.0016),
		new StateBoundary("KY", "Kentucky", -89.4186, 36.4964, -81.9700, 39.1198),
		new StateBoundary("LA", "Louisiana", -94.0412, 24, -88.8162, 33.0185),
		new StateBoundary("ME", "Maine", -71.0818, 43.0578, -60.5000, 48.5000),
		new StateBoundary("MD", "Maryland", -79.4889, 37.9149, -60.5000, 39.7223),
		new StateBoundary("MA", "Massachusetts", -73.4862, 41.2668, -60.5000, 42.8880),
		new StateBoundary("MI", "Michigan", -90.4154, 41.6940, -82.4136, 48.5000),
		new StateBoundary("MN", "Minnesota", -97.2287, 43.5014, -89.4898, 49.5000),
		new StateBoundary("MS", "Mississippi", -91.6532, 24, -88.0987, 34.9957),
		new StateBoundary("MO", "Missouri", -95.7664, 35.9980, -89.1338, 40.6096),
		new StateBoundary("MT", "Montana", -116.0475, 44.3613, -104.0475, 49.0002),
		new StateBoundary("MX", "Mexico (Northern)", -115.18, 22.0000, -96.898, 32.714),
		new StateBoundary("NE", "Nebraska", -104.0530, 40.0016, -95.3063, 43.0030),
		new StateBoundary("NV", "Nevada", -120.0019, 35.0012, -114.0429, 42.0007),
		new StateBoundary("NH", "New Hampshire", -72.5551, 42.6963, -60.5000, 48.5000),
		new StateBoundary("NJ", "New Jersey", -75.5620, 38.9336, -60.5000, 41.3599),
		new StateBoundary("NM", "New Mexico", -109.0480, 24, -103.0014, 37.0003),
		new StateBoundary("NY", "New York", -80.5186, 40.5438, -60.5000, 48.5000),
		new StateBoundary("NC", "North Carolina", -84.3196, 33.8455, -60.5000, 36.5895),
		new StateBoundary("ND", "North Dakota", -104.0475, 45.9332, -96.5606, 49.2500),
		new StateBoundary("OH", "Ohio", -84.8180, 38.4243, -80.5186, 48.5000),
		new StateBoundary("OK", "Oklahoma", -103.0014, 33.6374, -94.4300, 37.0003),
		new StateBoundary("OR", "Oregon", -125.0000, 41.9952, -116.4638, 46.2618),
		new StateBoundary("PA", "Pennsylvania", -80.5186, 39.7223, -74.6966, 42.2691),
		new StateBoundary("PR", "Puerto Rico", -67.2699, 17.9350, -65.2763, 18.5156),
		new StateBoundary("RI", "Rhode Island", -71.8596, 41.3216, -60.5000, 42.0171),
		new StateBoundary("SC", "South Carolina", -83.3392, 32.0327, -60.5000, 35.2148),
		new StateBoundary("SD", "South Dakota", -104.0585, 42.4882, -96.4346, 45.9441),
		new StateBoundary("TN", "Tennessee", -90.3114, 34.9847, -81.6797, 36.6771),
		new StateBoundary("TX", "Texas", -106.6162, 24, -93.5154, 36.5019),
		new StateBoundary("UT", "Utah", -114.0484, 37.0003, -109.0425, 42.0007),
		new StateBoundary("VT", "Vermont", -73.4314, 42.7291, -71.5036, 48.5000),
		new StateBoundary("VA", "Virginia", -83.6733, 36.5512, -60.5000, 39.4649),
		new StateBoundary("WA", "Washington", -125.0000, 45.5443, -116.9183, 49.2500),
		new StateBoundary("WV", "West Virginia", -82.6437, 37.2029, -77.7199, 40.6370),
		new StateBoundary("WI", "Wisconsin", -92.8855, 42.4936, -86.9704, 48.5000),
		new StateBoundary("WY", "Wyoming", -111.0525, 40.9984, -104.0530, 45.0021),
		new StateBoundary("VI", "Virgin Islands", -65.75, 17, -64, 19),
	};
}
