/*
 * Android service that holds the in-memory audio cache map for the current cache file and
 * coordinates the helper services that load it, save it, update another file's map and download
 * audio into it. Work arrives as onStartCommand actions or as direct calls through the binder.
 * Each helper reports back with local broadcasts, which four inner receivers turn into cache
 * status changes and into this service's own local broadcasts. Shared fields link the steps:
 * currentFile names the active map, savingFile and loadingFile block duplicate requests, and
 * lastChangeTime against lastSaveTime decides whether a save is due. Starting a download raises
 * activeDownloads and puts the service in the foreground; the result broadcasts lower the count,
 * and at zero the service saves if changed and leaves the foreground.
 */
package com.mivorio.dev781143.app1025427;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the AudioCacheInterface that bound clients reach through the ServiceBinder returned by
 * onBind.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Set in onCreate, which must run before any receiver registration or outgoing broadcast.
     * LocalBroadcastManager keeps these intents inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is held in cache. Empty means no file has been chosen yet.
     * It is the default name for SAVE_CACHE and LOAD_CACHE, and it is stamped on download intents
     * so that results can be matched back to it.
     */
    private String currentFile = "";
    /**
     * Name of the save in progress, or empty when none runs. startSaver skips a second request for
     * the same name, and the saver receiver acts only on results whose name matches.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty. startLoader skips a repeat request for the same
     * name, and loader results for other names are ignored unless they are merge requests.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends. The saver receiver starts it, and both
     * startLoader and a LOADED result clear it when the names match.
     */
    private String queuedFile = "";
    /**
     * When non-null, it is told about each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener listener;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager. onCreate
     * creates and registers them, and onDestroy unregisters them and sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Start time of the last save whose SAVED result matched savingFile. It stays 0 until then, so
     * any recorded change counts as pending.
     */
    private long lastSaveTime;
    /**
     * Time at which startSaver launched the current save. On success it is copied into
     * lastSaveTime, so changes made during the save still count. Example: the save starts at 1000,
     * a change arrives at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, which is
     * below 1500, so a save is still pending.
     */
    private long saveStartTime;
    /**
     * Set to the current time on each status change and after each merged or current-file load.
     */
    private long lastChangeTime;

    /**
     * URIs whose download was started here or was reported as DOWNLOADING, with no result yet. The
     * set is dropped to null when it empties, and isPending treats null as nothing pending.
     */
    private Set<String> pendingDownloads;
    // number of downloads holding the service in the foreground
    private int activeDownloads;
    /**
     * Obtained in onCreate and used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily and then reused, so each download and progress update changes this one shared
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Fixed capacity passed to each AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Raises the counter on every call, even when the service is already in the foreground.
     * startForeground with the same id replaces the shown notification rather than adding a second
     * one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder that wraps this instance, so they can call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast. It is attached
     * to every map this service creates or adopts.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

        @Override
        public final void onDeleted(String fileUri, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fileUri, filePath);
            } else {
                // The error broadcast carries a localized message that includes the path that
                // could not be deleted.
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Declared after deleteCallback, so the callback passed in is already set when this
     * initializer runs; moving the field above it would pass null. The map therefore exists from
     * construction, and onCreate only replaces it when it is null or EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
    /**
     * A static registry shared by every instance of this class in the process, created lazily by
     * registerCache. ConcurrentHashMap rejects null keys and values, which is why callers check
     * them first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored. A null value removes the entry, so registerCache(name, null)
     * unregisters that name.
     */
    public static void registerCache(String key, AudioCacheMap value) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(key, value);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything is registered, and for an unknown
     * name.
     */
    public static AudioCacheMap getCache(String key) {
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Installed on every map that becomes cache, so a map's status changes reach lastChangeTime,
     * the local broadcast and listener, in that order.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        // Every status change stamps lastChangeTime, which hasPendingChanges compares against the
        // start of the last completed save.
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Stores a per-file flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply writes it in the background. mergeAndDelete reads the flag so
     * that a file already merged or missing is not loaded again.
     */
    private static void markNotFound(Context context, String file) {
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, and when no flag was stored for that name.
     */
    private static boolean isMarkedNotFound(Context context, String file) {
        boolean result = false;
        if ((file != null) && (file.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + file;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26). The channel id "audio_cache"
        // must match the id that getNotificationBuilder uses. The channel has low importance, is
        // hidden on the lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces only a missing map or the shared EMPTY map, so a map built by the field
        // initializer is kept.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        }
        // Attaches the status listener so that changes to this map set lastChangeTime and are
        // broadcast.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Listens for all five FileDownloader outcomes. Its handler matches each result
            // against currentFile and pendingDownloads.
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts out null; it is set to empty here so later equals checks
                // compare against a real value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile is likewise set to empty so no load is treated as running.
                loadingFile = "";
            }
        }
        // Receives results from AudioCacheUpdater, which records downloads in cache files other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks.
        String action = intent.getAction();
        // START only brings the service up; its branch does no further work.
        if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last completed save started.
            if (!intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.ONLY_IF_CHANGED", false)
                    || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile as the save branch. startLoader ignores a name
            // that is still empty.
            String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is discarded on this path; callers that need it
            // use the binder.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev781143.app1025427.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
            deleteDownload(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper results are handled while the service
        // tears down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set, so changes not yet written are handed to the saver under
        // currentFile.
        saveCacheIfChanged();
        // Callbacks are detached so the map no longer calls into this destroyed instance. With
        // cache set to null, the accessors below return neutral values.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Registers the current map under currentFile before saving. The name still resolves to this
     * map after switchCache replaces cache. loadCache calls this before switching.
     */
    private void saveCurrentCache() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * Used when the last download finishes and in onDestroy. It saves only when hasPendingChanges
     * is true.
     */
    private void saveCacheIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the map even when nothing has changed.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Strictly greater: when the change and the save start share the same millisecond, the change
     * counts as saved.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Skips a null or empty name, a null map, and a name that is already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, because the intent
                // carries only the file name.
                registerCache(filename, map);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on Android O and later, and plain
                // startService on older versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips a null or empty name and a name that is already loading. A started load also removes
     * the name from the queue.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * When the registry already holds a map for filename, it is adopted: callbacks are re-attached
     * and, if merge is set, merge is called on it with the outgoing map. Otherwise a fresh empty
     * map is created, registered and filled by a loader, whose LOADED result calls back here with
     * merge set. In both cases currentFile becomes filename.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // The identity check stops a map from merging itself, which happens when the loader
            // result finds the map this method registered earlier.
            if (merge && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Cases: an empty name does nothing; the current name does nothing. With no current file, the
     * switch merges, so entries gathered before any file was chosen are kept. Otherwise the
     * current map is saved first and the switch does not merge. A null cache skips straight to a
     * plain switch.
     */
    public final void loadCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or has just been started.
     * It returns false with no cache, an empty URI, or caching disabled.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(uri)) {
            return true;
        }
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // Taken only when overwrite is false and the map marks the URI as downloaded. If the
            // file has vanished from disk, the code falls through and downloads it again.
            if (!overwrite && cache.isDownloaded(uri)) {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                if (file.exists()) {
                    // Setting the status to READY also goes through statusListener, so it counts
                    // as a change to save.
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, filePath);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // Only a download that starts raises activeDownloads and puts the service in the
                // foreground; its result broadcast lowers the count again.
                showForeground(getNotificationBuilder().setContentText("").build());
                // The status becomes QUEUED here; the DOWNLOADING report later moves it on.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The file name is generated and stored before getFilePath is called, so the
                // TO_PATH extra points at the new name.
                String fileName = cache.createFileName(uri);
                cache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", autoplay);
                // Stamps the cache file that is current now. The receiver uses it to tell whether
                // a result belongs to the current map or must go to the updater.
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // FileDownloader always receives OVERWRITE as false here. The overwrite parameter
                // only decides whether the on-disk check above is skipped.
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.OVERWRITE", false);
                // The downloader is given text/html as a MIME type it must not accept.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev781143.app1025427.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI becomes pending only after the start request has been sent.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String uri) {
        // Plain download without overwrite or autoplay.
        return downloadFile(uri, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. It asks FileDownloader to cancel, and the
     * CANCELLED result broadcast then does the bookkeeping.
     */
    public final void cancelDownload(String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheState status = cache.getStatus(uri);
            if ((status == CacheItem.CacheState.QUEUED)
                    || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev781143.app1025427.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev781143.app1025427.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is marked downloaded, even if its path
     * is empty. An existing file is deleted asynchronously by FileDeleteTask. A file already gone
     * has its flags cleared at once.
     */
    public final boolean deleteDownload(final String uri) {
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            if (CachePreferences.isCacheEnabled() && cache.isDownloaded(uri)) {
                final String path = cache.getFilePath(uri);
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The result may come after onDestroy has cleared the field, so the map
                        // is held here.
                        final AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                if (result) {
                                    map.setDownloaded(uri, false);
                                    // After a successful delete the item stays in the map as not
                                    // downloaded, with status READY.
                                    map.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // Runs the delete task on the given path; its listener above handles the
                        // result.
                        task.execute(path);
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Skips names flagged as not found and the current file. The loader is started with
     * MERGE_AND_DELETE, and its LOADED result merges that file's map and deletes the file.
     */
    public final void mergeAndDelete(String filename) {
        if ((filename.length() > 0)
                && (!isMarkedNotFound(this, filename))
                && (!filename.equals(currentFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev781143.app1025427.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Like the accessors below, it delegates to cache and returns a neutral value (an empty item,
     * false or an empty string) once onDestroy has set cache to null.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isLoaded(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        } else {
            return false;
        }
    }

    /**
     * Readiness means the map marks the URI as downloaded, whatever its current status is.
     */
    public final boolean isReady(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        } else {
            return false;
        }
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        } else {
            return "";
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int percentage) {
        if (cache != null) {
            cache.setProgress(uri, percentage);
        }
    }

    public final void setProgressStatus(String uri, int percentage, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, percentage, status);
        }
    }

    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag.
     */
    public final void setPinned(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Handles FileDownloader outcomes. A result is applied to the current map when it was stamped
     * with currentFile or when the map already contains the URI. Each action is checked in turn,
     * and at most one matches a given intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.AUDIO_CACHE_FILENAME");
            // Computed once; the DOWNLOADED branch also uses it to route results for other files
            // to the updater.
            boolean forCurrentFile = (cacheFilename != null) && (cacheFilename.equals(currentFile));
            if ("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (forCurrentFile || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // A DOWNLOADING report also marks the URI pending, so the result branches
                        // treat it as one of this service's downloads.
                        addPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (forCurrentFile || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        // The downloaded flag is set before the status change, so listeners told
                        // about DOWNLOADED already see the flag.
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download is
                                    // still recorded.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        boolean updateActive = forCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (updateActive) {
                            // Below zero the count is reset to 0. At zero the pending changes are
                            // saved and the foreground notification is removed (the true
                            // argument).
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch also runs when the current map contained the URI, so both the
                    // current map and the stamped file record the download.
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH");
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty())
                                && (uri != null) && (!uri.isEmpty())
                                && (path != null) && (!path.isEmpty())) {
                            Intent updateIntent = new Intent("com.mivorio.dev781143.app1025427.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, and then sets the file name, KEY and PATH the
                                // updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev781143.app1025427.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev781143.app1025427.extra.KEY", uri);
                            updateIntent.putExtra("com.mivorio.dev781143.app1025427.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (forCurrentFile || cache.contains(uri)) {
                        // Both byte counts default to 0 when the downloader omits them.
                        long progress = intent.getLongExtra("com.mivorio.dev781143.app1025427.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev781143.app1025427.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH");
                        String cleanName = "";
                        if (path != null) {
                            // Takes the part after the last '/', falling back to '\\'. Example:
                            // "/data/cache/a.mp3" gives "a.mp3", and a path with no separator is
                            // used whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                cleanName = path.substring(slash + 1);
                            } else {
                                cleanName = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(cleanName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Uses the foreground notification's id, so the progress bar replaces that
                        // notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (forCurrentFile || cache.contains(uri)) {
                        // CANCELLED does the same bookkeeping as DOWNLOADED, but sends no
                        // broadcast beyond the status change.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean updateActive = forCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (updateActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (forCurrentFile || cache.contains(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE");
                        // A non-empty message is sent in the FILE extra of an ERROR broadcast.
                        // Otherwise the generic error with an empty FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev781143.app1025427.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Read before the URI leaves pendingDownloads, as in the DOWNLOADED
                        // branch.
                        boolean updateActive = forCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (updateActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes. Merge requests from mergeAndDelete are told apart by the
     * MERGE_AND_DELETE extra, and other results only count when they match loadingFile or
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge is refused for the current file, and a name with no registered
                        // map is left as it is.
                        if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    // The current map is merged into the loaded map, which then
                                    // becomes cache and is registered under currentFile, so that
                                    // name now resolves to the merged map.
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    registerCache(currentFile, cache);
                                }
                                merged = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted in the background,
                                // and the result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name stops mergeAndDelete from loading it again,
                                // and the registry entry for the merged file is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                        if (merged) {
                            // Setting lastChangeTime marks the merged content as unsaved, so the
                            // next save-if-changed writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Adopts the map registered under the name, calling merge on it with the
                        // map that was current when it differs.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Marks the loaded content as changed, so a later save-if-changed writes
                        // it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            // A cancellation counts only for the load in progress.
            if ("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                // A missing file in a merge request is only flagged, with no error broadcast. In a
                // normal load it ends the load with the generic error.
                if (intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the name in savingFile. Every matching result clears
     * savingFile and starts any queued load, but only SAVED moves lastSaveTime, so after CANCELLED
     * or ERROR the changes stay pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                // lastSaveTime moves only for the file this service asked to save, to the time that
                // save started. Results for any other name are ignored.
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A queued load waits until the save ends, so the file on disk holds the map
                    // before it is read again.
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for other cache files.
     * Only URIs still pending here affect pendingDownloads and activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.PATH");
                    // Autoplay is honoured here because downloads for other files skip the
                    // autoplay step in FileDownloaderReceiver when the current map lacks the URI.
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1025427.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // A pending URI finishes its bookkeeping the same way as in
                    // FileDownloaderReceiver. A URI that is not pending only gets the DOWNLOADED
                    // broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            // A CANCELLED result for a pending URI releases it and lowers the count, without
            // sending a broadcast.
            if ("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // An ERROR result is handled like CANCELLED; this path also sends no error broadcast.
            if ("com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev781143.app1025427.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Like the other broadcast helpers, it sends a local broadcast with CATEGORY_DEFAULT, so
     * listeners need a filter in this process.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String uri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, for example "DOWNLOADED".
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to a particular URI.
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1025427.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev781143.app1025427.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate. It is ongoing and alerts only
     * once, so frequent progress updates stay silent. Each download start resets the content text
     * to empty, clearing the previous file name.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // ArraySet keeps the small set of pending URIs compact; a null set means none are
            // pending.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // Returns false when nothing is pending or the URI is null.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }
}
