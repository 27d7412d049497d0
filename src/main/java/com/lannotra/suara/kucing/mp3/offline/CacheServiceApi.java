package com.lannotra.suara.kucing.mp3.offline;

/**
 * What a cache service offers its clients: here, the status change callback.
 */
public interface CacheServiceApi
{
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
