package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved
 */
final class TrackInfoErrorRunnable implements Runnable
{
  /**
   * Owner
   */
  private final Audio627043 owner;

  /**
   * Construct a new object with the given owner
   *
   * @param owner
   */
  TrackInfoErrorRunnable(final Audio627043 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Show an appropriate message
    owner.removeDialog(3);
    // owner is the Context for the toast, so Audio627043 must be a Context. The text comes from a
    // string resource.
    Toast.makeText(owner, R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
