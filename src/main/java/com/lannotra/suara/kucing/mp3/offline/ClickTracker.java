package com.lannotra.suara.kucing.mp3.offline;

/**
 * Dashboard item taps since the last launch: the adapter sets active and counts each tap, the
 * dashboard clears both once it has launched the item's activity.
 */
public final class ClickTracker {

    public static boolean active;
    public static int count;

    private ClickTracker() {
    }
}
