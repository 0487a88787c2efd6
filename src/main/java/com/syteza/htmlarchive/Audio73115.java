/*
 * Shows one playlist as a RecyclerView track list and drives its playback through a bound audio
 * service, with a bound cache service handling downloads. The playlist is either built directly
 * from parallel resource arrays or requested from a playlist manager service, which loads or
 * expands it and answers with local broadcasts. Commands go to the audio service as startService
 * intents, and its STATE_CHANGED, POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED broadcasts drive
 * the seek bar, title and buttons. onStart binds both services and registers three receivers;
 * onStop undoes each step, so audioService and audioCacheService may be null and are checked
 * before use. Track info runs context menu, progress dialog, background task, showTrackInfo, info
 * dialog.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio73115 extends AndromoActivity implements
    View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog is shown
   * first, and its onPrepareDialog starts the lookup that later swaps it for the track info
   * dialog.
   */
  private static final int PROGRESS_DIALOG = 3;
  private static final int TRACK_INFO_DIALOG = 2;

  // Request code used when asking for the write settings permission.
  private static final int ANDROID_WRITE_SETTINGS = 50;

  // Context menu group ids.
  private static final int CONTEXT_MENU_RINGTONE = 1;
  /**
   * Each context menu item uses one of these as its group id and the track index as its item id,
   * so onContextItemSelected switches on the group and reads the index from getItemId. The
   * ringtone, notification and alarm values are also passed as permission request codes and stored
   * in pendingRequestCode, so onRequestPermissionsResult can tell which sound type was asked for.
   */
  private static final int CONTEXT_MENU_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY = 14;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_LOW_QUALITY = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET = 18;
  private static final int CONTEXT_MENU_REMOVE_ITEM = 19;

  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * All three receivers are registered and unregistered through this manager, so only broadcasts
   * sent inside this process through the same manager reach them; it is set in onCreate, before
   * onStart can use it.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * -1 means no theme colour chosen yet; onCreate replaces it with the default colour, and the
   * share fallback text uses that colour's name.
   */
  int themeId = -1;
  /**
   * Mirrors the text last put in the title view, even when the view was not found, so it can be
   * saved in the instance state and compared with the no_track string to decide whether a title
   * may be overwritten.
   */
  private String statusText;

  /**
   * Holds the context menu group and track index across the asynchronous permission request or
   * system settings screen; -1 in either means nothing is pending, and every path that ends the
   * request resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * The activity's own playlist; it may be replaced by the service's instance when both describe
   * the same playlist, or by the manager's playlist after a LOADED or EXPANDED broadcast.
   */
  private Playlist playlist;
  /**
   * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, so
   * code tests it for null rather than relying on serviceBound.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Read from the podcast preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One reused Toast for shuffle and repeat prompts; created lazily by showToast.
   */
  private Toast toast = null;

  /**
   * activeColor tints enabled controls and inactiveColor tints the shuffle and repeat indicators
   * when off; both are recomputed by applyToolbarTheme.
   */
  private int toolbarColor;
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBinding is raised before bindService so a second onStart cannot bind again before the
   * connection callback arrives; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  /**
   * True when the playlist comes from the playlist manager (load or expand) rather than being
   * built directly; it decides whether the refresh menu item exists, whether onRestart reloads and
   * whether onStop saves.
   */
  private boolean playlistExpandable;

  /**
   * Switches for the per-track context menu entries and the toolbar share action; the context menu
   * and onContextItemSelected both check them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop, which lets onStart register it only once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The visibility the blink runnable applies on its next tick; the runnable flips it each time.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created when the activity is constructed, so posted runnables run on that thread; task
   * callbacks use it to remove and show dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display when onCreate ran.
   */
  private int displayRotation = -1;
  /**
   * When true, the service connection or refreshList plays track 0 if the service is idle; both
   * places clear it after acting.
   */
  private boolean syncOnConnect;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * The AudioCacheSyncTask synchronises the state of the cached
   * items between the audio service and the audio cache service.
   */
  final class AudioCacheSyncTask extends AsyncTask {

    /**
     * Must be assigned before execute(), since doInBackground and onPostExecute read audio's
     * fields without a null check.
     */
    Audio73115 audio;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Becomes TRUE as soon as any cache entry is changed, so onPostExecute redraws the list only
      // when the run altered something.
      Boolean result = Boolean.FALSE;
      if (audio.playlist != null && audio.audioCacheService != null) {
        // The network state is read once per run; every item in the loop sees the same values.
        boolean haveWifi = NetworkState.isWifi();
        boolean haveCell = NetworkState.isConnected();
        AudioItem currentItem = null;
        boolean playlistMatches = false;

        // With a service, the loop also reconciles PLAYING, STREAMING and PAUSED entries against
        // the service's current track; without one, only the pin flags and DOWNLOADED entries are
        // checked.
        if (audio.audioService != null) {
          playlistMatches = audio.playlist.isSamePlaylist(
              audio.audioService.getPlaylist());
          // When the service holds a different playlist, currentItem is AudioItem.empty(), and
          // currentTrack is ignored below anyway because every use also requires playlistMatches.
          currentItem = (playlistMatches ?
              audio.audioService.getCurrentItem() : AudioItem.empty());
          int numItems = audio.playlist.size();
          // isCancelled is tested before each item, so the cancel(true) in onStop ends the run
          // between items.
          for (int index = 0; index < numItems && !isCancelled(); ++index) {
            AudioItem item = audio.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                // A pinned entry keeps its pin only when its file name is set and the file is
                // found on disk; otherwise the pin is cleared and the run counts as a change.
                if (cacheItem.cached) {
                  boolean foundFile = false;
                  if (haveWifi && audio.audioCacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filepath = audio.audioCacheService.getFilePath(cacheItem.fileName);
                      if (new File(filepath).exists()) {
                        foundFile = true;
                      }
                    }
                  }
                  if (!foundFile) {
                    // clear the pin flag
                    audio.audioCacheService.setItemFlag(url, false);
                    result = Boolean.TRUE;
                  }
                } else {
                  // An unpinned entry marked DOWNLOADED is pinned when its file is found and reset
                  // to NONE when not; either way the list must be redrawn.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean foundFile = false;
                    if (haveWifi && audio.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String filepath = audio.audioCacheService.getFilePath(cacheItem.fileName);
                        if (new File(filepath).exists()) {
                          foundFile = true;
                        }
                      }
                    }
                    if (foundFile) {
                      audio.audioCacheService.setItemFlag(url, true);
                    } else {
                      audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    result = Boolean.TRUE;
                  }
                }
                // The state comes from the entry fetched before the updates above.
                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED entry starts downloading when a connection exists, but only for
                // cacheable items that are not live streams.
                if (haveCell && cacheState == CacheItem.CacheState.QUEUED) {
                  // try to download this item
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    audio.audioCacheService.downloadItem(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // if this item is no longer the current item, change its state
                  // to STOPPED
                  if (!playlistMatches || !currentTrack) {
                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    result = Boolean.TRUE;
                  }
                }
              }
              // The current track's entry takes the service's live state: STREAMING or PLAYING
              // while playing, PAUSED when paused; in any other service state the entry is left as
              // it is.
              if (playlistMatches && currentTrack) {
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  result = Boolean.TRUE;
                } else if (audio.audioService.isPaused()) {
                  audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  result = Boolean.TRUE;
                }
              }
            }
          }
        } else {
          // audioService is null
          int numItems = audio.playlist.size();
          // Same pin and DOWNLOADED checks as above, but no downloads are started and no play
          // states are touched, since there is no service to compare against.
          for (int index = 0; index < numItems && !isCancelled(); ++index) {
            AudioItem item = audio.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (audio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = audio.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  // clear the pin flag for media that has no file on disk
                  boolean foundFile = false;
                  if (haveWifi && audio.audioCacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String filepath = audio.audioCacheService.getFilePath(cacheItem.fileName);
                      if (new File(filepath).exists()) {
                        foundFile = true;
                      }
                    }
                  }
                  if (!foundFile) {
                    // clear the pin flag
                    audio.audioCacheService.setItemFlag(url, false);
                    result = Boolean.TRUE;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean foundFile = false;
                    if (haveWifi && audio.audioCacheService != null) {
                      if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                        String filepath = audio.audioCacheService.getFilePath(cacheItem.fileName);
                        if (new File(filepath).exists()) {
                          foundFile = true;
                        }
                      }
                    }
                    if (foundFile) {
                      audio.audioCacheService.setItemFlag(url, true);
                    } else {
                      audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                    }
                    result = Boolean.TRUE;
                  }
                }
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService service = audio.audioCacheService;
      }
      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object ignored) {
      // doInBackground returns a Boolean, so the cast is safe; a cancelled run never triggers a
      // redraw even if it changed entries.
      Boolean result = (Boolean) ignored;
      if (!isCancelled() && result) {
        if (audio.recyclerView != null) {
          RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private AudioCacheSyncTask cacheSyncTask;

  /**
   * Root view of the track info dialog, created in onCreateDialog and read by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * The track info fields are filled by showTrackInfo, saved in onSaveInstanceState and restored
   * in onCreate, so the dialog can be rebuilt after a configuration change.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null means a lookup is in progress, which onCreate
   * uses to resume it after a restart.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask2 trackInfoTaskRef;
  /**
   * Written by the stream info callback, which may run off the main thread, hence volatile; saved
   * across restarts.
   */
  volatile String lastBadHtml;

  /**
   * Runs when the audio service binding completes: it stores the service, refreshes the controls
   * and then reconciles playlists before any autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName compName,
        IBinder binder) {
      // The binder is the service's ServiceBinder; serviceReference.get() can yield null, which is
      // why every later step checks audioService.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;

      // refresh the view
      refreshPlaybackUi();

      // onStop stopped the blinker, so a service still paused on this playlist restarts it here.
      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
          AudioService.PlaybackState state = audioService.getState();
          if (state == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        // Keep the service's playlist if it is the same as ours; otherwise
        // give the service our playlist.
        Playlist candidate = audioService.getPlaylist();
        // A null or empty service playlist counts as none, so the else branch hands over this
        // activity's playlist instead.
        if (candidate != null && candidate.size() != 0) {
          // When both describe the same playlist the activity adopts the service's instance, so
          // the track index and state changes made by the service are seen by the list without
          // copying.
          if (playlist.isSamePlaylist(candidate)) {
            // update the tracks in the adapter's playlist
            playlist = candidate;

            // reset the index
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            // The adapter is null until refreshList has run, for example while the playlist
            // manager is still loading.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(candidate);
            }
          }
        } else {
          // The service receives this playlist with its start index reset and auto resume off, so
          // nothing starts until a track is chosen.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoResume(false);
        }
        // A track requested through the launch intent wins over syncOnConnect; both are cleared so
        // the autoplay happens only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          syncOnConnect = false;
        } else if (syncOnConnect) {
          playTrack(0);
          syncOnConnect = false;
        }
      }
      // Indicators are redrawn from the stored modes now that the service can be asked for its
      // own.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName compName) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Runs when the cache service binding completes; the service stays usable until onStop clears
   * audioCacheService.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName compName,
        IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;
      // On every connection the shared cache file is selected first and then the activity-specific
      // file name is handed to mergeAndDelete.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio73115_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The lookup task reference is dropped with the binding it depended on.
      cacheLookupTask = null;
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Despite its name, each tick toggles the visibility of the current-time view, not the title; it
   * is started when playback pauses and stopped by showTitleBlink, which leaves the view visible.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  /**
   * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by the
   * connection callback or refreshList.
   */
  private int autoPlayTrack = -1;

  /**
   * recyclerView is looked up in onCreate without a null check, so the layout must contain the
   * recycler id.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  /**
   * Null until onCreateOptionsMenu runs, and null when the refresh item was removed for a
   * non-expandable playlist.
   */
  private MenuItem refreshMenuItem;

  /**
   * refreshSpinnerPending records a spinner request made before the menu existed; refreshPending
   * decides whether the refresh item stays in the menu. Both survive restarts through the instance
   * state.
   */
  private boolean refreshSpinnerPending;
  private boolean refreshPending;
  /**
   * True while the track info dialog is open; the dialog's buttons clear it, and it is saved so
   * the dialog survives a restart.
   */
  boolean showingTrackInfo;

  private TrackInfoTask cacheLookupTask;

  /**
   * While the service is playing, this runnable reschedules itself every 1000 ms on the seek bar;
   * it stops when playback stops or when onStop nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        // The next tick is only posted while playing, so a paused or stopped service ends the
        // loop.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the transport buttons and the shuffle and repeat indicators; every command goes to the
   * service as an intent built from its own action names.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        // Play re-sends this playlist to the service and starts at the playlist's current index (0
        // if there is no playlist); with no service bound the click does nothing.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
          intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Audio", "Play", "Audio73115");
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local current index moves and the list is redrawn so the highlight follows.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles
        // OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a confirming toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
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
      }
    }
  }

  /**
   * Called when the user chooses an item from a context menu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index given in onCreateTrackContextMenu; -1 means the item carries
    // no track, so it belongs to the base class.
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    // Set only by the cases that start playback, so the analytics event is logged once after the
    // switch.
    boolean logPlayEvent = false;
    switch (item.getGroupId()) {
      // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
      // starts the actual lookup.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrackInfoItem = audioItem;
            showDialog(PROGRESS_DIALOG);
          }
        }
        break;
      // Setting a sound first needs the system write-settings permission: if granted,
      // setRingtoneWithPermission moves on to the storage permission; if not, the settings screen
      // is opened and onActivityResult resumes the request.
      case CONTEXT_MENU_RINGTONE:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, id);
          }
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, id);
          }
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_ALARM, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_ALARM, id);
          }
        }
        break;
      // The share text comes from buildNowPlayingText, with the theme colour's name used in the
      // listening_to text when it is empty; a missing playlist or item shows an error toast and
      // sends nothing.
      case CONTEXT_MENU_SHARE:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getColorName(this, themeId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
      // Only cacheable, non-live tracks can be downloaded; the cache service is handed a
      // PendingIntent that plays this track on the audio service once the download completes.
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code from RequestCodes.next(), because two
            // PendingIntents that differ only in extras would otherwise match and the existing
            // one, with its old extras, would be reused.
            int downloadRequestCode = RequestCodes.next();

            // Intent to play the track after it has downloaded.
            Playlist autoplayPlaylist = playlist;
            String autoplayTitle = audioItem.title;
            Intent autoplay = new Intent(
                "com.syteza.twiy6.audio.action.PLAY",
                null, this, AudioService.class);
            autoplay.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", id);
            autoplay.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            if (autoplayPlaylist != null) {
              autoplay.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID",
                  autoplayPlaylist.id);
            }
            autoplay.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                Audio73115_PlaylistManager.getActionPrefix());
            if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
              autoplay.putExtra("com.syteza.twiy6.extra.TITLE", autoplayTitle);
            }
            // Intent to load the playlist if necessary.
            Intent loadIntent = Audio73115_PlaylistManager.createLoadIntent(
                this, "Audio73115_playlist.json");
            int loadRequestCode = RequestCodes.next();
            // The play intent also carries a PendingIntent that reloads the saved playlist file,
            // so playback can start even if no playlist is loaded when the download finishes.
            PendingIntent loadPIntent =
                PendingIntent.getService(this, loadRequestCode,
                    loadIntent, 0);
            autoplay.putExtra(
                "com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                loadPIntent);

            PendingIntent playPIntent =
                PendingIntent.getService(this,
                    downloadRequestCode, autoplay, 0);
            if (playPIntent != null) {
              // A bound cache service is called directly; otherwise the service is started with a
              // DOWNLOAD intent carrying the uri, the autoplay flag and the play PendingIntent.
              if (audioCacheService != null) {
                // use the service directly
                audioCacheService.download(audioItem.uri,
                    false,
                    true,
                    playPIntent);
              } else {
                // start the service
                Intent cacheService = new Intent(
                    "com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                cacheService.putExtra("com.syteza.twiy6.extra.FROM_URI",
                    audioItem.uri);
                cacheService.putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                cacheService.putExtra(
                    "com.syteza.twiy6.extra.AUTOPLAY_INTENT", playPIntent);
                startService(cacheService);
              }
              logPlayEvent = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download without autoplay, through the bound service or a DOWNLOAD intent with
      // AUTOPLAY false.
      case CONTEXT_MENU_DOWNLOAD_ITEM:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              // use the service directly
              audioCacheService.downloadItem(audioItem.uri);
            } else {
              // start the service
              Intent cacheService = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheService.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
              cacheService.putExtra("com.syteza.twiy6.extra.AUTOPLAY", false);
              startService(cacheService);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; there is no intent fallback, so the choice does
      // nothing while it is unbound.
      case CONTEXT_MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Both entries play the track at once through playTrack.
      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_DOWNLOAD_AND_PLAY_LOW_QUALITY:
        playTrack(id);
        logPlayEvent = true;
        break;
      // Pause and stop act only when the service plays this playlist and the chosen index is its
      // current track; startIndex and auto resume are reset before the command is sent.
      case CONTEXT_MENU_PAUSE:
        if (audioService != null && playlist != null) {
          boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (sameCurrentPlaylist && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;
      case CONTEXT_MENU_STOP:
        if (audioService != null && playlist != null) {
          boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (sameCurrentPlaylist && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Reset rewinds: for the current track the service seeks to 0 and the stored progress is
      // cleared; for any other track only the stored progress is cleared, which needs the bound
      // cache service.
      case CONTEXT_MENU_RESET:
        if (audioService != null && playlist != null) {
          boolean sameCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean refreshList = false;
          if (sameCurrentPlaylist && playlist.isCurrentIndex(id)) {
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(id), 0);
            }
            refreshList = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(id), 0);
              refreshList = true;
            }
          }
          // The list is redrawn only when a position was actually reset.
          if (refreshList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Removing deletes the cached copy of the track, through the bound service or a DELETE
      // intent.
      case CONTEXT_MENU_REMOVE_ITEM:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            if (audioCacheService != null) {
              // use the service directly
              audioCacheService.deleteItem(audioItem.uri);
            } else {
              // start the service
              Intent cacheService = new Intent("com.syteza.twiy6.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheService.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem.uri);
              startService(cacheService);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    if (logPlayEvent) {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio73115");
    }
    return true;
  }

  /**
   * Builds the controls and list, restores saved state, and either builds the playlist at once or
   * asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio73115_activity_title);

    // The music controls are inflated from a stub; the stub is hidden if inflation yields nothing.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id of the inflated layout's root instead of replacing it.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Button references may already be cached, so they are looked up only when missing.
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
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means no theme was set before onCreate.
    if (themeId == -1) {
      themeId = AppColors.getDefaultColor(this);
    }

    boolean gettingTrackInfo = false;

    // A saved pending item means a lookup was running, so gettingTrackInfo is raised even when the
    // dialog was not yet showing.
    if (savedInstanceState != null) {
      gettingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml =
          savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
          savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }

      // restore track info
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // restore other stuff
      statusText = savedInstanceState.getString("StatusText");
      // A restored title is written back to the view so it appears before the service connects.
      if (statusText != null) {
        setTitleText(statusText);
      }
      refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // The AutoPlayTrack extra is consumed by the service connection or refreshList.
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    syncOnConnect = false;
    // If the playlist manager is already loading or expanding, no new request is made: a fresh
    // start only recomputes whether the playlist is expandable, and the spinner is shown while
    // expansion runs; the manager's broadcast later delivers the playlist.
    if (!Audio73115_PlaylistManager.isLoadingOrExpanding(this)) {
      // see if we should be expandable
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio73115_track_types, R.array.Audio73115_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        // reload a playlist older than one day, unless track info is being shown
        long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
        // Worked value: 24 × 60 × 60 × 1000 = 86400000 ms, or 0 while track info is open or being
        // fetched.
        loadPlaylistIfStale(maxAge);
      } else {
        // Non-expandable playlists are built synchronously from four parallel resource arrays,
        // each indexed by track, with the stored shuffle and repeat modes.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio73115/playlist_490642_529499_73115";
        builder = builder.addTracks(this,
            R.array.Audio73115_track_files,
            R.array.Audio73115_track_titles,
            R.array.Audio73115_track_descriptions,
            R.array.Audio73115_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // Without saved state there are no restored flags, so they are computed from the resource
      // arrays.
      if (savedInstanceState == null) {
        refreshPending = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio73115_track_types, R.array.Audio73115_track_files);
      }
      if (Audio73115_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);

    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarTheme to take the colour from the toolbar theme until a swatch arrives.
    applyToolbarTheme(-1);
  }

  /**
   * Creates the track info dialog and the progress dialog shown while the
   * track info is retrieved.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // The framework calls this once per dialog id and reuses the dialog until removeDialog, so the
    // track info view is inflated here and filled in onPrepareDialog.
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        // The onPrepareDialog method fills in the track info fields.
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Clearing the flag on OK or cancel stops the dialog from being reshown after a
            // restart.
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
        break;
      case PROGRESS_DIALOG:
        ProgressDialog progressDialog =
            new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and drops the pending item, so
        // no info dialog follows.
        progressDialog
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                if (trackInfoTaskRef != null) {
                  trackInfoTaskRef.cancel(true);
                  trackInfoTaskRef = null;
                  pendingTrackInfoItem = null;
                  removeDialog(Audio73115.PROGRESS_DIALOG);
                }
              }
            });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share action is forced into the toolbar when enabled and removed otherwise; the refresh
    // item is kept only when refreshPending is set.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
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
    // The refresh item is captured so the spinner can be expanded on it; a spinner requested
    // before the menu existed is shown now.
    if (refreshPending) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerPending) {
        showRefreshSpinner();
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
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout);
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled and the pending item dropped so neither outlives the activity.
    if (trackInfoTaskRef != null) {
      trackInfoTaskRef.cancel(true);
      trackInfoTaskRef = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Entries not marked processed, including the shuffle entries, are also passed to the base
    // class.
    boolean processed = false;
    switch (item.getItemId()) {
      // Scrolls only to a valid current index; otherwise a toast says there is no current track.
      case R.id.goto_current_track:
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          recyclerView.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        processed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        processed = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      case R.id.share:
        String text = "";
        AudioItem audioItem = null;
        // While the service has a track, its now-playing text is shared unless it equals no_track,
        // followed by a space and the item's uri when shareable; without one, the playlist's
        // current item is described instead.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isShareable()) {
            if (text.length() > 0) text += " ";
            text += audioItem.uri;
          }
        } else if (playlist != null) {
          // -1 means the playlist has no current track, leaving the text empty for the fallback
          // below.
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            audioItem = playlist.getCurrentItem();
            text = buildNowPlayingText(audioItem);
          }
        }

        // An empty text falls back to listening_to with the theme colour's name.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppColors.getColorName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        processed = true;
        break;
      case R.id.refresh:
        // The list position is saved before the playlist is replaced by the expansion.
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Refresh", "Audio73115");
        Analytics.trackEvent("Audio", "Refresh", null);
        processed = true;
        break;
      default:
        break;
    }
    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        processed = true;
      }
    }
    return processed;
  }

  @Override
  protected void onPause() {
    // Saves the list position, player state and current track whenever the activity leaves the
    // foreground.
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * Fills in the track info dialog, or starts retrieving the track info
   * while the progress dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs each time a dialog is shown; the track info dialog is filled from the trackInfo fields,
    // and the progress dialog starts the lookup.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG:
        // Each optional field shows its heading, separator line and text together when the value
        // is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          // fill in what we know right now
          View titleTextView = trackInfoView.findViewById(R.id.title_text);
          // An empty title shows the track_has_no_title placeholder instead of a blank line.
          if (titleTextView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              ((TextView) titleTextView).setText(trackInfoTitle);
            } else {
              ((TextView) titleTextView).setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView =
              (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView =
              (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView =
              (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView =
              (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
              shoutcastTextView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView =
              (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new description has been laid out,
                // restoring the saved offset inside the text.
                Runnable scroller = new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                };
                scrollView.post(scroller);
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case PROGRESS_DIALOG:
        // Without a pending item there is nothing to fetch, so the progress dialog is removed at
        // once and the error is logged.
        if (pendingTrackInfoItem != null) {
          final AudioItem audioItem = pendingTrackInfoItem;
          // Live streams are looked up with StreamInfoTask2; assets read metadata from an asset
          // file descriptor; all other tracks use StreamInfoTask.
          if (audioItem.type.isLiveStream()) {
            // When the uri equals lastBadHtml, no lookup runs and the dialog shows empty stream
            // info at once.
            if (isNewTrackInfo(audioItem.uri)) {
              pendingTrackInfoItem = audioItem;
              // Success and error both end in showTrackInfo, so the progress dialog is always
              // replaced by the info dialog.
              TrackInfoTask2.Callback originListener = new TrackInfoTask2.Callback() {
                @Override
                public void onTrackInfo(StreamInfo streamInfo) {
                  showTrackInfo(audioItem, streamInfo);
                }

                @Override
                public void onBadHtml(String html) {
                  // Only records the HTML; the task still finishes through one of the other
                  // callbacks.
                  lastBadHtml = html;
                }

                @Override
                public void onError(String message) {
                  showTrackInfo(audioItem, StreamInfo.empty());
                }

                @Override
                public void onCanceled() {
                  // Removal is posted through handler, so it runs after the current callback
                  // returns.
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Audio73115.this.removeDialog(PROGRESS_DIALOG);
                    }
                  });
                }

              };
              StreamInfoTask2 streamInfoTask = new StreamInfoTask2(originListener);
              trackInfoTaskRef = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.uri});
            } else {
              showTrackInfo(audioItem, StreamInfo.empty());
            }
          } else {
            pendingTrackInfoItem = audioItem;
            TrackInfoTask2.Callback origListener = new TrackInfoTask2.Callback() {
              @Override
              public void onTrackInfo(StreamInfo streamInfo) {
                showTrackInfo(audioItem, streamInfo);
              }

              @Override
              public void onError(String message) {
                showTrackInfo(audioItem, StreamInfo.empty());
              }

              @Override
              public void onCanceled() {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Audio73115.this.removeDialog(PROGRESS_DIALOG);
                  }
                });
              }

            };
            // Asset tracks need the file opened here; openFd can throw, which is handled below.
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(origListener);
              trackInfoTaskRef = assetInfoTask;
              try {
                String assetFile = audioItem.uri;
                // The playlist folder, when set, prefixes the asset name: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetFile = folder + "/" + assetFile;
                }
                AssetFileDescriptor afd =
                    getAssets().openFd(assetFile);
                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTaskRef = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      String msg = getString(R.string.failed_to_get_track_info_for_x,
                          audioItem.title);
                      Toast.makeText(Audio73115.this, msg, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(origListener);
              trackInfoTaskRef = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem.uri});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Audio73115.this.removeDialog(PROGRESS_DIALOG);
              }
            });
          }
          Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The checked shuffle and repeat entries follow the stored modes; any repeat mode other than
    // ONE_TRACK or ALL_TRACKS checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu submenu = shuffleItem.getSubMenu();
      if (submenu != null) {
        // Based on the current shuffle mode, check the proper submenu item
        MenuItem menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        // Based on the current repeat mode, ensure the proper submenu item is checked.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemResource = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            menuItemResource = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemResource = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem menuItem = submenu.findItem(menuItemResource);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // The request code is the context menu group passed in setRingtoneWithPermission; it maps to
    // the RingtoneManager type, and the sound is set for the pending track only when the first
    // result is granted.
    switch (requestCode) {
      case CONTEXT_MENU_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case CONTEXT_MENU_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case CONTEXT_MENU_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared on every result, granted or not.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only playlists from the playlist manager can be stale; non-expandable playlists come from
    // resources and need nothing here.
    if (playlistExpandable) {
      AdLoader.refresh();
      // EXPANDED rebuilds the playlist; SAVED reloads the saved file only when older than the age
      // below; other statuses do nothing.
      PlaylistStatus status = Audio73115_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000; // one day in msecs
        loadPlaylistIfStale(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // save the state info
    super.onSaveInstanceState(outState);
    // Keys match those read in onCreate; the pending item is written only when a lookup is
    // running, which is how onCreate knows to resume it.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
    outState.putBoolean("NeedRefreshAction", refreshPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The cache service is bound on every start and unbound on every stop; BIND_AUTO_CREATE
    // creates it if it is not running.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    playerType = PodcastPreferences.getPlayerType(this);

    // The audio service is bound with a START action and player type 0, unless a binding already
    // exists or is in progress.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.syteza.twiy6.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only if the matching field is null; onStop
    // unregisters it and nulls the field, keeping registrations paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
      filter.addAction("com.syteza.twiy6.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, filter);
      }
    }
    // The controls are refreshed at once; with no service yet they show the idle state until
    // onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding, which
    // avoids a second write racing the first.
    if (playlistExpandable) {
      if (!Audio73115_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // A running cache sync is cancelled before the cache service is unbound below.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds whenever a bind was requested, even if the connection never completed.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping seekBar ends the progress loop, which checks it for null, and both views are looked
    // up again on the next refresh.
    titleView = null;
    seekBar = null;
    // The blinking stops; onServiceConnected starts it again when paused.
    showTitleBlink();

    hideRefreshSpinner();
    // Matches the unconditional bind in onStart; with audioCacheService null, menu actions fall
    // back to starting the cache service with intents.
    unbindService(cacheConnection);
    cacheBound = false;
    audioCacheService = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int colorfulness) {
    // -1 means no swatch; otherwise it colours the music controls' background.
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(colorfulness);
  }

  private void applyToolbarTheme(int colorfulness) {
    // -1 means no colour was given, so the text colour of the toolbar theme is used; if that
    // attribute is missing, activeColor keeps its previous value.
    if (colorfulness == -1) {
      int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (attrId != 0) {
        colorfulness = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
        activeColor = colorfulness;
      }
    } else {
      activeColor = colorfulness;
    }
    // inactiveColor starts equal to activeColor and is then derived from it through the toolbar
    // theme, when the theme attribute exists.
    inactiveColor = activeColor;
    int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (attrId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
    }
    // Play, pause, previous, next and the time and title texts take the active colour.
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(activeColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(activeColor);
    }
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
    // updateRepeatIndicator recolour them for the current modes.
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(activeColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void onTrackClick(int index) {
    // ignore clicks that do not refer to a track
    if (index < 0) {
      // Negative indices do not refer to a track, so they are ignored.
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio73115");
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Entries are added only for a valid index, and each uses the track index as its item id,
    // which onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists, since its handler needs the item.
        menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a device with a phone type.
      if (ringtoneMenuEnabled && isGsmPhone()) {
        menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when both the service and the playlist exist and the service holds the same
    // playlist.
    boolean result = audioService != null && playlist != null;
    if (result) {
      Playlist servicePlaylist = audioService.getPlaylist();
      boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
      if (samePlaylist) {
        result = true;
      } else {
        result = false;
      }
    }
    return result;
  }


  private String buildNowPlayingText(AudioItem item) {
    // Builds "title (artist, album, year)" with only the non-empty parts: title "T", artist "A",
    // no album, year "Y" gives "T (A, Y)"; album only gives "T (B)".
    final String sep = ", ";
    String artist = "";
    String album = "";
    String title = "";
    String year = "";
    // A null item leaves the title empty, so the result is listening_to with an empty argument.
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        title = item.title;
        artist = item.artist;
        album = item.album;
        year = item.year;
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += sep + album;
            }
            if (hasYear) {
              title += sep + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += sep + year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }
        // Shareable items append a space and the uri after the title.
        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        // Without a title, the uri alone is used.
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        }
      }
    }
    String text = getString(R.string.listening_to, title);
    return text;
  }

  private void playTrack(int index) {
    // The current index moves even if the track cannot be played, so the list highlight follows
    // the choice.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item is read through the adapter; with no adapter or no item at that index nothing is
    // sent.
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", index);
        startService(intent);
        // titleView is dropped so the next setTitleText looks the view up again.
        titleView = null;
        // If not yet bound, the same play intent is used to bind; otherwise the controls are
        // refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  private void setAsSound(int position, int type) {
    // Setting a sound needs mounted external storage; live streams are refused, and the ringtone
    // type is refused on devices without a phone type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            int toastDuration = Toast.LENGTH_LONG;
            String msg = getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(type));
            Toast.makeText(this, msg, toastDuration).show();
          } else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService does the work; its RINGTONE_SET and ERROR broadcasts reach
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      int toastDuration = Toast.LENGTH_LONG;
      String msg = getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type));
      Toast.makeText(this, msg, toastDuration).show();
    }
  }

  private String getSoundTypeName(int type) {
    int result;
    // Only the three RingtoneManager types have names; any other value throws, and every caller
    // here passes one of the three.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        result = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(result);
  }

  private void setTitleText(String txt) {
    // The text is recorded even when the view cannot be found, so it can be saved and restored.
    statusText = txt;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(txt);
    }
  }

  private void setCurrentTimeText(String txt) {
    // Views are looked up lazily and cached; onStop clears some of these caches so later calls
    // look them up again.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(txt);
    }
  }

  private void setTotalTimeText(String txt) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(txt);
    }
  }

  private void resetSeekBar() {
    // Resets both the seek bar and the current-time text to zero.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Get the analytics event name for this activity.
   */
  private static String getAnalyticsEventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Get the title to use when logging analytics, based on the activity's
   * title.
   *
   * @return String
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio73115_activity_title);
  }

  /**
   * Get the activity type to use when logging analytics.
   *
   * @return String
   */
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
    // Parent class names come from a string array resource.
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
   * Callback from Android framework when an activity it started returns a
   * result to this activity. Handles the return from the write settings
   * screen opened by requestWriteSettingsPermission.
   *
   * @param requestCode an integer that identifies the activity returning a
   * result
   * @param resultCode the result code (e.g. RESULT_OK)
   * @param data the Intent that describes the result
   */
  @Override
  protected void onActivityResult(final int requestCode,
      final int resultCode, final Intent data) {
    // Returning from the system write-settings screen: if the permission is now granted, the
    // pending request moves on to the storage permission stage; if not, it is dropped.
    if (requestCode == ANDROID_WRITE_SETTINGS) {
      // If the permission has been granted, set the requested system setting.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Check for phone status.
   *
   * @return {@code true} if there is no telephony manager or the device has a
   * phone type other than none; {@code false} if the phone type is none.
   */
  private boolean isGsmPhone() {
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // Used to hide and refuse the ringtone option on devices that cannot take calls.
    boolean result = (telMgr == null) || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return result;
  }

  /**
   * Set a sound for the track with the provided id.
   *
   * @param type the context menu group: ringtone, notification or alarm
   * @param id the index of the track
   */
  private void setRingtoneWithPermission(int type, int id) {
    // First, check for the STORAGE permission
    pendingRequestCode = type;
    // The request is recorded before asking, since the answer arrives later through
    // onRequestPermissionsResult or the rationale dialog.
    pendingTrackIndex = id;
    // With storage permission already granted, the sound is set at once; otherwise it is
    // requested, with a rationale dialog first when the platform asks for one.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted.  Should we explain why?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why we need the permission and allow the user to
        // try again or cancel.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog gives OK and Cancel the same listener, so only BUTTON_POSITIVE
                // requests the permission and any other button drops the request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Audio73115.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                } else {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // No explanation is needed; request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // Permission previously granted.
      switch (type) {
        // The context menu group maps to a RingtoneManager type; an unknown group sets nothing.
        case CONTEXT_MENU_ALARM:
          setAsSound(id, RingtoneManager.TYPE_ALARM);
          break;
        case CONTEXT_MENU_NOTIFICATION:
          setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case CONTEXT_MENU_RINGTONE:
          setAsSound(id, RingtoneManager.TYPE_RINGTONE);
          break;
        default:
          break;
      }
      // Clear the fields that hold the pending request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the user to allow this app to modify system settings.
   *
   * @param type the context menu group: ringtone, notification or alarm
   * @param id the index of the track
   */
  private void requestWriteSettingsPermission(int type, int id) {
    // The request is recorded so onActivityResult can resume it after the settings screen closes.
    pendingRequestCode = type;
    pendingTrackIndex = id;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK opens the system screen that lets this package modify system settings; the result
            // returns under ANDROID_WRITE_SETTINGS.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.syteza.twiy6"));
              Audio73115.this.startActivityForResult(intent, ANDROID_WRITE_SETTINGS);
            } else {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void loadPlaylistIfStale(long maxAge) {
    // The manager loads the saved JSON playlist if it is younger than maxAge; it answers
    // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
    // instead.
    Intent intent = new Intent(
        "com.syteza.twiy6.Audio73115.PlaylistManager.action.LOAD",
        null, this, Audio73115_PlaylistManager.class);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73115_playlist.json");
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void expandPlaylist() {
    // The manager is given an empty template playlist through its static setter, plus the ids of
    // the four track arrays, and asked to save after expanding; the result arrives as
    // PLAYLIST_EXPANDED or an ERROR broadcast.
    Intent intent = new Intent(
        "com.syteza.twiy6.Audio73115.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio73115_PlaylistManager.class);
    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(this);
    builder.path = "Audio73115/playlist_490642_529499_73115";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The template must be set before the service starts, since the service reads it through the
    // manager's static getter.
    Audio73115_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73115_track_files);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73115_track_titles);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio73115_track_descriptions);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73115_track_types);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73115_playlist.json");
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
    showRefreshSpinner();
  }

  private void refreshList() {
    // Safe before onCreate has found the list.
    if (recyclerView == null) return;
    // The adapter is created once with this activity as all three listeners; later calls only swap
    // its playlist.
    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter =
          new TrackListAdapter(
              this, this, this,
              playlist, R.layout.audio_list_row_audio73115);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restores the scroll position saved by savePlaylistState, 0 if none.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int lastVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastVisible);
      }
    }

    // A requested track plays only when the service is stopped, or paused on another playlist, so
    // playback of this playlist is never interrupted.
    if (playlist != null && audioService != null) {
      // see if we should start playing the track
      if (autoPlayTrack >= 0) {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // The request is consumed even when nothing was played.
        autoPlayTrack = -1;
      } else if (syncOnConnect) {
        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !currentPlaylist)) {
          playTrack(0);
        }
      } else {
        // With no pending autoplay and no sync request, syncOnConnect is left unchanged.
        return;
      }
      syncOnConnect = false;
    }
  }

  private SharedPreferences getPreferences2() {
    // Shuffle and repeat modes live in this named file, which any activity can open by name, while
    // the list position uses this activity's own getPreferences file.
    return getSharedPreferences("com.syteza.twiy6.AudioActivity",
        Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      // The default is OFF's name, so valueOf always gets a name; a stored name that is not a
      // RepeatMode constant makes valueOf throw.
      String savedValue =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(savedValue);
    }
    // The playlist and service are consulted only when no preferences object was returned.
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

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    // Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      String savedValue =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(savedValue);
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

  private void savePlaylistState() {
    int firstVisible = 0;
    if (layoutManager != null) {
      // NO_POSITION (no completely visible row) is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index != RecyclerView.NO_POSITION) {
        firstVisible = index;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // The list position, player state name and current track index are written with commit,
        // which writes before returning.
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
      // icon and tints it inactive.
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private boolean canWriteSettings() {
    boolean result;
    // Below API 23 there is no runtime write-settings check, so the permission is treated as
    // granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Requires API level 23+.
      result = Settings.System.canWrite(this);
    } else {
      result = true;
    }
    return result;
  }

  private void refreshPlaybackUi() {
    // The seek bar is looked up on every call, which restores it after onStop cleared the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // Playing this playlist: the seek bar spans the track duration, and the title is replaced
        // only when none is shown yet or it still shows no_track, so error texts stay.
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTitleText(audioService.getNowPlayingText());
          }
          // -1 means the position is unknown, shown as 0:00.
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Only a playing service starts the progress loop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service plays this playlist; the time text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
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
      } else {
        // When the service plays another playlist or is absent, the controls show an idle no_track
        // state and the list is redrawn so no row looks active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        showTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void hideRefreshSpinner() {
    // Collapsing the action view hides the spinner; clearing the flag stops onCreateOptionsMenu
    // from showing it again.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinnerPending = false;
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.syteza.twiy6.Audio73115.PlaylistManager.action.SAVE",
        null,
        this,
        Audio73115_PlaylistManager.class);
    intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73115_playlist.json");
    // The playlist is handed over through the manager's static setter before the SAVE intent
    // starts, so the service finds it.
    Audio73115_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void showTitleBlink() {
    // Despite its name, this stops blinking and leaves the current-time view visible.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showRefreshSpinner() {
    // Without a menu item the request is remembered, and onCreateOptionsMenu shows it once the
    // menu exists.
    boolean refreshNow = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      // the menu item is not ready yet; show the spinner once it is
      refreshNow = true;
    }
    refreshSpinnerPending = refreshNow;
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Playing counts only when the service plays this playlist, so controls never show pause for
    // another playlist; exactly one of play and pause is visible.
    boolean isReallyPlaying = playing;
    if (isReallyPlaying) {
      isReallyPlaying = isPlayingCurrentPlaylist();
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isReallyPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isReallyPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Gives the audio service the new playlist, carrying over the current
   * track index and player state when the service plays the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new playlist; a service with no playlist just
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service's playlist neither matches the current one nor describes the new one,
        // the service is left untouched.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept when its item there is the service's current item;
          // otherwise the new playlist is searched, first by item and then by uri.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem curItem = audioService.getCurrentItem();
            if (curItem != null) {
              trackIndex = newPlaylist.indexOf(curItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(curItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          // Example: the service plays X, its index is -1, and X sits at index 2 of the new
          // playlist, so the new playlist gets current index 2; an index not found stays -1 and is
          // not applied.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The new playlist takes the service's live playback state before it replaces the
        // service's playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Every broadcast is ignored unless the service plays this playlist, so another screen's
      // playback never changes these controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
        intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name.
        final AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title and pause button with the position at zero.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTitleText(title);
            }
            updatePlayPauseButtons(true);
            showTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped shows play and clears the title unless it already reads no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            showTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          // Playing refreshes everything, which also restarts the progress loop.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            showTitleBlink();
            break;

          // Paused shows play and starts the blink.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        // Every state change redraws the list so row states follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action)) {
        // Seek broadcasts move the bar only while it is attached.
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text shows no_track; a non-empty text is blanked while the service is stopped
        // and the title shows something other than no_track.
        String text = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        } else {
          text = getString(R.string.no_track);
        }

        setTitleText(text);

      } else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.syteza.twiy6.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title.
        final String text = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
        if (text != null) {
          setTitleText(text);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Only hand the new playlist to the audio service if it has no
        // playlist or is playing the same one.
        final boolean notifyPlayer = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // notifyPlayer was computed against the old playlist, before it is replaced; the stored
        // modes override whatever the loaded playlist carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73115_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service gets the new playlist with index and state carried over, then the list,
          // indicators and saved file are updated.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          // A service that had no playlist or played the old one is given the new playlist again
          // with its start index reset.
          if (notifyPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // The controls and blink are refreshed so a paused track stays blinking after the
          // reload.
          refreshPlaybackUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              AudioService.PlaybackState state = audioService.getState();
              if (state == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      } else if (
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // No saved playlist was usable, so it is rebuilt by expansion.
        expandPlaylist();
      } else if (
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Only hand the new playlist to the audio service if it has no
        // playlist or is playing the same one.
        final boolean notifyPlayer = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73115_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Same handling as a load, except the playlist is not saved again, since expansion was
          // asked to save it.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (notifyPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when no playlist arrived.
        hideRefreshSpinner();
      } else if (
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {

      } else if (
          "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        final String status = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws on an unknown status name; only an expansion error changes the screen,
          // by hiding the spinner.
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            default:
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Clears the lookup task and pending item.
   */
  void resetTrackInfo() {
    trackInfoTaskRef = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Resets the saved description scroll offset to the top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Removing the dialog makes the next showDialog build it again through onCreateDialog with a
   * fresh view.
   */
  void prepareTrackInfoDialog() {
    removeDialog(TRACK_INFO_DIALOG);
  }

  void showTrackInfo(final AudioItem audioItem,
      final StreamInfo streamInfo) {
    // Lookup state is cleared at once on the calling thread; the dialog work is posted to the
    // handler.
    trackInfoTaskRef = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Audio73115.this.removeDialog(PROGRESS_DIALOG);

          String shoutcast = "";
          // StreamInfo.empty() is compared by identity, so only that exact object counts as no
          // info.
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            String nowPlaying = streamInfo.getSongTitle();
            // A non-empty song title is appended after two line separators: "Morning Show" and
            // "Song A" give "Morning Show", a blank line, then "Song A".
            trackInfoTitle = (nowPlaying.length() > 0 ?
                (audioItem.title + newline + newline + nowPlaying) :
                audioItem.title);
            // Five lines: online when status is non-zero and offline otherwise, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast =
                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }
          // Artist, album and year are always cleared, so their rows are hidden in the dialog.
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;

          // The flag must be set before showDialog, because onPrepareDialog fills the fields only
          // when it is true.
          Audio73115.this.showingTrackInfo = true;
          Audio73115.this.showDialog(TRACK_INFO_DIALOG);

          Analytics.trackEvent("Audio", "Show Track Info",
              (isNewTrackInfo(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html"));
        }
      });
    }
  }

  private boolean isNewTrackInfo(String url) {
    // A null url is never new.
    return (url != null && !url.equals(lastBadHtml));
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so a new prompt replaces the text of the current one.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
    // The mode is set on the local playlist, and SHUFFLE reorders it.
    Playlist localPlaylist = this.playlist;
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        localPlaylist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service playlist is shuffled separately only when there is no local playlist or
    // hasSameOrder reports that the two orders differ.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (localPlaylist == null || !servicePlaylist.hasSameOrder(localPlaylist)) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    // The mode is stored by name in the shared preferences file, so getShuffleMode and new
    // instances read it back.
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (prompt != null && prompt.length() > 0) {
      showToast(prompt);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
      // ALL_TRACKS the repeat icon tinted active.
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
    // The mode goes to the service, the playlist, the indicator and the shared preferences, in
    // that order, with an optional toast.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (prompt != null && prompt.length() > 0) {
      showToast(prompt);
    }
  }

  /**
   * Shows an AlertDialog with an OK and Cancel choice.
   *
   * @param message the message to display in the body of the AlertDialog
   * @param okListener the listener that handles the button choices
   * @param cancelListener the listener that is invoked when the dialog is
   * cancelled.
   */
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, okListener);
    // Cancel shares the OK listener, so that listener must check which button was pressed;
    // cancelListener covers dismissal by back or touching outside.
    builder.setNegativeButton(android.R.string.cancel, okListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }
}
