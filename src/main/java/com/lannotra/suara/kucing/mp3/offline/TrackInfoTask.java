package com.lannotra.suara.kucing.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable track info lookup. For the tag lookups (AssetInfoTask, FileInfoTask) it ends on
 * the main thread, and not at all once cancelled: found tags go to the TrackInfoCallback, a track
 * without tags gives the listener PlaylistInfo.empty(), and a track that cannot be read runs the
 * failure callback.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, PlaylistInfo> {

    private final OnTaskCompleteListener<PlaylistInfo> listener;
    private TrackInfoCallback callback;
    private Runnable failure;
    private TrackInfo trackInfo;

    TrackInfoTask(OnTaskCompleteListener<PlaylistInfo> listener) {
        this.listener = listener;
    }

    final void setCallbacks(TrackInfoCallback callback, Runnable failure) {
        this.callback = callback;
        this.failure = failure;
    }

    /**
     * Keeps the tags of the retriever's data source for onPostExecute.
     */
    final PlaylistInfo readTags(MediaMetadataRetriever retriever) {
        trackInfo = TrackInfo.read(retriever);
        return PlaylistInfo.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(PlaylistInfo playlistInfo) {
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else if (playlistInfo != null) {
            listener.onTaskComplete(playlistInfo);
        } else {
            failure.run();
        }
    }
}
