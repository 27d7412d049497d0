/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the URI, target path and options. download()
 * resolves the destination file, holds a Wi-Fi lock, sends DOWNLOADING and hands the transfer to
 * DownloadHelper with a DownloadCallback that broadcasts PROGRESS. Afterwards DOWNLOADED, ERROR or
 * CANCELLED is sent. Cancel requests are read in onStartCommand on the main thread, which sets the
 * volatile cancelled flags shared with the worker and the callback. Each broadcast copies the
 * extras of the request intent, so receivers also get the caller's own extras.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Written by onDestroy and by cancel intents on the main thread and read by the worker, so it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set by the worker at the start of each request and read by onStartCommand to match incoming
     * cancels.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * A fresh callback is made for each download. Cancelling sets its flag as well, so the next
     * onProgress reports the cancel to DownloadHelper.
     */
    DownloadCallback listener;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean cancelNow = true;
                    // A cancel older than the running request is stale: cancel timestamp 100
                    // against running 200 leaves cancelNow false. A zero on either side turns the
                    // check off.
                    if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) cancelNow = false;
                    // A non-empty URI cancels only a matching download. An empty URI does nothing.
                    // A missing URI cancels whatever is running, unless the cancel is stale.
                    if (cancelFromUri != null && cancelFromUri.length() > 0) {
                        if (cancelFromUri.equals(fromUri) && cancelNow) {
                            cancelled = true;
                            if (listener != null) listener.cancelled = true;
                            sendCancelled(fromUri, intent);

                            stopSelf();
                        }
                    }
                    else if (cancelFromUri == null && cancelNow) {
                        cancelled = true;
                        if (listener != null) listener.cancelled = true;
                        sendCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent, which skips
        // cancels straight away.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return; // handled in onStartCommand, not a download
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the caller leaves this extra unset.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // When the URI or the path is missing, an ERROR broadcast is sent with the
        // invalid-parameters message; fromUri may itself be null here.
        if (fromUri != null && toPath != null) {
            final File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel check comes before the result. A null file without a cancel sends nothing
            // here, because download() broadcasts its own errors.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else {
                if (file != null)
                    sendDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
        else
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        File file = null;
        if (fromUri != null && toPath != null) {
            file = new File(toPath);
            // For a directory target, the file goes inside it under the name guessed from the URI. A
            // null name throws IllegalArgumentException, which is not caught here.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                File directory = file;
                file = new File(directory, filename);
            }
            // An existing file with overwrite off is returned without a transfer, so the caller
            // still broadcasts DOWNLOADED for it.
            if (!overwrite && file.exists())
                return file;

            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active while the transfer runs.
            WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (lock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times it was acquired.
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        // A lock that cannot be acquired is only logged; the download goes ahead
                        // without it.
                        e.printStackTrace();
                    }
                }

                sendDownloading(fromUri, file.getAbsolutePath(), intent);
                // The callback gets its own copy of the request intent, used for the extras of its
                // progress broadcasts.
                listener = new DownloadCallback(fromUri, new Intent(intent));
                DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
                // The file is returned once DownloadHelper returns, whether it finished or stopped
                // on a cancel; onHandleIntent tells the two apart by the cancelled flag.
                return file;
            }
            catch (IOException e) {
                e.printStackTrace();
                // An IOException becomes an ERROR broadcast carrying the exception message, and
                // the method returns null.
                sendError(fromUri,e.getMessage(),intent);
            }
            finally {
                // Released in finally, so the lock is dropped on success, on a cancel and on an
                // exception.
                if (lock != null && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return null;
    }

    private void sendDownloaded(final String fromUri, final String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(final String fromUri, final String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private final class DownloadCallback implements DownloadHelper.Listener {
        private String fromUri;
        private long total;
        volatile boolean cancelled;
        private Intent originalIntent;

        DownloadCallback(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int progressInterval() {
            // Five percent of the total, never below 2097152 bytes (2 MiB). A 104857600-byte file
            // gives 5242880; a 10485760-byte file gives 524288, so the 2 MiB floor applies. Before
            // setTotalBytes, total is 0 and the floor applies.
            return Math.max((int) (total * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            total = bytes;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no more progress is broadcast; the returned flag tells
            // DownloadHelper about the cancel.
            if (!cancelled)
                sendProgress(fromUri, progress, total, originalIntent);
            return cancelled;
        }
    }

    private void sendProgress(final String fromUri, final long progress, final long total, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String fromUri, final String errorMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(final String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Unlike the other senders, this copies extras from the whole intent rather than from
            // its Bundle.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Action that onStartCommand treats as a cancel request; its FROM_URI and TIMESTAMP extras
     * choose which download it applies to.
     */
    public static final String ACTION_CANCEL = "com.lannotra.suara.kucing.mp3.offline.FileDownloader.action.CANCEL";

    /**
     * The URI of the file to be downloaded
     */
    public static final String EXTRA_FROM_URI = "com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI";

    /**
     * The timestamp of the request
     */
    public static final String EXTRA_TIMESTAMP = "com.lannotra.suara.kucing.mp3.offline.extra.TIMESTAMP";


    /**
     * The file or directory to store the downloaded data
     */
    public static final String EXTRA_TO_PATH = "com.lannotra.suara.kucing.mp3.offline.extra.TO_PATH";

    /**
     * Optional accept header
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.lannotra.suara.kucing.mp3.offline.extra.ACCEPT_HEADER";

    /**
     * Optional list of unacceptable mime types
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lannotra.suara.kucing.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * If true, overwrite an existing file. If false, and the file exists, no download will occur.
     */
    public static final String EXTRA_OVERWRITE = "com.lannotra.suara.kucing.mp3.offline.extra.OVERWRITE";

    /**
     * If an error occurs, this will be the message
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lannotra.suara.kucing.mp3.offline.extra.ERROR_MESSAGE";

    /**
     * Progress broadcasts carry the bytes received so far and the total last passed to
     * setTotalBytes.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.lannotra.suara.kucing.mp3.offline.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES = "com.lannotra.suara.kucing.mp3.offline.extra.TOTAL_BYTES";
}
