/*
 * Writes a finished download into a cache file that may not be loaded. The map is taken from
 * AudioCacheService when registered; otherwise it is read from disk or started empty, then
 * registered so later requests use the same object. The entry is updated in a fixed order and the
 * whole file is saved. The result broadcast carries the request's extras back, the autoplay intent
 * included, so the receiver can act on the downloaded track.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished for a cache file other than AudioCacheService's
 * current one. The entry KEY of the cache file AUDIO_CACHE_FILENAME gets the file PATH and becomes
 * DOWNLOADED, and that file is written. Reports SAVED or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 278561002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shows AudioCacheSaver's notification under this service's own ID.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.PATH");
        String action;
        try {
            // The registered map is the newest form of that file; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first entry of a new cache file
                    // is still recorded; a read or parse error goes to ERROR with nothing
                    // registered.
                    map = new AudioCacheMap(null);
                }
                // Registering makes AudioCacheSaver and later updates work on this object instead
                // of rereading the file.
                AudioCacheService.registerMap(filename, map);
            }
            // The path is stored first, so listeners woken by setKeep or setStatus already find
            // the file; DOWNLOADED is set last, once the entry is complete.
            map.setPath(key, path);
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // If this fails, the registered map keeps the change while the file does not.
            map.save(this, filename);
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.ERROR";
        } catch (JSONException e) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME", filename);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.KEY", key);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.PATH", path);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY",
                intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false));
        // Copied only when present, so the result has this extra only if the request had it.
        Parcelable autoplayIntent = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
