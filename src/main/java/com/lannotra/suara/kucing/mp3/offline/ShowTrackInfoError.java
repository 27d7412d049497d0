/*
 * Removes dialog 3 from the activity and shows a long toast telling the user the track info could
 * not be got.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    final Audio495309 activity;
    
    ShowTrackInfoError(Audio495309 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
