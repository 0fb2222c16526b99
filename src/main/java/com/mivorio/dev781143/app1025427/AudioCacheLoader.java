/*
 * Runs each load request on the IntentService worker, one at a time. onHandleIntent builds a fresh
 * map with the service's capacity and no delete callback, then reads the file into it. Only a load
 * that finishes without error or cancel publishes the map through registerCache. The running
 * request's token is kept in cancelToken so that onDestroy, on the main thread, can stop a load
 * part-way; the partly read map is then left unregistered and CANCELLED is sent.
 */
package com.mivorio.dev781143.app1025427;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under the FILENAME extra on a worker thread, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a
 * local broadcast that echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public static final String ACTION_LOADED = "com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String ACTION_CANCELLED = "com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.dev781143.app1025427.AudioCacheLoader.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1025427.extra.FILENAME";

	/**
	 * Set only while a load runs and null between requests, so onDestroy then has nothing to
	 * cancel.
	 */
	private CancelToken cancelToken;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	private void broadcast(String action, Intent intent) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// broadcast is only reached after FILENAME was read from the request, so its extras exist
		// to copy; all of them go out, and a receiver gets back every flag it sent.
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	public void onDestroy() {
		CancelToken token = cancelToken;
		if (token != null) {
			token.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = (intent != null) ? intent.getStringExtra(EXTRA_FILENAME) : null;
		// A request without a name, or with an empty one, ends with no broadcast at all.
		if (filename == null || filename.length() == 0) {
			return;
		}
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		CancelToken token = new TaskMonitor();
		cancelToken = token;
		try {
			map.load(this, filename, token);
			if (token.isCancelled()) {
				broadcast(ACTION_CANCELLED, intent);
			} else {
				// The service looks the map up by name when LOADED arrives.
				AudioCacheService.registerCache(filename, map);
				broadcast(ACTION_LOADED, intent);
			}
		} catch (FileNotFoundException e) {
			broadcast(ACTION_FILE_NOT_FOUND, intent);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(ACTION_ERROR, intent);
		} finally {
			cancelToken = null;
		}
	}
}
