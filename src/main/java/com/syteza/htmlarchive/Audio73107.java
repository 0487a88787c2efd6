package com.syteza.htmlarchive;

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
import java.lang.ref.WeakReference;

/**
 * The activity itself is the click listener for the player bar buttons and the adapter's row-tap
 * and context-menu listener, so TrackListAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu here.
 */
public class Audio73107 extends AndromoActivity implements
		View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means no accent color has been chosen yet; onCreate replaces it with
	 * AppColors.getDefaultColor, and its color name fills the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * Background for the music controls bar, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Media type code of a set-as-media request that is waiting on a permission answer: 1
	 * ringtone, 2 notification sound, 3 alarm sound, -1 nothing pending. Every outcome of the
	 * permission flow resets it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that goes with pendingRequestCode; -1 when no request is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text put in the title bar by setTrackTitle. It survives recreation through the saved
	 * state and is compared with the no_track string to decide when the title may be replaced.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showToast, so a new mode message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls; applyThemeColors overwrites it with the swatch title color, or
	 * with the toolbar theme's text color when that theme resolves.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive indicators; applyThemeColors derives it from primaryColor through
	 * ThemeUtils.getInactiveColor, or copies primaryColor when no toolbar theme resolves.
	 */
	private int secondaryColor = -536870913;
	/**
	 * These flags decide which context menu entries are added and which context menu groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * serviceBound becomes true in onServiceConnected, while serviceStarted is set as soon as a
	 * bind is requested. Together they keep onStart from binding twice and tell onStop whether to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Taken from the binder's weak reference, so it can be null even after connecting. It stays
	 * set after onServiceDisconnected and is only cleared in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Visibility that the next blink tick applies to the current time view.
	 */
	private boolean blinkVisible = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;

	/**
	 * Root of the track info dialog, inflated once in onCreateDialog(2) and filled on each
	 * onPrepareDialog(2).
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog should be up; both dialog buttons clear it. It is saved in
	 * the state bundle, and a restored true makes onCreate load the playlist with a maximum age of
	 * 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog text. It is read from the live scroll view on save and
	 * reapplied in onPrepareDialog, and showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * The track info fields are written by showTrackInfo, saved and restored with the instance
	 * state, and read by onPrepareDialog, where a null or empty value hides that section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Track whose info is being fetched behind the progress dialog (id 3). It is parcelled on
	 * save, and a restored value counts as a track info request in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask2 trackInfoTask;
	/**
	 * URI of the last stream whose info query was cancelled; isNewBadHtml compares against it so
	 * that stream is not queried again. Being volatile, a write on one thread is seen by reads on
	 * another.
	 */
	volatile String lastBadHtml;

	/**
	 * Created on the thread that constructs the activity and bound to its looper, so posted
	 * runnables run there.
	 */
	private final Handler handler = new Handler();
	private TrackInfoTask loadTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * True when the track arrays need expanding by Audio73107_PlaylistManager; in that case onStop
	 * saves the playlist file and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, the next service connection or playlist view refresh plays
	 * track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected or
	 * refreshPlaylistView consumes it once, and it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean configChanging;
	private int rotation = -1;
	/**
	 * Whether the options menu keeps the refresh item; it follows the expandable flag.
	 */
	private boolean needsRefresh;
	/**
	 * Set when the spinner was requested before refreshItem existed; onCreateOptionsMenu starts
	 * the spinner then.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;

	/**
	 * List shown in the RecyclerView. PlaylistManagerReceiver replaces it with each loaded or
	 * expanded list, and onServiceConnected swaps in the service's own object when both describe
	 * the same playlist.
	 */
	private Playlist playlist;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname,
				IBinder ibinder) {

			// The binder must be a ServiceBinder, or the cast throws ClassCastException.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference
					.get();
			serviceBound = true;
			// Controls are refreshed before the playlist sync below, so the title and seek bar
			// show the service state as soon as it is reachable.
			refreshPlayerControls();
			// A track of this list that is paused when the activity comes back resumes blinking
			// its time display.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();
			// Reconciles the two lists. A non-empty service list that describes the same playlist
			// replaces the local one, so both share the current index and state. An empty or
			// missing service list is given the local one. A non-empty service list for a
			// different playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null)
							trackListAdapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				// Auto-play requested by the launching intent runs here once the service exists.
				// The flags are cleared so it runs only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName componentname) {

			// Only the bound flag drops here; audioService keeps its last value.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname,
				IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference
					.get();
			cacheBound = true;
			// On each connection the cache service selects audio_cache.dat first and then gets
			// this screen's own file name through mergeAndDelete, in that order.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService
					.mergeAndDelete("Audio73107_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(
				ComponentName componentname) {

			cacheBound = false;
			loadTask = null;
		}

	};

	/**
	 * Each tick flips the current time view between shown and hidden. blinkVisible starts false,
	 * so the first tick hides the view and the second shows it. stopTitleBlink leaves the view
	 * visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Polls the service once a second while it is playing and reschedules itself through
	 * seekBar.postDelayed; once isPlaying is false it stops rescheduling. A position of -1 from
	 * the service shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

	};

	/**
	 * The group id chooses the action and the item id carries the track index, as added in
	 * onCreateTrackContextMenu. Cases that break instead of returning still end at the final
	 * return true, after the optional play event is logged.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		boolean logPlay = false;
		switch (item.getGroupId()) {
		case 1:
			// Groups 1 to 3 need WRITE_SETTINGS on Android M and later. The group number doubles
			// as the request code, so setMediaWithPermission and the permission callbacks map it
			// back to the ringtone, notification or alarm type.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setMediaWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setMediaWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setMediaWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;

		case 4:
			// Shares the track label as plain text. A missing playlist or item shows a toast and
			// falls through to return true without starting an activity.
			if (shareItemEnabled) {
				Intent sendIntent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(itemId);
					if (audioItem != null) {
						String text = formatTrackLabel(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;

		// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the fetch
		// for pendingItem.
		case 6:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		// Both groups play the track at the item id and log a play event.
		case 14:
		case 15:
			playTrackAt(itemId);
			logPlay = true;
			break;

		// Pause and stop apply only when the service holds this list and the item is its current
		// track; otherwise nothing is sent.
		case 16:
			if (audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist(audioService
							.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			return true;

		case 17:
			if (audioService != null
					&& this.playlist != null
					&& this.playlist.isSamePlaylist(audioService
							.getPlaylist())
					&& this.playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			return true;

		// Resets a track's saved progress to 0. For the service's current track of this list it
		// also seeks to 0; otherwise only the cache record changes, and only when the cache
		// service is bound. The list is redrawn when something was reset.
		case 18:
			if (audioService != null && this.playlist != null) {
				boolean reset = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(this.playlist
								.getUri(itemId), 0);
					}
					reset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(this.playlist
							.getUri(itemId), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Download then play, for cacheable tracks that are not live streams. A PLAY intent for
		// AudioService with the track index, playlist id, manager prefix and optional title is
		// wrapped in a PendingIntent. That intent also carries a second PendingIntent that reloads
		// Audio73107_playlist.json. Each PendingIntent gets its own RequestCodes.next() value, so
		// the system does not treat the two as the same PendingIntent.
		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null
						&& audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					int cacheRequestCode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent cacheIntent = new Intent(
							"com.syteza.twiy6.audio.action.PLAY",
							null, this,
							AudioService.class);
					cacheIntent.putExtra(
							"com.syteza.twiy6.extra.TRACK_INDEX",
							itemId);
					cacheIntent.putExtra(
							"com.syteza.twiy6.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						cacheIntent.putExtra(
								"com.syteza.twiy6.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					cacheIntent
							.putExtra(
									"com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
									Audio73107_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						cacheIntent
								.putExtra(
										"com.syteza.twiy6.extra.TITLE",
										title);
					}
					Intent loadIntent = Audio73107_PlaylistManager
							.createLoadIntent(this, "Audio73107_playlist.json");
					cacheIntent
							.putExtra(
									"com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes
											.next(), loadIntent, 0));
					PendingIntent resultIntent = PendingIntent
							.getService(this, cacheRequestCode,
									cacheIntent, 0);
					// A bound cache service gets the download and PendingIntent directly.
					// Otherwise a DOWNLOAD intent starts the service with the same URI and the
					// PendingIntent as AUTOPLAY_INTENT.
					if (resultIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri,
									false, true, resultIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.syteza.twiy6.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.syteza.twiy6.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"com.syteza.twiy6.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.syteza.twiy6.extra.AUTOPLAY_INTENT",
											resultIntent);
							startService(downloadIntent);
						}
						logPlay = true;
					} else {
						// The duration value 1 equals Toast.LENGTH_LONG.
						Toast
								.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										1)
								.show();
						return true;
					}
				}
			}
			break;

		// Download only, with autoplay false, through the bound service or a DOWNLOAD intent.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService
								.downloadItem(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent(
							"com.syteza.twiy6.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"com.syteza.twiy6.extra.FROM_URI",
							audioItem.uri);
					downloadIntent
							.putExtra(
									"com.syteza.twiy6.extra.AUTOPLAY",
									false);
					startService(downloadIntent);
					return true;
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the case falls through.
		case 13:
			if (this.playlist != null && audioCacheService != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		// Deletes the cached copy through the bound service, or through a DELETE intent when the
		// service is not bound.
		case 19:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.syteza.twiy6.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
							"com.syteza.twiy6.extra.FROM_URI",
							audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		if (logPlay) {
			getEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio73107");
		}
		return true;
	}

	/**
	 * Wires the player bar and restores the track info and menu state. It then either builds the
	 * playlist from resource arrays at once or asks the playlist manager for it. The manager
	 * answers later through PlaylistManagerReceiver, which is registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoRequested = false;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio73107_activity_title);
		// With NO_ID as the inflated id, the inflated controls keep the id from their own layout,
		// so onToolbarSwatchReady can still find them by R.id.music_controls.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}
		// The play and pause buttons are looked up once and cached; updatePlayButtons repeats the
		// lookup while they are still null.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = AppColors.getDefaultColor(this);
		// A pending info fetch counts as a track info request, like a dialog that was showing, and
		// forces a fresh playlist load below.
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoRequested = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// Only autoPlayTrack can trigger auto-play from the launching intent, because
		// autoPlayPending starts false here.
		autoPlayPending = false;
		// When the manager is idle, an expandable list is requested from the manager with a
		// maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when track info is being
		// restored. A list that is not expandable is built at once from the four resource arrays
		// with the stored shuffle and repeat modes.
		if (!Audio73107_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73107_track_types,
					R.array.Audio73107_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || trackInfoRequested)
					maxAge = 0L;
				requestPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = "Audio73107/playlist_490642_529499_73107";
				expander = expander.addTracks(this, R.array.Audio73107_track_files,
						R.array.Audio73107_track_titles, R.array.Audio73107_track_descriptions,
						R.array.Audio73107_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy. Only a fresh start recomputes the expandable flag, and
			// an expansion in progress shows the refresh spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73107_track_types,
						R.array.Audio73107_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio73107_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// The volume keys change playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Id 2 is the track info dialog; id 3 is the progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			return (new android.support.v7.app.AlertDialog.Builder(this))
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(
										DialogInterface dialogInterface, int which) {

									// Clearing the flag keeps a later save and restore from
									// reopening the dialog.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(
										DialogInterface dialogInterface) {

									showingTrackInfo = false;
								}

							})
					.create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling abandons the fetch and removes the dialog, so the next
							// showDialog(3) builds it again and onPrepareDialog starts a new
							// fetch.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}

					});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when needsRefresh is set, and a spinner requested earlier
	 * starts once refreshItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {

				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {

					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Loads the content ad again when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		// Scrolls to the current track only when the playlist reports a valid current index.
		case R.id.goto_current_track:
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				recyclerView.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		// Saves the scroll position and player state first, then asks the manager to expand the
		// tracks again.
		case R.id.refresh:
			savePlaybackState();
			startPlaylistExpand();
			getEventType();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Refresh", "Audio73107");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;

		// Repeat entries need a playlist; without one the item goes to super.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.share:
			String indicatorStr = "";
			// The no-track text is not shared as a title. The URL is appended after a space when
			// isShareable() allows.
			if (audioService != null && audioService.hasTrack()) {
				String tmp = audioService.getNowPlayingText();
				if (tmp != null && tmp.length() > 0
						&& !tmp.equals(getString(R.string.no_track)))
					indicatorStr = getString(R.string.listening_to, tmp);
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isShareable()) {
					if (indicatorStr.length() > 0)
						indicatorStr = indicatorStr + " ";
					indicatorStr = indicatorStr + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no track in the service, the playlist's current item is labelled;
				// formatTrackLabel already wraps it in listening_to.
				indicatorStr = formatTrackLabel(playlist
						.getCurrentItem());
			}
			// Empty text falls back to the accent color name.
			if (indicatorStr.length() == 0)
				indicatorStr = getString(R.string.listening_to, AppColors.getColorName(this,
						accentColor));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, indicatorStr);
			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(menuItem);
		return true;
	}

	/**
	 * Scroll position and player state are saved on every pause, so refreshPlaylistView can
	 * restore the list position later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * For id 2 this binds the saved fields to the info view; for id 3 it starts the fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleLabel != null) {

					String text = "";
					if (trackTitle != null && trackTitle.length() > 0)
						text = trackTitle;
					else
						text = getString(R.string.track_has_no_title);
					titleLabel.setText(text);
				}
				// The heading, divider and text of each section are shown together for a non-empty
				// value and hidden together otherwise.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistLabel = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {

					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artistLabel != null) {
						artistLabel.setText(trackArtist);
						artistLabel.setVisibility(View.VISIBLE);
					}
				} else {

					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {

					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumLabel != null) {
						albumLabel.setText(trackAlbum);
						albumLabel.setVisibility(View.VISIBLE);
					}
				} else {

					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumLabel != null)
						albumLabel.setVisibility(View.GONE);
				}
				View year = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {

					if (year != null)
						year.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearLabel != null) {
						yearLabel.setText(trackYear);
						yearLabel.setVisibility(View.VISIBLE);
					}
				} else {

					if (year != null)
						year.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearLabel != null)
						yearLabel.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {

					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastLabel != null) {
						shoutcastLabel.setText(trackShoutcast);
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
				} else {

					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastLabel != null)
						shoutcastLabel.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {

					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionLabel != null) {
						descriptionLabel.setText(trackDescription);
						descriptionLabel.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted, so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {

					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionLabel != null)
						descriptionLabel.setVisibility(View.GONE);
				}

			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {

				// A live stream is queried unless its URI is the one whose last query was
				// cancelled; in that case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoCallback streamInfoCallback = new StreamInfoCallback(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(streamInfoCallback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {

						showTrackInfo(item, StreamInfo.empty());
					}
				} else {

					// Other tracks are read from the app's assets or from their URI. An asset name
					// gets the playlist folder as a prefix when there is one, so folder "music"
					// and file "a.mp3" open "music/a.mp3".
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String input;
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								input = folder + "/" + fileName;
							else
								input = fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(input) });
						} catch (IOException e) {
							// A missing asset clears the request and posts AssetErrorRunnable,
							// which opens the dialog with empty info.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new AssetErrorRunnable(this,
										item));
						}
					} else {

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {

				// With no item, the posted runnable only removes the progress dialog.
				if (handler != null)
					handler.post(new NoItemRunnable(this));
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Each time the menu opens, checks the radio entries that match the stored shuffle and repeat
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				boolean shuffleOff = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem modeItem = subMenu
						.findItem(shuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int grantResults[]) {

		// An empty grantResults array is treated as a denial. Codes 1, 2 and 3 map to
		// TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, as in setMediaWithPermission.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, including for unrelated request
		// codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed. EXPANDED restarts the expansion, SAVED requests a
		// load with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio73107_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The dialog's scroll offset is read from the live view
	 * only while the dialog is showing; otherwise it is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceStarted stops a second bind while the first one is still connecting.
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, which is why onStop unbinds it without
		// checking a flag.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered once per start and nulled in onStop, so the next start
		// registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter amif = new IntentFilter(
					"com.syteza.twiy6.broadcast.STATE_CHANGED");
			amif.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			amif.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
			amif.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			amif.addAction("com.syteza.twiy6.broadcast.ERROR");
			amif.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, amif);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter sif = new IntentFilter(
					"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
			sif.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
			sif.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, sif);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter mif = new IntentFilter(
					"com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mif.addAction("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mif.addAction("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mif.addAction("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mif.addAction("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.ERROR");
			mif.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, mif);
		}
		// Until the player connection arrives, this shows the no-track state.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio73107_PlaylistManager
						.isSavingOrExpanding(this))
			savePlaylistFile();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Either flag leads to unbinding, since a bind may have been requested that has not
		// connected yet.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped so they are looked up again; the other
		// cached views are kept.
		titleView = null;
		seekBar = null;
		stopTitleBlink();
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleColor) {
		// -1 means no swatch, so the controls keep their background, but the colors are still
		// applied.
		if (swatchRgb != -1) {

			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. When the permission
		// is now granted, the stored request moves on to the storage permission step; otherwise it
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio73107_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands the whole playlist to the service. Prev and next go to the service only when it
	 * holds this playlist; otherwise they only move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		int id = ((null != view) ? view.getId() : View.NO_ID);
		switch (id) {

		default:
			break;

		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Without a playlist the service is asked for index 0.
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
						index);
				playIntent.putExtra(
						"com.syteza.twiy6.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				getEventType();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play",
						"Audio73107");

				return;
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);

				return;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);

				return;
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);

			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else {

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			break;
		// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
		// mode.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Resolves the active and inactive tints and paints the player bar with them. The play, pause,
	 * prev and next icons and the title and time texts get primaryColor; shuffle and repeat get
	 * secondaryColor until their update methods repaint them by mode.
	 */
	private void applyThemeColors(int titleColor) {
		// -1 means there is no swatch title color, so the toolbar theme's text color is used when
		// the theme attribute resolves.
		if (titleColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, themeId));
			}
		}
		else
			primaryColor = titleColor;
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(
					this, themeId), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null)
			timeTextView.setTextColor(primaryColor);
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null)
			prevImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null)
			nextImageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
			shuffleImageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
			repeatImageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {

			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE when it is missing, first through
	 * an explaining dialog when the platform says a rationale should be shown. The request code
	 * passes through as the permission request code, so onRequestPermissionsResult can map it
	 * back. When the permission is already granted the media is set at once and the pending values
	 * are cleared.
	 */
	private void setMediaWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									DialogInterface dialogInterface, int which) {

								switch (which) {
								// pendingRequestCode was set just above to requestCode, so the
								// answer comes back under the same code.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio73107.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								default:
									// Cancel on the rationale dialog drops the request.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}

						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialogInterface) {

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}

						});
			else
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

		} else {

			// Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
			// getMediaTypeLabel accepts only these three and throws on anything else.
			switch (requestCode) {
			case 1:
				setAsMedia(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsMedia(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsMedia(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS with the playlist file name. The
	 * outcome comes back as one of the broadcasts that PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.syteza.twiy6.Audio73107.PlaylistManager.action.LOAD",
				null, this, Audio73107_PlaylistManager.class);
		intent.putExtra(
				"com.syteza.twiy6.PlaylistManager.extra.FILENAME",
				"Audio73107_playlist.json");
		intent.putExtra(
				"com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by the info callbacks and AssetErrorRunnable. It clears the request at once and posts
	 * the dialog work to handler.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity, so only the shared empty() value
					// counts as having no data.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {

						// The song title follows the item title after two line separators, so
						// "Radio" and "Song" give "Radio", a blank line, then "Song".
						String crlf = System.getProperty("line.separator");
						trackTitle = item.title;
						if (streamInfo.getSongTitle().length() > 0) {
							trackTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
						}

						// A non-zero status shows online and 0 shows offline, followed by listener
						// counts, peak, maximum and bitrate, one per line.
						StringBuilder s = new StringBuilder(getString(streamInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline));
						s.append(crlf);
						s.append(getString(R.string.metadata_current_listeners, new Object[] {
								Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)
						}));
						s.append(crlf);
						s.append(getString(R.string.metadata_peak_listeners, new Object[] {
								Integer.valueOf(streamInfo.peakListeners)
						}));
						s.append(crlf);
						s.append(getString(R.string.metadata_max_listeners, new Object[] {
								Integer.valueOf(streamInfo.maxListeners)
						}));
						s.append(crlf);
						s.append(getString(R.string.metadata_bitrate, new Object[] {
								Integer.valueOf(streamInfo.bitrate)
						}));
						trackShoutcast = s.toString();
					} else {

						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are always blank in this dialog; the description
					// comes from the playlist item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the URI differs from lastBadHtml.
					String label = "Valid 7.html";
					if (!isNewBadHtml(item.uri))
						label = "Invalid 7.html";
					Analytics.trackEvent("Audio", "Show Track Info", label);
				}
			});
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Drops the old track info dialog, so that onCreateDialog builds its view again. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Builds "title (album, artist, genre)" from the non-empty parts and adds the URL when
	 * isShareable() allows. For example, "Song", "A", "B" and no genre give "Song (A, B)". Without a
	 * title the URL alone is used. The result is always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem audioitem) {
		String result = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (null != title && title.length() > 0) {
				result = title;
				String album = audioitem.album;
				String artist = audioitem.artist;
				String genre = audioitem.year;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasGenre = null != genre && genre.length() > 0;
				// Commas go only between parts that are present, so no album, artist "B" and genre
				// "G" give "Song (B, G)".
				if (hasAlbum || hasArtist || hasGenre) {

					result = result + " (";
					if (hasAlbum) {
						result = result + album;
						if (hasArtist)
							result = result + ", " + artist;
						if (hasGenre)
							result = result + ", " + genre;
					} else if (hasArtist) {
						result = result + artist;
						if (hasGenre)
							result = result + ", " + genre;
					} else if (hasGenre)
						result = result + genre;
					result = result + ")";
				}
				if (audioitem.isShareable()) {
					if (result.length() > 0)
						result = result + " ";
					result = result + audioitem.uri;
				}
			} else {
				// Without a title only the URI is used, or an empty string when the URI is empty,
				// before the listening_to wrapping.
				String url = audioitem.uri;
				if (url != null && url.length() > 0)
					result = audioitem.uri;
			}
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current drawable and uses
	 * the active tint.
	 */
	private void updateShuffleIcon(
			Playlist.ShuffleMode shufflemode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shufflemode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, stores it under PLAYLIST_MODE,
	 * repaints the icon and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleToast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local list. A
			// service holding the same object as this activity, as after onServiceConnected adopts
			// it, is therefore not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean mustShuffle = true;
				if (playlist != null)
					mustShuffle = !servicePlaylist.hasSameOrder(playlist);
				if (mustShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right away.
				editor.commit();
			}
		}
		if (shuffleToast != null && shuffleToast.length() > 0)
			showToast(shuffleToast);
	}

	/**
	 * Holds the shuffle and repeat modes; the scroll position and player state go to
	 * getPreferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.syteza.twiy6.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is parsed with valueOf and defaults to OFF when nothing is stored; an
	 * unknown stored name makes valueOf throw IllegalArgumentException. The playlist and the
	 * service are consulted only when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon, in
	 * the active and the dimmed tint respectively.
	 */
	private void updateRepeatIcon(
			Playlist.RepeatMode repeatmode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatmode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same order as setShuffleMode: service, local list, icon, stored preference, toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String repeatToast) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(repeatToast != null && repeatToast.length() > 0) {
			showToast(repeatToast);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playback is on and the service holds this playlist;
	 * otherwise the play button shows.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the cache service is bound and a file exists at its path for a non-empty
	 * name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Checks in order that external storage is mounted, the index is valid with an item, the item
	 * is not a live stream, and the device passes the ringtone test. SetRingtoneService then gets
	 * the item, the playlist folder and the type; SetRingtoneReceiver is registered for its
	 * RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsMedia(int trackIndex, int ringtonetype) {
		String state = Environment.getExternalStorageState();
		// Any storage state other than mounted stops the request with a toast.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(ringtonetype)), Toast.LENGTH_LONG)
					.show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.type.isLiveStream()) {

					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getMediaTypeLabel(ringtonetype)), Toast.LENGTH_LONG)
							.show();
					return;
				}
				// TYPE_RINGTONE is refused when the device reports PHONE_TYPE_NONE;
				// populateTrackMenu hides that entry under the same test.
				if (!isNonGsmPhone() && ringtonetype == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					return;
				}
				Intent ringTypeIntent = new Intent(this,
						SetRingtoneService.class);
				ringTypeIntent
						.putExtra(
								"com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM",
								item);
				ringTypeIntent
						.putExtra(
								"com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
				ringTypeIntent
						.putExtra(
								"com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE",
								ringtonetype);
				startService(ringTypeIntent);
			} else {

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventType() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have labels.
	 */
	private String getMediaTypeLabel(int mediaType) {
		String s;
		switch (mediaType) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + mediaType);
		}
		return s;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues from there. Any answer but OK, or dismissing the dialog, drops
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialogInterface, int which) {

						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syteza.twiy6"));
							startActivityForResult(intent, 50);
							return;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						}
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and then cached in totalTimeView.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the current index first, so the service receives the list already pointing at the
	 * track. Nothing is sent when the adapter has no item at that index or no service reference
	 * exists. When the reference exists but the bound flag is false, the same play intent is also
	 * used to bind, and the connection callback refreshes the controls.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next title update look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	/**
	 * The expander handed to the manager carries only the path, source, modes and owner; the
	 * tracks travel as four resource ids, and the manager is asked to save after expanding. The
	 * spinner keeps running until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.syteza.twiy6.Audio73107.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio73107_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio73107/playlist_490642_529499_73107";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio73107_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio73107_track_files);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio73107_track_titles);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio73107_track_descriptions);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio73107_track_types);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73107_playlist.json");
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
	 * player state and current index, in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPosition == RecyclerView.NO_POSITION)
				scrollPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Compares playlists only; it says nothing about whether the service is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if(audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Before Android M there is no runtime check, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * False for a null URI or for the URI remembered in lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Expanding the refresh item's action view shows the spinner, after which the deferred flag is
	 * cleared.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			// Start it once the menu item exists
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Zeroes the seek bar and shows 0:00 as the current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * With the service on this list, it enables seeking, loads duration and position, restarts the
	 * one-second updater while playing and sets the seek listener. In every other case it disables
	 * the bar, zeroes both times, shows no_track and stops blinking.
	 */
	private void refreshPlayerControls() {
		// The seek bar is looked up on every call, replacing any cached one.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it has not been shown yet or still says
					// no_track, so an error or status text set by a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service still holds this list;
						// the time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list reaches the manager through its static current playlist, not the intent; the file
	 * name matches the one used in requestPlaylistLoad.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.syteza.twiy6.Audio73107.PlaylistManager.action.SAVE", null, this,
				Audio73107_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73107_playlist.json");
		Audio73107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Blinking stops only when the time view has been looked up, and the view is then left
	 * visible.
	 */
	private void stopTitleBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Repaints both indicators from the stored modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Hands the freshly loaded playlist to the service, keeping its current track when the lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service's list matches the
		// local one, only the player state is copied before the handover. When it describes a
		// different playlist, the method returns without a handover. Otherwise the current track
		// is carried across: the service's index is kept if it still points at the service's
		// current item, else the new list is searched by item and then by URI. A current item
		// found at index 5 in the new list makes 5 current.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.checkConsistency();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventType();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio73107");
	}

	/**
	 * Each entry uses the action as its group and the track index as its item id, which
	 * onContextItemSelected decodes. The info entry is added only for a non-null item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextmenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {

				contextmenu.setHeaderTitle(audioItem.title);
				contextmenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isNonGsmPhone()) {

				contextmenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {

				contextmenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {

				contextmenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {

				contextmenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73107));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int line = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(line);
				}
			}
			AudioService service = audioService;
			if (playlist != null && service != null) {
				// Auto-play starts only when service.isStopped() is true, or when the service is
				// paused on another list. A paused copy of this list stays paused. The flags are
				// cleared either way.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(service.getPlaylist());
					if (service.isStopped() || (service.isPaused() && !sameList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist(service.getPlaylist());
					if (service.isStopped() || (service.isPaused() && !sameList)) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.syteza.twiy6.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED replace the local playlist, keep the
	 * stored shuffle and repeat modes over the loaded ones, reconcile the list with the service
	 * and redraw; NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, so it tests the service list against
				// the old local list.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio73107_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded list is written back to the file right away.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				startPlaylistExpand();
				return;
			}
			if ("com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio73107_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when no list came back.
				stopRefreshSpinner();
				return;
			}
			if (!"com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.syteza.twiy6.Audio73107.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the
				// screen, by stopping the spinner.
				String status = intent
						.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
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

	/**
	 * Updates the player bar from AudioService broadcasts, and ignores all of them while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
				intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing shows the new title and the pause button and zeroes the progress.
					// Stopped resets progress and blanks a real title. Playing does a full
					// refresh, which also restarts the one-second updater. Paused starts blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerControls();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. With the service stopped and a real title on screen,
				// the title is blanked instead of showing the new text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
					&& "com.syteza.twiy6.broadcast.ERROR".equals(action)) {

				// Only the ERROR action reaches here, and a message, when present, replaces the
				// title.
				String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}

		}

	}

	/**
	 * Holds the activity weakly, so a posted runnable does not keep a finished activity alive; it
	 * opens the info dialog with empty info.
	 */
	private static class AssetErrorRunnable implements Runnable {

		private final WeakReference<Audio73107> reference;
		private final AudioItem item;

		public AssetErrorRunnable(Audio73107 activity, AudioItem item) {
			reference = new WeakReference<Audio73107>(activity);
			this.item = item;
		}

		@Override
		public void run() {
			Audio73107 activity = reference.get();
			if (activity != null) {
				activity.showTrackInfo(item, StreamInfo.empty());
			}
		}
	}

	/**
	 * Removes the progress dialog when there was no item to fetch, holding the activity weakly.
	 */
	private static class NoItemRunnable implements Runnable {

		private final WeakReference<Audio73107> reference;

		public NoItemRunnable(Audio73107 activity) {
			reference = new WeakReference<Audio73107>(activity);
		}

		@Override
		public void run() {
			Audio73107 activity = reference.get();
			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Brings cache records in line with the files on disk, the network and the current playback
	 * state. It reports whether any record changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio73107 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object args[]) {
			boolean changed = false;
			Playlist localPlaylist = activity.playlist;
			if (localPlaylist != null && activity.audioCacheService != null) {

				// A cached flag survives only on Wi-Fi with its file present. A DOWNLOADED record
				// without the flag gets the flag under the same test, or falls back to NONE.
				boolean isWiFi = NetworkState.isWifi();
				boolean isConnected = NetworkState.isConnected();
				if (activity.audioService != null) {

					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (activity.audioCacheService.hasItem(url)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {

								if (!(isWiFi && activity.isCachedFileAvailable(cacheItem.fileName))) {

									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {

									activity.audioCacheService.setItemFlag(url, true);
								} else {

									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState existingState = cacheItem.state;
							// A QUEUED item starts downloading when connected, if it is cacheable
							// and not a live stream. A PLAYING or STREAMING record that is not the
							// service's current track of this list becomes STOPPED.
							if (isConnected && existingState == CacheItem.CacheState.QUEUED) {

								if (item.isCacheable() && !item.type.isLiveStream()) {

									activity.audioCacheService.downloadItem(item.uri);
								}
							} else if ((existingState == CacheItem.CacheState.PLAYING
									|| existingState == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent)) {

								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused, and is left as is otherwise.
						if (samePlaylist && isCurrent) {

							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {

								if (activity.audioService.isStreaming()) {

									newState = CacheItem.CacheState.STREAMING;
								} else {

									newState = CacheItem.CacheState.PLAYING;
								}
							} else {

								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, newState);
							changed = true;
						}
					}

				} else {

					// Without a service only the flag and file checks run; no playback states are
					// touched.
					int size = activity.playlist.size();
					for (int j = 0; j < size && !isCancelled(); j++) {
						AudioItem item = activity.playlist.getItem(j);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.hasItem(url)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {

								if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							} else {

								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWiFi && activity.isCachedFileAvailable(cacheItem.fileName)) {

									activity.audioCacheService.setItemFlag(url, true);
								} else {

									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {

					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Callback for info fetches of tracks that are not live streams. It holds the activity weakly,
	 * and a null result or a cancel both open the dialog with empty info.
	 */
	private static class TrackInfoCallback implements TrackInfoTask2.Callback {

		private final WeakReference<Audio73107> reference;
		private final AudioItem item;

		public TrackInfoCallback(Audio73107 activity, AudioItem item) {
			reference = new WeakReference<Audio73107>(activity);
			this.item = item;
		}

		@Override
		public void onTrackInfo(StreamInfo info) {
			Audio73107 activity = reference.get();
			if (activity == null) {
				return;
			}
			activity.trackInfoTask = null;
			activity.showTrackInfo(item, info != null ? info : StreamInfo.empty());
		}

		@Override
		public void onCanceled() {
			Audio73107 activity = reference.get();
			if (activity == null) {
				return;
			}
			activity.trackInfoTask = null;
			activity.showTrackInfo(item, StreamInfo.empty());
		}
	}

	/**
	 * Callback for live stream queries; unlike TrackInfoCallback, a cancel also records the URI in
	 * lastBadHtml.
	 */
	private static class StreamInfoCallback implements TrackInfoTask2.Callback {

		private final WeakReference<Audio73107> reference;
		private final AudioItem item;

		public StreamInfoCallback(Audio73107 activity,
				AudioItem audioItem) {
			reference = new WeakReference<Audio73107>(activity);
			item = audioItem;
		}

		@Override
		public void onTrackInfo(StreamInfo info) {
			Audio73107 activity = reference.get();
			if (activity == null) {
				return;
			}
			activity.trackInfoTask = null;
			activity.showTrackInfo(item, info != null ? info : StreamInfo.empty());
		}

		@Override
		public void onCanceled() {
			Audio73107 activity = reference.get();
			if (activity == null) {
				return;
			}
			activity.trackInfoTask = null;
			// Remember the stream so the next request does not query it again
			activity.lastBadHtml = item.uri;
			activity.showTrackInfo(item, StreamInfo.empty());
		}
	}

}
