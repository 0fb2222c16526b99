/*
 * Declares only the status callback; AudioCacheMap calls it after setStatus and
 * setProgressAndStatus, once its lock is released.
 */
package com.mivorio.dev781143.app1025427;

/**
 * The cache service's side towards its map: the map reports every status change of an entry
 * through a StatusListener.
 */
public interface AudioCacheInterface {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
