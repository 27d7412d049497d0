/*
 * Tests the track-info lookup of Audio495309 under Robolectric. A long-press, or showDialog(3)
 * with a pending item, starts a TrackInfoTask behind progress dialog 3; when the task ends, info
 * dialog 2 or a toast appears. A local HttpServer plays a stream's status page: page, status and
 * hold steer its replies, and hits counts requests. finish pumps the main looper until the task is
 * done, because the task's result is delivered there.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric runs onPrepareDialog only when it creates a managed dialog and its removeDialog does
 * not dismiss: later lookups are checked on the fields onPrepareDialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Null until serve() runs; tearDown stops it only then.
     */
    private HttpServer server;
    /**
     * Volatile because the handler reads these on the server's own thread.
     */
    private volatile String page;
    private volatile int status = 200;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A handler waits on this while hold is set; tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
        System.setProperty("robolectric.bindRealServices", "true");
        // Every file-descriptor source is keyed as "track", so metadata and exceptions added under
        // "track" apply to whichever asset the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        if (server != null) {
            // Frees any handler still blocked on the latch before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // A hidden view yields null, so assertNull checks that the field is hidden, not merely
        // empty.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    private static Audio495309 finish(Audio495309 a) throws Exception {
        TrackInfoTask task = a.trackInfoTask;
        // Up to 500 rounds of 10 ms, about 5 seconds, idling the looper each time. A null task
        // skips the wait, as when a remembered failure starts no lookup.
        for (int i = 0; i < 500 && task != null && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs any work the task posted just as it finished.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void longPressTrackInfo(Audio495309 a, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 with the item id as the row selects track info; progress dialog 3 shows and is
        // removed once the task ends.
        item.setGroupId(6);
        assertTrue(a.onContextItemSelected(item));
        assertTrue(shadowOf(a).getDialogById(3) instanceof ProgressDialog);
        finish(a);
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void longPressTrackInfoShowsTitleDescriptionAndTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_ARTIST, "Tom");
        ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_YEAR, "2019");
        Audio495309 a = Robolectric.buildActivity(Audio495309.class).setup().get();
        longPressTrackInfo(a, 0);
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(a.getResources().getStringArray(R.array.Audio495309_track_titles)[0], text(info, R.id.title_text));
        assertEquals("Tom", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        // No album tag was added, so the album field stays hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals(a.getResources().getStringArray(R.array.Audio495309_track_descriptions)[0], text(info, R.id.description_text));
        // The pending item is cleared once its lookup is done.
        assertNull(a.pendingTrackItem);

        // Missing asset or untagged file: own title only; unreadable track: a toast
        finish(request(a, "gone.wav"));
        assertEquals("Cat Radio", a.trackInfoTitle);
        // Cleared so the next assertion sees a title set by that lookup.
        a.trackInfoTitle = null;
        finish(request(a, "/music/cat.mp3"));
        assertEquals("Cat Radio", a.trackInfoTitle);
        assertEquals("", a.trackInfoArtist);
        a.showingTrackInfo = false;
        // Reading "track" now throws, so row 2's lookup fails and shows a toast instead of the
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("track"), new IllegalArgumentException());
        longPressTrackInfo(a, 2);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(a.showingTrackInfo);
    }

    private String serve() throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            try {
                if (hold) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            // The byte count of the ISO-8859-1 body is sent as its exact length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
    }

    /** Asks for an item's track info as the long-press does. */
    private static Audio495309 request(Audio495309 a, String uri) {
        if (a == null) {
            a = Robolectric.buildActivity(Audio495309.class).setup().get();
        }
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = uri;
        b.title = "Cat Radio";
        // The prefix picks the type: "http…" is STREAM, "/music/cat.mp3" is REMOTE, "gone.wav" is
        // LOCAL.
        b.type = uri.startsWith("http") ? AudioItem.Type.STREAM : uri.startsWith("/") ? AudioItem.Type.REMOTE : AudioItem.Type.LOCAL;
        a.pendingTrackItem = b.build();
        a.showDialog(3);
        return a;
    }

    @Test
    public void streamStatusPageAndItsFailures() throws Exception {
        String uri = serve();
        // The expected text shows the mapping: 3 and 2 are current listeners, 9 peak, 100 max, 128
        // bitrate. The song keeps its comma, and "&amp;" becomes "&".
        page = "<html><body>3,1,9,100,2,128,Tom &amp; Kit, Live</body></html>";
        Audio495309 a = finish(request(null, uri));
        Dialog info = shadowOf(a).getDialogById(2);
        assertEquals("Cat Radio\n\nTom & Kit, Live", text(info, R.id.title_text));
        // Status lines are joined with the system separator, while the title uses "\n".
        String nl = System.getProperty("line.separator");
        assertEquals(a.getString(R.string.metadata_status_online) + nl + a.getString(R.string.metadata_current_listeners, 3, 2)
                + nl + a.getString(R.string.metadata_peak_listeners, 9) + nl + a.getString(R.string.metadata_max_listeners, 100)
                + nl + a.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

        // Not a status page (-1) and an HTTP error (-3) are remembered: the next look shows no info at once
        String[][] failures = {{"200", "<html>Welcome</html>"}, {"404", "Not found"}};
        for (String[] failure : failures) {
            status = Integer.parseInt(failure[0]);
            page = failure[1];
            // Cleared so each failure case is fetched from the server.
            a.lastBad7Html = null;
            finish(request(a, uri));
            assertEquals("Cat Radio", a.trackInfoTitle);
            assertEquals("", a.trackInfoShoutcast);
            assertEquals(uri, a.lastBad7Html);
            // The repeat lookup must neither hit the server nor show progress dialog 3.
            int before = hits.get();
            finish(request(a, uri));
            assertNull(shadowOf(a).getDialogById(3));
            assertEquals(before, hits.get());
        }

        // An unreachable server is not remembered
        a.lastBad7Html = null;
        // With the server stopped the connection fails, and this failure is not remembered.
        server.stop(0);
        finish(request(a, uri));
        assertEquals("Cat Radio", a.trackInfoTitle);
        assertNull(a.lastBad7Html);
    }

    @Test
    public void cancellingProgressStopsTheLookup() throws Exception {
        String uri = serve();
        page = "3,1,9,100,2,128,Song";
        // The handler blocks until release, so the task is still running when progress is
        // cancelled.
        hold = true;
        Audio495309 a = request(null, uri);
        TrackInfoTask task = a.trackInfoTask;
        // Cancelling the progress dialog must clear trackInfoTask and cancel the task.
        shadowOf(a).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.trackInfoTask);
        assertTrue(task.isCancelled());
        // Once the server replies, the cancelled task ends without showing dialog 2.
        release.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertNull(shadowOf(a).getDialogById(2));
        assertFalse(a.showingTrackInfo);
    }
}
