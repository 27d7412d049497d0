package com.lannotra.suara.kucing.mp3.offline;

/**
 * What a stream server's status page tells about the stream: whether it is online (non-zero),
 * its listener counts, its bitrate in kbps and, as the description, the song now playing.
 * empty() is one shared instance that callers compare by reference.
 */
final class PlaylistInfo {

    private static final PlaylistInfo EMPTY = new PlaylistInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description = "";

    static PlaylistInfo empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
