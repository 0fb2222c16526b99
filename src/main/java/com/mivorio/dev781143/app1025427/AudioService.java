/*
 * onStartCommand turns each action into a call, and play is the main path. It settles the playlist
 * and picks an index. It then either resumes the track already prepared or hands over to
 * playCurrent, which builds a fresh AudioPlayer and prepares it asynchronously. onPrepared seeks
 * and starts through setPlaybackState, the one place that starts or pauses the player, asks for
 * focus and broadcasts the state. Completion advances the playlist and errors end in stop. The
 * player, loadedItem and playbackState are shared by all these steps, and every path that changes
 * tracks releases the old player first.
 */
package com.mivorio.dev781143.app1025427;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback service. The screens start and bind it by class, hand it their playlist and drive
 * it with the actions of the getXxxAction() methods. It plays with a MediaPlayer (AudioPlayer),
 * keeps a foreground notification while a track is loaded, holds audio focus while playing and
 * tells the screens by local broadcast. The playlist managers hand it each playlist they load or
 * expand through the two static hooks, which run on a manager's worker thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1025427.extra.";
    static final String BROADCAST_PREFIX = "com.mivorio.dev781143.app1025427.broadcast.";
    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1025427.audio.action.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Playback states; the names go into broadcasts and are parsed back with valueOf.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    enum FocusState {
        NoFocus, Focused
    }

    /**
     * volatile because the hooks write them on a manager's worker thread while play and its
     * receiver read them on the main thread.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    /** Where the next track that starts begins, in milliseconds. */
    int startPosition;
    /**
     * Starts Stopped; Preparing covers both a track being prepared and a playlist being loaded.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    /**
     * Becomes Focused only when a request is granted, and NoFocus only when an abandon is granted.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;
    private Playlist playlist;
    /** The track in the player. */
    private AudioItem loadedItem;
    private boolean resumePlayback;
    private LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    /** A PLAY whose playlist is being loaded, and the receiver waiting for it. */
    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // A PLAY still waiting for its playlist is dropped, so its receiver never runs on a
        // destroyed service.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Every path, including a null intent or an unknown action, asks not to be recreated
            // after the process is killed.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        // An intent without an action matches none of these and is ignored.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    /** Skips to the next track. */
    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** 0: a playlist, which goes on to the next track when one ends; otherwise single sounds. */
    int getPlaybackType() {
        return 0;
    }

    /** Sent with each state change as PLAYER_TYPE. */
    int getPlayerType() {
        return 0;
    }

    // Hooks for the steps of a track; a subclass overrides what it needs.
    protected void onSourceLoaded(String title) { }

    protected void onTrackInfo(String title, long size) { }

    protected void onBufferingComplete() { }

    protected void onSeekComplete() { }

    protected void onPlayComplete() { }

    protected void onStopped() { }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** When on, stop keeps the track's position in startPosition, so that playing it again resumes. */
    void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** The track in the player; without a player, the playlist's current track. */
    AudioItem getCurrentItem() {
        // playCurrent sets loadedItem before it creates a player, so while a player exists
        // loadedItem is never null.
        if (player != null) {
            return loadedItem;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        return (item.title != null) ? item.title : item.uri;
    }

    PlaybackState getState() {
        return playbackState;
    }

    /** A track is prepared in the player. */
    boolean hasTrack() {
        // Preparing is left out, so getPosition and getDuration never query a player that is still
        // preparing and give -1 instead.
        return (player != null) && ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused));
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    boolean isStreaming() {
        return (player != null) && loadedItem.isRemote();
    }

    /** In milliseconds; -1 when unknown. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not kept anywhere, and getRepeatMode answers OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the playlist, or its current track without one. The current track, once
     * prepared, keeps playing or resumes. A PLAY for a playlist that the service does not hold
     * (PLAYLIST_ID) takes it from the managers' hooks, or has it loaded with PLAYLIST_LOAD_INTENT
     * and plays when the manager (PLAYLIST_MANAGER_PREFIX) reports it loaded.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID, like the empty intent from the focus helper, keeps whatever
        // playlist is held.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            Playlist known = findPlaylist(playlistId);
            if (known == null) {
                // Not held anywhere yet: loadPlaylist keeps this intent and sends it back through
                // play once the manager answers.
                loadPlaylist(intent);
                return;
            }
            setPlaylist(known);
        }
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.audio_error_nothing_to_play));
            return;
        }
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // Example: a playlist of 3 with current index 1 plays index 1 when TRACK_INDEX is 7 or
        // missing (-1); if the current index were invalid too, it would play index 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // The same track, already prepared, is only started or left playing, which keeps its
        // position; any other track reloads through playCurrent.
        if (hasTrack() && loadedItem.matches(playlist.getItem(index))) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
            return;
        }
        playCurrent();
    }

    private static Playlist findPlaylist(String id) {
        // loadedPlaylist is checked before expandedPlaylist, and an empty playlist with the
        // matching id is passed over.
        for (Playlist known : new Playlist[] { loadedPlaylist, expandedPlaylist }) {
            if ((known != null) && id.equals(known.id) && (known.size() > 0)) {
                return known;
            }
        }
        return null;
    }

    private void loadPlaylist(Intent intent) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Both extras are needed: the PendingIntent starts the load and the prefix names the
        // manager's broadcasts.
        if ((loadIntent == null) || (prefix == null)) {
            broadcastError(getString(R.string.audio_error_nothing_to_play));
            return;
        }
        pendingPlay = intent;
        // Only one PLAY can wait: a newer one replaces the earlier intent and its receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                // Unregisters first, so later broadcasts from the manager do not replay the PLAY.
                broadcastManager.unregisterReceiver(this);
                playlistReceiver = null;
                Intent play = pendingPlay;
                pendingPlay = null;
                // It does not look at which of the three actions arrived. Success is decided by
                // whether a hook now holds a non-empty playlist with the id, and in that case play
                // finds it and goes on.
                if (findPlaylist(play.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID")) != null) {
                    play(play);
                } else {
                    broadcastError(getString(R.string.audio_error_nothing_to_play));
                    stop();
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // While loading, the old track is released and the screens and the notification show
        // Preparing with the request's TITLE; the notification goes to the foreground before the
        // load is sent.
        releasePlayer();
        setPlaybackState(PlaybackState.Preparing);
        updateNotification((title != null) ? title : "");
        showNotification();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent undoes the wait and stops, which also leaves the
            // foreground.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            pendingPlay = null;
            stop();
        }
    }

    /** Plays the intent's data URI, titled by its TITLE extra, as a playlist of its own. */
    void loadUrl(Intent intent) {
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_PREFIX + "TITLE"), null,
                AudioItem.TrackType.URL));
        // The playlist has a null id, so any later PLAY that names a PLAYLIST_ID replaces it.
        setPlaylist(new Playlist(null, items));
        playlist.setCurrentIndex(0);
        playCurrent();
    }

    /**
     * Needs a playlist whose current item is set; item.source is read before the player is
     * created.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        loadedItem = item;
        // A live stream gets a player that refuses seeks.
        player = new AudioPlayer(!item.source.isLive());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onPlayComplete();
                // Only a playlist-type service moves on; when advance reports no next track, or
                // the type is not 0, playback stops.
                if ((getPlaybackType() == 0) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    playCurrent();
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // stop releases the player first, so the error text then comes from the playlist's
                // current item, which is still this track. Returning true marks the error as
                // handled, so MediaPlayer does not go on to call the completion listener.
                stop();
                broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mediaPlayer.getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                AudioService.this.onSeekComplete();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                // Every update at 100 percent calls the hook, so it can run more than once per
                // track.
                if (percent >= 100) {
                    onBufferingComplete();
                }
            }
        });
        long size = -1;
        try {
            if (item.isAsset()) {
                // Assets are opened relative to the playlist's folder when it has one: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                size = fd.getLength();
                // The player does not need the descriptor open once setDataSource returns; size is
                // the asset's length.
                fd.close();
            } else {
                player.setDataSource(item.uri);
                // Only local files get a size. File.length gives 0 for a uri that is not an
                // existing file, and remote tracks stay at -1.
                if (!item.isRemote()) {
                    size = new File(item.uri).length();
                }
            }
        } catch (IOException | RuntimeException e) {
            stop();
            broadcastError(getString(R.string.audio_error_playing, getNowPlayingText()));
            return;
        }
        // The hooks and the TRACK_CHANGED and NOW_PLAYING_TEXT broadcasts go out before the
        // Preparing state and prepareAsync; onPrepared follows asynchronously.
        onSourceLoaded(getNowPlayingText());
        onTrackInfo(getNowPlayingText(), size);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textChanged = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textChanged);
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The seek comes before start, so a track stopped with resume playback on begins where it
        // stopped. Clearing startPosition lets the next track start at 0. Example: stopped at
        // 42000 ms, the next prepared track seeks to 42000.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        // showNotification puts the service in the foreground once the track plays.
        showNotification();
    }

    /**
     * Moves the player into the state: starting it (with audio focus) or pausing it; keeps it in the playlist, whose
     * rows show it, then tells the screens.
     */
    void setPlaybackState(PlaybackState state) {
        if (player != null) {
            // Focus is asked for right before start. start and pause happen only when the player
            // is not already in that state, and Preparing and Stopped leave the player alone.
            if ((state == PlaybackState.Playing) && !player.isPlaying()) {
                requestAudioFocus();
                player.start();
            } else if ((state == PlaybackState.Paused) && player.isPlaying()) {
                player.pause();
            }
        }
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getPlayerType());
        broadcastManager.sendBroadcast(intent);
    }

    /** Pauses a playing track; abandonFocus gives the audio focus up as well. */
    void pause(boolean abandonFocus) {
        // Anything but Playing is left as it is, so pausing twice, or pausing a stopped service,
        // does nothing.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        setPlaybackState(PlaybackState.Paused);
        // The focus helper passes false for a transient loss, so the focus, and the GAIN that
        // follows, are kept.
        if (abandonFocus) {
            abandonAudioFocus();
        }
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stop() {
        // The position must be read before releasePlayer nulls the player, and only a Playing or
        // Paused track has one.
        if (resumePlayback && hasTrack()) {
            startPosition = player.getCurrentPosition();
        }
        releasePlayer();
        abandonAudioFocus();
        // Drops the foreground notification; the state is set after the player is gone, so
        // setPlaybackState touches no player.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
    }

    /** The next track by the repeat and shuffle modes. */
    void skip() {
        // When advance finds no next track, nothing changes and the current track goes on.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    void previous() {
        if ((playlist != null) && playlist.previous()) {
            playCurrent();
        }
    }

    void rewind() {
        seekTo(0);
    }

    void seekTo(int position) {
        // Ignored while preparing, when stopped, and for live streams.
        if (hasTrack() && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // A new request is built on each call, with focusHelper as its listener.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
    }

    void requestAudioFocus() {
        // Asks only when not already Focused, so repeated starts do not ask again; the state
        // changes only on a granted request.
        if ((focusState != FocusState.Focused) && (focusHelper != null)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusHelper.requestFocus(getAudioFocusRequest())
                        : focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // A refused abandon leaves focusState at Focused.
        if ((focusState == FocusState.Focused) && (focusHelper != null)
                && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusHelper.abandonFocus(getAudioFocusRequest())
                        : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each update changes the text of the same notification. It
        // alerts only on the first post and cannot be swiped away while shown.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** Sets the notification's text; a shown notification is updated. */
    void updateNotification(String text) {
        getNotificationBuilder().setContentText(text);
        // While Stopped the text is only stored; it appears when showNotification next posts.
        if (playbackState != PlaybackState.Stopped) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(R.id.audio_playback_notification, getNotificationBuilder().build());
        }
    }

    /** Shows the notification and keeps the service in the foreground while a track is loaded. */
    void showNotification() {
        // Uses the same id as updateNotification, so later updates replace this foreground
        // notification.
        startForeground(R.id.audio_playback_notification, getNotificationBuilder().build());
    }
}
