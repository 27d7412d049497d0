package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;

/**
 * The app itself is the station: its id is the application label's string resource and its name
 * that label.
 */
public final class Stations {

    private Stations() {
    }

    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int stationId) {
        if (stationId > 0) {
            return context.getString(stationId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
