package com.mivorio.dev781143.app1025427;

import android.Manifest;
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
import android.media.MediaMetadataRetriever;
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

public class Audio627045 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Dialog ids for the showDialog and onCreateDialog pair: DIALOG_GETTING_METADATA is an
     * indeterminate progress dialog whose onPrepareDialog starts the fetch for trackInfoItem, and
     * DIALOG_TRACK_INFO shows the trackInfo fields once a listener has filled them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_METADATA = 3;
    
    /**
     * Sound type codes passed to SetRingtoneService and getRingtoneTypeName; getRingtoneTypeName
     * throws IllegalArgumentException for any value other than these three.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;
    
    /**
     * Request codes for the storage permission request; they also serve as pendingRequestCode, and
     * checkPermissionAndSetSound and onRequestPermissionsResult map each one to the matching sound
     * type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    
    /**
     * Result code for the system write-settings screen; onActivityResult resumes the stored sound
     * request when the screen returns and writing settings is now allowed.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every control
     * checks it for null first, because clicks can arrive before the service connects.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Only set once cacheServiceConnection connects; while it is null, the download actions fall
     * back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheInterface.StatusListener cacheObserver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass still running cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * -1 means not read yet; onCreate fills it from AppUtils, and it is passed to
     * AppUtils.getAppTitle when share text falls back to the app title.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * refreshItem exists only while the menu keeps the refresh entry (refreshNeeded);
     * refreshPending records a spinner request made before the menu was built, which
     * onCreateOptionsMenu then applies.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshNeeded;
    
    /**
     * Both -1 when no ringtone request is waiting; they are set before a permission dialog opens
     * and reset to -1 once the sound is set, refused or the dialog is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * The screen's own playlist; onServiceConnected and the playlist receiver may swap it for the
     * service's copy or the manager's new list, so other code re-reads the field instead of
     * keeping a reference.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint colours; applyToolbarTheme overwrites both from the toolbar theme or the swatch before
     * the controls are drawn, and the mode icons use primaryColor when a mode is on and
     * secondaryColor when it is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested stops
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    
    /**
     * Track details state: trackInfoTask is the fetch in progress, trackInfoItem the track it
     * fetches (saved as a Parcelable so a recreated screen can restart the fetch), and the strings
     * and scroll offset are what onPrepareDialog puts into the details dialog.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * Uri of the last live stream whose fetch returned nothing; onPrepareDialog skips a new fetch
     * for that uri. It is volatile so a value written on one thread is seen by reads on another.
     */
    volatile String lastBadUri;
    
    /**
     * Switches for the context menu entries and the share action; all start true and, in the code
     * shown, nothing turns them off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Whether the playlist comes through the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads, and it survives recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * sets it to false and the auto-play code clears it after use.
     */
    private boolean pendingAutoPlay;
    
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    /**
     * Flipped by the blinker on each tick so the elapsed time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on its thread, so runnables posted from background listeners run
     * on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once,
     * either in onServiceConnected or in refreshPlaylistAdapter, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Background pass that brings each playlist track's cache record in line with the files on
     * disk and the service's playback state. doInBackground returns whether any record changed,
     * and onPostExecute redraws the list only then. Each loop also tests isCancelled, so the
     * cancel in onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        
        /**
         * Must be set before execute, because doInBackground reads owner's fields without a null
         * check.
         */
        Audio627045 owner;
        
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Any setPinned or setStatus call below sets this, which is what decides whether the
            // list is redrawn.
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile and the pass
            // returns false.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                int count;
                // The pass takes one of two shapes: with the audio service, it also corrects the
                // playing or paused status; without it, only pin and file checks run.
                if (owner.audioService != null) {
                    // isActive tells whether this screen's list is the one the service plays; if
                    // not, currentItem is AudioItem.empty(), which no playlist item is expected to
                    // match, so no row counts as current.
                    boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    count = owner.playlist.size();
                    // count is read once before the loop, so items added to the playlist during
                    // the pass are not visited.
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Item maintenance, setting proper status indicators.
                            if (owner.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only while caching is on and its
                                // cached file still exists. If either fails, it is unpinned and
                                // counted as a change.
                                if (cacheItem.downloaded) {
                                    // Example: a pinned record whose file was removed from the
                                    // cache directory fails existsInCache, so it is unpinned and
                                    // changed becomes true; with caching turned off it is unpinned
                                    // even if the file exists.
                                    if (!(cacheEnabled && owner.existsInCache(cacheItem.fileName))) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not yet pinned is pinned when
                                    // its file exists and caching is on, and otherwise drops back
                                    // to NONE; both outcomes count as a change.
                                    if (cacheEnabled && owner.existsInCache(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts QUEUED remote tracks that are not live
                                // streams; starting a download does not set changed, so no redraw
                                // follows from it alone.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the current item of the playing playlist keeps a playing status.
                                    if (!isActive || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current item of the playing list takes its status from the
                            // service: playing and streaming gives STREAMING, playing otherwise
                            // gives PLAYING, paused gives PAUSED, and any other state leaves the
                            // record as it is. A status that is written always counts as a change.
                            if (isActive && isCurrentItem) {
                                // Fix up the play status.
                                CacheItem.CacheState playPauseState = CacheItem.CacheState.NONE;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playPauseState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playPauseState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    playPauseState = CacheItem.CacheState.PAUSED;
                                }
                                if (playPauseState != CacheItem.CacheState.NONE) {
                                    owner.audioCacheService.setStatus(uri, playPauseState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Item maintenance, setting proper status indicators.
                    count = owner.playlist.size();
                    // Same pin and file checks as the first branch, but play statuses are left
                    // alone because without the service nothing is known about playback.
                    for (int i = 0; ((i < count) && (!isCancelled())); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.existsInCache(cacheItem.fileName))) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.existsInCache(cacheItem.fileName)) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled pass, an unchanged result or a missing list view
            // skips the redraw.
            if (!isCancelled() && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Connection to AudioService made by onStart or playTrack. On connect it reads the service
     * from the binder, refreshes the now-playing bar, makes this screen and the service share one
     * playlist object, plays any pending auto-play track and redraws the mode icons; on disconnect
     * it only clears serviceBound, leaving audioService set.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef, and the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingViews();
            // A paused playlist that belongs to this screen resumes the blinking elapsed time as
            // soon as the service is back.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            
            // The service keeps its list only if it is some other non-empty playlist; an empty or
            // null list is replaced with ours, and the same playlist is adopted from the service
            // so both sides update one object.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service is playing a different screen's list, so neither branch
                // applies, our playlist stays separate and isPlayingThisPlaylist stays false.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // No service playlist, give it our current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopt the service's copy of the same playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    
                    // Update the adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Auto-play runs after the playlists are aligned so the index points into the list
                // the service will play; an explicit autoPlayTrack wins over the default of track
                // 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            // Update mode switches.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value after a disconnect; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it stores the service and loads the cache
     * records, and on disconnect it clears the flag and the status observer.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            // Load any existing cache.
            audioCacheService.loadCache("audio_cache.dat");
            // Runs after loadCache, so the records in the screen's own cache file are merged into
            // what was just loaded.
            audioCacheService.mergeAndDelete("Audio627045_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped together with the binding, so a new connection starts
            // without one.
            cacheObserver = null;
        }
    };

    /**
     * Tick action for the Blinker: each run toggles the elapsed-time view, making it blink. It is
     * started when playback pauses and stopped by stopBlinking, which also leaves the view
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        
        @Override
        public final void run() {
            // Does nothing until setElapsedTimeText or a state broadcast has looked up the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Moves the seek bar and elapsed time once a second while the service is playing. It reposts
     * itself only while isPlaying holds, and returns at once when the service or the seek bar is
     * null, which is how onStop (setting seekBar to null) ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 is written to the seek bar as is, but the elapsed text falls back
            // to "0:00"; otherwise, for example, 65000 ms is shown through TimeFormatter.format.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setElapsedTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setElapsedTimeText("0:00");
            }
            // The repost goes through the seek bar's own queue, so it is tied to that view.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    
    /**
     * Listener for a metadata lookup on a local file: it reads title, album, artist and year from
     * the retriever and opens the details dialog, or falls back to the playlist's details when
     * there is no retriever.
     */
    final class FileInfoListener {
        
        private final AudioItem item;
        
        FileInfoListener(AudioItem item) {
            this.item = item;
        }
        
        /**
         * May run off the UI thread, so only plain fields are set here and the dialogs are handled
         * in the posted runnable.
         */
        public final void onFileInfoChanged(MediaMetadataRetriever retriever) {
            if (retriever == null) {
                onNoFileTrackInfo();
                return;
            }
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Cleared before posting, so a state save made in between does not store the item and
            // restart its fetch.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    
                    @Override
                    public final void run() {
                        // Do this on the UI thread.
                        removeDialog(DIALOG_GETTING_METADATA);
                        // An empty or missing embedded title falls back to the playlist title; the
                        // stream fields are cleared because a file has no stream status.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
        
        public final void onNoFileTrackInfo() {
            // Fall back to the details the playlist has.
            showTrackInfo(item, FetchResult.empty());
        }
    }
    
    /**
     * Listener for the stream status fetch of a live track; either result ends in showTrackInfo,
     * which clears the fetch state and opens the details dialog.
     */
    final class RemoteInfoListener {
        
        private final AudioItem item;
        
        RemoteInfoListener(AudioItem item) {
            this.item = item;
        }
        
        /**
         * Also called when the fetch finds nothing; afterwards onPrepareDialog goes straight to
         * showTrackInfo for this uri with no new fetch.
         */
        public final void onNoRemoteTrackInfo() {
            // Remember the address so it isn't fetched again.
            lastBadUri = item.uri;
            showTrackInfo(item, FetchResult.empty());
        }
        
        /**
         * The fetched result feeds the song title and listener counts built in showTrackInfo.
         */
        public final void onShowRemoteTrackInfo(final FetchResult result) {
            showTrackInfo(item, result);
        }
    }
    
    /**
     * Posted when an asset cannot be opened; it still opens the details dialog, using the fields
     * the playlist has.
     */
    final class AssetErrorRunnable implements Runnable {
        
        private final AudioItem item;
        
        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }
        
        @Override
        public final void run() {
            // The asset couldn't be opened, so show the details the playlist has.
            showTrackInfo(item, FetchResult.empty());
        }
    }
    
    /**
     * Posted when there is no track to describe; it closes the progress dialog and shows an error
     * toast instead of the details.
     */
    final class NoTrackRunnable implements Runnable {
        
        @Override
        public final void run() {
            // Do this on the UI thread.
            removeDialog(DIALOG_GETTING_METADATA);
            Toast.makeText(Audio627045.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627045_activity_title);
    }
    
    /**
     * Example: "Audio".toLowerCase() is "audio", so the event name is always "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * The parent screen class names come from the activity_000_classes string array.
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
        // Reachability is decided by the shared parentChecker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the cache service; its onReceive has no body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Applies AudioService broadcasts to the now-playing bar. A broadcast is ignored unless this
     * screen's list is the one the service plays, so another screen's playback never changes this
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by their full strings, which must equal the ones added to the
            // filter in onStart.
            String action = intent.getAction();
            // Checked before any action is read, so state, position, text and error broadcasts are
            // all ignored for a list that is not playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.STATE");
                intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to zero, before the player reports Playing.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    // Stopped clears the title except when it already reads no_track, so the
                    // empty-list text stays.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Example: a title of "Song" becomes "", while a title equal to no_track
                        // is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time; Playing
                    // and Preparing stop the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Force a refresh so the listener can change the icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, defaulting to 0; with no seek
                // bar, the time text is not updated either.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev781143.app1025427.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track; while the service is stopped, real
                // text is blanked unless the current title is already no_track.
                String text = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // When stopped, clear the text unless it already shows no track.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev781143.app1025427.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it is.
                String text = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    
        /**
         * Looks the seek bar up again when onStop has cleared it, then resets it and the elapsed
         * time to zero.
         */
        private void resetSeekBar() {
            if (seekBar == null) {
                seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
                seekBar.setProgress(0);
            }
            setElapsedTimeText("0:00");
        }   
    }
    
    /**
     * Receives the SetRingtoneService RINGTONE_SET and ERROR actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * screen's list and is handed to the service, NOT_LOADED starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If our current playlist is what the service has, hand it the replacement.
                boolean replaceWhenDone = false;
                // replaceWhenDone is worked out against the old playlist, before the field is
                // replaced below; a null service list also counts as a match.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        replaceWhenDone = true;
                    }
                }
                
                // Protect the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The manager hands its result over through a shared static slot; null means
                // nothing arrived and the screen keeps its current list.
                Playlist newPlaylist = Audio627045_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after playlist has been replaced, which is why mergeIntoService's
                    // isIdentical check compares against the new list.
                    mergeIntoService(playlist);
                    refreshPlaylistAdapter();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // A freshly loaded list is saved back; the expanded branch below skips this
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    
                    // audioService cannot be null here, because replaceWhenDone is only set inside
                    // the non-null check above and both run on the UI thread.
                    if (replaceWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Redraws the bar against the new list and restarts the blinker when its track
                    // is paused.
                    updateNowPlayingViews();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again by expansion, which also
                // shows the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If our current playlist is what the service has, hand it the replacement.
                boolean replaceWhenDone = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist)) {
                        replaceWhenDone = true;
                    }
                }
                
                // Protect the repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // Same steps as the loaded branch except for the save; the spinner is hidden
                // whether or not a playlist arrived.
                Playlist expandedPlaylist = Audio627045_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeIntoService(playlist);
                    refreshPlaylistAdapter();
                    
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (replaceWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the spinner never stays
                // after an EXPANDED broadcast.
                hideRefreshAction();
            } else if ("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant, because
                // valueOf throws on an unknown name. Only ERROR_EXPANDING affects this screen: it
                // stops the refresh spinner.
                String name = intent.getStringExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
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
        
        /**
         * Hands a freshly loaded or expanded playlist to the service while keeping the service's
         * place in it. Both callers have already stored newPlaylist in playlist, so the
         * isIdentical check compares the service list against the new one.
         */
        private void mergeIntoService(Playlist newPlaylist) {
            // Nothing happens without a service or a new list; with a service whose list is null,
            // the new list is simply installed.
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.isDebugEnabled();
                    
                    // When the service's list is identical to the new one, index repair is skipped
                    // and only the player state is copied.
                    if (!servicePlaylist.isIdentical(playlist)) {
                        // A different playlist is playing; only take over its position
                        // when it is the same list as the new one.
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        // The service list's current index is kept only if the new list holds the
                        // item the service is playing there. Otherwise the playing item is looked up
                        // in the new list, first as the same item and then by its uri. With no
                        // playing item, the index is -1.
                        int index = servicePlaylist.getCurrentIndex();
                        // Example: the service plays item 3 and the new list holds the same item
                        // at index 5, so index 3 fails areSame, indexOf finds 5, and 5 becomes the
                        // new list's current index.
                        if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                index = newPlaylist.indexOf(serviceItem);
                                if (index == -1) {
                                    // Fall back to the first track with the same uri.
                                    index = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, or one outside the new list, leaves the new list's
                        // current index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes the service's playback state, so saveListPosition later
                    // stores what the service is doing.
                    newPlaylist.playerState = audioService.getState();
                }
                // Reached unless a different playlist is playing (the early return above), so the
                // service always ends up on the new list object.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }
    }
    
    /**
     * Builds the options menu: share appears as an action when enabled and is removed otherwise,
     * and the refresh item is kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The inner null check repeats the outer one, so the icon is set only when the share item
        // exists.
        if (shareMenuEnabled) {
            // If there's a share item, show it as an action.
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the disabled share item.
            menu.removeItem(R.id.share);
        }
        
        // refreshItem is stored for showRefreshAction and hideRefreshAction; a spinner requested
        // before the menu existed is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            // Clearing refreshItem makes later showRefreshAction calls only set refreshPending.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items matching the current modes.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();
            if (submenu != null) {
                // Starts at the OFF entry, so a repeat mode not listed in the switch ticks OFF.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
                MenuItem repeatItem = submenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; an item this switch does not handle, or one left unhandled
     * (such as a repeat entry with no playlist), goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved first, because refreshPlaylistAdapter restores it when
            // the expanded list arrives.
            case R.id.refresh:
                // Reload or expand.
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // The stop intent targets the service's own class and action; with no service nothing
            // is sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The repeat entries need a playlist; without one they are passed on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Share text comes from the service's now-playing text and current url, otherwise from
            // the playlist's current item, otherwise from the app title.
            case R.id.share:
                String nowPlaying = "";
                
                // Use the now-playing details for the share message.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    // A url item has its uri appended after a space, for example "listening to
                    // Song" plus " http-address", or the bare uri when there is no title.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += ' ';
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // buildNowPlayingText already wraps its text in listening_to, so the wrapping
                    // is not done twice.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // Nothing is playing, but there is a current track.
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }                        
                }
                // Example: with nothing playing and no current index, the text becomes
                // listening_to filled with the app title.
                if (nowPlaying.length() == 0) {
                    String appTitle = AppUtils.getAppTitle(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                
                handled = true;
                break;
            default:
                // Allow super to handle the rest.
                break;
        }
        
        // A handled item returns true without calling the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Context menu actions for one track: the item id carries the track index (each entry is added
     * with menuIndex as its id) and the group id picks the action; groups 1 to 4 and 6 are the
     * ones onCreateItemContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 has no track behind it, so the superclass gets it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int itemGroupId = item.getGroupId();
        switch (itemGroupId) {
            // Setting a system sound needs two grants in turn: write-settings first (through
            // requestWriteSettingsPermission and onActivityResult), then storage (through
            // checkPermissionAndSetSound).
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(RINGTONE_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(NOTIFICATION_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(ALARM_REQUEST, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                break;
            // With sharing switched off the item is consumed without doing anything.
            case 4:
                if (!shareEnabled) {
                    return true;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        String nowPlaying = buildNowPlayingText(selectedItem);
                        if (nowPlaying.length() == 0) {
                            String appTitle = AppUtils.getAppTitle(this, accentColor);
                            nowPlaying = getString(R.string.listening_to, appTitle);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Only stores the track and opens the progress dialog; onPrepareDialog starts the
            // actual fetch from trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_METADATA);
                    }
                }
                break;
            // Download then play: only remote tracks that are not live streams qualify, and a
            // PendingIntent for the play request travels with the download request.
            case 11:
                // Download and play when done
                if (playlist == null) {
                    break;
                }
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Live streams and local tracks cannot be downloaded, so the action silently
                    // does nothing for them.
                    if ((selectedItem == null) || !selectedItem.isRemote() || selectedItem.source.isLive()) {
                        break;
                    }
                    // PendingIntents are matched by component, action and request code while
                    // extras are ignored, so with flag 0 a repeated request code would hand back
                    // an earlier intent with its old extras; the codes come from
                    // IdGenerator.next().
                    int requestCode = IdGenerator.next();
                    Playlist currentList = playlist;
                    String currentTitle = selectedItem.title;
                    // The play intent carries the track index, player type 0, the playlist id and
                    // the manager prefix, plus the title when it is non-empty.
                    Intent playIntent = new Intent("com.mivorio.dev781143.app1025427.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                    if (currentList != null) {
                        playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_ID", currentList.id);
                    }
                    playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_MANAGER_PREFIX", Audio627045_PlaylistManager.getPrefix());
                    if ((currentTitle != null) && !currentTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TITLE", currentTitle);
                    }
                    // Include the load intent for the service to use to reload the playlist if necessary.
                    Intent loadIntent = Audio627045_PlaylistManager.loadIntent(this, "Audio627045_playlist.json");
                    // A nested PendingIntent to the playlist manager's load action lets the
                    // service reload the playlist file if it needs the list.
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With the cache service bound, downloadFile gets the play intent directly;
                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to the cache
                    // service.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                        } else {
                            // Let the cache service download and then start playback.
                            Intent cacheIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queue only: the same remote, non-live check as above, with AUTOPLAY false when the
            // request goes through an intent.
            case 12:
                // Queue for download
                if (playlist == null) {
                    break;
                }
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem == null) || !selectedItem.isRemote() || selectedItem.source.isLive()) {
                        break;
                    }
                    // Without a bound cache service, the request is sent as a DOWNLOAD intent to
                    // AudioCacheService.
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    } else {
                        // If the service is ready, we can just queue it right away.
                        audioCacheService.download(selectedItem.uri);
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike queueing and deleting, there is no
            // intent fallback.
            case 13:
                // Cancel download
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Plain play and play of a downloaded file take the same path; which copy is played is
            // left to the service.
            case 14:
                // Play
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play downloaded or cached file.
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause only acts on the row that is current in the list the service plays; any other
            // row is consumed without effect.
            case 16:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // Pause, only on the played playlist.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // startPosition and resume are reset before the pause is sent.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
    
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stop uses the same current-row rule as pause.
            case 17:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // Stop, only on the played playlist.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
    
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the saved progress for the row; when the row is the playing one, the service
            // also seeks to the start.
            case 18:
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // reset records whether anything changed, and only then is the list redrawn.
                boolean reset = false;
                // Example: with the cache service unbound and another row chosen, neither branch
                // applies, reset stays false and there is no redraw.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the downloaded file through the bound cache service, or through a DELETE
            // intent when it is not bound.
            case 19:
                // Delete downloaded file
                if (playlist == null) {
                    break;
                }
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            // If the service is ready, delete right away.
                            audioCacheService.deleteDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled in the switch is consumed here, whether or not it did anything.
        return true;
    }
    
    /**
     * Whether this app may change system settings such as the ringtone.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M).
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return Settings.System.canWrite(this);
        }
        // Before API 23 there is no runtime check for this.
        return true;
    }
    
    /**
     * True only when external storage reports MEDIA_MOUNTED, which setAsRingtoneOrSound needs.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Treats the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also returns true.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True only with a bound cache service, a non-empty name and an existing file; for example
     * "a.mp3" is looked up as a.mp3 inside getDirectory().
     */
    private boolean existsInCache(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }
    
    /**
     * Click handler for the now-playing buttons and the two mode indicators; onCreate registers it
     * on each of them.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the screen's list to the service before starting it, so the service plays
        // this list at its current index.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Takes whatever getCurrentIndex returns, -1 included; with no playlist, 0 is
                // sent.
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need the bound service and do nothing without it.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves the track; otherwise only the screen's
            // current index moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Moving the local index does not start playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous, passing MANUAL as the reason when the local list advances.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
    
    /**
     * Row tap: plays the tapped track, and a negative index is dropped.
     */
    @Override
    public final void onItemClick(int clickIndex) {
        if (clickIndex < 0) {
            return;
        }
        playTrack(clickIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Called with the toolbar colours; the background tints the controls bar and the text colour
     * is passed to applyToolbarTheme, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 keeps the previous toolbarColor and the bar's current background.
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
     * Builds the per-track context menu; every entry uses menuIndex as its item id, which
     * onContextItemSelected reads back as the track index. An invalid index or a missing playlist
     * gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(menuIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(menuIndex);
        // The details entry and the title header need the item; a null item gets the generic
        // header and no details entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is also hidden on devices without phone service.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Sets up the screen: inflates the controls, wires the buttons and list, restores saved track
     * details and refresh state, reads the auto-play extra, then loads or builds the playlist and
     * applies the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Must come before onStart, which registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio627045_activity_title);
        
        // Inflate this stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls live in a ViewStub, so every button lookup below has to come after it is
        // inflated.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub sets no id, so the inflated view keeps the id given in its
            // layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation returns null, the stub is hidden.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Keeps a button already found; the same lazy lookup is repeated in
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
        
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        
        // The layout must contain R.id.recycler, because the next call dereferences it without a
        // null check.
        recyclerView = findViewById(R.id.recycler);
        
        // Fixed size lets the RecyclerView skip relayout when only the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Set when a fetch was in progress at save time; it makes the playlist load below use a
        // maximum age of 0.
        boolean trackInfoPending = false;
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // trackInfoPending records that a track info fetch was in progress when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means the fetch was cut off; showing the progress dialog
            // again starts it anew through onPrepareDialog.
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation; a null text leaves the layout's default.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack only takes effect once both playlist and service are ready.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        // Track 0 auto-play is off at creation; only autoPlayTrack can trigger playback.
        pendingAutoPlay = false;
        // Unless the manager is loading or expanding, an expandable list shows the refresh action and asks the
        // manager for the saved file. The maximum age is one day, 24*60*60*1000 = 86,400,000 ms,
        // unless track info is being restored, which passes 0.
        if (!Audio627045_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is worked out from the track types and files arrays; when true, the
            // list comes from the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio627045_track_types, R.array.Audio627045_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Start the playlist load unless we're restoring track info.
                if (!showingTrackInfo && !trackInfoPending) {
                    // Refresh every day.
                    loadPlaylist(24*60*60*1000L);
                } else {
                    // A maximum age of 0 is passed while a details dialog is shown or being
                    // restored.
                    loadPlaylist(0L);
                }
            } else {
                // Loading with file resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storage key, modes and id match those in expandPlaylist, so a list built
                // here and one expanded later have the same identity fields.
                builder.storageKey = "Audio627045/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
                        R.array.Audio627045_track_files, 
                        R.array.Audio627045_track_titles, 
                        R.array.Audio627045_track_descriptions,
                        R.array.Audio627045_track_types);
                // Built at once, so the adapter can be set right away instead of waiting for a
                // manager broadcast.
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, for example
                // "com.mivorio.dev781143.app1025427.Audio627045".
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so no new load starts; on a fresh start the refresh
            // setting is worked out here, while a recreation keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio627045_track_types, R.array.Audio627045_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress brings back the spinner, or sets refreshPending if the menu
            // is not built yet.
            if (Audio627045_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load an ad immediately.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
        
        // The rotation is read from the default display of the window manager.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyToolbarTheme take the colour from the toolbar theme; onToolbarSwatchReady
        // may tint again later.
        applyToolbarTheme(-1);
    }
    
    /**
     * Builds the two track-details dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case DIALOG_GETTING_METADATA:
                {
                    // The progress dialog has no content of its own; onPrepareDialog starts the
                    // fetch each time it is shown.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling cancels the running fetch and removes the dialog so it is rebuilt
                    // next time; with no fetch running, cancelling has no effect here.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_METADATA);
                            }
                        }
                    });
                }
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and a cancel clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    /**
     * Fills the details dialog from the trackInfo fields, or starts the metadata fetch when the
     * progress dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // The details dialog is only filled while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            // Update from cached metadata.
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                // For example, a dialog being restored after the user closed it finds
                // showingTrackInfo false and stays unfilled.
                return;
            }
            
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each field has a heading, a rule line and a text; all three are shown when the value
            // is non-empty and hidden (GONE) otherwise, so empty fields leave no gap.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            // Album follows the same show-or-hide rule as artist.
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            // Year follows the same show-or-hide rule as artist.
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream status block is shown only when showTrackInfo built one, which is for
            // live items with a fetched result.
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            // The description is last; only when it is present is the saved scroll offset
            // restored.
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog has laid out the text;
                    // trackInfoScrollY comes from onSaveInstanceState or is 0 for a new dialog.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
        } else if (id == DIALOG_GETTING_METADATA) {
            // Start metadata fetch of the selected track.
            if (trackInfoItem == null) {
                // With no track chosen, an error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio627045ErrorRunnable(this));
                }
            } else {
                // item is a final copy of the field for use below, since listeners clear
                // trackInfoItem once they finish.
                final AudioItem item = trackInfoItem;
                // Live streams get the stream status fetch; every other source gets a local
                // metadata read.
                if (item.source.isLive()) {
                    // Skip the fetch for the address that failed last time.
                    if (differsFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        // The fetch runs as an AsyncTask on the stream uri and reports to a
                        // listener bound to this screen and item.
                        Audio627045FetchListener listener = new Audio627045FetchListener(this, item);
                        Fetcher task = new Fetcher(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        // A stream that failed last time opens the dialog right away with the
                        // playlist details.
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio627045InfoCallback listener = new Audio627045InfoCallback(this, item);
                    // Asset tracks are read through a file descriptor, any other track by its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String curPath = item.uri;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". A restored
                            // screen whose playlist is still loading has no folder yet.
                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                curPath = playlist.folder + '/' + curPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which the catch below handles.
                            AssetFileDescriptor descriptor = getAssets().openFd(curPath);
                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The fetch state is cleared before the error runnable is posted, so a
                            // state save does not restart a fetch that cannot succeed.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio627045TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their uri string.
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            }
        }
    }
    
    /**
     * A null uri returns false, so a track without a uri is never fetched as a stream.
     */
    private boolean differsFromLastBad(String uri) {
        return (uri != null) && !uri.equals(lastBadUri);
    }
    
    /**
     * Opens the details dialog from the playlist item plus any fetched stream result; it may be
     * called off the UI thread, so only the fetch state is cleared here and all view work is
     * posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        // Clearing first means a state save from now on does not restart the fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        
        // handler is final and set at construction, so the post always happens.
        if (handler != null) {
            handler.post(new Runnable() {
                
                @Override
                public final void run() {
                    // Do this on the UI thread.
                    removeDialog(DIALOG_GETTING_METADATA);
                    // With no result, the title is the playlist title and the stream block is
                    // cleared, which hides that section.
                    if ((result == null) || (result == FetchResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
                        // "Tune", joined with the platform line separator.
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the stream block then lists status,
                        // current and unique listeners, peak, maximum and bitrate on separate
                        // lines.
                        String statusStr = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusStr + eol + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared because a stream fetch does not supply
                    // them, which hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stops following the fetch and clears the values of an earlier track before new ones are set.
     */
    static void resetTrackInfo(Audio627045 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = null;
        audio.trackInfoAlbum = null;
        audio.trackInfoArtist = null;
        audio.trackInfoYear = null;
        audio.trackInfoShoutcast = null;
        audio.trackInfoDescription = null;
        audio.trackInfoScrollY = 0;
    }

    /**
     * Fills an open details dialog from the trackInfo fields. onPrepareDialog does the filling.
     */
    static void updateTrackInfoViews(Audio627045 audio) {
        if (audio.showingTrackInfo && (audio.trackInfoView != null)) {
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Drops the details dialog, so the next showDialog builds it again from the fields.
     */
    static void dismissTrackInfoDialog(Audio627045 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
        audio.trackInfoView = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the screen an expandable list is refreshed according to the manager's status:
     * EXPANDED expands again, SAVED reloads the saved file with a one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists built from resources have nothing to refresh.
        if (playlistExpandable) {
            AdLoader.reset();
            // The ad loader is reset before the status check.
            PlaylistStatus status = Audio627045_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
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
    
    /**
     * Marks that the screen is being kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Result of the storage permission request; the request code picks the sound type and
     * pendingTrackIndex picks the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                // An empty result array or a refusal sets nothing, and the pending fields are
                // still cleared below.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a later result cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen: with permission now given, the stored sound request
     * goes on to the storage permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must be set; a return without a stored request does nothing.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the track-details state, refresh state and title so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Only an unfinished fetch saves its item, which is what tells onCreate to restart it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * A delayed ad request loads into the same container as the first one in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Binds the audio service once, registers the three local receivers if they are not already
     * registered, and redraws the now-playing bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // The player mode is re-read on every start.
        playerMode = PodcastPreferences.getPlayerMode(this);
        
        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev781143.app1025427.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev781143.app1025427.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive; a receiver field is non-null exactly while it is registered.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev781143.app1025427.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev781143.app1025427.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects this shows the no-track state; onServiceConnected redraws it.
        updateNowPlayingViews();
    }

    /**
     * Saves an expandable list, stops the cache pass, unbinds the service, unregisters the
     * receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is busy.
        if (playlistExpandable && !Audio627045_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption ends the background loop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService runs only when a bind was requested, and both flags are cleared so the
        // next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar ends the progressUpdater loop and both views are looked up again later;
        // the stop broadcasts can no longer arrive because the receivers are gone.
        titleView = null;
        seekBar = null;
        
        // The spinner is removed when leaving the screen.
        hideRefreshAction();
    }

    /**
     * Cancels any fetch in progress and drops the service reference before the superclass is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        
        // Cancel any pending track info fetch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        // Dropping the reference is what makes the remaining null checks fail if anything still
        // calls in.
        audioService = null;
        
        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Saving here means restoreListPosition sees the latest position when the screen returns.
        saveListPosition();
        
        retainingInstance = false;
    }
    
    /**
     * -1 takes the toolbar theme's primary colour. secondaryColor uses the theme's secondary colour with
     * primaryColor as fallback, and is primaryColor when there is no toolbar theme. The shuffle and repeat
     * icons start dimmed until their modes are applied.
     */
    private void applyToolbarTheme(int color) {
        // When the theme has no toolbar theme, primaryColor keeps its earlier value.
        if (color == -1) {
            int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, toolbarThemeResId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced only when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getTheme(this, toolbarThemeResId), primaryColor);
        }
        
        // The play, pause, previous and next buttons and both time labels take primaryColor, while
        // the two mode icons take secondaryColor until updateShuffleIcon and updateRepeatIcon set
        // them.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(primaryColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryColor);
        }
    }
    
    /**
     * Checks the request and hands the track to SetRingtoneService; each failed check shows its
     * own toast and stops.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        // The checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // track, then phone service for ringtones.
        if (isExternalStorageMounted()) {
            Playlist thePlaylist = playlist;
            if (thePlaylist != null) {
                AudioItem item = thePlaylist.isValidIndex(trackIndex)
                    ? thePlaylist.getItem(trackIndex)
                    : null;
                if (item != null) {
                    // A live stream cannot become a sound; the toast names the requested type
                    // through getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs phone service; notification and alarm sounds go
                    // ahead without it.
                    if (!hasPhoneService() && (ringtoneType == RINGTONE_TYPE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound type code.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.AUDIO_FOLDER", thePlaylist.folder);
                    intent.putExtra("com.mivorio.dev781143.app1025427.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Finds the total-time view on first use and skips the update when the layout has none.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * Plays one track: the screen's current index moves first, then the service gets this playlist
     * and a play intent for the index, and it is bound if it is not already.
     */
    private void playTrack(int specificIndex) {
        // With no playlist there is no index to move, and the adapter lookup below decides whether
        // anything plays.
        if (playlist != null) {
            playlist.setCurrentIndex(specificIndex);
        }
        
        // The track is taken from the adapter, so an index the adapter does not hold plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(specificIndex)
            : null;
        if (item != null) {
            if (audioService != null) {
                // Without a bound service nothing is sent, since the play intent needs the
                // service's action name and class.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TRACK_INDEX", specificIndex);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                titleView = null;
                // If not bound yet, the play intent also serves as the bind intent and
                // onServiceConnected redraws the bar; if bound, the bar is redrawn now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingViews();
                }
            }
        }
    }
    
    private void setElapsedTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    /**
     * Returns the localized name of a sound type for the error toasts; for example
     * NOTIFICATION_TYPE (2) gives the notification_sound string.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                resId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * statusText is stored even when no title view exists, so a later redraw or state save still
     * has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Starts a rebuild of the list by the playlist manager, sends the resource array ids and save
     * file name with it, and shows the refresh spinner until an EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio627045_PlaylistManager.class);
        
        // An empty list with the screen's storage key, modes and id is placed in the manager's
        // shared slot; the manager is expected to fill it in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio627045/playlist_3";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        
        Playlist expansionTarget = builder.build();
        // Set before startService so the manager finds this target when it handles the EXPAND
        // action.
        Audio627045_PlaylistManager.setCurrentPlaylist(expansionTarget);
    
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627045_track_files);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627045_track_titles);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627045_track_descriptions);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627045_track_types);
        
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audio627045_playlist.json");
        
        // The manager saves the expanded list to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        // If the menu is not built yet, this only sets refreshPending.
        showRefreshAction();
    }
    
    /**
     * The manager loads the saved JSON playlist, using maxAgeMillis as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.action.LOAD", null, this, Audio627045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audio627045_playlist.json");
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * The local list is shuffled when shuffle turns on. The service list is reshuffled only when
     * sharesOrder reports that its order differs from ours, or when there is no local list. The
     * mode is committed to prefs, because getShuffleMode reads it from there first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Example: shuffle turned on with our list already shuffled into the service's order
            // leaves the service list as it is; a different order or a missing local list
            // reshuffles it.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.sharesOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(shuffleMode);
        
        // Committed at once so the next getShuffleMode, which reads prefs first, sees the new
        // mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Redraws the shuffle indicator: SHUFFLE keeps the current drawable and uses primaryColor, any
     * other mode resets the drawable and uses secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The SHUFFLE case sets no drawable, so it shows whichever icon was last set.
                case SHUFFLE:
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Redraws the repeat indicator: ONE_TRACK uses the repeat-one icon, ALL_TRACKS the repeat icon
     * in primaryColor, and OFF or an unknown mode the repeat icon in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and the local list, redraws the icon, commits the mode
     * to prefs and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            // The service gets the mode through its own setter even when it plays another list.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                // commit writes at once, so getRepeatMode reads the new mode straight after.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    
    /**
     * Shows the current playlist in the list (creating the adapter once, then swapping its
     * playlist), restores the scroll position and plays any pending auto-play track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this screen as its click and context menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio627045));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by saveListPosition is restored each time the list changes.
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // Auto-play waits for both playlist and service; when either is missing, the request stays
        // for onServiceConnected.
        if (autoPlayTrack >= 0) {
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play only starts when the service is stopped, or paused on another list, so it
            // never interrupts this list or any list that is playing.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a pending request nothing plays and the flags stay as they are.
            if (!pendingAutoPlay) {
                return;
            }
            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                playTrack(0);
            }
        }
        // The request is used up whether or not playback started.
        pendingAutoPlay = false;
    }
    
    /**
     * Builds share text, for example title "Song", album "LP", artist "Band" and uri "a.mp3" give
     * "Song (LP, Band) a.mp3" inside the listening_to string. With no title, only the uri is used;
     * with neither, the text is empty and the caller shares the app title.
     * The parentheses appear only when at least one of album, artist or year is set.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Returns "" for a null item.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) ? (album.length() > 0) : false;
                boolean hasArtist = (artist != null) ? (artist.length() > 0) : false;
                boolean hasYear = (year != null) ? (year.length() > 0) : false;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Url items also carry the uri after the details, separated by a space.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // With no title, the uri alone is used when present.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }        
        }
        // Non-empty text is wrapped in listening_to; empty text is returned as "" so callers can
        // substitute the app title.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }
    
    /**
     * Scrolls to the saved first row, or to row 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during layout, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is saved by name, so it must be non-null whenever a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * A named file separate from getPreferences, so the shuffle and repeat modes are kept apart
     * from the scroll position and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev781143.app1025427.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * With nothing saved, OFF is returned; valueOf throws if the stored text is not a RepeatMode
     * name, and null comes back only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as loadSavedRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Preference keys for the two modes; shuffle is stored under "PLAYLIST_MODE".
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    
    private Playlist.ShuffleMode getShuffleMode() {
        // Prefs first, then the playlist, then the service.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // The playlist, the service and SEQUENTIAL are only consulted when getPrefs returns null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    
    private Playlist.RepeatMode getRepeatMode() {
        // Prefs first, then the playlist, then the service.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Asks the playlist manager to write the current list to the JSON file that loadPlaylist
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev781143.app1025427.Audio627045.PlaylistManager.action.SAVE", null, this,
                Audio627045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev781143.app1025427.PlaylistManager.extra.FILENAME", "Audio627045_playlist.json");
        
        // Set the playlist manager's shared object to be persisted.
        Audio627045_PlaylistManager.setCurrentPlaylist(playlist);
        
        // The shared slot is filled before the intent is sent, so the manager saves this list.
        startService(intent);
    }
    
    /**
     * True only when the service is bound and playing a list that isSameAs this screen's; most
     * controls use it to choose between commanding the service and changing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Blank text shows nothing.
     */
    private void showToast(String text) {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        // The toast is created once with empty text and reused, so a later message replaces the
        // one shown.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
    
    /**
     * Sets the chosen sound once storage permission is granted, asking for it (with an explanation
     * first when Android requests one) if it is not.
     */
    private void checkPermissionAndSetSound(final int requestCode, int index) {
        // Stored first, because the dialog button and onRequestPermissionsResult read these fields
        // instead of the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // Android reports whether an explanation is due; if so, the user sees a prompt before
            // the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                // Explain first, then request the permission if the user agrees.
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new Dialog.OnClickListener() {
                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request code is pendingRequestCode, which
                                    // onRequestPermissionsResult maps back to a sound type.
                                    ActivityCompat.requestPermissions(
                                        Audio627045.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });            
            } else {
                
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Permission already granted: the sound is set now and the pending fields are cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtoneOrSound(pendingTrackIndex, RINGTONE_TYPE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtoneOrSound(pendingTrackIndex, NOTIFICATION_TYPE);
                    break;
                case ALARM_REQUEST:
                    setAsRingtoneOrSound(pendingTrackIndex, ALARM_TYPE);
                    break;
                default:
                    break;
            }
            // Cleared even for an unknown request code, where nothing was set.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and asks the user to let the app change system settings; agreeing opens
     * the system screen, whose result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        
        // Explain first, then open the system settings screen if the user agrees.
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new Dialog.OnClickListener() {
            
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // The system settings screen is opened for this app's own package.
                            Intent allowSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            allowSettingsIntent.setData(Uri.parse("package:com.mivorio.dev781143.app1025427"));
                            startActivityForResult(allowSettingsIntent, WRITE_SETTINGS_REQUEST);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * Shows a message with OK and Cancel; both buttons call the same listener, which tells them
     * apart by which, and a back-press cancel calls cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, 
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        // Cancel goes to the listener's default branch, which clears the pending request.
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }
    
    // Show the refresh action, or remember to do so once the menu item exists.
    private void showRefreshAction() {
        // Replaces the refresh item with a progress view; when no item exists yet,
        // onCreateOptionsMenu applies it later through refreshPending.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Removes the progress view and also clears a refresh request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }
    
    /**
     * Redraws the now-playing bar from the service: cleared controls when another list or nothing
     * is playing, otherwise position, duration, title and a seek listener.
     */
    private void updateNowPlayingViews() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Another list or no service: everything is reset to zero and no_track, and the list is
        // redrawn so row icons lose their playing state.
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setElapsedTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            
            // Force a refresh so the listener can change the icons.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the track duration, so progress values are in the same
                // units as getPosition.
                seekBar.setMax(audioService.getDuration());
                
                // The title is replaced only when it is missing or reads no_track, so text sent by
                // a broadcast is kept.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setElapsedTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second updater only while playing; the Playing state broadcast
                // calls this method again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on every redraw; only drags by the user seek, and only while
            // this list is the one playing.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag on another list's bar just moves the time text.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
            // Play and pause visibility follow the service's isPlaying value.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Shows pause only when playing is true and this list is the one playing; otherwise play is
     * shown and pause is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = true;
        // Example: a broadcast with playing true for another screen's list still shows play.
        if (!playing || !isPlayingThisPlaylist()) {
            showPause = false;
        }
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
    
    /**
     * Stops the blinker and leaves the elapsed time visible; while the time view has not been
     * looked up yet, it does nothing.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
}
