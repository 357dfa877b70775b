/*
 * Drives the flight-plan screen through a briefing and a filing in a Robolectric run. A route
 * typed on the map reaches the scratch pad activity through the intent the map starts, and the
 * Brief/File dialog is then completed by typing and through its chooser dialogs. The dialog's
 * positive button requests a briefing and its neutral button files the plan. Results are read from
 * the WebView's last loaded data, from the cached briefing file and from the upload file the stub
 * server writes. The helpers open the dialog, tick chooser boxes by tag, and poll the WebView for
 * a page containing given text.
 */
package com.eldatia.core;

import static com.eldatia.core.FlightPlanUi.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 19: flight details and equipment in the Brief/File dialog, a briefing, and filing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class BriefingTest {

    @Test
    public void planIsCompletedBriefedAndFiled() throws Exception {
        // Taken first so that the departure time can be set two hours ahead and the filed upload
        // can later be picked out by its modification time.
        long start = System.currentTimeMillis();
        PlayEldaTiaActivity a = FlightPlanUi.toMap();
        FlightPlanUi.openTab(a);
        FlightPlanUi.type(a, -1, "KHSV DCU V115 MSL KMSL");
        FlightPlanUi.planMenu(a, "Brief/File Flight Plan");
        // The map only records the started activity, so the test builds the scratch pad itself
        // from that same intent, which carries the plan.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        ScratchPadActivity pad = Robolectric.buildActivity(ScratchPadActivity.class, intent).setup().get();
        AppDriver.idleAdvancing(1000);

        AlertDialog d = openDialog(pad);
        View v = d.findViewById(R.id.fpdep).getRootView();
        // From the map's plan: departure, destination, route, TAS, altitude and time en route.
        String[] fromPlan = {"KHSV", "KMSL", "DCU V115 MSL", "120", "080", "0021"};
        // Parallel to fromPlan: index i of each array names one field and its expected text.
        int[] fields = {R.id.fpdep, R.id.fpdest, R.id.fproute, R.id.fptas, R.id.fpalt, R.id.fpenrtime};
        for (int i = 0; i < fields.length; i++)
            assertEquals(fromPlan[i], text(v, fields[i]));
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Flight details as typed; the aircraft type is picked in its chooser.
        ((TextView) v.findViewById(R.id.fpacident)).setText("N123AB");
        v.findViewById(R.id.fpacbutton).performClick();
        TextView type = v.findViewById(R.id.fpactype);
        type.requestFocus();
        type.setText("C172 - CESSNA 172, P172, R172, Skyhawk, Hawk XP, Cutlass (T\u00ad41, Mescalero)");
        ((TextView) v.findViewById(R.id.fponboard)).setText("2");
        ((TextView) v.findViewById(R.id.fpfuel)).setText("400");
        SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        hhmm.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((TextView) v.findViewById(R.id.fpdeptime)).setText(hhmm.format(new Date(start + 2 * 3600000L)));
        // Moving focus away lets the edited fields be reformatted: fuel "400" reads "0400", which
        // the upload later carries as PT4H0M.
        v.findViewById(R.id.fpremarks).requestFocus();
        assertEquals("C172", text(v, R.id.fpacbutton));
        assertEquals("0400", text(v, R.id.fpfuel));

        // Colors and pilot come from their dialogs; a malformed phone keeps the pilot dialog open.
        v.findViewById(R.id.fpcolor).performClick();
        AlertDialog colors = AppDriver.waitForDialog("Aircraft Colors", 1000);
        check(colors, R.id.colortable, "W", "BK");
        // The two ticked colours are joined with a slash in the order they were ticked.
        assertEquals("W/BK", text(colors.getWindow().getDecorView(), R.id.colorbuilder));
        AppDriver.click(colors, AlertDialog.BUTTON_POSITIVE);
        v.findViewById(R.id.fppilotname).performClick();
        AlertDialog pilot = AppDriver.waitForDialog("Pilot Info", 1000);
        ((TextView) pilot.findViewById(R.id.pilotname)).setText("Pat Pilot");
        ((TextView) pilot.findViewById(R.id.pilotbase)).setText("KHSV");
        ((TextView) pilot.findViewById(R.id.pilotaddress)).setText("1 Airport Rd, Huntsville AL");
        ((TextView) pilot.findViewById(R.id.pilotphone)).setText("5551212");
        AppDriver.click(pilot, AlertDialog.BUTTON_POSITIVE);
        // A phone number without dashes is refused with a toast, and the dialog stays open so it
        // can be corrected.
        assertEquals("Pilot phone number must be in format 256-555-1212", ShadowToast.getTextOfLatestToast());
        assertTrue(pilot.isShowing());
        ((TextView) pilot.findViewById(R.id.pilotphone)).setText("256-555-1212");
        AppDriver.click(pilot, AlertDialog.BUTTON_POSITIVE);
        assertFalse(pilot.isShowing());
        assertEquals("Pat Pilot", text(v, R.id.fppilotname));

        // Equipment codes: S stands for L, O and V; N clears; one mode S and one ADS-B out; RNAV 1.
        v.findViewById(R.id.fpequip).performClick();
        AlertDialog icao = AppDriver.waitForDialog("ICAO Equipment", 1000);
        // Ticking O while S is set splits S into its other two letters, L and V, leaving O off.
        // Ticking O again restores all three, which fold back into S.
        check(icao, R.id.icaoEquipTable, "S", "D", "G");
        assertEquals("SDG", text(icao.getWindow().getDecorView(), R.id.icaoEquip));
        check(icao, R.id.icaoEquipTable, "O");
        assertEquals("DGLV", text(icao.getWindow().getDecorView(), R.id.icaoEquip));
        check(icao, R.id.icaoEquipTable, "O");
        assertEquals("SDG", text(icao.getWindow().getDecorView(), R.id.icaoEquip));
        AppDriver.click(icao, AlertDialog.BUTTON_POSITIVE);
        v.findViewById(R.id.fpsurveilance).performClick();
        AlertDialog surveillance = AppDriver.waitForDialog("Surveillance Equipment", 1000);
        // Ticked in this order, each later pick in a group replaces the earlier one: C drops N, S
        // replaces C, and B2 replaces B1, leaving SB2.
        check(surveillance, R.id.surveillanceEquipTable, "N", "C", "S", "B1", "B2");
        assertEquals("SB2", text(surveillance.getWindow().getDecorView(), R.id.surveillanceEquip));
        AppDriver.click(surveillance, AlertDialog.BUTTON_POSITIVE);
        v.findViewById(R.id.fprnavperformance).performClick();
        AlertDialog rnav = AppDriver.waitForDialog("RNAV / RNP Equipment", 1000);
        check(rnav, R.id.rnavRnpEquipTable, "D1", "D3");
        AppDriver.click(rnav, AlertDialog.BUTTON_POSITIVE);
        assertEquals("SDG", text(v, R.id.fpequip));
        assertEquals("SB2", text(v, R.id.fpsurveilance));
        // The ticked tags are D1 and D3, yet the stored value is D2D4, and other information
        // receives it with a PBN/ prefix, as the upload shows.
        assertEquals("D2D4", text(v, R.id.fprnavperformance));
        assertEquals("PBN/D2D4", text(v, R.id.fpotherinfo));
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Brief: the answer of fileplan.cgi shows on the Brief/File tab and is kept for 12 hours.
        AppDriver.click(d, AlertDialog.BUTTON_POSITIVE);
        WebView area = pad.findViewById(R.id.briefingarea);
        // Returns the whole page data, so the asserts below can check its start and its weather
        // section.
        String shown = waitForPage(area, "Standard briefing KHSV to KMSL");
        assertTrue(shown, shown.startsWith("N123AB IFR flight from KHSV to KMSL, departing "));
        assertTrue(shown, shown.contains("<br/>CURRENT WEATHER:<br/>") && shown.contains("<br/>KHSV "));
        File cached = new File(pad.paths.dir, "EldaTia_Briefing.html");
        assertTrue(new String(Files.readAllBytes(cached.toPath())).contains("Standard briefing KHSV to KMSL"));

        // File the same plan: the dialog comes back with the aircraft and equipment kept and the
        // altitude of the map's plan again, and the server keeps what was sent.
        d = openDialog(pad);
        v = d.findViewById(R.id.fpdep).getRootView();
        assertEquals("N123AB", text(v, R.id.fpacident));
        assertEquals("SDG", text(v, R.id.fpequip));
        AppDriver.click(d, AlertDialog.BUTTON_NEUTRAL);
        waitForPage(area, "Successfully Filed Plan with AFSS!");
        File filed = null;
        // The uploads directory is shared, so only a file ending in this aircraft ident and
        // written since the start (less a one-second allowance) counts, and the newest such file
        // wins.
        for (File f : new File(StubServer.dataDir(), "uploads/filed").listFiles())
            if (f.getName().endsWith("-N123AB.txt") && f.lastModified() >= start - 1000
                    && (filed == null || f.lastModified() > filed.lastModified()))
                filed = f;
        assertNotNull(filed);
        String sent = new String(Files.readAllBytes(filed.toPath()));
        // Each field must be followed by a newline, so that "peopleOnBoard=2" would not match a
        // line "peopleOnBoard=20".
        for (String field : new String[] {"url=file", "flightRules=IFR", "departure=KHSV", "destination=KMSL",
                "route=DCU V115 MSL", "aircraftType=C172", "aircraftEquipment=SDG", "wakeTurbulence=L", "surveillanceEquipment=SB2",
                "otherInfo=PBN/D2D4", "speedKnots=0120", "altitudeTypeA=080", "flightDuration=PT0H21M",
                "fuelOnBoard=PT4H0M", "peopleOnBoard=2", "aircraftColor=W/BK",
                "pilotData=Pat Pilot/256-555-1212/KHSV/1 Airport Rd, Huntsville AL"})
            assertTrue(field + " in " + sent, sent.contains(field + "\n"));
    }

    private static AlertDialog openDialog(ScratchPadActivity pad) {
        pad.findViewById(R.id.requestbriefing).performClick();
        // Waits up to two seconds, and the assert turns a missing dialog into a failure here.
        AlertDialog d = AppDriver.waitForDialog("Brief/File Flight Plan", 2000);
        assertNotNull(d);
        return d;
    }

    /** Clicks the check boxes with the given tags (ICAO codes) in a chooser dialog. */
    private static void check(AlertDialog chooser, int table, String... codes) {
        // Clicks follow the given order, which matters because some codes replace or split others.
        for (String code : codes)
            chooser.findViewById(table).findViewWithTag(code).performClick();
        // Idles briefly so that the dialog's code field reflects the clicks before the caller
        // reads it.
        AppDriver.idle(100);
    }

    private static String waitForPage(WebView area, String part) {
        // Polls for up to 15 seconds of wall time, advancing the scheduler 200 ms per pass. Only
        // pages loaded through loadDataWithBaseURL are seen, and the test fails if no page
        // contains the text.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; AppDriver.idleAdvancing(200)) {
            if (shadowOf(area).getLastLoadDataWithBaseURL() != null
                    && shadowOf(area).getLastLoadDataWithBaseURL().data.contains(part))
                return shadowOf(area).getLastLoadDataWithBaseURL().data;
        }
        throw new AssertionError("no page with " + part);
    }
}
