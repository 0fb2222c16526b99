/*
 * Runs soundboard playback as a service built on AudioService, routing string actions to playback
 * commands. onStartCommand is the single dispatcher, both for callers' intents and for the
 * internal receiver that turns audio becoming noisy into a pause. Audio focus is handled with an
 * AudioFocusRequest on Android O and later, and with a stream type before that. The shared
 * focusState changes only when the helper reports success. The noisy receiver is registered in
 * onCreate and unregistered in onDestroy, both on the application context.
 */
package com.mivorio.dev781143.app1025427;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by getAudioFocusRequest and then kept, so requesting and abandoning focus hand
	 * the same object to the helper.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Tags a PAUSE intent with the IGNORE_PAUSE_IF_STOPPED extra and runs it through
			// onStartCommand directly, rather than sending it to the system.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent i = new Intent("com.mivorio.dev781143.app1025427.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.mivorio.dev781143.app1025427.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};

	@Override
	final int getPlaybackType() {
		return 1;
	}

    @Override
    final int getPlayerType() {
        return 2;
    }

	@Override
	final void play(final Intent intent) {
		// When the sound is already playing and the player can seek, it is moved back to position
		// 0 before play runs.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	protected final void onTrackInfo(String title, long size) { }

	@Override
	protected final void onBufferingComplete() { }

	@Override
	protected final void onSeekComplete() { }

	@Override
	protected final void onPlayComplete() { }

	@Override
	protected final void onStopped() { }

	@Override
	final void abandonAudioFocus() {
		// Focus is abandoned only while it is held, and is marked lost only when the helper
		// confirms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusHelper != null) {
				if (focusHelper.abandonFocus(getAudioFocusRequest())) {
					focusState = FocusState.NoFocus;
				}
			}
		} else {
			if (focusState == FocusState.Focused && focusHelper != null) {
				if (focusHelper.abandonFocus()) {
					focusState = FocusState.NoFocus;
				}
			}
		}
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusHelper != null) {
				if (focusHelper.requestFocus(getAudioFocusRequest())) {
					focusState = FocusState.Focused;
				}
			}
		} else {
			// Before O, focus is requested for the music stream instead of with a request object.
			if (focusState != FocusState.Focused && focusHelper != null) {
				if (focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = FocusState.Focused;
				}
			}
		}
	}
	
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Asks for full gain, accepts delayed focus and pauses rather than ducks; focus changes go
		// to the helper.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setAcceptsDelayedFocusGain(true)
				.setWillPauseWhenDucked(true)
				.setOnAudioFocusChangeListener(focusHelper)
				.build();
		}
		return audioFocusRequest;
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev781143.app1025427.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev781143.app1025427.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev781143.app1025427.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev781143.app1025427.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev781143.app1025427.soundboard.action.REWIND";
	}

	@Override
	protected final void onSourceLoaded(String title) {
		return;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered on the application context so that onDestroy unregisters from the same
		// context; any exception is swallowed so creation carries on.
		try {
			Context app = getApplicationContext();
			app.registerReceiver(
					noisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));		
		} catch (Exception e) {
			// Eat exception if already registered
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Context app = getApplicationContext();
			app.unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
			// Eat exception if already unregistered
		}

	}

	/**
	 * Marks the state as playing, then updates and shows the notification with the current title
	 * and the playing label.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. START_NOT_STICKY is returned for every action, and
		// unrecognised actions fall through without doing anything.
		if (intent == null) { return Service.START_NOT_STICKY; }
		String action = intent.getAction();

		if ("com.mivorio.dev781143.app1025427.soundboard.action.PLAY".equals(action)) {
			play(intent);
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.PAUSE".equals(action)) {
			pause(true);
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.SKIP".equals(action)) {
			skip();
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.STOP".equals(action)) {
			stop();
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.REWIND".equals(action)) {
			rewind();
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.URL".equals(action)) {
			loadUrl(intent);
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if ("com.mivorio.dev781143.app1025427.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}

		return Service.START_NOT_STICKY;
	}
}
