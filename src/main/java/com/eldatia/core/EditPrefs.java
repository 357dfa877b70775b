/*
 * Hosts the settings screens. The activity loads preference headers, and each header opens a
 * PrefsFragment that inflates the XML resource named "preferences_" plus its "pref-resource"
 * argument. The fragment then adds screen-specific extras: user waypoint entries, storage mount
 * choices, or bulk select menus. On creation the activity prepares a result Intent that echoes two
 * incoming flags. A listener registered between onResume and onPause reacts to changed settings by
 * showing notices, marking storage changes on that same Intent, or clamping numeric values back
 * into range.
 */
package com.eldatia.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class EditPrefs extends PreferenceActivity {
    private PrefNotifier preferenceChangeNotifier; /* hold ref to prevent GC */
    private BaseActivity.ScreenInfo screenInfo = new BaseActivity.ScreenInfo();

    /**
     * Default shared preferences, assigned in onCreate; fragments walk its stored keys to drive
     * bulk checkbox changes.
     */
    public SharedPreferences settings;
    /**
     * Set by every PrefsFragment as it is created, so it holds the most recently created screen;
     * onBackPressed and the range check in PrefNotifier both read it, and it is null until a
     * screen has been opened.
     */
    public PreferenceFragment lastPreferenceFragment;

    /**
     * Static, so it outlives a single launch: onCreate replaces it only when the starting Intent
     * carries an export_directory extra, and the waypoint Export menu item appears only while it
     * is non-null.
     */
    private static File exportDirectory;

    /**
     * One settings screen chosen by its arguments bundle, so it needs an EditPrefs host and a
     * pref-resource argument; pref-name is optional and used only on the device screen.
     */
    public static class PrefsFragment extends PreferenceFragment {
        private EditPrefs app;
        private String prefScreen;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast assumes the host is EditPrefs; the fragment reaches the shared settings and
            // lastPreferenceFragment through it.
            app = (EditPrefs)getActivity();
            app.lastPreferenceFragment = this;
            // For example pref-resource "device" gives "preferences_device", which is looked up as
            // an XML resource id here and compared against in the checks below.
            prefScreen = "preferences_"+getArguments().getString("pref-resource");
            addPreferencesFromResource(app.getResources().getIdentifier(prefScreen, "xml", app.getPackageName()));

            if(prefScreen.equals("preferences_userwaypoints")) {
                PreferenceGroup waypointsGroup = (PreferenceGroup) findPreference("pref_userwaypoints_screen");
                // Waypoint entries are added at runtime into the group declared in the XML instead
                // of being listed there.
                UserWayPoints.addPrefs(app, waypointsGroup);
            }

            if(prefScreen.equals("preferences_device")) {
                ListPreference sdcard = (ListPreference) findPreference("sdcardLocation");
                // Values and labels come from two separate getMounts calls, each rescanning
                // storage, so the two lists line up only if the mounts stay the same between the
                // calls.
                sdcard.setEntryValues(getMounts(false));
                sdcard.setEntries(getMounts(true));
                // When a pref-name argument is given, that preference is opened right away; it
                // must be a StorageLocationPreference on this screen or the cast fails.
                String autoShow = getArguments().getString("pref-name");
                if(autoShow != null) {
                    ((StorageLocationPreference)findPreference(autoShow)).show();
                }
            }

            // Only these list-style screens get the menu built in onCreateOptionsMenu; every other
            // screen shows none.
            setHasOptionsMenu(prefScreen.equals("preferences_states") || prefScreen.equals("preferences_weatherimagery")
                    || prefScreen.equals("preferences_charts") || prefScreen.equals("preferences_userwaypoints"));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            if(prefScreen.equals("preferences_userwaypoints")) {
                // Item ids added here are the ones matched in onOptionsItemSelected; Export is
                // offered only when an export folder is known.
                menu.add(13, 1212, 65536, "Add Waypoint ...")
                        .setIcon(android.R.drawable.ic_menu_add);
                if(exportDirectory != null) {
                    menu.add(13, 1211, 65536, "Export ...")
                            .setIcon(android.R.drawable.ic_menu_save);
                }
            } else {
                // Select All and Deselect All apply to every menu-bearing screen except waypoints;
                // the regional items are added only for the states screen.
                menu.add(13, 1201, 65536, "Select All").setIcon(android.R.drawable.ic_menu_add);
                menu.add(12, 1202, 65536, "Deselect All").setIcon(android.R.drawable.ic_menu_delete);
                if (prefScreen.equals("preferences_states")) {
                    menu.add(12, 1203, 65536, "Select Northwest").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1208, 65536, "Select North Central").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1209, 65536, "Select East Central").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1206, 65536, "Select Northeast").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1204, 65536, "Select Southwest").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1207, 65536, "Select South Central").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(12, 1205, 65536, "Select Southeast").setIcon(android.R.drawable.ic_menu_add);
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Filled by the regional cases with two-letter codes that setCheckState matches
            // against checkbox keys, so those keys must be exactly the bare codes.
            HashSet<String> states = new HashSet<>();
            switch (item.getItemId()) {
                // Bulk selection cases consume the event by returning true; the export and add
                // cases break and pass on to the superclass.
                case 1201:
                    setCheckState(true, null);
                    return true;
                case 1202:
                    setCheckState(false, null);
                    return true;
                case 1206:
                    states.add("WV"); states.add("VA"); states.add("DC"); states.add("MD");
                    states.add("DE"); states.add("NJ"); states.add("CT"); states.add("PA");
                    states.add("NY"); states.add("VT"); states.add("NH"); states.add("ME");
                    states.add("MA"); states.add("RI");
                    setCheckState(true, states);
                    return true;
                case 1209:
                    states.add("WI"); states.add("IL"); states.add("IN"); states.add("MI"); states.add("OH");
                    setCheckState(true, states);
                    return true;
                case 1208:
                    states.add("ND"); states.add("SD"); states.add("NE"); states.add("KS");
                    states.add("MN"); states.add("IA"); states.add("MO");
                    setCheckState(true, states);
                    return true;
                case 1205:
                    states.add("KY"); states.add("TN"); states.add("AL"); states.add("NC");
                    states.add("SC"); states.add("GA"); states.add("FL");
                    setCheckState(true, states);
                    return true;
                case 1207:
                    states.add("TX"); states.add("OK"); states.add("AR"); states.add("LA"); states.add("MS");
                    setCheckState(true, states);
                    return true;
                case 1204:
                    states.add("CA"); states.add("NV"); states.add("UT"); states.add("AZ");
                    states.add("CO"); states.add("NM");
                    setCheckState(true, states);
                    return true;
                case 1203:
                    states.add("WA"); states.add("OR"); states.add("ID"); states.add("MT"); states.add("WY");
                    setCheckState(true, states);
                    return true;
                case 1211: {
                    // Ensures the export folder exists and passes a limit of 19 .csv files to the
                    // trim helper before the new export is written.
                    BaseActivity.verifyDirExists(exportDirectory);
                    BaseActivity.trimFilesByCount(exportDirectory, ".csv", 19);
                    // Each export gets its own file name from the uwp_ prefix and a UTC-based
                    // stamp, so earlier exports are not overwritten.
                    File outputFile = new File(exportDirectory, "uwp_" + Util.getFileNameUTC() + ".csv");
                    int n = UserWayPoints.exportWaypoints(outputFile);
                    // For example 5 exported waypoints gives "5 user waypoints exported.", while 0
                    // gives "No user waypoints exported."
                    BaseActivity.toast(app, (n > 0 ? Integer.toString(n) : "No") + " user waypoints exported.");
                    if (n > 0) {
                        // Sharing happens only after a non-empty export; the file is offered as a
                        // content URI from the FileProvider authority, with read permission
                        // granted to the receiving app.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "EldaTia User Waypoints");
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(app, BaseActivity.FILE_PROVIDER_AUTHORITY, outputFile));
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(shareIntent);
                    }
                    break;
                }
                case 1212: {
                    UserWayPoints.launchAddWaypoint(app, -200D, -200D, null);
                    break;
                }
                default:
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Walks every key stored in the shared settings rather than the preferences on screen, so
         * a checkbox with no stored value yet is left alone. Each key that maps to a
         * CheckBoxPreference on this fragment is set to check: all of them when set is null,
         * otherwise only those whose key is in set. setChecked also persists the new state through
         * the preference.
         */
        private void setCheckState(boolean check, HashSet<String> set) {
            String key;
            for (Object keyAsObject: app.settings.getAll().keySet()) {
                key = (String) keyAsObject;
                Preference pref = findPreference(key);
                if ((pref instanceof CheckBoxPreference) &&
                        (set == null || (set != null && set.contains((((CheckBoxPreference) pref).getKey()))))) {
                    ((CheckBoxPreference) pref).setChecked(check);
                }
            }
        }
    }

    /**
     * Limits the fragments the header framework may instantiate for this activity to PrefsFragment
     * alone.
     */
    protected boolean isValidFragment(String fragmentName) {
        return PrefsFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in preferences_headers must name PrefsFragment, because isValidFragment
        // rejects any other class.
        loadHeadersFromResource(R.xml.preferences_headers, target);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this extra the static exportDirectory keeps whatever value it had before,
        // possibly null.
        String s = getIntent().getStringExtra("export_directory");
        if(s != null) {
            exportDirectory = new File(s);
        }

        BaseActivity.setupScreenOrientation(this, screenInfo);

        Bundle extras = getIntent().getExtras();

        // The result is set before anything changes, so leaving the screen returns RESULT_OK with
        // checkPrefs true and the two caller flags copied over, each false when absent.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("com.eldatia.value.checkChartsRevisions",
                (extras == null) ? false : extras.getBoolean("com.eldatia.value.checkChartsRevisions", false));
        returnIntent.putExtra("com.eldatia.value.storageChangeRequested",
                (extras == null) ? false : extras.getBoolean("com.eldatia.value.storageChangeRequested", false));
        returnIntent.putExtra("checkPrefs", true);
        setResult(RESULT_OK, returnIntent);

        // The notifier receives this same Intent object and later adds the storageChanged flag to
        // it.
        preferenceChangeNotifier = new PrefNotifier(this, returnIntent);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.setupScreenOrientation(this, screenInfo);
        BaseActivity.hideAppRunningNotification(this);
        // Paired with the unregister in onPause, so setting changes are handled only while this
        // screen is in the foreground.
        settings.registerOnSharedPreferenceChangeListener(preferenceChangeNotifier);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        screenInfo.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        screenInfo.onDestroy();
        BaseActivity.showAppRunningNotification(this);
        settings.unregisterOnSharedPreferenceChangeListener(preferenceChangeNotifier);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the options menu of the most recently created screen after the back step;
        // nothing happens if no screen was opened.
        if (lastPreferenceFragment != null) {
            lastPreferenceFragment.setMenuVisibility(false);
        }
    }

    /**
     * Returns either mount paths or matching labels, built in parallel so that index i of one
     * matches index i of the other. The default external storage directory comes first, tagged
     * (default). Then each /proc/mounts entry whose device field is not tmpfs and whose mount
     * point lies under /mnt, /storage, /removable or /Removable is added, except the excluded
     * system and emulated paths. On a read error the entries gathered so far are still returned.
     */
    public static String[] getMounts(boolean description) {
        LinkedList<String> mounts;
        LinkedList<String> descriptions = new LinkedList<>();
        mounts = new LinkedList<>();

        updateStorageInfo(mounts, descriptions, Environment.getExternalStorageDirectory().toString(), true);

        File mountsFile = new File("/proc/mounts");
        try {
            BufferedReader br = new BufferedReader(new FileReader(mountsFile));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // A /proc/mounts line splits on spaces into device, mount point, type and options,
                // so split[1] is the mount point.
                String[] split = line.split(" ");
                if (split.length > 1 && !split[0].equals("tmpfs")) {
                    if (
                            split[1].startsWith("/mnt") || split[1].startsWith("/storage") ||
                            split[1].startsWith("/removable") || split[1].startsWith("/Removable")
                    ) {
                        if(
                            !split[1].startsWith("/mnt/asec") &&
                            !split[1].startsWith("/mnt/secure") &&
                            !split[1].startsWith("/mnt/obb") &&
                            !split[1].startsWith("/mnt/shell") &&
                            !split[1].startsWith("/storage/emulated")
                        ) {
                            updateStorageInfo(mounts, descriptions, split[1], false);
                        }
                    }
                }
            }

            br.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] result = description ?
                descriptions.toArray(new String[descriptions.size()]) :
                mounts.toArray(new String[mounts.size()]);

        return result;
    }

    private static void updateStorageInfo(LinkedList<String> mounts, LinkedList<String> descriptions,
                                          String path, boolean defaultPath) {
        // getTotalSpace gives 0 for a path that does not name a partition, so such paths are
        // dropped, as are duplicates. Both lists grow together to keep them in step.
        File mount = new File(path);
        long left = mount.getFreeSpace();
        long total = mount.getTotalSpace();

        if(!mounts.contains(path) && total > 0) {
            // Example label: "/storage/sdcard1" on one line, then "3.5 GB free, 14.8 GB total" on
            // the next.
            descriptions.add(path + (defaultPath ? " (default)" : "") + "\n" +
                    formatBytes(left) + " free, " + formatBytes(total) + " total");
            mounts.add(path);
        }
    }

    /**
     * Picks the largest unit, up to TB, for which the value stays at or below 1024, and shows one
     * decimal except for plain bytes. For 1536 the loop stops at i=1, giving "1.5 KB"; exactly
     * 1024 stays at i=0 and gives "1024 B".
     */
    private static String formatBytes(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double base = 1024.0;

        int i; for(i = 0; i < units.length - 1 && (bytes / Math.pow(base, i)) > base; i++);
        String format = "%.0f"; if(i > 0) format = "%.1f";
        return String.format(format + " %s", bytes / Math.pow(base, i), units[i]);
    }

    /**
     * Listener that holds the activity, used for notices and for the last created fragment, and
     * the same result Intent that onCreate passed to setResult.
     */
    private class PrefNotifier implements SharedPreferences.OnSharedPreferenceChangeListener {

        EditPrefs activity;
        Intent returnIntent;

        public PrefNotifier(EditPrefs activity_, Intent returnIntent_) {
            activity = activity_;
            returnIntent = returnIntent_;
        }

        /**
         * Each key check is independent and unlisted keys are ignored; the three numeric keys are
         * stored as strings and clamped by checkRange.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals("latlonformat")) {
                Coordinates.updateCoordinatesFormat(prefs);
            }
            if (key.equals("hardwareRender")) {
                toast("New hardware acceleration setting will not take effect until the app is restarted.");
            }
            if (key.equals("dataserver")) {
                toast("Switching servers requires you to login again.");
            }
            if (key.equals("supportXplane")) {
                toast("Changing X-Plane support requires a restart of the application!");
            }
            if (key.equals("useBTGPS")) {
                toast("Changing Bluetooth GPS requires a restart of the application!");
            }
            if (key.equals("sdcardLocation")) {
                // Marks the result Intent so the caller can see that the storage location changed.
                if(returnIntent != null) {
                    returnIntent.putExtra("com.eldatia.value.storageChanged", true);
                }
            }
            if (key.equals("threshold_airborne")) {
                checkRange(prefs, key, "threshold", 10, 99, 30);
            }
            if (key.equals("close_flight_delay")) {
                checkRange(prefs, key, "delay", 10, 120, 20);
            }
            if (key.equals("imagery_alt_limit")) {
                checkRange(prefs, key, "altitude", 30, 600, 180);
            }
        }

        private void toast(String text) {
            BaseActivity.toast(activity, text);
        }

        // clamps a numeric setting into [min, max] and tells the user when it was changed
        private void checkRange(SharedPreferences settings, String setting, String keyword,
                                int min, int max, int $default) {
            // Keeps only digits, at most four of them, and parses them with a leading "0" so an
            // empty string yields 0. The value is rewritten only when the clamped number differs
            // from the kept digits. With 10-120, "abc150" keeps "150", which clamps to 120 and is
            // saved. With 10-99, "030" parses to 30 and is saved as "30" because the text differs.
            // "45" is left alone. Saving fires this listener again, where the new value matches
            // and nothing more happens.
            String s = settings.getString(setting, Integer.toString($default))
                    .replaceAll("[^0-9]", "");
            if (s.length() > 4) {
                s = s.substring(0, 4);
            }
            int i = Math.min(max, Math.max(min, Integer.parseInt("0" + s)));
            String clamped = Integer.toString(i);
            if (!s.equals(clamped)) {
                settings.edit().putString(setting, clamped).apply();
                // Also updates the visible field so it shows the clamped text; if there is no
                // fragment or matching EditTextPreference, this step is simply skipped.
                try {
                    EditTextPreference pref = ((EditTextPreference)
                        activity.lastPreferenceFragment.findPreference(setting));
                    pref.setText(clamped);
                } catch (Exception ignored) {}
                // The keyword appears twice, once passed through Util.capitalizeWords, with min,
                // max and the saved value filled into the notice.
                toast(String.format(Util.capitalizeWords(keyword) + " range is %d - %d. Setting " + keyword + " to %s",
                    min, max, clamped));
            }
        }
    }
}
