/*
 * Startup check that shows either a paged tutorial or the change log in a WebView dialog, then
 * blocks its own thread until the user closes the dialog. run() chooses the mode from stored
 * preferences: SHOW_TUTORIAL_OR_STARTUP becomes the tutorial unless it was already shown, and
 * SHOW_STARTUP becomes the change log when the stored version is lower than the current one. The
 * dialog is built on the UI thread through post(), and its closing button stores the seen version
 * and calls notify() on the waiting thread. The mode and last tutorial page are static, so they
 * carry over between instances.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Calendar;

class ChangeLog extends StartupChecks.StartupCheck {

    public static final String PREFERENCES_CHANGELOG = "changelog";
    public static final String PREFERENCE_CHANGELOG_DISPLAYED = "changelog.displayed";

    /**
     * Read once from the device clock when the class loads.
     */
    public static final String COPYRIGHT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    public static final int SHOW_STARTUP = 0;
    public static final int SHOW_TUTORIAL = 1;
    public static final int SHOW_TUTORIAL_OR_STARTUP = 2;
    public static final int SHOW_CHANGELOG = 3;

    private static final String ASSET_CHANGELOG = "CHANGELOG.html";

    private static final String[] tutorial = {
            "01START.html",
            "02ICONS.html",
            "03FLIGHTPLAN.html",
            "04FLIGHTPLAN2.html",
            "05INFOBOX.html",
            "06INFOBOX2.html",
            "07LAYERS.html",
            "08LAYERS2.html",
            "09TRACKLOG.html",
            "10SCRIBBLES.html",
            "11NEAREST.html",
            "12FINDER.html",
            "13POISEARCH.html",
            "14NAVDRAWER.html",
            "15NAVDRAWER2.html",
            "16PREFERENCES.html",
            "17DATAUPDATES.html",
            "18ADDLINFO.html",
            "19ADDLINFO2.html",
            "20SUBSCRIPTIONS.html",
            "21TUTORIALS.html",
            "22FINISH.html",
    };

    /**
     * Per-dialog state shared by the button listeners.
     */
    private static class State {
        AlertDialog ad;
        WebView wv;
        int page;
    }

    /**
     * Static and overwritten by every constructor; run() rewrites it and accept() reads it.
     */
    private static int showMode = SHOW_STARTUP;
    /**
     * Lets a reopened tutorial resume on the page where it was left.
     */
    private static int lastPage = 0;

    public ChangeLog(EldaTiaActivity c, int mode) {
        super(c);
        showMode = mode;
    }

    private static void loadPage(State s) {
        // On page 0 the back button is disabled and the title ends "Page 1 of 22"; on index 21 the
        // next button is disabled.
        s.ad.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(s.page > 0);
        Button next = s.ad.getButton(AlertDialog.BUTTON_POSITIVE);
        next.setEnabled(s.page < tutorial.length - 1);
        s.wv.loadUrl("file:///android_asset/" + tutorial[s.page]);
        String title = s.ad.getContext().getResources().getString(R.string.tutorial_title) + ", Page "
                + (s.page + 1) + " of " + tutorial.length;
        s.ad.setTitle(title);
        lastPage = s.page;
    }

    public void runAsThread() {
        // run() blocks in wait(), so it needs its own thread, not the UI thread.
        BaseActivity.backgroundTaskImmediate(new Thread(this, "Change Log Thread"));
    }

    public void run() {

        // Get preferences
        final SharedPreferences pref = fullActivity.getSharedPreferences(PREFERENCES_CHANGELOG, 0);
        // 0 when nothing has been stored yet.
        int lastVersionSeen = pref.getInt(PREFERENCE_CHANGELOG_DISPLAYED, 0);

        // Show the image viewer
        fullActivity.showImageViewer(true);

        // Tutorial shown on startup?
        if (showMode == SHOW_TUTORIAL_OR_STARTUP) {
            showMode = pref.getBoolean("tutorialShown", false) ? SHOW_STARTUP : SHOW_TUTORIAL;
        }

        // new version?
        if (showMode == SHOW_STARTUP) {
            if (lastVersionSeen < StartupChecks.VersionCheck.VERSION_CODE) {
                showMode = SHOW_CHANGELOG;
            }
        }

        // When nothing is shown, run() returns without waiting.
        if (!fullActivity.isDatabaseUsable() || showMode == SHOW_STARTUP) {
            return;
        }

        fullActivity.post(new Runnable() {
            public void run() {
                final AlertDialog.Builder b = new AlertDialog.Builder(fullActivity);

                final State s = new State();
                try {
                    s.wv = new WebView(fullActivity);
                } catch (Exception e) {
                    fullActivity.done("Couldn't display user information. Make sure you have the the most up to date Android System WebView component");
                    return;
                }
                s.wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                s.wv.getSettings().setJavaScriptEnabled(true);
                s.wv.setWebViewClient(new WebViewClient());
                s.wv.setScrollbarFadingEnabled(false);

                switch (showMode) {
                    case SHOW_TUTORIAL:
                        b.setTitle(R.string.tutorial_title);
                        // Listeners are null here and set on the buttons after show(), because
                        // getButton() returns them only then, and attaching them directly keeps
                        // the dialog open when paging.
                        b.setPositiveButton("▶ / ▶▶|", null);
                        b.setNeutralButton("|◀◀ / ◀", null);
                        b.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ChangeLog.accept(pref);
                                synchronized (ChangeLog.this) {
                                    ChangeLog.this.notify();
                                }
                            }
                        });
                        break;

                    case SHOW_CHANGELOG:
                        b.setTitle(R.string.changelog_title);
                        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ChangeLog.accept(pref);
                                synchronized (ChangeLog.this) {
                                    ChangeLog.this.notify();
                                }
                            }
                        });
                        break;
                }

                // Not cancelable, so the dialog can only close through a button that calls
                // notify().
                b.setCancelable(false);
                b.setView(s.wv);

                s.ad = b.create();

                s.ad.show();

                switch (showMode) {
                    case SHOW_TUTORIAL:
                        s.page = lastPage;

                        s.ad.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (s.page > 0) {
                                    s.page--;
                                    loadPage(s);
                                }
                            }
                        });
                        // A long press jumps to the first page.
                        s.ad.getButton(AlertDialog.BUTTON_NEUTRAL).setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                s.page = 0;
                                loadPage(s);
                                return (true);
                            }
                        });
                        s.ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (s.page < tutorial.length - 1) {
                                    s.page++;
                                    loadPage(s);
                                }
                            }
                        });
                        // A long press jumps to the last page.
                        s.ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                s.page = tutorial.length - 1;
                                loadPage(s);
                                return (true);
                            }
                        });

                        loadPage(s);

                        break;

                    case SHOW_CHANGELOG:
                        s.wv.loadUrl("file:///android_asset/" + ASSET_CHANGELOG);
                        break;
                }
            }
        });

        // Wait until the dialog has been dismissed
        synchronized (this) {
            // The wait is retried after an interrupt and left after the first normal wake-up.
            for (; ; ) {
                try {
                    wait();
                    break;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static void accept(SharedPreferences pref) {
        SharedPreferences.Editor ed = pref.edit();
        // Also called from the tutorial's Close button, so closing the tutorial records the
        // current version as seen, too.
        ed.putInt(PREFERENCE_CHANGELOG_DISPLAYED, StartupChecks.VersionCheck.VERSION_CODE);
        if (showMode == SHOW_TUTORIAL) ed.putBoolean("tutorialShown", true);
        // apply() writes the preferences asynchronously.
        ed.apply();
    }
}
