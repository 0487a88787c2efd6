/*
 * Shows an audio track list with player controls and drives playback by binding to AudioService
 * and sending it intents, while a second binding to AudioCacheService covers downloads and saved
 * track progress. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by Audio73096_PlaylistManager. That manager answers through local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist field, a rebound adapter and
 * a hand-over to the player. AudioServiceReceiver mirrors player state into the buttons, seek bar,
 * time labels and title, but only while this activity's playlist is the one the player uses.
 * Bindings and receivers are created in onStart and released in onStop, and the context menu and
 * track info dialogs keep their pending request in fields until the matching callback arrives.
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
 * The activity is its own click listener for the control buttons and its own track click and track
 * context menu listener for the TrackListAdapter it creates in setupList, so every user action on
 * the screen arrives at a method of this class.
 */
public class Audio73096 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * A single static checker serves every instance; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The recycler gets its layout manager in onCreate and its adapter lazily in setupList, so
     * code before the first playlist arrives can find getAdapter() returning null, which is why
     * callers check it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist; it is replaced wholesale by PlaylistManagerReceiver and may be
     * swapped for the player's instance in onServiceConnected, so other code must not keep a stale
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Set only from the binder in playerConnection and cleared in onDestroy; it stays null until
     * binding completes, so every use is guarded by a null check or by isCurrentPlaylistActive.
     */
    private AudioService audioService;
    /**
     * The inflated layout of track info dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields are the content of dialog 2: showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be rebuilt
     * after recreation without another fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The value -1 means "not chosen yet"; onCreate replaces it with AppColors.getDefaultColor,
     * and it feeds only the fallback share text built from AppColors.getColorName.
     */
    int accentColor = -1;
    /**
     * Holds the running track info task so that the progress dialog's cancel listener and
     * onDestroy can cancel it; showTrackInfo and resetTrackInfo set it back to null.
     */
    TrackInfoTask2 trackInfoTask2;
    /**
     * Written by the StreamInfoTask2 onBadHtml callback and read by isNewBadUrl, so a live stream
     * whose URL equals this value is not queried again and gets empty info instead; it is saved
     * and restored across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to force a playlist reload with a maximum age of zero.
     */
    boolean showingTrackInfo;
    private static boolean sEnabled = true;
    /**
     * Whether the playlist comes from the playlist manager instead of being built directly; it
     * decides the load, save and refresh paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the player is bound; onCreate sets it false, and
     * onServiceConnected and setupList clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    /**
     * pendingType and pendingIndex hold a ringtone request across permission dialogs: type 1, 2 or
     * 3 and the track index, with -1 meaning idle; every dialog exit and permission result puts
     * both back to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Filled from PodcastPreferences in onStart; the intents built in this class pass player type
     * 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the current
     * one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Opaque-ish white (alpha 0xDF of 0xFF) until applyThemeColors replaces both colors;
     * activeColor tints enabled modes and inactiveColor disabled ones.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * bound is set by the connection callback; binding is set before bindService is called so that
     * onStart does not bind a second time while a request is still pending, and onStop unbinds
     * when either is true.
     */
    private boolean bound = false;
    private boolean binding = false;
    /**
     * These flags gate the context menu entries and are rechecked in onContextItemSelected, so
     * clearing one removes both the entry and its action.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through this local
     * manager, so they only see broadcasts sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set by cacheConnection and cleared in onStop; the context menu falls back to starting
     * AudioCacheService with an intent whenever it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * blinkOn is flipped on every tick of blinkTimer and decides the next visibility of the
     * current time label.
     */
    private boolean blinkOn = false;
    /**
     * While paused, each tick toggles the current time label: starting from blinkOn false the
     * first tick hides it and sets blinkOn true, the next shows it again, and so on. resetBlink
     * stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may not be looked up yet; setCurrentTime caches it on first use, and until
            // then a tick does nothing and leaves blinkOn unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity's thread, so runnables posted from the track info callbacks run on
     * the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * Rotation of the default display at creation time, stored by onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; onServiceConnected and setupList
     * start it once and reset it to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * needRefresh decides whether the options menu keeps its refresh item, startProgressWhenReady
     * remembers a refresh animation requested before that item existed, and refreshItem is the
     * item itself or null.
     */
    private boolean needRefresh;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Connection to AudioService, bound in onStart and playTrack with BIND_AUTO_CREATE and unbound
     * in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through a reference, so audioService can be null
            // even after a successful bind; the following checks allow for that.
            audioService = (AudioService) binder.serviceReference.get();
            bound = true;
            // Update the controls:
            updateControls();
            // On reconnecting while the player is paused on this playlist, the time label starts
            // blinking again to show the paused state.
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Reconciles the two playlists: if the player already holds a non-empty playlist, this
            // activity adopts the player's instance when it is the same playlist so both sides
            // share current index and state; if the player's playlist is null or empty, the player
            // gets this one; a different non-empty playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The service already has a playlist; adopt its instance if it is the same playlist:
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // startIndex is reset to 0 and auto-resume switched off on each hand-over to
                    // the player, as in every other place this class gives the service a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // afterwards so that a later reconnection does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            // Update the repeat and shuffle indicators:
            updateRepeatAndShuffle();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };
    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop; cacheBound mirrors
     * its state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Use the app's general cache:
            cacheService.selectFile("audio_cache.dat");
            // Runs after selectFile so that the call on the activity-specific cache file name
            // happens with the general cache file already selected.
            cacheService.mergeAndDelete("Audio73096_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheService itself is not cleared here; onStop clears it when it unbinds.
            cacheClient = null;
        }
    };
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Moves the seek bar and time label from the player's position and reposts itself every 1000
     * ms only while the player is playing; once playback pauses or stops the loop ends until
     * updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                // A position of -1 means the player has none; the bar is then given -1 and the
                // label shows "0:00".
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    String posText = TimeFormatter.format(current);
                    setCurrentTime(posText);
                } else {
                    seekBar.setProgress(current);
                    String posText = "0:00";
                    setCurrentTime(posText);
                }
                // The loop continues only through this repost, so exactly one delayed call is
                // scheduled per tick while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private SeekBar seekBar;
    /**
     * The onServiceDisconnected callback of cacheConnection sets it to null.
     */
    private TrackInfoTask cacheClient;

    /**
     * The track whose info is being fetched for dialog 3; it is saved across recreation under
     * "GettingTrackInfo", and a non-null value in onCreate counts as a pending info request.
     */
    AudioItem pendingItem;

    /**
     * Builds the text used for sharing one track: the title, then the present ones of album,
     * artist and track.year in that order inside parentheses separated by ", ", then the URI if
     * the track is shareable. For example title "Song", no album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". A track without a title yields its URI, a null track an empty text, and
     * the result is always passed through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String albumName = track.album;
                String artistName = track.artist;
                String composerName = track.year;
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasComposer = (composerName != null && composerName.length() > 0);

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasComposer) {
                    title += " (";
                    if (hasAlbum) {
                        // Album
                        title += albumName;
                        if (hasArtist) {
                            // Album + Artist
                            title += (", " + artistName);
                            if (hasComposer) {
                                // Album + Artist + Composer
                                title += (", " + composerName);
                            }
                        } else if (hasComposer) {
                            // Album + Composer
                            title += (", " + composerName);
                        }
                    } else if (hasArtist) {
                        // Artist
                        title += artistName;
                        if (hasComposer) {
                            // Artist + Composer
                            title += (", " + composerName);
                        }
                    } else if (hasComposer) {
                        // Composer
                        title += composerName;
                    }
                    // Close the parentheses:
                    title += ")";
                }

                // A space separates the title from the URI only when there is text before it.
                nowPlayingText = title;
                if (track.isShareable()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText = nowPlayingText + track.uri;
                }
            } else {
                // Without a title the URI stands alone and is not checked against isShareable.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        // The format string wraps the text even when it is empty, so the returned string is never
        // the raw empty text.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track, first making sure
     * WRITE_EXTERNAL_STORAGE is granted. The request is parked in pendingType and pendingIndex
     * before any dialog, because the permission callbacks only get a request code; if the
     * permission is already granted the sound is set at once and the parked values are cleared.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingIndex = itemIndex;
        // The check runs on every call, so a permission revoked in system settings leads back into
        // the request path.
        int pagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (pagePermission != PackageManager.PERMISSION_GRANTED) {
            // The platform reports that a rationale should be shown, so an explanation dialog
            // comes first and the actual request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user denied the request before, so show an explanation:
                String message = getString(R.string.file_save_permission_request);
                // showPermissionDialog attaches this one listener to both buttons, so the switch
                // on which tells OK from Cancel; OK requests the permission with pendingType as
                // the request code, which onRequestPermissionsResult maps back to the sound type.
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only OK keeps the parked type and index, because the permission
                            // result still needs them.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the WRITE_EXTERNAL_STORAGE permission:
                                ActivityCompat.requestPermissions(Audio73096.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing (but reset the pending type and index):
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                // Do nothing (but reset the pending type and index):
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Back key or a tap outside the dialog drops the parked request just like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Do nothing (but reset the pending type and index):
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(message, negativeListener, cancelListener);
            } else {
                // No explanation needed, we simply request the WRITE_EXTERNAL_STORAGE permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Set the sound according to its type:
            switch (soundType) {
                // Sound types map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
                // any other value sets nothing but still clears the parked request.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Reset the pending type and index:
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks Audio73096_PlaylistManager, as a started service, to load the saved playlist file; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in
     * milliseconds: onCreate passes 0 while track info is shown or pending, and one day (24 * 3600
     * * 1000 = 86,400,000) otherwise.
     */
    private void loadPlaylistFile(long maxAge) {
        // The same file name is used by loadPlaylistFile, startPlaylistExpand, savePlaylist and
        // the load intent of context item 11, so all of them work on one file.
        String playlistFilename = "Audio73096" + "_playlist.json";
        Intent intent = new Intent("com.syteza.twiy6.Audio73096.PlaylistManager.action.LOAD", null,
                this, Audio73096_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Final step of a track info fetch: clears the task and pending item at once, then posts the
     * dialog swap to the handler so that removing dialog 3 and showing dialog 2 happen on the UI
     * thread even when the callback arrives from elsewhere.
     */
    void showTrackInfo(final AudioItem pendingItem, final StreamInfo info) {
        trackInfoTask2 = null;
        this.pendingItem = null;
        if (handler != null) {
            // The handler field is final and set at construction, so this branch is always taken.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is replaced with the track info dialog:
                    removeDialog(3);
                    String info7html = "";
                    // Info counts as missing when it is null or is the very object returned by
                    // StreamInfo.empty(), compared by reference with !=.
                    if (info != null && info != StreamInfo.empty()) {
                        // Get the new line separator:
                        String sep = System.getProperty("line.separator");
                        // Build the metadata info text:
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (pendingItem.title + sep + sep + info.getSongTitle()) : pendingItem.title;
                        // Builds the status block one line per fact: online or offline (any
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        info7html = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No metadata info (so just show the AudioItem's title):
                        trackInfoTitle = pendingItem.title;
                    }
                    // An empty string here makes onPrepareDialog hide that whole section of the
                    // dialog.
                    trackInfoShoutcast = info7html;

                    // Show the dialog:
                    trackInfoArtist = "";
                    // Artist, album and year are always blank for this dialog, so onPrepareDialog
                    // hides those three sections and the scroll position starts at the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Managed dialog: onCreateDialog builds dialog 2 once and onPrepareDialog
                    // binds the fields above on every show.
                    showDialog(2);

                    // The analytics label depends on whether the item's URI differs from
                    // lastBadUrl.
                    Analytics.trackEvent("Audio", "Show Track Info", isNewBadUrl(pendingItem.uri) ? "Valid 7.html"
                            : "Invalid 7.html");
                }
            });
        }
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo() {
        trackInfoTask2 = null;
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
     * Tints the shuffle indicator: SHUFFLE uses activeColor, SEQUENTIAL and any other mode use
     * inactiveColor; the shuffle drawable is the same for every mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int shuffleOnColor = activeColor;
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = inactiveColor;
            // The SHUFFLE branch keeps whatever drawable the button already shows and only changes
            // the tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;

                case SHUFFLE:
                    tintColor = shuffleOnColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
            }
            // SRC_IN keeps the icon's shape and replaces its colors with the tint.
            shuffleButton.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist (reshuffled when turning
     * shuffle on), the player's playlist, the indicator icon and the preference read by
     * getShuffleMode. toastText may be null or empty, as the options menu passes, and then no
     * toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set the play mode on both the current playlist and the current player:
        if (playlist != null) {
            // Turning shuffle on always reshuffles the activity's list, so pressing the button
            // twice gives a new order each time.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The player's playlist is read separately because it may be a different object from
        // this.playlist, and both need the mode.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            // Only reshuffle the player's playlist if it doesn't already share this playlist's order:
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist, the player's list is reshuffled on its own.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        // Update the shuffle indicator button:
        updateShuffleIcon(mode);
        // Save the play mode in preferences:
        SharedPreferences prefs = getAudioPrefs();
        // Stored as the enum constant's name, which getShuffleMode turns back with valueOf.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before later reads
                // in this class.
                prefsEditor.commit();
            }
        }
        // Display a notification Toast:
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator: OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, ALL_TRACKS the plain icon in activeColor, and any other mode
     * the plain icon in inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int repeatOnColor = activeColor;
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tintColor = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tintColor = repeatOnColor;
                    break;

                // ALL_TRACKS and OFF share the same drawable, so only the tint tells them apart on
                // screen.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio73096.this, R.attr.colorPrimary));
                    tintColor = repeatOnColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
            }
            // This final call replaces any filter set inside the switch, so the tint that stays is
            // always tintColor.
            repeatButton.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the player, the activity's playlist, the indicator and the
     * preference read by getRepeatMode; an empty or null toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set the repeat mode on both the player and the current playlist:
        if (audioService != null) {
            // The player is updated first so a track ending right now already follows the new
            // mode.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update the repeat indicator button:
        updateRepeatIcon(mode);
        // Save the repeat mode in preferences:
        SharedPreferences prefs = getAudioPrefs();
        // Saved under REPEAT_MODE as the enum name, which getRepeatMode parses with valueOf.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Display a notification Toast:
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a plain message dialog whose OK and Cancel buttons both call the given click listener,
     * with a separate listener for dismissal by back key or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The support AlertDialog is created and shown in one chain, so no reference to it is
        // kept.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, negativeListener).setNegativeButton(android.R.string.cancel, negativeListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button: pause only when the player is playing this
     * activity's playlist, play otherwise, so playback of some other playlist leaves the play
     * button visible here.
     */
    private void updatePlayButtons(boolean playing) {
        // playing alone is not enough; the player must also be on this activity's playlist.
        boolean hideBoth = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hideBoth) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hideBoth) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when text is non-null and differs from lastBadUrl; with lastBadUrl still null every
     * non-null text counts as new, and a null text is never new.
     */
    private boolean isNewBadUrl(String text) {
        return (text != null && !text.equals(lastBadUrl));
    }

    /**
     * Needs a bound cache service and a non-empty file name; the file must exist at the path the
     * cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player without losing the playing track.
     * When the player already holds a playlist that differs from the new one but is the same
     * playlist, the playing track is located in the new list and made current; when it is a
     * different playlist altogether the method returns and the player keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers first store newPlaylist in this.playlist, so the matches test below
        // compares the player's list with the new list itself.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            // A player without a playlist skips the reconciliation and simply receives the new
            // list below.
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();
                if (!audioServicePlaylist.matches(playlist)) {
                    // Returning here leaves the player's unrelated playlist in place; the new list
                    // is not handed over.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is playing selected in the new playlist:
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The player's own current index is trusted only when it is set and points at
                    // the item really playing; otherwise the playing item is searched in the new
                    // list, first as an item and then by URI. Example: the item playing at index 3
                    // of the old list sits at index 5 of the new one, so 5 becomes current.
                    if (currentTrack == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // A playing item that is missing from the new list leaves currentTrack
                            // at -1.
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1) {
                                // The URI lookup finds a track again after reloading has produced
                                // a new object for it.
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player's state is copied so that savePlaybackState later stores the live
                // state with this playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset on every playlist hand-over, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            // The hand-over runs when the player has no playlist or the same playlist, after any
            // index adjustment above.
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the user to grant WRITE_SETTINGS, needed from API 23 to change system sounds. The
     * request is parked in pendingType and pendingIndex, and OK opens the system settings screen
     * with request code 50; onActivityResult then retries setSoundWithPermission if the permission
     * was granted.
     */
    private void requestWriteSettings(int soundType, int itemIndex) {
        pendingType = soundType;
        pendingIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        // The same listener serves OK and Cancel, as in setSoundWithPermission.
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch the ACTION_MANAGE_WRITE_SETTINGS settings for the app:
                        Intent appSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        appSettings.setData(Uri.parse("package:com.syteza.twiy6"));
                        // Request code 50 is the only code onActivityResult handles itself; any
                        // other goes straight to the superclass.
                        startActivityForResult(appSettings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Do nothing (but reset the pending type and index):
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        // Do nothing (but reset the pending type and index):
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog drops the parked request, just like Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Do nothing (but reset the pending type and index):
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, negativeListener, cancelListener);
    }

    /**
     * Shows a short toast; null or empty text is ignored, and the one cached Toast is updated
     * instead of creating a new one each time.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created with empty text the first time and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colors and tints the player controls. A swatch of -1 means "none":
     * activeColor then comes from the text color of the toolbar theme, or stays as it was if that
     * theme attribute is missing. inactiveColor is derived from activeColor through the toolbar
     * theme, or equals it when there is no theme.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int textId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textId));
            }
        } else {
            this.activeColor = swatch;
        }
        // The local activeColor shadows the field so the rest of the method works on the final
        // choice.
        int activeColor = this.activeColor;
        int inactiveColor = activeColor;
        int textId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textId != 0) {
            // getInactiveColor derives the dimmed color from the active one, so the two always
            // move together.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, textId), activeColor);
        }
        this.inactiveColor = inactiveColor;
        // Play, pause, previous, next, title and both time labels get activeColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat always get inactiveColor here; updateRepeatAndShuffle later retints
        // them for their actual modes.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Sets a track as a system sound by starting SetRingtoneService, after checks in this order:
     * external storage mounted, a playlist present, a valid index, not a live stream, and for
     * TYPE_RINGTONE a device with a phone. Each failed check ends in a long toast;
     * SetRingtoneService reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Make sure external storage is available:
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The index was fixed when the menu was built, so the playlist may have changed since;
            // an invalid index counts as "could not get selected item".
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // getRingtoneTypeName puts "ringtone", "notification sound" or "alarm sound"
                    // into the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Delegate the work to the service:
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist folder needed to find its file,
                        // and the RingtoneManager type.
                        setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    // Show an error Toast:
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Show an error Toast:
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The message also names the sound type, through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time label, looking it up once and caching it; onStop does not clear this
     * cache.
     */
    private void setTotalTime(String posText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(posText);
        }
    }

    /**
     * Starts one track: marks it current in the activity's playlist, hands the playlist to the
     * player and sends a play intent with the index. Without an adapter item or a connected
     * service only the current index changes, and no playback starts.
     */
    private void playTrack(int position) {
        // The current index is set before the player gets the list, so the adapter and the player
        // agree on which track is current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The track is read from the adapter and not from the playlist; setupList gives both the
        // same playlist.
        TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
        AudioItem audioTrack = null;
        if (adapter != null) {
            audioTrack = (AudioItem) adapter.getItem(position);
        }
        if (audioTrack != null && audioService != null) {
            // Initialize the player, the play list, and the track index:
            audioService.setPlaylist(playlist);
            // startIndex 0 and auto-resume off are set on every hand-over, so the track index in
            // the intent chooses what plays.
            audioService.startIndex = 0;
            final boolean mustStart = false;
            audioService.setAutoResume(mustStart);
            // The intent targets whatever class the connected service is, with its own play
            // action.
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio73096.this, audioService.getClass());
            // The extra carries the position in the list as shown to the user.
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView forces a fresh lookup, and it also meets the titleView == null
            // test in updateControls so the title is refreshed from the player.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again;
            // onServiceConnected then updates the controls.
            if (!bound) {
                binding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Sets the current time label, looking it up once and caching it; resetBlink and the blink
     * timer use the same cached view.
     */
    private void setCurrentTime(String posText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(posText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name; callers only pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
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
                // Any other type is an error in the caller, so it throws instead of returning a
                // name.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so
     * onSaveInstanceState still saves it.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Asks Audio73096_PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards; the answer comes as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. The
     * refresh animation runs until one of those broadcasts or onStop stops it.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent("com.syteza.twiy6.Audio73096.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73096_PlaylistManager.class);
        // A fresh playlist is built with the stored shuffle and repeat modes and this class as
        // owner, and it is published as the manager's current playlist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same fixed path is used when onCreate builds the playlist directly, so both build
        // paths describe one playlist.
        expander.path = "Audio73096/playlist_490642_529499_73096";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist tmpList = expander.build();
        Audio73096_PlaylistManager.setCurrentPlaylist(tmpList);
        // The manager receives resource ids of the four track arrays, not their contents.
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73096_track_files);
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73096_track_titles);
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73096_track_descriptions);
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73096_track_types);
        String playlistFilename = "Audio73096" + "_playlist.json";
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", playlistFilename);
        // Saving right after expanding lets PlaylistManagerReceiver skip its own savePlaylist call
        // in the PLAYLIST_EXPANDED branch.
        serviceIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Runs after the service has started; if the menu has no refresh item yet, the animation
        // starts once onCreateOptionsMenu sees startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Connects the current playlist to the list, restores the saved scroll position and carries
     * out any pending auto-play. Called from onCreate for a directly built playlist and from the
     * playlist broadcasts after each load or expansion.
     */
    private void setupList() {
        // Nothing happens before onCreate has looked up the recycler.
        if (recycler == null) {
            return;
        }
        // The adapter is created once and rebound afterwards, so item views and scroll state
        // survive a playlist reload.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new TrackListAdapter(Audio73096.this, this, this, playlist,
                    R.layout.audio_list_row_audio73096));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the saved scroll position:
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 is the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both a playlist and a connected player; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // An explicit track wins over autoPlayFirst, as in onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                // Auto-play only takes over a stopped player, or a paused one that holds a
                // different playlist; a player that is playing is never interrupted.
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    // Start playing the playlist:
                    playTrack(this.autoPlayTrack);
                }
                // The track request is used up even when the player was busy and nothing started.
                this.autoPlayTrack = -1;
            } else {
                // Without a request there is nothing to do, and autoPlayFirst stays false.
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !equalPlaylists)) {
                    // Start playing the playlist:
                    playTrack(0);
                }
            }
            // Cleared after any attempt, so a later reload does not start playback again.
            this.autoPlayFirst = false;
        }
    }

    /**
     * Reads the repeat mode from preferences, with OFF as the default name. valueOf either returns
     * a constant or throws for an unknown name, so the fallback to the playlist, the player and
     * OFF is reached only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // An unknown stored name throws IllegalArgumentException here.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // Without preferences, fall back to the playlist, the player or the default:
        if (repeatMode == null) {
            // The fallback order is the activity's playlist, then the player, then OFF.
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode the same way as getRepeatMode, with SEQUENTIAL as default and the
     * same fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The key PLAYLIST_MODE is the one setShuffleMode writes.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        // Without preferences, fall back to the playlist, the player or the default:
        if (playMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playMode;
    }

    /**
     * Stores the list position and the playlist's player state and current track in this
     * activity's own preferences, separate from getAudioPrefs. Runs from onPause and before a
     * refresh; nothing is saved before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the first completely visible item position (or zero if there is none):
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position 0 is saved, so the list reopens at the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // getPreferences gives a file private to this activity class; setupList reads
            // listIndex back from it.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save the scroll position:
                    prefsEditor.putInt("listIndex", index);
                    // Save the current player state and track:
                    if (playlist != null) {
                        // playerState is copied from the player by syncServicePlaylist and saved
                        // by its enum name.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        // currentTrack may be -1 when no track is current.
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is connected and holds the same playlist as the activity; most UI
     * updates driven by the player depend on this test.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A preferences file with a fixed name that stores REPEAT_MODE and PLAYLIST_MODE, separate
     * from the per-activity list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before API 23 no permission was needed to write settings, so the result is true; from API 23
     * the platform decides through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // Before API level 23 no permission is needed to write settings:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the
     * telephony service cannot be obtained it still counts as a phone.
     */
    private boolean hasPhoneHardware() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }


    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * so that onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The refresh item's expanded action view is the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The action is not ready yet; start the animation once it is:
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and always drops a deferred request, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Both icons follow the stored preferences, not the live player.
     */
    private void updateRepeatAndShuffle() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Rebinds the seek bar, time labels, title and play/pause buttons to the player. Everything is
     * enabled only while isCurrentPlaylistActive; otherwise the controls are reset to a "no track"
     * display and the list is refreshed.
     */
    private void updateControls() { // Updates the play/pause buttons, the title and the time data.
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls belong to this screen only while the player uses this playlist; playback of
            // another playlist shows as no track.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled at 0 but the title and times are
                // left unchanged.
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values use the same
                    // unit as the player's positions.
                    seekBar.setMax(audioService.getDuration());
                    // Update the title:
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Called only when there is no cached view, no status or the no_track
                        // text, so a title already on screen is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the player knows no position; the bar then goes to 0 and the label
                    // to "0:00".
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        String posText = TimeFormatter.format(current);
                        setCurrentTime(posText);
                    } else {
                        seekBar.setProgress(0);
                        String posText = "0:00";
                        setCurrentTime(posText);
                    }
                    // -1 means an unknown duration, for example a live stream, and "0:00" is
                    // shown.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    // Update in a second:
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop; progressUpdater keeps it going
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A player with no track still resets the bar to 0.
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set from code calls back with
                        // fromUser false and is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seek only if this playlist is the one the player is using:
                                if (isCurrentPlaylistActive()) {
                                    // The label follows the drag even when the player is on
                                    // another playlist, but only a player on this playlist seeks.
                                    audioService.seekTo(progress);
                                }
                                String posText = TimeFormatter.format(progress);
                                setCurrentTime(posText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Update the play/pause buttons according to the current playing state:
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The disabled branch also stops any blinking and clears the title, because no
                // player state applies to this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Row states depend on the player, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and starts a SAVE of the
     * shared playlist file; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        String playlistFilename = "Audio73096" + "_playlist.json";
        Intent intent = new Intent("com.syteza.twiy6.Audio73096.PlaylistManager.action.SAVE", null,
                this, Audio73096_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", playlistFilename);
        // The playlist is handed over through the manager's static slot, not through the intent,
        // so it must be set before the service starts.
        Audio73096_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and leaves the time label visible; nothing happens until
     * setCurrentTime has cached the label.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        // playTrack does nothing beyond setting the current index when the player is not
        // connected.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73096");
    }

    /**
     * Builds a track's context menu; each entry's group id selects the action and its item id
     * carries the track position, which onContextItemSelected reads back. Invalid positions
     * produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    // Group 6 (track info) is offered only when the track could be read; the other
                    // entries only need a valid index.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices without a phone, where setRingtone would
                // refuse it anyway.
                if (showRingtoneItem && hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationItem) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmItem) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareItem) {
                    // Groups 1 to 4 match the sound types and share action in
                    // onContextItemSelected.
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The analytics title is the localized activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73096_activity_title);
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
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen opened by requestWriteSettings with code
     * 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // If the write settings permission was granted, fulfill the pending sound request:
            boolean canWrite = canWriteSettings();
            // With the permission granted, the parked request is retried; setSoundWithPermission
            // may still ask for storage permission before the sound is set.
            if (canWrite) {
                if (pendingType != -1) {
                    if (pendingIndex != -1) {
                        // Both parked values must be set; an index of -1 means nothing is pending.
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                }
            } else {
                // A denial drops the parked request.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the two indicator buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play always hands the activity's playlist to the player and starts its current
            // index, or 0 without a playlist, so it switches the player to this playlist even if
            // another one was playing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio73096.this, audioService.getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", currentTrack);
                    // Player type 0 is always sent, whatever playerType holds.
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73096");
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go through the service's own actions, and the state change comes
                // back as a broadcast handled by AudioServiceReceiver.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio73096.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio73096.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next control the player only when it is on this playlist; otherwise
                // they just move the highlighted track of this playlist.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    // Without a playlist there is nothing to move, so an error toast is shown.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // The MANUAL reason marks this as a user step rather than an automatic
                        // advance.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                // mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu actions: the item id is the track index and the group id the action.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 19 handle playback and the
     * cache; every known group returns true, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stored the track position as the item id.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (showRingtoneItem) {
                        // Write settings permission is handled first; the storage permission
                        // follows inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    // The event counts as handled even when the flag hides the action.
                    return true;
                }

                case 2: {
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    return true;
                }

                case 3: {
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    return true;
                }

                // Sharing a track sends plain text built by getNowPlayingText through ACTION_SEND.
                case 4: {
                    if (showShareItem) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                String nowPlaying = getNowPlayingText(track);
                                // The fallback text uses the label from AppColors.getColorName for
                                // accentColor.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppColors.getColorName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                // Set the MIME type:
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                // Show an error Toast:
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Show an error Toast:
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }

                // Parks the track and shows progress dialog 3; onPrepareDialog then starts the
                // fetch, and showTrackInfo replaces the dialog with the result.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            // The pending item must be set first, because onPrepareDialog reads it
                            // while the dialog is being shown.
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Download then play: a play intent wrapped in a PendingIntent is handed to the
                // cache service, which fires it when the download completes.
                case 11: {
                    // Download the track and play it when it is ready:
                    if (this.playlist != null) {
                        // Only cacheable tracks that are not live streams are downloaded; others
                        // are ignored silently.
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so a new one does not reuse or overwrite an
                            // earlier one with an equal intent.
                            int pid = RequestCodes.next();
                            // The local copy is what the extras read, so the intent carries the
                            // playlist held at this moment.
                            Playlist playlist = this.playlist;
                            String trackTitle = track.title;

                            // Build an Intent to execute the AudioService:
                            Intent playIntent = new Intent(
                                    "com.syteza.twiy6.audio.action.PLAY", null, Audio73096.this,
                                    AudioService.class);
                            // The play intent names AudioService and its play action directly,
                            // because it may fire after this activity and its binding are gone.
                            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            // The playlist id and the manager's action prefix let the service
                            // match and reload the right playlist.
                            if (playlist != null) {
                                playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
                            }
                            String playlistFilename = "Audio73096" + "_playlist.json";
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73096_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.syteza.twiy6.extra.TITLE", trackTitle);
                            }
                            // Build an Intent to load the playlist:
                            final Intent loadIntent = Audio73096_PlaylistManager.createLoadIntent(this,
                                    playlistFilename);
                            // A second PendingIntent lets the service load the saved playlist file
                            // before playing.
                            final PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            // Create the PendingIntent for download completion:
                            final PendingIntent playPendingIntent = PendingIntent.getService(
                                    this, pid, playIntent, 0);
                            // Without a completion intent the download is not started at all and
                            // the user sees an error toast.
                            if (playPendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent to a started AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false,
                                        true, playPendingIntent);
                            } else {
                                // Let the cache service do the download:
                                final Intent startService = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                        Audio73096.this.getApplicationContext(),
                                        AudioCacheService.class);
                                startService.putExtra("com.syteza.twiy6.extra.FROM_URI",
                                        track.uri);
                                // AUTOPLAY true together with AUTOPLAY_INTENT asks the service to
                                // fire the play intent after the download.
                                startService.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                startService.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(startService);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio73096");
                        }
                    }
                    return true;
                }

                // Queues a download without playback, under the same cacheable, non-live
                // restriction as group 11.
                case 12: {
                    // Queue the track for download:
                    if (this.playlist != null) {
                        // Here AUTOPLAY is false and no completion intent is sent.
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(track.uri);
                            } else {
                                final Intent startService = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                        Audio73096.this.getApplicationContext(),
                                        AudioCacheService.class);
                                startService.putExtra("com.syteza.twiy6.extra.FROM_URI", track.uri);
                                startService.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                startService(startService);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound cache service; without it the request is ignored.
                case 13: {
                    if (this.playlist != null && cacheService != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }

                // Groups 14 and 15 both simply play the track.
                case 14:
                case 15: {
                    // playTrack makes the track current and starts the player on it.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73096");
                    return true;
                }

                // Pause applies only when the player is on this playlist and the chosen track is
                // the current one; other rows ignore it.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio73096.this, audioService.getClass()));
                    }
                    return true;
                }

                // Stop follows the same rule as pause.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio73096.this, audioService.getClass()));
                    }
                    return true;
                }

                // Resets a track's saved progress to 0; the track playing now is also seeked to
                // the start.
                case 18: {
                    // Forget the saved playback position of the track:
                    if (audioService != null && this.playlist != null) {
                        boolean updateAdapter = false;
                        // For the current track the player seeks to 0 and the cache's stored
                        // progress is reset too when the cache service is bound.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            updateAdapter = true;
                        }
                        // Rows show progress, so the list is redrawn after any reset.
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes the track's cached file, directly when the cache service is bound or
                // through a DELETE intent otherwise.
                case 19: {
                    // Delete the cached file of the track:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.uri);
                            } else {
                                final Intent startService = new Intent(
                                        "com.syteza.twiy6.AudioCache.action.DELETE", null,
                                        Audio73096.this.getApplicationContext(),
                                        AudioCacheService.class);
                                startService.putExtra("com.syteza.twiy6.extra.FROM_URI", track.uri);
                                startService(startService);
                            }
                        }
                    }
                    return true;
                }

                default:
                    break;
            }
        }
        // Unknown groups and an item id of -1 go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state and then chooses how the playlist
     * arrives: built at once from resource arrays, loaded or expanded by the playlist manager, or
     * awaited from a manager that is already busy. Player binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed before onStart registers receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title:
        this.setToolbarTitle(R.string.Audio73096_activity_title);

        // Inflate the player controls:
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; if inflation gives no view the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the stub's own id on the inflated controls, so onToolbarSwatchReady
            // can find them as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the listeners of the player controls:
        if (playButton == null) {
            // The play and pause buttons are cached in fields for updatePlayButtons; the other
            // buttons only need their listener.
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; later code uses it without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Let the list view know that its elements will not change in size:
        recycler.setHasFixedSize(true);
        // Set the list view's layout manager:
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field so that savePlaybackState and setupList can read
        // and set the scroll position.
        recycler.setLayoutManager(layoutManager);
        // accentColor is still -1 on a fresh instance, so the default color is filled in here.
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }

        // Restore the saved instance state:
        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored, under the same keys.
        if (savedInstanceState != null) {
            // A dialog that was showing, or an info fetch in progress, counts as track info
            // pending.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;
            // The last failing URL survives recreation so it is not queried again.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means an info fetch was running; it also marks track info as
            // pending.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The description scroll offset is restored; onPrepareDialog applies it after layout.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the player connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(statusText);
            }
            // The deferred refresh animation, the refresh menu state and expandability come back
            // too, so the menu looks the same after recreation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new screen never auto-plays the first track unless something sets this later.
        this.autoPlayFirst = false;

        // While the manager is already loading or expanding, this instance just waits for its
        // broadcast instead of starting another request.
        if (!Audio73096_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is derived from the track type and file arrays.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73096_track_types, R.array.Audio73096_track_files);
            if (this.playlistExpandable) {
                // An expandable playlist gets a refresh menu item.
                this.needRefresh = true;
                // Load the saved playlist, forcing a reload while track info is shown or pending:
                long maxAge = 0;
                // While track info is shown or pending maxAge stays 0; otherwise a saved file up
                // to one day old (86,400,000 ms) is accepted.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    // 24 * 3600 * 1000 = 86,400,000 milliseconds, one day.
                    maxAge = 24 * 3600 * 1000;
                }
                // The result arrives through PlaylistManagerReceiver, which builds the list.
                this.loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, so the list can be shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73096/playlist_490642_529499_73096";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio73096_track_files,
                        R.array.Audio73096_track_titles, R.array.Audio73096_track_descriptions,
                        R.array.Audio73096_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                // this.playlist must be set before setupList binds the adapter to it.
                this.playlist = tracks.build();
                // Set up the track list:
                this.setupList();
            }
        } else {
            // After recreation the restored flags already hold, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73096_track_types, R.array.Audio73096_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // An expansion in progress resumes its animation; a load does not animate.
            if (Audio73096_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control stream:
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad layout and loaded again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Records the current display rotation in lastRotation.
        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors to the player controls:
        int color = -1;
        // -1 means no toolbar swatch yet, so theme colors are used until onToolbarSwatchReady
        // arrives.
        this.applyThemeColors(color);
    }

    /**
     * Builds the managed dialogs: 2 shows track info in an inflated layout, 3 is the indeterminate
     * progress dialog of an info fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            // Dialog 3 only shows the wait; the fetch starts in onPrepareDialog.
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                String title = getString(R.string.getting_track_info);
                dlg.setMessage(title);
                dlg.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog so it is built
                // afresh next time.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only dismisses the dialog.
                        if (trackInfoTask2 != null) {
                            trackInfoTask2.cancel(true);
                            trackInfoTask2 = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, shows or removes the share item and keeps the refresh item only
     * when needRefresh is set; a refresh animation requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept in the action bar with the share icon.
        if (showShareMenu) {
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

        // The refresh item is remembered so startRefreshAnimation and stopRefreshAnimation can
        // reach it.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // This consumes a deferred animation request from startPlaylistExpand or onCreate.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh item the animation requests only set the deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater as well and decides the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The ad layout is loaded again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels an info fetch in progress and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        // Cancel any track info request that is in progress:
        if (this.trackInfoTask2 != null) {
            // The pending task's callback could otherwise post dialog changes for a destroyed
            // activity.
            this.trackInfoTask2.cancel(true);
            this.trackInfoTask2 = null;
        }
        // The pending item is dropped whether or not a task was running.
        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items left with retval false go on to the superclass, and the
     * method returns true if either side handled them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // Scrolls to the current track, or shows a toast when no valid track is current.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recycler.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.refresh: {
                // Save the list position and player state:
                this.savePlaybackState();
                // Expand the playlist again:
                this.startPlaylistExpand();
                // The refresh is reported to both analytics calls.
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73096");
                Analytics.trackEvent("Audio", "Refresh", null);
            }
            break;

            // Sharing prefers the player's now-playing text and shareable URI while it is
            // prepared, then this playlist's current track, then the label from
            // AppColors.getColorName.
            case R.id.share: {
                // Share text prefers the player's now-playing text and shareable URI while it has
                // a track, then this playlist's current track, then the fallback label.
                StringBuilder sb = new StringBuilder();
                // The player's text is used even when it is playing another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, title));
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // The URI is added after a space only when there is text before it.
                    if (currentItem != null && currentItem.isShareable()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(currentItem.uri);
                    }
                } else if (playlist != null) {
                    // -1 means no current track; the fallback text is then used.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        sb.append(getNowPlayingText(track));
                    }
                }
                String text = sb.toString();
                // Falls back to the listening_to text with the label of accentColor.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                }
                // Plain text through ACTION_SEND lets the user pick any app that accepts text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Set MIME type:
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;

            case R.id.repeat_mode_off: {
                // The repeat items need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    retval = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    retval = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    retval = false;
                }
            }
            break;

            // The shuffle items apply their mode and are then also passed to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                retval = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                retval = false;
            }
            break;


            // Stop through the menu sends the same intent as the stop button.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio73096.this, audioService.getClass()));
                }
            }
            break;

            default:
                retval = false;
                break;
        }
        // Handled items return true; all others return whatever the superclass returns.
        if (retval) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        // Saving runs after the superclass has paused, then the retaining flag is cleared.
        super.onPause();

        // Save the scroll position and player state:
        this.savePlaybackState();

        // Clear the retaining flag:
        this.retaining = false;
    }

    /**
     * Fills dialog 2 from the trackInfo* fields or starts the fetch for dialog 3; showDialog calls
     * this before every show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled while showingTrackInfo is set and its view exists.
        if (id == 2) {
            // Each of the five sections (artist, album, year, the trackInfoShoutcast block and
            // description) has a heading, a line and a text view, shown only when its text is
            // non-empty and hidden with GONE otherwise.
            if (showingTrackInfo && this.trackInfoView != null) {
                // Update the title:
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // An empty title is replaced by the track_has_no_title text.
                if (titleTextView != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                // The same three view id variables are reused for each section in turn.
                int headingViewId = R.id.artist_heading, lineViewId = R.id.artist_line, textViewId = R.id.artist_text;
                View headingView = this.trackInfoView.findViewById(headingViewId);
                View lineView = this.trackInfoView.findViewById(lineViewId);
                TextView textView = (TextView) this.trackInfoView.findViewById(textViewId);
                String text = this.trackInfoArtist;
                // Artist text is always empty after showTrackInfo, so this section stays hidden
                // unless restored state says otherwise.
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The album section follows the same show or hide rule.
                headingViewId = R.id.album_heading;
                lineViewId = R.id.album_line;
                textViewId = R.id.album_text;
                headingView = this.trackInfoView.findViewById(headingViewId);
                lineView = this.trackInfoView.findViewById(lineViewId);
                textView = (TextView) this.trackInfoView.findViewById(textViewId);
                text = this.trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingViewId = R.id.year_heading;
                lineViewId = R.id.year_line;
                textViewId = R.id.year_text;
                headingView = this.trackInfoView.findViewById(headingViewId);
                lineView = this.trackInfoView.findViewById(lineViewId);
                textView = (TextView) this.trackInfoView.findViewById(textViewId);
                text = this.trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The block built from stream statistics in showTrackInfo is shown in this
                // section.
                headingViewId = R.id.shoutcast_heading;
                lineViewId = R.id.shoutcast_line;
                textViewId = R.id.shoutcast_text;
                headingView = this.trackInfoView.findViewById(headingViewId);
                lineView = this.trackInfoView.findViewById(lineViewId);
                textView = (TextView) this.trackInfoView.findViewById(textViewId);
                text = this.trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The description is the only section that can be long, so only it restores a
                // scroll position.
                headingViewId = R.id.description_heading;
                lineViewId = R.id.description_line;
                textViewId = R.id.description_text;
                headingView = this.trackInfoView.findViewById(headingViewId);
                lineView = this.trackInfoView.findViewById(lineViewId);
                textView = (TextView) this.trackInfoView.findViewById(textViewId);
                text = this.trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll view is looked up only when there is a description to scroll.
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out.
                            // trackInfoScrollY comes from onCreate, or is 0 for a freshly opened
                            // dialog.
                            // Restore the saved scroll position:
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The offset applies to the new text, so an old position
                                    // beyond the new text's length stops at the end of the
                                    // content.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the track info for the progress dialog:
            final AudioItem pendingItem = this.pendingItem;
            // Dialog 3 without a pending item is closed at once and counted as an error.
            if (pendingItem != null) {
                // Live streams are queried with StreamInfoTask2; other tracks use a track info
                // task chosen by location.
                if (pendingItem.type.isLiveStream()) {
                    // Query the stream's info unless this URL failed the last time:
                    if (isNewBadUrl(pendingItem.uri)) {
                        // The field is set to the same item the final local holds; the callbacks
                        // use the local, which stays fixed while the field may change.
                        this.pendingItem = pendingItem;
                        // The callback passes the stream info on to showTrackInfo and remembers a
                        // failing URL through onBadHtml.
                        StreamInfoTask2.Callback listener = new StreamInfoTask2.Callback() {
                            @Override
                            public final void onStreamInfo(StreamInfo info) {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public final void onBadHtml(String html) {
                                // The string passed to onBadHtml becomes lastBadUrl, so a later
                                // request with that URL skips the query.
                                lastBadUrl = html;
                            }

                            @Override
                            public final void onStart(StreamInfoTask2 task) {
                            }
                        };
                        // The task is stored before execution so that cancelling dialog 3 can stop
                        // it.
                        StreamInfoTask2 task = new StreamInfoTask2(listener);
                        // Stored in trackInfoTask2, which the dialog's cancel listener and
                        // onDestroy cancel.
                        trackInfoTask2 = task;
                        task.execute(pendingItem.uri);
                    } else {
                        // A URL that failed last time shows the dialog at once with empty info.
                        this.showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = pendingItem;
                    // Both the asset task and the stream task report through this callback to
                    // showTrackInfo.
                    TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
                        @Override
                        public final void onTrackInfo(TrackInfoTask2 task, StreamInfo info) {
                            showTrackInfo(pendingItem, info);
                        }

                        @Override
                        public final void onStart(TrackInfoTask2 task) {
                        }
                    };
                    // For non-live tracks the URI is the file name or address that the tasks read.
                    String filename = pendingItem.uri;
                    // Assets are read through a file descriptor from the app's assets; other
                    // tracks are fetched by StreamInfoTask with the URI.
                    if (pendingItem.isAsset()) {
                        // The track is an asset; read its info from the asset file:
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask2 = task;
                        try {
                            // The playlist folder prefixes the asset path: folder "music" and file
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the file
                            // name alone.
                            String path = filename;
                            String trackFolder = this.playlist != null ? this.playlist.folder : null;
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                path = trackFolder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset, which ends the
                            // request below.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On failure the request is dropped and dialog 3 removed, so no info
                            // dialog appears.
                            e.printStackTrace();
                            this.trackInfoTask2 = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Close the progress dialog:
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // StreamInfoTask is used through the TrackInfoTask2 type, so the same
                        // field and cancel path cover it.
                        TrackInfoTask2 task = new StreamInfoTask(listener);
                        trackInfoTask2 = task;
                        task.execute(filename);
                    }
                }
            } else {
                // The dialog is removed through the handler, after the current show has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Close the progress dialog:
                            removeDialog(3);
                        }
                    });
                }
                // The analytics event records the missing pending item.
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat mode sub-menu items:
        MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
        // Missing menu entries are skipped, so a menu without these submenus still opens.
        if (shuffleModeParentItem != null) {
            SubMenu menuItem = shuffleModeParentItem.getSubMenu();
            if (menuItem != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleItem;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = menuItem.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = menuItem.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeParentItem != null) {
            SubMenu menuItem = repeatModeParentItem.getSubMenu();
            if (menuItem != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any unlisted repeat mode check the "off" item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = menuItem.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission result; request codes 1, 2 and 3 are the sound types used by
     * setSoundWithPermission. The parked index picks the track, and the parked request is cleared
     * afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty result array means the request was cancelled, so nothing is set.
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other codes go to the superclass, but the parked ringtone request is still cleared
            // below.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared in every case, so a later result without a new request cannot reuse the index.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On returning to a stopped screen, an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED runs a new expansion, SAVED reloads the file with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built from resources and need no refresh; the ad refresh
        // is tied to the same condition.
        if (playlistExpandable) {
            AdLoader.refresh();
            // Other statuses, such as errors, trigger nothing here.
            PlaylistStatus status = Audio73096_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 3600 * 1000 = 86,400,000 ms, the same one-day limit as in onCreate.
                long maxAge = 24 * 3600 * 1000;
                this.loadPlaylistFile(maxAge);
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
        // Set just before a configuration change hands over retained state; onPause clears it
        // again.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, flags and title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved as the pending item so onCreate can treat track info as
        // pending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Save the last bad 7.html URL so it isn't queried again:
        outState.putString("LastBad7Html", this.lastBadUrl);
        // Save the latest track info status:
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is copied into the field too, and onPrepareDialog restores
                // it after recreation.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The track info texts are saved even when no dialog is shown, so a restored dialog shows
        // the same content.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The refresh flags are saved so the recreated menu and animation match.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The title text comes back in onCreate before the player connects.
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Load the user's player preference:
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a request is pending or already connected, because onStart may
        // run again before the connection callback.
        if (!bound && !binding) {
            // Set before bindService so a second onStart during the request does not bind again.
            binding = true;
            // Bind to the service:
            final Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null,
                    Audio73096.this, AudioService.class);
            // Player type 0 is sent on the bind intent.
            int type = 0;
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", type);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // A receiver is registered only when none is held, and onStop clears the field after
        // unregistering, so each start registers exactly one of each.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        // Listens for the set-ringtone outcome broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's load, save, expand and error broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The controls are refreshed at once; before the player connects this shows the no-track
        // state.
        updateControls();
    }

    /**
     * Saves an expandable playlist, cancels background sync, unbinds both services and unregisters
     * the receivers, so broadcasts and service callbacks stop until the next onStart.
     */
    @Override
    protected void onStop() {
        // The superclass runs first and the cleanup follows.
        super.onStop();
        // Save the playlist if it is expandable and not already being saved:
        if (this.playlistExpandable) {
            // No save is started while the manager is already saving or expanding.
            if (!Audio73096_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // The sync task is cancelled so it does not update the list of a stopped activity.
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // A completed binding and one still pending are both unbound.
        if (bound || binding) {
            // A pending binding is unbound too, otherwise a connection arriving after onStop would
            // remain bound.
            unbindService(playerConnection);
            bound = false;
            binding = false;
        }
        // The cache service is cleared, so context menu actions fall back to started-service
        // intents until the next bind.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        // The receivers are unregistered and cleared so onStart registers fresh ones.
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next updateControls and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;
        // Stopping the blink keeps the time label visible for the next start.
        resetBlink();
        // A running refresh animation is stopped; the expansion itself continues in the service.
        stopRefreshAnimation();
    }

    /**
     * The controls' background takes the toolbar swatch when there is one, and the controls are
     * retinted with the body text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bodyTextColor) {
        // -1 means no swatch, and the background is left as it is.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The body text color becomes the active color; -1 falls back to the toolbar theme as in
        // onCreate.
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The content layout is audio_main; the ViewStub inflated in onCreate is part of it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries of the playlist's tracks with the network and
     * the player: cached flags follow Wi-Fi and file presence, queued downloads start when there
     * is a connection, and track states mirror the player. It returns true if anything changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The activity must be set before execute; every step reads it.
         */
        Audio73096 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean retval = false;
            // With no playlist or no bound cache service the pass changes nothing and returns
            // false.
            if (playlist != null && this.activity.cacheService != null) {
                // Network state is sampled once per pass and applied to every track.
                boolean hasWifi = NetworkState.isWifi();
                boolean hasOtherData = NetworkState.isConnected();
                // With the player connected the states of playing tracks are also updated; without
                // it only cached flags are fixed.
                if (this.activity.audioService != null) {
                    // Only tracks of the playlist the player is using can be playing:
                    boolean equalPlaylists = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the player is on another playlist, AudioItem.empty() takes the place of
                    // its item and every test below also needs equalPlaylists.
                    AudioItem currentPlaying = equalPlaylists ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    retval = false;
                    // The loop checks isCancelled on each track, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            // isCurrent marks the track the player holds.
                            boolean isCurrent = track.isSameAs(currentPlaying);
                            // Only tracks already known to the cache service have cached flags and
                            // states to fix.
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A cached track stays cached only on Wi-Fi with its file present;
                                // otherwise the flag is cleared. Example: on mobile data a cached
                                // track loses its flag even though the file exists.
                                if (cacheItem.cached) {
                                    // The flag is cleared when either Wi-Fi or the file is
                                    // missing.
                                    if (!(hasWifi && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        retval = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged track is flagged on Wi-Fi with
                                    // its file present, and reset to NONE otherwise.
                                    if (hasWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes count as a change, so the list is redrawn.
                                    retval = true;
                                }
                                // The state read here comes from the cache item fetched before
                                // this loop step's updates.
                                CacheItem.CacheState currentStatus = cacheItem.state;
                                // Queued downloads start only with a data connection and only for
                                // cacheable tracks that are not live streams.
                                if (hasOtherData && currentStatus == CacheItem.CacheState.QUEUED) {
                                    // The same restriction as context menu groups 11 and 12.
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadItem(track.uri);
                                    }
                                } else if ((currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING)
                                        && (!equalPlaylists || !isCurrent)) {
                                    // The track is no longer playing:
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    // Tracks marked PLAYING or STREAMING become STOPPED once the
                                    // player is on another playlist or on another track.
                                    retval = true;
                                }
                            }
                            // Only the track the player holds mirrors the player's state.
                            if (equalPlaylists && isCurrent) {
                                // Mirror the player's state on the current track:
                                CacheItem.CacheState status;
                                // Playing maps to STREAMING or PLAYING depending on whether the
                                // player streams, and paused to PAUSED.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current track's state unchanged.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                // Written on every pass, even when the state is unchanged, and
                                // counted as a change.
                                this.activity.cacheService.setItemStatus(url, status);
                                retval = true;
                            }
                        }
                    }
                } else {
                    // Without a player no track can be current, so only the cached flags and
                    // downloaded states are reconciled.
                    int trackCount = this.activity.playlist.size();
                    retval = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // On Wi-Fi with the file present a cached track needs no change.
                                if (cacheItem.cached) {
                                    if (hasWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged tracks other than DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any fix reaching this point counts as a change.
                                retval = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The Boolean result reaches onPostExecute.
            Boolean retboolean = new Boolean(retval);
            return retboolean;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something, was not cancelled and the
         * recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean) result;
            // Runs on the UI thread, so the adapter can be notified directly.
            if (!isCancelled() && b && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the player's local broadcasts and updates the title, seek bar, time label, buttons
     * and list, but only while the player is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action chooses among state, position, now-playing text and error updates.
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely, leaving this screen's
            // controls untouched.
            if (!isCurrentPlaylistActive()) {
                // These broadcasts only matter for the playlist the player is using:
                return;
            }
            // A state change updates the controls for that state and then redraws the list.
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                int typeOrdinal = intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusName);
                switch (state) {
                    // Preparing takes the title from the player, shows the pause button and resets
                    // position and blink.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        // updatePlayButtons(true) shows the pause button while a track is being
                        // prepared.
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String posText = "0:00";
                        setCurrentTime(posText);
                    }
                    break;

                    // Stopped resets the bar and label, shows the play button and stops the blink.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        String posText = "0:00";
                        setCurrentTime(posText);
                        updatePlayButtons(false);
                        resetBlink();
                        // A real title is cleared to an empty string, but the no_track text is
                        // kept.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // Clear the title of the stopped track:
                                String nowPlayingText = "";
                                setTrackTitle(nowPlayingText);
                            }
                        }
                    }
                    break;

                    // Playing runs a full updateControls, which also restarts the progress loop.
                    case Playing: {
                        // updateControls sets the buttons from isPlaying, and the call after it
                        // forces the pause button anyway.
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                    }
                    break;

                    // Paused starts the blinking time label; it stops on Playing, Preparing or
                    // Stopped through resetBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Row states depend on the player state, so all rows are redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                // The player moved its seek position, so update the UI:
                if (seekBar != null) {
                    // The position extra defaults to 0; the label is formatted from the same
                    // value.
                    int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posText = TimeFormatter.format(seekPosition);
                    setCurrentTime(posText);
                }
            } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; a stopped player shows an empty title
                // unless the title is already no_track.
                String nowPlayingText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // A null or empty extra both count as no text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // A stopped player shows no title:
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                // statusText follows, so a saved state keeps the latest title.
                setTrackTitle(nowPlayingText);
            } else if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; TRACK_CHANGED passes the filter but
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: loaded or expanded playlists become the activity's
     * playlist and are handed to the player, a failed load starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch handles one broadcast action registered in onStart.
            String action = intent.getAction();
            // A loaded playlist replaces the field, gets the stored modes, is synced to the
            // player, bound to the list and saved back to its file.
            if ("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the player only if it has none or uses this playlist:
                final boolean equalPlaylists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are applied to the new list, so a reload does not reset the
                // user's choices.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static slot, not through the
                // intent; a null slot changes nothing.
                Playlist playlist = Audio73096_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio73096.this.playlist = playlist;
                    Audio73096.this.playlist.repeatMode = repeatMode;
                    Audio73096.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupList, so the current index it fixes is
                    // in place when the list is bound.
                    syncServicePlaylist(Audio73096.this.playlist);
                    setupList();
                    updateRepeatAndShuffle();
                    // The loaded list is written back to its file at once.
                    savePlaylist();
                    // equalPlaylists was computed before the field was replaced, so it compares
                    // the player's list with the previous one and is false without a player.
                    if (equalPlaylists) {
                        audioService.setPlaylist(Audio73096.this.playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed for the new list, and the blink restarts if the
                    // player is paused on it.
                    updateControls();
                    // A paused player on this list restarts the blink, as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is rebuilt by expansion.
                startPlaylistExpand();
            } else if ("com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without savePlaylist and without
                // refreshing the controls.
                final boolean equalPlaylists = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio73096_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio73096.this.playlist = playlist;
                    Audio73096.this.playlist.repeatMode = repeatMode;
                    Audio73096.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio73096.this.playlist);
                    setupList();
                    updateRepeatAndShuffle();
                    if (equalPlaylists) {
                        audioService.setPlaylist(Audio73096.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager slot was empty.
                stopRefreshAnimation();
            } else if (!"com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syteza.twiy6.Audio73096.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only errors carry a status name; PLAYLIST_SAVED needs no action.
                String statusName = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion had an animation running, so only that error
                        // stops it.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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
}
