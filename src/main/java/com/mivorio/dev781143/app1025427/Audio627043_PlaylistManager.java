/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, records each step as a PlaylistStatus in private SharedPreferences, and reports outcomes
 * through local broadcasts. A load reads a playlist file, checks its age and keeps the result in
 * the static loadedPlaylist. An expand rebuilds that kept playlist from four parallel string-array
 * resources and may then save it, and a save writes the kept playlist to a file. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags the worker checks, so the
 * volatile fields carry state between the two threads.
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

public class Audio627043_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast action name below begins with this prefix followed by
	 * "Audio627043.PlaylistManager.", which getActionPrefix returns; extra keys use a different
	 * suffix.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev781143.app1025427.";
	/**
	 * Status lives in this preferences file, so it outlasts the service instance and static
	 * helpers can read it without one.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "Audio627043.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";
	private static final String STATUS_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String FILENAME_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_IDENTIFIER_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Value is in milliseconds; zero or less turns the age check off.
	 */
	private static final String MAX_AGE_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold resource ids of string arrays that are read in the order files,
	 * titles, descriptions, track types and passed as parallel arrays to addTracks.
	 */
	private static final String PLAYLIST_RESOURCE_FILES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
		private static final String PLAYLIST_RESOURCE_TITLES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
		private static final String PLAYLIST_RESOURCE_DESCRIPTIONS_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String PLAYLIST_RESOURCE_TRACK_TYPES_RES_ID_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING_EXTRA = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String LOAD_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_FILES_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.action.CANCEL";
	private static final String SAVE_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = PACKAGE_PREFIX + "Audio627043.PlaylistManager.broadcast.ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance and other code can read or replace
	 * it; expand and save both act on it.
	 */
	private static Playlist loadedPlaylist;
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the file operation cancelled from
	 * the main thread while the worker runs it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status; setStatus updates it together with the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio627043_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio627043_PlaylistManager");
	}
	
	
//	*******************************************************************************
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio627043_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 loads the file whatever its age; without this extra onHandleIntent would
		// use a one-day limit.
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}
	
//	*******************************************************************************
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stored before load starts so a cancel arriving on the main thread can reach the file
		// object during the load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
		{
			return null;
		}

		Playlist playlist = null;
		try
		{
			// Time is taken before loading, so time spent in load does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled or failed load sets no status here and returns null; onHandleIntent then
			// decides what to report.
			if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
			{
				playlist = null;
				long age = now - playlistFile.lastModified;
				// Example: with a one-day limit of 86,400,000 ms and a file modified two hours
				// ago, age is 7,200,000, so it is read and marked FRESH; at 30 hours, age
				// 108,000,000 exceeds the limit and the result is STALE with null returned. A
				// negative age is stale unless the limit is zero or less.
				if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs))
				{
					playlist = playlistFile.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before handlePlaylistLoaded stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Non-null only when a fresh file was read.
		return playlist;
	}

//	*******************************************************************************
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF_KEY))
		{
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// persistStatus only ever stores name() values.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
//	*******************************************************************************
	public static String getActionPrefix()
	{
		// Receivers can match broadcast actions against this prefix instead of each full name.
		return PACKAGE_PREFIX + "Audio627043.PlaylistManager.";
	}

//	*******************************************************************************
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

//	*******************************************************************************
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips to the error status and error
		// broadcast at the end.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the error lines below for the failure paths only.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

//	*******************************************************************************
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it to fill the status extra.
		status = newStatus;
		persistStatus(STATUS_PREF_KEY, newStatus);
	}
	
//	*******************************************************************************
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		// LocalBroadcastManager delivers only inside this app's process.
		broadcastManager.sendBroadcast(intent);
	}
	
//	*******************************************************************************
	private void persistStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
       		if (editor != null)
       		{
       			editor.putString(key, playlistStatus.name());
       			// commit writes synchronously, so getStatus elsewhere sees the new value once
       			// setStatus returns.
       			editor.commit();
       		}
        }
	}
	
