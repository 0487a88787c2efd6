/*
 * Drives an audio track-list screen: it builds a playlist from string-array resources or asks a
 * playlist manager service to load or expand one, binds to a player service and a cache service,
 * and keeps the play controls, seek bar and list rows in step with playback. onCreate obtains the
 * playlist; onStart binds both services and registers three local broadcast receivers; onStop
 * saves the playlist, unbinds and unregisters. The player connection and the receivers reconcile
 * the activity's playlist field with the service's. Context-menu actions send ringtone requests
 * through write-settings and storage permission checks, and track details through dialogs 3 and 2.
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

/*
** This class holds the code to interact with the user through the UI,
** retrieve the play list and retrieve the selected tracks, then
** send the play list to AudioService which plays them.
*/

public class Audio73118 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed "material" argument.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    // Audio Service
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Clicks, broadcasts and
     * playlist callbacks can arrive before binding completes, so most uses test it for null before
     * touching it.
     */
    private AudioService audioService;
    /**
     * Re-read from the podcast preferences on each onStart. The intents in this class that carry a
     * player type still pass the constant 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time while a bind is still in flight. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Features
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags decide which entries onCreateTrackContextMenu
     * adds and whether onContextItemSelected acts on groups 1 to 4. shareMenuEnabled instead keeps
     * or removes the toolbar share item in onCreateOptionsMenu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Features Helpers
    private boolean autoPlayFirst;
    /**
     * Last text handed to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and several handlers compare it with the no_track string to decide whether the
     * shown text may be replaced.
     */
    private String statusText;
    /**
     * True when the track resources describe a playlist that the manager service has to expand. It
     * controls the refresh menu item, the save in onStop and the reload in onRestart, and it is
     * kept in the instance state.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers on it; broadcasts sent through
     * it stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers which sound group (1 ringtone, 2 notification, 3 alarm)
     * and which track index are waiting for a permission; -1 in both means nothing is pending. The
     * pair survives the trip to the settings screen or the permission prompt and is reset once the
     * request is carried out or dropped.
     */
    private int pendingItemIndex = -1;

    // Playlist
    private Playlist playlist;
    /**
     * Created in onCreate. playTrack, the broadcast receivers and onClick call getAdapter on it
     * without a null check, so it has to exist before onStart binds any service.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever
     * comes first, the player connection or refreshAdapter, consumes it and sets it back to -1, so
     * the request is acted on once.
     */
    private int autoPlayTrack = -1;

    // Cache Service
    private AudioCacheService cacheService;
    /**
     * Mirrors whether cacheConnection is connected; onStop clears it together with cacheService
     * after unbinding.
     */
    private boolean cacheBound;
    /**
     * Cancelled with interruption and dropped in onStop, so its loop, which checks isCancelled
     * before each row, stops reading the activity's fields.
     */
    private Audio73118.CacheSyncTask cacheSyncTask;
    private TrackInfoTask loadTask;

    // Configuration change
    private boolean retainingConfig;
    /**
     * Reused by showToast, so a quick series of mode changes replaces the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;

    // Theme, Colors and Visuals
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Placeholders until applyToolbarTheme computes readable colors during onCreate. activeColor
     * tints enabled controls and indicators that are on; inactiveColor tints indicators that are
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // UI Elements
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    // Progress Indicator
    private MenuItem refreshItem;
    /**
     * refreshAnimating records a request to start the refresh animation made before the menu item
     * existed; needRefreshAction decides whether the refresh item stays in the menu at all. Both
     * are saved across recreation.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    // Dialog Track Info
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset. The trackInfo strings below are filled by showTrackInfo or
     * InfoTaskProcessor, read by onPrepareDialog and saved with the instance state; a null or
     * empty string hides its section.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Dialog Track Info Helpers
    AudioItem pendingItem;
    /**
     * With pendingItem, tracks one running track-details lookup. pendingItem is set before
     * showDialog(3) and restored after recreation; pendingTask holds the task so cancelling dialog
     * 3 or onDestroy can cancel it. Both are cleared when results arrive.
     */
    TrackInfoTask2 pendingTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml; when they are equal, onPrepareDialog
     * skips the network lookup and shows empty stream details at once. Being volatile, a write
     * from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    // Blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after applying makes the ticks alternate: with blinkVisible false the
                // first tick hides the text and sets the flag true, so the second tick shows it
                // again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    // Progress
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Moves the seek bar and current-time text to the service position, then reposts itself after
     * 1000 ms while the service still reports playing. Once playback stops it no longer
     * reschedules, so refreshPlaybackUi has to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar receives the value
                    // unchanged and the text reads 0:00.
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(TimeFormatter.format(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next update on the UI thread; after
                        // onStop nulls seekBar, the next run ends at the null check above.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Cache Service Connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service instance from the binder wrapper. selectFile receives the shared cache
        // file name first; mergeAndDelete then receives the per-activity file name.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73118_cache.dat");
        }

        // Clears the bound flag and the load task; the cacheService field itself is cleared only
        // in onStop.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    // Player service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once binding completes. It redraws the controls, restarts the blink when the
        // service is paused on this playlist, reconciles the two playlists, plays any pending
        // auto-play track, then redraws the shuffle and repeat indicators.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSamePlaylist matches replaces the local
                // field, so both sides use what the service returns. A null or empty one is
                // replaced with the local playlist. A non-empty service playlist for other tracks
                // is left alone, and this screen then treats the service as playing something
                // else.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 with auto-resume off is set wherever this class hands over
                        // or adopts a playlist, here included.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A specific track from the intent wins over autoPlayFirst. Both are reset after
                // playing, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /*
    ** Activity Overrides
    */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73118_activity_title);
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses to open the system write-settings
        // screen. The grant is read back with canWriteSettings: if it was given, the saved group
        // and index resume through saveToStorage; otherwise the pending request is dropped.
        if (requestCode == 50) {
            // The result code is not used
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    saveToStorage(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at index 0 when there is no playlist.
            if (id == R.id.play) {
                // Resume playback
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73118");
                }

            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // Previous track
                if (isPlayingCurrentPlaylist()) {
                    // Previous and next work the same way: when the service is playing this
                    // playlist it moves the track itself. Otherwise only the local current index
                    // moves and the list is redrawn to show the new current row, without starting
                    // playback. With no playlist a toast explains.
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                // Next track
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // 'Shuffle' button pressed.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL;
                    // the toast text confirms the new state.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // 'Repeat' button pressed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // -> ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // -> ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // -> OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id the action, as added by
        // onCreateTrackContextMenu for groups 1, 2, 3, 4 and 6; the other groups follow the same
        // encoding. An id of -1 or an unknown group goes to the base class, while a handled group
        // returns true even when its checks stop it from acting.
        int contextItem = item.getItemId();

        if (contextItem != -1) {

            Intent saveIntent;
            boolean updateAdapter = false;
            switch (item.getGroupId()) {
                case 1:
                    // Sound groups 1 to 3 first need permission to write system settings. Without
                    // it, requestWriteSettings asks, and onActivityResult resumes through
                    // saveToStorage after the settings screen returns.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(1, contextItem);
                        } else {
                            requestWriteSettings(1, contextItem);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(2, contextItem);
                        } else {
                            requestWriteSettings(2, contextItem);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveToStorage(3, contextItem);
                        } else {
                            requestWriteSettings(3, contextItem);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextItem);
                            if (audioItem != null) {
                                // Share text for the chosen row; the default color name wrapped in
                                // listening_to serves as fallback when it comes out empty.
                                String prefix = buildNowPlayingText(audioItem);
                                if (prefix.length() == 0) {
                                    prefix = getString(R.string.listening_to, AppColors.getColorName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, prefix);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows progress dialog 3; onPrepareDialog(3) then
                // starts the lookup task that fits the item's kind.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download then play, for cacheable items that are not live streams. A fresh
                // request code keeps this play request's PendingIntent apart from earlier ones,
                // and analytics is logged only when the request was built.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                int actionIndex = RequestCodes.next();
                                if (playAfterDownload(playlist, contextItem, audioItem.uri, audioItem.title,
                                        actionIndex)) {
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio73118");
                                }
                            }
                        }
                    }
                    break;

                // Download only: through the bound cache service when available, otherwise by
                // starting that service with AUTOPLAY false, so nothing plays afterwards.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri);
                                } else {
                                    saveIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    saveIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                    saveIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                    startService(saveIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the choice has
                // no effect.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(contextItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73118");
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart (groups 16 to 18) act on the player only when
                        // the row is the current track of the playlist the service holds. For any
                        // other row, pause and stop do nothing.
                        boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
                        if (playingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
                        if (playingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem);
                        if (playingItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            // Restart seeks the player to 0 and, with the cache service bound,
                            // also resets the stored progress. For a row that is not playing, only
                            // that stored progress is reset, which needs the bound service. The
                            // rows are redrawn only when something changed.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(contextItem), 0);
                            }
                            updateAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(contextItem), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextItem);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                saveIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                saveIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                startService(saveIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views and controls and restores saved dialog and menu state. It then obtains the
     * playlist, either from resources right away or from the manager service by broadcast.
     * Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used to broadcast messages to other classes in the app
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Update Toolbar Title
        setToolbarTitle(R.string.Audio73118_activity_title);

        // Music Controls
        ViewStub controlLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlLayout != null) {
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            controlLayout.setLayoutResource(R.layout.music_controls);
            controlLayout.setInflatedId(View.NO_ID);
            View view = controlLayout.inflate();
            if (view == null) {
                controlLayout.setVisibility(View.GONE);
            }
        }

        // Music Controls References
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Indicators
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the list view itself, which lets it skip relayouts of its
        // own bounds on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default used when sharing now playing info
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }

        // Restore the saved state
        boolean resumed = false;
        if (savedInstanceState != null) {
            // resumed becomes true when recreation interrupted the details dialog or a details
            // lookup; it makes the playlist load below accept no saved age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resumed = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumed = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here, so only the AutoPlayTrack extra can start playback when this screen opens.
        autoPlayFirst = false;

        // Playlist
        if (!Audio73118_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager service is idle here. An expandable playlist is requested from it and
            // arrives later as a broadcast; a plain one is built right away from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73118_track_types,
                    R.array.Audio73118_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a fresh start the age limit is 86400000 ms, one day, so a saved playlist up
                // to a day old can be reused; after recreation during a details dialog or lookup
                // it is 0. showingTrackInfo already implies resumed.
                long maxAgeMilliSecs = showingTrackInfo || resumed ? 0 : 86400000L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Built synchronously so the list appears at once. The modes come from
                // preferences, so the list opens in the user's last shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73118/playlist_490642_529499_73118";
                expander = expander.addTracks(this, R.array.Audio73118_track_files,
                        R.array.Audio73118_track_titles,
                        R.array.Audio73118_track_descriptions,
                        R.array.Audio73118_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager service is busy, so its broadcast will deliver the playlist. Only a
            // fresh start recomputes these flags; after recreation the saved values restored above
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73118_track_types,
                        R.array.Audio73118_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is under way the spinner starts, or waits in refreshAnimating until the
            // menu exists.
            if (Audio73118_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume Slider
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad in the footer
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Application Theme
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: the system calls this once per id and reuses the dialog until removeDialog,
     * calling onPrepareDialog before each showing. Id 2 shows track details; id 3 is the
     * indeterminate progress shown while they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, then kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog acts only while a lookup runs;
                        // removeDialog discards the cached instance, so the next request builds a
                        // new one.
                        if (pendingTask != null) {
                            // If we cancel the task we also have to clear the
                            // field.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                } );
                dialog = pdlg;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // We cannot find the share item until after we inflate the menu
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Initialize the progress indicator and set requested state.
        if (needRefreshAction) {
            // refreshItem stays null when the refresh entry is removed, and startRefreshAnimation
            // then only records the request.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running details lookup with interruption and drops the item and player
        // references held by this screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // sends now playing information to another app
                String prefix = "";
                // With a prepared track, listening_to wraps the service's now-playing text unless
                // that text reads no_track; then a space and the item's uri follow when the item
                // is shareable. Example: text "Song" and a shareable uri "a.mp3" give the
                // listening_to sentence for "Song" followed by " a.mp3". Without a prepared track,
                // buildNowPlayingText describes the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    // Player is prepared. Include the title and URL if we have
                    // one
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            prefix = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isShareable()) {
                        if (prefix.length() > 0) {
                            prefix += " ";
                        }
                        prefix += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    prefix = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Last resort: the default color name wrapped in listening_to.
                if (prefix.length() == 0) {
                    prefix = getString(R.string.listening_to, AppColors.getColorName(this,
                            defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, prefix);
                startActivity(intent);
                handled = true;
                break;
            }

            // Saving first stores the scroll position and player state in preferences before the
            // expansion replaces the playlist.
            case R.id.refresh:
                // Save state
                savePlaybackState();
                // Request new playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                // Log event
                Analytics.logEvent("Audio", "Refresh", "Audio73118");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only to an index the playlist accepts as valid; -1 or any other rejected
                // index shows a toast instead.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Stores the list position and player state on every pause, and clears retainingConfig, which
     * onRetainCustomNonConfigurationInstance sets during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the content from the saved fields on each showing; for dialog 3 it
     * starts the lookup for pendingItem. The title falls back to track_has_no_title when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast and description follow one pattern: non-empty
                    // text makes the heading, divider line and text VISIBLE, while null or empty
                    // text sets all three to GONE so no bare heading remains.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                          line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore Scroll
                            final ScrollView scrollView = (ScrollView) trackInfoView.
                                    findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has laid
                                // out its text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                } );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A final local, so the posted runnables below can capture it even after pendingItem
            // is cleared.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are looked up by uri unless that uri equals lastBadHtml; in that
                // case empty stream details are shown at once, without a network task.
                if (audioItem.type.isLiveStream()) {
                    // Network stream
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoProcessor processor = new StreamInfoProcessor(this, audioItem);
                        StreamInfoTask2 task = new StreamInfoTask2(processor);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        StreamInfo streamInfo = StreamInfo.empty();
                        showTrackInfo(audioItem, streamInfo);
                    }
                } else {
                    pendingItem = audioItem;
                    InfoTaskProcessor processor = new InfoTaskProcessor(this, audioItem);
                    // Other items: a packaged asset is opened through the asset manager and read
                    // by AssetInfoTask, anything else is read from its uri by StreamInfoTask; both
                    // report to InfoTaskProcessor.
                    if (audioItem.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(processor);
                        pendingTask = task;
                        try {
                            String path = audioItem.uri;
                            // Assets are addressed relative to the playlist folder: folder "music"
                            // and uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
                            // the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            // Posted rather than run inline, so removeDialog(3) happens after
                            // onPrepareDialog for that dialog has returned; the item's own details
                            // are then shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Show what we know about the track
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                } );
                            }
                        }
                    } else {
                        // Audio file
                        StreamInfoTask task = new StreamInfoTask(processor);
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to describe: the progress dialog is removed after preparation finishes
                // and a toast reports the error.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio73118.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } );
                }
                // Log analytics event
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, since the
     * buttons can change the modes as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem current = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    current = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    current = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem current = submenu.findItem(itemId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound group passed by saveToStorage, so 1, 2 and 3 resume as
     * ringtone, notification and alarm; a denial or an empty result just drops the request.
     * Pending state is cleared afterwards for every code, including codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist, the manager's saved status picks the
     * next step: EXPANDED expands again, and SAVED loads the file if it is at most a day old,
     * 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
        }
        if (playlistExpandable) {
            PlaylistStatus playlistStatus = Audio73118_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves lookup and dialog state, menu state and the title. The details dialog's scroll offset
     * is read from the live view only while the dialog is showing; otherwise no offset is written
     * and restoring reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service on every start, binds the player unless it is already bound or
     * binding, and registers each receiver that is not yet registered; onStop undoes these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player service
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 travels with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the controls from the fields as they stand; the player connection redraws them
        // again once binding completes.
        refreshPlaybackUi();
    }

    /**
     * Saves the playlist first unless the manager service is already saving or expanding. It then
     * cancels the sync task, unbinds the player, unregisters the receivers, drops view references,
     * stops blinking and the spinner, and unbinds the cache service last.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio73118_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from services
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still in flight is allowed; both flags are reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Ringtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Remove reference to TextView
        trackTitleView = null;
        // With these nulled, setTrackTitle and refreshPlaybackUi look the views up again after a
        // restart, and a pending progressUpdater run ends at its seekBar check.
        seekBar = null;
        // The blinking stops; onServiceConnected starts it again when paused.
        stopBlink();

        // Stop the progress indicator
        stopRefreshAnimation();
        // Unbound last, after the sync task that reads cacheService has been cancelled.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    }

    /**
     * A swatch of -1 means none was found: the controls keep their background and only the text
     * and icon colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // Set the music controls background to the swatch color
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
    ** ActionBar
    */

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, refreshAnimating records the request and
        // onCreateOptionsMenu starts the animation when it creates the item; otherwise the item's
        // action view is expanded and the request flag cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /*
    ** Player
    */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles player broadcasts only while the service holds this screen's playlist, so
         * playback started elsewhere does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only answer to the current playlist
            if (!isPlayingCurrentPlaylist()) {
                // ignore
                return;
            }

            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                // The extra has to be an exact PlaybackState name, since Enum.valueOf throws for
                // null or any other string. Preparing resets the position and shows pause; Playing
                // redraws everything and restarts the progress updater; Paused shows play and
                // starts blinking; Stopped resets the controls.
                String stateString = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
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

                        stopBlink();

                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // The list is redrawn after every state change so the row of the current track
                // shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int currentPos  = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.format(currentPos));
                }
            } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped, non-empty
                // text is blanked unless no_track is currently shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title untouched.
                String message = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /*
    ** Setup
    */

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share sentence for one item: the title, then the non-empty parts of artist,
        // album and year in parentheses, then a space and the uri when shareable, all wrapped in
        // listening_to. Example: "Song" with artist "A", no album and year "1999" gives "Song (A,
        // 1999)". With no title the text is the uri, or empty when that is empty too.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean dataEmpty = true;
                if (artist != null && artist.length() > 0) {
                    dataEmpty = false;
                }
                if (album != null && album.length() > 0) {
                    dataEmpty = false;
                }
                if (year != null && year.length() > 0) {
                    dataEmpty = false;
                }
                // Without an artist, album "B" and year "2001" give " (B, 2001)"; a year alone
                // gives " (2001)".
                if (!dataEmpty) {
                    title += " (";
                    if (artist != null && artist.length() > 0) {
                        title += artist;
                        if (album != null && album.length() > 0) {
                            title += ", " + album;
                        }
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (album != null && album.length() > 0) {
                        title += album;
                        if (year != null && year.length() > 0) {
                            title += ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 there is no runtime check to make, so true is returned; from then on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * textColor -1 derives activeColor as the contrast of the toolbar theme color; any other value
     * is used as given. inactiveColor comes from the toolbar background and activeColor, and
     * equals activeColor when the theme attribute is missing. Controls and times get activeColor;
     * both indicators start inactive and are recolored by their update methods.
     */
    private void applyToolbarTheme(int textColor) {

        // Active color
        if (textColor == -1) {
            // Select a color of text that can be read against the toolbar background
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar_theme attribute resolves to 0 and leaves activeColor as it was.
            if (theme != 0) {
                int color = ThemeUtils.getToolbarColor(this, theme);
                activeColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            activeColor = textColor;
        }

        // Inactive color
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int backgroundColor = ThemeUtils.getToolbarColor(this, theme);
            inactiveColor = ThemeUtils.getInactiveColor(backgroundColor, activeColor);
        }

        // Play Button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause Button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Track Title View
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Current Time View
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Prev
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Next
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle indicator
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }// Repeat indicator
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time view
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager service to expand the playlist and starts the spinner; the result comes
     * back as PLAYLIST_EXPANDED or ERROR. The playlist built here carries only path, source, modes
     * and owner, and it is placed in the manager's current-playlist slot before the service is
     * started.
     */
    private void expandPlaylist() {
        // Build the intent to expand the playlist
        Intent saveIntent = new Intent("com.syteza.twiy6.Audio73118.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73118_PlaylistManager.class);
        // Set shuffle mode and repeat mode prior to expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio73118/playlist_490642_529499_73118";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Class name is used as the tag
        expander.ownerClassName = getClass().getName();
        Playlist oldPlaylist = expander.build();
        Audio73118_PlaylistManager.setCurrentPlaylist(oldPlaylist);
        // Send the array of tracks
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73118_track_files);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73118_track_titles);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73118_track_descriptions);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73118_track_types);
        // The file name together with SAVE_AFTER_EXPANDING asks the service to write the expanded
        // list to the same file that loadPlaylist reads.
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73118_playlist.json");
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Call the service
        startService(saveIntent);
        // Start the progress indicator
        startRefreshAnimation();
    }

    private SharedPreferences getSettings() {
        // This file holds the shuffle and repeat modes, kept apart from the per-activity
        // preferences of savePlaybackState.
        return getSharedPreferences("com.syteza.twiy6.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and a missing entry reads as OFF. Enum.valueOf throws if the
     * stored text is not a RepeatMode name. The playlist, then the service, then OFF are consulted
     * only when no settings object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else{
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, using PLAYLIST_MODE: the stored name, SEQUENTIAL when none is
     * stored, and the playlist, service or SEQUENTIAL only without settings.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service for the saved playlist file. It replies with PLAYLIST_LOADED, or
     * with PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Build the intent to load the playlist
        Intent loadIntent = new Intent("com.syteza.twiy6.Audio73118.PlaylistManager.action.LOAD", null,
                this, Audio73118_PlaylistManager.class);
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73118_playlist.json");
        // Pass the maximum age of the playlist relative to now
        loadIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Call the service
        startService(loadIntent);
    }

    // Returns false when the play request could not be built
    private boolean playAfterDownload(Playlist playlist, int index, String url, String title,
            int actionIndex) {
        // Builds a PLAY intent for the track and wraps it in a PendingIntent that is handed to the
        // cache download. The intent also carries the playlist id, the manager's action prefix,
        // the title when one is given, and a PendingIntent for the manager's load intent.
        Intent playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                Audio73118_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
        }

        Intent loadIntent = Audio73118_PlaylistManager.createLoadIntent(this,
                    "Audio73118_playlist.json");
        playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

        // Each PendingIntent gets its own request code: with flags 0 the platform returns the
        // existing PendingIntent for an equal intent and code and keeps its old extras, so a
        // shared code would replay an earlier track index.
        PendingIntent playPendingIntent = PendingIntent.getService(this, actionIndex, playIntent, 0);
        if (playPendingIntent != null) {
            // When bound, the cache service is called directly; when not, it is started with
            // AUTOPLAY true and the play PendingIntent as an extra.
            if (cacheService != null) {
                cacheService.download(url, false, true, playPendingIntent);
            } else {
                // Service not bound, let it download and play
                Intent saveIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                saveIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", url);
                saveIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                saveIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(saveIntent);
            }
            return true;
        }
        // Error unable to build intent
        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise play
     * shows. The button lookups are cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enabled = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The playlist travels through the manager's current-playlist slot, while the intent only
     * names the file; onStop and a successful load both call this.
     */
    private void savePlaylist() {
        // Build the intent to save the playlist
        Intent saveIntent = new Intent("com.syteza.twiy6.Audio73118.PlaylistManager.action.SAVE", null,
                this, Audio73118_PlaylistManager.class);
        saveIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73118_playlist.json");
        Audio73118_PlaylistManager.setCurrentPlaylist(playlist);
        // Call the service
        startService(saveIntent);
    }

    // Save the first visible list index and the player state
    private void savePlaybackState() {
        // Writes to this activity's own preferences, apart from the shared modes file;
        // refreshAdapter reads listIndex back. commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = -1;
            // No fully visible row gives RecyclerView.NO_POSITION, which is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Current list index
                    editor.putInt("listIndex", listIndex);
                    // Player state
                    if (playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // otherwise the earlier values stay.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing telephony manager counts as having telephony. A phone type of NONE counts as none,
     * which hides the ringtone entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * True only when the service is known, a local playlist exists and isSamePlaylist matches the
     * two.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so saved state and later
     * comparisons see the latest text.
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
     * Makes position the current track. Then, when the adapter has an item there and the service
     * is known, it hands the playlist over and starts the PLAY action for that index. It binds if
     * not yet bound and otherwise redraws the controls at once; with no service nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", position);
            // Start the service
            startService(intent);
            // Look up the track title view again
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Attaches a new adapter the first time and afterwards just swaps its playlist, restores the
     * saved list position, then handles auto-play when the service is known.
     */
    private void refreshAdapter() {
        // Update the UI (even if it is not visible)
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio73118));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Set the previous index from the last session
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play a track
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing starts, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistMatchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(0);
                }
            } else {
                // Without an auto-play request the method ends here and leaves autoPlayFirst
                // untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Remembers the group and index, then asks in a dialog. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int index) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the Settings.Manage_Write_Settings
                                // activity to grant permission
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
    }

    /**
     * Writing to external storage needs its runtime permission first. Without it the method asks,
     * after a rationale dialog when the platform suggests one, using the sound group as the
     * request code and keeping the pending state for onRequestPermissionsResult. With it, the
     * group is mapped to its RingtoneManager type and handled at once.
     */
    private void saveToStorage(int soundGroup, int index) {
        pendingRequestCode = soundGroup;
        pendingItemIndex = index;
        // Storage is always required
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73118.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio73118.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
            return;
        }
        int managerType = RingtoneManager.TYPE_RINGTONE;
        switch (pendingRequestCode) {
            case 1:
                managerType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(pendingItemIndex, managerType);
                break;

            case 2:
                managerType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(pendingItemIndex, managerType);
                break;

            case 3:
                managerType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(pendingItemIndex, managerType);
                break;
        }

        // Cleared here only on the granted path; the asking paths keep the state for the
        // permission result.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument,
     * BUTTON_POSITIVE for OK.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * name in the shared settings file for later sessions. A null or empty msg skips the toast, as
     * the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the repeat indicator
        updateRepeatIndicator(repeatMode);
        // Save for subsequent sessions
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The local playlist is updated first and shuffled when SHUFFLE is chosen. The service's
     * playlist is then shuffled only when there is no local one or its order differs from the
     * local one, so when both already hold the same order it is not shuffled again. Choosing
     * SEQUENTIAL only sets the mode here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            // Update the local playlist, also needed when we
            // haven't connected to the service yet.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save user's preference
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current icon and only tints it active; the other modes restore the shuffle
     * icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        android.widget.ImageButton imageButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /*
    ** Ringtone
    */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syteza.twiy6.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
    ** Playlist
    */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager service's replies: a loaded or expanded playlist replaces the local
         * one, NOT_LOADED starts an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded.
                boolean refreshPlaylist = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // Save the user settings while we ready the adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the same playlist after a successful load
                    savePlaylist();
                    // Only hand it to the service if it is playing this playlist
                    if (refreshPlaylist) {
                        // refreshPlaylist can only be true with a non-null service, so this
                        // dereference has a service to call.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist existed or it expired, so expand it
                expandPlaylist();

            } else if ("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded.
                boolean refreshPlaylist = audioService != null;
                // Same steps as the loaded case without the save, since the expand request already
                // asked the service to save after expanding; the spinner stops whether or not a
                // playlist came back.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    refreshPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // Save the user settings while we ready the adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73118_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only hand it to the service if it is playing this playlist
                    if (refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop the progress indicator
                stopRefreshAnimation();

            } else if ("com.syteza.twiy6.Audio73118.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check for status
                String statusText = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                // This local shadows the statusText field, so an error status never reaches the
                // title.
                if (statusText != null) {
                    // valueOf throws for a name outside PlaylistStatus; saving and loading errors
                    // are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the local field but isSamePlaylist says it is
        // the same list, the service's current track carries over: its current index if that row
        // is still the playing item, otherwise the playing item's position in the new list, found
        // by item and then by uri. Example: the item playing at 3 sits at 5 in the new list, so 5
        // becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service with the new list; a different list returns without handing anything
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve service state
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one the new list rejects, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied whenever the service held a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /*
     * Track Info
     */

    private boolean isNewBadHtml(String badUrl) {
        // A null uri counts as not new, so its item gets empty details instead of a lookup.
        return badUrl != null && !badUrl.equals(lastBadHtml);
    }

    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Discards the cached dialog 2, so the next showDialog(2) creates it again through
     * onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the pending lookup at once, then on the main thread removes the progress dialog,
     * fills the detail fields and shows dialog 2. Stream details are used only when the object is
     * not the one StreamInfo.empty() returns, compared by reference.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The task is finished, release the pending item
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the item title and song title are joined by a blank
                        // line: "Radio" and "Tune" give "Radio", an empty line, then "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                audioItem.title + newLine + newLine + streamInfo.getSongTitle() :
                                audioItem.title;
                        // Five lines joined by the system line separator: online or offline by a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These details carry no artist, album or year, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Log analytics event
                    Analytics.trackEvent("Audio", "Show Track Info",
                            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /*
    ** Permissions, etc.
    */

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for TYPE_RINGTONE only, that the device has
        // telephony; each failed check shows its own toast. On success SetRingtoneService receives
        // the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio73118.this, SetRingtoneService.class);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
    ** Cache Service
    */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * False when the service is unbound or the name is null or empty; otherwise the service maps
     * the name to a path and the file is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /*
    ** Misc
    */

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop nulls it. With the service on this playlist
        // the bar is enabled and, when a track is loaded, sized to its duration and placed at its
        // position, and the updater is posted while playing; otherwise the controls reset to 0:00
        // and no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not looked up yet, no text is
                    // recorded, or it reads no_track, so a message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String trackTimeText;
                    int trackPosition = audioService.getCurrentPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        trackTimeText = TimeFormatter.format(trackPosition);
                    } else {
                        seekBar.setProgress(0);
                        trackTimeText = "0:00";
                    }
                    setCurrentTime(trackTimeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    trackTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(trackTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service plays this playlist; the
                // time text follows the thumb whenever the service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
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
                } );
                updatePlayPauseButtons(audioService != null ? audioService.isPlaying() : false);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // The list is redrawn so the rows drop any playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and forces the time visible, since a stop between ticks can leave it
     * hidden; nothing happens while the time view has not been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73118");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as item id and the action as group id, which
        // onContextItemSelected decodes. Track info needs a non-null item, the ringtone entry also
        // needs telephony, and the other entries follow their feature flags.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache service's record for each playlist row with the files on disk and with
     * what the player is doing, then redraws the list if anything changed. It reads the activity's
     * fields through activity, which has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio73118 activity;

        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;

            boolean needUpdate = false;

            if (playlist != null && activity.cacheService != null) {
                // storageReady holds NetworkState.isWifi() and canDownload holds
                // NetworkState.isConnected(); the file checks below pass only while storageReady
                // is true.
                boolean storageReady = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with an empty
                    // item instead of the player's item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null ) {

                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Update tracked state
                            if (activity.cacheService.hasItem(uri)) {

                                // Read current state
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Validate the download against the cached file
                                if (cacheItem.cached) {
                                    // A row marked cached loses the flag when its file cannot be
                                    // confirmed; a DOWNLOADED row without the flag gains it if the
                                    // file exists, or drops back to NONE.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Taken from the record fetched before the updates above.
                                CacheItem.CacheState tracked = cacheItem.state;

                                // QUEUED rows start downloading while connected, if cacheable and
                                // not live; a row still PLAYING or STREAMING that is not the
                                // player's current item becomes STOPPED.
                                if (canDownload && tracked == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((tracked == CacheItem.CacheState.PLAYING || tracked == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // Update current if our player is playing us
                            if (playingPlaylist && isCurrentItem) {
                                // The player's current row becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused, and it is left as it is when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player, only the file checks run.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null ) {

                            String uri = item.uri;
                            // Update tracked state
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            // Skips the redraw when cancelled, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /*
    * Track information for a network stream
    */

    class StreamInfoProcessor implements StreamInfoTask2.Callback {
        /**
         * Receives the live-stream lookup results for one item and forwards them: details go to
         * showTrackInfo, onBadHtml stores the text it receives in lastBadHtml, and cancellation
         * stores the item's uri and shows empty details.
         */
        AudioItem audioItem;
        Audio73118 activity;

        public StreamInfoProcessor(Audio73118 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            activity.showTrackInfo(audioItem, streamInfo);
        }

        @Override
        public void onBadHtml(String html) {
            activity.lastBadHtml = html;
        }

        @Override
        public void onCanceled() {
            // Remember the stream whose 7.html could not be read
            activity.lastBadHtml = audioItem.uri;
            activity.showTrackInfo(audioItem, StreamInfo.empty());
        }
    }

    /*
    * Track information for a local item
    */

    class InfoTaskProcessor implements TrackInfoTask2.Callback {
        /**
         * Receives tag results for a file or asset lookup. onTrackInfo clears the pending lookup,
         * then on the main thread fills the detail fields, using the item's title when the tag
         * title is null or empty, and shows dialog 2; cancellation shows the item's own details.
         */
        AudioItem audioItem;
        Audio73118 activity;

        public InfoTaskProcessor(Audio73118 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
            // Clear them
            activity.pendingTask = null;
            activity.pendingItem = null;

            // Posted so the dialog work runs on the main thread, whatever thread the task reports
            // from.
            activity.handler.post(new Runnable() {
                public void run() {
                    activity.removeDialog(3);
                    activity.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                }
            });
        }

        @Override
        public void onCanceled() {
            // Just show the track details we already have
            activity.showTrackInfo(audioItem, StreamInfo.empty());
        }
    }
}
