/*
 * Runs a screen that lists one playlist of audio tracks above a mini player bar, with playback
 * handled by a bound AudioService and downloads by a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them again, so the service fields are only reliable between those two calls. The
 * playlist is built directly from resource arrays in onCreate, or, when those arrays describe an
 * expandable feed, it is obtained from Audio73111_PlaylistManager. That manager is driven by LOAD,
 * EXPAND and SAVE service intents and replies with broadcasts that PlaylistManagerReceiver turns
 * into the current playlist. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local and the service playlist, while taps on the list, buttons and menus become
 * service intents, ringtone requests, shares, cache actions or a two-step track info dialog.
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
 * The activity is its own click listener for the player bar buttons and its own track click and
 * context menu listener for TrackListAdapter, so every user action ends up in onClick,
 * onTrackClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio73111 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    // Set in OnCreate
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means no accent has been chosen yet, and onCreate then replaces it with
     * AppColors.getDefaultColor. Its colour name becomes the share text when no track text is
     * available.
     */
    int accentColor = -1;
    /**
     * Holds only a real swatch background; onToolbarSwatchReady ignores -1 and keeps the previous
     * value, which is then painted behind the music_controls layout.
     */
    private int toolbarSwatchColor;

    // Generic
    private static boolean enabled = true;
    /**
     * A static field, so every instance of this activity shares one checker; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Passed as the FILENAME extra on every LOAD, SAVE and EXPAND intent and to createLoadIntent,
     * so all playlist manager requests from this screen refer to the same stored playlist file.
     */
    private static final String playlistXmlFilename = "Audio73111_playlist.json";
    /**
     * Names the shared preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences(MODE_PRIVATE), which savePlaybackState and refreshAdapter use for the
     * list position and player state.
     */
    private static final String prefsName = "com.syteza.twiy6.AudioActivity";
    /**
     * Stores ShuffleMode.name(), so getShuffleMode can rebuild the enum with valueOf. A stored
     * string that is not a constant name would make valueOf throw.
     */
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    /**
     * Stores RepeatMode.name() in the same file, read back by getRepeatMode with valueOf in the
     * same way.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    // Track List stuff
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from this manager and refreshAdapter
     * scrolls it back to that row, so the list position is restored after a reload.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * onStop cancels any task held here and then clears the field, so a sync pass cannot outlive
     * the stop that unbinds the services it reads.
     */
    private PlaylistCacheSyncTask loadTask;

    /**
     * True when the resource arrays describe an expandable playlist. When set, the playlist comes
     * from the manager instead of the arrays, onRestart reloads or re-expands it, and onStop saves
     * it; it is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * When true, the first moment that both the service and a playlist are available
     * (onServiceConnected or refreshAdapter) plays track 0 and clears the flag; autoPlayTrack
     * takes priority over it.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Non-null only if needRefresh was true when the options menu was created; the refresh spinner
     * is shown by expanding this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed. onCreateOptionsMenu checks it and
     * starts the spinner once refreshMenuItem is available, and it is saved as
     * "StartProgressWhenActionReady" so a recreated activity still shows it.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Vertical scroll of the track info dialog's description, taken from the live view in
     * onSaveInstanceState and reapplied by onPrepareDialog so a rotation keeps the reading
     * position; each newly shown dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Together with the fields below, these strings are what dialog 2 displays. onPrepareDialog
     * hides a section whose string is null or empty, except the title, which falls back to
     * track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; it stays
     * null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * The last string passed to onBadHtml by the live-stream info task. isNewTrackInfoHtml
     * compares a track uri against it, so that uri is not fetched again. The field is volatile so
     * a write from the callback is visible to any thread that reads it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which both sides share a single object and its
     * current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoTask cacheHelper;

    /**
     * The track whose info is being fetched while the wait dialog (id 3) is up. It is saved as a
     * parcelable so that after recreation onCreate treats the info as still requested.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the wait dialog or destroying the activity cancels it,
     * and a finished fetch clears it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel listener both clear
     * it, and onSaveInstanceState persists it.
     */
    boolean showingTrackInfo;

    /**
     * Request code of the sound action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm), or -1 when none is pending. It survives the trip to the system settings screen or
     * the permission prompt so the action can be replayed.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Index of the track that the pending sound action applies to, or -1; it is always set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3, which are
     * reused as runtime permission request codes, so onActivityResult and
     * onRequestPermissionsResult cannot confuse the two.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // UI stuff
    private SeekBar seekBar;
    /**
     * The current-time text (R.id.time_current), which is both updated with the position and
     * blinked while playback is paused.
     */
    private TextView blinkingView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text last put in the title view, even when that view was not found.
     * updatePlaybackUi and the broadcast receiver compare it with the no_track placeholder to
     * decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * A single toast is reused so that quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both colours default to white with 0xDF alpha until applyToolbarColors derives them from the
     * theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // AudioService stuff
    private AudioService audioService;
    /**
     * Set only by the connection callback. serviceBindRequested is set before bindService is
     * called, so onStart does not bind twice while a connection is still pending, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    // SetRingtone
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These feature switches decide which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; all of them are initialised to true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // AudioCache
    private boolean cacheServiceBound;
    /**
     * Valid only while bound; onStop clears it. Every cache action therefore either checks it for
     * null or falls back to sending an intent to the cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * The visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main looper; task callbacks use it to
     * touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected or
     * refreshAdapter first finds both a playlist and a service uses it and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service binding, which is started from onStart and from playTrack,
     * then reconciles the playlists and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname,
                                       IBinder service) {
            // The binder carries a reference to the service, and get() can return null; that is
            // why the code below checks audioService before using it.
            audioService = (AudioService)
                    ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            // Refreshes the seek bar, times and buttons as soon as the service is known, before
            // any playlist reconciliation.
            updatePlaybackUi();

            // A service that is paused on this playlist gets the blinking time display
            // immediately, matching what the Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already holds a non-empty playlist and it is the same one, the
            // activity adopts the service's instance so both share position and state. If the
            // service's playlist is null or empty, it is given ours. If the service holds a
            // different non-empty playlist, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist playlist_service = audioService.getPlaylist();
                if (playlist_service != null && playlist_service.size() != 0) {
                    if (playlist.isSamePlaylist(playlist_service)) {
                        playlist = playlist_service;
                        // startIndex 0 and autoResume false are applied together every time the
                        // activity hands over or adopts a playlist, here and in playTrack and the
                        // context menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        TrackListAdapter listAdapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playlist_service);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play index wins over playFirstPending. Both are cleared after
                // one use, so a reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }

            // The indicators are drawn from the stored preferences rather than from either
            // playlist, because the preferences are what getShuffleMode and getRepeatMode read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, which onStart binds and onStop unbinds on each visible cycle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname,
                                       IBinder service) {
            audioCacheService = (AudioCacheService)
                    ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and only then is the file named for this
            // screen passed to mergeAndDelete; keep this order when changing either call.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio73111_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            // Clears cacheHelper together with the bound flag.
            cacheHelper = null;
        }
    };

    // Toggles the current time text on and off while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkingView != null) {
                if (blinkVisible) {
                    blinkingView.setVisibility(View.VISIBLE);
                } else {
                    blinkingView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it has been applied, so it always holds the state for
                // the next tick: true shows the text, then becomes false so the following tick
                // hides it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing and reposts itself only while
     * isPlaying() stays true, so the loop ends by itself when playback pauses or stops;
     * updatePlaybackUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none. The seek bar clamps negative
                // progress to 0, and the text is forced to "0:00" instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * True whenever the service's playlist is the same as the activity's, whether or not anything
     * is playing; many UI updates and broadcasts are skipped when it is false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Second stage of setting a ringtone, notification or alarm sound, run after write-settings
     * access is granted. It records the pending request, then either asks for storage permission,
     * with id reused as the request code so onRequestPermissionsResult can replay it, or, when
     * storage is already granted, calls setAsSound directly and clears the pending state.
     */
    private void setRingtoneWithPermission(int id, int track) {
        pendingPermissionRequest = id;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android advises showing a rationale, the request is only made after the
                // user confirms the explanation dialog.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request code from the field rather than from
                                        // id because the click arrives later; both hold the same
                                        // value unless another request replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Audio73111.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal, or any other button, drops the pending
                                        // request so a later permission result cannot apply to it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            // Maps the request id to a RingtoneManager type: 1 is ringtone, 2 notification and 3
            // alarm. Any other id sets nothing but still clears the pending request below.
            switch (id) {
                case 1: setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file if it is no older than
     * millisecs. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * callers pass 86400000 (24 × 60 × 60 × 1000, one day), or 0 from onCreate when track info is
     * being restored.
     */
    private void loadPlaylist(long millisecs) {
        Intent start_intent = new Intent(
                "com.syteza.twiy6.Audio73111.PlaylistManager.action.LOAD",
                null, this, Audio73111_PlaylistManager.class);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                playlistXmlFilename);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs);
        startService(start_intent);
    }

    /**
     * Fills the track info fields for a live stream. info is compared by reference with
     * StreamInfo.empty(). For example, title "Radio" with song "Song" gives "Radio", two line
     * separators and then "Song", followed by a listener and bitrate summary. Artist, album and
     * year are blanked so those sections hide.
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Forgets the running fetch and the pending item without cancelling the task or closing any
     * dialog.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Resets only the saved description scroll, so the next display starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the managed dialog 2 so that the next showDialog(2) creates it again through
     * onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Callable from task callbacks. The fetch state is cleared at once, and the dialog work is
     * posted to the main thread, where it closes the wait dialog (3), fills the fields and shows
     * the info dialog (2). The analytics label records whether this uri had previously produced
     * bad HTML.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds a confirm dialog whose OK and Cancel buttons share one listener, so the listener must
     * switch on which; back or outside-touch dismissal goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the path the cache service reports for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track if it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.checkConsistency();
                // Compares against the activity field, not newPlaylist; the receivers assign the
                // field to newPlaylist before calling this. When the service list matches, the
                // position carry-over below is skipped.
                if (!service_playlist.matches(playlist)) {
                    // A service that is playing some other playlist is left alone, and returning
                    // here also skips handing newPlaylist over.
                    if (!service_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise that item is searched for in newPlaylist, first by item and
                    // then by uri. For example, if the current item moved from index 3 to 5 in the
                    // new list, indexOf returns 5.
                    int position = service_playlist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(
                            service_playlist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item_data = audioService.getCurrentItem();
                        if (item_data != null) {
                            position = newPlaylist.indexOf(item_data);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item_data.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so the new list shows the same playing or
                // paused state as the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * First stage of the sound setting flow, used when the app cannot write system settings. After
     * confirmation it opens the system write-settings screen for this package, and
     * onActivityResult with request code 50 then replays setRingtoneWithPermission with the stored
     * id and track.
     */
    private void requestWriteSettingsPermission(int id, int track) {
        pendingPermissionRequest = id;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(intent,
                                        MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; the toast is created once and then only its text is
     * replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch text colour was supplied, so the active colour comes from the toolbar
     * theme's text colour. The inactive colour is derived from the theme using the active one, or
     * stays equal to it when the theme attribute is missing. Transport controls and times get the
     * active tint, while the shuffle and repeat indicators are reset to the inactive tint.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;

        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid),
                    activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Produces the constant "audio_event"; callers ignore the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates the local playlist and then the service's one. The service copy is shuffled only
     * when its order differs from the local list, so two lists already in the same order are not
     * shuffled twice. The mode is then persisted with commit() before the toast, because
     * getShuffleMode reads it back from preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set Playlist mode.
        Playlist playlist_service = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (playlist_service != null) {
            playlist_service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !playlist_service.hasSameOrder(playlist) : true)) {
                playlist_service.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts. Types other than
     * ringtone, notification or alarm throw IllegalArgumentException, and callers only pass those
     * three.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Sets the mode on the service and on the local playlist, refreshes the indicator and persists
     * the mode with commit(), because getRepeatMode reads the preferences rather than either
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows pause only when playing is true and the service holds this activity's playlist, and
     * shows play in every other case, so at most one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean players_playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (players_playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (players_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(prefsName,
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * The view lookup is cached and retried while it is null; onStop does not clear this one,
     * unlike the title view.
     */
    private void setCurrentTimeText(String text) {
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view cannot be found, so later checks against the
     * no_track placeholder still reflect the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * telephony. Each failed check shows its own toast and stops. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the type.
     */
    private void setAsSound(int track, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem list_item = null;
                if (playlist.isValidIndex(track)) {
                    list_item = playlist.getItem(track);
                }
                if (list_item != null) {
                    if (list_item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // hasTelephony treats a missing TelephonyManager as having telephony, so only
                    // a device that reports PHONE_TYPE_NONE is refused a ringtone.
                    boolean isTablet = !hasTelephony();
                    if (isTablet && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM",
                            list_item);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Writes the first fully visible row ("listIndex"), plus, when a playlist exists, its
     * playerState name and current index, to this activity's private preferences. If no row is
     * fully visible, NO_POSITION is stored as 0. Nothing is written until the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {firstItem = 0;}

            // We need to remember the selected track and playback time.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * pending, the storage permission stage runs next; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent extras) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                                pendingPermissionTrack != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // The call to super is made for every request code, including the handled one.
        super.onActivityResult(requestCode, resultCode, extras);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands the playlist to the service and sends PLAY for the
     * current index; pause and stop send their actions. Previous and next go to the service only
     * when it holds this playlist, and otherwise just move the local cursor. The shuffle indicator
     * toggles the shuffle mode and the repeat indicator cycles through the repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Sends index 0 when there is no playlist; the player type extra is fixed at 0
                    // rather than taken from playerType.
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73111");
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isCurrentPlaylistPlaying()) {
                                intent = new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            } else {
                                // Moves only the local current index and redraws the list so the
                                // highlighted row changes; nothing starts playing.
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter listAdapter =
                                            recyclerView.getAdapter();
                                    if (listAdapter != null) {
                                        listAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isCurrentPlaylistPlaying()) {
                                    intent = new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass());
                                    startService(intent);
                                } else {
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter listAdapter =
                                                recyclerView.getAdapter();
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode =
                                            getShuffleMode();
                                    if (shuffleMode ==
                                                Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode =
                                                getRepeatMode();
                                        // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                                        // ALL_TRACKS back to OFF, showing a toast for each new
                                        // mode.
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
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the stored mode, with OFF's name as the default, so a missing key yields OFF. The
     * fallbacks to the playlist, then the service, then OFF are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs
                    .getString(REPEAT_MODE_PREFERENCE,
                            Playlist.RepeatMode.OFF.name()));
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
     * Works the same way as getRepeatMode: SEQUENTIAL is the stored default, and the playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREFERENCE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
     * icon and applies the active tint. Any other value gets the plain icon and the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat icon.
     * The tint that remains is the SRC_IN filter applied after the switch: active for ONE_TRACK
     * and ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set by
     * menu.add(group, track, ...). Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19
     * cover download, cancel, play, pause, stop, restart and delete. Unknown groups and an id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        boolean handled = true;
        if (trackIndex != -1) {
            Intent intent = null;
            boolean playStarted = false;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 1:
                    // Groups 1 to 3 need write-settings access first and storage permission
                    // second. Without write access the flow starts at
                    // requestWriteSettingsPermission; with it, it goes straight to
                    // setRingtoneWithPermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Shares the track's now-playing text as plain text. An unknown item
                            // or a missing playlist gives an error toast and no share intent.
                            final AudioItem item_data = playlist.getItem(trackIndex);
                            if (item_data != null) {
                                String text = getNowPlayingText(item_data);
                                // An empty share text falls back to the listening_to message
                                // filled with the accent colour's name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppColors.getColorName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download
                case 11:
                    // Download and play. A PLAY intent for this track, carrying the playlist id,
                    // the manager action prefix, the title and a PendingIntent that reloads the
                    // playlist, is wrapped as a PendingIntent for the cache service to fire after
                    // the download. PendingIntent matching ignores extras but compares request
                    // codes, so each one gets a value from RequestCodes.next().
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            int min_request_code = RequestCodes.next();
                            Playlist current_playlist = playlist;
                            String notification_title = track.title;
                            Intent play_intent = new Intent("com.syteza.twiy6.audio.action.PLAY",
                                    null, this, AudioService.class);
                            play_intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
                            play_intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            if (current_playlist != null) {
                                play_intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID",
                                        current_playlist.id);
                            }
                            play_intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73111_PlaylistManager.getActionPrefix());
                            if (notification_title != null && !notification_title.isEmpty()) {
                                play_intent.putExtra("com.syteza.twiy6.extra.TITLE",
                                        notification_title);
                            }
                            Intent plist_intent =
                                    Audio73111_PlaylistManager
                                            .createLoadIntent(this,
                                                    playlistXmlFilename);
                            play_intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), plist_intent, 0));
                            PendingIntent complete_intent =
                                    PendingIntent.getService(this, min_request_code, play_intent, 0);
                            // Download the track.
                            if (complete_intent != null) {
                                // Calls the bound cache service directly when possible, and
                                // otherwise starts it with a DOWNLOAD intent carrying the same uri
                                // and autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            track.uri, false, true,
                                            complete_intent);
                                } else {
                                    intent = new Intent(
                                            "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syteza.twiy6.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT",
                                            complete_intent);
                                    startService(intent);
                                }
                                // Only this path, and groups 14 and 15, mark a play as started for
                                // the analytics event logged after the switch.
                                playStarted = true;
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Download only, without autoplay. Live streams and tracks that are not cacheable
                // are silently ignored.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(track.uri);
                            } else {
                                intent = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; no intent fallback is tried here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    // FALL THROUGH
                case 15:
                    playTrack(trackIndex);
                    playStarted = true;
                    break;
                // Pause, and stop in group 17, apply only when the service holds this playlist and
                // the chosen track is its current one; otherwise nothing happens.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart from the start. For the playing track the service seeks to 0; in either
                // case the cache service's stored progress for that uri is reset to 0. The list is
                // redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update_required = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                        playlist.getUri(trackIndex), 0);
                            }
                            update_required = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                update_required = true;
                            }
                        }
                        if (update_required) {
                            RecyclerView.Adapter adapter =
                                        recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            } else {
                                intent = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Only records the item and shows the wait dialog (3); the fetch itself is started
                // by onPrepareDialog(3).
                case (6): {
                        // Track Info
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                track.type.isLiveStream();
                                pendingTrackItem = track;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item); break;
            }
            if (playStarted) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73111");
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the share text. For example, title "Song" with artist "A" and year "2001" gives "Song
     * (A, 2001)"; album "B" and year "2001" without an artist gives "Song (B, 2001)". A shareable
     * item gets a space and its uri appended. An empty title is replaced by the uri. The result,
     * or "" for a null item, is wrapped in listening_to.
     */
    private String getNowPlayingText(final AudioItem item_data) {
        String text = "";
        if (item_data != null) {
            String name = item_data.title;
            boolean track_empty = (name == null || name.length() == 0);
            if (!track_empty) {
                String artist = item_data.artist;
                String album = item_data.album;
                String year = item_data.year;
                boolean artist_found =
                        (artist != null && artist.length() > 0) ? true : false;
                boolean album_found =
                        (album != null && album.length() > 0) ? true : false;
                boolean year_found =
                        (year != null && year.length() > 0) ? true : false;
                if (artist_found || album_found || year_found) {
                    name += " (";
                    if (artist_found) {
                        name += artist;
                        if (album_found) {
                            name += ", " + album;
                        }
                        if (year_found) {
                            name += ", " + year;
                        }
                    } else {
                        if (album_found) {
                            name += album;
                            if (year_found) {
                                name += ", " + year;
                            }
                        } else {
                            if (year_found) {
                                name += year;
                            }
                        }
                    }
                    name += ")";
                }
                if (item_data.isShareable()) {
                    name += (name.length() > 0 ? " " : "") + item_data.uri;
                }
            } else {
                name = item_data.uri;
            }

            text = (name != null) ? name : "";
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Inflates the player bar, wires the buttons, restores the track info and menu state from
     * savedInstanceState, and then chooses the playlist source. The choice is between waiting for
     * a load or expand that is already running, loading the stored file, or building the list
     * directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio73111_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, which is what
            // onToolbarSwatchReady's lookup of R.id.music_controls finds.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = ((ImageButton) findViewById(R.id.prev));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = ((ImageButton) findViewById(R.id.next));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; there is no null check here, and later code calls
        // recyclerView directly.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        boolean trackInfoRequested = false;
        // Restores what onSaveInstanceState wrote. A saved pending item also counts as a track
        // info request, which makes any playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadTrackInfoHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no auto-play happens.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // Runs only when the manager is neither loading nor expanding. An expandable feed is
        // loaded from the stored file, with a one-day maximum age or 0 while track info is being
        // restored. Otherwise the playlist is built synchronously from the resource arrays and
        // shown at once.
        if (!Audio73111_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check the feed to see if it's expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73111_track_types,
                    R.array.Audio73111_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long max_age_millis = 86400000L;
                if (showingTrackInfo || trackInfoRequested) {
                    max_age_millis = 0L;
                }
            // Check the file for the playlist. If the playlist file is found
            // then we load it and use it as the playlist source.
                loadPlaylist(max_age_millis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73111/playlist_490642_529499_73111";
                expander = expander.addTracks(this,
                        R.array.Audio73111_track_files,
                        R.array.Audio73111_track_titles,
                        R.array.Audio73111_track_descriptions,
                        R.array.Audio73111_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist.
            // playlistExpandable is recomputed only on a fresh start, because a recreated activity
            // restored it above, and a running expansion shows the spinner, which is deferred
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio73111_track_types,
                                R.array.Audio73111_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio73111_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad_layout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdLoader.loadAd(this, ad_layout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme colours; onToolbarSwatchReady applies the swatch colours when they
        // become available.
        applyToolbarColors(-1);
    }

    /**
     * Legacy managed dialogs. Id 2 is the track info dialog, whose content is filled in
     * onPrepareDialog each time it is shown, and id 3 is the indeterminate wait dialog shown
     * during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                    })
                    .create();
                break;
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the fetch and forgets the item; the dialog is
                // removed only if a task was actually running.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, then hands over to the
     * base class helper. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad_layout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdLoader.loadAd(this, ad_layout);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items do not set handled, so super.onOptionsItemSelected also runs for them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
            {
                // Saves the list position first so the refreshAdapter call after expansion scrolls
                // back to the same row.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73111");
                Analytics.trackEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;
            // Prefers the service's now-playing text unless it is empty or the no_track
            // placeholder, and appends the current item's uri when it is shareable. Without a
            // service track it uses the local current item, and with no text at all it falls back
            // to the accent colour message.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track_title = audioService.getNowPlayingText();
                    if (track_title != null && track_title.length() > 0 &&
                            !track_title.equals(
                                    getString(R.string.no_track))) {
                        text = getString(
                                R.string.listening_to, track_title);
                    }
                    AudioItem item_data =
                            audioService.getCurrentItem();
                    if (item_data != null && item_data.isShareable()) {
                        text += (text.length() > 0 ? " " : "") +
                                item_data.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex()
                            != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getColorName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
            handled = true;
            break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are written each time the activity leaves the
        // foreground, so refreshAdapter can restore them later.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For id 2 it fills each section (title, artist, album, year, stream status, description),
     * showing the heading, divider and text only when the string is non-empty. For id 3 it starts
     * the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView text;
        switch (id) {
            case 2: // Track info
            {
                // The sections are filled only while showingTrackInfo is set, so a dialog that was
                // already dismissed is not refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    text = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams use StreamInfoTask2 unless this uri equals the last string
                    // reported by onBadHtml, in which case empty info is shown without fetching.
                    // The break skips the non-stream path below.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onBadHtml(String html) {
                                    lastBadTrackInfoHtml = html;
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    // Runs when a file or asset fetch finishes. It clears the fetch state at once
                    // and posts the UI update to the main thread, using the item's own title when
                    // the fetched one is empty and leaving the stream status section blank.
                    TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
                        @Override
                        public void onTrackInfo(final String title, final String artist,
                                final String album, final String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ?
                                                title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened relative to the playlist folder; for example, folder
                    // "f" and uri "a.mp3" open "f/a.mp3". If opening fails, the wait dialog is
                    // closed and the info dialog shows the item's own details with empty stream
                    // info.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item,
                                                StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri is fetched with StreamInfoTask and reports through the
                        // same callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    // With no pending item, for example after a cancel, the wait dialog is closed
                    // on the main thread and the error is recorded in analytics.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }});
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the stored preferences; a
     * repeat mode with no matching case leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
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
     * False for a null uri; otherwise true unless the uri equals the last bad value.
     */
    private boolean isNewTrackInfoHtml(String filename) {
        return (filename != null && !filename.equals(lastBadTrackInfoHtml));
    }

    /**
     * Only expandable playlists react. EXPANDED status triggers a new expansion, SAVED loads the
     * file with a one-day maximum age, and any other status leaves the playlist unchanged.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            // Check the file for the playlist. If the playlist file is found
            // then we load it and use it as the playlist source.
            PlaylistStatus status = Audio73111_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Puts a playlist with the path and modes but no tracks into the manager as its current
     * playlist, then sends EXPAND with the resource array ids and a request to save afterwards.
     * The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent start_intent = new Intent(
                "com.syteza.twiy6.Audio73111.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio73111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73111/playlist_490642_529499_73111";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Save the class name so the expander & saver picks the correct
        // broadcasts to listen to.
        expander.ownerClassName = getClass().getName();
        Audio73111_PlaylistManager.setCurrentPlaylist(expander.build());
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73111_track_files);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73111_track_titles);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73111_track_descriptions);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73111_track_types);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                playlistXmlFilename);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(start_intent);
        startRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll is saved only while the
     * info dialog is showing; otherwise the key is omitted and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start, which pairs with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the playback service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syteza.twiy6.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Register for broadcasts from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Register for broadcasts from the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Set the state of the play buttons
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, which
        // avoids a second save racing one that is in progress.
        if (playlistExpandable) {
            if (!Audio73111_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds when the bind was only requested as well, since bindService was already called;
        // both flags are then reset for the next onStart.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // Dropping the cached views makes the next UI update look them up again; a missing title
        // view also lets updatePlaybackUi replace the title.
        trackTitleView = null;
        seekBar = null;
        // The blinking stops; onServiceConnected starts it again when paused.
        showBlinkingIndicator();

        stopRefreshSpinner();
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
    }

    /**
     * A background of -1 leaves the bar colour alone. The text colour always goes to
     * applyToolbarColors, where -1 means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int defaultTextColor) {
        if (bgColor != -1) {
            toolbarSwatchColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(defaultTextColor);
    }

    /**
     * A negative position is ignored; any other position goes to playTrack and is logged as a
     * play.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73111");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item_data = playlist.getItem(track);
            if (item_data != null) {
                menu.setHeaderTitle(item_data.title);
                menu.add(6, track, Menu.NONE, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, track, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, track, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, track, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local cursor, looks the item up through the adapter, and when both the item and
     * the service exist sends PLAY for that index. If the service is not bound yet, it binds with
     * the same intent and returns, leaving the UI update to onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter listAdapter =
                (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item_data = (listAdapter != null) ?
                (AudioItem) listAdapter.getItem(trackIndex) : null;
        if (item_data != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi overwrite the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // Bind to the service and then play the selected track.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73111_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. An empty result array means the
     * request was cancelled, so nothing is set. The pending request is cleared for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            } break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Creates the adapter on first use and otherwise just swaps its playlist, then scrolls to the
     * saved "listIndex". Once both a playlist and a service exist, autoPlayTrack, or track 0 when
     * playFirstPending is set, plays only if the service is stopped or paused on a different
     * playlist, so active playback is never interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio73111));
        } else {
            TrackListAdapter listAdapter =
                    (TrackListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean is_current_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                            !is_current_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here skips clearing playFirstPending, which is already false in this
                // case.
                if (!playFirstPending) {
                    return;
                }
                boolean is_current_playlist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !is_current_playlist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Collapsing the action view hides the spinner; progressRunning is cleared even when the menu
     * item does not exist.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * progressRunning ends up true only when there is no menu item yet, so onCreateOptionsMenu
     * starts the spinner later; when the item exists it is expanded now and the flag is cleared.
     */
    private void startRefreshSpinner() {
        boolean deferred = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            deferred = true;
        }
        progressRunning = deferred;
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it to the service and redraw; LOADED also saves it. NOT_LOADED
     * starts an expansion. Only the EXPANDING error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced. It is false with no service,
                // true when the service has no playlist, and true when the service holds the same
                // playlist as the old local one, so only a service already on this screen's list
                // follows the new one.
                boolean switch_current_playlist =
                        !(audioService == null || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist new_playlist = Audio73111_PlaylistManager
                        .getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (switch_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else {
                if ("com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // A missing or stale file falls back to a full expansion, which saves its
                    // result afterwards.
                    expandPlaylist();
                } else {
                    if ("com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                        boolean switch_current_playlist =
                                !(audioService == null || audioService.getPlaylist() != null
                                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                        Playlist.RepeatMode repeat_mode = getRepeatMode();
                        Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                        Playlist new_playlist =
                                Audio73111_PlaylistManager
                                        .getCurrentPlaylist();
                        if (new_playlist != null) {
                            playlist = new_playlist;
                            playlist.repeatMode = repeat_mode;
                            playlist.shuffleMode = shuffle_mode;
                            syncServicePlaylist(playlist);
                            refreshAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (switch_current_playlist) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // The spinner stops even when the manager has no playlist to hand over.
                        stopRefreshSpinner();
                    } else {
                        // Of the remaining actions only ERROR is acted on. Its status extra is
                        // parsed with valueOf, and only ERROR_EXPANDING changes anything.
                        if (!"com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action)
                                && "com.syteza.twiy6.Audio73111.PlaylistManager.broadcast.ERROR"
                                .equals(action)) {
                            String statusString = intent.getStringExtra(
                                    "com.syteza.twiy6.PlaylistManager.extra.STATUS");
                            if (statusString != null) {
                                PlaylistStatus status =
                                        PlaylistStatus.valueOf(statusString);
                                switch (status) {
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        stopRefreshSpinner();
                                        break;
                                    case ERROR_SAVING:
                                        // FALL THROUGH
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The manager saves whatever playlist it holds as current, so ours is installed there first
     * and only then is SAVE sent.
     */
    private void savePlaylist() {
        Intent start_intent = new Intent(
                "com.syteza.twiy6.Audio73111.PlaylistManager.action.SAVE",
                null, this,
                Audio73111_PlaylistManager.class);
        start_intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                playlistXmlFilename);
        Audio73111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(start_intent);
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist it sets the
     * range, position and times, replaces the title only when none or the placeholder is shown,
     * and starts polling if playing. Otherwise everything is reset to "0:00", the no_track title
     * and play-button state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1) ?
                            TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only changes made by the user seek,
                // and only on the current playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        if (fromuser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showBlinkingIndicator();

                RecyclerView.Adapter listAdapter =
                        recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking and leaves the time visible, so a stop never leaves it hidden halfway through
     * a blink; nothing happens while the view has not been found.
     */
    private void showBlinkingIndicator() {
        if (blinker != null && blinkingView != null) {
            blinker.stop();
            blinkingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Write-settings access needs an explicit grant only from Android 6.0 (API 23); earlier
     * versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread. It clears or sets each
     * item's cached flag according to whether its file is present, queues downloads when
     * connected, and moves play states to STOPPED, PLAYING, STREAMING or PAUSED to match the
     * service. owner must be set before execute, and the returned Boolean tells onPostExecute
     * whether to redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio73111 owner;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean save_playlist_required = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // A cached file counts as present only when isWifi() is true as well, so off Wi-Fi
                // every cached flag is cleared and DOWNLOADED items drop to NONE.
                boolean network_available = NetworkState.isWifi();
                boolean sync_playlist = NetworkState.isConnected();
                if (owner.audioService != null) {
                    boolean is_current_playlist =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playing_track = (is_current_playlist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty());
                    int track_count = owner.playlist.size();
                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_playing_track = item.isSameAs(playing_track);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item =
                                        owner.audioCacheService.getItem(uri);
                                if (cache_item.cached) {
                                    boolean cached_file_exists = network_available
                                            && owner.cachedFileExists(cache_item.fileName);
                                    if (!cached_file_exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        save_playlist_required = true;
                                    }
                                } else {
                                    if (cache_item.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached_file_exists = network_available
                                                && owner.cachedFileExists(cache_item.fileName);
                                        if (cached_file_exists) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri,
                                                        CacheItem.CacheState.NONE);
                                        }
                                        save_playlist_required = true;
                                    }
                                }
                                CacheItem.CacheState state =
                                        cache_item.state;
                                // Items that are QUEUED are downloaded only while connected. Items
                                // in PLAYING or STREAMING state that are not the service's current
                                // track are set to STOPPED.
                                if (sync_playlist &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadItem(item.uri);
                                    }
                                } else {
                                    if (state ==
                                            CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!is_current_playlist || !is_playing_track) {
                                            owner.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            save_playlist_required = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its state
                            // as it was.
                            if (is_current_playlist && is_playing_track) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem
                                                                .CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService
                                                .setItemStatus(uri,
                                                        CacheItem
                                                                .CacheState.PLAYING);
                                    }
                                    save_playlist_required = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem
                                                            .CacheState.PAUSED);
                                    save_playlist_required = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file check runs; play states and queued
                    // downloads are left alone.
                    int track_count = owner.playlist.size();
                    for (int i = 0; i < track_count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cache_item =
                                        owner.audioCacheService.getItem(uri);
                                if (cache_item.cached) {
                                    boolean cached_file_exists = network_available
                                            && owner.cachedFileExists(cache_item.fileName);
                                    if (!cached_file_exists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        save_playlist_required = true;
                                    }
                                } else {
                                    if (cache_item.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached_file_exists = network_available
                                                && owner.cachedFileExists(cache_item.fileName);
                                        if (cached_file_exists) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        save_playlist_required = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(save_playlist_required);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean save_playlist_required = (Boolean)result;
            // The list is redrawn only for a pass that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && save_playlist_required) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter listAdapter =
                            owner.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Receives playback service broadcasts and ignores all of them unless the service holds this
     * activity's playlist. STATE_CHANGED updates the buttons, blinking, title and progress for
     * each state and redraws the list. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state_name)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showBlinkingIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress, clearing the title unless it is already the
                    // no_track placeholder; the seek bar is looked up again because onStop may
                    // have cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showBlinkingIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the
                    // once-per-second progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showBlinkingIndicator();
                        break;
                    // Paused keeps the position shown but starts blinking; showBlinkingIndicator
                    // in the other states stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // Ignored while the seek bar is null, for example after onStop cleared it.
                if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // Empty text becomes the no_track placeholder. New text that arrives while the
                    // service is stopped and a real title is shown is replaced with "", matching
                    // how the Stopped state clears the title.
                    if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String status = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                        if (status != null && status.length() != 0) {
                            if (audioService != null
                                    && audioService.getState() == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        } else {
                            status = getString(R.string.no_track);
                        }
                        setTrackTitle(status);
                    } else {
                        // TRACK_CHANGED is accepted by the filter but causes no change here; a
                        // null error message also leaves the title unchanged.
                        if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
                                && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                            String reason = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                            if (reason != null) {
                                setTrackTitle(reason);
                            }
                        }
                    }
                }
            }
        }
    }
}
