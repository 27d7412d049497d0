/*
 * Tests a download service that is driven by intents, running it against a local HTTP server on a
 * free loopback port and recording each broadcast it sends through the local broadcast manager.
 * setUp serves three paths: a small audio reply that records the Accept header, an HTML page, and
 * a large reply that a latch holds back. It then makes a temp folder and registers a receiver for
 * the five broadcast actions. Each test builds a request, starts the service through Robolectric,
 * drains its worker looper and then the main looper with finish, and compares the ordered action
 * suffixes from actions() with the expected sequence.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix of every broadcast action; actions() cuts it off, so the broadcast ending in
     * "DOWNLOADED" is compared as just "DOWNLOADED".
     */
    static final String B = "com.lannotra.suara.kucing.mp3.offline.FileDownloader.broadcast.";
    /**
     * Every broadcast received, in arrival order; tests clear it between steps and read by index.
     */
    final List<Intent> got = new CopyOnWriteArrayList<>();
    /**
     * The /big.mp3 handler waits on this before replying, so that transfer cannot finish before
     * the cancel arrives; tearDown counts it down so no server thread stays blocked.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    File dir;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    volatile String accept;

    /**
     * Sends status 200 with the exact body length as Content-Length; closing the response stream
     * in try-with-resources completes the exchange.
     */
    static void reply(HttpExchange ex, String type, byte[] body) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().add("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception ignored) { } // the client may hang up after a cancel
    }

    @Before
    public void setUp() throws Exception {
        LocalBroadcasts.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", "MP3DATA".getBytes());
        });
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        // 8 << 20 is 8,388,608 bytes (8 MiB), large enough that the transfer is still running when
        // it is cancelled.
        server.createContext("/big.mp3", ex -> {
            try { release.await(); } catch (InterruptedException ignored) { }
            reply(ex, "audio/mpeg", new byte[8 << 20]);
        });
        // Without an executor, HttpServer runs handlers on its single dispatcher thread, so the
        // blocked /big.mp3 handler would stall every other request; a cached pool gives each
        // exchange its own thread.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = Files.createTempDirectory("dl").toFile();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(B + a);
        // A filter that lists categories still matches intents with no category, and also matches
        // ones carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** The intent AudioCacheService.startDownload builds. */
    Intent request(String path, String toPath) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        i.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        i.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        i.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        i.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return i;
    }

    FileDownloader start(Intent i) {
        // Flags 0 and startId 1; the returned instance is kept so that later cancel intents reach
        // the same service.
        return Robolectric.buildService(FileDownloader.class, i).create().startCommand(0, 1).get();
    }

    /** Waits until the worker has handled every queued intent and the broadcasts are delivered. */
    static void finish(FileDownloader s) {
        // The worker looper is idled first so the broadcasts it posts are already queued when the
        // main looper is idled and delivers them.
        shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> actions() {
        List<String> a = new ArrayList<>();
        for (Intent i : got) a.add(i.getAction().substring(B.length()));
        return a;
    }

    @Test
    public void downloadsFileToPath() throws Exception {
        String to = new File(dir, "a.mp3").getPath();
        finish(start(request("/a.mp3", to)));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions());
        assertEquals(to, got.get(1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(base + "/a.mp3", got.get(1).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals("MP3DATA", new String(Files.readAllBytes(new File(to).toPath())));
        assertEquals("audio/*", accept);

        // A folder as target: the file inside it takes the name that the URI gives
        got.clear();
        // With the folder as target, the URI's last segment a.mp3 gives dir/a.mp3, the same path
        // as `to`, and the last broadcast must report it.
        finish(start(request("/a.mp3", dir.getPath())));
        assertEquals(to, got.get(got.size() - 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void htmlReplyAndHttpErrorEndInError() {
        // /page answers with text/html, which the request lists as unacceptable; /missing.mp3 has
        // no context, so HttpServer answers 404.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            got.clear();
            finish(start(request(path, new File(dir, "x.mp3").getPath())));
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
            String message = got.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
        }
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        File to = new File(dir, "big.mp3");
        Intent download = request("/big.mp3", to.getPath());
        FileDownloader s = start(download);
        // the transfer is running once its progress listener is in place, just after DOWNLOADING
        for (int n = 0; n < 500 && (got.isEmpty() || s.listener == null); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("DOWNLOADING"), actions());
        // the screen's Cancel Download
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Sent with startId 2 while the server is still held by the latch, so the cancel reaches a
        // transfer that is in progress.
        s.onStartCommand(cancel, 0, 2);
        release.countDown();
        finish(s);
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(actions().contains("ERROR"));
        assertEquals("CANCELLED", actions().get(actions().size() - 1));
        // No partial file may remain at the target after a cancel.
        assertFalse(to.exists());

        // A cancel with no extras at all cancels whatever is running
        got.clear();
        s.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class), 0, 3);
        finish(s);
        assertEquals(Arrays.asList("CANCELLED"), actions());
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        File to = new File(dir, "a.mp3");
        // The target already exists and the request has overwrite off, so the service answers
        // DOWNLOADED at once without DOWNLOADING, and the old content stays.
        Files.write(to.toPath(), "OLD".getBytes());
        finish(start(request("/a.mp3", to.getPath())));
        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals("OLD", new String(Files.readAllBytes(to.toPath())));
    }
}
