/*
 * A Runnable form of the same steps for when there is no album info: the dialog shows item's title
 * and description with every other field blank.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Same result as Audio627045InfoCallback with a null albumInfo: artist, album and year are always blank.
 */
final class Audio627045TrackInfoRunnable implements Runnable
{
	Audio627045TrackInfoRunnable(Audio627045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio627045.DIALOG_GETTING_METADATA);
		Audio627045.resetTrackInfo(audio);
		// Here dismissTrackInfoDialog is called before the fields are set; the new dialog is still
		// shown only after updateTrackInfoViews.
		Audio627045.dismissTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio627045.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio627045.DIALOG_TRACK_INFO);
	}

	final Audio627045 audio;
	final AudioItem item;
}
