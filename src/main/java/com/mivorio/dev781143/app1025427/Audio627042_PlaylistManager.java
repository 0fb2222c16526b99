package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs playlist loading, saving and expanding in a background thread
 * 
 */
public class Audio627042_PlaylistManager extends IntentService
{
  /**
   * Action prefix
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1025427.Audio627042" +
    ".PlaylistManager.";

  /**
   * Prefix of the extras
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev781143.app1025427" +
    ".PlaylistManager.extra.";

  /**
   * If you provide this action, the file is loaded but not expanded or played.
   * <p/>
   * <p>
   * The following extras must be supplied:
   * <p/>
   * <ul>
   * <li>EXTRA_FILENAME (String)</li>
   * <li>EXTRA_MAX_AGE_MILLISECS (long)</li>
   * </ul>
   * <p/>
   * <p>
   * If playlist loaded, a PlaylistManager.broadcast.PLAYLIST_LOADED broadcast will be sent.
   * <p/>
   * <p>
   * If not loaded, a PlaylistManager.broadcast.PLAYLIST_NOT_LOADED broadcast will be sent.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev781143.app1025427.Audio627042" +
    ".PlaylistManager.action.LOAD";
  /**
   * If you provide this action, the current playlist is expanded.
   * <p/>
   * <p>
   * If you supply EXTRA_SAVE_AFTER_EXPANDING, the expanded playlist will be saved (in which
   * case, you must also supply a filename).
   * <p/>
   * <p>
   * If successfully expanded, a PlaylistManager.broadcast.PLAYLIST_EXPANDED broadcast will be
   * sent.
   * <p/>
   * <p>
   * If not expanded, a PlaylistManager.broadcast.ERROR broadcast will be sent.
   */
  private static final String ACTION_EXPAND = "com.mivorio.dev781143.app1025427.Audio627042" +
    ".PlaylistManager.action.EXPAND";
  /**
   * If you provide this action, the current loaded playlist is stored (without expanding it).
   * <p/>
   * <p>
   * You must also supply a filename in the EXTRA_FILENAME extra.
   * <p/>
   * <p>
   * When saved, a PlaylistManager.broadcast.PLAYLIST_SAVED broadcast will be sent.
   * <p/>
   * <p>
   * If not saved, a PlaylistManager.broadcast.ERROR broadcast will be sent.
   */
  private static final String ACTION_SAVE = "com.mivorio.dev781143.app1025427.Audio627042" +
    ".PlaylistManager.action.SAVE";

  /**
   * If you provide this action, the current loading/expanding/saving operation is cancelled
   * <p/>
   * <p>
   * If cancelled while loading, a PlaylistManager.broadcast.ERROR broadcast will be sent with a
   * status of CANCELLED_LOADING.
   * <p/>
   * <p>
   * If cancelled while expanding, a PlaylistManager.broadcast.ERROR broadcast will be sent with
   * a status of CANCELLED_EXPANDING.
   */
  private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1025427.Audio627042" +
    ".PlaylistManager.action.CANCEL";

  /**
   * Extra in which to supply the filename when saving/loading
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  /**
   * Extra in which to supply the id of the playlist which is expanded.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Extra in which to supply the status
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * Extra in which to supply the maximum age of playlist that will be accepted
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * Extra in which to supply the whether the expanded playlist should be saved after expanding
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
    "SAVE_AFTER_EXPANDING";
  /**
   * Extra in which to supply the resource id of the file array to use
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  /**
   * Extra in which to supply the resource id of the title array to use
   */
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  /**
   * Extra in which to supply the resource id of the description array to use
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
    "DESCRIPTIONS_RES_ID";
  /**
   * Extra in which to supply the resource id of the array of track types
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
    "TRACK_TYPES_RES_ID";
  /**
   * A broadcast message sent when an error occured. The following extras will
   * appear:
   * <p/>
   * <ul>
   * <li>EXTRA_STATUS (String)</li>
   * <li>EXTRA_FILENAME (String, may not always be present)</li>
   * <li>EXTRA_PLAYLIST_ID (String, may not always be present)</li>
   * </ul>
   */
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * A broadcast message sent when a playlist has been loaded.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast" +
    ".PLAYLIST_LOADED";
  /**
   * A broadcast message sent when a playlist did not load
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast" +
    ".PLAYLIST_NOT_LOADED";
  /**
   * A broadcast message sent when a playlist has been expanded.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast" +
    ".PLAYLIST_EXPANDED";
  /**
   * A broadcast message sent when a playlist has been saved.
   */
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast" +
    ".PLAYLIST_SAVED";

