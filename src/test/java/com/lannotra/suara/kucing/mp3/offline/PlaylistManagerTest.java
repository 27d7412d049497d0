/*
 * Tests one screen's playlist manager service and the Playlist model it stores. setUp resets the
 * local broadcast manager and registers a receiver for the five broadcast actions under prefix P.
 * run handles a single intent synchronously, idles the main looper so the broadcasts arrive, and
 * returns their action suffixes. expand and save first place a playlist in the manager's static
 * current playlist, which the handled intent reads and which a load replaces, so each test depends
 * on the order of its runs. save writes FILE to the app's private storage, and later loads in the
 * same test read it back.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Request actions are P + "action." + name and broadcast actions are P + "broadcast." + name.
     */
    private static final String P = "com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads and writes.
     */
    private static final String X = "com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.";
    private static final String FILE = "Audio495309_playlist.json";
    private static final String ID = "com.lannotra.suara.kucing.mp3.offline.Audio495309";
    /**
     * Folder set on the expanded playlist; both the expanded and the reloaded playlist must carry
     * it.
     */
    private static final String FOLDER = "Audio495309/playlist_930002_622955_495309";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain list is enough, since the receiver runs when the test thread idles the main looper.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // A filter with a category still matches broadcasts that carry none, as well as those
        // carrying CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Handles the intent as the started manager does and returns the broadcast actions' last parts. */
    private List<String> run(Intent intent) {
        received.clear();
        // handleIntent calls the service's handler directly on the test thread, so everything it
        // writes is done by the next line.
        Robolectric.buildIntentService(Audio495309_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Cuts off P and "broadcast.", so the full action becomes e.g. "PLAYLIST_SAVED".
            actions.add(i.getAction().substring(P.length() + "broadcast.".length()));
        }
        return actions;
    }

    private String status() {
        // STATUS extra of the last broadcast; received must not be empty.
        return received.get(received.size() - 1).getStringExtra(X + "STATUS");
    }

    /** Audio495309.expandPlaylist */
    private Intent expand() {
        // The playlist has a folder, AUTOMATIC source and id, and no items; the four resource
        // arrays fill it, and SAVE_AFTER_EXPANDING makes the service save it too, giving EXPANDED
        // then SAVED.
        Playlist.Creator c = new Playlist.Creator(app);
        c.folder = FOLDER;
        c.source = Playlist.Source.AUTOMATIC;
        c.id = ID;
        Audio495309_PlaylistManager.setCurrentPlaylist(c.build());
        return new Intent(P + "action.EXPAND", null, app, Audio495309_PlaylistManager.class)
                .putExtra(X + "FILES_RES_ID", R.array.Audio495309_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio495309_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio495309_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio495309_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Audio495309.loadPlaylistDelayed */
    private Intent load(long maxAge) {
        // maxAge is in milliseconds; 86400000 is 24 h.
        return new Intent(P + "action.LOAD", null, app, Audio495309_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Audio495309.savePlaylist */
    private Intent save(Playlist playlist) {
        Audio495309_PlaylistManager.setCurrentPlaylist(playlist);
        return new Intent(P + "action.SAVE", null, app, Audio495309_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    @Test
    public void expandSavesTheTracksAndLoadRebuildsThem() {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()));
        Playlist expanded = Audio495309_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio495309_track_titles);
        // One item per entry of the titles array.
        assertEquals(titles.length, expanded.size());
        assertEquals(titles[1], expanded.getItem(1).title);
        assertEquals(AudioItem.Type.LOCAL, expanded.getItem(1).type);
        assertEquals(FOLDER, expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio495309_PlaylistManager.getStatus(app));

        // Order, repeat mode, current index and shuffle order are all set so the save and load
        // round trip has every field to carry.
        expanded.order = Playlist.Order.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        expanded.shuffle();
        run(save(expanded));
        // The file was saved just now, well inside the 24 h limit, so it loads.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load(86400000L)));
        assertEquals(ID, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio495309_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
        assertTrue(loaded.isSameAs(expanded) && loaded.isCurrent(2) && FOLDER.equals(loaded.folder));
        assertEquals(expanded.timestamp, loaded.timestamp);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // After a save the status is SAVED, and after a successful load it is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio495309_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadRejectsMissingStaleAndBrokenFiles() throws Exception {
        // Nothing has been saved yet in this test, so the file is NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(86400000L)));
        assertEquals("NOT_FOUND", status());

        Playlist.Creator c = new Playlist.Creator(app);
        c.id = ID;
        // 25 h ago exceeds the 24 h limit by one hour, which gives STALE.
        c.timestamp = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        run(save(c.build()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(86400000L)));
        assertEquals("STALE", status());
        // createLoadIntent turns the age check off
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio495309_PlaylistManager.createLoadIntent(app, FILE)));

        // A timestamp 60 s in the future is also reported STALE.
        c.timestamp = System.currentTimeMillis() + 60000;
        run(save(c.build()));
        run(load(86400000L));
        assertEquals("STALE", status());

        // Mode 0 is MODE_PRIVATE, which replaces the saved playlist with text that is not valid
        // JSON.
        OutputStream out = app.openFileOutput(FILE, 0);
        out.write("{broken".getBytes());
        out.close();
        // a file that is not a playlist leaves the status at LOADING, as the manager says
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(load(0)));
        assertEquals("LOADING", status());
    }

    @Test
    public void missingInputEndsInErrorStatus() {
        // save(null) stores a null current playlist, so there is nothing to write.
        assertEquals(Arrays.asList("ERROR"), run(save(null)));
        assertEquals("ERROR_SAVING", status());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio495309_PlaylistManager.getStatus(app));

        Intent i = expand();
        // The playlist set by expand() is replaced with null before the intent runs, so EXPAND has
        // nothing to fill.
        Audio495309_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("ERROR"), run(i));
        assertEquals("ERROR_EXPANDING", status());

        // An empty FILENAME extra ends in ERROR_LOADING.
        assertEquals(Arrays.asList("ERROR"), run(load(0).putExtra(X + "FILENAME", "")));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void nextAndPreviousFollowOrderAndRepeatMode() {
        Playlist.Creator c = new Playlist.Creator(app);
        c.items = new ArrayList<>();
        for (String t : new String[]{"a", "b", "c", "d"}) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = t + ".wav";
            b.title = t;
            b.type = AudioItem.Type.LOCAL;
            c.items.add(b.build());
        }
        Playlist p = c.build();
        // Worked trace over four tracks: a new playlist steps to 0, previous wraps back to 3, and
        // the next step wraps forward to 0.
        assertEquals(0, p.next(Playlist.Advance.MANUAL));
        assertEquals(3, p.previous());
        // a user's step wraps at the end even with repeat OFF, and leaves a repeated track
        assertEquals(0, p.next(Playlist.Advance.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a manual step still moves from 0 to 1 instead of repeating 0.
        assertEquals(1, p.next(Playlist.Advance.MANUAL));

        // shuffle starts at the current track and plays each track once
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = Playlist.Order.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        // shuffle() keeps the current index 2 as the first shuffle entry.
        assertEquals(2, (int) p.shuffleOrder.get(0));
        HashSet<Integer> played = new HashSet<>(Arrays.asList(2));
        for (int i = 0; i < 3; i++) {
            played.add(p.next(Playlist.Advance.AUTOMATIC));
        }
        assertEquals(4, played.size());
        // With repeat OFF, an automatic step after all four tracks returns -1.
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
        // The step that returned -1 did not move the position, so previous gives the shuffle entry
        // just before the last one played, shuffleOrder[2].
        assertEquals((int) p.shuffleOrder.get(2), p.previous());

        // items travel through a Parcel (instance state, SetRingtoneService)
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p.getItem(1), 0);
        // Rewinds the parcel to the start before reading the item back.
        parcel.setDataPosition(0);
        assertEquals(p.getItem(1), parcel.readParcelable(AudioItem.class.getClassLoader()));
    }
}
