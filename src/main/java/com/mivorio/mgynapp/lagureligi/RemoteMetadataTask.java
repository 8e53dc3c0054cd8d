/*
 * Runs on AsyncTask's background thread: points a MediaMetadataRetriever at the first URL, reads
 * it through TrackInfoTask.readMetadata and releases the retriever in every case.
 */
package com.mivorio.mgynapp.lagureligi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title and bitrate of a remote audio file from its URL.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {
    public RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is used; a source that cannot be opened throws a RuntimeException,
            // which yields TrackMetadata.empty().
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
