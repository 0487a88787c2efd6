/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar. Playback runs through
 * a bound AudioService, downloads through a bound AudioCacheService, and loading, expanding and
 * saving the playlist through Audio73100_PlaylistManager, which this class starts with intents and
 * hears back from through local broadcasts. In onCreate the playlist is either built at once from
 * resource arrays or requested from the manager; PlaylistManagerReceiver later installs the
 * manager's playlist, merges it with the service's and redraws the list. onStart binds both
 * services and registers three receivers, and onStop undoes all of it, so the service fields may
 * be null at any moment and every use checks them. Shuffle and repeat modes are kept in a private
 * preferences file and pushed to both the local and the playing playlist, while permission prompts
 * park the requested ringtone action in two pending fields until the result returns.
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
 * The track list adapter calls back into onTrackClick and onCreateTrackContextMenu, and the
 * control bar buttons route to onClick, so all user actions end up in this class.
 */
public class Audio73100 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Uri of the last live stream whose info lookup came back null; isNewTrackInfo compares
     * against it so that stream is not queried again, and it is kept across rotation in the saved
     * state. It is volatile so that a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set as the expander path both when the playlist is built in onCreate and in expandPlaylist,
     * so both routes produce playlists with the same key.
     */
    private static final String PLAYLIST_KEY = "Audio73100/playlist_490642_529499_73100";
    /**
     * The same file name goes to the manager for load, save and expand, and into the load intent
     * handed to the audio service, so all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio73100_playlist.json";

    /**
     * These three codes serve both as the pendingRequestCode values and as the permission request
     * codes, which is how onRequestPermissionsResult knows which sound type to set.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Distinct from the three request codes above so that onActivityResult can tell the return
     * from the system write-settings screen apart.
     */
    private static final int RINGTONE_REQUEST_CODE = 50;

    /**
     * On connecting to the cache service the current file is selected first, then the entries from
     * the legacy file are merged into it and that file is deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_LEGACY_FILENAME = "Audio73100_cache.dat";

    private static boolean enabled = true;

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives instead in
     * the activity's own getPreferences file.
     */
    private static final String SETTINGS_FILENAME = "com.syteza.twiy6.AudioActivity";

    /**
     * Milliseconds; DAY works out to 24 * 3,600,000 = 86,400,000 and is the maximum age passed
     * with a playlist file load.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final long DAY = 24 * HOUR;

    // Context menu groups
    private static final int MENU_ITEM_ID_RINGTONE = 1;
    /**
     * These constants are menu group ids: onContextItemSelected switches on the group id to pick
     * the action, while the item id of each entry carries the track index.
     */
    private static final int MENU_ITEM_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ID_ALARM_SOUND = 3;
    private static final int MENU_ITEM_ID_SHARE = 4;
    private static final int MENU_ITEM_ID_TRACK_INFO = 6;
    private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_ID_DOWNLOAD_ANYWAY = 12;
    private static final int MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_ID_PLAY = 14;
    private static final int MENU_ITEM_ID_PLAY_ANYWAY = 15;
    private static final int MENU_ITEM_ID_PAUSE = 16;
    private static final int MENU_ITEM_ID_STOP = 17;
    private static final int MENU_ITEM_ID_RESTART = 18;
    private static final int MENU_ITEM_ID_DELETE = 19;

    /**
     * Stays -1 until onCreate fills it from AppColors.getDefaultColor; the share paths pass it to
     * AppColors.getColorName to get the fallback text.
     */
    int appNameId = -1;

    /**
     * A pending set-as-sound request; -1 in either field means none. They are filled before any
     * permission prompt and cleared when the request runs, is denied or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing so it can be saved
     * and restored, and compared with the no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /**
     * The playlist this screen shows. It can be a different object from the service's playlist;
     * isSamePlaylist decides whether the two count as one.
     */
    private Playlist playlist;

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog; they share numbers with
     * the request codes but live in a separate namespace.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; only then is
     * the playlist loaded from, and saved to, its file.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Item whose track info is being fetched; it is parcelled into the saved state so the progress
     * dialog can restart the lookup after rotation, and onPrepareDialog reads it.
     */
    AudioItem pendingTrackItem;

    /**
     * Present only when the options menu kept the refresh entry, that is when needRefresh is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means the spinner was asked for but could not be shown yet because the menu did not
     * exist; onCreateOptionsMenu then shows it.
     */
    private boolean refreshSpinnerShowing;
    private boolean needRefresh;

    /**
     * True while the info dialog is up; saved so onCreate can tell it is restoring and
     * onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Task running for the progress dialog; it is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask2 trackInfoLoader;

    /**
     * Text bound to the info dialog by onPrepareDialog; setTrackInfoText fills them and they are
     * saved and restored so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, restored by a posted scrollTo once the dialog is
     * laid out.
     */
    int trackInfoScrollY;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is reset to
     * -1 once used so it plays at most once.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast is reused so rapid taps replace its text instead of queuing several messages.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors whenever the toolbar theme attribute resolves; these are the
     * tints for the main controls and the dimmer tint for inactive indicators.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is set only in onServiceConnected, while serviceBinding is set before
     * bindService so onStart does not bind a second time during the wait; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches, all on here; they gate which context menu entries are added and which
     * actions onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio73100.CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoTask loaderTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds between seek bar updates; progressUpdater reposts itself at this interval only
     * while the service reports playing.
     */
    private final static int UPDATE_INTERVAL = 1000;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73100_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: if permission is now granted the parked
        // request resumes, which may still need the storage permission; otherwise it is dropped.
        if (requestCode == RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    prepareSetAudio(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play needs a bound service; it hands the playlist over, resets startIndex and sends
            // the play action with the playlist's current index, or 0 with no playlist.
            if (id == R.id.play) {                                                                        // Play button.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73100");
                }
            } else if (id == R.id.pause) {                                                                // Pause button.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {                                                                 // Stop button.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {                                                                 // Previous button.
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn to highlight the new current row.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {                                                                 // Advance button.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells Playlist the step came from the user rather than from a track
                    // ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {                                                    // Shuffle button.
                // Shuffle has two states, so each tap flips it and the toast names the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {                                                     // Repeat button.
                // Repeat cycles through three states: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast for each.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu; -1 means not one of
        // those entries, so the base class handles it.
        int index = item.getItemId();
        if (index != -1) {
            AudioItem itemSelected;
            Intent intent;
            switch (item.getGroupId()) {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup from pendingTrackItem.
                case MENU_ITEM_ID_TRACK_INFO:
                    if (playlist != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null) {
                            itemSelected.type.isLiveStream();
                            pendingTrackItem = itemSelected;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Setting a system sound needs the write-settings permission on Android 6 and
                // later; without it a rationale leads to the settings screen and the request
                // resumes in onActivityResult.
                case MENU_ITEM_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            prepareSetAudio(REQUEST_SET_RINGTONE, index);
                        } else {
                            showWriteSettingsRationale(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_ITEM_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            prepareSetAudio(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            showWriteSettingsRationale(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case MENU_ITEM_ID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            prepareSetAudio(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            showWriteSettingsRationale(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                // Shares the item's now-playing text as plain text; when that text is empty the
                // app name from appNameId fills in.
                case MENU_ITEM_ID_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            itemSelected = playlist.getItem(index);
                            if (itemSelected != null) {
                                String text = buildNowPlayingText(itemSelected);
                                if (text.length() == 0) {
                                    String appName = AppColors.getColorName(this, appNameId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Both play entries lead to the same call.
                case MENU_ITEM_ID_PLAY:
                case MENU_ITEM_ID_PLAY_ANYWAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73100");
                    break;

                case MENU_ITEM_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; with it unbound the entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null) {
                            audioCacheService.cancelDownload(itemSelected.uri);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. If the cache service is bound it
                // is called directly, otherwise it is started with a download intent with autoplay
                // off.
                case MENU_ITEM_ID_DOWNLOAD_ANYWAY:
                    if (playlist != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null && itemSelected.isCacheable() && !itemSelected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(itemSelected.uri);
                            } else {
                                intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", itemSelected.uri);
                                intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Builds a play intent for the audio service and wraps it in a PendingIntent the
                // cache service fires once the download ends, so playback starts then. It carries
                // the playlist id, the manager's action prefix and a PendingIntent that reloads
                // the playlist file, so the service can recover the playlist if this activity is
                // gone.
                case MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null && itemSelected.isCacheable() && !itemSelected.type.isLiveStream()) {
                            // A fresh code from RequestCodes for each of the two PendingIntents
                            // keeps them distinct, since PendingIntents that differ only in extras
                            // would otherwise match.
                            int requestCode = RequestCodes.next();
                            intent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
                            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73100_PlaylistManager.getActionPrefix());
                            String title = itemSelected.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio73100_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemSelected.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syteza.twiy6.extra.FROM_URI", itemSelected.uri);
                                    intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                    intent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio73100");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // If the track is the current one of the playing playlist, playback seeks to 0 and
                // the stored progress is reset; otherwise only the stored progress in the cache is
                // reset. With the cache unbound and the track not current nothing happens, and the
                // list is redrawn only when something changed.
                case MENU_ITEM_ID_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean result = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            result = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            result = true;
                        }

                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Stop and pause act only on the current track of the service's playlist, and turn
                // auto-resume off first so the service does not restart it by itself.
                case MENU_ITEM_ID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_ITEM_ID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Removes the cached copy, either directly or through a delete intent when the
                // cache service is not bound.
                case MENU_ITEM_ID_DELETE:
                    if (playlist != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(itemSelected.uri);
                            } else {
                                intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", itemSelected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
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
     * Order matters here: the controls must exist before listeners are attached, the RecyclerView
     * and layout manager before any playlist is shown, and the saved state must be read before
     * choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73100_activity_title);

        // The control bar comes from a stub; if inflation yields no view the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of assigning a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is used without a null check here
        // and in many methods below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppColors.getDefaultColor(this);
        }

        boolean restoring = false;

        // restoring becomes true when the info dialog was showing or a lookup was in progress; it
        // changes the maximum age used for the playlist load below.
        if (savedInstanceState != null) {
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back on screen at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinnerShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; refreshAdapter or onServiceConnected plays it when both the
            // playlist and the service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: if the manager is idle and the playlist must be expanded, the saved file is
        // loaded; if it needs no expansion it is built here from the resource arrays; if the
        // manager is busy, its result arrives later through PlaylistManagerReceiver.
        if (!Audio73100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73100_track_types, R.array.Audio73100_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start passes DAY as the maximum age, while a start that restores the
                // info dialog or a lookup passes 0 instead.
                long maxAge = 0;
                if (!showingTrackInfo) {
                    if (!restoring) {
                        maxAge = DAY;
                    }
                }
                loadPlaylistFile(maxAge);
            } else {
                // Builds the playlist synchronously from the four parallel resource arrays and the
                // stored modes, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio73100_track_files, R.array.Audio73100_track_titles, R.array.Audio73100_track_descriptions, R.array.Audio73100_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        } else {
            // With a saved state the restored flags are kept; only on a fresh start are they
            // recomputed from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73100_track_types, R.array.Audio73100_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner only while an expansion is running; if the menu does not exist yet
            // the request is remembered.
            if (Audio73100_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady calls it again once colors are known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once per dialog instance and its content is bound in
            // onPrepareDialog; OK and cancel clear showingTrackInfo so a later rotation does not
            // reopen it.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                // Indeterminate spinner shown while track info loads; cancelling it stops the task
                // and removes the dialog so the next request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is forced into the toolbar when sharing is enabled and removed
        // otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // The refresh entry exists only for playlists that can be expanded; if a spinner was
        // requested before the menu existed, it is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerShowing) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that takes the inflater, menu and a flag rather than the
        // framework one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup so its callback does not act on a destroyed activity, and drops
        // the references.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        switch (id) {
            // Stores the scroll position first, so it can be restored once the expanded playlist
            // is shown.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73100");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only to a valid current index; with none, a toast tells the user.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // These entries return false, so the base class also sees the selection after the mode
            // is set; no toast is shown because the text is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text when it has a track, skipping the
                // no_track placeholder, and appends the current item's uri when shareable. For
                // example, text T with uri U gives listening_to(T) + " " + U. Without a service
                // track it uses the local current item, and with no text at all the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppColors.getColorName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;

        }

        if (!handled) {
            return (super.onOptionsItemSelected(item));
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is stored on every pause so refreshAdapter can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // A missing title shows a placeholder string instead of an empty line.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a rule and a text view; all three are shown when
                    // the field has text and all hidden otherwise, so empty sections leave no gap.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View ruleView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null){
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    ruleView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    ruleView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    ruleView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog is laid out;
                                // scrolling earlier would have no content height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (ruleView != null) {
                            ruleView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Three paths: a live stream fetches stream info unless its uri is the last failing
            // one; a bundled asset is read through an asset descriptor; anything else goes through
            // StreamInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // On a null result the uri is recorded as failing, so reopening info for that
                    // stream shows the empty info at once without another request.
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
                            @Override
                            public void onTrackInfo(Object result) {
                                StreamInfo info = (StreamInfo) result;
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingTrackItem = item;

                // For non-live items both tasks share this callback, which ignores the result and
                // shows the item's own title and description.
                TrackInfoTask2.Callback callback = new TrackInfoTask2.Callback() {
                    @Override
                    public void onTrackInfo(Object result) {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoLoader = assetTask;
                    try {
                        String url = item.uri;
                        // The asset path is prefixed with the playlist folder when there is one;
                        // for example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoLoader = streamTask;
                streamTask.execute(new String[]{item.uri});
            } else {
                // No pending item, for instance after a restore without one: the progress dialog
                // is removed through a post rather than during its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes so the radio
        // marks reflect the current state.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an expanded status triggers another expansion,
        // a saved status reloads the file with DAY as the maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio73100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DAY);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is parcelled only while a lookup is pending, which is what onCreate uses to
        // restart it.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog shows; otherwise the field's last
        // value is not written and restores as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShowing);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with a start intent only if no bind is in place or in
        // progress.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered with the local broadcast manager only if not already
        // present, so repeated starts do not register duplicates.
        if (audioReceiver == null) {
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, so it shows the idle state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists and only when the manager is not already saving or
        // expanding, so two writes to the file do not overlap.
        if (playlistExpandable) {
            if (!Audio73100_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only if a bind was made or requested, while the cache
        // service is always unbound, matching onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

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

        // Dropping the cached views forces fresh lookups, and a null seekBar stops progressUpdater
        // from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // A body color of -1 means no swatch color, and the control bar keeps its background; the
        // title color goes to applyThemeColors, where -1 again means derive from the theme.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio73100");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem itemSelected = playlist.getItem(index);
            if (itemSelected != null) {
                menu.setHeaderTitle(itemSelected.title);
                menu.add(MENU_ITEM_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean allowed;
        // Before Android 6 the write-settings permission is granted at install time, so it counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony for the ringtone type. Only then does SetRingtoneService get the item,
     * the playlist folder and the type; its result returns as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Audio73100.this, SetRingtoneService.class);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String type = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parks the request first, because the storage permission result arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With the permission already held,
     * the sound is set at once and the pending fields are cleared.
     */
    private void prepareSetAudio(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String permissionStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionStatus = ContextCompat.checkSelfPermission(this, permissionStorage);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog explains first and only
            // its positive button asks for the permission; the negative button and cancel drop the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStorage)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio73100.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                   }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the request, then on OK opens the system write-settings screen for this package;
     * onActivityResult resumes or drops the request when the user returns.
     */
    private void showWriteSettingsRationale(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syteza.twiy6"));
                        startActivityForResult(intent, RINGTONE_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The views are looked up lazily and cached, because onStop clears some caches and the views
     * can be missing when the controls stub did not inflate.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives to the next lookup
     * and to the saved state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayButtons(boolean needPause) {
        // Pause is offered only when asked for and the service plays this playlist; exactly one of
        // the two buttons is visible afterwards.
        boolean pause = needPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and isSamePlaylist says it holds this playlist; it does
     * not check whether it is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist other = audioService.getPlaylist();
                if (playlist.isSamePlaylist(other)) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static setCurrentPlaylist before the
        // service starts, since the intent carries only the file name.
        Intent intent = new Intent("com.syteza.twiy6.Audio73100.PlaylistManager.action.SAVE", null, this, Audio73100_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio73100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and tells the manager how old a saved file it may accept; the
     * answer arrives as a loaded or not-loaded broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73100.PlaylistManager.action.LOAD", null, this, Audio73100_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Carries the service's position over to a newly loaded playlist. When the service's playlist
     * no longer matches ours but is the same as the new one, the current index is taken from the
     * service if that index still points at the playing item; otherwise the playing item is looked
     * up by identity, then by uri. For example, if the service is at index 3 but plays an item now
     * at index 5, the new playlist's current index becomes 5.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.checkConsistency();
                    if (!current.matches(this.playlist)) {
                        boolean result = current.isSamePlaylist(playlist);
                        // A different playlist in the service is left alone, and the new one is
                        // not handed to it.
                        if (!result) {
                            return;
                        }
                        int index = current.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The new playlist takes on the service's playback state, then replaces the
                    // service's playlist.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Sets the local current index, then takes the track from the adapter; nothing plays unless
     * the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlayerUi replace the title with the
                // new now-playing text.
                trackTitleView = null;
                // serviceBound is false here only after onServiceDisconnected, so the play intent
                // is reused to bind again; otherwise the UI refreshes at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Empty text shows nothing; otherwise the shared toast's text is replaced and shown
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other type
     * throws, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int rValue;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rValue = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rValue = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                rValue = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(rValue);
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored string must be the name of a ShuffleMode constant, as setShuffleMode writes it.
     * Because of the SEQUENTIAL default, the fallbacks to the playlist or the service apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String code = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String code = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(code);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Sequential resets the icon and dims it with the accent color; shuffle keeps the current
     * drawable and tints it with the theme color. Unknown modes fall through to the sequential
     * look because default shares its case.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Off and all-tracks use the plain repeat icon and one-track uses the repeat-one icon; only
     * off is dimmed. For all-tracks the second setColorFilter replaces the first, so the icon ends
     * up tinted with themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, then on the
     * service's playlist. The service's copy is reshuffled only when its order differs from the
     * local one, so a shared playlist is not shuffled twice. The mode is stored with commit, which
     * writes synchronously, and a toast appears only for non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doIt = true;
                if (playlist != null) {
                    if (playingPlaylist.hasSameOrder(playlist)) {
                        doIt = false;
                    }
                }
                if (doIt) {
                    playingPlaylist.shuffle();
                }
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; both
     * are updated so it holds whichever one plays next.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current track when a playlist exists. It uses the activity's own preferences, not
     * SETTINGS_FILENAME.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // The application context keeps the intent independent of this activity, which may stop
        // before the expansion ends.
        Intent intent = new Intent("com.syteza.twiy6.Audio73100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73100_PlaylistManager.class);

        // A fresh playlist shell with the key, modes and owner is given to the manager, which
        // fills it from the resource arrays named in the extras and saves it afterwards; the
        // result comes back as a PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73100_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73100_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73100_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73100_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73100_track_types);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the stored list position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73100));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a bound service. It plays when the service is
        // stopped, or paused on a different playlist; for example, with AutoPlayTrack 2 and a
        // stopped service, track 2 starts. autoPlayTrack is consumed even when nothing plays.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean result = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !result)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only a phone type of NONE says
     * otherwise.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, its action view expands now and nothing is deferred; otherwise
     * the flag records the request for onCreateOptionsMenu and for the saved state.
     */
    private void showRefreshSpinner() {
        boolean result = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            result = false;
        }
        refreshSpinnerShowing = result;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerShowing = false;
    }

    /**
     * Two states: with the service playing this playlist, the seek bar, times, title and buttons
     * mirror the service; otherwise everything resets to the idle display and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view was dropped,
                    // no status exists, or the status is still the no-track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 from the service shows 0 and "0:00" instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The first progress tick is scheduled only while playing; progressUpdater
                        // then keeps itself going.
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls also reach this
                        // listener and must not feed back into the service.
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
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Needs the bound cache service to map the name to a path; an unbound service or an empty name
     * counts as not cached.
     */
    private boolean isFileCached(String fileName) {
        boolean result = false;
        if (audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                File file = new File(audioCacheService.getFilePath(fileName));
                result = file.exists();
            }
        }
        return result;
    }

    /**
     * A null url is never new, and any other url is new unless it equals lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        if (url != null) {
            return (!url.equals(lastBadHtml));
        }
        return false;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; cancel
        // goes to the separate listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler so it runs on
     * the UI thread after the current callback. The analytics label reflects whether the uri is
     * now the recorded failing one, since the live-stream callback sets lastBadHtml before calling
     * this.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Audio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo() {
        trackInfoLoader = null;
        pendingTrackItem = null;
    }

    /** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the old track info dialog, so that onCreateDialog builds its view again. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Real stream info is recognised by comparing the reference with StreamInfo.empty(). With it,
     * a non-empty song title is added below the item title after a blank line, for example "Radio"
     * and "Song" give "Radio", a blank line, then "Song", and a block of listener counts and
     * bitrate is built. Artist, album and year are emptied so their sections hide.
     */
    private void setTrackInfoText(AudioItem item, StreamInfo info) {
        String title;
        String shoutcast;

        String endl = System.getProperty("line.separator");
        if (info != null && info != StreamInfo.empty()) {
            String description = info.getSongTitle();
            if (description.length() > 0) {
                title = item.title + endl + endl + description;
            } else {
                title = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + endl;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + endl;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            title = item.title;
            shoutcast = "";
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Moves the seek bar to the service position every interval and reposts only while the service
     * plays. A pause or stop ends the chain, and so does a null seekBar after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * With -1 the theme color is the contrast color of the toolbar theme; otherwise the given
     * color is used. The accent is an inactive variant of it against the toolbar color and falls
     * back to the theme color when the theme attribute does not resolve.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, resId));
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, resId), themeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get the dim accent here; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to themeColor.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Acts only once the time view has been found, and always leaves it visible so a paused
        // display is never stuck hidden.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference; onServiceConnected checks for a
            // null service before using it beyond this point.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                // A service already paused on this playlist starts the blinking time display at
                // once.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // If the service holds the same non-empty playlist, that object replaces ours so both
            // share one instance; an empty or missing service playlist is replaced by ours. A
            // different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    boolean result = playlist.isSamePlaylist(p);
                    if (result) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An autoplay request waiting for the service runs now that it is bound.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The current file is selected before the legacy entries are merged into it and that
            // file is removed.
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_LEGACY_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache service reference is dropped only in onStop.
            loaderTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback never changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time display.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder, while any text arriving after a
                // stop blanks the title unless it shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next state or text change.
                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // we don't do anything here.
            } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
                // we don't do anything here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Before replacing the local playlist, result records whether the service can take the
            // new one: it is bound and holds either no playlist or the same one. The loaded
            // playlist then gets the stored modes, is merged, shown and saved, and the service
            // gets it when result is true.
            if ("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean result = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    result = true;
                    if (playingPlaylist != null) {
                        if (!playingPlaylist.isSamePlaylist(playlist)) {
                            result = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist l = Audio73100_PlaylistManager.getCurrentPlaylist();
                if (l != null) {
                    playlist = l;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    savePlaylist();
                    if (result) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like the loaded case, but without saving, because the expand intent already asks
                // the manager to save, and the spinner is hidden whether or not a playlist
                // arrived.
                boolean result = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    result = true;
                    if (playingPlaylist != null) {
                        if (!playingPlaylist.isSamePlaylist(playlist)) {
                            result = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist l = Audio73100_PlaylistManager.getCurrentPlaylist();
                if (l != null) {
                    playlist = l;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIndicators();
                    if (result) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.syteza.twiy6.Audio73100.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion failure changes the UI, by hiding the spinner; load and save
                // failures are ignored.
                String status = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
     * Brings cache records in line with files on disk and with playback; the activity field must
     * be set before execute, and the cancel check between items lets onStop stop it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73100 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Both the playlist and the cache service are needed; without the audio service only
            // the file checks run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem selectedTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(selectedTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // isCached is false whenever Wi-Fi is off, so off Wi-Fi every
                                    // flagged item loses its cached flag.
                                    boolean isCached = (isWifi && activity.isFileCached(cacheItem.fileName));
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    // A finished download without the flag is flagged when its
                                    // file is found on Wi-Fi, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = (isWifi && activity.isFileCached(cacheItem.fileName));
                                        if (isCached) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items start downloading when online, if cacheable and not
                                // live.
                                if (isOnline && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadItem(item.uri);
                                        }
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status is written last, so it wins over any
                            // change made above.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isCached = (isWifi && activity.isFileCached(cacheItem.fileName));
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = (isWifi && activity.isFileCached(cacheItem.fileName));
                                        if (isCached) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips visibility, so the time display blinks at the timer's rate while paused.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds "title (album, artist, year)" from the parts that are set; for example title T, album
     * A and year Y give "T (A, Y)". Without a title the uri is used, and a shareable item gets its
     * uri appended. The result is always wrapped in listening_to, with an empty argument for a
     * null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbumSet = (album != null && album.length() > 0);
                boolean isArtistSet = (artist != null && artist.length() > 0);
                boolean isYearSet = (year != null && year.length() > 0);

                if (isAlbumSet || isArtistSet || isYearSet) {
                    title += " (";
                    if (isAlbumSet) {
                        title += album;
                        if (isArtistSet) {
                            title = title + ", " + artist;
                        }
                        if (isYearSet) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (isArtistSet) {
                            title += artist;
                            if (isYearSet) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (isYearSet) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + item.uri;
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

}
