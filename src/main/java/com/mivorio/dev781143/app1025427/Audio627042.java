/*
 * Shows one screen's playlist in a RecyclerView with playback, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService that may share the same Playlist object. The
 * playlist is built from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio627042_PlaylistManager and picked up from its static getter when a local broadcast says it
 * is ready. onStart binds the service and registers receivers; onStop saves an expandable
 * playlist, unbinds and unregisters. Shuffle and repeat live in private preferences and override
 * the playlist's modes; context menu groups download, share, set system sounds and open a track
 * info dialog filled by background tasks.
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
 * This activity is the click and context menu listener for its own adapter, which
 * refreshPlaylistView builds with this activity in both roles; the adapter reports row positions,
 * and negative ones are dropped in onItemClick.
 */
public class Audio627042 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Key used to store the shuffle mode
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Key used to store the repeat mode
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids handed to showDialog and removeDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show; any other id goes to the base activity, so
     * changing a value means changing both switch statements.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;

    private static boolean enabled = true;

    /**
     * Used to check that the parent activity is reachable
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Both are set in onCreate. Several methods, such as updatePlayerUi, playTrack and the
     * receivers, call recyclerView.getAdapter() without a null check, so they rely on onCreate
     * having run and on the layout holding the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * audioService comes from the binder's reference and may be null even while serviceBound is
     * true. serviceBindRequested is set as soon as bindService is called in onStart or playTrack,
     * before the connection arrives, and onStop clears it together with serviceBound after
     * unbinding. onServiceDisconnected clears only serviceBound, so audioService keeps its old
     * value until the next connection or onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Filled only by cacheConnection. Context menu groups 11, 12 and 19 start AudioCacheService
     * with an intent when this is null, while groups 13 and 18 act on the cache only when it is
     * set; CacheSyncTask reports no change when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cancelled and nulled in onStop. The task reads this activity's playlist and both services
     * from a background thread through its activity field.
     */
    private CacheSyncTask syncTask;

    /**
     * Track information shown in the track info dialog
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog as ScrollView.getScrollY reports it. It is
     * captured in onSaveInstanceState only while the dialog shows, read back in onCreate, and
     * applied by a posted scrollTo in onPrepareDialog; showTrackInfo and resetTrackInfo set it
     * back to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Item to get metadata for
     */
    AudioItem pendingTrackItem;
    /**
     * Async task to get metadata for the selected track
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose metadata could not be read
     */
    volatile String lastBadUri;
    /**
     * Whether the playlist holds an entry that the playlist manager expands
     */
    private boolean playlistExpandable;
    /**
     * Set when a refreshed playlist should start its first track once the service is available.
     */
    private boolean autoPlayFirst;
    /**
     * Null whenever unregistered. onStart creates and registers a receiver only while the field is
     * null and onStop unregisters it and nulls the field, so repeated starts never register twice.
     * setRingtoneReceiver and playlistManagerReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean retainingInstance;

    int accentColor = -1;

    /**
     * Refresh item of the current options menu, or null when the playlist is not expandable or no
     * menu has been built yet. showRefreshAction and hideRefreshAction swap its action view
     * between the progress layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the options menu existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set from playlistExpandable on a
     * start without saved state and read back from the saved state after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo fills the fields until the dialog's OK button or a cancel
     * clears it. Saved in the instance state, so a recreated activity knows an info dialog is
     * being restored, which in onCreate also forces a maximum age of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * This reference can be swapped for the service's instance in playerConnection or for the
     * manager's instance in PlaylistManagerReceiver, so code that holds a Playlist across those
     * callbacks may be holding an instance this screen no longer shows.
     */
    private Playlist playlist;

    private AudioCacheInterface pendingLoader;

    /**
     * -1 means no sound request is pending. The type is 1, 2 or 3, matching the context menu
     * groups.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index for the pending sound request, -1 when none. It is always set and cleared
     * together with pendingRequestType, and onActivityResult runs the request only when neither is
     * -1.
     */
    private int pendingRequestTrack = -1;
    /**
     * Playlist manager receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Set in onCreate, before onStart registers the receivers. Receivers registered here get only
     * broadcasts sent through LocalBroadcastManager within this process, not system broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Last background colour from onToolbarSwatchReady, painted onto the music controls layout
     * when it arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string to tell
     * the placeholder from a real title or an error, and it is saved in the instance state so
     * onCreate can put the same text back.
     */
    private String statusText;
    /**
     * Content view of the info dialog, inflated by onCreateDialog and dropped by
     * dismissTrackInfoDialog. onPrepareDialog fills its views and onSaveInstanceState reads its
     * scroll position; both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Views looked up lazily. onStop clears seekBar and titleView so they are found again after a
     * restart, and playTrack clears titleView too; the time views and the two buttons stay cached
     * for the activity's life.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and then reused for every message.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls. applyThemeColors overwrites both before tinting, and
     * secondaryColor falls back to primaryColor when the toolbar theme gives no secondary colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches for context menu entries and their handlers; each entry is added and acted
     * on only while its switch is true. shareMenuEnabled instead decides whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time; every tick applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog work from metadata callbacks and from onPrepareDialog, so that work runs
     * after the current call returns. It is created while the activity is constructed, on the main
     * thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, -1 when none. Whichever of the service connection
     * or refreshPlaylistView first has both a playlist and a service resets it to -1, so the track
     * is not started a second time.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs on each bind. It refreshes the player UI, then reconciles playlists. If the service
     * holds a non-empty playlist that isSameAs ours, we adopt the service's instance so both sides
     * share one object. If the service holds no playlist or an empty one, ours is handed over. A
     * non-empty, different playlist is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder, which holds because the bind intents name
        // AudioService explicitly; the cast fails for any other binder.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is held through a reference that can be empty, so audioService may be
            // null even though serviceBound is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that connects already paused on this playlist gets the blinking current
            // time, just as a Paused broadcast would give it.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Swapping in the service's instance keeps selection changes made by the
                        // service visible in this list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The cast holds because refreshPlaylistView only ever installs a
                        // PlaylistAdapter; a null adapter means the list has not been shown yet
                        // and is simply skipped.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // A pending auto-play track wins over autoPlayFirst. Both are consumed here,
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // playTrack takes the item from the adapter, so auto-play here starts only
                    // once refreshPlaylistView has installed one; otherwise the selection moves
                    // but nothing plays, and the request is still consumed below.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are refreshed last because the shuffle and repeat fallbacks read the playlist
            // and service just settled above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag drops here. The old audioService reference stays until the next connection
        // replaces it or onDestroy nulls it, and onStop still unbinds because serviceBindRequested
        // is unchanged.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache file names are set as soon as the service connects, before any download request. A
     * disconnect drops the pending loader along with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The binder's reference must already hold the service, because loadCache is called on the
        // result without a check.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // From this point context menu groups 11, 12 and 19 call the service directly instead
            // of sending intents, and groups 13 and 18 can reach the cache. The two file names are
            // passed in this order on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio627042_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // Once onStop clears seekBar, or the service reference is gone, the runnable returns
            // without rescheduling, which ends the loop.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 marks an unknown position. The bar still receives -1 as progress, which
                // SeekBar clamps to its minimum, and the time text is reset to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself only while the service reports playing, so a pause or stop
                // ends the chain until updatePlayerUi posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Negative indexes come from rows without a position and are ignored.
     */
    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all. Group ids must match those handled in
        // onContextItemSelected, and the ringtone entry appears only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 opens the track info dialog. As in every group, the item id is the row
                // index, which onContextItemSelected reads back with getItemId.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row without an item gets only the generic header and no info entry, but the
                // sound and share entries are still added; their handlers then report that the
                // item could not be found.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627042_activity_title);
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
     * Returns parent class names
     *
     * @return parent class names array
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
        return parentChecker.isReachable(Audio627042.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The permission is checked again rather
        // than trusting the result code, and the stored request runs only if both values are set.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        // setAsSound stores the same two values again and then checks the storage
                        // permission. If that permission is granted, the sound is set and both
                        // values cleared; if not, they stay for onRequestPermissionsResult.
                        setAsSound(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            }
            break;
        }

        // Every result, including code 50, also reaches the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Our playlist is handed over before each play, and the track is the local
                // selection, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The action string comes from the service and the explicit component names its
                // class, so startService delivers the command to the same service class this
                // activity binds to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                // The same PLAYER_TYPE value 0 that onStart puts in the bind intent.
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as start commands, whichever playlist it is
                // playing.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this playlist, stepping goes through the service. Otherwise
            // only the local selection moves and the list redraws.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // previous and advance only move the local selection here. Nothing plays until
                // play is pressed, which then sends getCurrentIndex as the track.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap from any other mode turns
            // shuffle off. The toast text is the string matching the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id carries the track index given in onCreateItemContextMenu, and the group id picks
     * the action. Groups 1, 2 and 3 double as the sound type for setAsSound and as the permission
     * request code read back in onRequestPermissionsResult, so those three numbers must stay in
     * step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id is the row index added by onCreateItemContextMenu; an id of -1 skips every group
        // and goes straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            boolean handled = true;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // The write-settings check comes first; setAsSound then checks the storage
                        // permission separately, so setting a sound can need two grants.
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            // The type and index are stored before the dialog, so onActivityResult
                            // can replay the request once the settings screen returns.
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // getNowPlayingText already wraps its text in listening_to, so the
                                // fallback below builds the same sentence around the app title
                                // instead of the track. An empty result comes only from an item
                                // with neither title nor uri.
                                String shareText = getNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppTitle(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                // index now holds a message resource. The track index is not
                                // needed after this point.
                                index = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, index, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            index = R.string.error_no_playlist;
                            Toast.makeText(this, index, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            // ACTION_SEND is started without a chooser, so the system picks or
                            // asks for the receiving app.
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Only the item is stored. Showing the dialog triggers
                            // onPrepareDialog, which starts the matching metadata task for it.
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only remote, non-live tracks can be downloaded. A PLAY intent for this
                        // track is wrapped so playback starts once the download finishes. It
                        // carries the playlist id, the manager prefix, the title, and an intent
                        // that reloads the playlist from its JSON file.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            // Each PendingIntent takes a fresh request code, so the play and load
                            // intents do not replace earlier ones.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String currentTitle = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev781143.app1025427.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio627042_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TITLE", currentTitle);
                            }
                            Intent loadIntent = Audio627042_PlaylistManager.createLoadIntent(this,
                                    "Audio627042_playlist.json");
                            playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the PendingIntent directly.
                                // Otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as an
                                // extra, started through the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
                            // A plain download without playback: the bound service's download
                            // method, or a DOWNLOAD intent with AUTOPLAY false and no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling has no intent fallback and does nothing unless the cache service
                    // is bound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 take the same path: select and play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when the chosen row is the selected track of the
                        // playlist the service is playing.
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // The stored position resets for any row. Seeking to 0 happens only for
                        // the track the service is currently playing, and the list redraws only if
                        // something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // Progress is stored per uri in the cache service, so it can be
                                // cleared for rows that are not playing as well, as the else
                                // branch does.
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Like groups 11 and 12, deletion falls back to a DELETE intent
                                // when the cache service is not bound.
                                audioCacheService.deleteDownload(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
            // Group ids not listed here fall through to the base activity.
            return handled || super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The code below looks up views straight after this call, so the layout must already be in
        // place when super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627042_activity_title);

        ViewStub stub =
                findViewById(R.id.music_controls);

        if (stub != null) {
            // inflate replaces the stub in the hierarchy, so after this the controls are found by
            // their own ids rather than the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // On a new instance both fields are null, so the buttons are looked up here and cached for
        // updatePlayPauseButtons.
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide this view. It is used below without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter's contents do not change its
        // own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingDialog = false;

        // -1 marks the accent color as not yet resolved.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Keys here must match those written in onSaveInstanceState. A saved pending item means a
        // metadata fetch was running, which counts as a showing dialog and forces a zero maximum
        // age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Without a saved text the title view keeps its layout text until updatePlayerUi or a
            // broadcast sets one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. The value is consumed by the service connection or
            // by refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // On a first start of the playlist manager, expandable playlists are loaded through the
        // manager. Others are built directly from the resource arrays. The maximum age is 0 when a
        // dialog is being restored, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        if (!Audio627042_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627042_track_types,
                    R.array.Audio627042_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingDialog || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A list that is not expandable is complete from the resource arrays, so it is
                // built here without any round trip through the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist, so a built list and an expanded list of
                // this screen carry one id.
                builder.storageKey = "Audio627042/playlist_0";
                builder = builder.fromResources(this, R.array.Audio627042_track_files,
                        R.array.Audio627042_track_titles,
                        R.array.Audio627042_track_descriptions,
                        R.array.Audio627042_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // playlist is still null here, so getShuffleMode and getRepeatMode return the
                // stored preferences, or their defaults, rather than any list's own modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();
                // With playlist set, this installs the adapter and restores the scroll position.
                // Auto-play waits for the service connection when no service is bound yet.
                refreshPlaylistView();

            }
        } else {
            // A restored bundle already carries playlistExpandable and needRefreshAction, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio627042_track_types,
                                R.array.Audio627042_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is still expanding, the spinner is requested now; without a menu
            // it is remembered in progressWhenReady and shown once the menu is built.
            if (Audio627042_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are loaded into contentAdLayout now and again whenever the base class calls
        // onDelayedAdLoad.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // later calls it again with the swatch accent.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog provides the container. The view
                // is kept in trackInfoView so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so the dialog is not re-shown
                                // after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling stops the running task. The dialog is removed rather than dismissed, so
            // the next showDialog builds it fresh.
            case DIALOG_GETTING_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * Called when {@link ProgressDialog} is cancelled
                     * @param dialog The dialog
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // metadataTask holds whichever of Fetcher, AssetMetadataTask or
                        // FileTrackInfoTask onPrepareDialog started. When it is already null, as
                        // after the asset error path, cancelling changes nothing here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            // Kept so the spinner can be shown and hidden later without looking the item up again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // Dropping the reference makes pending work that checks it, such as seekRunnable, find no
        // service and stop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is rebuilt.
            case R.id.refresh: {
                // The position is saved first so restoreListPosition, run by refreshPlaylistView
                // when the expanded list arrives, brings the list back to the same rows.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one handled stays false and the base class
                // gets the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            // handled stays false, so shuffle items also reach super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text plus a shareable uri. Otherwise it uses
                // the local selection, and as a last resort the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now-playing text Song and a current item whose isUrl is true give
                    // the listening_to sentence for Song, one space, then the item's uri; with no
                    // text, only the uri is shared.
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText returns the wrapped text or an empty string, and the empty
                    // case is caught by the check below.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Stop from the options menu is sent whatever playlist the service is playing,
                    // unlike context menu group 17, which checks the playlist and the row first.
                    startService(intent);
                }
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so a restart can restore it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section is hidden, with its heading and divider, when its value is null or
                // empty. A missing title shows the no-title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description section restores the scroll offset; the other
                            // sections set their text and visibility only.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out. A
                                // scroll set before layout would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Metadata loading starts here rather than in onCreateDialog, because this runs on
            // every showDialog, including the re-show after a rotation. A restored
            // pendingTrackItem therefore restarts the fetch.
            case DIALOG_GETTING_METADATA: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are fetched only when their uri differs from the last one that
                    // failed. A known-bad uri goes straight to an empty result.
                    if (item.source.isLive()) {
                        if (this.differsFromLastBad(item.uri)) {
                            // Stored again so onSaveInstanceState keeps the item while the fetch
                            // runs, which lets a recreated activity restart it.
                            this.pendingTrackItem = item;
                            Fetcher fetcher = new Fetcher(new Audio627042FetchListener(this, item));
                            metadataTask = fetcher;
                            fetcher.execute(item.uri);
                        } else {
                            // showTrackInfo clears the task fields and posts the removal of the
                            // progress dialog, so the dialog being prepared closes just after it
                            // opens and the info dialog follows.
                            this.showTrackInfo(item, FetchResult.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;
                        InfoCallback listener = new Audio627042InfoCallback(this, item);
                        // Asset uris are relative to the playlist folder. An empty or null folder
                        // means the asset root.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folderName = (playlist != null) ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                // openFd throws for a missing asset or one stored compressed in
                                // the package, and the catch below then ends the fetch. On success
                                // the descriptor passes to the task, which closes it.
                                assetTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                // Posted so the progress dialog is removed after this preparation
                                // call returns, not from inside it.
                                if (handler != null) {
                                    handler.post(new Audio627042TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read from their uri by
                            // FileTrackInfoTask, with the same callback as the asset path.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch, which can happen after a restore. The stale progress
                    // dialog is removed once preparation has finished, and the user is told.
                    if (handler != null) {
                        handler.post(new Audio627042ErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked state is set each time the menu is shown, so it follows the effective mode,
        // including stored preferences.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int id =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Starts at the OFF item, which is kept when the mode matches none of the cases.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that setAsSound passed as request codes, and
     * each maps to its RingtoneManager type. The pending track must still hold the index stored by
     * setAsSound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults counts as denied. Whatever the outcome, both pending
                // values are cleared after the switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // If we don't handle the code, pass it to the base methods
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, handled or not, so a later result
        // cannot reuse a stale track index.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart. An expanded list is expanded again, and a
        // saved one loads with a maximum age of 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdLoader.reset();
            // Only EXPANDED and SAVED act; any other status leaves the current list as it is.
            PlaylistStatus status = Audio627042_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch runs, so onCreate finds null after an ordinary save and does
        // not reopen the progress dialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        // Saved so a spinner that was requested before the menu existed is still shown after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds only once. serviceBindRequested stops a second bind while one is still pending. Each
     * receiver is registered only if absent and unregistered in onStop, so start and stop calls
     * stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on every start so a change made elsewhere takes effect.
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev781143.app1025427.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection arrives
            // even when nothing is playing.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Five player broadcasts with the default category; AudioServiceReceiver ignores them
            // all unless this screen's playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held now; the connection
        // callback refreshes them again once the bind completes.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio627042_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBindRequested)
        {
            // Unbinds whenever a bind was requested, even if the connection never arrived, which
            // keeps bind and unbind calls paired.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // These views are looked up again after a restart.
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so no spinner comes back after a restart unless a refresh
        // starts again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // -1 means no background color was found, and the controls keep their current background.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent is applied even when background is -1; applyThemeColors treats an accent of
        // -1 as a request for the toolbar theme's colours.
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout; the code here expects it to contain the
        // recycler, the music_controls stub, the seek bar and the time views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates UI elements based on service state.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service playing this playlist enables seeking; any other state shows zero
            // times, the placeholder title and a redrawn list.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text has been set, or the placeholder is showing, so an error message is not
                    // overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // -1 means the position or duration is unknown, and shows as "0:00".
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);

                    // The variable is reused for the duration, with the same rule that -1 shows
                    // 0:00.
                    position = audioService.getDuration();
                    timeText = "0:00";
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        // The first tick comes one second later, and seekRunnable then keeps
                        // rescheduling itself while the service plays.
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // setOnSeekBarChangeListener replaces any listener from an earlier call, so only
                // one listener is attached at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // Progress set by code is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time text follows the drag even when the seek itself is skipped
                            // because another playlist is playing.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is not null here, because the enclosing test required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stopping the blink leaves the time visible while nothing of this playlist plays.
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Use to set status text on the player
     */
    private void setTrackTitle(String newText) {
        // The text is kept even when the view is missing, so onSaveInstanceState can still save
        // it.
        statusText = newText;
        if (titleView == null) {
            // Cached until onStop or playTrack clears the field, so a new view tree after a
            // restart is picked up.
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    /**
     * Applies the player colors, based on the given color or on the toolbar theme when it is -1
     *
     * @param color color to base colors on
     */
    private void applyThemeColors(int color) {
        // -1 means no color was supplied, so the toolbar theme's primary color is used. If the
        // theme has no id, the previous primary color stays. The secondary color comes from the theme's
        // secondary color, falling back to the primary color.
        if (color == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        // The theme id is read again, so even a supplied colour gets the theme's secondary colour
        // whenever the toolbar theme attribute resolves.
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, themeId), primaryColor);
        }
        // Track title/stop
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // Buttons
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Shuffle and repeat start in the secondary colour; updateShuffleIcon and
            // updateRepeatIcon later choose their colour by mode.
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True only when a service is bound and its playlist isSameAs this activity's playlist. Most
     * service commands depend on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then a space and the uri when
     * it is shareable. For example, title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". With no title, the uri alone is used. A non-empty result is wrapped in the
     * listening_to string; with neither it is empty, so the caller shares the app title.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // A null or empty title falls back to the uri alone; the tag details and the url
                // suffix are then left out.
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }

        // Example: an item titled Intro with no tags and an isUrl of false yields the listening_to
        // sentence built from Intro alone.
        return (itemTitle != null && itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * Whether the uri differs from the last one whose metadata could not be read
     */
    private boolean differsFromLastBad(String uri) {
        // False for a null uri. Otherwise true when the uri differs from lastBadUri.
        return uri != null && !uri.equals(lastBadUri);
    }


    /**
     * The track and type are stored before the permission check so the asynchronous permission
     * callback still knows which track to set. The type (1 ringtone, 2 notification, 3 alarm) is
     * also the request code passed to requestPermissions.
     */
    private void setAsSound(int type, int position) {
        pendingRequestType = type;
        pendingRequestTrack = position;

        // Ask for permission if we do not yet have it
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE is checked on every call, on top of the write-settings check
            // made by the caller. If the system asks for a rationale, a confirm dialog comes first
            // and its OK button makes the same request with the stored type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627042.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Menu types 1, 2 and 3 are mapped to RingtoneManager types here, so setRingtone only
            // ever sees those constants; any other type sets nothing but still clears the request.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only on the granted path; the request paths keep both values for
            // onRequestPermissionsResult or the dialog listeners.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Starts the play back service if it is not already running and signals it to play the indicated track.
     *
     * @param track the track to play
     */
    private void playTrack(int track) {
        // The selection changes even if the adapter cannot supply the item. Playback needs both an
        // item and a service instance.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item comes from the adapter, not the playlist, so playback needs refreshPlaylistView
        // to have run; the cast relies on the adapter being a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null) {
            if (audioService != null) {
                // The list is handed over on every play, so the service plays the instance this
                // screen shows even if it held another list before.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", track);
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi take the new track's text.
                titleView = null;
                // If not bound, the same play intent is used to bind, and the connection callback
                // refreshes the UI.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Gives audio_event: the type name lower-cased plus _event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a RingtoneManager type (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4), not the 1
     * to 3 menu type used by setAsSound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The manager receives a shell playlist with only id, modes and class name through a static
     * setter, plus the resource array ids to fill it from. It saves to the JSON file after
     * expanding. The spinner stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio627042_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio627042/playlist_0";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio627042_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627042_track_files);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627042_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627042_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627042_track_types);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
                "Audio627042_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The adapter is created once and updated afterwards. Auto-play or refresh playback starts
     * only when the service is stopped, or paused on another playlist, so running playback is
     * never interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Built with this activity as context and as both listeners, the current playlist,
            // which may be null, and this screen's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio627042));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll index comes from activity-private preferences that saveListPosition writes on
        // each pause.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another screen's list counts as free and the
                // requested track plays; paused on this list it does not, so the user's paused
                // track is not replaced.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so autoPlayFirst is left as it is.
                return;
            }
            // Reached only after one of the two requests was handled, and clears autoPlayFirst
            // even when no track was started.
            autoPlayFirst = false;
        }
    }

    /**
     * Gets the audio player preferences
     *
     * @return audio player preferences
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from the activity-private preferences used for the
        // list position; shuffle and repeat modes live here.
        return getSharedPreferences("com.mivorio.dev781143.app1025427.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Otherwise the playlist's mode is used, then the service's, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Because loadRepeatMode supplies OFF for a missing key, the playlist and service
        // fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode: a stored or default SEQUENTIAL value from loadShuffleMode
        // wins, and the fallbacks apply only without a preferences object.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * When the key is absent, OFF is the default. A stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * When the key is absent, SEQUENTIAL is the default. A stored name that is not a constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(preferences.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Restores the position of the list
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity, so the scroll index is kept per screen.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // 0, the top of the list, when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the position of the list
     */
    private void saveListPosition() {
        // -1 means no row is fully visible, and is stored as 0. Player state and selected track
        // are saved alongside the scroll index. commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets whether or not we can change system settings
     * @return true if we can change system settings
     */
    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant, so the answer is always
        // true there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gets whether or not the device has telephony
     * @return true if the device has a phone radio or its type is unknown
     */
    private boolean hasPhoneService() {
        // A missing telephony manager counts as a phone, so only a device that reports no phone
        // type is treated as one without telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gets whether or not external storage is mounted
     * @return true if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver
     * rebuild the list through expandPlaylist. maxAgeMillis travels as a long extra for the
     * manager to judge the saved file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.action.LOAD", null,
                        Audio627042.this, Audio627042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
                "Audio627042_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks for the permission to change system settings before setting a sound
     * @param type target sound type (ringtone, notification, etc)
     * @param position position of the item to set
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // Stored before the dialog so onActivityResult can retry the sound after the settings
        // screen returns. Any answer other than positive, and any cancel, clears the request.
        pendingRequestType = type;
        pendingRequestTrack = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri must name this app's package so the system opens its own
                        // write-settings page. Request code 50 is matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.mivorio.dev781143.app1025427"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default: {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface
                .OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Shows a message in a single reused toast
     */
    private void showToast(String message) {
        // One toast is reused, so rapid mode changes replace the message instead of queuing
        // toasts. Null or empty messages are ignored.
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
     * Shows a confirm dialog
     * @param message confirm message
     * @param clickListener click listener to handle positive/negative button clicks
     * @param cancelListener cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface
            .OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancelling the dialog, for example with back, goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list is reshuffled only when
     * it does not already share the local order, so a shared or copied order is not shuffled
     * twice. SEQUENTIAL only changes the mode. The choice is persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffles every time SHUFFLE is chosen, including when it was already on.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local playlist sharesOrder cannot be asked, so the service's list is
                // shuffled on its own.
                boolean shuffled = playlist != null ? servicePlaylist.sharesOrder(playlist) : false;
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save setting
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the preferences, so every
     * place that reads it agrees.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save setting
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The type is a RingtoneManager constant. Checks run in order: external storage, playlist,
     * valid index, live stream, then telephony, which is needed only for TYPE_RINGTONE. Only when
     * all pass is the item sent to SetRingtoneService, with the playlist folder so the service can
     * locate asset files.
     */
    private void setRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Example: TYPE_ALARM on a device without telephony still reaches the
                        // service; only TYPE_RINGTONE there shows the
                        // unable_to_set_ringtone_on_wifi message.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.action.SAVE", null,
                        Audio627042.this, Audio627042_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME",
                "Audio627042_playlist.json");
        // The playlist is handed to the manager through a static setter before the service starts,
        // because the intent carries only the file name.
        Audio627042_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * OFF uses the secondary color. ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the
     * repeat icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int resourceId = R.drawable.ic_repeat_black_24dp;
            int color = primaryColor;
            switch (mode) {
                case OFF:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    resourceId = R.drawable.ic_repeat_one_black_24dp;
                    break;
                case ALL_TRACKS:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    break;
                default:
                    color = secondaryColor;
                    break;
            }
            imageView.setImageDrawable(getResources().getDrawable(resourceId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable in the primary color. Other modes reset the shuffle
     * drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int resourceId = R.drawable.ic_shuffle_black_24dp;
            int color = primaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    color = secondaryColor;
                    imageView.setImageDrawable(getResources().getDrawable(resourceId));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    color = secondaryColor;
                    imageView.setImageDrawable(getResources().getDrawable(resourceId));
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Task state is cleared at once, while the dialog work is posted to the handler. That handler
     * was created on the main thread, so dialogs change there whichever thread delivers the
     * result.
     */
    void showTrackInfo(final AudioItem item, final FetchResult fetchResult) {
        // The fields are cleared at once, so a cancel from the progress dialog after this point
        // finds no task to cancel.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_METADATA);
                    String shoutcast = "";
                    String title;
                    // An empty result shows only the item title. Otherwise the stream's song title
                    // follows after a blank line, and the stream block lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line. A status of 0
                    // reads as offline.
                    if (fetchResult == null || fetchResult == FetchResult.empty()) {
                        title = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        title = (fetchResult.getSongTitle().length() > 0
                                ? item.title + separator + separator + fetchResult.getSongTitle()
                                : item.title);
                        // Example: status 1, 3 current and 2 unique listeners, peak 5, maximum 10
                        // and bitrate 128 give five lines: the online text, the listeners line
                        // built from 3 and 2, then lines built from 5, 10 and 128. A status of 0
                        // starts with the offline text instead.
                        shoutcast = getString(fetchResult.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, fetchResult.currentListeners,
                                        fetchResult.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, fetchResult.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, fetchResult.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, fetchResult.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream results never fill artist, album or year, so those sections are
                    // hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0; // Reset scroll
                    showingTrackInfo = true;
                    // showDialog reuses an existing dialog, and onPrepareDialog then fills its
                    // views from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stops following the fetch and clears the values of an earlier track before new ones are set.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Fills a track info dialog that is showing from the fields. onPrepareDialog does the filling.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Drops the track info dialog, so the next showDialog builds it again.
     */
    void dismissTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoView = null;
    }

    /**
     * If the options menu does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean wasInactive = true;
        if (refreshMenuItem != null) {
            // The progress layout replaces the item's icon until hideRefreshAction sets the action
            // view back to null.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            wasInactive = false;
        }
        progressWhenReady = wasInactive;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Handles the manager's five broadcasts: LOADED and EXPANDED swap in the manager's list and
     * reconcile it with the service, NOT_LOADED starts an expansion, SAVED does nothing, and ERROR
     * may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced. It is true only when a service is
                // bound and either holds no playlist or holds one that isSameAs the current list.
                // That also means audioService is non-null wherever this flag is true.
                boolean isUsingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)) {
                    isUsingPlaylist = false;
                }
                // Read before playlist is replaced, so the new list takes the modes the user sees
                // now, including stored preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its list over through a static getter; a null result leaves
                // the screen's list as it is.
                Playlist listManagerPlaylist = Audio627042_PlaylistManager.getCurrentPlaylist();
                if (listManagerPlaylist != null) {
                    playlist = listManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && listManagerPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean attach = true;
                        // A service with no playlist skips the reconciliation and just takes the
                        // new list below.
                        if (audioServicePlaylist != null) {
                            Playlist.isDebugEnabled();
                            // When the service holds a different instance of the same playlist,
                            // the service's current track is carried over. The old selected index
                            // is kept if the new list holds the service's current item there. Otherwise
                            // the item is looked up in the new list, first by item and then by
                            // uri, and the index is applied only if valid.
                            if (!audioServicePlaylist.isIdentical(playlist)) {
                                if (audioServicePlaylist.isSameAs(listManagerPlaylist)) {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    // Example: the service is on index 3 and the new list holds
                                    // the same item at 3, so 3 is kept; if that item moved to 5,
                                    // indexOf finds 5; if only its uri matches, indexOfUri
                                    // supplies the index.
                                    if (trackIndex == -1 ||
                                            !AudioItem.areSame(listManagerPlaylist
                                                    .getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = listManagerPlaylist.indexOf(item);
                                            if (trackIndex == -1) {
                                                trackIndex = listManagerPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (listManagerPlaylist.isValidIndex(trackIndex)) {
                                        listManagerPlaylist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    // The service plays another playlist; leave it as it is
                                    attach = false;
                                }
                            }
                            if (attach) {
                                // Copies the service's playback state so the new list shows the
                                // right state for the carried-over track.
                                listManagerPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (attach) {
                            // From here the service holds the manager's instance, the same object
                            // now held in playlist, so selection changes show on both sides.
                            audioService.setPlaylist(listManagerPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only a loaded playlist is saved here. An expanded one is saved by the
                    // manager, because expandPlaylist asks it to save after expanding.
                    savePlaylist();
                    if (isUsingPlaylist) {
                        // isUsingPlaylist was computed against the old list, so a service that
                        // held that list, or none, is given the new one here as well.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // Restarts the paused-time blink that a list swap would otherwise leave
                    // stopped.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the saved list could not be loaded, the list is built again from the
                // resource arrays and saved after expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as for PLAYLIST_LOADED, but without saving, and the refresh
                // spinner is hidden whether or not a playlist was delivered.
                boolean isUsingPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)) {
                    isUsingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listManagerPlaylist = Audio627042_PlaylistManager.getCurrentPlaylist();
                if (listManagerPlaylist != null) {
                    playlist = listManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && listManagerPlaylist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean attach = true;
                        if (audioServicePlaylist != null) {
                            Playlist.isDebugEnabled();
                            if (!audioServicePlaylist.isIdentical(playlist)) {
                                if (audioServicePlaylist.isSameAs(listManagerPlaylist)) {
                                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 ||
                                            !AudioItem.areSame(listManagerPlaylist
                                                    .getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null) {
                                            trackIndex = listManagerPlaylist.indexOf(item);
                                            if (trackIndex == -1) {
                                                trackIndex = listManagerPlaylist.indexOfUri(item.uri);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (listManagerPlaylist.isValidIndex(trackIndex)) {
                                        listManagerPlaylist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    // The service plays another playlist; leave it as it is
                                    attach = false;
                                }
                            }
                            if (attach) {
                                listManagerPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (attach) {
                            audioService.setPlaylist(listManagerPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev781143.app1025427.Audio627042.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                        intent.getStringExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra is a PlaylistStatus constant name, and valueOf throws for
                    // any other string. Only ERROR_EXPANDING changes the UI, by stopping the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Other statuses change nothing on this screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the bound service is playing this activity's
            // playlist, so another playlist's events never touch these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.STATE");
                intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                // The state extra must be an AudioService.PlaybackState constant name, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and a reset position, before
                    // playback actually begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The placeholder text is left in place. Only a real title is cleared when
                        // playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // A full refresh also sets the seek bar range and restarts the
                        // once-a-second position updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    case Paused: {
                        // Paused keeps the position on screen and starts the blink, which
                        // Preparing, Playing and Stopped end through stopBlink.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. While stopped, a real title is replaced by
                // an empty string so the stopped player shows no track.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track changes
            } else if ("com.mivorio.dev781143.app1025427.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. updatePlayerUi overwrites it only when the title
                // view was dropped or the text is null or the placeholder.
                String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Blinks the current time while paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens before the time view is found. Each tick shows the time when
            // blinkVisible is true and hides it otherwise, then flips the flag.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stopping always leaves the time visible, so a blink cannot end with the view hidden.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, otherwise the play button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist, and exactly one of the two
        // buttons is visible.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String newText) {
        // The view is looked up lazily and cached once found. Without it, the text is dropped.
        if (currentTimeView != null || (currentTimeView = findViewById(R.id.time_current)) != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTotalTime(String newText) {
        // Same lazy lookup and caching as setCurrentTime.
        if (totalTimeView != null || (totalTimeView = findViewById(R.id.time_total)) != null) {
            totalTimeView.setText(newText);
        }
    }
    /**
     * Runs off the main thread against the activity's fields. The activity field must be set
     * before execute. Cancelling stops the item loop early and suppresses the redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio627042 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Syncs the cache states of the playlist items with the cached files and the player
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, so a change during a run applies to
                // the next one.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean restartDownloads = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, playlistLength = activity.playlist.size(); i < playlistLength &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // matches decides whether this row is the service's current item;
                            // while another list plays, every row is compared against
                            // AudioItem.empty().
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only items the cache service already knows are checked; others keep
                            // their state.
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared unless caching is on
                                // and the cached file exists. An item in state DOWNLOADED without
                                // the flag is set to NONE by the same test, or else marked
                                // downloaded.
                                if (cacheItem.downloaded) {
                                    // Example: a downloaded item whose file name is empty is
                                    // unpinned even with caching on, while one whose file still
                                    // exists in the cache directory is left as it is.
                                    if ((!cacheEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), cacheItem.fileName)
                                                    .exists())) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!cacheEnabled
                                            || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName
                                                    .length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), cacheItem.fileName)
                                                    .exists())) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState curState = cacheItem.state;
                                // Restart queued downloads, stop items that are no longer played
                                if (restartDownloads && curState == CacheItem.CacheState.QUEUED) {
                                    // With auto download on, a queued item is downloaded again
                                    // only when it is remote and not live.
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING ||
                                        curState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current item of this playing list is set to STOPPED.
                                    if (!playingPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Sync with player if item/list is loaded
                            if (playingPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState = null;
                                // A stopped service leaves newState null, so the row keeps its
                                // cache state.
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded state is checked against the
                    // cached files.
                    for (int i = 0, playlistLength = activity.playlist.size(); i < playlistLength &&
                            !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if ((!cacheEnabled || activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), cacheItem.fileName)
                                                    .exists())) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if ((!cacheEnabled
                                            || activity.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName
                                                    .length() <= 0 ||
                                            !new File(activity.audioCacheService.getDirectory(), cacheItem.fileName)
                                                    .exists())) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The raw AsyncTask carries a Boolean out through Object; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast and unboxing below never see
            // null.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when some cache state changed and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
