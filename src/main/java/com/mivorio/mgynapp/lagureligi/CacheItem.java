/*
 * A mutable record with public fields and no logic of its own. A new entry starts in NONE with an
 * empty file name, progress 0 and available false, and its owner changes these fields as the
 * cached copy moves through its states.
 */
package com.mivorio.mgynapp.lagureligi;

/**
 * One entry of an AudioCacheMap: the state of a URL's cached copy and the name of its file in the
 * cache folder.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The file's name inside AudioCacheMap.getDirectory(), "" when none.
     */
    public String fileName = "";
    /**
     * No range is enforced here; it starts at 0 and only callers change it.
     */
    public int progress;
    /**
     * Whether the downloaded file is kept, set by setKeep. False once the file is deleted or found
     * missing.
     */
    public boolean available;

    /**
     * A fresh entry in the NONE state, for URLs that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
