/*
 * Exercises Playlist and AudioItem directly, without a manager. It covers building from the screen
 * resource arrays, track kinds, stepping through tracks under each repeat and shuffle mode,
 * identity and lookup, parcelling, and the JSON file round trip with its cancel and error paths.
 * It also expands an M3U entry fetched from a local HttpServer. The helper playlist builds plain
 * FILE tracks named by index, and tracks flattens a list to one comparable string;
 * PlaylistManagerTest uses tracks as well.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playlist model's rules: building, kinds, order and repeat, identity, the file and the expander.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application supplies the resource arrays and the private file directory that
     * the file tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Track i gets uri "track<i>.mp3", title "Track <i>" and no description, so lookups
            // can name tracks by index.
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, null, AudioItem.TrackType.FILE));
        }
        return new Playlist(id, items);
    }

    /**
     * The playlist's id and its tracks' uris and titles, to compare a list with a copy of it.
     */
    static String tracks(Playlist playlist) {
        // String.valueOf prints a null id as "null" instead of throwing. playlist("p", 2) gives
        // "p, track0.mp3 Track 0, track1.mp3 Track 1".
        StringBuilder tracks = new StringBuilder(String.valueOf(playlist.id));
        for (int i = 0; i < playlist.size(); i++) {
            tracks.append(", ").append(playlist.getItem(i).uri).append(' ').append(playlist.getItem(i).title);
        }
        return tracks.toString();
    }

    @Test
    public void buildsFromTheScreenArrays() {
        // True here because the arrays hold a playlist-type entry, the fourth, checked below.
        assertTrue(Playlist.isExpandable(app, R.array.Audio627043_track_types, R.array.Audio627043_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Screen/playlist_0";
        builder.id = "screen.Class";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = builder.fromResources(app, R.array.Audio627043_track_files, R.array.Audio627043_track_titles,
                R.array.Audio627043_track_descriptions, R.array.Audio627043_track_types).build();
        // The folder is the part of the storage key before the slash.
        assertEquals("Screen", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        AudioItem asset = playlist.getItem(0);
        AudioItem url = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        assertEquals("Tone", asset.title);
        assertEquals("A short tone stored with the app", asset.description);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isUrl());
        assertTrue(url.isRemote() && url.isUrl() && !url.source.isLive());
        assertTrue(stream.isRemote() && stream.source.isLive() && !stream.isAsset());
        // The builder keeps the list entry as a single PLAYLIST track; only PlaylistExpander
        // replaces it with the tracks it names.
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(3).source);
        // Indexes past either end give null rather than throwing.
        assertNull(playlist.getItem(4));
        assertNull(playlist.getItem(-1));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // From a new list, advancing returns true and lands on the first track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // Without repeat, finishing the last track returns false and keeps index 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advancing from 2 goes to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it completes, but a manual advance still moves
        // on.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnce() {
        Playlist playlist = playlist("p", 20);
        Playlist other = playlist("p", 20);
        // Two unshuffled lists of the same size share their order. After the shuffle they do not;
        // a shuffle of 20 tracks equals the identity once in 20! tries.
        assertTrue(playlist.sharesOrder(other));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.sharesOrder(other));

        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        // Without repeat, the loop stops when the shuffled order runs out, and all 20 indexes must
        // have come up once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        assertTrue(playlist.previous());
        // previous steps back through the shuffled order, to order.get(18), the track before the
        // last one played, not to index − 1.
        assertEquals(order.get(18).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void identityAndLookup() {
        Playlist playlist = playlist("p", 3);
        assertFalse(playlist.isSameAs(null));
        // isSameAs goes by id, so lists of 3 and 1 tracks with id "p" count as the same.
        assertTrue(playlist.isSameAs(playlist("p", 1)));
        // Only the instance itself: a reloaded copy of the list is another one
        assertTrue(playlist.isIdentical(playlist));
        assertFalse(playlist.isIdentical(playlist("p", 3)));

        AudioItem retitled = new AudioItem("track1.mp3", "Other", null, AudioItem.TrackType.FILE);
        // indexOf needs the uri and the title to match, so the retitled track is not found, while
        // indexOfUri matches on the uri alone.
        assertEquals(-1, playlist.indexOf(retitled));
        assertEquals(1, playlist.indexOfUri(retitled.uri));
        // The other list's id does not matter to indexOf; equal uri and title find index 2.
        assertEquals(2, playlist.indexOf(playlist("q", 3).getItem(2)));
        assertFalse(AudioItem.areSame(null, retitled));
        // Two empty items never match each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals("track1.mp3", playlist.getCurrentItem().uri);
    }

    @Test
    public void audioItemTravelsInAParcel() {
        AudioItem item = new AudioItem("http://localhost/live", "Live", "Radio", AudioItem.TrackType.STREAM);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before reading, as Parcel requires after writing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Radio", copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        assertTrue(copy.source.isLive());
    }

    @Test
    public void playlistFileRoundTripAndErrors() throws Exception {
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        Playlist playlist = playlist("p", 2);
        playlist.folder = "Screen";
        playlist.getItem(0).album = "Album";
        new Playlist.PlaylistFile(playlist).write(app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        // lastModified is taken from the file's modification time when it is loaded.
        assertEquals(app.getFileStreamPath("p.json").lastModified(), file.lastModified);
        Playlist read = file.read(app);
        assertEquals(tracks(playlist), tracks(read));
        assertEquals("Screen", read.folder);
        assertEquals("Album", read.getItem(0).album);
        // An album left unset stays null through the write and read.
        assertNull(read.getItem(1).album);

        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile(playlist);
        // Once cancelled, write throws InterruptedIOException and leaves no file behind, while
        // load does not throw but marks the file both cancelled and failed.
        cancelled.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        try {
            cancelled.write(app, "cancelled.json");
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertFalse(app.getFileStreamPath("cancelled.json").exists());
        cancelled.load(app, "p.json");
        assertTrue(cancelled.isCancelled() && cancelled.hasFailed());

        // Mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // Content that is not JSON must throw an IOException other than FileNotFoundException;
        // that catch comes first so that reporting a parse failure as a missing file fails the
        // test.
        try {
            new Playlist.PlaylistFile().load(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void expanderReplacesAListByItsTracks() throws Exception {
        // Port 0 lets the system pick a free port; the list URL is then built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body has one #EXTINF entry with duration 12, title "First" and a relative uri,
            // then a blank line, then an absolute URL with no #EXTINF line.
            byte[] body = "#EXTM3U\n#EXTINF:12,First\none.mp3\n\nhttp://127.0.0.1/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Title");
            expander.folder = "Screen";
            expander.artist = "Artist";
            Playlist playlist = expander.addTracks(new String[] {"tone.ogg", list}, new String[] {"Tone", "List"},
                    new String[] {"An asset", "Listed"}, new String[] {"asset", "playlist"}).build();
            // One asset plus the two listed tracks; the blank line in the list yields no track.
            assertEquals(3, playlist.size());
            assertEquals("Title", playlist.title);
            assertEquals("Screen", playlist.folder);
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem first = playlist.getItem(1);
            // The relative "one.mp3" is resolved against the list's own URL.
            assertEquals(list.replace("list.m3u", "one.mp3"), first.uri);
            assertEquals("First", first.title);
            // The list entry's description and the expander's artist pass to every track taken
            // from the list.
            assertEquals("Listed", first.description);
            assertEquals("Artist", first.artist);
            assertTrue(first.isRemote());
            // With no #EXTINF line, the title falls back to the last path segment of the uri.
            assertEquals("two.mp3", playlist.getItem(2).title);

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p", null);
            // Cancelled before adding tracks, build returns null instead of a playlist.
            cancelled.cancel();
            assertNull(cancelled.addTracks(new String[] {list}, new String[] {"List"}, new String[] {""},
                    new String[] {"playlist"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }
}
