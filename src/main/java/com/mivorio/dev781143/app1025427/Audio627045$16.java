package com.mivorio.dev781143.app1025427;

/**
 * Passes a fetch result for item to showTrackInfo.
 */
final class Audio627045$16 implements Fetcher.FetchListener
{
	Audio627045$16(Audio627045 param1, AudioItem param2)
	{
		audio = param1;
		item = param2;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int error)
	{
		// Only codes -3 and -1 keep the message, and other errors are dropped.
		if (error == -3 || error == -1)
			audio.lastBadHtml = message;
	}

	final Audio627045 audio;
	final AudioItem item;
}
