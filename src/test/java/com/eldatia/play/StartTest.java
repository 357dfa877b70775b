/*
 * Starts the launcher activity on a fresh install and waits up to 5 s for the license agreement.
 * The first test prints the screen description and writes a screenshot before asserting, so both
 * are produced even when an assertion fails. The second refuses the agreement and expects the
 * activity to finish at once.
 */
package com.eldatia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity as Android starts it. start() is the README's start command:
 * it prints what the user sees and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void start() throws Exception {
        PlayEldaTiaActivity activity = AppDriver.launch();
        AlertDialog eula = AppDriver.waitForDialog("End User License Agreement", 5000);
        System.out.println(AppDriver.describe(activity));
        System.out.println("Screenshot: " + AppDriver.screenshot(activity, "start").getAbsolutePath());
        assertNotNull("the EULA shows on a fresh install", eula);
        assertEquals("Refuse", eula.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void refusingTheEulaClosesTheApp() {
        PlayEldaTiaActivity activity = AppDriver.launch();
        // If the dialog never appears, waitForDialog's null result makes click fail before the
        // assertion.
        AppDriver.click(AppDriver.waitForDialog("End User License Agreement", 5000), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
