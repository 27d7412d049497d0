/*
 * Keeps one MediaPlayer for the current item and moves it through four states: play releases any
 * old player and enters Preparing, onPrepared enters Playing, the pause action enters Paused, and
 * stop or an error enters Stopped. Every change goes through setState, which copies it into the
 * playlist, adjusts the foreground notification and broadcasts it. A play request for a playlist
 * the service does not hold fires that request's PendingIntent and waits for the load. The static
 * instance lets the playlist manager's callbacks reach the service, and they post to the
 * main-thread handler. Track ends and errors arrive through the MediaPlayer listeners.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer, one at a time. Clients bind to it to hand over
 * the playlist and read its state, start it with the play, pause, stop, previous and next actions,
 * and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused have a prepared player; getPosition, getDuration and seekTo check
     * for exactly these two.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.lannotra.suara.kucing.mp3.offline.audio.action.";
    private static final String BROADCAST = "com.lannotra.suara.kucing.mp3.offline.broadcast.";
    private static final String EXTRA = "com.lannotra.suara.kucing.mp3.offline.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * one.
     */
    private static final int NOTIFICATION_ID = 495309;

    /**
     * The running service, so the playlist manager can hand it a loaded playlist.
     */
    private static AudioService instance;

    /**
     * Track index to play once a playlist awaited with autoPlay arrives.
     */
    public int startIndex;
    /**
     * Set when a play waits for another playlist. It is cleared when that playlist arrives, when
     * the load intent cannot be sent, or when the playlist is expanded.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a pending play waits for; playlistLoaded ignores any other id.
     */
    private String awaitedPlaylistId;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Bound to the main looper, so the playlist callbacks change autoPlay, playlist and the player
     * on the main thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only if it still points at this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below, so the call does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX the index is -1, which play treats as a resume when a track is
            // paused.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Both the id and the load intent must be present; otherwise the index is played in
            // the playlist the service already holds.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's playlist: have it loaded and play the track when it arrives.
                awaitedPlaylistId = playlistId;
                startIndex = index;
                autoPlay = true;
                try {
                    // The load runs elsewhere; the track starts later in playlistLoaded, not here.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The play is dropped. awaitedPlaylistId stays set, but with autoPlay false
                    // playlistLoaded ignores it.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause while Preparing or Stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // Unlike NEXT, this index goes straight to play, so -1 is not treated as the end
                // of the list.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // A MANUAL advance; -1 from next stops the service.
                playOrStop(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        // The system does not restart the service on its own after it is killed; a new command is
        // needed.
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's thread once it has loaded a playlist.
     */
    static void playlistLoaded(final Playlist playlist) {
        // Read once into a local, so the posted runnable keeps this service even if instance
        // changes before it runs.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited playlist, arriving while autoPlay is still set, replaces
                    // the current one; an unrelated or late load is ignored.
                    if (service.autoPlay && playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.autoPlay = false;
                        service.playlist = playlist;
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * Called on the playlist manager's thread when it has expanded a playlist. The track indexes of
     * a pending play refer to the saved playlist, so that play is dropped.
     */
    static void playlistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.autoPlay = false;
                    }
                }
            });
        }
    }

    /**
     * Plays the item at index. A paused track resumes when index is -1 or names that track, and an
     * index that is not in the playlist starts the next track in the play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The player is not null here, because Paused is only ever set after Playing.
        if (state == State.Paused && (index == -1 || AudioItem.isSameTrack(item, currentItem))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (item == null) {
            // Used when index is not a track of the playlist; if the next index has no item
            // either, nothing plays.
            index = playlist.next(Playlist.Advance.MANUAL);
            item = playlist.getItem(index);
            if (item == null) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // Both broadcasts go out before the new player exists, so receivers learn the track and
        // its title before preparation starts.
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // A bundled asset is opened from the app's assets under the playlist folder; the
                // offset and length select its bytes.
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer allows closing the descriptor once setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync so that Preparing is always broadcast before onPrepared's
            // Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            error();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the service only once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops and reports that the current item cannot be played.
     */
    private void error() {
        // Unlike stop, it does not call stopSelf, so the service stays up and a client can start
        // another track.
        releasePlayer();
        setState(State.Stopped);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playlist_unable_to_play, getTrackName())));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the playlist's repeat mode and order say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, -1 makes this a stop.
        playOrStop(playlist == null ? -1 : playlist.next(Playlist.Advance.AUTOMATIC));
    }

    /**
     * -1 is the end of the play order.
     */
    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards and no next track starts.
        return true;
    }

    /**
     * Broadcasts the new state. While playing the service is in the foreground with a notification
     * that opens the audio screen; a pause keeps the notification, a stop removes it.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so it is seen by code that holds only
            // the playlist.
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            // Called on every entry into Playing, so the notification's title follows each new
            // track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Paused) {
            stopForeground(false);
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()));
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists does not add another one, so this runs on every
        // build.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playlist_playback_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, Audio495309.class);
        // Lets the audio screen tell it was opened from the notification.
        open.putExtra("fromNotification", true);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and its
        // extras are replaced.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackName())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Milliseconds into the current track, or -1 before it is prepared.
     */
    public int getPosition() {
        // Guarded by state because player is null after a stop or an error.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public boolean hasTrack() {
        // currentItem is kept after a stop, so the state check is what makes this false then.
        return state != State.Stopped && currentItem != null;
    }

    public String getTrackName() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(position);
            // Reports the requested position rather than reading it back from the player.
            broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored in the playlist, where next reads it; with no playlist the call is ignored.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.Order getShuffleMode() {
        return playlist == null ? Playlist.Order.SEQUENTIAL : playlist.order;
    }
}
