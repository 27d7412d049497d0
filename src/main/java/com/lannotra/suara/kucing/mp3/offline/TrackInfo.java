package com.lannotra.suara.kucing.mp3.offline;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year tags of a track; a tag the track does not hold is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source; null when it holds none of the three.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }
}
