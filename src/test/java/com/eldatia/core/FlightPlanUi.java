package com.eldatia.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.eldatia.play.AppDriver;
import com.eldatia.play.PlayEldaTiaActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the flight-plan tests do as a user: reach the map, open the plan tab, type, read rows, pick menu items. */
class FlightPlanUi {

    /** Behind the login, through the disclosures and the tutorial to the map screen. */
    static PlayEldaTiaActivity toMap() throws Exception {
        AppDriver.behindLogin();
        PlayEldaTiaActivity activity = AppDriver.launch();
        AppDriver.acceptDisclosures();
        AppDriver.allowRequestedPermissions(activity);
        AppDriver.click(AppDriver.waitForDialog("Tutorial, Page 1 of 22", 10000), AlertDialog.BUTTON_NEUTRAL);
        AppDriver.idleAdvancing(1000);
        return activity;
    }

    static void openTab(PlayEldaTiaActivity activity) {
        activity.findViewById(R.id.tab_flightplan).findViewById(R.id.tab_showhide).performClick();
        AppDriver.idleAdvancing(500);
    }

    static ViewGroup rowsView(PlayEldaTiaActivity activity) {
        return activity.findViewById(R.id.fltplan);
    }

    /** Opens the inserter before the given row (or the last one with -1), types the text and presses Done. */
    static TextView type(PlayEldaTiaActivity activity, int row, String text) {
        ViewGroup rows = rowsView(activity);
        int at = row < 0 ? rows.getChildCount() - 1 : row;
        rows.getChildAt(at).findViewById(R.id.insert).performClick();
        AppDriver.idleAdvancing(300);
        TextView field = rows.getChildAt(at).findViewById(R.id.insert_waypoints);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.idleAdvancing(1500);
        return field;
    }

    /** The fix names of the drawn rows, trimmed, without the inserter. */
    static List<String> names(PlayEldaTiaActivity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup rows = rowsView(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.fixname);
            if (name != null && rows.getChildAt(i).getVisibility() == View.VISIBLE)
                names.add(name.getText().toString().trim());
        }
        return names;
    }

    static View row(PlayEldaTiaActivity activity, String name) {
        ViewGroup rows = rowsView(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.fixname);
            if (t != null && t.getText().toString().trim().equals(name))
                return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + names(activity));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu item whose title starts with prefix. */
    static void rowMenu(PlayEldaTiaActivity activity, String row, String prefix) {
        row(activity, row).findViewById(R.id.highlight).performLongClick();
        AppDriver.idle(200);
        pick(prefix);
    }

    /** Opens the flight-plan menu (the button on the tab) and picks an item. */
    static void planMenu(PlayEldaTiaActivity activity, String prefix) {
        activity.findViewById(R.id.fp_ops).performClick();
        AppDriver.idle(200);
        pick(prefix);
    }

    /** Clicks the item whose text starts with prefix in the list of the newest dialog. */
    static void pick(String prefix) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(prefix)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                AppDriver.idleAdvancing(300);
                return;
            }
        throw new AssertionError("no item " + prefix);
    }
}
