/*
 * Reads the tags of one bundled asset on the task's background thread. It points a
 * MediaMetadataRetriever at the asset's byte range and passes it to the inherited readTags; any
 * runtime failure gives null instead of a PlaylistInfo.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(OnTaskCompleteListener<PlaylistInfo> listener) {
        super(listener);
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed to execute is read; any others are ignored.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a larger file, so the start offset and length limit
            // reading to this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the descriptor are both
            // released every time.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
