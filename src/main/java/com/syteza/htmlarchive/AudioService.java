/*
 * Plays a Playlist's tracks with a single MediaPlayer, choosing an asset descriptor, a cached file
 * or the URL for each track, and reports state, position, text, track changes and errors through
 * local broadcasts. Bound screens share their Playlist through setPlaylist and send commands
 * through onStartCommand; every track start goes through playTrack, which releases the old player
 * and prepares a new one asynchronously, and the prepared, completion and error listeners then
 * drive the state. setState is the one place that broadcasts the state and raises or updates the
 * foreground notification, while stop and fail remove it. A PLAY naming a playlist the service
 * does not hold waits for both that playlist manager's LOADED broadcast and the static
 * onPlaylistLoaded hook before playing.
 */
package com.syteza.htmlarchive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with MediaPlayer: asset tracks from the playlist's assets folder,
 * cached downloads from the audio cache, anything else streamed from its URL. The screens bind it
 * (ServiceBinder), hand over their Playlist instance and send it the PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS actions; it reports through local broadcasts and keeps a foreground notification that
 * reopens the playlist's screen while a track is loaded.
 */
public class AudioService extends Service {

    /**
     * Preparing covers both an asynchronous prepare and the wait for a playlist manager to load a
     * playlist.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_PLAY = "com.syteza.twiy6.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.syteza.twiy6.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.syteza.twiy6.audio.action.STOP";
    public static final String ACTION_NEXT = "com.syteza.twiy6.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.syteza.twiy6.audio.action.PREVIOUS";

    /**
     * setState always sends PlayerType.STREAM's ordinal here.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.syteza.twiy6.extra.PLAYER_TYPE";
    /**
     * Read as -1 when absent, which play treats as "resume" and playPendingPlaylist replaces with
     * track 0.
     */
    public static final String EXTRA_TRACK_INDEX = "com.syteza.twiy6.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.extra.PLAYLIST_ID";
    /**
     * Prefix plus one of the MANAGER_* suffixes gives the actions that playlist's manager
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.syteza.twiy6.extra.TITLE";
    /**
     * A PendingIntent that makes the manager load the playlist; sent by loadPlaylist.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT";

    /**
     * All of these go out with CATEGORY_DEFAULT added by sendLocalBroadcast.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.syteza.twiy6.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.syteza.twiy6.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.syteza.twiy6.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.syteza.twiy6.broadcast.ERROR";

    /**
     * Holds the PlaybackState name as a string, not its ordinal.
     */
    public static final String EXTRA_STATE = "com.syteza.twiy6.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.syteza.twiy6.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.syteza.twiy6.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.syteza.twiy6.extra.ERROR_MESSAGE";

    // The playlist managers' broadcasts (action prefix + these) and their playlist id extra.
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MANAGER_EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * While Playing, the position is broadcast once per interval.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance; the static hooks hand their playlist to it on the main thread. */
    private static volatile WeakReference<AudioService> runningService;

    /** The offset (ms) the next prepared track starts at; reset to 0 once it is used. */
    public int startIndex;

    /**
     * The same instance the screen holds: its cursor, repeat mode and shuffle mode are read and
     * written directly.
     */
    private Playlist playlist;
    private boolean autoResume;
    /**
     * Changed only through setState, so every change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set to null before release, so callbacks from a released player fail the listeners' identity
     * checks.
     */
    private MediaPlayer player;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Used only when there is no playlist or the playlist has no repeat mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True after startForeground, so later states only update the notification through notify.
     */
    private boolean foreground;
    /** The id of a playlist its manager has just expanded; the next setPlaylist keeps the track. */
    private String expandedPlaylistId;

