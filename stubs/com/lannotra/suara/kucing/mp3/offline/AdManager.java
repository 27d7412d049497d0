// Stand-in for the app's ad service (no ad network in this build): it lets the screens run. There
// are no ads to show, so the ad area is hidden, and there is no rotation to resume.
package com.lannotra.suara.kucing.mp3.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAds(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resumeAds() {
    }
}
