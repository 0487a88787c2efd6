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
import android.text.TextUtils;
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

public class Audio73106 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean debugEnabled = true;

    /** A helper to check for the parent activity. */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /** The background color of the music controls. */
    private int toolbarColor;

    /** A RecyclerView that displays the TrackListAdapter. */
    protected RecyclerView recyclerView;

    /** The LayoutManager associated with the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** The Toast that shows status messages. */
    private Toast toast = null;

    /** Set to true when we're waiting for the audio playback service to show up so we can bind to it. */
    private boolean bindRequested = false;

    /** Broadcast receiver that handles the state updates from the audio playback service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver that handles updates from the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast receiver for the results of setting the ringtone. */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast manager that's used to register broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /** The playlist to use. */
    private Playlist playlist;

    /** A Task that syncs the list with the cache service. */
    private Audio73106.CacheSyncTask cacheSyncTask;

    /** A cache task that's dropped when the cache service disconnects. */
    private TrackInfoTask pendingTask;

    /**
     * Set to true while the activity is being recreated for a configuration change.
     */
    private boolean configChangePending;

    /**
     * Highlight and dim colors for the text and icons.
     */
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Both colors are placeholders until applyToolbarColors resolves them in onCreate.
     */
    private int dimColor = 0xDFFFFFFF;

    /**
     * Set to true if we're supposed to automatically play a track as soon as we're bound to the audio playback
     * service.
     */
    private boolean playFirstTrackPending;

    /** The current playlist is expandable. */
    private boolean playlistExpandable;

    /** Set to true when we've bound successfully to the audio playback service. */
    private boolean serviceBound = false;

    /** The audio playback service we're bound to. */
    private AudioService audioService;

    /** The audio cache service we're bound to. */
    private AudioCacheService cacheService;

    /** Set to true when we've successfully bound to the audio cache service. */
    private boolean cacheBound;

    /** The "play" button. */
    private ImageButton playButton;

    /** The "pause" button. */
    private ImageButton pauseButton;

    /** The seek bar that displays the progress of the song that's playing. */
    private SeekBar seekBar;

    /** The TextView that displays the current time. */
    private TextView currentTimeView;

    /** The TextView that displays the total time. */
    private TextView totalTimeView;

    /** The TextView that shows the current track name. */
    private TextView trackTitleView;

    /** The text currently shown in the track title view. */
    private String statusText;

    /** The player type read from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The current screen orientation. */
    private int displayRotation = -1;

    /**
     * Used when we're supposed to automatically start playing a specific track. This is separate from
     * playFirstTrackPending since this actually requests a specific index to start playback from.
     */
    private int autoPlayTrack = -1;

    /** Used when the user presses a context menu item for setting a sound. */
    private int pendingRequestCode = -1;

    /** Used when the user presses a context menu item for setting a sound. */
    private int pendingRequestIndex = -1;

    /**
     * -1 until onCreate resolves the default color.
     */
    int themeColor = -1;

    /** Set to true when we want to show the refresh action item. */
    private boolean needRefreshAction;

    /** Set to true when the refresh menu item should show the progress view. */
    private boolean startProgressWhenReady;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;

    /** Set to true when ringtones should be enabled. */
    private boolean ringtoneEnabled = true;

    /** Set to true when notification sounds should be enabled. */
    private boolean notificationEnabled = true;

    /** Set to true when alarm sounds should be enabled. */
    private boolean alarmEnabled = true;

    /** Set to true when sharing should be enabled. */
    private boolean shareEnabled = true;
    /**
     * shareMenuEnabled controls the action bar item, and shareEnabled the per-track context entry.
     */
    private boolean shareMenuEnabled = true;

    /** Set to true when the blinking text is visible. */
    private boolean blinkVisible = false;

    /** A timer that makes the time text blink. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible holds the state for the next tick. It starts false, so the first tick
            // hides the text and the second shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** A Handler so that we can post stuff to the UI thread. */
    private final Handler handler = new Handler();

    /** The track info view. This is used when saving the track info dialog box instance state. */
    private View trackInfoView;

    /** Returns the name of the analytics event for this activity. */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns the name to display for the sound with the specified ringtone type. */
    private String getSoundTypeName(int type) {
        // Takes a ringtone type, not a menu group. Only TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM are accepted; anything else throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73106_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Scroll offset of the info dialog, restored when it shows again.
     */
    int trackInfoScrollY;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The trackInfo fields hold the dialog contents so they survive a restart through
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info request is pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask2 trackInfoTask;

    /** The stream URL for which the metadata could not be read. */
    volatile String lastBadHtml;

    /** Set to true when the track info dialog is visible. */
    boolean showingTrackInfo;

    /** Set to true when the activity is being restarted. */
    private boolean playlistIsRestored;

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Shows the pause button while the current playlist is playing and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service holds this playlist; in every other
        // case play shows. Views are looked up lazily and skipped if the layout lacks them.
        boolean canShowPlayer = playing && isPlayingCurrentPlaylist();


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canShowPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canShowPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }


    }

    /**
     * A ServiceConnection that's used to connect to {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // The reference can come back null. The steps below check audioService before using
            // it.
            serviceBound = true;


            updatePlaybackUi();

            // If we're paused, make the time text blink.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState()
                    == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no playlist yet, give it ours. If it's already playing a playlist from the same
            // source, use the service's playlist instead.
            if ((playlist != null) && (audioService != null)) {
                // Playback needs both a playlist and the service. If the playlist arrived first,
                // this block starts any pending playback; if the service arrived first,
                // refreshPlaylistView does it when the list shows up. Unlike refreshPlaylistView,
                // this path plays without asking whether the service is stopped or paused.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list counts as none. The service takes ours, its skip count
                // restarts, and its resume request is cleared.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's list is adopted, so the adapter and this activity share its
                    // current index and state rather than a separate copy.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);

                    }
                }

                // If we're supposed to play the track now, then do it.
                if (autoPlayTrack >= 0) {
                    // A requested index wins over playFirstTrackPending. Both are cleared, so the
                    // start happens only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    // Auto-play the first track.
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Keep the shuffle and repeat indicators in sync.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** A ServiceConnection that's used to connect to {@link AudioCacheService}. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73106_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /** Returns the preference mode for the repeat button. */
    private Playlist.RepeatMode getRepeatMode() {
        // The mode is kept in the named preferences as the enum constant's name, with OFF as the
        // default. valueOf throws on a stored name that is no longer a constant, so renaming
        // RepeatMode constants affects saved settings.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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

    /** Returns the preference mode for the shuffle button. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as the repeat mode: the PLAYLIST_MODE key holds a ShuffleMode constant name,
        // with SEQUENTIAL as the default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * A Runnable that updates the seekbar and the current time while a track is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            // If we aren't even bound to the service, quit.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            {

                // Runs about once a second and reschedules itself only while playing. Pausing or
                // stopping ends the loop until updatePlaybackUi posts it again.
                int currentPosition = audioService.getCurrentPosition();


                // Update the seek bar to show progress.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // SeekBar clamps the -1 to 0.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Schedule this to re-run in a second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A BroadcastReceiver that's notified by the service when the ringtone is set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A BroadcastReceiver for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * A BroadcastReceiver that's notified by the service when interesting things happen, like when the playback state
     * changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only react to the service when it's playing our playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the extra must hold a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track text is left in place; any other title is blanked when
                        // playback stops.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so the list follows the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // While the service is stopped, a non-empty text blanks the title, unless the
                    // title shows the no-track text, in which case the new text replaces it. An
                    // empty or missing text shows the no-track text.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Of the remaining actions, only ERROR changes the UI. A missing message leaves the
            // title as it is.
            if (!"com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The task that syncs the playlist with the cache service, updating the cache status of each item.
     */
    final class CacheSyncTask extends AsyncTask {

        /** The activity whose list we're syncing. */
        Audio73106 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the UI thread and reads the activity's fields directly. activity must be
         * assigned before execute, since it isn't checked for null. The loops test isCancelled on
         * every item, so cancel(true) in onStop ends a pass early. Returns TRUE when any cache
         * entry was changed.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            boolean areChangesMade = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                return new Boolean(areChangesMade);
            }
            // Network state is sampled once per pass, and every item is judged against these two
            // values.
            final boolean downloadWifi = NetworkState.isWifi();
            final boolean downloadAny = NetworkState.isConnected();

            // Check each item and see if we need to update its cache status.
            if (activity.audioService != null) {
                final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                int itemCount = activity.playlist.size();
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    final AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String audioUri = audioItem.uri;

                    final boolean isPlayingItem = audioItem.isSameAs(playingItem);

                    // Check the cache status.
                    if (activity.cacheService.hasItem(audioUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                        // A cached flag survives only when Wi-Fi is available and the file exists.
                        // With Wi-Fi unavailable the flag is cleared even if the file is still on
                        // disk.
                        if (cacheItem.cached) {
                            // Clear the flag if the cached file is gone.
                            if (!(downloadWifi && activity.hasCachedFile(cacheItem.fileName))) {
                                activity.cacheService.setItemFlag(audioUri, false);
                                areChangesMade = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED item is promoted to cached under the same rule and
                            // otherwise reset to NONE. Either way the list needs a redraw.
                            if (downloadWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(audioUri, true);
                            } else {
                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                            areChangesMade = true;
                        }

                        final CacheItem.CacheState cacheStatus = cacheItem.state;

                        // Queued items are started only when some network is available, and only
                        // for downloadable items that aren't streams.
                        if (downloadAny && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                            // The item is in the queue but not downloading yet.
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                activity.cacheService.downloadItem(audioItem.uri);
                            }
                        } else if ((cacheStatus == CacheItem.CacheState.PLAYING)
                                || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                            // Items that aren't the playing item of this playlist are no longer playing.
                            if (!isPlayingPlaylist || !isPlayingItem) {

                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                areChangesMade = true;
                            }
                        }
                    }

                    // Update the status of the playing item.
                    if (isPlayingPlaylist && isPlayingItem) {
                        // The playing item's status is rewritten on every pass while it plays or
                        // is paused. A pass therefore reports a change whenever such an item
                        // exists.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {

                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                            } else {

                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                            }
                            areChangesMade = true;
                        } else if (activity.audioService.isPaused()) {
                            // Paused.

                            activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                            areChangesMade = true;
                        }
                    }
                }
            } else {
                // We're not bound to the playback service, so only check the cached files.

                int itemCount = activity.playlist.size();
                // Without the playback service only the cached-flag and DOWNLOADED checks run.
                // Queued and playing statuses are left as they are.
                for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    final String audioUri = audioItem.uri;

                    // Check the cache status.
                    if (activity.cacheService.hasItem(audioUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                        if (cacheItem.cached) {
                            if (!(downloadWifi && activity.hasCachedFile(cacheItem.fileName))) {

                                activity.cacheService.setItemFlag(audioUri, false);
                                areChangesMade = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (downloadWifi && activity.hasCachedFile(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(audioUri, true);
                            } else {

                                activity.cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                            areChangesMade = true;
                        }
                    }
                }
            }

            return new Boolean(areChangesMade);
        }

        @Override
        protected void onPostExecute(final Object result) {
            if (isCancelled()) {
                return;
            }

            Boolean areChangesMade = (Boolean) result;
            if (areChangesMade && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Returns true if the cache service has a file with the specified name. */
    private boolean hasCachedFile(String filename) {
        // A null or empty name counts as missing without touching the file system.
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Starts playing the track with the specified index.
     *
     * @param trackIndex the index of the track to play.
     */
    private void playTrack(int trackIndex) {
        // The current index is set first, so it moves even when the adapter or the service is
        // missing and nothing plays. The item comes from the adapter, which must show this
        // playlist for the index to match.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the AudioItem the user wants to play.
        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (audioService != null)) {
            // Play the item.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // The track index travels as an extra on the service's own play action. startService
            // delivers it whether or not this activity is bound.
            Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            it.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
            startService(it);

            // The title changed, so we'll need to update it.
            trackTitleView = null;

            // If the service isn't bound, we need to bind to it. Otherwise, we can just update the UI.
            if (!serviceBound) {
                // While not yet bound, the UI update waits for onServiceConnected. The title view
                // was cleared above, which makes updatePlaybackUi replace the title with the
                // service's now-playing text.
                bindRequested = true;
                bindService(it, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** Shows the current status in the playback user interface, updating the seekbar, the timer, and such. */
    private void updatePlaybackUi() {


        // Looked up on every call because onStop drops the reference. Without a seek bar in the
        // layout, nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The max is set before the progress; otherwise the position would be clamped to
                // the previous track's duration.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was dropped, nothing was shown yet, or
                // it still shows the no-track text. Any other message stays.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(
                        R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();


                // Update the seek bar to show progress.
                String timerText;
                // -1 means no position is known, and the bar and time then show the start.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timerText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timerText = "0:00";
                }

                setCurrentTimeText(timerText);

                // Set the total time.
                int durationMs = audioService.getDuration();

                {
                    timerText = "0:00";
                    // A duration of -1 also shows 0:00.
                    if (durationMs != -1) {
                        timerText = TimeFormatter.format(durationMs);
                    }

                    setTotalTimeText(timerText);
                }

                if (audioService.isPlaying()) {
                    // Schedule the progress update to run in a second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);

                }
            } else {
                seekBar.setProgress(0);
            }

            // Register for seek bar messages.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only while the service plays this playlist. The
                    // time text follows the drag either way, as long as a service is bound.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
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

            stopBlinking();


            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Returns the shared preferences for this activity. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
    }

    /** Returns a "listening to" string with the track title, album, artist, year and, for streams, the URI. */
    private String formatNowPlaying(final AudioItem audioItem) {
        // Builds the text used by the share actions. With a title the result is "T (album, artist,
        // year)" with empty parts left out; for example, title T, no album, artist B and no year
        // give "T (B)". A remote URI is appended after a space. Without a title only the URI is
        // used, and with neither the format argument is empty.
        String format = "";
        String sourceStr = "";
        String uriStr = "";

        String title = null;

        if (audioItem != null) {
            title = audioItem.title;

            // Use the title if the item has one.
            if ((!TextUtils.isEmpty(title))) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Show the album, artist, and year, if available.
                boolean showAlbum = (!TextUtils.isEmpty(album));
                boolean showArtist = (!TextUtils.isEmpty(artist));
                boolean showYear = (!TextUtils.isEmpty(year));

                if (showAlbum || showArtist || showYear) {
                    // Surround this properly with parentheses.
                    sourceStr = title + " (";
                    if (showAlbum) {
                        sourceStr += album;
                        if (showArtist) {
                            sourceStr += ", " + artist;
                        }
                        if (showYear) {
                            sourceStr += ", " + year;
                        }
                    } else if (showArtist) {
                        sourceStr += artist;
                        if (showYear) {
                            sourceStr += ", " + year;
                        }
                    } else if (showYear) {
                        sourceStr += year;
                    }
                    sourceStr += ")";
                } else {
                    sourceStr = title;
                }

                if (audioItem.isShareable()) {
                    // Add the URI if applicable.
                    uriStr = audioItem.uri;
                    if (sourceStr.length() > 0) {
                        sourceStr += " ";
                    }
                    sourceStr += uriStr;
                }

                format = sourceStr;
            } else {
                uriStr = audioItem.uri;
                if ((uriStr != null) && (uriStr.length() > 0)) {
                    format = audioItem.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, format);
        return nowPlaying;
    }

    /** When the activity is about to go into the background because another activity has been launched. */
    @Override
    protected void onPause() {
        super.onPause();


        savePlaybackState();

        configChangePending = false;
    }

    /** Saves the list position and the state of the audio playback system. */
    private void savePlaybackState() {
        // Nothing is saved without a layout manager. The row index goes into the activity's own
        // preferences from getPreferences, not into the named file from getPrefs that holds the
        // shuffle and repeat modes. If no row is fully visible, 0 is stored.
        if (layoutManager != null) {
            int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisiblePosition == RecyclerView.NO_POSITION) {
                topVisiblePosition = 0;
            }

            // Save the player's top visible index so we can scroll to it later, across sessions.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topVisiblePosition);
                    // Also save the playback state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();

                }
            }
        }
    }

    /** Returns true if the playback service is currently playing the same playlist that this activity is showing. */
    private boolean isPlayingCurrentPlaylist() {
        // Compares by source, not identity, so a reloaded copy of the same playlist still counts
        // as the one playing.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        }

        return false;
    }

    /**
     * A BroadcastReceiver that's notified by the playlist manager service when it finishes loading a playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it asks whether the service
                // holds no list or a list from the same source as the playlist shown until now.
                // Below the assignment it would compare against the newly loaded list instead.
                boolean setAsPlaylist = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Both modes are read before the swap, so any fallback inside getRepeatMode and
                // getShuffleMode still sees the previous playlist. They are then copied onto the
                // loaded list, which doesn't carry them itself.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The loaded playlist doesn't know about the selected repeat and shuffle modes, so we always need
                    // to set those manually after loading.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist has changed, so we need to switch to it.
                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch writes the file here. The expand request built in
                    // expandPlaylist carries SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    // Only true when audioService was non-null at the check above, so the service
                    // is used here without another null test.
                    if (setAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();


                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist couldn't be loaded, so it needs to be expanded.
                expandPlaylist();

            } else if ("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {


                boolean setAsPlaylist = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio73106_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The loaded playlist doesn't know about the selected repeat and shuffle modes, so we always need
                    // to set those manually after loading.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist has changed, so we need to switch to it.
                    mergePlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setAsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Runs even when the manager returned no playlist, so a finished expand always
                // ends the refresh progress, with or without a new list.
                hideRefreshProgress();

            } else if ("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                // valueOf throws on a name that isn't a PlaylistStatus constant.
                if (statusName == null) {
                    return;
                }

                // Turn the string into its enum form.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                // Only an expand failure hides the refresh progress; load and save errors change
                // nothing here.
                switch (status) {
                    case ERROR_LOADING:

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

    /**
     * Hands the newly loaded playlist to the playback service, keeping the service's current track if the service
     * was playing a playlist from the same source.
     */
    private void mergePlaylistWithService(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so servicePlaylist is compared with
        // the same list that arrives as newPlaylist. Nothing happens without a service or a new
        // list. A service list that differs and comes from another source is left alone, and
        // nothing is handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first by item, then by URI. Example: the service sits at index 3, its list's
                    // item 3 is no longer the playing item X, and the new list holds X at 5, so
                    // the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only if the new list accepts it. When no match was
                    // found, the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // already had a list, including when the two lists are equal.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list yet. The new list then goes over as it is,
            // and the skip count restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Returns true if we're allowed to write system settings (like ringtones). */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // It's always OK for pre-Marshmallow devices.
        return true;
    }


    /** Returns true if the phone has telephony capabilities. */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none. This gates the ringtone menu entry and setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;

        }

        return false;
    }

    /**
     * Saves the current playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73106.PlaylistManager.action.SAVE", null, this,
                Audio73106_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73106_playlist.json");

        // The manager saves the playlist that's set as its current playlist.
        Audio73106_PlaylistManager.setCurrentPlaylist(playlist);
        // The current playlist must already be set on the manager when the SAVE request starts,
        // since the intent carries only the file name.
        startService(intent);
    }

    /**
     * Shows a message to the user, using the provided listener for both buttons and setting the specified cancel
     * listener.
     *
     * @param message the message to display.
     * @param listener the DialogInterface.OnClickListener to use for the buttons.
     * @param cancelListener the DialogInterface.OnCancelListener to use for the dialog.
     */

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it has to tell them apart by its which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows a message to the user, replacing any message that's already showing.
     *
     * @param message the message to display.
     */
    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        // One Toast is created lazily and reused, so a new message replaces the text of the one on
        // screen.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73106_activity_title);

        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of assigning a new
            // one.
            controlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = controlsViewStub.inflate();
            if (musicControlsView == null) {
                // The view isn't showing. Hide the view stub.
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Register buttons as a click listeners.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton sw = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (sw != null) {
            sw.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Setup the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout must contain R.id.recycler. recyclerView is used without a null check here
        // and in several handlers.
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }

        // The local flag also turns true when an info request was in flight at save time. The
        // field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {

            // We're restoring state.

            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A saved item means the info request was interrupted by the restart.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            {
                needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            }

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Figure out if a track has been requested to be played.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A non-negative index is played by
            // onServiceConnected or refreshPlaylistView, whichever finds both a playlist and the
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;


        // If the manager is already loading, the result arrives as PLAYLIST_LOADED through the
        // receiver registered in onStart, and nothing is started again here.
        if (!Audio73106_PlaylistManager.isLoadingOrExpanding(this)) {
            // The service hasn't been told to load anything, so we'll do it now.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73106_track_types,
                    R.array.Audio73106_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it's less than a day old, or always reload it while showing track info.
                long cacheTimeoutMillis = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    cacheTimeoutMillis = 0L;
                }
                loadPlaylist(cacheTimeoutMillis);
            } else {
                // Build the playlist now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The name, source and owner match those of the playlist seeded in expandPlaylist.
                expander.path = "Audio73106/playlist_490642_529499_73106";
                expander = expander.addTracks(this, R.array.Audio73106_track_files,
                        R.array.Audio73106_track_titles, R.array.Audio73106_track_descriptions,
                        R.array.Audio73106_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();

            }
        } else {

            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here. After a restart they came from the
                // saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73106_track_types,
                        R.array.Audio73106_track_files);

            }

            // If the playlist manager is expanding the playlist, keep the refresh progress showing.
            if (Audio73106_PlaylistManager.isExpanding(this)) {
                // Before the menu exists, this only sets startProgressWhenReady.
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int. applyToolbarColors treats it as a
        // request to take the colors from the toolbar theme.
        applyToolbarColors(android.graphics.Color.WHITE);


    }

    /**
     * Sets the total time text.
     *
     * @param text the string to set to the TextView.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Sets the current time text. */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Sets the text shown as the track title. */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Stops the blinking of the current time and leaves it visible. */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Resets the seek bar and the current time. */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info.
        if (trackInfoItem != null) {
            // Stored only while a request is running. onCreate treats its presence as the track
            // info still showing.
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is refreshed only while the dialog shows. Otherwise the key is absent,
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Update the scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }



        // These keys must match the ones read back in onCreate.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);

    }

    /**
     * Binds to the playback service, registers the broadcast receivers and updates the playback UI.
     */
    @Override protected void onStart() {
        super.onStart();


        playerType = PodcastPreferences.getPlayerType(this);



        // Bind to the audio playback service. We do this every time we start.
        if (!serviceBound && !bindRequested) {

            // bindRequested blocks a second bindService while a bind is pending. It is cleared in
            // onStop together with serviceBound.
            bindRequested = true;
            Intent playbackService = new Intent("com.syteza.twiy6.audio.action.START", null, this,
                    AudioService.class);
            playbackService.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(playbackService, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Set up the AudioServiceReceiver, which receives updates from the AudioService, for example the current
        // position and the current playback state.
        if (audioServiceReceiver == null) {
            // Register the receiver for the actions we care about.
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created and registered once per start and nulled in onStop, so each
            // start registers them only once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // This will receive a broadcast after the playlist has been loaded, saved or expanded.
            IntentFilter intentFilter = new IntentFilter(
                    "com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syteza.twiy6.Audio73106.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }



        // Runs before the service connects, so the controls first show the idle state.
        // onServiceConnected updates them again.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, unbinds from the playback service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // If the playlist is expandable and the manager isn't already saving it, save it now.
        if (playlistExpandable && !Audio73106_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) lets the sync loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        // Hide the refresh progress bar since we're leaving the activity.

        hideRefreshProgress();
    }

    /**
     * Shows the refresh progress. If the refresh menu item hasn't been created yet, sets startProgressWhenReady so
     * that the progress is shown when it is created.
     */
    private void showRefreshProgress() {
        // Until onCreateOptionsMenu provides the refresh item, the request is kept in
        // startProgressWhenReady and applied there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hides the refresh progress bar. */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);


        }

        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Called when a click event happens, so we need to figure out which view was actually clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Hands our playlist to the service even if it was playing another one. Play
                // starts from the list's current index, or from 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                } else {
                    startIndex = 0;
                }
                it.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", startIndex);
                it.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                startService(it);



                {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73106");
                }



            }
        } else if (id == R.id.pause) {
            // Pause the player.
            if (audioService != null) {
                Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.stop) {
            // Stop the player.
            if (audioService != null) {
                Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(it);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the request goes to the service. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent it = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(it);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(it);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between the two shuffle modes and stores the choice.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
            }
        }
    }

    /**
     * Called when the options menu is being built.
     *
     * @param menu the Menu in which we're putting our menu items.
     *
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if
        // it is present.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Always show the Share menu item on the action bar if sharing is enabled.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when it is shown. A progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Called when the user selects an option. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;


        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // after the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                handled = true;

                {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Refresh", "Audio73106");
                    Analytics.trackEvent("Audio", "Refresh", null);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;


            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.stop:
                // Stop the player.
                if (audioService != null) {
                    Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(it);
                }
                handled = true;
                break;

            case R.id.goto_current_track:

                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.share:
                String currentText = "";
                // Prefers the service's live now-playing text plus a remote URI. Without a ready
                // service it falls back to the playlist's current item, and with neither to a
                // label from the theme color.
                if ((audioService != null) && audioService.hasTrack()) {
                    // Get the current audio title.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (!title.equals(getString(R.string.no_track))) {
                            currentText = getString(R.string.listening_to, title);
                        }
                    }

                    // Append the current URI.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {

                            if (currentText.length() > 0) {
                                currentText += " ";
                            }
                            currentText += currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    // Update the text.
                    currentText = formatNowPlaying(currentItem);
                }

                // If we don't have a current status, just tell them we're
                // listening to X.
                String text = currentText;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getColorName(this, themeColor));
                }


                // Present the sharing intent.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }



        return false;
    }

    /**
     * Called to prepare the options menu.
     *
     * @param menu the menu to prepare.
     *
     * @return true.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu repeatSubMenu = shuffleItem.getSubMenu();
            if (repeatSubMenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry matching the stored mode each time the menu is
                // prepared.
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                shuffleItem = repeatSubMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }

            }
        }


        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {

                // Check the correct item in the repeat menu.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }




            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status starts a new expand, a SAVED
        // one reloads the file if it is older than 24 hours (86400000 ms), and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio73106_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if it's more than a day old.
                long cacheTimeoutMillis = 86400000L;
                loadPlaylist(cacheTimeoutMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Returns the activity type for analytics. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Keys for the saved instance state and the activity preferences. */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Applies the text color to the music controls. A color of -1 means the color is taken from the toolbar theme.
     */
    private void applyToolbarColors(int newColor) {
        // Color.WHITE (-1 as an int) selects the toolbar theme's primary color. If the theme
        // attribute is missing, highlightColor keeps its previous value.
        if (newColor == android.graphics.Color.WHITE) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.highlightColor = newColor;
        }

        // dimColor equals the highlight color when no toolbar theme is set; otherwise it is the
        // theme's secondary color derived from the highlight.
        this.dimColor = this.highlightColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.highlightColor);

        }

        // Apply colors to our activity's controls.
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.highlightColor);
        }
        TextView currentLabel = (TextView) findViewById(R.id.time_current);
        if (currentLabel != null) {
            currentLabel.setTextColor(this.highlightColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // Shuffle and repeat start dimmed. updateShuffleIndicator and updateRepeatIndicator
            // recolor them according to the current mode.
            shuffleBtn.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalLabel = (TextView) findViewById(R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(this.highlightColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int textColor) {
        // A white swatch leaves the control background unchanged. The text color is applied in any
        // case, and white there again means the theme color.
        if (swatchColor != android.graphics.Color.WHITE) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);

    }

    /**
     * Refreshes the playlist view and starts any pending playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and as click and menu
        // listener. Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73106);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved top visible position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top if none was saved.
            int topVisiblePosition = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisiblePosition);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Requested playback starts only when the service is stopped, or paused on a playlist
            // from another source, so a playing service is never interrupted here. The request is
            // dropped either way.
            if (autoPlayTrack >= 0) {

                boolean isCompatible = playlist.isSamePlaylist(audioService.getPlaylist());

                // Play the track if the service is stopped, or if it's paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isCompatible)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!playFirstTrackPending) {
                return;
            } else {
                boolean isCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCompatible)) {
                    // Start playing the first track.
                    playTrack(0);
                }
            }

            // We're done with this.
            playFirstTrackPending = false;
        }
    }

    /**
     * Starts loading the playlist.
     *
     * @param cacheTimeoutMillis the maximum age of the saved playlist, or 0 to force the playlist to
     * be regenerated.
     */
    private void loadPlaylist(final long cacheTimeoutMillis) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73106.PlaylistManager.action.LOAD", null, this,
                Audio73106_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73106_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeoutMillis);
        startService(intent);
    }

    /** Expands the playlist. */
    private void expandPlaylist() {

        // The manager is seeded with an empty playlist that carries the name, source, modes and
        // owner; the tracks come from the resource ids in the extras. It has the same name as the
        // list built in onCreate.
        Intent intent = new Intent("com.syteza.twiy6.Audio73106.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73106_PlaylistManager.class);

        // Generate the playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73106/playlist_490642_529499_73106";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio73106_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73106_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73106_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73106_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73106_track_types);

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73106_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(intent);

        // The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or the
        // activity stops.
        showRefreshProgress();
    }

    /** Called when the user selects a track. */
    @Override
    public void onTrackClick(final int trackIndex) {
        // Ignore invalid positions, such as the header.
        if (trackIndex < 0) {
            return;
        }

        // Play the selected track.
        playTrack(trackIndex);

        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio73106");
        }

    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop retrieving the track info.
                        if (trackInfoTask != null) {
                            // The dialog is removed rather than dismissed, so the next request
                            // builds a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /** The dialog code calls this to initialize a newly-created dialog to its initial state. */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Filled on each showing from the trackInfo fields. Every row with an empty value
                // is hidden together with its heading and separator.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set the title
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Set the artist name
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSep = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistSep != null) {
                            artistSep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistSep != null) {
                            artistSep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show the available data.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSep = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumSep != null) {
                            albumSep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumSep != null) {
                            albumSep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show the available data.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSep = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearSep != null) {
                            yearSep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearSep != null) {
                            yearSep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }


                    // Show the available data.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSep != null) {
                            shoutcastSep.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSep != null) {
                            shoutcastSep.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Show the available data.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Next, set the scroll position when the dialog box actually shows.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog is laid
                                // out. It is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // Each showing of the progress dialog starts one info request for trackInfoItem.
                // Streams are read unless the URI equals lastBadHtml.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Read the stream metadata unless this stream failed before.
                        if (isNewTrackInfo(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2.Callback callback = new StreamInfoTask2.Callback() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onBadHtml(String html) {
                                    lastBadHtml = html;
                                }
                            };
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Show the dialog box without the metadata.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // It's a file.
                        trackInfoItem = item;
                        TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
                            @Override
                            public void onTrackInfo(final String title, final String artist, final String album,
                                                    final String year) {
                                // The dialog changes are posted to the handler so they run on the
                                // UI thread.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                                            trackInfoTitle = (title != null) && (title.length() > 0) ? title
                                                    : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };

                        // Check if it's a file or an asset.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                // Assets are stored in the playlist's folder.
                                String assetFilename = item.uri;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". Without a folder the uri is used alone.
                                String playlistDir = (this.playlist != null) ? this.playlist.folder : null;
                                if ((playlistDir != null) && !"".equals(playlistDir)) {
                                    assetFilename = playlistDir + "/" + assetFilename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset can't be opened, the request is dropped and the
                                // progress dialog closes without showing info.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // A URI.
                            StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to query, the progress dialog is closed and the failure logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");

                }
                break;
        }
    }

    /** Returns true if the URL isn't the one for which the metadata could not be read. */
    boolean isNewTrackInfo(final String url) {
        // A null URL never counts as new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Shows the track info dialog box for the specified item.
     *
     * @param info the stream info, or the empty info if no metadata could be retrieved.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The request state is cleared at once; the dialog switch happens later on the UI thread
        // through the handler.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    String newline = System.getProperty("line.separator");
                    // Compared by reference, so only the exact instance returned by
                    // StreamInfo.empty() means no metadata.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        // Use the name as the title.
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", an empty
                            // line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;

                        }

                        int status = R.string.metadata_status_offline;
                        // Any non-zero online value counts as online.
                        if (info.status != 0) {
                            status = R.string.metadata_status_online;
                        }

                        String s = getString(status);
                        s += newline + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners));
                        s += newline + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        s += newline + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        s += newline + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = s;
                    }

                    // Stream info has no artist, album or year, so these are cleared and their
                    // rows hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the results.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);


                    String eventName = "Invalid 7.html";
                    if (isNewTrackInfo(item.uri)) {
                        eventName = "Valid 7.html";
                    }

                    Analytics.trackEvent("Audio", "Show Track Info",
                            eventName);
                }
            });
        }
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the old track info dialog, so that onCreateDialog builds its view again. */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /** Sets the shuffle mode and updates the indicator, showing the specified message. */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Set the shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SEQUENTIAL only changes the mode; no list is reordered back.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            boolean shouldShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;

            // Shuffle the service's playlist too, unless it shares its list with ours.
            if (shouldShuffle && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {

                servicePlaylist.shuffle();
            }

        }

        // Update the image.
        updateShuffleIndicator(shuffleMode);

        // Store the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /** Sets the repeat mode and updates the indicator, showing the specified message. */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Unlike shuffle, the service gets the mode through setRepeatMode and not through its
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the image.
        updateRepeatIndicator(repeatMode);

        // Store the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Same key as getRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /** Update the repeat indicator image. */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }

        // OFF is drawn in the dim color, ONE_TRACK and ALL_TRACKS in the highlight color.
        // ONE_TRACK also switches to the repeat-one icon.
        int colorId = highlightColor;
        switch (repeatMode) {
            case OFF:

                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                colorId = dimColor;

                break;

            case ONE_TRACK:

                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                colorId = highlightColor;

                break;

            case ALL_TRACKS:

                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorId = highlightColor;

                break;

            default:

                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);

                return;
        }

        image.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);


    }

    /** Updates the shuffle indicator image. */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {


        ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image == null) {
            return;
        }

        int colorId;
        // SHUFFLE keeps whatever icon is shown and only recolors it. SEQUENTIAL resets the icon
        // and dims it.
        switch (shuffleMode) {
            case SEQUENTIAL:


                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                colorId = dimColor;
                break;
            case SHUFFLE:


                colorId = highlightColor;
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }

        image.setColorFilter(colorId, android.graphics.PorterDuff.Mode.SRC_IN);


    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // Each entry uses its group for the action and its item id for the track index, which
        // onContextItemSelected reads back. Groups: 6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share.
        if (playlist == null) {
            return;
        }

        // Do nothing for invalid indexes.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean showRingtone = ringtoneEnabled;
        // The ringtone entry is offered only with telephony.
        if (showRingtone && hasTelephony()) {
            menu.add(TRACK_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(TRACK_TYPE_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(TRACK_TYPE_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(TRACK_TYPE_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the track index; -1 is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP:
                // The user requested information on the track.
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(index);
                    if (pendingItem != null) {
                        pendingItem.type.isLiveStream();
                        trackInfoItem = pendingItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                return true;

            case TRACK_TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    // Both paths end in setSoundWithPermission. Without the settings grant, the
                    // user is first sent to the system screen and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        // We already have permission.

                        setSoundWithPermission(TRACK_TYPE_RINGTONE, index);
                    } else {
                        // On Marshmallow and later we need explicit permission from the user to write settings.

                        setSoundWithPermissionRequest(TRACK_TYPE_RINGTONE, index);
                    }
                }
                return true;

            case TRACK_TYPE_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // We already have permission.

                        setSoundWithPermission(TRACK_TYPE_NOTIFICATION, index);
                    } else {
                        // On Marshmallow and later we need explicit permission from the user to write settings.

                        setSoundWithPermissionRequest(TRACK_TYPE_NOTIFICATION, index);
                    }
                }
                return true;

            case TRACK_TYPE_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // We already have permission.
                        setSoundWithPermission(TRACK_TYPE_ALARM, index);
                    } else {
                        // On Marshmallow and later we need explicit permission from the user to write settings.
                        setSoundWithPermissionRequest(TRACK_TYPE_ALARM, index);
                    }
                }
                return true;

            case TRACK_TYPE_SHARE:
                if (shareEnabled) {
                    // Present a share dialog.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Build the message.
                            String nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getColorName(this,
                                        themeColor));
                            }

                            // Present the sharing intent.
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 11:
                // Download the track and play it when it's ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes from
                        // RequestCodes.next(), which keeps them distinct.
                        int requestCode = RequestCodes.next();

                        Playlist activePlaylist = playlist;
                        String itemTitle = audioItem.title;

                        // Build the play intent and wrap it into a pending intent.
                        Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", activePlaylist.id);
                        }

                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73106_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.syteza.twiy6.extra.TITLE",
                                    itemTitle);
                        }

                        // Set up an intent that loads the playlist from the file.
                        Intent loadIntent = Audio73106_PlaylistManager.createLoadIntent(this,
                                "Audio73106_playlist.json");
                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Build the pending intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // Start downloading.
                        if (cacheService != null) {
                            // With the cache service bound, the download goes through it directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent carrying the
                            // PendingIntent.
                            cacheService.download(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }

                        {
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio73106");
                        }
                    }
                }
                return true;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            case 13:
                // Cancel the download.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73106");

                return true;

            case 16:
                // Pause the track if it's the current one.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only on the current track of the playlist the service
                    // plays; other rows are ignored.
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                // Stop the track if it's the current one.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 18:
                // Start the track over.
                if ((audioService != null) && (playlist != null)) {
                    // For a track that isn't the current one, only the position stored in the
                    // cache is reset to 0.
                    boolean changed = false;
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Same pattern as downloading: a direct call when bound, a DELETE intent
                        // otherwise.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the user for permission to write the system settings before setting a sound.
     */
    private void setSoundWithPermissionRequest(final int trackGroup, final int trackIndex) {
        // The group and index are kept across the trip to the system settings screen. They are
        // cleared on decline or cancel, and onActivityResult picks them up otherwise.
        pendingRequestCode = trackGroup;
        pendingRequestIndex = trackIndex;

        // Ask for permission to write the settings, showing an OK/Cancel dialog box.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Display the settings activity so they can grant us permission to change
                                // the settings.
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(intent, Audio73106.REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Called from {@link #onContextItemSelected(MenuItem)} when the user has selected an option to set
     * a sound. This is called only if we've gotten permission to write settings.
     *
     * @param trackGroup the track group corresponding to the selected sound.
     * @param trackIndex the track that the user selected.
     */
    private void setSoundWithPermission(final int trackGroup, final int trackIndex) {
        // Save the request info so we can get back to it later.
        pendingRequestCode = trackGroup;
        pendingRequestIndex = trackIndex;

        // Check if we've got permission to write to the external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission. Do we need to explain it to the user first?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the rationale, the request uses pendingRequestCode, which still holds the
                // track group stored above.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = pendingRequestIndex = -1;
                            }
                        });
            } else {
                // The track group doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, trackGroup);
            }
        } else {
            // We have permission. Map the menu group to the ringtone type.
            switch (trackGroup) {
                // Each menu group maps to its RingtoneManager type. Passing a group number
                // straight through would make getSoundTypeName throw for alarms.
                case TRACK_TYPE_RINGTONE:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case TRACK_TYPE_NOTIFICATION:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case TRACK_TYPE_ALARM:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending data.
            pendingRequestCode = pendingRequestIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request codes here are the track groups passed to requestPermissions; any other code
        // goes to the superclass. The pending group and index are cleared afterwards in every
        // case.
        switch (requestCode) {
            case TRACK_TYPE_RINGTONE:
                // An empty result array, as after an interrupted request, counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TRACK_TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TRACK_TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending data.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /** Called when a sub-activity returns. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // Only do something if we've been OK'd.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestIndex != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    // Clear the pending data.
                    pendingRequestCode = pendingRequestIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Sets the track as the sound with the specified ringtone type. */
    private void setSoundFromTrack(final int trackIndex, final int soundType) {
        // Make sure there is an external storage we can write to.
        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted before any other check runs.
        boolean isExternalStorageWritable = true;
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            isExternalStorageWritable = false;
        }

        if (!isExternalStorageWritable) {
            // Display the error and bail.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null, which shows the could-not-get-item
            // message.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                // A live stream can't be used as a sound.
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony, we can't set a ringtone.
                if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                // The service gets the item, the playlist folder and the type. SetRingtoneReceiver
                // listens for its RINGTONE_SET and ERROR broadcasts.
                setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** The track group for ringtones. */
    private static final int TRACK_TYPE_RINGTONE = 1;

    /** The track group for notifications. */
    private static final int TRACK_TYPE_NOTIFICATION = 2;

    /** The track group for alarms. */
    private static final int TRACK_TYPE_ALARM = 3;

    /** The track group for share. */
    private static final int TRACK_TYPE_SHARE = 4;

    /** The menu group for the track info. */
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /** The dialog with the track info. */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /** The progress dialog shown while getting the track info. */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /** The REQUEST_CODE used when writing to the Settings system. */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

}
