/*
 * Subclasses do the lookup in doInBackground and can build the result with readMetadata; AsyncTask
 * then hands it to the single Callback on the main thread.
 */
package com.mivorio.mgynapp.lagureligi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata. The callback gets the result once, unless the task
 * was cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    public interface Callback {
        void onResult(TrackMetadata result);
    }

    /**
     * Fixed at construction; each task reports to one callback.
     */
    private final Callback callback;

    public TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onResult(result);
    }

    /**
     * The title and bitrate (in kbit/s) that a retriever with its data source set reads, or empty()
     * when it reads neither. A file that can be read counts as online.
     */
    protected static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // extractMetadata gives null for a missing key, so a file with neither key counts as
        // nothing found.
        if (title == null && bitrate == null) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.status = 1;
        // A null title is stored as the empty string.
        metadata.setSongTitle(title);
        if (bitrate != null) {
            try {
                // Reported in bit/s, e.g. "128000" becomes 128; whitespace is trimmed first, and a
                // non-number leaves bitrate at 0.
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException ex) {
                // The title alone is still worth showing.
            }
        }
        return metadata;
    }
}
