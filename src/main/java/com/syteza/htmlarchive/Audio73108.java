/*
 * Runs a screen that plays an audio playlist. It builds or loads the playlist, binds to a playback
 * service and a cache service, and mirrors playback in buttons, a seek bar, time labels and a
 * track list. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves an expandable playlist, unbinds, unregisters and drops cached views, so service and
 * receiver work happens only between those two calls. Playlists either come straight from resource
 * arrays or arrive as LOADED or EXPANDED broadcasts from a playlist manager service; each one
 * replaces the playlist field and is pushed to the playback service. Track context menu entries
 * set system sounds through a settings permission step and then a storage permission step, share,
 * drive the cache, or open a track info dialog filled by background tasks. Shuffle and repeat
 * modes live in named preferences and are read again wherever icons or menus need them.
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
 * Handles three kinds of events: clicks on the music controls, clicks on track rows, and context
 * menus on track rows. The adapter built in refreshTrackList receives this activity as both track
 * listeners, so row clicks and row menus come back here.
 */
public class Audio73108
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static final String AUDIO_TYPE = "Audio";
    /**
     * Stores the shuffle mode as an enum name in the file from getPlayerPrefs. The stored key text
     * is not the constant's name, so changing the string leaves earlier saved values unread.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCES_NAME = "com.syteza.twiy6.AudioActivity";
    /**
     * These three keys go to the activity's own getPreferences file, not to the named file above.
     * Only the list index is read back here, by refreshTrackList, to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The keys from here down to TRACK_INFO_SCROLLY are Bundle keys for the onSaveInstanceState
     * and onCreate round trip. PLAY_ACTION_STARTED_PROGRESS carries refreshPending, whatever its
     * text suggests.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String PLAY_ACTION_STARTED_PROGRESS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Intent extra read in onCreate. A value of 0 or more names a track index to start once both
     * the playlist and the playback service are ready; -1 means no request.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Used as the expander path for playlists built from resource arrays. For asset tracks,
     * onPrepareDialog joins the playlist's folder with the track uri to open the file.
     */
    private static final String PLAYLIST_FOLDER = "Audio73108/playlist_490642_529499_73108";
    /**
     * Sent to the playlist manager on load, save and expand requests, so all three work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio73108_playlist.json";
    /**
     * On cache connection this index is merged into the cache service's data by mergeAndDelete.
     */
    private static final String CACHE_INDEX_FILENAME = "Audio73108_cache.dat";
    private static boolean defaultEnabled = true;
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Holds the last text given to setTrackTitle, even when the label view was not found. It is
     * compared with the no_track string to decide whether broadcasts and updatePlaybackUi may
     * overwrite the title, and it is saved in the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Created in onCreate. Receivers are registered on it in onStart and unregistered in onStop,
     * so local broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True while the track info dialog should show the stored fields. It is set by showTrackInfo,
     * cleared by the dialog's OK button or by cancelling it, and saved so the dialog comes back
     * after a configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. onSaveInstanceState captures it, and
     * onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track info text filled by fillStreamTrackInfo and read by onPrepareDialog. A null or empty
     * value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog. It is saved in the bundle, so
     * a recreated activity counts the fetch as pending and loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can stop it with cancel(true).
     */
    TrackInfoTask2 pendingTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Records that the refresh indicator was asked for before the menu item existed.
     * onCreateOptionsMenu replays the request, and hideRefreshMenu clears it.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * When true, the first track starts once the playlist and the service are both ready. onCreate
     * sets it to false, and each consumer clears it after use so a reconnect does not start
     * playback again.
     */
    private boolean playFirstOnLoad;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoTask cacheTracker;
    /**
     * Binding to the cache service gives the activity direct calls for downloads, progress and
     * item state. Without the binding, the code falls back to sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. The service is read through its
            // serviceReference, and the fields below depend on this cast succeeding.
            Audio73108.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio73108.this.cacheBound = true;
            // selectFile runs before mergeAndDelete. Keep that order when changing either call,
            // because the merge is issued against the file selected just before.
            Audio73108.this.audioCacheService.selectFile("audio_cache.dat");
            Audio73108.this.audioCacheService.mergeAndDelete(CACHE_INDEX_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flags are cleared here. audioCacheService keeps its reference until onStop
            // sets it to null.
            Audio73108.this.cacheBound = false;
            Audio73108.this.cacheTracker = null;
        }
    };
    private boolean isRetaining;
    /**
     * A single reused Toast. showToast changes its text and shows it again, so quick successive
     * messages replace each other instead of queueing.
     */
    private Toast toast;
    /**
     * Tints for controls. primaryColor marks active controls and secondaryColor marks inactive
     * mode indicators. Both keep the constructor value until applyThemeColors runs in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Enable flags for the context menu entries and the share action. The constructor sets them
     * all to true, and onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu
     * each check them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Theme color resource id. -1 means unset; onCreate then fills it from
     * AppColors.getDefaultColor. Its color name is the fallback text when sharing.
     */
    int themeResId;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * The playlist this screen shows. When the service already holds the same playlist,
     * onServiceConnected replaces this field with the service's instance, so both then share one
     * object.
     */
    private Playlist playlist;
    /**
     * STREAM by default, replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType;
    private AudioService audioService;
    /**
     * serviceBindRequested is set when bindService is called, so onStart and playTrackAt do not
     * bind twice before onServiceConnected arrives. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection serviceConnection;
    /**
     * The uri of the last live stream whose info fetch came back null or empty. isNewBadHtml then
     * shows empty info for that uri without fetching again. It is volatile because the callback
     * that writes it may run on another thread.
     */
    volatile String lastBadHtml;
    /**
     * A sound request parked across dialogs, the settings screen and the permission prompt. The
     * code is 1, 2 or 3 for ringtone, notification or alarm, and -1 in either field means nothing
     * is parked.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Its runnable toggles the current time label, not the title, each time the timer fires. It
     * runs while the service is paused on this playlist.
     */
    private BlinkTimer titleBlinker;
    private boolean blinkOn;
    /**
     * Created in the constructor with no Looper argument, so it is bound to the thread that builds
     * the activity. Posts from task callbacks therefore run on that thread.
     */
    private final Handler mainHandler;
    private Runnable progressUpdater;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation;
    private int autoPlayTrack;

    /**
     * Sets the defaults and builds the three callbacks that close over this activity: the playback
     * service connection, the blink runnable and the progress runnable.
     */
    public Audio73108() {
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.themeResId = -1;
        this.playerType = PlayerType.STREAM;
        // Binds this screen to the playback service. On connect it refreshes the UI, reconciles
        // the two playlists and runs any pending autoplay.
        this.serviceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio73108.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                Audio73108.this.serviceBound = true;
                // Refreshes the UI before the playlists are reconciled, so the seek bar and
                // buttons first reflect the state the service already has.
                Audio73108.this.updatePlaybackUi();
                // Resumes the blinking time label when the service was paused on this playlist
                // before the screen came back.
                if (Audio73108.this.audioService != null && Audio73108.this.isPlayingPlaylist() && Audio73108.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio73108.this.startTitleBlink();
                }
                if (Audio73108.this.playlist != null && Audio73108.this.audioService != null) {
                    Playlist servicePlaylist = Audio73108.this.audioService.getPlaylist();
                    // A non-empty service playlist that is the same as ours is adopted, so
                    // position and shuffle order come from the service. A different non-empty one
                    // is left untouched. An empty or missing one gets ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio73108.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio73108.this.playlist = servicePlaylist;
                            Audio73108.this.audioService.startIndex = 0;
                            Audio73108.this.audioService.setAutoResume(false);
                            TrackListAdapter trackListAdapter = (TrackListAdapter)Audio73108.this.trackList.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio73108.this.audioService.setPlaylist(Audio73108.this.playlist);
                        Audio73108.this.audioService.startIndex = 0;
                        Audio73108.this.audioService.setAutoResume(false);
                    }
                    // An autoplay index from the launch intent wins over playFirstOnLoad, and both
                    // are consumed. For example, an extra of 3 calls playTrackAt(3) and resets the
                    // index to -1, so a later reconnect does not restart track 3.
                    if (Audio73108.this.autoPlayTrack >= 0) {
                        Audio73108.this.playTrackAt(Audio73108.this.autoPlayTrack);
                        Audio73108.this.autoPlayTrack = -1;
                        Audio73108.this.playFirstOnLoad = false;
                    } else if (Audio73108.this.playFirstOnLoad) {
                        Audio73108.this.playTrackAt(0);
                        Audio73108.this.playFirstOnLoad = false;
                    }
                }
                // Icons are taken from the saved preferences, not from the service, because the
                // saved values are what the menus and toggles read.
                Audio73108.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is cleared. audioService keeps its reference until
                // onDestroy.
                Audio73108.this.serviceBound = false;
            }
        };
        // -1 means no parked sound request, no autoplay request and no rotation read yet.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.blinkOn = false;
        this.mainHandler = new Handler();
        // Toggles the current time label while playback is paused.
        this.titleBlinker = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Audio73108.this.currentTimeView != null) {
                    // Uses INVISIBLE rather than GONE, so the label keeps its space and the
                    // controls beside it do not shift on each toggle.
                    if (Audio73108.this.blinkOn) {
                        Audio73108.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio73108.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio73108.this.blinkOn = !Audio73108.this.blinkOn;
                }
            }
        });
        // Updates the seek bar and time label once per run and posts itself again after 1000 ms
        // only while the service is playing, so the cycle stops by itself after a pause or stop. A
        // position of -1 means the service has none, and the label then shows 0:00.
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                if (Audio73108.this.audioService != null) {
                    if (Audio73108.this.seekBar != null) {
                        int position = Audio73108.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio73108.this.seekBar.setProgress(position);
                            Audio73108.this.setCurrentTimeText(Audio73108.formatTime(position));
                        } else {
                            Audio73108.this.seekBar.setProgress(position);
                            Audio73108.this.setCurrentTimeText("0:00");
                        }
                        if (Audio73108.this.audioService.isPlaying()) {
                            Audio73108.this.seekBar.postDelayed(Audio73108.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item, for example title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". With no artist it gives "Song (B, 1999)" for album B, or
     * "Song (1999)" for a year alone. A shareable item gets a space and its uri appended. An empty
     * title falls back to the uri. The result is always wrapped in the listening_to string, so
     * even a null item returns non-empty text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringBuilder;
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(details);
                            details = stringBuilder.append(", ").append(year).toString();
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            stringBuilder = new StringBuilder();
                            details = stringBuilder.append(details).append(year).toString();
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(details);
                            details = stringBuilder.append(", ").append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound: it needs the storage write permission. Request codes 1, 2
     * and 3 become TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the only values
     * getRingtoneTypeName accepts. The code and index are parked in the pending fields so the
     * permission round trip can resume them.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is parked before any check, so the dialog buttons and the later permission
        // result can still see the code and index.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the grant, the permission flow starts and this returns without setting a sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for an explanation first, the rationale dialog runs and the
            // system prompt is requested only from its positive button, using the parked code.
            // Otherwise the prompt starts at once with requestCode as its request code, and
            // onRequestPermissionsResult continues the work.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button keeps the parked request alive for the system
                        // prompt.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio73108.this.pendingRequestCode = -1;
                                Audio73108.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio73108.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio73108.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio73108.this.pendingRequestCode = -1;
                                Audio73108.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio73108.this.pendingRequestCode = -1;
                        Audio73108.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Reached only with the storage permission granted. Other codes set nothing, but the
        // parked values are still cleared below.
        int ringtoneType;
        switch (requestCode) {
            case 1: {
                this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                this.setRingtoneOrSound(trackIndex, ringtoneType);
                break;
            }
            case 3: {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                this.setRingtoneOrSound(trackIndex, ringtoneType);
                break;
            }
            default: {
                break;
            }
        }
        // Clears the parked request once it is used, so onActivityResult cannot replay it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 ms, which is 24 hours, or 0 while track info is pending.
     */
    private void loadPlaylistFromManager(long maxAge) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73108.PlaylistManager.action.LOAD", null, this, Audio73108_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * For streams the title is followed by a blank line and the current stream title when one is
     * reported. The server statistics go into the shoutcast field, and artist, album and year are
     * always blanked. StreamInfo.empty() is compared by identity and treated like null.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        String details;
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune". An empty song title leaves the item title alone.
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            // Joins five lines: online or offline status (any nonzero status counts as online),
            // current and unique listeners, peak listeners, max listeners, then bitrate.
            details = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            details = "";
        }
        this.trackInfoShoutcast = details;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Posts to the main handler because the fetch callbacks that call this may run off the UI
     * thread. The pending fields are cleared at once, so a later cancel of the progress dialog
     * finds no task to stop.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable(){

                @Override
                public final void run() {
                    // Removes the progress dialog, fills the fields, resets the scroll to the top
                    // and shows the info dialog. For a stream whose fetch just failed, the
                    // callback has already stored its uri in lastBadHtml, so isNewBadHtml is false
                    // and the second analytics label is recorded.
                    Audio73108.this.removeDialog(3);
                    Audio73108.this.fillStreamTrackInfo(audioItem, trackInfo);
                    Audio73108.this.trackInfoScrollY = 0;
                    Audio73108.this.showingTrackInfo = true;
                    Audio73108.this.showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info", Audio73108.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /** Drops the old track info dialog, so that onCreateDialog builds its view again. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SHUFFLE keeps whatever drawable the button already shows and tints it primaryColor.
     * SEQUENTIAL resets the shuffle drawable and tints it secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, persists the mode and shows an
     * optional toast. Menu callers pass a null message, so only the shuffle button toasts.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The activity's playlist is reshuffled every time SHUFFLE is applied. Turning shuffle
            // off only changes the mode field, so the existing order stays.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when its order differs from ours. When both
            // fields hold the same instance, or the same order, the list is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        if (sharedPreferences != null) {
            // commit writes synchronously, so getSavedShuffleMode sees the new value as soon as
            // this returns.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and ONE_TRACK pick their drawables and tints directly. For ALL_TRACKS the theme
     * colorPrimary filter is replaced by the final SRC_IN filter in primaryColor, so only that
     * color shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service first, then to the local playlist, then to the icon and
     * the saved preferences, so all four agree afterwards.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers back and outside taps, which call neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playing and the service is playing this
     * screen's playlist. Exactly one of the two buttons is visible afterwards, whenever both views
     * are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the path the service gives for the name exists as a file.
     */
    private boolean isCachedFileOnDisk(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. The positive button
     * opens the platform's write settings screen for this package with request code 50, and
     * onActivityResult continues with the parked values. Any other outcome clears them.
     */
    private void requestSettingsPermissionThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio73108.this.pendingRequestCode = -1;
                        Audio73108.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syteza.twiy6"));
                        Audio73108.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio73108.this.pendingRequestCode = -1;
                        Audio73108.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio73108.this.pendingRequestCode = -1;
                Audio73108.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is on. It does
     * nothing when there is no service or the new playlist is null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service playlist matches the activity's previous one, the new playlist
                // goes over as it is. When it differs and is not the same playlist as the new one,
                // the method returns, so the service keeps playing its own list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // by item and then by uri. -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so savePlaybackState and the rows show the service's
                // real state. The list is then handed over and its start index reset to 0.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means the toolbar theme's text color is used. Without a toolbar theme,
     * primaryColor keeps its previous value. The secondary color is derived from the primary
     * through getInactiveColor, or equals it when there is no toolbar theme. Transport buttons and
     * time labels get the primary color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the secondary tint. updateModeIcons later repaints them
        // according to the saved modes.
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in this order, each failure ending in a long toast: external storage mounted, a
     * playlist present, a valid index, not a live stream, and telephony present for ringtones
     * only. The item, the playlist folder and the type then go to SetRingtoneService, whose
     * results are broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony. Notification and alarm sounds
                    // are still allowed.
                    if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first, so the service starts from it. Nothing more happens
     * unless the adapter has an item at that index and a service reference exists. trackList must
     * be set, which onCreate does.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.trackList.getAdapter();
        if ((trackListAdapter != null ? (AudioItem)trackListAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);
            // The index goes both in the extra and on the shared playlist. Auto-resume is turned
            // off, so the explicit play request decides what plays.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The cached title view is dropped, so the next updatePlaybackUi finds the view again
            // and rewrites the title from the service.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI once the service arrives. When bound, the refresh happens here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns the lowercased type word plus a suffix, for example "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        // TYPE_ALARM is tested first. The switch then maps the other two types and throws for
        // anything else.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    nameId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    nameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is stored even when the label is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. An
     * empty expander playlist carrying the saved modes is placed in the manager's static slot
     * before the service starts, and the refresh indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73108.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73108_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio73108_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73108_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73108_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73108_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73108_track_types);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Creates the adapter once, with this activity as both listeners. Later calls only swap its
     * playlist.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio73108));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.trackList.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Restores the scroll position saved by savePlaybackState, or the top when nothing was
            // saved.
            int listIndex = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay requires both the playlist and the service. Playback starts only when the
        // service is stopped, or paused on a different playlist, so a paused session of this same
        // list is not restarted. For example, with an autoplay index of 2 while paused on this
        // list, nothing plays but the request is still cleared to -1.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstOnLoad) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.playFirstOnLoad = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * OFF is the default when the key is absent. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * SEQUENTIAL is the default when the key is absent. valueOf throws for a stored name that
     * ShuffleMode lacks. The fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = this.getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the player state name and the current index to the
     * activity preferences. It runs on every onPause and before a refresh, and needs a non-null
     * playerState whenever a playlist exists.
     */
    private void savePlaybackState() {
        if (this.trackLayoutManager != null) {
            int firstVisible = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example on an empty list, 0 is stored.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. The seek bar,
     * buttons, prev and next routing and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write settings permission is granted at install time, so true is returned
     * without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE makes this false.
     * That hides the ringtone menu entry and blocks TYPE_RINGTONE.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item exists, its action view is expanded to show progress. If not, the
     * request is stored in refreshPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshMenu() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshPending = startWhenReady;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * The seek bar is looked up again on every call, because onStop drops the cached view. Without
     * the seek bar nothing here changes.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when its view is not cached, nothing was shown
                    // yet, or it shows no_track. Titles and error messages set by broadcasts are
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress cycle starts only while playing. progressUpdater then posts
                    // itself every second until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A user drag seeks the service only
                // while it plays this playlist, but the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio73108.this.audioService != null) {
                            if (Audio73108.this.isPlayingPlaylist()) {
                                Audio73108.this.audioService.seekTo(progress);
                            }
                            Audio73108.this.setCurrentTimeText(Audio73108.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // The service is absent or playing another list: the seek bar is disabled and zeroed,
            // the labels reset, the title set to no_track, the blink stopped, and the rows redrawn
            // so no row looks active.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73108.PlaylistManager.action.SAVE", null, this, Audio73108_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio73108_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * The label is set visible again, so a stop mid-blink does not leave the time hidden. Nothing
     * happens if the label view was never found.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the modes from preferences rather than from the playlist, matching what the toggles
     * and menus read.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored before playback starts.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio73108.analyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73108");
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index, which
     * onContextItemSelected decodes. Groups are 6 for track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. An invalid index produces an empty menu with no header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in
            // setRingtoneOrSound.
            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio73108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write settings screen. If permission was granted and both
     * parked values are set, the storage step runs next. Otherwise the parked request is dropped.
     * Every result also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music control clicks. Play, pause and stop need a service reference and otherwise
     * do nothing. Prev and next move the service when it plays this playlist, or else move only
     * the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The local playlist is handed to the service before play, and the track index
                    // comes from its current index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio73108.analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73108");
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between the two modes based on the saved value.
                    if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes group and item ids from the track menu: the group selects the action and the item id
     * is the track index. An item id of -1 goes to the superclass. Every group this method
     * handles, including failed ones, returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int updated = 0;
                // Inside the nested switch, a plain break ends only the inner switch and reaches
                // the analytics log below it. break groups skips the log and returns true.
                groups:
                switch (groupId) {
                    // Groups 1 to 3 set a sound. Without write settings permission the settings
                    // step runs first. With it, the storage step runs directly.
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionThenSet(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionThenSet(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionThenSet(3, itemId);
                            return true;
                        }
                        break;
                    }
                    // Share uses the item's now-playing text, or the theme color name inside the
                    // listening_to string when that text is empty. A missing playlist or item
                    // shows a toast instead.
                    case 4: {
                        if (this.shareMenuEnabled) {
                            int messageId;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeResId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            // Download and then autoplay, only for cacheable items that are not
                            // live streams. The play request is wrapped in a PendingIntent for the
                            // cache service to fire when the download completes.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next(), so the play intent and the load
                                        // intent are kept apart and not matched as one.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73108_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                                        }
                                        // A load request for this playlist's file rides along, so
                                        // the service can reload the playlist when it starts
                                        // playback from the download.
                                        Intent loadIntent = Audio73108_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound, the download call is
                                            // direct. Otherwise the cache service is started with
                                            // a DOWNLOAD intent that carries the autoplay
                                            // PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Download without autoplay, under the same cacheable and
                            // not-live-stream conditions.
                            case 12: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadItem(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling a download needs a bound cache service; without one
                            // nothing happens.
                            case 13: {
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            case 14:
                            case 15: {
                                this.playTrackAt(itemId);
                                break;
                            }
                            // Pause and stop act only when the service plays this playlist and the
                            // menu's track is the current one. For any other row nothing is sent.
                            case 16: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoResume(false);
                                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            }
                            case 17: {
                                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoResume(false);
                                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(controlIntent);
                                    return true;
                                }
                                break groups;
                            }
                            // Rewind: for the current track the service seeks to 0 and the cached
                            // progress resets. For any other track only the cached progress
                            // resets, when the cache service is bound. Rows are redrawn after a
                            // change.
                            case 18: {
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        updated = 1;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        updated = 1;
                                    }
                                    if (updated != 0) {
                                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            }
                            // Deletes the cached file directly when bound, or through a DELETE
                            // intent to the cache service.
                            case 19: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteItem(audioItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                        this.startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default: {
                                return super.onContextItemSelected(menuItem);
                            }
                        }
                        Audio73108.analyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio73108");
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: the item is parked and the progress dialog shown. onPrepareDialog
                // then starts the fetch that matches the item's type.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up views, restores saved state, reads the autoplay extra and then obtains the playlist.
     * Receivers and service bindings follow later in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio73108_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub inflates the control bar. If inflation yields no view, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id set in its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView must exist in the layout; the track list code depends on this field
        // being non-null.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        if (this.themeResId == -1) {
            this.themeResId = AppColors.getDefaultColor(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A restored showing flag or a restored pending item both count as pending track info.
            // That makes the playlist load below use a max age of 0.
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString(LAST_BAD_HTML);
            this.pendingItem = (AudioItem)bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY, 0);
            this.statusText = bundle.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean(PLAY_ACTION_STARTED_PROGRESS);
            this.needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Stores the requested track index; -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // When the manager is idle, an expandable playlist is loaded with a max age of 24 hours,
        // or 0 while track info is pending. A non-expandable one is built straight from the
        // resource arrays and shown at once.
        if (!Audio73108_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73108_track_types, R.array.Audio73108_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylistFromManager(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio73108_track_files, R.array.Audio73108_track_titles, R.array.Audio73108_track_descriptions, R.array.Audio73108_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshTrackList();
            }
        } else {
            // The manager is already busy. On a fresh start the flags are computed, and the
            // refresh indicator is shown if an expand is running. The playlist itself arrives by
            // broadcast.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73108_track_types, R.array.Audio73108_track_files);
            }
            if (Audio73108_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }
        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Runs after the layout exists, so the views it tints can be found.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is the fetch
     * progress; cancelling it stops the task and removes the dialog, so the next showDialog builds
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio73108.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio73108.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio73108.this.pendingTask != null) {
                            Audio73108.this.pendingTask.cancel(true);
                            Audio73108.this.pendingTask = null;
                            Audio73108.this.pendingItem = null;
                            Audio73108.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item is pinned to the toolbar when shareActionVisible is true and removed
     * otherwise. The refresh item is kept only for expandable playlists, and a refresh request
     * made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch with interruption, and drops the pending item and the service
     * reference, so the destroyed activity holds none of them.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * handled is 1 when this method consumes the item. A value of 0 passes the item to the
     * superclass. Repeat choices without a playlist also fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.trackList.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = 1;
                break;
            }
            // The list position and player state are saved before the playlist is rebuilt.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio73108.analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73108");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.applyRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.applyRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.applyRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            // With a service track, the text is the service's now-playing text in the listening_to
            // string plus the item uri when shareable. For example "Song" and uri u give
            // listening_to("Song") followed by " u". Otherwise the text comes from the local
            // playlist's current item.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getColorName(this, this.themeResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            // Both shuffle choices apply the mode and still report unhandled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.applyShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.applyShuffleMode(shuffleMode, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.isRetaining = false;
    }

    /**
     * For dialog 2, the stored track info is bound to the dialog view. For dialog 3, the fetch
     * that fills it is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of artist, album, year, the shoutcast field and description has a heading, a
            // divider line and a text view, shown or hidden together according to whether its
            // string is non-empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. An
                        // immediate scrollTo would be limited to the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio73108.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams whose uri has not failed before are fetched with StreamInfoTask2. A
                // null or empty result records the uri in lastBadHtml. A uri that already failed
                // shows empty info at once, without a network request.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        TrackInfoTask2.Callback streamListener = new TrackInfoTask2.Callback(){

                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                                    Audio73108.this.lastBadHtml = audioItem.uri;
                                }
                                Audio73108.this.showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamListener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoTask2.Callback fileListener = new TrackInfoTask2.Callback(){

                    @Override
                    public void onTrackInfo(StreamInfo trackInfo) {
                        Audio73108.this.showTrackInfo(audioItem, trackInfo);
                    }
                };
                // Asset tracks are read through a file descriptor opened at folder/uri, or the uri
                // alone when the folder is null or empty. Other tracks are fetched by uri with
                // StreamInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException exception) {
                        exception.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio73108.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteInfoTask = new StreamInfoTask(fileListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No parked item, for example after recreation without one, so the progress dialog is
            // removed and the error event recorded.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio73108.this.removeDialog(3);
                    }
                });
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so changes
     * from the buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or empty grant result does nothing besides the cleanup below. The parked values
        // are cleared after every code, including ones passed to the superclass.
        int trackIndex;
        int ringtoneType;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.setRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingTrackIndex;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setRingtoneOrSound(trackIndex, ringtoneType);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists act here. A status of EXPANDED starts another expand, and SAVED
     * reloads the stored file with a 24 hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio73108_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFromManager(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the track info fields, this saves the refresh flags and the title text, which
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        bundle.putString(LAST_BAD_HTML, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise no offset
        // is stored and onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean(PLAY_ACTION_STARTED_PROGRESS, this.refreshPending);
        bundle.putBoolean(NEED_REFRESH_ACTION, this.needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        bundle.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless already bound or requested, and binds
     * the cache service on every start, which onStop pairs with an unconditional unbind. Receivers
     * are registered only when their field is null, and onStop clears each field.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls right away with the current service reference. onServiceConnected
        // refreshes them again once binding completes.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. The cached title and seek
     * bar views are dropped, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio73108_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheServiceConnection);
        this.cacheBound = false;
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopTitleBlink();
        this.hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color, so the control bar keeps its color. The text
        // color goes to applyThemeColors, where -1 selects the toolbar theme color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syteza.twiy6.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a missing file triggers an expand, and an expand error hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist. It is true when the service has no list or holds that
                // same one.
                boolean keepServicePlaylist = Audio73108.this.audioService != null && (Audio73108.this.audioService.getPlaylist() == null || Audio73108.this.audioService.getPlaylist().isSamePlaylist(Audio73108.this.playlist));
                Playlist.RepeatMode repeatMode = Audio73108.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73108.this.getSavedShuffleMode();
                Playlist playlist = Audio73108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio73108.this.playlist = playlist;
                    // The saved modes override the ones stored in the loaded file.
                    Audio73108.this.playlist.repeatMode = repeatMode;
                    Audio73108.this.playlist.shuffleMode = shuffleMode;
                    Audio73108.this.syncServicePlaylist(Audio73108.this.playlist);
                    Audio73108.this.refreshTrackList();
                    Audio73108.this.updateModeIcons();
                    // The playlist carrying the merged modes is saved back, and the UI refreshed.
                    // The title blinks if the service is paused on this list.
                    Audio73108.this.savePlaylist();
                    if (keepServicePlaylist) {
                        Audio73108.this.audioService.setPlaylist(Audio73108.this.playlist);
                        Audio73108.this.audioService.startIndex = 0;
                    }
                    Audio73108.this.updatePlaybackUi();
                    if (Audio73108.this.audioService != null && Audio73108.this.isPlayingPlaylist() && Audio73108.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio73108.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist exists, so one is built from the resource arrays.
                Audio73108.this.expandPlaylist();
                return;
            }
            if ("com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepServicePlaylist = Audio73108.this.audioService != null && (Audio73108.this.audioService.getPlaylist() == null || Audio73108.this.audioService.getPlaylist().isSamePlaylist(Audio73108.this.playlist));
                Playlist.RepeatMode repeatMode = Audio73108.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73108.this.getSavedShuffleMode();
                Playlist playlist = Audio73108_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio73108.this.playlist = playlist;
                    Audio73108.this.playlist.repeatMode = repeatMode;
                    Audio73108.this.playlist.shuffleMode = shuffleMode;
                    Audio73108.this.syncServicePlaylist(Audio73108.this.playlist);
                    Audio73108.this.refreshTrackList();
                    Audio73108.this.updateModeIcons();
                    if (keepServicePlaylist) {
                        Audio73108.this.audioService.setPlaylist(Audio73108.this.playlist);
                        Audio73108.this.audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when the manager's slot held no playlist.
                Audio73108.this.hideRefreshMenu();
                return;
            }
            if (!"com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.syteza.twiy6.Audio73108.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // lacks. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio73108.this.hideRefreshMenu();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback service broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio73108.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is null or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows the pause button early and zeroes
                    // progress. Stopped zeroes progress and blanks the title unless it already
                    // reads no_track. Playing runs a full refresh. Paused starts the blinking time
                    // label.
                    case Preparing: {
                        if (Audio73108.this.audioService != null) {
                            Audio73108.this.setTrackTitle(Audio73108.this.audioService.getNowPlayingText());
                        }
                        Audio73108.this.updatePlayPauseButtons(true);
                        Audio73108.this.stopTitleBlink();
                        if (Audio73108.this.seekBar != null) {
                            Audio73108.this.seekBar.setProgress(0);
                        }
                        Audio73108.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio73108.this.resetSeekBar();
                        Audio73108.this.updatePlayPauseButtons(false);
                        Audio73108.this.stopTitleBlink();
                        if (Audio73108.this.statusText != null && !Audio73108.this.statusText.equals(Audio73108.this.getString(R.string.no_track))) {
                            Audio73108.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio73108.this.updatePlaybackUi();
                        Audio73108.this.updatePlayPauseButtons(true);
                        Audio73108.this.stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        Audio73108.this.updatePlayPauseButtons(false);
                        Audio73108.this.startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the playing row's look follows the
                // service.
                RecyclerView.Adapter adapter = Audio73108.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio73108.this.seekBar != null) {
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    Audio73108.this.seekBar.setProgress(position);
                    Audio73108.this.setCurrentTimeText(Audio73108.formatTime(position));
                }
                return;
            }
            if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked instead of replaced.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio73108.this.audioService != null && Audio73108.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio73108.this.statusText != null && !Audio73108.this.statusText.equals(Audio73108.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio73108.this.getString(R.string.no_track);
                }
                Audio73108.this.setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast puts its message in the title slot, where updatePlaybackUi leaves
            // it in place.
            if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action) && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio73108.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles cache entries with the files on disk and with the current playback state.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Checks each playlist item against the cache service and the files on disk, fixes cache
         * flags and states, and queues waiting downloads. It reports whether any entry changed so
         * the rows can be redrawn.
         */
        Audio73108 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // storageAvailable holds NetworkState.isWifi(), so a cached flag survives only
                // when that is true and the file exists. For example, a cached item seen while
                // isWifi() is false loses its flag.
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED entries start downloading when connected and the item is
                                // cacheable and not a live stream. Entries left PLAYING or
                                // STREAMING that are not the current item are set to STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When stopped it is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and file checks run, with no
                    // playback state updates.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // Returns whether any cache entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a run that was not cancelled, changed something and still has
         * a track list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
