/*
 * Runs the same intent-driven scenarios against five IntentService playlist managers. Each manager
 * comes with the static setter, the static getter and the status reader that expose its state. A
 * test sets state through those accessors and pushes one intent straight into onHandleIntent
 * through run. It then drains the main looper so that queued local broadcasts arrive, and checks
 * the broadcasts, the reported PlaylistStatus and AudioService's shared playlist fields. setUp
 * must run before every test: it resets that static state and registers the receiver that records
 * the five broadcast actions under the screen's prefix.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Each playlist manager driven through the intents that the screens send it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot so that prefix() can append the screen name directly.
     */
    private static final String PACKAGE = "com.mivorio.dev781143.app1025427.";
    /**
     * Extra keys carry no screen name, so every manager reads and writes the same keys; only the
     * actions are made per screen.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the L on the first factor makes
     * the whole product a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The name pattern "{0}" labels each run with its screen string. Each row must follow the
     * constructor's parameter order. Audio627043 exposes its playlist through setLoadedPlaylist
     * and getLoadedPlaylist, and the last row reads its status through readStatus; the remaining
     * rows use the current-playlist accessors and getStatus.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"Audio627034", Audio627034_PlaylistManager.class,
                (Consumer<Playlist>) Audio627034_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio627034_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio627034_PlaylistManager::getStatus},
            {"Audio627042", Audio627042_PlaylistManager.class,
                (Consumer<Playlist>) Audio627042_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio627042_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio627042_PlaylistManager::getStatus},
            {"Audio627043", Audio627043_PlaylistManager.class,
                (Consumer<Playlist>) Audio627043_PlaylistManager::setLoadedPlaylist,
                (Supplier<Playlist>) Audio627043_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio627043_PlaylistManager::getStatus},
            {"Audio627045", Audio627045_PlaylistManager.class,
                (Consumer<Playlist>) Audio627045_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audio627045_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio627045_PlaylistManager::getStatus},
            {"Audioplayer_1581565084_9c2a6a890d", Audioplayer_1581565084_9c2a6a890d_PlaylistManager.class,
                (Consumer<Playlist>) Audioplayer_1581565084_9c2a6a890d_PlaylistManager::setCurrentPlaylist,
                (Supplier<Playlist>) Audioplayer_1581565084_9c2a6a890d_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1581565084_9c2a6a890d_PlaylistManager::readStatus},
        });
    }

    /**
     * Used only by prefix() to build the screen-specific action names.
     */
    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> getStatus;
    /**
     * Filled by the receiver registered in setUp and emptied at the start of each run call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    /**
     * Built fresh for every test, so no instance state carries over; only the static playlist and
     * the AudioService fields need the resets in setUp.
     */
    private IntentService manager;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass,
                               Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
                               Function<ContextWrapper, PlaylistStatus> getStatus) {
        this.screen = screen;
        this.managerClass = managerClass;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.getStatus = getStatus;
    }

    @Before
    public void setUp() {
        // Activities and receivers of earlier tests stay registered with the static LocalBroadcastManager
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The playlist is held statically and would otherwise survive from one test into the next;
        // expandFailures depends on it starting as null.
        setPlaylist.accept(null);
        AudioService.loadedPlaylist = null;
        AudioService.expandedPlaylist = null;
        // create() runs the service's onCreate, so the manager is ready before any intent reaches
        // onHandleIntent.
        manager = Robolectric.buildIntentService(managerClass).create().get();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; a broadcast outside the list would be invisible,
        // and the size assertions would not notice it.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // A filter matches only when every category of the intent is in the filter, so broadcasts
        // tagged with the default category still match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * For screen "Audio627043" this gives
     * "com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.", so LOAD becomes that prefix
     * followed by "action.LOAD".
     */
    private String prefix() {
        return PACKAGE + screen + ".PlaylistManager.";
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix() + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * maxAge is in milliseconds; the tests pass DAY for a one-day limit and 0L, which loads the
     * file whatever its age.
     */
    private Intent load(String filename, long maxAge) {
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** A screen's playlist: an asset, a URL, a live stream and an M3U list at StartApp's server. */
    private Intent expand(int filesRes, String filename, boolean save) {
        // Titles, descriptions and types always come from the Audio627043 arrays and only the
        // files array varies, so expandFailures can pass the titles array as files.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", filesRes)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio627043_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio627043_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio627043_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Runs one intent on the manager and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) {
        broadcasts.clear();
        // onHandleIntent is protected, so it is called reflectively. It runs synchronously on the
        // test thread and bypasses the service's worker queue, so the manager has finished before
        // the looper is drained.
        ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // without this idle step the receiver would not have run yet and the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next run's clear() does not empty a list that a test still holds.
        return new ArrayList<>(broadcasts);
    }

    private static void assertBroadcast(Intent broadcast, String name, String extra, String value) {
        // Matches only the end of the action, so the check does not depend on the screen prefix;
        // the action itself is shown as the failure message.
        assertTrue(broadcast.getAction(), broadcast.getAction().endsWith(".PlaylistManager.broadcast." + name));
        assertEquals(value, broadcast.getStringExtra(EXTRA + extra));
    }

    /** The template a screen hands its manager before EXPAND. */
    private Playlist template(boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The part before the slash becomes the playlist's folder: expandWithAndWithoutSaving
        // expects "Test" after expanding.
        builder.storageKey = "Test/playlist_9";
        builder.id = "test.Screen";
        // EXPAND supplies its tracks from resource arrays, so those tests pass a template with no
        // tracks and take only its id and storage key.
        if (withTracks) {
            builder.fromResources(app, R.array.Audio627043_track_files, R.array.Audio627043_track_titles,
                    R.array.Audio627043_track_descriptions, R.array.Audio627043_track_types);
        }
        return builder.build();
    }

    @Test
    public void loadFreshStaleMissing() throws Exception {
        Playlist saved = template(true);
        new Playlist.PlaylistFile(saved).write(app, "list.json");
        // Backdates the file by two days. setLastModified returns false when it fails, which would
        // otherwise leave the staleness cases untested.
        assertTrue(app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 2 * DAY));

        // Two days is older than the one-day limit, so the manager reports STALE and loads
        // nothing.
        List<Intent> sent = run(load("list.json", DAY));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertEquals(PlaylistStatus.STALE, getStatus.apply(manager));
        assertNull(getPlaylist.get());

        // A maximum age of 0 loads the same two-day-old file, so zero means no age limit.
        sent = run(load("list.json", 0L));
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", "PLAYLIST_ID", "test.Screen");
        assertEquals("list.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, getStatus.apply(manager));
        assertEquals(PlaylistTest.tracks(saved), PlaylistTest.tracks(getPlaylist.get()));
        // The loaded playlist is the very instance published in AudioService.loadedPlaylist, not a
        // copy of it.
        assertSame(getPlaylist.get(), AudioService.loadedPlaylist);

        // A missing file reports NOT_FOUND but leaves the playlist loaded in the previous step in
        // place.
        sent = run(load("missing.json", DAY));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus.apply(manager));
        assertEquals(PlaylistTest.tracks(saved), PlaylistTest.tracks(getPlaylist.get()));

        // A null filename is an error (ERROR_LOADING) rather than NOT_FOUND.
        sent = run(load(null, DAY));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_LOADING");
    }

    @Test
    public void expandWithAndWithoutSaving() throws Exception {
        Playlist template = template(false);
        setPlaylist.accept(template);
        // The local test server must be up for the list entry to be fetched; the finally block
        // stops it even when an assertion fails.
        HttpServer server = StartApp.serve(StartApp.PORT);
        try {
            List<Intent> sent = run(expand(R.array.Audio627043_track_files, "list.json", false));
            // With saving off, only PLAYLIST_EXPANDED is sent and no file is written, as the check
            // further down confirms.
            assertEquals(1, sent.size());
            assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "test.Screen");
            assertEquals(PlaylistStatus.EXPANDED, getStatus.apply(manager));
            Playlist expanded = getPlaylist.get();
            // The list entry became the one track its M3U list names
            assertEquals(4, expanded.size());
            assertEquals("Listed track", expanded.getItem(3).title);
            assertEquals("Test", expanded.folder);
            // The expanded playlist is published by reference in AudioService.expandedPlaylist.
            assertSame(expanded, AudioService.expandedPlaylist);
            assertFalse(app.getFileStreamPath("list.json").exists());

            // With saving on, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED second, and the
            // status ends as SAVED.
            sent = run(expand(R.array.Audio627043_track_files, "list.json", true));
            assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "test.Screen");
            assertBroadcast(sent.get(1), "PLAYLIST_SAVED", "FILENAME", "list.json");
            assertEquals(PlaylistStatus.SAVED, getStatus.apply(manager));
        } finally {
            server.stop(0);
        }
        // Read back after the server has stopped: the saved file holds the same id and tracks as
        // the expanded playlist.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "list.json");
        assertEquals(PlaylistTest.tracks(getPlaylist.get()), PlaylistTest.tracks(file.read(app)));
    }

    @Test
    public void expandFailures() {
        // No template has been set (setUp cleared it), so EXPAND fails with ERROR_EXPANDING.
        List<Intent> sent = run(expand(R.array.Audio627043_track_files, "list.json", true));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_EXPANDING");

        Playlist template = template(false);
        setPlaylist.accept(template);
        // The titles in place of the files: the list entry "More tracks" is no address to read a list from
        sent = run(expand(R.array.Audio627043_track_titles, "list.json", true));
        // Although saving was requested, the failed expansion sends only the error and no
        // PLAYLIST_SAVED.
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_EXPANDING");
        assertEquals("test.Screen", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus.apply(manager));
        // A failed expansion keeps the template itself as the manager's playlist.
        assertSame(template, getPlaylist.get());
    }

    @Test
    public void saveAndCancel() {
        setPlaylist.accept(template(true));
        List<Intent> sent = run(intent("SAVE", "list.json"));
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", "FILENAME", "list.json");
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(manager));
        assertTrue(app.getFileStreamPath("list.json").exists());

        // A null filename makes SAVE fail with ERROR_SAVING.
        sent = run(intent("SAVE", null));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_SAVING");

        // CANCEL is sent through onStartCommand with start id 1 rather than through run. Both the
        // later LOAD and the later EXPAND then report cancellation, so the cancel lasts beyond one
        // intent.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        // This LOAD would otherwise succeed, because the file was just saved and a maximum age of
        // 0 sets no limit.
        sent = run(load("list.json", 0L));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus.apply(manager));
        sent = run(expand(R.array.Audio627043_track_files, "list.json", false));
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus.apply(manager));
    }
}
