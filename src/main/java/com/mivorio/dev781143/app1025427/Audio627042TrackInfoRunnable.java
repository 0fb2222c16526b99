package com.mivorio.dev781143.app1025427;

final class Audio627042TrackInfoRunnable implements Runnable {
    final Audio627042 audio;
    final AudioItem item;

    Audio627042TrackInfoRunnable(Audio627042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the dialog with only title and description. dismissTrackInfoDialog runs before the
     * fields are set, and updateTrackInfoViews runs after.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio627042.DIALOG_GETTING_METADATA);
        audio.resetTrackInfo();
        audio.dismissTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio627042.DIALOG_TRACK_INFO);
    }
};
