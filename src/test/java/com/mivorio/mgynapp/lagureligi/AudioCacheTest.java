/*
 * Tests the audio cache end to end: AudioCacheService downloads from the local TestServer, and
 * AudioCacheMap records each URL's state, path and keep flag and is saved to and loaded from
 * files. setUp starts the server, clears the static map registry and builds an AppHost whose local
 * receiver logs broadcasts. STATUS_CHANGE is logged as "url status" and other cache events by
 * their last name segment. On every PROGRESS broadcast the receiver also reads the download
 * notification's progress. Tests drive downloads through the screen's context menu or the service
 * directly. Because the work finishes asynchronously, they poll with await and awaitGone, settling
 * the host up to 50 times.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's broadcast actions and extra keys.
     */
    private static final String PKG = "com.mivorio.mgynapp.lagureligi.";
    /**
     * Its bytes must match stubs/mediaserver/files/remote_track.wav, which the first test checks
     * by length.
     */
    private static final String REMOTE = "http://localhost:8000/remote_track.wav";
    private static final String OTHER = "http://localhost:8000/m3u_track_1.wav";
    // Rows: two assets, the remote file, the live stream, then the m3u list's entries
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;
    /**
     * The shared map file; OLD is the screen-named file that starting the screen merges into it
     * and then deletes.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio278561_cache.dat";

    private AppHost host;
    /**
     * Filled by the receiver in arrival order; statuses() filters it for REMOTE.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Download progress as read from the notification, one value per PROGRESS broadcast.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        TestServer.start();
        // The map registry is static and outlives a test
        AudioCacheService.registerMap(SHARED, null);
        // The older screen-named map is cleared too, so no test starts with a map left by another.
        AudioCacheService.registerMap(OLD, null);
        newHost();
    }

    private void newHost() {
        host = new AppHost();
        // CATEGORY_DEFAULT keeps the filter matching if the broadcasts carry that category, since
        // all of an intent's categories must be in the filter.
        IntentFilter filter = new IntentFilter(PKG + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(PKG + "AudioCache.broadcast.SAVED");
        filter.addAction(PKG + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(PKG + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action's last dot segment names the event, e.g.
                // ...AudioCache.broadcast.SAVED gives SAVED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (name.equals("PROGRESS")) {
                    // The cache service has handled it already, so its notification shows it now
                    NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                    progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification).extras.getInt("android.progress"));
                } else if (name.equals("STATUS_CHANGE")) {
                    // Logged as the URL, a space and the status, e.g. REMOTE + " DOWNLOADING", the
                    // form statuses() parses.
                    events.add(intent.getStringExtra(PKG + "extra.FILE") + " " + intent.getStringExtra(PKG + "extra.STATUS"));
                } else {
                    events.add(name);
                }
            }
        }, filter);
    }

    /**
     * Resolved through the current host at every call, so after newHost() it returns the new
     * host's service.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void await(String url, CacheItem.CacheState state) {
        // Settles at most 50 times while the state differs, then asserts it, so a stuck download
        // fails with its last state rather than hanging.
        for (int i = 0; i < 50 && cache().cacheMap.getState(url) != state; i++) {
            host.settle();
        }
        assertEquals(state, cache().cacheMap.getState(url));
    }

    private void awaitGone(File file) {
        // Deletion happens off the test thread, so this polls the same way until the file is gone
        // or 50 settles have passed.
        for (int i = 0; i < 50 && file.exists(); i++) {
            host.settle();
        }
        assertFalse(file.exists());
    }

    /** Status changes of REMOTE, repeats left out. */
    private List<String> statuses() {
        // Other URLs and back-to-back repeats are dropped: QUEUED, DOWNLOADING, DOWNLOADING,
        // DOWNLOADED gives QUEUED, DOWNLOADING, DOWNLOADED. A status that returns after a
        // different one is kept.
        List<String> out = new ArrayList<>();
        for (String e : events) {
            // The status is whatever follows the first space, which works because the URLs hold no
            // space.
            String status = e.substring(e.indexOf(' ') + 1);
            if (e.startsWith(REMOTE + " ") && (out.isEmpty() || !out.get(out.size() - 1).equals(status))) {
                out.add(status);
            }
        }
        return out;
    }

    private static AudioCacheMap mapWith(String url, File file) {
        // A fresh map holding one entry for url, at file's path, kept and DOWNLOADED; the file
        // itself is not created here.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, file.getPath());
        map.setKeep(url, true);
        map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    private static File cacheFile(String name, boolean create) throws IOException {
        // Cache files sit in the map's directory. With create set, the directories are made and an
        // empty file is written, replacing any old contents.
        File file = new File(AudioCacheMap.getDirectory(), name);
        if (create) {
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        return file;
    }

    @Test
    public void downloadLandsInCacheWithProgressAndIsSaved() throws Exception {
        host.start();
        // Context group 12 on the remote row queues a download, which the statuses below then
        // trace.
        host.contextItem(12, REMOTE_ROW);
        await(REMOTE, CacheItem.CacheState.DOWNLOADED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(cache().getCachePath(REMOTE));
        // The file lands directly in the map's directory, not in a subfolder.
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        assertEquals(new File("stubs/mediaserver/files/remote_track.wav").length(), file.length());
        // The last progress value equals the file's byte count, so progress counts bytes and the
        // final total is reported.
        assertEquals(Integer.valueOf((int) file.length()), progress.get(progress.size() - 1));
        // One more settle lets the save that follows a finished download run before SAVED is
        // looked for.
        host.settle();
        assertTrue(events.contains("SAVED"));
        // Checked by loading the map file anew, not through the live service map.
        assertTrue(AudioCacheMap.load(host.app, SHARED).isCached(REMOTE));

        // Asking again for a cached URL only broadcasts ALREADY_IN_CACHE and leaves the service
        // out of the foreground.
        host.contextItem(12, REMOTE_ROW);
        host.settle();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() {
        String page = "http://localhost:8000/page.html";
        // An HTML page where audio is expected must end in ERROR with no file left at its cache
        // path.
        cache().downloadFile(page);
        await(page, CacheItem.CacheState.ERROR);
        assertFalse(new File(cache().getCachePath(page)).exists());
    }

    @Test
    public void noDownloadWithoutMountedStorage() {
        // With storage removed, downloadFile refuses at once and adds no entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(cache().downloadFile(REMOTE));
        assertFalse(cache().hasItem(REMOTE));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        host.start();
        // Group 11 on the same row downloads and then plays; 300 ms after the download the service
        // is playing that URL.
        host.contextItem(11, REMOTE_ROW);
        await(REMOTE, CacheItem.CacheState.DOWNLOADED);
        host.advance(300);
        AudioService player = host.service(AudioService.class);
        assertEquals(REMOTE, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelStopsARunningDownload() {
        host.start();
        String stream = "http://localhost:8000/stream";
        // The endless live stream keeps its download running until it is cancelled
        cache().downloadFile(stream);
        await(stream, CacheItem.CacheState.DOWNLOADING);
        File file = new File(cache().getCachePath(stream));
        // Group 13 on the stream row cancels; the partial file must be removed along with the
        // state change.
        host.contextItem(13, STREAM_ROW);
        await(stream, CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
    }

    @Test
    public void anOlderCancelLeavesALaterDownloadAlone() {
        Intent cancel = new Intent(PKG + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(PKG + "extra.FROM_URI", REMOTE);
        // The cancel carries a time 1 ms before the download request that follows, so it must not
        // stop that later download.
        cancel.putExtra(PKG + "extra.TIMESTAMP", System.currentTimeMillis() - 1);
        // Sent and settled before the download exists, then the download must still finish.
        host.app.startService(cancel);
        host.settle();
        cache().downloadFile(REMOTE);
        await(REMOTE, CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void deleteRewindsThePlayingTrackAndRemovesItsFile() {
        host.start();
        host.contextItem(12, REMOTE_ROW);
        await(REMOTE, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache().getCachePath(REMOTE));
        // Group 15 plays the cached track; after 300 ms its position is past zero.
        host.contextItem(15, REMOTE_ROW);
        host.advance(300);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.getCurrentPosition() > 0);

        // Group 18 deletes the cached file of the playing track.
        host.contextItem(18, REMOTE_ROW);
        // Only the main looper is idled before the position check, so the rewind to 0 is seen
        // before awaitGone settles anything else.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        awaitGone(file);
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillMarksItsMap() throws Exception {
        File file = cacheFile("remote.wav", true);
        AudioCacheMap map = mapWith(REMOTE, file);
        // The test's own map replaces the service's, so it can still be inspected after the
        // service is destroyed.
        cache().cacheMap = map;
        assertTrue(cache().deleteFile(REMOTE));
        // The service is destroyed while its deletion is still pending.
        cache().onDestroy();
        awaitGone(file);
        host.settle();
        // READY shows that the deletion's result still reached the map after the service was gone.
        assertEquals(CacheItem.CacheState.READY, map.getState(REMOTE));
    }

    @Test
    public void startMergesOldCacheFileAndSyncMarksMissingFiles() throws Exception {
        // REMOTE in the shared map points at a file never created, while OTHER in the old map has
        // a real file.
        mapWith(REMOTE, cacheFile("gone.wav", false)).save(host.app, SHARED);
        mapWith(OTHER, cacheFile("old.wav", true)).save(host.app, OLD);
        // The shared cache is open already, as another screen leaves it
        Robolectric.buildIntentService(AudioCacheLoader.class,
                new Intent().putExtra(PKG + "extra.FILENAME", SHARED)).create().handleIntent();
        host.start();
        // Start merges the old map into the shared one and deletes the old file.
        awaitGone(host.app.getFileStreamPath(OLD));
        assertTrue(cache().isCached(OTHER));
        // The sync task runs when the cache service connects with the list shown: back on screen
        host.controller.pause().stop().restart().start().resume();
        // Settles until the sync marks REMOTE unavailable, at most 50 times.
        for (int i = 0; i < 50 && cache().getItem(REMOTE).available; i++) {
            host.settle();
        }
        // The missing file leaves the entry in place, only marked unavailable.
        assertTrue(cache().hasItem(REMOTE));
        assertFalse(cache().getItem(REMOTE).available);
        // The merged file is gone and known to be: no load of it is tried again
        assertFalse(events.contains("FILE_NOT_FOUND"));
    }

    @Test
    public void anotherOpenCacheIsSavedBeforeTheSharedOneOpens() throws Exception {
        // Another map file is made current and given an entry before the screen starts.
        cache().setCurrentFile("other.dat", false);
        cache().setKeep(REMOTE, true);
        host.start();
        // Start switches to the shared file, and the other map is saved first with its entry.
        assertEquals(SHARED, cache().currentFile);
        assertTrue(AudioCacheMap.load(host.app, "other.dat").hasItem(REMOTE));
    }

    @Test
    public void cacheSavedByOneInstanceLoadsInTheNext() {
        host.start();
        host.contextItem(12, REMOTE_ROW);
        await(REMOTE, CacheItem.CacheState.DOWNLOADED);
        AudioCacheService first = cache();
        // The explicit SAVE_CACHE action writes the map before the screen is torn down.
        host.app.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        host.controller.pause().stop().destroy();

        AudioCacheService.registerMap(SHARED, null); // a new process has no maps yet
        newHost();
        host.start();
        // A different service instance, which can only know REMOTE is cached from the saved file.
        assertNotSame(first, cache());
        assertTrue(cache().isCached(REMOTE));
    }

    @Test
    public void isCachedNeedsAKeptFileAndCreatePathAUnusedName() throws Exception {
        // State and keep are set but there is no path yet, so the entry is not cached.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(REMOTE, CacheItem.CacheState.DOWNLOADED);
        map.setKeep(REMOTE, true);
        assertFalse(map.isCached(REMOTE));
        cacheFile("remote_track.wav", true);
        // remote_track.wav exists, so the name gets -1, and the query string plays no part in the
        // name.
        map.setPath(REMOTE, map.createPath(REMOTE + "?x=1"));
        assertTrue(map.isCached(REMOTE));
        assertEquals(cacheFile("remote_track-1.wav", false).getPath(), map.getCachePath(REMOTE));
        // The name comes from the URL's last path segment. With remote_track.wav on disk and
        // remote_track-1.wav held by REMOTE's entry, the next free name is remote_track-2.wav.
        assertEquals(cacheFile("remote_track-2.wav", false).getPath(), map.createPath(OTHER + "/remote_track.wav"));
        // A QUEUED state is not cached, and neither is a READY entry that is no longer kept.
        map.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        assertFalse(map.isCached(REMOTE));
        map.setStatus(REMOTE, CacheItem.CacheState.READY);
        map.setKeep(REMOTE, false);
        assertFalse(map.isCached(REMOTE));
    }

    @Test
    public void mergeDeletesTheRedundantFileAndTakesNewEntries() throws Exception {
        // Gathers deletion results as "url file-name ok", in the order the listener reports them.
        final List<String> deleted = new ArrayList<>();
        File kept = cacheFile("a.wav", true);
        File redundant = cacheFile("b.wav", true);
        AudioCacheMap mine = mapWith(REMOTE, kept);
        mine.mapListener = new AudioCacheMap.MapListener() {
            @Override
            public void onDeleteResult(String file, String path, boolean ok) {
                deleted.add(file + " " + new File(path).getName() + " " + ok);
            }
        };
        AudioCacheMap other = mapWith(REMOTE, redundant);
        other.setStatus(OTHER, CacheItem.CacheState.QUEUED);
        // Both maps hold REMOTE at different files. Merge keeps mine's file, deletes the other's
        // and reports it through mapListener, while OTHER, found only in the other map, is taken
        // over with its state.
        mine.mergeFrom(other);
        awaitGone(redundant);
        // An extra settle lets the listener's deletion callback arrive after the file is gone.
        host.settle();
        assertEquals(Arrays.asList(REMOTE + " b.wav true"), deleted);
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), mine.getCachePath(REMOTE));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getState(OTHER));
    }
}
