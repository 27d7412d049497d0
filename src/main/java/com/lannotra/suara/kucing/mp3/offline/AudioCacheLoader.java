/*
 * Handles one load request at a time on the IntentService worker thread, so two loads never
 * overlap. The answer goes out through LocalBroadcastManager, so only receivers in this process
 * see it. The map is registered before LOADED is sent, so a receiver can fetch it at once.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap before LOADED. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
        // Stays FILE_NOT_FOUND when the file is absent, and then no read is attempted.
        String result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // getFileStreamPath resolves the name in the same private files folder that openFileInput
        // reads.
        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.putCacheMap(filename, load(this, filename));
                result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent ibroadcast = new Intent(result);
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
        // The flag is passed back unchanged and defaults to false, so the receiver of the answer
        // decides what to do with the loaded map.
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE",
                            intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(ibroadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // try-with-resources closes the whole stream chain even when read throws partway.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }
}
