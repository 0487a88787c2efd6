/*
 * An activity that lists one playlist's tracks above a bar of playback controls. Playback runs
 * through a bound AudioService: the UI sends it intents, reads its state, and follows
 * AudioServiceReceiver broadcasts. AudioCacheService handles downloads and offline copies. The
 * playlist is built straight from resource arrays, or, when the arrays describe an expandable
 * list, loaded from or expanded into a JSON file by Audio73117_PlaylistManager, whose broadcasts
 * hand back the result. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes persist in shared preferences, and
 * context-menu group IDs select per-track actions.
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
 * Lists this playlist's tracks with playback controls bound to AudioService. It also offers sound
 * assignment, caching actions, sharing and a track-info dialog. The playlist is either built from
 * resource arrays or loaded and expanded through Audio73117_PlaylistManager.
 */
public class Audio73117 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * IDs for showDialog and removeDialog. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog
     * start the metadata task for pendingItem. That task ends by replacing the progress dialog
     * with DIALOG_TRACK_INFO, which onPrepareDialog fills from the info* fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last muted swatch color from onToolbarSwatchReady, also used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    // Track info dialog state
    String infoTitle,
            infoAlbum,
            infoArtist,
            infoYear,
            infoShoutcast,
            infoDescription;
    /**
     * Item whose track info is being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate uses it to decide whether a fetch was in progress when the
     * activity was recreated.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask2 pendingLoader;
    /**
     * URL recorded as failing by StreamInfoListener. It is written from task callbacks, hence
     * volatile, and isNewBadHtml compares against it so a stream that just failed is not queried
     * again.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, read from the live view in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; both of its dismiss paths clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Set in onServiceConnected and cleared in onDestroy, so most methods check it for null before
     * use.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind twice; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    // Used for the context menu
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled and shareEnabled, gates which entries onCreateTrackContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 marks a color not yet resolved; onCreate replaces it with the app default. Share text
     * uses its color name when no track description is available.
     */
    int defaultColor = -1;
    /**
     * A request code of 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting on a
     * permission. -1 means nothing pending. Both survive the rationale dialog, the system settings
     * screen and the permission result, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;

    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private TrackInfoTask loadTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing another toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * playlistExpandable: the playlist goes through Audio73117_PlaylistManager. autoPlayPending:
     * play track 0 once the service connects. progressStarted: the refresh spinner was requested
     * before the menu item existed. needRefresh: the options menu keeps its refresh item. All but
     * autoPlayPending are saved in the instance state.
     */
    private boolean playlistExpandable,
            autoPlayPending,
            progressStarted,
            needRefresh,
            retainingInstance;

    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView blinkView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    private String statusText;
    /**
     * Both colors keep this starting value until applyColors assigns the toolbar-derived accent
     * and inactive tints.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean blinkVisible = false;
    /**
     * A no-argument Handler posts to the thread that constructs the activity, the main thread, so
     * task callbacks use it to get back onto the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track to start once the playlist and service are both ready, taken from the launching
     * intent's "AutoPlayTrack" extra. -1 means none, and each consumer resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Caching
     */
    private CacheSyncTask syncTask;
    /**
     * Bound cache service, or null while unbound. Every caching action and hasCachedFile check it
     * first; the context menu falls back to sending intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The binder carries a reference to the service instance, so the activity calls AudioService
     * methods directly rather than only through intents.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The audioService null checks below guard the case where the reference yields no
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws the seek bar, times and title first, so the later steps start from the
            // service's real state.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Either adopts the service's playlist when it is the same list, or hands this one
            // over when the service has none. startIndex 0 and setAutoResume(false) are set in
            // both cases. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // This is the same playlist already being played; use the service's instance
                        playlist = current;
                        // Sharing the service's instance means the current index and player state
                        // shown here are the ones the service advances.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    // The service has no playlist yet; give it this one
                    audioService.setPlaylist(playlist);
                    // Same reset as the adopting branch, applied after the handover.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A specific track from the launching intent takes precedence over the generic
                // start at track 0, and both flags are consumed so a reconnection does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, which may differ from the service playlist's
            // own modes until the user changes them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, "audio_cache.dat" is selected as the cache index and then
     * "Audio73117_cache.dat" is merged into it and deleted. The selection comes first, so the
     * merge has a target.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73117_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding.
            loadTask = null;
        }
    };

    /**
     * Each tick flips blinkView between visible and invisible. startBlinking runs it while paused,
     * and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per 1000 ms. It reposts itself only while isPlaying() is true, so
     * pausing or stopping ends the loop until refreshPlaybackUi posts it again. A position of -1
     * means the service has none, and the label shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String text;
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
                setCurrentTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A shareable item also gets " " plus its uri. With no title, the uri
     * alone is used. With a null item or both fields empty, the format argument is the empty
     * string. The result is always passed through the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title,
                    artist,
                    album,
                    year;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                itemText = title;
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, itemText);
        return listeningTo;
    }

    /**
     * Handles storage permission for a sound action. The code and index are stored first, because
     * when a request is needed the outcome arrives later in onRequestPermissionsResult. When the
     * permission is already granted, codes 1, 2 and 3 map straight to ringtone, notification and
     * alarm.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both buttons of showConfirmDialog, so `which`
                            // decides. Only the positive button continues to the system request,
                            // using the stored code so the result handler knows which sound type
                            // to set.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73117.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // Ask for the permission right away
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The grant or denial arrives in onRequestPermissionsResult with this requestCode.
            return;
        }
        // Permission has already been granted and can be used right away
        switch (requestCode) {
            // Codes 1 to 3 match the context-menu groups and the cases in
            // onRequestPermissionsResult.
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // A granted request is complete, so nothing stays pending.
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file. maxAge is passed in milliseconds:
     * 86400000 is 24 hours, and 0 is also passed by onCreate. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, the latter by expanding from the arrays.
     */
    private void loadPlaylist(long maxAge) {
        // Have the PlaylistManager load the playlist
        Intent intent = new Intent("com.syteza.twiy6.Audio73117.PlaylistManager.action.LOAD", null, this, Audio73117_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73117_playlist.json");
        // Optional age limit for the saved playlist
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears both track-info fetch fields without cancelling the task.
     */
    void resetTrackInfo() {
        pendingLoader = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing the dialog makes the next showDialog build a fresh one through onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows the track info dialog for the specified {@link AudioItem}.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // Clear the pending task and item
        pendingLoader = null;
        pendingItem = null;

        // The work is posted because task callbacks can run off the main thread, while
        // removeDialog, showDialog and the info fields must be touched on the thread the handler
        // serves.
        if (this.handler == null) {
            return;
        }

        handler.post(new Runnable() {

            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Build track info Strings
                String shoutcast = "";
                // For live streams with metadata, the song title is appended after a blank line.
                // Example: item "Radio" and song "Tune" give "Radio", separator, separator,
                // "Tune". The status, listener, peak, max and bitrate lines are joined with the
                // same separator into infoShoutcast.
                infoTitle = item.title;
                // The metadata is compared by identity with StreamInfo.empty(), so only that
                // sentinel and null skip the live-stream section.
                if (metadata != null && metadata != StreamInfo.empty()) {
                    String crlf = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        infoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                    }
                    shoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + crlf;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + crlf;
                    shoutcast += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + crlf;
                    shoutcast += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + crlf;
                    shoutcast += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                }
                infoShoutcast = shoutcast;
                // Artist, album and year are cleared so onPrepareDialog hides those sections; only
                // title, stream status and description can appear.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;

                // Show the track info dialog
                trackInfoScrollY = 0;
                // The flag must be set before showDialog, because onPrepareDialog fills the view
                // only while it is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // The event label depends on whether the item's uri differs from the last recorded
                // failing URL.
                Analytics.trackEvent("Audio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * SEQUENTIAL restores the shuffle drawable with the inactive tint, and SHUFFLE keeps the
     * drawable with the accent tint. The default branch mirrors SEQUENTIAL and returns early,
     * because it applies its own tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int mode;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mode = inactiveColor;
                    break;
                case SHUFFLE:
                    mode = accentColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores it under "PLAYLIST_MODE" (the key getShuffleMode reads), and optionally shows a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {

            // Shuffling happens only when switching to SHUFFLE; returning to SEQUENTIAL only
            // changes the mode field here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist only if it does not have the same tracks
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // When the service already holds this playlist in the same order, for example
                    // the same instance shuffled just above, shuffling again is skipped so the two
                    // do not diverge.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Store the shuffle mode in the activity's preferences
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the value is readable by getShuffleMode as soon as this
        // returns.
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the drawable and tint per mode. OFF shows the plain icon in the inactive tint,
     * ONE_TRACK shows the repeat-one icon in the accent tint, and ALL_TRACKS shows the plain icon;
     * the color filter at the end of the switch decides its final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int mode;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mode = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    mode = accentColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same shape as setShuffleMode: the service and the local playlist get the mode, the icon is
     * redrawn, "REPEAT_MODE" is committed for getRepeatMode, and a non-empty message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Let the service update its playlist, if any
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the icon
        updateRepeatIcon(mode);

        // Store the repeat mode in the activity's preferences
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons get listenerOK on purpose, so that listener must branch on BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. listenerCancel covers back-press and outside-touch dismissal, which fire
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listenerOK, DialogInterface.OnCancelListener listenerCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listenerOK)
                .setNegativeButton(android.R.string.cancel, listenerOK)
                .setOnCancelListener(listenerCancel)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and its playlist is this one. Otherwise play
     * is shown, so another screen's playback shows a play button here. The buttons are looked up
     * lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored file name is resolved to a path by the cache service, and the file must exist on
     * disk. Without a bound service, or for a null or empty name, the answer is false.
     */
    private boolean hasCachedFile(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for a non-null url that is not the last one recorded as failing. A stream that failed
     * is therefore shown without metadata instead of being queried again.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package after a confirmation. Its result
     * comes back in onActivityResult under request code 50, which then continues with the storage
     * permission using the stored pending code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionIndex = trackIndex;
        int messageId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(messageId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current track
     * and player state when the service is already playing the same playlist.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the current one, the new list is handed over
        // only if it is the same playlist in another form. The current track is then mapped into
        // the new list. Example: the service is at index 4 on item U, and the new list holds U at
        // index 2; indexOf, or indexOfUri on a miss, returns 2, which becomes the current index.
        // The player state is copied whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Determine the current track's index in the new playlist
                    int matchingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is still the
                    // service's current item; otherwise the item is looked up by identity and then
                    // by URI.
                    if (matchingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            matchingIndex = newPlaylist.indexOf(currentItem);
                            if (matchingIndex == -1) {
                                matchingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            matchingIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(matchingIndex)) {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, the new list is handed over without copied state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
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
     * An argument of -1 means no swatch color, so the accent becomes the text color of the toolbar
     * theme. If that theme does not resolve, the previous accent is kept. The inactive color
     * starts equal to the accent and is derived from the theme when available. All playback
     * controls and time labels get the accent; the shuffle and repeat indicators get the inactive
     * tint.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Adjust the colors of the playback controls
        ImageView playbutton = (ImageView) findViewById(R.id.play);
        // Each view is looked up and null-checked separately, because the controls layout may lack
        // any of them.
        if (playbutton != null) {
            playbutton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks run in a fixed order, each with its own toast: external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and, for ringtones only,
     * the device has telephony. The item, playlist folder and sound type then go to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {

        // Check for external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the view on first use; onStop does not clear this one.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current, takes the item from the adapter, and does nothing unless both
     * the item and the service exist. The PLAY intent carries the track index and is reused for
     * binding when no connection exists, in which case onServiceConnected refreshes the UI
     * instead.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Hand the playlist to the service without auto-starting it,
            // then send it a PLAY intent for the selected track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Refresh the UI to reflect changing controls
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.blinkView == null) {
            this.blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (this.blinkView != null) {
            this.blinkView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * statusText is kept even when the view is missing, because onSaveInstanceState,
     * refreshPlaybackUi and the receivers compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The expander describes the list (path, source, current shuffle and repeat modes, owning
     * class) and is published through setCurrentPlaylist before the EXPAND intent. The intent
     * carries the four resource arrays plus the file name, and asks for a save after expansion.
     * The spinner starts here, and the PLAYLIST_EXPANDED or error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73117.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73117_PlaylistManager.class);

        // Describe the playlist to be expanded from the XML arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73117/playlist_490642_529499_73117";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio73117_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73117_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73117_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73117_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73117_track_types);

        // Save the playlist to a file after it is expanded
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73117_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the "listIndex" saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio73117));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's own file, separate from the shared one used for shuffle
        // and repeat modes.
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        // Auto-playback?
        if (playlist != null && audioService != null) {
            // Autoplay happens only when the service is stopped, or paused on a different
            // playlist. A paused copy of this same playlist is left for the user to resume.
            // autoPlayTrack is consumed even when nothing is played.
            boolean sameSetupList;
            if (autoPlayTrack >= 0) {
                sameSetupList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSetupList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    // Without a pending autoplay, autoPlayPending stays false and nothing more is
                    // done.
                    return;
                }
                sameSetupList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSetupList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared by every activity that uses the "com.syteza.twiy6.AudioActivity" file, so the shuffle
     * and repeat choices stored here are common to them.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name goes through valueOf, so an unknown value throws IllegalArgumentException.
     * The playlist, service and OFF fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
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
     * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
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

    private void savePlaybackState() {
        // Save the list index
        if (this.layoutManager != null) {
            // NO_POSITION (no row fully visible) is saved as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no layout manager nothing is saved. Otherwise the list position, the playlist's
            // player state name and current index are committed together.
            listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The central check for whether the service's playlist is this one. Buttons, broadcasts and
     * seek handling all use it so another playlist's playback does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M), modifying system settings needs a grant from the settings screen; earlier
     * versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the progress. When the menu has not been
     * created yet, progressStarted records the request.
     */
    private void updateRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
        else {
            // Applied once the menu item is available
            progressStarted = true;
        }
    }

    /**
     * Clears progressStarted in both branches, so a later onCreateOptionsMenu will not restart the
     * spinner.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * Two outcomes. When the service plays this playlist, the bar is enabled, its maximum is the
     * duration in the same units as getCurrentPosition, times are formatted, polling resumes while
     * playing, and a user-seek listener is attached. Otherwise everything resets to "0:00" and
     * no_track, blinking stops, and the list redraws so no row stays marked.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when there is no cached view or no status, or
                    // when it shows the no_track placeholder, so an error text set by
                    // AudioServiceReceiver stays visible.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this playlist. The label updates even when the
                // seek is not sent.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent, which names the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        // Save the playlist to a JSON file
        Intent intent = new Intent("com.syteza.twiy6.Audio73117.PlaylistManager.action.SAVE", null, this, Audio73117_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73117_playlist.json");
        Audio73117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && blinkView != null) {
            blinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, which can come from a row that no longer has a position, are ignored.
     */
    @Override
    public final void onTrackClick(int clickedIndex) {
        if (clickedIndex < 0) return;
        playTrack(clickedIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73117");
    }

    /**
     * Group IDs encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item ID carries the track index; onContextItemSelected decodes both. The info entry appears
     * only for a real item, and the ringtone entry only on telephony devices.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) return;
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73117_activity_title);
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

    /**
     * Code 50 is the write-settings screen. If the grant now holds and an action is pending, the
     * storage-permission step continues; otherwise the pending action is dropped. Every result
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands over the playlist and sends PLAY with the current index, or 0 without a playlist.
     * prev and next are sent to the service only when it plays this playlist; otherwise they move
     * the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73117");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two shuffle modes based on the stored value, not the
                // playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track index set by onCreateTrackContextMenu. -1 means the entry was
        // not a track action, so it goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Write-settings is checked first, because on API 23 and up setting a sound
                    // needs both grants. When it is missing, the settings screen runs first and
                    // onActivityResult chains into the storage request.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareEnabled) {
                    // Uses describeItem, falling back to a message naming the default color when
                    // the description is empty. Missing playlists or items produce a toast instead
                    // of a share.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            String listeningTo = description.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getColorName(this, defaultColor))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                // Download the item, then play it back
                if (playlist != null) {
                    // Download-then-play: a PLAY intent for this track, carrying playlist ID,
                    // manager prefix, optional title and a PendingIntent that reloads the playlist
                    // file, is wrapped in a PendingIntent. The cache service fires it after
                    // downloading. RequestCodes.next gives each PendingIntent its own request code
                    // so they do not replace one another.
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent intent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73117_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio73117_PlaylistManager.createLoadIntent(this, "Audio73117_playlist.json");
                        PendingIntent loadContinuation = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", loadContinuation);
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound service takes the request directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the same PendingIntent starts the cache service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pending);
                        }
                        else {
                            intent = new Intent(
                                    "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                            intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio73117");
                    }
                }
                return true;
            case 12:
                // Cache item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Same bound or intent split as the download-and-play case, with AUTOPLAY
                        // false.
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling works only through a bound cache service; unbound, the tap does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both just play the track.
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73117");
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when this row is the current track of the playlist the
                    // service is playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    // Stop has the same guard as pause: only the service's current track of this
                    // playlist.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:
                // Reset progress
                if (audioService != null && playlist != null) {
                    // For the current track, the service seeks to 0 and the cached progress is
                    // cleared. Other tracks only have their cached progress cleared, which needs a
                    // bound cache service. The list redraws only if something changed.
                    boolean progressChanged = false;
                    boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (currentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        progressChanged = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete cached item
                if (playlist != null) {
                    // Deletes the cached copy, directly when bound and otherwise through a DELETE
                    // intent.
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.syteza.twiy6.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        /*
         Audio controls
         */
        setToolbarTitle(R.string.Audio73117_activity_title);
        // The controls layout must be inflated before the buttons below can be found. The inflated
        // ID is cleared so the layout keeps its own IDs.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If no color, use the app's default color
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }

        boolean gettingMetadata;
        // Restores what onSaveInstanceState wrote. gettingMetadata becomes true if the info dialog
        // was open or a fetch was in progress.
        if (savedInstanceState != null) {
            // Are we showing track info?
            gettingMetadata = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingMetadata;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Item whose track info was being retrieved
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingMetadata = true;
            }
            // Track info values
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Expandable playlist? Need to show the "refresh" action?
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingMetadata = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay request survives only in this field; autoPlayPending always starts
            // false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its file and a plain one is
        // built from the resource arrays right away. When the manager is busy, its broadcast will
        // deliver the list. In that case a fresh start only works out the flags, and a running
        // expansion shows the spinner.
        if (!Audio73117_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73117_track_types, R.array.Audio73117_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a saved file older than 86400000 ms (24 hours) is not accepted; with
                // the info dialog open or loading, 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingMetadata ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Built synchronously from the four arrays, then shown at once, including any
                // autoplay check.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73117/playlist_490642_529499_73117";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio73117_track_files, R.array.Audio73117_track_titles,
                        R.array.Audio73117_track_descriptions, R.array.Audio73117_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73117_track_types, R.array.Audio73117_track_files);
            }
            if (Audio73117_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume control through physical buttons should control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad container inside the content layout; onDelayedAdLoad retries the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display may be null, so the rotation stays -1 then.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply toolbar colors
        applyColors(-1);
    }

    /**
     * The info dialog inflates its view once and keeps it in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads scroll from. OK and cancel both clear showingTrackInfo.
     * The progress dialog's cancel listener stops the fetch and removes the dialog only while a
     * loader exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingLoader != null) {
                                    pendingLoader.cancel(true);
                                    pendingLoader = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds share and refresh; each is kept or removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Does this menu have a refresh item?
        if (needRefresh) {
            // Keeping the refresh item in a field lets updateRefreshMenu and hideRefreshMenu drive
            // its action view later. A spinner requested before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch here keeps its callbacks from posting dialogs to a destroyed
        // activity.
        if (pendingLoader != null) {
            // Cancel any "get track info" task
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        // Sharing prefers the service's now-playing text plus a shareable uri, but the no_track
        // placeholder is never used as a title. Without a service track, the playlist's current
        // item is described; when both are empty, the default-color message is shared.
        if (id == R.id.share) {
            String prefix = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    prefix = getString(R.string.listening_to, title);
                }
                AudioItem serviceItem = audioService.getCurrentItem();
                if (serviceItem != null && serviceItem.isShareable()) {
                    if (prefix.length() > 0) prefix += " ";
                    prefix += serviceItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Describe the currently selected track
                prefix = describeItem(playlist.getCurrentItem());
            }
            String listeningTo = prefix.length() == 0
                    ? getString(R.string.listening_to, AppColors.getColorName(this, defaultColor))
                    : prefix;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            // Scrolls only to a valid current index; otherwise a toast says there is no current
            // track.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                recyclerView.scrollToPosition(playlist.getCurrentIndex());
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_all) {
            // Repeat choices from the options menu apply and count as handled only when a playlist
            // exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh) {
            // Save playback state and expand the playlist
            savePlaybackState();
            // The list position and player state are saved first, so the rebuilt list can scroll
            // back. The expansion then runs and is logged.
            expandPlaylist();
            // Analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio73117");
            Analytics.trackEvent("Audio", "Refresh", null);
            handled = true;
        }
        return handled
                ? true
                : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here stores the list position every time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text only for a non-empty value and hides all three
                    // otherwise. An empty title falls back to track_has_no_title.
                    if (titleText != null) {
                        titleText.setText((infoTitle != null && infoTitle.length() > 0)
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View textView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView metaText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (textView != null) textView.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (metaText != null) {
                            metaText.setText(infoArtist);
                            metaText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textView != null) textView.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (metaText != null) metaText.setVisibility(View.GONE);
                    }
                    // Album
                    textView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    metaText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (textView != null) textView.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (metaText != null) {
                            metaText.setText(infoAlbum);
                            metaText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textView != null) textView.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (metaText != null) metaText.setVisibility(View.GONE);
                    }
                    // Year
                    textView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    metaText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (textView != null) textView.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (metaText != null) {
                            metaText.setText(infoYear);
                            metaText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textView != null) textView.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (metaText != null) metaText.setVisibility(View.GONE);
                    }
                    // Shoutcast
                    textView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    metaText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (textView != null) textView.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (metaText != null) {
                            metaText.setText(infoShoutcast);
                            metaText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (textView != null) textView.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (metaText != null) metaText.setVisibility(View.GONE);
                    }
                    // Description
                    textView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    metaText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (textView != null) textView.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (metaText != null) {
                            metaText.setText(infoDescription);
                            metaText.setVisibility(View.VISIBLE);

                            // Scroll to the saved Y position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the dialog is laid out;
                                // scrolling earlier would have no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (textView != null) textView.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (metaText != null) metaText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch. A live stream not recorded as failing runs StreamInfoTask2
                // with StreamInfoListener, and a failing one shows empty info at once. Assets are
                // read through an AssetFileDescriptor, and other items run StreamInfoTask. Every
                // path ends in showTrackInfo, directly or through a callback, which closes this
                // dialog.
                AudioItem item = pendingItem;
                if (item != null) {
                    // Get track info for a Shoutcast/Icecast station
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // Listener notified by the task when it is finished
                            StreamInfoListener listener = new StreamInfoListener(item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingLoader = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Listener notified by the task when it is finished
                        MetadataListener listener = new MetadataListener(item);
                        if (item.isAsset()) {
                            // Read the metadata from the local asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingLoader = task;
                            try {
                                String url = item.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + item.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing asset clears the fetch state and still shows the info
                                // dialog without metadata.
                                pendingLoader = null;
                                pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new AssetErrorPoster(item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            pendingLoader = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // A null item can follow a restore without saved state, so the posted runnable
                    // shows an error and closes the progress dialog.
                    if (this.handler != null) {
                        this.handler.post(new NullItemPoster());
                    }

                    // Can't return track info if this dialog is shown without an AudioItem
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored modes each time the menu opens, so
        // changes made from the indicator buttons are reflected.
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, as after an interrupted request, counts as a denial. The
        // track index comes from the stored pending value, and the pending state is cleared for
        // every code.
        boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1:
                if (permissionGranted) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (permissionGranted) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (permissionGranted) {
                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed. EXPANDED re-runs the expansion, SAVED reloads with
        // a 24-hour age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            // Reload or re-expand the playlist depending on the PlaylistManager's status
            PlaylistStatus status = Audio73117_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set during a configuration change; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Uses the same keys that onCreate reads back. The scroll offset is read from the live
        // dialog view only while it is showing.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStarted);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // The START intent only binds; playback is started by the PLAY intents elsewhere.
            bindRequested = true;
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for audio service events
        if (audioReceiver == null) {
            // The local broadcast manager delivers only broadcasts sent within this app process.
            // Each receiver is created once and registered until onStop clears it.
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receiver for ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager receiver; receives playlist loaded/saved broadcasts
        if (playlistReceiver == null) {
            // Receives the load, save, expansion and error results of the requests started by
            // loadPlaylist, expandPlaylist and savePlaylist.
            IntentFilter playlistFilter = new IntentFilter("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs even before the service connects, so the controls start in their reset state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on the way out unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio73117_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested is included so a binding still waiting for its connection is also
        // released.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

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
        // The cached views are dropped so the next start finds them again.
        titleView = null;
        seekBar = null;
        // The blinking stops; onServiceConnected starts it again when paused.
        stopBlinking();

        hideRefreshMenu();
        // Pairs with the bind in onStart; caching actions fall back to intents until the next
        // connection.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int lightMutedColor,
                                        final int lightVibrantColor) {
        // -1 means no swatch: the background stays, and applyColors falls back to the theme when
        // it receives -1.
        if (lightMutedColor != -1) {
            toolbarColor = lightMutedColor;

            // Adjust the audio controls' background color, too
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(lightVibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared failure path: closes the progress dialog and shows the info dialog with empty
     * metadata, so title and description still appear.
     */
    private final class AssetErrorPoster implements Runnable {
        AudioItem item;

        private AssetErrorPoster(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // The asset could not be read; show the track info without metadata
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showTrackInfo(this.item, StreamInfo.empty());
        }
    }

    private final class NullItemPoster implements Runnable {

        @Override
        public final void run() {
            Toast.makeText(
                    Audio73117.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();

            // Can't return track info if this dialog is shown without an AudioItem
            removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Callback for non-stream fetches. A status message is shown as a toast and then the info
     * dialog is shown without metadata. A cancel or a result also ends in showTrackInfo, with a
     * null result replaced by empty metadata.
     */
    private final class MetadataListener implements TrackInfoTask2.Callback {
        final AudioItem item;

        private MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onStatusUpdate(final String result) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (result != null) {
                        Toast.makeText(
                                Audio73117.this,
                                result,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    // Posted again so the info dialog is shown after the toast has been queued on
                    // the same thread.
                    handler.post(new AssetErrorPoster(item));
                }
            });
        }

        @Override
        public void onCanceled() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showTrackInfo(item, StreamInfo.empty());
        }

        @Override
        public void onTrackInfo(StreamInfo streamInfo) {
            showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
        }
    }

    /**
     * Receives live stream results. Unlike MetadataListener, a status message or a bad status page
     * also records the URL as failing.
     */
    private final class StreamInfoListener implements TrackInfoTask2.Callback {
        final AudioItem target;

        private StreamInfoListener(AudioItem target) {
            this.target = target;
        }

        @Override
        public void onStatusUpdate(final String status) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (status != null) {
                        Toast.makeText(
                                Audio73117.this,
                                status,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    // Remember the page that could not be read
                    lastBadHtml = target.uri;
                    // Because lastBadHtml now equals this uri, isNewBadHtml returns false for it,
                    // and the next info request shows the dialog at once without querying the
                    // stream.
                    handler.post(new AssetErrorPoster(target));
                }
            });
        }

        @Override
        public void onCanceled() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showTrackInfo(target, StreamInfo.empty());
        }

        @Override
        public void onTrackInfo(StreamInfo result) {
            showTrackInfo(target, result != null ? result : StreamInfo.empty());
        }

        @Override
        public void onBadHtml(String html) {
            // Records whatever value the task reports, which isNewBadHtml later compares against
            // item URIs.
            lastBadHtml = html;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the "set" nor the "error" broadcast triggers any action here
            if (!"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syteza.twiy6.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED install the new list with the stored modes,
     * pass it to the service, redraw the list and icons, and start blinking if it is paused.
     * LOADED also saves the list again. NOT_LOADED triggers an expansion, and an ERROR_EXPANDING
     * status hides the spinner. The status string goes through valueOf, so an unknown value
     * throws.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service's playlist missing or the same as this one?
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // serviceHasPlaylist was computed against the old playlist, before the field is
                // replaced, so it reflects whether the service was playing this screen's list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio73117_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Hands the new instance to the service directly as well, when it had no list
                    // or the old one.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the UI to reflect changing controls
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from its XML arrays
                expandPlaylist();
                return;
            }
            if ("com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service's playlist missing or the same as this one?
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same steps as LOADED, except the list is not saved here and the refresh spinner
                // is hidden afterwards.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73117_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh progress
                hideRefreshMenu();
                return;
            }
            if (!"com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syteza.twiy6.Audio73117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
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

    /**
     * Broadcasts are ignored unless the service plays this playlist. Preparing shows the new title
     * and resets the time. Stopped clears the title and times, and Playing does a full refresh.
     * Paused starts blinking. After any state change, the list redraws so the row markers update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop, but the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a non-placeholder title is
                // blanked instead of being replaced.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title until a later state change or a
                // refreshPlaybackUi call rewrites it.
                final String message = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show the error text in place of the track title
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the playlist in the background and returns whether
     * anything changed. "Kept offline" flags survive only on Wi-Fi with the file on disk.
     * Downloaded items are promoted to kept or reset to NONE. With a network, queued items start
     * downloading. PLAYING or STREAMING marks are stopped on any item that is not the service's
     * current one. onPostExecute redraws the list when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73117 audio;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean refresh = false;
            if (audio.playlist != null && audio.cacheService != null) {
                boolean keep = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();

                // Does an Audio service exist?
                if (audio.audioService != null) {
                    // Outside this playlist, the current item is an empty item, so no row counts
                    // as current.
                    boolean isPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylist
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(playingItem);
                            if (audio.cacheService.hasItem(url)) {
                                // The item is in cache; check its state
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                // The flagged and downloaded checks run before the state checks,
                                // so one item can both lose its flag and be marked STOPPED in a
                                // single pass.
                                if (cacheItem.cached) {
                                    // Flagged to be kept offline; reset the flag if its file is not available
                                    if (!(keep && audio.hasCachedFile(cacheItem.fileName))) {
                                        audio.cacheService.setItemFlag(url, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    // Item is queued for download; start downloading it
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Queued items start only with a network and only when
                                        // cacheable and not live streams.
                                        audio.cacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !currentItem)) {
                                    // Marked as playing, but it is not the service's current item
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Neither state skips it without setting
                            // refresh.
                            if (isPlaylist && currentItem) {
                                // Mirror the service's playback state on the current item
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
                else {
                    // Check each cached item and make sure its status is accurate
                    int count = audio.playlist.size();
                    // Without a service, only the flag and downloaded checks run; items already
                    // kept offline with their file present are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keep && audio.hasCachedFile(cacheItem.fileName)) {
                                        // Flagged to be kept offline and cached: nothing to do
                                        continue;
                                    }
                                    audio.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.cacheService;
            }
            // The Boolean is unboxed in onPostExecute, which redraws only if the task was not
            // cancelled and the list view still exists.
            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!isCancelled() && refresh && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
