package com.lannotra.suara.kucing.mp3.offline;

import android.os.Environment;

/**
 * State of the external storage that holds the cached files.
 */
final class StorageState
{
    static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
