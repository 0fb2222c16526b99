/*
 * Holds parsed listener counts and a song title. The title is fixed at construction, and the
 * counts are set field by field afterwards.
 */
package com.mivorio.dev781143.app1025427;

/**
 * A live stream's listener statistics, as its server's stats page gives them.
 */
final class FetchResult {
    /**
     * One shared instance whose counts start at 0, so its status reads as offline.
     */
    private static final FetchResult EMPTY = new FetchResult("");

    /**
     * 0 when the stream is offline
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    FetchResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The result when there are no statistics; compared by reference.
     */
    static FetchResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
