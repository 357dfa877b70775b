/*
 * Walks the first run as a user does: logged-in data is placed, the app is launched, disclosures
 * and permissions are accepted, and the tutorial is closed. It then idles, prints and screenshots
 * the screen, and checks that the map view, map fragment, drawer and both tabs are present and
 * visible. Native graphics mode makes the screenshot hold real pixels.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.eldatia.core.ImageViewer;
import com.eldatia.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Behind the login: the disclosures accepted as a user does, then the split screen with the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {

    @Test
    public void acceptedDisclosuresLeadToTheMapScreen() throws Exception {
        // Placed before launch, so the app starts with the login and data already present.
        AppDriver.behindLogin();
        PlayEldaTiaActivity activity = AppDriver.launch();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        // The title holds the page count, so a tutorial with a different number of pages fails
        // this wait.
        AlertDialog tutorial = AppDriver.waitForDialog("Tutorial, Page 1 of 22", 10000);
        assertNotNull("the tutorial shows on the first run", tutorial);
        // Close is the negative button; the neutral one pages back.
        AppDriver.click(tutorial, AlertDialog.BUTTON_NEGATIVE);
        assertTrue("Close closes the tutorial", !tutorial.isShowing());
        // Gives the map time to lay out and draw before the screenshot and the checks.
        AppDriver.idle(2000);
        System.out.println(AppDriver.describe(activity));
        AppDriver.screenshot(activity, "mapscreen");

        assertTrue(activity.findViewById(R.id.mapview) instanceof ImageViewer);
        assertTrue(activity.findViewById(R.id.mapview).isShown());
        assertNotNull(activity.findViewById(R.id.map_fragment));
        assertNotNull(activity.drawerLayout);
        assertNotNull(activity.findViewById(R.id.left_drawer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layers).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_flightplan).getVisibility());
    }
}
