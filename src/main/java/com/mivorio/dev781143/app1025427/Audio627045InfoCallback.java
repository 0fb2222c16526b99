/*
 * Builds the track info for item and shows it on audio, in a fixed order. The old values are reset
 * and every field is set again. The views are then refreshed from those fields and
 * showingTrackInfo is raised. Only after that do dismissTrackInfoDialog and showDialog run.
 */
package com.mivorio.dev781143.app1025427;

/**
 * Fills track info from albumInfo, or blank strings when it is null, then shows the track info
 * dialog after removing the getting-metadata dialog.
 */
final class Audio627045InfoCallback implements InfoCallback
{
	Audio627045InfoCallback(Audio627045 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(AlbumInfo albumInfo)
	{
		audio.removeDialog(Audio627045.DIALOG_GETTING_METADATA);
		Audio627045.resetTrackInfo(audio);
		// Title and description always come from item; item's own artist, album and year are never
		// read, only albumInfo's.
		audio.trackInfoTitle = item.title;
		if (albumInfo != null)
		{
			audio.trackInfoArtist = albumInfo.artist;
			audio.trackInfoAlbum = albumInfo.album;
			audio.trackInfoYear = albumInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio627045.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// Dismissed after the views are updated. Audio627045TrackInfoRunnable dismisses before setting the fields.
		Audio627045.dismissTrackInfoDialog(audio);
		audio.showDialog(Audio627045.DIALOG_TRACK_INFO);
	}

	final Audio627045 audio;
	final AudioItem item;
}
