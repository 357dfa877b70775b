/*
 * Drives the weight and balance screen through a user's steps under Robolectric and checks what it
 * shows, shares and writes. The first test opens the map past its tutorial and loads the demo
 * aircraft from the Config tab. It then fills seats and fuel through load() and checks the status
 * text, the chart tab and the ACTION_SEND intent. The second test writes an aircraft file and a
 * plain text file into the aircraft directory before the activity starts. It then checks which
 * file is read, the envelope and limitation messages, and that Save rewrites the file in the same
 * line format.
 */
package com.eldatia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 24: weight and balance from the map's drawer, and its aircraft files as its own activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class WeightAndBalanceTest {

    /** Types into a field of the loading page (id: station << 16 | seat) and leaves it, as a user does. */
    private static String load(View page, int id, String value) {
        // Ids pack the station index above the low 16 bits and the seat below: 0 is station 0 seat
        // 0, 1 is station 0 seat 1, and 1 << 16 is station 1 seat 0.
        EditText field = page.findViewById(id);
        // Focus is taken before the text changes and cleared only after it, so leaving the field
        // happens with the new value already in place.
        field.requestFocus();
        field.setText(value);
        field.clearFocus();
        // Runs the main looper's posts for about 100 ms, so wbstatus is read after the page has
        // handled the change.
        AppDriver.idle(100);
        return ((TextView) page.findViewById(R.id.wbstatus)).getText().toString();
    }

    // Field id of the fuel station's first field, with seat 0, under the same station << 16 | seat
    // packing that load() takes.
    private static final int FUEL = WeightAndBalanceFragment.FUEL_STATION << 16;

    @Test
    public void demoAircraftIsLoadedBalancedChartedAndShared() throws Exception {
        // Stores daynightmode as "1" before the map starts; the fuel colour check further down
        // depends on this mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("daynightmode", "1").commit();
        PlayEldaTiaActivity map = AppDriver.openMapPastTutorial();
        map.findViewById(R.id.nav_weightbalance).performClick();
        AppDriver.idle(1000);
        // The drawer click replaces the map's current fragment, so after the idle its view is the
        // weight and balance page.
        View page = map.currentFragment.getView();
        TabHost tabs = page.findViewById(android.R.id.tabhost);
        // No aircraft yet: the Config tab offers the demo aircraft.
        assertEquals("Config", tabs.getCurrentTabTag());
        page.findViewById(R.id.loaddemo).performClick();
        // The demo writes three aircraft files. The order of list() is not fixed, so the names are
        // sorted before they are compared.
        String[] files = map.paths.wbdir.list();
        Arrays.sort(files);
        assertEquals("[N401ST.txt, N420DS.txt, N750XF.txt]", Arrays.toString(files));

        // Tab 0 holds the loading fields. Its acparts text begins with the selected aircraft's
        // identifier, here N420DS.
        tabs.setCurrentTab(0);
        AppDriver.idle(300);
        assertTrue(AirportDetailsTest.texts(page.findViewById(R.id.acparts)).startsWith("N420DS\n"));
        // With one seat filled and no fuel, the status reports the missing fuel instead of a
        // weight and balance result.
        assertEquals("You need fuel to fly", load(page, 0, "180"));
        load(page, 1, "150");
        // Filling the fuel field completes the load: 180 and 150 lbs in the front seats and 40 of
        // fuel. The status then gives takeoff weight, CG, Va and category.
        assertEquals("Weight and Balance is OK\nTakeoff Weight: 2413.67\nTakeoff CG: 97.56\nTakeoff Va: 106.01\n"
                + "Category: Normal", load(page, FUEL, "40"));
        // textShows compares the text's lightness with the pixel drawn just inside the field's
        // corner, so light text on a light wing fails.
        assertTrue("night fuel shows on the wing", AppDriver.textShows(page.findViewById(FUEL)));

        tabs.setCurrentTab(1);
        AppDriver.idle(300);
        // The chart tab's first child must be the chart library's GraphicalView.
        assertTrue(((ViewGroup) page.findViewById(R.id.chartpage)).getChildAt(0) instanceof GraphicalView);

        tabs.setCurrentTab(0);
        // Share may start other activities as well, so started intents are pulled until the first
        // ACTION_SEND; if none comes, getNextStartedActivity returns null and getAction throws.
        page.findViewById(R.id.wbemail).performClick();
        Intent share;
        do {
            share = shadowOf(map).getNextStartedActivity();
        } while (!Intent.ACTION_SEND.equals(share.getAction()));
        assertEquals("N420DS Weight and Balance", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // A seat line is the summed weights times the arm: 180 + 150 = 330 lbs and 330 × 90.6 =
        // 29898 in-lbs. The CG line shows the loaded CG between the forward and aft limits at full
        // float precision.
        assertTrue(text, text.contains("Front Seats: 180.0lbs + 150.0lbs = 330.0lbs * 90.6in = 29898.0in-lbs\n")
                && text.contains("Aircraft CG: 96.115005 <= 97.558975 <= 100.4\n") && text.contains("\n\nWeight and Balance is OK\n"));
    }

    @Test
    public void aircraftFileIsReadCheckedAgainstItsEnvelopeAndSaved() throws Exception {
        // The sample database and login cookie are set first, so the standalone activity needs no
        // login.
        AppDriver.behindLogin();
        // An activity is built here only to learn the aircraft directory, so both files exist
        // before the activity under test starts.
        File wb = Robolectric.buildActivity(WeightAndBalanceActivity.class).setup().get().paths.wbdir;
        // An aircraft file of the app's format, and a text file that is none.
        Files.write(new File(wb, "N9.txt").toPath(), ("#WBAC\r\nidentifier = N9\r\nemptyweight = 1000\r\nemptyarm = 40\r\n"
                + "maxzfwt = 1500\r\nmaxldgwt = 1500\r\nmaxva = 100\r\nfueltype = avgas\r\nfuel0label = Main\r\n"
                + "fuel0max = 20\r\nfuel0arm = 45\r\nwbrange = 1000, normal, 38, 46\r\nwbrange = 1600, normal, 40, 46\r\n"
                + "station = 35, 5, Seats\r\nstation = 60, 1, Baggage, aft\r\nlimitation = Baggage, aft <= 50\r\n").getBytes());
        // This file has an identifier line but no #WBAC header; the count of one aircraft below
        // checks that it is not read as an aircraft.
        Files.write(new File(wb, "notes.txt").toPath(), "identifier = N8\n".getBytes());
        WeightAndBalanceActivity activity = Robolectric.buildActivity(WeightAndBalanceActivity.class).setup().get();
        View page = activity.findViewById(android.R.id.content);
        TabHost tabs = page.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        AppDriver.idle(300);
        assertEquals(1, Aircraft.allAircraft.size());
        // Seats asks for 5 fields and gets the 3 a station can have; the label keeps its comma.
        assertNotNull(page.findViewById(2));
        // Station 0 has field ids 0, 1 and 2, so id 3 is absent even though the file asks for five
        // seats.
        assertNull(page.findViewById(3));
        assertTrue(AirportDetailsTest.texts(page.findViewById(R.id.acparts)).contains("\nBaggage, aft\n"));

        // 10 gallons of fuel go in first. With 170 lbs, 1000 + 170 + 60.1 = 1230.10, so fuel
        // weighs 6.01 lbs a gallon. The moment is 40000 + 5950 + 2704.5 = 48654.5, giving a CG of
        // 39.55.
        load(page, FUEL, "10");
        assertTrue(load(page, 0, "170").startsWith("Weight and Balance is OK\nTakeoff Weight: 1230.10\nTakeoff CG: 39.55\n"));
        // The limitation, the forward limit and the maximum gross weight, each in red.
        assertEquals("Baggage, aft <= 50 fails for this configuration.", load(page, 1 << 16, "60"));
        // Baggage returns to 0, so the next failure comes from the forward CG alone.
        load(page, 1 << 16, "0");
        // A second seat of 170 gives 1400.1 lbs and a moment of 54604.5, a CG of about 39.00. The
        // forward limit, interpolated between 38 at 1000 lbs and 40 at 1600 lbs, is 38 + 2 × 400.1
        // / 600 ≈ 39.33.
        assertTrue(load(page, 1, "170").matches(
                "Center of Gravity of 39\\.0\\d* is in front of forward most CG of 39\\.33\\d* for this weight\\."));
        load(page, 2, "160");
        // 1000 + 500 of seats + 20 × 6.01 = 1620.2, which is 20.2 over 1600. The 100 lbs left
        // after seats, divided by 6.01, gives the 16.6 gallons reported.
        assertTrue(load(page, FUEL, "20").matches("Total weight of 1620\\.2 exceeds Max Gross Weight of 1600\\.0 by 20\\.\\d+\\.\n"
                + "Max total fuel in gallons for this empty weight would be 16\\.6\\d*\\."));

        // Config: a new empty weight is typed and saved, and the file is written in the same format.
        tabs.setCurrentTab(2);
        AppDriver.idle(300);
        EditText empty = page.findViewById(R.id.cfgemptyweight);
        empty.requestFocus();
        empty.setText("101");
        // The cursor goes after the three characters, so the typed 0 key lands at the end and the
        // field reads 1010.
        empty.setSelection(3);
        empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        // The field is left before Save, as load() does on the loading page.
        empty.clearFocus();
        page.findViewById(R.id.saveplane).performClick();
        AppDriver.idle(100);
        assertEquals("Saved aircraft N9", ShadowToast.getTextOfLatestToast());
        String saved = new String(Files.readAllBytes(new File(wb, "N9.txt").toPath()));
        // Numbers are written back as floats. The Seats count is written as 3, the fields actually
        // built, and the CRLF line ends and the comma inside the label are kept.
        assertTrue(saved, saved.startsWith("#WBAC\r\nidentifier = N9\r\nemptyweight = 1010.0\r\n") && saved.contains(
                "station = 35.0, 3, Seats\r\nstation = 60.0, 1, Baggage, aft\r\nlimitation = Baggage, aft <= 50\r\n"));
        // Reading the written file back gives the new empty weight, so the save round-trips.
        assertEquals(1010f, Aircraft.readAircraft(activity, new File(wb, "N9.txt")).emptyweight, 0);
        // Mogas, as the app writes it, reads back as Mogas.
        assertTrue(saved, saved.contains("\r\nfueltype = avgas\r\n"));
        // This copy differs only in the fuel type, which checks that the mogas value parses to
        // FuelType.MOGAS.
        Files.write(new File(wb, "N7.txt").toPath(), saved.replace("fueltype = avgas", "fueltype = mogas").getBytes());
        assertEquals(Aircraft.FuelType.MOGAS, Aircraft.readAircraft(activity, new File(wb, "N7.txt")).fueltype);
    }
}
