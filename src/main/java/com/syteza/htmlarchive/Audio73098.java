/*
 * Shows one audio playlist in a RecyclerView with play, pause, skip, shuffle, repeat and seek
 * controls, and drives playback by binding to AudioService and sending it intents. When the track
 * resources are expandable, Audio73098_PlaylistManager loads, expands and saves the playlist and
 * reports back through local broadcasts to PlaylistManagerReceiver; otherwise the playlist is
 * built at once from resource arrays. Player state reaches the screen through AudioServiceReceiver
 * broadcasts and a one-second position poll. The services are bound and the receivers registered
 * in onStart, and released in onStop. Per-track context menus lead to a background Track Info
 * fetch, sharing, cache actions and ringtone setting.
 */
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

/**
 * The activity is its own click listener for the player buttons and the TrackListAdapter's
 * row-click and row context-menu listener, so all user input for the list and the controls arrives
 * in the methods of this class.
 */
public class Audio73098 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance when the activity is about to be
	 * recreated for a configuration change, and reset to false in every onPause.
	 */
	private boolean configChanging = false;
	/**
	 * Display rotation read in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * The Track Info fields below are what onPrepareDialog writes into dialog 2;
	 * onSaveInstanceState stores them and onCreate restores them, so an open dialog comes back
	 * with the same text after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text built by showTrackInfo for live streams; empty for files.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView, captured only while the dialog shows and
	 * reapplied by a posted scrollTo once the description is bound.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3); saved as a parcelable,
	 * and a non-null value after restore counts as Track Info pending in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for the Track Info dialog; cancelled when the progress dialog is cancelled
	 * and in onDestroy, and cleared when a result or error arrives.
	 */
	TrackInfoTask2 pendingTask;
	/**
	 * Uri of the last live stream whose info fetch failed; isNewTrackInfo compares against it so
	 * the same stream is not fetched again. Volatile so that a write from whatever thread runs the
	 * error callback is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is absent; saved across
	 * recreation and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * The activity's playlist; when the service already holds the same playlist, this field is
	 * pointed at the service's instance, so index and state changes are shared by both.
	 */
	private Playlist playlist;
	private TrackInfoTask playlistTask;
	/**
	 * Checked by onServiceConnected and refreshList to start track 0; both clear it once used.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; consumed by
	 * whichever of onServiceConnected or refreshList first runs with both a playlist and a
	 * service.
	 */
	private int pendingAutoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Context-menu choice (1 ringtone, 2 notification, 3 alarm) and track index kept while the
	 * permission dialogs or the settings screen are open; -1 in either means no request is
	 * waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingOption = -1;

	private AudioService audioService;
	/**
	 * Binding callbacks for AudioService; on connect they sync the playlist with the service and
	 * run any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference; the later null checks on
			// audioService cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Redraws the controls from the newly bound service before any playlist exchange, so a
			// paused or playing track shows at once.
			updatePlaybackUi();

			// A paused service on this playlist makes the current time blink, the same as a Paused
			// broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				// Hand our playlist to the service, or adopt the service's one if it is the same playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Same playlist already in the service: adopt the service's instance so its
					// current index and state drive the list, and point the adapter at it as well.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A requested track index wins over the generic auto-play; both flags are cleared
				// so refreshList does not start playback a second time.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators read the stored modes, so they are redrawn once the service exists to
			// receive later mode changes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Receives the player's local broadcasts (state, position, now-playing text, track change,
	 * error) registered in onStart. Every broadcast is ignored unless the service is playing this
	 * activity's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
				intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws for a null or unrecognised state name, so every
				// STATE_CHANGED broadcast must carry a valid state extra.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing a new track: show its text and the Pause button, stop blinking and
					// rewind the seek bar and time to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again here before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is cleared on stop unless it already shows the no_track
						// message, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing redraws the whole control area, which also restarts the one-second
					// position poll.
					case Playing:
						// Show the current item in the title bar.
						updatePlaybackUi();

						// Show the Pause button and stop the time from blinking.
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows Play again and starts the time blinking until the next
					// Preparing, Playing or Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can mark which track is
				// playing or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates only land once updatePlaybackUi has found the seek bar; the
				// label uses the same position formatted by TimeFormatter.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show the now-playing text in the top title bar.
				String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
				// Example: text "Song A" arrives while the service is Stopped and the title shows
				// anything but no_track, so the title becomes empty; a null or empty text instead
				// shows no_track.
				if (text != null && text.length() != 0) {
					// A stopped service clears the title unless it already shows the No Track message.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; an error broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Cache service connection: once bound, the service is pointed at the shared cache
			// file and given the per-activity cache file name to fold in.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio73098_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops the playlist task reference.
			cacheBound = false;
			playlistTask = null;
		}
	};

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private Audio73098.CacheSyncTask cacheTask;

	/**
	 * Both tints are replaced by applyTheme during onCreate and again when the toolbar swatch
	 * arrives; active tints the play controls and texts, inactive the shuffle and repeat
	 * indicators in their off state.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * -1 until onCreate fills in the app's default color; the share actions use its color name as
	 * fallback text.
	 */
	int themeId = -1;
	/**
	 * bindRequested stops onStart from binding twice while a bind is still pending; onStop unbinds
	 * when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Views are looked up lazily and cached; onStop nulls seekBar and titleView so the next use
	 * finds them again.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	// Options menu and toolbar icon
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was requested before the Refresh menu item existed;
	 * onCreateOptionsMenu starts it and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the Refresh menu item is kept; only expandable playlists can be refreshed.
	 */
	private boolean needRefresh;
	/**
	 * When true the Share item is forced into the action bar with its icon; when false it is
	 * removed.
	 */
	private boolean shareMenuVisible = true;

	// Context menu
	private boolean ringtoneAllowed = true;
	/**
	 * The allowed flags decide which context-menu entries are added and which selections are acted
	 * on.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * True when the track resources call for PlaylistManager loading and expanding rather than a
	 * direct build; saved across recreation.
	 */
	private boolean playlistExpandable;

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the UI thread; the Track Info
	 * callbacks use it to swap dialogs there.
	 */
	private final Handler handler = new Handler();

	// Makes the current time blink while the player is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips visibility, so with blinkVisible false the label is hidden on this
			// tick and shown on the next; no label means no toggle.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so pausing or stopping ends the loop until updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the player has none; the bar is given -1 and the
					// label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// <<< INITIALIZATION METHODS >>>

	/**
	 * Called by the Android system the first time we create this activity.
	 * @param savedInstanceState a Bundle with saved data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is needed before onStart registers the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio73098_activity_title);

		// The control bar is inflated from a ViewStub; NO_ID keeps the inflated root's own id from
		// the music_controls layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons exist only after the stub is inflated, so they are looked up here and all
		// route to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain the recycler; there is no null check, and refreshList attaches
		// its adapter later.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A theme chosen earlier is kept; otherwise the app's default color is used.
		if (themeId == -1) {
			themeId = AppColors.getDefaultColor(this);
		}

		// True when the Track Info dialog is showing or being prepared.
		boolean trackInfoPending;
		// Restoring after recreation: the dialog flag, the bad-stream uri, the pending item and
		// the field texts come back before the playlist is requested, since they decide the load
		// lifetime below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An item saved mid-fetch means Track Info was being prepared, even though the dialog
			// itself was not yet showing.
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the status text redraws the title at once rather than waiting for the
			// service.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// The refresh animation flag, the refresh item flag and expandability come back so the
			// menu and playlist path match the previous instance.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// The launching intent may ask for a track to start playing once the playlist and service
		// are ready.
		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending always starts false here; only the track index from the intent can
		// trigger auto-play.
		autoPlayPending = false;

		// First, we see if the PlaylistManager is doing something.
		if (!Audio73098_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the PlaylistManager is idle, the track arrays decide whether the playlist is
			// expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73098_track_types, R.array.Audio73098_track_files);
			if (playlistExpandable) {
				// Expandable playlists show the Refresh item. A lifetime of 86400000 ms allows
				// saved data up to 24 hours old; while Track Info is showing or pending the
				// lifetime passed is 0.
				needRefresh = true;

				// Tell the PlaylistManager to load up the playlist.
				// Saved data may only be reused if the Track Info dialog is neither showing nor pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			// Otherwise, we just build the playlist directly.
			else {
				// Non-expandable playlists are built synchronously from the files, titles,
				// descriptions and types arrays with the stored modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio73098/playlist_490642_529499_73098";
				Playlist.PlaylistExpander resources = expander.addTracks(this,
						R.array.Audio73098_track_files,
						R.array.Audio73098_track_titles,
						R.array.Audio73098_track_descriptions,
						R.array.Audio73098_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();

				refreshList();
			}
		}
		else {
			// The manager is busy; a fresh start still computes expandability, while a restored
			// instance already has both flags from the bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73098_track_types, R.array.Audio73098_track_files);
			}
			// The PlaylistManager is doing something, so if it is expanding, we show the animation.
			if (Audio73098_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is read once per creation; -1 stays when no display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyTheme derive the tints from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyTheme(-1);
	}

	/**
	 * Called by the Android system when we are preparing to show content.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding creates the service if needed; the START intent also tells it the player type.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matched by the unconditional unbind in
		// onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when absent; onStop unregisters and nulls it, so every
		// start registers a new one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
			filter.addAction("com.syteza.twiy6.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Draws the stopped state, or the state of a service reference kept from an earlier start;
		// onServiceConnected redraws once binding completes.
		updatePlaybackUi();
	}

	/**
	 * Called by the Android system when the activity is paused.
	 * We save the list position and the playback state.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Every pause stores the list scroll position, player state and current track in the
		// activity preferences that refreshList and later loads read.
		savePlaybackState();
		// Cleared here so the flag only covers the window between retaining for a configuration
		// change and the next pause.
		configChanging = false;
	}

	/**
	 * Called by the Android system when we are preparing to show the activity in a resumed state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called by the Android system when we are preparing to make the activity visible again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded on return; EXPANDED status expands again, SAVED
		// loads saved data up to 24 hours old, and other statuses change nothing.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio73098_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Called by the Android system when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio73098_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled so it cannot touch the services after they are
		// unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// If the play service is bound or a bind was requested, unbind it.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The cache service is unbound on every stop, matching the bind in every onStart; the
		// field is cleared so nothing uses it while unbound.
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		// Unregistering all receivers means no broadcast reaches this screen while it is not
		// visible.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces fresh lookups when the activity is shown again.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so a stopped activity does not restart the animation when
		// its menu is rebuilt.
		stopRefreshAnimation();
	}

	/**
	 * Called by the Android system before the activity is discarded.
	 */
	@Override
	protected void onDestroy() {

		// A fetch still running would otherwise call back into a destroyed activity and post
		// dialog changes.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Stops the blink timer so its runnable no longer toggles the time label.
		if (blinker != null)
			blinker.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we have a pending item, save it for later.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		// If the last bad HTML has been set, then remember it.
		outState.putString("LastBad7Html", lastBadHtml);

		// If the Track Info dialog has been shown, remember it.
		// Save the TrackInfo fields (as well as the scroll position) for later if needed.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is stored only while the dialog shows; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The field texts are saved even when no dialog shows, so a pending fetch's later result
		// can use them.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Remember whether the refresh animation should start once the Refresh menu item exists.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		// Remember that we need to set the Refresh image menu item.
		outState.putBoolean("NeedRefreshAction", needRefresh);
		// Remember that the playlist can be refreshed. We will need it on restore.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Called by the Android system when the activity is recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change, as opposed to
		// finishing.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called by the Android system to tell us to initialize the action bar.
	 * @param menu the Menu object to place items in.
	 * @return returns true so the Android system will display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater smi = getMenuInflater();
		smi.inflate(R.menu.audio_list_options_menu, menu);

		// The Share item is looked up and promoted to an always-visible action with its icon.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The Refresh item is kept only for refreshable playlists; an animation requested before
		// the menu existed starts now that the item does.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(smi, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF and any unlisted repeat mode leave the off entry checked.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checked = subMenu.findItem(id);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called by the Android system when an option is selected from the action bar or options
	 * menu, letting us respond to it.
	 * @param item the MenuItem that was clicked.
	 * @return true if we handled the item; otherwise the result of the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; shuffle items and repeat items without a playlist set
		// handled false, so the superclass also sees them.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the current track; without one, this only shows a message.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					recyclerView.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh stores the list position and state first, then asks the manager to rebuild
			// the playlist from the resources and starts the refresh animation.
			case R.id.refresh:
				// Save the current state, and then start the PlaylistManager service.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio73098");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			// Shuffle changes are applied here but still passed on to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat changes need a playlist; without one the item goes to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			// Stop is sent as an intent to the bound service's stop action; nothing happens while
			// unbound.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share: {
				// Share text order: the service's now-playing title plus the item's uri when
				// shareable, else the playlist's current item through describeItem, else the theme
				// color name. Example: title "Song" and a shareable item with uri "u" give the
				// listening_to text for "Song", a space, then "u".
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeItem(currentItem);
				}
				// Empty text, such as a service title equal to no_track on an unshareable item,
				// falls back to the color name of themeId.
				if (shareText.length() == 0) {
					String color = AppColors.getColorName(this, themeId);
					shareText = getString(R.string.listening_to, color);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}

		// Unhandled items go to the superclass; true from it wins, otherwise false is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * onPrepareDialog is called just before showing each Dialog.
	 * It fills in the Track Info dialog, or starts fetching the track info while the progress dialog shows.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is the Track Info dialog filled from the saved fields; dialog 3 is the progress
		// dialog whose preparation starts the fetch.
		switch (id) {
			case 2: {
				// Both the flag and the view inflated by onCreateDialog are needed; otherwise the
				// dialog shows as last filled.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String s;
						// A null or empty title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							s = trackInfoTitle;
						else
							s = getString(R.string.track_has_no_title);
						title.setText(s);
					}

					// Each field has a heading, a divider line and a text view that are shown
					// together when the field has text and hidden together when it is null or
					// empty; the same pattern repeats for album, year, stream status and
					// description.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// The stream status block only has text for live streams, since file info sets
					// it to an empty string.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text is laid out; it is
							// only restored when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				// Captured as final so the callbacks below refer to the item even after
				// pendingItem is cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried for stream info; files are read for their tags.
					if (item.type.isLiveStream()) {
						// Live stream: read the Shoutcast info.
						if (isNewTrackInfo(item.uri)) {
							// A stream not marked as bad is fetched in the background; success
							// shows its info, failure records the uri as bad and shows the basic
							// info.
							pendingItem = item;
							StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
								public final void onStreamInfo(StreamInfo result) {
									showTrackInfo(item, result);
								}
								public final void onError(String error) {
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							};
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
							break;
						}
						// Same bad stream as before: skip straight to the Track Info dialog.
						showTrackInfo(item, StreamInfo.empty());
						// A stream that failed before skips the fetch and shows the basic info at
						// once.
						break;
					}

					// File: read the ID3 tags.
					pendingItem = item;
					// The tag callback runs the dialog swap on the UI thread: remove the progress
					// dialog, fill the fields, reset the scroll and show dialog 2.
					TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
						public final void onTrackInfo(final TrackMetadata result) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty or null tag title falls back to the playlist
										// item's title.
										trackInfoTitle = result.title != null && result.title.length() > 0 ? result.title : item.title;
										trackInfoArtist = result.artist;
										trackInfoAlbum = result.album;
										trackInfoYear = result.year;
										// Files carry no stream status, so that block stays
										// hidden.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
						// A failed tag read still shows the Track Info dialog with the item's own
						// title and description.
						public final void onError(String error) {
							showTrackInfo(item, StreamInfo.empty());
						}
					};

					// Asset tracks are opened from the app's assets under the playlist folder.
					// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
					// folder opens "a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String assetName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							// An asset that cannot be opened closes the progress dialog and shows
							// no Track Info dialog.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
						break;
					}

					// Other file tracks are read by uri with the same callback.
					StreamInfoTask task = new StreamInfoTask(callback);
					pendingTask = task;
					task.execute(new String[] { item.uri });
					break;
				}
				// With no pending item, the progress dialog is closed on the UI thread and the
				// case is logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
		}
	}

	/**
	 * Gets the state of the Repeat mode from the SharedPreferences, if possible.
	 * If not, it gets it from the Playlist or the service, in that order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		// valueOf never returns null, so whenever prefs is non-null the mode is the stored name or
		// OFF; it throws for an unrecognised stored name. The fallback chain below only runs when
		// getPrefs returns null.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Gets the state of the Shuffle mode from the SharedPreferences, if possible.
	 * If not, it gets it from the Playlist or the service, in that order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		// Same rule as getRepeatMode: a non-null prefs always yields the stored shuffle mode or
		// SEQUENTIAL.
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// <<< PLAYBACK CONTROL METHODS >>>

	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		// Play gives the service this playlist and starts it at the playlist's current index, or 0
		// without a playlist; nothing happens until the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio73098");
			}
		}
		else if (id == R.id.pause) {
			// Pause and stop go to the service as intents for its own actions.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the local selection moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode to the one specified and saves it to the shared preferences.
	 * @param mode the specified mode.
	 * @param message an optional message to display as a Toast
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is applied to the service, the playlist, the indicator and the stored
		// preference, in that order; commit writes synchronously so getRepeatMode reads it back at
		// once.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the shuffle mode to the one specified and saves it to the shared preferences.
	 * @param mode the specified mode.
	 * @param message an optional message to display as a Toast
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Switching to SHUFFLE reshuffles our playlist; switching to SEQUENTIAL only changes the
		// mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when it differs in order from ours, so an
			// instance shared with the activity is not shuffled twice.
			if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		// The stored PLAYLIST_MODE is what getShuffleMode returns from now on.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Gets the display name of a ringtone type.
	 * @param ringtoneType 1 (ringtone), 2 (notification sound) or 4 (alarm sound)
	 */
	private String getTypeName(int ringtoneType) {
		int nameId;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, and callers only pass those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Asks the SetRingtoneService to set the item as a ringtone, notification sound or alarm sound.
	 */
	private void setRingtoneOrSound(int itemId, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and for ringtones a phone-capable device. Only then does SetRingtoneService get
		// the item, its folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					// Example: a live stream chosen as an alarm shows the
					// unable_to_set_live_stream message with the alarm sound name.
					if (item.type.isLiveStream()) {
						String typeName = getTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the analytics event name for this activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Receives the PlaylistManager's local broadcasts; loaded and expanded playlists replace the
	 * activity's playlist, a failed load falls back to expanding, and expansion errors stop the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as playing our playlist unless it has a different one.
				boolean servicePlaylistIsCurrent = true;
				// The service counts as current when bound and holding no playlist or the same
				// playlist as ours. Example: service null gives false; service without a playlist
				// gives true; a different playlist gives false.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					servicePlaylistIsCurrent = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's playlist takes over with the stored modes, is synced with the
				// service's position, shown, and then saved back through the manager.
				Playlist pl = Audio73098_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();

					// Update the Shuffle and Repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the updated playlist.
					savePlaylist();

					// servicePlaylistIsCurrent is only true with a bound service, so audioService
					// is non-null here.
					if (servicePlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlink();
				}
			}
			else if ("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Saved data could not be used, so the playlist is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The service counts as playing our playlist unless it has a different one.
				boolean servicePlaylistIsCurrent = true;
				// Same current-service test as for a loaded playlist; the expanded playlist is not
				// saved here because expandPlaylist already asked the manager to save after
				// expanding.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					servicePlaylistIsCurrent = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio73098_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshList();

					// Update the Shuffle and Repeat indicators.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (servicePlaylistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when the manager has no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No further action needed.
			}
			else if ("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for an unrecognised status name; only an expanding error ends
					// the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	private void refreshList() {
		// refreshList is a no-op before the recycler exists; it then creates the adapter once and
		// later only swaps its playlist.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// Create the TrackListAdapter.
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73098);
			recyclerView.setAdapter(adapter);
		}
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position written by savePlaybackState; 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Auto-play needs both a playlist and a service; without either, the pending flags stay
		// for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				// Playback starts only when the service is stopped, or paused on another playlist,
				// so a playing service or our own paused track is not interrupted.
				boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
					playTrack(pendingAutoPlayTrack);
				}
				// The requested index is dropped whether or not it was played.
				pendingAutoPlayTrack = -1;
			}
			else {
				// With no auto-play pending there is nothing further to do.
				if (!autoPlayPending)
					return;
				boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Background pass over the playlist that brings each cache entry in line with the file on
	 * disk, the network and the player's state, then redraws the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background pass reads it without a null check.
		 */
		Audio73098 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist current = activity.playlist;

			if (current != null && activity.audioCacheService != null) {
				// Pinning is allowed only on Wi-Fi; downloads of queued items need any connection.
				boolean allowed = NetworkState.isWifi();
				boolean isOnline = NetworkState.isConnected();
				if (activity.audioService != null) {
					// Only when the service plays this playlist is its current item compared with
					// each row; otherwise an empty item matches nothing.
					boolean servicePlaylistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem servicePlaying = servicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						boolean isPlaying = item.isSameAs(servicePlaying);
						if (activity.audioCacheService.hasItem(key)) {
							CacheItem q = activity.audioCacheService.getItem(key);
							// A pinned entry stays pinned only on Wi-Fi with its file present;
							// otherwise the pin is removed.
							if (q.cached) {
								// pinned
								if (!(allowed && activity.isFileCached(q.fileName))) {
									activity.audioCacheService.setItemFlag(key, false);
									changed = true;
								}
							}
							else if (q.state == CacheItem.CacheState.DOWNLOADED) {
								// downloaded
								if (allowed && activity.isFileCached(q.fileName)) {
									// A downloaded, unpinned entry is pinned on Wi-Fi with its
									// file present, and otherwise reset to NONE; either way the
									// rows change.
									activity.audioCacheService.setItemFlag(key, true);
								}
								else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Queued cacheable files start downloading once online; live streams
							// are never downloaded.
							CacheItem.CacheState state = q.state;
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadItem(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// not currently playing
								if (!servicePlaylistIsCurrent || !isPlaying) {
									// A PLAYING or STREAMING entry whose track is no longer the
									// one playing is marked STOPPED.
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The track now playing gets STREAMING or PLAYING, and a paused one gets
						// PAUSED.
						if (servicePlaylistIsCurrent && isPlaying) {
							// currently playing
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the pin and download states are reconciled, using the
					// same Wi-Fi and file rules.
					int len = current.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						if (activity.audioCacheService.hasItem(key)) {
							CacheItem q = activity.audioCacheService.getItem(key);
							if (q.cached) {
								// pinned
								if (allowed && activity.isFileCached(q.fileName))
									continue;
								activity.audioCacheService.setItemFlag(key, false);
							}
							else {
								if (q.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								// downloaded
								if (allowed && activity.isFileCached(q.fileName)) {
									activity.audioCacheService.setItemFlag(key, true);
								}
								else {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean result tells onPostExecute whether any entry changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the pass ran to completion and changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// <<< HELPER AND UTILITY METHODS >>>

	/**
	 * Starts the refresh animation of the Refresh menu item, or remembers to start it once the item exists.
	 */
	private void startRefreshAnimation() {
		// Without a menu item yet, the request is queued in progressPending. Example: onCreate
		// calls this during an expansion before the menu exists, so the flag is true and
		// onCreateOptionsMenu starts it later.
		boolean enqueueAnimation = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			enqueueAnimation = true;
		}
		progressPending = enqueueAnimation;
	}

	/**
	 * Stops the refresh animation of the Refresh menu item.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag cancels any queued start as well.
		progressPending = false;
	}

	/**
	 * Shows the Pause button if requested and the service is playing the current playlist; otherwise the Play button.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		// Example: a Preparing broadcast passes true, but if the service plays another playlist
		// the Play button stays visible.
		boolean servicePlaylistIsCurrent = false;
		if (showPause)
			servicePlaylistIsCurrent = isPlayingCurrentPlaylist();
		showPause = showPause && servicePlaylistIsCurrent;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
	 * player state and current index, in the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", position);

					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// Each known mode picks an icon and a tint that is applied after the switch; an unknown
		// mode tints the default icon as inactive and returns.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = 0;
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = 0;
			// SHUFFLE keeps the current icon and only changes the tint to active.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private String describeItem(AudioItem item) {
		// Builds the share text for an item, wrapped in the listening_to string. Example: title
		// "T", artist "A" and album "B" give "T (A, B)", and a shareable item then appends a space
		// and its uri.
		String itemDescription = "";
		if (item != null) {
			String text;
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			if (title != null && title.length() > 0) {
				text = title;
				// The parenthesis holds whichever of artist, album and year are present, in that
				// order, separated by commas.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				itemDescription = text;
				if (item.isShareable()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used; without either the description stays
				// empty.
				if (item.uri != null && item.uri.length() > 0)
					itemDescription = item.uri;
			}
		}

		String alert = getString(R.string.listening_to, itemDescription);
		return alert;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE reports no
		// phone.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the {@link Audio73098_PlaylistManager} to load the saved playlist.
	 * @param lifetime The maximum age in milliseconds of saved data that may be used.
	 */
	private void loadPlaylist(long lifetime) {
		Intent intent = new Intent("com.syteza.twiy6.Audio73098.PlaylistManager.action.LOAD", null, this, Audio73098_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73098_playlist.json");
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, handled by
		// PlaylistManagerReceiver.
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);
		startService(intent);
	}

	/**
	 * Fills in the Track Info fields from the item and the stream info, then shows the Track Info dialog.
	 * @param item the item the info belongs to
	 * @param info the stream info, or the empty stream info
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing the pending fields first means a later cancel of the progress dialog no longer
		// finds a task to cancel.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the Track Info dialog is shown, on the
					// UI thread.
					removeDialog(3);

					String status;
					// Compared by reference with StreamInfo.empty(), which callers pass for
					// failures and known-bad streams.
					if (info != null && info != StreamInfo.empty()) {
						String ln = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune", using the platform line separator.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + ln + ln + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Non-zero status reads as online; the status lines then list current and
						// unique listeners, peak, maximum and bitrate.
						status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ln +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ln +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + ln +
								getString(R.string.metadata_max_listeners, info.maxListeners) + ln +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}
					trackInfoShoutcast = status;
					// The tag fields are cleared so values from an earlier file do not appear
					// under a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// After a failed fetch the uri equals lastBadHtml, so the event is labelled
					// invalid.
					Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo() {
		pendingTask = null;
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

	private boolean isNewTrackInfo(String url) {
		// A null url counts as not new.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Updates the information shown in the GUI, including the play/pause button,
	 * the seekbar, the playing time, and the total time.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up again on every call, since onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service on another playlist, the controls show the idle state:
			// disabled bar, zero times, Play button and the no_track title.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it shows no_track, so
					// now-playing and error text from broadcasts stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// -1 from the service means no position or duration yet, shown as 0:00.
					int position = audioService.getCurrentPosition();
					String s;
					if (position != -1) {
						seekBar.setProgress(position);
						s = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						s = "0:00";
					}
					setTimeCurrent(s);
					position = audioService.getDuration();
					s = position != -1 ? TimeFormatter.format(position) : "0:00";
					setTimeTotal(s);
					// Starts the one-second poll while playing; progressUpdater stops rescheduling
					// once playback halts.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}

				// Seeks the player when the user drags the slider.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Changes from setProgress calls are ignored, so only the user's drags
						// seek.
						if (!fromUser || audioService == null)
							return;

						// Dragging while another playlist plays only moves the label, not the
						// player.
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				// The Pause button shows only while the service is playing this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void syncPlaylist(Playlist savedPlaylist) {
		// Gives the service the saved playlist after carrying over the service's position and
		// state, so a reloaded list keeps playing where it was.
		if (audioService != null && savedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// If the service is not playing our current playlist, it must be playing the saved one;
				// in that case the saved playlist takes over the index of the item the service is playing.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(savedPlaylist))
						return;
					// Example: the service's index 3 no longer holds the item it is playing, so
					// the item is looked up in the saved playlist, first as an item and then by
					// uri; -1 leaves the saved index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = savedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = savedPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					if (savedPlaylist.isValidIndex(index))
						savedPlaylist.setCurrentIndex(index);
				}
				// The saved playlist also takes the service's player state so rows show paused or
				// playing correctly.
				savedPlaylist.playerState = audioService.getState();
			}

			// Now set the current service's playlist = saved playlist.
			audioService.setPlaylist(savedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when bound, with a playlist, and the service holds the same playlist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.syteza.twiy6.Audio73098.PlaylistManager.action.SAVE", null, this, Audio73098_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73098_playlist.json");
		Playlist current = playlist;
		// The manager takes the playlist from its static holder, so it is set before the save
		// intent is sent.
		Audio73098_PlaylistManager.setCurrentPlaylist(current);
		startService(intent);
	}

	/**
	 * Gets the SharedPreferences file that stores the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		// Named preferences holding the shuffle and repeat modes, distinct from the activity
		// preferences used for the list position.
		return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets the text of the track title label and remembers it as the status text.
	 */
	private void setTrackTitle(String s) {
		// statusText is updated even when the title view cannot be found, so saved state and later
		// comparisons use the intended text.
		statusText = s;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * Sets the text for the Total Time label below the seekbar.
	 */
	private void setTimeTotal(String s) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	/**
	 * Sets the text for the Time Current label below the seekbar.
	 */
	private void setTimeCurrent(String s) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Starts playing the track at the specified index of the playlist.
	 */
	private void playTrack(int index) {
		// The playlist's current index moves first; the item is then taken from the adapter, and
		// with no adapter, item or service nothing is started.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service is given this playlist and told to play exactly this index.
			intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);

			startService(intent);

			// Clear the title view so updatePlaybackUi shows the new title.
			titleView = null;

			// Unbound, the same intent is used to bind, and onServiceConnected redraws the
			// controls; bound, they are redrawn now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Keeps the choice and track index while the user visits the system settings; the result
	 * returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, final int position) {
		pendingRequestCode = ringtoneType;
		pendingOption = position;
		int prompt = R.string.write_settings_permission_request;
		String message = getString(prompt);
		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						// Let the user grant the permission in the system settings.
						Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this app's package.
						settings.setData(Uri.parse("package:com.syteza.twiy6"));
						startActivityForResult(settings, 50);
						break;
					// The Cancel button shares this listener, so it lands in the default branch
					// and drops the pending request.
					default :
						// forget the pending request
						pendingRequestCode = -1;
						pendingOption = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// forget the pending request
				pendingRequestCode = -1;
				pendingOption = -1;
			}
		};
		showConfirmDialog(message, okHandler, cancelHandler);
	}

	/**
	 * Shows a dialog box with a specified message and the OK and Cancel buttons.
	 * @param message The String to display in the message area
	 * @param okListener The listener to handle the user's selection of OK or Cancel
	 * @param cancelListener The listener to handle the user cancelling the dialog by hitting the Back key
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// One listener serves both buttons, which tell themselves apart by the which argument.
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// <<< MENU AND DISPLAY METHODS >>>

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// Empty or null messages are not shown.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Handles the color setup for this activity.
	 *
	 * @param toolbarColor The toolbar color, applied to the music controls background; -1 if none.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 means no toolbar color; the status bar color is still passed to applyTheme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyTheme(statusBarColor);
	}

	private void applyTheme(int color) {
		// -1 takes the text color of the toolbar theme when that attribute resolves; otherwise
		// activeColor keeps its previous value.
		if (color == -1) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}
		// inactiveColor starts equal to activeColor and is derived from it when the toolbar theme
		// resolves.
		inactiveColor = activeColor;

		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), activeColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// The indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
		// tint them by mode later.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	private boolean canWriteSettings() {
		// Before Android M apps need no user grant to write system settings, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio73098_activity_title);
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
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				// Track Info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// trackInfoView is kept for onPrepareDialog and onSaveInstanceState; OK and cancel
				// both clear showingTrackInfo so it is not shown again after recreation.
				builder = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				return builder.create();

			case 3:
				// Progress dialog while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog;
						// with no task running the dialog just closes.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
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
	 * Is called by the Android system when the user responds to the permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone, notification and alarm choices passed by
		// setAsWithPermission; a grant retries that choice for the kept track index.
		switch (requestCode) {
			case 1 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingOption, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingOption, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingOption, RingtoneManager.TYPE_ALARM);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// forget the pending request
		pendingRequestCode = -1;
		// The pending request is dropped after every result, granted or not.
		pendingOption = -1;
	}

	/**
	 * Is called by the Android system when the system settings activity returns a result.
	 * @param requestCode the request code associated with the request to start the other activity
	 * @param resultCode the result code for this activity
	 * @param data the Intent returned by the other activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen; with the permission now granted the kept
		// choice goes on to the storage check, otherwise it is dropped.
		if (requestCode == 50) {
			// run the pending code
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingOption != -1) {
					setAsWithPermission(pendingRequestCode, pendingOption);
				}
			}
			else {
				// forget the pending request
				pendingRequestCode = -1;
				pendingOption = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step: with write-settings already granted, storage permission is checked
	 * before the ringtone service is called. Without it, a rationale dialog or a direct request is
	 * shown and the choice is finished in onRequestPermissionsResult.
	 */
	private void setAsWithPermission(int option, int position) {
		pendingRequestCode = option;
		pendingOption = position;
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, storage) != PackageManager.PERMISSION_GRANTED) {
			boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, storage);
			if (shouldShowRationale) {
				// Explain to the user why we need to write to storage
				int prompt = R.string.file_save_permission_request;
				String message = getString(prompt);
				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The kept choice doubles as the permission request code, so
								// onRequestPermissionsResult knows which type to set.
								ActivityCompat.requestPermissions(Audio73098.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							default :
								// forget the pending request
								pendingRequestCode = -1;
								pendingOption = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// forget the pending request
						pendingRequestCode = -1;
						pendingOption = -1;
					}
				};
				showConfirmDialog(message, okHandler, cancelHandler);
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, option);
			return;
		}

		// Storage already granted: the choice is carried out at once and the pending request
		// cleared.
		switch (option) {
			case 1 :
				setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2 :
				setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3 :
				setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default :
				break;
		}

		// forget the pending request
		pendingRequestCode = -1;
		pendingOption = -1;
	}

	private boolean isFileCached(final String fromUri) {
		AudioCacheService service = audioCacheService;
		// True only for a bound cache service and a non-empty name whose path from the service
		// exists on disk.
		return service != null && fromUri != null && fromUri.length() > 0 && new File(service.getFilePath(fromUri)).exists();
	}

	@Override
	public final void onTrackClick(int trackIdx) {
		// Negative indices from the adapter are ignored.
		if (trackIdx < 0)
			return;

		playTrack(trackIdx);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio73098");
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIdx) {
		// Set up the values for the context menu
		if (playlist == null || !playlist.isValidIndex(trackIdx))
			return;

		// Each entry's item id is the track index and its group id is the action: 6 Track Info, 1
		// ringtone, 2 notification, 3 alarm, 4 share.
		AudioItem item = playlist.getItem(trackIdx);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIdx, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on phone-capable devices.
		if (ringtoneAllowed && hasPhoneService())
			menu.add(1, trackIdx, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, trackIdx, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, trackIdx, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, trackIdx, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index; -1 goes to the superclass.
		int trackIdx = item.getItemId();
		if (trackIdx == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIdx);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Track Info shows the progress dialog, whose preparation in onPrepareDialog
					// starts the fetch for this item.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId) {
			case 1 :
				if (ringtoneAllowed) {
					// Setting a sound needs write-settings permission first; setAsWithPermission
					// then handles storage permission.
					if (canWriteSettings())
						setAsWithPermission(1, trackIdx);
					else
						requestWriteSettingsPermission(1, trackIdx);
					return true;
				}
				break;
			case 2 :
				if (notificationAllowed) {
					if (canWriteSettings())
						setAsWithPermission(2, trackIdx);
					else
						requestWriteSettingsPermission(2, trackIdx);
					return true;
				}
				break;
			case 3 :
				if (alarmAllowed) {
					if (canWriteSettings())
						setAsWithPermission(3, trackIdx);
					else
						requestWriteSettingsPermission(3, trackIdx);
					return true;
				}
				break;
			case 4 :
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIdx);
						if (audioItem != null) {
							String s = describeItem(audioItem);
							// Share falls back to the color name of themeId when the description
							// is empty.
							if (s.length() == 0) {
								String color = AppColors.getColorName(this, themeId);
								s = getString(R.string.listening_to, color);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Download and play: a PendingIntent to the service's PLAY action, carrying the index,
			// playlist id and a load intent for the saved playlist, is given to the cache service
			// to fire when the download is ready.
			case 11 :
				// Download and play when ready
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIdx);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent takes a fresh request code, since PendingIntents
						// whose intents differ only in extras would otherwise be treated as the
						// same one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent service = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIdx);
						service.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							service.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						service.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73098_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							service.putExtra("com.syteza.twiy6.extra.TITLE", title);
						}
						Intent loadIntent = Audio73098_PlaylistManager.createLoadIntent(this, "Audio73098_playlist.json");
						service.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, service, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						}
						else {
							// Unbound, the cache service is started with a DOWNLOAD intent that
							// carries the uri and the autoplay PendingIntent.
							intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
							intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio73098");
					}
				}
				break;
			// Download only: the bound cache service queues it, or a DOWNLOAD intent with autoplay
			// off is sent.
			case 12 :
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIdx);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
							return true;
						}
						intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			// Cancelling a download needs the bound cache service.
			case 13 :
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIdx);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Both play groups start the chosen track the same way as a row click.
			case 14 :
			case 15 :
				playTrack(trackIdx);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio73098");
				break;
			// Pause and stop act only when the track is the current one in the service's playlist;
			// otherwise nothing is sent.
			case 16 :
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17 :
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18 :
				// Back to the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track is rewound in the player and its stored progress reset;
					// any other track only has its stored progress reset, which needs the cache
					// service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIdx)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(trackIdx), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIdx), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes to the bound cache service, or as a DELETE intent when unbound.
			case 19 :
				// Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIdx);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}

		// Groups that fell through, such as a disallowed ringtone choice, still report the item as
		// handled.
		return true;
	}

	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlink() {
		// Stopping needs the time label so it can be made visible again; a pause blink never
		// leaves it hidden.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Expands the playlist using a PlaylistManager service. The service will send the intent that the expansion is complete. */
	private void expandPlaylist() {
		// Start the PlaylistManager service to expand the playlist.
		Intent intent = new Intent("com.syteza.twiy6.Audio73098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73098_PlaylistManager.class);

		// The manager is handed a playlist with this path, the stored modes and this class as
		// owner, and gets the resource array ids to fill it from.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio73098/playlist_490642_529499_73098";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio73098_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73098_track_files);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73098_track_titles);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73098_track_descriptions);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73098_track_types);

		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73098_playlist.json");
		// The manager is asked to save after expanding, so PLAYLIST_EXPANDED needs no separate
		// save.
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an expanding error arrives.
		startRefreshAnimation();
	}

}
