/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives a bound
 * AudioService by sending it play, pause, stop, skip and previous intents while reading its state
 * for the seek bar, the title and the play/pause buttons. The playlist is either built directly
 * from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio627043_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three local
 * receivers, and onStop unbinds and unregisters them, so broadcasts are only acted on while the
 * activity is started. Each row's context menu offers track info dialogs, sharing, download
 * actions through AudioCacheService, and setting a ringtone after a WRITE_SETTINGS then storage
 * permission chain. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's and the service's playlist.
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

import com.mivorio.dev781143.app1025427.AudioService.PlaybackState;
import com.mivorio.dev781143.app1025427.Playlist.AdvanceReason;
import com.mivorio.dev781143.app1025427.Playlist.RepeatMode;
import com.mivorio.dev781143.app1025427.Playlist.ShuffleMode;
import com.mivorio.dev781143.app1025427.Playlist.UpdateMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to the control buttons itself, and receives row taps and row context-menu requests from
 * PlaylistAdapter, which is created with this activity as both listeners.
 */
public class Audio627043 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;
  /**
   * Shared by every instance; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem; it
   * is set for expandable playlists and kept across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track arrays need expanding by the playlist manager; onCreate, onRestart and
   * onStop use it to decide whether loading, expanding and saving go through the manager.
   */
  private boolean playlistExpandable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu keeps the refresh item; showRefreshAction and hideRefreshAction
   * swap its action view for a progress layout and back.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh progress request made before the menu existed, so onCreateOptionsMenu can
   * start the progress view once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
   * string to decide whether a newer title may overwrite it.
   */
  private String statusText;
  /**
   * -1 means not read yet; onCreate fills it from AppUtils, and it is passed to getAppTitle when a
   * share falls back to the app title.
   */
  int accentColor = -1;
  /**
   * Set together with pendingTrackIndex while a permission dialog is open; -1 in both means nothing is
   * pending. This holds the context-menu group, 1 ringtone, 2 notification, 3 alarm.
   */
  private int pendingRequestCode = -1;
  /**
   * The playlist index of the chosen item.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * Request to start track 0 once both the playlist and the service are ready; the service
   * connection and refreshPlaylistAdapter clear it after acting on it.
   */
  private boolean autoPlayFirst;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created lazily and reused by showToast, so quick mode changes replace the visible text rather
   * than queueing new toasts.
   */
  private Toast toast = null;
  /**
   * The activity's playlist; the service connection may swap it for the service's own instance
   * when isSameAs matches, after which both refer to one object.
   */
  private Playlist playlist;
  /**
   * True while dialog 2 is meant to be showing; onPrepareDialog fills the dialog only then, and
   * the flag is saved so the dialog can come back after recreation.
   */
  boolean showingTrackInfo;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
   */
  private boolean retainingInstance;
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared when onStop unbinds; onStop unbinds only when this
   * is set, and onStart skips binding while either flag is up, so the service is not bound twice.
   */
  private boolean serviceBindPending = false;
  /**
   * Each of these flags gates one context-menu entry and the matching case in
   * onContextItemSelected; all start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Gates the share item of the options menu, separate from the row menu's share entry.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blink: the blinker's runnable shows the label when true, hides it when false,
   * then flips the flag.
   */
  private boolean labelVisible = false;
  /**
   * Main-thread handler used to post dialog work from task callbacks and from onPrepareDialog.
   */
  private final Handler handler = new Handler();
  /**
   * Stays -1 unless onCreate gets a default display to read the rotation from.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by the
   * service connection or refreshPlaylistAdapter, whichever runs first with both playlist and
   * service available.
   */
  private int autoPlayTrack = -1;
  /**
   * Scroll offset and texts shown by dialog 2; showTrackInfo and the info callbacks fill them, and
   * they are saved so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The uri of the live stream whose last fetch returned a bad status.
   */
  volatile String lastBadUri;
  /**
   * Taken from the binder's serviceRef when the connection completes and nulled in onDestroy;
   * binding is asynchronous, so most handlers check it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheInterface playlistLoader;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Set by cacheServiceConnection; when audioCacheService is null, download and delete actions
   * start AudioCacheService with an intent instead of calling it directly.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheTask cacheTask;
  /**
   * Views are looked up lazily; onStop nulls titleView and seekBar, which also stops
   * progressRunnable the next time it runs.
   */
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Item whose info dialog 3 is loading, null when no lookup is in progress; the context menu sets
   * it before showDialog(3), and it is saved as a parcelable so onCreate can tell a lookup was
   * pending.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Running lookup task; cancelled by dialog 3's cancel listener, stopFetchTrackInfo and
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * On connect, adopts the service and reconciles playlists: an empty service playlist receives
   * the activity's, a service playlist that isSameAs the activity's replaces it so both share one
   * instance, and a different one is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder service) {

      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Runs before the playlists are reconciled, so the controls first reflect whatever the
      // service is already playing.
      updatePlaybackUi();
      // A paused session of this playlist makes the elapsed time label blink.
      if (audioService != null && isCurrentPlaylistPlaying()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // The service has nothing to play, so it is given this playlist from position 0 without
        // resuming an earlier session.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist; //make sure you use the service's playlist
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          // The adapter is pointed at the shared instance so row highlights follow the service's
          // current index.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
              .getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A requested autoplay track wins over playing the first track. Both are cleared so a later
        // reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }

      // The indicators are refreshed even when no playlist was reconciled, using the stored modes
      // or the service's.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag drops; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
        IBinder service) {
      // Binding triggers loading the shared cache file and then merging the activity-specific
      // cache file into it before that file is deleted.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.loadCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio627043_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The loader is dropped together with the connection.
      playlistLoader = null;
    }
  };
  // Toggles the elapsed time label on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Does nothing until the elapsed time label has been looked up.
      if (currentTimeView != null) {
        if (labelVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        labelVisible = !labelVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays; it reposts itself through the seek bar only
   * when isPlaying is true, so a pause or stop ends the loop, and updatePlaybackUi starts it
   * again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {

      // Ends the loop after onStop nulled seekBar or while no service is bound.
      if (audioService == null || seekBar == null) {
        return;
      }

      int position = audioService.getPosition();
      // A position of -1 means the service has none, and the label shows 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" from the non-empty parts in that order, appends the uri
   * for url items, and wraps the result in the listening_to string. Example: title "Song", no
   * album, artist "Band", year "1999" gives "Song (Band, 1999)". Without a title the uri alone is
   * used; a null item or an empty result returns "".
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Only non-empty parts enter the parentheses, joined by ", "; with none of them the title
        // stands alone.
        if (hasAlbum || hasArtist || hasYear) {
          text = title + " (";
          if (hasAlbum) {
            text += album;

            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }

        // For url items the address follows after a space, e.g. "Song (Band)" then a space and the
        // uri.
        if (item.isUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // No title: fall back to the uri, or to "" when that is null or empty.
        text = item.uri;
        if (text == null || text.length() <= 0) {
          text = "";
        }
      }
    }

    // An empty text stays empty, so the caller shares the app title instead.
    return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Before API 23 there is no runtime WRITE_SETTINGS grant, so true is returned; from API 23 on
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Second step of the ringtone chain, run once WRITE_SETTINGS is available. It records the
   * request, then either asks for storage permission, through a rationale dialog when Android says
   * to show one, or, if storage is already granted, calls setRingtone at once. The request code
   * given to requestPermissions is the menu group 1 to 3, which lets onRequestPermissionsResult
   * map it back to a ringtone type.
   */
  private void checkRingtonePermission(int requestCode, int index) {
    // Stored before any dialog opens, so the button and permission callbacks can read them later.
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        "android.permission.WRITE_EXTERNAL_STORAGE") != 
      PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // The rationale dialog's OK passes the stored code to requestPermissions; Cancel, any
        // other button or dismissing the dialog clears the pending pair.
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(
                  DialogInterface dialog,
                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                          Audio627043.this,
                          new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                          pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }

            }, new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No rationale is needed, so the system prompt opens directly; its answer reaches
        // onRequestPermissionsResult, which clears the pending pair.
        ActivityCompat
            .requestPermissions(
                this,
                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                requestCode);
      }

    } else {

      // Permission is already granted: the menu group picks the RingtoneManager type, and index
      // holds the playlist index.
      switch (requestCode) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared here because on this synchronous path no callback will clear them.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Negative indices are ignored; any other tap plays that row through playTrack.
   */
  @Override
  public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Dispatches the control buttons. Prev and next go to the service only when it plays this
   * playlist; otherwise they move the activity's current index and redraw the list, so the choice
   * applies to the next play. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
   * ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    // Play gives the service the activity's playlist and asks it to start at the playlist's
    // current index, 0 when there is no playlist, with player type 0.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        int startPosition = 0;
        if (playlist != null) {
          startPosition = playlist.getCurrentIndex();
        }
        playIntent
            .putExtra(
                "com.mivorio.dev781143.app1025427.extra.TRACK_INDEX",
                startPosition);
        playIntent.putExtra(
            "com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE",
            0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (viewId == R.id.prev) {
      // isCurrentPlaylistPlaying is true only with a bound service holding a playlist isSameAs
      // this one, which also guarantees audioService is non-null in this branch.
      if (isCurrentPlaylistPlaying()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        Intent nextIntent = new Intent(audioService.getSkipAction(),
            null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.advance(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(
            ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      RepeatMode repeatMode = getRepeatMode();
      // Example: pressing repeat while in ONE_TRACK switches to ALL_TRACKS and toasts the
      // repeating_all_songs text.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, 
              getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, 
              getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry's item id is the row index and its group id
   * names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected decodes. An invalid index adds nothing; a null item gets a generic
   * header and no info entry.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires telephony; devices reporting PHONE_TYPE_NONE do not get it.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundEnabled) {
      menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundEnabled) {
      menu.add(3, index, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Judges telephony by phone type; "phone" is the TELEPHONY_SERVICE name, and when no
   * TelephonyManager comes back the device is treated as having a phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    if (telephonyManager == null) {
      return true;
    }
    int phoneType = telephonyManager.getPhoneType();
    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio627043_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the return from the system WRITE_SETTINGS screen, opened with request code 50 by
   * requestSettingsPermission. canWrite is checked again rather than relying on resultCode; with
   * the grant and a request still pending the chain continues with the storage check, without it
   * the pending pair is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
  
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Decodes the group id into an action and the item id into the row index. Groups 1 to 3 start
   * the ringtone chain, going through WRITE_SETTINGS first if needed; 4 shares; 6 opens track
   * info; 11 and 12 download with or without autoplay; 13 cancels and 19 deletes a download; 14
   * and 15 play; 16 to 18 pause, stop or rewind the current track. Unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int index = item.getItemId();
    // An item id of -1 does not carry a row index, so the superclass handles it.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Without the settings grant, requestSettingsPermission opens the system screen first
          // and onActivityResult resumes with checkRingtonePermission.
          if (canWriteSettings()) {
            checkRingtonePermission(1, index);
          } else {
            requestSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationSoundEnabled) {
          if (canWriteSettings()) {
            checkRingtonePermission(2, index);
          } else {
            requestSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmSoundEnabled) {
          if (canWriteSettings()) {
            checkRingtonePermission(3, index);
          } else {
            requestSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
              String shareText = buildNowPlayingText(selectedItem);
              // An item with neither title nor uri yields "", so the share text falls back to the
              // app title.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppTitle(this,
                        accentColor));
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT",
                  shareText);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem showInfoItem = playlist.getItem(index);
          if (showInfoItem != null) {
            // The item is stored before showDialog(3), because onPrepareDialog reads it to start
            // the lookup.
            gettingTrackInfoItem = showInfoItem;
            showDialog(3);
          }
        }
        break;
      case 11:
      case 12:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(index);
          // Only remote items that are not live streams can be downloaded.
          if (downloadItem != null && downloadItem.isRemote()
              && !downloadItem.source.isLive()) {
            // Group 11 downloads and then plays: a PLAY intent for AudioService carries the track
            // index, player type, playlist id, manager prefix, title and a pending intent that
            // reloads the playlist, and is wrapped as a PendingIntent handed to the cache service
            // as the autoplay action.
            if (groupId == 11) {
              // A fresh request code from IdGenerator for each PendingIntent keeps it from
              // matching an earlier PendingIntent built from an equal intent.
              int requestCode = IdGenerator.next();
              Playlist currentList = playlist;
              String currentTitle = downloadItem.title;
              Intent downloadIntent = new Intent(
                  "com.mivorio.dev781143.app1025427.audio.action.PLAY",
                  null, this, AudioService.class);
              downloadIntent
                  .putExtra(
                      "com.mivorio.dev781143.app1025427.extra.TRACK_INDEX",
                      index);
              downloadIntent
                  .putExtra(
                      "com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE",
                      0);
              if (currentList != null) {
                downloadIntent
                    .putExtra(
                        "com.mivorio.dev781143.app1025427.extra.PLAYLIST_ID",
                        currentList.id);
              }
              downloadIntent
                  .putExtra(
                      "com.mivorio.dev781143.app1025427.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio627043_PlaylistManager
                          .getActionPrefix());
              if (currentTitle != null && !currentTitle.isEmpty()) {
                downloadIntent
                    .putExtra(
                        "com.mivorio.dev781143.app1025427.extra.TITLE",
                        currentTitle);
              }
              // The reload pending intent asks the playlist manager to load the saved playlist
              // file.
              Intent refreshIntent = Audio627043_PlaylistManager
                  .createLoadIntent(
                      this,
                      "Audio627043_playlist.json");
              PendingIntent refreshPendingIntent = PendingIntent
                  .getService(
                      this,
                      IdGenerator.next(),
                      refreshIntent, 0);
              downloadIntent
                  .putExtra(
                      "com.mivorio.dev781143.app1025427.extra.PLAYLIST_LOAD_INTENT",
                      refreshPendingIntent);
              PendingIntent playIntent = PendingIntent
                  .getService(this,
                      requestCode, downloadIntent,
                      0);
              if (playIntent != null) {
                // With a bound cache service the call is direct; otherwise the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY true and the play pending intent
                // attached.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(
                      downloadItem.uri, false,
                      true, playIntent);
                } else {
                  downloadIntent = new Intent(
                      "com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
                  downloadIntent
                      .putExtra(
                          "com.mivorio.dev781143.app1025427.extra.FROM_URI",
                          downloadItem.uri);
                  downloadIntent
                      .putExtra(
                          "com.mivorio.dev781143.app1025427.extra.AUTOPLAY",
                          true);
                  downloadIntent
                      .putExtra(
                          "com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT",
                          playIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(
                    this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              // Group 12 only downloads: AUTOPLAY false when the service is not bound, a plain
              // download call when it is.
              if (audioCacheService == null) {
                Intent downloadIntent = new Intent(
                    "com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);
                downloadIntent.putExtra(
                    "com.mivorio.dev781143.app1025427.extra.FROM_URI",
                    downloadItem.uri);
                downloadIntent
                    .putExtra(
                        "com.mivorio.dev781143.app1025427.extra.AUTOPLAY",
                        false);
                startService(downloadIntent);
              } else {
                audioCacheService
                    .download(downloadItem.uri);
              }
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it this case does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem cancelItem = playlist.getItem(index);
          if (cancelItem != null) {
            audioCacheService.cancelDownload(cancelItem.uri);
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem deleteItem = playlist.getItem(index);
          if (deleteItem != null) {
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent(
                  "com.mivorio.dev781143.app1025427.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);
              deleteIntent.putExtra(
                  "com.mivorio.dev781143.app1025427.extra.FROM_URI",
                  deleteItem.uri);
              startService(deleteIntent);
            } else {
              audioCacheService.deleteDownload(deleteItem.uri);
            }
          }
        }
        break;
      case 14:
      case 15:
        // Groups 14 and 15 both play the row.
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause, stop and restart act only when the service plays this very playlist and the row
        // is its current track.
        if (audioService != null && playlist != null) {
          boolean canChange = playlist.isSameAs(audioService
              .getPlaylist())
              && playlist.isCurrentIndex(index);
          if (canChange) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent pauseIntent = new Intent(
                audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean canChange = playlist.isSameAs(audioService
              .getPlaylist())
              && playlist.isCurrentIndex(index);
          if (canChange) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent stopIntent = new Intent(
                audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 18:
        // Restart seeks the service to 0 and resets the stored progress for the row's uri; for a
        // row that is not playing only the stored progress is reset. The list is redrawn whenever
        // something changed.
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          boolean canChange = playlist.isSameAs(audioService
              .getPlaylist())
              && playlist.isCurrentIndex(index);
          if (canChange) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(index), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(index), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every matched group, even one whose checks did nothing, reports the selection as consumed.
    return true;
  }

  /**
   * Inflates the control stub, wires each control to onClick, restores track-info and menu state
   * from the bundle and reads the autoplay request. It then obtains the playlist: expandable
   * playlists are loaded through the playlist manager, or an expansion already running is awaited,
   * while others are built here from resource arrays. Playback state comes later, from the service
   * bound in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager
        .getInstance(this);

    setToolbarTitle(R.string.Audio627043_activity_title);
    ViewStub musicControls = findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout file.
      musicControls.setInflatedId(View.NO_ID);
      View inflatedView = musicControls.inflate();
      if (inflatedView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    // recyclerView is used without a null check here and throughout, so the layout must contain
    // R.id.recycler.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoRefreshNeeded = false;

    if (accentColor == -1) {
      accentColor = AppUtils.getAccentColor(this);
    }

    // Restores the fields written by onSaveInstanceState; a pending track-info item marks that the
    // saved playlist should not be reused on the load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        trackInfoRefreshNeeded = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState
          .getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState
          .getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState
          .getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt(
          "TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState
          .getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The launcher's AutoPlayTrack extra, -1 when absent.
      autoPlayTrack = intent
          .getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra(
          "fromNotification", false);
    } 
    autoPlayFirst = false; 
    // While the manager is loading or expanding, the activity waits for its broadcast instead of
    // starting another load.
    boolean notLoading = !Audio627043_PlaylistManager.isLoadingOrExpanding(this);

    if (notLoading) {
      playlistExpandable = Playlist.isExpandable(this, 
          R.array.Audio627043_track_types, 
          R.array.Audio627043_track_files);

      // Expandable playlists arrive later through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
      // broadcast, and needRefreshAction keeps the refresh item in the menu.
      if (playlistExpandable) {
        needRefreshAction = true;

        // A day is the oldest saved playlist accepted.
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

        // When track info is showing or pending, 0 is passed as the maximum age instead of a day.
        if (showingTrackInfo || trackInfoRefreshNeeded) {
          maxAgeMillis = 0;
        }

        loadPlaylist(maxAgeMillis);
      } else {
        // Not expandable: the playlist is built right away from the four resource arrays with the
        // stored modes and the class name as id, then shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio627043/playlist_2";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
            this,
            R.array.Audio627043_track_files,
            R.array.Audio627043_track_titles,
            R.array.Audio627043_track_descriptions,
            R.array.Audio627043_track_types);
        resourceBuilder.updateMode = UpdateMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistAdapter();
      }
    } else {
      // During a running load a fresh start still computes expandability; after recreation the
      // restored values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist
            .isExpandable(
                this,
                R.array.Audio627043_track_types,
                R.array.Audio627043_track_files); 
        needRefreshAction = playlistExpandable;
      }
      // Only an expansion shows progress in the refresh item.
      if (Audio627043_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      } 
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = 
        findViewById(R.id.contentAdLayout); 
    AdLoader.load(this, adLayout);

    // "window" is the WINDOW_SERVICE name.
    WindowManager windowManager = (WindowManager) getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme read its colors from the toolbar theme.
    applyToolbarTheme(-1);
  }

  private int toolbarColor;

  /**
   * Colour callback from the base class: the background colour goes to the controls' container,
   * the text colour is passed on to tint the controls.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A backgroundColor of -1 leaves the controls' background unchanged.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  /**
   * Picks primaryColor from the argument, or for -1 from the toolbar theme attribute;
   * secondaryColor derives from it through the same theme, else equals primaryColor. Primary tints
   * play, pause, prev, next, the title and both time labels; secondary tints the shuffle and
   * repeat indicators, whose update methods switch them to primary when active.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeAttrs.getResourceId(this,
          R.attr.toolbar_theme);
      // With no toolbar theme and a color of -1, primaryColor keeps its previous value.
      if (toolbarThemeId != 0) {
        color = ThemeAttrs
            .getPrimaryColor(ThemeAttrs
                .getTheme(this, toolbarThemeId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;

    int toolbarThemeResId = ThemeAttrs.getResourceId(this,
        R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      secondaryColor = ThemeAttrs
          .getSecondaryColor(
              ThemeAttrs.getTheme(this, toolbarThemeResId),
              primaryColor);
    }

    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(primaryColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }


    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryColor);
    }
  }

  /**
   * Dialog 3 is an indeterminate progress dialog shown during a track-info lookup; cancelling it
   * stops the task and removes the dialog so it is rebuilt next time. Dialog 2 shows the fetched
   * info in an inflated view, and closing it by OK or cancel clears showingTrackInfo so it is not
   * brought back after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 3:
        String message = getString(R.string.getting_track_info);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(
                  DialogInterface dialog) {
                // The task is cancelled and the dialog removed only when a task is running.
                if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  removeDialog(3);
                }
              }
            });
        dialog = progressDialog;
        break;
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = 
            new AlertDialog.Builder(
                this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(
                          DialogInterface dialog,
                          int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(
                          DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    })

                .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Shows share as an action with an icon, or removes it when shareMenuEnabled is off; keeps the
   * refresh item only when needRefreshAction, starting its progress view if a request was
   * deferred.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
  }

  /**
   * Cancels any lookup and drops the service reference; the service itself is unbound earlier, in
   * onStop.
   */
  @Override
  public void onDestroy() {

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Repeat items need a playlist; the shuffle items set the mode but report unhandled, so the
   * superclass also sees them. Share builds its text from the service's now-playing text plus the
   * uri of a url item when the service has a track, else from the playlist's current item, else
   * from the app title.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK,
              null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.share:
        String shareText = "";

        if (audioService != null
            && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // A no_track text is not shared as a title, leaving room for the uri or the app title
          // fallback.
          if (title != null
              && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrl()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        } else if (playlist != null
            && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist
              .getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              AppUtils.getAppTitle(this, accentColor));
        }

        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.TEXT", shareText);

        startActivity(share);
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so the rebuilt list can return to it through
        // restoreScrollPosition.
        saveScrollPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        // This item only shows the no_current_track toast.
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    // Unhandled items, including both shuffle items, fall through to the superclass.
    return !handled ? super.onOptionsItemSelected(item) : true;
  }  

  /**
   * Persists the scroll position and the playlist's state and current track every time the
   * activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * Dialog 2 copies the stored track-info fields into its view, hiding each heading, line and text
   * trio whose value is empty; the title row stays, with a placeholder when empty. Dialog 3 starts
   * the lookup for gettingTrackInfoItem: live streams are fetched by uri through Fetcher, assets
   * read through an AssetFileDescriptor, other items by uri through FileTrackInfoTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Nothing is filled when the dialog is not meant to be showing or its view was never
      // inflated.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      TextView titleView = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.title_text);
      if (titleView != null) {
        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title);
        titleView.setText(title);
      }

      View artistHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.artist_text);
      // Example: an empty artist hides the artist heading, line and text together, so no empty
      // section remains.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.album_heading);
      View albumLine = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.album_line);
      TextView albumText = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.year_heading);
      View yearLine = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.year_line);
      TextView yearText = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.shoutcast_line);
      TextView shoutcastText = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.description_line);
      final TextView descriptionText = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = trackInfoView.findViewById(com.mivorio.dev781143.app1025427.R.id.scrollview);
          // The description is the last section, so returning here skips only the scroll restore.
          if (scrollView == null) {
            return;
          }
          // Posted so the scroll runs after layout, when the text's height is known and
          // trackInfoScrollY can be reached.
          scrollView.post(new Runnable() {
            @Override
            public final void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // A null item means there is nothing to look up; the dialog is removed by a posted runnable
      // rather than during its own preparation.
      final AudioItem item = gettingTrackInfoItem;
      if (item == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public final void run() {
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          });
        }
        return;
      }

      // For live streams, lastBadUri holds the uri whose fetch last returned a bad status. That
      // same uri is not fetched again, and the dialog opens with an empty result.
      if (item.source.isLive()) {
        if (differsFromLastBad(item.uri)) {
          gettingTrackInfoItem = item;
          Fetcher task = new Fetcher(new TrackInfoFetchListener(this, item));
          trackInfoTask = task;
          task.execute(new String[] { item.uri });
        } else {
          // The same bad uri is not fetched again; TrackInfoRunnable handles the item instead.
          handler.post(new TrackInfoRunnable(this, item));
        }
      } else {
        gettingTrackInfoItem = item;
        InfoCallback listener = new TrackInfoLoadedCallback(this, item);

        // Asset paths are relative to the playlist's folder when it is non-empty: folder "music"
        // and uri "a.mp3" open "music/a.mp3".
        if (item.isAsset()) {
          AssetMetadataTask task = new AssetMetadataTask(listener);
          trackInfoTask = task;
          try {
            String folder = (playlist != null) ? playlist.folder : null;
            String fullFile = item.uri;
            if (folder != null && !"".equals(folder)) {
              fullFile = playlist.folder + "/" + item.uri;
            }
            AssetFileDescriptor assetFd = getAssets()
                .openFd(fullFile);
            task.execute(new AssetFileDescriptor[] { assetFd });
          } catch (IOException e) {
            // When the asset cannot be opened, the lookup state is cleared and
            // TrackInfoErrorRunnable is posted.
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new TrackInfoErrorRunnable(this));
            }
          }
        } else {
          FileTrackInfoTask task = new FileTrackInfoTask(
              listener);
          trackInfoTask = task;
          task.execute(new String[] { item.uri });
        }
      }
    }
  }

  /**
   * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
   * current modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        MenuItem currentItem = shuffleModeSubMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (currentItem != null) {
          currentItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case OFF:
          default:
            repeatItemId = R.id.repeat_mode_off;
            break;
          }
        MenuItem currentItem = repeatModeSubMenu.findItem(repeatItemId);
        if (currentItem != null) {
          currentItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the menu groups passed by checkRingtonePermission; a grant sets the
   * pending track as the matching ringtone type. The pending pair is cleared afterwards in every
   * case, including a denial and codes this activity does not own.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty result array means the request was interrupted, and it counts as a denial.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex,
              RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return to the foreground an expandable playlist is resynced: an EXPANDED status runs
   * another expansion, a SAVED one reloads the saved file with a one-day age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio627043_PlaylistManager
          .getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves what onCreate restores. The dialog's scroll offset is read from the live view and
   * written only while dialog 2 is showing; otherwise no TrackInfoScrollY entry is stored and
   * onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView
          .findViewById(com.mivorio.dev781143.app1025427.R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service unless it is bound or binding, then registers the three local
   * receivers. Each receiver is created only when null, and onStop unregisters and nulls it, so
   * every start registers each one once.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerMode(this);
    if (!serviceBound && !serviceBindPending) {
      serviceBindPending = true;
      // This intent only identifies the service to bind; bindService does not deliver it to
      // onStartCommand.
      Intent startIntent = new Intent(
          "com.mivorio.dev781143.app1025427.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra(
          "com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE",
          0);
      bindService(startIntent, serviceConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, intentFilter);
      }
    }

    // Draws the current state now; while the bind is still pending, the connection callback
    // redraws once the service arrives.
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels
   * cacheTask, unbinds, unregisters the receivers, drops the cached title and seek bar views and
   * ends the refresh progress.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio627043_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // serviceBindPending, not serviceBound, decides the unbind, so a bind still in flight is also
    // undone.
    if (serviceBindPending) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * Environment.MEDIA_MOUNTED is the string "mounted".
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return "mounted".equals(state);
  }

  /**
   * True for a non-null uri other than lastBadUri; a null uri gives false.
   */
  private boolean differsFromLastBad(String uri) {
    return uri != null && !uri.equals(lastBadUri);
  }

  /**
   * Null-safe test that the bound service holds a playlist isSameAs this activity's.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Asks the playlist manager to load the saved JSON file with maxAgeMillis as its age limit; the
   * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent(
        "com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.action.LOAD",
        null, this, Audio627043_PlaylistManager.class);
    loadIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
            "Audio627043_playlist.json");
    loadIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(loadIntent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Moves the playlist's current index, then, only if the adapter has an item at that index and a
   * service reference exists, gives the service this playlist and sends a PLAY intent for the
   * index. If the connection flag is down it binds again and returns, leaving the redraw to
   * onServiceConnected.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem item = null;

    // The item comes from the adapter, so before the list is shown the method returns after only
    // moving the index.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item == null) {
      return;
    }
    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumePlayback(false);

    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
    playIntent.putExtra(
        "com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", index);
    startService(playIntent);

    // Makes the next setTrackTitle look up the title view again.
    titleView = null;

    if (!serviceBound) {
      serviceBindPending = true;
      bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      return;
    }

    updatePlaybackUi();
  }

  /**
   * Creates or repoints the adapter, restores the scroll position, then consumes a pending
   * autoplay. The requested track, or the first track, plays when the service is stopped, or
   * paused on a different playlist; a paused session of the same playlist is left to resume.
   * autoPlayTrack is reset to -1 either way.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio627043));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
          .getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist == null) {
      return;
    }

    if (audioService == null) {
      return;
    }

    if (autoPlayTrack >= 0) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean sameTracks = playlist.isSameAs(servicePlaylist);
      if (audioService.isStopped()) {
        playTrack(autoPlayTrack);
      } else if (audioService.isPaused() && !sameTracks) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    } else if (autoPlayFirst) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean sameTracks = playlist.isSameAs(servicePlaylist);
      if (audioService.isStopped()) {
        playTrack(0);
      } else if (audioService.isPaused() && !sameTracks) {
        playTrack(0);
      }
    } else {
      return;
    }
    // autoPlayFirst is cleared only when one of the branches above ran.
    autoPlayFirst = false;
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.isDebugEnabled();
      // When the service already holds this exact instance only the state is copied; otherwise the
      // new playlist must have the same tracks as the service's, or nothing changes.
      if (!servicePlaylist.isIdentical(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) {
          return;
        }
        // The service's index is kept when the new playlist has the same item there; else the
        // current item is searched, first as an item, then by uri. Example: the service at index 3
        // playing X, with X at index 5 in the new list, moves the new list to 5.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
            audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currentItem.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index of -1 or out of range leaves the new playlist's own current index.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playerState = audioService.getState();
    }
    // Also reached when the service had no playlist, which then adopts the new one.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Hands the manager a playlist built with only the storage key, modes and class id, then asks it
   * to expand the four resource arrays into it and save the result to the JSON file. The result
   * arrives as PLAYLIST_EXPANDED, and the refresh progress shows until then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio627043_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.storageKey = "Audio627043/playlist_2";
    builder.updateMode = UpdateMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();

    Audio627043_PlaylistManager.setLoadedPlaylist(builder.build());

    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio627043_track_files);
    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio627043_track_titles);
    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio627043_track_descriptions);
    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio627043_track_types);
    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
            "Audio627043_playlist.json");
    expandIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

    startService(expandIntent);

    showRefreshAction();
  }

  /**
   * Named preferences holding REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences(
        "com.mivorio.dev781143.app1025427.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Activity-private preferences holding listIndex, playerState and currentTrack.
   */
  private SharedPreferences getSharedPreferences() {
    return getPreferences(Context.MODE_PRIVATE);
  }

  /**
   * The stored preference wins; the playlist, then the service, then OFF apply only when
   * loadRepeatMode returns null, which happens only without a preferences object.
   */
  private Playlist.RepeatMode getRepeatMode() {
    RepeatMode mode = loadRepeatMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    ShuffleMode mode = loadShuffleMode();

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * A missing key reads as OFF, so a value exists whenever the preferences do.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE",
          RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(name);
    }

    return mode;
  }

  /**
   * A missing key reads as SEQUENTIAL, so getShuffleMode's fallbacks run only without preferences.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name());
      mode = ShuffleMode.valueOf(name);
    }

    return mode;
  }

  /**
   * Scrolls to the stored first visible row, 0 when nothing was stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getSharedPreferences();
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible (-1), together with the
   * playlist's player state and current index; commit writes synchronously.
   */
  private void saveScrollPosition() {
    if (layoutManager == null) {
      return;
    }

    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) {
      index = 0;
    }

    SharedPreferences prefs = getSharedPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState",
              playlist.playerState.name());
          editor.putInt("currentTrack",
              playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE intent starts it, so the
   * manager can find it when handling the intent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.action.SAVE",
        null, this, Audio627043_PlaylistManager.class);
    saveIntent
        .putExtra(
            "com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
            "Audio627043_playlist.json");
    Audio627043_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator, persists the name and
   * toasts the message; menu choices pass null so no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Final step of the ringtone chain: checks external storage, the playlist, the item, live
   * streams, and telephony for TYPE_RINGTONE only, toasting the reason when a check fails, then
   * hands the item, folder and type to SetRingtoneService. getRingtoneTypeName supplies the type's
   * name for the messages.
   */
  private void setRingtone(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(index)) {
      item = playlist.getItem(index);
    }

    if (item == null) {
      Toast.makeText(this,
          R.string.error_could_not_get_selected_item,
          Toast.LENGTH_LONG).show();
      return;
    }

    if (item.source.isLive()) {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_live_stream,
              getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    } else {
      boolean hasPhoneService = hasPhoneService();
      if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
      } else {
        Intent intent = new Intent(this,
            SetRingtoneService.class);
        intent.putExtra(
            "com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM",
            item);
        intent.putExtra(
            "com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra(
            "com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE",
            type);
        startService(intent);
      }
    }
  }

  /**
   * Choosing SHUFFLE reshuffles the activity's playlist; SEQUENTIAL only sets the mode field. The
   * service's playlist gets the same mode, then the indicator, the stored preference and the
   * optional toast follow.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // The service's playlist is reshuffled only when sharesOrder reports that its tracks
        // differ from the activity's.
        if (playlist == null || !servicePlaylist.sharesOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Looks up the total time label on first use.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * The same listener serves OK and Cancel and tells them apart by its which argument.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * First step when WRITE_SETTINGS is missing: records the pending pair and, on OK, opens this
   * package's MANAGE_WRITE_SETTINGS screen with request code 50, which onActivityResult checks
   * for.
   */
  private void requestSettingsPermission(int requestCode, int index) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = index;

    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog,
              int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri
                    .parse("package:com.mivorio.dev781143.app1025427"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }

          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Stops a track-info lookup that is still running, as cancelling dialog 3 does.
   */
  void stopFetchTrackInfo() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
  }

  /**
   * Drops the track-info dialog, so that the next showDialog(2) builds it again.
   */
  void dismissTrackInfoDialog() {
    removeDialog(2);
  }

  /**
   * The fields are set: the dialog shows them from the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Takes a live stream's fetch result. It clears the lookup state at once, then on the main
   * thread removes the progress dialog, fills the track-info fields and shows dialog 2. With a
   * result the title gains the stream's song title after a blank line and a listener block lists
   * status, listener counts, peak and maximum listeners and bitrate; artist, album and year are
   * always cleared.
   */
  void showTrackInfo(final AudioItem item,
      final FetchResult result) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          String shoutcast = "";
          // FetchResult.empty() is compared by reference, so only that instance counts as the
          // empty result.
          if (result != null && result != FetchResult.empty()) {
            String lineSeparator = System
                .getProperty("line.separator");

            String shoutcastDescription = result.getSongTitle();
            // Example: title "Radio" with song "Tune" becomes "Radio", two line separators, then
            // "Tune".
            if (shoutcastDescription.length() > 0) {
              trackInfoTitle = item.title + lineSeparator
                  + lineSeparator
                  + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // A result.status of 0 shows offline; any other value shows online.
            shoutcast += getString(result.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline)

                + lineSeparator

                + getString(R.string.metadata_current_listeners,
                    new Object[] {
                        result.currentListeners,
                        result.uniqueListeners })

                + lineSeparator

                + getString(R.string.metadata_peak_listeners,
                    new Object[] { result.peakListeners })

                + lineSeparator

                + getString(R.string.metadata_max_listeners,
                    new Object[] { result.maxListeners })

                + lineSeparator

                + getString(R.string.metadata_bitrate,
                    new Object[] { result.bitrate });

          } else {
            trackInfoTitle = item.title;
          }

          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(item.uri);
        }
      });
    }
  }

  /**
   * Swaps the refresh item for the refresh_progress layout when the item exists.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      // The menu is not created yet; start once it is.
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh item and drops any deferred request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  /**
   * Re-reads the seek bar and redraws from the service. With no service, or a service playing
   * another playlist, the controls reset to 0:00 and the no_track title, blinking stops and the
   * list redraws. Otherwise the bar gets duration and position, the title comes from the service
   * only if none is shown, the progress loop starts while playing, and a new seek listener
   * forwards user drags.
   */
  private void updatePlaybackUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || !isCurrentPlaylistPlaying()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);

    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());

      // The service's text replaces the title only when the view is not looked up yet, no text was
      // set or no_track is shown; other text, such as an error message, stays.
      if (titleView == null || statusText == null
          || statusText.equals(getString(R.string.no_track))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      String currentTime;
      if (position != -1) {
        seekBar.setProgress(position);
        currentTime = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
        currentTime = "0:00";
      }
      setCurrentTime(currentTime);

      int seekDuration = audioService.getDuration();
      setTotalTime(seekDuration != -1 ? TimeFormatter.format(seekDuration) : "0:00");

      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar,
          int position, boolean fromUser) {
        // Only user drags seek; setProgress calls made by this code pass fromUser false and are
        // ignored.
        if (fromUser && audioService != null) {
          if (isCurrentPlaylistPlaying()) {
            audioService.seekTo(position);
          }
          setCurrentTime(TimeFormatter.format(position));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Play and pause are shown alternately; pause appears only when isPlaying and this playlist is
   * in the service, so a service playing another playlist still leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPlay = !isPlaying;
    if (isPlaying) {
      showPlay = !isCurrentPlaylistPlaying();
    }
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  // Stops blinking the elapsed time and leaves it visible.
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, both in primaryColor.
   */
  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator == null) {
      return;
    }

    switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_one_black_24dp));
        indicator.setColorFilter(primaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeAttrs.getColor(this,
            R.attr.colorPrimary));
        indicator.setColorFilter(primaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable is set.
   */
  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator == null) {
      return;
    }

    switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        indicator.setColorFilter(primaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(
            R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(secondaryColor,
            PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Acts on service broadcasts only while the service plays this activity's playlist, dropping the
   * rest. Registered in onStart and removed in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED"
          .equals(action)) {
        String state = intent
            .getStringExtra("com.mivorio.dev781143.app1025427.extra.STATE");
        intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);

        // The STATE extra is a PlaybackState name; each state sets buttons, blinking, progress and
        // title, and the list is redrawn after any state change so row states follow.
        switch (PlaybackState.valueOf(state)) {
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // Stopped clears a real title to "" but leaves the no_track text.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView
            .getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent
              .getIntExtra(
                  "com.mivorio.dev781143.app1025427.extra.SEEK_POSITION",
                  0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String nowPlayingText = intent
            .getStringExtra("com.mivorio.dev781143.app1025427.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, new text is blanked if a real title is
        // shown, and shown if no_track is.
        if (nowPlayingText == null
            || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == PlaybackState.Stopped) { 
          if (statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev781143.app1025427.broadcast.ERROR"
          .equals(action)) {
        String errorMessage = intent
            .getStringExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE");
        // Errors replace the title, so statusText then holds the message.
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Background pass that reconciles each playlist item's cache record with files on disk and with
   * playback. Downloaded items lose their pin unless offline keeping is on and the file exists;
   * items marked DOWNLOADED are pinned when the file exists, else reset to NONE. With a service,
   * queued items may auto-download, stale PLAYING or STREAMING marks become STOPPED, and the
   * current item is marked by playback state. activity must be set before execute.
   */
  final class CacheTask extends AsyncTask<Void, Void, Boolean> {
    Audio627043 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task leaves the views untouched.
      if (isCancelled()) {
        return;
      }

      if (result && 
          activity.recyclerView != null) { 
        RecyclerView.Adapter adapter = activity.recyclerView
            .getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean modified = false;
      if (activity.playlist != null
          && activity.audioCacheService != null) {
        boolean keepOfflineFiles = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          Playlist servicePlaylist = activity.audioService.getPlaylist();
          boolean playlistPlaying = activity.playlist.isSameAs(servicePlaylist);
          // When another playlist plays, rows are compared with the AudioItem.empty() placeholder
          // instead of the service's item.
          AudioItem currentItem = playlistPlaying 
              ? activity.audioService.getCurrentItem() 
                  : AudioItem.empty();
          int count = activity.playlist.size();
          int i = 0;
          while (i < count) {
            // Checked per item so a cancel from onStop stops the loop between items; the flag
            // gathered so far is returned.
            if (isCancelled()) {
              return modified;
            }
            AudioItem item = activity.playlist
                .getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item
                  .matches(currentItem);
              if (activity.audioCacheService.isLoaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService
                    .getItem(uri);

                if (cacheItem.downloaded) {
                  boolean validPin = false;
                  // A pin survives only when keeping offline files is enabled, the record names a
                  // file and that file exists.
                  if (keepOfflineFiles
                      && activity.audioCacheService != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService
                        .getFilePath(uri);
                    File file = new File(filePath);
                    validPin = file.exists();
                  }
                  if (!validPin) {
                    activity.audioCacheService
                        .setPinned(uri, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validDownload = false;
                  if (keepOfflineFiles
                      && activity.audioCacheService != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService
                        .getFilePath(uri);
                    File file = new File(filePath);
                    validDownload = file.exists();
                  }
                  if (validDownload) {
                    activity.audioCacheService
                        .setPinned(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri,
                        CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload
                    && state == CacheItem.CacheState.QUEUED) {

                  if (item.isRemote() && !item.source.isLive()) {
                    activity.audioCacheService
                        .download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playlistPlaying || !isCurrentItem)) {
                  activity.audioCacheService.setStatus(
                      uri,
                      CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // The current row's mark follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (playlistPlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                        .setStatus(
                            uri,
                            CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService
                        .setStatus(
                            uri,
                            CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService
                      .setStatus(
                          uri,
                          CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
            i++;
          }
        } else {
          // Without a service only the disk checks run.
          int count = activity.playlist.size();
          int i = 0;
          while (i < count) {
            if (isCancelled()) {
              return modified;
            }
            AudioItem item = activity.playlist
                .getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isLoaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService
                    .getItem(uri);
                if (cacheItem.downloaded) {
                  boolean validPin = false;
                  if (keepOfflineFiles
                      && activity.audioCacheService != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService
                        .getFilePath(uri);
                    File file = new File(filePath);
                    validPin = file.exists();
                  }
                  if (!validPin) {
                    activity.audioCacheService
                        .setPinned(uri, false);
                    modified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validDownload = false;
                  if (keepOfflineFiles
                      && activity.audioCacheService != null
                      && cacheItem.fileName != null
                      && cacheItem.fileName.length() > 0) {
                    String filePath = activity.audioCacheService
                        .getFilePath(uri);
                    File file = new File(filePath);
                    validDownload = file.exists();
                  }
                  if (validDownload) {
                    activity.audioCacheService
                        .setPinned(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri,
                        CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
              }
            }
            i++;
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return modified;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the playlist from the
   * manager's static slot with the current modes, sync it with the service, show it, and hand it
   * to the service when it was active; LOADED also saves it back and redraws playback, EXPANDED
   * ends the refresh progress. NOT_LOADED falls back to expanding.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // playlistActive is judged against the old playlist, before this.playlist is replaced; a
        // service with no playlist counts as active.
        boolean playlistActive;
        if (audioService == null) {
          playlistActive = false;
        } else {
          if (audioService.getPlaylist() != null 
              && !audioService.getPlaylist().isSameAs(
                  Audio627043.this.playlist)) {
            playlistActive = false;
          } else {
            playlistActive = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio627043_PlaylistManager
            .getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null
              && isCurrentPlaylistPlaying()
              && audioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved playlist, so it is rebuilt by expanding the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean playlistActive;
        if (audioService == null) {
          playlistActive = false;
        } else {
          playlistActive = audioService.getPlaylist() == null
              || audioService.getPlaylist().isSameAs(
                  Audio627043.this.playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio627043_PlaylistManager
            .getLoadedPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistActive) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev781143.app1025427.Audio627043.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String statusString = intent
            .getStringExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS");
        // Only ERROR_EXPANDING affects the UI, by ending the refresh progress.
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus
              .valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered for RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
   * started.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET"
          .equals(action)) {
        "com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR"
            .equals(action);
      }
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for the toasts; any other type throws
   * IllegalArgumentException, so callers pass only the three types.
   */
  private String getRingtoneTypeName(int type) {
    int id = 0;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }
}
