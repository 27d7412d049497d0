/*
 * Fills the activity's track-info fields from the audio item alone, with artist, album, year and
 * stream info blank, then shows dialog 2. It removes dialog 3 and hides progress first, and
 * prepares the view before setting the fields.
 */
package com.lannotra.suara.kucing.mp3.offline;

final class ShowPlainTrackInfo implements Runnable {
    
    final Audio495309 activity;
    final AudioItem audioItem;
    
    ShowPlainTrackInfo(Audio495309 activity,
            AudioItem item) {
        super();
        this.activity = activity;
        this.audioItem = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideProgress();
        this.activity.prepareTrackInfoView();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoTitle();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
