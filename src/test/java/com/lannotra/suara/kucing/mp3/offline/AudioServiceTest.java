/*
 * Robolectric tests for AudioService bound the way the screen binds it: built, bound, handed the
 * playlist built from the resource arrays, with start index 0 and autoplay off. Commands go in
 * through onStartCommand with a TRACK_INDEX extra, and the main looper is then idled. A local
 * receiver records the STATE extra of each state-change broadcast and the message of each error
 * broadcast. ShadowMediaPlayer gives every source 500 ms with no preparation delay and logs each
 * DataSource, while asset file descriptors map to "asset@" plus their start offset, so a test can
 * tell which asset was opened.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String B = "com.lannotra.suara.kucing.mp3.offline.broadcast.";
    private static final String X = "com.lannotra.suara.kucing.mp3.offline.extra.";
    private static final String FOLDER = "Audio495309/playlist_930002_622955_495309";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        LocalBroadcasts.reset();
        // Each file descriptor source becomes a string built from its start offset, so an asset
        // opened through openFd can be matched by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            // With 500 ms sources, idling the looper for 600 ms always lets the current track
            // reach its end.
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(B + "ERROR")) {
                    errors.add(intent.getStringExtra(X + "ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(X + "STATE"));
                }
            }
        }, filter);
        // bound and handed the playlist as Audio495309 does
        Intent start = new Intent("com.lannotra.suara.kucing.mp3.offline.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // onBind returns a ServiceBinder whose serviceReference gives the service the tests drive,
        // as a bound client would receive it.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
        playlist = appPlaylist();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform so it does not carry into other tests.
        DataSource.reset();
    }

    /** The playlist Audio495309.onCreate builds from the track arrays. */
    private Playlist appPlaylist() {
        Resources r = app.getResources();
        String[] files = r.getStringArray(R.array.Audio495309_track_files);
        Playlist.Creator c = new Playlist.Creator(app);
        c.folder = FOLDER;
        c.id = "com.lannotra.suara.kucing.mp3.offline.Audio495309";
        c.items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            AudioItem.Builder b = new AudioItem.Builder();
            b.uri = files[i];
            b.title = r.getStringArray(R.array.Audio495309_track_titles)[i];
            // valueOf throws IllegalArgumentException if a type string does not name an enum
            // constant exactly.
            b.type = AudioItem.Type.valueOf(r.getStringArray(R.array.Audio495309_track_types)[i]);
            c.items.add(b.build());
        }
        return c.build();
    }

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    @Test
    public void playPlaysTheTrackAsset() throws Exception {
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        // Exactly two states, Preparing then Playing, are broadcast for one play.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(playlist.getItem(1).title, service.getTrackName());
        assertEquals(500, service.getDuration());
        // The expected source is built from the start offset of the asset at FOLDER plus the
        // item's uri, the same form the transform produces.
        long offset = app.getAssets().openFd(FOLDER + "/" + playlist.getUri(1)).getStartOffset();
        assertEquals(DataSource.toDataSource("asset@" + offset), sources.get(0));
        // The foreground notification's tap intent opens Audio495309.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio495309.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void controlsActOnThePlayingTrack() {
        play(1);
        send(service.getPauseAction(), 0);
        assertEquals(AudioService.State.Paused, service.getState());
        // Playing the current index while paused resumes it: the source count stays at 1, so no
        // new data source is opened.
        play(playlist.currentIndex());
        assertTrue(service.isPlaying());
        assertEquals(1, sources.size());
        send(service.getNextAction(), 0);
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), 0);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send(service.getStopAction(), 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop the duration reads -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        // Track 3 is the last one, as the wrap to 0 below shows; with the default repeat mode its
        // end leaves the service Stopped.
        play(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(service.isPlaying() && playlist.isCurrent(0));

        // With ONE_TRACK the end of track 0 starts the same track again, broadcasting a fresh
        // Preparing and Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        states.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(playlist.isCurrent(0));
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }

    @Test
    public void missingAssetIsReportedAsError() {
        AudioItem.Builder b = new AudioItem.Builder();
        b.uri = "missing.wav";
        b.title = "Missing";
        b.type = AudioItem.Type.LOCAL;
        // Item 0 is replaced by a LOCAL item with no matching asset; playing it stops the service
        // and sends one error whose message contains the title.
        playlist.items.set(0, b.build());
        play(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Missing"));
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        Intent load = Audio495309_PlaylistManager.createLoadIntent(app, "Audio495309_playlist.json");
        // With no playlist set, a play naming a playlist id and a load PendingIntent first sends
        // that load intent.
        service.setPlaylist(null);
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", playlist.id)
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Handing over the loaded playlist lets the waiting play of index 2 go ahead on it.
        AudioService.playlistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && playlist.isCurrent(2) && service.getPlaylist() == playlist);
    }
}
