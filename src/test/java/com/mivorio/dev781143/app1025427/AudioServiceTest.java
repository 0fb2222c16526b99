/*
 * Tests AudioService, SoundboardService and SetRingtoneService by calling their start commands
 * directly under Robolectric, with ShadowMediaPlayer told that three track paths each last 10000
 * ms. Every local broadcast whose action the tests name is appended to one list, and the
 * assertions read the latest state or the latest action from it. Nothing posted to the main looper
 * runs until a helper idles it, and playback position and track completion only move forward when
 * elapse advances the looper clock. Each test gets a fresh service and a fresh
 * LocalBroadcastManager, so no receivers or state carry over between tests.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action and extra name used here. Names are built by concatenation, so
     * if the services used a different prefix the filter would simply never match and the
     * assertions would fail with empty results.
     */
    private static final String X = "com.mivorio.dev781143.app1025427.";
    /**
     * Broadcasts in arrival order, never cleared within a test, so indexes such as get(0) refer to
     * the first broadcast of that test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;
    private AudioService service;

    @Before
    public void setUp() {
        // Activities and receivers of earlier tests stay registered with the static LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        context = RuntimeEnvironment.getApplication();
        // MediaInfo(10000, 0) gives each path a 10000 ms duration and no preparation delay, so
        // prepare completes on the next idle. Paths not listed here, such as the missing track,
        // have no media info.
        for (String track : new String[] { "/music/a.mp3", "/music/b.mp3", "/music/c.mp3" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // The five broadcasts AudioService sends, under the prefix plus "broadcast.".
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(X + "broadcast." + action);
        }
        filter.addAction(X + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(X + "SetRingtoneService.ERROR");
        // An IntentFilter rejects an intent carrying any category the filter does not list, so
        // broadcasts sent with the default category need this to be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only onCreate runs here. Every test starts playback itself through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Three FILE items whose paths match the registered media, titled "A", "B" and "C", so a title
     * shows which index is current.
     */
    private static Playlist playlist(String id) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[] { "a", "b", "c" }) {
            items.add(new AudioItem("/music/" + name + ".mp3", name.toUpperCase(), null, AudioItem.TrackType.FILE));
        }
        return new Playlist(id, items);
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, which the pause, stop, skip and
     * previous commands use. Idling afterwards lets posted work such as prepare completion and the
     * broadcasts run before the caller asserts.
     */
    private void send(AudioService target, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, target.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(X + "extra.TRACK_INDEX", trackIndex);
        }
        target.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Installs a new playlist on every call, so one test can restart from any index with another
     * repeat mode.
     */
    private void playTrack(int index, Playlist.RepeatMode repeatMode) {
        Playlist playlist = playlist("list");
        playlist.repeatMode = repeatMode;
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), index);
    }

    /**
     * Advances the main looper clock by millis and runs whatever falls due. The position and
     * completion checks depend on playback following this clock.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the STATE extra of the newest STATE_CHANGED broadcast, or null if there was none.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((X + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(X + "extra.STATE");
            }
        }
        return state;
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playStartsTheTrackWithBroadcastsAndNotification() {
        playTrack(1, Playlist.RepeatMode.OFF);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        boolean textSent = false;
        for (Intent intent : broadcasts) {
            textSent |= "B".equals(intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT"));
        }
        assertTrue(textSent);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("B (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        elapse(3000);
        assertTrue(service.getPosition() >= 3000);
    }

    @Test
    public void pauseAndResume() {
        playTrack(0, Playlist.RepeatMode.OFF);
        elapse(2000);
        send(service, service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertFalse(service.player.isPlaying());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        int position = service.getPosition();
        elapse(2000);
        assertEquals(position, service.getPosition());
        send(service, service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertTrue(service.player.isPlaying());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void playOfAnotherPlaylistsTrackStartsIt() {
        playTrack(0, Playlist.RepeatMode.OFF);
        elapse(2000);
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("/music/c.mp3", "C", null, AudioItem.TrackType.FILE));
        Playlist other = new Playlist("other", items);
        other.setCurrentIndex(0);
        service.setPlaylist(other);
        send(service, service.getPlayAction(), 0);
        assertEquals("C", current());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void focusLossPausesAndAShortOneResumesOnGain() {
        playTrack(0, Playlist.RepeatMode.OFF);
        // Takes the focus listener the service registered from the last request the shadow
        // AudioManager recorded, and calls it directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertTrue(service.player.isPlaying());
        // A permanent loss drops focus, so the later gain leaves playback paused. The transient
        // loss above did not drop focus, so its gain resumed.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void seekReportsThePositionExceptOnALiveStream() {
        playTrack(0, Playlist.RepeatMode.OFF);
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(X + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(5000, last.getIntExtra(X + "extra.SEEK_POSITION", -1));

        String live = "http://127.0.0.1:9/live";
        // Registering the stream URI with ShadowMediaPlayer lets it prepare without any network
        // access.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem(live, "Live", null, AudioItem.TrackType.STREAM));
        service.setPlaylist(new Playlist("radio", items));
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // For a STREAM item isStreaming is true and a seek sends nothing: the broadcast count
        // stays the same.
        int count = broadcasts.size();
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, broadcasts.size());
    }

    @Test
    public void stopReleasesPlayerFocusAndNotification() {
        playTrack(0, Playlist.RepeatMode.OFF);
        send(service, service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertNull(service.player);
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndPreviousByRepeatMode() {
        playTrack(2, Playlist.RepeatMode.OFF);
        send(service, service.getSkipAction(), -1);
        assertEquals("C", current());
        send(service, service.getPreviousAction(), -1);
        assertEquals("B", current());
        assertEquals("Playing", lastState());

        playTrack(2, Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getSkipAction(), -1);
        assertEquals("A", current());
        send(service, service.getPreviousAction(), -1);
        assertEquals("C", current());

        playTrack(0, Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getSkipAction(), -1);
        assertEquals("B", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        playTrack(1, Playlist.RepeatMode.OFF);
        elapse(10500);
        assertEquals("C", current());
        assertTrue(service.isPlaying());
        elapse(10500);
        assertEquals("Stopped", lastState());

        playTrack(1, Playlist.RepeatMode.ONE_TRACK);
        elapse(10500);
        assertEquals("B", current());
        assertTrue(service.isPlaying());

        playTrack(2, Playlist.RepeatMode.ALL_TRACKS);
        elapse(10500);
        assertEquals("A", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unknownMediaReportsError() {
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("/music/missing.mp3", "M", null, AudioItem.TrackType.FILE));
        service.setPlaylist(new Playlist("list", items));
        send(service, service.getPlayAction(), 0);
        // Stopped first, so that the error message is what the screens show last
        assertEquals("Stopped", lastState());
        // The error must be the very last broadcast, after the stopped state.
        assertEquals(X + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void playIntentLoadsItsPlaylistThroughTheManager() throws Exception {
        Playlist saved = playlist("Audio627034");
        // The saved file must exist before the manager runs, or the load has nothing to read.
        new Playlist.PlaylistFile(saved).write(context, "p.json");
        service.setPlaylist(playlist("other"));
        Intent play = new Intent(X + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 2);
        play.putExtra(X + "extra.PLAYLIST_ID", "Audio627034");
        play.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio627034_PlaylistManager.getActionPrefix());
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio627034_PlaylistManager.createLoadIntent(context, "p.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preparing", lastState());

        // The load request the PendingIntent started is run synchronously through onHandleIntent.
        // After that the loaded playlist replaces "other" and its index 2 ("C") plays.
        Intent load = shadowOf(context).getNextStartedService();
        Robolectric.buildIntentService(Audio627034_PlaylistManager.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio627034", service.getPlaylist().id);
        assertEquals("C", current());
        assertEquals("Playing", lastState());
    }

    @Test
    public void soundboardRewindsAPlayingSoundAndPausesWhenNoisy() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(playlist("sounds"));
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.isPlaying());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        elapse(4000);
        assertTrue(soundboard.getPosition() >= 4000);
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.getPosition() < 1000);
        assertTrue(soundboard.isPlaying());

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(soundboard.isPaused());
        assertFalse(soundboard.player.isPlaying());

        // A sound that ends does not go on to the next one.
        send(soundboard, soundboard.getPlayAction(), 0);
        // Past the 10000 ms end the soundboard stops, and its current item stays at "A".
        elapse(10500);
        assertTrue(soundboard.isStopped());
        assertEquals("A", soundboard.getCurrentItem().title);
    }

    /**
     * Runs SetRingtoneService synchronously with a FILE item titled "Bell", no folder and
     * TYPE_RINGTONE, then idles so its local broadcast is delivered.
     */
    private void setRingtone(String path) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(X + "SetRingtoneService.AUDIO_ITEM", new AudioItem(path, "Bell", null, AudioItem.TrackType.FILE));
        intent.putExtra(X + "SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra(X + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneCopiesRegistersAndSetsTheDefault() throws Exception {
        // A three-byte source file. After the ringtone is set, the default ringtone URI points
        // into the media provider and reading it back yields exactly those 3 bytes.
        File source = new File(context.getFilesDir(), "bell.mp3");
        FileOutputStream out = new FileOutputStream(source);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        setRingtone(source.getPath());
        assertEquals(X + "SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone.toString().startsWith("content://media/"));
        InputStream copy = context.getContentResolver().openInputStream(ringtone);
        assertEquals(3, copy.read(new byte[8]));
        copy.close();

        // A path with no file behind it produces the ERROR broadcast, which is the second one of
        // the test.
        setRingtone(new File(context.getFilesDir(), "none.mp3").getPath());
        assertEquals(X + "SetRingtoneService.ERROR", broadcasts.get(1).getAction());
    }
}
