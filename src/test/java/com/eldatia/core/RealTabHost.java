package com.eldatia.core;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and never adds the tab views to
 * the TabWidget, so screens that read their tab views fail under it. Declaring these shadows with
 * {@code @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})} lets the framework's
 * TabHost and TabSpec run as they do on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
