/*
 * Opens the Audioplayer_1581565084_9c2a6a890d screen through the ScreenTestBase helpers, with a
 * local server providing its playlist and tracks. The tests click rows, indicators and menu items
 * and run the started services with StartApp.runServices. The checks cover the visible rows, the
 * saved playlist status, repeat and shuffle modes, refresh, the track-info dialogs, ringtone
 * requests, sharing, auto-play and a rotation.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audioplayer_1581565084_9c2a6a890d screen's jobs, run through its own code with StartApp as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest extends ScreenTestBase<Audioplayer_1581565084_9c2a6a890d> {
    /**
     * Expected text of the list rows in order, each "number. title - description". Row indexes 0
     * to 3 below are therefore Tone, Song, Live radio and Listed track.
     */
    private static final String ROWS = "[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
            + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]";

    public AudioplayerTest() {
        super(Audioplayer_1581565084_9c2a6a890d.class);
    }

    @Test
    public void opensWithItsTitleExpandsItsPlaylistAndLoadsItWhenReopened() throws Exception {
        open();
        assertEquals("Audio Player", activity.getTitle().toString());
        assertEquals(ROWS, StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581565084_9c2a6a890d_PlaylistManager.readStatus(activity));

        // Reopened without the server, the list comes from the saved file, not from a new expansion
        controller.pause().stop().destroy();
        server.stop(0);
        open();
        assertEquals(ROWS, StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1581565084_9c2a6a890d_PlaylistManager.readStatus(activity));
    }

    @Test
    public void controlsAndOptionsSetTheModesRefreshStopAndShare() throws Exception {
        open();
        row(0).performClick();
        // The row click starts playback, and running the services first gives the indicator clicks
        // a service to change.
        StartApp.runServices(service);

        // The first repeat click sets ONE_TRACK. Shuffle is checked both in the service and in the
        // PLAYLIST_MODE value of that preferences file.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.mivorio.dev781143.app1025427.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        // The menu's checked items mirror the modes the indicators just set. Choosing menu items
        // then changes them to ALL_TRACKS and SEQUENTIAL.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);

        // While a refresh is running the item shows an action view, and the view is removed once
        // the services have run.
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        StartApp.runServices(service);
        assertNull(refresh.getActionView());
        assertEquals(ROWS, StartApp.rows(activity).toString());
        // A refresh that fails ends the spinner and keeps the list
        server.stop(0);
        activity.onOptionsItemSelected(refresh);
        StartApp.runServices(service);
        assertNull(refresh.getActionView());
        assertEquals(ROWS, StartApp.rows(activity).toString());
        // Restarted on the fixed StartApp.PORT so the share step can reach the server again.
        server = StartApp.serve(StartApp.PORT);

        shareGoToTheCurrentTrackAndStop(menu);
    }

    @Test
    public void showsALiveStreamsStatisticsAndFetchesAFailedStreamOnce() throws Exception {
        open();

        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));

        // serveNotFound returns a counter whose first element the assertions below read as the
        // number of requests made.
        int[] requests = serveNotFound();
        closeTrackInfo();
        chooseFromContextMenu(2, 6);
        // Waits until the screen has recorded the failed stream URI. The dialog then hides the
        // statistics view.
        await(() -> "http://127.0.0.1:18043/Audioplayer_1581565084_9c2a6a890d/live".equals(activity.lastBadUri));
        awaitTrackInfo();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        // A third view of the same row makes no new request (the count stays at 1), and the title
        // drops the song line.
        assertEquals(1, requests[0]);
        assertEquals("Live radio", dialogText(R.id.title_text));
    }

    @Test
    public void showsTrackInfoOfAnAssetAUrlAndAnUnreadableAsset() throws Exception {
        open();

        chooseFromContextMenu(0, 6);
        awaitTrackInfo();
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", dialogText(R.id.description_text));
        closeTrackInfo();

        chooseFromContextMenu(1, 6);
        awaitTrackInfo();
        assertEquals("Song", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        // An asset that can't be opened still shows its own title and description
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.folder = "missing";
        chooseFromContextMenu(0, 6);
        awaitTrackInfo();
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", dialogText(R.id.description_text));
        closeTrackInfo();

        // A progress dialog with nothing left to fetch closes and says so
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsSoundsAfterTheSettingsPermissionAndSharesARow() throws Exception {
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chooseFromContextMenu(0, 3);
        allowWriteSettingsWhenAsked();
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(
                "com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream can't be a sound
        chooseFromContextMenu(2, 2);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // Sharing row 1 starts an activity whose text is "Listening to", then the title, then the
        // track URI.
        chooseFromContextMenu(1, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Song http://127.0.0.1:18043/Audioplayer_1581565084_9c2a6a890d/song.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playsTheAutoPlayTrackAndKeepsTheTrackInfoOverARotation() throws Exception {
        // The AutoPlayTrack extra 3 starts the fourth row, "Listed track", as soon as the screen
        // opens.
        open(new Intent(RuntimeEnvironment.getApplication(), Audioplayer_1581565084_9c2a6a890d.class)
                .putExtra("AutoPlayTrack", 3));
        assertEquals("Listed track", service.getCurrentItem().title);

        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        // recreate stands for a rotation. After the services run, the test must fetch the new
        // activity from the controller, since the old one is destroyed.
        controller.recreate();
        StartApp.runServices(service);
        activity = controller.get();
        // The host shows the saved managed dialog again; Robolectric leaves that to the test
        activity.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        // Playback continues through the rotation, and the pause control is visible.
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
