/*
 * Reads one asset track's artist, album and year in the background and passes the AlbumInfo to the
 * InfoCallback given at construction. The caller opens the AssetFileDescriptor and passes it as
 * the only execute argument; the task then closes it whether readTags returns or throws.
 */
package com.mivorio.dev781143.app1025427;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track and hands them to the callback.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, AlbumInfo> {
    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AlbumInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        try {
            return readTags(new MediaMetadataRetriever(), new DataSourceSetter() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    // Offset and length confine the retriever to this asset's bytes inside the
                    // packaged file the descriptor points into.
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            });
        } finally {
            try {
                fd.close();
            } catch (Exception e) {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(AlbumInfo info) {
        callback.onInfo(info);
    }
}