  /**
   * The current playlist
   */
  private static Playlist currentPlaylist = null;
  /**
   * The Status of the playlist
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Whether expanding/loading has been cancelled
   */
  private volatile boolean cancelled;

  /**
   * The playlist file being loaded or saved
   */
  private volatile Playlist.PlaylistFile playlistFile;

  /**
   * The playlist expander object
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * BroadcastManager for sending local broadcasts
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * An IntentService must always have a constructor that calls the super constructor. The
   * string supplied to the super constructor is used to give a name to the IntentService's
   * background thread.
   */
  public Audio627042_PlaylistManager()
  {
    // Intents are queued and handled one at a time on that thread, so only one load, expand or
    // save runs at once. CANCEL is acted on earlier, in onStartCommand.
    super("Audio627042_PlaylistManager");
  }

  /**
   * Create a new LOAD Intent.
   *
   * @param context
   *            A context
   * @param filename
   *            The filename to use
   * @return An Intent which can be used to load the playlist
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audio627042_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads. Without
    // this extra, onHandleIntent would default to 24 hours.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Get the action prefix
   *
   * @return The action prefix
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Set the current playlist
   */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Load the given playlist and return it
   *
   * @param filename
   *            Filename to load
   * @param maxAgeMillisecs
   *            If provided and > 0, files older than this are rejected and the status is set
   *            to STALE
   * @return the loaded playlist or null if a problem occured
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs)
  {
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy, which run on the main thread, can flag it
    // cancelled while it loads.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so the age is measured from when loading began, not
        // after a slow read.
        final long currentDate = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // If the loader was cancelled or failed without an exception, the status stays as set
        // before the call and null is returned.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
        {
          long age = currentDate - playlistFile.lastModified;
          // A negative age means lastModified lies in the future, which also counts as stale.
          // Example: with a limit of 86,400,000 ms, a file modified 25 hours ago has an age of
          // 90,000,000 and gives STALE and null.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first or the
        // code does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return (playlist);
  }

  /**
   * Get the current status of the PlaylistManager
   *
   * @param context
   *            Context from which to get SharedPreferences
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    // Reads the status from SharedPreferences rather than the field, so callers outside the
    // service still see the last stored status. The preferences name is ACTION_PREFIX without its
    // trailing dot, as in putStatus. A stored value that is not a PlaylistStatus name makes
    // valueOf throw IllegalArgumentException.
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;

    // Retrieve currently saved status
    SharedPreferences sharedPrefs =
      context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                                   Context.MODE_PRIVATE);
    if (sharedPrefs != null)
    {
      if (sharedPrefs.contains("STATUS"))
      {
        retval =
          PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                                                       PlaylistStatus.UNKNOWN.name()));
      }
    }

    return (retval);
  }

  /**
   * Get the current playlist
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns whether the current PlaylistManager status is EXPANDING.
   *
   * @param context
   *            A Context
   * @return Whether the current status is EXPANDING.
   */
  static boolean isExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the PlaylistManager is currently loading or expanding a playlist.
   *
   * @param context
   *            Context from which to get SharedPreferences
   * @return Whether the current status is LOADING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns whether the PlaylistManager is currently saving or expanding a playlist.
   *
   * @param context
   *            Context from which to get SharedPreferences
   * @return Whether the current status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * While SAVING, the playlist file is the one writing and is left alone. Any other pending or
   * running load is flagged cancelled.
   */
  @Override
  public void onDestroy()
  {
    // Only cancel the loader if we're not saving
    if (status != PlaylistStatus.SAVING && playlistFile != null &&
      (playlistFile.isLoading() || playlistFile.isSaving()))
    {
      playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
    }
    // If we're expanding, cancel the expander
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Each action stores its status before working, so getStatus reflects work in progress. Results
   * go out as local broadcasts.
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set the status to loading
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Used only when the extra is absent: 24*60*60*1000 = 86,400,000 ms. createLoadIntent
        // always sets 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 *
          1000);
        // A missing or empty filename gives ERROR_LOADING without creating a loader.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else
        {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading, so a playlist that finished loading despite a
          // cancel is dropped and never made current.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else
          {
            // Which broadcast to send?
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success. A stale, missing or failed load
                // leaves the previous playlist current.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
              // loader failed without throwing.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Set the status to expanding
        setStatus(PlaylistStatus.EXPANDING);

        // Work on the playlist that is current at this moment
        final Playlist playlistToExpand = currentPlaylist;
        // currentPlaylist is static and can be changed by setCurrentPlaylist, so the local copy
        // fixes which playlist is expanded.
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          Playlist expandedPlaylist = null;
          // All four resource id extras must be supplied. 0 is never a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it.
          final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a non-empty filename. A null filename passes this test,
          // but savePlaylist then gives ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistToExpand.id);
          }
          else if (playlistToExpand != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
              if (playlistExpander != null)
              {
                String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                String[] titles= resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] types = resources.getStringArray(trackTypesResId);
                playlistExpander.artist = playlistToExpand.artist;
                playlistExpander.album = playlistToExpand.album;
                playlistExpander.artwork = playlistToExpand.artwork;
                playlistExpander.folder = playlistToExpand.folder;
                expandedPlaylist =
                  playlistExpander.addTracks(playlistFiles, titles, descriptions, types).build();
              }
            }
          }
          // Cancellation is checked before success, so a cancelled expansion reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // From here on, a plain SAVE stores the expanded playlist.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
            {
              // Runs after the EXPANDED broadcast. The status then moves to SAVING, then to SAVED
              // or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
            }
          }
          // A cancel seen before expanding has been reported above.
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set the status to saving
        setStatus(PlaylistStatus.SAVING);

        // A null currentPlaylist or a missing filename gives ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while
   * onHandleIntent is busy. Queued behind the running work, it would arrive too late.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // Special handling for CANCEL intent
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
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
        // Force the service to stop as soon as possible
        stopSelf();
      }
    }
    // CANCEL is still queued by super, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Put a status in SharedPreferences
   *
   * @param key
   *            Key to use
   * @param status
   *            Status to put
   */
  private void putStatus(final String key, final PlaylistStatus status)
  {
    // Must use the same preferences name as getStatus. commit writes synchronously, so the status
    // is readable once setStatus returns.
    SharedPreferences prefs =
      getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                           Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Save the given playlist to the given file
   */
  private void savePlaylist(final Playlist playlistToSave,
                            final String filename)
  {
    // A null playlist or a null or empty filename gives ERROR_SAVING without creating a loader.
    if (playlistToSave != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // The playlist file now writes this playlist. Since the status is SAVING, onDestroy
      // leaves it running.
      playlistFile = new Playlist.PlaylistFile(playlistToSave);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSavedBroadcast(filename);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          sendErrorBroadcast(filename, null);
        }
      }
    }
    else
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }

  /**
   * Set the current status.
   *
   * @param newStatus
   *            The new status
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
    // The field serves onDestroy and the broadcasts of this instance; the preferences copy serves
    // getStatus.
    status = newStatus;
    putStatus("STATUS", status);
  }

  /**
   * Send a SAVED broadcast
   */
  private void sendPlaylistSavedBroadcast(final String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Send an Error broadcast
   */
  private void sendErrorBroadcast(final String filename,
                                  final String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read at send time, so setStatus must run before this method. Every caller does
    // so.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
