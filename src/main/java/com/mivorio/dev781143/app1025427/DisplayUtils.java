/*
 * Static helpers that read the screen size class and pixel width from a Context's resources.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures.
 */
final class DisplayUtils {
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, so both large and xlarge screens
        // count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
