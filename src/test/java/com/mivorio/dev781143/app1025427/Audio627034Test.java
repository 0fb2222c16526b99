/*
 * Drives the Audio627034 screen in Robolectric: each case opens it, acts through rows, the options
 * and context menus and dialogs, then lets the service do its queued work with
 * StartApp.runServices before checking the service, the playlist manager's status, toasts and
 * started intents. The track info dialog has id 2 and its progress dialog id 3. Context choices
 * are given as a 0-based row and a choice number, such as 6 for track info, 1 ringtone, 2
 * notification, 3 alarm and 4 share.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Audio627034 screen's jobs, run through the app's own code with StartApp as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627034Test extends ScreenTestBase<Audio627034> {
    /**
     * Package prefix that the ringtone service's extra and action names are joined to.
     */
    private static final String X = "com.mivorio.dev781143.app1025427.";

    public Audio627034Test() {
        super(Audio627034.class);
    }

    @Before
    public void forgetTheCurrentPlaylist() {
        // The manager's current playlist is static and outlives each activity, so without this a
        // list from one case would already be current when the next opens the screen.
        Audio627034_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Closes the track info dialog. Robolectric's showDialog prepares a dialog only when it builds it, so the dialog
     * is removed for the next showDialog to build it afresh, as Android's would prepare it again.
     */
    private void dismissTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    @Test
    public void opensWithItsTitleAndTheExpandedPlaylistThenLoadsTheSavedOne() throws Exception {
        open();

        assertEquals("Audio 627034", activity.getTitle().toString());
        // Rows read "number. title - description" in playlist order.
        assertEquals("[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
                + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]",
                StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio627034_PlaylistManager.getStatus(activity));

        // The next start loads the saved list: with the server gone, expanding it again would fail
        controller.pause().stop().destroy();
        server.stop(0);
        open();
        assertEquals(4, StartApp.rows(activity).size());
        assertEquals(PlaylistStatus.SAVED, Audio627034_PlaylistManager.getStatus(activity));
    }

    @Test
    public void optionsSetTheModesRefreshStopAndShare() throws Exception {
        open();
        row(0).performClick();
        // Lets the service handle the play request, so the menu acts on a playing playlist.
        StartApp.runServices(service);

        Menu menu = optionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // Fetched again so the checked marks come from the service's new modes, not from the items
        // just clicked.
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // Tapping the repeat indicator moves ONE_TRACK on to ALL_TRACKS and announces the new mode
        // in a toast.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs the item carries an action view, the spinner; it is cleared once
        // the service finishes and the list is saved again.
        assertNotNull(refresh.getActionView());
        StartApp.runServices(service);
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio627034_PlaylistManager.getStatus(activity));

        shareGoToTheCurrentTrackAndStop(menu);
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinner() throws Exception {
        open();
        // With the server stopped, expansion fails: the status turns ERROR_EXPANDING, the spinner
        // still goes away and the four rows already shown stay.
        server.stop(0);

        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        StartApp.runServices(service);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio627034_PlaylistManager.getStatus(activity));
        assertNull(refresh.getActionView());
        assertEquals(4, StartApp.rows(activity).size());
    }

    @Test
    public void showsALiveStreamsStatisticsAndFetchesAFailedStreamOnce() throws Exception {
        open();

        // Choice 6 on the third row, Live radio, opens track info for a live stream.
        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        // For a stream the title is the playlist title, a blank line, then the song the stream
        // reports; its statistics fill the shoutcast field.
        assertEquals("Live radio\n\nLive song", shownDialogText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbit/s", shownDialogText(R.id.shoutcast_text));
        assertEquals("A live stream", shownDialogText(R.id.description_text));

        // From here the server answers not found, and requests[0] counts what reaches it.
        int[] requests = serveNotFound();
        dismissTrackInfo();
        chooseFromContextMenu(2, 6);
        // The failed stream's address is recorded in lastBadUri, and the dialog still shows, with
        // an empty statistics field.
        await(() -> ("http://127.0.0.1:" + StartApp.PORT + "/Audio627034/live").equals(activity.lastBadUri)
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", shownDialogText(R.id.shoutcast_text));
        dismissTrackInfo();
        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        // Still one request: the third look-up skips the address that failed, so the title has no
        // song.
        assertEquals(1, requests[0]);
        assertEquals("Live radio", shownDialogText(R.id.title_text));
    }

    @Test
    public void showsATracksTagsAndTellsWhenThereIsNothingToShow() throws Exception {
        open();
        String song = "http://127.0.0.1:" + StartApp.PORT + "/Audio627034/song.wav";
        // Robolectric's retriever returns these values for the song's address; no album is added,
        // so that field comes out empty.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        chooseFromContextMenu(1, 6);
        awaitTrackInfo();
        assertEquals("Song", shownDialogText(R.id.title_text));
        assertEquals("Band", shownDialogText(R.id.artist_text));
        assertEquals("", shownDialogText(R.id.album_text));
        assertEquals("2020", shownDialogText(R.id.year_text));
        assertEquals("A track on a web server", shownDialogText(R.id.description_text));
        // The finished look-up task is cleared from the activity.
        assertNull(activity.metadataTask);

        // An asset that can't be opened shows the playlist's own title and description
        dismissTrackInfo();
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // An unknown folder makes the tone asset fail to open, so the tags are null and the dialog
        // falls back to the playlist's title and description.
        playlist.folder = "missing";
        chooseFromContextMenu(0, 6);
        awaitTrackInfo();
        assertEquals("Tone", shownDialogText(R.id.title_text));
        assertEquals("", shownDialogText(R.id.artist_text));
        assertEquals("A short tone stored with the app", shownDialogText(R.id.description_text));

        // A progress dialog without a track to look up goes away with a message
        dismissTrackInfo();
        // Showing the progress dialog directly gives it no track; idling the main looper lets it
        // give up with a toast and remove itself.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setsSoundsAfterAskingForThePermissionsAndSharesARow() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settings writes are refused, so choosing a sound first asks for that permission, which
        // allowWriteSettingsWhenAsked then grants.
        writeSettings(AppOpsManager.MODE_ERRORED);

        chooseFromContextMenu(1, 2);
        allowWriteSettingsWhenAsked();
        // Without the storage permission, it is asked for with the sound type as request code
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting under the same request code resumes the notification request for Song.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Song", ((AudioItem) set.getParcelableExtra(X + "SetRingtoneService.AUDIO_ITEM")).title);

        // With storage already granted nothing is asked: the ringtone request for Tone goes
        // straight out and names the screen's asset folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromContextMenu(0, 1);
        set = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(X + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio627034", set.getStringExtra(X + "SetRingtoneService.AUDIO_FOLDER"));
        chooseFromContextMenu(2, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

        chooseFromContextMenu(1, 4);
        // Sharing a row sends "Listening to", its title and its address.
        assertEquals("Listening to Song http://127.0.0.1:" + StartApp.PORT + "/Audio627034/song.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAWebTrackAsTheNotificationSound() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> answers = new ArrayList<>();
        // Both the success and the error broadcast are collected in arrival order, so
        // answers.get(n) is the answer to attempt n.
        IntentFilter filter = new IntentFilter(X + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(X + "SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        chooseFromContextMenu(1, 2);
        StartApp.runServices(service);
        assertEquals(X + "SetRingtoneService.RINGTONE_SET", answers.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // The new notification sound is a media content address whose bytes equal the served wav,
        // so the whole track was stored.
        assertTrue(sound.toString().startsWith("content://media/"));
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
            for (int b = in.read(); b != -1; b = in.read()) {
                copy.write(b);
            }
        }
        assertArrayEquals(StartApp.wav(), copy.toByteArray());

        // A web address that isn't served
        server.removeContext("/");
        chooseFromContextMenu(1, 2);
        StartApp.runServices(service);
        assertEquals(X + "SetRingtoneService.ERROR", answers.get(1));
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void playsTheAutoPlayTrackAndKeepsTheTrackInfoOverARotation() throws Exception {
        // AutoPlayTrack 3 picks the fourth row, which is playing as soon as the screen opens.
        open(new Intent(RuntimeEnvironment.getApplication(), Audio627034.class).putExtra("AutoPlayTrack", 3));
        assertEquals("Listed track", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        // recreate builds a new activity, so the field is fetched again after the service work;
        // playback and the dialog's text survive.
        controller.recreate();
        StartApp.runServices(service);
        activity = controller.get();
        // The host shows the saved managed dialog again; Robolectric leaves that to the test
        activity.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live radio\n\nLive song", shownDialogText(R.id.title_text));
        assertTrue(service.isPlaying());
        assertEquals("Listed track", text(R.id.track_title));
    }
}
