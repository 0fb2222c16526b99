/*
 * Reads colours and resource ids from Android themes, either the context's own or a new one built
 * from a style resource. Every colour read goes through the private getColor, which fetches one
 * attribute and recycles the array.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads attributes of a theme.
 */
final class ThemeAttrs {
    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final resource; an attribute the theme lacks
        // makes resolveAttribute return false, hence 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getTheme(Context context, int themeResId) {
        // A fresh theme, so applying the style leaves the context's theme untouched; force true
        // lets the style override.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary text colour, or the fallback.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // In finally, so the array is recycled even when getColor throws.
            array.recycle();
        }
    }
}
