package com.lannotra.suara.kucing.mp3.offline;

import android.content.Context;

/**
 * Player settings kept in the private "PodcastPreferences" file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored PLAYER_TYPE name, or STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