    // A PLAY sent after a download for a playlist this service does not hold: the track waits for
    // the playlist's manager to load it.
    private BroadcastReceiver playlistReceiver;
    /**
     * pendingLoaded is set by the manager's LOADED broadcast and pendingPlaylist by the
     * onPlaylistLoaded hook; either may arrive first, and playback waits for both.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private boolean pendingLoaded;
    private Playlist pendingPlaylist;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Not reference counted, so a single release undoes any number of acquires.
     */
    private WifiManager.WifiLock wifiLock;
    /** The audio cache, bound while this service runs: downloaded tracks play from their file. */
    private AudioCacheService cacheService;
    /**
     * Whether bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean cacheBound;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself only while Playing with a player; setState removes it on every change and
     * schedules it again for Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && player != null) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // The binder holds a weak reference, so cacheService may be null if the cache
                // service has gone away.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Ignores a player that has since been replaced or released.
            if (mp != player) {
                return;
            }
            // A stored offset is applied before start: startIndex 30000 seeks to 30 s, then it
            // goes back to 0 so later tracks start at the beginning.
            if (startIndex > 0) {
                mp.seekTo(startIndex);
            }
            startIndex = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // The playlist applies the repeat mode and its (shuffled) order:
            AudioItem next = (playlist != null) ? playlist.next(Playlist.AdvanceReason.AUTOMATIC) : null;
            // When the playlist yields no next track, stop releases the player, removes the
            // notification and calls stopSelf.
            if (next != null) {
                // playTrack takes an index, so it is read back from the playlist's cursor after
                // next().
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                // Only an error from the current player fails playback; stale players are ignored.
                fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    /**
     * Called by the playlist managers on their worker thread with a playlist they have loaded;
     * handed to the service on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps playlistLoaded on the same thread as the service's
        // other state changes; with no running service the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = getRunningService();
                if (service != null) {
                    service.playlistLoaded(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist an expanded one is
     * about to replace; handed to the service on the main thread.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        // Same hand-off as onPlaylistLoaded, for the playlistExpanded hook.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = getRunningService();
                if (service != null) {
                    service.playlistExpanded(playlist);
                }
            }
        });
    }

    private static AudioService getRunningService() {
        // Reads the volatile field once, so the null check and get() use the same reference.
        WeakReference<AudioService> reference = runningService;
        return (reference != null) ? reference.get() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static hooks reach this instance without keeping it alive after destruction.
        runningService = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A low-importance channel without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
            wifiLock.setReferenceCounted(false);
        }
        // The connection completes asynchronously; until onServiceConnected sets cacheService,
        // setDataSource streams even tracks that are cached.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS do nothing when there is no playlist or it has no track in that
            // direction.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != null) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous() != null) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending receiver is unregistered and the player and Wi-Fi lock released before the
        // cache connection goes.
        clearPendingPlaylist();
        releasePlayer();
        stopForeground(true);
        foreground = false;
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        cacheService = null;
        // Cleared only when it still points here, so a newer instance's reference is not wiped.
        if (getRunningService() == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    // ---- the API the screens call ----

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The screen and the service share this instance. The playing track goes on playing; after
     * an expansion of the same playlist, the new instance's cursor is moved onto it.
     */
    public void setPlaylist(Playlist p) {
        // Example: the manager calls onPlaylistExpanded with the held playlist, setting
        // expandedPlaylistId; when the screen then hands over the new instance with that id while
        // not Stopped, its cursor moves to the index of the current track's uri if found.
        if (p != null && p != playlist && p.id != null && p.id.equals(expandedPlaylistId)
                && state != PlaybackState.Stopped) {
            int index = p.indexOfUri(currentItem.uri);
            if (p.isValidIndex(index)) {
                p.setCurrentIndex(index);
            }
        }
        // The expansion mark applies only to the next setPlaylist call, whether or not it matched.
        expandedPlaylistId = null;
        playlist = p;
        // With autoResume on, a playlist handed over while stopped starts at its current track.
        if (autoResume && state == PlaybackState.Stopped && p != null && p.getCurrentItem() != null) {
            playTrack(p.getCurrentIndex());
        }
    }

