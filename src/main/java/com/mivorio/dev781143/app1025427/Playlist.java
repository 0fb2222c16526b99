/*
 * Holds the tracks of one list together with a cursor into it, a shuffle permutation and the
 * repeat and shuffle modes; advance and previous move the cursor in play order. PlaylistBuilder
 * makes a list from a screen's string arrays, PlaylistExpander turns M3U list entries into their
 * tracks on a worker thread, and PlaylistFile stores a list as JSON and reads it back. The
 * expander and the file expose volatile flags so another thread can watch their progress and
 * cancel them.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, play order and modes. A screen builds it
 * from its four string arrays (files, titles, descriptions, track types); its playlist manager
 * expands the "playlist" entries and stores the result in an app-private JSON file.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track ended.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    String id;
    String title;
    /** Asset sub-folder of the asset tracks; null means the asset root. */
    String folder;
    String artist;
    String album;
    String artwork;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistAdapter reads playerState to pick the play or pause icon of the current row; nothing
     * in this class changes it.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the given list itself and sizes order from it once. The list must
     * therefore not change size afterwards, or order and items fall out of step.
     */
    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: order[n] is the index of the n-th track to play. */
    private int[] order;
    /**
     * -1 means no track is chosen. advance and previous then start at the first track in play
     * order, and getCurrentItem and isCurrentIndex treat any invalid value as none.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Starts with the identity order [0, 1, 2, ...], so SEQUENTIAL and an unshuffled SHUFFLE
        // play alike.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Whether a screen's arrays hold an entry that the playlist manager must expand.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        // Stops at the shorter of the two arrays; the files array is read here only for its
        // length. An unknown type name throws IllegalArgumentException from valueOf.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static boolean isDebugEnabled() {
        return false;
    }

    private static AudioItem.TrackType trackType(String name) {
        // Trimming and upper-casing with Locale.US lets " playlist " match PLAYLIST, and keeps the
        // case mapping independent of the device locale.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // There is no range check. An out-of-range value acts as "no current track" for advance,
        // previous and getCurrentItem.
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The identity test comes first, so the same instance is found without calling
            // matches. Otherwise the first matching item wins, and -1 means none matched.
            if ((items.get(i) == item) || items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1. With duplicate uris, the first index is
            // returned.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track played at a position of the play order. */
    private int trackAt(int position) {
        // Outside SHUFFLE, a position is its own index. In SHUFFLE with order [2, 0, 1], position
        // 0 plays track 2.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    private int positionOf(int index) {
        // This is the inverse of trackAt, found by linear search: with order [2, 0, 1], track 1
        // sits at position 2. An index missing from order, such as -1, comes back unchanged.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Moves to the next track in play order. A completed track plays again under ONE_TRACK; past
     * the last track the list wraps only under ALL_TRACKS. Returns false when it did not move.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // With no valid current track, the first track in play order is chosen, whatever the
            // reason and the repeat mode.
            currentIndex = trackAt(0);
            return true;
        }
        // Only a finished track repeats under ONE_TRACK; a MANUAL advance still moves on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // Take 3 tracks in SHUFFLE with order [2, 0, 1] and current track 1. Its position 2 plus 1
        // is 3, past the end. Under ALL_TRACKS, position 0 then gives track 2; otherwise the call
        // returns false and currentIndex stays 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps only under ALL_TRACKS.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        // There is no ONE_TRACK case here. Under ALL_TRACKS, position -1 wraps to the last
        // position, size - 1; otherwise the call returns false and the current track stays.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Draws a new play order for SHUFFLE mode. */
    void shuffle() {
        // Fisher–Yates over a copy of the current order: each i from the end swaps with a random j
        // in 0..i, so every permutation is equally likely. currentIndex is untouched, so the
        // playing track stays while its position changes, and the copy replaces order in one
        // assignment at the end.
        Random random = new Random();
        int[] newOrder = order.clone();
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        order = newOrder;
    }

    /** The same playlist: the same id. */
    boolean isSameAs(Playlist other) {
        // Ids are compared by value, so a reloaded list with the same id counts as the same. A
        // list with a null id is the same only as itself.
        return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
    }

    /** This very instance: a reloaded list, even with the same tracks, is another one. */
    boolean isIdentical(Object other) {
        return other == this;
    }

    /** Whether both lists play in one order, so one shuffle serves both. */
    boolean sharesOrder(Playlist other) {
        // Compares the permutations element by element. Two unshuffled lists of equal size share
        // the identity order, while lists of different sizes never share an order.
        return (other != null) && Arrays.equals(order, other.order);
    }

    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions,
                                               String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The files array sets the count. Titles, descriptions and types must be at least as long,
        // or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
        }
        return items;
    }

    /**
     * Builds a screen's playlist from its string arrays, or without them the empty template that
     * the playlist manager expands. The storage key is "folder/name"; its folder is the asset
     * folder of the tracks.
     */
    public static class PlaylistBuilder {
        String storageKey;
        String id;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                      int typesRes) {
            // The four arrays are read as parallel columns: row i of each makes track i.
            items = createItems(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
            return this;
        }

        Playlist build() {
            // Copying the items keeps the builder's list apart from the playlist's, so building
            // twice gives two independent lists.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            // Only a slash after the first character counts. "music/intro" gives folder "music",
            // while "intro" or "/intro" leave folder null, which is the asset root.
            if ((storageKey != null) && (storageKey.lastIndexOf('/') > 0)) {
                playlist.folder = storageKey.substring(0, storageKey.lastIndexOf('/'));
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Order is the identity until shuffled, so a SHUFFLE list gets a random order at
            // creation.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: each "playlist" entry, an M3U list at a URL, becomes the
     * tracks it lists, and the other entries stay as they are. Runs on a manager's worker thread;
     * cancel() may come from another thread.
     */
    public static class PlaylistExpander {
        /**
         * artist and album must be set before addTracks to act as defaults for tracks that lack
         * their own; folder and artwork are copied as they stand when build runs.
         */
        String folder;
        String artist;
        String album;
        String artwork;
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending turns false once addTracks starts and never turns back, and running is true only
         * while addTracks runs. cancelled may be set from another thread; volatile makes each
         * write visible to the other thread.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by an IOException and never cleared, so each expander expands only once.
         */
        private boolean failed;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (AudioItem item : createItems(files, titles, descriptions, types)) {
                    // Cancellation is checked between entries here and between lines in addListed.
                    // A blocked network read is not interrupted; it finishes before the check is
                    // reached.
                    if (cancelled) {
                        break;
                    }
                    if (item.source == AudioItem.TrackType.PLAYLIST) {
                        addListed(item);
                    } else {
                        addTrack(item);
                    }
                }
            } catch (IOException e) {
                // One unreadable list ends the whole expansion: the remaining entries are skipped,
                // and build returns null, discarding tracks already added.
                e.printStackTrace();
                failed = true;
            } finally {
                // Clears running even when an unknown track type makes createItems throw out of
                // the method.
                running = false;
            }
            return this;
        }

        private void addTrack(AudioItem item) {
            // Only missing values are filled, so a track's own artist or album wins over the
            // expander's.
            if (item.artist == null) {
                item.artist = artist;
            }
            if (item.album == null) {
                item.album = album;
            }
            items.add(item);
        }

        /** Adds the tracks of an M3U list; "#EXTINF:length,title" lines give their titles. */
        private void addListed(AudioItem list) throws IOException {
            // A malformed list address throws MalformedURLException, an IOException, so it fails
            // the expansion like a network error.
            URL listUrl = new URL(list.uri);
            InputStream in = listUrl.openStream();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String trackTitle = null;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    // The title is kept until the next track line. A tag with no comma, or with
                    // the comma first, is skipped like any other "#" line.
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0)) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative lines resolve against the list's own URL, so "b.mp3" in a list
                        // points at b.mp3 in the list's directory. Absolute entries stay as they
                        // are.
                        URL trackUrl = new URL(listUrl, line);
                        // http and https entries become URL tracks with the full address; other
                        // protocols become FILE tracks holding only the URL's path.
                        boolean web = trackUrl.getProtocol().startsWith("http");
                        // Without a preceding #EXTINF title, the name is the last path segment,
                        // for example "b.mp3".
                        String name = (trackTitle != null) ? trackTitle
                                : new File(trackUrl.getPath()).getName();
                        addTrack(new AudioItem(web ? trackUrl.toString() : trackUrl.getPath(), name,
                                list.description, web ? AudioItem.TrackType.URL : AudioItem.TrackType.FILE));
                        // Resetting the title means an #EXTINF line labels only the track right
                        // after it.
                        trackTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        Playlist build() {
            // Tracks gathered before a failure or a cancel are dropped. Otherwise the result
            // starts with currentIndex -1 and the default modes.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.folder = folder;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            return playlist;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. A missing file is a
     * FileNotFoundException. Setting cancelState to CANCELLED stops a load or a save.
     */
    public static class PlaylistFile {
        enum CancelState {
            NONE, CANCELLED
        }

        /**
         * Volatile, so a cancel set on another thread is seen by the read loop in load and by the
         * check in write.
         */
        volatile CancelState cancelState = CancelState.NONE;
        /** The file's modification time in epoch milliseconds, set by load. */
        long lastModified;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                InputStream in = context.openFileInput(filename);
                // This runs after openFileInput, so a missing file throws FileNotFoundException
                // before lastModified changes.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked between 8 KB reads. A cancelled load leaves json as
                    // it was, so on a fresh instance hasFailed stays true.
                    while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                }
            } catch (JSONException e) {
                // Text that is not a JSON object becomes an IOException naming the file, so
                // callers handle a single exception type.
                throw new IOException(filename + " is not a playlist", e);
            } finally {
                loading = false;
            }
        }

        /** The playlist that load read. */
        Playlist read(Context context) throws IOException {
            try {
                // read needs a successful load first. Before that json is null, and read throws
                // NullPointerException rather than IOException.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                // Repeat and shuffle modes and the current index are not stored, so a list read
                // back starts at OFF, SEQUENTIAL and -1.
                Playlist result = new Playlist(string(json, "id"), items);
                result.title = string(json, "title");
                result.folder = string(json, "folder");
                result.artist = string(json, "artist");
                result.album = string(json, "album");
                result.artwork = string(json, "artwork");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        private static String string(JSONObject object, String name) {
            // isNull is true both for an absent key and for an explicit JSON null, so either reads
            // as Java null rather than as an empty string.
            return object.isNull(name) ? null : object.optString(name);
        }

        void write(Context context, String filename) throws IOException {
            // Needs an instance made with a playlist; the no-argument instance serves only load
            // and read.
            saving = true;
            try {
                JSONObject out = new JSONObject();
                // org.json's put with a null value removes the key, so null fields are absent from
                // the file and string() reads them back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // Cancellation is checked once, after the JSON is built and before the file is
                // opened. A cancelled save leaves the existing file untouched, while a save that
                // has started writing runs to the end.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // MODE_PRIVATE replaces any earlier content of the file in the app's private
                // storage.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        /** Whether load ended without a playlist to read. */
        boolean hasFailed() {
            // Stays true until a load completes without being cancelled. A later failed or
            // cancelled load keeps the earlier result.
            return json == null;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }
    }
}
