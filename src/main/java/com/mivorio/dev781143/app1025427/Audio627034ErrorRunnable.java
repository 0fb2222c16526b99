package com.mivorio.dev781143.app1025427;

import android.widget.Toast;

final class Audio627034ErrorRunnable implements Runnable {
    final Audio627034 audio;

    Audio627034ErrorRunnable(Audio627034 audio) {
        this.audio = audio;
    }

    /**
     * Dismisses the getting-metadata dialog, then says the track info could not be fetched.
     */
    @Override
    public final void run() {
        audio.removeDialog(Audio627034.DIALOG_GETTING_METADATA);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
