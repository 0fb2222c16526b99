/*
 * Ends a failed track-info request on audio: the runnable takes down the getting-metadata dialog
 * and shows the unable-to-get-track-info text as a long toast.
 */
package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

final class Audio627045ErrorRunnable implements Runnable
{
	Audio627045ErrorRunnable(Audio627045 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio627045.DIALOG_GETTING_METADATA);
		// The getting-metadata dialog is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio627045 audio;
}
