/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process listeners through LocalBroadcastManager. Each
 * status change is written both to the volatile status field and to private SharedPreferences, so
 * other components can call readStatus, isLoading or isBusy with any ContextWrapper and without
 * binding. A static current playlist is set when a load or expansion is broadcast, and the expand
 * and save actions work from it, so they only have something to act on after a playlist has been
 * loaded or set. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running PlaylistFile or expander and sets cancelRequested for onHandleIntent to check.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581565084_9c2a6a890d_PlaylistManager extends IntentService {
    /**
     * These action names pick the branch in onHandleIntent; ACTION_CANCEL is acted on only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name(), which a receiver can turn back into the enum
     * with valueOf.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is the SharedPreferences file that holds the status under the PREFS_STATUS key.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

    // By default, never load a playlist that's more than 24 hours old.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Set in onCreate and used by every broadcast helper on the worker thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; its name is also sent in the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent.
	 */
	private volatile boolean cancelRequested;
    /**
     * Holds the file object of the latest load or save and is replaced by each one, so
     * onStartCommand and onDestroy can reach it to flag a cancel.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1581565084_9c2a6a890d_PlaylistManager() {
        super("Audioplayer_1581565084_9c2a6a890d_PlaylistManager");
    }

    /**
     * Returns the name with a trailing dot, whereas readStatus and saveStatus open the file by the
     * name without the dot.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

	/**
	 * Static, so it outlives a single service instance between intents; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, and the expand and save actions
	 * read it.
	 */
	private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A storage operation is left running while saving, so a write is not abandoned on
        // teardown. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    // There's an async operation in progress.  Abort it.
                    playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // There's an async operation in progress.  Abort it.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age. If the service is already performing a task this
     * action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // An explicit component intent, so it reaches this service whatever the action, with no
        // data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581565084_9c2a6a890d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 fails the maxAge > 0 test in loadPlaylist, so the staleness check is
        // skipped.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// The status is set to LOADING before the filename is checked, so a missing
				// filename moves it from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the 24-hour default applies; 0 or less turns the age
                // check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals outranks the load result, so a cancelled
                    // load reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelRequested ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist with no cancel is sent as not-loaded with whatever
                        // status loadPlaylist left, e.g. STALE or NOT_FOUND, or still LOADING if
                        // the file reported a failure or cancel without throwing.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist; without one the intent ends
                // at ERROR_EXPANDING and the error carries no id.
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

					// A cancel seen before any work is reported here, which is why the final
					// branch below checks !cancelRequested.
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before tracks are added, so a
                            // cancel intent handled on the main thread can reach it while
                            // addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                // The four arrays are read as parallel lists, one entry per track.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expanded copy keeps the source playlist's id, title,
                                // folder, artist, album and artwork. Only the tracks come
                                // from the four parallel arrays.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.folder = sourcePlaylist.folder;
                                expander.artist = sourcePlaylist.artist;
                                expander.album = sourcePlaylist.album;
                                expander.artwork = sourcePlaylist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that lands during expansion drops the
                    // result instead of broadcasting it.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);

					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist still holds
						// the old one until broadcastPlaylistExpanded replaces it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
                        // The save gets the expanded playlist directly and does not read
                        // currentPlaylist again.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
					} else if (!cancelRequested) {
						// A cancel seen before expanding has been reported above.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever currentPlaylist holds now; a null playlist or a null or
				// empty filename ends in ERROR_SAVING inside savePlaylist.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags,int startId){
        // This runs on the main thread as soon as the intent arrives, so a cancel affects the
        // intent being handled instead of waiting its turn in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
			stopSelf ();
		}
		// The cancel intent is still passed to super and so is queued as well; onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent,flags,startId);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
			String statusName = sharedPreferences.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf needs the stored string to be an exact constant name, which saveStatus
			// provides by writing name().
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading; isBusy below counts SAVING and EXPANDING, so LOADING alone
		// is not busy, while EXPANDING makes all three checks true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the broadcast that follows, and a receiver calling readStatus sees it.
				editor.commit();
			}
		}
	}

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before load so a cancel on the main thread can flag it mid-load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (! playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: maxAge 86,400,000 and a file modified 25 hours before now gives age
                    // 90,000,000, which is over maxAge, so the status becomes STALE and null is
                    // returned.
                    final long age = now - playlistFile.lastModified;
                    // age will be negative if the user reset their clock.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Don't load it...
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH only after read returns, and AudioService is
                        // told before onHandleIntent broadcasts the load.
                        playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
        // the end.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the field, and onDestroy leaves this file's work running while the
            // status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning skips the error path; an IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers the reason, e.g. CANCELLED_LOADING versus ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets a receiver tell a STALE file from a NOT_FOUND one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced here, after AudioService.onPlaylistExpanded has already been given the same
			// playlist in onHandleIntent.
			currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
	}
}
