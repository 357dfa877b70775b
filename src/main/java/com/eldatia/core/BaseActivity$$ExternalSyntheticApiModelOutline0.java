/*
 * Static helpers: one creates an Android NotificationChannel from an id, name and importance
 * level, and the other does nothing.
 */
package com.eldatia.core;

import android.app.NotificationChannel;

public final class BaseActivity$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
