package com.lannotra.suara.kucing.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if there is one,
 * otherwise in the file read back, and writes the file. A file with neither is left alone
 * (CANCELLED). The answer (SAVED, CANCELLED or ERROR) carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.KEY");
        String result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null && getFileStreamPath(filename).exists()) {
                map = AudioCacheLoader.load(this, filename);
            }
            if (map != null) {
                map.setPath(key, intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.save(this, filename, map);
                result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent ibroadcast = new Intent(result);
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(ibroadcast);
    }
}
