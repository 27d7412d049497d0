/*
 * Runs save requests one at a time on the IntentService worker thread. Each request writes
 * whatever map is registered under its file name at the moment it is handled, so changes made to
 * that map before then are included. The static save and startForeground are shared:
 * AudioCacheUpdater writes its map through save and calls startForeground from its own onCreate.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the app's private
 * file of that name. Answers SAVED, CANCELLED (no map registered) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
        // A null map means nothing is registered under this name, so the answer stays CANCELLED
        // and the file is not touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // The answer is sent on every path, so a waiting receiver always hears back once per
        // request.
        Intent ibroadcast = new Intent(result);
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(ibroadcast);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file. Closing the stream at the end of
        // the try block flushes the buffer, so the bytes reach the file before SAVED is broadcast.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /**
     * A service started with startForegroundService must call this soon after it starts. The
     * channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // The saver and the updater both use the id R.id.audio_cache_notification, so they show
        // one shared notification instead of two. Its title is the channel name string and its
        // icon a system download icon.
        service.startForeground(R.id.audio_cache_notification,
                                new NotificationCompat.Builder(service, "audio_cache")
                                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                        .build());
    }
}
