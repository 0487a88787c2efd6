/*
 * Shows a list of audio tracks with player controls, driving a bound audio service and a bound
 * cache service and reacting to their local broadcasts. onCreate either builds the playlist at
 * once from resource arrays or asks the playlist manager service to load or expand it; the
 * manager's broadcasts then install the list in the adapter and hand it to the audio service.
 * Taps, control buttons and context menu items become intents sent to the audio, cache or ringtone
 * services, and state broadcasts update the seek bar, title and play/pause buttons. Shuffle and
 * repeat modes persist in shared preferences and are copied into the playlist and the service.
 * Services and receivers are bound in onStart and released in onStop, so both must stay paired.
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
import android.graphics.drawable.Drawable;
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

import com.syteza.htmlarchive.AudioService.PlaybackState;
import com.syteza.htmlarchive.CacheItem.CacheState;
import com.syteza.htmlarchive.Playlist.RepeatMode;
import com.syteza.htmlarchive.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio73105 extends AndromoActivity implements View.OnClickListener,
	TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{

//
// CACHE SERVICE
//

	/**
	 * An asynchronous task that ensures that the contents of the cache and the playlist are consistent.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, cache service and audio service the task reads.
		 * doInBackground dereferences it with no null check, so it must be assigned before the
		 * task is executed.
		 */
		Audio73105 activity;

		/**
		 * Walks the playlist and reconciles each item's cache record with the files on disk and,
		 * when the audio service is bound, with the player's state. It returns a Boolean that
		 * onPostExecute uses to decide whether the list needs redrawing. It runs on a background
		 * thread and stops between items once cancelled.
		 */
		@Override
		protected Object doInBackground( Object ... params )
		{
			// Set whenever a cache record is changed, so the list is redrawn only when something
			// visible may differ.
			boolean dataChanged = false;

			if ( activity.playlist != null && activity.cacheService != null )
			{
				// networkAvailable gates the file checks below: when it is false, every item
				// flagged as cached has its flag cleared and every DOWNLOADED item is reset to
				// NONE. cachingAllowed only gates whether queued downloads start.
				boolean networkAvailable = NetworkState.isWifi();
				boolean cachingAllowed = NetworkState.isConnected();

				if ( activity.audioService != null )
				{
					// The service's current item is compared only when the service plays this same
					// playlist; otherwise an empty item stands in, so no row is treated as the
					// current track.
					final boolean isActive = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();

					// isCancelled is checked on each pass, so cancel(true) from onStop ends the
					// walk before the next item.
					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;

						String itemUri = item.uri;
						boolean isCurrentItem = item.isSameAs( currentItem );

						// Only items that already have a cache record are reconciled here; items
						// without one still reach the playback-state update further down.
						if ( activity.cacheService.hasItem( itemUri ) )
						{
							CacheItem cacheItem = activity.cacheService.getItem( itemUri );
							// An item flagged as cached whose file can't be confirmed loses the
							// flag, so the list stops showing it as available offline.
							if ( cacheItem.cached )
							{
								if ( !( networkAvailable && activity.cacheFileExists( cacheItem.fileName ) ) )
								{
									// If the file does not exist, reset the flag
									activity.cacheService.setItemFlag( itemUri, false );
									dataChanged = true;
								}
							}
							else if ( cacheItem.state == CacheState.DOWNLOADED )
							{
								if ( networkAvailable && activity.cacheFileExists( cacheItem.fileName ) )
								{
									// If we find it, set the flag
									activity.cacheService.setItemFlag( itemUri, true );
								}
								else
								{
									// If we don't find it, dispose of it
									activity.cacheService.setItemStatus( itemUri, CacheState.NONE );
								}
								dataChanged = true;
							}

							CacheState status = cacheItem.state;
							// A queued item is downloaded only while connected and only if it is
							// cacheable and not a live stream, so streams never enter the download
							// queue from here.
							if ( cachingAllowed && status == CacheState.QUEUED )
							{
								if ( item.isCacheable() && !item.type.isLiveStream() )
									activity.cacheService.downloadItem( item.uri );
							}
							else if ( status == CacheState.PLAYING || status == CacheState.STREAMING )
							{
								// If the item is not playing, stop it
								if ( !isActive || !isCurrentItem )
								{
									activity.cacheService.setItemStatus( itemUri, CacheState.STOPPED );
									dataChanged = true;
								}
							}
						}

						// The current item's status mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. Any other player state leaves the record
						// untouched.
						if ( isActive && isCurrentItem )
						{
							if ( activity.audioService.isPlaying() )
							{
								CacheState newStatus = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								activity.cacheService.setItemStatus( itemUri, newStatus );
								dataChanged = true;
							}
							else if ( activity.audioService.isPaused() )
							{
								CacheState newStatus = CacheState.PAUSED;
								activity.cacheService.setItemStatus( itemUri, newStatus );
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file reconciliation runs; no
					// downloads are started and no playback states are written.
					int trackCount = activity.playlist.size();

					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;

						String itemUri = item.uri;

						if ( activity.cacheService.hasItem( itemUri ) )
						{
							CacheItem cacheItem = activity.cacheService.getItem( itemUri );
							if ( cacheItem.cached )
							{
								if ( !( networkAvailable && activity.cacheFileExists( cacheItem.fileName ) ) )
								{
									// If the file doesn't exist any more, reset the flag
									activity.cacheService.setItemFlag( itemUri, false );
									dataChanged = true;
								}
							}
							else if ( cacheItem.state == CacheState.DOWNLOADED )
							{
								if ( networkAvailable && activity.cacheFileExists( cacheItem.fileName ) )
								{
									// If we find it, set the flag
									activity.cacheService.setItemFlag( itemUri, true );
								}
								else
								{
									// If we don't find it, dispose of it
									activity.cacheService.setItemStatus( itemUri, CacheState.NONE );
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if ( activity.playlist != null )
			{
				AudioCacheService service = activity.cacheService;
			}

			// The result is boxed so it can travel through the untyped AsyncTask result into
			// onPostExecute.
			return new Boolean( dataChanged );
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread. The whole list is redrawn, and only when the task wasn't
		 * cancelled, a record changed and the list view exists.
		 */
		@Override
		protected void onPostExecute( Object result )
		{
			Boolean changed = (Boolean) result;
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

//
// UI
//

	// Interface constants

	private static boolean enabled = true;

	/** The track info dialog. */
	private static final int TRACK_INFO_DIALOG_ID = 2;

	/** The progress dialog shown while track info is retrieved. */
	private static final int TRACK_INFO_LOADING_DIALOG_ID = 3;

	// User interface

	private int toolbarSwatch;

	/** A list showing the tracks */
	protected RecyclerView recyclerView;
	/** Used with the RecyclerView */
	protected LinearLayoutManager layoutManager;

	/** Used to display the current track name */
	private TextView titleView;

	/** The last text we put in the track title. */
	private String statusText;

	/** Used to display the current time */
	private TextView currentTimeView;

	/** Used to display the total time */
	private TextView totalTimeView;

	/** Used to show, modify and monitor playback time */
	private SeekBar seekBar;

	/** The info view displayed as an alert box. */
	private View trackInfoView;

	/** Used to do theme-related stuff */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set when the activity hands over state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/** Used to display the play button in the music controls */
	private ImageButton playButton;

	/** Used to display the pause button in the music controls */
	private ImageButton pauseButton;

	/** Posts UI work to the main thread */
	private final Handler handler = new Handler();

	/** The rotation of the display when the activity was created. */
	private int displayRotation = -1;

//
// PLAYLIST DATA
//

	private Playlist playlist;

	/**
	 * True when the playlist comes from the playlist manager rather than being built directly in
	 * onCreate; it enables the load, expand and save requests in onCreate, onRestart and onStop
	 * and is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh action found when the menu is created; null before that or when refresh isn't
	 * offered. The refresh animation methods expand or collapse its action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoTask pendingTask;
	/**
	 * The running track info task. The loading dialog's cancel listener and onDestroy cancel it;
	 * the result callbacks set it back to null once they deliver.
	 */
	TrackInfoTask2 loadTask;

	/** An internal link whose track info request yielded invalid data */
	volatile String lastBadHtml;

	// Track info mechanism

	/** The active AudioItem whose track title is being retrieved. */
	AudioItem pendingItem;

	/**
	 * When true, track 0 is played as soon as both a playlist and the audio service are available,
	 * from refreshAdapter or onServiceConnected. onCreate starts it as false.
	 */
	private boolean autoPlayPending;
	/** The track to autoplay after refreshing the playlist. */
	private int autoPlayTrack = -1;

	/**
	 * True while the track info dialog is open; stored in the saved state and cleared by the
	 * dialog's OK and cancel listeners. onPrepareDialog fills the info view only while it is true.
	 */
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the track info text, saved with the instance state and reapplied after the
	 * dialog is laid out; new info resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Records that a refresh animation was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and kept in the saved state.
	 */
	private boolean refreshNeeded;

//
// BUNDLE KEYS
//

	/** An internal link whose track info request yielded invalid data */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	/** Indicates that the track info window is being shown. */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

	/** The item whose track info is being retrieved. */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

	/** The vertical scroll position of the track info. */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	/** The title of the current item whose track title is being retrieved. */
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

	/** The album of the current item whose track title is being retrieved. */
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

	/** The song author of the current item whose track title is being retrieved. */
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

	/** The song year of the current item whose track title is being retrieved. */
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

	/** The Shoutcast information of the current stream whose track title is being retrieved. */
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

	/** The description of the current item whose track title is being retrieved. */
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	/** Indicates that the action item in the toolbar should be spinning. */
	private static final String PROGRESS_ON_READY_KEY = "StartProgressWhenActionReady";

	/** Indicates that the refresh action item should be instantiated. */
	private static final String REFRESH_REQUEST_KEY = "NeedRefreshAction";

	/** Indicates that the playlist can be expanded. */
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/** The current track status text. */
	private static final String STATUS_TEXT_KEY = "StatusText";

//
// STATIC CONSTANTS
//

	/** Analytics event type name. */
	private static String getEventName()
	{
		// "Audio".toLowerCase() gives "audio", so the name returned is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

//
// RUNTIME DATA (DO NOT SAVE)
//

	private int activeColor = -0x20000001;
	/**
	 * Both tints start at the same value; applyThemeColors, called at the end of onCreate and when
	 * the toolbar swatch arrives, may replace them before the icons are tinted.
	 */
	private int inactiveColor = -0x20000001;

//
// TRANSIENT DATA
//

	// Audio service mechanism

	/** AudioService agent */
	private AudioService audioService;

	/** Indicates whether the player service is bound to this activity. */
	private boolean serviceBound = false;

	/** Indicates that we made a bind request. */
	private boolean bindRequested = false;

	/** Receives messages from the AudioService. */
	private AudioServiceReceiver audioReceiver;

	/** Receives messages from the PlaylistManager. */
	private PlaylistManagerReceiver playlistReceiver;

	/** Receives messages from the SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;

	/** Delivers local broadcasts to the receivers. */
	private LocalBroadcastManager broadcastManager;

	/** CacheService agent */
	private AudioCacheService cacheService;

	/** Indicates whether the cache service is bound to this activity. */
	private boolean cacheBound;

	/**
	 * onStop cancels it with interruption and drops the reference, so a running sync halts at its
	 * next cancellation check once the cache service is unbound.
	 */
	private CacheSyncTask syncTask;

	// Preferences

	/** The preferred playback engine */
	private PlayerType playerType = PlayerType.STREAM;

	/** Indicates whether setting ringtones is offered. */
	private boolean ringtoneEnabled = true;

	/** Indicates whether setting notification sounds is offered. */
	private boolean notificationEnabled = true;

	/** Indicates whether setting alarm sounds is offered. */
	private boolean alarmEnabled = true;

	/** Indicates whether sharing sounds is offered. */
	private boolean shareEnabled = true;

	/** Indicates whether the share menu button is always shown. */
	private boolean shareMenuEnabled = true;

	/** A reference to the current open toast */
	private Toast toast = null;

	/** The color used by this activity to decorate various items. */
	int accentColor = -1;

	/** The pending permission request type */
	private int permRequestCode = -1;

	/** The list index for the pending permission request */
	private int permRequestArg = -1;

//
// HELPER METHODS
//

	/**
	 * Save the current playback state.
	 */
	private void savePlaybackState()
	{
		// Nothing is saved until the list's layout manager exists. The keys written here are read
		// back by refreshAdapter ("listIndex") to restore the scroll position.
		if ( layoutManager != null )
		{
			// Save the position of the list
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, for example with an empty list, 0 is stored so the
			// restore scrolls to the top.
			if ( firstPosition == RecyclerView.NO_POSITION )
				firstPosition = 0;

			// Save the current position and track
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			// Uses the activity's own private preferences, separate from the mode preferences
			// returned by getAppPreferences.
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstPosition );

					// The player state is stored by enum name and the current track by index; with
					// no playlist only the scroll position is written.
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the play and pause button icons.
	 *
	 * Only the play or the pause button, never both, can be visible at any time.
	 */
	private void updatePlayPauseButtons( boolean playerActive )
	{
		// The pause button shows only when the caller says the player is active and the service is
		// playing this activity's playlist. For example, if the service plays a different
		// playlist, the play button is shown even while audio is heard.
		boolean playing = playerActive && isPlaybackActive();

		// Button views are looked up lazily and cached in fields; onCreate fills the same fields.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	// Analytics report constants

	/** The app type to send to Analytics. */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/** The title of the activity to send to Analytics. */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio73105_activity_title );
	}

	@Override
	protected boolean isParentReachable()
	{
		String level = "material";
		return themeHelper.isReachable( this, level );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The names of the activity classes to which this activity could potentially return.
	 */
	@Override
	public String [] getParentClassNamesArray()
	{
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Called when the theme color swatch is ready.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatch, int accent )
	{
		// -1 means no swatch is available, so the controls' background is left as it is. The
		// accent is passed on even then, and applyThemeColors treats -1 as a request to use the
		// toolbar theme's text color.
		if ( swatch != -1 )
		{
			this.toolbarSwatch = swatch;

			// Set UI color according to the swatch color
			LinearLayout llayt = (LinearLayout) findViewById( R.id.music_controls );
			if ( llayt != null )
			{
				llayt.setBackgroundColor( this.toolbarSwatch );
			}
		}

		// The accent arrives together with the swatch and is passed on so the controls are tinted
		// to match the new background.
		applyThemeColors( accent );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	// Android lifecycle methods

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Kept for registering and unregistering the three local receivers in onStart and onStop.
		this.broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio73105_activity_title );

		// The controls are inflated from a stub. With NO_ID as the inflated id, the inflated root
		// keeps the id set in its own layout, which later lookups of the music controls rely on.
		ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
		if ( viewStub != null )
		{
			// Inflate the music controls at runtime
			viewStub.setLayoutResource( R.layout.music_controls );
			viewStub.setInflatedId( View.NO_ID );

			View userControls = viewStub.inflate();
			if ( userControls == null )
			{
				viewStub.setVisibility( View.GONE );
			}
		}
		// Each control routes its clicks to onClick; a control missing from the layout is skipped.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		// Init the recycler view
		recyclerView = (RecyclerView) findViewById( R.id.recycler );

		// Improve performance if we know that changes are not due to child data changes
		recyclerView.setHasFixedSize( true );

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Use the theme's accent color
		if ( this.accentColor == -1 )
			this.accentColor = AppColors.getDefaultColor( this );

		// Restore instance state
		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true if the info dialog was open or an item's info was being
		// fetched. It decides the maximum playlist age passed to loadPlaylist below.
		if ( savedInstanceState != null )
		{
			gettingTrackInfo = savedInstanceState.getBoolean( SHOWING_TRACK_INFO_KEY );
			this.trackInfoShowing = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML_KEY );
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable( GETTING_TRACK_INFO_KEY );
			if ( this.pendingItem != null )
				gettingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString( TRACK_INFO_TITLE_KEY );
			this.trackInfoAlbum = savedInstanceState.getString( TRACK_INFO_ALBUM_KEY );
			this.trackInfoArtist = savedInstanceState.getString( TRACK_INFO_ARTIST_KEY );
			this.trackInfoYear = savedInstanceState.getString( TRACK_INFO_YEAR_KEY );
			this.trackInfoShoutcast = savedInstanceState.getString( TRACK_INFO_SHOUTCAST_KEY );
			this.trackInfoDescription = savedInstanceState.getString( TRACK_INFO_DESCRIPTION_KEY );
			this.trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );
			this.statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
			// Restoring the status text also redraws the title view at once.
			if ( this.statusText != null )
				setTrackTitle( this.statusText );
			this.progressOnReady = savedInstanceState.getBoolean( PROGRESS_ON_READY_KEY );
			this.refreshNeeded = savedInstanceState.getBoolean( REFRESH_REQUEST_KEY );
			this.playlistExpandable = savedInstanceState.getBoolean( PLAYLIST_EXPANDABLE_KEY );
		}
		else
		{
			gettingTrackInfo = false;
		}

		// The caller may have asked that a specific track be played
		final Intent intent = this.getIntent();
		if ( intent != null )
		{
			// -1 means no specific track was requested. A non-negative value is played once the
			// playlist and service are both ready.
			this.autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		this.autoPlayPending = false;

		// When the playlist manager isn't busy, an expandable list is requested from it; otherwise
		// the playlist is built synchronously from the resource arrays.
		if ( !Audio73105_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio73105_track_types,
				R.array.Audio73105_track_files );
			if ( this.playlistExpandable )
			{
				this.refreshNeeded = true;
				// Accept a playlist up to one day old unless track info is pending
				loadPlaylist( !this.trackInfoShowing && !gettingTrackInfo ? 86400000L : 0L );
			}
			else
			{
				// Builds the list from the four parallel resource arrays with the current shuffle
				// and repeat modes and this class's name as owner, then attaches it to the list
				// through refreshAdapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio73105/playlist_490642_529499_73105";
				Playlist.PlaylistExpander tracks = expander.addTracks( this, R.array.Audio73105_track_files,
					R.array.Audio73105_track_titles, R.array.Audio73105_track_descriptions,
					R.array.Audio73105_track_types );
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				this.playlist = tracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy, a fresh start still decides whether the refresh item is
			// needed; a restored start keeps the values read from the bundle.
			if ( savedInstanceState == null )
			{
				this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio73105_track_types, R.array.Audio73105_track_files );
			}

			// A running expansion shows the spinning refresh item; if the menu doesn't exist yet,
			// progressOnReady defers the animation.
			if ( Audio73105_PlaylistManager.isExpanding( this ) )
			{
				startRefreshAnimation();
			}
		}

		// The activity is controlling volume
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Init the content ad
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Get current display rotation
		Display d = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		// The rotation is recorded at creation; getDefaultDisplay may return null, in which case
		// the field stays -1.
		if ( d != null )
		{
			this.displayRotation = d.getRotation();
		}

		// Tints the controls with the theme's colors before any toolbar swatch arrives.
		applyThemeColors( -1 );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The content ad is loaded again when the base class signals a delayed load.
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// The item is parcelled so that a recreated activity knows a track info request was in
		// progress.
		if ( this.pendingItem != null )
		{
			outState.putParcelable( GETTING_TRACK_INFO_KEY, this.pendingItem );
		}
		outState.putString( LAST_BAD_HTML_KEY, this.lastBadHtml );
		outState.putBoolean( SHOWING_TRACK_INFO_KEY, this.trackInfoShowing );
		// The scroll offset is read from the live view only while the dialog is open; otherwise
		// the key is absent and onCreate falls back to 0.
		if ( this.trackInfoShowing && this.trackInfoView != null )
		{
			View scrollview = this.trackInfoView.findViewById( R.id.scrollview );
			if ( scrollview != null )
			{
				this.trackInfoScrollY = scrollview.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY );
			}
		}
		outState.putString( TRACK_INFO_TITLE_KEY, this.trackInfoTitle );
		outState.putString( TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum );
		outState.putString( TRACK_INFO_ARTIST_KEY, this.trackInfoArtist );
		outState.putString( TRACK_INFO_YEAR_KEY, this.trackInfoYear );
		outState.putString( TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast );
		outState.putString( TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription );
		outState.putBoolean( PROGRESS_ON_READY_KEY, this.progressOnReady );
		outState.putBoolean( REFRESH_REQUEST_KEY, this.refreshNeeded );
		outState.putBoolean( PLAYLIST_EXPANDABLE_KEY, this.playlistExpandable );
		outState.putString( STATUS_TEXT_KEY, this.statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags the hand-over before delegating; onPause clears the flag again.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Update preferences if needed
		this.playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service unless we already did
		if ( !this.serviceBound && !this.bindRequested )
		{
			this.bindRequested = true;
			// The bind intent carries the start action and player type 0; BIND_AUTO_CREATE creates
			// the service if it isn't running.
			Intent intent = new Intent( "com.syteza.twiy6.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
			bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on every start; onStop unbinds it unconditionally, so the two
		// calls must stay paired.
		bindService( new Intent( this, AudioCacheService.class ), this.cacheConnection, Context.BIND_AUTO_CREATE );

		// Start listening to the audio service
		if ( this.audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.syteza.twiy6.broadcast.STATE_CHANGED" );
			filter.addAction( "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.syteza.twiy6.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.syteza.twiy6.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.syteza.twiy6.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioReceiver = new AudioServiceReceiver();
			if ( this.audioReceiver != null )
				this.broadcastManager.registerReceiver( this.audioReceiver, filter );
		}

		// Start listening to the ringtone service
		if ( this.ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.syteza.twiy6.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if ( this.ringtoneReceiver != null )
				this.broadcastManager.registerReceiver( this.ringtoneReceiver, filter );
		}

		// Start listening to the playlist manager
		if ( this.playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistReceiver = new PlaylistManagerReceiver();
			if ( this.playlistReceiver != null )
				this.broadcastManager.registerReceiver( this.playlistReceiver, filter );
		}

		// Make sure the list and player are synced
		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed lists react on restart. A finished expansion triggers a new expand
		// request and returns; a saved list is reloaded with the one-day limit (86400000 ms).
		if ( this.playlistExpandable )
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio73105_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the current state
		savePlaybackState();

		this.retainingConfig = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved unless the manager is already saving or expanding it, so a save isn't
		// queued over a running one.
		if ( this.playlistExpandable && !Audio73105_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		if ( this.syncTask != null )
		{
			this.syncTask.cancel( true );
			this.syncTask = null;
		}

		// A pending bind is unbound too. bindRequested is reset so the next onStart binds again.
		if ( this.serviceBound || this.bindRequested )
		{
			unbindService( this.playerConnection );

			this.serviceBound = false;
			this.bindRequested = false;
		}
		unbindService( this.cacheConnection );
		this.cacheBound = false;
		// The reference is dropped so no code uses the cache service after it is unbound.
		this.cacheService = null;

		if ( this.audioReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.audioReceiver );
			this.audioReceiver = null;
		}

		if ( this.ringtoneReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.ringtoneReceiver );
			this.ringtoneReceiver = null;
		}

		if ( this.playlistReceiver != null )
		{
			this.broadcastManager.unregisterReceiver( this.playlistReceiver );
			this.playlistReceiver = null;
		}

		// Reset the track title and Seekbar
		this.titleView = null;
		this.seekBar = null;
		stopBlinking();

		// Reset the progress bar; this will be set again in onCreateOptionsMenu
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A track info task still running is cancelled so its callback doesn't reach a destroyed
		// activity.
		if ( this.loadTask != null )
		{
			this.loadTask.cancel( true );
			this.loadTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 50 is the one used when opening the system write-settings screen. If
		// permission is now granted and a ringtone request is pending, the flow continues with the
		// storage permission step; otherwise the pending request is dropped.
		switch ( requestCode )
		{
			case 50 : // Returned from the write settings screen
				if ( canWriteSettings() )
				{
					if ( this.permRequestCode != -1 && this.permRequestArg != -1 )
					{
						setRingtoneWithPermission( this.permRequestCode, this.permRequestArg );
					}
				}
				else
				{
					// Reset the permission request
					this.permRequestCode = -1;
					this.permRequestArg = -1;
				}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Interface: TrackClickListener
	@Override
	public void onTrackClick( int index )
	{
		// Negative indexes, which mean no valid row, are ignored.
		if ( index < 0 )
			return;

		playTrack( index );

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent( "Audio", "Play", "Audio73105" );
	}

	// Interface: OnClickListener

	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();
			// Play hands the list to the service and starts it at the list's current index, or 0
			// without a list. The service's start index is reset to 0 first.
			if ( id == R.id.play )
			{
				if ( this.audioService != null )
				{
					this.audioService.setPlaylist( this.playlist );

					this.audioService.startIndex = 0;
					Intent intent = new Intent( this.audioService.getPlayAction(), null, this,
						this.audioService.getClass() );
					intent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent( "Audio", "Play", "Audio73105" );
				}
			}
			else if ( id == R.id.pause )
			{
				if ( this.audioService != null )
				{
					Intent intent = new Intent( this.audioService.getPauseAction(), null, this,
						this.audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( this.audioService != null )
				{
					Intent intent = new Intent( this.audioService.getStopAction(), null, this,
						this.audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// While the service plays this list, previous and next are sent to the service.
				// Otherwise only the list's cursor moves and the rows are redrawn, so no audio
				// starts.
				if ( isPlaybackActive() )
				{
					Intent intent = new Intent( this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass() );
					startService( intent );
				}
				else if ( this.playlist != null )
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlaybackActive() )
				{
					Intent intent = new Intent( this.audioService.getNextAction(), null, this,
						this.audioService.getClass() );
					startService( intent );
				}
				else if ( this.playlist != null )
				{
					this.playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL. The message is shown as a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if ( shuffleMode == ShuffleMode.SEQUENTIAL )
				{
					String msg = getString( R.string.audio_shuffle_is_on );
					setShuffleMode( ShuffleMode.SHUFFLE, msg );
				}
				else
				{
					String msg = getString( R.string.audio_shuffle_is_off );
					setShuffleMode( ShuffleMode.SEQUENTIAL, msg );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch ( repeatMode )
				{
					case OFF :
					{
						String msg = getString( R.string.repeating_current_song );
						setRepeatMode( RepeatMode.ONE_TRACK, msg );
					}
					break;
					case ONE_TRACK :
					{
						String msg = getString( R.string.repeating_all_songs );
						setRepeatMode( RepeatMode.ALL_TRACKS, msg );
					}
					break;
					case ALL_TRACKS :
					{
						String msg = getString( R.string.repeat_is_off );
						setRepeatMode( RepeatMode.OFF, msg );
					}
					break;
					default :
						break;
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Checks the submenu entries that match the current shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMenu != null )
		{
			SubMenu subShuffle = shuffleMenu.getSubMenu();
			if ( subShuffle != null )
			{
				MenuItem c = subShuffle.findItem(
					getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if ( c != null )
				{
					c.setChecked( true );
				}
			}
		}

		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
		if ( repeatMenu != null )
		{
			SubMenu subRepeat = repeatMenu.getSubMenu();
			if ( subRepeat != null )
			{
				RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted mode check the "off" entry.
				int repeatId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case ONE_TRACK :
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						repeatId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				MenuItem c = subRepeat.findItem( repeatId );
				if ( c != null )
				{
					c.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// If this is a sharing-enabled app, make sure the menu item is always visible
		if ( this.shareMenuEnabled )
		{
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null )
			{
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( item != null )
				{
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Look for a refresh item
		if ( this.refreshNeeded )
		{
			this.refreshItem = menu.findItem( R.id.refresh );

			// Make the item look busy if a refresh is in progress
			if ( this.progressOnReady )
				startRefreshAnimation();
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Delegates to a three-argument overload of the base class with the inflater and menu.
		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * Called when an item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// The shuffle cases leave handled false, so those items are also passed to the superclass
		// after the mode changes.
		boolean handled = false;

		int itemId = item.getItemId();
		switch ( itemId )
		{
			case R.id.shuffle_mode_off:
			{
				ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode( newMode, null );
			}
			break;

			case R.id.shuffle_mode_on:
			{
				ShuffleMode newMode = ShuffleMode.SHUFFLE;
				setShuffleMode( newMode, null );
			}
			break;

			// Repeat items change the mode only when a playlist exists; without one they go to the
			// superclass.
			case R.id.repeat_mode_off:
				if ( this.playlist != null )
				{
					RepeatMode newMode = RepeatMode.OFF;
					setRepeatMode( newMode, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( this.playlist != null )
				{
					RepeatMode newMode = RepeatMode.ONE_TRACK;
					setRepeatMode( newMode, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( this.playlist != null )
				{
					RepeatMode newMode = RepeatMode.ALL_TRACKS;
					setRepeatMode( newMode, null );
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt by the manager.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent( "Audio", "Refresh", "Audio73105" );
				Analytics.trackEvent( "Audio", "Refresh", null );
				handled = true;
				break;

			case R.id.goto_current_track:
				// Scrolls only when the list has a valid current index; otherwise a toast explains
				// there is no current track.
				if ( this.playlist != null && this.playlist.isValidIndex( this.playlist.getCurrentIndex() ) )
				{
					this.recyclerView.scrollToPosition( this.playlist.getCurrentIndex() );
				}
				else
				{
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
				handled = true;
				break;

			case R.id.share:
			{
				// Build the text for the current song, if there is one
				String shareText = "";

				// When the service has a track, the text is the "listening to" line built from its
				// now-playing text, followed by the track's URI if the item is shareable. For
				// example, now-playing "Song" with a shareable URI u gives the formatted line, a
				// space, then u.
				if ( this.audioService != null && this.audioService.hasTrack() )
				{
					String now = this.audioService.getNowPlayingText();
					if ( now != null && now.length() > 0 && !now.equals( getString( R.string.no_track ) ) )
					{
						shareText = getString( R.string.listening_to, now );
					}

					AudioItem track = this.audioService.getCurrentItem();
					if ( track != null && track.isShareable() )
					{
						if ( shareText.length() > 0 )
							shareText += " ";

						shareText += track.uri;
					}
				}
				else if ( this.playlist != null && this.playlist.getCurrentIndex() != -1 )
				{
					shareText = buildNowPlayingText( this.playlist.getCurrentItem() );
				}

				// Replace empty strings with a generic message
				if ( shareText.length() == 0 )
					shareText = getString( R.string.listening_to, AppColors.getColorName( this, this.accentColor ) );

				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( intent );

				handled = true;
				break;
			}

			case R.id.stop:
				// Stop is sent only when the service is known, but the item counts as handled
				// either way.
				if ( this.audioService != null )
				{
					Intent intent = new Intent( this.audioService.getStopAction(), null, this,
						this.audioService.getClass() );
					startService( intent );
				}

				handled = true;
				break;

			default :
				break;
		}

		if ( !handled )
			return super.onOptionsItemSelected( item );

		return true;
	}

	// Interface: TrackMenuListener
	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int index )
	{
		// Each action's group id encodes the action and its item id carries the track index;
		// onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share.
		if ( this.playlist != null && this.playlist.isValidIndex( index ) )
		{
			AudioItem item = this.playlist.getItem( index );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );

				// NOTE: The group ID is needed
				menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry appears only on devices with telephony.
			if ( this.ringtoneEnabled && hasCellularService() )
				menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
			if ( this.notificationEnabled )
				menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
			if ( this.alarmEnabled )
				menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
			if ( this.shareEnabled )
				menu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the track index set when the menu was built; -1 goes to the superclass.
		final int index = item.getItemId();
		if ( index != -1 )
		{
			int groupId = item.getGroupId();
			if ( groupId != 6 )
			{
				switch ( groupId )
				{
					case 1 : // Set ringtone
					case 2 : // Set notification tone
					case 3 : // Set alarm tone
						// The enable flag is checked again for the chosen group. Write-settings
						// permission is needed first; storage permission is then handled in
						// setRingtoneWithPermission.
						if ( groupId == 1 && this.ringtoneEnabled || groupId == 2 && this.notificationEnabled
							|| groupId == 3 && this.alarmEnabled )
						{
							if ( canWriteSettings() )
							{
								setRingtoneWithPermission( groupId, index );
							}
							else
							{
								// Show a permission request
								requestWriteSettingsPermission( groupId, index );
							}
							return true;
						}
						break;

					case 4 : // Share sound item
						// Shares a single track's "listening to" line; a missing playlist or item
						// produces a toast instead.
						if ( this.shareEnabled )
						{
							Intent intent = null;

							if ( this.playlist != null )
							{
								AudioItem track = this.playlist.getItem( index );
								if ( track != null )
								{
									String shareText = buildNowPlayingText( track );

									// Replace empty strings with a generic message
									if ( shareText.length() == 0 )
										shareText = getString( R.string.listening_to,
											AppColors.getColorName( this, this.accentColor ) );

									intent = new Intent( Intent.ACTION_SEND );
									intent.setType( "text/plain" );
									intent.putExtra( Intent.EXTRA_TEXT, shareText );
								}
								else
								{
									Toast.makeText( this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG ).show();
								}
							}
							else
							{
								Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
							}

							if ( intent != null )
							{
								startActivity( intent );
								return true;
							}
						}
						break;

					default :
						switch ( groupId )
						{
							// Download then play: builds a play intent for this track and
							// playlist, plus a pending intent that reloads the saved playlist, and
							// gives both to the cache service. Without a bound cache service the
							// same request is sent as a download intent.
							case 11 : // Download, then play
								if ( this.playlist != null )
								{
									AudioItem track = this.playlist.getItem( index );
									if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
									{
										// Each PendingIntent gets its own request code from
										// RequestCodes.next(), so the reload and play intents
										// don't replace each other or an earlier request.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String trackTitle = track.title;
										Intent playIntent = new Intent( "com.syteza.twiy6.audio.action.PLAY", null,
											this, AudioService.class );
										playIntent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX", index );
										playIntent.putExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );
										if ( currentPlaylist != null )
										{
											playIntent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id );
										}
										playIntent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
											Audio73105_PlaylistManager.getActionPrefix() );
										if ( trackTitle != null && !trackTitle.isEmpty() )
										{
											playIntent.putExtra( "com.syteza.twiy6.extra.TITLE", trackTitle );
										}

										// Restores the playlist when the download is done
										Intent loadIntent = Audio73105_PlaylistManager.createLoadIntent( this,
											"Audio73105_playlist.json" );
										playIntent.putExtra( "com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

										PendingIntent pendingIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
										// A null PendingIntent leaves nothing to hand the cache
										// service, so a toast reports that the audio service
										// couldn't be started.
										if ( pendingIntent == null )
										{
											Toast.makeText( this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG ).show();
											return true;
										}

										if ( this.cacheService != null )
										{
											this.cacheService.download( track.uri, false, true, pendingIntent );
										}
										else
										{
											Intent intent = new Intent( "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class );
											intent.putExtra( "com.syteza.twiy6.extra.FROM_URI", track.uri );
											intent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY", true );
											intent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingIntent );
											startService( intent );
										}
										// Breaks out to the analytics log below; a track that
										// isn't cacheable, or a live stream, returns at once
										// without logging.
										break;
									}
								}
								return true;

							// Download only: uses the bound cache service when present, otherwise
							// sends a download intent with autoplay off.
							case 12 : // Download without playing
								if ( this.playlist != null )
								{
									AudioItem track = this.playlist.getItem( index );
									if ( track != null && track.isCacheable() && !track.type.isLiveStream() )
									{
										if ( this.cacheService != null )
										{
											this.cacheService.downloadItem( track.uri );
											return true;
										}
										Intent intent = new Intent( "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class );
										intent.putExtra( "com.syteza.twiy6.extra.FROM_URI", track.uri );
										intent.putExtra( "com.syteza.twiy6.extra.AUTOPLAY", false );
										startService( intent );
										return true;
									}
								}
								return true;

							// Cancelling needs both a playlist and a bound cache service;
							// otherwise the item is consumed with no effect.
							case 13 : // Cancel download
								if ( this.playlist != null && this.cacheService != null )
								{
									AudioItem track = this.playlist.getItem( index );
									if ( track != null )
									{
										this.cacheService.cancelDownload( track.uri );
										return true;
									}
								}
								return true;

							case 14 :
							case 15 :
								// Both groups play the track and then fall through to the
								// analytics log.
								playTrack( index );
								break;

							case 16 : // Pause
								// Pause applies only when the service plays this list and this row
								// is its current track; auto-resume is switched off first.
								if ( this.audioService != null && this.playlist != null
									&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
									&& this.playlist.isCurrentIndex( index ) )
								{
									this.audioService.startIndex = 0;
									this.audioService.setAutoResume( false );

									Intent intent = new Intent( this.audioService.getPauseAction(),
										null, this, this.audioService.getClass() );
									startService( intent );
									return true;
								}
								return true;

							case 17 : // Stop
								// Stop has the same guard as pause, so stopping a row that isn't
								// playing does nothing.
								if ( this.audioService != null && this.playlist != null
									&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
									&& this.playlist.isCurrentIndex( index ) )
								{
									this.audioService.startIndex = 0;
									this.audioService.setAutoResume( false );

									Intent intent = new Intent( this.audioService.getStopAction(),
										null, this, this.audioService.getClass() );
									startService( intent );
									return true;
								}
								return true;

							case 18 : // Rewind to the beginning
								// For the playing row the player seeks to 0 and the stored
								// position is reset; for any other row only the stored position is
								// reset, and only with a bound cache service.
								if ( this.audioService != null && this.playlist != null )
								{
									boolean changed = false;
									if ( this.playlist.isSamePlaylist( this.audioService.getPlaylist() )
										&& this.playlist.isCurrentIndex( index ) )
									{
										this.audioService.startIndex = 0;
										this.audioService.setAutoResume( false );
										this.audioService.seekTo( 0 );
										if ( this.cacheService != null )
										{
											// Stored positions are keyed by the item's URI, not by
											// the index shown in the list.
											this.cacheService.setProgress2( this.playlist.getUri( index ), 0 );
										}
										changed = true;
									}
									else if ( this.cacheService != null )
									{
										this.cacheService.setProgress2( this.playlist.getUri( index ), 0 );
										changed = true;
									}

									if ( changed )
									{
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if ( adapter != null )
										{
											adapter.notifyDataSetChanged();
										}
									}
								}
								return true;

							case 19 : // Delete download
								// Deletes through the bound cache service if present, otherwise
								// through a delete intent.
								if ( this.playlist != null )
								{
									AudioItem track = this.playlist.getItem( index );
									if ( track != null )
									{
										if ( this.cacheService != null )
										{
											this.cacheService.deleteItem( track.uri );
											return true;
										}
										Intent intent = new Intent( "com.syteza.twiy6.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class );
										intent.putExtra( "com.syteza.twiy6.extra.FROM_URI", track.uri );
										startService( intent );
										return true;
									}
								}
								return true;

							// Unknown groups are left to the superclass.
							default :
								return super.onContextItemSelected( item );
						}

						// Reached only after the download-and-play request or a play action.
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent( "Audio", "Play", "Audio73105" );
						return true;
				}
			}
			else if ( this.playlist != null )
			{
				// Show track info; showing the dialog starts the retrieval
				AudioItem track = this.playlist.getItem( index );
				if ( track != null )
				{
					track.type.isLiveStream();
					this.pendingItem = track;
					showDialog( TRACK_INFO_LOADING_DIALOG_ID );
				}
			}
			// The item is reported handled even when there is no playlist.
			return true;
		}

		return super.onContextItemSelected( item );
	}

	// ServiceConnection implementation

	/**
	 * AudioService connection object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder )
		{
			// Remember this agent
			ServiceBinder sb = (ServiceBinder) binder;
			// The binder exposes the service instance through a reference, so calls go straight to
			// the service object.
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;

			// Init controls
			refreshPlaybackUi();
			isDebugEnabled();

			// If the service is paused on this list, the time starts blinking at once.
			if ( audioService != null && isPlaybackActive()
				&& audioService.getState() == PlaybackState.Paused )
			{
				startBlinking();
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of the same playlist, the activity
				// adopts the service's object so both share one current index and state. A service
				// with an empty list or none gets the activity's list; one holding a different
				// non-empty list is left alone.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						// Use the service's copy of the same list
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume( isCacheSyncEnabled() );
						isCacheSyncEnabled();
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// Pass the current playlist to a fresh service instance
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoResume( isCacheSyncEnabled() );
				}
				isCacheSyncEnabled();

				// A track requested by the caller plays now and is cleared; otherwise a pending
				// autoplay starts track 0.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			// Set playback shuffle and repeat UI modes
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			// Only the flag is cleared; audioService is kept, and playTrack uses the cleared flag
			// to bind again.
			serviceBound = false;
		}
	};

	/**
	 * CacheService connection object.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName className, IBinder binder )
		{
			// We've bound to AudioCacheService, cast the IBinder and get the instance.
			ServiceBinder sb = (ServiceBinder) binder;
			// Gets the cache service instance from the binder's reference.
			cacheService = (AudioCacheService) sb.serviceReference.get();
			cacheBound = true;

			// Switches the service to the shared cache file, then merges the per-activity file
			// into it and deletes that file.
			cacheService.selectFile( "audio_cache.dat" );
			cacheService.mergeAndDelete( "Audio73105_cache.dat" );
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected( ComponentName className )
		{
			cacheBound = false;
			pendingTask = null;
			isCacheSyncEnabled();
		}
	};

	/** Receives messages from the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( !"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
				"com.syteza.twiy6.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/** Receives messages from the PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Cleared below when the audio service shouldn't receive the new list.
			boolean serviceFollows = true;

			if ( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Only hand the new list to the service if it plays this list
				if ( audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
				{
					serviceFollows = false;
				}

				RepeatMode loopMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the loaded list through a static slot rather than the intent.
				Playlist pl = Audio73105_PlaylistManager.getCurrentPlaylist();
				if ( pl != null )
				{
					playlist = pl;

					// Set the playback mode to the current value
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist keeps the service on its current track when it plays the
					// same list; the list is then shown, indicators refreshed and the merged list
					// saved.
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					savePlaylist();

					if ( serviceFollows )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					isBlinkEnabledFlag();
					refreshPlaybackUi();
					isDebugEnabled();
					if ( audioService != null && isPlaybackActive()
						&& audioService.getState() == PlaybackState.Paused )
					{
						startBlinking();
					}
					isCacheSyncEnabled();
				}
				return;
			}
			if ( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// When no saved list is usable, the list is rebuilt from the track resources.
				expandPlaylist();
				return;
			}
			if ( "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				if ( audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
				{
					serviceFollows = false;
				}

				RepeatMode loopMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio73105_PlaylistManager.getCurrentPlaylist();
				if ( pl != null )
				{
					playlist = pl;

					// Set the playback mode to the current value
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();

					if ( serviceFollows )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}

				stopRefreshAnimation();
				return;
			}
			// Only ERROR broadcasts are examined; SAVED needs no action.
			if ( !"com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
				&& "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String status = intent.getStringExtra( "com.syteza.twiy6.PlaylistManager.extra.STATUS" );
				if ( status != null )
				{
					// Enum.valueOf throws IllegalArgumentException for a name that isn't a
					// PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf( status );
					switch ( ps )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error needs a visible reaction: the spinner stops.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default :
							return;
					}
				}
			}
		}
	}

	/** Receives messages from the AudioCacheService. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			isCacheSyncEnabled();
		}
	}

	/** Receives messages from the AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// Only receive messages if we are playing the current playlist
			if ( !isPlaybackActive() )
			{
				return;
			}

			if ( "com.syteza.twiy6.broadcast.STATE_CHANGED".equals( action ) )
			{
				String state = intent.getStringExtra( "com.syteza.twiy6.extra.STATE" );
				intent.getIntExtra( "com.syteza.twiy6.extra.PLAYER_TYPE", 0 );

				// Enum.valueOf throws NullPointerException when the state extra is missing.
				switch ( PlaybackState.valueOf( state ) )
				{
					// Preparing shows the new track's text and the pause button and resets the
					// seek bar and time to the start.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;

					// Stopped resets the seek bar and shows play; the title is blanked unless it
					// already says there is no track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons( false );
						stopBlinking();
						if ( statusText != null
							&& !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;

					case Playing:
					{
						isBlinkEnabledFlag();
						// Playing re-reads duration and position from the service and restarts the
						// one-second progress ticker.
						refreshPlaybackUi();
						updatePlayPauseButtons( true );
						stopBlinking();
					}
						break;

					case Paused:
						// Paused shows the play button and blinks the current time.
						updatePlayPauseButtons( false );
						startBlinking();
						break;

					default :
						break;
				}

				// Every state change redraws the rows, which show per-track play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "com.syteza.twiy6.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// Update the seek bar position and the player time
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.syteza.twiy6.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( formatTime( position ) );
					return;
				}
				isDebugEnabled();
				return;
			}
			if ( "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra( "com.syteza.twiy6.extra.NOW_PLAYING_TEXT" );
				// An empty text becomes the "no track" string. A non-empty text is blanked while
				// the player is stopped and the title shows something else.
				if ( nowPlayingText != null && nowPlayingText.length() != 0 )
				{
					if ( audioService != null && audioService.getState() == PlaybackState.Stopped
						&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString( R.string.no_track );
				}
				setTrackTitle( nowPlayingText );
				return;
			}
			// Track changes need no action here; errors show their message in the title line.
			if ( !"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals( action )
				&& "com.syteza.twiy6.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.syteza.twiy6.extra.ERROR_MESSAGE" );
				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
		}
	}

	/**
	 * Returns the display name of a ringtone type.
	 */
	private String getSetTypeLabel( int type )
	{
		int resId = 0;
		// Accepts RingtoneManager type constants: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
		// TYPE_ALARM (4). Menu group 3 therefore reaches this method as 4; any other value throws.
		switch ( type )
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	/**
	 * Sets the selected track as ringtone, notification or alarm sound.
	 */
	private void setRingtone( int userSelected, int type )
	{
		// External storage must be mounted, because the ringtone service is given the item and its
		// folder to work with.
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( this.playlist != null )
			{
				AudioItem item = null;
				if ( this.playlist.isValidIndex( userSelected ) )
					item = this.playlist.getItem( userSelected );

				if ( item != null )
				{
					// Live streams can't be set as sounds, so a toast names the requested sound
					// type instead.
					if ( item.type.isLiveStream() )
					{
						String label = getSetTypeLabel( type );
						Toast toast = Toast.makeText( this,
							getString( R.string.unable_to_set_live_stream, label ),
							Toast.LENGTH_LONG );
						toast.show();
					}
					else
					{
						// A ringtone also needs telephony; notification and alarm sounds don't.
						if ( type != 1 || hasCellularService() )
						{
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
							intent.putExtra( "com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type );

							startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			String label = getSetTypeLabel( type );
			Toast toast = Toast.makeText( this,
				getString( R.string.unable_to_set_no_external_storage, label ),
				Toast.LENGTH_LONG );
			toast.show();
		}
	}

	/**
	 * Sets the selected track's sound once storage permission is granted.
	 */
	private void setRingtoneWithPermission( int type, int userSelected )
	{
		// Here type is the menu group (1 ringtone, 2 notification, 3 alarm), stored with the row
		// so the asynchronous permission results can resume the request.
		this.permRequestCode = type;
		this.permRequestArg = userSelected;

		// See if the app already has permission to access external storage.
		int permissionState = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

		if ( permissionState != PackageManager.PERMISSION_GRANTED )
		{
			// When the system wants a rationale, the dialog explains first and only its positive
			// button requests the permission, using the group as request code; declining or
			// cancelling drops the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				int resId = R.string.file_save_permission_request;
				String msg = getString( resId );
				DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The user said yes
								ActivityCompat.requestPermissions( Audio73105.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio73105.this.permRequestCode );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default :
								// The user said no
								Audio73105.this.permRequestCode = -1;
								Audio73105.this.permRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// The user said no
						Audio73105.this.permRequestCode = -1;
						Audio73105.this.permRequestArg = -1;
					}
				};
				showPermissionDialog( msg, yes, cancel );
				return;
			}

			// Without a rationale the permission is requested directly, with the group as request
			// code for onRequestPermissionsResult.
			ActivityCompat.requestPermissions( this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
		}
		else
		{
			// With permission already granted, the group is mapped to its RingtoneManager type and
			// the pending request is cleared.
			switch ( type )
			{
				case 1:
					setRingtone( userSelected, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( userSelected, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtone( userSelected, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			// Reset the permission request
			this.permRequestCode = -1;
			this.permRequestArg = -1;
		}
	}

	/**
	 * Callback received when a permission is granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String [] permissions,
		int [] grantResults )
	{
		// Request codes 1 to 3 are the menu groups used by setRingtoneWithPermission. An empty
		// result array, which an interrupted request can produce, grants nothing.
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( this.permRequestArg, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( this.permRequestArg, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( this.permRequestArg, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// Reset the permission request
		this.permRequestCode = -1;
		this.permRequestArg = -1;
	}

	/**
	 * Explains and requests the permission to write system settings.
	 */
	private void requestWriteSettingsPermission( int type, int userSelected )
	{
		// The request is remembered so onActivityResult can continue it after the settings screen
		// returns.
		this.permRequestCode = type;
		this.permRequestArg = userSelected;

		int resId = R.string.write_settings_permission_request;
		String msg = getString( resId );
		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.syteza.twiy6" ) );
						// Opens the system screen for granting this package write-settings access;
						// onActivityResult checks the result under code 50.
						startActivityForResult( intent, 50 );
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default :
						// The user said no
						Audio73105.this.permRequestCode = -1;
						Audio73105.this.permRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel( DialogInterface dialog )
			{
				// The user said no
				Audio73105.this.permRequestCode = -1;
				Audio73105.this.permRequestArg = -1;
			}
		};
		showPermissionDialog( msg, yes, cancel );
	}

	/**
	 * Detect permission to write settings.
	 */
	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) no runtime write-settings grant exists, so true is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * Displays an alert dialog with the given message and buttons.
	 */
	private void showPermissionDialog( String message,
		DialogInterface.OnClickListener proceedListener,
		DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton(android.R.string.ok, proceedListener )
			.setNegativeButton(android.R.string.cancel, proceedListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * Display a toast message.
	 */
	private void showToast( String message )
	{
		// One Toast is reused, so quick successive messages replace the text instead of queueing;
		// null or empty messages are ignored.
		if ( message != null && message.length() > 0 )
		{
			if ( this.toast == null )
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if ( this.toast != null )
			{
				this.toast.setText( message );
				this.toast.show();
			}
		}
	}

	/**
	 * Builds the "listening to" text for a track.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		// The title comes first, then the non-empty artist, album and year in brackets, then the
		// URI if the item is shareable. For example title A, artist B and year C give "A (B, C)".
		// Without a title only the URI is used; the result is always wrapped in the "listening to"
		// string.
		String nowPlayingText = "";
		if ( item != null )
		{
			String trackTitle = item.title;
			if ( trackTitle != null && trackTitle.length() > 0 )
			{
				// Get the artist, etc. if any
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasAuthor = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if ( hasAuthor || hasAlbum || hasYear )
				{
					// Append the (artist, album, year) string to the track name
					nowPlayingText = trackTitle + " (";
					if ( hasAuthor )
					{
						nowPlayingText += trackArtist;
						if ( hasAlbum )
						{
							nowPlayingText += ", " + trackAlbum;
						}
						if ( hasYear )
						{
							nowPlayingText += ", " + trackYear;
						}
					}
					else if ( hasAlbum )
					{
						nowPlayingText += trackAlbum;
						if ( hasYear )
						{
							nowPlayingText += ", " + trackYear;
						}
					}
					else if ( hasYear )
					{
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}
				else
				{
					nowPlayingText = trackTitle;
				}

				// Append external url if there is one
				if ( item.isShareable() )
				{
					if ( nowPlayingText.length() > 0 )
						nowPlayingText += " ";

					nowPlayingText += item.uri;
				}
			}
			else
			{
				String trackUrl = item.uri;
				if ( trackUrl != null && trackUrl.length() > 0 )
					nowPlayingText = item.uri;
			}
		}
		return getString( R.string.listening_to, nowPlayingText );
	}

	private void startRefreshAnimation()
	{
		// When the refresh item doesn't exist yet, the request is kept in progressOnReady for
		// onCreateOptionsMenu.
		boolean needProgressAnimation = true;
		if ( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( this.refreshItem );
			needProgressAnimation = false;
		}
		this.progressOnReady = needProgressAnimation;
	}

	private void stopRefreshAnimation()
	{
		// Clears the deferred request too, so a later menu creation doesn't restart the spinner.
		if ( this.refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshItem );
		}

		this.progressOnReady = false;
	}

	/**
	 * Refresh the playback controls.
	 *
	 * <p>If the media player is playing this list, update the seek bar, times and track title.
	 */
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up again on each call, because onStop clears the field.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( this.audioService != null && isPlaybackActive() )
			{
				seekBar.setEnabled( true );

				// -1 from the service means the position or duration isn't known, and 0:00 is
				// shown instead.
				if ( this.audioService.hasTrack() )
				{
					seekBar.setMax( this.audioService.getDuration() );

					// The title is replaced only when the title view isn't cached, no text is
					// stored, or it reads "no track", so a more specific message is kept.
					if ( titleView == null || this.statusText == null ||
						this.statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( this.audioService.getNowPlayingText() );

					// Set the track time
					int time = this.audioService.getCurrentPosition();
					String timeString;
					if ( time != -1 )
					{
						seekBar.setProgress( time );
						timeString = TimeFormatter.format( time );
					}
					else
					{
						seekBar.setProgress( 0 );
						timeString = "0:00";
					}
					setCurrentTime( timeString );

					// Set the total length
					int duration = this.audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

					// The ticker is scheduled only while playing; it reschedules itself every 1000
					// ms.
					if ( this.audioService.isPlaying() )
					{
						// Set a ticker to refresh the seekbar progress
						seekBar.postDelayed( progressTicker, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Allow the user to drag the handle
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged( SeekBar inSeekbar, int progress, boolean fromUser )
						{
							// React only to user-initiated changes
							if ( fromUser && Audio73105.this.audioService != null )
							{
								if ( isPlaybackActive() )
								{
									Audio73105.this.audioService.seekTo( progress );
								}

								setCurrentTime( formatTime( progress ) );
							}
						}

						@Override
						public final void onStartTrackingTouch( SeekBar inSeekbar ) { }

						@Override
						public final void onStopTrackingTouch( SeekBar inSeekbar ) { }
					} );

				updatePlayPauseButtons( this.audioService.isPlaying() );
			}
			else
			{
				// No player yet
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Set the "current time" text.
	 */
	private void setCurrentTime( String timeString )
	{
		// The view is looked up lazily and cached; missing views are ignored.
		if ( this.currentTimeView == null )
			this.currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( this.currentTimeView != null )
			this.currentTimeView.setText( timeString );
	}

	/**
	 * Set the "total time" text.
	 */
	private void setTotalTime( String timeString )
	{
		if ( this.totalTimeView == null )
			this.totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( this.totalTimeView != null )
			this.totalTimeView.setText( timeString );
	}

	/**
	 * Set the title of the current track.
	 */
	private void setTrackTitle( String titleString )
	{
		// Remember the current value
		this.statusText = titleString;

		if ( this.titleView == null )
			this.titleView = (TextView) findViewById( R.id.track_title );
		if ( this.titleView != null )
			this.titleView.setText( titleString );
	}

	/**
	 * Start playing the selected track.
	 */
	private void playTrack( int userSelected )
	{
		if ( this.playlist != null )
		{
			// The current index is set first, so the list handed to the service already points at
			// the chosen track.
			this.playlist.setCurrentIndex( userSelected );
		}

		TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
		// Playback starts only when the adapter has an item at this index and the service object
		// is known.
		if ( ( adapter != null ? (AudioItem) adapter.getItem( userSelected ) : null ) != null
			&& this.audioService != null )
		{
			this.audioService.setPlaylist( this.playlist );
			this.audioService.startIndex = 0;
			this.audioService.setAutoResume( false );
			Intent intent = new Intent( this.audioService.getPlayAction(), null, this,
				this.audioService.getClass() );
			intent.putExtra( "com.syteza.twiy6.extra.TRACK_INDEX", userSelected );
			startService( intent );

			// The title view is looked up again on the next update.
			this.titleView = null;

			// After a disconnect the service object is still known but marked unbound, so the same
			// play intent is used to bind again; the UI refresh then waits for onServiceConnected.
			if ( !this.serviceBound )
			{
				this.bindRequested = true;
				bindService( intent, this.playerConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			// Init controls
			refreshPlaybackUi();
		}
	}

	/**
	 * Sets up the list adapter and restores the list position, then autoplays if requested.
	 */
	private void refreshAdapter()
	{
		if ( this.recyclerView == null )
			return;

		// The adapter is created once; later calls only swap its playlist, keeping the list view's
		// state.
		if ( this.recyclerView.getAdapter() == null )
		{
			this.recyclerView.setAdapter( new TrackListAdapter( this, this, this, this.playlist,
				R.layout.audio_list_row_audio73105 ) );
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( this.playlist );
			}
		}

		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			// Restores the scroll position saved by savePlaybackState; 0 when none was saved.
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( this.layoutManager != null )
			{
				this.layoutManager.scrollToPosition( listIndex );
			}
		}

		if ( this.playlist != null && this.audioService != null )
		{
			// A requested track plays only if the service is stopped, or paused on another
			// playlist; it is cleared either way. For example, with the service paused on this
			// same list nothing starts, and the paused track is kept.
			if ( this.autoPlayTrack >= 0 )
			{
				boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				if ( this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist )
				{
					playTrack( this.autoPlayTrack );
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				// With no autoplay pending nothing more happens; without a service both flags wait
				// for onServiceConnected.
				if ( !this.autoPlayPending )
					return;

				boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
				if ( this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist )
				{
					playTrack( 0 );
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the current track if it is the same list.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Hands a freshly loaded list to the service while keeping its current track, when the
		// service plays an equivalent list.
		if ( this.audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.checkConsistency();
				// When the service's list isn't the activity's current list but is the same
				// playlist as the new one, the current track is carried over. If it is a different
				// playlist, the method returns without touching the service.
				if ( !servicePlaylist.matches( this.playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
						return;

					// The service's index is trusted only while it still points at the service's
					// current item; otherwise the item is searched in the new list, first by
					// identity and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ),
						this.audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf( currentItem );
							if ( index == -1 )
								index = newPlaylist.indexOfUri( currentItem.uri );
						}
						else
						{
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new list takes over the player's state before the service receives it.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist( newPlaylist );
			this.audioService.startIndex = 0;
		}
	}

	protected SharedPreferences getAppPreferences()
	{
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// per-activity preferences that hold the scroll position.
		return getSharedPreferences( "com.syteza.twiy6.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Gets the shuffle mode from the preferences, else from the playlist, else from the service,
	 * else SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode;

		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			// The stored value defaults to SEQUENTIAL, so the fallbacks below apply only when no
			// preferences object is returned. valueOf throws if the stored name isn't a
			// ShuffleMode constant.
			shuffleMode = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name() ) );
		}
		else
		{
			shuffleMode = null;
		}

		if ( shuffleMode == null )
		{
			if ( this.playlist != null )
			{
				return this.playlist.shuffleMode;
			}
			if ( this.audioService != null )
			{
				return this.audioService.getShuffleMode();
			}
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Set the shuffle mode - either SEQUENTIAL or SHUFFLE
	 */
	private void setShuffleMode( ShuffleMode newMode, String message )
	{
		if ( this.playlist != null )
		{
			// Turning shuffle on reshuffles the activity's list immediately.
			this.playlist.shuffleMode = newMode;
			if ( newMode == ShuffleMode.SHUFFLE )
				this.playlist.shuffle();
		}

		Playlist servicePlaylist;
		if ( this.audioService != null )
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = newMode;
			// The service's list is reshuffled only when there is no local list or hasSameOrder
			// reports a different order from the local one.
			if ( newMode == ShuffleMode.SHUFFLE
				&& ( this.playlist == null || !servicePlaylist.hasSameOrder( this.playlist ) ) )
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon( newMode );
		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			// Save as the default value for all lists going forward
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				// The new mode becomes the default for every list opened later, since
				// getShuffleMode reads it first.
				editor.putString( "PLAYLIST_MODE", newMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Update the shuffle indicator - either SEQUENTIAL or SHUFFLE
	 */
	private void updateShuffleIcon( ShuffleMode shuffleMode )
	{
		ImageButton loopButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( loopButton != null )
		{
			switch ( shuffleMode )
			{
				case SEQUENTIAL :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
				}
					break;

				// SHUFFLE keeps whatever drawable is set and only switches to the active tint.
				case SHUFFLE :
					loopButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
					break;

				default :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_shuffle_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
				}
					break;
			}
		}
	}

	/**
	 * Gets the repeat mode from the preferences, else from the playlist, else from the service,
	 * else OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode;

		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			// Same lookup as the shuffle mode, with OFF as the stored default; an unknown stored
			// name makes valueOf throw.
			repeatMode = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		}
		else
		{
			repeatMode = null;
		}

		if ( repeatMode == null )
		{
			if ( this.playlist != null )
			{
				return this.playlist.repeatMode;
			}
			if ( this.audioService != null )
			{
				return this.audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Set the loop mode - either OFF, ONE_TRACK or ALL_TRACKS
	 */
	private void setRepeatMode( RepeatMode newMode, String message )
	{
		// The service, the local list and the preferences are all updated, so the mode survives
		// reloads and new lists.
		if ( this.audioService != null )
		{
			this.audioService.setRepeatMode( newMode );
		}
		if ( this.playlist != null )
		{
			this.playlist.repeatMode = newMode;
		}
		updateRepeatIcon( newMode );
		SharedPreferences prefs = getAppPreferences();
		if ( prefs != null )
		{
			// Save as the default value for all lists going forward
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", newMode.name() );
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Update the repeat indicator - either OFF, ONE_TRACK or ALL_TRACKS
	 */
	private void updateRepeatIcon( RepeatMode repeatMode )
	{
		ImageView loopButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( loopButton != null )
		{
			switch ( repeatMode )
			{
				// OFF and ALL_TRACKS share the plain repeat icon and differ only by tint;
				// ONE_TRACK switches to the repeat-one icon.
				case OFF :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
				}
					break;

				case ONE_TRACK :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
				}
					break;

				case ALL_TRACKS :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					loopButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
				}
					break;

				default :
				{
					Drawable repeatDrawable = getResources().getDrawable( R.drawable.ic_repeat_black_24dp );
					loopButton.setImageDrawable( repeatDrawable );
					loopButton.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
				}
					break;
			}
		}
	}

	/**
	 * Sets the shuffle and repeat indicators from the current modes.
	 */
	private void updateModeIcons()
	{
		// Both indicators are derived from the stored modes rather than passed in.
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	/**
	 * Applies the given color, or the toolbar theme's color if -1, to the music controls.
	 */
	private void applyThemeColors( int color )
	{
		// With -1 the active color is the toolbar theme's text color when that theme resolves;
		// otherwise the current value stays. The inactive color is derived from the active one.
		if ( color == -1 )
		{
			int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( themeResId != 0 )
			{
				color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
				this.activeColor = color;
			}
		}
		else
		{
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		int themeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeResId != 0 )
		{
			this.inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, themeResId ),
				this.activeColor );
		}

		// Playback buttons, title and times get the active color; shuffle and repeat get the
		// inactive one until updateModeIcons applies the real modes.
		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null )
		{
			trackTitle.setTextColor( this.activeColor );
		}
		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null )
		{
			timeCurrent.setTextColor( this.activeColor );
		}
		ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null )
		{
			prev.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null )
		{
			next.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null )
		{
			shuffle.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null )
		{
			repeat.setColorFilter( this.inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null )
		{
			timeTotal.setTextColor( this.activeColor );
		}
	}

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// Each tick toggles the current time's visibility; the tick interval is set by
				// BlinkTimer.
				if ( Audio73105.this.currentTimeView != null )
				{
					int bvis;
					if ( Audio73105.this.blinkVisible )
					{
						bvis = View.VISIBLE;
					}
					else
					{
						bvis = View.INVISIBLE;
					}
					Audio73105.this.currentTimeView.setVisibility( bvis );
					Audio73105.this.blinkVisible = !Audio73105.this.blinkVisible;
				}
			}
		} );

	/**
	 * Start the current time blinking.
	 */
	private void startBlinking()
	{
		// Called when playback pauses on this list.
		if ( this.blinkTimer != null )
		{
			this.blinkTimer.start();
		}
	}

	/**
	 * Stop the current time blinking and show it.
	 */
	private void stopBlinking()
	{
		// Nothing happens until the time view is cached; the time is left visible so a stop never
		// leaves it hidden.
		if ( this.blinkTimer != null && this.currentTimeView != null )
		{
			this.blinkTimer.stop();

			this.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/** Used to flash the current time while paused */
	private boolean blinkVisible = false;

	/**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public final void run()
		{
			// The ticker stops once the seek bar field is null, which onStop arranges, or once the
			// service is no longer playing.
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int time = audioService.getCurrentPosition();
					if ( time != -1 )
					{
						seekBar.setProgress( time );
						setCurrentTime( formatTime( time ) );
					}
					else
					{
						// A position of -1 is passed to the seek bar, which clamps progress to its
						// range, and the time reads 0:00.
						seekBar.setProgress( time );
						setCurrentTime( "0:00" );
					}

					// Keep going if we're playing
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressTicker, 1000L );
					}
					return;
				}
				isDebugEnabled();
			}
		}
	};

	/**
	 * Resets the seek bar and the current time.
	 */
	private void resetSeekBar()
	{
		if ( this.seekBar == null )
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( this.seekBar != null )
			this.seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	private static String formatTime( int time )
	{
		return TimeFormatter.format( time );
	}

	private static boolean isBlinkEnabledFlag()
	{
		return true;
	}

	private static boolean isDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	/**
	 * Returns true if the cache holds a file with the given name.
	 */
	private boolean cacheFileExists( String fileName )
	{
		// False without a cache service or with a null or empty name; the path comes from the
		// cache service.
		return this.cacheService != null && fileName != null && fileName.length() > 0
			&& new File( this.cacheService.getFilePath( fileName ) ).exists();
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		// The reply arrives as a loaded or not-loaded broadcast; not-loaded triggers an expansion.
		// maxAgeMillis limits how old a saved list may be.
		Intent intent = new Intent( "com.syteza.twiy6.Audio73105.PlaylistManager.action.LOAD", null, this,
			Audio73105_PlaylistManager.class );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73105_playlist.json" );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.syteza.twiy6.Audio73105.PlaylistManager.action.SAVE", null, this,
			Audio73105_PlaylistManager.class );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73105_playlist.json" );
		// The list is placed in the manager's static slot before the service starts, and the save
		// request reads it from there.
		Audio73105_PlaylistManager.setCurrentPlaylist( this.playlist );
		startService( intent );
	}

	/** The title of the current item whose track title is being retrieved. */
	String trackInfoTitle;

	/** The album of the current item whose track title is being retrieved. */
	String trackInfoAlbum;

	/** The song author of the current item whose track title is being retrieved. */
	String trackInfoArtist;

	/** The song year of the current item whose track title is being retrieved. */
	String trackInfoYear;

	/** The Shoutcast information of the current item whose track title is being retrieved. */
	String trackInfoShoutcast;

	/** The description of the current item whose track title is being retrieved. */
	String trackInfoDescription;

	/**
	 * Fills the track info fields from the track and its stream information.
	 */
	private void setTrackInfo( AudioItem track, StreamInfo info )
	{
		String status;
		// info is compared by reference with the shared empty value. With real stream info, the
		// song title follows the track title after a blank line and a status block lists online
		// state, listeners, peak, maximum and bitrate.
		if ( info != null && info != StreamInfo.empty() )
		{
			String nl = System.getProperty( "line.separator" );
			this.trackInfoTitle = info.getSongTitle().length() > 0
				? track.title + nl + nl + info.getSongTitle() : track.title;

			status = getString( info.status != 0
				? R.string.metadata_status_online : R.string.metadata_status_offline )
				+ nl + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
				+ nl + getString( R.string.metadata_peak_listeners, info.peakListeners )
				+ nl + getString( R.string.metadata_max_listeners, info.maxListeners )
				+ nl + getString( R.string.metadata_bitrate, info.bitrate );
		}
		else
		{
			this.trackInfoTitle = track.title;
			status = "";
		}
		this.trackInfoShoutcast = status;
		// Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * Show track info in the track info dialog.
	 */
	void showTrackInfo( final AudioItem track, final StreamInfo info )
	{
		// The request state is cleared at once; the dialog work is posted to the handler, which
		// was created on the main thread, so callers on other threads can use this.
		this.loadTask = null;
		this.pendingItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog( TRACK_INFO_LOADING_DIALOG_ID );
					setTrackInfo( track, info );
					Audio73105.this.trackInfoScrollY = 0;
					Audio73105.this.trackInfoShowing = true;
					showDialog( TRACK_INFO_DIALOG_ID );

					// Records whether the link had failed before, which also decides whether a
					// fetch was attempted.
					Analytics.trackEvent( "Audio", "Show Track Info",
						isNewTrackInfoHtml( track.uri ) ? "Valid 7.html" : "Invalid 7.html" );
				}
			} );
		}
	}

	/** Clears the pending track info request; the track info callbacks call it first. */
	void resetTrackInfo()
	{
		// Matches the first two steps of showTrackInfo for callbacks that report without showing
		// info.
		this.loadTask = null;
		this.pendingItem = null;
	}

	/** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
	void updateTrackInfoViews()
	{
		// New info starts at the top.
		this.trackInfoScrollY = 0;
	}

	/** Drops the old track info dialog, so that onCreateDialog builds its view again. */
	void prepareTrackInfoDialog()
	{
		// Removing the managed dialog makes onCreateDialog inflate a new view the next time it is
		// shown.
		removeDialog( TRACK_INFO_DIALOG_ID );
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		// Seeds the manager's static slot with a list shell carrying the path, modes and owner,
		// then passes the resource array ids and asks the manager to save after expanding. The
		// application context is used for the intent.
		Intent intent = new Intent( "com.syteza.twiy6.Audio73105.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio73105_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio73105/playlist_490642_529499_73105";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio73105_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73105_track_files );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73105_track_titles );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio73105_track_descriptions );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73105_track_types );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73105_playlist.json" );
		intent.putExtra( "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	/**
	 * Returns true if the current playlist is the one the service plays.
	 */
	private boolean isPlaybackActive()
	{
		// True only when both exist and the service's list is the same playlist as the activity's.
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}

	private boolean hasCellularService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as having cellular service; only PHONE_TYPE_NONE
		// counts as none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		// The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it.
		// Cancelling the loading dialog cancels the task and clears the pending item.
		switch ( id )
		{
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this )
					.setView( trackInfoView )
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialog, int which )
							{
								trackInfoShowing = false;
							}
						} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								trackInfoShowing = false;
							}
						} )
					.create();

			case TRACK_INFO_LOADING_DIALOG_ID:
			{
				ProgressDialog d = new ProgressDialog( this );
				d.setMessage( getString( R.string.getting_track_info ) );
				d.setIndeterminate( true );

				d.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							if ( loadTask != null )
							{
								loadTask.cancel( true );
								loadTask = null;
								pendingItem = null;
								removeDialog( TRACK_INFO_LOADING_DIALOG_ID );
							}
						}
					} );
				return d;
			}

			default:
				return super.onCreateDialog( id );
		}
	}

	/**
	 * Fills the track info dialog, or starts retrieving the info when the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		// Managed dialogs call this before each showing, so the info view is refilled from the
		// fields and the loading dialog starts a new retrieval every time it appears.
		super.onPrepareDialog( id, dialog );

		if ( id == TRACK_INFO_DIALOG_ID )
		{
			if ( this.trackInfoShowing && this.trackInfoView != null )
			{
				// Title
				TextView trackTitleView = (TextView) this.trackInfoView.findViewById( R.id.title_text );
				if ( trackTitleView != null )
				{
					trackTitleView.setText( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
						? this.trackInfoTitle : getString( R.string.track_has_no_title ) );
				}

				// Artist
				View artistHeadingView = this.trackInfoView.findViewById( R.id.artist_heading );
				View artistLineView = this.trackInfoView.findViewById( R.id.artist_line );
				TextView artistTextView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
				// Each section hides its heading, divider and text when its value is empty or
				// null, and shows them otherwise.
				if ( this.trackInfoArtist == null || this.trackInfoArtist.length() == 0 )
				{
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility( View.GONE );
					if ( artistLineView != null )
						artistLineView.setVisibility( View.GONE );
					if ( artistTextView != null )
						artistTextView.setVisibility( View.GONE );
				}
				else
				{
					if ( artistHeadingView != null )
						artistHeadingView.setVisibility( View.VISIBLE );
					if ( artistLineView != null )
						artistLineView.setVisibility( View.VISIBLE );
					if ( artistTextView != null )
					{
						artistTextView.setText( this.trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE );
					}
				}

				// Album
				View albumHeadingView = this.trackInfoView.findViewById( R.id.album_heading );
				View albumLineView = this.trackInfoView.findViewById( R.id.album_line );
				TextView albumTextView = (TextView) this.trackInfoView.findViewById( R.id.album_text );
				if ( this.trackInfoAlbum == null || this.trackInfoAlbum.length() == 0 )
				{
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility( View.GONE );
					if ( albumLineView != null )
						albumLineView.setVisibility( View.GONE );
					if ( albumTextView != null )
						albumTextView.setVisibility( View.GONE );
				}
				else
				{
					if ( albumHeadingView != null )
						albumHeadingView.setVisibility( View.VISIBLE );
					if ( albumLineView != null )
						albumLineView.setVisibility( View.VISIBLE );
					if ( albumTextView != null )
					{
						albumTextView.setText( this.trackInfoAlbum );
						albumTextView.setVisibility( View.VISIBLE );
					}
				}

				// Year
				View yearHeadingView = this.trackInfoView.findViewById( R.id.year_heading );
				View yearLineView = this.trackInfoView.findViewById( R.id.year_line );
				TextView yearTextView = (TextView) this.trackInfoView.findViewById( R.id.year_text );
				if ( this.trackInfoYear == null || this.trackInfoYear.length() == 0 )
				{
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility( View.GONE );
					if ( yearLineView != null )
						yearLineView.setVisibility( View.GONE );
					if ( yearTextView != null )
						yearTextView.setVisibility( View.GONE );
				}
				else
				{
					if ( yearHeadingView != null )
						yearHeadingView.setVisibility( View.VISIBLE );
					if ( yearLineView != null )
						yearLineView.setVisibility( View.VISIBLE );
					if ( yearTextView != null )
					{
						yearTextView.setText( this.trackInfoYear );
						yearTextView.setVisibility( View.VISIBLE );
					}
				}

				// Shoutcast
				View shoutcastHeadingView = this.trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLineView = this.trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
				if ( this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() == 0 )
				{
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility( View.GONE );
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility( View.GONE );
					if ( shoutcastTextView != null )
						shoutcastTextView.setVisibility( View.GONE );
				}
				else
				{
					if ( shoutcastHeadingView != null )
						shoutcastHeadingView.setVisibility( View.VISIBLE );
					if ( shoutcastLineView != null )
						shoutcastLineView.setVisibility( View.VISIBLE );
					if ( shoutcastTextView != null )
					{
						shoutcastTextView.setText( this.trackInfoShoutcast );
						shoutcastTextView.setVisibility( View.VISIBLE );
					}
				}

				// Description
				View descriptionHeadingView = this.trackInfoView.findViewById( R.id.description_heading );
				View descriptionLineView = this.trackInfoView.findViewById( R.id.description_line );
				TextView descriptionTextView = (TextView) this.trackInfoView.findViewById( R.id.description_text );
				if ( this.trackInfoDescription == null || this.trackInfoDescription.length() == 0 )
				{
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility( View.GONE );
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility( View.GONE );
					if ( descriptionTextView != null )
						descriptionTextView.setVisibility( View.GONE );
				}
				else
				{
					if ( descriptionHeadingView != null )
						descriptionHeadingView.setVisibility( View.VISIBLE );
					if ( descriptionLineView != null )
						descriptionLineView.setVisibility( View.VISIBLE );
					if ( descriptionTextView != null )
					{
						descriptionTextView.setText( this.trackInfoDescription );
						descriptionTextView.setVisibility( View.VISIBLE );

						// Scroll to the previous position
						final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
						if ( scrollview != null )
						{
							// The scroll is posted so it runs after layout, when the text's height
							// is known.
							scrollview.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollview.scrollTo( 0, Audio73105.this.trackInfoScrollY );
									}
								} );
						}
					}
				}
			}
		}
		else if ( id == TRACK_INFO_LOADING_DIALOG_ID )
		{
			final AudioItem track = this.pendingItem;
			if ( track != null )
			{
				// Live streams are queried for stream metadata unless their link already failed;
				// otherwise empty info is shown at once.
				if ( track.type.isLiveStream() )
				{
					// Retrieve the stream metadata unless it failed before
					if ( isNewTrackInfoHtml( track.uri ) )
					{
						this.pendingItem = track;
						StreamInfoCallback callback = new StreamInfoCallback( this, track );
						StreamInfoTask2 task = new StreamInfoTask2( callback );
						this.loadTask = task;
						task.execute( new String[] { track.uri } );
						return;
					}
					showTrackInfo( track, StreamInfo.empty() );
					return;
				}

				this.pendingItem = track;
				TrackMetadataCallback callback = new TrackMetadataCallback( this, track );
				// Asset tracks are read from the packaged file; the path is the playlist folder
				// plus the URI. For example folder f and URI a.mp3 give f/a.mp3.
				if ( track.isAsset() )
				{
					// Load the metadata from the asset file
					AssetInfoTask task = new AssetInfoTask( callback );
					this.loadTask = task;
					try
					{
						String assetPath = track.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + assetPath : assetPath;
						task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						return;
					}
					catch ( IOException e )
					{
						e.printStackTrace();
						this.loadTask = null;
						this.pendingItem = null;
						if ( this.handler != null )
						{
							this.handler.post( new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo( track, StreamInfo.empty() );
								}
							} );
						}
						return;
					}
				}

				// Other tracks are read by a task that fetches the URI, with the same metadata
				// callback.
				StreamInfoTask task = new StreamInfoTask( callback );
				this.loadTask = task;
				task.execute( new String[] { track.uri } );
				return;
			}

			// With no pending item, the loading dialog is removed and a toast reports the missing
			// selection.
			if ( this.handler != null )
			{
				this.handler.post( new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog( TRACK_INFO_LOADING_DIALOG_ID );
						Toast.makeText( Audio73105.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG ).show();
					}
				} );
			}
			Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
		}
	}

	/**
	 * Returns true unless the link is the one whose track info request failed before.
	 */
	private boolean isNewTrackInfoHtml( String fromUri )
	{
		// False for a null link or for the link recorded as failing; for example a stream whose
		// fetch reported bad data shows empty info next time.
		return fromUri != null && !fromUri.equals( lastBadHtml );
	}

	/**
	 * Receives the stream information for a live stream and shows it.
	 */
	static final class StreamInfoCallback implements StreamInfoTask2.Callback
	{
		/**
		 * Holds the activity so results can be written into its fields and dialogs.
		 */
		private final Audio73105 activity;

		private final AudioItem item;

		StreamInfoCallback( Audio73105 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		public void onStreamInfo( StreamInfo info )
		{
			this.activity.showTrackInfo( this.item, info );
		}

		/**
		 * Remembers the failing link so the next request for it skips the fetch.
		 */
		public void onBadHtml( String html )
		{
			this.activity.lastBadHtml = html;
		}
	}

	/**
	 * Receives the metadata read from a track file and shows it.
	 */
	static final class TrackMetadataCallback implements TrackInfoTask2.Callback
	{
		private final Audio73105 activity;

		private final AudioItem item;

		TrackMetadataCallback( Audio73105 activity, AudioItem item )
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * Falls back to the item's title when the file has none; the stream block is blanked and
		 * the description comes from the item.
		 */
		public void onTrackInfo( String title, String artist, String album, String year )
		{
			this.activity.removeDialog( TRACK_INFO_LOADING_DIALOG_ID );
			this.activity.loadTask = null;
			this.activity.pendingItem = null;
			this.activity.trackInfoTitle = title != null && title.length() > 0 ? title : this.item.title;
			this.activity.trackInfoArtist = artist;
			this.activity.trackInfoAlbum = album;
			this.activity.trackInfoYear = year;
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.trackInfoScrollY = 0;
			this.activity.trackInfoShowing = true;
			this.activity.showDialog( TRACK_INFO_DIALOG_ID );
		}
	}
}
