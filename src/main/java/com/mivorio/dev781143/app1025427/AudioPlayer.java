/*
 * AudioService creates one for each track, passing seekable as the opposite of the track type's
 * isLive, and asks supports before a requested seek.
 */
package com.mivorio.dev781143.app1025427;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that plays one track, with what it can do for that track: a live stream has no
 * position to seek to.
 */
class AudioPlayer extends MediaPlayer {
    enum Capability {
        SEEK_TO
    }

    private final boolean seekable;

    AudioPlayer(boolean seekable) {
        this.seekable = seekable;
    }

    boolean supports(Capability capability) {
        return (capability == Capability.SEEK_TO) && seekable;
    }
}
