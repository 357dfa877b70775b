/*
 * Checks coordinate conversions against fixed reference points: latitude/longitude to UTM and MGRS
 * and back, parsing of degree, minute and second text in several layouts, and rejection of
 * malformed input by exception or null.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CoordinatesTest {
    // Reference grid values computed separately with the Krueger n-series (not Snyder's formulas).
    private static final double HSV_LAT = 34.637, HSV_LON = -86.775;
    /**
     * The southern point checks band H and a northing that carries the southern-hemisphere false
     * northing of 10,000,000 m.
     */
    private static final double SYD_LAT = -33.8568, SYD_LON = 151.2153;

    @Test
    public void utmKnownPointsAndRoundTrip() {
        Coordinates.UTMCoords u = Coordinates.LLtoUTM(HSV_LAT, HSV_LON);
        assertEquals(16, u.zone);
        assertEquals('S', u.band);
        assertEquals(520621.90, u.easting, 0.01);
        assertEquals(3832811.96, u.northing, 0.01);
        // The string rounds to whole metres, so 520621.90 becomes 520622E and 3832811.96 becomes
        // 3832812N.
        assertEquals("16S 520622E 3832812N", u.toString());
        // Rounding to metres costs at most half a metre, which stays inside 1e-5 degrees.
        Coordinates.LLCoords ll = Coordinates.UTMtoLL(Coordinates.parseUTMString(u.toString()), null);
        assertEquals(HSV_LAT, ll.lat, 1e-5);
        assertEquals(HSV_LON, ll.lon, 1e-5);

        u = Coordinates.LLtoUTM(SYD_LAT, SYD_LON);
        assertEquals("56H 334901E 6252289N", u.toString());
        // A lower-case band and bare numbers without the E and N suffixes also parse.
        ll = Coordinates.UTMtoLL(Coordinates.parseUTMString("56h 334901 6252289"), null);
        assertEquals(SYD_LAT, ll.lat, 1e-5);
        assertEquals(SYD_LON, ll.lon, 1e-5);
        // Norway exception and out-of-range latitude
        assertEquals(32, Coordinates.LLtoUTM(60.0, 5.0).zone);
        // This latitude lies north of the 84° limit of UTM, so the result is null.
        assertNull(Coordinates.LLtoUTM(85.0, 0.0));
    }

    @Test
    public void mgrsRoundTrip() {
        String s = Coordinates.coords2str(HSV_LAT, HSV_LON, Coordinates.FORMAT_MGRS);
        // The five-digit figures are the easting and northing truncated within the 100 km square,
        // so 520621.90 gives 20621 and 3832811.96 gives 32811. The tolerance below is wider to
        // allow for this truncation.
        assertEquals("16S ED 20621 32811", s);
        // The same string with its spaces removed also parses.
        Coordinates.LLCoords ll = Coordinates.MGRStoLL(s.replaceAll(" ", ""));
        assertEquals(HSV_LAT, ll.lat, 2e-5);
        assertEquals(HSV_LON, ll.lon, 2e-5);
        ll = Coordinates.MGRStoLL(Coordinates.coords2str(SYD_LAT, SYD_LON, Coordinates.FORMAT_MGRS));
        assertEquals(SYD_LAT, ll.lat, 2e-5);
        assertEquals(SYD_LON, ll.lon, 2e-5);
        // Published 100 km square of the Washington Monument
        assertEquals("18S UJ", Coordinates.coords2str(38.8895, -77.0353, Coordinates.FORMAT_MGRS).substring(0, 6));
    }

    @Test
    public void parsesDegreesMinutesSeconds() {
        // 38.22 minutes divided by 60 gives the 0.637; below, 46'30" is 46.5 minutes, and
        // 51'24.48" is 51.408 minutes, or 0.8568 degrees.
        assertEquals(34.637, Coordinates.parseLatLon("34°38.22'N"), 1e-9);
        assertEquals(-86.775, Coordinates.parseLatLon("086 46.5 w"), 1e-9);
        assertEquals(-86.775, Coordinates.parseLatLon("W86°46'30\""), 1e-9);
        assertEquals(-33.8568, Coordinates.parseLatLon("S33 51 24.48"), 1e-9);
        assertEquals(-86.775, Coordinates.parseLatLon("-86.775"), 1e-9);
        // The saved-plan form is one token that splits back into latitude and longitude.
        String[] dd = Coordinates.coords2str(HSV_LAT, HSV_LON, Coordinates.FORMAT_DD).split(",");
        assertEquals(HSV_LAT, Coordinates.parseLatLon(dd[0]), 1e-6);
        assertEquals(HSV_LON, Coordinates.parseLatLon(dd[1]), 1e-6);
    }

    @Test
    public void rejectsBadInput() {
        try {
            // 61 minutes is out of range, so parsing must throw.
            Coordinates.parseLatLon("34°61'N");
            fail("minutes over 59 accepted");
        } catch (NumberFormatException expected) {
        }
        assertNull(Coordinates.MGRStoLL("KHSV"));
        assertNull("zone 0", Coordinates.MGRStoLL("0SEB2400033000"));
        // With the easting and northing run together without separators, the conversion yields
        // null.
        assertNull(Coordinates.UTMtoLL(Coordinates.parseUTMString("16S5240003833000"), null));
    }
}
