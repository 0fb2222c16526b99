/*
 * Unlike the loader it builds no map: it takes the one already registered under the name, so a
 * save writes whatever the service holds at that moment. Each request runs on the IntentService
 * worker with its own token, which onDestroy cancels. A cancelled save leaves the old file in
 * place, because AudioCacheMap.save renames only complete writes. Replies carry only FILENAME, not
 * the request's other extras.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under the FILENAME extra to the
 * app-private file of that name, and reports SAVED, CANCELLED or ERROR with FILENAME as a local
 * broadcast. It is started as a foreground service, on the channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
	public static final String ACTION_SAVED = "com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.dev781143.app1025427.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1025427.extra.FILENAME";

	/**
	 * Set only during a save, so onDestroy cancels nothing between requests.
	 */
	private CancelToken cancelToken;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	private void broadcast(String action, String filename) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		CancelToken token = cancelToken;
		if (token != null) {
			token.cancel();
		}
		// Removes the saving notification along with the foreground state.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for every start, before the request is queued for
		// the worker, so on Android O and later startForeground is called promptly, as a service
		// started in the foreground must.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
			startForeground(R.id.audio_cache_save_notification, notification);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// An unknown name or a missing FILENAME ends in ERROR with nothing written.
		if (map == null) {
			broadcast(ACTION_ERROR, filename);
			return;
		}
		CancelToken token = new TaskMonitor();
		cancelToken = token;
		try {
			map.save(this, filename, token);
			broadcast(token.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED, filename);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(ACTION_ERROR, filename);
		} finally {
			cancelToken = null;
		}
	}
}
