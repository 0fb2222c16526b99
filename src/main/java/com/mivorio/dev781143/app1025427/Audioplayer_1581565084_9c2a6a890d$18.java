package com.mivorio.dev781143.app1025427;

final class Audioplayer_1581565084_9c2a6a890d$18 implements Runnable {
	final /* synthetic */ Audioplayer_1581565084_9c2a6a890d this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1581565084_9c2a6a890d$18(Audioplayer_1581565084_9c2a6a890d audioplayer_1581565084_9c2a6a890d, AudioItem audioItem) {
		this.this$0 = audioplayer_1581565084_9c2a6a890d;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback track info that shows only the item's title and description. Unlike the album
		// path, refreshTrackInfoViews runs here before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.refreshTrackInfoViews();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
