package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio627042 screen takes Audio627034's code paths (Audio627034Test) with its own playlist, manager and helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio627042Test {
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Activities and receivers of earlier tests stay registered with the static LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio627042_PlaylistManager.setCurrentPlaylist(null);
        server = StartApp.serve(StartApp.PORT);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static Audio627042 startFromLauncher() throws Exception {
        Audio627042 started = null;
        for (Activity launcher : StartApp.startLaunchers()) {
            if (launcher instanceof Audio627042) {
                started = (Audio627042) launcher;
            }
        }
        Audio627034Test.layOut(started);
        return started;
    }

    @Test
    public void opensFromItsLauncherEntryWithItsOwnPlaylist() throws Exception {
        Audio627042 activity = startFromLauncher();

        assertEquals("Audio 627042", activity.getTitle().toString());
        assertEquals("[1. Tone - A short tone stored with the app, 2. Song - A track on a web server, "
                + "3. Live radio - A live stream, 4. Listed track - Tracks from a list on a web server]",
                StartApp.rows(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio627042_PlaylistManager.getStatus(activity));
        assertEquals(Audio627042.class.getName(), Audio627042_PlaylistManager.getCurrentPlaylist().id);
        assertTrue(activity.getFileStreamPath("Audio627042_playlist.json").exists());
    }

    @Test
    public void showsARowsTrackInfoThroughItsOwnHelpers() throws Exception {
        Audio627042 activity = startFromLauncher();

        Audio627034Test.chooseFromContextMenu(activity, 2, 6);
        Audio627034Test.awaitTrackInfo();
        assertEquals("Live radio\n\nLive song", Audio627034Test.dialogText(R.id.title_text));
        assertEquals("A live stream", Audio627034Test.dialogText(R.id.description_text));

        Audio627034Test.chooseFromContextMenu(activity, 0, 6);
        Audio627034Test.awaitTrackInfo();
        assertEquals("Tone", Audio627034Test.dialogText(R.id.title_text));
        assertEquals("A short tone stored with the app", Audio627034Test.dialogText(R.id.description_text));
    }
}
