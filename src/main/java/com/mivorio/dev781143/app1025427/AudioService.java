package com.mivorio.dev781143.app1025427;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it each playlist they load or expand through
 * the two static hooks, which run on a manager's worker thread.
 */
public class AudioService extends Service {
    /**
     * Playback states; the names go into broadcasts and are parsed back with valueOf.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
