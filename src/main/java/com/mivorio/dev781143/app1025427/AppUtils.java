/*
 * Static helpers that read the theme's accent colour and the application label from the given
 * context on every call; neither value is cached.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;

/**
 * The app's accent colour and title.
 */
final class AppUtils {
    static int getAccentColor(Context context) {
        return ThemeAttrs.getColor(context, R.attr.colorAccent);
    }

    /**
     * The app's title, e.g. for a share text when nothing is playing.
     */
    static String getAppTitle(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
