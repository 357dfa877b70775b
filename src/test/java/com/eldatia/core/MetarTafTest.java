/*
 * Covers the Weather tab of an airport, using QuickWeatherTest's helpers, and the METAR and TAF
 * parsers on their own. The first test adds two airports and opens KHSV's tab. It waits for the
 * TAF and history rows to arrive by advancing the looper, then toggles the decoded views. Finally
 * it goes back and opens 3M5 to see reports borrowed from the nearest station. The other two tests
 * build report strings whose times come from zulu, relative to now, so the staleness and validity
 * checks give the same result on any run. They read every decoded row through all, after first
 * calling GenericParser.initializeMaps with the application.
 */
package com.eldatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldatia.core.weather.MetarParser;
import com.eldatia.core.weather.Tafs;
import com.eldatia.core.weather.Winds;
import com.eldatia.play.AppDriver;

import java.util.Calendar;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 29: METAR, TAF and METAR history of an airport on its Weather tab, and the decoding rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetarTafTest {

    /**
     * Non-breaking spaces become plain spaces, so the expected strings below can be written with
     * ordinary spaces.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00A0', ' ');
    }

    /** The value of a decoded row, or null. */
    static String decoded(View section, String label) {
        // Only direct children of decoded_container are scanned. Children without a label view,
        // such as graphs, are skipped, and the first row whose label matches wins.
        ViewGroup rows = section.findViewById(R.id.decoded_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.findViewById(R.id.decoded_label) != null && label.equals(text(row, R.id.decoded_label)))
                return text(row, R.id.decoded_value);
        }
        return null;
    }

    /**
     * Counts only direct children that are instances of type; views nested deeper are not counted.
     */
    static int count(ViewGroup group, Class<?> type) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++)
            n += type.isInstance(group.getChildAt(i)) ? 1 : 0;
        return n;
    }

    @Test
    public void weatherTabShowsMetarTafAndHistory() throws Exception {
        ActivityController<QuickWeatherActivity> controller = QuickWeatherTest.start();
        QuickWeatherActivity activity = controller.get();
        QuickWeatherTest.add(activity, "KHSV");
        // 3M5 is added now, so its row is already in the list when the test returns to it at the
        // end.
        QuickWeatherTest.add(activity, "3M5");
        QuickWeatherTest.row(activity, "KHSV");
        View tab = QuickWeatherTest.openWeatherTab(activity, "KHSV");

        assertEquals("Huntsville Intl/Carl T Jones Fld", text(tab, R.id.facility));
        View metar = tab.findViewById(R.id.metar_root);
        // \d{6} accepts any day-hour-minute time in the sample report.
        assertTrue(text(metar, R.id.metar_raw).matches("KHSV \\d{6}Z 17008KT 10SM FEW035 SCT250 24/18 A3002 RMK.*"));
        assertEquals("539 ft", text(metar, R.id.pressure_alt));
        // KHSV has reports of its own, so the line naming a substitute station stays hidden.
        assertEquals(View.GONE, metar.findViewById(R.id.metar_station).getVisibility());
        View taf = tab.findViewById(R.id.taf_root);
        // The TAF loads later than the METAR, so the loop advances the looper in 100 ms steps
        // until the raw text starts with the ident, or until 5 s of wall time pass.
        for (long end = System.currentTimeMillis() + 5000; !text(taf, R.id.taf_raw).startsWith("KHSV") && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(100);
        // The raw TAF is formatted with one section per line, so four lines means four sections.
        assertEquals(4, text(taf, R.id.taf_raw).split("\n").length);

        tab.findViewById(R.id.metar_toggle).performClick();
        tab.findViewById(R.id.taf_toggle).performClick();
        assertTrue(metar.findViewById(R.id.decoded_container).isShown());
        assertEquals("VFR", decoded(metar, "Rules"));
        // 30.02 inHg × 33.864 ≈ 1016.6 hPa, the same pressure given in both units.
        assertEquals("30.02 inHg (1016.6 hPa)", decoded(metar, "Altimeter"));
        assertEquals("VFR", decoded(taf, "Rules"));
        assertTrue(decoded(taf, "Tempo From").matches("\\d\\d/\\d\\d \\d\\d:00z .*"));

        tab.findViewById(R.id.show_metar_history).performClick();
        View history = tab.findViewById(R.id.metar_history_root);
        ViewGroup rows = history.findViewById(R.id.raw_container);
        // The history rows arrive later as well, so the loop waits for six of them or 5 s.
        for (long end = System.currentTimeMillis() + 5000; rows.getChildCount() < 6 && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(100);
        assertTrue(history.isShown());
        assertEquals("the last 12 hours", 6, rows.getChildCount());
        tab.findViewById(R.id.metar_history_toggle).performClick();
        // The history's decoded view holds one chart per quantity, and count checks that all five
        // are direct children.
        assertEquals("temperature, altimeter, wind speed and direction, visibility", 5,
                count(history.findViewById(R.id.decoded_container), GraphicalView.class));

        // An airport without its own reports shows those of the nearest station.
        activity.onBackPressed();
        // Lets the back navigation finish before the second airport's tab is opened.
        AppDriver.idleAdvancing(300);
        tab = QuickWeatherTest.openWeatherTab(activity, "3M5");
        TextView station = tab.findViewById(R.id.metar_station);
        assertTrue(station.isShown());
        // 3M5 borrows its METAR from KMDQ but its TAF from KHUA, so the two reports can come from
        // different stations.
        assertTrue(station.getText().toString(), station.getText().toString().startsWith("Showing METAR for KMDQ ("));
        for (long end = System.currentTimeMillis() + 5000; !tab.findViewById(R.id.taf_station).isShown() && System.currentTimeMillis() < end; )
            AppDriver.idleAdvancing(100);
        assertTrue(text(tab, R.id.taf_station).startsWith("Showing TAF for KHUA ("));
        controller.pause();
    }

    /** Every decoded row as label=value. */
    static String all(GenericParser parser) {
        // Builds one label=value line per decoded row, in the parser's order, so tests can search
        // for substrings. Non-breaking spaces become plain spaces.
        StringBuilder sb = new StringBuilder();
        for (GenericParser.DecodedValue v : parser.getDecodedValues())
            sb.append(v.label).append('=').append(v.value).append('\n');
        return sb.toString().replace('\u00A0', ' ');
    }

    /** A DDHHMM time group for minutesAgo minutes before now (UTC). */
    static String zulu(int minutesAgo, String format) {
        // A negative minutesAgo gives a time in the future. The format decides how many fields
        // appear, and String.format ignores extra arguments. For example, 30 minutes before the
        // 15th at 12:00 UTC gives "151130Z" with the first format, and "1511" with "%02d%02d",
        // which uses only day and hour.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.add(Calendar.MINUTE, -minutesAgo);
        return String.format(format, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void metarDecodingAndFlightCategories() {
        GenericParser.initializeMaps(RuntimeEnvironment.getApplication());
        // Each pair is a visibility and cloud group with the category number it should give;
        // higher numbers come with lower visibility or ceiling. OVC010 gives 1 but OVC009 gives 2,
        // and BKN004 gives 3. SCT005 gives only 1, so a scattered layer is not handled like a
        // broken or overcast one at a similar height.
        String[][] categories = {{"6SM BKN030", "0"}, {"5SM BKN030", "1"}, {"10SM OVC010", "1"}, {"3SM SCT005", "1"},
                {"2SM BKN040", "2"}, {"10SM OVC009", "2"}, {"1/2SM SKC", "3"}, {"10SM BKN004", "3"}, {"VV002", "4"}};
        for (String[] c : categories)
            assertEquals(c[0], Integer.parseInt(c[1]), new MetarParser("KZZZ 151153Z 27015KT " + c[0] + " 10/05 A2990").getFlightRules());

        // 20012G20KT means direction 200, speed 12 and gusts 20. The two tokens "1 1/2SM" must
        // combine into 1.5. The trailing $ sets the maintenance flag.
        MetarParser gusty = new MetarParser("KMSL 151153Z 20012G20KT 1 1/2SM -TSRA BR BKN015CB 20/19 A2998 RMK AO2 P0002 58012 $");
        Winds.Wind w = gusty.getWind("KMSL", 34.7, -87.6);
        assertEquals(200, w.winddir);
        assertEquals(12, w.windspd);
        assertEquals(20, w.windgst);
        assertEquals(1.5f, gusty.getVisibilitySM(), 1e-6);
        assertEquals("light thunderstorm rain, mist", gusty.getConditionsText());
        assertEquals("broken @ 1500 ft with cumulonimbus", gusty.getCloudsText().replace('\u00A0', ' '));
        assertTrue(gusty.getMaintenance());
        String all = all(gusty);
        // P0002 is in hundredths of an inch, giving 0.02 in. In 58012, the 012 is tenths of a
        // hectopascal, giving 1.2, and code 8 is shown as a fall.
        assertTrue(all, all.contains("Precipitation 1H=0.02 in (1 mm)"));
        assertTrue(all, all.contains("Press Change 3H=-1.2 hPa"));
        String falling = all(new MetarParser("KMSL 151153Z 20012KT 10SM CLR 20/19 A2998 RMK AO2 55012"));
        assertTrue("code 5 is a net fall: " + falling, falling.contains("Press Change 3H=-1.2 hPa"));
        // With the dewpoint missing after the slash, only the temperature is shown.
        assertEquals("10 °C", new MetarParser("KZZZ 151153Z 27015KT 10SM SKC 10/ A2990").getTempDewpointText().replace('\u00A0', ' '));

        // VRB wind gives direction 0. 0800 is metres: 800 / 1609.344 ≈ 0.497 SM. Q1013 hPa /
        // 33.864 ≈ 29.91 inHg. The M prefix makes temperatures negative.
        MetarParser metric = new MetarParser("EDDF 151150Z VRB03KT 0800 FG VV002 M02/M04 Q1013");
        assertEquals(0, metric.getWind("EDDF", 50, 8.6).winddir);
        assertEquals(0.497f, metric.getVisibilitySM(), 0.001);
        assertEquals("800 m", metric.getVisibilityText().replace('\u00A0', ' '));
        assertEquals(29.91f, metric.getAltimeter(), 0.005);
        assertEquals(-2f, metric.getTemperature(), 1e-6);
        assertEquals(-4f, metric.getDewpoint(), 1e-6);

        // T02390178 holds the temperature to tenths (sign 0, 239 → 23.9), which replaces the
        // whole-degree 24 of the main group. 9999 is shown as more than 10000 m.
        MetarParser remarks = new MetarParser("KHSV " + zulu(30, "%02d%02d%02dZ") + " 17008KT 9999 FEW035 24/18 A3002 RMK AO2 T02390178");
        assertEquals("the remark's tenths win", 23.9f, remarks.getTemperature(), 1e-4);
        assertEquals(">10000 m", remarks.getVisibilityText().replace('\u00A0', ' ').replaceAll(" \\(.*", ""));
        assertEquals(30.02f, remarks.getAltimeter(), 1e-4);
        assertFalse(remarks.isStale());
        // A report 90 minutes old is stale while one 30 minutes old is not, so the limit lies
        // between the two.
        assertTrue(new MetarParser("KHSV " + zulu(90, "%02d%02d%02dZ") + " 17008KT 10SM FEW035 24/18 A3002").isStale());
    }

    @Test
    public void tafSectionsAndValidity() {
        GenericParser.initializeMaps(RuntimeEnvironment.getApplication());
        // Validity runs from the hour 60 minutes ago to 1380 minutes (23 hours) ahead. The FM
        // group further on starts 600 minutes ahead, inside that window.
        String issued = zulu(60, "%02d%02d%02dZ"), from = zulu(60, "%02d%02d"), till = zulu(-1380, "%02d%02d");
        Tafs.Taf taf = new Tafs.Taf("KMSL " + issued + " " + from + "/" + till + "  20012G20KT 5SM -TSRA BKN015CB"
                + " PROB30 " + from + "/" + till + " 1SM TSRA OVC008CB TEMPO " + from + "/" + till + " 4SM BKN030"
                + " BECMG " + from + "/" + till + " 20012G18KT 9999 SCT040 TX29/" + till + "Z FM" + zulu(-600, "%02d%02d%02d") + " 18005KT P6SM SCT050");
        assertEquals("KMSL", taf.airport);
        String[] sections = taf.rawFormatted.split("\n");
        // The five sections are base, PROB30, TEMPO, BECMG and FM, each on its own line. Every
        // line after the first is indented two spaces.
        assertEquals(5, sections.length);
        assertTrue(sections[1].startsWith("  PROB30 "));
        assertTrue(sections[4].startsWith("  FM"));
        assertTrue(taf.getTafParser().isValid());
        assertFalse(taf.getTafParser().isStale());
        // A PROB30 joined directly to TEMPO must be decoded as one section, not left over as an
        // "Other" row.
        String probTempo = all(new Tafs.Taf("KMSL " + issued + " " + from + "/" + till + " 20012KT P6SM SKC PROB30 TEMPO "
                + from + "/" + till + " 1SM TSRA").getTafParser());
        assertFalse(probTempo, probTempo.contains("Other="));
        String all = all(taf.getTafParser());
        // The base group (5SM BKN015) gives MVFR and the PROB30 group (1SM OVC008) gives IFR. P6SM
        // appears as ">6.0 sm".
        for (String part : new String[] {"Rules=MVFR", "Probability=30 %", "Rules=IFR", "Tempo From=", "Becmg Till=",
                "Temp Max=29 °C", "From=", "Visibility=>6.0 sm"})
            assertTrue(part + " in " + all, all.contains(part));

        // Issued 2000 minutes ago and valid only until 600 minutes ago, so this TAF is both out of
        // validity and stale.
        Tafs.Taf old = new Tafs.Taf("KHSV " + zulu(2000, "%02d%02d%02dZ") + " " + zulu(2000, "%02d%02d") + "/" + zulu(600, "%02d%02d")
                + " 17008KT P6SM FEW035");
        assertFalse(old.getTafParser().isValid());
        assertTrue(old.getTafParser().isStale());
    }
}