//	*******************************************************************************
	private void broadcastError(String filename, String playlistIdentifier)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancellation from a load, expand or save error.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistIdentifier != null)
		{
			intent.putExtra(PLAYLIST_IDENTIFIER_EXTRA, playlistIdentifier);
		}
		broadcastManager.sendBroadcast(intent);
	}

//	*******************************************************************************
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

//	*******************************************************************************
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, not the field, so they work from any context
		// without a service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

//	*******************************************************************************
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
//	*******************************************************************************
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
//	*******************************************************************************
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast finds the
		// manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
//	*******************************************************************************
	@Override
	public void onDestroy()
	{
		// While status is SAVING the file object is not marked cancelled, so destruction does not
		// cancel a save through this flag.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			{
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		// A pending or running expansion is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

//	*******************************************************************************
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default of 86,400,000 ms applies only when the extra is absent;
				// createLoadIntent always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EXTRA, 1000 * 60 * 60 * 24); // one day
				if (filename != null && !"".equals(filename))
				{
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive three ways: the service flag, the file object, or
					// the expander, and any of them turns the result into CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (result != null)
						{
							handlePlaylistLoaded(result, filename);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist tells receivers whether the file was
							// stale, missing or unreadable.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_PLAYLIST_FILES_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static so a replacement during this run does not change which
				// playlist is expanded.
				final Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist != null)
				{
					String oldPlaylistIdentifier = oldPlaylist.id;

					// A missing extra yields resource id 0.
					final int playlistFilesResId = intent.getIntExtra(PLAYLIST_RESOURCE_FILES_RES_ID_EXTRA, 0);
					final int playlistTitlesResId = intent.getIntExtra(PLAYLIST_RESOURCE_TITLES_RES_ID_EXTRA, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(PLAYLIST_RESOURCE_DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int playlistTrackTypesResId = intent.getIntExtra(PLAYLIST_RESOURCE_TRACK_TYPES_RES_ID_EXTRA, 0);
					String savedPlaylistFilename = intent.getStringExtra(FILENAME_EXTRA);
					// Example: with no filename extra the string is null, !"".equals(null) is
					// true, so the boolean extra decides; savePlaylist then rejects the null name
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist playlist;
					// A cancel received before expansion starts is reported here and no expander
					// is built.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander per request, kept in the field so onStartCommand and
							// onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
								
								// Folder, album, artist and artwork carry over from the old
								// playlist; the tracks come from the resource arrays.
								playlistExpander.folder = oldPlaylist.folder;
								playlistExpander.album = oldPlaylist.album;
								playlistExpander.artist = oldPlaylist.artist;
								playlistExpander.artwork = oldPlaylist.artwork;
								playlist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					// Cancellation is checked first, so a cancel during expansion is reported even
					// if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistIdentifier);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before
						// handlePlaylistExpanded replaces loadedPlaylist with it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							handlePlaylistExpanded(playlist);
						}
						if (saveAfterExpanding)
						{
							// Saving follows the EXPANDED broadcast, moving the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, savedPlaylistFilename);
						}
					}
					// A cancel seen before expanding has been reported above.
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistIdentifier);
					}
				}
				else
				{
					// Without a loaded playlist there is no identifier to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, loadedPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

//	*******************************************************************************
	private void handlePlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static is set before the broadcast so receivers calling getLoadedPlaylist see
			// the new playlist.
			loadedPlaylist = playlist;
			intent.putExtra(Audio627043_PlaylistManager.FILENAME_EXTRA, filename);
			intent.putExtra(PLAYLIST_IDENTIFIER_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
//	*******************************************************************************
	private void handlePlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as handlePlaylistLoaded: the static is replaced before receivers are
			// told.
			loadedPlaylist = playlist;
			intent.putExtra(PLAYLIST_IDENTIFIER_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
//	*******************************************************************************
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		// still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any pending or running
				// expansion.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, reaching onHandleIntent where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
