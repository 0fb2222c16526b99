/*
 * Checks that Audio627042 is its own launcher screen, with its own playlist manager, current
 * playlist id and saved file, and that its track info dialog shows both a live stream and an
 * asset. The static current playlist is cleared before each case.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

/**
 * The Audio627042 screen takes Audio627034's code paths (Audio627034Test) with its own playlist, manager and helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627042Test extends ScreenTestBase<Audio627042> {
    public Audio627042Test() {
        super(Audio627042.class);
    }

    @Before
    public void forgetTheCurrentPlaylist() {
        Audio627042_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensFromItsLauncherEntryWithItsOwnPlaylist() throws Exception {
        Set<String> titles = new TreeSet<>();
        // startLaunchers starts every launcher entry; the titles gather in a TreeSet so their
        // order is fixed, and the Audio627042 instance becomes activity.
        for (Activity launcher : StartApp.startLaunchers()) {
            titles.add(launcher.getTitle().toString());
            if (launcher instanceof Audio627042) {
                activity = (Audio627042) launcher;
            }
        }

        // Every screen is its own launcher entry
        assertEquals("[Audio 627034, Audio 627042, Audio 627043, Audio 627045, Audio Player]", titles.toString());
        assertEquals("Audio 627042", activity.getTitle().toString());
        assertEquals("[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
                + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]",
                StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio627042_PlaylistManager.getStatus(activity));
        // The current playlist is keyed by the screen's class name.
        assertEquals(Audio627042.class.getName(), Audio627042_PlaylistManager.getCurrentPlaylist().id);
        // Saved in the app's private files directory under a name taken from the screen.
        assertTrue(activity.getFileStreamPath("Audio627042_playlist.json").exists());
    }

    @Test
    public void showsARowsTrackInfoThroughItsOwnHelpers() throws Exception {
        open();

        chooseFromContextMenu(2, 6);
        awaitTrackInfo();
        assertEquals("Live radio\n\nLive song", shownDialogText(R.id.title_text));
        assertEquals("A live stream", shownDialogText(R.id.description_text));

        // Asked straight after the stream, with no dismiss, the dialog shows the tone's title and
        // description instead.
        chooseFromContextMenu(0, 6);
        awaitTrackInfo();
        assertEquals("Tone", shownDialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", shownDialogText(R.id.description_text));
    }
}
