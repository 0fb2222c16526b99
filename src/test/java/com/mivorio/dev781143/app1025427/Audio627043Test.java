/*
 * Runs the Audio627043 screen in Robolectric with StartApp serving tracks and hosting the service.
 * Nothing clears the static current playlist before a case here. Dialogs are awaited until the
 * latest one is an AlertDialog, the track info view that follows the progress dialog, and read
 * with dialogText. The shuffle mode ends up in shared preferences, and an asset that can't be read
 * ends in a toast rather than a dialog.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
 * The Audio627043 screen's jobs, run through the app's own code with StartApp as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627043Test extends ScreenTestBase<Audio627043> {
    public Audio627043Test() {
        super(Audio627043.class);
    }

    @Test
    public void opensWithItsTitleAndTheExpandedPlaylist() throws Exception {
        open();

        assertEquals("Audio 627043", activity.getTitle().toString());
        assertEquals("[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
                + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]",
                StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio627043_PlaylistManager.getStatus(activity));
    }

    @Test
    public void optionsSetTheModesRefreshStopAndShare() throws Exception {
        open();
        // Playing the first row and running the service gives the menu a current playlist to
        // change.
        row(0).performClick();
        StartApp.runServices(service);

        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.onOptionsItemSelected(optionsMenu().findItem(R.id.shuffle_mode_on));
        // The shuffle choice is stored in the preferences file named after AudioActivity, under
        // PLAYLIST_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.mivorio.dev781143.app1025427.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        Menu menu = optionsMenu();
        // A fresh menu shows the repeat mode already set as checked.
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The spinner stays as the action view until the service finishes the refresh.
        assertNotNull(refresh.getActionView());
        StartApp.runServices(service);
        assertNull(refresh.getActionView());

        shareGoToTheCurrentTrackAndStop(menu);
    }

    @Test
    public void showsALiveStreamsStatisticsAndFetchesAFailedStreamOnce() throws Exception {
        open();

        chooseFromContextMenu(2, 6);
        // The progress dialog comes first, so the check waits until the latest dialog is the
        // AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));

        // requests[0] counts the not-found answers.
        int[] requests = serveNotFound();
        ShadowDialog.getLatestDialog().dismiss();
        chooseFromContextMenu(2, 6);
        // The stream's address becomes lastBadUri once its fetch fails.
        await(() -> "http://127.0.0.1:18043/Audio627043/live".equals(activity.lastBadUri));
        // Idling runs what the failed look-up posted to the main thread before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric prepares a managed dialog only when it creates it: the fields are what dialog 2 shows
        assertEquals("", activity.trackInfoShoutcast);
        chooseFromContextMenu(2, 6);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one request: the failed address isn't fetched again, and the title has no song.
        assertEquals(1, requests[0]);
        assertEquals("Live radio", dialogText(R.id.title_text));
    }

    @Test
    public void showsAnAssetsTagsAndTellsWhenATrackCantBeRead() throws Exception {
        open();

        chooseFromContextMenu(0, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", dialogText(R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // An unknown folder makes the asset unreadable; on this screen that ends in the "Unable to
        // get track info" toast.
        playlist.folder = "missing";
        chooseFromContextMenu(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAlarmSoundAfterAskingForTheSettingsPermission() throws Exception {
        open();
        // Storage is granted and settings writes refused, so only the settings permission stands
        // between the alarm choice and the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chooseFromContextMenu(0, 3);
        allowWriteSettingsWhenAsked();
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM,
                set.getIntExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(
                "com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void playsTheAutoPlayTrackAndKeepsTheTrackInfoOverARotation() throws Exception {
        // AutoPlayTrack 3 picks the fourth row, which plays as the screen opens.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio627043.class).putExtra("AutoPlayTrack", 3));
        assertEquals("Listed track", service.getCurrentItem().title);

        chooseFromContextMenu(2, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // recreate builds a new activity, so activity is fetched again once the service work has
        // run.
        controller.recreate();
        StartApp.runServices(service);
        activity = controller.get();
        // The host shows the saved managed dialog again; Robolectric leaves that to the test
        activity.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio\n\nLive song", dialogText(R.id.title_text));
        assertTrue(service.isPlaying());
        // The pause button is visible, so the recreated screen shows playback still going.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
