package com.mivorio.dev781143.app1025427;

/**
 * Shows the track info without album info
 */
final class TrackInfoRunnable implements Runnable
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
  TrackInfoRunnable(final Audio627043 owner,
                    final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Stop fetching
    owner.stopFetchTrackInfo();

    // Runs before showingTrackInfo is set to true, the reverse of TrackInfoLoadedCallback.
    owner.dismissTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // With no album info, these fields are cleared rather than kept from an earlier track.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    // Show a dialog with the track info
    owner.showDialog(2);
  }
}
