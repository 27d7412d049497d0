package com.lannotra.suara.kucing.mp3.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's look-up from a source URI to its CacheItem (status, local file, flags). Read and
 * written on the main thread and by the saver, loader and updater worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Placeholder for "no map"; AudioCacheService replaces it with a real map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile CacheServiceApi.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes in other's entries. For a URI both maps hold, other's item wins unless only this
     * map's item has its file; a file of this map that is dropped that way is deleted and the
     * result reported to deleteCallback.
     */
    public void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if (mine == null || theirs.pinned || !mine.pinned) {
                items.put(uri, theirs);
                if (mine != null && mine.pinned && !mine.filePath.equals(theirs.filePath)) {
                    final String path = mine.filePath;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success)
                        {
                            DeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDeleted(uri, path, success);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    public boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * True while the map is following a download of uri (QUEUED or DOWNLOADING).
     */
    public boolean isTracked(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * An unknown URI gives a blank CacheItem.poolItem(), not null.
     */
    public CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.poolItem();
    }

    public String getPath(String uri)
    {
        return getItem(uri).filePath;
    }

    public void setPath(String uri, String path)
    {
        item(uri).filePath = path;
    }

    public CacheItem.Status getStatus(String uri)
    {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        item(uri).status = status;
        CacheServiceApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * The flag (CacheItem.pinned) says the downloaded file is in the cache.
     */
    public void setFlag(String uri, boolean exists)
    {
        item(uri).pinned = exists;
    }

    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    /**
     * Cached files live in the app's folder on external storage.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /**
     * The same URI always gives the same path; the hash keeps URIs with one file name apart.
     */
    public String createLocalPath(String uri)
    {
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Each entry is preceded by true, the list ends with false.
     */
    void write(DataOutputStream out) throws IOException
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeBoolean(true);
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
        out.writeBoolean(false);
    }

    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        while (in.readBoolean()) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
