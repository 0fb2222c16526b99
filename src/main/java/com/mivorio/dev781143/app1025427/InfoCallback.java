/*
 * FileTrackInfoTask hands its result here from onPostExecute.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Receives a track's tags on the main thread: null when the track could not be read.
 */
interface InfoCallback {
    void onInfo(AlbumInfo info);
}
