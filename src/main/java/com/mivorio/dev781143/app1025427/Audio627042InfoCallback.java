/*
 * Fills the track-info fields on Audio627042 from an album lookup and shows the track-info dialog.
 * Title and description always come from the item; artist, album and year are empty when the
 * lookup returned null.
 */
package com.mivorio.dev781143.app1025427;

final class Audio627042InfoCallback implements InfoCallback {
    final Audio627042 audio;
    final AudioItem item;

    Audio627042InfoCallback(Audio627042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(AlbumInfo info) {
        audio.removeDialog(Audio627042.DIALOG_GETTING_METADATA);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;

        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The old track-info dialog is dismissed only after the fields and views are updated.
        audio.dismissTrackInfoDialog();
        audio.showDialog(Audio627042.DIALOG_TRACK_INFO);
    }
}
