/*
 * Takes tag data for a track and fills the activity's track-info fields from it. The title and
 * description come from the item itself. It then removes dialog 3, hides progress, prepares the
 * view and shows dialog 2.
 */
package com.lannotra.suara.kucing.mp3.offline;

final class TrackTagsCallback implements TrackInfoCallback {
    
    final Audio495309 activity;
    final AudioItem audioItem;
    
    TrackTagsCallback(Audio495309 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.hideProgress();
        this.activity.trackInfoTitle = this.audioItem.title;
        // Null info still shows the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoTitle();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoView();
        this.activity.showDialog(2);
    }
}
