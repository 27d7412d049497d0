package com.lannotra.suara.kucing.mp3.offline;

/**
 * Callback for one audio item's playlist info request. On load it shows that item's track info.
 */
final class StreamInfoCallback implements PlaylistInfoRequest.LoadCallback {
    
    final Audio495309 activity;
    final AudioItem audioItem;
    
    StreamInfoCallback(Audio495309 activity,
            AudioItem item) {
        super();
        this.activity = activity;
        this.audioItem = item;
    }
    
    @Override
    public final void onLoaded(PlaylistInfo playlistInfo) {
        this.activity.showTrackInfo(this.audioItem, playlistInfo);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Only a page that is no status page, or an HTTP error, keeps the stream's URL in
        // lastBad7Html; a connection error is dropped.
        switch (errorCode) {
            case PlaylistInfoRequest.ERROR_NOT_STATUS_PAGE:
            case PlaylistInfoRequest.ERROR_HTTP:
                this.activity.lastBad7Html = url;
                break;
            default: break;
        }
    }
}
