/*
 * Base for the track info dialog's background tasks, with a shared helper that points a
 * MediaMetadataRetriever at a source through a callback, reads three tags and releases the
 * retriever on every path.
 */
package com.mivorio.dev781143.app1025427;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that looks up what the track info dialog shows: a stream's statistics or a file's tags.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * The tags of the retriever's track, or null when the track can't be read. Releases the retriever.
     */
    static AlbumInfo readTags(MediaMetadataRetriever retriever, DataSourceSetter source) {
        try {
            // The caller's setter runs first; any exception from it or from reading makes the
            // whole read null, never partial tags.
            source.setDataSource(retriever);
            AlbumInfo info = new AlbumInfo();
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Its own try, so a failure while releasing can't replace the returned info or
                // null.
                retriever.release();
            } catch (Exception e) {
                // Nothing more to free
            }
        }
    }

    interface DataSourceSetter {
        void setDataSource(MediaMetadataRetriever retriever) throws Exception;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // An absent tag becomes an empty string, so callers never get null for one field.
        return value != null ? value : "";
    }
}
