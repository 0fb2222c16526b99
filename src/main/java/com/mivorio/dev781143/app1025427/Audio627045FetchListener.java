/*
 * Binds one AudioItem to a Fetcher request: onFetched hands the result and that item on to audio's
 * showTrackInfo, while onError can only record a uri in audio.lastBadUri and shows nothing.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Passes a fetch result for item to showTrackInfo.
 */
final class Audio627045FetchListener implements Fetcher.FetchListener
{
	Audio627045FetchListener(Audio627045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 keep the uri, and other errors are dropped.
		if (code == -3 || code == -1)
			audio.lastBadUri = uri;
	}

	final Audio627045 audio;
	final AudioItem item;
}
