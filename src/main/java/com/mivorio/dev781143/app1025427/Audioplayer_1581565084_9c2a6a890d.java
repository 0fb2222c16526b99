/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, and drives playback
 * through a bound AudioService. The playlist is built at once from four parallel resource arrays,
 * or, when those arrays make it expandable, it is loaded and expanded by the PlaylistManager
 * service, whose results come back as local broadcasts; each new list is stored in the playlist
 * field and handed to the service. The service reports state, position, title text and errors
 * through local broadcasts that update the seek bar, time labels, title and play/pause buttons,
 * but only while it is playing this activity's playlist. onStart binds the service and registers
 * the receivers, and onStop undoes both. Context-menu actions that set a ringtone or similar sound
 * pass through the write-settings and storage permission flows before SetRingtoneService is
 * started.
 */
package com.mivorio.dev781143.app1025427;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so button taps and row events all reach onClick,
 * onItemClick and onCreateItemContextMenu here.
 */
public class Audioplayer_1581565084_9c2a6a890d extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean ready = true;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Written only by onToolbarSwatchReady when a background colour other than -1 arrives, and then
   * painted on the music controls bar.
   */
  private int controlsBackgroundColor;
  /**
   * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
   * under StatusText and compared with the no_track string to decide whether the service's
   * now-playing text may overwrite the title.
   */
  private String statusText;
  /**
   * Filled only in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so every
   * use checks for null, and autoplay requested before the connection arrives waits in
   * autoPlayTrack or autoPlayFirst.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * When this is null, the download, delete and autoplay actions start AudioCacheService with an
   * intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop, so a background pass does not run past the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated each time dialog 2 is created; onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll offset from it.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * These six strings are the contents of the track info dialog. setTrackInfo writes them,
   * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows a row
   * only for a non-empty value.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info progress dialog 3 is fetching; a non-null value also marks a fetch in
   * flight. It is saved as the GettingTrackInfo parcelable, and onCreate treats its presence as
   * track info in progress when choosing the load's maximum age.
   */
  AudioItem pendingTrackItem;
  /**
   * The running fetch for dialog 3; cancelling that dialog or destroying the activity cancels it
   * with interruption and nulls this field.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live item whose uri equals this value skips the network fetch in onPrepareDialog and is
   * shown with an empty result; the value is saved and restored under LastBad7Html.
   */
  volatile String lastBadUri;
  /**
   * Set from Playlist.isExpandable over the track types and files arrays, or restored from
   * PlaylistIsExpandable. True routes the playlist through PlaylistManager load, expand and save;
   * false builds it straight from resources.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, the first row is played once both the playlist
   * and the service exist; it is cleared after use, so it fires at most once.
   */
  private boolean autoPlayFirst;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item while the menu keeps it. It is null before the menu is built or when
   * needRefreshAction removed the item, and showRefreshAction and hideRefreshAction both handle
   * that case.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and survives recreation as NeedRefreshAction.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfoDialog until the dialog's OK button or a cancel. onPrepareDialog fills
   * the views only while it is set, and it is saved and restored across recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheInterface audioCacheInterface;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not fetched yet; onCreate then asks AppUtils.getAccentColor once.
   */
  int accentColor = -1;
  /**
   * Together with pendingTrackPosition, this remembers a sound request across permission dialogs
   * and the settings screen; -1 means none. The type is 1 for ringtone, 2 for notification and 3
   * for alarm, and it doubles as the permission request code.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackPosition = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;
  /**
   * Placeholder control colours, used until applyControlColors replaces them. It is first called
   * at the end of onCreate and takes its colours from the theme or the toolbar swatch.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound follows the connection callbacks, while bindRequested records that bindService
   * was called. onStart binds only when both are false, and onStop unbinds only when bindRequested
   * is set, then clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which sound and share entries the row context menu offers and whether the
   * matching actions run; all start enabled, and no code in this class changes them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * Which way the next blink tick flips the current time label.
   */
  private boolean blinkVisible = false;
  /**
   * Bound to the looper of the thread that constructs the activity, so runnables posted to it from
   * fetch callbacks run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded when onCreate runs.
   */
  private int lastRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none. It is played once the service
   * and the playlist both exist, by onServiceConnected or refreshPlaylistView, and then reset.
   */
  private int autoPlayTrack = -1;
  /**
   * On connection, the UI is refreshed, the activity's playlist and the service's are reconciled,
   * and any pending autoplay runs. The mode icons are redrawn last, after the playlist reference
   * may have changed.
   */
  private ServiceConnection playbackServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service instance is read from the binder's serviceRef; if that yields null, the blocks
      // below that need the service are skipped.
      Audioplayer_1581565084_9c2a6a890d.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audioplayer_1581565084_9c2a6a890d.this.serviceBound = true;
      // Runs before the playlists are reconciled, so the seek bar, times and title show whatever
      // the service is already playing.
      Audioplayer_1581565084_9c2a6a890d.this.refreshPlaybackUi();
      if ((Audioplayer_1581565084_9c2a6a890d.this.audioService != null) && (Audioplayer_1581565084_9c2a6a890d.this.isPlayingThisPlaylist())
        && (Audioplayer_1581565084_9c2a6a890d.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        Audioplayer_1581565084_9c2a6a890d.this.startTimeLabelBlink();
      }
      if ((Audioplayer_1581565084_9c2a6a890d.this.playlist != null) && (Audioplayer_1581565084_9c2a6a890d.this.audioService != null))
      {
        Playlist servicePlaylist = Audioplayer_1581565084_9c2a6a890d.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // A non-empty service list that isSameAs this one wins: the activity adopts the
          // service's object, so both share the current index and state, and the adapter is
          // switched to it. A non-empty but different service list is left in place, and the
          // activity keeps its own.
          if (Audioplayer_1581565084_9c2a6a890d.this.playlist.isSameAs(servicePlaylist))
          {
            Audioplayer_1581565084_9c2a6a890d.this.playlist = servicePlaylist;
            Audioplayer_1581565084_9c2a6a890d.this.audioService.startPosition = 0;
            Audioplayer_1581565084_9c2a6a890d.this.audioService.setResumePlayback(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audioplayer_1581565084_9c2a6a890d.this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A null or empty service list takes the activity's playlist, starting at position 0
          // without resuming.
          Audioplayer_1581565084_9c2a6a890d.this.audioService.setPlaylist(Audioplayer_1581565084_9c2a6a890d.this.playlist);
          Audioplayer_1581565084_9c2a6a890d.this.audioService.startPosition = 0;
          Audioplayer_1581565084_9c2a6a890d.this.audioService.setResumePlayback(false);
        }
        // An explicit track from the launching intent takes precedence over autoPlayFirst; both
        // are cleared so that a later reconnection does not start playback again.
        if (Audioplayer_1581565084_9c2a6a890d.this.autoPlayTrack >= 0)
        {
          Audioplayer_1581565084_9c2a6a890d.this.playTrack(Audioplayer_1581565084_9c2a6a890d.this.autoPlayTrack);
          Audioplayer_1581565084_9c2a6a890d.this.autoPlayTrack = -1;
          Audioplayer_1581565084_9c2a6a890d.this.autoPlayFirst = false;
        }
        else if (Audioplayer_1581565084_9c2a6a890d.this.autoPlayFirst)
        {
          Audioplayer_1581565084_9c2a6a890d.this.playTrack(0);
          Audioplayer_1581565084_9c2a6a890d.this.autoPlayFirst = false;
        }
      }
      Audioplayer_1581565084_9c2a6a890d.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audioplayer_1581565084_9c2a6a890d.this.serviceBound = false;
    }
  };
  /**
   * On connection, the shared audio_cache.dat is loaded first, and then mergeAndDelete is called
   * for the activity-specific cache file, in that order. A disconnect drops the bound flag and
   * audioCacheInterface.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audioplayer_1581565084_9c2a6a890d.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audioplayer_1581565084_9c2a6a890d.this.cacheBound = true;
      Audioplayer_1581565084_9c2a6a890d.this.audioCacheService.loadCache("audio_cache.dat");
      Audioplayer_1581565084_9c2a6a890d.this.audioCacheService.mergeAndDelete("Audioplayer_1581565084_9c2a6a890d_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audioplayer_1581565084_9c2a6a890d.this.cacheBound = false;
      Audioplayer_1581565084_9c2a6a890d.this.audioCacheInterface = null;
    }
  };
  // Makes the current time label blink while playback is paused
  private Blinker blinker = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick flips the label between visible and invisible; nothing happens until the current
      // time view has been looked up.
      if (Audioplayer_1581565084_9c2a6a890d.this.currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (Audioplayer_1581565084_9c2a6a890d.this.blinkVisible)
        {
          view = Audioplayer_1581565084_9c2a6a890d.this.currentTimeView;
          // INVISIBLE keeps the label's layout space,
          // so neighbouring views do not shift while it blinks.
          visibility = View.VISIBLE;
        }
        else
        {
          view = Audioplayer_1581565084_9c2a6a890d.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        // Flipping after the change makes the next tick do the opposite.
        Audioplayer_1581565084_9c2a6a890d.this.blinkVisible = !Audioplayer_1581565084_9c2a6a890d.this.blinkVisible;
      }
    }
  });
  /**
   * While the service plays, this reads its position once a second and writes it to the seek bar
   * and the current time label. It reposts itself on the seek bar only while isPlaying is true, so
   * the loop ends on pause or stop until refreshPlaybackUi posts it again. It does nothing until
   * the seek bar has been looked up.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audioplayer_1581565084_9c2a6a890d.this.audioService != null)
      {
        if (Audioplayer_1581565084_9c2a6a890d.this.seekBar != null)
        {
          int position = Audioplayer_1581565084_9c2a6a890d.this.audioService.getPosition();
          // -1 from getPosition means there is no position; the label then reads 0:00.
          if (position != -1)
          {
            Audioplayer_1581565084_9c2a6a890d.this.seekBar.setProgress(position);
            Audioplayer_1581565084_9c2a6a890d.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audioplayer_1581565084_9c2a6a890d.this.seekBar.setProgress(position);
            Audioplayer_1581565084_9c2a6a890d.this.setCurrentTimeText("0:00");
          }
          if (Audioplayer_1581565084_9c2a6a890d.this.audioService.isPlaying())
          {
            Audioplayer_1581565084_9c2a6a890d.this.seekBar.postDelayed(Audioplayer_1581565084_9c2a6a890d.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text. Title Song, artist A, album B and year 1999 give Song (A, B, 1999);
   * album B and year 1999 alone give Song (B, 1999); a year alone gives Song (1999). URL items get
   * a space and the uri appended. With no title the uri alone is used, and with neither the text
   * is empty. A non-empty text is wrapped in R.string.listening_to; an empty one is returned, so the
   * caller uses the app title.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
        {
          text = item.uri;
        }
      }
    }
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Records the request and applies it at once if WRITE_EXTERNAL_STORAGE is already granted.
   * Otherwise it asks for the permission with type as the request code, first showing the
   * rationale dialog when the platform says to, and onRequestPermissionsResult finishes the job.
   * Declining the rationale or cancelling it clears the pending pair.
   */
  private void applyWithStoragePermission(int type, int position)
  {
    this.pendingPermissionType = type;
    this.pendingTrackPosition = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audioplayer_1581565084_9c2a6a890d.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                  Audioplayer_1581565084_9c2a6a890d.this.pendingPermissionType);
                return;
              default:
                Audioplayer_1581565084_9c2a6a890d.this.pendingPermissionType = -1;
                Audioplayer_1581565084_9c2a6a890d.this.pendingTrackPosition = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audioplayer_1581565084_9c2a6a890d.this.pendingPermissionType = -1;
            Audioplayer_1581565084_9c2a6a890d.this.pendingTrackPosition = -1;
          }
        });
        return;
      }
      // When no rationale is needed, the system dialog appears directly, and its answer arrives in
      // onRequestPermissionsResult under request code type.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // With the permission already granted, 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to
    // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other type does nothing.
    switch (type)
    {
      case 1:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // The pair is cleared after a direct apply; the asynchronous paths keep it for the result
    // callbacks.
    this.pendingPermissionType = -1;
    this.pendingTrackPosition = -1;
  }

  /**
   * Asks the PlaylistManager service to load the saved JSON playlist and passes how old the file
   * may be. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
   * PlaylistManagerReceiver; the second triggers expandPlaylist.
   */
  private void loadPlaylistFile(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.LOAD", null, this, Audioplayer_1581565084_9c2a6a890d_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audioplayer_1581565084_9c2a6a890d_playlist.json");
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Clears the fetch bookkeeping at once and posts the dialog work to the handler. There, progress
   * dialog 3 is removed, the info fields are filled, scrolling starts at the top, and
   * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the views only
   * while that flag is true.
   */
  void showTrackInfoDialog(final AudioItem item, final FetchResult result)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audioplayer_1581565084_9c2a6a890d.this.removeDialog(3);
          Audioplayer_1581565084_9c2a6a890d.this.setTrackInfo(item, result);
          Audioplayer_1581565084_9c2a6a890d.this.trackInfoScrollY = 0;
          Audioplayer_1581565084_9c2a6a890d.this.showingTrackInfo = true;
          Audioplayer_1581565084_9c2a6a890d.this.showDialog(2);
          Audioplayer_1581565084_9c2a6a890d.this.differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Clears the fetch bookkeeping once a fetch has answered, as the inline callbacks do.
   */
  void resetTrackInfo()
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
  }

  /**
   * New info starts scrolled to the top; onPrepareDialog fills the views from the fields.
   */
  void resetTrackInfoScroll()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Drops the track info dialog, so the next showDialog(2) builds it afresh for the new fields.
   */
  void dismissTrackInfoDialog()
  {
    removeDialog(2);
  }

  /**
   * Fills the info fields from the item and, when present, the fetch result. For an item titled
   * Radio and a song title Tune, the title becomes Radio, two line separators, then Tune; an empty
   * song title leaves just Radio. Artist, album and year are always blanked, so onPrepareDialog
   * hides those rows.
   */
  private void setTrackInfo(AudioItem item, FetchResult result)
  {
    String shoutcastText;
    // The result is compared by reference with FetchResult.empty(); any other non-null result
    // takes the detailed branch, even one with empty fields.
    if ((result != null) && (result != FetchResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + separator + separator + result.getSongTitle() : item.title;
      // Five values, one per line: online or offline status (a non-zero status means online),
      // current and unique listeners, peak, maximum, then bitrate. They are joined with the
      // platform line separator, with none after the last.
      shoutcastText = new StringBuilder()
        .append(getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * SEQUENTIAL draws with secondaryColor, which applyControlColors derives from primaryColor
   * through getSecondaryColor; SHUFFLE draws with primaryColor, the full control colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.secondaryColor;
          break;
        // Shuffle keeps whatever drawable the button already has and only takes the full control
        // colour.
        case SHUFFLE:
          color = this.primaryColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's, which may be a different
   * object, then redraws the icon. The mode is stored under PLAYLIST_MODE, the key
   * savedShuffleMode reads, so currentShuffleMode returns it from then on. A null or empty message
   * shows no toast; the menu path passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      // The activity's list is shuffled first, so the sharesOrder test below compares the
      // service's list against the new order.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
    {
      servicePlaylist = this.audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's copy is reshuffled only when there is no activity playlist or
      // sharesOrder reports a different order, so a list already sharing order with the
      // activity's is not shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.sharesOrder(this.playlist))))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences sharedPreferences = preferences();
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * OFF draws with the dimmed secondaryColor; ONE_TRACK and ALL_TRACKS draw with
   * primaryColor, ONE_TRACK with its own icon.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.secondaryColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          color = this.primaryColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to the activity's playlist, redraws the icon, and stores
   * the mode under REPEAT_MODE, which savedRepeatMode reads back; a null or empty message shows no
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences sharedPreferences = preferences();
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share clickListener, which tells them apart by which: BUTTON_POSITIVE proceeds,
   * and the negative button lands in its default branch. Back or an outside tap goes to
   * cancelListener instead.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service is
   * on this activity's playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (this.playButton == null)
    {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Used by CacheSyncTask to decide whether a downloaded item's file is still on disk; false
   * without a bound cache service or with a null or empty name.
   */
  private boolean isCachedFileAvailable(String filename)
  {
    return (this.audioCacheService != null) && (filename != null) && (filename.length() > 0)
      && new File(this.audioCacheService.getDirectory(), filename).exists();
  }

  /**
   * True for any non-null uri that differs from lastBadUri.
   */
  private boolean differsFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadUri));
  }

  /**
   * Used when WRITE_SETTINGS is not granted. The positive button opens the system screen for this
   * package with request code 50, and onActivityResult resumes with the stored type and position;
   * declining or cancelling clears them.
   */
  private void requestWriteSettingsThenApply(int type, int position)
  {
    this.pendingPermissionType = type;
    this.pendingTrackPosition = position;
    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev781143.app1025427"));
            Audioplayer_1581565084_9c2a6a890d.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            Audioplayer_1581565084_9c2a6a890d.this.pendingPermissionType = -1;
            Audioplayer_1581565084_9c2a6a890d.this.pendingTrackPosition = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audioplayer_1581565084_9c2a6a890d.this.pendingPermissionType = -1;
        Audioplayer_1581565084_9c2a6a890d.this.pendingTrackPosition = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the track the service is on
  private void updatePlaylistWith(Playlist newPlaylist)
  {
    // Does nothing without a bound service or with a null playlist. Callers assign this.playlist
    // to newPlaylist first, so the isIdentical check compares the service's list with the new
    // one.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.isDebugEnabled();
        if (!servicePlaylist.isIdentical(this.playlist))
        {
          // A service list that is not the same playlist is left playing untouched.
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only while the new list holds the item being played
          // there; otherwise that item is looked up in the new list, first by item, then by uri.
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // If the item was found by neither lookup, index stays -1, isValidIndex rejects it, and
          // the new list keeps its own current index. For example, if the service plays X at index
          // 3 and X sits at 5 in the new list, indexOf gives 5 and that becomes the current index.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state whether or not its index moved, so
        // saveListPosition stores the real state.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service had no list, so a bound service ends up with the new list,
      // starting from position 0.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Reuses one Toast, so a quick run of messages replaces the text instead of queueing several
   * toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means use the primary text colour of the toolbar theme, so an opaque white passed in (also
   * -1) takes that path too. Without a toolbar theme, primaryColor keeps its previous value.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeId));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // secondaryColor starts equal to primaryColor and becomes its disabled variant only when
    // a toolbar theme is found.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, themeId), this.primaryColor);
    }
    // Play, pause, prev, next and the time and title labels use primaryColor; shuffle and
    // repeat take secondaryColor until their update methods recolour them.
    ImageView playView = findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(this.primaryColor);
    }
    TextView currentView = findViewById(R.id.time_current);
    if (currentView != null)
    {
      currentView.setTextColor(this.primaryColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream and, for ringtones, the device has phone service. The first
   * failure shows a long toast naming the reason; otherwise SetRingtoneService is started with the
   * item, the playlist folder and the sound type.
   */
  private void setAsSound(int position, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(position))
        {
          item = this.playlist.getItem(position);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones are refused when hasPhoneService returns false, which is when a
          // TelephonyManager exists and reports phone type 0 (none).
          if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The service reports back with RINGTONE_SET or ERROR broadcasts, which
          // SetRingtoneReceiver is registered for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        // An out-of-range position, including -1 after the pending pair was cleared, ends here.
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
    {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null)
    {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist to the track first, so the list handed to the service already points at it.
   * Nothing is sent unless the adapter has a row at position and the service reference exists; the
   * play intent carries the index as TRACK_INDEX.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if ((((adapter != null) ? adapter.getItem(position) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setResumePlayback(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and take
      // the service's now-playing text for the new track.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // When not bound, onServiceConnected refreshes the UI once
        // the connection arrives; when bound, the refresh happens right here.
        bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String analyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Alarm is tested first, then ringtone and notification; any other type throws
   * IllegalArgumentException, so only these three RingtoneManager types may be passed.
   */
  private String getSoundTypeLabel(int soundType)
  {
    int labelId;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
        case RingtoneManager.TYPE_RINGTONE:
          labelId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          labelId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    else
    {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }

  /**
   * statusText is set even when the view cannot be found, so onSaveInstanceState and the no_track
   * comparisons still see the latest text.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
    {
      this.trackTitleView = findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null)
    {
      this.trackTitleView.setText(text);
    }
  }

  /**
   * Asks PlaylistManager to rebuild the playlist from the four resource arrays. A playlist shell
   * carrying the storage key, the current modes and this class name is set as the manager's
   * current playlist before the intent goes out, and the intent tells the manager to save after
   * expanding. The refresh spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR with
   * ERROR_EXPANDING, hides it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1581565084_9c2a6a890d_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Audioplayer_1581565084_9c2a6a890d/playlist_1";
    builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = currentRepeatMode();
    builder.id = getClass().getName();
    Audioplayer_1581565084_9c2a6a890d_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1581565084_9c2a6a890d_track_files);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1581565084_9c2a6a890d_track_titles);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1581565084_9c2a6a890d_track_descriptions);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1581565084_9c2a6a890d_track_types);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audioplayer_1581565084_9c2a6a890d_playlist.json");
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call, with this activity as all three of its listeners, and
   * afterwards only swaps in the current playlist. It then restores the saved scroll row and runs
   * any pending autoplay.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1581565084_9c2a6a890d));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        // Autoplay happens only when the service is stopped, or paused on a different list, so a
        // list the service is already playing or paused on is not restarted. Either way, the
        // requested track is consumed.
        boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService))
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without any autoplay request nothing more is done, and the flags stay as they are.
        if (!this.autoPlayFirst)
        {
          return;
        }
        boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService))
        {
          playTrack(0);
        }
      }
      this.autoPlayFirst = false;
    }
  }

  /**
   * The file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private preferences
   * that hold the list position.
   */
  private SharedPreferences preferences()
  {
    return getSharedPreferences("com.mivorio.dev781143.app1025427.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored preference wins. savedRepeatMode falls back to OFF when the key is missing, so the
   * playlist, service and OFF fallbacks below are used only when preferences() returns null.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode repeatMode = savedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null)
      {
        repeatMode = this.playlist.repeatMode;
      }
      else if (this.audioService != null)
      {
        repeatMode = this.audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as currentRepeatMode: the stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL when
   * absent, and the playlist or service is asked only when preferences() returns null.
   */
  private Playlist.ShuffleMode currentShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = savedShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null)
      {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
   * constant; the same holds for ShuffleMode below.
   */
  private Playlist.RepeatMode savedRepeatMode()
  {
    SharedPreferences sharedPreferences = preferences();
    return (sharedPreferences != null) ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode savedShuffleMode()
  {
    SharedPreferences sharedPreferences = preferences();
    return (sharedPreferences != null) ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Reads listIndex from the activity-private preferences, 0 when absent, and scrolls the list
   * there.
   */
  private void restoreListPosition()
  {
    SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      int position = sharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
   * playlist's player state and current index. Nothing is written before the layout manager
   * exists.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
    {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if (this.seekBar != null)
    {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * False whenever either the service or the playlist is missing.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Below API 23 apps need no runtime grant to write system settings, so the answer there is true.
   */
  private boolean canWriteSettings()
  {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  /**
   * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager counts
   * as having phone service.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void startTimeLabelBlink()
  {
    if (this.blinker != null)
    {
      this.blinker.start();
    }
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private void showRefreshAction()
  {
    boolean pending;
    // With no refresh menu item yet, startProgressWhenReady is left true so onCreateOptionsMenu repeats
    // this call once the item exists; the flag is saved as StartProgressWhenActionReady, so the
    // request also survives recreation.
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenReady = pending;
  }

  /**
   * Clearing startProgressWhenReady keeps a later onCreateOptionsMenu from restarting the spinner.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * The seek bar is looked up afresh on each call, because onStop drops it; without one the method
   * does nothing. When the service plays this playlist, the bar is enabled, filled from the
   * service and given a seek listener; otherwise the bar, times, title and buttons are reset to
   * the no-track state.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && isPlayingThisPlaylist())
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text replaces the title only when no title view is cached,
          // no status is known, or the status still reads no_track, so a title already set is not
          // overwritten.
          if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String timeText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = this.audioService.getDuration();
          setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progress loop only while the service is playing.
          if (this.audioService.isPlaying())
          {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek. The service is told only when it is on this playlist, but the
            // time label follows the thumb either way.
            if (fromUser && (Audioplayer_1581565084_9c2a6a890d.this.audioService != null))
            {
              if (Audioplayer_1581565084_9c2a6a890d.this.isPlayingThisPlaylist())
              {
                Audioplayer_1581565084_9c2a6a890d.this.audioService.seekTo(progress);
              }
              Audioplayer_1581565084_9c2a6a890d.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // For any other playlist the seek bar is disabled, both times read 0:00, the title reads
      // no_track and the blink stops, then the rows are redrawn.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeLabelBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Makes this activity's playlist the manager's current one, then asks the manager to write it to
   * the JSON file; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.action.SAVE", null, this, Audioplayer_1581565084_9c2a6a890d_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audioplayer_1581565084_9c2a6a890d_playlist.json");
    Audioplayer_1581565084_9c2a6a890d_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(currentShuffleMode());
    updateRepeatIcon(currentRepeatMode());
  }

  /**
   * Stopping the blinker can leave the label invisible mid-cycle, so it is forced visible
   * afterwards.
   */
  private void resetTimeLabelBlink()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position, which onContextItemSelected reads back with
   * getItemId, and the group id picks the action: 6 for track info, 1 ringtone, 2 notification, 3
   * alarm and 4 share. Track info is offered only when the row has an item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && this.playlist.isValidIndex(position))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Uses the same hasPhoneService check as setAsSound.
      if (this.ringtoneEnabled && hasPhoneService())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1581565084_9c2a6a890d_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Parent activity class names come from the activity_000_classes array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsThenApply.
   * If the grant now exists and both pending values are set, the storage permission step follows;
   * if the grant is missing, the pending pair is cleared. The superclass sees every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingTrackPosition != -1))
        {
          applyWithStoragePermission(this.pendingPermissionType, this.pendingTrackPosition);
        }
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches on the view id. Play hands the service this playlist and its current index (0
   * without a playlist); pause and stop send service actions. Prev and next go to the service when
   * it plays this playlist; otherwise they only move this playlist's current row and redraw the
   * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        // Without playback on this list, previous only moves the highlighted row; nothing starts
        // playing. Next below works the same way.
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        switch (currentRepeatMode())
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the row
   * position; an item id of -1 or an unknown group goes to the superclass. Handled groups return
   * true even when their guards skip the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 only records the item and shows progress dialog 3; onPrepareDialog for that dialog
    // starts the actual fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.pendingTrackItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 first ask for write-settings access if it is missing, then for storage
    // permission, before setAsSound runs.
    switch (groupId)
    {
      case 1:
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(1, itemId);
          }
          else
          {
            requestWriteSettingsThenApply(1, itemId);
          }
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(2, itemId);
          }
          else
          {
            requestWriteSettingsThenApply(2, itemId);
          }
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
          {
            applyWithStoragePermission(3, itemId);
          }
          else
          {
            requestWriteSettingsThenApply(3, itemId);
          }
        }
        break;
      case 4:
        if (this.shareEnabled)
        {
          Intent shareIntent = null;
          if (this.playlist != null)
          {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null)
            {
              String description = describeTrack(selected);
              // An item that yields no text shares listening_to with the app title instead.
              String text = (description.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppTitle(this, this.accentColor)) : description;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
          {
            startActivity(shareIntent);
          }
        }
        break;
      // Downloads a remote, non-live item with autoplay. The play intent, naming this playlist and
      // carrying a load intent for its JSON file, is wrapped in a PendingIntent and passed with
      // the download request, as downloadFile's last argument or as the AUTOPLAY_INTENT extra.
      case 11:
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if ((selected != null) && selected.isRemote() && !selected.source.isLive())
          {
            // Two request codes from IdGenerator: PendingIntents that differ only in
            // extras count as the same, so distinct codes keep the play and load intents from
            // replacing each other or earlier ones.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.mivorio.dev781143.app1025427.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1581565084_9c2a6a890d_PlaylistManager.getPreferencesName());
            if ((title != null) && !title.isEmpty())
            {
              playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1581565084_9c2a6a890d_PlaylistManager.createLoadIntent(this, "Audioplayer_1581565084_9c2a6a890d_playlist.json");
            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null)
            {
              // A bound cache service is called directly; otherwise AudioCacheService is started
              // with a DOWNLOAD intent carrying the same uri and autoplay intent.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.downloadFile(selected.uri, false, true, autoplayIntent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Groups 12 and 13 start and cancel a plain download; 12 acts only on remote, non-live
      // items.
      case 12:
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if ((selected != null) && selected.isRemote() && !selected.source.isLive())
          {
            if (this.audioCacheService == null)
            {
              Intent downloadIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else
            {
              this.audioCacheService.download(selected.uri);
            }
          }
        }
        break;
      case 13:
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            this.audioCacheService.cancelDownload(selected.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop (groups 16 and 17) act only when the row is the current track of the list
      // the service is playing, so the menu on any other row does nothing.
      case 16:
        if ((this.audioService != null) && (this.playlist != null)
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
          && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      // Rewind: for the row the service is on, playback seeks to 0 and the cached progress is
      // reset; for any other row, only the cached progress is reset, which needs the cache
      // service. The list is redrawn only if something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
            {
              this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the downloaded file, directly through a bound cache service or by starting
      // AudioCacheService with a DELETE intent.
      case 19:
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            if (this.audioCacheService == null)
            {
              Intent deleteIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
            }
            else
            {
              this.audioCacheService.deleteDownload(selected.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Inflates the controls, wires the buttons and the list, restores saved state, then builds or
   * requests the playlist. When PlaylistManager is idle, an expandable playlist is loaded from its
   * saved file and a fixed one is built from the resource arrays and shown at once. While the
   * manager is already loading, only the flags and the spinner are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1581565084_9c2a6a890d_activity_title);
    // The music controls are inflated from a ViewStub; if inflation yields nothing, the stub is
    // hidden.
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null)
    {
      this.playButton = findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = findViewById(R.id.recycler);
    // Row changes do not resize the list view itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // accentColor holds the value from AppUtils.getAccentColor, later passed to AppUtils.getAppTitle for
    // share text.
    if (this.accentColor == -1)
    {
      this.accentColor = AppUtils.getAccentColor(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadUri = savedInstanceState.getString("LastBad7Html");
      // A pending item means a track info fetch was running, which counts as track info in
      // progress for the load below.
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null)
      {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // While PlaylistManager is loading, a playlist is already on its way and arrives by broadcast,
    // so none is built or requested here.
    if (!Audioplayer_1581565084_9c2a6a890d_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581565084_9c2a6a890d_track_types, R.array.Audioplayer_1581565084_9c2a6a890d_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The maximum age of the saved file is one day, or 0 while a track info dialog is shown or
        // pending.
        loadPlaylistFile((!this.showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable list is built straight from the four parallel arrays, with the stored
        // modes and this class name as its id, then shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audioplayer_1581565084_9c2a6a890d/playlist_1";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
          R.array.Audioplayer_1581565084_9c2a6a890d_track_files,
          R.array.Audioplayer_1581565084_9c2a6a890d_track_titles,
          R.array.Audioplayer_1581565084_9c2a6a890d_track_descriptions,
          R.array.Audioplayer_1581565084_9c2a6a890d_track_types);
        resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = currentRepeatMode();
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A fresh start while the manager is loading still has to work out expandability; after
      // recreation, the restored flags are kept.
      if (savedInstanceState == null)
      {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1581565084_9c2a6a890d_track_types, R.array.Audioplayer_1581565084_9c2a6a890d_track_files);
      }
      if (Audioplayer_1581565084_9c2a6a890d_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }
    // The volume keys adjust media volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      this.lastRotation = display.getRotation();
    }
    // -1 means take the toolbar theme's colours; onToolbarSwatchReady calls this again with the
    // swatch text colour.
    applyControlColors(-1);
  }

  /**
   * Dialog 2 is the track info view, and its OK button and cancel both clear showingTrackInfo.
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
   * dialog, so the next showDialog(3) builds and prepares it anew. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audioplayer_1581565084_9c2a6a890d.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audioplayer_1581565084_9c2a6a890d.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // A cancel with no running task leaves the dialog registered, so it is reused rather
            // than rebuilt.
            if (Audioplayer_1581565084_9c2a6a890d.this.trackInfoTask != null)
            {
              Audioplayer_1581565084_9c2a6a890d.this.trackInfoTask.cancel(true);
              Audioplayer_1581565084_9c2a6a890d.this.trackInfoTask = null;
              Audioplayer_1581565084_9c2a6a890d.this.pendingTrackItem = null;
              Audioplayer_1581565084_9c2a6a890d.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the options menu, pins the share item or removes it, and keeps the refresh item only
   * when needRefreshAction is set; a spinner requested before the menu existed is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuShown)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.load(this, findViewById(R.id.contentAdLayout));
  }

  /**
   * The fetch is cancelled so that it does not call back into a destroyed activity.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Repeat items need a playlist; without one they report unhandled and fall to the superclass, as
   * do unknown items.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // When the service has a track, the share text comes from it: listening_to wraps the
        // now-playing text, and for a URL item a space and the uri follow, so text Song and uri U
        // give listening_to(Song) then " U". Without a service track, describeTrack of this
        // playlist's current item is used, and an empty result falls back to the app title.
        if ((this.audioService != null) && this.audioService.hasTrack())
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isUrl())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          text = describeTrack(this.playlist.getCurrentItem());
        }
        String shareText = (text.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppTitle(this, this.accentColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // The menu shuffle choices show no toast, and they report unhandled, so the superclass also
      // sees the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll row is saved on every pause, so restoreListPosition in refreshPlaylistView finds it
   * next time.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingConfig = false;
  }

  /**
   * For dialog 2, copies the info fields into its views. For dialog 3, starts the fetch for
   * pendingTrackItem: a network fetch for live streams, an asset task for bundled files and a uri
   * task for the rest.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each row is shown only for a non-empty value.
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so that it runs after the dialog is laid out; trackInfoScrollY
            // is 0 for new info or the saved offset after recreation.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audioplayer_1581565084_9c2a6a890d.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Live streams use Fetcher, assets use AssetMetadataTask on a file descriptor, and
      // everything else uses FileTrackInfoTask on the uri. Each path stores its task in
      // trackInfoTask, and the item stays in pendingTrackItem while the task runs.
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.source.isLive())
        {
          // A uri equal to lastBadUri skips the fetch and shows the dialog with the empty result
          // at once.
          if (differsFromLastBad(item.uri))
          {
            this.pendingTrackItem = item;
            Fetcher fetcher = new Fetcher(new AudioplayerFetchListener(this, item));
            this.trackInfoTask = fetcher;
            fetcher.execute(new String[] { item.uri });
            return;
          }
          showTrackInfoDialog(item, FetchResult.empty());
          return;
        }
        this.pendingTrackItem = item;
        InfoCallback listener = new AudioplayerInfoCallback(this, item);
        if (item.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = (this.playlist != null) ? this.playlist.folder : null;
            // With folder music and uri a.mp3, the asset path is music/a.mp3; a null or empty
            // folder leaves a.mp3.
            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // The asset could not be opened: the bookkeeping is cleared, and a runnable is posted
            // for the item instead of starting a task.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null)
            {
              this.handler.post(new AudioplayerTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        FileTrackInfoTask urlTask = new FileTrackInfoTask(listener);
        this.trackInfoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, the progress dialog is closed and the info is reported unavailable.
      if (this.handler != null)
      {
        this.handler.post(new AudioplayerErrorRunnable(this));
      }
    }
  }

  /**
   * Ticks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
   * or ALL_TRACKS ticks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem((currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (currentRepeatMode())
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the sound types that applyWithStoragePermission used as request codes; a
   * grant applies the stored row with the matching type. An empty grantResults array applies
   * nothing. The pending pair is cleared after every result, other codes included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionType = -1;
    this.pendingTrackPosition = -1;
  }

  /**
   * For an expandable playlist, the saved manager status decides: EXPANDED runs a fresh expansion,
   * and SAVED reloads the file with a one-day maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Audioplayer_1581565084_9c2a6a890d_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Every key written here is read back in onCreate. The scroll offset is written only while the
   * info dialog shows; otherwise no TrackInfoScrollY is stored, and onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadUri);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the playback service once with a START intent, registers the three local receivers
   * unless already registered, and refreshes the controls. onStop reverses the binding and each
   * registration, so the receivers run only while the activity is started.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getPlayerMode(this);
    if (!this.serviceBound && !this.bindRequested)
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev781143.app1025427.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev781143.app1025427.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
      {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Refreshes from whatever service reference is held; if the bind is still pending,
    // onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds and
   * unregisters everything onStart set up, drops the cached views so they are looked up again, and
   * hides the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (this.playlistExpandable && !Audioplayer_1581565084_9c2a6a890d_PlaylistManager.isBusy(this))
    {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // unbindService throws IllegalArgumentException for a connection that was never bound, hence
    // the bindRequested check.
    if (this.bindRequested)
    {
      unbindService(this.playbackServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * A background of -1 leaves the bar as it is. The text colour is always applied, and -1 there
   * selects the theme colours in applyControlColors.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    applyControlColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles PlaylistManager results. A loaded or expanded playlist replaces the activity's, keeps
   * the current modes and is passed to the service. NOT_LOADED falls back to expanding from
   * resources, and an ERROR whose status is ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean syncService = true;
      if ("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // syncService stays true when the service exists and holds no list or the same one. It
        // becomes false with no service or with a different non-null list, so a service holding a
        // different list keeps it.
        if ((Audioplayer_1581565084_9c2a6a890d.this.audioService == null) || ((Audioplayer_1581565084_9c2a6a890d.this.audioService.getPlaylist() != null)
          && !Audioplayer_1581565084_9c2a6a890d.this.audioService.getPlaylist().isSameAs(Audioplayer_1581565084_9c2a6a890d.this.playlist)))
        {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = Audioplayer_1581565084_9c2a6a890d.this.currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1581565084_9c2a6a890d.this.currentShuffleMode();
        Playlist loadedPlaylist = Audioplayer_1581565084_9c2a6a890d_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audioplayer_1581565084_9c2a6a890d.this.playlist = loadedPlaylist;
          Audioplayer_1581565084_9c2a6a890d.this.playlist.repeatMode = repeatMode;
          Audioplayer_1581565084_9c2a6a890d.this.playlist.shuffleMode = shuffleMode;
          // updatePlaylistWith may already give the service the new list; the later setPlaylist
          // under syncService repeats that only when the service held no list or the same one.
          Audioplayer_1581565084_9c2a6a890d.this.updatePlaylistWith(Audioplayer_1581565084_9c2a6a890d.this.playlist);
          Audioplayer_1581565084_9c2a6a890d.this.refreshPlaylistView();
          Audioplayer_1581565084_9c2a6a890d.this.updateModeIcons();
          // The loaded list is saved back, so the file matches the modes just applied.
          Audioplayer_1581565084_9c2a6a890d.this.savePlaylist();
          if (syncService)
          {
            Audioplayer_1581565084_9c2a6a890d.this.audioService.setPlaylist(Audioplayer_1581565084_9c2a6a890d.this.playlist);
            Audioplayer_1581565084_9c2a6a890d.this.audioService.startPosition = 0;
          }
          Audioplayer_1581565084_9c2a6a890d.this.refreshPlaybackUi();
          if ((Audioplayer_1581565084_9c2a6a890d.this.audioService != null) && Audioplayer_1581565084_9c2a6a890d.this.isPlayingThisPlaylist()
            && (Audioplayer_1581565084_9c2a6a890d.this.audioService.getState() == AudioService.PlaybackState.Paused))
          {
            Audioplayer_1581565084_9c2a6a890d.this.startTimeLabelBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audioplayer_1581565084_9c2a6a890d.this.expandPlaylist();
        return;
      }
      // Same adoption as a load, but without saving or refreshing the controls; the spinner
      // started by expandPlaylist is hidden whether or not a playlist arrived.
      if ("com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audioplayer_1581565084_9c2a6a890d.this.audioService == null) || ((Audioplayer_1581565084_9c2a6a890d.this.audioService.getPlaylist() != null)
          && !Audioplayer_1581565084_9c2a6a890d.this.audioService.getPlaylist().isSameAs(Audioplayer_1581565084_9c2a6a890d.this.playlist)))
        {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = Audioplayer_1581565084_9c2a6a890d.this.currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1581565084_9c2a6a890d.this.currentShuffleMode();
        Playlist expandedPlaylist = Audioplayer_1581565084_9c2a6a890d_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audioplayer_1581565084_9c2a6a890d.this.playlist = expandedPlaylist;
          Audioplayer_1581565084_9c2a6a890d.this.playlist.repeatMode = repeatMode;
          Audioplayer_1581565084_9c2a6a890d.this.playlist.shuffleMode = shuffleMode;
          Audioplayer_1581565084_9c2a6a890d.this.updatePlaylistWith(Audioplayer_1581565084_9c2a6a890d.this.playlist);
          Audioplayer_1581565084_9c2a6a890d.this.refreshPlaylistView();
          Audioplayer_1581565084_9c2a6a890d.this.updateModeIcons();
          if (syncService)
          {
            Audioplayer_1581565084_9c2a6a890d.this.audioService.setPlaylist(Audioplayer_1581565084_9c2a6a890d.this.playlist);
            Audioplayer_1581565084_9c2a6a890d.this.audioService.startPosition = 0;
          }
        }
        Audioplayer_1581565084_9c2a6a890d.this.hideRefreshAction();
        return;
      }
      if (!"com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev781143.app1025427.Audioplayer_1581565084_9c2a6a890d.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_EXPANDING:
              Audioplayer_1581565084_9c2a6a890d.this.hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the controls from AudioService broadcasts, ignoring all of them while the service is
   * not on this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audioplayer_1581565084_9c2a6a890d.this.isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.STATE");
        intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for any other value,
        // null included. Preparing and Playing show the pause button and stop the blink, Stopped
        // resets the bar and title, and Paused shows play and starts the blink. The rows are
        // redrawn after any state change.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (Audioplayer_1581565084_9c2a6a890d.this.audioService != null)
            {
              Audioplayer_1581565084_9c2a6a890d.this.setTrackTitle(Audioplayer_1581565084_9c2a6a890d.this.audioService.getNowPlayingText());
            }
            Audioplayer_1581565084_9c2a6a890d.this.updatePlayPauseButtons(true);
            Audioplayer_1581565084_9c2a6a890d.this.resetTimeLabelBlink();
            if (Audioplayer_1581565084_9c2a6a890d.this.seekBar != null)
            {
              Audioplayer_1581565084_9c2a6a890d.this.seekBar.setProgress(0);
            }
            Audioplayer_1581565084_9c2a6a890d.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audioplayer_1581565084_9c2a6a890d.this.resetSeekBar();
            Audioplayer_1581565084_9c2a6a890d.this.updatePlayPauseButtons(false);
            Audioplayer_1581565084_9c2a6a890d.this.resetTimeLabelBlink();
            // After a stop, the title is blanked unless it already reads no_track.
            if ((Audioplayer_1581565084_9c2a6a890d.this.statusText != null)
              && !Audioplayer_1581565084_9c2a6a890d.this.statusText.equals(Audioplayer_1581565084_9c2a6a890d.this.getString(R.string.no_track)))
            {
              Audioplayer_1581565084_9c2a6a890d.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audioplayer_1581565084_9c2a6a890d.this.refreshPlaybackUi();
            Audioplayer_1581565084_9c2a6a890d.this.updatePlayPauseButtons(true);
            Audioplayer_1581565084_9c2a6a890d.this.resetTimeLabelBlink();
            break;
          case Paused:
            Audioplayer_1581565084_9c2a6a890d.this.updatePlayPauseButtons(false);
            Audioplayer_1581565084_9c2a6a890d.this.startTimeLabelBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audioplayer_1581565084_9c2a6a890d.this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audioplayer_1581565084_9c2a6a890d.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.SEEK_POSITION", 0);
          Audioplayer_1581565084_9c2a6a890d.this.seekBar.setProgress(position);
          Audioplayer_1581565084_9c2a6a890d.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text shows no_track. Non-empty text is blanked while the service is stopped and
        // the title is not no_track, matching the Stopped handling.
        String text = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          if ((Audioplayer_1581565084_9c2a6a890d.this.audioService != null)
            && (Audioplayer_1581565084_9c2a6a890d.this.audioService.getState() == AudioService.PlaybackState.Stopped)
            && (Audioplayer_1581565084_9c2a6a890d.this.statusText != null)
            && !Audioplayer_1581565084_9c2a6a890d.this.statusText.equals(Audioplayer_1581565084_9c2a6a890d.this.getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = Audioplayer_1581565084_9c2a6a890d.this.getString(R.string.no_track);
        }
        Audioplayer_1581565084_9c2a6a890d.this.setTrackTitle(text);
        return;
      }
      // Only ERROR carries a message for the title; TRACK_CHANGED and other actions change nothing
      // here.
      if (!"com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev781143.app1025427.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          Audioplayer_1581565084_9c2a6a890d.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist's items in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * The activity whose playlist and bound services the pass reads and updates.
     */
    Audioplayer_1581565084_9c2a6a890d activity;

    /**
     * Returns whether any cache entry was changed. With a playback service it reconciles both
     * downloads and playback states; without one it reconciles downloads only. The loop stops
     * early when the task is cancelled.
     */
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.audioCacheService != null))
      {
        boolean keepDownloads = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service is not on this list, playingThis is false, so every row is handled as
          // not current, whatever matches returns.
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (this.activity.audioCacheService.isLoaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A downloaded entry is unpinned unless downloads are kept and its file still
                // exists. An entry in state DOWNLOADED but not marked downloaded is pinned when
                // downloads are kept and its file exists; otherwise it is reset to NONE.
                if (cacheItem.downloaded)
                {
                  if (!(keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    this.activity.audioCacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    this.activity.audioCacheService.setPinned(uri, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading when auto-download is on, for remote non-live
                // items only. An entry left PLAYING or STREAMING on any row except the service's
                // current one becomes STOPPED.
                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if (item.isRemote() && !item.source.isLive())
                  {
                    this.activity.audioCacheService.download(item.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playingThis || !isCurrent))
                {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other state the row is left as it is.
              if (playingThis && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    service = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service, only download state is reconciled, by the same rules as
          // above; playback states are not touched.
          int size = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.isLoaded(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    continue;
                  }
                  this.activity.audioCacheService.setPinned(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (keepDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName))
                  {
                    this.activity.audioCacheService.setPinned(uri, true);
                  }
                  else
                  {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the rows only when the pass finished without being cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if (!isCancelled() && changed && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
