/*
 * Runs in TrackInfoTask's background step with a single descriptor, points a
 * MediaMetadataRetriever at it and passes the retriever to readMetadata.
 */
package com.mivorio.mgynapp.lagureligi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of an asset track from its file descriptor, which it closes.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's bytes within the larger file the descriptor
            // covers.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            // Unreadable data yields empty metadata instead of failing the task.
            return TrackMetadata.empty();
        } finally {
            // Release and close run on success and failure alike.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
