/*
 * Runs the Audio627045 screen in Robolectric with StartApp as the host, checking the options menu,
 * track info for a live stream and an asset, setting sounds behind both permissions, sharing, and
 * rotation while a track plays. Shared text and started services are taken one at a time from
 * Robolectric's queues, so each check sees only what the last action started. When a stream's
 * statistics can't be read, this screen hides their field instead of emptying it.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
 * The Audio627045 screen's jobs, run through its own code with StartApp as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627045Test extends ScreenTestBase<Audio627045> {
    public Audio627045Test() {
        super(Audio627045.class);
    }

    /**
     * Takes the next activity the screen started, which must be a send intent, and returns its
     * text.
     */
    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleAndTheExpandedPlaylist() throws Exception {
        open();

        assertEquals("Audio 627045", activity.getTitle().toString());
        assertEquals("[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
                + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]",
                StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio627045_PlaylistManager.getStatus(activity));
    }

    @Test
    public void optionsSetTheModesRefreshStopGoToTheTrackAndShare() throws Exception {
        open();
        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        // Nothing is playing yet, so the share names "Audio" alone.
        assertEquals("Listening to Audio", sharedText());

        // Playing the second row, Song, and running the service makes it the current track for the
        // modes and the share.
        row(1).performClick();
        StartApp.runServices(service);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        // A current track is shared with its title and web address.
        assertEquals("Listening to Song http://127.0.0.1:18043/Audio627045/song.wav", sharedText());

        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        StartApp.runServices(service);
        assertNull(refresh.getActionView());
        // The refresh brings back four rows and keeps ONE_TRACK on the reloaded playlist.
        assertEquals(4, StartApp.rows(activity).size());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // After the refresh, going to the current track finds none and says so in a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        // Stop takes effect once the service runs.
        StartApp.runServices(service);
        assertTrue(service.isStopped());
    }

    @Test
    public void showsALiveStreamsStatisticsAndFetchesAFailedStreamOnce() throws Exception {
        open();

        chooseFromContextMenu(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));

        int[] requests = serveNotFound();
        closeTrackInfo();
        chooseFromContextMenu(2, 6);
        // Waits until the address is recorded as bad, the info AlertDialog has replaced the
        // progress dialog, and it is showing.
        await(() -> "http://127.0.0.1:18043/Audio627045/live".equals(activity.lastBadUri)
                && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // A failed stream hides the statistics field and shows the title without a song.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live radio", dialogText(R.id.title_text));
        closeTrackInfo();
        chooseFromContextMenu(2, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one request: the third look-up skips the failed address, and the dialog shows at
        // once.
        assertEquals(1, requests[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsAnAssetsDetailsOrTellsThatThereIsNoTrack() throws Exception {
        open();

        chooseFromContextMenu(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", dialogText(R.id.description_text));

        // An asset that can't be opened shows what the playlist knows
        closeTrackInfo();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // An unknown folder makes the asset unreadable; this screen still shows the dialog with
        // the playlist's title.
        playlist.folder = "missing";
        chooseFromContextMenu(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone", dialogText(R.id.title_text));

        // The progress dialog without a track to look up
        closeTrackInfo();
        // The progress dialog shown alone has no track, so it ends in a toast.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Next service started through the application, or null when none is waiting.
     */
    private Intent startedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void setsSoundsAfterThePermissionsAndSharesARow() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);

        // The settings permission first: the system screen, then its result
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, the alarm choice for the tone waits only on the settings
        // permission.
        chooseFromContextMenu(0, 3);
        allowWriteSettingsWhenAsked();
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(
                "com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM")).title);
        // The asset folder is named after the screen.
        assertEquals("Audio627045",
                set.getStringExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_FOLDER"));

        // Then the storage permission, asked for at run time
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is now denied, so the notification choice asks at run time with request code 2
        // and starts no service yet.
        chooseFromContextMenu(1, 2);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(startedService());
        // Granting under that code starts the notification request.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                startedService().getIntExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", 0));

        // A live stream is never a sound
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream is refused as the alarm with a toast, and no service is started.
        chooseFromContextMenu(2, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(startedService());

        chooseFromContextMenu(1, 4);
        // Sharing the Song row sends its title and address.
        assertEquals("Listening to Song http://127.0.0.1:18043/Audio627045/song.wav", sharedText());
    }

    @Test
    public void playsTheAutoPlayTrackAndKeepsTheTrackInfoOverARotation() throws Exception {
        // AutoPlayTrack 3 picks the fourth row, which is playing as the screen opens.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio627045.class).putExtra("AutoPlayTrack", 3));
        assertEquals("Listed track", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        chooseFromContextMenu(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // recreate builds a new activity, so activity is fetched again after the service work.
        controller.recreate();
        StartApp.runServices(service);
        activity = controller.get();
        // The host shows the saved managed dialog again; Robolectric leaves that to the test
        activity.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        // After rotation the statistics field is visible again, and the pause button shows
        // playback still going.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertTrue(service.isPlaying());
        assertEquals("Listed track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
