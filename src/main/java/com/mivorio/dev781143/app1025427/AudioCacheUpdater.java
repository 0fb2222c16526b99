/*
 * Records a downloaded audio file in a cache map that is saved to a file, working on a background
 * worker thread. onHandleIntent loads the map from the named cache file, sets the key's path and
 * downloaded state, saves the map again and reports the result as a local broadcast (saved,
 * cancelled or error) that carries the request's extras. onStartCommand runs on the main thread
 * before each request is queued. It shows a foreground notification on Android O and later and
 * acts on cancel requests at once. The cancelToken field is shared by both threads, so a cancel on
 * the main thread reaches the load or save that is running.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev781143.app1025427.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1025427.AudioCacheUpdater.action.CANCEL";

	public static final String ACTION_CANCELLED = "com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.ERROR";
	public static final String ACTION_SAVED = "com.mivorio.dev781143.app1025427.AudioCacheUpdater.broadcast.SAVED";

	public static final String EXTRA_KEY = "com.mivorio.dev781143.app1025427.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev781143.app1025427.extra.PATH";
	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1025427.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Set in onCreate; every result broadcast goes through it, so results stay inside the app's
	 * own process.
	 */
	private LocalBroadcastManager broadcaster;

	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	/**
	 * Written on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy, so it is volatile and each thread sees the other's latest token.
	 */
	private volatile CancelToken cancelToken;
	/**
	 * Tracks whether startForeground was called, so the worker and onDestroy remove the
	 * notification only when one is showing.
	 */
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	private void broadcastCancelled(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers tell which key and cache file the result
		// belongs to.
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; this silent, low-importance channel
		// must exist before onStartCommand posts the foreground notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Signals any load or save still running on the worker, so it stops early when the service
		// goes away.
		if (cancelToken != null) {
			cancelToken.cancel();
			cancelToken = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The label lets each finished outcome jump straight to the stopForeground cleanup and
		// skip the fallback error broadcast.
		handleIntent:
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SET_DOWNLOADED.equals(action)) {
				final String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Filename, key and path must all be non-empty; if any one is missing, control
				// falls through to broadcastError below.
				if (cacheFilename != null && cacheFilename.length() > 0) {
					final String key = intent.getStringExtra(EXTRA_KEY);
					if (key != null && key.length() > 0) {
						final String pathname = intent.getStringExtra(EXTRA_PATH);
						if (pathname != null && pathname.length() > 0) {
							AudioCacheMap map = new AudioCacheMap();
							// The worker keeps its own token, since a cancel's onDestroy on the main
							// thread sets the field to null.
							CancelToken token = cancelToken = new TaskMonitor();
							try {
								map.load(this, cacheFilename, token);
								// A cancelled load may leave the map only partly filled, so it is
								// reported and nothing is saved.
								if (token.isCancelled()) {
									broadcastCancelled(intent);
									cancelToken = null;
									break handleIntent;
								}
								cancelToken = null;
							} catch (FileNotFoundException e) {
								/* no existing cache file yet */
							} catch (IOException e) {
								e.printStackTrace();
								broadcastError(intent);
								cancelToken = null;
								break handleIntent;
							}

							// Reached after a full load, or when no cache file exists yet, in
							// which case the new map holds only this key.
							map.setPath(key, pathname);
							map.setDownloaded(key, true);
							map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

							if (cacheFilename != null && cacheFilename.length() > 0) {
								// A new token for the save lets a cancel that arrives during the
								// save reach it.
								token = cancelToken = new TaskMonitor();
								try {
									map.save(this, cacheFilename, token);
									if (token.isCancelled()) {
										broadcastCancelled(intent);
										break handleIntent;
									}
									cancelToken = null;

									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_SAVED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									if (intent != null)
										broadcastIntent.putExtras(intent.getExtras());
									broadcaster.sendBroadcast(broadcastIntent);
									break handleIntent;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Reached when a field is missing or the save threw an IOException.
				broadcastError(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here
			}
		}

		// Nothing more to do, so ensure that the foreground notification gets removed
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start, cancel included, before the intent is queued
		// for onHandleIntent.
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(android.app.Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				// Posted for each non-null start and removed by the worker once the queued request
				// finishes.
				foreground = true;
				startForeground(notificationId, notification);
			}

			final String action = intent.getAction();
			// A cancel acts here instead of waiting in the queue: it signals the running load or
			// save and stops the service.
			if (action != null && action.equals(ACTION_CANCEL)) {
				if (cancelToken != null) {
					cancelToken.cancel();
				}
				stopForeground(true);
				foreground = false;
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