    /** Whether a playlist handed over while stopped starts playing at its current track. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The loaded track; AudioItem.empty() before the first one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track is played from its URL, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: position and duration are valid. */
    public boolean hasTrack() {
        // Preparing is excluded because duration and position are not valid before onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            // The broadcast carries the requested position at once, without waiting for the seek
            // to finish.
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own repeat mode takes precedence over the service's fallback.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places so the mode survives a later change of playlist.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null && playlist.shuffleMode != null) ? playlist.shuffleMode
                : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // ---- commands ----

    /**
     * PLAY: TRACK_INDEX of the handed-over playlist, or resume without it. With a PLAYLIST_ID
     * this service does not hold (the PLAY a download fires), the playlist's manager loads it
     * first.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // A PLAYLIST_ID that differs from the held playlist's id, or any id when none is held,
        // goes through the manager.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            loadPlaylist(intent, playlistId, index);
        } else if (playlist == null || !playlist.isValidIndex(index)) {
            resume();
        } else if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            // The loaded track: a paused one goes on, a playing one is left alone.
            playlist.setCurrentIndex(index);
            // The cursor still moves onto the requested index; resume then continues a paused
            // track and leaves a playing or preparing one alone.
            resume();
        } else {
            // Any other valid index, or the same track while Stopped, starts that track from the
            // beginning.
            playTrack(index);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && player != null) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            // A negative cursor starts from the first track.
            int index = playlist.getCurrentIndex();
            playTrack(index >= 0 ? index : 0);
        }
    }

    private void pause() {
        // Only a Playing track pauses; a Preparing one keeps preparing.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Also cancels any PLAY waiting for a playlist manager.
        clearPendingPlaylist();
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        foreground = false;
        // stopSelf ends the started state; a service still bound by a screen stays alive until it
        // is unbound.
        stopSelf();
    }

    /** Loads track index of the playlist and starts preparing it. */
    private void playTrack(int index) {
        // Callers must have set playlist. Any pending manager load is cancelled and the old player
        // released before the new one is built.
        clearPendingPlaylist();
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // An index outside the playlist gives a null item and stops the service.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // An empty or null title falls back to the uri, and a null uri to "".
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        setNowPlayingText(title != null ? title : "");
        // TRACK_CHANGED goes out before preparing, so screens update before playback starts.
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // Assigned before setDataSource so the listeners' identity checks and fail's release cover
        // this player.
        player = mp;
        try {
            streaming = setDataSource(mp, item);
            // The Wi-Fi lock is taken only for tracks streamed from their URL.
            if (streaming && wifiLock != null) {
                wifiLock.acquire();
            }
            // Preparing is set before prepareAsync, so onPrepared's Playing always follows it.
            setState(PlaybackState.Preparing);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        }
    }

    /** Returns true when the track is streamed from its URL. */
    private boolean setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // The asset path joins the playlist folder and the uri: folder "set1" and uri "a.mp3"
            // open "set1/a.mp3".
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } finally {
                // The descriptor can be closed here because setDataSource does not keep the
                // caller's descriptor.
                descriptor.close();
            }
            return false;
        }
        // A cached entry is used only when the cache service is connected and the path names an
        // existing file; otherwise the URL is streamed.
        if (cacheService != null && cacheService.hasItem(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            if (path != null && path.length() > 0 && new File(path).isFile()) {
                mp.setDataSource(path);
                return false;
            }
        }
        mp.setDataSource(item.uri);
        return true;
    }

    private void releasePlayer() {
        // Stops the position updates before the player disappears.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            MediaPlayer mp = player;
            // Cleared before release, so late callbacks from the released player fail the identity
            // checks.
            player = null;
            mp.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /** Stops with an ERROR broadcast; it follows the Stopped state so the screens keep the message. */
    private void fail(String message) {
        // Unlike stop, it does not call stopSelf.
        clearPendingPlaylist();
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopForeground(true);
        foreground = false;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    // ---- the PLAY after a download ----

    private void loadPlaylist(Intent intent, String playlistId, int index) {
        // A newer PLAY replaces any earlier pending load, and the current track stops while the
        // playlist loads.
        clearPendingPlaylist();
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        releasePlayer();
        // The title from the intent stands in until the track itself is loaded, and appears in the
        // error message on failure.
        setNowPlayingText(title != null ? title : "");
        // Without a manager prefix or a load intent, there is no way to load the playlist.
        if (prefix == null || loadIntent == null) {
            fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        IntentFilter filter = new IntentFilter(prefix + MANAGER_PLAYLIST_LOADED);
        filter.addAction(prefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(prefix + MANAGER_ERROR);
        // With CATEGORY_DEFAULT listed, broadcasts that carry it match; broadcasts with no
        // category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onManagerBroadcast(intent);
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // Preparing raises the foreground notification while the manager loads.
        setState(PlaybackState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent cannot load the playlist, so playback fails.
            fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        }
    }

    private void onManagerBroadcast(Intent intent) {
        String action = intent.getAction();
        // Broadcasts arriving after the pending load was cleared or completed are ignored.
        if (action == null || pendingPlaylistId == null) {
            return;
        }
        // Matched by suffix because the prefix varies per manager; a LOADED broadcast for another
        // playlist id is ignored.
        if (action.endsWith(MANAGER_PLAYLIST_LOADED)) {
            if (pendingPlaylistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                pendingLoaded = true;
                playPendingPlaylist();
            }
        } else if (action.endsWith(MANAGER_PLAYLIST_NOT_LOADED)
                || PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA_STATUS))
                || PlaylistStatus.CANCELLED_LOADING.name().equals(intent.getStringExtra(MANAGER_EXTRA_STATUS))) {
            // Reached by NOT_LOADED, or by an ERROR broadcast whose status is ERROR_LOADING or
            // CANCELLED_LOADING; an ERROR with any other status is ignored.
            fail(getString(R.string.audio_service_unable_to_play, nowPlayingText));
        }
    }

    /** The manager's hook, on the main thread. */
    private void playlistLoaded(Playlist loaded) {
        // Only the playlist this service is waiting for is kept; others are ignored.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylist = loaded;
            playPendingPlaylist();
        }
    }

    /** The manager's hook, on the main thread. */
    private void playlistExpanded(Playlist previous) {
        // The mark is set only when the expanded playlist is the one held; setPlaylist then reads
        // it.
        if (playlist != null && playlist.isSamePlaylist(previous)) {
            expandedPlaylistId = previous.id;
        }
    }

    /** Plays once both the LOADED broadcast and the hook's playlist have arrived. */
    private void playPendingPlaylist() {
        if (!pendingLoaded || pendingPlaylist == null) {
            return;
        }
        // Copied first because clearPendingPlaylist nulls the pending fields.
        Playlist loaded = pendingPlaylist;
        int index = pendingTrackIndex;
        clearPendingPlaylist();
        playlist = loaded;
        // An invalid pending index, such as -1 from a PLAY without TRACK_INDEX, starts track 0.
        playTrack(loaded.isValidIndex(index) ? index : 0);
    }

    private void clearPendingPlaylist() {
        // Unregistered here so no manager broadcast reaches a cleared load.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlaylistId = null;
        pendingPlaylist = null;
        pendingLoaded = false;
    }

    // ---- broadcasts and the notification ----

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        sendLocalBroadcast(intent);
        handler.removeCallbacks(positionUpdater);
        // The position updater is rescheduled only for Playing; every other state stops it.
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
        // Stopped leaves the notification alone; stop, fail and onDestroy remove it.
        if (newState != PlaybackState.Stopped) {
            Notification notification = buildNotification();
            if (foreground) {
                notificationManager.notify(R.id.audio_service_notification, notification);
            } else {
                // The first non-Stopped state goes foreground; later ones only replace the
                // notification under the same id.
                startForeground(R.id.audio_service_notification, notification);
                foreground = true;
            }
        }
    }

    private void setNowPlayingText(String text) {
        // A repeated text is not broadcast again; text must not be null.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            sendLocalBroadcast(intent);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the track and reopens the playlist's screen (with "fromNotification"). */
    private Notification buildNotification() {
        // A paused track shows the pause icon; Preparing and Playing show the play icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null) {
            if (playlist.title != null) {
                builder.setContentText(playlist.title);
            }
            if (playlist.ownerClassName != null) {
                Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
                intent.putExtra("fromNotification", true);
                // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the owner screen
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras on each build.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }
}
