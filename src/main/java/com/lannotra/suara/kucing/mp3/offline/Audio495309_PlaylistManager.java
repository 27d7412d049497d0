/*
 * Loads, expands and saves the current playlist as queued work on the IntentService worker thread,
 * driven by intents whose actions share one prefix. Each outcome is reported through local
 * broadcasts. The playlist sits in a static field shared across the process. A load replaces it
 * with one read from a file; an expand builds a copy with tracks added from string-array resources
 * and swaps it in; a save writes it to a private file. Each status change is also stored in shared
 * preferences, so the static helpers can report progress to other components. Cancel intents act
 * at once in onStartCommand.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495309_PlaylistManager extends IntentService {
    
    /**
     * This is the process-wide current playlist. The worker thread and the static accessors read
     * and replace it without locking.
     */
    private static Playlist currentPlaylist;
    
    /**
     * The field is volatile because onStartCommand and onDestroy read and write fields on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * These are the loader and expander in flight, held so the main thread can cancel them. Each
     * load, save or expand replaces them.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    
    /**
     * A cancel intent sets this and nothing clears it. For the rest of this instance, any later
     * LOAD ends as cancelled and any EXPAND ends as cancelled before it starts.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;

    public Audio495309_PlaylistManager() {
        super(Audio495309_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio495309_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio495309_PlaylistManager.currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader's state is left alone so the write is not marked cancelled. A
        // pending or running expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.state == Playlist.Loader.State.LOADING ||
                    this.loader.state == Playlist.Loader.State.SAVING)) {
                this.loader.state = Playlist.Loader.State.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.state == Playlist.Expander.State.PENDING ||
                this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // is already running. The cancel intent is still queued through super, and onHandleIntent
        // then does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio495309_PlaylistManager.getActionPrefix().concat("action.CANCEL")
                    .equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio495309_PlaylistManager.getActionPrefix().concat("action.LOAD")
                    .equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME");
                final long maxAge = intent
                        .getLongExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        (24 * 60 * 60 * 1000));
                // A null or empty file name fails before any file access. The error broadcast
                // carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because the main thread may flag the
                // loader in the middle of a read. A cancelled load never replaces the current
                // playlist.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null  && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null playlist means the file was missing, stale or unreadable. The status left
                // by loadPlaylist is sent so receivers can tell which.
                if (playlist != null) {
                    final Intent i = new Intent();
                    i.setAction(Audio495309_PlaylistManager.getActionPrefix()
                            .concat("broadcast.PLAYLIST_LOADED"));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast is sent, so receivers that read
                    // it get the new playlist.
                    Audio495309_PlaylistManager.currentPlaylist = playlist;
                    i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(i);
                } else {
                    final Intent i = new Intent();
                    i.setAction(Audio495309_PlaylistManager.getActionPrefix()
                            .concat("broadcast.PLAYLIST_NOT_LOADED"));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(i);
                    return;
                }
            } else if (Audio495309_PlaylistManager.getActionPrefix()
                    .concat("action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first.
                Playlist playlist = Audio495309_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = playlist.id;
                // Each id must name a string-array resource. The four arrays are handed together
                // to addTracks.
                final int filesResId = intent
                        .getIntExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent
                        .getIntExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent
                        .getIntExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent
                .getIntExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent
                        .getStringExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME");
                // Saving after expanding needs the flag and a name that is not empty. A null name
                // passes this check and then fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename))
                        && intent.getBooleanExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                Playlist newPlaylist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                    return;
                } else {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The expander copies folder, settings, mode, position and extras from the
                        // current playlist, so only the tracks change.
                        this.expander = new Playlist.Expander(playlist.id,
                                playlist.name);
                        if (this.expander != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            this.expander.folder = playlist.folder;
                            this.expander.settings = playlist.settings;
                            this.expander.mode = playlist.mode;
                            this.expander.position = playlist.position;
                            this.expander.extras = playlist.extras;
                            newPlaylist = this.expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build marks the expander cancelled.
                // The new playlist is then dropped and the old one stays current.
                if ((this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, captured before the swap. The static
                    // field points to the new one only after this call.
                    AudioService.playlistExpanded(playlist);
                    final Intent i = new Intent();
                    i.setAction(Audio495309_PlaylistManager.getActionPrefix()
                            .concat("broadcast.PLAYLIST_EXPANDED"));
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio495309_PlaylistManager.currentPlaylist = newPlaylist;
                    i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcaster.sendBroadcast(i);
                    playlist = newPlaylist;
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, currentPlaylistId);
                    return;
                }
            } else if (Audio495309_PlaylistManager.getActionPrefix()
                    .concat("action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current when the intent is handled, not when it
                // was sent.
                final Playlist playlist = Audio495309_PlaylistManager.currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if (Audio495309_PlaylistManager.getActionPrefix()
                    .concat("action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader is made for each call and stored before reading, so a cancel from the
        // main thread reaches this read.
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so the age counts from the start of the load.
                long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && this.loader.state != Playlist.Loader.State.ERROR) {
                    long age = now - this.loader.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: a max age of 86,400,000 and a file stamped 90,000,000 ms ago give
                    // STALE and no playlist.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND without logging. Other IO errors are logged and
                // set ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist,
            String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt from the playlist so it can serialize it. It replaces the field so
        // onDestroy and cancel act on this save.
        this.loader = new Playlist.Loader(playlist);
        
        if (this.loader != null) {
            try {
                this.loader.state = Playlist.Loader.State.SAVING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes to the app's private files directory
                    // and replaces any existing file of that name.
                    dos = new DataOutputStream(new BufferedOutputStream(
                            this.openFileOutput(filename,
                            Context.MODE_PRIVATE)));
                    this.loader.write(dos);
                    this.loader.state = Playlist.Loader.State.SAVED;
                } catch (IOException e) {
                    this.loader.state = Playlist.Loader.State.ERROR;
                    throw e;
                } finally {
                    // Flush comes before close so the buffered bytes reach the file. Close still
                    // runs if flush throws, and either exception lands in the outer catch.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                this.setStatus(PlaylistStatus.SAVED);
                final Intent i = new Intent();
                i.setAction(Audio495309_PlaylistManager.getActionPrefix()
                        .concat("broadcast.PLAYLIST_SAVED"));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(i);
                // Returning here skips the shared error path, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = this
                .getSharedPreferences("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(
                "com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager", MODE_PRIVATE);
        // With nothing stored, the status is UNKNOWN. This also holds when no intent has run yet.
        if (sp != null && sp.contains("STATUS")) {
            final String value = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio495309_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio495309_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio495309_PlaylistManager.getStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Load intents made here set a max age of 0, which turns off the staleness check, so any
     * readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(
                Audio495309_PlaylistManager.getActionPrefix()
                .concat("action.LOAD"), null,
                context, Audio495309_PlaylistManager.class);
        i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * The broadcast carries the current status plus whichever of file name and playlist id is
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename,
            String playlistId) {
        final Intent i = new Intent();
        i.setAction(Audio495309_PlaylistManager.getActionPrefix()
                .concat("broadcast.ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(i);
    }
    
    /**
     * All action and broadcast names are this prefix followed by a suffix such as action.LOAD.
     */
    public static String getActionPrefix() {
        return "com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.";
    }
}
