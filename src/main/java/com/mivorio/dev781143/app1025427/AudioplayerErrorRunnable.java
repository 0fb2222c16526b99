/*
 * Runnable bound to one player screen that closes dialog 3 and then shows a long toast saying the
 * track info could not be had.
 */
package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

final class AudioplayerErrorRunnable implements Runnable {
	final Audioplayer_1581565084_9c2a6a890d audio;

	AudioplayerErrorRunnable(Audioplayer_1581565084_9c2a6a890d audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// This runs after dialog 3 is closed.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
