package com.lannotra.suara.kucing.mp3.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one of the app's activities by its simple class name.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, String className) {
        Intent intent = new Intent();
        intent.setClassName(activity, activity.getPackageName() + "." + className);
        activity.startActivity(intent);
    }
}
