/*
 * Robolectric tests for AudioCacheService that download from a local HttpServer serving a 4-byte
 * audio/mpeg body at /cat.mp3 on a free port. Commands go in as explicit intents built from the
 * action and extra prefixes, and results come back as local broadcasts that a receiver, registered
 * for six broadcast actions, collects into got. drain runs each IntentService the cache service
 * starts by building it and idling its worker looper, and last polls got for a broadcast. The
 * tests cover a download landing in the cache directory, a cached uri not being fetched again,
 * delete, saving and loading across instances, and a download recorded in the file that was
 * selected when it started.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String A = "com.lannotra.suara.kucing.mp3.offline.AudioCache.";
    static final String X = "com.lannotra.suara.kucing.mp3.offline.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    HttpServer server;
    String uri;

    @Before
    public void setUp() throws Exception {
        LocalBroadcasts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; the actual port is read back when the uri is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cat.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length 4 matches the four bytes written, so the client reads a complete
            // body.
            ex.sendResponseHeaders(200, 4);
            try (OutputStream out = ex.getResponseBody()) { out.write("MEOW".getBytes()); }
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/cat.mp3";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) filter.addAction(A + "broadcast." + a);
        // An intent's categories must all appear in the filter, so listing the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { got.add(i); }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Intent action(String name, String extra, String value) {
        // For example, action("DOWNLOAD", "FROM_URI", uri) gives action A + "action.DOWNLOAD" with
        // the uri under extra X + "FROM_URI".
        return new Intent(A + "action." + name, null, app, AudioCacheService.class).putExtra(X + extra, value);
    }

    AudioCacheService start(Intent i) {
        // Start id 1 is used here; later commands in a test go straight to onStartCommand with ids
        // 2 and 3.
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class, i).create().startCommand(0, 1).get();
        drain();
        return s;
    }

    /** Runs every service the app started (downloader, saver, loader, updater) to its end. */
    void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // Every started component has to be an IntentService: asSubclass throws
                // ClassCastException otherwise, and an unknown class name fails the test.
                Class<? extends IntentService> c = Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class);
                IntentService s = Robolectric.buildService(c, i).create().startCommand(0, 1).get();
                // The IntentService runs onHandleIntent on its own worker looper, so that looper
                // is idled before the main looper is idled again to deliver whatever the worker
                // posted.
                shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Intent last(String broadcast) throws InterruptedException {
        // Returns the earliest collected broadcast with that action, polling up to 500 times at 10
        // ms, about 5 s, while the main looper is idled.
        for (int n = 0; n < 500; n++) {
            for (Intent i : got) if (i.getAction().equals(A + "broadcast." + broadcast)) return i;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + broadcast + " in " + got);
    }

    @Test
    public void downloadEndsInTheCache() throws Exception {
        AudioCacheService s = start(action("DOWNLOAD", "FROM_URI", uri));
        Intent done = last("DOWNLOADED");
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        File file = new File(done.getStringExtra(X + "TO_PATH"));
        // The file is placed directly in the cache map's directory, and its bytes equal the
        // server's body.
        assertEquals(s.cacheMap.getDirectory(), file.getParent());
        assertEquals("MEOW", new String(Files.readAllBytes(file.toPath())));
        CacheItem item = s.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A finished download is pinned and records the path it was written to.
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.filePath);
    }

    @Test
    public void cachedUriIsNotFetchedAgainAndDeleteRemovesIt() throws Exception {
        AudioCacheService s = start(action("DOWNLOAD", "FROM_URI", uri));
        String path = s.getPath(uri);
        // The second DOWNLOAD for the same uri is answered with ALREADY_IN_CACHE and the same
        // path, and starts no service.
        s.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped()); // no download, no "Downloading" notification
        s.onStartCommand(action("DELETE", "FROM_URI", uri), 0, 3);
        assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
        // Delete removes the file and leaves the entry unpinned with status READY.
        assertFalse(new File(path).exists());
        assertFalse(s.getCacheItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, s.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheLoadsInANewInstance() throws Exception {
        AudioCacheService first = start(action("DOWNLOAD", "FROM_URI", uri));
        first.onStartCommand(action("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 2);
        drain();
        assertEquals("saved.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        String path = first.getPath(uri);
        // The first instance is destroyed before a second one loads the saved file.
        first.onDestroy();
        AudioCacheService.putCacheMap("saved.dat", null); // as in a new process

        AudioCacheService second = start(action("LOAD_CACHE", "FILENAME", "saved.dat"));
        // The loaded entry is read from the static map registry, not from the service instance.
        CacheItem item = AudioCacheService.getCacheMap("saved.dat").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, item.filePath);
        second.selectFile("saved.dat", false); // the screen's openCache
        assertEquals(path, second.getPath(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // START with an empty file name creates the service before any cache file is selected.
        AudioCacheService s = start(action("START", "FILENAME", ""));
        s.selectFile("a.dat", false);
        drain();
        // The download is requested while a.dat is selected; switching to b.dat afterwards must
        // not move its record.
        s.onStartCommand(action("DOWNLOAD", "FROM_URI", uri), 0, 2);
        s.selectFile("b.dat", false); // switched before the download ends
        drain();
        String path = last("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(s.hasEntry(uri));
        // a.dat is read straight from storage, so the entry must have been written into that file
        // rather than into b.dat's map.
        CacheItem item = AudioCacheLoader.load(app, "a.dat").getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, item.filePath);
    }
}
