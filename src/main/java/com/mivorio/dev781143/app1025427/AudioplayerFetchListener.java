/*
 * Receives a Fetcher's outcome for one item. onFetched opens the item's track info with the
 * statistics, and onError only records the failed stream uri on the screen.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Fetch listener tied to one item. A successful result goes with that item to the player screen.
 */
final class AudioplayerFetchListener implements Fetcher.FetchListener {
	final Audioplayer_1581565084_9c2a6a890d audio;
	final AudioItem item;

	AudioplayerFetchListener(Audioplayer_1581565084_9c2a6a890d audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		this.audio.showTrackInfoDialog(this.item, fetchResult);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only codes -3 and -1 keep the stream's uri in lastBadUri. All other errors are
		// ignored.
		if (code == -3 || code == -1) {
			// Fetcher calls onError before onFetched, so lastBadUri is already set when
			// showTrackInfoDialog runs for the same fetch.
			this.audio.lastBadUri = uri;
		}
	}
}
