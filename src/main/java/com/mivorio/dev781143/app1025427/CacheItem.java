/*
 * Mutable record of one cached audio file whose public fields are read and written directly.
 */
package com.mivorio.dev781143.app1025427;

/**
 * One entry of an AudioCacheMap: the local file of a source URI, whether it is downloaded, its
 * state and its download progress in percent.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The strings start empty rather than null, so callers can compare or concatenate them without
     * null checks.
     */
    public String fileName = "";
    // The full path, when it was set directly rather than derived from the cache directory.
    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * Returns a new instance on each call, so changing one result never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
