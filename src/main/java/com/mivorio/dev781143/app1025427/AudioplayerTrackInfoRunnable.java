/*
 * Runnable that shows dialog 2 for one item without any album info. It takes the title and
 * description from the item, empties the other fields and replaces dialog 3.
 */
package com.mivorio.dev781143.app1025427;

final class AudioplayerTrackInfoRunnable implements Runnable {
	final Audioplayer_1581565084_9c2a6a890d audio;
	final AudioItem item;

	AudioplayerTrackInfoRunnable(Audioplayer_1581565084_9c2a6a890d audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback track info that shows only the item's title and description. Unlike the album
		// path, dismissTrackInfoDialog runs here before the fields are set.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.dismissTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// These empty strings match what AudioplayerInfoCallback sets when albumInfo is null, so
		// both paths look the same in dialog 2.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.resetTrackInfoScroll();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
