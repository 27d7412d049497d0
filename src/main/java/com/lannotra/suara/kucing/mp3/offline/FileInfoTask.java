package com.lannotra.suara.kucing.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or a URL item.
 */
final class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(OnTaskCompleteListener<PlaylistInfo> listener) {
        super(listener);
    }

    @Override
    protected PlaylistInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
