/*
 * Declares no methods itself; AudioCacheMap calls the nested listener only after its lock is
 * released.
 */
package com.mivorio.mgynapp.lagureligi;

/**
 * The cache service's client type; its StatusListener hears of each item's status changes.
 */
public interface AudioCacheCallbacks {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }
}
