/*
 * Shows a playlist of audio tracks and drives a bound playback service and a bound cache service,
 * keeping the seek bar, play and pause buttons, title and list rows in step with the service's
 * local broadcasts. onCreate builds the playlist from resource string arrays, or asks a playlist
 * manager service to load a saved copy whose answer arrives as a broadcast that replaces the
 * playlist. onStart binds both services and registers three local receivers, and onStop unbinds
 * and unregisters them again. Once the audio service connects, the activity either hands it this
 * playlist or adopts the service's equal one, then plays any requested track. Shuffle and repeat
 * modes live in shared preferences and are copied onto both playlists, while long-pressing a row
 * offers ringtone, notification, alarm, share and track info actions.
 */
package com.lannotra.suara.kucing.mp3.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player activity that shows a playlist and controls the audio service.
 */
public class Audio495309 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

	// Defaults
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	// Members
	private int toolbarTintColor;
	/**
	 * Holds the text last given to setTrackTitle, even when the title view is missing. It is saved
	 * with instance state, and comparing it with the no_track string decides whether updateSeekBar
	 * may rewrite the title and whether the Stopped handling clears it.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * point at the service after a disconnect or after onStop; callers therefore test it for null
	 * rather than relying on serviceBoundFlag.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Takes the return value of bindService in onStart, so it is already true while the connection
	 * is still pending; it is cleared on disconnect and in onStop after unbinding.
	 */
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one load task is kept: startPlaylistLoadTask cancels the old one before creating a
	 * new one, and onStop cancels it before the services are unbound.
	 */
	private PlaylistLoadTask playlistLoadTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; it is written to the bundle only while that dialog
	 * shows, reapplied in onPrepareDialog and reset to 0 whenever fresh info is loaded.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the rows of dialog 2: populateTrackInfo and the info task callbacks fill
	 * them, onPrepareDialog hides any row whose string is null or empty, and all of them are saved
	 * and restored with instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set to the long-pressed item just before the progress dialog shows and cleared when loading
	 * ends or is cancelled. A non-null value in the saved bundle marks an interrupted load, which
	 * onCreate treats as active track info.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream's URI in isNewMetadata; when the two are equal, onPrepareDialog skips
	 * the stream info fetch and shows the item with empty info at once. It is carried across
	 * instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * True when Playlist.hasSavedState found a stored playlist; it gates saving in onStop and the
	 * reload logic in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean playFromStart;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is found, and showRefreshAction clears it when
	 * the item can be expanded directly.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. onCreate computes
	 * it, except that a restored value is kept when the manager is already busy loading or
	 * expanding.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Replaced wholesale when the manager broadcasts a loaded or expanded playlist, and swapped
	 * for the service's own instance when the service already holds an equal one.
	 */
	private Playlist playlist; // Can be null
	private CacheServiceApi cacheConnectionTask;
	/**
	 * Looked up again on every updateSeekBar call and nulled in onStop, so the poller and the
	 * receivers test it before use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in onStop and by playTrack so the next setTrackTitle looks the view up again;
	 * updateSeekBar also treats a null view as a cue to rewrite the title from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate asks Stations for it, and the share actions fall back to
	 * that station's name when no track text is available.
	 */
	int stationId = -1;
	/**
	 * Action code 1 ringtone, 2 notification sound, 3 alarm sound, also used as the runtime
	 * permission request code; -1 means nothing pending. Together with the track position it
	 * survives the round trip through the settings screen and the permission dialog.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null; // Shared to prevent stacking toasts
	/**
	 * Both colours are overwritten by applyColorTheme from the theme or the toolbar swatch; the
	 * shuffle and repeat indicators use dimColor when off and accentColor when on.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private boolean serviceBoundFlag = false;
	/**
	 * Set before bindService so a second onStart during a pending bind does not bind again; only
	 * onStop clears it, after unbinding.
	 */
	private boolean bindingService = false;

	// Configuration
	private boolean ringtoneEnabled = true;
	/**
	 * These flags, together with ringtoneEnabled above, gate the matching context menu entries and
	 * their handlers; shareAsAction instead decides whether the toolbar share item is kept as an
	 * icon or removed.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Visibility the next blink tick applies: true shows the current time, false hides it, and
	 * each tick flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the main thread with the activity, so runnables posted here by the track info
	 * callbacks run on that thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 when absent; it is consumed and reset to -1
	 * once onServiceConnected or updatePlaylistView acts on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The binder is cast to ServiceBinder, whose serviceReference yields the service object
	 * itself, so the activity calls the service's methods directly rather than through intents.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// Bind to LocalService
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Marking the connection bound keeps onStart and playTrack from binding again and lets
			// onStop unbind it.
			serviceBoundFlag = true;

			// Indicate the seekbar's current track position
			updateSeekBar();
			// A paused service that holds this same playlist restarts the blinking time display,
			// as a Paused state broadcast would.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				startBlinking(Audio495309.this);
			}

			// Give the service the playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that differs from this one is left in place
				// untouched; only a missing or empty one is replaced by the activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {

						// Continue with the service playlist's state
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the service's instance so the rows show that
						// playlist's current index and player state.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					// Service has no playlist, start with the activity playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If an auto play track was specified, play it now. Same if play from
				// start was specified.
				if (autoPlayTrack >= 0) {
					// An auto-play index wins over playFromStart; both are cleared after use so a
					// later reconnect, for example after onStop and onStart, does not start
					// playback a second time.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				} else if (playFromStart) {
					playTrack(0);
					playFromStart = false;
				}
			}

			// Update the indicators
			updateIndicators(Audio495309.this);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes: audioService keeps its old value, and bindingService, still
			// true from onStart, makes onStop unbind this connection anyway and keeps onStart from
			// binding again until then.
			serviceBoundFlag = false;
		}
	};

	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// Bind to LocalService
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			// Switch the cache to the top level cache file
			AudioCacheService cacheService = audioCacheService;
			String topLevelFilename = "audio_cache.dat";
			if (topLevelFilename.length() > 0) {
				// With a map already loaded the service only switches when another file is
				// current: a named current file is saved before switching, and an unnamed one is
				// switched with selectFile(..., true). Without a map the top level file is
				// selected with false.
				if (cacheService.cacheMap != null) {
					if (!topLevelFilename.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
							cacheService.selectFile(topLevelFilename, true);
						} else {
							cacheService.save(cacheService.currentFileName);
							cacheService.selectFile(topLevelFilename, false);
						}
					}
				} else {
					cacheService.selectFile(topLevelFilename, false);
				}
			}

			// If the activity cache isn't loaded yet, merge it into the top level cache
			AudioCacheService loaderService = audioCacheService;
			String filename = "Audio495309_cache.dat";
			// Unless isNotFound reports it or it is already the current file, this activity's own
			// cache file is handed to AudioCacheLoader with the merge-and-delete extra set, as a
			// separate service start.
			if (filename.length() > 0 && !AudioCacheService.isNotFound(loaderService, filename) && !filename.equals(loaderService.currentFileName)) {
				Intent i = new Intent(loaderService, AudioCacheLoader.class);
				i.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FILENAME", filename);
				i.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.MERGE_AND_DELETE", true);
				loaderService.startService(i);
			}
			// Marking the rows needs both the playlist and the cache service; this call covers the
			// case where the cache service arrives second, and updatePlaylistView covers the other
			// order.
			startPlaylistLoadTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheConnectionTask = null;
		}
	};

	// Blinks the current time while the playback is paused
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until currentTimeView has been looked up; hideBlinkingText stops the
			// ticks and forces the time back to visible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the main thread through postDelayed and only re-posts while the service
			// reports playing, so a pause or stop ends the chain until updateSeekBar starts a new
			// one.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar is still given -1, which a SeekBar
				// clamps to its minimum, and the time reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// The static checker decides, with the "material" key, whether the parent screen can be
		// reached from here.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio495309_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up local broadcasts
		// These events aren't needed anywhere outside this application, so
		// make sure that other applications can't send or receive them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio495309_activity_title);

		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// The stub is inflated once with NO_ID, so the inflated root keeps the id from its own
		// layout instead of taking one from the stub; onToolbarSwatchReady later looks the
		// controls up by R.id.music_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get button references and set up event handlers
		if (playButton == null) {
			// Each button is looked up only when not cached and wired only if present, since the
			// layout may omit any of them; updatePlayPauseButtons repeats the same lazy lookup for
			// play and pause.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Set up list view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // Improves performance
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 means no station yet; a value already set is kept.
		if (stationId == -1) {
			stationId = Stations.getStationId(this);
		}

		// Restore current state
		boolean trackInfoActive;
		// trackInfoActive becomes true when the info dialog was showing or an info load was
		// interrupted; its only effect is to lower the playlist's maximum age below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title through setTrackTitle also puts it back into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		// Get the intent
		Intent intent = getIntent();
		// autoPlayTrack becomes -1 when the extra is absent, which every later check treats as no
		// track to play.
		if (intent != null) {

			// If there's an AutoPlayTrack extra, start playing that track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist
		playFromStart = false;
		// While the manager is already loading or expanding, no new request is sent: its broadcast
		// will hand the playlist to PlaylistManagerReceiver. On a fresh start the flags are
		// recomputed here; after a restore they come from the bundle.
		if (Audio495309_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedState(this);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh indicator if the playlist is expanding
			if (Audio495309_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {

			// Have we saved playlist data?
			playlistExpandable = Playlist.hasSavedState(this);
			// With a saved playlist the manager is asked to load it with a maximum age of one day,
			// 86,400,000 ms, or with 0 when track info is on screen or loading.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Kick off the playlist manager to try to load its saved state.
				long maxAge = 86400000L;

				// If we're displaying track info, don't automatically refresh
				if (showingTrackInfo) {
					maxAge = 0;
				}

				// If we're loading information for the current song, don't
				// automatically refresh
				if (trackInfoActive) {
					maxAge = 0;
				}
				// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver expand the playlist from the resource arrays instead.
				loadPlaylistDelayed(maxAge);

			} else {
				// The refresh item is what first expands and saves the playlist.
				needRefreshAction = true;

				// Create the playlist from the playlist resources
				Playlist.Creator playlistCreator = new Playlist.Creator(this);
				// This folder is put in front of a local item's URI when its asset is opened for
				// track info, and is sent along with ringtone requests.
				playlistCreator.folder = "Audio495309/playlist_930002_622955_495309";
				playlistCreator.loadState = Playlist.Creator.LoadState.LOADING;
				Resources resources = this.getResources();
				String[] trackFiles = resources.getStringArray(R.array.Audio495309_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Audio495309_track_titles);
				String[] trackDescriptions = resources.getStringArray(R.array.Audio495309_track_descriptions);
				String[] trackTypes = resources.getStringArray(R.array.Audio495309_track_types);
				playlistCreator.items = null;
				playlistCreator.loadState = Playlist.Creator.LoadState.LOADING;
				// All four arrays must be present and of equal length, one entry per track;
				// otherwise items stays null and the playlist is still built, empty, and marked
				// LOADED. For example 12 files with 11 titles give no items at all.
				loadTracks: {
					if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
							&& trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
							&& trackFiles.length == trackTypes.length) {
						playlistCreator.items = new ArrayList<>(trackFiles.length);
						int length = trackFiles.length;
						for (int i = 0; i < length; i++) {
							if (playlistCreator.loadState == Playlist.Creator.LoadState.CANCELLED) {
								break loadTracks;
							}
							// Each type string must be the exact name of an AudioItem.Type
							// constant, or valueOf throws IllegalArgumentException and onCreate
							// fails.
							AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = trackFiles[i];
							itemBuilder.title = trackTitles[i];
							itemBuilder.description = trackDescriptions[i];
							itemBuilder.type = type;
							AudioItem audioItem = itemBuilder.build();
							playlistCreator.items.add(audioItem);
						}
					}
					playlistCreator.timestamp = System.currentTimeMillis();
					playlistCreator.loadState = Playlist.Creator.LoadState.LOADED;
				}
				playlistCreator.source = Playlist.Source.AUTOMATIC;
				// Order and repeat mode come from the shared preferences, and the id is this
				// class's name; expandPlaylist uses the same id and folder, so both builds
				// describe the same playlist.
				playlistCreator.order = getShuffleMode();
				playlistCreator.repeatMode = getRepeatMode();
				playlistCreator.id = getClass().getName();
				playlist = playlistCreator.build();
				// If the audio service is not connected yet, the auto-play part of
				// updatePlaylistView does nothing and onServiceConnected plays the requested track
				// instead.
				updatePlaylistView();
			}
		}

		// Handle the volume control hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the ads
		AdManager.loadAds(this, findViewById(R.id.contentAdLayout));

		// Get the current view rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply color theme using the theme's accent color
		applyColorTheme(-1);
	}

	/**
	 * -1 means read the accent from the toolbar theme; when that attribute is missing, accentColor
	 * keeps its previous value. dimColor is the accent blended with the toolbar theme, or the
	 * accent itself without one. Play, pause, previous, next, both time labels and the title take
	 * the accent, while shuffle and repeat start dimmed.
	 */
	private void applyColorTheme(int tintColor) {

		// Get the current toolbar accent color (-1 reads it from the theme)
		if (tintColor == -1) {
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.accentColor = ThemeUtils.readColor(ThemeUtils.getThemeById(this, resId));
			}
		} else {
			this.accentColor = tintColor;
		}
		this.dimColor = this.accentColor;

		// Blend the dim color with the toolbar theme
		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.dimColor = ThemeUtils.blendColor(ThemeUtils.getThemeById(this, resId), this.accentColor);
		}

		// Tint the control buttons using the accent color
		ImageView buttonPlay = findViewById(R.id.play);
		if (buttonPlay != null) {
			buttonPlay.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonPause = findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.accentColor);
		}
		ImageView buttonPrev = findViewById(R.id.prev);
		if (buttonPrev != null) {
			buttonPrev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonNext = findViewById(R.id.next);
		if (buttonNext != null) {
			buttonNext.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonShuffle = findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			buttonShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView buttonRepeat = findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			buttonRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {

		// Update the color of the music controls background
		if (bgColor != -1) {
			// -1 leaves the controls' background as it was; any other colour is kept in
			// toolbarTintColor and painted on the controls.
			this.toolbarTintColor = bgColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarTintColor);
			}
		}

		// Update play and pause icon colors
		applyColorTheme(accentColor);
	}

	private static String getEventName() {
		// Yields "audio_event" under the default locale's lower-casing.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Has the current player type changed?
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the local audio service
		if (!serviceBoundFlag && !bindingService) {
			bindingService = true;
			Intent service = new Intent("com.lannotra.suara.kucing.mp3.offline.audio.action.START", null, this, AudioService.class);
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			service.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			// A failed bind leaves audioCacheBound false, so the next onStart tries again.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Create a receiver for state changed and position changed intents if
		// one doesn't exist already.
		if (audioServiceReceiver == null) {

			// Create the intent filter based on the actions we're interested in
			IntentFilter filter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver and register it
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver field doubles as a registration marker: onStop unregisters and nulls
			// it, so the next onStart registers a fresh instance exactly once.
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create a receiver for set ringtone intents if one doesn't exist
		// already.
		if (setRingtoneReceiver == null) {

			// Create the intent filter based on the actions we're interested in
			IntentFilter filter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver and register it
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Create a receiver for playlist activity if one doesn't exist already.
		if (playlistManagerReceiver == null) {

			// Create the intent filter based on the actions we're interested in
			IntentFilter filter = new IntentFilter("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver and register it
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the seekbar
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Restart ad rotation
		if (playlistExpandable) {
			// Only a playlist that came from saved state is handled: an EXPANDED status reruns the
			// expansion, a SAVED one reloads with a one-day maximum age, and any other status
			// leaves the current playlist as it is.
			AdManager.resumeAds();

			// Has the playlist already been expanded (e.g., before starting
			// another activity)?
			PlaylistStatus status = Audio495309_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {

				// Reload the playlist immediately
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {

				// The playlist was saved but not expanded. Load it.
				loadPlaylistDelayed(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and current track are written on every pause, before onStop runs.
		savePlaybackState();
		retaining = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAds(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio495309_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		// Unbind from the service, also while the bind is pending or after a disconnect
		if (serviceBoundFlag || bindingService) {
			// Unbinding clears both flags, so the next onStart binds anew.
			unbindService(audioServiceConnection);
			serviceBoundFlag = false;
			bindingService = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up references
		trackTitleView = null;
		// Both views are looked up again after the next onStart; the refresh spinner is collapsed
		// and any pending request for it dropped.
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the pending item dropped before the service
		// reference is released.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retaining is set when the system asks for a non-configuration instance and cleared again
		// in onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we're getting track info, save the item whose track info is
		// loading
		if (pendingTrackItem != null) {
			// The item goes into the bundle so onCreate can tell that a track info load was under
			// way.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the shoutcast metadata track info string
		outState.putString("LastBad7Html", lastBad7Html);

		// Save the track info dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the current scroll position
		if (showingTrackInfo && trackInfoView != null) {
			// The offset is written only while the dialog shows; otherwise the key is absent and
			// onCreate reads the default 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the track info strings
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the start progress when ready flag
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Save the need for an action
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the playlist is expandable flag
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// All restoring happens in onCreate from the same bundle.
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ----------------------------------------------------------------
	// Playlist loading.
	// ----------------------------------------------------------------

	private void expandPlaylist() {
		// The manager gets an empty playlist carrying the current folder, order, repeat mode and
		// id through its static holder, plus the four resource array ids and the file name.
		// PLAYLIST_EXPANDED later brings the filled playlist back through getCurrentPlaylist, and
		// the spinner stays up until that broadcast or an ERROR_EXPANDING status.
		Intent pdIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio495309_PlaylistManager.class);

		// Give the playlist manager an empty playlist with the current settings
		Playlist.Creator playlistCreator = new Playlist.Creator(this);
		playlistCreator.folder = "Audio495309/playlist_930002_622955_495309";
		playlistCreator.source = Playlist.Source.AUTOMATIC;
		playlistCreator.order = getShuffleMode();
		playlistCreator.repeatMode = getRepeatMode();
		playlistCreator.id = getClass().getName();
		Audio495309_PlaylistManager.setCurrentPlaylist(playlistCreator.build());

		// Specify the track resources
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio495309_track_files);
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio495309_track_titles);
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio495309_track_descriptions);
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio495309_track_types);

		// Specify the storage location for the playlist
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio495309_playlist.json");

		// Specify that the playlist should be saved after being expanded
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Populate the playlist and then save it
		startService(pdIntent);

		// Show an indicator that we're expanding the playlist
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The list scrolls
	 * back to the index stored by savePlaybackState, or 0 when none was stored.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Set up the adapter for the list view from the playlist
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistLoadTask();

		// Restore current position in the activity list
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start the playlist if there's an auto play track
		if (playlist != null && audioService != null) {
			// An auto-play index or playFromStart starts playback only when the service is
			// stopped, still preparing, or paused on a different playlist. For example a service
			// paused on this same playlist stays paused, and autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {

				// Is this the same playlist that's being served by the service?
				boolean needPlay = !playlist.isSameAs(audioService.getPlaylist());

				// Play the track
				if (audioService.getState() == AudioService.State.Stopped || audioService.isPreparing() || (audioService.isPaused() && needPlay)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFromStart) {

				// Is this the same playlist that's being served by the service?
				boolean needPlay = !playlist.isSameAs(audioService.getPlaylist());

				if (audioService.getState() == AudioService.State.Stopped || audioService.isPreparing() || (audioService.isPaused() && needPlay)) {
					playTrack(0);
				}
			} else {
				return;
			}
			playFromStart = false;
		}
	}

	/**
	 * Marks the list's cache states once both the cache service and the playlist are there.
	 */
	private void startPlaylistLoadTask() {
		// Does nothing until both the playlist and the cache service exist; a running task is
		// cancelled first so only the newest one marks the rows.
		if (playlist != null && audioCacheService != null) {
			if (playlistLoadTask != null) {
				playlistLoadTask.cancel(true);
			}
			playlistLoadTask = new PlaylistLoadTask();
			playlistLoadTask.activity = this;
			playlistLoadTask.execute();
		}
	}

	// ----------------------------------------------------------------
	// List event handlers.
	// ----------------------------------------------------------------

	@Override
	public final void onItemClick(int position) {

		// Validate the item
		if (position < 0) {
			// Negative positions are ignored.
			return;
		}

		// Start the service if needed
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index on the activity playlist, then asks the service to play that index
	 * through startService, so playback does not depend on the binding. Nothing is sent while the
	 * service reference or the adapter's item at that position is missing.
	 */
	private void playTrack(int position) {

		// Update the current track in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		// The item is read from the adapter's playlist, which after onServiceConnected may be the
		// service's own instance.
		if (adapter != null && adapter.playlist != null) {
			audioItem = adapter.playlist.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent audioAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioAction.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TRACK_INDEX", position);
			startService(audioAction);
			trackTitleView = null;
			// After a disconnect the service is bound again and the seek bar refresh is left to
			// onServiceConnected.
			if (!serviceBoundFlag) {
				bindingService = true;
				bindService(audioAction, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	// ----------------------------------------------------------------
	// Menu event handlers
	// ----------------------------------------------------------------

	private SharedPreferences getSharedAudioPreferences() {
		// A named file, unlike getPreferences used by savePlaybackState, which is private to this
		// activity class; the shuffle and repeat settings kept here reach any code that opens the
		// same name.
		return this.getSharedPreferences("com.lannotra.suara.kucing.mp3.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the activity playlist and the indicator, then stores its
	 * name under REPEAT_MODE with a synchronous commit. Menu choices pass no message; the
	 * indicator button passes one, shown through the shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

		// Method must be run on UI thread
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the value in the shared preferences
		SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a message to the user
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The activity playlist is reshuffled when shuffle is chosen. The service playlist takes a
	 * copy of that order when its item count matches or it has no items, so both play in one
	 * sequence; otherwise it shuffles on its own. For example 12 activity items and 12 service
	 * items share one order, while 8 service items get their own.
	 */
	private void setShuffleMode(Playlist.Order order, String toastMessage) {

		// Method must be run on UI thread
		if (playlist != null) {
			playlist.order = order;
			if (order == Playlist.Order.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
			if (order == Playlist.Order.SHUFFLE) {

				// Use the same shuffle order as the activity playlist, if it fits
				boolean orderSet = false;
				if (playlist != null && playlist.shuffleOrder != null) {
					if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						orderSet = true;
					}
				}
				if (!orderSet) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);

		// Save the value in the shared preferences
		SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		// Show a message to the user
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw. A missing key already
	 * yields OFF, so the playlist and service fallbacks run only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Get the repeat mode from the shared preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the play order under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.Order getShuffleMode() {

		// Get the play order from the shared preferences
		Playlist.Order order = null;
		SharedPreferences prefs = getSharedAudioPreferences();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.Order.SEQUENTIAL.name());
			order = Playlist.Order.valueOf(modeName);
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else {
				if (audioService != null) {
					order = audioService.getShuffleMode();
				} else {
					order = Playlist.Order.SEQUENTIAL;
				}
			}
		}
		return order;
	}

	private void savePlaybackState() {

		// Save the current location in the activity list
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when no row is fully visible, for
			// example while the list is empty. With a playlist, the player state name and current
			// index are stored as well, all committed synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save the current list position and current playing track
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get a menu inflater
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set the share menu item as an action if applicable
		if (shareAsAction) {
			// shareAsAction keeps the share item as an always-visible icon; without it the item is
			// removed from the menu.
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Should the refresh menu (i.e., progress indicator) item be visible?
		if (needRefreshAction) {
			// The refresh item is kept so showRefreshAction can expand its action view later, and
			// a request made before the menu existed is honoured now. Without the need, the item
			// is removed and refreshItem nulled, so showRefreshAction only records the request.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the radio buttons to match the shuffle and repeat settings
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleMenu = shuffleMode.getSubMenu();
			if (shuffleMenu != null) {
				// Any order other than SEQUENTIAL checks the shuffle-on radio item.
				int menuItem = getShuffleMode() == Playlist.Order.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(menuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatMenu = repeatMode.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				int menuItem = R.id.repeat_mode_off;
				// OFF and any unmatched value leave the repeat-off item checked.
				switch (playlistRepeatMode) {
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(menuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// eventHandled decides whether the base class also receives the item.
		boolean eventHandled = false;
		switch (item.getItemId()) {
			case R.id.share:

				// Create the listening text based on the current playlist and
				// the current track
				String listeningText = "";
				// The share text prefers the service's track name, unless it equals the no_track
				// string, followed by the item URI when displayable; next comes the activity
				// playlist's current item, and last the station name.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getTrackName();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isDisplayable()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += audioItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					listeningText = buildListeningText(playlist.getCurrent());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, Stations.getStationName(this, stationId));
				}
				// ACTION_SEND with a plain text type lets the system offer any app that accepts
				// shared text.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				eventHandled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				eventHandled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle cases leave eventHandled false, so the base class also receives
				// these items.
				setShuffleMode(Playlist.Order.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.Order.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a playlist; the indicator button in onClick
				// does not.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;
			case R.id.refresh:
				// The list position is saved first, then the playlist is rebuilt from resources
				// and the spinner shown until the manager reports back.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				eventHandled = true;
				break;
			default:
				break;
		}
		return (eventHandled || super.onOptionsItemSelected(item));
	}

	// ----------------------------------------------------------------
	// Context menu event handlers for long presses in the list view.
	// ----------------------------------------------------------------

	private boolean isPlaylistPlaying() {
		// Only compares this playlist with the service's through isSameAs, so it is true for a
		// paused or stopped service that holds the same playlist.
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				playing = true;
			}
		}
		return playing;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected reads back. The track info entry needs a non-null item, and the
		// ringtone entry also needs a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item ID holds the selected playlist position
		int selectedItemPosition = item.getItemId();
		// The item id is the row position set in onCreateContextMenu; -1 is left to the base
		// class.
		if (selectedItemPosition == -1) {
			return super.onContextItemSelected(item);
		}

		// Process the event
		switch (item.getGroupId()) {
			case 1:
				// With write-settings access the storage permission step runs next; otherwise the
				// settings screen is offered and onActivityResult resumes from there with request
				// code 50. Groups 2 and 3 follow the same path for notification and alarm sounds.
				if (ringtoneEnabled) {

					// WRITE_SETTINGS permission is needed on Android M
					if (canWriteSettings()) {

						// Set the ringtone
						requestStoragePermission(1, selectedItemPosition);
						break;
					}

					// Request the WRITE_SETTINGS permission
					requestSettingsPermission(1, selectedItemPosition);
				}
				break;
			case 2:
				if (notificationEnabled) {

					// WRITE_SETTINGS permission is needed on Android M
					if (canWriteSettings()) {

						// Set the notification sound
						requestStoragePermission(2, selectedItemPosition);
						break;
					}

					// Request the WRITE_SETTINGS permission
					requestSettingsPermission(2, selectedItemPosition);
				}
				break;
			case 3:
				if (alarmEnabled) {

					// WRITE_SETTINGS permission is needed on Android M
					if (canWriteSettings()) {

						// Set the alarm sound
						requestStoragePermission(3, selectedItemPosition);
						break;
					}

					// Request the WRITE_SETTINGS permission
					requestSettingsPermission(3, selectedItemPosition);
				}
				break;
			case 4: {
				if (shareEnabled) {

					// Prepare the share intent
					Intent shareIntent = null;
					// Shares the long-pressed item's own text rather than the current track's; a
					// missing playlist or item shows a toast and starts nothing.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedItemPosition);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, Stations.getStationName(this, stationId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {
						audioItem.type.isStream();
						// pendingTrackItem must be set before showDialog(3), because
						// onPrepareDialog for that dialog starts the load for this item.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Play From Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {

						// Set up a pending intent to start playing the track when the download is done
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playCachedIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.audio.action.PLAY", null, this, AudioService.class);
						playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TRACK_INDEX", selectedItemPosition);
						playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio495309_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio495309_PlaylistManager.createLoadIntent(this, "Audio495309_playlist.json");
						playCachedIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent pendingPlayCachedIntent = PendingIntent.getService(this, requestCode, playCachedIntent, 0);
						if (pendingPlayCachedIntent != null) {

							// Enqueue download
							if (audioCacheService != null) {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent with auto-play carries the same
								// pending intent.
								audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayCachedIntent);
							} else {
								Intent enqueueIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								enqueueIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", audioItem.uri);
								enqueueIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", true);
								enqueueIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY_INTENT", pendingPlayCachedIntent);
								startService(enqueueIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download To Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					// Downloads only cacheable, non-stream items, directly when bound or through a
					// DOWNLOAD intent without auto-play.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent enqueueIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							enqueueIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", audioItem.uri);
							enqueueIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUTOPLAY", false);
							startService(enqueueIntent);
						}
					}
				}
				break;
			case 13: // Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {

						// Is the item being downloaded? If so, cancel the download.
						AudioCacheService cacheService = audioCacheService;
						String uri = audioItem.uri;
						// Only a QUEUED or DOWNLOADING entry is cancelled, by a CANCEL intent to
						// FileDownloader naming the URI, the current time and the current cache
						// file; this case needs the cache service bound.
						if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			case 14: // Play
				playTrack(selectedItemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15: // Play From Start
				playTrack(selectedItemPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop apply only when the service holds this playlist and the
				// long-pressed row is its current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedItemPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent audioAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioAction);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedItemPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent audioAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioAction);
				}
				break;
			case 18: { // Rewind to the start of the track
				if (audioService != null && playlist != null) {
					boolean dataChanged = false;
					// The current track is sought to 0 in the service and its cache progress
					// zeroed; any other row only has its stored cache progress zeroed. In both
					// cases the list is redrawn to show the reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(selectedItemPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
						}
						dataChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
						dataChanged = true;
					}
					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Remove From Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedItemPosition);
					if (audioItem != null) {
						// Deletes directly when the cache service is bound, otherwise through a
						// DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above reports the item as consumed, including ones whose conditions
		// failed.
		return true;
	}

	// ----------------------------------------------------------------
	// Permission helpers.
	// ----------------------------------------------------------------

	private void requestStoragePermission(int rcForPermission, int trackPosition) {

		// Set the pending permission and setting
		pendingPermissionType = rcForPermission;
		// rcForPermission is the action code 1 to 3 and doubles as the permission request code.
		// Both fields stay set until the permission result or a dialog resets them.
		pendingTrackPosition = trackPosition;
		// Three outcomes: a rationale dialog whose OK button asks the system, a direct system
		// request, or, when storage access is already granted, the action right away. The first
		// two end in onRequestPermissionsResult with the action code as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user why we need to write to the storage
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending action code, read back in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio495309.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:

									// Reset the pending permission and setting
									pendingPermissionType = -1;
									pendingTrackPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {

							// Reset the pending permission and setting
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rcForPermission);
			return;
		}

		// We already have permission. Do the action now.
		switch (rcForPermission) {
			// Action codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm sound;
			// any other code does nothing.
			case 1:
				setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clean up references
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves OK and Cancel and tells them apart by whichButton; dismissing the
		// dialog with back calls the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each action code runs setRingtone with the stored track position when the first grant is
		// positive; an empty result array means the request was interrupted. The pending values
		// are reset whatever the outcome, including codes passed on to the base class.
		switch (requestCode) {
			case 1:

				// If request is canceled, the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:

				// If request is canceled, the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:

				// If request is canceled, the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the pending permission and setting
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Only reached when canWriteSettings is false, which happens only on Android M or later, where
	 * the system write-settings screen exists; its result returns as request code 50.
	 */
	private void requestSettingsPermission(int rcForPermission, int trackPosition) {

		// Set the pending permission and setting
		pendingPermissionType = rcForPermission;
		pendingTrackPosition = trackPosition;

		// Explain to the user why we need to write the settings.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:

							// Bring up the write settings screen
							Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data URI names this package so the screen opens on this app's
							// own setting.
							settingsIntent.setData(Uri.parse("package:com.lannotra.suara.kucing.mp3.offline"));
							Audio495309.this.startActivityForResult(settingsIntent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// Reset the pending permission and setting
							pendingPermissionType = -1;
							pendingTrackPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {

					// Reset the pending permission and setting
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {

		// Before Android M the manifest permission is enough
		boolean ok = false;
		// Settings.System.canWrite tells whether the user has granted the app write access to
		// system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				ok = true;
			}
		} else {
			ok = true;
		}
		return ok;
	}

	// ----------------------------------------------------------------
	// Track info.
	// ----------------------------------------------------------------

	void showTrackInfo(final AudioItem audioItem, final PlaylistInfo playlistInfo) {
		// The task fields are cleared at once, so a state save no longer records a load, while the
		// dialog work is posted to the main thread handler: the progress dialog is removed, the
		// strings filled, the scroll reset and dialog 2 shown.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Remove the progress dialog and populate the track info dialog
					removeDialog(3);
					populateTrackInfo(Audio495309.this, audioItem, playlistInfo);
					trackInfoScrollY = 0;

					// Show the track info dialog
					showingTrackInfo = true;
					showDialog(2);
					isNewMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the running track info load, as showTrackInfo does, so a state save no longer records
	 * one.
	 */
	void hideProgress() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Shows trackInfoTitle in the track info view when dialog 2 already has one.
	 */
	void refreshTrackInfoTitle() {
		if (trackInfoView != null) {
			TextView text = trackInfoView.findViewById(R.id.title_text);
			if (text != null) {
				text.setText(trackInfoTitle);
			}
		}
	}

	/**
	 * A new track's info starts at the top of the scroll view.
	 */
	void prepareTrackInfoView() {
		trackInfoScrollY = 0;
	}

	private boolean isNewMetadata(String uri) {
		// False for a null URI; for example with lastBad7Html equal to a stream's URI the result
		// is false and the stream fetch is skipped.
		return uri != null && !uri.equals(lastBad7Html);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Clearing the flag on OK or cancel keeps a later state save from
						// reopening the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops a running info task and removes the
						// dialog so it is built fresh next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text;
		View separator;
		View heading;

		// Display the track information in the trackInfoView.
		if (id == 2) {
			// Each row below shows its heading, separator and text only when its string is
			// non-empty and hides all three otherwise; the title row instead falls back to the
			// track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				separator = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (separator != null) {
						separator.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// Set the current scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						// The saved offset is applied in a posted runnable so it runs after the
						// text has been laid out; it is restored only when a description row is
						// shown.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (separator != null) {
						separator.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}

			// Build and execute the AsyncTask to populate the track info dialog
		} else if (id == 3) {
			// The loader follows the item: a stream uses StreamInfoTask unless its URI equals
			// lastBad7Html, in which case empty info is shown at once; a local item reads tags
			// from its asset; anything else reads tags from the file at its URI.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isStream()) {
					if (isNewMetadata(audioItem.uri)) {
						pendingTrackItem = audioItem;
						OnTaskCompleteListener<PlaylistInfo> listener = new OnTaskCompleteListener<PlaylistInfo>() {

							@Override
							public void onTaskComplete(PlaylistInfo playlistInfo) {
								showTrackInfo(audioItem, playlistInfo);
							}

						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						streamInfoTask.setCallbacks(new StreamInfoCallback(this, audioItem), new ShowPlainTrackInfo(this, audioItem));
						trackInfoTask = streamInfoTask;
						// Completion goes to showTrackInfo, which posts the dialog change to the
						// main thread.
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, PlaylistInfo.empty());
					return;
				}
				pendingTrackItem = audioItem;
				OnTaskCompleteListener<PlaylistInfo> listener = new OnTaskCompleteListener<PlaylistInfo>() {

					@Override
					public void onTaskComplete(PlaylistInfo playlistInfo) {
						showTrackInfo(audioItem, playlistInfo);
					}

				};
				if (audioItem.isLocal()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					assetInfoTask.setCallbacks(new TrackTagsCallback(this, audioItem), new ShowTrackInfoError(this));
					trackInfoTask = assetInfoTask;
					try {
						String uri = audioItem.uri;
						String folder = playlist.folder;
						// The asset path is folder/uri when the playlist has a folder; for example
						// a URI of track1.mp3 in folder Audio495309/playlist_930002_622955_495309
						// opens Audio495309/playlist_930002_622955_495309/track1.mp3.
						String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						return;
					} catch (IOException ioe) {
						// When the asset cannot be opened as a descriptor, the dialog still
						// appears with the item's own title and description and empty stream info.
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									populateTrackInfo(Audio495309.this, audioItem, PlaylistInfo.empty());
									trackInfoScrollY = 0;

									// Show the track info dialog
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				fileInfoTask.setCallbacks(new TrackTagsCallback(this, audioItem), new ShowTrackInfoError(this));
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{audioItem.uri});
				return;
			}
			// Without a pending item there is nothing to load, so only the progress dialog is
			// removed, posted so it runs after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check the request code
		switch (requestCode) {
			// The result code is ignored; only whether the app can now write settings counts. With
			// access and a complete pending action, the flow moves on to the storage permission
			// step.
			case 50:

				// Check whether the settings may be written now
				if (canWriteSettings()) {

					// We got permission! Now set the ringtone.
					if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
						requestStoragePermission(pendingPermissionType, pendingTrackPosition);
					}
				} else {

					// We didn't get permission. Reset the request variables.
					pendingPermissionType = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ----------------------------------------------------------------
	// Ringtones.
	// ----------------------------------------------------------------

	private boolean hasTelephony() {
		// Without a TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
		// reports none.
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and a
	 * phone when the type is a ringtone; each failure shows its own toast. The work itself goes to
	 * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {

		// Can only set the ringtone if the external storage is mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Validate the playlist
			if (playlist != null) {

				// Validate the position
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {

					// Verify that the track isn't a live stream
					if (item.type.isStream()) {
						Toast.makeText(Audio495309.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {

						// If the device doesn't have a phone, don't allow the
						// ringtone to be set
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio495309.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							// Set the ringtone
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Audio495309.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio495309.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// ----------------------------------------------------------------
	// Shared code.
	// ----------------------------------------------------------------

	// Shared code to create the listening string.
	private String buildListeningText(AudioItem audioItem) {

		// Create the listening text
		String listeningText = "";
		// A title gets optional parenthesised metadata and then the URI: title T with album A and
		// year Y gives "T (A, Y)", with only artist R gives "T (R)", and with none just "T".
		// Without a title the URI alone is used, and the result is always wrapped in the
		// listening_to string.
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				listeningText = title;

				// Use the metadata if present
				if (hasAlbum || hasArtist || hasYear) {
					listeningText += " (";
					if (hasAlbum) {
						listeningText += album;
						if (hasArtist) {
							listeningText += ", " + artist;
						}
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else if (hasArtist) {
						listeningText += artist;
						if (hasYear) {
							listeningText += ", " + year;
						}
					} else {
						if (hasYear) {
							listeningText += year;
						}
					}
					listeningText += ")";
				}

				// If we have a URI, add it
				if (audioItem.isDisplayable()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			} else {

				// No title, so use the URI as the item name
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = audioItem.uri;
				}
			}
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	// Play, pause, stop.
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Each control is matched by view id; the play, pause and stop branches need the service
		// reference and do nothing without it.
		int viewId = view.getId();
		if (viewId == R.id.play) {
			// Play hands the playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.currentIndex();
				}
				playIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (viewId == R.id.prev) {
			// When the service holds this playlist it moves to the previous track; otherwise only
			// the activity playlist's current index moves back and the list is redrawn, with no
			// playback change. audioService is non-null in the first branch because
			// isPlaylistPlaying requires it.
			boolean samePlaylist = isPlaylistPlaying();
			if (samePlaylist) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			// Same split as previous: the service advances when it holds this playlist, otherwise
			// only the local index moves forward as a manual advance.
			boolean samePlaylist = isPlaylistPlaying();
			if (samePlaylist) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.Order order = getShuffleMode();
			// Toggles between sequential and shuffled play, with a toast naming the new state.
			if (order == Playlist.Order.SEQUENTIAL) {
				setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	private void showRefreshAction() {
		// With the menu item present its action view is expanded as a progress indicator;
		// otherwise the request is stored until onCreateOptionsMenu finds the item.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Collapses the indicator if the item exists and drops any stored request in either case.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call. When the service is missing or holds another
		// playlist everything resets: bar disabled at 0, play button shown, both times 0:00, title
		// no_track and blinking stopped.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideBlinkingText();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view was dropped or no
					// real title shows; for example after onStop nulls trackTitleView, the next
					// call rewrites the title.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackName());
					}
					int position = audioService.getPosition();
					// -1 from getPosition or getDuration shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second poller only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							// A user drag seeks the service only if it still holds this playlist
							// when the drag happens, while the time label follows the thumb either
							// way.
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void loadPlaylistDelayed(long maxAge) {
		// Sends a LOAD request for the playlist JSON file with the given maximum age; the reply
		// comes back as a broadcast to PlaylistManagerReceiver.
		Intent pdIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.action.LOAD", null, this, Audio495309_PlaylistManager.class);
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio495309_playlist.json");
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pdIntent);
	}

	private void savePlaylist() {
		Intent pdIntent = new Intent("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.action.SAVE", null, this, Audio495309_PlaylistManager.class);
		pdIntent.putExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.FILENAME", "Audio495309_playlist.json");
		// The playlist passes to the manager through its static holder before the SAVE request,
		// which carries only the file name.
		Audio495309_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pdIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		// Pause shows only when the argument is true and the service holds this playlist; exactly
		// one of the two buttons is visible afterwards.
		if (!isPlaying || !isPlaylistPlaying()) {
			playing = false;
		} else {
			playing = true;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.Order order) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (order) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle on keeps the current icon and switches it to the accent colour; off and
				// any other value restore the plain icon in the dim colour.
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK swaps to the repeat-one icon in the accent colour; ALL_TRACKS uses the
				// plain icon in the accent colour, and OFF the plain icon dimmed.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is made lazily and reused, so a new message replaces the one already
			// showing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		// The time views are looked up on first use and then kept for the activity's life.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the bundle still gets the latest
		// title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void hideBlinkingText() {
		// Stops pending ticks and marks the blinker idle so startBlinking can post again; does
		// nothing before currentTimeView has been looked up.
		if (blinkHandler != null && currentTimeView != null) {
			Blinker blinker = blinkHandler;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean isCachedFileReady(Audio495309 audioActivity, String filename) {
		// True only with the cache service bound and a non-empty path naming an existing file.
		boolean isReady = false;
		if (audioActivity.audioCacheService != null) {
			if (filename != null && filename.length() > 0) {
				File file = new File(filename);
				if (file.exists()) {
					isReady = true;
				}
			}
		}
		return isReady;
	}

	private static void populateTrackInfo(Audio495309 audioActivity, AudioItem audioItem, PlaylistInfo playlistInfo) {
		// With no info, or the shared empty instance, only the item's title is used and the stream
		// status is blank. Otherwise a non-empty description follows the title after a blank line,
		// and the status lists online state, current and unique listeners, peak, maximum and
		// bitrate on separate lines. Artist, album and year are always cleared.
		if (playlistInfo == null || playlistInfo == PlaylistInfo.empty()) {
			audioActivity.trackInfoTitle = audioItem.title;
			audioActivity.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			if (playlistInfo.getDescription().length() > 0) {
				audioActivity.trackInfoTitle = audioItem.title + newline + newline + playlistInfo.getDescription();
			} else {
				audioActivity.trackInfoTitle = audioItem.title;
			}
			audioActivity.trackInfoShoutcast = audioActivity.getString(playlistInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + audioActivity.getString(R.string.metadata_current_listeners, playlistInfo.currentListeners, playlistInfo.uniqueListeners) + newline + audioActivity.getString(R.string.metadata_peak_listeners, playlistInfo.peakListeners) + newline + audioActivity.getString(R.string.metadata_max_listeners, playlistInfo.maxListeners) + newline + audioActivity.getString(R.string.metadata_bitrate, playlistInfo.bitrate);
		}
		audioActivity.trackInfoArtist = "";
		audioActivity.trackInfoAlbum = "";
		audioActivity.trackInfoYear = "";
		audioActivity.trackInfoDescription = audioItem.description;
	}

	private static void resetSeekBar(Audio495309 audioActivity) {
		// Puts the seek bar and time back to zero without touching the buttons.
		if (audioActivity.seekBar == null) {
			audioActivity.seekBar = audioActivity.findViewById(R.id.seekbar);
		}
		if (audioActivity.seekBar != null) {
			audioActivity.seekBar.setProgress(0);
		}
		audioActivity.setCurrentTimeText("0:00");
	}

	private static void startBlinking(Audio495309 audioActivity) {
		// The running flag keeps a second call from posting another tick chain; the first tick
		// comes after the blinker's interval.
		if (audioActivity.blinkHandler != null) {
			Blinker blinker = audioActivity.blinkHandler;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private static void applyPlaylist(Audio495309 audioActivity, Playlist newPlaylist) {
		// Hands newPlaylist to the service while trying to keep the current track. When the
		// activity's old playlist differs from the service's, by identity and field by field, and
		// the service's playlist is not isSameAs the new one, it returns without touching the
		// service.
		if (audioActivity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioActivity.audioService.getPlaylist();
			if (servicePlaylist != null) {

				// Keep the same track playing (if the current track is still in the new playlist). If the
				// activity playlist is the service playlist or equal to it, the current index is kept.
				Playlist.resetLoader();
				Playlist activityPlaylist = audioActivity.playlist;
				boolean samePlaylist = true;
				if (activityPlaylist != servicePlaylist) {
					if (activityPlaylist != null) {
						samePlaylist = Equality.equal(servicePlaylist.savedOrder, activityPlaylist.savedOrder) && Equality.equal(servicePlaylist.id, activityPlaylist.id) && Equality.equal(servicePlaylist.source, activityPlaylist.source) && Equality.equal(servicePlaylist.folder, activityPlaylist.folder) && Equality.equal(servicePlaylist.order, activityPlaylist.order) && Equality.equal(servicePlaylist.loadState, activityPlaylist.loadState) && Equality.equal(servicePlaylist.repeatMode, activityPlaylist.repeatMode) && Equality.equal(servicePlaylist.extras, activityPlaylist.extras) && Equality.equal(servicePlaylist.items, activityPlaylist.items) && Equality.equal(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder);
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {

					// Find out whether the current track from the service playlist exists in the new playlist.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the new playlist is searched for an equal item, then
					// for a URI matching case-insensitively. For example index -1 and a current
					// item with URI "A.mp3" matching item 2's "a.mp3" gives 2.
					int index = servicePlaylist.currentIndex();
					findTrack: {
						if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioActivity.audioService.getCurrentItem())) {
							AudioItem currentItem = audioActivity.audioService.getCurrentItem();
							if (currentItem != null) {
								findItem: {
									if (newPlaylist.items != null && currentItem != null) {
										int count = newPlaylist.items.size();
										for (index = 0; index < count; index++) {
											if (currentItem.equals(newPlaylist.items.get(index))) {
												break findItem;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String uri = currentItem.uri;
									if (newPlaylist.items != null && uri != null) {
										int count = newPlaylist.items.size();
										for (index = 0; index < count; index++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
												break findTrack;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}

					// Update the current index in the new playlist. If the item isn't found,
					// leave the current index alone.
					if (newPlaylist.isValidIndex(index)) {
						// An index of -1 or out of range leaves the new playlist's current index
						// as loaded.
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Update the playlist's state from the service
				newPlaylist.playerState = audioActivity.audioService.getState();
			}
			// The service takes the new playlist, with its player state copied from the service
			// just above when the service already had one; with no service playlist it is handed
			// over unchanged.
			audioActivity.audioService.setPlaylist(newPlaylist);
			audioActivity.audioService.startIndex = 0;
		}
	}

	private static void updateIndicators(Audio495309 audioActivity) {
		// Both indicators follow the stored preferences, not the playlist fields.
		audioActivity.updateShuffleIndicator(audioActivity.getShuffleMode());
		audioActivity.updateRepeatIndicator(audioActivity.getRepeatMode());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Overrides the base class hook with no action.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	// Receives SetRingtoneService broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lannotra.suara.kucing.mp3.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Handles PlaylistManager broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Check which request we're accepting
			String action = intent.getAction();
			// restore is computed against the old playlist before it is replaced: true when the
			// service has no playlist or an equal one. The manager's playlist then takes the
			// stored repeat mode and order, passes through applyPlaylist, and is saved back so the
			// file carries these settings.
			if ("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Restore the state from the service playlist
				boolean restore = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					restore = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Order order = getShuffleMode();

				// Attempt to load the requested playlist from the playlist
				// manager
				Playlist playlistManagerPlaylist = Audio495309_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerPlaylist != null) {
					playlist = playlistManagerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					applyPlaylist(Audio495309.this, playlist);
					updatePlaylistView();
					updateIndicators(Audio495309.this);
					savePlaylist();
					if (restore) {
						// When restore held, the service gets the new playlist directly, even if
						// applyPlaylist returned without handing it over.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service on this playlist restarts the blinking time after the swap.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						startBlinking(Audio495309.this);
					}
				}
			} else if ("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist could not be loaded, so expand it
				expandPlaylist();
			} else if ("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Restore the state from the service playlist
				boolean restore = true;
				// An expansion follows the same steps as a load but without saving or a seek bar
				// refresh, since the expansion request already asked the manager to save; the
				// spinner is then hidden.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					restore = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Order order = getShuffleMode();

				// Attempt to load the requested playlist
				Playlist playlistManagerPlaylist = Audio495309_PlaylistManager.getCurrentPlaylist();
				if (playlistManagerPlaylist != null) {
					playlist = playlistManagerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					applyPlaylist(Audio495309.this, playlist);
					updatePlaylistView();
					updateIndicators(Audio495309.this);
					if (restore) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// The playlist has been saved. Do nothing.
			} else if ("com.lannotra.suara.kucing.mp3.offline.Audio495309.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only an
				// expansion error changes the screen, by hiding the spinner.
				String status = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// If the current playlist isn't the playlist that's being served,
			// ignore the event
			String action = intent.getAction();
			// Every event is ignored unless the service holds this playlist, so broadcasts about
			// another playlist leave these controls alone.
			boolean samePlaylist = isPlaylistPlaying();
			if (!samePlaylist) {
				return;
			}
			if ("com.lannotra.suara.kucing.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.STATE");
				intent.getIntExtra("com.lannotra.suara.kucing.mp3.offline.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a State constant, otherwise valueOf
				// throws.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// Preparing shows the pause button, the service's track name and a zero
					// position ahead of playback.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackName());
						}
						updatePlayPauseButtons(true);
						hideBlinkingText();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Stopped resets the position and shows the play button; a real title is
						// blanked, while the no_track text is left.
						resetSeekBar(Audio495309.this);
						updatePlayPauseButtons(false);
						hideBlinkingText();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						hideBlinkingText();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking(Audio495309.this);
						break;

					default:
						break;
				}

				// Update the status indicator next to the item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The row indicators are redrawn after every state change.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lannotra.suara.kucing.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.lannotra.suara.kucing.mp3.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.lannotra.suara.kucing.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the no_track string; for a stopped service while a
				// real title shows, the new text is blanked instead.
				String nowPlayingText = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.NOW_PLAYING_TEXT");

				// Is there a track that's playing?
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}

				// Update the track title view
				setTrackTitle(nowPlayingText);
			} else if ("com.lannotra.suara.kucing.mp3.offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lannotra.suara.kucing.mp3.offline.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lannotra.suara.kucing.mp3.offline.extra.ERROR_MESSAGE");
				// A non-null error message replaces the track title.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Runs off the main thread to reconcile cache entries with the playlist and the files on
	 * storage, then redraws the list only when an entry changed; activity must be set before
	 * execute.
	 */
	final class PlaylistLoadTask extends AsyncTask {

		Audio495309 activity;

		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean itemChanged = (Boolean) returnValue;
			// Cancelled runs skip the redraw.
			if (!isCancelled() && itemChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object... params) {

			// Mark which items are cached. For a cached item to be marked as cached, it has to be in the cache AND
			// present on the device.
			boolean itemChanged = false;
			// hasStorage also counts a read-only mount as present.
			if (activity.playlist != null && activity.audioCacheService != null) {

				// Get the external storage state
				String storageState = Environment.getExternalStorageState();
				boolean hasStorage = false;
				if (storageState.equals(Environment.MEDIA_MOUNTED) || storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					hasStorage = true;
				}

				// Is there an unmetered connection?
				boolean online = NetworkChecker.isUnmetered();
				// Only an unmetered connection lets queued items start downloading in this pass.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Get the current track
					AudioItem selectedItem;
					// When the service holds another playlist, no row counts as current.
					if (samePlaylist) {
						selectedItem = activity.audioService.getCurrentItem();
					} else {

						// If the service is playing a different playlist, no item is selected
						selectedItem = AudioItem.empty();
					}

					// Update the current track state
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isSelectedItem = false;
							if (selectedItem != null && item.uri != null && selectedItem.uri != null) {
								// The current row is matched by cache name, case-insensitively, so
								// two URIs with the same cache name both count as current.
								isSelectedItem = AudioItem.cacheName(item.uri).equalsIgnoreCase(AudioItem.cacheName(selectedItem.uri));
							}

							// Check the cache status
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file or storage is gone gets setFlag with
								// false; an unpinned DOWNLOADED entry gets setFlag with true when
								// its file exists, or drops to NONE when it does not.
								if (cacheItem.pinned) {

									// Unpin the item if its cached file is gone
									if (!(hasStorage && isCachedFileReady(activity, cacheItem.filePath))) {
										activity.audioCacheService.setFlag(uri, false);
										itemChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (hasStorage && isCachedFileReady(activity, cacheItem.filePath)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									itemChanged = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// Queued items download when online; a PLAYING or STREAMING status
								// on any row other than the current one falls back to STOPPED.
								if (online && cacheStatus == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) && !(samePlaylist && isSelectedItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									itemChanged = true;
								}
							}

							// Set the play state for the current item
							if (samePlaylist && isSelectedItem) {
								// The current row's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED when paused; in any other state
								// the row is skipped without marking a change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								}
								itemChanged = true;
							}
						}
					}
				} else {

					// The service isn't bound. Update the playlist with information about which items are pinned.
					int count = activity.playlist.size();
					// Without the service only the pin state is reconciled: pinned entries with a
					// present file and unpinned ones not DOWNLOADED are skipped, and every other
					// entry counts as changed.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (hasStorage && isCachedFileReady(activity, cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (hasStorage && isCachedFileReady(activity, cacheItem.filePath)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								itemChanged = true;
							}
						}
					}
				}
			}
			// Boxed so onPostExecute can read it back.
			return Boolean.valueOf(itemChanged);
		}

		/**
		 * Nothing extra is done on cancel; the loops above stop on their own by checking
		 * isCancelled.
		 */
		@Override
		protected final void onCancelled() {
		}
	}
}
