/*
 * Fixed cache flags read through static getters. Both getters always return true.
 */
package com.mivorio.dev781143.app1025427;

/**
 * The cache settings. The app has no settings screen, so both stay at their defaults: downloads
 * are kept, and queued downloads are started again.
 */
public class CachePreferences {
    private static final boolean cacheEnabled = true;
    private static final boolean autoDownloadEnabled = true;

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
