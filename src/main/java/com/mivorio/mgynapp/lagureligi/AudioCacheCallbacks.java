package com.mivorio.mgynapp.lagureligi;

/**
 * The cache operations that AudioCacheService offers its clients.
 */
public interface AudioCacheCallbacks {
    interface StatusListener {
        void onStatusChange(String key, CacheItem.CacheState status);
    }

    boolean hasItem(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean downloadFile(String fromUri);

    boolean deleteFile(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setKeep(String key, boolean value);
}
