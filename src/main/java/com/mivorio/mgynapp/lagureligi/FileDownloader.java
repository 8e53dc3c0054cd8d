/*
 * Serves started intents only. A CANCEL intent records a cancel time for a URI in a shared map,
 * while every other intent is queued on a single worker thread that downloads one URI after
 * another. download checks that map before connecting and after each read, so a cancel stops a job
 * whether it is still waiting or mid-transfer. A job counter and the newest start id decide when
 * the service stops itself, once nothing is queued or running. Every outcome goes out as a local
 * broadcast built by result, which echoes the request's extras so that receivers can match replies
 * to requests.
 */
package com.mivorio.mgynapp.lagureligi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT as given. The CANCEL action stops a download
 * of its FROM_URI that was queued before its TIMESTAMP, running or still waiting.
 */
public class FileDownloader extends Service {
    /**
     * Cancel requests: URI to the request's time. Static, so a request reaches the download
     * whichever instance runs it.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    /**
     * Progress goes out once at least this many bytes have been written since the last report;
     * with full 8192-byte reads, the first report comes after the eighth read, at 65536 bytes, and
     * the next at 131072.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * A single thread, so downloads run strictly one after another in the order their intents
     * arrived.
     */
    private ExecutorService worker;
    private LocalBroadcastManager broadcaster;
    /**
     * Downloads queued or running; the service stops itself only when this drops to zero.
     */
    private final AtomicInteger jobs = new AtomicInteger();
    /**
     * Written on the main thread and read on the worker, hence volatile. stopSelf(int) only stops
     * the service when this is still the newest start id, so a command that arrives later keeps
     * the service alive.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Recorded before either branch, so both stopSelf calls use the newest id.
        lastStartId = startId;
        if ("com.mivorio.mgynapp.lagureligi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
            // Without TIMESTAMP the request takes the current time, so it cancels every download
            // of that URI queued up to now. A later request for the same URI replaces the earlier
            // one's time.
            cancelRequests.put(fromUri, intent.getLongExtra("com.mivorio.mgynapp.lagureligi.extra.TIMESTAMP", System.currentTimeMillis()));
            // With no job queued or running there is nothing to wait for; otherwise the last job's
            // finally block stops the service.
            if (jobs.get() == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before the job is queued, so the count cannot read zero while this download
            // waits.
            jobs.incrementAndGet();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent);
                    } finally {
                        // In finally, so success, error and an unchecked exception all release the
                        // job.
                        if (jobs.decrementAndGet() == 0) {
                            stopSelf(lastStartId);
                        }
                    }
                }
            });
        }
        // After the process is killed the service is not restarted, and any queued downloads are
        // dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A running download finishes; shutdown only refuses new work.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * True when a cancel request for the URI came at or after the download was queued. The request
     * is used up.
     */
    private static boolean takeCancel(String fromUri, long queuedAt) {
        Long requestedAt = cancelRequests.get(fromUri);
        // At or after: a request with the same timestamp as the download still cancels it. For
        // example, a request at 100 cancels a job queued at 90 or at 100, but not one queued at
        // 150.
        if (requestedAt != null && requestedAt >= queuedAt) {
            // Two-argument remove deletes the entry only if it still holds this time, so a newer
            // request stored meanwhile by onStartCommand survives for later checks.
            cancelRequests.remove(fromUri, requestedAt);
            return true;
        }
        return false;
    }

    private void download(Intent intent) {
        final String fromUri = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH"));
        // Without TIMESTAMP the job counts as queued when it starts running, so only cancel
        // requests made at or after that moment stop it.
        final long queuedAt = intent.getLongExtra("com.mivorio.mgynapp.lagureligi.extra.TIMESTAMP", System.currentTimeMillis());
        // Checked before any network work, so a job cancelled while it waited costs no connection
        // but is still reported as CANCELLED.
        if (takeCancel(fromUri, queuedAt)) {
            broadcaster.sendBroadcast(result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Reading the content type makes the request, so the type check happens before any
            // body bytes are read.
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra("com.mivorio.mgynapp.lagureligi.extra.UNACCEPTABLE_MIME_TYPES"))) {
                // Refused before the target file is opened, so TO_PATH is not created or
                // truncated.
                sendError(intent, getString(R.string.download_refused_content_type, fromUri, type));
                return;
            }
            // -1 when the server sends no length; progress broadcasts then carry -1 as the total
            // until the final one.
            final long total = connection.getContentLength();
            long done = 0;
            boolean cancelled = false;
            // getInputStream throws for an HTTP error status.
            InputStream in = connection.getInputStream();
            // Creates or truncates the target; whatever is written is deleted again if the
            // transfer is cancelled or fails.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one buffer and the chunk just read is discarded.
                    if (takeCancel(fromUri, queuedAt)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed, so no truncated copy stays at TO_PATH.
                file.delete();
                broadcaster.sendBroadcast(result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            // The final report always shows completion: with no Content-Length, 300000 bytes are
            // reported as 300000 of 300000.
            sendProgress(intent, done, total > 0 ? total : done);
            broadcaster.sendBroadcast(result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            // Covers connection, HTTP status, read and write failures alike; deleting a file that
            // was never created simply does nothing.
            file.delete();
            sendError(intent, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every exit, including the early returns for a refused type and for a
                // cancel.
                connection.disconnect();
            }
        }
    }

    /**
     * Compares the media type without its parameters, ignoring case.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType != null && unacceptable != null) {
            // Parameters are dropped before the comparison, so "Audio/MPEG; charset=x" matches the
            // entry "audio/mpeg". A null type or a null list never refuses.
            String mediaType = contentType.split(";")[0].trim();
            for (String type : unacceptable) {
                if (mediaType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendProgress(Intent download, long done, long total) {
        Intent intent = result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.PROGRESS", download);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(Intent download, String message) {
        Intent intent = result("com.mivorio.mgynapp.lagureligi.FileDownloader.broadcast.ERROR", download);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME and AUTOPLAY, with AUTOPLAY
     * false when the request had none; AUTOPLAY_INTENT is copied only when present.
     */
    private static Intent result(String action, Intent download) {
        Intent intent = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers' filters
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI", download.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.FROM_URI"));
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH", download.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.TO_PATH"));
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME", download.getStringExtra("com.mivorio.mgynapp.lagureligi.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", download.getBooleanExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = download.getParcelableExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.mivorio.mgynapp.lagureligi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
