package com.mivorio.dev781143.app1025427;

/**
 * Called as the fetch progresses
 */
final class TrackInfoFetchListener implements Fetcher.FetchListener
{
  /**
   * Class that creates us
   */
  private final Audio627043 owner;
  /**
   * Track to use information from
   */
  private final AudioItem item;

  /**
   * Constructor
   */
  TrackInfoFetchListener(final Audio627043 owner,
                         final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onFetched(final FetchResult result)
  {
    // Show the stream's statistics
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(final String uri, final int code)
  {
    // Only codes -3 and -1 keep the failed stream's uri, so it is not fetched again. All others are ignored.
    if (code == -3 || code == -1)
    {
      owner.lastBadUri = uri;
    }
  }
}
