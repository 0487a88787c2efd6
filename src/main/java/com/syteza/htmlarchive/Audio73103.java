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
 * Implements the control bar click listener and the adapter's track click and track menu
 * callbacks, so TrackListAdapter reports row taps and context menu creation straight back to this
 * activity.
 */
public class Audio73103 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Ids for the two managed dialogs: showDialog with one of them calls onCreateDialog once, then
     * onPrepareDialog on every show, until removeDialog discards the cached dialog so the next
     * show builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog also triggers the info fetch, because onPrepareDialog starts the lookup
     * for pendingItem whenever this dialog is about to show.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * The track list; its adapter is the TrackListAdapter set in refreshList and is cast back to
     * that type elsewhere, and getAdapter returns null until refreshList first runs.
     */
    protected RecyclerView recycler;
    /**
     * Set from the player binder in playerConnection and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection and cleared in onStop; cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastManager: onStart
     * creates and registers one only when it is null, and onStop unregisters and nulls it, so a
     * second onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list the adapter shows; after onServiceConnected adopts the service's copy it is the
     * same object the player holds, so index and mode changes made here reach the service's list
     * too.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tracks whether cacheConnection is connected; onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Set when the refresh progress should show before the options menu exists;
     * onCreateOptionsMenu reads it and calls updateRefreshItem once the refresh item is found, and
     * it survives rotation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays need the playlist manager to load or expand them; it
     * decides whether onRestart reloads and onStop saves the playlist, and it is kept in the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected plays track 0, and refreshList does so when the player is
     * stopped or paused on another list; onCreate clears it.
     */
    private boolean pendingRefresh;
    private int lastRotation = -1;
    private boolean retainedInstance;
    private static boolean firstRun = true;

    /**
     * A request waiting on a permission answer: the code is 1, 2 or 3 for ringtone, notification
     * or alarm sound, the track is its playlist index, and -1 in either means none. The dialog
     * callbacks, onActivityResult and onRequestPermissionsResult read and reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Background reconciliation of cache entries with the playlist and player; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask trackInfoLoader;
    /**
     * Keeps the refresh item in the options menu; it is true for expandable playlists and is saved
     * across rotation.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu was built without it;
     * updateRefreshItem and stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Stays -1 until onCreate fills it from AppColors; both share paths fall back to the name of
     * this color when they have no text.
     */
    int accentColor = -1;
    /**
     * True while the track info dialog should be on screen; the dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout; each new info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown by onPrepareDialog; a null or empty field hides its heading, divider
     * line and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept so the title comes back after rotation and can be
     * compared with the no_track string.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track whose info is being fetched; it is set before the progress dialog shows, parceled into
     * the saved state and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask2 currentInfoTask;
    /**
     * URI of the last live stream whose info lookup came back empty; isNewTrackInfo reports false
     * for it so that stream is not queried again. It is volatile so a write from a task callback
     * is visible to other threads, and it is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * defaultColor tints the active controls and iconColor the dimmer inactive indicators;
     * applyToolbarColors sets both from the toolbar theme or the swatch text color.
     */
    private int defaultColor = -536870913;
    private int iconColor = -536870913;
    private int swatchColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested
     * marks a bindService call already made, so onStart and playTrack do not bind again before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Views cached on first lookup by their setters; onStop nulls seekBar and titleView so the
     * next lookup finds the current layout's views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each action flag starts true and decides whether onCreateTrackContextMenu offers the entry
     * and onContextItemSelected accepts it; the ringtone entry also needs a phone radio.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the share item stays in the options menu and is pinned as an action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the time blink: the blinker shows the label when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; track info
     * results and progress dialog removal go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; once a track is started from it the
     * field goes back to -1, so it fires only once.
     */
    private int autoPlayTrack = -1;


    /**
     * Each tick flips the current time label between visible and invisible, so a paused track's
     * time blinks; startBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Builds the "listening to" share text: title with album, artist and year, plus the URL where it is shareable.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                title = audioTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with all three present the order is album, artist, year, comma
                // separated, and with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable item gets its URI appended after a space, so the shared text carries
                // a link to the track.
                if (item.isShareable()) {
                    String audioDescr = item.uri;
                    if (title.length() > 0) title += " ";
                    title += audioDescr;
                }
            } else {
                // With no title the URI stands in, whether or not the item is shareable; a null
                // item leaves an empty text inside listening_to.
                String audioDescr = item.uri;
                if (audioDescr != null && audioDescr.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceReference; the cast needs AudioService
            // to return a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateUi runs before the playlist sync below, so the controls first reflect whatever
            // list the service already held.
            updateUi();
            // A service paused on this playlist restarts the time blink, which onStop had stopped.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService
                    .PlaybackState.Paused) {
                if (timeBlinker != null) timeBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list is kept: if it is the same playlist, the activity
                // switches to the service's object so its current index and shuffle order match
                // the player; if it is another list, the service keeps playing it untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // already got a playlist from the service
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex goes back to 0 and auto-resume is switched off, as in
                        // playTrack and the context menu's pause, stop and restart actions.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // send current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // if auto-play requested, start that track
                if (autoPlayTrack >= 0) {
                    // An auto-play request wins over pendingRefresh; both are cleared once a track
                    // starts, so a later reconnect does not play again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators are redrawn from the stored preferences rather than from the service,
            // so they show the user's saved choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops here; bindRequested stays set, so onStart does not bind again
            // while the system keeps this binding and may reconnect it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound on every onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73103_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Polls the player once a second while it plays: it copies the position into the seek bar and
     * current time label and reposts itself only while isPlaying holds, so pausing or stopping
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar receives -1, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Carries out a ringtone, notification or alarm request once external storage can be written:
     * itemId 1, 2 or 3 picks the sound type and doubles as the permission request code, so
     * onRequestPermissionsResult can finish the same action. Without the permission it asks for
     * it, showing the rationale dialog first when the system says one is due; with it the sound is
     * set at once and the pending fields are cleared.
     */
    private void handleSaveRequest(int itemId, int trackIndex) {
        // Stored before any dialog so the asynchronous callbacks below and
        // onRequestPermissionsResult know which track and sound type to use.
        pendingRequestCode = itemId;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals itemId here, so the answer comes back
                                // under code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio73103.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user doesn't want us to do anything, reset flag and don't permit action
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // treat like CANCEL and reset flag
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // no explanation needed, just request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, itemId);
            }
        } else {
            // Example: itemId 2 for track 5 calls setAsSound(5, TYPE_NOTIFICATION); any other
            // itemId sets nothing but still clears the pending fields.
            switch (itemId) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // reset flag so we don't repeat this
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing minAgeMillis as its
     * MAX_AGE_MILLISECS extra; the result arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long minAgeMillis) {
        final Intent loadIntent = new Intent("com.syteza.twiy6.Audio73103.PlaylistManager.action.LOAD", null,
                this, Audio73103_PlaylistManager.class);
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73103_playlist.json");
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows info for a live stream: it clears the pending request, then on the main thread swaps
     * the progress dialog for the info dialog. A non-empty StreamInfo adds the current song under
     * the item title, after two line breaks, plus a block of status, listener, peak, maximum and
     * bitrate lines; an empty one leaves only the item title and description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        currentInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                String shoutcast = "";
                // StreamInfo.empty() is compared by reference, so only that marker object counts
                // as having no metadata.
                if (metadata != null && metadata != StreamInfo.empty()) {
                    String br = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                    else trackInfoTitle = item.title;
                    // Each statistics line comes from a format string resource filled with the
                    // matching StreamInfo field, and any nonzero status reads as online.
                    shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string
                            .metadata_status_offline) + br + getString(R.string.metadata_current_listeners, metadata
                            .currentListeners, metadata.uniqueListeners) + br + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + br
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + br + getString(R.string
                            .metadata_bitrate, metadata.bitrate);
                } else trackInfoTitle = item.title;
                trackInfoShoutcast = shoutcast;
                // Artist, album and year come only from the file tag lookup, so they are blanked
                // for streams, which hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                // The analytics label depends on whether this URI is the one remembered in
                // lastBadHtml.
                Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" :
                        "Invalid 7.html");
            }
        });
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo() {
        currentInfoTask = null;
        pendingItem = null;
    }

    /** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the old track info dialog, so that onCreateDialog builds its view again. */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Tints the shuffle button: SEQUENTIAL shows the shuffle icon in the dim iconColor, SHUFFLE
     * keeps the current drawable in the active defaultColor, and any other value falls back to the
     * dim icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color = defaultColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's, saves it under
     * PLAYLIST_MODE and shows the toast when text is given. Turning shuffle on reshuffles the
     * activity's list, and reshuffles the service's list only when hasSameOrder reports its order
     * differs from the activity's.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // With no service or no service list, only the local list, the indicator and the
        // preference change.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean stateChanged = true;
                if (playlist != null) stateChanged = !servicePlaylist.hasSameOrder(playlist);
                if (stateChanged) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value to disk before returning; getShuffleMode reads this key,
                // so the mode survives restarts.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Tints the repeat button: OFF uses the plain repeat icon in the dim iconColor, ONE_TRACK
     * switches to the repeat-one icon, and after the switch both ONE_TRACK and ALL_TRACKS end with
     * the defaultColor filter set on the last line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color = defaultColor;
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service first, then to the local playlist, the indicator and the
     * REPEAT_MODE preference, and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }


    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this screen's
     * playlist; otherwise play is shown, so another list playing elsewhere leaves this screen
     * looking idle.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentService = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the URI remembered in lastBadHtml, so a stream whose lookup already
     * came back empty is shown without a new request.
     */
    private boolean isNewTrackInfo(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored and no Toast is created for them.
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
     * Asks the user to open the system screen that grants WRITE_SETTINGS; the result returns to
     * onActivityResult under request code 50, which resumes the saved action through
     * handleSaveRequest.
     */
    private void requestSettingsPermission(final int id, int trackIndex) {
        pendingRequestCode = id;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.syteza.twiy6"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user doesn't want us to do anything, reset flag and don't permit action
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // treat like CANCEL and reset flag
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Finds the total time label on first use; a missing view is skipped without error.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies the given text color to the player controls; -1 takes it from the toolbar theme.
     *
     * @param accentColor the text color, or -1
     */
    private void applyToolbarColors(int accentColor) {
        // -1 means no swatch text color: the color then comes from the themed context of the
        // toolbar_theme attribute, and if that attribute resolves to 0 defaultColor keeps its
        // previous value.
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else defaultColor = accentColor;
        // iconColor starts equal to defaultColor and becomes the theme's inactive variant of it
        // when a toolbar theme exists; the shuffle and repeat indicators use it, while play,
        // pause, previous, next, the title and both times use defaultColor.
        iconColor = defaultColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(defaultColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(defaultColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(defaultColor);
        }
    }

    /**
     * Starts SetRingtoneService to install a track as the given sound type after a chain of
     * checks: external storage mounted, a playlist present, a valid index, not a live stream, and
     * for a ringtone a phone radio. Each failed check shows a long toast instead.
     */
    private void setAsSound(int trackIndex, int type) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder, which onPrepareDialog also prefixes
                            // to asset paths, and the RingtoneManager type travel as extras; the
                            // service answers with the RINGTONE_SET or ERROR broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * and alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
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
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Row taps from the adapter; negative indexes are ignored before anything is played or logged.
     */
    @Override
    public void onTrackClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73103");
    }

    /**
     * Makes a track current and sends the service a play intent for it. The item is looked up
     * through the adapter only to confirm the index; nothing is sent when the adapter or the
     * service is missing, though the playlist's current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem audio = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audio != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateUi fetch the service's now-playing text
            // again, since it refreshes the title whenever titleView is null.
            titleView = null;
            // make sure we're bound
            if (!serviceBound) {
                // The play intent doubles as the bind intent when no connection exists yet, and
                // bindRequested stops onStart from binding a second time.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The text is stored in statusText even when the view is missing, so it can be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73103_activity_title);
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
        // Class names of the possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission; if the
     * grant now holds and a request is waiting, handleSaveRequest goes on to the storage
     * permission step, otherwise the waiting request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    handleSaveRequest(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or 0 with no playlist; previous and next go to the service only while it plays this
     * list, and otherwise just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                        .getClass());
                playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73103");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; the mode read back from preferences
            // decides the direction.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, each
            // with a toast naming the new mode.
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
     * Builds a row's context menu: the group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index leaves the menu without entries.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Track info is offered only when the item exists; without it the header falls back to
            // the generic menu title.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A device with no phone radio gets no ringtone entry, matching the check in
            // setAsSound.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu picks by group id, with the track index taken from the item id; an
     * item id of -1 and unknown groups go to super. A case whose conditions fail breaks out of the
     * switch and the method still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Info: store the item and show the progress dialog; onPrepareDialog then starts
                // the fetch for pendingItem.
                case 6: { // track info
                    AudioItem audioItem = null;
                    if (playlist != null) audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                    return true;
                }

                case 1: // ringtone
                    // Sound cases: with WRITE_SETTINGS granted go straight to the storage step,
                    // otherwise open the settings screen first; the group number is the request
                    // code on both paths.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) handleSaveRequest(1, trackIndex);
                        else requestSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) handleSaveRequest(2, trackIndex);
                        else requestSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) handleSaveRequest(3, trackIndex);
                        else requestSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;

                case 4: { // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(trackIndex);
                            if (audio != null) {
                                // The share text comes from describeItem; an empty text would be
                                // replaced by listening_to filled with the accent color's name.
                                String pendingAction = describeItem(audio);
                                if (pendingAction.length() == 0) {
                                    pendingAction = getString(R.string.listening_to, AppColors.getColorName(this,
                                            accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, pendingAction);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the track and log a play event.
                case 14:
                case 15: // play
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73103");
                    return true;

                // Pause and stop act only when the service holds this playlist and the chosen
                // track is its current one.
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentService = playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(trackIndex);
                        if (currentService) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentService = playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(trackIndex);
                        if (currentService) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Back to the start: on the current track the player seeks to 0 and the cached
                // progress is reset; on any other track only the cached progress is reset. The
                // rows redraw when either happened and an adapter exists.
                case 18: { // back to the start
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentService = playlist.isSamePlaylist(servicePlaylist)
                                && playlist.isCurrentIndex(trackIndex);
                        if (currentService) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download then play: a cacheable, non-live track is queued for download with a
                // PendingIntent that later starts AudioService's PLAY action for this track and
                // playlist. That play intent also carries a second PendingIntent which starts a
                // load of this screen's saved playlist.
                case 11: { // download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            final Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                // PLAYLIST_ID and PLAYLIST_MANAGER_PREFIX name this screen's
                                // playlist and manager for the service that receives the intent
                                // later.
                                playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73103_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                            final Intent loadIntent = Audio73103_PlaylistManager.createLoadIntent(this,
                                    "Audio73103_playlist.json");
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With no bound cache service the same download goes through a
                                // DOWNLOAD intent, carrying the play PendingIntent as
                                // AUTOPLAY_INTENT.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio73103");
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                        .LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Download only: same eligibility checks as above, with no play intent and
                // AUTOPLAY false on the fallback intent.
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the case breaks and the
                // method still returns true.
                case 13: { // stop download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Deleting the cached copy uses the bound service when present and a DELETE intent
                // otherwise.
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in order: control bar inflation and click listeners, the list, restored
     * state, the auto-play extra, then the playlist, either built now from resource arrays or
     * requested from the playlist manager, whose answer arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio73103_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks it up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes will not alter its own size, so it can skip
        // measuring itself again on each change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Filled only when unset; it is not in the saved state, so each new instance reads the
        // default again.
        if (accentColor == -1) accentColor = AppColors.getDefaultColor(this);
        boolean havePendingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved pendingItem means an info fetch was
        // under way, which makes the playlist load below pass 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) havePendingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a track to start once the service connects or the list
            // refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // The manager is idle, so the track type and file arrays decide whether the playlist must
        // be loaded or expanded.
        if (!Audio73103_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73103_track_types,
                    R.array.Audio73103_track_files);
            if (playlistExpandable) {
                // request load or expansion
                needRefreshAction = true;
                // The max age is 0 while track info is shown or being fetched, and otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, one day.
                startPlaylistLoad(showingTrackInfo || havePendingTrackInfo ?
                        0 : 24L * 60L * 60L * 1000L);
            } else {
                // make playlist from non-expandable resource array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built right here with the stored shuffle and repeat
                // modes and shown at once through refreshList.
                expander.path = "Audio73103/playlist_490642_529499_73103";
                expander = expander.addTracks(this,
                        R.array.Audio73103_track_files, R.array.Audio73103_track_titles,
                        R.array.Audio73103_track_descriptions, R.array.Audio73103_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is busy: only a fresh start recomputes playlistExpandable, since a
            // restored state already holds it, and an expansion under way shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73103_track_types,
                        R.array.Audio73103_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio73103_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may repaint them later with a
        // swatch text color.
        applyToolbarColors(-1);
    }


    /**
     * TRACK_INFO_DIALOG inflates a fresh info view each time it is created and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; both of its exits clear
     * showingTrackInfo. Cancelling the progress dialog while a task runs stops the task and
     * removes the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: the share item is pinned as an action with the share icon when
     * shareMenuVisible, and the refresh item stays only when needRefreshAction holds, starting its
     * progress view at once if a start was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels a running info task and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Items left unhandled here, including the shuffle on and off items, are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when the playlist has no valid
                // current index.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recycler.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;

            case R.id.refresh:
                // Refresh stores the list position first, then rebuilds the playlist through the
                // manager and shows the progress view.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73103");
                Analytics.trackEvent("Audio", "Refresh", null);
                isHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;

            case R.id.share: {
                String pendingAction = "";
                // get app service state
                if (audioService != null && audioService.hasTrack()) {
                    // Share prefers the service's now-playing text unless it is the no_track
                    // placeholder, then appends the current item's URI when shareable; with no
                    // track in the service it describes the playlist's current item instead.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        pendingAction = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        String description = audioItem.uri;
                        if (pendingAction.length() > 0) pendingAction += " ";
                        pendingAction += description;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get from playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    pendingAction = describeItem(audioItem);
                }
                if (pendingAction.length() == 0) {
                    pendingAction = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, pendingAction);
                startActivity(intent);
                isHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
            }
        }
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }


    /**
     * Stores the list position and player state each time the screen leaves the foreground, for
     * refreshList to scroll back to.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedInstance = false;
    }

    /**
     * Fills the managed dialogs just before they show. For the info dialog each optional field
     * toggles its heading, divider and text together; for the progress dialog it starts the lookup
     * for pendingItem, so each show of that dialog runs a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out and the saved offset can fit.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask2 unless this URI already failed, in which case
                // showTrackInfo runs at once with the empty marker.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null or empty answer records the URI in lastBadHtml before the
                                // dialog shows what there is.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        currentInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    // File tracks: the callback swaps the progress dialog for the info dialog with
                    // the tags found, using the item's title when the lookup gives none.
                    TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            // Artist, album and year are taken as returned, so a null from the
                            // lookup hides that row in the dialog.
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Asset tracks are read through an AssetFileDescriptor, with the playlist
                    // folder prefixed when set: uri "a.mp3" in folder "music" opens "music/a.mp3".
                    // If the asset cannot be opened, the request is cleared and the progress
                    // dialog is removed through the handler.
                    if (audioItem.isAsset()) {
                        // get metadata from asset file
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentInfoTask = task;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            currentInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // get metadata from URI
                        StreamInfoTask task = new StreamInfoTask(callback);
                        // Any other track has its tags read from its URI by StreamInfoTask.
                        currentInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed on a later main-thread pass
                // and the error is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is about to show; an unknown repeat mode marks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode
                        .SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by handleSaveRequest; a grant installs the
     * pending track, a denial does nothing, and the pending fields are reset in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // if permission was granted, set the pending track as ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // if permission was granted, set the pending track as notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // if permission was granted, set the pending track as alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // no matter what, reset all flags
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning from the background with an expandable list: an EXPANDED status expands again, a
     * SAVED status reloads with a one-day max age, and other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio73103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1 * 24L * 60L * 60L * 1000L);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the info scroll offset is taken live from the dialog's
     * scroll view only while the dialog is showing.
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
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player once per start, binds the cache service, registers the three local
     * receivers and redraws the controls; onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running, so the binding alone
                // brings the player up.
                final Intent bindIntent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every onStart without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track and error changes, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, releases both bindings and the receivers, and drops cached views so the next
     * start finds fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio73103_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws for a connection that was never bound, so the player is unbound
        // only when a bind was made or connected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next updateUi and setTrackTitle look the views up again.
        titleView = null;
        seekBar = null;
        // startBlink stops the blinking and leaves the time visible.
        startBlink();
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar's swatch color and its text color: any swatch other than -1 paints the
     * control bar background, and the text color recolors the controls, with -1 falling back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColorPrimary) {
        // set up for toolbar items
        if (color != -1) {
            swatchColor = color;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePosition uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF; the playlist, service and OFF
     * fallbacks apply only when the preferences object is null. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String preferenceString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(preferenceString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist and service
     * fallbacks only for a null preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String preferenceString = prefs.getString("PLAYLIST_MODE", Playlist
                    .ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(preferenceString);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, into this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == RecyclerView.NO_POSITION) current = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", current);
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
     * Gives the adapter the current playlist, creating the adapter on first use, scrolls back to
     * the saved row and then handles pending playback. With no auto-play and no pendingRefresh it
     * returns before any flag changes.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73103));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row comes from savePosition; 0 when none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The test reads isStopped() || (isPaused() && !sameList), since && binds tighter:
                // a player paused on this same list is left alone, while a stopped one or one
                // paused on another list starts the track.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even when the player was busy, so it never waits for a
                // later refresh.
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    // hands the new playlist to the service, keeping the service's current track where it is in both lists
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist audioList = audioService.getPlaylist();
            if (audioList != null) {
                Playlist.checkConsistency();
                // matches compares with the list the activity showed before this swap; when the
                // service list differs from it, the service only follows if it is the same
                // playlist as newList, otherwise the method returns without touching the service.
                if (!audioList.matches(playlist)) {
                    if (!audioList.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's old index is reused when that slot still holds the service's
                    // current item; otherwise the item is searched in newList by value, then by
                    // URI. An index that is not valid in newList leaves its current index as it
                    // was. Example: a service at index 3 whose current item is still at 3 sets
                    // newList to 3.
                    int position = audioList.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(audioList.getItem(position),
                            audioService.getCurrentItem())) {
                        // previous current not there; search for current track
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newList.indexOf(current);
                            if (position == -1) {
                                position = newList.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) newList.setCurrentIndex(position);
                }
                // The new list takes the service's playback state even when its current index
                // could not be matched.
                newList.playerState = audioService.getState();
            }
            // The list is handed over whether or not the service had one, unless the early return
            // above fired.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when a service and a playlist exist and the service holds the same playlist by
     * isSamePlaylist; the control updates and the player broadcast handling are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API level M the permission is granted at install, so no settings step is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneAvailable() {
        // Defaults to true when no TelephonyManager is returned; a device reporting
        // PHONE_TYPE_NONE cannot take a ringtone.
        boolean result = true;
        TelephonyManager api = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (api != null) {
            result = (api.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the item exists;
     * otherwise it sets startProgressWhenReady so onCreateOptionsMenu does it once the menu is
     * built.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // menu item not there yet; start once the options menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Rebuilds the playlist in the manager service: the manager receives a list built without
     * addTracks through setCurrentPlaylist, and the EXPAND intent carries the four track resource
     * array ids and the file to save to afterwards. The result comes back as PLAYLIST_EXPANDED,
     * which stops the progress view started at the end.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.syteza.twiy6.Audio73103.PlaylistManager" +
                ".action.EXPAND", null, getApplicationContext(), Audio73103_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73103/playlist_490642_529499_73103";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio73103_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73103_track_files);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73103_track_titles);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73103_track_descriptions);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73103_track_types);
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73103_playlist.json");
        expandIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service is not playing this playlist it
     * resets the bar, labels, buttons and title to the idle look and redraws the rows; otherwise
     * it sets the maximum from the duration, refreshes the title when unset or showing no_track,
     * fills both labels, and starts the once-a-second poll while playing.
     */
    private void updateUi() {
        // Looked up on every call, since onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean currentService = audioService != null && isPlayingCurrentPlaylist();
            if (!currentService) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Past the idle branch the service holds this playlist, so audioService is non-null
            // from here on.
            seekBar.setEnabled(true);
            int duration = 0;
            if (audioService.hasTrack()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when no view is cached, no text was set
                // or the placeholder is showing, so an error or blank title set by a broadcast is
                // kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string
                        .no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getCurrentPosition();
                String timeString;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);

                } else {
                    position = 0;
                    seekBar.setProgress(position);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                // The duration is read again for the label; -1 means unknown and shows 0:00.
                duration = audioService.getDuration();
                if (duration != -1) {
                    timeString = TimeFormatter.format(duration);
                } else {
                    duration = 0;
                    timeString = "0:00";
                }

                setTotalTime(timeString);
                boolean isPlaying = audioService.isPlaying();
                // Each call while playing posts another progressUpdater; the runnable keeps
                // reposting itself as long as playback continues.
                if (isPlaying) seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each redraw; only drags by the user seek the player, and
            // only while it plays this playlist, though the time label follows the drag either
            // way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager receives the list through setCurrentPlaylist, then the SAVE intent names the
     * file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.syteza.twiy6.Audio73103.PlaylistManager.action.SAVE", null, this,
                Audio73103_PlaylistManager.class);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73103_playlist.json");
        Audio73103_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time label has been found, since both the timer stop and the
     * visibility reset sit behind that check.
     */
    private void startBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player service's broadcasts, but only while the service holds this screen's
     * playlist, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // valueOf turns the STATE extra back into a PlaybackState and throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing: show the new title, the pause button and a zero time without
                    // blinking.
                    case Preparing:
                        if (audioService != null) {
                            String audioTitle = audioService.getNowPlayingText();
                            setTrackTitle(audioTitle);
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped: reset the time, show play, and blank the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full redraw, which restarts the progress poll; Paused
                    // shows play and starts the time blinking.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();
                        break;
                }
                // The rows redraw after any state change so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Only a seek bar that has already been found is moved; the position defaults
                    // to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; while stopped, a real title is blanked when a
                // title other than no_track is already shown.
                String audioTitle = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                if (audioTitle == null || audioTitle.length() == 0) {
                    audioTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        audioTitle = "";
                    }
                }
                setTrackTitle(audioTitle);
            } else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place; a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's list, keep
     * the stored repeat and shuffle modes, sync it to the service and redraw; NOT_LOADED starts an
     * expansion instead, and only an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service follows the new list if it had none or
                // held the same playlist as the old one.
                boolean currentService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio73103_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once; an expanded one is saved by the
                    // manager, as the EXPAND intent's SAVE_AFTER_EXPANDING extra asks.
                    savePlaylist();
                    if (currentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // initialize controls
                    updateUi();
                    // A player paused on this list restarts the time blink after the redraw.
                    boolean isPaused = audioService != null &&
                            isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState
                            .Paused;
                    if (isPaused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A PLAYLIST_NOT_LOADED answer falls back to expanding the playlist from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio73103_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress stops on every EXPANDED broadcast, even one that came without a
                // list.
                stopRefreshAnimation();
            } else if ("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            } else if ("com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if STATUS holds an unknown name; a missing STATUS is skipped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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
            } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and player on a background thread
     * and returns whether anything changed; onPostExecute then redraws the rows on the main
     * thread. It reads all state through activity, which has to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73103 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                int len;
                // networkAvailable holds NetworkState.isWifi() and gates the file existence
                // checks; allowDownload holds NetworkState.isConnected() and gates starting queued
                // downloads.
                boolean networkAvailable = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean pendingService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // current is the service's item only when the service plays this list, and
                    // AudioItem.empty() otherwise.
                    AudioItem current = pendingService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    len = activity.playlist.size();
                    // isCancelled is checked on each step, so the cancel from onStop ends the loop
                    // between items.
                    for (int pos = 0; pos < len && !isCancelled(); ++pos) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            CacheItem.CacheState state;
                            boolean itemValid = audioItem.isSameAs(current);
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem item = activity.cacheService.getItem(sourceUri);
                                // An entry flagged as cached keeps the flag only when
                                // networkAvailable holds, the entry names a file and that file
                                // exists; otherwise the flag is cleared and the result becomes
                                // true.
                                if (item.cached) {
                                    // marked as downloaded: is the file still there?
                                    boolean amValid = false;
                                    if (networkAvailable && activity.cacheService != null && item
                                            .fileName != null && item.fileName.length() > 0) {
                                        String destUri = activity.cacheService.getFilePath(item.fileName);
                                        amValid = new File(destUri).exists();
                                    }
                                    if (!amValid) {
                                        activity.cacheService.setItemFlag(sourceUri, false);
                                        updated = true;
                                    }
                                } else {
                                    state = item.state;
                                    // An unflagged DOWNLOADED entry goes through the same test: it
                                    // is flagged cached when the file exists and reset to NONE
                                    // when not, and both count as an update.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // is it really downloaded?
                                        boolean amValid = false;
                                        if (networkAvailable && activity.cacheService != null && item
                                                .fileName != null && item.fileName.length() > 0) {
                                            String destUri = activity.cacheService.getFilePath
                                                    (item.fileName);
                                            amValid = new File(destUri).exists();
                                        }
                                        if (amValid) activity.cacheService.setItemFlag
                                                (sourceUri, true);
                                        else activity.cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                                // start queued downloads when allowed
                                state = item.state;
                                // A QUEUED entry starts downloading when connected, if the track
                                // is cacheable and not live, and a PLAYING or STREAMING entry that
                                // is not the service's current item becomes STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!pendingService || !itemValid) {
                                        // no longer playing this item
                                        activity.cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item, with or without a cache entry, gets its
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused;
                            // in any other player state the item is skipped.
                            if (pendingService && itemValid) {
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem
                                            .CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else continue;
                                activity.cacheService.setItemStatus(sourceUri, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; play states and queued
                    // downloads are left alone.
                    len = activity.playlist.size();
                    for (int pos = 0; pos < len && !isCancelled(); ++pos) {
                        AudioItem audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem item = activity.cacheService.getItem(sourceUri);
                                if (item.cached) {
                                    // marked as downloaded: is the file still there?
                                    boolean amValid = false;
                                    if (networkAvailable && activity.cacheService != null && item
                                            .fileName != null && item.fileName.length() > 0) {
                                        String destUri = activity.cacheService.getFilePath(item.fileName);
                                        amValid = new File(destUri).exists();
                                    }
                                    if (!amValid) {
                                        activity.cacheService.setItemFlag(sourceUri, false);
                                        updated = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = item.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        // is it really downloaded?
                                        boolean amValid = false;
                                        if (networkAvailable && activity.cacheService != null && item
                                                .fileName != null && item.fileName.length() > 0) {
                                            String destUri = activity.cacheService.getFilePath
                                                    (item.fileName);
                                            amValid = new File(destUri).exists();
                                        }
                                        if (amValid) activity.cacheService.setItemFlag(sourceUri,
                                                true);
                                        else activity.cacheService.setItemStatus(sourceUri,
                                                CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService serviceReference = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw, and only a true result triggers one.
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue()) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
