/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step writes a
 * PlaylistStatus name to private shared preferences, so other components can poll progress through
 * the static getStatus helpers. A static field holds the last loaded or expanded playlist, and
 * expand and save requests read it. Expanding builds a new playlist from four string-array
 * resources and can save it afterward. Cancel intents are handled in onStartCommand on the main
 * thread, where they flag the running file or expander while a job is still on the worker thread.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627034_PlaylistManager extends IntentService {
    /**
     * Action names share this prefix, and getActionPrefix exposes it for matching.
     */
    private static final String
            ACTION_MANAGER_PREFIX = "com.mivorio.dev781143.app1025427.Audio627034.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1025427.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_MANAGER_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_MANAGER_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_MANAGER_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_MANAGER_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_MANAGER_PREFIX + "broadcast.ERROR";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String SHARED_PREFS_NAME = "com.mivorio.dev781143.app1025427.Audio627034.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write on the main thread while onHandleIntent
     * reads on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The running file and expander are kept in fields so cancel requests and onDestroy can reach
     * them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

    public Audio627034_PlaylistManager() {
        super("Audio627034_PlaylistManager");
    }

    /**
     * A max age of 0 means loadPlaylist applies no age limit; without this extra, onHandleIntent
     * would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, context, Audio627034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the
     * load is cancelled or fails without throwing, it sets no status, and the caller's LOADING
     * remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Limit the load age, otherwise return null (callers can check status)
                    long playlistAge = now - playlistFile.lastModified;

                    // Example: a one-day limit of 86,400,000 ms and a file changed two hours ago
                    // (7,200,000 ms) count as fresh. A modified time in the future gives a
                    // negative age, which counts as stale whenever a limit is set.
                    if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own status.
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (playlistStatus != null) {
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it shows the last status any instance stored, even after the
     * service has stopped; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_MANAGER_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips writing and ends in ERROR_SAVING
     * plus an error broadcast. A write that throws ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is stored at once, so pollers see every step, not only the final result.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(SHARED_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is the current in-memory status, so each caller sets the error status just
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, not the instance field, so they work without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and it is created here before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, a file that is still loading or saving is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel a save that is in progress.

            if ((playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
        }

        // An expander that is running or pending is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored first, so pollers see the load before the file is touched.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day; createLoadIntent sends 0 for no
                // limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    Intent broadcastIntent;

                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static current playlist; with none, it reports
                // ERROR_EXPANDING with a null playlist id.
                String playlistId = null;
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if ((playlistToExpand != null) && (playlistToExpand != null)) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is built with the current playlist's id and title.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (playlistExpander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // The expander takes the folder, artist, album and artwork from the current playlist.
                                playlistExpander.folder = playlistToExpand.folder;
                                playlistExpander.artist = playlistToExpand.artist;
                                playlistExpander.album = playlistToExpand.album;
                                playlistExpander.artwork = playlistToExpand.artwork;

                                // The arrays are passed in the order files, titles, descriptions,
                                // then track types.
                                playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the static field is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio627034_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread, so the saved broadcast always
                        // follows the expanded one.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else if (!cancelled) {
                        // A cancel seen before expanding has been reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job the worker
     * thread is running now. stopSelf then ends the service, and onDestroy repeats its own cancel
     * checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
