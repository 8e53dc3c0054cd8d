/*
 * Persists a cache map from a foreground IntentService, so the write can finish while the app is
 * in the background. The map is looked up by name when the request is handled, not when it was
 * queued, so the newest state is written, and a map dropped meanwhile is reported as cancelled.
 * The notification builder is shared with AudioCacheUpdater, which shows it under its own ID.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name
 * and reports SAVED, CANCELLED (no map registered any more) or ERROR with FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's ID, so the two notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 278561001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's "audio_cache"
     * channel.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps repeated startForeground calls with this notification from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call must be answered by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        // super queues the intent for onHandleIntent on the worker thread; when no work is left,
        // IntentService stops itself, which also ends the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
        String action;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            action = "com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // Other threads may change the map during this call; save holds the map's lock
                // only while building the JSON.
                map.save(this, filename);
                action = "com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.ERROR";
            } catch (JSONException e) {
                action = "com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
