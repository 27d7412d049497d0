package com.lannotra.suara.kucing.mp3.offline;

/**
 * One entry of an AudioCacheMap: the state of a URI in the download cache.
 */
public class CacheItem
{
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    /**
     * True while the downloaded file is in the cache.
     */
    public boolean pinned;
    /**
     * Full path of the local file, "" when none.
     */
    public String filePath = "";
    /**
     * Saved playback position.
     */
    public int progress;

    /**
     * A blank item (NONE, not pinned, no path) for a URI the cache does not hold.
     */
    public static CacheItem poolItem()
    {
        return new CacheItem();
    }
}
