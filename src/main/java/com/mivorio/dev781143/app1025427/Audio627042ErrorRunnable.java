package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

final class Audio627042ErrorRunnable implements Runnable {
    final Audio627042 audio;

    Audio627042ErrorRunnable(Audio627042 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses the getting-metadata dialog, then says the track info could not be fetched.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio627042.DIALOG_GETTING_METADATA);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
