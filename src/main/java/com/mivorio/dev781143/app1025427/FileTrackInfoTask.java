/*
 * Reads a track's tags off the main thread and hands the result to the callback on the main
 * thread. Only the first parameter is used: its prefix picks how the retriever is pointed at the
 * track, and readTags from the parent class does the reading with the setter given here.
 */
package com.mivorio.dev781143.app1025427;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file (a path or a file: uri) or of a track at an http(s) URL and hands them to the callback.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, AlbumInfo> {
    private final InfoCallback callback;

    FileTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AlbumInfo doInBackground(String... params) {
        final String uri = params[0];
        return readTags(new MediaMetadataRetriever(), new DataSourceSetter() {
            @Override
            public void setDataSource(MediaMetadataRetriever retriever) {
                // Web addresses use the overload that takes a header map, here an empty one. A
                // "file:" uri is reduced to its path with Uri.parse, and anything else is passed
                // on as a plain path.
                if (uri.startsWith("http:") || uri.startsWith("https:")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else if (uri.startsWith("file:")) {
                    retriever.setDataSource(Uri.parse(uri).getPath());
                } else {
                    retriever.setDataSource(uri);
                }
            }
        });
    }

    @Override
    protected void onPostExecute(AlbumInfo info) {
        callback.onInfo(info);
    }
}
