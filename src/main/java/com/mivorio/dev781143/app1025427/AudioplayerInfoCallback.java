/*
 * Callback that fills the player screen's shared track info fields from one item and its optional
 * album info, then shows them in dialog 2 in place of dialog 3.
 */
package com.mivorio.dev781143.app1025427;

final class AudioplayerInfoCallback implements InfoCallback {
	final Audioplayer_1581565084_9c2a6a890d audio;
	final AudioItem item;

	AudioplayerInfoCallback(Audioplayer_1581565084_9c2a6a890d audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(AlbumInfo albumInfo) {
		// Closes dialog 3, fills the track info fields, then opens dialog 2.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Title and description always come from the item, never from the album info.
		this.audio.trackInfoTitle = this.item.title;
		// Without album info, artist, album and year become empty strings rather than null.
		if (albumInfo != null) {
			this.audio.trackInfoArtist = albumInfo.artist;
			this.audio.trackInfoAlbum = albumInfo.album;
			this.audio.trackInfoYear = albumInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// This path always clears the shoutcast field.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		// The fields are all set before dismissTrackInfoDialog and showDialog(2) run, so dialog 2
		// opens after every field holds this item's values.
		this.audio.dismissTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
