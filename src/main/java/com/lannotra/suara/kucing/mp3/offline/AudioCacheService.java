/*
 * Keeps a map from source URIs to locally cached audio files and coordinates helper services that
 * download files and save, load and update cache maps, exchanging in-process local broadcasts with
 * them and with the rest of the app. onCreate prepares a quiet notification channel, the active
 * map and four receivers, and onStartCommand turns action intents into save, load, download or
 * delete requests. Each started download raises activeCount and keeps the service in the
 * foreground. Each finished, cancelled or failed download reported back for a URI still being
 * downloaded lowers activeCount, and at zero the map is saved if it changed and the notification
 * is removed. A map counts as changed when lastChangeTime, stamped on every status change and
 * after loads, is later than lastSaveTime, stamped when a save is confirmed.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the public methods directly,
 * while started intents go through onStartCommand; both paths act on the same active cacheMap.
 */
public class AudioCacheService extends Service implements CacheServiceApi
{
    /**
     * Static table of maps keyed by cache file name, so it outlives a single service instance;
     * putCacheMap creates it lazily as a ConcurrentHashMap, and startSave puts the map here before
     * starting AudioCacheSaver, whose intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the cache file the active map belongs to, set by selectFile; save and load actions
     * without a FILENAME extra fall back to it, and each download is tagged with it so replies can
     * be matched against it (sameFile).
     */
    String currentFileName = "";
    /**
     * A load waiting behind a save: each end of a save (saved, cancelled or error) starts a load
     * of this name, and startLoad and the loaded handler clear it once that name is loaded.
     */
    private String pendingFileName = "";

    /**
     * Name of the save in flight, empty when none; startSave will not start a second save of the
     * same name while it is set, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, empty when none; startLoad skips a repeated request for it, and
     * cancel or error replies only count when they match it.
     */
    private String loadingFileName;
    /**
     * Both start at zero, so hasChangedSinceSave is false until a status change or load stamps
     * lastChangeTime; a save that ends cancelled or with an error leaves lastSaveTime unchanged,
     * so the map stays dirty.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * URIs with a download in flight; created on first add and set back to null whenever the last
     * URI is removed, so every reader checks for null.
     */
    private Set<String> downloadingUris;
    /**
     * Number of downloads started by startDownload that have not yet been reported back; it is
     * clamped at zero, and reaching zero is what removes the foreground notification.
     */
    private int activeCount;

    // notification
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rebuild the same
     * notification under the same id instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    // main URI look-up
    AudioCacheMap cacheMap;

