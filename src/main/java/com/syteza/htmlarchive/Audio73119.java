/*
 * Android activity that lists one audio playlist above player controls and drives playback by
 * sending intents to AudioService, while staying bound to it and to AudioCacheService. The
 * playlist is either built at once from resource arrays or requested from
 * Audio73119_PlaylistManager, whose load, expand and save results come back as local broadcasts.
 * Every path shares the playlist, audioService and cacheService fields; onStart binds both
 * services and registers three receivers, and onStop releases them. Track info goes from a
 * progress dialog to a background task to a result dialog, and setting a sound passes
 * write-settings and storage permission steps first.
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

public class Audio73119 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    // Context menu groups
    private static final int MNU_GROUP_RINGTONE = 1;
    /**
     * Each context menu item uses one of these as its group id and the track's list position as
     * its item id. onContextItemSelected switches on the group and reads the position back with
     * getItemId.
     */
    private static final int MNU_GROUP_NOTIFICATION = 2;
    private static final int MNU_GROUP_ALARM = 3;
    private static final int MNU_GROUP_SHARE = 4;
    private static final int MNU_GROUP_TRACK_INFO = 6;
    private static final int MNU_GROUP_PLAY_AND_CACHE = 11;
    private static final int MNU_GROUP_CACHE = 12;
    private static final int MNU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MNU_GROUP_START = 14;
    private static final int MNU_GROUP_PLAY = 15;
    private static final int MNU_GROUP_PAUSE = 16;
    private static final int MNU_GROUP_STOP = 17;
    private static final int MNU_GROUP_STOP_AND_RESUME = 18;
    private static final int MNU_GROUP_DELETE_ITEM = 19;

    // Dialogs
    private static final int DLG_TRACK_INFO = 2;
    /**
     * DLG_GET_TRACK_INFO_AND_PLAY is the indeterminate progress dialog shown while a task fetches
     * details. onPrepareDialog starts that task, and showTrackInfo swaps the dialog for
     * DLG_TRACK_INFO once results arrive. Both are managed dialogs, so removeDialog is used to
     * force a fresh onCreateDialog next time.
     */
    private static final int DLG_GET_TRACK_INFO_AND_PLAY = 3;

    // Permission request codes
    private static final int RC_PERMISSION_RINGTONE = 1;
    /**
     * The three sound codes are stored in pendingPermissionRequest and also used as runtime
     * permission request codes, so onRequestPermissionsResult can map them back to a
     * RingtoneManager type. RC_WRITE_SETTINGS is the startActivityForResult code that
     * onActivityResult waits for.
     */
    private static final int RC_PERMISSION_NOTIFICATION = 2;
    private static final int RC_PERMISSION_ALARM = 3;
    private static final int RC_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    // Used to check whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentNavigationHelper = new AndromoActivity.ParentChecker();

    // Background color of the player controls
    private int controlsBackgroundColor;

    // Text shown in the track title view
    private String statusText;

    // Audio service and its receiver
    private AudioService audioService;
    /**
     * Registered with broadcastManager in onStart and unregistered in onStop. Null means no
     * registration is active, and onStart checks that so it does not register a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Whether bound to the cache service
    private boolean cacheBound;
    /**
     * Set when the cache bind completes and cleared in onStop. Several callers that find it null
     * fall back to starting AudioCacheService with an explicit DOWNLOAD or DELETE intent.
     */
    private AudioCacheService cacheService;

    // Ringtone service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * onStop cancels this task with interruption and drops the reference; the task checks
     * isCancelled between playlist items.
     */
    private CacheSyncTask cacheSyncTask;

    // View for track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. onSaveInstanceState copies it from the
     * live view while the dialog shows, onCreate restores it, onPrepareDialog applies it after
     * layout, and each newly shown result resets it to 0.
     */
    int trackInfoScrollY;

    // Track info
    String trackTitle;
    /**
     * Text for the track info dialog. fillTrackInfo writes it, onPrepareDialog reads it, and it is
     * carried through saved instance state. fillTrackInfo sets artist, album and year to empty
     * strings, so those sections stay hidden for every item it fills.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose details are being fetched. It is set before the progress dialog appears and
     * is parcelled into saved state, so a rebuilt activity that shows the dialog again restarts
     * the fetch for the same item. showTrackInfo and cancellation clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds whichever of StreamInfoTask2, AssetInfoTask or StreamInfoTask onPrepareDialog started,
     * so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * The onBadHtml callback of StreamInfoTask2 sets this, and isNewHtml compares item URIs with
     * it; a live stream whose URI equals it skips the stream fetch. Because it is volatile, a
     * write from another thread is seen by reads on the main thread. It is also kept across
     * recreation.
     */
    volatile String lastBad7Html;

    // Whether the playlist can be expanded and refreshed
    private boolean playlistExpandable;

    // Play the first track once the service is connected
    private boolean resumePending;

    // Set for configuration changes
    private boolean configChanging;

    /**
     * Rows come from a TrackListAdapter that refreshTrackList creates on its first call and
     * afterwards hands each new playlist. Many paths call notifyDataSetChanged on it to redraw the
     * play state.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    // Runtime options menu items
    private MenuItem refreshItem;

    // Show progress when the refresh action is ready
    private boolean refreshProgressPending;

    // Need refresh action
    private boolean needRefreshAction;

    /**
     * True while DLG_TRACK_INFO is meant to be on screen: it is set just before showDialog and
     * cleared by the dialog's OK button or by cancel. onSaveInstanceState stores it, and onCreate
     * uses it to request the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    // The playlist itself
    private Playlist playlist;

    private TrackInfoTask cacheListener;

    // Progress display
    private SeekBar progressSeekBar;

    // Time display
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Most recent track title
    private TextView trackTitleView;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not chosen yet. onCreate replaces it with AppColors.getDefaultColor, and its color
     * name fills the share text when nothing else is available.
     */
    int accentColor = -1;

    // Request code given by permission requests
    private int pendingPermissionRequest = -1;

    // Track given by permission requests
    private int pendingPermissionTrack = -1;

    // Player preferences
    private PlayerType playerMode = PlayerType.STREAM;

    // Feedback toast
    private Toast toast = null;

    // Current theme colors
    private int primaryColor = 0xdfffffff;
    /**
     * Both colors keep this starting value until applyThemeColors runs. primaryColor tints the
     * play, pause, prev and next buttons and the time and title text; secondaryColor tints the
     * inactive shuffle and repeat indicators.
     */
    private int secondaryColor = 0xdfffffff;

    // Whether bound to the audio service
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind again while a connection is still
     * pending. onStop unbinds when either flag is set, because a requested bind must be released
     * even if it never connected.
     */
    private boolean bindRequested = false;

    // Enabled menu items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled controls the toolbar share action in onCreateOptionsMenu. The other flags
     * decide which entries onCreateTrackContextMenu adds and which groups onContextItemSelected
     * acts on.
     */
    private boolean shareActionEnabled = true;

    // Whether the current time is hidden while blinking
    private boolean timeBlinkHidden = false;

    /**
     * Built with the no-argument Handler constructor, so it is tied to the looper of the thread
     * that creates the activity. Task callbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    // Screen orientation
    private int displayRotation = -1;

    // Track to play once the service is connected
    private int autoPlayTrack = -1;

    // Audio service bind
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through its serviceReference; the null checks that
            // follow allow get() to return no service.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so it first shows whatever
            // playlist the service already holds. Blinking resumes if that playlist is ours and
            // paused.
            updatePlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSamePlaylist reports as ours,
                // the activity adopts the service's instance, so both share one current index and
                // the adapter shows it. A different playlist in the service is left alone. If the
                // service has no playlist or an empty one, ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Pick up the service's copy of our playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An AutoPlayTrack index from the launching intent takes precedence over
                // resumePending. Both are cleared once used, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // Cache service bind
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // Runs on every bind, and onStop unbinds, so that means every onStart. selectFile
            // receives the shared cache file name before mergeAndDelete receives the cache file
            // name specific to this activity.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73119_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
            // view's space, so the controls do not shift while it blinks; stopBlinking and onStop
            // set it back to VISIBLE.
            if (currentTimeView != null) {
                if (timeBlinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    // Updates the progress bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    // getCurrentPosition returns -1 when there is no position; the label then
                    // shows 0:00 instead of formatting -1.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable posts itself again after 1000 ms only while the service reports
                    // playing, so the loop ends by itself on pause or stop. updatePlaybackUi posts
                    // it again when playback is running.
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(Audio73119.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With title Song, artist A and year 1999 the text is Song (A,
     * 1999). With album B and year 1999 but no artist it is Song (B, 1999), and with only a year
     * it is Song (1999). An item with no title uses its URI alone, and a null item leaves the text
     * empty. The result is always formatted into R.string.listening_to.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The URI is appended only for shareable items. The title is non-empty in this
                // branch, so a space always separates it from the URI.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and track first, because every later step reads them back: the
     * rationale dialog's OK button, onRequestPermissionsResult, and the write-settings return in
     * onActivityResult. If storage permission is already granted, it sets the sound at once and
     * clears both fields.
     */
    private void requestStoragePermissionAndSet(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says a rationale should be shown, the request waits behind an
                // explanation dialog. OK asks for the permission with the stored code; Cancel,
                // back, or a tap outside clears the pending values.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio73119.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                // Both return paths leave the pending fields set, because
                // onRequestPermissionsResult reads pendingPermissionTrack to know which track to
                // set.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // We have all permissions, so set the sound
        switch (requestCode) {
            case RC_PERMISSION_RINGTONE: {
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case RC_PERMISSION_NOTIFICATION: {
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case RC_PERMISSION_ALARM: {
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load Audio73119_playlist.json and passes
     * maxAgeMilliseconds through as an extra. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the not-loaded case leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent =
                new Intent("com.syteza.twiy6.Audio73119.PlaylistManager.action.LOAD",
                        null, this, Audio73119_PlaylistManager.class);
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                "Audio73119_playlist.json");
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from an item plus optional stream details. A StreamInfo that is the
     * same object as StreamInfo.empty() is treated like null. With details, an item titled Radio
     * playing Night Mix gets the title Radio, a blank line, then Night Mix. The shoutcast text
     * lists online or offline status, current and unique listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty song title leaves only the item title, with no added blank line.
            trackTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners),
                            Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the cached managed dialog, so the next showDialog builds it again through
     * onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DLG_TRACK_INFO);
    }

    /**
     * The fetch callbacks call this with the finished details. It clears the task and pending item
     * first, so a later onSaveInstanceState stores no item to fetch again. It then posts the
     * dialog swap through mainHandler, so the swap runs on that looper whatever thread delivered
     * the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GET_TRACK_INFO_AND_PLAY);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // The analytics label records whether the URI still passes isNewHtml, that is,
                    // whether it differs from the value last stored in lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive color. SHUFFLE keeps the current
     * drawable and uses the active color. Any other value sets the icon and the inactive tint and
     * returns before the shared setColorFilter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and shuffles it when SHUFFLE is chosen, then
     * does the same for the service's playlist. It then updates the indicator, stores the enum
     * name under PLAYLIST_MODE, and shows message if it is non-empty. Passing null, as the options
     * menu does, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when hasSameOrder reports an order different
            // from ours, or when we have no playlist. When both fields refer to one object, as
            // after onServiceConnected adopts the service's copy, it was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember the mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously. getSavedShuffleMode reads the name back with
                // valueOf, so renaming a ShuffleMode constant makes an old stored value throw.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color. OFF and ALL_TRACKS share the plain
     * repeat icon and differ only by tint: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default: {
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the indicator and the REPEAT_MODE
     * preference, so getSavedRepeatMode and the options menu reflect the choice at once.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember the mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which, so callers treat
     * BUTTON_POSITIVE as consent and any other button as refusal. cancelListener covers back
     * presses and taps outside, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause replaces play only when the service is playing and its playlist is ours; if the
        // service is playing another playlist, play stays visible here. Exactly one of the two
        // buttons ends up visible, and each view is looked up on first use.
        boolean showPause = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks whether a file exists at the path the cache service reports for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL never counts as new. Until a bad value has been recorded, lastBad7Html is null
     * and every non-null URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Stores the pending request, explains the need, and on OK opens the system screen that
     * manages write-settings access for this app's package. The result returns through
     * onActivityResult with RC_WRITE_SETTINGS, which continues with the storage step. Any refusal
     * here clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hand the given playlist to the audio service, keeping its current track
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens unless the service is connected and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // matches is checked against the activity's playlist field, which both callers
                // have just set to newPlaylist. If the service's playlist does not match, and
                // isSamePlaylist also says it is a different playlist, the service keeps its own
                // and nothing is handed over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Reconcile current position
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Reuses the service playlist's index when the item there is the service's
                    // current item. Otherwise it searches newPlaylist for that item, and then by
                    // URI alone if the full match fails. An index of -1 or any other invalid
                    // result leaves newPlaylist's own index unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                // Try again matching URI only
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied onto the new
                // playlist, so saveListPosition later stores the service's real state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
     * Empty or null messages are ignored.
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
     * A color of -1 means derive it: the toolbar theme's text color becomes primaryColor when the
     * theme attribute resolves, and otherwise primaryColor is left unchanged. secondaryColor
     * starts equal to primaryColor and becomes its inactive variant when the theme resolves. The
     * colors are then applied to each control found in the layout.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in this order, and each failure ends in a toast: external storage mounted, a
     * playlist present, a valid item at position, not a live stream, and for TYPE_RINGTONE a
     * device with a phone radio. Only after all of them does SetRingtoneService receive the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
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
     * Sets index as the playlist's current track even when nothing else happens. Playback starts
     * only when the adapter has an item at index and the service is connected; the service then
     * receives our playlist and a play intent carrying the index. If no bind exists yet, it binds
     * and lets onServiceConnected refresh the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the view reference makes updatePlaybackUi treat the title as unset and take
            // the service's now-playing text, instead of keeping the previous track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event; the lowercase conversion uses the default locale.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException; the callers here pass only the three known types.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameId);
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
     * updatePlaybackUi can compare it with the no_track text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes a playlist built from the path, source, saved modes and owner class as the
     * manager's current playlist. It then asks the manager service to fill that playlist from the
     * four resource arrays and save it to Audio73119_playlist.json. Refresh progress stays visible
     * until PLAYLIST_EXPANDED, or an ERROR broadcast carrying ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.syteza.twiy6.Audio73119.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73119_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73119/playlist_490642_529499_73119";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73119_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73119_track_files);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73119_track_titles);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73119_track_descriptions);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73119_track_types);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73119_playlist.json");
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            // The adapter receives this activity as its context and as both its click listener and
            // its menu listener.
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73119));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // The scroll position comes from listIndex in this activity's own preferences, which
        // saveListPosition writes.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending playback runs here only if the service is stopped, or paused on a different
        // playlist; a paused or playing session of this playlist is not started again. For
        // example, with the service paused on this playlist and autoPlayTrack 2, nothing plays,
        // but autoPlayTrack is still reset to -1. With no playlist or service yet, the requests
        // wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay index, track 0 is played only when a resume is pending.
                if (!resumePending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    /**
     * Uses a fixed preferences file name rather than getPreferences, which is keyed by the
     * activity class, so the saved modes are not tied to this class name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent; valueOf throws for a stored
     * name that matches no constant. The fallback chain (the playlist's mode, then the service's,
     * then OFF) applies only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Follows the same rules as getSavedRepeatMode, using PLAYLIST_MODE, with SEQUENTIAL as both
     * the default and the final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example an empty list or one row taller than the screen. That case is saved as 0.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Alongside the scroll index, it stores the playlist's player state name
                        // and current index whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This check gates most UI updates and all of AudioServiceReceiver. It is true only when both
     * objects exist and the service's playlist is ours, so playback of another playlist does not
     * drive this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 write-settings access is granted with the app, so this returns true. From
     * 6.0 on, the user must allow it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh action view can expand only after onCreateOptionsMenu has found the item. Until
     * then the pending flag records the request, and the flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Show it once the menu item is ready
            pending = true;
        }
        refreshProgressPending = pending;
    }

    private void resetProgress() {
        if (progressSeekBar == null) {
            progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressSeekBar != null) {
            progressSeekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the pending flag stops a later onCreateOptionsMenu from showing progress that is no
     * longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Finds the seek bar again on every call because onStop drops the reference; if there is no
     * seek bar, nothing is updated. When the service is playing our playlist, the bar is enabled,
     * sized to the duration, positioned, and kept updating while playing. Otherwise every control
     * is reset to the idle state.
     */
    private void updatePlaybackUi() {
        progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                progressSeekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressSeekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view reference was
                    // cleared, no status exists yet, or the title shows no_track. That way a text
                    // delivered by NOW_PLAYING_TEXT_CHANGED is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        progressSeekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressSeekBar.setProgress(0);
                }

                // A new listener is set on each call. Only user drags seek, and only while the
                // service still plays our playlist, but the time label follows the drag either
                // way.
                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }

            // Nothing of ours is playing
            progressSeekBar.setEnabled(false);
            progressSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent goes out, the
     * same hand-off expandPlaylist uses. The outcome is reported to PlaylistManagerReceiver as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.syteza.twiy6.Audio73119.PlaylistManager.action.SAVE", null, this,
                Audio73119_PlaylistManager.class);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73119_playlist.json");
        Audio73119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores VISIBLE so the time is not left hidden in the off half of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reflect the saved repeat and shuffle modes
    private void updateModeIndicators() {
        // The indicators follow the saved preferences rather than the playlist's own fields, the
        // same source the options menu uses.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Start playback
        playTrack(position);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73119");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Item ids carry the position. Track info is offered only when the item exists, and the
        // ringtone entry only on devices with a phone radio, the same check setTrackAsSound makes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set item title
                contextMenu.setHeaderTitle(item.title);

                // Add track info menu item
                contextMenu.add(MNU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set generic title
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu item to set ringtone (phones only)
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                contextMenu.add(MNU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Add menu item to set notification sound
            if (notificationMenuEnabled) {
                contextMenu.add(MNU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add menu item to set alarm sound
            if (alarmMenuEnabled) {
                contextMenu.add(MNU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add menu item to share track
            if (shareMenuEnabled) {
                contextMenu.add(MNU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73119_activity_title);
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
        // parentNavigationHelper is static, so all instances share one checker.
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the return from the write-settings screen. If access is now granted and a
        // request is pending, it continues into the storage permission step; otherwise the pending
        // request is dropped. Every code, this one included, is then passed to super.
        switch (requestCode) {
            case RC_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // We can write settings, so continue setting the sound
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    // User refused to allow writing settings; just give up
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the service our playlist and asks it for the playlist's current
                    // index, or 0 when there is no playlist. With no connected service, the tap
                    // does nothing.
                    if (audioService != null) {
                        // Set the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                        // Start the service
                        startService(playIntent);

                        // Analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio73119");
                    }
                    break;
                }

                case R.id.pause: {
                    // Pause, like stop below, is sent without checking which playlist the service
                    // is playing.
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                // The stop button sends the service's stop action whenever a service is connected.
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service is not playing our playlist, prev and next only move the
                    // playlist's current index and redraw the rows, without starting playback. A
                    // later play tap starts from that index.
                    if (isServicePlayingPlaylist()) {
                        Intent rewindIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(rewindIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        // Update list views
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if - else
                    break;
                }

                case R.id.next: {
                    if (isServicePlayingPlaylist()) {
                        Intent forwardIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(forwardIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Update list views
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // if
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // if - else

                    break;
                }

                case R.id.indicator_shuffle: {
                    // Any saved mode other than SEQUENTIAL counts as on, so a tap switches shuffle
                    // off.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 is passed to
        // super.
        int id = contextMenuItem.getItemId();
        if (id != -1) {
            switch (contextMenuItem.getGroupId()) {
                case MNU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        // Get selected item
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            boolean createTrackInfoDialog = false;
                            // Streams and files both lead to the progress dialog; onPrepareDialog
                            // picks the fetch according to the item's type.
                            if (item.type.isLiveStream()) {
                                // Stream
                                createTrackInfoDialog = true;
                            } else {
                                // File
                                createTrackInfoDialog = true;
                            } // if - else

                            if (createTrackInfoDialog) {
                                pendingTrackInfoItem = item;
                                showDialog(DLG_GET_TRACK_INFO_AND_PLAY);
                            } // if
                        } // if
                    } // if
                    break;
                }

                case MNU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked before storage permission, so the chain
                        // runs write settings, then storage, then setTrackAsSound. The
                        // notification and alarm groups below follow the same chain.
                        if (canWriteSettings()) {
                            // We can write settings, so set the ringtone
                            requestStoragePermissionAndSet(RC_PERMISSION_RINGTONE, id);
                        } else {
                            // We need write settings permission
                            requestWriteSettingsPermission(RC_PERMISSION_RINGTONE, id);
                        } // if - else
                    }
                    break;
                }

                case MNU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // We can write settings, so set the notification sound
                            requestStoragePermissionAndSet(RC_PERMISSION_NOTIFICATION, id);
                        } else {
                            // We need write settings permission
                            requestWriteSettingsPermission(RC_PERMISSION_NOTIFICATION, id);
                        } // if - else
                    }
                    break;
                }

                case MNU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // We can write settings, so set the alarm sound
                            requestStoragePermissionAndSet(RC_PERMISSION_ALARM, id);
                        } else {
                            // We need write settings permission
                            requestWriteSettingsPermission(RC_PERMISSION_ALARM, id);
                        } // if - else
                    }
                    break;
                }

                case MNU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        // Send a description of the selected track
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                // When the built text is empty, the fallback text names the accent
                                // color.
                                String shareText = buildListeningToText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppColors.getColorName(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case MNU_GROUP_PLAY_AND_CACHE: {
                    if (playlist != null) {
                        // Get selected item
                        AudioItem item = playlist.getItem(id);
                        // Only items that are cacheable and not live streams are downloaded and
                        // played.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Download the item and play it once it is ready
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73119_PlaylistManager.getActionPrefix());

                            // Add the item title
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.syteza.twiy6.extra.TITLE", itemTitle);
                            }

                            // Besides the track index, title, playlist id and the manager's action
                            // prefix, the play intent carries a PendingIntent that reloads
                            // Audio73119_playlist.json through the manager service.
                            Intent loadIntent = Audio73119_PlaylistManager.createLoadIntent(this,
                                    "Audio73119_playlist.json");
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // The download will call this intent when ready
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // With the cache service bound, the PendingIntent goes
                                    // straight to download. When it is unbound, a DOWNLOAD intent
                                    // carries the PendingIntent under AUTOPLAY_INTENT, with
                                    // AUTOPLAY set to true.
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    // Start the download ourselves
                                    Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", item.uri);

                                    // Ask for autoplay
                                    downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                // Analytics
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio73119");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case MNU_GROUP_CACHE: {
                    if (playlist != null) {
                        // Get selected item and cache it
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Caching alone calls downloadItem on the bound service, or else
                                // sends a DOWNLOAD intent with AUTOPLAY false.
                                cacheService.downloadItem(item.uri);
                            } else {
                                // Start the download ourselves
                                Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", item.uri);

                                // Don't ask to autoplay
                                downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case MNU_GROUP_STOP_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem stopItem = playlist.getItem(id);
                        if (stopItem != null) {
                            cacheService.cancelDownload(stopItem.uri);
                        }
                    }
                    break;
                }

                case MNU_GROUP_START:
                case MNU_GROUP_PLAY: {
                    // Start playing the item
                    playTrack(id);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73119");
                    break;
                }

                case MNU_GROUP_PAUSE: {
                    // Pause and stop act only when the service is playing our playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case MNU_GROUP_STOP: {
                    // Stop if playing
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                case MNU_GROUP_STOP_AND_RESUME: {
                    // Clear the saved position of this item
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        // For the playing track, the service seeks to 0 and the cache's stored
                        // progress for the URI is reset if the cache service is bound. For any
                        // other track only the cache reset happens, and only when bound. The rows
                        // are redrawn when either change was made.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            // Reset service position
                            audioService.seekTo(0);

                            // Update cache
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(id), 0);
                            } // if
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } // if
                        }
                    }
                    break;
                }

                case MNU_GROUP_DELETE_ITEM: {
                    // Delete an item from the cache
                    if (playlist != null) {
                        AudioItem delItem = playlist.getItem(id);
                        if (delItem != null) {
                            // Deletion goes through the bound cache service when present,
                            // otherwise through a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteItem(delItem.uri);
                            } else {
                                Intent delIntent = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", delItem.uri);
                                startService(delIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(contextMenuItem);
                }
            } // switch group (context item)

            // Every group handled above returns true, even when its checks skipped the action, so
            // the tap counts as consumed.
            return true;
        } // if

        return super.onContextItemSelected(contextMenuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73119_activity_title);

        // Add player controls using ViewStub
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub. With NO_ID, the inflated root keeps its own layout
        // id. If inflation yields nothing, the stub is hidden.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(ViewStub.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Get and hold the buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // if

        if (playButton != null) {
            playButton.setOnClickListener(this);
        } // if

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // if

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // if

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        } // if

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        } // if

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        } // if

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        } // if

        // trackList is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // Minor optimization
        trackList.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Restore existing state
        boolean phoneState;
        // phoneState ends up true when ShowingTrackInfo was saved as true or a pending fetch item
        // was restored; it then forces the playlist load below to use a maximum age of 0.
        if (savedInstanceState != null) {
            phoneState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = phoneState;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                phoneState = true;
            } // if

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Update UI with pending busy status
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            phoneState = false;
        }

        // Handle intent
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a row to start once both the list and the service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // if

        // resumePending starts false on every creation. refreshTrackList and onServiceConnected
        // are the only places that act on it.
        resumePending = false;

        // While the manager is already loading or expanding, no new request is sent. A fresh start
        // recomputes playlistExpandable, and progress is shown if an expansion is under way.
        if (!Audio73119_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73119_track_types, R.array.Audio73119_track_files);
            // Expandable playlists come from the manager service; all others are built here from
            // the resource arrays and shown at once.
            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, well inside int range before widening to
                // long. A track info dialog or fetch being restored forces 0 instead.
                long maxAge = 24 * 60 * 60 * 1000; // milliseconds in 24 hours
                if (showingTrackInfo || phoneState) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73119/playlist_490642_529499_73119";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio73119_track_files,
                        R.array.Audio73119_track_titles,
                        R.array.Audio73119_track_descriptions,
                        R.array.Audio73119_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getSavedShuffleMode();
                tracksExpander.repeatMode = getSavedRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                // Build the list display
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73119_track_types, R.array.Audio73119_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress in case it's expanding
            if (Audio73119_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Ensure hardware volume controls affect streaming media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad load runs again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {

            case DLG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closes
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Closes
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DLG_GET_TRACK_INFO_AND_PLAY: {
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog,
                // so the next request builds a new one. With no task running, cancel only
                // dismisses the dialog.
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DLG_GET_TRACK_INFO_AND_PLAY);
                        } // if
                    }
                });

                dlg = progDlg;
                break;
            }

            default: {
                dlg = super.onCreateDialog(id);
            }
        } // switch

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get options menu and inflate what's there
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share item
        if (shareActionEnabled) {
            // With sharing enabled, the share action always shows in the toolbar with the share
            // icon; otherwise the item is removed from the menu.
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

        // Add refresh item
        if (needRefreshAction) {
            // The refresh item is kept only when the playlist can be expanded. A progress request
            // made before the menu existed is applied here.
            refreshItem = menu.findItem(R.id.refresh);

            // Apply pending progress state
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop and reset the track info task
        if (trackInfoTask != null) {
            // Cancels an unfinished fetch and drops the service reference; the binding itself was
            // already released in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // Scrolls only when the current index is valid; otherwise a toast says there
                    // is no current track.
                    trackList.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved first so refreshTrackList can scroll back to it once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73119");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.share: {
                // Share currently playing track info or the selected track info
                String shareText = "";
                // Prefers the service's now-playing text plus a shareable item's URI. Without a
                // service track it describes the playlist's current item. If both yield nothing,
                // the accent color name fills the template.
                if (audioService != null && audioService.hasTrack()) {
                    String audioText = audioService.getNowPlayingText();
                    if (audioText != null && audioText.length() > 0 &&
                            !audioText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioText);
                    }

                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null &&
                            shareItem.isShareable()) {
                        // Add the URI too
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Get the selected item info
                    shareText = buildListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppColors.getColorName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent whenever a service is connected, whichever playlist
                    // it is playing.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the item also goes to
            // super.onOptionsItemSelected and its result is returned. The repeat cases do the same
            // when there is no playlist.
            case R.id.shuffle_mode_off: {
                // Set mode to sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                // Set mode to shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // Set mode to repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    // Set mode to repeat one
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    // Set mode to no repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            default: {
                break;
            }
        } // switch

        if (!handled) {
            boolean paneSuccess = super.onOptionsItemSelected(menuItem);

            if (!paneSuccess) {
                handled = false;
            } else {
                handled = true;
            }
        } // if

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current list position
        saveListPosition();

        // No longer changing
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Set dialog text and handle async
        if (id == DLG_TRACK_INFO) {
            // Runs on every showDialog. All five sections follow one rule: the heading, divider
            // line and text appear together when the field is non-empty, and all three are hidden
            // otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tvTitle != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        tvTitle.setText((trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Heading, line and text are shown or hidden together
                    View tvHead = trackInfoView.findViewById(R.id.artist_heading);
                    View tvLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tvMsg = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        // Has artist for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.VISIBLE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setText(trackArtist);
                            tvMsg.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        // No artist for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.GONE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.GONE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.GONE);
                        } // if
                    } // if - else (track has artist

                    // Same format as above for other items
                    tvHead = trackInfoView.findViewById(R.id.album_heading);
                    tvLine = trackInfoView.findViewById(R.id.album_line);
                    tvMsg = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        // Has album for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.VISIBLE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setText(trackAlbum);
                            tvMsg.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        // No album for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.GONE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.GONE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.GONE);
                        } // if
                    } // if - else (track has album

                    // Same format as above for other items
                    tvHead = trackInfoView.findViewById(R.id.year_heading);
                    tvLine = trackInfoView.findViewById(R.id.year_line);
                    tvMsg = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        // Has year for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.VISIBLE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setText(trackYear);
                            tvMsg.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        // No year for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.GONE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.GONE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.GONE);
                        } // if
                    } // if - else (track has year

                    // Same format as above
                    tvHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tvMsg = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        // Has shoutcast info for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.VISIBLE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setText(trackShoutcast);
                            tvMsg.setVisibility(View.VISIBLE);
                        } // if
                    } else {
                        // No shoutcast info for this track
                        if (tvHead != null) {
                            tvHead.setVisibility(View.GONE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.GONE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.GONE);
                        } // if
                    } // if - else (track has shoutcast info

                    tvHead = trackInfoView.findViewById(R.id.description_heading);
                    tvLine = trackInfoView.findViewById(R.id.description_line);
                    tvMsg = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (tvHead != null) {
                            tvHead.setVisibility(View.VISIBLE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setText(trackDescription);
                            tvMsg.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is restored in a posted runnable so that it runs after
                            // the ScrollView has laid out the new text.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tvHead != null) {
                            tvHead.setVisibility(View.GONE);
                        } // if

                        if (tvLine != null) {
                            tvLine.setVisibility(View.GONE);
                        }

                        if (tvMsg != null) {
                            tvMsg.setVisibility(View.GONE);
                        }
                    } // if
                } // if - trackInfoView
            } // if - showing track info
        } else if (id == DLG_GET_TRACK_INFO_AND_PLAY) {
            // Chooses the fetch by item type. A live stream whose URI passes isNewHtml goes to
            // StreamInfoTask2, and a live stream matching lastBad7Html shows its own fields at
            // once. An asset goes to AssetInfoTask, and anything else is fetched by URL with
            // StreamInfoTask. Every fetch ends in showTrackInfo. Because this runs whenever the
            // dialog is shown, the pendingTrackInfoItem restored by onCreate starts a new fetch.
            final AudioItem finalItem = pendingTrackInfoItem;
            if (finalItem != null) {
                if (finalItem.type.isLiveStream()) {
                    // Get stream info
                    if (isNewHtml(finalItem.uri)) {
                        pendingTrackInfoItem = finalItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(
                                new StreamInfoTask2.Callback() {
                                    @Override
                                    public void onStreamInfo(StreamInfo streamInfo) {
                                        showTrackInfo(finalItem, streamInfo);
                                    }

                                    @Override
                                    public void onBadHtml(String html) {
                                        // Records the reported value so that a later request for a
                                        // URI equal to it skips the stream fetch.
                                        lastBad7Html = html;
                                    }
                                });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{finalItem.uri});
                        return;
                    }

                    // Show the item info without stream details
                    showTrackInfo(finalItem, StreamInfo.empty());
                    return;
                }

                // Non-stream items stay pending and report through one TrackInfoTask2.Callback,
                // which the asset task and the URL task share.
                pendingTrackInfoItem = finalItem;
                TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
                    @Override
                    public void onTrackInfo(StreamInfo streamInfo) {
                        showTrackInfo(finalItem, streamInfo);
                    }
                };

                // Asset or URL
                if (finalItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String filename = finalItem.uri;
                        // Asset names are resolved under the playlist folder when one is set:
                        // folder music and URI a.mp3 open music/a.mp3.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        } // if

                        // openFd throws IOException for a missing asset, and for one stored
                        // compressed. The catch clears the task and pending item and posts the
                        // switch to the info dialog, filled from the item's own fields.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // Report an error and clean up
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DLG_GET_TRACK_INFO_AND_PLAY);

                                    // Show what the item itself has
                                    fillTrackInfo(finalItem, StreamInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DLG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Actual URL
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                // Every remaining item, neither stream nor asset, is fetched by its URI.
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{finalItem.uri});
                return;
            }

            // Cancelled probably; close dialog
            if (mainHandler != null) {
                // With no pending item, for example after a cancelled or already shown fetch, the
                // progress dialog is only removed and an analytics error is recorded.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DLG_GET_TRACK_INFO_AND_PLAY);
                    }
                });
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the appropriate shuffle menu item from data in prefs
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked entries are worked out from the saved preferences each time the menu opens,
        // so they agree with the indicators.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = null;
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        } // if - shuffle item

        // Mark the appropriate repeat menu item from data in prefs
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF is the default id, so any mode without a case of its own checks the off
                // entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Get the right menu item
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        } // if - repeat item

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Each sound code sets the stored track only when the first result is granted; an
            // empty result array counts as denied. Every code, including ones passed to super,
            // ends by clearing the pending values.
            case Audio73119.RC_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Audio73119.RC_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Audio73119.RC_PERMISSION_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Take down
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart, only expandable playlists are refreshed. An EXPANDED status expands again,
        // SAVED reloads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Decide whether to expand or load the playlist
            PlaylistStatus status =
                    Audio73119_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // milliseconds in 24 hours
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag activity as being temporarily destroyed
        configChanging = true;

        // configChanging is set here during a configuration change and cleared again in onPause.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is pending, so onCreate can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);

        // Save current scroll position of the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (null != v) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These key names must match the reads in onCreate.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound in every onStop, which keeps the
        // two in step.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // playerMode is read again from PodcastPreferences on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindService does not deliver the START intent as a command, so binding starts no
            // playback; bindRequested stops a second bind while this one is pending.
            bindRequested = true;
            Intent bindIntent = new Intent("com.syteza.twiy6.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start audio service receiver
        if (audioServiceReceiver == null) {
            // The filter lists the five playback broadcasts that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        } // if

        // Start ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        } // if

        // Start playlist manager receiver
        if (playlistReceiver == null) {
            // Five manager outcomes reach PlaylistManagerReceiver: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If no service has connected yet, this shows the idle state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio73119_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on stop only when it is expandable and the manager is not
            // already saving or expanding.
            savePlaylist();
        }

        // Stop sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect
        if (serviceBound || bindRequested) {
            // Unbinds when bound or when a bind is still pending; audioService keeps its reference
            // until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stop blinking; onServiceConnected starts it again after the next bind
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Release some members
        trackTitleView = null;

        // View references are dropped so the next start looks them up again.
        progressSeekBar = null;

        hideRefreshProgress();
        // cacheService is cleared here directly, because onServiceDisconnected is not called after
        // an explicit unbind.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int trim) {
        // -1 means no background color. trim still goes to applyThemeColors, where -1 means derive
        // the colors from the theme.
        if (background != -1) {
            controlsBackgroundColor = background;

            // Set the player controls background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(trim);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces ours with the saved repeat and shuffle modes, is offered
            // to the service and shown, and is saved back so the modes persist with it.
            if ("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is connected and not playing another playlist
                boolean connected = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // connected was computed before playlist is replaced, so it compares the service's
                // playlist with the one this screen showed before. When it is true, the service
                // receives the new instance below.
                Playlist.RepeatMode repeatMode = null;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Take the loaded playlist with current modes
                Playlist loaded = Audio73119_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The saved preferences override whatever modes were stored with the loaded
                    // playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    // Reflect repeat and shuffle modes
                    updateModeIndicators();

                    savePlaylist();

                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if

                    // Reconcile buttons and timers
                    updatePlaybackUi();
                    // Buttons, the progress timer and blinking are reconciled with whatever the
                    // service is doing now.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // When nothing could be loaded, the list is rebuilt from the resource arrays through
            // the manager.
            if ("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the default items
                expandPlaylist();
                return;
            }

            // Expanded results are handled like loaded ones, except that they are not saved again,
            // because the expand request already asked the manager to save, and the refresh
            // progress is hidden.
            if ("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is connected and not playing another playlist
                boolean connected = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Take the expanded playlist with current modes
                Playlist expanded = Audio73119_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    attachPlaylistToService(playlist);

                    refreshTrackList();

                    // Reflect repeat and shuffle modes
                    updateModeIndicators();

                    if (connected) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // if
                }

                hideRefreshProgress();
                return;
            }

            // Of the remaining actions, only ERROR is examined. Its status extra is parsed with
            // valueOf, and only ERROR_EXPANDING has an effect: it hides the refresh progress.
            if (!"com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    } // switch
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
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing our playlist, so another
            // playlist's playback does not change this screen.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name; valueOf throws for any
                // other value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, takes the new now-playing text, and zeroes the time
                    // before the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressSeekBar != null) {
                            progressSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing runs a full update, which sets the duration and starts the
                        // once-a-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the bar and label to the reported position, or to 0 when the extra is missing.
            if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // A text that arrives while the service is stopped is blanked, unless the
                    // title already shows no_track. An empty or missing text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }

            // ERROR puts the service's message into the title line in place of the now-playing
            // text.
            if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-URI records into line with the playlist and the service's
     * current track in the background, then redraws the rows if anything changed. It reads the
     * activity's fields from the background thread, and it checks isCancelled between items so the
     * cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73119 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize the cache with the playlist
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean cellular = NetworkState.isConnected();

                // With a playback service, stale cached flags are corrected and queued downloads
                // are started. Items marked PLAYING or STREAMING that are not the current track
                // are reset to STOPPED, and the current track is marked STREAMING, PLAYING or
                // PAUSED.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When the service is playing another playlist, each item is compared with
                    // AudioItem.empty() instead of a current item.
                    AudioItem serviceItem = playingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(serviceItem);

                            // See if the cache knows this item
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Marked complete but no local file
                                    if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        // A cached flag stays only when NetworkState.isWifi() is
                                        // true and the file exists. For example, a cached item
                                        // checked with isWifi false has its flag cleared even if
                                        // the file is present.
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    } // if
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Under the same condition, a DOWNLOADED record becomes
                                    // cached; otherwise it falls back to NONE. Either way the
                                    // record counts as updated.
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    } // if - else

                                    updated = true;
                                } // if - else

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item starts downloading when NetworkState.isConnected()
                                // is true and the item is cacheable and not a live stream.
                                if (cellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    } // if
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !itemIsPlaying)) {
                                    // Item is marked as playing but isn't
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                } // if - else
                            } // if

                            // Mark the current track in the cache
                            if (playingPlaylist && itemIsPlaying) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged in any
                                // other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                } // if - else
                            } // if (playing playlist
                        } // if (audio item not null)
                    } // for (synchronize cache)
                } else {
                    // Without a service, only cached flags and DOWNLOADED records are corrected;
                    // play states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // See if the cache knows this item
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    } // if

                                    // Marked complete but no local file
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Leave all others untouched
                                        continue;
                                    }

                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    } // if - else
                                } // if - else

                                updated = true;
                            } // if (known to cache)
                        } // if (audio item not null)
                    } // for (items in playlist)
                } // if - else (audioService null)
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the run finished without cancellation, something
            // changed, and the list exists.
            Boolean updated = (Boolean) result;

            // Refresh the list if anything changed
            if (!isCancelled() && updated && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // if
            } // if
        }
    }
}
