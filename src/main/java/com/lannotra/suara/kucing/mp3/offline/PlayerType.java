package com.lannotra.suara.kucing.mp3.offline;

/**
 * How the audio service plays the screen's tracks.
 */
public enum PlayerType {
    STREAM
}
