/*
 * Returns STREAM for every context; the context argument is not read.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;

/**
 * The player settings. The app has no settings screen: tracks are streamed.
 */
final class PodcastPreferences {
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
