package com.lannotra.suara.kucing.mp3.offline;

/**
 * Callback for one audio item's playlist info request. On load it shows that item's track info.
 */
final class Audio495309$16 implements PlaylistInfoRequest.LoadCallback {
    
    final Audio495309 activity;
    final AudioItem audioItem;
    
    Audio495309$16(Audio495309 activity,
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
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned html in lastBad7Html; all other codes are
        // dropped.
        switch (errorCode) {
            case -1:
            case -3:
                this.activity.lastBad7Html = html;
                break;
            default: break;
        }
    }
}
