package com.mivorio.dev781143.app1025427;

/**
 * Same result as $17 with a null albumInfo: artist, album and year are always blank.
 */
final class Audio627045$18 implements Runnable
{
	Audio627045$18(Audio627045 param1, AudioItem param2)
	{
		audio = param1;
		item = param2;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio627045.resetTrackInfo(audio);
		Audio627045.dismissTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio627045.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio627045 audio;
	final AudioItem item;
}
