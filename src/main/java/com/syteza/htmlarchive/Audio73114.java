/*
 * Shows one audio playlist as a scrolling track list with player controls and drives playback
 * through a bound AudioService. Downloads and cache records go through a bound AudioCacheService,
 * and loading, expanding and saving the playlist go through Audio73114_PlaylistManager. onCreate
 * either builds the playlist from resource arrays or asks the manager for it. onStart binds both
 * services and registers local broadcast receivers, and onStop saves, unbinds and unregisters them
 * again. Button clicks and menu choices become intents for the services, and the receivers turn
 * state, position, title and playlist broadcasts back into UI updates. The playlist, the service
 * references and the shuffle and repeat modes stored in shared preferences are the state that ties
 * these paths together.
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
 * Acts as its own click listener and as both track-list callbacks, so refreshTrackList passes this
 * activity to TrackListAdapter three times. Row taps arrive in onTrackClick, and long presses
 * build menus in onCreateTrackContextMenu that onContextItemSelected later handles.
 */
public class Audio73114 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener,
                TrackListAdapter.TrackMenuListener {
    private static final boolean logEnabled = true;
    /**
     * Static, so one resolver is shared by every instance; isParentReachable queries it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Holds the status bar color last passed to onToolbarSwatchReady, which also paints the music
     * controls background with it.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state and compared with the no_track string to decide whether the service's
     * text may replace it.
     */
    private String statusText;

    // run time members
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers and onStop uses
     * it to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Found lazily by id and cached; updatePlayControls makes exactly one of the two visible at a
     * time.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; together they keep onStart and playTrack from binding twice. The five enabled flags
     * start true and decide both which context menu entries are offered and whether
     * onContextItemSelected acts on them.
     */
    private boolean serviceBinding = false, serviceBound = false, cacheBound, ringtoneEnabled = true,
                    notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareIconEnabled = true;
    /**
     * Null until onServiceConnected runs and again after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set while the cache connection is up and cleared in onStop; when it is null, downloads and
     * deletes fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread, so runnables posted from task callbacks touch views on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // track info
    private TextView totalTimeView, currentTimeView, trackTitleView;
    /**
     * updateControls looks this up again on every call, and onStop sets it to null;
     * progressUpdater and the position handler do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Inflated once in onCreateDialog(2) and filled again on every onPrepareDialog(2) from the
     * trackInfo strings below.
     */
    View trackInfoDialogView;
    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog(2) shows only the sections whose
     * text is non-empty.
     */
    String trackInfoAlbum, trackInfoArtist, trackInfoShoutcast, trackInfoDescription, trackInfoTitle, trackInfoYear;
    /**
     * Vertical scroll of the info dialog, taken from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo's showDialog(2) until the dialog is confirmed or cancelled; onCreate
     * also uses it to pick a zero maximum playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. onPrepareDialog(3) starts a fetch for it, and it is
     * saved as a parcelable so that a recreated activity still knows a fetch was underway.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the cancel listener of dialog 3 and onDestroy can cancel it;
     * it is null once showTrackInfo runs or the fetch fails to start.
     */
    TrackInfoTask2 trackInfoTask;
    /**
     * isTrackInfoChanged treats a url equal to this value as unchanged. The value is saved and
     * restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the visible text
     * instead of queuing another toast.
     */
    private Toast toast = null;

    // source and storage info
    private Playlist playlist;
    private TrackInfoTask playlistLoader;
    /**
     * startProgress records that refresh progress should appear once the options menu exists;
     * needRefresh decides whether the menu keeps its refresh item. Both are saved with the
     * instance state.
     */
    private boolean playlistExpandable, startProgress, needRefresh, restartPlayback, configChanging;
    /**
     * -1 means no accent color has been chosen yet; onCreate then uses the app default. It also
     * supplies the color name used in share text that would otherwise be empty.
     */
    int accentColor = -1;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played at most once, by
     * onServiceConnected or refreshTrackList, whichever runs first with both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    // background tasks
    private CacheSyncTask cacheSyncTask;

    // permissions
    private int pendingPermissionCode = -1, pendingPermissionIndex = -1;

    // theme colors
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // option menu
    private MenuItem refreshItem;

    // current time blinking
    private boolean blinkOn = false;

    /**
     * Connects this activity to the playing service and reconciles the two playlists. When the
     * service already holds an equal playlist, the activity adopts that instance so both share one
     * current index; otherwise the service is given the activity's list. Only after the playlists
     * are reconciled does a pending auto-play or restart run, so the service plays the right list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, which this cast retrieves so
            // later calls can go straight to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            Audio73114.this.updateControls();

            // Blinking stops in onStop, so after a reconnect a paused session on this playlist
            // needs it started again.
            if ((audioService != null) && Audio73114.this.isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                Audio73114.this.startTimeBlink();
            }

            if ((Audio73114.this.playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or with an empty one, is given this activity's
                // playlist, starting from the beginning and without resuming on its own.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // the service already plays this playlist, so use its instance
                    if (Audio73114.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio73114.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) Audio73114.this.recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio73114.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit auto-play track wins over restartPlayback. Both are cleared
                // afterwards, so a later reconnect does not start playback again.
                if (Audio73114.this.autoPlayTrack >= 0) {
                    Audio73114.this.playTrack(Audio73114.this.autoPlayTrack);
                    Audio73114.this.autoPlayTrack = -1;
                    Audio73114.this.restartPlayback = false;
                } else if (Audio73114.this.restartPlayback) {
                    Audio73114.this.playTrack(0);
                    Audio73114.this.restartPlayback = false;
                }
            }

            Audio73114.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
            // bind again until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service first selects the shared cache file, then merges in and
     * deletes the activity-specific cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio73114_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping playlistLoader here keeps a loader from outliving the cache connection.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // toggles the visibility of the current time
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio73114.this.currentTimeView != null) {
                if (Audio73114.this.blinkOn) {
                    Audio73114.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio73114.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio73114.this.blinkOn = !Audio73114.this.blinkOn;
            }
        }
    });

    /**
     * Polls the playback position once a second. It schedules itself again through
     * seekBar.postDelayed only while the service reports playing, so pausing or stopping ends the
     * polling without any explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio73114.this.audioService != null) {
                if (Audio73114.this.seekBar != null) {
                    int position = Audio73114.this.audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the time text then falls back
                    // to 0:00.
                    if (position != -1) {
                        Audio73114.this.seekBar.setProgress(position);
                        Audio73114.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio73114.this.seekBar.setProgress(position);
                        Audio73114.this.setCurrentTimeText("0:00");
                    }

                    if (Audio73114.this.audioService.isPlaying()) {
                        Audio73114.this.seekBar.postDelayed(Audio73114.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73114_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static resolver with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission passes when it opens the system
     * write-settings screen. If writing is now allowed, the stored request resumes through
     * setSoundWithPermission, which may still ask for storage access; otherwise the pending code
     * and index are cleared. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            final boolean canWrite = canWriteSettings();

            if (canWrite) {
                if (this.pendingPermissionCode != -1) {
                    if (this.pendingPermissionIndex != -1) {
                        setSoundWithPermission(this.pendingPermissionCode, this.pendingPermissionIndex);
                    }
                }
            } else {
                this.pendingPermissionCode = -1;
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
     * Play hands the playlist to the service and starts it at the playlist's current index, for
     * example index 3 when track 3 is selected, or 0 with no playlist. Prev and next go to the
     * service only when it is playing this playlist; otherwise they only move the local selection
     * and redraw the list. Each button branch does nothing when its required service or playlist
     * is missing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Play the audio file

                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Any mode other than SEQUENTIAL counts as shuffled, so a tap always switches
                    // between exactly these two modes.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio73114");
                    return;
                }
            } else if (id == R.id.pause) {
                // Pause the audio file

                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.stop) {
                // Stop the audio file

                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (id == R.id.prev) {
                // Go to the previous song

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Go to the next song

                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                    return;
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle the playlist

                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat the playlist

                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and the new
                // mode is stored and announced by setRepeatMode.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Menu items encode the action in the group id and the track position in the item id, as
     * onCreateTrackContextMenu adds them. Groups 1, 2, 3, 4 and 6 come from that menu; 11 to 19
     * are handled as well. A case that ends in break still reaches the final return true, so the
     * item counts as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Setting a sound needs system write-settings access first. If it is already granted,
            // setSoundWithPermission checks storage access next; otherwise
            // requestWriteSettingsPermission stores the code and position, and onActivityResult
            // resumes from there.
            case 1: {
                // Ringtone

                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }

                    return true;
                }

                break;
            }

            case 2: {
                // Notification sound

                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }

                    return true;
                }

                break;
            }

            case 3: {
                // Alarm sound

                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }

                    return true;
                }

                break;
            }

            // Shares the chosen track as plain text built by buildNowPlayingText. If that text is
            // empty, a listening_to text naming the accent color is used instead. A missing
            // playlist or item shows a toast and starts no share activity.
            case 4: {
                // Share
                if (this.shareEnabled) {
                    intent = null;
                    int errorResId = 0;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);

                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            String colorName = "";

                            if (listeningTo.length() == 0) {
                                colorName = AppColors.getColorName(this, accentColor);
                                listeningTo = getString(R.string.listening_to, colorName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            }

            // Downloads a cacheable, non-live track and plays it when the download completes. A
            // PendingIntent for the AudioService PLAY action carries the track index, playlist id,
            // manager prefix, title and a second PendingIntent that can reload the saved playlist
            // file. The cache service fires the first one when the download is done. Each
            // PendingIntent gets its own request code from RequestCodes.next().
            case 11: {
                // Download and play when done

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playerPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent startIntent = new Intent("com.syteza.twiy6.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);

                        if (playerPlaylist != null) {
                            startIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID", playerPlaylist.id);
                        }

                        startIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX", Audio73114_PlaylistManager.getActionPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.syteza.twiy6.extra.TITLE", trackTitle);
                        }

                        // lets the service reload the saved playlist if needed
                        Intent loadIntent = Audio73114_PlaylistManager.createLoadIntent(this, "Audio73114_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        startIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                        // With a bound cache service the download is requested directly; otherwise
                        // AudioCacheService is started with the DOWNLOAD action and the same
                        // PendingIntent as its autoplay intent.
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                // download the track and start it when done

                                this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio73114");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }

                break;
            }

            // Same download path as group 11 but with autoplay off and no completion intent.
            case 12: {
                // Download

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Cancelling needs a bound cache service; without one the item falls through to break.
            case 13: {
                // Stop download

                if ((this.playlist != null) && (this.cacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }

                    return true;
                }

                break;
            }

            case 14:
            case 15: {
                // Play

                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio73114");
                return true;
            }

            // Pause and stop act only when the chosen row is the current index of the playlist the
            // service is playing; a row from any other list or position is ignored.
            case 16: {
                // Pause

                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean sameTrack = false;

                    // only pause the item if it is the current item of the service's playlist

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        sameTrack = this.playlist.isCurrentIndex(itemId);
                    }

                    if (sameTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }

                break;
            }

            case 17: {
                // Stop

                if ((audioService != null) && (this.playlist != null)) {
                    boolean sameTrack = false;

                    // only stop the item if it is the current item of the service's playlist

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        sameTrack = this.playlist.isCurrentIndex(itemId);
                    }

                    if (sameTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                }

                break;
            }

            // Reset rewinds the current track by seeking the service to 0 and, like for any other
            // row, sets the saved cache progress of that track's uri to 0. The list is redrawn
            // only if something changed and an adapter exists.
            case 18: {
                // Reset

                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean sameTrack = false, needNotify = false;

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        sameTrack = this.playlist.isCurrentIndex(itemId);
                    }

                    if (sameTrack) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }

                        needNotify = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        needNotify = true;
                    }

                    if (needNotify) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;
            }

            // Deleting goes to the bound cache service, or through a DELETE intent to
            // AudioCacheService when unbound.
            case 19: {
                // Delete

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        }

                        return true;
                    }
                }

                break;
            }

            // Stores the item and opens progress dialog 3; its onPrepareDialog starts the info
            // fetch.
            case 6: {
                // Track Info

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen and picks where the playlist comes from. Controls and the track list are
     * wired first, then the saved state is restored, then a requested auto-play track is read.
     * Finally the playlist is either requested from the manager, built directly from resource
     * arrays, or left to a load or expand the manager is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio73114_activity_title);
        // setup music controls

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is optional in the layout; when inflating it yields no view, the stub is
        // hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout instead of
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional, so each listener is attached only when its view exists in the
        // inflated layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // track list
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // UI colors
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }

        // A track info dialog that was showing, or a fetch that was pending, counts as info in
        // progress. The playlist load further down then gets a zero maximum age instead of one
        // day.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // check for a request to play a specific track

        Intent intent = this.getIntent();

        // -1 means no track was requested.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // default
        this.restartPlayback = false;

        // While the manager is idle, an expandable playlist is loaded from the saved file through
        // the manager, and its result arrives in PlaylistManagerReceiver. A fixed playlist is
        // built here from the track files, titles, descriptions and types arrays and shown at
        // once.
        if (!Audio73114_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73114_track_types, R.array.Audio73114_track_files);

            if (playlistExpandable) {
                this.needRefresh = true;
                long maxMillisAge;

                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxMillisAge = 86400000L; // 1 day
                } else {
                    maxMillisAge = 0L;
                }

                loadPlaylist(maxMillisAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio73114/playlist_490642_529499_73114";
                expander = expander.addTracks(this, R.array.Audio73114_track_files, R.array.Audio73114_track_titles, R.array.Audio73114_track_descriptions, R.array.Audio73114_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // If the manager is already busy, only a fresh start works out whether a refresh item
            // is needed; a restored activity keeps its saved flags. A running expansion shows its
            // progress again.
            if (savedInstanceState == null) {
                // a new activity with a pending playlist request needs a refresh
                // if the playlist is expandable

                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio73114_track_types, R.array.Audio73114_track_files);
                this.needRefresh = playlistExpandable;
            }

            if (Audio73114_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // let the volume buttons control the audio stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        // Stores the rotation of the default display at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the control colors from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from the inflated view kept in trackInfoDialogView, and confirming
     * or cancelling it clears showingTrackInfo. Dialog 3 is the indeterminate wait while info
     * loads. Cancelling dialog 3 stops the task and removes the dialog, so the next showDialog(3)
     * creates it afresh and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflator = LayoutInflater.from(this);
                this.trackInfoDialogView = inflator.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(this.trackInfoDialogView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        Audio73114.this.showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio73114.this.showingTrackInfo = false;
                                    }
                                }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio73114.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share item becomes an always-visible toolbar action when enabled and is removed
     * otherwise. The refresh item stays only when needRefresh is set; if progress was requested
     * before the menu existed, it is shown now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareIconEnabled) {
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

        // there is no refresh item if the playlist is not expandable
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgress) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any running info task and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh first stores the list scroll position, then starts an expansion. Go-to-track scrolls
     * to the current index only when it is valid. Share prefers the service's now-playing text
     * plus a shareable uri; for example, text "Song A" and a shareable uri give "Song A", a space
     * and the uri inside listening_to. The two shuffle choices leave handled false, so their
     * result comes from super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio73114");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.recycler.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            case R.id.share: {
                String listeningTo = "";

                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    String accentColorName = AppColors.getColorName(this, this.accentColor);
                    listeningTo = getString(R.string.listening_to, accentColorName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configChanging = false;
    }

    /**
     * For dialog 2, each section shows its heading, line and text only when the matching string is
     * non-empty and hides all three otherwise; a missing title shows track_has_no_title. For
     * dialog 3, the info fetch for pendingItem starts here, so it also starts again when a
     * recreated activity shows the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && (this.trackInfoDialogView != null)) {
                String description = "";
                TextView titleText = (TextView) this.trackInfoDialogView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        description = this.trackInfoTitle;
                    } else {
                        description = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(description);
                }

                View artistHeading = this.trackInfoDialogView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoDialogView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoDialogView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoDialogView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoDialogView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoDialogView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoDialogView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoDialogView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted because the dialog content has not been laid out
                        // yet; scrolling now would find no scrollable range.
                        final ScrollView scrollView = (ScrollView) this.trackInfoDialogView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio73114.this.trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingItem != null) {
                final AudioItem audioItem = this.pendingItem;

                // Live streams use StreamInfoTask2, assets use AssetInfoTask on an opened
                // descriptor, and other items use StreamInfoTask on their url. The task is stored
                // so the cancel listener of dialog 3 and onDestroy can stop it.
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose url equals lastBad7Html skips the network fetch and goes
                    // straight to the info dialog with empty stream info.
                    boolean needUrlUpdate = this.isTrackInfoChanged(audioItem.uri);

                    if (needUrlUpdate) {
                        this.pendingItem = audioItem;

                        TrackInfoListener73114 listener = new TrackInfoListener73114(this, audioItem);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);

                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = audioItem;

                    TrackMetadataCallback73114 listener = new TrackMetadataCallback73114(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            // An asset path is prefixed with the playlist folder when one is set;
                            // for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String path = audioItem.uri;
                            String playlistFolder = (this.playlist != null) ? this.playlist.folder : null;

                            if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                path = playlistFolder + "/" + path;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(path);

                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            Handler handler = this.uiHandler;

                            if (handler != null) {
                                Runnable runnable = new TrackInfoFallback73114(this, audioItem);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item means there is nothing to look up, so an error runnable is
                // posted and the event is recorded.
                Handler handler = this.uiHandler;

                if (handler != null) {
                    Runnable runnable = new UnableToGetInfoRunnable73114(this);
                    handler.post(runnable);
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the radio entry for the stored modes: shuffle_mode_off for SEQUENTIAL and
     * shuffle_mode_on otherwise; repeat defaults to repeat_mode_off unless the mode is ONE_TRACK
     * or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId;

                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem radioItem = subMenu.findItem(itemId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem radioItem = subMenu.findItem(itemId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes 1 to 3 are the pending sound codes that setSoundWithPermission passed to
     * requestPermissions. A grant sets the stored track as the matching sound type, while a denial
     * or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted, set the file as the ringtone

                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted, set the file as the notification sound

                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted, set the file as the alarm sound

                    setAsSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset regardless of outcome
        this.pendingPermissionCode = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * Only an expandable playlist is rechecked on return. A manager status of EXPANDED starts a
     * new expansion, and SAVED reloads the saved file if it is less than a day old; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio73114_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is no older than a day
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
     * Marks that the activity is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the same keys onCreate reads: the pending item, the info dialog texts and
     * scroll, the refresh flags and the status text. The scroll is read from the dialog only while
     * it is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the item currently getting track info, if any

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // save the scroll position of the track info dialog, if shown

        if (this.showingTrackInfo && (this.trackInfoDialogView != null)) {
            View scrollView = this.trackInfoDialogView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // save information needed for the refresh and progress actions

        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // save the information needed to reset the track title

        outState.putString("StatusText", this.statusText);
    }

    /**
     * The cache service is bound on every start, which pairs with the unconditional unbind in
     * onStop. The audio service is bound with the START action unless a bind is already in place
     * or underway. Receivers are registered only when absent, and updateControls then shows the
     * state of whatever service reference is held, which is null before the first connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service if not already bound or binding

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.syteza.twiy6.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();

            // register this receiver with the local broadcast manager

            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, stateFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            // register this receiver with the local broadcast manager

            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            // register this receiver with the local broadcast manager

            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateControls();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * sync task is cancelled, the audio service is unbound, the receivers are unregistered, the
     * cached title and seek bar are dropped, blinking and refresh progress stop, and the cache
     * service is unbound and forgotten.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio73114_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. Both flags are reset so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            // unregister the broadcast receiver

            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            // unregister the broadcast receiver

            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            // unregister the broadcast receiver

            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // The blinking stops; onServiceConnected starts it again when paused.
        this.stopTimeBlink();
        this.hideRefreshItem();
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
    }

    /**
     * A status bar color of -1 leaves the controls background unchanged; the toolbar color, -1
     * included, always goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicLayout != null) {
                musicLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // no cache broadcasts are handled
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service plays this
     * activity's playlist; broadcasts about any other playlist are dropped before the action is
     * examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio73114.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title and the pause icon and resets the time to
                    // 0:00, since the position of the previous track no longer applies.
                    case Preparing: {
                        if (Audio73114.this.audioService != null) {
                            Audio73114.this.setTrackTitle(Audio73114.this.audioService.getNowPlayingText());
                        }

                        Audio73114.this.updatePlayControls(true);
                        Audio73114.this.stopTimeBlink();

                        // clear the time

                        if (Audio73114.this.seekBar != null) {
                            Audio73114.this.seekBar.setProgress(0);
                        }

                        Audio73114.this.setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets the bar and time and shows the play icon. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped: {
                        // reset the track time

                        if (Audio73114.this.seekBar == null) {
                            Audio73114.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (Audio73114.this.seekBar != null) {
                            Audio73114.this.seekBar.setProgress(0);
                        }

                        Audio73114.this.setCurrentTimeText("0:00");

                        // show the play icon

                        Audio73114.this.updatePlayControls(false);

                        Audio73114.this.stopTimeBlink();

                        // clear the title if it isn't the no track text

                        if ((Audio73114.this.statusText != null) && !Audio73114.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing runs updateControls, which also restarts the once-a-second position
                    // polling.
                    case Playing: {
                        Audio73114.this.updateControls();
                        Audio73114.this.updatePlayControls(true);
                        Audio73114.this.stopTimeBlink();

                        break;
                    }

                    case Paused: {
                        // show the play icon and blink the current time

                        Audio73114.this.updatePlayControls(false);
                        Audio73114.this.startTimeBlink();

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = Audio73114.this.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio73114.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    Audio73114.this.seekBar.setProgress(seekPosition);
                    Audio73114.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. When the service is stopped and the title is
                // already something other than no_track, the title is blanked instead.
                String titleText = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");

                if ((titleText == null) || (titleText.length() == 0)) {
                    titleText = Audio73114.this.getString(R.string.no_track);
                } else if (Audio73114.this.audioService != null) {
                    AudioService.PlaybackState playbackState = Audio73114.this.audioService.getState();

                    if ((playbackState == AudioService.PlaybackState.Stopped) && (Audio73114.this.statusText != null) && !Audio73114.this.statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                Audio73114.this.setTrackTitle(titleText);
            } else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
                // some error has occurred

                String errorMessage = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Audio73114.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist but keeps the stored repeat and shuffle modes, is passed to the service, redrawn
     * and iconed; a failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or plays the same playlist as the old local one, so the
                // service also switches to the new instance; a service playing some other playlist
                // is left alone.
                boolean updateService = !((Audio73114.this.audioService == null) || ((Audio73114.this.audioService.getPlaylist() != null) && !Audio73114.this.audioService.getPlaylist().isSamePlaylist(Audio73114.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio73114.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73114.this.getShuffleMode();
                Playlist loadedPlaylist = Audio73114_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio73114.this.playlist = loadedPlaylist;

                    Audio73114.this.playlist.repeatMode = repeatMode;
                    Audio73114.this.playlist.shuffleMode = shuffleMode;

                    Audio73114.this.syncServicePlaylist(Audio73114.this.playlist);

                    // update the adapter list
                    Audio73114.this.refreshTrackList();

                    // update the play state icons
                    Audio73114.this.updateModeIcons();

                    // A successful load is written back to the playlist file at once.
                    Audio73114.this.savePlaylist();

                    if (updateService) {
                        Audio73114.this.audioService.setPlaylist(Audio73114.this.playlist);
                        Audio73114.this.audioService.startIndex = 0;
                    }

                    Audio73114.this.updateControls();

                    if (Audio73114.this.audioService != null && Audio73114.this.isPlayingCurrentPlaylist()
                            && Audio73114.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio73114.this.startTimeBlink();
                    }
                }
            } else if ("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist was not loaded, so expand it instead

                Audio73114.this.expandPlaylist();
            } else if ("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !((Audio73114.this.audioService == null) || ((Audio73114.this.audioService.getPlaylist() != null) && !Audio73114.this.audioService.getPlaylist().isSamePlaylist(Audio73114.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio73114.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio73114.this.getShuffleMode();
                Playlist loadedPlaylist = Audio73114_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio73114.this.playlist = loadedPlaylist;

                    Audio73114.this.playlist.repeatMode = repeatMode;
                    Audio73114.this.playlist.shuffleMode = shuffleMode;

                    Audio73114.this.syncServicePlaylist(Audio73114.this.playlist);

                    Audio73114.this.refreshTrackList();

                    Audio73114.this.updateModeIcons();

                    if (updateService) {
                        Audio73114.this.audioService.setPlaylist(Audio73114.this.playlist);
                        Audio73114.this.audioService.startIndex = 0;
                    }
                }

                // Refresh progress ends after any expansion result, even one that produced no
                // playlist.
                Audio73114.this.hideRefreshItem();
            } else if ("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.ERROR".equals(action)) {
                // some error has occurred

                String statusName = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs handling, because an expansion leaves refresh progress showing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            // make sure the refresh icon is cleared

                            Audio73114.this.hideRefreshItem();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the result of SetRingtoneService for success and error alike, and changes nothing
     * in either case.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do

            } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do

            }
        }
    }

    /**
     * Reconciles the cache records of every playlist track with the files on disk and with the
     * service's playback. activity must be assigned before execute, because doInBackground reads
     * its fields. The result says whether any record changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73114 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean hasWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    final AudioItem serviceItem;
                    // When the service plays another playlist, serviceItem is AudioItem.empty()
                    // instead of a real item.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (isCurrentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();

                    for (int listIndex = 0; (listIndex < size) && !this.isCancelled(); ++listIndex) {
                        final AudioItem audioItem = activity.playlist.getItem(listIndex);

                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isSameItem = audioItem.isSameAs(serviceItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record marked cached whose file check fails loses its cached
                                // flag; a DOWNLOADED record is either marked cached or reset to
                                // NONE, depending on the same check.
                                if (cacheItem.cached) {
                                    boolean itemExists = hasWifi && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!itemExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists = hasWifi && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (itemExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // when online, continue queued downloads

                                if (isOnline && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isSameItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // reflect the playback state of the audio service's current item

                            if (isCurrentPlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // no AudioService

                    final int size = activity.playlist.size();

                    for (int listIndex = 0; (listIndex < size) && !this.isCancelled(); ++listIndex) {
                        final AudioItem audioItem = activity.playlist.getItem(listIndex);

                        if (audioItem != null) {
                            final String url = audioItem.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached) {
                                    boolean itemExists = hasWifi && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!itemExists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemExists = hasWifi && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (itemExists) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
          // Redraws only when the task was not cancelled and at least one record changed.
          if (!this.isCancelled() && ((Boolean) result).booleanValue()) {
              if (activity.recycler != null){
                  RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          }
        }
    }

    /**
     * Builds share text as the title followed by whichever of album, artist and year exist, in
     * parentheses and comma-separated; for example, title "Song", album "LP" and artist "Band"
     * give "Song (LP, Band)". A shareable item also gets its uri after a space, and an untitled
     * item uses the uri alone. The result is always wrapped in the listening_to string, so a null
     * item yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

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
                    } else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                listeningTo = title;

                if (audioItem.isShareable()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, listeningTo);
    }

    /**
     * Stores the request, then checks storage access. If access is missing, either a rationale
     * dialog or a direct permission request follows, both using the sound code as request code so
     * onRequestPermissionsResult can finish. If access is granted, the code picks the
     * RingtoneManager type (1 ringtone, 2 notification, 3 alarm) and the pending request is
     * cleared.
     */
    private void setSoundWithPermission(int forCode, int forIndex) {
        this.pendingPermissionCode = forCode;
        this.pendingPermissionIndex = forIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before requesting it again

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // request the permission
                                ActivityCompat.requestPermissions(Audio73114.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionCode /* returned with the permission result */);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // reset the pending set sound permission code and index

                                Audio73114.this.pendingPermissionCode = -1;
                                Audio73114.this.pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // reset the pending set sound permission code and index

                        Audio73114.this.pendingPermissionCode = -1;
                        Audio73114.this.pendingPermissionIndex = -1;
                    }
                };

                this.showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, forCode /* returned with the permission result */);
            }
        } else {
            switch (forCode) {
                case 1: {
                    // set the file as the ringtone

                    this.setAsSound(forIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    // set the file as the notification sound

                    this.setAsSound(forIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    // set the file as the alarm sound

                    this.setAsSound(forIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // reset the pending set sound permission code and index

            this.pendingPermissionCode = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxMillisAge. The answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts
     * an expansion.
     */
    private void loadPlaylist(long maxMillisAge) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73114.PlaylistManager.action.LOAD", null, this, Audio73114_PlaylistManager.class);

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73114_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisAge);
        startService(intent);
    }

    /**
     * Clears the same pair the dialog 3 cancel listener clears: the task reference and the pending
     * item.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) inflate a new view in onCreateDialog.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the UI thread. The posted step
     * closes the progress dialog and fills the info strings. With live stream data the title gains
     * the stream's song title after two line breaks, and the status, listener and bitrate lines
     * fill trackInfoShoutcast. Artist, album and year are cleared, so onPrepareDialog(2) hides
     * those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        Handler handler = uiHandler;
        // schedules the track info for display
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Only a real result counts; the StreamInfo.empty() instance, compared by
                    // identity, takes the plain-title path.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        final String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        String shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));

                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    String extraData;

                    if (isTrackInfoChanged(audioItem.uri)) {
                        extraData = "Valid 7.html";
                    } else {
                        extraData = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", extraData);
                }
            });
        }
    }

    /**
     * False for a null url or for the url stored in lastBad7Html; any other url counts as changed.
     */
    private boolean isTrackInfoChanged(String url) {
        return (url != null) && !url.equals(this.lastBad7Html);
    }

    /**
     * statusText is updated even when no title view is found, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the current icon
     * in the active color; any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * The local playlist is reshuffled when shuffling starts. The service's playlist takes the
     * same mode but is reshuffled only when there is no local playlist or its order differs from
     * it, so a list already shuffled alike is not shuffled twice. The mode is committed under
     * PLAYLIST_MODE, and a toast appears only for a non-empty message; the options menu passes
     * null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        final Playlist servicePlaylist;

        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // reshuffle the service playlist unless it has the order of the adapter list

            boolean needShuffle = false;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        needShuffle = true;
                    }
                } else {
                    needShuffle = true;
                }
            }

            if (needShuffle) {
                servicePlaylist.shuffle();
            }
        }

        // update the playlist mode indicator

        this.updateShuffleIcon(mode);

        // save the playlist mode

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show a notification

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and commits the
     * name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        // save the repeat mode

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show a notification

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist's own fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    // hands the given playlist to the audio service, keeping the current track when
    // the service plays a modified version of the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // Only when the service's list differs from the old local list is the index
                // carried over, and only if the service plays the same playlist as the new one. A
                // service playing another playlist returns here untouched.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when its item matches the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri; for example, a playing track that moved from position 4 to 2
                    // gives index 2, and a track no longer present gives -1, leaving the index as
                    // it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();

                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist records the service's playback state before the service
                // receives it.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Adds one entry per enabled action, each with the action as group id and the row position as
     * item id. Track info needs a real item; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (!(position < 0)) {
            this.playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio73114");
        }
    }

    /**
     * Selects the track in the local playlist, then starts the service only if the adapter has an
     * item at that index and a service is connected. The adapter and the playlist must use the
     * same indices, since the item comes from one and the index goes to the other. Dropping
     * trackTitleView makes the next title update look the view up again.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recycler.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            final Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);

            this.startService(audioIntent);

            this.trackTitleView = null;

            // When not yet bound, the same play intent also binds the service, and
            // onServiceConnected refreshes the controls later.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the controls when the service has already been bound

                this.updateControls();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return this.getString(typeResId);
    }

    /**
     * Refuses when external storage is not mounted, when the index is invalid, for live streams,
     * and for a ringtone on a device without telephony, each with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type, and
     * SetRingtoneReceiver gets its result broadcast.
     */
    private void setAsSound(int index, int type) {
        // the external storage must be mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String soundType = this.getSoundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            // find the audio item at the specified position

            AudioItem audioItem = null;

            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // can't set a live stream as a sound
                    String positionText = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
                    Toast.makeText(this, positionText, Toast.LENGTH_LONG).show();
                    return;
                } else if (!this.hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // without telephony only notification and alarm sounds are possible

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // start the service to perform the task in the background

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                ringtoneIntent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers a freshly built playlist with no added tracks as the manager's current playlist,
     * then sends the resource array ids from which the manager fills it and saves it to the
     * playlist file. The result comes back as PLAYLIST_EXPANDED, and refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73114.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73114_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Audio73114/playlist_490642_529499_73114";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        Playlist expandablePlaylist = playlistExpander.build();

        Audio73114_PlaylistManager.setCurrentPlaylist(expandablePlaylist);

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73114_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73114_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73114_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73114_track_types);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73114_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.showRefreshItem();
    }

    /**
     * With a menu item present, progress shows at once and startProgress stays false; without one,
     * startProgress asks onCreateOptionsMenu to show it once the menu exists.
     */
    private void showRefreshItem() {
        boolean refreshItemVisible = true;

        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            refreshItemVisible = false;
        }

        this.startProgress = refreshItemVisible;
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, then scrolls to the row
     * saved under listIndex. A pending auto-play track plays only when the service is stopped, or
     * paused on a different playlist. For example, a paused service on this same playlist keeps
     * its position, and the request is simply dropped.
     */
    private void refreshTrackList() {
        if (this.recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recycler.getAdapter();

        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio73114);
            recycler.setAdapter(adapter);
        } else if (adapter != null) {
            ((TrackListAdapter)adapter).setPlaylist(this.playlist);
        }

        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null){
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else if (this.restartPlayback) {
                boolean playlistsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.restartPlayback = false;
        }
    }

    /**
     * Modes live in a named preferences file, separate from the activity-private preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.syteza.twiy6.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
     * valueOf throw. The playlist, then the service, then OFF are used only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            } else if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if there is no preferred shuffle mode or there are no prefs...

        if (shuffleMode == null) {
            if (this.playlist != null) {
                // use the existing shuffle mode if there is a playlist
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                // use the service default if there isn't yet a playlist
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                // make shuffle mode sequential by default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing TelephonyManager also counts as having telephony; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android 6.0 no runtime write-settings grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Registers the playlist with the manager first, then starts the SAVE action, because the
     * manager saves its current playlist under the given file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syteza.twiy6.Audio73114.PlaylistManager.action.SAVE", null, this, Audio73114_PlaylistManager.class);

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73114_playlist.json");

        Audio73114_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so the text never stays hidden after blinking ends.
     * Nothing happens while currentTimeView has not been found.
     */
    private void stopTimeBlink() {
        if (this.blinker != null) {
            if (this.currentTimeView != null) {
                this.blinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state name and
     * current index. playlist.playerState must not be null here, because name() is called on it.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the local
     * one.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrent = (this.audioService != null) && ((this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
        return isPlayingCurrent;
    }

    /**
     * The pause button shows only when playback is starting on this activity's playlist; in every
     * other case the play button shows. For example, updatePlayControls(true) while the service
     * plays a different playlist still shows play.
     */
    private void updatePlayControls(boolean isStarting) {
        boolean isCurrentPlaylist = this.isPlayingCurrentPlaylist();
        boolean usePlayIcon = !isStarting || !isCurrentPlaylist;

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (usePlayIcon) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (usePlayIcon) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this playlist. It then sets the bar
     * maximum to the duration, fills the times, and takes the service's title only when there is
     * no title view, no status text or the no_track text. Polling starts when playing, and the
     * listener seeks only for user drags on this playlist. Otherwise the bar is disabled and
     * everything returns to 0:00 and no_track.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            final boolean isCurrentPlaylist = this.isPlayingCurrentPlaylist();

            if ((this.audioService != null) && isCurrentPlaylist) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    String newInfo = this.audioService.getNowPlayingText();

                    if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(newInfo);
                    }

                    int position = this.audioService.getCurrentPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();

                    if (duration != -1) {
                        String timeText = TimeFormatter.format(duration);
                        this.setTotalTimeText(timeText);
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // show the pause icon if playing, e.g., after resuming the activity

                this.updatePlayControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayControls(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();

                RecyclerView.Adapter adapter = this.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Collapsing the action view ends the progress display; startProgress is cleared so a later
     * menu rebuild does not show it again.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgress = false;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Stores the request, then explains why write-settings access is needed. Confirming opens the
     * system screen for this app's package with request code 50, handled in onActivityResult;
     * declining or cancelling clears the pending code and index.
     */
    private void requestWriteSettingsPermission(int forCode, int forIndex) {
        this.pendingPermissionCode = forCode;
        this.pendingPermissionIndex = forIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syteza.twiy6"));
                        // show the permission request from the system

                        Audio73114.this.startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // reset the pending set sound permission code and index

                        Audio73114.this.pendingPermissionCode = -1;
                        Audio73114.this.pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // reset the pending set sound permission code and index

                Audio73114.this.pendingPermissionCode = -1;
                Audio73114.this.pendingPermissionIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * A color of -1 means the toolbar theme's text color, when that theme resolves, becomes the
     * active color; any other value is used as given. The inactive color starts equal to the
     * active one and is derived from the theme when possible. Play, pause, prev, next, the title
     * and both times use the active color; the shuffle and repeat indicators start inactive.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = toolbarColor;
            }
        } else {
            this.activeColor = toolbarColor;
        }

        this.inactiveColor = this.activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        // play button
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause icon
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        // current time text
        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        // prev image
        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // next image
        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total time text
        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }
}
