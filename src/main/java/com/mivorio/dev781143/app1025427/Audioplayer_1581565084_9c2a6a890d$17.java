package com.mivorio.dev781143.app1025427;

final class Audioplayer_1581565084_9c2a6a890d$17 implements InfoCallback {
	final /* synthetic */ Audioplayer_1581565084_9c2a6a890d this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1581565084_9c2a6a890d$17(Audioplayer_1581565084_9c2a6a890d audioplayer_1581565084_9c2a6a890d, AudioItem audioItem) {
		this.this$0 = audioplayer_1581565084_9c2a6a890d;
		this.val$item = audioItem;
	}

	@Override
	public final void onInfo(AlbumInfo albumInfo) {
		// Closes dialog 3, fills the track info fields, then opens dialog 2.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Without album info, artist, album and year become empty strings rather than null.
		if (albumInfo != null) {
			this.this$0.trackInfoArtist = albumInfo.artist;
			this.this$0.trackInfoAlbum = albumInfo.album;
			this.this$0.trackInfoYear = albumInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This path always clears the shoutcast field.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
