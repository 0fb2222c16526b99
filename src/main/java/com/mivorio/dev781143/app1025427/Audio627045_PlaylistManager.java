/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a local broadcast and through a status value persisted in
 * SharedPreferences, which other components can poll with the static is… helpers. The playlist
 * being worked on lives in the static currentPlaylist: a successful load or expand replaces it,
 * and expand and save read it. A CANCEL intent is acted on in onStartCommand on the main thread.
 * It sets a flag and cancels whatever PlaylistFile or PlaylistExpander the volatile fields hold,
 * and the worker checks these after each step to pick a cancelled status. Callers build a load
 * request with loadIntent.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev781143.app1025427.Playlist.PlaylistExpander;
import com.mivorio.dev781143.app1025427.Playlist.PlaylistFile;
import com.mivorio.dev781143.app1025427.Playlist.PlaylistFile.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev781143.app1025427.PlaylistStatus.*;

/**
 * Each request moves status through a sequence such as LOADING and then FRESH, STALE, NOT_FOUND or
 * ERROR_LOADING, and every step is written to preferences before the matching broadcast goes out.
 */
public class Audio627045_PlaylistManager
        extends IntentService
{
    public Audio627045_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio627045_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper sends through this, so broadcasts depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not asked to cancel. Loads, and any running or pending expansion, are.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
        {
            storage.cancelState = CancelState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra falls back to one day; loadIntent always sends 0, which
                // turns the staleness test off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING;
                // broadcastError leaves the filename extra out when it is null.
                if (playlistFilename != null && !"".equals(playlistFilename))
                {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // A cancel from onStartCommand can land while loadPlaylist runs, so all three
                    // flags are checked and a cancel wins even if a playlist was already read. The
                    // expander checked here is whatever an earlier EXPAND in this service instance
                    // left in the field.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        broadcastLoaded(playlist, playlistFilename);
                    }
                    else
                    {
                        // The status extra carries what loadPlaylist set, for example STALE or
                        // NOT_FOUND.
                        broadcastNotLoaded(playlistFilename);
                    }
                }
                else
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                // Copied once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist between the null check and its use.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null)
                {
                    final String currPlaylistId = currPlaylist.id;

                    // A missing id extra reads as 0, which getStringArray cannot resolve, so all
                    // four resource ids must be supplied.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                    else if (currPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before building so a cancel arriving on the main
                            // thread can reach the expander mid-build.
                            expander = new PlaylistExpander(currPlaylist.id, currPlaylist.title);
                            if (expander != null)
                            {
                                final String[] filenames = res.getStringArray(filenamesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Folder, artist, album and artwork are set on the expander before
                                // addTracks and build run.
                                expander.folder = currPlaylist.folder;
                                expander.artist = currPlaylist.artist;
                                expander.album = currPlaylist.album;
                                expander.artwork = currPlaylist.artwork;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build shows up here even when build still returned a
                    // playlist, and it takes priority over the success path.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(EXPANDED);

                            // Called with the expanded playlist while currentPlaylist still
                            // holds the old one. broadcastExpanded replaces it afterwards.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                broadcastExpanded(expandedPlaylist);
                            }

                            // Saving moves status on to SAVING and then to SAVED or ERROR_SAVING,
                            // so EXPANDED stays the persisted status only briefly.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        }
                        // A cancel seen before expanding has been reported above.
                        else if (!cancelled)
                        {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, currPlaylistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(SAVING);

                // Saves whatever playlist is current at this moment; a null playlist or a null or
                // empty filename ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy on the worker thread. This is why expander, storage, status and
     * cancelled are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Once set, it stays true for the rest of this service instance, so any later LOAD or
            // EXPAND handled by it reports as cancelled.
            cancelled = true;
            if (storage != null)
            {
                storage.cancelState = CancelState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service brings on onDestroy, which repeats the cancels for the state it
            // sees.
            stopSelf();
        }
        // The CANCEL intent still reaches super and is queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix()
    {
        // The action and broadcast name strings all begin with this prefix.
        return PREFIX;
    }

    static Intent loadIntent(Context c, String playlistFilename)
    {
        // Names this service class explicitly, so the intent is delivered here rather than
        // resolved through filters.
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio627045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 means the stored playlist is never considered stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static PlaylistStatus getStatus(ContextWrapper c)
    {
        // Reads the same preferences file that persistStatus writes and returns UNKNOWN until a
        // status has been stored. Only setStatus writes the key, always with an enum constant
        // name, so valueOf finds a match.
        PlaylistStatus result = UNKNOWN;

        final SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);

        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);

        return status == LOADING || status == EXPANDING;
    }

    /**
     * During a save that follows an expand, this stays true across both phases except for the
     * brief EXPANDED step between them.
     */
    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        final PlaylistStatus status = getStatus(c);

        return status == SAVING || status == EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // The read playlist is returned only when the file loads without cancel or failure and is
        // fresh enough. Every other path returns null with status set to STALE, NOT_FOUND or
        // ERROR_LOADING, or left at LOADING when storage reports a cancel or failure.
        Playlist result = null;

        PlaylistStatus errStatus = null;

        long now = 0;
        long age = 0;

        // Assigned to the field before load so onStartCommand and onDestroy can cancel it.
        storage = new PlaylistFile();
        if (storage != null)
        {
            try
            {
                // Taken before load, so time spent loading does not count toward the age.
                now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    age = now - storage.lastModified;
                    // Example: with the default 86,400,000 ms and a file modified 25 hours ago,
                    // age is 90,000,000 and the result is STALE. A negative age, meaning a
                    // modification time in the future, is also STALE, and a max age of 0 skips the
                    // test.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(STALE);
                    }
                    else
                    {
                        result = storage.read(this);
                        setStatus(FRESH);

                        // Reached only on a fresh read, before onHandleIntent runs its cancel
                        // check.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException noFileEx)
            {
                errStatus = NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errStatus = ERROR_LOADING;
            }

            if (errStatus != null)
            {
                setStatus(errStatus);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every path ends in exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING
        // with an error broadcast. The flag routes both guard failures and write exceptions to the
        // error path.
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(SAVING);

            // Kept in the field so onDestroy can see it, although onDestroy leaves it alone while
            // status is SAVING.
            storage = new PlaylistFile(playlist);
            if (storage != null)
            {
                try
                {
                    storage.write(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                    saved = true;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // Updates both the in-memory value used for broadcast extras and the persisted one that
        // getStatus reads.
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // The write is synchronous on the worker thread, so the new status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set before sending so receivers that call getCurrentPlaylist see the new playlist;
        // playlist must be non-null here.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra tells receivers why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaced before sending, which is why AudioService.onPlaylistExpanded, called earlier,
        // still sees the old current playlist.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String playlistFilename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilename, String currPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra names the failure or cancel; filename and playlist id are added only
        // when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (currPlaylistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, currPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The action and broadcast names are built from this prefix, and getPrefix exposes it.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1025427." + "Audio627045" + ".PlaylistManager.";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";


    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use their own literal prefix rather than PREFIX.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Equals 86,400,000 ms; the product is computed in int and fits below the int maximum of
     * 2,147,483,647.
     */
    private static final long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Set only by EXPAND and not cleared afterwards, so it can still refer to an expander from an
     * earlier request.
     */
    private volatile PlaylistExpander expander;

    private volatile PlaylistFile storage;

    /**
     * The last status set by this instance, UNKNOWN until the first request arrives.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Shared by every instance and every caller through the static accessors, and replaced on a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;
}
