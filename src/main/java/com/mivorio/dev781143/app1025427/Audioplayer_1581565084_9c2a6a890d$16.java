package com.mivorio.dev781143.app1025427;

/**
 * Fetch listener tied to one item. A successful result goes with that item to the outer player.
 */
final class Audioplayer_1581565084_9c2a6a890d$16 implements Fetcher.FetchListener {
	final /* synthetic */ Audioplayer_1581565084_9c2a6a890d this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1581565084_9c2a6a890d$16(Audioplayer_1581565084_9c2a6a890d audioplayer_1581565084_9c2a6a890d, AudioItem audioItem) {
		this.this$0 = audioplayer_1581565084_9c2a6a890d;
		this.val$item = audioItem;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		this.this$0.showTrackInfoDialog(this.val$item, fetchResult);
	}

	@Override
	public final void onError(String str, int statusCode) {
		// Only status codes -3 and -1 keep the stream's uri in lastBadHtml. All other errors are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = str;
		}
	}
}