    /**
     * Installed on each active map; turns the map's delete result into a DELETED broadcast or an
     * ERROR broadcast carrying a message with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Installed as statusListener on each active map. Every status change stamps lastChangeTime,
     * which is what makes hasChangedSinceSave true, then sends STATUS_CHANGE with the enum name
     * and the URI, and finally forwards to statusListener when one is set.
     */
    private CacheServiceApi.StatusListener statusCallback = new CacheServiceApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent ibroadcast = new Intent();
            ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.STATUS", status.name());
            ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(ibroadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheServiceApi.StatusListener statusListener;

    /**
     * Obtained in onCreate; every broadcast this service sends or receives goes through it, so
     * none of them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; a null field
     * means not registered, which keeps either method from registering or unregistering one twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Sets up everything the start commands and bound calls rely on: the notification channel, an
     * active map with this service's callbacks, and the receivers for replies from the helper
     * services.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses, and low importance keeps the download notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // An existing real map is kept; a null map or the shared EMPTY placeholder is replaced by
        // a fresh map so callbacks are never attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // The status listener is attached even when an existing map was kept, so its changes stamp
        // lastChangeTime and are broadcast.
        cacheMap.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            // Replies from FileDownloader: downloading, downloaded, progress, cancelled and error,
            // all with the default category that the senders here also add.
            IntentFilter downloaderLocalFilter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.PROGRESS");
            downloaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.CANCELLED");
            downloaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.ERROR");
            downloaderLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderLocalFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverLocalFilter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            saverLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            saverLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverLocalFilter);
                // A fresh receiver means no save is known to be in flight, so the guard in
                // startSave starts out clear.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderLocalFilter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            loaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            loaderLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderLocalFilter);
                // Likewise clears the load guard used by startLoad.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater, which handles downloads tagged with a cache file
            // other than the current one.
            IntentFilter updaterLocalFilter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterLocalFilter.addAction("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterLocalFilter);
            }
        }
    }

    /**
     * Expects a non-null intent with an action; every branch returns START_NOT_STICKY, so the
     * system does not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START only brings the service up, running onCreate on first start.
        if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                // With no FILENAME extra the current file is used; if both are empty the name
                // stays empty and startSave ignores it, so nothing is saved.
                if ((filename == null) || (filename.length() == 0)) {
                    if ((currentFileName != null) && (currentFileName.length() > 0)) {
                        filename = currentFileName;
                    }
                }
                // ONLY_IF_CHANGED skips the save unless a change was stamped after the last
                // confirmed save.
                if (intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.ONLY_IF_CHANGED", false)) {
                    if (hasChangedSinceSave())
                        save(filename);
                } else {
                    save(filename);
                }
            } else {
                if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                    if ((filename == null) || (filename.length() == 0)) {
                        if ((currentFileName != null) && (currentFileName.length() > 0)) {
                            filename = currentFileName;
                        }
                    }
                    // startLoad ignores an empty name and a name whose load is already in flight.
                    startLoad(filename);
                } else if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.SET_ITEM")) {
                    // nothing to do
                } else if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.DOWNLOAD")) {
                    // download file from URI
                    startDownload(intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI"),
                                  intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.OVERWRITE", false),
                                  intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", false),
                                  intent.getParcelableExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.DELETE")) {
                    // remove local file from cache
                    deleteCachedFile(intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI"));
                }
            }
        }
        // SET_ITEM and unknown actions fall through to here without doing anything.
        return START_NOT_STICKY;
    }

    /**
     * Used where the service should persist without forcing a write: in onDestroy and when the
     * last active download ends.
     */
    private void saveIfChanged()
    {
        if (hasChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    final void save(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Skipped when the name is null or empty, the map is null, or a save of the same name is in
     * flight. A save for a different name still starts and replaces savingFileName, so saver
     * replies for the earlier name then no longer match.
     */
    private void startSave(String filename, AudioCacheMap icurrentMap)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if ((icurrentMap) != null && (!filename.equals(savingFileName))) {
                Intent iSaver = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, keeping the table
                // entry in step with the save request.
                putCacheMap(filename, icurrentMap);
                iSaver.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
                savingFileName = filename;
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService before that.
                ContextCompat.startForegroundService(this, iSaver);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFileName; the reply arrives at
     * AudioCacheLoaderReceiver, which only applies a plain load when the name equals
     * currentFileName.
     */
    final void startLoad(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName)) {
            Intent iLoader = new Intent(this, AudioCacheLoader.class);
            iLoader.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(iLoader);
            // A load that was waiting behind a save is now running, so it is no longer pending.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * A null map removes the name's entry instead of storing null, which ConcurrentHashMap would
     * reject; an empty or null name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap icurrentMap)
    {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (icurrentMap != null) {
                    cacheMaps.put(filename, icurrentMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Makes the map registered under filename the active one. If none is registered, a new empty
     * map is registered and a load is started to fill it; otherwise the registered map takes over
     * this service's callbacks and, when reset is set and it differs from the active map, merge is
     * called on it with the previously active map. Example: active map A, selectFile("b", true)
     * with B registered calls B.merge(A), then B becomes active and currentFileName becomes "b".
     */
    final void selectFile(String filename, boolean reset)
    {
        AudioCacheMap fileMap = getCacheMap(filename);
        if (fileMap == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            fileMap.deleteCallback = deleteCallback;
            fileMap.statusListener = statusCallback;
            if (reset && (cacheMap != null) && (fileMap != cacheMap)) {
                fileMap.merge(cacheMap);
            }
            cacheMap = fileMap;
        }
        currentFileName = filename;
    }

    /**
     * True after any status change or load later than the last confirmed save; both times come
     * from System.currentTimeMillis.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }

    private void addDownloading(String uri)
    {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Null-safe: false when no download set exists or the URI is null.
     */
    final boolean isDownloading(String uri)
    {
        return (downloadingUris != null) && (uri != null) && downloadingUris.contains(uri);
    }

    /**
     * Plain download of one URI: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean download(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Shared builder on the "audio_cache" channel; ongoing so it stays while downloads run, and
     * alert-once so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                                        .setContentTitle(getString(R.string.status_downloading))
                                                        .setCategory(Notification.CATEGORY_SERVICE)
                                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                                        .setTicker("")
                                                        .setOnlyAlertOnce(true)
                                                        .setOngoing(true)
                                                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or a
     * download was started; returns false when there is no active map, the URI is null or empty,
     * or storage is not writable.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPIntent)
    {
        Intent downloaderIntent;
        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        String localPath;
        ArrayList<String> stringArrayList;

        // A second request for a URI in flight starts nothing and still reports success.
        if (isDownloading(uri)) {
            return true;
        }
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            // Unless overwrite is set, an entry whose file still exists is marked READY and
            // announced with ALREADY_IN_CACHE instead of being fetched again; if the recorded file
            // is gone, the code falls through and downloads it anew.
            if (!overwrite && cacheMap.hasEntry(uri)) {
                localPath = cacheMap.getPath(uri);
                if ((new File(localPath)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent ibroadcast = new Intent();
                    final String ALREADY_IN_CACHE = "com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
                    ibroadcast.setAction(ALREADY_IN_CACHE);
                    ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", uri);
                    ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(ibroadcast);
                    return true;
                }
            }
            if (StorageState.isWritable()) {
                // Setting QUEUED goes through statusCallback, so it also stamps lastChangeTime and
                // sends a STATUS_CHANGE broadcast.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // A new local path is created and stored before the downloader starts, and the
                // downloader is given that stored path as its target.
                localPath = cacheMap.createLocalPath(uri);
                cacheMap.setPath(uri, localPath);
                notificationBuilder = getNotificationBuilder();
                notification = notificationBuilder.setContentText("").build();
                // Incremented for every download started here; each matching downloaded, cancelled
                // or error reply decrements it, and the notification is removed at zero.
                ++activeCount;
                // Each call reuses the same notification id, so repeated calls keep one foreground
                // notification rather than adding more.
                startForeground(R.id.audio_download_notification, notification);
                downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH", cacheMap.getPath(uri));
                // The downloader asks for audio content and is given text/html as a type it must
                // not accept.
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file; the downloader echoes it back,
                // and FileDownloaderReceiver compares it with currentFileName to decide whether
                // the reply belongs to the active map.
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayPIntent != null) {
                    downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY_INTENT", autoplayPIntent);
                }
                downloaderIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.OVERWRITE", false);
                stringArrayList = new ArrayList<String>();
                stringArrayList.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.lannotra.suara.kucing.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", stringArrayList);
                startService(downloaderIntent);
                // Recorded only after the downloader has been started; isDownloading then blocks
                // duplicate requests until a reply removes the URI.
                addDownloading(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is the URI key of a map entry, as the DELETE action passes FROM_URI. Returns
     * false with no active map, an empty key, unwritable storage or no entry, and true once an
     * entry exists, even though the actual file delete runs later.
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        if (cacheMap == null || fileName == null || fileName.length() <= 0 || (! StorageState.isWritable())) {
            return false;
        }

        if (cacheMap.hasEntry(fileName)) {
            final String path = cacheMap.getPath(fileName);
            if ((path != null) && (path.length() > 0)) {
                // An existing file is deleted on FileDeleteTask; only on success is the entry
                // reset to not present and READY and a DELETED broadcast sent, otherwise an ERROR
                // broadcast carries the path.
                if ((new File(path)).exists()) {
                    // deletes the file and reports the result to the callback
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean success)
                        {
                            if (success) {
                                cacheMap.setFlag(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.poolItem() when no map is active, e.g. after onDestroy cleared it.
     */
    public final CacheItem getCacheItem(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.poolItem();
        }
    }

    public final boolean isTracked(String uri)
    {
        return (cacheMap != null) && cacheMap.isTracked(uri);
    }

    public final boolean hasEntry(String fromUri)
    {
        return (cacheMap != null) && cacheMap.hasEntry(fromUri);
    }

    /**
     * This and the following setters do nothing when no map is active.
     */
    public final void setFlag(String key, boolean exists)
    {
        if (cacheMap != null) {
            cacheMap.setFlag(key, exists);
        }
    }

    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns an empty string rather than null when no map is active.
     */
    public final String getPath(String uri)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        } else {
            return "";
        }
    }

    /**
     * Receivers are unregistered first so no replies arrive during teardown. Clearing
     * savingFileName before saveIfChanged lets a final save of the current file start even if an
     * earlier save of the same name was still in flight. The save must also come before cacheMap
     * is cleared, because startSave needs the map. The map, still held by the static table, then
     * drops its callbacks so it no longer calls into this service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
            cacheMap = null;
        }
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent i)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent i)
    {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Announces a finished download to the rest of the app with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", fromUri);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(ibroadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.LOADED");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(ibroadcast);
    }

    /**
     * Sent both for cancelled saves and for cancelled loads, carrying the cache file name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.CANCELLED");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(ibroadcast);
}

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.DELETED");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", fromUri);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(ibroadcast);
    }

    /**
     * Error broadcast with an empty FILE and no message, used where no URI or text is available.
     */
    final void broadcastError()
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.ERROR");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(ibroadcast);
    }

    /**
     * Error broadcast carrying the URI or key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent ibroadcast = new Intent();
        ibroadcast.setAction("com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.ERROR");
        ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(ibroadcast);
}

    /**
     * Handles AudioCacheSaver replies, acting only on the name in savingFileName. Every end state
     * clears that name and starts a load that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;

            String action = intent.getAction();
            if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    // Only a confirmed save stamps lastSaveTime, which makes hasChangedSinceSave
                    // false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent ibroadcast = new Intent();
                    final String SAVED = "com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.SAVED";
                    ibroadcast.setAction(SAVED);
                    ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(ibroadcast);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which arrive with the URI in KEY and its local path in
     * PATH; their bookkeeping mirrors FileDownloaderReceiver for downloads that were recorded in
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key;
            String path;
            boolean autoplay;

            String action = intent.getAction();
            if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    path = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.PATH");
                    // autoplay
                    autoplay = intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", false);
                    // The autoplay pending intent is fired here; a cancelled pending intent is
                    // silently ignored.
                    if (autoplay) {
                        PendingIntent autoplayPIntent = intent.getParcelableExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayPIntent != null) {
                            try {
                                autoplayPIntent.send();
                            }
                            catch (PendingIntent.CanceledException pie) { }
                        }
                    }
                    // Only a URI this instance is still downloading lowers activeCount; otherwise
                    // the download is just announced.
                    if (isDownloading(key)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeCount;
                        // Reaching zero saves the map if it changed and drops the foreground
                        // notification; the clamp keeps extra replies from driving the count
                        // negative.
                        if (activeCount <= 0) {
                            // no downloads left
                            activeCount = 0;
                            saveIfChanged();
                            // remove from foreground
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.KEY");
                // A cancelled update only releases the download slot; nothing is broadcast.
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.KEY");
                if ((key != null) && (key.length() > 0) && isDownloading(key)) {
                    if (downloadingUris != null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE a loaded map of another file is
     * folded into the active one; without it a loaded map is applied only when it is the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;

            String action = intent.getAction();
            if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // the loaded map is merged with the current one, then its cache file
                    // is deleted, the file is marked in the preferences and its map removed
                    if (intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE", false)) {
                        boolean doBroadcast = false;

                        // nothing to merge when the loaded file is the current one
                        if ((filename.length() > 0) && !filename.equals(currentFileName)) {
                            AudioCacheMap filemap = getCacheMap(filename);

                            if (filemap != null) {
                                filemap.deleteCallback = deleteCallback;
                                filemap.statusListener = statusCallback;
                                // merge is skipped when the loaded map is already the active one.
                                if ((filemap != cacheMap) && (cacheMap != null)) {
                                    filemap.merge(cacheMap);
                                }
                                cacheMap = filemap;
                                putCacheMap(currentFileName, cacheMap);

                                // remove from cache
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onFileDeleted(boolean success)
                                        {
                                            // result is not used
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Recording the name as not found lets isNotFound report it after
                                // its stored file is deleted.
                                markNotFound(AudioCacheService.this, filename);

                                if (getCacheMap(filename) != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                doBroadcast = true;
                            }
                        }
                        // Nothing is broadcast when no map was registered under the loaded name.
                        if (doBroadcast) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // reset is true, so selectFile merges the previously active map into the
                        // loaded one.
                        selectFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                // A cancel only counts for the load in flight; the service then reports it and
                // clears the guard.
                if ((filename != null) && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                // In merge mode a missing file is only recorded in preferences; otherwise it is
                // reported as an error for the load in flight.
                if (intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.lannotra.suara.kucing.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME");
                // Errors from merge-mode loads are not reported.
                if (!intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. sameFile is true when the download was tagged with the
     * current cache file; a reply is applied to the active map when sameFile is true or the map
     * tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String key;
            String audioCacheFileName;
            boolean sameFile;

            String action = intent.getAction();
            audioCacheFileName = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            sameFile = ((audioCacheFileName != null) && audioCacheFileName.equals(currentFileName));

            // Marks the URI DOWNLOADING and adds it to the in-flight set, so a download started
            // elsewhere but tracked here also blocks duplicate requests.
            if ("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameFile || cacheMap.isTracked(key)) {
                        String toPath;

                        toPath = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloading(key);

                    Intent ibroadcast = new Intent();
                    final String DOWNLOADING = "com.lannotra.suara.kucing.mp3.offline.AudioCache.broadcast.DOWNLOADING";
                    ibroadcast.setAction(DOWNLOADING);
                    ibroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", key);
                    ibroadcast.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(ibroadcast);
                    }
                }
            }
            // Marks the entry present and DOWNLOADED, fires autoplay if asked, announces the
            // download, and releases one slot of activeCount when this instance counted it.
            if ("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameFile || cacheMap.isTracked(key)) {
                        boolean sendUpdate = false;
                        String toPath;

                        toPath = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH");
                        // update cache map
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // autoplay
                        boolean autoplay;
                        autoplay = intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPIntent = intent.getParcelableExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayPIntent != null) {
                                try {
                                    autoplayPIntent.send();
                                }
                                catch (PendingIntent.CanceledException pi) { }
                            }
                        }

                        // Must be checked before the URI is removed from the set just below, or
                        // isDownloading would always be false here.
                        if (sameFile || isDownloading(key)) {
                            sendUpdate = true;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        if (sendUpdate) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is handed to AudioCacheUpdater;
                    // this runs even when the active map also tracked the key and was updated
                    // above.
                    if (sameFile == false) {
                        // the download belongs to another cache file,
                        // so AudioCacheUpdater records it there
                        String toPath;

                        toPath = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (! audioCacheFileName.isEmpty())) {
                            if ((key != null) && (! key.isEmpty())) {
                                if ((toPath != null) && (! toPath.isEmpty())) {
                                    Intent iUpdater = new Intent("com.lannotra.suara.kucing.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // pass all data from the downloaded intent
                                        iUpdater.putExtras(intent.getExtras());
                                    }
                                    iUpdater.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    iUpdater.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.KEY", key);
                                    iUpdater.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, iUpdater);
                                }
                            }
                        }
                    }
                }
                // Each handled action returns so later checks are skipped; DOWNLOADING, checked
                // first, does not return.
                return;
            }
            // Updates the foreground notification with the file name and byte progress.
            if ("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameFile || cacheMap.isTracked(key)) {
                        long soFar = intent.getLongExtra("com.lannotra.suara.kucing.mp3.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lannotra.suara.kucing.mp3.offline.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH");
                        if (toPath != null) {
                            // Keeps only the last path segment, falling back to backslashes when
                            // no slash is present. Example: "/data/cache/song.mp3" becomes
                            // "song.mp3"; a path with neither separator is shown whole.
                            int lastIndexOfSlash = toPath.lastIndexOf('/');
                            if (lastIndexOfSlash < 0) {
                                lastIndexOfSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastIndexOfSlash >= 0) {
                                toPath = toPath.substring(lastIndexOfSlash + 1);
                            }
                        } else {
                            toPath = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(toPath)
                                .setProgress((int) total, (int) soFar, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameFile || cacheMap.isTracked(key)) {
                       // Marks the entry CANCELLED, then releases the download slot like the
                       // downloaded case, with no broadcast beyond the status change.
                       cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean sendUpdate = false;
                        if (sameFile || isDownloading(key)) {
                            sendUpdate = true;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        if (sendUpdate) {
                            --activeCount;
                            if (activeCount <= 0) {
                                // no downloads left
                                activeCount = 0;
                                saveIfChanged();
                                // remove from foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (sameFile || cacheMap.isTracked(key)) {
                        // Marks the entry ERROR and reports the downloader's message when one is
                        // given, otherwise a plain error.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean sendUpdate = false;
                        if (sameFile || isDownloading(key)) {
                            sendUpdate = true;
                        }
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        if (sendUpdate) {
                            --activeCount;
                            if (activeCount <= 0) {
                                // no downloads left
                                activeCount = 0;
                                saveIfChanged();
                                // remove from foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is not found, under
     * the key "notfound_" plus the name; apply writes asynchronously. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                                                                Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound, returning false for an empty name or a name never
     * marked; e.g. after markNotFound(ctx, "list"), isNotFound(ctx, "list") returns true.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                                                                Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }
}
