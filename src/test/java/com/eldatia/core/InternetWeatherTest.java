/*
 * Covers internet weather from two sides. The first test signs in, opens the map, turns on the
 * radar, PIREP and winds layers, and then draws the map and idles until AIR/SIGMETs, winds and a
 * radar age label are all there or 20 seconds pass; it then counts what the weather source holds
 * for the area around Huntsville. The remaining tests call the parsers directly with single lines:
 * winds aloft CSV, PIREP text resolved through a stub database, AIR/SIGMET CSV, and TFR fields
 * plus a minimal TFR XML file, including the inputs that each one rejects.
 */
package com.eldatia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldatia.core.weather.AIRSIGMET;
import com.eldatia.core.weather.Metars;
import com.eldatia.core.weather.Pirep;
import com.eldatia.core.weather.Tfr;
import com.eldatia.core.weather.TfrSet;
import com.eldatia.core.weather.Weather;
import com.eldatia.core.weather.Winds;
import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 32: internet weather for the map from the data server, behind the login, and its parsers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InternetWeatherTest {
    /** The sample data's area around Huntsville. */
    private static final Boundary AREA = new Boundary(36, 33, -85, -89);

    /**
     * One pass through login, the layers tab and the data server feeds; all the counts below
     * depend on the sample data around Huntsville.
     */
    @Test
    public void mapLayersLoadTheDataServerFeeds() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.openMap();
        Weather weather = activity.getWeatherSource();

        // The layer controls live in a collapsible tab, which has to be opened before its
        // checkboxes can be clicked.
        activity.findViewById(R.id.tab_layers).findViewById(R.id.tab_showhide).performClick();
        AppDriver.idle(300);
        ((CheckBox) activity.findViewById(R.id.layer_radar)).performClick();
        AppDriver.idleAdvancing(1000);
        ((CheckBox) activity.findViewById(R.id.layer_pireps)).performClick();
        ((Spinner) activity.findViewById(R.id.layer_winds)).setSelection(3);
        TextView nexrad = activity.findViewById(R.id.mb_nexrad_value);
        android.view.View map = activity.findViewById(R.id.mapview);
        // A bitmap the size of the map view stands in for the screen, so that the map can be drawn
        // on each pass of the wait loop.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                map.getWidth(), map.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Polls for up to 20 seconds until the AIR/SIGMETs, the winds for the area and the radar
        // age label are all present.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (weather.getAirSigmets().isEmpty() || weather.getWinds(AREA).isEmpty()
                || !nexrad.getText().toString().toLowerCase().matches("age \\d+ min")); ) {
            map.draw(screen); // the frames the screen shows
            AppDriver.idle(200);
        }

        List<String> stations = new ArrayList<>();
        for (Metars.Metar m : weather.getMetars(AREA))
            stations.add(m.airport);
        // containsAll lets the feed carry extra stations; only these five must be there.
        assertTrue(stations.toString(), stations.containsAll(List.of("KHSV", "KHUA", "KMDQ", "KDCU", "KMSL")));
        assertEquals(4, weather.getPireps(AREA).size());
        assertEquals(6000, weather.getWindAltitude());
        LinkedList<Winds.Wind> winds = weather.getWinds(AREA);
        assertFalse(winds.isEmpty());
        for (Winds.Wind w : winds)
            assertEquals(6000, w.alt);
        LinkedList<AIRSIGMET> airSigmets = weather.getAirSigmets();
        assertEquals(4, airSigmets.size());
        // The last entry after sorting is the convective SIGMET, so any AIRMETs come before it.
        assertEquals("AIRMETs sort first", AIRSIGMET.SIGMET_FLAG | AIRSIGMET.CONVECTION, airSigmets.getLast().type);
        assertEquals(2, weather.getTfrs().size());
        assertEquals("4/2117", weather.getTfrs().get(0).id);
        // Repeats the loop's radar condition so a timeout fails with the label's actual text.
        assertTrue("radar timestamp read: " + nexrad.getText(), nexrad.getText().toString().toLowerCase().matches("age \\d+ min"));
    }

    @Test
    public void windsAloftLinesParse() {
        // Surrounding blanks are trimmed; the seven fields are read as station, latitude,
        // longitude, altitude, direction, speed and temperature.
        Winds.Wind w = Winds.Wind.parseAloft(" HSV,34.64,-86.77,6000,200,18,12 ");
        assertEquals("HSV", w.airport);
        assertEquals(34.64, w.lat, 1e-9);
        assertEquals(6000, w.alt);
        assertEquals(200, w.winddir);
        assertEquals(18, w.windspd);
        assertEquals(12, w.temp);
        // A line with one field short, a speed out of range or a latitude of 0 gives null, so the
        // line is skipped.
        assertNull("too few fields", Winds.Wind.parseAloft("HSV,34.64,-86.77,6000,200,18"));
        assertNull("speed out of range", Winds.Wind.parseAloft("HSV,34.64,-86.77,6000,200,999,12"));
        assertNull("no position", Winds.Wind.parseAloft("HSV,0,-86.77,6000,200,18,12"));
        try {
            // The letter O in 2OO is not a digit; this error propagates instead of giving null.
            Winds.Wind.parseAloft("HSV,34.64,-86.77,6000,2OO,18,12");
            // Thrown only if parsing succeeds; the catch below takes NumberFormatException alone,
            // so this still fails the test.
            throw new AssertionError("a bad number aborts the feed");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void pirepsDecode() {
        // A database with no backing store whose only override is findFix, which knows DCU alone
        // and returns null for any other fix.
        Database db = new Database(null) {
            @Override
            public BaseGeoPoint findFix(String fix) {
                return fix.equals("DCU") ? new BaseGeoPoint(34.6491, -86.9399) : null;
            }
        };
        Pirep p = new Pirep("DCU UA /OV DCU090020/TM 1125/FL055/TP C172/SK BKN045/TA M12/WV 26065KT/TB NEG/RM SMOOTH ABV", db);
        assertEquals(34.6491, p.location.lat, 0.01);
        // DCU090020 is 20 nm on a bearing of 090 from DCU. Due east, latitude stays the same and
        // 20/60 of a degree is stretched by 1/cos(34.65°): 0.3333 / 0.8227 = 0.405, so the
        // longitude is about -86.535.
        assertEquals(-86.9399 + 20 / 60.0 / Math.cos(Math.toRadians(34.65)), p.location.lon, 0.005);
        // Each slash field gives one line; M12 becomes -12C and 26065KT becomes 65KT from 260.
        assertArrayEquals(new String[] {"Time: 1125UTC", "Altitude 055", "Aircraft C172", "Sky condition BKN045",
                "Temperature -12C", "Winds 65KT from 260", "Turbulence NEG", "Remarks SMOOTH ABV"}, p.verbose());
        // /OV without a radial and distance puts the report on the fix itself.
        Pirep near = new Pirep("DCU UA /OV DCU/TM 1125/FL055", db);
        assertEquals(-86.9399, near.location.lon, 1e-9);
        // Only two fields follow the location, too few for the verbose form, so the raw report is
        // shown.
        assertArrayEquals("under 3 fields: the raw report", new String[] {near.code}, near.verbose());
        // Even with four fields, an unknown fix leaves the location null and the raw report is
        // returned.
        Pirep unknown = new Pirep("XYZ UA /OV XYZ/TM 1125/FL055/TP C172/SK BKN045", db);
        assertNull(unknown.location);
        assertArrayEquals(new String[] {unknown.code}, unknown.verbose());
    }

    @Test
    public void airSigmetLinesParse() {
        // The first vertex appears at positions 0, 2 and 4; dropping the inner repeat at 2 leaves
        // four points, so path[1] is 35.2/-87.4 and path[3] is the closing 35.3/-88.3.
        AIRSIGMET s = new AIRSIGMET("1,45C,2024-05-15T11:55:00Z,2024-05-15T13:55:00Z,0,45000,CONV,C,"
                + "35.3/-88.3;35.2/-87.4;35.3/-88.3;34.4/-87.4;35.3/-88.3,CONVECTIVE SIGMET 45C; AREA TS, TOPS TO FL450.");
        assertTrue(s.sigmet);
        assertEquals(AIRSIGMET.SIGMET_FLAG | AIRSIGMET.CONVECTION, s.type);
        assertEquals("an inner repeat of the first vertex is dropped", 4, s.path.length);
        assertEquals(-87.4, s.path[1].getLongitude(), 1e-9);
        assertEquals(35.3, s.path[3].getLatitude(), 1e-9);
        assertEquals("CONVECTIVE SIGMET 45C; AREA TS, TOPS TO FL450.", s.text);
        // The times a and b are not real timestamps, and the line still parses.
        AIRSIGMET a = new AIRSIGMET("0,ZULU 1,a,b,12000,20000,MIA,Z,35.8/-87.5;35.8/-85.5;34.2/-85.5,AIRMET ZULU");
        assertFalse(a.sigmet);
        assertEquals(AIRSIGMET.ICING, a.type);
        // An AIRMET orders before a SIGMET, which matches the sort checked in the map test.
        assertTrue(a.compareTo(s) < 0);
        // With only four fields the line stops before the type, so the type stays 0.
        assertEquals("a short line stays empty", 0, new AIRSIGMET("0,ZULU 1,a,b").type);
        assertEquals("an empty type leaves the flag", AIRSIGMET.SIGMET_FLAG,
                new AIRSIGMET("1,45C,a,b,0,45000,CONV,,35.3/-88.3;35.2/-87.4,TEXT").type);
    }

    @Test
    public void tfrBoundsAndDatesParse() throws Exception {
        // RCN34.65W086.64R3 is a circle of radius 3 nm around 34.65N 86.64W. 3 nm is 0.05° of
        // latitude, giving north 34.70 and south 34.60; eastward the box reaches about 0.061° to
        // -86.579, so -86.55 is outside it.
        Tfr circle = new Tfr("4/2117 Area A", "HUNTSVILLE, AL. Operations within DC SFRA.", "SPACE OPERATIONS",
                "RCN34.65W086.64R3", "0 AGL", "3000 MSL", "45427.375", "None");
        assertEquals("4/2117", circle.id);
        assertEquals(34.70, circle.boundingBox.north, 1e-4);
        assertEquals(34.60, circle.boundingBox.south, 1e-4);
        assertTrue(circle.boundingBox.containsPoint(34.65, -86.64));
        assertFalse(circle.boundingBox.containsPoint(34.65, -86.55));
        assertEquals(1715763600000L, circle.active.getMillis());
        // An expiry of None gives -1 millis.
        assertEquals(-1, circle.expires.getMillis());
        assertTrue(circle.description.contains("Type: SPACE OPERATIONS"));
        // Set because the comment text mentions the DC SFRA.
        assertTrue(circle.dcsfra);

        Tfr area = new Tfr("4/2290 Area B", "ATHENS, AL.", "HAZARDS",
                "RLN34.9W087.1LN34.9W086.95LN34.8W086.95LN34.8W087.1BCN34.85W087.025R1", "", "", "45427.25", "47500");
        assertEquals(34.9, area.boundingBox.north, 1e-4);
        assertEquals(-87.1, area.boundingBox.west, 1e-4);
        assertEquals(-86.95, area.boundingBox.east, 1e-4);
        assertEquals("dates from 2030 on mean none", -1, area.expires.getMillis());
        assertFalse(area.dcsfra);
        try {
            // RQ is not a shape code the parser knows, so the constructor throws its parse error.
            new Tfr("x", "y", "z", "RQN34.9W087.1", "", "", "", "");
            throw new AssertionError("an unknown shape is a parse error");
        } catch (Tfr.BoundaryParseError expected) {
        }

        // A record that lacks a comment, a type and an expiry still loads.
        java.io.File xml = java.io.File.createTempFile("tfrs", ".xml");
        java.nio.file.Files.writeString(xml.toPath(), "<TFRSET><TFR1><NAME>4/2117 Area A</NAME><BOUND>RCN34.65W086.64R3</BOUND>"
                + "<ACTIVE><NUMERIC>45427.375</NUMERIC></ACTIVE></TFR1></TFRSET>");
        // The first argument is passed as null, and the file is read from the temp path.
        TfrSet set = TfrSet.parseTfrXml(null, xml);
        assertNotNull(set);
        assertEquals("4/2117", set.get(0).id);
    }
}
