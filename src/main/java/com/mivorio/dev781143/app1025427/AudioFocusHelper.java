/*
 * AudioService owns one and calls whichever request and abandon pair suits the platform: the
 * AudioFocusRequest forms on Android O and later, and the stream-type forms before it. Either way
 * this object ends up as the focus listener. resumeOnGain remembers across callbacks whether the
 * last pause came from a short loss.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons an AudioService's audio focus, and answers focus changes: a lost focus
 * pauses the playing track; a short loss resumes it when the focus comes back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Example: a transient loss while playing sets resumeOnGain and pauses but keeps the focus.
     * The later GAIN calls playIfPaused with an empty intent, which plays the current track again
     * only if it is still paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.Focused;
            if (resumeOnGain) {
                resumeOnGain = false;
                service.playIfPaused(new Intent());
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A full loss clears any pending resume, so a later GAIN does not restart playback.
            resumeOnGain = false;
            service.pause(true);
        } else if (service.isPlaying()) {
            // A transient loss keeps the request, so the gain comes back here.
            resumeOnGain = true;
            service.pause(false);
        }
    }
}
