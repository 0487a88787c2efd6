/*
 * Runs a music-player screen. A RecyclerView lists the tracks of a Playlist, and a control bar
 * mirrors a bound AudioService: play, pause, previous, next, shuffle, repeat and a seek bar. Each
 * track also has a context menu for sound settings, sharing, track info and offline caching.
 * onStart binds the playback and cache services and registers local broadcast receivers, and
 * onStop undoes all of it, so audioService and cacheService can be null whenever the activity is
 * not started or a connection has not yet arrived. The playlist comes either straight from
 * resource arrays or, when expandable, from a playlist manager service whose LOADED, NOT_LOADED,
 * EXPANDED and ERROR broadcasts swap in its current playlist and push it into the audio service
 * through syncPlaylist. Shuffle and repeat modes are stored in a named preferences file and
 * reapplied to every new playlist, while the list's scroll position is stored in the activity's
 * own preferences.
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
import android.content.res.Resources;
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
import android.os.Parcelable;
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
 * The activity implements the list's click and context-menu callbacks itself, so refreshAdapter
 * builds the adapter with this activity passed for its context and listener arguments.
 */
public class Audio73112
    extends AndromoActivity
implements
    View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
    /**
     * Set up in onCreate with a vertical LinearLayoutManager; savePosition reads its first fully
     * visible row and refreshAdapter scrolls back to that row.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private static boolean sAllowed = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Starts at -1 as an unset marker; onCreate replaces it with AppColors.getDefaultColor, and
     * both share actions pass it to AppColors.getColorName for their fallback text.
     */
    int appColor = -1;
    /**
     * Background colour last delivered by onToolbarSwatchReady and painted onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Tints the transport buttons, the title and time texts, and a shuffle or repeat indicator
     * whose mode is on.
     */
    private int activeColor = 0xdfffffff; // Initialize to invalid value; actual value is set in applyToolbarColor()
    /**
     * Tints the shuffle and repeat indicators while their mode is off; applyToolbarColor derives
     * it from the toolbar colour and activeColor.
     */
    private int inactiveColor = 0xdfffffff; // Initialize to invalid value; actual value is set in applyToolbarColor()

    /**
     * True when the track list is built by the playlist manager service rather than straight from
     * resource arrays; it gates the save in onStop and the reload in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * When set, the next service connection or refreshAdapter call starts track 0; both consumers
     * clear it after acting on it.
     */
    private boolean refreshPending;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can start it then; saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view serves as the spinner; null when the item was
     * removed or the menu has not been built yet.
     */
    private MenuItem refreshItem;

    /**
     * Managed-dialog id of the indeterminate progress dialog shown while track info is fetched; id
     * 2 is the track info dialog itself.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The playlist this screen shows. It can be the very object the audio service plays, because
     * onServiceConnected adopts the service's instance when both describe the same playlist.
     */
    private Playlist playlist;

    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask trackInfoTask;
    /**
     * Context action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission; -1 in both means nothing is pending. They survive the trip to the system
     * settings screen and the permission dialog and are reset when that flow ends either way.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed by
     * the first service connection or refreshAdapter call that has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text put into the track title; compared with the no_track string to decide whether a
     * title may be overwritten, and saved across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * One reused toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Value last reported through the info task's onBadHtml callback; isNewTrackHtml compares
     * stream URLs against it, and volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * bindPending marks a bindService call whose connection has not arrived yet; with serviceBound
     * it keeps onStart from binding twice and tells onStop to unbind.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    /**
     * Connection for the playback service: on connect it adopts or supplies the playlist,
     * refreshes the controls and starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service object, so the activity calls the
            // service directly for reads and settings and sends intents for playback commands.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Re-syncs the seek bar, time texts and play/pause buttons now that the service is
            // reachable.
            refreshPlayerUi();
            isProgressDebugEnabled();

            // A paused player on this playlist gets its blinking elapsed time back.
            if(audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                resumeBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist describing the same tracks,
                // the activity adopts the service's instance so the current index and state are
                // shared; otherwise the service receives this activity's playlist.
                if(activePlaylist != null && activePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(activePlaylist))
                    {
                        // From here on the list and the service read and move the same Playlist
                        // object.
                        playlist = activePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();

                        TrackListAdapter adapter = (TrackListAdapter)recycler.getAdapter();

                        if(adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }
                else
                {
                    // An empty or missing service playlist is replaced by this one so play
                    // commands have something to index.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoResume(isCacheEnabled());
                }

                isCacheEnabled();

                // A pending AutoPlayTrack wins over refreshPending; both flags are cleared once a
                // track has been started.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if(refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Set in onServiceConnected and nulled in onDestroy; it stays null until the first connection,
     * so callers check it first.
     */
    private AudioService audioService;

    /**
     * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; cleared when it reports back.
     */
    TrackInfoTask2 trackInfoTask2;

    /**
     * Cache service reached through cacheConnection; nulled in onStop right after unbinding.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * Connection for the cache service, bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load the cache
            cacheService.selectFile("audio_cache.dat");

            // Set the file names to use for resumable downloads
            cacheService.mergeAndDelete("Audio73112_cache.dat");

            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the trackInfoTask reference; cacheService itself is nulled
            // later, in onStop.
            cacheBound = false;
            trackInfoTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Feature switches for the share action and the sound entries of the context menu;
     * shareAsAction also moves the share item into the toolbar.
     */
    private boolean shareEnabled = true, shareAsAction = true;
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true;
    /**
     * Flips on every blink tick, so the elapsed time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Runs the tick below on a timer that resumeBlinking starts and startBlinking stops; how often
     * it fires is decided inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The view is looked up lazily by setCurrentTimeText, so the first ticks can find it
            // still null.
            if(currentTimeView == null)
                return;

            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays and copies the position into the seek bar and
     * elapsed text; it stops rescheduling itself as soon as isPlaying turns false.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            if(seekBar == null)
            {
                isProgressDebugEnabled();
                return;
            }

            int position = audioService.getCurrentPosition();

            // -1 is the service's answer when no position is known, and the elapsed text then
            // falls back to 0:00.
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Posting on the seek bar ties the next round to that view; refreshPlayerUi starts the
            // first round.
            if(audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    private int displayRotation = -1;

    /**
     * True while the info dialog (id 2) is up; its OK button and cancel clear it, it is saved
     * across recreation, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Root of the inflated audio_track_info layout, created in onCreateDialog(2) and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isRefreshOnPlayEnabled()
    {
        return true;
    }

    private static boolean isProgressDebugEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Delegates to TimeFormatter, so the poller, the receiver and the seek listener format
     * positions the same way.
     */
    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Mirrors audio service broadcasts into the control bar. Every broadcast is dropped while the
     * service is not playing this activity's playlist, so playback started elsewhere never drives
     * these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isPlayingPlaylist())
                return;

            if("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action))
            {
                // The state travels as the enum constant's name; Enum.valueOf throws
                // NullPointerException if the extra is missing and IllegalArgumentException for an
                // unknown name.
                String state = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch(playbackState)
                {
                    // Preparing shows the pause button, stops blinking and zeroes the seek bar and
                    // elapsed text before audio starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);
                        startBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already shows the no_track text, so
                    // that placeholder survives.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        startBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing re-reads duration and position from the service and restarts the
                    // one-second progress polling.
                    case Playing:
                        isRefreshOnPlayEnabled();
                        refreshPlayerUi();
                        updateControls(true);
                        startBlinking();
                        break;

                    // Paused shows the play button and restarts the blinking elapsed time.
                    case Paused:
                        updateControls(false);
                        resumeBlinking();
                        break;

                    default:
                        break;
                }

                // The whole list is redrawn so the rows pick up the new playback state.
                RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
                if(recyclerAdapter != null)
                    recyclerAdapter.notifyDataSetChanged();
            }
            else if("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Seek-position broadcasts move the bar and elapsed text at once, without
                    // waiting for the next poll.
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                    isProgressDebugEnabled();
            }
            else if("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();

                String nowPlayingText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; a text arriving while the service
                // is stopped is blanked unless the title currently shows that placeholder.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.syteza.twiy6.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");

                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    /**
     * Local broadcast manager, obtained in onCreate, through which onStart registers and onStop
     * unregisters the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reacts to the playlist manager service: LOADED and EXPANDED swap in the manager's current
     * playlist, NOT_LOADED starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The track is handed to the service unless the service is missing or already
                // plays some other playlist; a service with no playlist counts as free.
                boolean migrateTrack = true;

                if(audioService == null ||
                   (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    migrateTrack = false;

                // The stored modes are read before the field is replaced and then forced onto the
                // new playlist, so it carries the user's choices rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static accessor; null there leaves
                // the current playlist in place.
                Playlist pl = Audio73112_PlaylistManager.getCurrentPlaylist();

                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist() must be called *after* setting repeat mode and
                    // shuffle mode
                    syncPlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();

                    // The adopted playlist, now carrying the current modes, is written back
                    // through the manager.
                    sendSaveRequest();

                    if(migrateTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Ensure everything reflects the current state of affairs

                    isRefreshOnPlayEnabled();
                    refreshPlayerUi();
                    isProgressDebugEnabled();

                    if(audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        resumeBlinking();
                    }

                    isCacheEnabled();
                }

                return;
            }
            else if("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We need to expand the playlist in a background service

                expandPlaylist();
                return;
            }
            else if("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike the LOADED branch, a missing service means no migration here, while a
                // service without a playlist counts as free.
                boolean migrateTrack = false;

                if(audioService != null)
                {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if(activePlaylist == null || activePlaylist.isSamePlaylist(playlist))
                        migrateTrack = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the current playlist to the one that was loaded

                Playlist pl = Audio73112_PlaylistManager.getCurrentPlaylist();

                if(pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    refreshIndicators();

                    if(migrateTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheEnabled();
                }

                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                stopRefreshProgress();

                return;
            }
            else if("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            else if("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is a PlaylistStatus constant name; only ERROR_EXPANDING changes
                // anything on screen.
                String statusString = intent.getStringExtra(
                    "com.syteza.twiy6.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.syteza.twiy6.SetRingtoneService.ERROR".equals(action);
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the control bar. With -1 the
     * active colour becomes the contrast colour of the themed toolbar, and if the theme has no
     * toolbar attribute activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is then blended from the toolbar colour when the attribute resolves.
     */
    private void applyToolbarColor(int textIconColor)
    {
        if(textIconColor == -1)
        {
            int headerResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if(headerResId != 0)
            {
                textIconColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, headerResId));
                this.activeColor = textIconColor;
            }
        }
        else
            this.activeColor = textIconColor;

        // Fallback for themes without a toolbar attribute: indicators in the off state then look
        // the same as active ones.
        this.inactiveColor = this.activeColor;

        int headerResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(headerResId != 0)
        {
            int baseColor = ThemeUtils.getToolbarColor(this, headerResId);

            this.inactiveColor = ThemeUtils.getInactiveColor(baseColor, this.activeColor);
        }

        // Any of these views can be missing from the inflated controls layout, so each lookup is
        // null-checked.
        ImageView controls = (ImageView)findViewById(R.id.play);

        if(controls != null)
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        controls = (ImageView)findViewById(R.id.pause);

        if(controls != null)
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView elapsedTime = (TextView)findViewById(R.id.time_current);
        if(elapsedTime != null)
            elapsedTime.setTextColor(activeColor);

        controls = (ImageView)findViewById(R.id.prev);

        if(controls != null)
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        controls = (ImageView)findViewById(R.id.next);

        if(controls != null)
            controls.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; refreshIndicators and the update
        // methods retint them once the mode is known.
        controls = (ImageView)findViewById(R.id.indicator_shuffle);

        if(controls != null)
            controls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        controls = (ImageView)findViewById(R.id.indicator_repeat);

        if(controls != null)
            controls.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        elapsedTime = (TextView)findViewById(R.id.time_total);
        if(elapsedTime != null)
            elapsedTime.setTextColor(activeColor);
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. The result
     * code is not used; the permission is re-checked directly, and when granted the stored action
     * carries on to the storage-permission step, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // Both values must still be set; a flow cancelled in the confirm dialog has
                // already reset them to -1.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setMediaWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as intents; prev
     * and next reach the service only while it plays this playlist and otherwise just move the
     * local cursor.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        int id = v.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // Ensure we have the most current playlist

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // Start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                // With no playlist the play request asks for track 0.
                int trackIndex = 0;

                if(playlist != null)
                    trackIndex = playlist.getCurrentIndex();

                intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
                // The same player type value is sent with the bind intent in onStart.
                intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                // The service is started as well as bound, so playback can continue after onStop
                // unbinds.
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73112");
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // isPlayingPlaylist returns true only with a non-null audioService, which the intent
            // below relies on.
            if(isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    // Without the service on this playlist, only the playlist's current index
                    // moves and the rows are redrawn.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio73112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    // MANUAL is passed as the reason because the user pressed next.
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(Audio73112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on
            // and switches off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch(repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles the per-track context menu. The group id picks the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info, 11 save offline, 12 enqueue, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 reset, 19 delete offline) and the item id is the track
     * index; unknown groups and an index of -1 go to the superclass, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index; the group id tells which action was chosen

        int originalTrackIndex = item.getItemId();

        // An item id of -1 cannot be a track index, so the item is not one of these track entries.
        if(originalTrackIndex == -1)
            return super.onContextItemSelected(item);

        // Use the group id to determine which context menu item was selected
        int id = item.getGroupId();

        // Sound actions need WRITE_SETTINGS first; without it requestWriteSettings remembers the
        // action and index and sends the user to the system screen, and onActivityResult resumes
        // from there.
        if(id == 1) // Ringtone
        {
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                    setMediaWithPermission(1, originalTrackIndex);
                else
                    requestWriteSettings(1, originalTrackIndex);
            }
        }
        else if(id == 2) // Notification
        {
            if(notificationEnabled)
            {
                if(canWriteSettings())
                    setMediaWithPermission(2, originalTrackIndex);
                else
                    requestWriteSettings(2, originalTrackIndex);
            }
        }
        else if(id == 3) // Alarm
        {
            if(alarmEnabled)
            {
                if(canWriteSettings())
                    setMediaWithPermission(3, originalTrackIndex);
                else
                    requestWriteSettings(3, originalTrackIndex);
            }
        }
        else if(id == 4) // Share
        {
            if(shareEnabled)
            {
                // intent stays null on every error path, so nothing is started after a toast.
                Intent intent = null;

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(originalTrackIndex);

                    if(audioItem != null)
                    {
                        // describeItem builds the shared line; an empty result falls back to the
                        // app's colour name.
                        String text = describeItem(audioItem);

                        if(text.length() == 0)
                        {
                            // Use the site description
                            String topLevelName = AppColors.getColorName(this,
                                appColor);

                            text = getString(R.string.listening_to, topLevelName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(Audio73112.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(Audio73112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if(intent != null)
                    startActivity(intent);
            }
        }
        else if(id == 6) // Track Info
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(originalTrackIndex);

                if(audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    // The info is fetched when the progress dialog is prepared
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
            }
        }
        else if (id == 11) // Save Offline
        {
            // Save Offline downloads the file and asks the cache service to start playback of this
            // track once it is stored, by handing over a PendingIntent for the audio service PLAY
            // action.
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(originalTrackIndex);

                if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code per PendingIntent keeps Android from merging two
                    // downloads' play intents, since PendingIntent matching ignores extras.
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null,
                        this, AudioService.class);

                    playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", originalTrackIndex);
                    playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                    if(playlist != null)
                        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);

                    playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio73112_PlaylistManager.getActionPrefix());

                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);

                    // The play intent also carries a PendingIntent for loading the saved playlist
                    // file, under its own request code.
                    Intent loadIntent = Audio73112_PlaylistManager.createLoadIntent(this,
                        "Audio73112_playlist.json");

                    playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent autoplayResultIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);

                    if(autoplayResultIntent != null)
                    {
                        // Instruct the service to download this file and
                        // then play it

                        if(cacheService != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a DOWNLOAD intent, which also creates
                            // the service if it is not running.
                            cacheService.download(audioItem.uri, false,
                                true, autoplayResultIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);

                            intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                            intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT",
                                autoplayResultIntent);

                            startService(intent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio73112");
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == 12) // Enqueue
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(originalTrackIndex);

                // Enqueue accepts only cacheable, non-live items, the same test as Save Offline,
                // but requests no autoplay.
                if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if(cacheService != null)
                    {
                        cacheService.downloadItem(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);

                        intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
            }
        }
        else if (id == 13) // Cancel Download
        {
            // Cancelling needs the bound service; while it is unbound the request has no effect.
            if(playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(originalTrackIndex);

                if(audioItem != null)
                    cacheService.cancelDownload(audioItem.uri);
            }
        }
        else if( id == 14 ||
                 id == 15
               )
        {
            // Both groups start the chosen track in the service and log a Play event.
            playTrack(originalTrackIndex);

            eventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio73112");
        }
        else if (id == 16)
        {
            if(audioService != null && playlist != null)
            {
                // Pause acts only when the service plays this playlist and the chosen row is its
                // current track, so a long-press on another row does nothing; stop below uses the
                // same test.
                boolean playingFromThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(originalTrackIndex);

                if(playingFromThisPlaylist)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
        }
        else if (id == 17) // Stop
        {
            if( audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(originalTrackIndex))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
        }
        else if (id == 18) // Reset
        {
            // Reset rewinds the current track to 0 in the player; in every case with a cache
            // service it stores 0 as the track's progress, and the list is redrawn only if
            // something was reset.
            if(audioService != null && playlist != null)
            {
                boolean reset = false;

                boolean playingFromThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(originalTrackIndex);

                if(playingFromThisPlaylist)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    audioService.seekTo(0);

                    if(cacheService != null)
                        cacheService.setProgress2(playlist.getUri(originalTrackIndex), 0);

                    reset = true;
                }
                else if(cacheService != null)
                {
                    // Just set the progress of this item to 0 without affecting any currently
                    // active Playlist

                    cacheService.setProgress2(playlist.getUri(originalTrackIndex), 0);

                    reset = true;
                }

                if(reset)
                {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
        else if (id == 19) // Delete from Offline
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(originalTrackIndex);

                if(audioItem != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        // Instruct the service to delete this file

                        Intent intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);

                        startService(intent);
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, sets up the
     * list and restores saved state. It then obtains the playlist in one of three ways depending
     * on whether the playlist manager is busy and whether the playlist is expandable. Colours are
     * applied last, after all views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73112_activity_title);

        ViewStub appWidgetsView = (ViewStub)findViewById(R.id.music_controls);
        if(appWidgetsView != null)
        {
            appWidgetsView.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the inflated layout's own id instead of replacing it.
            appWidgetsView.setInflatedId(View.NO_ID);

            if(appWidgetsView.inflate() == null)
            {
                // No controls were inflated, so hide this view
                appWidgetsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateControls swaps their visibility; the
        // other buttons only need a click listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonView = (ImageButton)findViewById(R.id.prev);
        if(buttonView != null)
            buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.next);
        if(buttonView != null)
            buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(buttonView != null)
            buttonView.setOnClickListener(this);

        buttonView = (ImageButton)findViewById(R.id.indicator_repeat);
        if(buttonView != null)
            buttonView.setOnClickListener(this);

        // Initialize RecyclerView
        recycler = (RecyclerView)findViewById(R.id.recycler);

        // Adapter changes do not change the list view's own size, so RecyclerView can skip
        // relayout of the view itself.
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appColor == -1)
            appColor = AppColors.getDefaultColor(this);

        // gotTrackInfo records that a track info fetch was in progress at recreation; it changes
        // the age limit of the playlist load below.
        boolean gotTrackInfo = false;
        if(savedInstanceState != null)
        {
            // Restore value
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match onSaveInstanceState exactly, including the LastBad7Html
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before any connection keeps the last message on screen across
            // recreation.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 means the launch did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        if(Audio73112_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The playlist manager is already at work; wait for its broadcast

            if(savedInstanceState == null)
            {
                // Only a fresh start computes expandability here; after recreation the restored
                // flag is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73112_track_types,
                        R.array.Audio73112_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if(Audio73112_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73112_track_types,
                    R.array.Audio73112_track_files);

            if(playlistExpandable)
            {
                needRefresh = true;

                // A restored info flow or open info dialog asks for max age 0; otherwise the limit
                // is 86,400,000 ms, from 24 × 3600 × 1000.
                boolean useCachedPlaylist = showingTrackInfo || gotTrackInfo;

                startPlaylistLoad(useCachedPlaylist ? 0 :
                    24 * 3600 * 1000); // Check once per day
            }
            else
            {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types resource arrays and shown at once, with the stored modes
                // applied.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio73112/playlist_490642_529499_73112";

                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Audio73112_track_files, R.array.Audio73112_track_titles,
                        R.array.Audio73112_track_descriptions, R.array.Audio73112_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();

                // refreshAdapter shows the playlist and, if a service is already connected,
                // handles a pending autoplay.
                playlist = loadedExpander.build();

                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the icon colour from the theme; onToolbarSwatchReady
        // later calls it again with a concrete colour.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the info dialog built around trackInfoView,
     * DIALOG_GETTING_INFO a cancelable indeterminate progress dialog. Their content and work come
     * later from onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Dismissing by OK or by cancel clears the flag, so
                            // onSaveInstanceState stops recording the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GETTING_INFO:

                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If canceled, cancel the download and allow the same action
                        // to be started over

                        if(trackInfoTask2 != null)
                        {
                            trackInfoTask2.cancel(true);
                            trackInfoTask2 = null;

                            // Clearing pendingTrack keeps it out of the saved state, and
                            // removeDialog drops the managed instance so the next request builds
                            // it anew.
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
   }

    /**
     * Inflates the list menu, decides on the share and refresh items, and starts the spinner if
     * startRefreshProgress ran before refreshItem existed. The last call goes to a three-argument
     * superclass overload that also receives the inflater.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is kept only when refreshing applies, so startRefreshProgress and
        // stopRefreshProgress leave a removed item alone.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(startProgressOnReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) also asks for the task's worker thread to be interrupted if it is running; the
     * references are dropped afterwards.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask2 != null)
        {
            trackInfoTask2.cancel(true);
            trackInfoTask2 = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; success decides whether the superclass also sees the item. Repeat
     * entries count as handled only with a playlist, and shuffle entries pass on to the superclass
     * after being applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean success = false;

        switch(item.getItemId())
        {
            // This entry scrolls to the current track, or shows the no-current-track toast.
            case R.id.goto_current_track:

                if(playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    recycler.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(Audio73112.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.refresh:

                // The scroll position is saved before expanding, since refreshAdapter scrolls to
                // the saved row when the new playlist arrives.
                savePosition();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73112");
                Analytics.trackEvent("Audio", "Refresh", null);
                success = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false; // Need to go up the chain to ensure menu rendering
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false; // Need to go up the chain to ensure menu rendering
                break;

            case R.id.share:

                // Share text priority: the service's now-playing title plus link, else the
                // description of the list's current track, else a generic line with the app's
                // colour name.
                String text = "";

                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // The link is appended only for items marked shareable, after one space when a
                    // title precedes it.
                    if(audioItem != null && audioItem.isShareable())
                    {
                        String link = audioItem.uri;

                        if(text.length() > 0)
                            text += " ";

                        text += link;
                    }
                }
                else if(playlist != null)
                {
                    // -1 means no current track, which leaves the text empty for the fallback.
                    if(playlist.getCurrentIndex() != -1)
                        text = describeItem(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                {
                    // Use the site description
                    String topLevelName = AppColors.getColorName(this,
                        appColor);

                    text = getString(R.string.listening_to, topLevelName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                success = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopServiceIntent);
                }
                success = true;
                break;

            default:
                break;
        }

        if(!success)
            return super.onOptionsItemSelected(item);
        else
            return true;
    }

    /**
     * Saves the list position and current track on each pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Runs before each managed dialog is shown. For id 2 it fills the title and toggles five
     * heading, line and text groups, hiding each whose value is empty; for DIALOG_GETTING_INFO it
     * starts the background task that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Without the flag or the view the dialog is left as it was created.
                if(!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(textView != null)
                {
                    String title;

                    // A blank title shows the track_has_no_title string instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);

                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field hides its heading, divider line and text together, so an
                // empty value leaves no label behind.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                // Album follows the same show-or-hide rule as artist.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                // The shoutcast block is empty for items without stream info, including streams
                // whose page was last reported bad.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);

                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll offset is restored only when a description is shown.
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // Scroll down to the previous position

                        if(scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posting waits until layout has measured the new text, so
                                    // scrollTo has a content height to move within.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }

                break;
            }

            case DIALOG_GETTING_INFO:
            {
                // The fetch is driven by pendingTrack, set by the context menu or restored from
                // saved state.
                final AudioItem item = pendingTrack;

                if(item != null)
                {
                    // Live streams are queried for stream info only if their URL differs from the
                    // value last reported bad.
                    if(item.type.isLiveStream())
                    {
                        if(isNewTrackHtml(item.uri))
                        {
                            pendingTrack = item;

                            // onBadHtml stores the reported value, so a later request for that
                            // same stream skips the query and shows only the item's own fields.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new TrackInfoTask2.Callback()
                            {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo)
                                {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onBadHtml(String html)
                                {
                                    lastBadHtml = html;
                                }
                            });

                            trackInfoTask2 = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            // We already know this is not a valid html, so set what we can,
                            // but leave the shoutcast data out
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;

                        TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        // Bundled assets are opened as file descriptors, prefixed with the
                        // playlist folder when it is non-empty; other items are read by URL.
                        if(item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask2 = assetInfoTask;

                            try
                            {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder audio and file a.mp3 give audio/a.mp3; a null or
                                // empty folder leaves a.mp3.
                                String itemPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + fileName : fileName;

                                assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(itemPath)});
                            }
                            catch (IOException e)
                            {
                                // A missing asset abandons the fetch and closes both dialogs; the
                                // removal is posted because this runs inside the dialog's own
                                // prepare step.
                                e.printStackTrace();

                                trackInfoTask2 = null;
                                pendingTrack = null;

                                if(handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_INFO);
                                            removeDialog(2);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask fileInfoTask = new StreamInfoTask(callback);
                            trackInfoTask2 = fileInfoTask;
                            fileInfoTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending track both dialogs are closed on the next loop turn and the
                    // error is tracked.
                    if(handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                                removeDialog(2);
                            }
                        });

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null)
            {
                int id = R.id.shuffle_mode_on;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;

                item = submenu.findItem(id);

                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null)
            {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(id);

                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request from setMediaWithPermission; the request code is the
     * context action and maps 1, 2, 3 to ringtone, notification and alarm for the stored track.
     * Denial or an empty result does nothing, and the pending pair is reset on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(requestCode == 1)
        {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
        }
        else if(requestCode == 2)
        {
            if(grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        else if(requestCode == 3)
        {
            if(grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning from the stopped state, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED triggers a new expansion, SAVED a load with a one-day age
     * limit, and any other status nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio73112_PlaylistManager.readStatus(Audio73112.this);

            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when Android keeps a non-config instance across recreation; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info flow and status text under the keys onCreate restores. pendingTrack is
     * stored only while non-null, so a finished or cancelled fetch is not carried over.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read only while the dialog is up; otherwise the last stored
            // value is saved.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers. The cache bind runs every time and is
     * matched by the unbind in onStop; the player bind is skipped while one is bound or pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Check preferences for player type to use

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service
        if(!serviceBound && !bindPending)
        {
            bindPending = true;
            // Binding with BIND_AUTO_CREATE creates the service for the binding even if nothing is
            // playing.
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts carrying that category match, since every
            // category of an intent must appear in the filter.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                    ringtoneFilter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Shows the no-track state until a connection arrives, unless a service reference from an
        // earlier start is still held.
        refreshPlayerUi();
    }

    /**
     * Rebuilds the control bar from the service: disabled and blank when there is no service or it
     * plays another playlist, otherwise duration, position, title, a fresh seek listener and
     * one-second polling while playing.
     */
    private void refreshPlayerUi()
    {
        // Make sure both the seekbar and buttons are correctly enabled and disabled
        // upon service (re)connection
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                // Enable the controls and restore seekBar status
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    int duration = audioService.getDuration();

                    // Max and progress both use the service's position values, so the thumb
                    // position maps directly onto playback position.
                    seekBar.setMax(duration);

                    // The service title replaces the shown text only when nothing meaningful is
                    // displayed, so an error message stays visible.
                    if(trackTitleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    String elapsedTimeText = "0:00";

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        elapsedTimeText = TimeFormatter.format(position);
                    }
                    else
                        seekBar.setProgress(0);

                    setCurrentTimeText(elapsedTimeText);

                    int totalTime = audioService.getDuration();

                    String totalTimeText = "0:00";

                    // A duration of -1 means unknown; the total then reads 0:00.
                    if(totalTime != -1)
                        totalTimeText = TimeFormatter.format(totalTime);

                    setTotalTimeText(totalTimeText);

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is replaced on each refresh; only user drags seek, and they move
                // the service only while it plays this playlist, though the elapsed text follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isPlayingPlaylist())
                                    audioService.seekTo(progress);

                                String elapsedTimeText =
                                    formatTime(progress);

                                setCurrentTimeText(elapsedTimeText);
                            }
                        }
                    }
                });

                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Tears down what onStart set up: playlist save, player unbind, receivers, cached views, blink
     * timer, spinner, and last the cache unbind.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            // An expansion already in progress saves when it ends, because expandPlaylist asks for
            // SAVE_AFTER_EXPANDING.
            if(!Audio73112_PlaylistManager.isSavingOrExpanding(this))
            {
                sendSaveRequest();
            }
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // An established binding is undone, and so is a bind still pending when stopping.
        if(serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next lookups find the current view tree.
        trackTitleView = null;
        seekBar = null;
        // The blinking stops (see startBlinking); onServiceConnected resumes it when paused.
        startBlinking();

        stopRefreshProgress();
        // The cache unbind needs no bound check because onStart binds the cache on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    }

    /**
     * Receives colours from the superclass; a background of -1 keeps the control bar's current
     * background, and textIconColor goes to applyToolbarColor, where -1 again means derive it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textIconColor)
    {
        if(backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(textIconColor);
    }

    /**
     * Negative indexes are ignored; any other index starts that track and logs a Play event.
     */
    @Override public void onTrackClick(int index)
    {
        if(index < 0)
            return;

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73112");
    }

    @Override public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // With RecyclerView only one context menu can be created, so the action is
        // passed as the group id and the track index as the item id
        if(playlist == null || !playlist.isValidIndex(index))
            return;

        // The header shows the track title, and the info entry is added only when the item exists.
        AudioItem audioItem = playlist.getItem(index);

        if(audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // If the activity doesn't implement ringtone functionality, ringtoneEnabled will be false
        if(ringtoneEnabled && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        // If the activity doesn't implement notification sound functionality, notificationEnabled
        // will be false
        if(notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        // If the activity doesn't implement alarm sound functionality, alarmEnabled will be false
        if(alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        // If the activity doesn't implement share functionality, shareEnabled will be false
        if(shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio73112_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent candidates are the class names listed in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();

        String[] prevActivityClassNames =
            resources.getStringArray(R.array.activity_000_classes);

        return prevActivityClassNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it afterwards.
     * A fresh playlist carrying the current modes is published through setCurrentPlaylist before
     * the intent is sent. The spinner stays on until the expanded or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent playistManagerIntent = new Intent(
                                    "com.syteza.twiy6.Audio73112.PlaylistManager.action.EXPAND", null,
                                    getApplicationContext(), Audio73112_PlaylistManager.class);

        // No tracks are added here; the track arrays reach the manager only as resource ids in the
        // extras below.
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);

        playlistExpander.path =
            "Audio73112/playlist_490642_529499_73112";

        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();

        playlistExpander.ownerClassName = this.getClass().getName();

        Playlist playlist = playlistExpander.build();

        Audio73112_PlaylistManager.setCurrentPlaylist(playlist);

        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio73112_track_files);
        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio73112_track_titles);
        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio73112_track_descriptions);
        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio73112_track_types);

        // The file name matches the one used by startPlaylistLoad, sendSaveRequest and the Save
        // Offline load intent.
        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                                "Audio73112_playlist.json");

        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playistManagerIntent);

        startRefreshProgress();
    }

    /**
     * Named preferences file for REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        String prefsName = "com.syteza.twiy6.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from the named preferences, defaulting to OFF when absent; a stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Prefer the value of REPEAT_MODE if it can be retrieved
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;

        if(prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null)
        {
            // Then prefer the playlist's repeat mode if it can be retrieved

            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, defaulting to SEQUENTIAL; an unknown stored name throws
     * IllegalArgumentException from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Prefer the value of PLAYLIST_MODE if it can be retrieved
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;

        if(prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(shuffleMode == null)
        {
            // Then prefer the playlist's shuffle mode if it can be retrieved

            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playlist's player state name and its current index
     * in the activity's own preferences; with no fully visible row it stores 0. commit writes
     * synchronously, so the values are on disk before the pause finishes.
     */
    private void savePosition()
    {
        if(layoutManager == null)
            return;

        // Use the position of the first entirely visible item
        int firstVisibleItemPosition =
            layoutManager.findFirstCompletelyVisibleItemPosition();

        if(firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = 0;

        // Save the position of the first visible item and possibly the playlist info
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putInt("listIndex", firstVisibleItemPosition);

                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    // Is the audio service using our playlist?
    private boolean isPlayingPlaylist()
    {
        // A missing service or playlist counts as not ours, so callers may use audioService after
        // a true result.
        if(audioService == null || playlist == null)
            return false;

        Playlist activePlaylist = audioService.getPlaylist();
        boolean equal = playlist.isSamePlaylist(activePlaylist);

        return equal;
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Reports false only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager is
     * taken as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if(manager == null)
            return true;

        int phoneType = manager.getPhoneType();

        if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    /**
     * Shows the spinner by expanding refreshItem's action view.
     */
    private void startRefreshProgress()
    {
        // Without the menu item yet, start the progress once it is available
        boolean startWhenReady = false;

        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        else
            startWhenReady = true;

        startProgressOnReady = startWhenReady;
    }

    private void resetProgress()
    {
        // The seek bar is looked up again if onStop cleared the field.
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Also cancels a deferred start, so a menu built later shows no spinner.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressOnReady = false;
    }

    private void resumeBlinking()
    {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * True only for a non-empty name whose path, resolved by the cache service, exists on disk;
     * false whenever the service is unbound.
     */
    private boolean isFileCached(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the action and track, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, while the negative button or cancel clears the
     * pending pair.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.syteza.twiy6"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It refuses
     * with a toast when external storage is not mounted, there is no playlist or item, the item is
     * a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;

                if(playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio73112.this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if(!hasTelephony() &&
                           soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio73112.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(Audio73112.this, SetRingtoneService.class);

                        intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", (Parcelable)audioItem);

                        intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                }
                else
                    Toast.makeText(Audio73112.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio73112.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(Audio73112.this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, so callers pass only these three types.
     */
    private String getTypeLabel(int soundType)
    {
        int labelResId = 0;

        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelResId);
    }

    /**
     * Second step of the sound actions: checks WRITE_EXTERNAL_STORAGE. If granted, setAsSound runs
     * now and the pending pair is cleared; otherwise the permission is requested with the action
     * number as request code, directly or after an explanation dialog, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setMediaWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // No permission granted yet
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously*; after the user
                // sees it, try again to request the permission.

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audio73112.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Action numbers 1, 2 and 3 match the context-menu groups and the permission request
            // codes.
            switch(requestCode)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; dismissal by
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit in
     * milliseconds as an extra.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
         Intent playistManagerIntent = new Intent(
                                    "com.syteza.twiy6.Audio73112.PlaylistManager.action.LOAD", null,
                                    this, Audio73112_PlaylistManager.class);

         playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                                "Audio73112_playlist.json");

         playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMilliseconds);

         startService(playistManagerIntent);
    }

    /**
     * Makes targetPlaylist the service's playlist while keeping the service on the track it
     * already plays. If the service's playlist neither matches the field playlist nor describes
     * the same playlist as the target, the service is left alone. The callers shown assign the
     * field to the target first, so both tests concern the same object.
     */
    private void syncPlaylist(Playlist targetPlaylist)
    {
        if(audioService == null || targetPlaylist == null)
            return;

        Playlist activePlaylist = audioService.getPlaylist();

        if(activePlaylist != null)
        {
            Playlist.checkConsistency();

            if(!activePlaylist.matches(playlist))
            {
                if(!activePlaylist.isSamePlaylist(targetPlaylist))
                {
                    // Not from the target playlist either, so leave the service as it is

                    return;
                }

                // It's from the targetPlaylist, so preserve the current track

                int currentIndex = activePlaylist.getCurrentIndex();

                // When the active playlist's current index no longer points at the service's item,
                // that item is looked up in the target, first with indexOf and then by URI; for
                // example, an item that moved from index 4 to 2 yields 2.
                if(currentIndex == -1 ||
                    !AudioItem.areSame(activePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null)
                    {
                        currentIndex = targetPlaylist.indexOf(currentItem);

                        if(currentIndex == -1)
                            currentIndex = targetPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentIndex = -1;
                }

                // An index of -1 or outside the target leaves the target's current index
                // unchanged.
                if(targetPlaylist.isValidIndex(currentIndex))
                    targetPlaylist.setCurrentIndex(currentIndex);
            }

            // The target records the service's current playback state.
            targetPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(targetPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The current playlist is published through setCurrentPlaylist before the SAVE intent is sent,
     * so the save handles the playlist as it is now.
     */
    private void sendSaveRequest()
    {
        Intent playistManagerIntent = new Intent(
            "com.syteza.twiy6.Audio73112.PlaylistManager.action.SAVE", null,
            this, Audio73112_PlaylistManager.class);

        playistManagerIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
            "Audio73112_playlist.json");

        Audio73112_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playistManagerIntent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog reads. With real stream info the song title
     * follows the item title after a blank line, and the shoutcast text lists status, listeners,
     * peak, maximum and bitrate one per line. Artist, album and year are stored empty, which hides
     * those rows.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String artist = "", album = "", year = "", shoutcast = "";

        // Comparing by reference against the shared empty object marks the case with no stream
        // info.
        if(streamInfo == null || streamInfo == StreamInfo.empty())
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = audioItem.title;

            if(streamInfo.getSongTitle().length() > 0)
            trackInfoTitle += lineSeparator + lineSeparator + streamInfo.getSongTitle();

            // status 0 reads as offline, any other value as online.
            shoutcast =
                getString(streamInfo.status == 0 ? R.string.metadata_status_offline :
                                                     R.string.metadata_status_online) +
                lineSeparator +
                getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    streamInfo.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners,
                    streamInfo.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }

        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = audioItem.description;
    }

    void resetTrackInfo()
    {
        trackInfoTask2 = null;
        pendingTrack = null;
    }

    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Called by the info task callbacks. It drops the task and pending track at once, then on the
     * UI thread swaps the progress dialog for the info dialog and tracks whether the stream page
     * was valid; posting also keeps the dialog change out of the callback's own call stack.
     */
    void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        final AudioItem item = audioItem;
        final StreamInfo info = streamInfo;

        trackInfoTask2 = null;
        pendingTrack = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    boolean validHtml = isNewTrackHtml(item.uri);

                    Analytics.trackEvent("Audio", "Show Track Info",
                        (validHtml ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * False for null and for the value last stored in lastBadHtml.
     */
    private boolean isNewTrackHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible; does nothing until
     * setCurrentTimeText has looked up the time view.
     */
    private void startBlinking()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String totalTimeText)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Shows pause while playing and play otherwise; playing counts only when the service plays
     * this playlist, so playback from another screen shows the play button here.
     */
    private void updateControls(boolean playing)
    {
        playing = playing && isPlayingPlaylist();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the playlist to index, then, if the adapter has an item there and the service is
     * reachable, makes the service play that index of this playlist with auto-resume off. Without
     * a service only the index moves. The play intent doubles as the bind intent when the service
     * is not yet bound.
     */
    private void playTrack(int index)
    {
        TrackListAdapter adapter;

        if(playlist != null)
            playlist.setCurrentIndex(index);

        adapter = (TrackListAdapter)recycler.getAdapter();

        AudioItem audioItem = null;
        if(adapter != null)
            audioItem = (AudioItem)adapter.getItem(index);

        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so setTrackTitle looks the view up again.
            trackTitleView = null;

            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Builds the share line for one item: the title with album, artist and year in parentheses,
     * comma-separated and skipping blanks, plus the URI for shareable items; with no title the URI
     * alone. Example: title Intro and artist Band, not shareable, give Intro (Band). The result is
     * always wrapped in listening_to, even when the description is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String description = "";

        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";

                    if(hasAlbum)
                    {
                        title += album;
                        if(hasArtist)
                            title += ", " + artist;

                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        title += artist;

                        if(hasYear)
                            title += ", " + year;
                    }
                    else if(hasYear)
                        title += year;

                    title += ")";
                }

                if(audioItem.isShareable())
                {
                    if(title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }

                description = title;
            }
            else
            {
                String fileName = audioItem.uri;
                if(fileName != null && fileName.length() > 0)
                    description = audioItem.uri;
            }
        }

        String trackString = getString(R.string.listening_to, description);

        return trackString;
    }

    /**
     * The indicators follow the stored modes rather than the playlist's fields.
     */
    private void refreshIndicators()
    {
        updateShuffleButton(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Only SHUFFLE tints the button with activeColor and keeps its current drawable; other modes
     * reset the drawable and use inactiveColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleView == null)
            return;

        switch(shuffleMode)
        {
            case SEQUENTIAL:

                shuffleView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;

            case SHUFFLE:

                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;

            default:

                shuffleView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling when it turns
     * on, then persists it and shows the toast. The service's playlist is reshuffled only when its
     * order differs from this one's, so a shared or already matching playlist is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist activePlaylist = null;

        if(audioService != null)
            activePlaylist = audioService.getPlaylist();

        if(activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean migrated = playlist != null &&
                                   activePlaylist.hasSameOrder(playlist);

                if(!migrated)
                    activePlaylist.shuffle();
            }
        }

        // Update the button's image depending on current state
        updateShuffleButton(shuffleMode);

        // Save the new shuffle state
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showToast(String message)
    {
        if(message == null || message.length() == 0)
            return;

        if(toast == null)
            toast = Toast.makeText(Audio73112.this, "", Toast.LENGTH_SHORT);

        if(toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, redraws the indicator and persists
     * REPEAT_MODE; a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the button's image depending on current state
        updateRepeatIndicator(repeatMode);

        // Save the new repeat state
        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted with
     * activeColor, OFF and any other mode with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatView == null)
            return;

        switch(repeatMode)
        {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the player is doing, then redraws the list if any record changed. It reads everything
     * through its activity field.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio73112 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;

            if(playlist != null && activity.cacheService != null)
            {
                boolean wifi = NetworkState.isWifi();
                boolean mobile = NetworkState.isConnected();

                if(activity.audioService != null)
                {
                    boolean isFromPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                    AudioItem playingItem = isFromPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // early.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem == null)
                            continue;

                        String itemHash = audioItem.uri;

                        boolean currentTrack = audioItem.isSameAs(playingItem);

                        if(activity.cacheService.hasItem(itemHash))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getItem(itemHash);

                            // A record marked cached keeps the flag only while wifi is up and its
                            // file exists; otherwise the flag is cleared.
                            if(cacheItem.cached)
                            {
                                if(!(wifi && activity.isFileCached(cacheItem.fileName)))
                                {
                                    // The downloaded file is gone
                                    activity.cacheService.setItemFlag(itemHash, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download is either flagged cached or reset to NONE,
                                // and either way counts as an update.
                                if(wifi && activity.isFileCached(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(itemHash, true);
                                else
                                    activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.NONE);

                                cacheUpdated = true;
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;

                            // Queued items are started when a network is connected, provided they
                            // are cacheable and not live.
                            if(mobile && cacheStatus == CacheItem.CacheState.QUEUED)
                            {
                                if(audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    activity.cacheService.downloadItem(audioItem.uri);
                            }
                            else if( (cacheStatus == CacheItem.CacheState.PLAYING ||
                                      cacheStatus == CacheItem.CacheState.STREAMING) &&
                                      (!isFromPlaylist || !currentTrack))
                            {
                                // PLAYING or STREAMING records that are not the service's current
                                // track on this playlist are set to STOPPED.
                                activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // player's live state.
                        if(isFromPlaylist && currentTrack)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.PLAYING);

                                cacheUpdated = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the cached flags and finished downloads are
                    // reconciled.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem == null)
                            continue;

                        String itemHash = audioItem.uri;

                        if(activity.cacheService.hasItem(itemHash))
                        {
                            CacheItem cacheItem =
                                activity.cacheService.getItem(itemHash);

                            if(cacheItem.cached)
                            {
                                if(wifi && activity.isFileCached(cacheItem.fileName))
                                    continue;

                                // The downloaded file is gone
                                activity.cacheService.setItemFlag(itemHash, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if(wifi && activity.isFileCached(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(itemHash, true);
                                else
                                    activity.cacheService.setItemStatus(itemHash, CacheItem.CacheState.NONE);
                            }

                            cacheUpdated = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return cacheUpdated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Redraws only when something changed and the task was not cancelled.
            Boolean cacheUpdated = (Boolean)result;

            if(!isCancelled() && cacheUpdated)
            {
                if(activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so the no_track checks and the
     * saved state still see it.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Creates the list adapter on first use or hands it the new playlist, scrolls to the saved
     * row, and then, if the service is reachable, handles a pending autoplay or refresh. The track
     * starts only when the service is stopped or paused on another playlist, so ongoing playback
     * is not interrupted.
     */
    private void refreshAdapter()
    {
        if(recycler == null)
            return;

        if(recycler.getAdapter() == null)
            recycler.setAdapter(new TrackListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio73112));
        else
        {
            TrackListAdapter adapter =
                (TrackListAdapter)recycler.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs =
            getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            // The row index comes from savePosition; 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if(playlist == null || audioService == null)
            return;

        if(autoPlayTrack >= 0)
        {
            boolean playingFromThisPlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());

            if( audioService.isStopped() ||
                (audioService.isPaused() && !playingFromThisPlaylist))
            {
                playTrack(autoPlayTrack);
            }

            // The launch request is consumed even when playback was not started.
            autoPlayTrack = -1;
        }
        else if(refreshPending)
        {
            boolean playingFromThisPlaylist =
                playlist.isSamePlaylist(audioService.getPlaylist());

            if( audioService.isStopped() ||
                (audioService.isPaused() && !playingFromThisPlaylist))
            {
                playTrack(0);
            }
        }
        else
            return;

        refreshPending = false;
    }

    /**
     * Scroll offset of the info dialog, saved and restored across recreation and reset to 0 for
     * each new info display.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the info dialog, filled by setTrackInfo and kept in the saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched; saved in the bundle while non-null and cleared when the
     * fetch reports, fails or is cancelled.
     */
    AudioItem pendingTrack;

}
