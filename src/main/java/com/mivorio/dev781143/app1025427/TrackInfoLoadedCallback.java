package com.mivorio.dev781143.app1025427;

/**
 * Shows the track info once the album info has been retrieved
 */
final class TrackInfoLoadedCallback implements InfoCallback
{
  /**
   * Owner
   */
  private final Audio627043 owner;
  /**
   * Track being shown
   */
  private final AudioItem item;

  /**
   * Construct a new object with the given owner
   *
   * @param owner
   */
  TrackInfoLoadedCallback(final Audio627043 owner,
                          final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(final AlbumInfo albumInfo)
  {
    owner.removeDialog(3);
    // Stop fetching
    owner.stopFetchTrackInfo();

    owner.trackInfoTitle = item.title;
    // A null albumInfo clears artist, album and year instead of keeping values from an earlier
    // track.
    if (albumInfo != null)
    {
      owner.trackInfoArtist = albumInfo.artist;
      owner.trackInfoAlbum = albumInfo.album;
      owner.trackInfoYear = albumInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.resetTrackInfoScroll();
    // Here showingTrackInfo is set to true before dismissTrackInfoDialog runs, the reverse of
    // TrackInfoRunnable.
    owner.showingTrackInfo = true;
    owner.dismissTrackInfoDialog();
    owner.showDialog(2);
  }
}
