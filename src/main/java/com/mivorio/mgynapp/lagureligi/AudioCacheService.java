/*
 * Runs an Android service that holds the audio cache map for the current cache file. It starts
 * worker services to download, load and save, and passes their local broadcasts on as its own
 * AudioCache broadcasts. Commands arrive as onStartCommand intents or as direct calls from bound
 * clients, such as download and deleteFile. Each download raises the active count and shows a
 * foreground notification, and the four receivers registered in onCreate update item status, the
 * pending set and that count as results return. When the count falls back to zero, the map is
 * saved if currentTimestamp has passed the last save, and the foreground state is dropped.
 */
package com.mivorio.mgynapp.lagureligi;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Stores thisMap under filename, replacing any earlier entry, or removes the entry when
     * thisMap is null. A null or empty filename does nothing. The registry is created on first
     * use. ConcurrentHashMap rejects null values, which is why a null map becomes a removal
     * instead of a put.
     */
    public static void registerMap(String filename, AudioCacheMap thisMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (thisMap != null) {
                    cacheMaps.put(filename, thisMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the filename in the
     * "AudioCacheService" preferences. It returns false when no flag is stored or the name is
     * empty. Unlike markNotFound, it calls length() on filename without a null check, so callers
     * must pass a non-null name.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences store = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (store != null) {
                notFound = store.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. startSaver then also
     * skips the save when currentFile is empty or a save of that same file is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Sets the flag that isNotFound reads back, for example the key "notfound_a.json" for the file
     * "a.json". apply() writes the preference without waiting for the disk. The loader receiver
     * uses this after a merge-and-delete load has merged a file, and when such a load finds no
     * file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences store = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * currentTimestamp moves on every item status change and after each load or merge.
     * currentSaveTimestamp takes the save's start time when SAVED arrives. Example: a save starts
     * at 1000, a status change lands at 1500 and SAVED then arrives, so 1500 > 1000 and the cache
     * still counts as changed.
     */
    private boolean hasChanged() {
        return currentTimestamp > currentSaveTimestamp;
    }

    /**
     * Builds the builder once and reuses it. Progress updates then only replace the content text
     * and the progress bar of one ongoing notification in the "audio_cache" channel that onCreate
     * creates. setOnlyAlertOnce keeps repeated progress updates from alerting again.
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
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed one. It
     * stays null until the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The cache filename that cacheMap belongs to, empty until setCurrentFile runs. download sends
     * it as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares it against that extra to
     * decide isCurrent.
     */
    String currentFile = "";
    /**
     * A file to load once the running save ends. loadFile and a matching LOADED broadcast clear
     * it.
     */
    private String queuedFile = "";
    /**
     * Name of the save in progress, or empty when there is none. It is null only until onCreate
     * sets it to "". Saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty. The CANCELLED, FILE_NOT_FOUND and ERROR loader
     * results act only when their filename matches it.
     */
    private String loadingFile;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the three outcomes reported by AudioCacheSaver. Each one acts only when FILENAME
     * equals savingFile, then clears savingFile and, if a file is waiting in queuedFile, starts
     * its load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Marks the cache as saved as of the save's start, so a status change or load
                    // made while it ran still counts for hasChanged.
                    currentSaveTimestamp = savingTimestamp;
                    broadcastSaved(filename);
                    savingFile = "";
                    // savingFile is cleared before the queued load starts, so that state already
                    // shows no save running when loadFile is called.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

    }

    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast that
     * carries the unable_to_delete_file message with the path. Every map that becomes cacheMap is
     * given this listener.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastFileError(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFile. setCurrentFile and merge loads replace it, and onDestroy sets it to
     * null, which is why the public accessors below check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles FileDownloader progress. Each action is acted on only when the download belongs to
     * currentFile or its URI is already an item in cacheMap. Results for other cache files are
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the current file has changed since the download started, or
            // when the broadcast carries no AUDIO_CACHE_FILENAME.
            final boolean isCurrent = cacheFile != null && cacheFile.equals(currentFile);
            if ("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    final String toPath = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI to pendingDownloads makes the later finish, cancel or error
                    // broadcast for it take the isPending path.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Two separate steps can both run. The first updates cacheMap when it owns the item.
            // The second, when the download was started for a different cache file, asks
            // AudioCacheUpdater to record it there, even if this map also holds the URI.
            if ("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH");
                        // The downloaded item is flagged to keep before its status becomes
                        // DOWNLOADED.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // Fires the caller's PendingIntent so playback can start. A cancelled
                            // PendingIntent is skipped.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // ignore
                                }
                            }
                        }
                        // Must be worked out before the URI is removed, because isPending would be
                        // false afterward. Example: pending is {u} and the download is for another
                        // file. isPending(u) is true, so stopForeground is true, and the set, now
                        // empty, becomes null.
                        boolean stopForeground = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set goes back to null, which isPending reads as nothing
                            // pending and addPending recreates on demand.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that this service counted lower activeDownloads. Example:
                        // with 2 active, the first finish leaves 1 and the notification stays. The
                        // second leaves 0, which saves a changed map and removes the notification.
                        // Clamping at zero keeps extra results from driving the count negative.
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent service = new Intent("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, including
                                // AUTOPLAY and AUTOPLAY_INTENT, then sets the cache filename, KEY
                                // and PATH that the updater uses.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            service.putExtra("com.mivorio.mgynapp.lagureligi.extra.KEY", fromUri);
                            service.putExtra("com.mivorio.mgynapp.lagureligi.extra.PATH", toPath);
                            // ContextCompat calls startForegroundService on API 26 and up and
                            // plain startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    final long downloadedBytes = intent.getLongExtra("com.mivorio.mgynapp.lagureligi.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.mgynapp.lagureligi.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH");
                    // The notification text is the last path segment. For example,
                    // "/data/cache/song.mp3" gives "song.mp3". A backslash is tried when there is
                    // no slash, and a path with neither is shown whole.
                    String text = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            text = path.substring(pos + 1);
                        } else {
                            text = path;
                        }
                    }
                    // The bar is drawn from max and progress. Example: 1200 of 5000 bytes fills it
                    // to 24%.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
                    // Uses the same id that download passed to startForeground, so this updates
                    // the foreground notification and adds no second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheLoader results for two kinds of load. A plain load makes the loaded map
     * current. A merge-and-delete load folds another cache file into the current map and then
     * deletes that file and its registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Defaults to false, so a loader broadcast without this extra is treated as a
                    // plain load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A file is never merged into itself. If nothing is registered under
                        // filename, nothing is merged and no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = AudioCacheService.getMap(filename);
                            if (cache != null) {
                                cache.mapListener = mapListener;
                                cache.itemListener = itemListener;
                                // The loaded map takes in the current map's entries and then
                                // becomes cacheMap, registered under currentFile, so
                                // getMap(currentFile) returns the merged result.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                AudioCacheService.registerMap(currentFile, cacheMap);
                                // Removes the merged file from the app's private files folder on a
                                // FileDeleter task and ignores its result.
                                File file = getFileStreamPath(filename);
                                String duplicate = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter task = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onResult(boolean deleted) {

                                        }
                                    });
                                    task.execute(duplicate);
                                }
                                // After the merge, isNotFound reports true for the merged file,
                                // and its registry entry is dropped so getMap(filename) returns
                                // null.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Advancing the timestamp makes hasChanged true, so the merged map is
                            // written at the next saveIfChanged.
                            currentTimestamp = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // setCurrentFile picks up the map now registered under the name and merges
                        // the previous cacheMap into it. loadingFile is cleared only afterward, so
                        // if no map is registered, the loadFile call inside setCurrentFile sees
                        // the same name and does not start a second load.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            currentTimestamp = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in progress is reported and clears loadingFile.
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles AudioCacheUpdater results. These come from downloads that finished for a cache file
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Fires autoplay when it is flagged and always broadcasts DOWNLOADED. Only a key still
            // in pendingDownloads also lowers the active count.
            if ("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // ignore
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * When non-null, this listener is told of each item status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheCallbacks.StatusListener callbacks;
    /**
     * Attached to each map that becomes cacheMap. Every status change marks the cache as changed
     * for hasChanged and is broadcast as STATUS_CHANGE.
     */
    private AudioCacheCallbacks.StatusListener itemListener = new AudioCacheCallbacks.StatusListener() {
        @Override
        public void onStatusChange(String key, CacheItem.CacheState status) {
            currentTimestamp = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (AudioCacheService.this.callbacks != null) {
                AudioCacheService.this.callbacks.onStatusChange(key, status);
            }
        }
    };

    /**
     * Each helper sends one AudioCache action through the LocalBroadcastManager set in onCreate.
     * The broadcast reaches only receivers in this app's process, and the helpers must not run
     * before onCreate.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no ERROR_MESSAGE. This is how receivers can tell a generic error
     * from one built by broadcastFileError.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    void broadcastFileError(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status goes out as the enum constant's name, which a receiver can turn back into the
     * enum with CacheState.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    LocalBroadcastManager broadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download results this service is still waiting for. It is null whenever empty,
     * and ArraySet keeps each URI only once.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted by download that are still running. The foreground notification
     * stays up while it is above zero, and every decrement clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Time of the last item status change, load or merge.
     */
    private long currentTimestamp;
    /**
     * Start time of the last save that reported SAVED.
     */
    private long currentSaveTimestamp;
    /**
     * Start time of the save now running. It is copied to currentSaveTimestamp only when that save
     * succeeds.
     */
    private long savingTimestamp;

    /**
     * Registers the map under filename, then records savingFile and the start time before starting
     * AudioCacheSaver. A second call for the same name while it runs does nothing. A call for
     * another name replaces savingFile, so results of the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    Intent service = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, cache);
                    service.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
                    savingFile = filename;
                    savingTimestamp = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, service);
                }
            }
        }
    }

    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If nothing is registered under filename, a new empty map is created, registered and loaded.
     * In that case the mergeFrom flag has no effect, and the previous cacheMap entries are not
     * carried over. Otherwise the registered map gets this service's listeners and, when asked,
     * merges in the previous cacheMap. In both cases currentFile is set last.
     */
    final void setCurrentFile(String filename, boolean mergeFrom) {
        AudioCacheMap cache = getMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.mapListener = mapListener;
            cache.itemListener = itemListener;
            if (mergeFrom && cacheMap != null) {
                if (cache != cacheMap) {
                    cache.mergeFrom(cacheMap);
                }
            }
            cacheMap = cache;
        }
        currentFile = filename;
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending (and is not counted again), when a cached file
     * already exists on disk, or when a download was started. Returns false when there is no map,
     * the URI is empty, or CachePolicy refuses. The count and foreground notification are set up
     * first and undone on each exit that starts nothing.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ret = false;
        boolean isPending = isPending(fromUri);
        if (isPending) {
            ret = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            // Start download and add to pending
            if (cacheMap != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    // With overwrite false, the map entry is trusted only if the file still
                    // exists. A missing file falls through to a fresh download.
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        String path = cacheMap.getCachePath(fromUri);
                        File file = new File(path);
                        if (file.exists()) {
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.mgynapp.lagureligi.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", fromUri);
                            intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", path);
                            broadcaster.sendBroadcast(intent);
                            // Nothing to download: undo the count and the notification set up above.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                stopForeground(true);
                            }
                            return true;
                        }
                    }
                    // A URI that CachePolicy does not allow gets no status change and falls
                    // through to return false.
                    if (CachePolicy.isAllowed()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        // Creates the cache folder if needed. The mkdirs result is not checked.
                        new File(cacheMap.getDirectory()).mkdirs();
                        // The path is stored in the map first and then read back for TO_PATH, so
                        // the downloader writes to the same place the map records.
                        String path = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, path);
                        String accept = "audio/*";
                        Intent service = new Intent(this, FileDownloader.class);
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", fromUri);
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", cacheMap.getCachePath(fromUri));
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.ACCEPT_HEADER", accept);
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", autoplay);
                        // The downloader echoes this filename back, which lets
                        // FileDownloaderReceiver decide isCurrent for this download.
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME", currentFile);
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            service.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        service.putExtra("com.mivorio.mgynapp.lagureligi.extra.OVERWRITE", false);
                        ArrayList<String> blockedMimes = new ArrayList<>();
                        blockedMimes.add("text/html");
                        service.putStringArrayListExtra("com.mivorio.mgynapp.lagureligi.extra.UNACCEPTABLE_MIME_TYPES", blockedMimes);
                        startService(service);
                        // Marks the URI pending so the finish, cancel or error broadcast lowers
                        // activeDownloads for it.
                        addPending(fromUri);
                        return true;
                    }
                }
            }
            // Nothing was started: undo the count and the notification set up above.
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return ret;
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    public void setKeep(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, value);
        }
    }

    /**
     * Ignores an empty name and a name that is already loading. Starting a load also clears
     * queuedFile when it names the same file.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME", filename);
                loadingFile = filename;
                startService(service);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    public boolean isCached(String key) {
        boolean ret = false;
        if (cacheMap != null) {
            ret = cacheMap.isCached(key);
        }
        return ret;
    }

    public String getCachePath(String key) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getCachePath(key);
        }
        return ret;
    }

    public boolean hasItem(String key) {
        boolean ret = false;
        if (cacheMap != null) {
            ret = cacheMap.hasItem(key);
        }
        return ret;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String key) {
        CacheItem ret;
        if (cacheMap != null) {
            ret = cacheMap.getItem(key);
        } else {
            ret = CacheItem.empty();
        }
        return ret;
    }

    /**
     * Returns true when policy allows and the map lists the key as cached. The actual outcome
     * arrives later as a DELETED or ERROR broadcast. If the stored path is empty, nothing changes
     * but true is still returned.
     */
    public boolean deleteFile(final String key) {
        boolean deleted = false;
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                if (CachePolicy.isAllowed()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getCachePath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The result goes to this map even if the service is gone by then.
                                final AudioCacheMap map = cacheMap;
                                FileDeleter task = new FileDeleter(new FileDeleter.DeleteListener() {
                                    @Override
                                    public void onResult(boolean deleted) {
                                        if (deleted) {
                                            map.setKeep(key, false);
                                            map.setStatus(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                cacheMap.setKeep(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }
                        deleted = true;
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * The full path of that file in the cache folder.
     */
    public String getFilePath(String fileName) {
        // Uses the static cache directory, so it works even when cacheMap is null.
        return new File(AudioCacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Downloads without overwrite or autoplay, with the same return rules as download.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sets up the broadcaster, the notification channel and the four receivers. Each receiver is
     * registered only if not already present, so broadcasts from the worker services reach this
     * instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The low-importance, badge-less channel,
        // hidden on the lock screen, suits a silent progress notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced so the listeners below are attached to a real map of
        // this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, statusIntentFilter);
            }
        }


        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, statusIntentFilter);
                // savingFile starts as null, so it is set to "" to make the name comparisons act
                // on empty state.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, statusIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.mgynapp.lagureligi.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }

    }

    /**
     * The binder wraps this instance, so bound clients call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Receivers are unregistered first so that no late broadcast changes state, and then a changed
     * map is saved. The map stays in the static registry, so its listeners are cleared to keep it
     * from calling back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * For save and load, an empty FILENAME falls back to currentFile. START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when hasChanged is true. Otherwise it runs
            // unconditionally.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Loads without changing currentFile. The loaded map becomes current only if its name
            // already equals currentFile when LOADED arrives.
            loadFile(filename);
        } else if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.mgynapp.lagureligi.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

}
