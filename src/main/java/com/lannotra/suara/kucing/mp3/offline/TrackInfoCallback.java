package com.lannotra.suara.kucing.mp3.offline;

/**
 * Receives the tags a track info lookup read, on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
