/*
 * The Play flavour of the main activity, which supplies this build's version and the store links
 * used for upgrades and ordering.
 */
package com.eldatia.play;

import android.os.Bundle;

import com.eldatia.core.EldaTiaActivity;
import com.eldatia.core.StartupChecks;

public class PlayEldaTiaActivity extends EldaTiaActivity {

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that anything run during the base creation reads this
        // build's version.
        StartupChecks.VersionCheck.VERSION_CODE = com.eldatia.play.BuildConfig.VERSION_CODE;
        StartupChecks.VersionCheck.VERSION_NAME = com.eldatia.play.BuildConfig.VERSION_NAME;
        super.onCreate(savedInstanceState);
    }

    public void updateStoreInfo() {
        newBetaUrl = "market://details?id=com.eldatia.play";
        newVersionUrl = "market://details?id=com.eldatia.play";
        defaultOrderUrl = getEldaTiaFullUrl(getServerPrimary(this), "/services/index-play.cgi", true);
        orderingActivity = PlayOrderingActivity.class;
    }
}
