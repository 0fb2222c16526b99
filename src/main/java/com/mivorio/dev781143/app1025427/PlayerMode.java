/*
 * A single mode, STREAM, which PodcastPreferences returns for every context.
 */
package com.mivorio.dev781143.app1025427;

/**
 * How the audio screens play a track.
 */
enum PlayerMode {
    STREAM
}
