/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService, a bound AudioCacheService and a playlist-manager service reached by intents.
 * onCreate builds the playlist straight from resource arrays, or, when it is expandable, asks the
 * manager to load or expand it; the manager's local broadcasts then hand back a playlist that
 * replaces the field and is pushed into the audio service. onStart binds both services and
 * registers three receivers, and onStop unbinds and unregisters them again, so the two methods
 * must stay paired. Shuffle and repeat modes live in shared preferences and are mirrored into the
 * local playlist, the service's playlist and the indicator icons. Context-menu actions start
 * caching, ringtone and share flows, and the sound-setting flow is split across permission
 * callbacks that read the pending type and track index fields.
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
 * Acts as its own click handler for the transport buttons and as the adapter's track-click and
 * context-menu listener, which is why refreshPlaylistAdapter passes this for both listener
 * arguments of TrackListAdapter.
 */
public class Audio73113 extends AndromoActivity implements View.OnClickListener,
                                                            TrackListAdapter.TrackClickListener,
                                                            TrackListAdapter.TrackMenuListener {
  /////////////////////////////////////////////////////////////////////////////
  // String resources

  private static final String FOLDER = "Audio73113";

  /**
   * Value stored as the playlist's path by both the direct build in onCreate and the expander
   * build in expandPlaylist, so both paths produce playlists with the same path.
   */
  private static final String PLAYLIST_KEY              = FOLDER + "/playlist_490642_529499_73113";
  /**
   * File name sent to the playlist manager for load, save and expand, and also used for the load
   * intent attached to cached auto-play, so all of these refer to one saved file.
   */
  private static final String PLAYLIST_FILE             = FOLDER + "_playlist.json";
  /**
   * Per-activity cache file that the cache connection folds into the shared cache file each time
   * the cache service connects.
   */
  private static final String CACHE_FILE                = "Audio73113_cache.dat";
  /**
   * Name of the shared preferences file returned by getPrefs; it holds only the shuffle and repeat
   * mode names, while the scroll position and player state go to the activity's own preferences in
   * savePreferences.
   */
  private static final String MUSIC_PREFS               = "com.syteza.twiy6.AudioActivity";
  /**
   * Both keys store an enum name(); the getters parse it back with valueOf, so renaming an enum
   * constant would make valueOf throw on a value saved under the old name.
   */
  private static final String SHUFFLE_MODE_PREF         = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF          = "REPEAT_MODE";

  /**
   * Category passed as the first argument of every Analytics call in this class and returned to
   * the base class as the analytics type.
   */
  private static final String ACTIVITY_TYPE             = "Audio";

  /////////////////////////////////////////////////////////////////////////////
  // Parent Helper class

  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  /////////////////////////////////////////////////////////////////////////////
  // Variables
  private int toolbarColor;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio73113_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE;
  }

  // Event name used for analytics
  private static String getEventName() {
    // Lower-cases ACTIVITY_TYPE and appends a suffix, giving audio_event.
    return ACTIVITY_TYPE.toLowerCase() + "_event";
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Supplies the base class with the class-name list held in a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static ParentChecker, passing a fixed style key.
    return parentHelper.isReachable(this, "material");
  }

  private static boolean enabled = true;

  /**
   * Holds the value from AppColors.getDefaultColor, looked up once in onCreate; -1 means not yet
   * looked up. It is later given to AppColors.getColorName to build the fallback share text.
   */
  int appTitleId = -1;

  /**
   * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request that is
   * waiting for a permission answer. Both go back to -1 when the request finishes or is dropped,
   * and onActivityResult resumes only when both differ from -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  ///////////////////////////////////////////////////////////////////////////////
  // Podcast stuff
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * Root view of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
   * and onSaveInstanceState; it stays null until that dialog is first created.
   */
  private View trackInfoView;
  /**
   * Text fields filled by showTrackInfo and displayed by onPrepareDialog(2); a null or empty value
   * hides the matching heading, line and text views. They go through the saved instance state so a
   * recreated dialog shows the same content.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical offset of the track-info ScrollView: read from the view in onSaveInstanceState,
   * restored in onCreate, applied by a posted scrollTo in onPrepareDialog and reset to 0 for each
   * new result.
   */
  int trackInfoScrollY;
  /**
   * The running metadata task; it is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo once a result arrives.
   */
  TrackInfoTask2 infoTask;
  /**
   * Item whose info is being fetched; onPrepareDialog(3) reads it to start the fetch, it is saved
   * as a Parcelable, and a non-null value after recreation makes onCreate accept a saved playlist
   * of any age.
   */
  AudioItem trackInfoItem;
  /**
   * True while the track-info dialog should be up; set just before showDialog(2) and cleared by
   * the dialog's OK and cancel listeners.
   */
  boolean showingTrackInfo;

  /**
   * Single Toast reused by showToast, so quick repeated mode changes replace the text instead of
   * queueing several toasts.
   */
  private Toast toast = null;

  // Default control color
  private int defaultColor = -536870913;
  /**
   * Tints for the controls: defaultColor for the active icons and labels, accentColor for the
   * shuffle and repeat indicators in their inactive state. applyToolbarTheme overwrites both in
   * onCreate and again from onToolbarSwatchReady.
   */
  private int accentColor  = -536870913;

  // Playlist tracking
  private String statusText;
  /**
   * Whether the playlist comes from the playlist manager instead of straight from resources; it
   * decides whether onStop saves the playlist and onRestart reloads or expands it, and it is kept
   * across recreation.
   */
  private boolean playlistExpandable;

  // Current playlist of this activity
  private Playlist playlist;

  // Audio service
  private AudioService audioService;
  /**
   * Both connection objects are created in the instance initializer near the end of the class, so
   * they already exist when onStart binds with them.
   */
  private ServiceConnection audioConnection;
  /**
   * serviceBound is set by onServiceConnected, while bindRequested is set as soon as bindService
   * is called, so onStart does not bind a second time while a connection is pending; onStop
   * unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  // Cache service
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection;
  private boolean cacheBound;
  private TrackInfoTask cacheHelper;

  /**
   * Switches deciding which context-menu entries are added and whether a chosen entry still runs;
   * all start true and no code in this class changes them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false the
   * item is removed from the menu.
   */
  private boolean shareMenuVisible = true;

  /**
   * Receivers registered with the LocalBroadcastManager in onStart and unregistered and nulled in
   * onStop; the null checks in onStart keep them from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  // Local broadcast manager
  private LocalBroadcastManager localBroadcastManager;

  // Views
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Each tick sets currentTimeView from titleBlinkOn and then flips the flag, so from the starting
   * value false the first tick hides the label and the second shows it again. Nothing happens
   * until currentTimeView has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  private boolean titleBlinkOn = false;

  /**
   * Created on the thread that constructs the activity; used to post removeDialog calls and
   * showTrackInfo's UI work so they run later on that thread's message loop.
   */
  private final Handler handler = new Handler();
  /**
   * Cache sync task, cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is consumed
   * once, in refreshPlaylistAdapter or in onServiceConnected, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Refresh action item, kept only when needRefresh is true; startRefreshAnimation expands its
   * action view and stopRefreshAnimation collapses it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Request to play track 0 once both a playlist and the service are present; cleared at the start
   * of onCreate and whenever it is honoured.
   */
  private boolean pendingAutoPlay;
  /**
   * Set when the refresh animation is asked for before the menu item exists, so
   * onCreateOptionsMenu can start it once the item is found; kept across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when false.
   */
  private boolean needRefresh;
  /**
   * Set when state is handed over for a configuration change and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * Value written by the stream-info callbacks: the URI of a stream whose lookup failed, or the
   * text passed to onBadHtml. isNewBadHtml compares an item's URI with it, and a stream whose URI
   * equals it skips the network lookup and shows empty info.
   */
  volatile String lastBadHtml;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched first, because onStart registers every receiver through this manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio73113_activity_title);

    // Inflate the music controls included layout
    ViewStub musicInclude = (ViewStub) findViewById(R.id.music_controls);
    // The controls layout is swapped into the ViewStub; with NO_ID as the inflated id, the
    // inflated root keeps whatever id its own layout gives it instead of being renamed.
    if (musicInclude != null) {
      musicInclude.setLayoutResource(R.layout.music_controls);
      musicInclude.setInflatedId(ViewStub.NO_ID);
      View inflated = musicInclude.inflate();
      if (inflated == null) {
        musicInclude.setVisibility(View.GONE);
      }
    }

    // Play clicked
    if (playButton == null) {
      // The null checks make this lookup harmless if the fields were already set;
      // updatePlayPauseButtons repeats the same lazy lookup.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    // Pause clicked
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    // Previous track clicked
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    // Next track clicked
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    // The shuffle and repeat indicators are clickable too; onClick toggles or cycles their modes.
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Setup the recyclerview
    recycler = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip a full layout when only the adapter contents change; the
    // adapter itself is attached later, in refreshPlaylistAdapter, once a playlist exists.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (appTitleId == -1) {
      appTitleId = AppColors.getDefaultColor(this);
    }

    // See if there is saved data from a previous execution of this activity
    if (savedInstanceState != null) {
      // Restores the fields written by onSaveInstanceState under the same keys; doing it here, not
      // in onRestoreInstanceState, lets the playlist logic below see the restored values.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A restored status line is pushed back into the title view at once, which also sets
      // statusText again.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The intent's auto-play index is read before the playlist is built, so refreshPlaylistAdapter
    // can act on it when the service is already connected.
    Intent intent =  getIntent();
    if (intent != null) {
      // See if we should start playing automatically
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // See if the playlist manager is loading the playlist right now
    if (!Audio73113_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist is built or loaded here only when the manager is idle; otherwise the
      // manager's pending broadcast delivers the playlist to PlaylistManagerReceiver.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio73113_track_types,
          R.array.Audio73113_track_files);

      // An expandable playlist is loaded from the saved file; while track info
      // is being shown, any saved copy is accepted
      if (playlistExpandable) {
        needRefresh = true;
        boolean tracking = (showingTrackInfo || trackInfoItem != null);
        // Example: with no dialog up and no pending item, maxAgeMillis is 86400000 ms, that is 24
        // hours; a restored dialog or pending item makes it 0L.
        long maxAgeMillis = (tracking ? 0L : 86400000L);
        loadPlaylist(maxAgeMillis);
      } else {
        // Non-expandable playlists are assembled synchronously from four parallel resource arrays
        // with the stored shuffle and repeat modes, and shown at once through
        // refreshPlaylistAdapter.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_KEY;
        builder = builder.addTracks(this,
              R.array.Audio73113_track_files,
              R.array.Audio73113_track_titles,
              R.array.Audio73113_track_descriptions,
              R.array.Audio73113_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistAdapter();
      }

    } else {
      // Playlist is getting loaded or expanded
      if (savedInstanceState == null) {
        // Only on a fresh start; after recreation the saved PlaylistIsExpandable and
        // NeedRefreshAction values are already in place.
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio73113_track_types, R.array.Audio73113_track_files);
        // The refresh menu item is only shown for expandable playlists
        needRefresh = playlistExpandable;
      }
      // If an expansion is already running, the animation is requested now; before the menu exists
      // this only sets progressWhenReady.
      if (Audio73113_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Only allow media to play on the volume controls in this activity
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats this call into the same layout.
    AdLoader.loadAd(this, layout);

    // Initialize our last-rotation field
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    // The null check leaves lastRotation at -1 when no display is returned.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Fix up ui
    applyToolbarTheme(-1);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that state is being handed over for a configuration change before the base class
    // builds the retained object; onPause resets the flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is shown, so the checked submenu entries follow the stored modes
    // even after they were changed through the indicator buttons.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
      if (shuffleSubmenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the on entry.
        int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubmenu = repeatMenu.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Starting from the off entry means OFF and any unlisted mode both check it.
        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;

          case OFF:
            // Already set to repeat_mode_off
            break;

          default:
            break;
        }
        MenuItem repeatItem = repeatSubmenu.findItem(repeatId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share visibility is decided on each menu creation from shareMenuVisible.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for refreshable playlists, and its reference is stored so the
    // animation methods can reach it later.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // See if we should start the animation now that the menu item exists
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    // Repeat entries return at once when a playlist exists; with no playlist they fall through
    // with handled false and the base class receives the item. The shuffle entries change the mode
    // but leave handled false, so they also reach the base class.
    switch (item.getItemId()) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          return true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          return true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          return true;
        }
        break;

      case R.id.goto_current_track:
        // Scrolls only to an index the playlist accepts; -1 or an out-of-range index shows a toast
        // instead.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          recycler.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;

      case R.id.share: {
        // Share text comes from the service's now-playing text and shareable URI when the service
        // has a track, otherwise from the local current item through formatNowPlaying. Example:
        // now-playing text Song A with a shareable item gives the listening_to text for Song A, a
        // space, then the item's URI.
        String trackText = "";
        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            trackText = getString(R.string.listening_to, text);
          }
          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null && serviceItem.isShareable()) {
            if (trackText.length() > 0) {
              trackText += " ";
            }
            trackText = trackText + serviceItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackText = formatNowPlaying(playlist.getCurrentItem());
        }
        // With nothing found, a generic listening_to text is built from AppColors.getColorName
        // with appTitleId.
        if (trackText.length() == 0) {
          trackText = getString(R.string.listening_to, AppColors.getColorName(this, appTitleId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before the expansion replaces the playlist, so
        // refreshPlaylistAdapter can scroll back to it when the result arrives.
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_TYPE, "Refresh", "Audio73113");
        Analytics.trackEvent(ACTIVITY_TYPE, "Refresh", null);
        handled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          // Stopping goes through an intent for the service's own stop action, the same as the
          // stop button in onClick.
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        break;
    }

    if (!handled) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Reads the stored name, defaulting to OFF when none is stored. The playlist and service
   * fallbacks are reached only while repeatMode is still null, that is when no preferences object
   * was returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatStr = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode: stored name first with SEQUENTIAL as the default, then the
   * playlist, the service and finally SEQUENTIAL only if no preferences object was returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleStr = prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleStr);
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to the service, the local playlist, the indicator and the preferences, in
   * that order; commit stores the name before returning, and getRepeatMode reads it back from
   * there rather than from the playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
   * reshuffled only when hasSameOrder says it differs from the just-shuffled local one, and always
   * when there is no local playlist.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = (audioService != null ? audioService.getPlaylist() : null);
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean areSame = (playlist != null ? p.hasSameOrder(playlist) : false);
        if (!areSame) {
          p.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * OFF shows the plain icon in accentColor, ONE_TRACK the repeat-one icon in defaultColor, and
   * ALL_TRACKS the plain icon ending in defaultColor, because the colorPrimary filter set first is
   * replaced by the setColorFilter after the switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      int colorToUse;
      switch (repeatMode) {
        case OFF:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          colorToUse = accentColor;
          break;

        case ONE_TRACK:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          colorToUse = defaultColor;
          break;

        case ALL_TRACKS:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          colorToUse = defaultColor;
          break;

        default:
          repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatImage.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * SHUFFLE keeps whatever drawable is set and only changes the tint to defaultColor; SEQUENTIAL
   * resets the icon and tints it with accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      int colorToUse;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          colorToUse = accentColor;
          break;

        case SHUFFLE:
          colorToUse = defaultColor;
          break;

        default:
          shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleImage.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The Toast is created on first use with empty text and afterwards only has its text replaced
   * before being shown.
   */
  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The cache service is bound on every start and unbound at the end of onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    streamType = PodcastPreferences.getPlayerType(this);

    // Connect to the audio service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The bind intent carries the START action and a player type of 0; BIND_AUTO_CREATE creates
      // the service if needed, and audioConnection's onServiceConnected then fills audioService.
      Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Receive messages from audio service
    if (audioServiceReceiver == null) {
      // Five service broadcasts, all handled by AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Ringtone service messages
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Playlist stuff
    if (playlistManagerReceiver == null) {
      // These actions carry a prefix specific to this activity, so broadcasts from a manager using
      // another prefix do not match this filter.
      IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Syncs the controls with what is known now; with no service yet this shows the empty state,
    // and onServiceConnected calls it again once connected.
    updatePlaybackUi();
  }

  private void updatePlaybackUi() {
    // Update the play/pause button and the seekbar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Live values are shown only when the service is playing this activity's playlist; otherwise
      // everything is reset to the no-track state in the else branch.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // Get the duration of the track
          seekBar.setMax(audioService.getDuration());

          // Update the title unless there is an error
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            // Reached only when there is no title view yet, no status text, or the status is the
            // no_track placeholder, so an error message set by the ERROR broadcast stays visible
            // while the view is cached.
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          // Position and bar use the same unit, since the bar's maximum was set from getDuration;
          // -1 is treated as no position and shown as 0:00.
          int position = audioService.getCurrentPosition();
          String pos;
          if (position != -1) {
            seekBar.setProgress(position);
            pos = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            pos = "0:00";
          }
          setCurrentTimeText(pos);

          int duration = audioService.getDuration();
          pos = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
          setTotalTimeText(pos);

          // If the player is playing, request progress meter updates
          if (audioService.isPlaying()) {
            // Update the progress bar
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Nothing to play
          seekBar.setProgress(0);
        }
        // Respond to updates by user
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          // Only drags by the user seek; the setProgress calls from the updater and the receiver
          // arrive with fromUser false and are ignored. The time label follows the drag even when
          // the service plays another playlist.
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // If the user moved the seek bar, seek the playing track to that position
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              String pos = TimeFormatter.format(progress);
              setCurrentTimeText(pos);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }
        });
        // Button state follows the service, further limited by isPlayingPlaylist inside
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());

      } else {

        // No service, or a service playing another playlist: seeking is disabled and the
        // placeholder title is shown.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        String title = getString(R.string.no_track);
        setTrackTitle(title);
        startBlinking();
        // Update the adapter
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Rows are redrawn so they reflect the reset state.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the playlist manager is already saving it
    if (playlistExpandable && !Audio73113_PlaylistManager.isSavingOrExpanding(this)) {
      // Saving here keeps the file current for the next load, which onCreate and onRestart may
      // read with an age limit.
      savePlaylist();
    }

    // Cancelling makes the background loop stop at its next isCancelled check.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Disconnect from the audio service
    if (serviceBound || bindRequested) {
      // Unbinding whenever a bind was made. bindRequested is reset so the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister the broadcast receivers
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

    // Cached views are dropped so the next calls look them up again; setTrackTitle and
    // updatePlaybackUi repopulate them.
    trackTitleView = null;
    seekBar = null;
    // The blinking stops (see startBlinking); onServiceConnected starts it again when paused.
    startBlinking();

    // Collapses the refresh item and clears progressWhenReady so nothing restarts the animation on
    // return.
    stopRefreshAnimation();
    // Paired with the bind in onStart; audioCacheService is nulled by hand because
    // onServiceDisconnected is not called for an unbind made by the client.
    unbindService(cacheConnection);
    cacheBound = false;
    audioCacheService = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Save the item whose track info is being fetched
    if (trackInfoItem != null) {
      // Stored only when set; on restore a missing key yields null from getParcelable.
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Save the track info currently being viewed, if any
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // The offset is read from the live view only while the dialog is showing; otherwise the key
      // is not written and onCreate restores 0.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Save whether the refresh action item should start animating
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

    // Save whether to show the refresh action menu item at all
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Saved so onCreate can put the last title, including an error message, back before the
    // service reconnects.
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);

    // Restoring is done in onCreate
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog ids are plain numbers shared with showDialog, removeDialog and onPrepareDialog: 2 is
    // the track-info dialog and 3 the progress dialog shown while info is fetched.
    switch (id) {
      // Track info dialog
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(Audio73113.this);
        // Inflated without a parent and kept in trackInfoView, so onPrepareDialog can fill the
        // same view each time the dialog is shown.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Audio73113.this);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            });
        builder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        final AlertDialog alertDialog = builder.create();
        return alertDialog;
      }

      // Progress dialog while the track info is fetched
      case 3: {
        // Indeterminate because the fetch reports no progress; cancelling with back, while a task
        // runs, stops it and removes the dialog so the next showDialog(3) builds and prepares a
        // new one.
        ProgressDialog progressDialog = new ProgressDialog(Audio73113.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Every optional field follows one pattern: a null or empty value hides its heading, line
        // and text views, and a value shows all three. Example: trackInfoArtist of an empty string
        // hides the artist rows, while the title always shows, falling back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // Posting delays the scroll until after the pending layout of the new description
              // text, so the restored offset is applied to the new content.
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case 3: {
        // Preparing dialog 3 is what starts the fetch, and the path depends on the item: live
        // streams use StreamInfoTask2 unless their URI matches lastBadHtml, assets are read
        // through an AssetFileDescriptor, and anything else uses StreamInfoTask. Each path ends in
        // showTrackInfo, which removes this dialog.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream whose URI equals lastBadHtml skips the network and shows empty info at
            // once.
            if (isNewBadHtml(item.uri)) {
              trackInfoItem = item;
              TrackInfoTask2.Callback receiver = new TrackInfoTask2.Callback() {
                @Override
                public void onTrackInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }

                @Override
                public void onBadHtml(String html) {
                  // Recorded here and compared against item URIs in isNewBadHtml.
                  lastBadHtml = html;
                }

                @Override
                public void onError(String error) {
                  // Storing the URI sends the next request for this stream straight to empty info.
                  lastBadHtml = item.uri;
                  showTrackInfo(item, StreamInfo.empty());
                }
              };

              StreamInfoTask2 streamTask = new StreamInfoTask2(receiver);
              infoTask = streamTask;
              streamTask.execute(item.uri);
              return;
            }
            StreamInfo info = StreamInfo.empty();
            showTrackInfo(item, info);
            return;
          }

          TrackInfoTask2.Callback receiver = new TrackInfoTask2.Callback() {
            @Override
            public void onTrackInfo(StreamInfo info) {
              showTrackInfo(item, info);
            }

            @Override
            public void onError(String error) {
              showTrackInfo(item, StreamInfo.empty());
            }
          };

          trackInfoItem = item;
          // Assets are opened relative to the playlist folder when it is set; for example folder
          // music and uri a.mp3 open music/a.mp3.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(receiver);
            infoTask = assetTask;

            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + item.uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              assetTask.execute(afd);
            } catch (IOException ie) {
              // A missing asset clears the pending state, and the progress dialog is removed
              // through a post, on a later pass of the message loop rather than in the middle of
              // preparing it.
              ie.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                  }
                });
              }
            }
            return;
          }

          StreamInfoTask metadataTask = new StreamInfoTask(receiver);
          infoTask = metadataTask;
          metadataTask.execute(item.uri);
          return;
        }
        // Without an item there is nothing to fetch: the dialog is removed through a post and the
        // failure is logged to analytics.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        Analytics.trackEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
        break;
      }

      default:
        break;
    }
  }

  /**
   * Writes to the activity's own preferences, not to MUSIC_PREFS; refreshPlaylistAdapter reads
   * listIndex back, and playerState and currentTrack are written only when a playlist exists.
   */
  private void savePreferences() {
    // Save the playlist scroll position
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, meaning no fully visible row, is stored as 0.
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(MUSIC_PREFS, MODE_PRIVATE);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Update data
    if (playlistExpandable) {
      // On return from the stopped state an expandable playlist is refreshed according to the
      // manager's stored status: EXPANDED starts a new expansion, SAVED reloads the file with the
      // 24-hour age limit, and any other status changes nothing.
      AdLoader.refresh();
      PlaylistStatus status = Audio73113_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Load the saved playlist
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position is saved on every pause, so it is current even if the activity goes no
    // further than onPause.
    savePreferences();
    configChanging = false;
  }

  @Override
  protected void onDestroy() {
    // The pending info fetch is cancelled and the item and service references are dropped before
    // the base class tears down.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /////////////////////////////////////////////////////////////////////////////
  // Playlist processing
  private void loadPlaylist(long maxAge) {
    // Asks the manager to read PLAYLIST_FILE with maxAge as the allowed age; the outcome arrives
    // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes PlaylistManagerReceiver call
    // expandPlaylist.
    Intent managerIntent = new Intent("com.syteza.twiy6.Audio73113.PlaylistManager.action.LOAD", null, this,
        Audio73113_PlaylistManager.class);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(managerIntent);
  }

  /**
   * Builds a playlist with the current modes but without calling addTracks, hands it to the
   * manager through a static setter and lets the manager fill it from the four resource arrays;
   * SAVE_AFTER_EXPANDING asks it to write PLAYLIST_FILE afterwards, and the result returns as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent managerIntent = new Intent("com.syteza.twiy6.Audio73113.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio73113_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = PLAYLIST_KEY;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // This local variable shadows the field; the activity's playlist is replaced only when the
    // EXPANDED broadcast arrives.
    Playlist playlist = builder.build();
    Audio73113_PlaylistManager.setCurrentPlaylist(playlist);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio73113_track_files);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio73113_track_titles);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio73113_track_descriptions);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio73113_track_types);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(managerIntent);

    // Start showing progress
    startRefreshAnimation();
  }

  /**
   * The playlist travels through the manager's static holder rather than in the intent, so
   * setCurrentPlaylist must come before startService.
   */
  private void savePlaylist() {
    Intent managerIntent = new Intent("com.syteza.twiy6.Audio73113.PlaylistManager.action.SAVE", null, this,
        Audio73113_PlaylistManager.class);
    managerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    Audio73113_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  private void startRefreshAnimation() {
    // Without the menu item yet, remember to start once it exists
    progressWhenReady = refreshMenuItem == null;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Clearing progressWhenReady keeps a later onCreateOptionsMenu from restarting the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Attaches the adapter on the first call and later only swaps its playlist, then restores the
   * saved scroll row and, if the service is connected, honours a pending auto-play.
   */
  private void refreshPlaylistAdapter() {
    if (recycler == null) {
      return;
    }
    // The adapter receives this activity for both its listener arguments.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new TrackListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio73113));
    } else {
      // Adapter exists.  Tell it the playlist has changed
      TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Example: a saved listIndex of 12 scrolls row 12 into view; with nothing saved the list
    // scrolls to row 0.
    int index = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      // Auto-play starts only when it would not cut into other playback: the service must be
      // stopped, or paused on a different playlist. Either way the request is consumed and reset.
      if (autoPlayTrack >= 0) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      } else if (pendingAutoPlay) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Play/pause and service methods
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Reports playing only for this playlist, so playback of another playlist shows the play
    // button here; exactly one of the two buttons is visible.
    isPlaying = (isPlaying && isPlayingPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    int trackIndex;
    Intent intent;

    if (v != null) {

      switch (v.getId()) {

        // Hands the local playlist to the service and sends the play action with the current
        // index, or 0 without a playlist; the return skips the break so nothing else runs.
        case R.id.play: {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIndex = 0;
            if (playlist != null) {
              trackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio73113");
            return;
          }
          break;
        }

        case R.id.pause: {
          if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          break;
        }

        // Same stop intent as the stop item in the options menu.
        case R.id.stop: {
          if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          break;
        }

        case R.id.prev: {
          // While the service plays this playlist, previous and next go to the service; otherwise
          // only the local current index moves and the rows are redrawn, without starting
          // playback.
          if (isPlayingPlaylist()) {
            intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case R.id.next: {
          if (isPlayingPlaylist()) {
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
            return;
          }
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        }

        case R.id.indicator_shuffle: {
          // Toggles between the two shuffle modes and confirms with a toast.
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }

        case R.id.indicator_repeat: {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
          Playlist.RepeatMode repeatMode = getRepeatMode();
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
          break;
        }

        default:
          break;
      }
    }
  }

  @Override
  public void onTrackClick(int index) {
    // Play the clicked track
    if (index < 0) {
      // Negative positions such as RecyclerView.NO_POSITION are ignored.
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio73113");
  }

  /////////////////////////////////////////////////////////////////////////////
  // Context menu
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Each entry's item id carries the track index and its group id the action, and
    // onContextItemSelected decodes both; the track-info entry, group 6, is added only when the
    // item exists.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, while the notification, alarm and share entries
    // depend only on their switches.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index, groupId;
    AudioItem audioItem;
    Intent intent;
    PendingIntent cacheIntent;

    // The item id is the track index set when the menu was built; -1 is passed to the base class.
    index = item.getItemId();

    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    groupId = item.getGroupId();
    // The group id selects the action.
    switch (groupId) {
      // Play the track once it has been cached
      case 11: {
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next, so pending
            // intents built for different tracks are not treated as the same PendingIntent and
            // overwritten.
            int requestCode = RequestCodes.next();
            String title = audioItem.title;
            Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                Audio73113_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
            }
            Intent loadIntent = Audio73113_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            // Lets the audio service load the playlist
            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

            // Sent by the cache service once the track is downloaded
            cacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (cacheIntent != null) {
              // With the cache service bound the download is requested directly; otherwise the
              // same request goes out as a DOWNLOAD intent carrying AUTOPLAY true and the pending
              // play intent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, cacheIntent);
              } else {
                intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", cacheIntent);
                startService(intent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio73113");
          }
        }

        break;
      }

      // Download the track
      case 12: {
        // Download without auto-play; live streams and items that cannot be cached are skipped
        // without a message.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadItem(audioItem.uri);
            } else {
              intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }

      // Cancel the download
      case 13: {
        // Cancelling needs the bound cache service; there is no intent fallback for it.
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      // Play the track
      case 14:
      case 15: {
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio73113");
        break;
      }

      // Pause the current track
      case 16: {
        // Pause and stop act only when the selected row is the current track of this playlist in
        // the service, and auto-resume is turned off before the intent is sent.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        break;
      }

      // Stop the current track
      case 17: {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }

      // Restart the track from the beginning
      case 18: {
        // For the current track the service seeks to 0 and the stored progress is reset; for
        // another track only the stored progress is reset, which needs the cache service. Rows are
        // redrawn only when something changed.
        boolean statusChanged = false;
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            // This is the current track, seek it back to the start
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              String url = playlist.getUri(index);
              audioCacheService.setProgress2(url, 0);
            }
            statusChanged = true;
          } else if (audioCacheService != null) {
            // Not the current track, reset its stored progress
            String url = playlist.getUri(index);
            audioCacheService.setProgress2(url, 0);
            statusChanged = true;
          }
          if (statusChanged) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      // Delete the cached track
      case 19: {
        // Deletes through the bound cache service, or through a DELETE intent when it is not
        // bound.
        if (playlist != null) {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }

      // Ringtone
      case 1: {
        // Sound entries need the write-settings permission first and then storage permission,
        // which setSoundWithPermission checks; the number passed, 1, 2 or 3, later serves as the
        // permission request code.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      }

      // Notification sound
      case 2: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      }

      // Alarm sound
      case 3: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      }

      // Share
      case 4: {
        // Share builds its text with formatNowPlaying for the chosen row, not for the playing
        // track.
        intent = null;
        String text;

        if (shareEnabled) {
          if (playlist != null) {
            AudioItem sharedItem = playlist.getItem(index);
            if (sharedItem != null) {
              text = formatNowPlaying(sharedItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getColorName(this, appTitleId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }

      // Track info
      case 6: {
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(index);
          if (currentItem != null) {
            currentItem.type.isLiveStream();
            // The item is stored before showDialog(3) because onPrepareDialog reads it to start
            // the fetch.
            trackInfoItem = currentItem;
            showDialog(3);
          }
        }
        break;
      }

      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  private boolean hasPhoneService() {
    // Verify that the device has a cell phone module installed
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
    // none.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From API 23 on, changing system sounds needs the write-settings permission granted by the
      // user.
      return Settings.System.canWrite(this);
    }
    // Older than M, manifest permissions suffice
    return true;
  }

  private void setSoundWithPermission(int type, int index) {
    // The request is stored first because both the rationale dialog and the runtime permission
    // answer arrive later and read these fields.
    pendingPermissionType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // We do not have permission.  See if we should describe why we need it
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // The request code is the pending sound type, so onRequestPermissionsResult can tell
              // which sound to set.
              case DialogInterface.BUTTON_POSITIVE:
                // Ask the user for permission
                ActivityCompat.requestPermissions(Audio73113.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingPermissionType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            };
        showConfirmDialog(message, listener, cancelListener);
        return;
      }
      // The request code comes back in onRequestPermissionsResult
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      return;
    }
    // Already have permission
    switch (type) {
      // Maps types 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types.
      case 1:
        startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }
    // Cleared after a direct run; the asynchronous paths clear these fields in their own
    // callbacks.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  private void requestWriteSettingsPermission(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    // Ask the user to allow this app to modify system settings
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system settings screen for this package; request code 50 brings the user
            // back to onActivityResult, which resumes the pending request.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.syteza.twiy6"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Both buttons share one listener that tells them apart by its which argument; back or a touch
   * outside the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Get user approval
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener);
    builder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the sound types used as request codes, and the track index is taken from
    // pendingTrackIndex, so it must still be set. The pending fields are cleared after every
    // result, granted or not.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Returning from the write settings screen
      case 50: {
        // The permission is checked again rather than taken from resultCode; if granted, the
        // stored request goes back through setSoundWithPermission, which then checks storage
        // permission.
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }

      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void startSetRingtoneService(int trackIndex, int type) {
    AudioItem item = null;

    // Requires mounted external storage, a playlist, a valid index, an item that is not a live
    // stream and, for ringtones, telephony; each failed check shows its own toast. The service
    // receives the item, the playlist folder and the RingtoneManager type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // We can read and write the media
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast error = Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG);
            error.show();
          } else {
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast error = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
              error.show();
            } else {
              Intent setIntent = new Intent(this, SetRingtoneService.class);
              setIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
              setIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setIntent);
            }
          }
        } else {
          Toast error = Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG);
          error.show();
        }
      } else {
        Toast error = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        error.show();
      }
    } else {
      // Cannot read and write the media
      Toast error = Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG);
      error.show();
    }
  }

  private String getTypeLabel(int type) {
    int resId = 0;
    // Only the three RingtoneManager types used in this class are accepted; any other value
    // throws.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }

  /////////////////////////////////////////////////////////////////////////////
  // UI controls
  private void setTrackTitle(String titleText) {
    // statusText is updated even when no title view exists, so updatePlaybackUi and the receivers
    // can compare against the last text set.
    statusText = titleText;
    // Title view
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  private void setCurrentTimeText(String newText) {
    // Time view
    if (currentTimeView == null) {
      // Looked up lazily; the blinker's runnable does nothing until this field is set.
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(newText);
    }
  }

  private void setTotalTimeText(String newText) {
    // Total time view
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(newText);
    }
  }

  private boolean isPlayingPlaylist() {
    // True only when the service is bound and holds a playlist that isSamePlaylist matches with
    // this one; the playback controls and the service receiver use it to decide whether to act.
    return (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Polls once per second while playing: each run updates the bar and label and reposts itself
   * only while the service reports playing, so a pause ends the loop and updatePlaybackUi starts a
   * new one. It also ends once onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          String pos = TimeFormatter.format(position);
          setCurrentTimeText(pos);
        } else {
          // Error
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          // Update the progress bar
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Stops the blinking and leaves the current time visible; only a pause starts it, through
   * stopBlinking. Needs currentTimeView already looked up; before that it does nothing.
   */
  private void startBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Starts the blinking of the current time, for a paused player. */
  private void stopBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Helpers
  private void playTrack(int index) {
    // Moves the local current index first, then plays only if the adapter yields an item and the
    // service is present; the play intent carries only the index because setPlaylist has already
    // given the service the playlist.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoResume(false);
      // Tell the AudioService to play the specified track
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing trackTitleView makes updatePlaybackUi replace the title with the new now-playing
      // text.
      trackTitleView = null;
      // If the connection is not live, the same play intent is used for binding, and
      // onServiceConnected refreshes the UI when it arrives.
      if (!serviceBound) {
        // Bind to the audio service
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  // Carries the service's current track and state over to the given playlist and hands it to the service
  private void syncServicePlaylist(Playlist newList) {
    // When the service's playlist differs from the field but isSamePlaylist matches it with
    // newList, the service's playing item is located in newList and made current there. newList
    // also takes the service's playback state before it is handed to the service.
    if (audioService != null && newList != null) {
      Playlist p = audioService.getPlaylist();
      if (p != null) {
        Playlist.checkConsistency();
        if (!p.matches(playlist)) {
          if (!p.isSamePlaylist(newList)) {
            return;
          }
          int index = p.getCurrentIndex();
          // The service's own index is kept unless it is -1 or points to an item other than the
          // one playing. Example: if index 3 holds the playing item it is reused; otherwise
          // newList is searched with indexOf and then indexOfUri, and a result of -1 leaves
          // newList's current index unchanged.
          if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
            // Find the playing item in the new playlist
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              index = newList.indexOf(playingItem);
              if (index == -1) {
                index = newList.indexOfUri(playingItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  void resetTrackInfo() {
    infoTask = null;
    trackInfoItem = null;
  }

  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    removeDialog(2);
  }

  /**
   * The fields are cleared at once, while the UI work is posted so it runs on the handler's thread
   * after the current callback returns.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    // No longer getting track info for this item
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String newline = System.getProperty("line.separator");
          // Info other than StreamInfo.empty(), compared with !=, fills the title and the status
          // block. Example: item title Radio with song title Tune gives Radio, two line
          // separators, then Tune.
          if (info != null && info != StreamInfo.empty()) {
            trackInfoTitle = (info.getSongTitle().length() > 0 ?
                item.title + newline + newline + info.getSongTitle() :
                item.title);
            StringBuilder builder = new StringBuilder();
            // A status of 0 reads as offline and any other value as online; the listener counts
            // and the bitrate follow, one per line.
            builder.append(getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + newline);
            builder.append(getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners));
            builder.append(newline + getString(R.string.metadata_peak_listeners,
                info.peakListeners));
            builder.append(newline + getString(R.string.metadata_max_listeners,
                info.maxListeners));
            builder.append(newline + getString(R.string.metadata_bitrate,
                info.bitrate));
            trackInfoShoutcast = builder.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked so onPrepareDialog hides those rows, and the
          // description comes from the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          // Present the information to the user
          showingTrackInfo = true;
          showDialog(2);

          String action = "Show Track Info";
          // The label is chosen by isNewBadHtml, read after any callback has already updated
          // lastBadHtml.
          String label = (isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
          Analytics.trackEvent(ACTIVITY_TYPE, action, label);
        }
      });
    }
  }

  private boolean isNewBadHtml(String url) {
    // A null URL never counts as new.
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Builds the title followed by the present parts among artist, album and year in parentheses,
   * appends the URI for shareable items, and falls back to the bare URI when the title is empty.
   * Example: title A with album C gives A (C); title A with artist B and album C gives A (B, C).
   */
  private String formatNowPlaying(AudioItem item) {
    String trackText = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          text = text + " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        trackText = text;
        if (item.isShareable()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackText = item.uri;
        }
      }
    }
    // The result is always wrapped in listening_to; with no title and no URI the argument is an
    // empty string.
    return getString(R.string.listening_to, trackText);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Settings helpers
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // A color of -1 means no swatch color, and then only the text color is applied.
    if (color != -1) {
      toolbarColor = color;

      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    // A textColor of -1 makes applyToolbarTheme fall back to the toolbar theme's text color.
    applyToolbarTheme(textColor);
  }

  private void applyToolbarTheme(int color) {
    int themeId = 0;
    // defaultColor comes from the argument or, with -1, from the toolbar theme's text color; if
    // the theme attribute is missing it keeps its previous value. accentColor becomes the theme's
    // inactive variant of defaultColor, or defaultColor itself when no theme is found.
    if (color == -1) {
      // Take the color from the toolbar theme
      themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        color = ThemeUtils.getTextColor(themedContext);
        defaultColor = color;
      }
    } else {
      defaultColor = color;
    }
    accentColor = defaultColor;
    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, themeId);
      accentColor = ThemeUtils.getInactiveColor(themedContext, defaultColor);
    }

    // Transport icons and time labels take defaultColor, and the shuffle and repeat indicators
    // take accentColor until updateShuffleIndicator or updateRepeatIndicator re-tint them per
    // mode.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(defaultColor);
    }
    TextView currentText = (TextView) findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(defaultColor);
    }
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalText = (TextView) findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(defaultColor);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // Services
  {
    // Runs as part of construction, before onCreate, so both connection fields are ready when
    // onStart binds.
    audioConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder otherService) {
        // The binder holds a weak reference to the AudioService instance
        ServiceBinder binder = (ServiceBinder) otherService;
        // get() may return null, and the later uses of audioService in this method check for that.
        audioService = (AudioService) binder.serviceReference.get();
        serviceBound = true;
        updatePlaybackUi();
        // A paused service playing this playlist starts the time label blinking.
        if (audioService != null && isPlayingPlaylist() &&
            audioService.getState() == AudioService.PlaybackState.Paused) {
          stopBlinking();
        }

        if (playlist != null && audioService != null) {
          Playlist newList = audioService.getPlaylist();
          // If the service already holds the same playlist, the activity adopts the service's
          // object, so both share one current index and order; a different non-empty service
          // playlist is left alone, and an empty or missing one receives this playlist.
          if (newList != null && newList.size() != 0) {
            // Use the service's playlist when it has the same contents
            if (playlist.isSamePlaylist(newList)) {
              playlist = newList;
              audioService.startIndex = 0;
              audioService.setAutoResume(false);
              TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(newList);
              }
            }
          } else {
            // The service has no playlist yet, give it this one
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
          }
          // Automatically play if asked to
          if (autoPlayTrack >= 0) {
            // Unlike refreshPlaylistAdapter, this path plays the requested track without checking
            // whether the service is busy.
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            pendingAutoPlay = false;
          } else if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
          }
        }
        // Indicators are refreshed after the playlist may have been swapped, reading the stored
        // modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
      }
    };

    cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName className, IBinder otherService) {
        // The binder holds a weak reference to the AudioCacheService instance
        ServiceBinder binder = (ServiceBinder) otherService;
        audioCacheService = (AudioCacheService) binder.serviceReference.get();
        cacheBound = true;

        // Selects the shared cache file and then folds this activity's own cache file into it.
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.mergeAndDelete(CACHE_FILE);
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
        cacheBound = false;
        cacheHelper = null;
      }
    };
  }

  /////////////////////////////////////////////////////////////////////////////
  // Receivers

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every action is dropped while the service plays some other playlist.
      if (!isPlayingPlaylist()) {
        // The broadcast is not for this playlist
        return;
      }
      if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
        intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
        // A null or unknown state string makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // Preparing shows the pause button before audio starts and resets the time to 0:00.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            startBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing: {
            // Playing refreshes everything through updatePlaybackUi, which also restarts the
            // one-second progress loop.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            startBlinking();
            break;
          }

          case Paused:
            // Paused starts the blinker directly, the same as stopBlinking does.
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startBlinking();
            // On stop the title is blanked unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              String msg = "";
              setTrackTitle(msg);
            }
            break;

          default:
            break;
        }
        // Update the adapter to show the play state of the items
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // Rows are redrawn after every state change.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only while seekBar is set, that is between updatePlaybackUi and
        // onStop.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String positionStr = TimeFormatter.format(position);
          setCurrentTimeText(positionStr);
        }

      } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; new text arriving while the service is stopped and a title
        // other than no_track is shown is blanked, matching the Stopped handling.
        if (newText == null || newText.length() == 0) {
          newText = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          newText = "";
        }
        setTrackTitle(newText);

      } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
        String errorMsg = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
        // An error replaces the title, and updatePlaybackUi keeps it until the title view is
        // looked up again (playTrack clears it) or the status returns to no_track.
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Do nothing
      } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean switchTracks;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      Playlist newList;

      String action = intent.getAction();
      // A loaded playlist replaces the field, takes the stored modes, is reconciled with the
      // service, shown and saved again. switchTracks is decided before the replacement: it is true
      // when the service exists and has no playlist or was playing the previous one, and only then
      // is the new playlist pushed to the service with startIndex 0.
      if ("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        switchTracks = true;
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          // Leave the service with its own playlist
          switchTracks = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newList = Audio73113_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs with the field already replaced, so syncServicePlaylist compares the service's
          // playlist against the new one.
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is written back to PLAYLIST_FILE through the manager.
          savePlaylist();
          if (switchTracks) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Update the UI
          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinking();
          }
        }

      } else if ("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Need to expand the playlist
        expandPlaylist();

      } else if ("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same flow as the loaded case but without the save, since the expansion was requested
        // with SAVE_AFTER_EXPANDING, and without the playback UI refresh; the refresh animation
        // stops even when no playlist came back.
        switchTracks = true;
        if (audioService == null || (audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          // Leave the service with its own playlist
          switchTracks = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        newList = Audio73113_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (switchTracks) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The playlist is done being expanded
        stopRefreshAnimation();

      } else if ("com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only expansion errors change the UI, by stopping the refresh animation; load and save
        // errors are ignored, and an unknown status name makes valueOf throw.
        String statusStr = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Walks the playlist on a background thread and reconciles each track's cache record: the cached
   * flag against the file on disk, DOWNLOADED records against their files, queued downloads
   * against the network, and play states against the service. onPostExecute redraws the rows when
   * anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio73113 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(final Object result) {
      // The Boolean returned by doInBackground; a cancelled task skips the redraw.
      boolean updateUi = (Boolean) result;
      if (!isCancelled() && updateUi) {
        if (activity.recycler != null) {
          RecyclerView.Adapter adapter = activity.recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
      // Bring the cache states of the playlist's tracks up to date
      boolean changed = false;
      boolean wifi;

      if (activity.playlist != null && activity.audioCacheService != null) {
        String url;
        CacheItem item;
        CacheItem.CacheState state;
        boolean flagged;

        AudioCacheService cacheService = activity.audioCacheService;
        // File checks run only on Wi-Fi, so off Wi-Fi a flagged item always loses its flag and a
        // DOWNLOADED item always falls back to NONE.
        wifi = NetworkState.isWifi();
        boolean networkOn = NetworkState.isConnected();
        boolean currentPlaylist;
        AudioItem currentItem;
        boolean currentTrack;
        int count;
        if (activity.audioService != null) {
          // When the service plays another playlist, rows are compared with AudioItem.empty()
          // instead of the service's current item.
          currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (currentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          count = activity.playlist.size();
          for (int position = 0; position < count; position++) {
            // Cancellation is checked before each track, so the cancel in onStop ends the walk
            // early.
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(position);
            if (playlistItem != null) {
              url = playlistItem.uri;
              currentTrack = playlistItem.isSameAs(currentItem);
              if (cacheService.hasItem(url)) {
                item = cacheService.getItem(url);
                flagged = item.cached;
                if (flagged) {
                  // Clear the flag unless the cached file is there
                  boolean clearCache = true;
                  if (wifi && activity.audioCacheService != null &&
                      item.fileName != null && item.fileName.length() > 0) {
                    File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                    if (f.exists()) {
                      clearCache = false;
                    }
                  }
                  if (clearCache) {
                    cacheService.setItemFlag(url, false);
                    changed = true;
                  }

                } else {
                  state = item.state;
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean setFlag = false;
                    if (wifi && activity.audioCacheService != null &&
                        item.fileName != null && item.fileName.length() > 0) {
                      File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                      if (f.exists()) {
                        setFlag = true;
                      }
                    }
                    if (setFlag) {
                      // The downloaded file is there
                      cacheService.setItemFlag(url, true);
                    } else {
                      // The downloaded file is gone
                      cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                state = item.state;
                // Queued downloads resume only with a network connection; a PLAYING or STREAMING
                // record that is not the service's current track is marked STOPPED.
                if (networkOn && state == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                    cacheService.downloadItem(url);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!currentPlaylist || !currentTrack) {
                    // Not the current track, so it is no longer playing
                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // For the current track the record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped service leaves the record as it is.
              if (currentPlaylist && currentTrack) {
                // Mirror the service's state for the current track
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No audio service, only the cached files are checked
          count = activity.playlist.size();
          for (int position = 0; position < count; position++) {
            if (isCancelled()) {
              break;
            }
            AudioItem playlistItem = activity.playlist.getItem(position);
            if (playlistItem != null) {
              url = playlistItem.uri;
              if (cacheService.hasItem(url)) {
                item = cacheService.getItem(url);
                flagged = item.cached;
                if (flagged) {
                  // Clear the flag unless the cached file is there
                  boolean clearCache = true;
                  if (wifi && activity.audioCacheService != null &&
                      item.fileName != null && item.fileName.length() > 0) {
                    File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                    if (f.exists()) {
                      clearCache = false;
                    }
                  }
                  if (clearCache) {
                    cacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean setFlag = false;
                  if (wifi && activity.audioCacheService != null &&
                      item.fileName != null && item.fileName.length() > 0) {
                    File f = new File(activity.audioCacheService.getFilePath(item.fileName));
                    if (f.exists()) {
                      setFlag = true;
                    }
                  }
                  if (setFlag) {
                    // The downloaded file is there
                    cacheService.setItemFlag(url, true);
                  } else {
                    // The downloaded file is gone
                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;

      }

      // Boxed because the AsyncTask is untyped; onPostExecute casts it back to Boolean.
      return new Boolean(changed);
    }
  }
}
