/*
 * Robolectric tests that drive the Audio495309 screen end to end with its real bound AudioService
 * and AudioCacheService. open builds and resumes the activity, then deliver pumps the main looper
 * and hands each started-service intent over by hand: AudioService intents go to the instance the
 * activity holds, and playlist manager intents go to a freshly built Audio495309_PlaylistManager.
 * setUp clears the static current playlist before each test, and ShadowMediaPlayer reports every
 * source as 60 seconds long. The tests cover the track list, playback controls, the blinking time,
 * shuffle and repeat toasts, share text, pinning of cached files, and saving and reloading the
 * playlist.
 */
package com.lannotra.suara.kucing.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio495309Test {

    private Application app;
    private String[] titles;
    private ActivityController<Audio495309> controller;

    @Before
    public void setUp() {
        // Every test class here calls this first, so each test starts from fresh LocalBroadcasts
        // state.
        LocalBroadcasts.reset();
        // bindService creates the real AudioService and AudioCacheService, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        // MediaInfo(60000, 0) gives each data source a 60 s duration and no preparation delay, so
        // playback starts as soon as the looper runs and the elapsed time can advance.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        titles = app.getResources().getStringArray(R.array.Audio495309_track_titles);
        // The current playlist is held statically, so it is cleared here to keep a playlist from
        // an earlier test out of this one.
        Audio495309_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Cleared so tests in other classes that do not set it keep Robolectric's default of not
        // binding real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    private Audio495309 open() {
        return open(new Intent(app, Audio495309.class));
    }

    private Audio495309 open(Intent intent) {
        // setup runs create, start, postCreate, resume and makes the activity visible before any
        // started services are delivered.
        controller = Robolectric.buildActivity(Audio495309.class, intent).setup();
        deliver(controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // one frame: layout and menu
        return controller.get();
    }

    /** Runs the main looper and hands each service start the screen made to its service, as Android does. */
    private void deliver(Audio495309 activity) {
        // At most 49 rounds, so a service start that keeps queuing another cannot loop forever;
        // the loop returns as soon as no started service is left.
        for (int i = 1; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The intent goes to the service the activity is already bound to, read from its
                // private field, so playback state changes on the same instance the screen
                // observes.
                AudioService service = ReflectionHelpers.getField(activity, "audioService");
                // The round counter doubles as a distinct start id for each command.
                service.onStartCommand(intent, 0, i);
            } else if (name.equals(Audio495309_PlaylistManager.class.getName())) {
                // A new manager is built for each intent and onHandleIntent is called on the test
                // thread, so its work is done before the next idle.
                Robolectric.buildService(Audio495309_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    private static String text(Audio495309 a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Audio495309 a, int id) {
        a.findViewById(id).performClick();
    }

    private Audio495309 openAndPlayRow(int row) {
        Audio495309 a = open();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out; open idles
        // one frame so the rows exist before this click.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        deliver(a);
        return a;
    }

    @Test
    public void screenListsEveryTrackAndTappedRowPlays() {
        Audio495309 a = open();
        assertEquals(a.getString(R.string.Audio495309_activity_title),
                ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // Before any row is tapped the title shows the no_track string.
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        // The cache service is bound beside the audio service and switched to the shared cache file
        AudioCacheService cache = ReflectionHelpers.getField(a, "audioCacheService");
        assertEquals("audio_cache.dat", cache.currentFileName);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliver(a);
        assertEquals(titles[1], text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_current).getVisibility());
        // With a 60 s source, 2100 ms of looper time is two whole seconds of playback, which shows
        // as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void openingPinsTracksWhoseCachedFileExists() throws Exception {
        // PlaylistLoadTask runs once both the cache service and the playlist are there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first track's uri is marked downloaded with a real temp file as its path, so any
        // check that the cached file exists passes.
        String uri = app.getResources().getStringArray(R.array.Audio495309_track_files)[0];
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        map.setPath(uri, File.createTempFile("cached", ".wav").getPath());
        // The map is registered under audio_cache.dat, the name the first test shows the screen
        // switching its cache service to.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(open(), "playlistLoadTask");
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so anything
        // the task posts back gets run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The registered map is replaced with null so later tests do not find it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // The pin is checked on the map object the test created, so the task must have changed
        // that instance in place.
        assertTrue(map.getItem(uri).pinned);
    }

    @Test
    public void stopBeforeTheServiceConnectsUnbindsIt() {
        // No looper idle happens between start and stop, so stop runs before the connection
        // callback arrives; the screen must still unbind.
        Robolectric.buildActivity(Audio495309.class, new Intent(app, Audio495309.class)).create().start().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void pauseBlinksTimeAndNextPreviousMove() {
        // openAndPlayRow returns with row 1 playing, so pause is the visible button here.
        Audio495309 a = openAndPlayRow(1);
        tap(a, R.id.pause);
        deliver(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused the time text blinks: invisible after 500 ms, visible again after another
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(a, R.id.play);
        deliver(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // A full second after play, the time text is visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());

        // From row 1, next moves to row 2 and prev returns to row 1; deliver runs each command on
        // the service before the title is read.
        tap(a, R.id.next);
        deliver(a);
        assertEquals(titles[2], text(a, R.id.track_title));
        tap(a, R.id.prev);
        deliver(a);
        assertEquals(titles[1], text(a, R.id.track_title));
    }

    @Test
    public void shuffleTogglesWithToastAndRepeatSteps() {
        Audio495309 a = openAndPlayRow(0);
        AudioService service = ReflectionHelpers.getField(a, "audioService");
        // Toast and service mode are checked without deliver, so the tap reaches the bound service
        // directly.
        tap(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SHUFFLE, service.getShuffleMode());
        tap(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.Order.SEQUENTIAL, service.getShuffleMode());

        // The arrays are matched by index: three taps step repeat to ONE_TRACK, ALL_TRACKS, then
        // OFF, each with its own toast.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            tap(a, R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void shareSendsListeningText() {
        Audio495309 a = open();
        shadowOf(a).clickMenuItem(R.id.share);
        // With nothing playing, the share text fills listening_to with the app name; once row 2
        // plays it uses that track's title.
        Intent nothingPlaying = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, nothingPlaying.getAction());
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)),
                nothingPlaying.getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        deliver(a);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.listening_to, titles[2]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsAndSavesAndReopeningLoadsIt() {
        Audio495309 a = open();
        // A first open has no saved playlist state, yet the refresh item is visible.
        assertFalse(Playlist.hasSavedState(a));
        assertTrue(a.toolbar.getMenu().findItem(R.id.refresh).isVisible());
        // deliver runs the service work that refresh starts; afterwards the saved state exists and
        // the current playlist has one item per title.
        shadowOf(a).clickMenuItem(R.id.refresh);
        deliver(a);
        assertTrue(Playlist.hasSavedState(a));
        Playlist expanded = Audio495309_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, expanded.size());

        // The whole activity is torn down and the static playlist cleared, so the reopened screen
        // has to load the saved playlist.
        controller.pause().stop().destroy();
        Audio495309_PlaylistManager.setCurrentPlaylist(null);
        // The saved playlist loads after the idle service connects; the intent's track then plays
        Audio495309 reopened = open(new Intent(app, Audio495309.class).putExtra("AutoPlayTrack", 2));
        assertEquals(titles[2], text(reopened, R.id.track_title));
        Playlist loaded = Audio495309_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        RecyclerView list = (RecyclerView) reopened.findViewById(R.id.recycler);
        // The adapter holds the very playlist instance the manager reports as current.
        assertSame(loaded, ((PlaylistAdapter) list.getAdapter()).playlist);
        assertEquals(titles.length, list.getAdapter().getItemCount());

        // The saved playlist offers the refresh item; its indicator runs until the rebuild is done
        Toolbar toolbar = (Toolbar) reopened.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Triggered through the toolbar menu so the refresh item's own action view can be checked:
        // expanded while the rebuild is pending, collapsed once deliver has run it.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        deliver(reopened);
        assertFalse(refresh.isActionViewExpanded());
    }
}
