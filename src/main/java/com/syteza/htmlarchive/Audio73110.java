/*
 * Runs one audio screen. It lists the tracks of a playlist in a RecyclerView under a bar with
 * play, pause, previous, next, shuffle and repeat controls, and it leaves playback to a bound
 * AudioService and caching to a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers. Broadcasts from the service and from the playlist manager then update
 * the bar and the list, and onStop saves, unbinds and unregisters. The playlist is either built at
 * once from string-array resources or, when expandable, loaded or expanded by
 * Audio73110_PlaylistManager, which hands the result back through its static current playlist.
 * Shuffle and repeat modes are kept in a shared-preferences file and copied onto both the screen's
 * playlist and the service's playlist.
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
import com.syteza.htmlarchive.Playlist.AdvanceReason;
import com.syteza.htmlarchive.Playlist.PlaylistExpander;
import com.syteza.htmlarchive.Playlist.PlaylistSource;
import com.syteza.htmlarchive.Playlist.RepeatMode;
import com.syteza.htmlarchive.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and both TrackListAdapter callbacks, which is why
 * refreshAdapter passes this activity three times when it creates the adapter.
 */
public class Audio73110 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Background pass that compares each playlist track's cache record with the files on disk and
     * with the service's playback state. It returns true when any record was rewritten, so that
     * onPostExecute knows the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... nothing) {
            boolean updated = false;

            if (playlist != null && audioCacheService != null) {
                // The file-existence checks below run only while NetworkState.isWifi() returns
                // true. When it returns false, downloadComplete stays false, so a flagged record
                // loses its flag and a DOWNLOADED record is reset to NONE.
                boolean networkAvailable = NetworkState.isWifi();
                // Queued downloads are handed back to the cache service only while
                // NetworkState.isConnected() returns true.
                boolean downloadsEnabled = NetworkState.isConnected();

                if (audioService != null) {
                    // A track only counts as current when the service is on this same playlist.
                    // Otherwise each track is compared with AudioItem.empty().
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =  isPlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = playlist.size();
                    for (int idx = 0; idx < size; ++idx) {
                        // Checking isCancelled on each pass lets cancel(true) from onStop end the
                        // loop between two tracks.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(idx);
                        // A null slot is skipped and the loop goes on with the next index.
                        if (item == null)
                            continue;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Delete obsolete cache entries
                        String fromUri = item.uri;
                        // A track with no cache record skips the record checks and only reaches
                        // the current-item update further down.
                        if (audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // A flagged record keeps its flag only if a file exists at the path
                            // the cache service builds from fileName. A null or empty fileName
                            // counts as missing.
                            if (cacheItem.cached) {
                                boolean downloadComplete = false;

                                if (networkAvailable && audioCacheService != null) {
                                    String fileSpec = cacheItem.fileName;
                                    if (fileSpec != null && fileSpec.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileSpec));
                                        downloadComplete = file.exists();
                                    }
                                }

                                if (!downloadComplete) {
                                    audioCacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            }
                            else {
                                // An unflagged record in DOWNLOADED state is settled either way:
                                // it is flagged when the file exists and reset to NONE otherwise.
                                // Both outcomes count as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadComplete = false;

                                    if (networkAvailable && audioCacheService != null) {
                                        String fileSpec = cacheItem.fileName;
                                        if (fileSpec != null && fileSpec.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(fileSpec));
                                            downloadComplete = file.exists();
                                        }
                                    }

                                    if (downloadComplete)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }

                            // Update inconsistent status
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED record is passed to downloadItem again, provided the track
                            // is cacheable and not a live stream. This restart does not set
                            // updated.
                            if (downloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadItem(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark is kept only for the service's
                                // current item on this playlist. On any other track it is moved to
                                // STOPPED.
                                if (!isPlaylist || !isCurrentItem) {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Update current item
                        if (isPlaylist && isCurrentItem) {
                            // Runs for the service's current item whether or not it had a cache
                            // record, so the live service state overrides anything set above.
                            // Playing sets STREAMING or PLAYING, paused sets PAUSED, and any other
                            // state leaves the record as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound AudioService only the record-versus-file checks run. No
                    // playback status is written and QUEUED records are not restarted.
                    int size = playlist.size();
                    for (int idx = 0; idx < size; ++idx) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(idx);
                        if (item == null)
                            continue;

                        String fromUri = item.uri;
                        if (audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean downloadComplete = false;

                                if (networkAvailable && audioCacheService != null) {
                                    String fileSpec = cacheItem.fileName;
                                    if (fileSpec != null && fileSpec.length() > 0) {
                                        File file = new File(audioCacheService.getFilePath(fileSpec));
                                        downloadComplete = file.exists();
                                    }
                                }

                                if (!downloadComplete) {
                                    audioCacheService.setItemFlag(fromUri, false);
                                    updated = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadComplete = false;

                                    if (networkAvailable && audioCacheService != null) {
                                        String fileSpec = cacheItem.fileName;
                                        if (fileSpec != null && fileSpec.length() > 0) {
                                            File file = new File(audioCacheService.getFilePath(fileSpec));
                                            downloadComplete = file.exists();
                                        }
                                    }

                                    if (downloadComplete)
                                        audioCacheService.setItemFlag(fromUri, true);
                                    else
                                        audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one record was rewritten, including in a pass that was cut short
            // by cancellation.
            return updated;
        }
    }

    /**
     * Updates the player bar from AudioService's local broadcasts. Each broadcast is dropped while
     * the service is not on this screen's playlist, so playback started elsewhere does not move
     * this seek bar or change this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws if the STATE extra is missing or names no constant.
                switch (PlaybackState.valueOf(stateString)) {
                    // Playing re-reads position and duration through refreshPlayerUi, which also
                    // starts the one-second progress polling, and then stops any pause blinking of
                    // the current-time text.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showLoadingIndicator();
                        break;
                    // Paused makes the current-time text blink through blinkHelper until a later
                    // state calls showLoadingIndicator.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    // Preparing shows the pause button at once and resets the position to zero, so
                    // the bar stops showing the previous track's time.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        showLoadingIndicator();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped looks the seek bar up again because onStop clears the field. The
                    // title is blanked only when it is not already the no-track text, so that text
                    // is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showLoadingIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every handled state change redraws all rows, so the per-track playing marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0. The value goes straight into the
                    // seek bar and through TimeFormatter, the same path progressUpdater takes.
                    int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // while the service is stopped and the title is not already the no-track text, as
                // in the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                      audioService.getState() == PlaybackState.Stopped &&
                      statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the requests that loadPlaylist, expandPlaylist and savePlaylist send
     * to Audio73110_PlaylistManager. The playlist itself comes from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaylist is worked out before the field is replaced, so the service's playlist
                // is compared with the old screen list. A service with no playlist at all counts
                // as a match and therefore adopts the loaded one.
                boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes stored in preferences override whatever modes the loaded playlist
                // carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73110_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is already the loaded list when attachPlaylistToService runs, so
                    // that method's check against playlist compares the service list with the
                    // loaded one.
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back. savePlaylist also sets it as the
                    // manager's current playlist.
                    savePlaylist();
                    // startIndex is reset here only when isPlaylist held. attachPlaylistToService
                    // has already handed the list to any bound service.
                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // A paused service on this list makes the time text blink again, because
                    // refreshPlayerUi does not start the blinker.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that fails, or finds the file too old, falls back to expanding the
                // playlist from resources. This shows the refresh progress until PLAYLIST_EXPANDED
                // or an ERROR_EXPANDING status arrives.
                expandPlaylist();
            }
            else if ("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED but without a save, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio73110_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when the manager has no playlist to hand
                // over.
                hideRefreshProgress();
            }
            else if ("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only an
                // expanding error changes the screen, by hiding the refresh progress.
                String statusCodeString = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts. Neither outcome changes the
     * screen.
     */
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
     * Set in onServiceConnected from the binder and cleared only in onDestroy. Most methods test
     * it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and reset in onStop, where audioCacheService is also set
     * back to null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bind that was sent but may not be connected yet, so onStart
     * does not bind twice and onStop still knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These switches decide whether the share icon and the four share and sound entries of the
     * context menu appear. Each starts true and no method in this class assigns them.
     */
    private boolean shareIconEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up again in refreshPlayerUi and cleared in onStop. Receivers and progressUpdater test
     * it for null, so while it is cleared they skip the seek bar.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by each blinkHelper tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * defaultColor tints the main controls and the indicators of enabled modes, and activeColor
     * tints the indicators of disabled modes. applyThemeColors recomputes both from the toolbar
     * theme or from a swatch.
     */
    private int defaultColor = -536870913;
    private int activeColor = -536870913;
    /**
     * The toolbar refresh item, whose expanded action view serves as progress. It stays null until
     * the menu is built and when needRefreshAction drops the item.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady remembers a refresh that began before the menu existed, so
     * onCreateOptionsMenu can show its progress later. needRefreshAction keeps or removes the
     * refresh item. Both fields survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Starts at -1 and is replaced in onCreate with AppColors.getDefaultColor. Share texts fall
     * back to this colour's name.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * The list shown on screen. It can be a different object from the service's playlist even when
     * isSamePlaylist matches, and onServiceConnected then replaces it with the service's object.
     */
    private Playlist playlist;
    /**
     * True when the track resources are expanded by the playlist manager instead of being built
     * directly. Set in onCreate, restored from saved state and read by onRestart and onStop.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    private TrackInfoTask metadataTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Marks that the first track should start once both the playlist and the service are ready.
     * refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Created with the thread that builds the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The track-info fields below are copied into and out of the saved-state bundle, so dialog 2
     * can be rebuilt with the same texts and scroll position after recreation.
     */
    boolean showingTrackInfo;
    AudioItem itemForInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    TrackInfoTask2 infoTask;
    /**
     * Written by the stream info task's onBadHtml callback and kept across recreation under
     * LastBad7Html. isNewBadHtml compares stream URIs with it.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * pendingPermissionCode (1 ringtone, 2 notification, 3 alarm) and pendingPermissionTrack carry
     * the chosen action and track through the permission dialogs and the settings screen. -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The inflated track-info layout of dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View dialogView;
    private int displayRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra. It plays once both the
     * service and the playlist are ready and is then set back to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Class-wide state, set once in the static block when the class loads. isParentReachable uses
     * parentHelper.
     */
    private static AndromoActivity.ParentChecker parentHelper;
    private static boolean enabled;

    static {
        enabled = true;
        parentHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Each BlinkTimer tick toggles the current-time text, which makes it blink while paused.
     * showLoadingIndicator stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reschedules itself one second later only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // The next tick is posted through the seek bar. Once onStop clears seekBar, the
                // next tick skips the update and does not reschedule.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Binding completes asynchronously, so onServiceConnected is where the service's playlist and
     * the screen's playlist are matched up and any pending auto-play starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes from the binder's serviceReference. The steps below check
            // audioService before they use it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist tempPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty list of the same playlist, the screen
                // adopts the service's object, so both share one current index and one order. When
                // the service has no list or an empty one, it gets the screen's list. A non-empty
                // list of another playlist is left in place.
                if (tempPlaylist != null && tempPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An auto-play track from the launching intent wins over a pending refresh.
                // Whichever one applies is used up here.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * onStart binds again on every start, so both calls below run each time the screen returns.
     * They select audio_cache.dat and then call mergeAndDelete with this screen's own
     * Audio73110_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio73110_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheServiceBound = false;
            metadataTask = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the key "material".
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Builds the options menu. Without needRefreshAction the refresh item is removed and
     * refreshItem cleared, so hideRefreshProgress and updateRefreshItem leave the toolbar alone. A
     * refresh that started before the menu existed shows its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share icon enabled, the share item is shown as an action with
        // SHOW_AS_ACTION_ALWAYS and the black share icon. Otherwise the item is removed.
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display and checks the submenu entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeMenu != null) {
                    ShuffleMode shuffleMode = getShuffleMode();
                    int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                    MenuItem item = shuffleModeMenu.findItem(itemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
                if (repeatModeMenu != null) {
                    int itemId = R.id.repeat_mode_off;
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                        default:
                            break;
                    }

                    MenuItem item = repeatModeMenu.findItem(itemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled go on to the base class. The shuffle entries change the mode but
     * leave handled false, and the repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Scrolls to the playlist's current index when it is valid. Otherwise a long toast
            // says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Saves the list position and playback state first, so that refreshAdapter can scroll
            // back to the saved row when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73110");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The share text prefers the service's now-playing text and its item's shareable URI.
            // Without a track it describes the playlist's current item, and as a last resort it
            // names the accent colour. For example, now-playing "Song" with a shareable item gives
            // listening_to("Song"), a space and the item URI.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(
                            getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent as the service's own stop action through startService, the same path
            // the pause and play buttons use.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item carries the track index as its item id and the action as its group id,
        // as added in onCreateTrackContextMenu. An id of NO_POSITION is passed to the base class.
        int trackNumber = item.getItemId();
        if (trackNumber == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 14 and 15 both play the track at the chosen index.
            case 14:
            case 15:
                playTrackAt(trackNumber);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73110");
                break;
            // Group 16 pauses and group 17 stops, but only when the track is the current one of
            // the playlist the service is on. Otherwise nothing happens.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, Audio73110.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio73110.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Group 18 rewinds. The service's current track seeks to 0 and passes 0 to
            // setProgress2 for its URI. Any other track only gets the setProgress2 call, and only
            // while the cache service is bound. The list is redrawn when either path ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                        }

                        handled = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackNumber), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the track's cache entry. It goes through the bound cache service,
            // or through a DELETE intent carrying the URI when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and plays it when the download ends.
            // The cache service gets a PendingIntent for the PLAY action with the track index,
            // playlist id and manager prefix, plus a nested PendingIntent that reloads the saved
            // playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Android treats PendingIntents with equal intents and equal request codes
                        // as one, and extras do not count toward equality. Fresh codes from
                        // RequestCodes.next keep this PLAY intent and the nested LOAD intent from
                        // replacing earlier ones.
                        int id = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playbackIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this,
                                AudioService.class);
                        playbackIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackNumber);
                        playbackIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playbackIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playbackIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73110_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio73110_PlaylistManager.createLoadIntent(this,
                                "Audio73110_playlist.json");
                        playbackIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playbackPending = PendingIntent.getService(this, id, playbackIntent, 0);
                        // A null PendingIntent ends the action with a toast, yet the item is still
                        // reported as handled.
                        if (playbackPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download starts directly. Otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY true and
                        // the playback PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playbackPending);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", playbackPending);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio73110");
                    }
                }
                break;
            // Group 12 only downloads a cacheable, non-live track. When sent by intent, AUTOPLAY
            // is false and no playback intent is attached.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Write access
            // to system settings comes first. Without it the user is sent to the settings screen,
            // and onActivityResult then continues with the storage permission step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, trackNumber);
                    else
                        requestWriteSettingsPermission(1, trackNumber);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, trackNumber);
                    else
                        requestWriteSettingsPermission(2, trackNumber);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, trackNumber);
                    else
                        requestWriteSettingsPermission(3, trackNumber);
                }
                break;
            // Group 4 shares the track's listening text. An empty text is replaced by the accent
            // colour's name, and a missing item or playlist shows a toast instead.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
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
                    }
                }
                break;
            // Group 13 cancels a download, but only through a bound cache service. Without one
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Group 6 stores the item in itemForInfo and opens dialog 3, whose preparation starts
            // the info lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        itemForInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                // Groups not listed go to the base class. Every listed group returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list and restores the saved dialog and refresh state. It then
     * starts a load of the saved playlist or builds the playlist straight from resources. When the
     * manager is already loading or expanding, no new request is sent and only the progress is
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73110_activity_title);

        // Inflates the controls layout into the stub. If inflation yields no view, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control found in the layout gets this activity as its click listener. A control
        // missing from the layout is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in the layout. Its adapter is attached later, in refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an accent colour not yet chosen.
        if (accentColor == -1)
            accentColor = AppColors.getDefaultColor(this);

        // Restore from saved instance
        boolean showingTrackInfoInstance = false;
        // Restores what onSaveInstanceState wrote. A saved itemForInfo means an info lookup was
        // running, which counts as showing track info when the load age is chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            itemForInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoInstance = itemForInfo != null ? true : showingTrackInfoInstance;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title appears at once, before any service state is known.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // Checking isLoadingOrExpanding keeps a second load from starting after recreation while
        // the manager is still working.
        if (!Audio73110_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73110_track_types,
                  R.array.Audio73110_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved file may be up to 86,400,000 ms (24 hours) old. A max age of 0 is
                // passed instead when track info is showing or was being fetched before
                // recreation.
                long maxAgeMilliseconds = !showingTrackInfo && !showingTrackInfoInstance ?
                        86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // A non-expandable playlist is built at once from the four string arrays, with the
                // stored shuffle and repeat modes, and shown straight away.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio73110/playlist_490642_529499_73110";
                expander = expander.addTracks(this,
                      R.array.Audio73110_track_files,
                      R.array.Audio73110_track_titles,
                      R.array.Audio73110_track_descriptions,
                      R.array.Audio73110_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability again, and after
            // recreation the restored values stand. An expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73110_track_types,
                      R.array.Audio73110_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio73110_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);

        // The rotation is stored only when a default display is available. Otherwise it stays -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colours from the toolbar theme rather than from a
        // swatch.
        int colorResourceId = -1;
        applyThemeColors(colorResourceId);
    }

    /**
     * Loads the ad into the same container again when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main must provide the recycler, the music_controls stub, the seekbar and
     * contentAdLayout that this class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info, refresh and title state that onCreate reads back, under the same
     * keys. A key renamed here must be renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (itemForInfo != null)
            outState.putParcelable("GettingTrackInfo", itemForInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the dialog only while track info is showing. Otherwise
        // no TrackInfoScrollY is written, and onCreate reads its default of 0.
        View scrollView = showingTrackInfo && dialogView != null ?
                dialogView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dispatches the player-bar buttons. Play, pause and stop send service actions through
     * startService. Previous and next go to the service only when it is on this playlist, and
     * otherwise they just move the screen playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                // Play hands the screen's playlist to the service and starts at its current index,
                // or at 0 without a playlist. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73110");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Without the service on this playlist, previous only changes which row is
                // current. No playback starts.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new mode.
            case R.id.indicator_shuffle:
            {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for the new mode.
            case R.id.indicator_repeat:
            {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to an expandable playlist, the manager's last status picks the refresh. EXPANDED
     * runs the expansion again, SAVED reloads the file if it is under 24 hours old, and other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus statusCode = Audio73110_PlaylistManager.readStatus(this);
            if (statusCode == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (statusCode == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state on every pause, so refreshAdapter can scroll back
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Binds both services and registers the three receivers. Each receiver field also serves as a
     * registered flag, so a repeated onStart does not register twice. onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(Audio73110.this);

        // The bind intent carries the START action and player type 0. serviceBindRequested is set
        // first, so an onStop before the connection arrives still unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the bar from whatever service state exists now. An unbound service shows the
        // no-track state until onServiceConnected refreshes the bar again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding it. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers, so no broadcast
     * reaches the screen while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio73110_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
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

        // Clearing the cached views makes setTrackTitle and refreshPlayerUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        // The blinking stops; onServiceConnected starts it again when paused.
        showLoadingIndicator();
        hideRefreshProgress();
        // onStart binds the cache service on every start, so it is unbound on every stop as well.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
    }

    /**
     * Cancels a running track-info task and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        itemForInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 match the ringtone, notification and alarm actions, and a grant sets
     * the sound for pendingPermissionTrack. A denial or an empty result does nothing. The pending
     * state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Dialog 2 shows track info in dialogView and clears showingTrackInfo on OK or cancel. Dialog
     * 3 is the indeterminate progress shown during the lookup, and cancelling it stops the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                dialogView = LayoutInflater.from(Audio73110.this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio73110.this)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled and the dialog removed only while a task is
                        // running. With no task, the cancel just closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            itemForInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 fills its rows from the track fields and hides the heading, rule and text of each
     * empty field. Dialog 3 starts the lookup for itemForInfo, using a stream task, an asset task
     * or a URI task depending on the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled when track info is not marked as showing or the dialog layout
                // is gone.
                if (!showingTrackInfo || dialogView == null)
                    break;

                TextView dialogTextView = (TextView)dialogView.findViewById(R.id.title_text);
                if (dialogTextView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                            getString(R.string.track_has_no_title);
                    dialogTextView.setText(title);
                }

                View dialogHeadingView = dialogView.findViewById(R.id.artist_heading);
                View dialogLineView = dialogView.findViewById(R.id.artist_line);
                dialogTextView = (TextView)dialogView.findViewById(R.id.artist_text);
                String text = trackArtist;
                if (text != null && text.length() > 0) {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(text);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.GONE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }

                dialogHeadingView = dialogView.findViewById(R.id.album_heading);
                dialogLineView = dialogView.findViewById(R.id.album_line);
                dialogTextView = (TextView)dialogView.findViewById(R.id.album_text);
                text = trackAlbum;
                if (text != null && text.length() > 0) {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(text);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.GONE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }

                dialogHeadingView = dialogView.findViewById(R.id.year_heading);
                dialogLineView = dialogView.findViewById(R.id.year_line);
                dialogTextView = (TextView)dialogView.findViewById(R.id.year_text);
                text = trackYear;
                if (text != null && text.length() > 0) {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(text);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.GONE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }

                dialogHeadingView = dialogView.findViewById(R.id.shoutcast_heading);
                dialogLineView = dialogView.findViewById(R.id.shoutcast_line);
                dialogTextView = (TextView)dialogView.findViewById(R.id.shoutcast_text);
                text = trackShoutcast;
                if (text != null && text.length() > 0) {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(text);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.GONE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }

                dialogHeadingView = dialogView.findViewById(R.id.description_heading);
                dialogLineView = dialogView.findViewById(R.id.description_line);
                dialogTextView = (TextView)dialogView.findViewById(R.id.description_text);
                text = trackDescription;
                if (text != null && text.length() > 0) {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.VISIBLE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setText(text);
                        dialogTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView)dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (dialogHeadingView != null) {
                        dialogHeadingView.setVisibility(View.GONE);
                    }
                    if (dialogLineView != null) {
                        dialogLineView.setVisibility(View.GONE);
                    }
                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
            {
                final AudioItem item = itemForInfo;
                if (item != null) {
                    // For a live stream, the stream query runs only when the URI differs from the
                    // last one that returned bad HTML. A repeat of that URI shows the item's own
                    // title and description at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            itemForInfo = item;

                            TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onBadHtml(String html) {
                                    lastBadHtml = html;
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        itemForInfo = item;

                        TrackInfoTask2.Callback listener = new TrackInfoTask2.Callback() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset tracks are opened from the app's assets. If that fails, the error
                        // is printed and the dialog still opens, posted through the handler, with
                        // empty stream info.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String localPath = item.uri;
                                String fileSpec = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set. For example, folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (fileSpec != null && !"".equals(fileSpec)) {
                                    localPath = fileSpec + "/" + localPath;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(localPath);
                                assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                infoTask = null;
                                itemForInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other tracks are read by StreamInfoTask from their URI.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without an item, the progress dialog is removed by a posted runnable after
                    // this preparation returns, and the failure is tracked.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }

                    String category = "Audio";
                    String event = "Show Track Info";
                    String title = "Error (AudioItem null)";
                    Analytics.trackEvent(category, event, title);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, in the activity's private
     * preferences. The playlist's player state and current index are stored too when a playlist
     * exists. commit writes them synchronously.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            // Save current position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int trackNumber) {
        // A negative position, such as NO_POSITION, is ignored.
        if (trackNumber < 0)
            return;

        playTrackAt(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73110");
    }

    /**
     * Builds the menu for a valid track index. Item ids carry the track index and group ids the
     * action that onContextItemSelected switches on. The info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the screen playlist's current index, then asks the service to play that index with
     * this playlist. The item is looked up through the adapter, so nothing is sent when there is
     * no adapter, no item at that position or no bound service.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            int playableTrackNumber = trackNumber;
            playlist.setCurrentIndex(playableTrackNumber);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNumber);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // titleView is cleared so the next setTrackTitle looks the view up again. If the
            // service is not bound yet, binding with the play intent lets onServiceConnected
            // refresh the bar.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * A swatch colour other than -1 also paints the background of the music controls. The tint
     * colours are then worked out again from colorResourceId.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int colorResourceId) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(colorResourceId);
    }

    /**
     * With swatchColor -1, defaultColor becomes the contrast colour of the toolbar theme's colour
     * when the theme attribute resolves, and otherwise keeps its value. Any other swatchColor is
     * used directly. activeColor is then the inactive shade of defaultColor against the toolbar
     * background.
     */
    private void applyThemeColors(int swatchColor) {
        int color;
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
                defaultColor = themeColor;
            }
        }
        else {
            defaultColor = swatchColor;
        }

        // The indicators start in activeColor until updateShuffleIndicator and
        // updateRepeatIndicator mark an enabled mode with defaultColor.
        activeColor = defaultColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
            activeColor = ThemeUtils.getInactiveColor(backgroundColor, defaultColor);
        }

        ImageView imageView;
        TextView textView;

        // Apply to music controls
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            color = defaultColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            color = defaultColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            color = defaultColor;
            textView.setTextColor(color);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            color = defaultColor;
            textView.setTextColor(color);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            color = defaultColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            color = defaultColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Apply to media indicators
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            color = activeColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            color = activeColor;
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            color = defaultColor;
            textView.setTextColor(color);
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the item is found, it is
     * not a live stream, and, for a ringtone, that telephony exists. Each failure shows a toast.
     * The work goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackNumber, int type) {
        boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!storageReady) {
            String typeString = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeString = getSoundTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream,
                            typeString);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Example: title "Song", artist "A", year "2000", no album and a shareable URI u give "Song
     * (A, 2000) u", which is then wrapped in listening_to. Without a title, the URI alone is used.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String textUrl = item.uri;
            String textTrack = item.title;

            if (textTrack != null && textTrack.length() > 0) {
                listeningText = textTrack;

                String textArtist = item.artist;
                String textAlbum = item.album;
                String textYear = item.year;

                boolean hasArtist = textArtist != null && textArtist.length() > 0;
                boolean hasAlbum = textAlbum != null && textAlbum.length() > 0;
                boolean hasYear = textYear != null && textYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";

                    if (hasArtist) {
                        listeningText += textArtist;

                        if (hasAlbum) {
                            listeningText += ", " + textAlbum;
                        }
                        if (hasYear) {
                            listeningText += ", " + textYear;
                        }
                    }
                    else if (hasAlbum) {
                        listeningText += textAlbum;

                        if (hasYear) {
                            listeningText += ", " + textYear;
                        }
                    }
                    else if (hasYear) {
                        listeningText += textYear;
                    }

                    listeningText += ")";
                }

                if (item.isShareable()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item.uri;
                }
            }
            else {
                if (textUrl != null && textUrl.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // The wrap is applied even to an empty text, for example for a null item.
        listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    /**
     * Looks the view up once and keeps it. A view missing from the layout is ignored.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time view.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no-track
     * checks follow the last requested title. titleView is looked up again after onStop or
     * playTrackAt clear it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73110.PlaylistManager.action.LOAD",
                null, this, Audio73110_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                "Audio73110_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current playlist, so that is set before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73110.PlaylistManager.action.SAVE",
                null, this, Audio73110_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                "Audio73110_playlist.json");
        Audio73110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built without addTracks, carrying path, source, modes and
     * owner. The four resource array ids are passed so the manager can build the tracks and save
     * the file afterwards. The refresh progress stays until PLAYLIST_EXPANDED or an expanding
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73110.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73110_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio73110/playlist_490642_529499_73110";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73110_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73110_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73110_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73110_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73110_track_types);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                "Audio73110_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queueing several toasts.
     * Null or empty text shows nothing.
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

    /**
     * Collapses the refresh item's action view if the menu has been built, and drops any deferred
     * start.
     */
    private void hideRefreshProgress() {
        MenuItem refresh = refreshItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refresh);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view to show progress. When the item does not exist yet,
     * it sets startProgressWhenReady so onCreateOptionsMenu can show the progress later.
     */
    private void updateRefreshItem() {
        boolean startLater = false;

        MenuItem refresh = refreshItem;
        if (refresh != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refresh);
        }
        else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Stops the blinking and leaves the time text visible. Does nothing until the time view has
     * been looked up.
     */
    private void showLoadingIndicator() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. With a bound service it plays the auto-play track or, when
     * pendingRefresh is set, the first track, but only if the service is stopped or paused on
     * another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio73110);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this playlist is left alone, while one paused on
                // another playlist plays the track. Either way the auto-play index is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without an auto-play track or a pending refresh, the method returns here and
                // pendingRefresh is not touched.
                if (!pendingRefresh)
                    return;

                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
                    playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service list does not match the screen list but is the same playlist as the new
        // one, the service's track position is carried over. It is the service list's current
        // index when that item is the service's current item, and otherwise the item's index in
        // the new list by indexOf, then by indexOfUri. An invalid index leaves the new list's
        // index alone. A different playlist in the service returns without any hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file, apart from the activity's own
     * preferences, which hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.syteza.twiy6.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * SEQUENTIAL, and any other value, sets the shuffle icon tinted with activeColor. SHUFFLE only
     * re-tints the current icon with defaultColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins, and it defaults to SEQUENTIAL when unset. valueOf throws
     * for a stored name that matches no constant. The playlist, service and SEQUENTIAL fallbacks
     * apply only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, shuffling each on
     * SHUFFLE. The indicator, the stored preference and an optional toast follow.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist tempPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        tempPlaylist = null;
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = mode;

            // The service list is shuffled again only when hasSameOrder reports that its order
            // differs from the screen list's, or when there is no screen list.
            if (mode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !tempPlaylist.hasSameOrder(playlist) : true)) {
                tempPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unlisted value, shows the repeat icon in activeColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in defaultColor. In ALL_TRACKS the
     * second setColorFilter replaces the primary-colour filter set just before.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                default:
                case OFF: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(drawable);
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE, which defaults to OFF. It has the same valueOf rule and the same
     * null-prefs fallbacks as getShuffleMode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The service is told the mode directly and the screen playlist's field is set. The committed
     * preference is what getRepeatMode returns afterwards.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the action and track, then acts at once if WRITE_EXTERNAL_STORAGE is held. Otherwise
     * it shows a rationale dialog before asking, or asks directly. The answer comes back to
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int trackNumber) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog callback asks with pendingPermissionCode, which still
                                // holds requestCode unless a later request replaced it.
                                ActivityCompat.requestPermissions(Audio73110.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Forgets the running info task and the item it was fetching.
     */
    void resetTrackInfo() {
        infoTask = null;
        itemForInfo = null;
    }

    /**
     * Resets the saved track-info scroll position to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes dialog 2, so its next showDialog creates it afresh.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the lookup state, then posts the UI work to the handler, whose runnables run on the
     * main thread. The posted work closes the progress dialog, builds the title and a stream
     * summary when real info is present, fills the track fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        itemForInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Real info is anything other than the StreamInfo.empty() instance. The !=
                    // test compares references.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = "";
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators and "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title += item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        trackTitle = title;

                        // A non-zero status counts as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += status + lineSeparator;

                        String current = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += current + lineSeparator;

                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += peak + lineSeparator;

                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += maxListeners + lineSeparator;

                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast += bitrate;
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;

                    // Artist, album and year are blanked, so onPrepareDialog hides their rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String category = "Audio";
                    String event = "Show Track Info";
                    String title = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(category, event, title);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the last one reported as bad HTML. With nothing recorded
     * yet, any non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant. Back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Below Build.VERSION_CODES.M no runtime check is made and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Explains the need, then opens the system screen for this app's write-settings access with
     * request code 50, which onActivityResult picks up. Cancel or back clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syteza.twiy6"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Code 50 returns from the write-settings screen. With access now granted, a pending action
     * moves on to the storage permission step. Otherwise the action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionTrack !=
                            -1) {
                        requestStoragePermission(pendingPermissionCode,
                                pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks the seek bar up again and redraws the bar from the service. When the service is on
     * this playlist, it sets max, position, total time and title, starts polling while playing,
     * and lets drags seek. Otherwise the bar is disabled and reset to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when titleView has been
                    // cleared, no title was ever set, or the title is the no-track text.
                    boolean setTitle = titleView == null || statusText == null ? true :
                            statusText.equals(getString(R.string.no_track));
                    if (setTitle) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String timeString = "";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    final int duration = audioService.getDuration();
                    timeString = "";
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. A user drag seeks the service only while
                // it is on this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeString = TimeFormatter.format(progress);
                            setCurrentTime(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                showLoadingIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause shows only while playing and while the service
     * is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        {
            isPlaying = isPlaying && isPlayingThisPlaylist();
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds the same playlist as the screen, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }
}
