/*
 * Runs a screen that lists an audio playlist and drives three services from it: a bound playback
 * service, a bound download-cache service and a started playlist-manager service. onCreate either
 * builds the playlist straight from resource arrays or asks the manager to load or expand it; the
 * manager answers with a local broadcast that replaces the playlist field, re-points the list
 * adapter and hands the list to the playback service. onStart binds both services and registers
 * the receivers that onStop unregisters, and playback broadcasts only change the controls while
 * the service is on this screen's playlist. Shuffle and repeat choices are kept in private
 * preferences and copied onto both the activity's and the service's playlist. Per-track context
 * menu actions set ringtones after permission checks, manage cached downloads and fetch track info
 * into dialog 3 (progress) and dialog 2 (details).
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * track-menu listener, so the adapter built in setupAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu here; the playlist field, audioService and audioCacheService are the
 * shared state every handler reads.
 */
public
class Audio73097
    extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener
{
    /**
     * Registered in onStart and unregistered in onStop through the local broadcast manager, so it
     * only hears results while the activity is started; both outcomes it recognises are
     * deliberately left without effect.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        // This is called when the SetRingtoneService has finished an operation.
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;

            // Get the intent's action
            action = intent.getAction();
            // Only the two actions in the onStart filter can arrive; neither branch touches the
            // UI, so a failed ringtone set produces no message here.
            if ("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone was successfully set. Nothing to do here.
            }
            else if ("com.syteza.twiy6.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here.
            }
        }
    }

    /**
     * Turns playlist-manager results into screen state: LOADED and EXPANDED both install the
     * manager's current playlist, NOT_LOADED falls back to an expansion that later arrives as
     * EXPANDED, and ERROR only matters when the expansion failed and the refresh spinner must
     * stop.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            boolean replaceExisting;
            String statusValue;

            // Get the intent's action
            action = intent.getAction();
            // Handles a playlist read back from the saved file; the block order matters because
            // replaceExisting must be measured against the old playlist before the field is
            // replaced below.
            if ("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Does the service have no playlist, or one that matches the
                // one we're using? Check this before the playlist is replaced.
                replaceExisting = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle mode before replacing the
                // playlist.
                repeatMode = getRepeatMode();
                // Both modes come from the preferences first, so the user's last shuffle and
                // repeat choice overrides whatever the loaded file carried.
                shuffleMode = getShuffleMode();

                // The playlist was loaded. Get it from the playlist manager.
                currentPlaylist = Audio73097_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist, adapter and service untouched, so a late
                // or empty broadcast cannot blank the list.
                if (currentPlaylist != null)
                {
                    // From here on the adapter, the indicators, the saved file and possibly the
                    // service are all re-pointed at this playlist, in that order.
                    playlist = currentPlaylist;

                    // Now set the repeat and shuffle mode on the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the new playlist up with the service's one.
                    reconcilePlaylist(playlist);

                    // Set the adapter to use the playlist.
                    setupAdapter();

                    // Set the indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // Set the service's playlist if need be.
                    if (replaceExisting)
                    {
                        // replaceExisting was computed against the old playlist, so a service that
                        // was idle or already on this list gets the new one, while a service
                        // playing some other playlist keeps it.
                        audioService.setPlaylist(playlist);
                        // Each place in this class that hands the service a playlist also resets
                        // startIndex to 0 right after.
                        audioService.startIndex = 0;
                    }

                    // Update the UI controls based on what track, if any, the
                    // service is playing.
                    updateControls();

                    // Did we get a playlist when the service was paused?
                    // Flash the time if so.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        // Only a service paused on this same playlist starts the blink; a playing
                        // or stopped service leaves the time label steady.
                        if (audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            // Make the current time label blink.
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Can't read or parse the playlist, so expand it.
                expandPlaylist();
            }
            else if ("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Does the service have no playlist, or one that matches the
                // one we're using? Check this before the playlist is replaced.
                replaceExisting = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle mode before replacing the
                // playlist.
                repeatMode = getRepeatMode();
                // Same preparation as the LOADED branch; unlike it, this branch neither saves (the
                // expand request already asks for saving) nor refreshes the controls or the blink.
                shuffleMode = getShuffleMode();

                // The playlist was expanded.
                currentPlaylist = Audio73097_PlaylistManager.getCurrentPlaylist();
                // Expansion results are read from the manager's shared current playlist, which
                // expandPlaylist seeded before starting the service.
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    // Now set the repeat and shuffle mode on the new playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the new playlist up with the service's one.
                    reconcilePlaylist(playlist);

                    // Set the adapter to use the playlist.
                    setupAdapter();

                    // Set the indicators.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Set the service's playlist if need be.
                    if (replaceExisting)
                    {
                        // Same rule as in the LOADED branch: the service only receives the
                        // expanded list if it had none or was already on this playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Cancel any progress meter.
                stopRefreshAnimation();
            }
            else if ("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist was saved. Do nothing here.
            }
            else if ("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The playlist manager reported an error.
                statusValue =
                    intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS");
                // A broadcast without the status extra is ignored, which also keeps a null from
                // reaching valueOf below.
                if (statusValue != null)
                {
                    // The status string must be one of the PlaylistStatus constant names; valueOf
                    // throws IllegalArgumentException for any other text.
                    switch (PlaylistStatus.valueOf(statusValue))
                    {
                        // Only a failed expansion needs handling, because expandPlaylist started
                        // the refresh animation and nothing else would stop it.
                        case ERROR_EXPANDING:
                            // Stop the refresh animation.
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            // nothing to do here.
                            break;

                        case ERROR_SAVING:
                            // nothing to do here.
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        // This is called when the AudioCacheService has finished an operation.
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // Nothing to do here.
        }
    }

    /**
     * Mirrors playback-service broadcasts onto the transport bar; onStart registers it for the
     * five actions tested below.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action;
            String status;
            String message;
            String statusValue;

            // Get the intent's action.
            action = intent.getAction();

            // Be sure the audio service is playing our playlist.
            if (!isPlayingCurrentPlaylist())
            {
                // Broadcasts about a playlist other than this screen's are dropped, so playback
                // started elsewhere does not move these controls or repaint this list.
                return;
            }

            // See what kind of playback state change we got.
            if ("com.syteza.twiy6.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must hold the exact name of an AudioService.PlaybackState
                // constant, because the switch below converts it with valueOf.
                statusValue = intent.getStringExtra("com.syteza.twiy6.extra.STATE");
                intent.getIntExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(statusValue))
                {
                    // updateControls reloads the seek bar maximum, position and labels from the
                    // service and schedules progressUpdater, so the bar starts moving again after
                    // a pause or a track change.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);

                        // Stop the blinking.
                        stopBlinking();
                        break;

                    // While a track is being prepared the bar and the time label are reset to zero
                    // and the pause button is shown, so the screen reflects the new track before
                    // audio starts.
                    case Preparing:
                        // Set the track title.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Go to the new playing state.
                        updatePlayPauseButtons(true);

                        // Stop the blinking.
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop clears the seekBar field, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Go to the stopped state.
                        updatePlayPauseButtons(false);

                        // Stop the blinking.
                        stopBlinking();

                        // Clear the title unless it's the initial
                        // "No track." message.
                        if ((statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                        {
                            // The initial "No track." text is kept, but any title left from the
                            // last track is blanked once playback stops.
                            setTrackTitle("");
                        }
                        break;

                    // A paused player makes the current time label blink through blinker, and the
                    // Playing, Preparing and Stopped cases all stop it again.
                    case Paused:
                        // Update the controls.
                        updatePlayPauseButtons(false);

                        // Start the blinking.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Redraw the list to indicate what's selected now.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change repaints the rows, since the adapter shows which track is
                // playing, paused or stopped.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syteza.twiy6.broadcast.POSITION_CHANGED".equals(action))
            {
                // Get the track position

                // First, make sure the seekbar is ready to accept it.
                if (seekBar != null)
                {
                    // The position is written both to the bar and, formatted by TimeFormatter, to
                    // the current time label; with no seek bar yet both are skipped.
                    int progress = intent.getIntExtra("com.syteza.twiy6.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Get the now playing text
                status = intent.getStringExtra("com.syteza.twiy6.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "No track." string, so the label
                // never goes blank from this broadcast alone.
                if ((status == null) || (status.length() == 0))
                {
                    status = getString(R.string.no_track);
                }
                else
                {
                    // Example: the service is stopped, the label shows "Song A" and the broadcast
                    // carries "Song B"; status becomes "" and the label is cleared rather than
                    // showing a stopped track's name.
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        // If the audio service is stopped, clear the track
                        // title unless it still shows "No track.".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }

                // Set the title. This sets statusText too.
                setTrackTitle(status);
            }
            else if ("com.syteza.twiy6.broadcast.TRACK_CHANGED".equals(action))
            {
                // The track changed. Nothing to do here.
            }
            else if ("com.syteza.twiy6.broadcast.ERROR".equals(action))
            {
                // There was an error. Use the error message to update the track
                // title.
                message = intent.getStringExtra("com.syteza.twiy6.extra.ERROR_MESSAGE");
                // Without a message the error leaves the current title as it is.
                if (message != null)
                {
                    // A message is available. Display it.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk,
     * the network state and what the playback service is doing; it returns a Boolean that tells
     * onPostExecute whether the list must be repainted.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads the playlist and both
         * services through it without checking it for null.
         */
        Audio73097 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            int cc;
            int i;
            boolean matchesService;
            boolean networkOK;
            boolean downloadOK;

            changed = false;
            // With no playlist or no bound cache service the pass does nothing and returns false,
            // so no repaint follows.
            if ((activity.playlist == null) ||
                (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    // The AudioCacheService isn't available. Nothing
                    // else to do here.
                }
            }
            else
            {
                // Iterate the playlist to be sure the cache is still good.
                networkOK = NetworkState.isWifi();
                // networkOK (from NetworkState.isWifi) decides whether a cached flag may stay set,
                // while downloadOK (from NetworkState.isConnected) decides whether a queued item
                // may start downloading.
                downloadOK = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    AudioItem serviceItem;

                    // matchesService and matchesTrack together pick out the single row the service
                    // is on; both must hold before a track's state is forced to playing, streaming
                    // or paused.
                    matchesService =
                        activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, each track is compared against
                    // AudioItem.empty() instead of the service's item.
                    serviceItem = matchesService
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    // cc is read once, so the walk covers the playlist size at the start;
                    // isCancelled is checked before every track, so cancel(true) from onStop ends
                    // the loop between tracks.
                    for (cc = activity.playlist.size(), i = 0;
                         (i < cc) && (!isCancelled());
                         ++i)
                    {
                        boolean matchesTrack;
                        AudioItem audioItem;
                        String streamUri;

                        // Get the track's item.
                        audioItem = activity.playlist.getItem(i);
                        // A null slot in the playlist is skipped without touching the cache.
                        if (audioItem != null)
                        {
                            streamUri = audioItem.uri;

                            // Does this track match the track the service
                            // is currently playing?
                            matchesTrack = audioItem.isSameAs(serviceItem);

                            // Clean up or check the cache.
                            if (activity.audioCacheService
                                .hasItem(streamUri))
                            {
                                CacheItem cacheItem;
                                CacheItem.CacheState cacheItemState;

                                // Get the item from the cache.
                                cacheItem =
                                    activity.audioCacheService
                                        .getItem(streamUri);

                                // A track flagged as cached keeps the flag only while networkOK
                                // holds and the file named in its cache entry is still on disk.
                                if (cacheItem.cached)
                                {
                                    // Example: cached is true but networkOK is false; the flag is
                                    // cleared and changed becomes true, so the list is repainted.
                                    if (!(networkOK && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Clear the cache flag.
                                        activity.audioCacheService.setItemFlag(streamUri, false);

                                        // Tell the foreground thread to
                                        // redraw the list.
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState
                                    .DOWNLOADED)
                                {
                                    // Does the downloaded file still exist?
                                    if (networkOK && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A DOWNLOADED entry without the cached flag gets the flag
                                        // when its file is present; otherwise its status drops to
                                        // NONE. The list is repainted in both cases.
                                        activity.audioCacheService.setItemFlag(streamUri, true);
                                    }
                                    else
                                    {
                                        // Clear the cache.
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }

                                    // Tell the foreground thread to redraw
                                    // the list.
                                    changed = true;
                                }

                                // Get the item's status for
                                // later processing.
                                cacheItemState = cacheItem.state;

                                // Only QUEUED entries start a download, only with downloadOK, and
                                // only for tracks that are cacheable and not live streams.
                                if (downloadOK &&
                                    (cacheItemState == CacheItem
                                        .CacheState.QUEUED))
                                {
                                    // It's queued and can be downloaded now.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService
                                            .downloadItem(audioItem.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem
                                    .CacheState.PLAYING) ||
                                    (cacheItemState == CacheItem.
                                        CacheState.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not on is moved to STOPPED, so the list never shows two
                                    // tracks as active.
                                    if (!(matchesService &&
                                        matchesTrack))
                                    {
                                        // It's marked as playing or
                                        // streaming but the service isn't
                                        // playing this track. Stop it.
                                        activity.audioCacheService
                                            .setItemStatus(streamUri,
                                                CacheItem.CacheState.STOPPED);

                                        // Tell the foreground thread to
                                        // redraw the list.
                                        changed = true;
                                    }
                                }
                            }

                            // Is this the item the audio service is playing
                            // or has paused? If so, set the state to match.
                            if (matchesService && matchesTrack)
                            {
                                // This step runs whether or not the cache had the item, and it
                                // overrides whatever state the cache checks above left for the
                                // current track.
                                if (activity.audioService.isPlaying())
                                {
                                    // It's playing.
                                    if (activity.audioService.isStreaming())
                                    {
                                        // isStreaming picks STREAMING over PLAYING, which the
                                        // adapter can show differently from playback of a local
                                        // file.
                                        activity.audioCacheService
                                            .setItemStatus(streamUri,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService
                                            .setItemStatus(streamUri,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    // Indicate that we need to redraw the
                                    // list.
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Playback is paused.
                                    activity.audioCacheService
                                        .setItemStatus(streamUri,
                                            CacheItem.CacheState.PAUSED);

                                    // Indicate that we need to redraw the
                                    // list.
                                    changed = true;
                                }
                            }
                        }
                    } // for (cc
                }
                else
                {
                    // There's no service right now. Just look at all tracks
                    // in the cache.
                    for (cc = activity.playlist.size(), i = 0;
                         (i < cc) && (!isCancelled());
                         ++i)
                    {
                        // With no playback service bound, only the cached-flag and DOWNLOADED
                        // checks run; queued downloads and playing states are left alone until a
                        // later pass sees the service.
                        AudioItem audioItem;
                        String streamUri;

                        // Get the track's item.
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            streamUri = audioItem.uri;

                            // Clean up or check the cache.
                            if (activity.audioCacheService
                                .hasItem(streamUri))
                            {
                                CacheItem cacheItem;

                                // Get the item from the cache.
                                cacheItem =
                                    activity.audioCacheService
                                        .getItem(streamUri);

                                if (cacheItem.cached)
                                {
                                    if (!(networkOK && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Clear the cache flag.
                                        activity.audioCacheService.setItemFlag(streamUri, false);

                                        // Tell the foreground thread to
                                        // redraw the list.
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem
                                    .CacheState.DOWNLOADED)
                                {
                                    // Does the downloaded file still exist?
                                    if (networkOK && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(streamUri, true);
                                    }
                                    else
                                    {
                                        // Clear the cache.
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }

                                    // Tell the foreground thread to redraw
                                    // the list.
                                    changed = true;
                                }
                            } // if (hasItem(streamUri))
                        } // if (audioItem != null)
                    } // for (cc
                } // if (audioService != null)
            } // if ((playlist == null) || (audioCacheService == null))

            // The flag is boxed because the task's result type is Object; onPostExecute unboxes it
            // again.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled()
        {
            // nothing to do here.
        }

        @Override
        protected final void onPostExecute(Object value)
        {
            // The cast matches the Boolean returned by doInBackground.
            boolean changed = (Boolean)value;

            // A cancelled task or a pass that changed nothing skips the repaint.
            if (!isCancelled() && changed)
            {
                // The cache states changed. Redraw the list.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for one track: the song title, then any of artist, album and year in
     * parentheses, then the track's uri when the item is shareable, all wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem currentItem)
    {
        String artist;
        String album;
        String year;
        String song;
        String title;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        // Build the "now playing" text from the track, if we have one.
        title = "";
        // A null item leaves title empty, so the result is the listening_to format filled with "".
        if (currentItem != null)
        {
            // We have a track. Get its metadata and build a "now playing"
            // string.
            song = currentItem.title;
            if ((song != null) && (song.length() > 0))
            {
                artist = currentItem.artist;
                hasArtist = ((artist != null) && (artist.length() > 0));
                album = currentItem.album;
                hasAlbum = ((album != null) && (album.length() > 0));
                year = currentItem.year;
                hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "Band", no album, year "Y"; the text becomes "Song
                // (Band, Y)", and with no artist, album or year it stays plain "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = song + " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    // song now holds the decorated title, which both branches below reuse.
                    song = title + ")";
                }

                // If the track has a link, append it.
                if (currentItem.isShareable())
                {
                    // A shareable item gets its uri after one space, or the uri alone if song were
                    // empty.
                    title = ((song.length() > 0) ? song + " " : song) + currentItem.uri;
                }
                else
                {
                    title = song;
                }
            }
            else
            {
                // No song title. So if there's a stream URI, use it.
                song = currentItem.uri;
                // With no song title the uri stands in for it; if both are empty the title stays
                // "".
                if ((song != null) && (song.length() > 0))
                {
                    title = currentItem.uri;
                }
            }
        }

        // The built text is inserted into the listening_to resource string, so callers always get
        // that template around it.
        return getString(R.string.listening_to, title);
    }

    /**
     * Created during construction, which happens on the main thread, so task callbacks post their
     * UI work through it to the main thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The five menu flags are only set here; nothing in this class changes them.
     */
    private boolean alarmMenuEnabled = true;
    /**
     * Tracks the next visibility to apply; it starts false, so the first blinker tick hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick applies blinkVisible to the current time label and then flips it, making the label
     * alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the playback service when binding finishes, then brings the controls, indicators
     * and playlists in line with it.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className,
                                           IBinder service)
            {
                // audioService is only assigned here and only cleared in onDestroy; the binder
                // carries a reference to the service object itself.
                audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;

                // Controls are refreshed first so the seek bar and buttons match whatever the
                // service was already doing before this screen connected.
                updateControls();

                // Did we connect while the service was paused?
                // Flash the time if so.
                if ((audioService != null) && isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                    {
                        // Make the current time label blink.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }

                // Nothing is exchanged until the activity has a playlist; an expanding playlist
                // reaches the service later through the manager receiver.
                if ((playlist != null) && (audioService != null))
                {
                    // Does the service have a playlist? If it matches ours,
                    // use the service's one. Otherwise give the service ours.
                    Playlist servicePlaylist;

                    servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist is adopted when it is this screen's playlist,
                    // and left alone when it is some other screen's; only an empty or missing one
                    // is replaced.
                    if ((servicePlaylist != null) && (servicePlaylist
                        .size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // Adopting the service's instance lets the list show the live current
                            // index the service moves as it plays.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            // Auto resume is turned off at each point here where the activity
                            // hands over or adopts a playlist.
                            audioService.setAutoResume(false);

                            TrackListAdapter adapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // The service doesn't have a playlist. Set it to the
                        // activity's.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }

                    // Was an auto-play track index set? If so, start playing
                    // that track now.
                    if (autoPlayTrack >= 0)
                    {
                        // The track index from the launching intent is played once the service
                        // exists, then cleared so a later reconnect does not restart it.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;

                        // Indicate that we're no longer pending the
                        // connection.
                        pendingRefresh = false;
                    } // if (autoPlayTrack >= 0)
                    else if (pendingRefresh)
                    {
                        // Play the first track.
                        playTrack(0);

                        // Indicate that we're no longer pending the
                        // connection.
                        pendingRefresh = false;
                    }
                } // if ((playlist != null) && (audioService != null))

                // Show the repeat and shuffle modes.
                updateShuffleIndicator(getShuffleMode());
                // Indicators are drawn after any playlist exchange so they reflect the modes the
                // preferences hold.
                updateRepeatIndicator(getRepeatMode());
            } // public void onServiceConnected

            // Only the flag is cleared; audioService still holds the old reference and onStop
            // still unbinds.
            public void onServiceDisconnected(ComponentName className)
            {
                // This is called when the connection with the audio service
                // has been unexpectedly disconnected: its process crashed.
                serviceBound = false;
            }
        };
    /**
     * Set when binding is asked for, so onStart and playTrack do not bind twice before the
     * connection arrives; onStop clears it with the unbind.
     */
    private boolean bindRequested = false;

    /**
     * Receives the cache service on each start; onStop unbinds it and clears audioCacheService
     * unconditionally.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className,
                                           IBinder service)
            {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;

                // The shared cache file is selected before the merge, so entries from the older
                // per-screen file are folded into it and that file is removed.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio73097_cache.dat");
            }

            public void onServiceDisconnected(ComponentName className)
            {
                // This is called when the connection with the cache service
                // has been unexpectedly disconnected: its process crashed.
                cacheServiceBound = false;
                // cacheMonitor is dropped along with the binding.
                cacheMonitor = null;
            }
        };

    private boolean cacheServiceBound;
    /**
     * Held so onStop can cancel a running pass.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoTask cacheMonitor;

    /**
     * Starts at -1 and is filled in onCreate from AppColors.getDefaultColor; the share actions
     * pass it to AppColors.getColorName for the fallback text.
     */
    int appNameId = -1;
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * onCreate clears it; when set, a connecting service or setupAdapter plays the first track and
     * clears it again.
     */
    private boolean pendingRefresh;

    private ImageButton playButton;

    /**
     * The playlist every handler works on; it is replaced by manager broadcasts or by the
     * service's own instance when they match.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager can expand; it gates saving in
     * onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton pauseButton;
    /**
     * Polls the service position into the bar and label and re-posts itself every 1000 ms only
     * while the service is playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if ((seekBar != null))
                {
                    int position;

                    position = audioService.getCurrentPosition();
                    // A position of -1 shows as "0:00"; the bar is still given -1, which
                    // ProgressBar clamps to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Schedule another update in 1 second.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater,
                            1000L);
                    }
                }
            }
        }
    };
    /**
     * Looked up lazily by setCurrentTime and used by the blinker and stopBlinking.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A track index to play when the service becomes available, or -1 for none.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private boolean notificationMenuEnabled = true;

    // Remember which action and track were selected so we can complete the
    // operation when the user grants the needed permission.
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode (1 ringtone, 2 notification, 3 alarm) it lets a permission
     * or settings result finish the chosen action; both return to -1 once it completes or is
     * refused.
     */
    private int pendingTrackIndex = -1;
    private boolean ringtoneMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // The item we're currently getting track info on. Saved when the screen
    // is re-created.
    AudioItem gettingTrackInfoItem;
    private SeekBar seekBar;
    /**
     * True while the track info dialog (id 2) is up; it is saved, and it shortens the playlist
     * cache age used in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are filled by the info callbacks, bound to dialog 2 in
     * onPrepareDialog and saved in onSaveInstanceState, so the dialog survives re-creation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;

    /**
     * Holds whichever info task is running (asset, stream or stream-status), so the progress
     * dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask2 trackInfoTask;
    String trackInfoYear;
    private TextView trackTitleView;

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    /**
     * accentColor and tintColor are replaced by applyThemeColor, which onCreate calls.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set by onToolbarSwatchReady when the toolbar reports a colour.
     */
    private int swatchColor;

    /**
     * Set when the refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it; also saved across re-creation.
     */
    private boolean startProgressWhenReady;
    /**
     * Mirrors the text last put in the title label, even when the label is missing; several checks
     * compare it to the "No track." string.
     */
    private String statusText;

    /**
     * Set when the activity hands over its non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean serviceBound = false;

    /**
     * The description scroll offset of dialog 2, captured on save and restored after layout.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * This holds the html passed to the stream callback's onBadHtml, and isNewTrackInfo compares
     * against it. It is volatile so a write made from a listener is seen by later reads on other
     * threads. It is kept in saved state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean initialFlag = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId;

            viewId = v.getId();

            // Play always gives the service this screen's playlist, even if it was on another one,
            // and starts at the playlist's current index, or 0 with no playlist.
            if (viewId == R.id.play)
            {
                // Start playing the current track.
                if (audioService != null)
                {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService
                        .getPlayAction(),
                        null,
                        Audio73097
                            .this,
                        audioService
                            .getClass());
                    intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX",
                        ((playlist != null)
                            ?
                            playlist.getCurrentIndex()
                            :
                            0));
                    intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE",
                        0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // Each play action logs the same event category, action and label.
                    Analytics
                        .logEvent(
                            "Audio",
                            "Play",
                            "Audio73097");
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause it.
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService
                        .getPauseAction(),
                        null,
                        Audio73097
                            .this,
                        audioService
                            .getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService
                        .getStopAction(),
                        null,
                        Audio73097
                            .this,
                        audioService
                            .getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Go back to the previous song.
                if (isPlayingCurrentPlaylist())
                {
                    // When the service is on this playlist it moves the track itself; otherwise
                    // only the activity's cursor moves back and the rows are repainted.
                    Intent intent;

                    intent = new Intent(audioService
                        .getPreviousAction(),
                        null,
                        Audio73097
                            .this,
                        audioService
                            .getClass());
                    startService(intent);
                }
                else
                {
                    // Move back in the playlist.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Advance to the next song.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService
                        .getNextAction(),
                        null,
                        Audio73097
                            .this,
                        audioService
                            .getClass());
                    startService(intent);
                }
                else
                {
                    // Trigger an advance in the playlist.
                    if (playlist != null)
                    {
                        // The MANUAL reason is passed so the playlist can tell a user skip from an
                        // automatic advance.
                        playlist.next(Playlist.
                            AdvanceReason.
                            MANUAL);

                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The button toggles between the two shuffle modes and shows a toast naming the
                // new one.
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode
                            .SHUFFLE,
                        getString(R.string
                            .audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode
                            .SEQUENTIAL,
                        getString(R.string
                            .audio_shuffle_is_off));
                }
            } // else if (id == R.id.indicator_shuffle)
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        // "Repeat Current Item"
                        setRepeatMode(Playlist.RepeatMode
                                .ONE_TRACK,
                            getString(
                                R.string
                                    .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // "Repeat All Tracks"
                        setRepeatMode(Playlist.RepeatMode
                                .ALL_TRACKS,
                            getString(R.string
                                .repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // "No Repeat" (the default)
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string
                                .repeat_is_off));
                        break;

                    default:
                        break;
                }
            } // else if (id == R.id.indicator_repeat)
        } // if (v != null)
    } // public void onClick(View v)

    /**
     * Context items carry the track position as their item id and the action as their group,
     * matching how onCreateTrackContextMenu adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id;

        id = item.getItemId();
        // An item id of -1 carries no track, so it goes straight to the superclass.
        if (id != -1)
        {
            int group;

            group = item.getGroupId();
            switch (group)
            {
                // Setting a system sound needs the write-settings grant from Android 6 onward;
                // without it a dialog sends the user to the settings screen and the action resumes
                // in onActivityResult.
                case 1:
                    // Set as ringtone.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneAction(1, id);
                        }
                        else
                        {
                            showWriteSettingsDialog(1, id);
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound.
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneAction(2, id);
                        }
                        else
                        {
                            showWriteSettingsDialog(2, id);
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound.
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startRingtoneAction(3, id);
                        }
                        else
                        {
                            showWriteSettingsDialog(3, id);
                        }
                    }
                    break;

                // Shares the chosen track's listening text as plain text through the system share
                // sheet.
                case 4:
                    // Share the track.
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String nowPlayingText;

                                nowPlayingText = buildListeningText(audioItem);
                                // An empty result falls back to listening_to filled with the app
                                // colour name from appNameId.
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText =
                                        getString(R.string.listening_to,
                                            AppColors.getColorName(this,
                                                appNameId));
                                }

                                intent =
                                    new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string
                                        .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // The chosen item is stored before showDialog(3), because onPrepareDialog for
                // dialog 3 reads gettingTrackInfoItem to start the right info task.
                case 6:
                    // Show the track info.
                    if (playlist != null)
                    {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads the file and then plays it: the play request is wrapped in a
                // PendingIntent that the cache service fires once the download finishes.
                case 11:
                    // Download this file and play it.
                    if (playlist != null)
                    {
                        AudioItem audioItem;

                        // Get the item from the playlist.
                        audioItem = playlist.getItem(id);

                        // Does it exist and is it loadable?
                        if ((audioItem != null) &&
                            audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream()))
                        {
                            PendingIntent procedure;
                            Intent playIntent;
                            Intent loadIntent;
                            Playlist currentPlaylist;
                            String title;
                            int requestCode;

                            // Each PendingIntent here gets its own request code, so the play and
                            // load intents do not replace one another.
                            requestCode =
                                RequestCodes.next();
                            currentPlaylist = playlist;
                            title = audioItem.title;

                            // Build the intent the cache service uses to
                            // start playback once the file is downloaded.
                            playIntent = new Intent("com.syteza.twiy6.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playIntent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73097_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty()))
                            {
                                playIntent.putExtra("com.syteza.twiy6.extra.TITLE", title);
                            }
                            // The load request for the saved playlist file travels inside the play
                            // intent, so the playback service can reload this playlist by itself.
                            loadIntent = Audio73097_PlaylistManager.createLoadIntent(this,
                                "Audio73097_playlist.json");
                            playIntent.putExtra("com.syteza.twiy6.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // With flags 0 the system returns a PendingIntent for this code and
                            // intent, which is checked for null before use.
                            procedure = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (procedure != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is sent as a service start intent.
                                if (audioCacheService != null)
                                {
                                    // Have the audio cache service download
                                    // the file and then start playback.
                                    audioCacheService.download
                                        (audioItem
                                            .uri,
                                            false,
                                            true,
                                            procedure);
                                }
                                else
                                {
                                    Intent downloadIntent;
                                    downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                        null /* uri */,
                                        getApplicationContext(),
                                        AudioCacheService
                                            .class);
                                    downloadIntent
                                        .putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem
                                            .uri);
                                    downloadIntent
                                        .putExtra("com.syteza.twiy6.extra.AUTOPLAY", true);
                                    downloadIntent
                                        .putExtra("com.syteza.twiy6.extra.AUTOPLAY_INTENT", procedure);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio",
                                    "Play",
                                    "Audio73097");
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            }
                        }
                    } // if (playlist != null)
                    break;

                // Queues the download without playback; unbound, the request goes to the cache
                // service with autoplay false.
                case 12:
                    // Queue this file for download.
                    if (playlist != null)
                    {
                        AudioItem audioItem;

                        // Get the item from the playlist.
                        audioItem = playlist.getItem(id);

                        // Does it exist and is it loadable?
                        if ((audioItem != null) &&
                            audioItem.isCacheable()
                            && (!audioItem.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(
                                    audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent;
                                downloadIntent = new Intent("com.syteza.twiy6.AudioCache.action.DOWNLOAD",
                                    null /* uri */,
                                    getApplicationContext(),
                                    AudioCacheService
                                        .class);
                                downloadIntent
                                    .putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem
                                        .uri);
                                downloadIntent
                                    .putExtra(
                                        "com.syteza.twiy6.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    } // if (playlist != null)
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) &&
                        (audioCacheService != null))
                    {
                        AudioItem audioItem;

                        // Get the item from the playlist.
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioCacheService
                                .cancelDownload(audioItem
                                    .uri);
                        }
                    } // if ((playlist != null) && (audioCacheService != null))
                    break;

                // Both groups play the chosen track and log a play event.
                case 14:
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                        "Play",
                        "Audio73097");
                    break;

                // Pausing only acts on the row the service is currently on within this same
                // playlist; any other row is ignored.
                case 16:
                    // Pause the track.
                    //
                    // Is the clicked item the one the service is
                    // playing?
                    if ((audioService != null) &&
                        (playlist != null)
                        && (playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)))
                    {
                        Intent intent;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Tell the service to pause it.
                        intent = new Intent(audioService
                            .getPauseAction(),
                            null,
                            Audio73097.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop the track.
                    //
                    // Is the clicked item the one the service is
                    // playing?
                    if ((audioService != null) &&
                        (playlist != null)
                        && (playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)))
                    {
                        Intent intent;

                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        // Tell the service to stop it.
                        intent = new Intent(audioService
                            .getStopAction(),
                            null,
                            Audio73097.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;

                // A restart seeks the playing track to 0 and resets the stored progress for the
                // chosen uri; for a track that is not playing only the stored progress is reset.
                case 18:
                    // Restart the track from the beginning.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed;

                        changed = false;

                        // Is the clicked item the one the service
                        // is playing?
                        if (playlist
                                .isSamePlaylist(audioService
                                    .getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService
                                    .setProgress2(playlist.
                                            getUri(id),
                                        0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(
                                playlist.getUri(id), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            // Redraw the list to show the change.
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } // if ((audioService != null) && (playlist != null))
                    break;

                // A bound cache service deletes the entry directly; otherwise a DELETE request is
                // started.
                case 19:
                    // Delete the cached data for the file.
                    if (playlist != null)
                    {
                        AudioItem audioItem;

                        // Get the track to modify.
                        audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Use the cache service.
                                audioCacheService.deleteItem(
                                    audioItem.uri);
                            }
                            else
                            {
                                Intent intent;
                                intent = new Intent("com.syteza.twiy6.AudioCache.action.DELETE",
                                    null /* uri */,
                                    getApplicationContext(),
                                    AudioCacheService
                                        .class);
                                intent.putExtra("com.syteza.twiy6.extra.FROM_URI", audioItem
                                    .uri);
                                startService(intent);
                            }
                        }
                    } // if (playlist != null)
                    break;

                // Groups this screen does not own go to the superclass, which decides the return
                // value.
                default:
                    // We didn't process it here, so let the super class
                    // handle it.
                    return super.onContextItemSelected(item);
            } // switch (group)

            // If we get to this point, we processed the selection.
            return true;
        } // if (id != -1)

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores saved state, then either starts playlist loading or
     * builds the playlist, and last applies theme colours; services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio73097_activity_title);

        // Inflate the audio player controls.
        ViewStub viewStub;

        // The transport bar is a ViewStub, so the buttons looked up below only exist once it has
        // been inflated.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // Set the inflate layout ID for the view stub.
            viewStub.setLayoutResource(R.layout.music_controls);

            // Keep the inflated layout's own ID.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
                // Be sure the ViewStub gets hidden.
                viewStub.setVisibility(View.GONE);
            }
        }

        // The two buttons are cached in fields, and updatePlayPauseButtons uses the same lazy
        // lookup.
        if (playButton == null)
        {
            playButton =
                (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton =
                (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Step through the control bar, setting click listeners on each
        // button.
        ImageButton previousButton;
        ImageButton nextButton;
        previousButton =
            (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        nextButton =
            (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; setupAdapter and the click handlers use it
        // without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default colour is only looked up once per instance.
        if (appNameId == -1)
        {
            appNameId = AppColors.getDefaultColor(this);
        }

        intent = getIntent();

        // If the activity is being re-created, restore the saved state.
        if (savedInstanceState != null)
        {
            // Restore the track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoringTrackInfo starts from the saved dialog flag and is also raised if an info
            // request was in flight.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                // With a request in flight, the playlist load below asks for a fresh copy (age 0)
                // instead of a day-old one.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the saved text puts the last title back before the service reconnects.
                setTrackTitle(statusText);
            }

            // Start the refresh animation when the options menu is created
            // if it was running before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These flags must be restored before the branch below, which relies on them when the
            // manager is busy.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if (savedInstanceState != null)
        else
        {
            restoringTrackInfo = false;
        }

        if (intent != null)
        {
            // See if a track should be played right away.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; only the service connection and setupAdapter act on it.
        pendingRefresh = false;
        // If the manager is idle this screen starts a load or builds the list now; if it is busy,
        // its later broadcast delivers the playlist.
        if (!Audio73097_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio73097_track_types,
                R.array.Audio73097_track_files);
            // An expandable playlist is read back from the saved file; a fixed one is built
            // straight from the resource arrays.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Ask the playlist manager to load it. Allow a day-old copy
                // unless track info is being shown or retrieved.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander builder;
                Playlist.PlaylistExpander trackBuilder;

                // Builds the playlist in place from the track file, title, description and type
                // arrays, with the current modes and this class as owner.
                builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio73097/playlist_490642_529499_73097";
                trackBuilder = builder.addTracks(this,
                    R.array.Audio73097_track_files,
                    R.array.Audio73097_track_titles,
                    R.array.Audio73097_track_descriptions,
                    R.array.Audio73097_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // The fixed playlist is ready at once, so the adapter is bound now rather than
                // from a broadcast.
                setupAdapter();
            }
        }
        else
        {
            // A fresh start recomputes the flags; after re-creation the restored values above
            // stand.
            if (savedInstanceState == null)
            {
                // See if the playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73097_track_types,
                    R.array.Audio73097_track_files);
                needRefreshAction = playlistExpandable;
            }

            // See if the playlist is being expanded.
            if (Audio73097_PlaylistManager.isExpanding(this))
            {
                // A running expansion gets its spinner back; it stops on the EXPANDED or ERROR
                // broadcast.
                startRefreshAnimation();
            }
        }

        // Make the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Turn on advertisements if need be.
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display;
        // The rotation is read once at creation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the accent from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting info" progress box and dialog 2 shows the track
     * details; both are built through the managed dialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
                {
                    ProgressDialog progressDialog;

                    progressDialog = new ProgressDialog(Audio73097.this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {

                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancel the task.
                            if (trackInfoTask != null)
                            {
                                // Cancelling the progress box cancels the task, clears the
                                // in-flight item and removes the dialog, so no result later pops
                                // up dialog 2.
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                // Remove the "Getting Info..." dialog.
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                    break;
                }

            case 2:
                // Inflate the layout for the dialog.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill its fields each time
                // dialog 2 is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                 null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both the OK button and a cancel clear the flag, so a re-created
                            // activity does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
            menu);

        // With sharing enabled the item is always shown in the action bar with the share icon.
        if (shareActionEnabled)
        {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null)
            {
                // Always show the share item in the action bar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and an animation requested
        // earlier is started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Now start the refresh animation.
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the same menu and inflater to add its own items.
        return (super.onCreateOptionsMenu(menuInflater,
            menu,
            true));
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The ad request is repeated for the content ad layout once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();

        // Turn on advertisements if need be.
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task and drops the playback service reference; unbinding happens earlier,
     * in onStop.
     */
    @Override
    protected void onDestroy()
    {
        // Is the task still running? If so, cancel it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id;

        // Handle item selection.
        id = item.getItemId();
        switch (id)
        {
            // Shares what the service is playing if it has a track, else the playlist's current
            // track, else a generic listening_to text.
            case R.id.share:
                {
                    String contentToShare;

                    contentToShare = "";

                    // Is the audio service playing something? If so, share
                    // that.
                    if ((audioService != null) && (audioService.hasTrack()))
                    {
                        String nowPlaying;
                        AudioItem currentItem;

                        // The now-playing text is used unless it is empty or just the "No track."
                        // string.
                        nowPlaying = audioService.getNowPlayingText();
                        if ((nowPlaying != null) && (nowPlaying.length() > 0)
                                && (!nowPlaying.equals(getString(R.string.no_track))))
                        {
                            contentToShare = getString(R.string.listening_to, nowPlaying);
                        }

                        // Add the current track's link, if it has one.
                        currentItem = audioService.getCurrentItem();
                        // A shareable current item adds its uri after one space.
                        if ((currentItem != null) && currentItem.isShareable())
                        {
                            if (contentToShare.length() > 0)
                            {
                                contentToShare += " ";
                            }
                            contentToShare += currentItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        // Share the playlist's current track.
                        contentToShare =
                            buildListeningText(playlist.getCurrentItem());
                    }

                    // Example: nothing is playing and the playlist has no current index;
                    // contentToShare is still empty here and gets the app-colour fallback.
                    if (contentToShare.length() == 0)
                    {
                        contentToShare =
                            getString(R.string.listening_to,
                                AppColors.getColorName(this,
                                    appNameId));
                    }

                    Intent intent =
                        new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT,
                        contentToShare);
                    startActivity(intent);
                }
                return true;

            // The scroll position is saved before expansion so setupAdapter can return to it when
            // the new list arrives.
            case R.id.refresh:
                // Refresh the list. Expand the playlist again.
                saveListPosition();
                expandPlaylist();

                // Post an analytics event.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                    "Refresh",
                    "Audio73097");
                Analytics.trackEvent("Audio",
                    "Refresh",
                    null);
                return true;

            // The shuffle items break out of the switch, so they also reach the superclass handler
            // below.
            case R.id.shuffle_mode_on:
                // Shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items only count as handled when there is a playlist; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                // Repeat off.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                // Repeat one track.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                // Repeat all tracks.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.stop:
                // Stop is sent to the service even if it is playing another playlist.
                if (audioService != null)
                {
                    // Send it the stop action.
                    Intent intent;

                    intent = new Intent(audioService
                        .getStopAction(),
                        null,
                        Audio73097.this,
                        audioService
                            .getClass());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Scrolls to the current row only when the index is valid for the playlist.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                {
                    recyclerView.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                }
                return true;

            default:
                break;
        }

        // Let the super class process it.
        if (super.onOptionsItemSelected(item))
        {
            // Returns the superclass's answer for items this switch did not finish.
            return true;
        }

        return false;
    }

    /**
     * Saves the list position on each pause so re-creation or a reload can return to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance raises it again.
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields; dialog 3 starts the info lookup for
     * gettingTrackInfoItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Set up the dialog.
        switch (id)
        {
            case 2:
                // Dialog 2 is only filled while showingTrackInfo is set and its view was inflated.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        ScrollView scrollView;
                        String text;
                        TextView textView;

                        // Set the dialog title.
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                        {
                            // An empty title shows the track_has_no_title string.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            {
                                text = trackInfoTitle;
                            }
                            else
                            {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        View headingView;

                        // Artist, album, year, shoutcast and description each hide their heading,
                        // divider and text when the value is null or empty, and show all three
                        // otherwise.
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView;
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        text = trackInfoArtist;
                        if ((text != null) && (text.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        text = trackInfoAlbum;
                        if ((text != null) && (text.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        text = trackInfoYear;
                        if ((text != null) && (text.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        text = trackInfoShoutcast;
                        if ((text != null) && (text.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        text = trackInfoDescription;
                        if ((text != null) && (text.length() > 0))
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null)
                            {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position once the
                                // scroll view has been laid out.
                                scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would not take effect.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (headingView != null)
                            {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null)
                            {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts one of three lookups for gettingTrackInfoItem: stream status for live
            // streams, embedded metadata for assets, or a stream read for other tracks.
            case 3:
                {
                    final AudioItem item;

                    // Start the information retrieval task.
                    item = gettingTrackInfoItem;
                    if (item != null)
                    {
                        // A live stream asks the server for status unless the uri equals the text
                        // last stored in lastBadHtml, in which case the empty info is shown at
                        // once.
                        if (item.type.isLiveStream())
                        {
                            // This is a live stream. Get its status from the
                            // server unless its URI is known to be bad.
                            if (isNewTrackInfo(item.uri))
                            {
                                StreamInfoTask2.Callback listener;
                                StreamInfoTask2 task;

                                // Re-stored so a save during the lookup keeps the in-flight item.
                                gettingTrackInfoItem = item;
                                listener = new StreamInfoTask2.Callback()
                                {
                                    @Override
                                    public void onBadHtml(String html)
                                    {
                                        // Remember this URI so we don't keep asking the server for it.
                                        lastBadHtml = html;
                                    }

                                    @Override
                                    public void onStreamInfo(StreamInfo streamInfo)
                                    {
                                        // showTrackInfo clears the task fields and posts the
                                        // dialog work to the main thread.
                                        showTrackInfo(item, streamInfo);
                                    }
                                };
                                // The task field is set before execute, so a cancel during the
                                // lookup reaches it.
                                task = new StreamInfoTask2(listener);
                                trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                            else
                            {
                                // The URI is known to be bad. Show what we
                                // have right away.
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        }
                        else
                        {
                            // It's not a live stream. Read the track's own
                            // metadata.
                            TrackInfoTask2.Callback listener;

                            gettingTrackInfoItem = item;
                            // The callback clears the task state and posts the dialog swap to the
                            // main thread through handler.
                            listener = new TrackInfoTask2.Callback()
                            {
                                public void onTrackInfo(final String title,
                                                           final String artist,
                                                           final String album,
                                                           final String year)
                                {
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(3);

                                                // A track with no embedded title keeps the
                                                // playlist's title; shoutcast text is cleared, and
                                                // the description comes from the playlist item.
                                                trackInfoTitle = ((title != null) && (title.length() > 0))
                                                    ? title : item.title;
                                                trackInfoAlbum = album;
                                                trackInfoArtist = artist;
                                                trackInfoYear = year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                            // Asset tracks are read through a file descriptor from the app's
                            // assets.
                            if (item.isAsset())
                            {
                                AssetInfoTask task;

                                task = new AssetInfoTask(listener);
                                this.trackInfoTask = task;

                                try
                                {
                                    AssetFileDescriptor afd;
                                    String path;
                                    String streamUri;

                                    streamUri = item.uri;
                                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3";
                                    // a null or empty folder leaves just "a.mp3".
                                    path = (playlist != null) ? playlist.folder : null;
                                    if ((path != null) && (!"".equals(path)))
                                    {
                                        path += "/" + streamUri;
                                    }
                                    else
                                    {
                                        path = streamUri;
                                    }

                                    afd = getAssets().openFd(path);
                                    task.execute(new AssetFileDescriptor[] { afd });
                                }
                                catch (IOException ex)
                                {
                                    // A missing asset clears the task state and removes the
                                    // progress dialog, so no details dialog appears.
                                    ex.printStackTrace();
                                    this.trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    if (this.handler != null)
                                    {
                                        this.handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        } );
                                    }
                                }
                            }
                            else
                            {
                                // Any other track is read from its uri by StreamInfoTask with the
                                // same callback.
                                StreamInfoTask task;

                                task = new StreamInfoTask(listener);
                                this.trackInfoTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else
                    {
                        // There's no item to get track info on.
                        if (this.handler != null)
                        {
                            // Without an item the progress dialog is removed on the next
                            // main-thread turn and an error event is logged.
                            this.handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        Analytics.
                            trackEvent(
                                "Audio",
                                "Show Track Info",
                                "Error (AudioItem null)");
                    }
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Puts the check mark on the shuffle and repeat submenu items that match the stored modes
     * before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int checkedId;

        // Get checked menu items for shuffle and repeat.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu;

            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // Repeat defaults to the off item, so any mode other than the two below shows as
                // off.
                checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(checkedId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 come from startRingtoneAction; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                // A request to set a ringtone, notification, or alarm sound.

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The values 1, 2 and 4 passed on are RingtoneManager's TYPE_RINGTONE,
                    // TYPE_NOTIFICATION and TYPE_ALARM.
                    switch (requestCode)
                    {
                        case 1:
                            setRingtone(pendingTrackIndex, 1);
                            break;

                        case 2:
                            setRingtone(pendingTrackIndex, 2);
                            break;

                        case 3:
                            setRingtone(pendingTrackIndex, 4);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        } // switch (requestCode)

        // The pending action is cleared whether permission was granted, refused or the code was
        // not ours.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to this screen an expandable playlist is re-synced: an EXPANDED status means
     * expand again, a SAVED status means load the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            PlaylistStatus status;

            AdLoader.refresh();

            // Read the playlist manager status.
            status = Audio73097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being retained across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // If the track info was being retrieved, remember the item.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Remember whether the track info dialog is showing and its scroll
        // position.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while dialog 2 is up; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Make sure the refresh animation is restarted if it was running.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Set the current status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        Intent intent;

        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;

            // Bind to the audio service, creating it on demand.
            intent = new Intent("com.syteza.twiy6.audio.action.START",
                null /* uri */,
                this,
                AudioService.class);
            intent.putExtra("com.syteza.twiy6.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so registrations never pile up.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            // Register to receive notifications from the audio player.
            filter = new IntentFilter("com.syteza.twiy6.broadcast.STATE_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.POSITION_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.TRACK_CHANGED");
            filter.addAction("com.syteza.twiy6.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager
                    .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            // Register to receive notifications from the ringtone service.
            filter = new IntentFilter("com.syteza.twiy6.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syteza.twiy6.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            // Register to receive notifications from the playlist manager.
            filter = new IntentFilter("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syteza.twiy6.Audio73097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed at once, using the service reference if one survived from an
        // earlier binding.
        updateControls();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds both services, unregisters all
     * receivers and clears view state.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if it's expandable and the playlist manager isn't
        // busy with it.
        if (playlistExpandable)
        {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Audio73097_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending or disconnected binding is unbound too. onServiceDisconnected clears
        // serviceBound without unbinding.
        if (serviceBound || bindRequested)
        {
            // serviceBound or bindRequested means a bind call is outstanding, so it is unbound and
            // both flags cleared.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // The cache reference is dropped with the binding, so no handler uses the service between
        // stop and the next start.
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop views that should not live longer than the activity.
        trackTitleView = null;
        // onStop clears the title view and seek bar fields; setTrackTitle and updateControls look
        // them up again.
        seekBar = null;

        // Stop the blinking.
        stopBlinking();

        // If the refresh animation was going on, stop it.
        stopRefreshAnimation();
    }

    /**
     * A real swatch colour (not -1) becomes the transport bar background before the theme colour
     * is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                         int theme)
    {
        if (swatchColor != -1)
        {
            // Save the swatch color.
            this.swatchColor = swatchColor;

            // Use it as the music controls background.
            LinearLayout musicControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(theme);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class to install.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the write-settings screen opened by showWriteSettingsDialog.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // The ringtone, notification, or alarm sound can be set
                    // now. Do it.
                    if (pendingRequestCode != -1)
                    {
                        // The stored action resumes only when both the action and the track index
                        // are still set.
                        if (pendingTrackIndex != -1)
                        {
                            startRingtoneAction(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                }
                else
                {
                    // Without the grant the pending action is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio73097_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Colours the transport controls: play, pause, prev, next, title and both time labels take
     * accentColor, while the shuffle and repeat buttons take the dimmer tintColor.
     */
    private void applyThemeColor(int color)
    {
        int themeId;

        // Example: color is -1 and a toolbar theme exists; accentColor becomes that theme's text
        // colour, and with no theme the previous accent stays.
        if (color == -1)
        {
            // Derive the color from the toolbar theme, if there is one.
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        tintColor = accentColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // tintColor is derived from accentColor by ThemeUtils.getInactiveColor in the
            // toolbar's themed context; with no theme it equals the accent.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Tint the buttons as needed.
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Asks the manager to read the saved playlist file; maxAgeMillis is the age limit for the
     * copy, which callers set to one day normally and to 0 when track info is involved.
     */
    private void
    loadPlaylist(long maxAgeMillis)
    {
        Intent intent;

        intent = new Intent("com.syteza.twiy6.Audio73097.PlaylistManager.action.LOAD",
                            null /* uri */,
                            this,
                            Audio73097_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                        "Audio73097_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * ringtoneType is a RingtoneManager type; each check below that fails ends with a toast
     * instead of a request.
     */
    private void setRingtone(int adapterId,
                             int ringtoneType)
    {
        String discPath;

        discPath = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(discPath))
        {
            AudioItem audioItem;

            if (playlist != null)
            {
                // An out-of-range index is treated the same as a missing item.
                if (playlist.isValidIndex(adapterId))
                {
                    audioItem = playlist.getItem(adapterId);
                }
                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    // Live streams cannot become a system sound.
                    if (audioItem.type.isLiveStream())
                    {
                        // Don't do this for live streams.
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else
                    {
                        // Don't allow ringtones on devices without phone
                        // service.
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent;

                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // whose result comes back to SetRingtoneReceiver.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER", playlist
                                .folder);
                            intent.putExtra("com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG)
                                 .show();
                        }
                    }
                } // if (audioItem != null)
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                         .show();
                }
            } // if (playlist != null)
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                     .show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        // Get the name from the ringtone type.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * The manager's current playlist is set before the service starts, because the save request
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.syteza.twiy6.Audio73097.PlaylistManager.action.SAVE",
                            null /* uri */,
                            this,
                            Audio73097_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME",
                        "Audio73097_playlist.json");
        Audio73097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * this activity's own preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position falls back to 0.
            if (firstPosition == RecyclerView.NO_POSITION)
            {
                firstPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the path and current modes, then passes the
     * resource IDs so the manager rebuilds and saves the list; the result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent;
        Playlist.PlaylistExpander builder;

        // Have the playlist manager rebuild the playlist from its sources.
        intent = new Intent("com.syteza.twiy6.Audio73097.PlaylistManager.action.EXPAND",
                null /* uri */,
                this.getApplicationContext(),
                Audio73097_PlaylistManager.class);

        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio73097/playlist_490642_529499_73097";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's shared playlist is replaced before the service starts.
        Audio73097_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73097_track_files);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73097_track_titles);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73097_track_descriptions);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73097_track_types);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", "Audio73097_playlist.json");
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the saved row, and may start playback.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // If there's not yet an adapter to wrap the data, create it now.
        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, click listener and menu listener, and the row layout
            // is specific to this screen.
            recyclerView.setAdapter(new TrackListAdapter(
                this, this, this /* menuListener */, playlist, R.layout.audio_list_row_audio73097
            ));
        }
        else
        {
            TrackListAdapter adapter;
            adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // If we have a last list item position saved now, go there.
        SharedPreferences prefs;

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored row from saveListPosition is restored; a first run scrolls to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we want to start playing a particular track now.
        if (playlist != null && audioService != null)
        {
            // An auto-play track is consumed here whether or not it plays, so it never fires
            // twice.
            if (autoPlayTrack >= 0)
            {
                boolean matches;

                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on this same playlist; nothing is played, leaving
                // the user's paused track alone.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !matches))
                {
                    // The service is stopped, or paused on another playlist.
                    // Play the desired track.
                    playTrack(autoPlayTrack);
                }

                // Clear the track.
                autoPlayTrack = -1;
            }
            else
            {
                boolean matches;

                // With no refresh pending the method returns before the pendingRefresh reset
                // below.
                if (!pendingRefresh)
                {
                    return;
                }

                matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !matches))
                {
                    // Play the first track.
                    playTrack(0);
                }
            }

            pendingRefresh = false;
        }
    }

    /**
     * Reads the repeat mode from the preferences, defaulting to OFF; the stored name must be a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        // Read the mode from the player preferences.
        repeatMode = null;
        prefs = getPrefs();
        if (prefs != null)
        {
            String modeName;

            modeName = prefs.getString(PREF_PLAYLIST_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Without preferences the playlist's mode is used, then the service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService
                        .getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Reads the shuffle mode the same way, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode;

        // Read the mode from the player preferences.
        shuffleMode = null;
        prefs = getPrefs();
        if (prefs != null)
        {
            String modeName;

            modeName = prefs.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService
                        .getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * A named preferences file separate from the getPreferences file that saveListPosition writes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.syteza.twiy6.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * True only with a service, a playlist, and the service's playlist counting as the same.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrent;

        playingCurrent = ((audioService != null) && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist())));

        return playingCurrent;
    }

    /**
     * Before Android 6 the settings permission is granted at install, so the method returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null telephony manager counts as having phone service; only PHONE_TYPE_NONE clears it.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * The checks run in order, so no path is built without a bound cache service and a non-empty
     * name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Give the service the new playlist, keeping the service's current track
    // selected in it.
    private void reconcilePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist;

            servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Runs the playlist consistency check before any index is compared.
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist))
                {
                    int index;

                    // A service playlist that is neither matching nor the same one is left alone,
                    // and the service keeps it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index points at item X while the service
                    // plays Y; Y is looked up in the new list by item, then by uri, and its index
                    // becomes current.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem;

                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new playlist at the end, unless the early return
            // above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the pending action and asks the user to open the write-settings screen; declining or
     * cancelling clears the pending action.
     */
    private void showWriteSettingsDialog(final int pendingRequestCode, final int trackIndex)
    {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = trackIndex;
        // Both buttons share one listener, which switches on the button code.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent;

                                // The "package:" data points the settings screen at this app. The
                                // result comes back as request code 50.
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syteza.twiy6"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                Audio73097.this.pendingRequestCode = -1;
                                Audio73097.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio73097.this.pendingRequestCode = -1;
                        Audio73097.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the action, then checks the storage permission: with it the ringtone is set at once,
     * without it a request is made, after an explanation dialog if Android says one is due.
     */
    private void startRingtoneAction(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Check for permission to write external storage. If the user has turned that off,
        // ask for it again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the stored action (1 to 3), so
                                        // onRequestPermissionsResult can route the answer.
                                        ActivityCompat.requestPermissions(
                                                Audio73097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        Audio73097.this.pendingRequestCode = -1;
                                        Audio73097.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio73097.this.pendingRequestCode = -1;
                                Audio73097.this.pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation is needed, so the request goes out directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission granted. Set the ringtone now.
            switch (requestCode)
            {
                case 1:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // After setting the sound the pending action is cleared.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Moves the playlist cursor to the track, then asks the service to play it if the adapter has
     * an item at that position.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Ask the audio service to play the track.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // A missing adapter or item skips playback, though the cursor has already moved.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null))
        {
            // The service is given this screen's playlist before each play request.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService
                    .getPlayAction(),
                    null,
                    this,
                    audioService
                            .getClass());
            intent.putExtra("com.syteza.twiy6.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the service if we aren't yet. Otherwise update the
            // controls now.
            if (!serviceBound)
            {
                // An unbound screen binds with the play intent itself; the connection callback
                // then refreshes the controls.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Shows an OK/Cancel box whose two buttons share one listener, plus a separate cancel
     * listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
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
     * Shuffle on keeps the current icon and uses accentColor; any other mode restores the plain
     * shuffle icon with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = tintColor;
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }

                case SEQUENTIAL:
                default:
                {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both playlists, stores it, refreshes the icon and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String shuffleChangeMessage)
    {
        // This local shadows the field; this.playlist refers to the activity's list.
        Playlist playlist;

        // Set the mode on our playlist.
        playlist = this.playlist;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on also shuffles the list now.
                playlist.shuffle();
            }
        }

        // Set the mode on the audio service's playlist too.
        playlist = null;
        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (this.playlist != null)
                {
                    // Don't shuffle the same tracks twice.
                    if (!playlist.hasSameOrder(this.playlist))
                    {
                        // The service playlist is shuffled only when its order differs from the
                        // activity's list, so the same tracks are not shuffled twice.
                        playlist.shuffle();
                    }
                }
                else
                {
                    playlist.shuffle();
                }
            }
        }

        // Update the indicator to match.
        updateShuffleIndicator(shuffleMode);

        // Set the playlist mode to stick with the last one used.
        SharedPreferences.Editor preferencesEditor;
        SharedPreferences preferences;
        preferences = getPrefs();
        if (preferences != null)
        {
            preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                // Stored under PREF_PLAYLIST_MODE, the key getShuffleMode reads.
                preferencesEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        // Show the message.
        if (shuffleChangeMessage != null)
        {
            // A null or empty message sets the mode without a toast.
            if (shuffleChangeMessage.length() > 0)
            {
                showToast(shuffleChangeMessage);
            }
        }
    }

    /**
     * OFF uses the plain icon with tintColor, ONE_TRACK the repeat-one icon with accentColor,
     * ALL_TRACKS the plain icon with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color = tintColor;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
            }
            // This filter is applied last to every mode.
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, then updates the icon, stores the mode and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String repeatChangeMessage)
    {
        SharedPreferences preferences;

        // If there's an audio service, set it there.
        if (audioService != null)
        {
            // The service gets the mode through its own setter, while the activity's playlist is
            // assigned directly.
            audioService.setRepeatMode(repeatMode);
        }

        // Also alter the playlist if it's there.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator to match.
        updateRepeatIndicator(repeatMode);

        // Set the repeat mode to stick with the last one used.
        preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor;
            preferencesEditor = preferences.edit();
            if (preferencesEditor != null)
            {
                // Stored under PREF_PLAYLIST_REPEAT_MODE, the key getRepeatMode reads.
                preferencesEditor.putString(PREF_PLAYLIST_REPEAT_MODE, repeatMode.name());
                preferencesEditor.commit();
            }
        }

        // Show the message.
        if (repeatChangeMessage != null)
        {
            if (repeatChangeMessage.length() > 0)
            {
                showToast(repeatChangeMessage);
            }
        }
    }

    /**
     * Keys in the getPrefs file; the saved values are enum constant names.
     */
    final private static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    final private static String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One Toast is reused; each call only replaces its text and shows it again.
     */
    private void showToast(String message)
    {
        if (message != null)
        {
            if (message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows play or pause; example: isPlaying is true but the service is on another playlist, so
     * the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Set the button icons to indicate the current playback state.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null text that differs from lastBadHtml; a null argument gives
     * false.
     */
    private boolean isNewTrackInfo(String html) {
        boolean isNew;

        // Is this different from the last URI known to be bad?
        isNew = false;
        if (html != null)
        {
            // The volatile field is read once into a local so both uses see the same value.
            String lastHtml = this.lastBadHtml;

            isNew = !html.equals(lastHtml);
        }

        return isNew;
    }

    /**
     * The info is applied on the main thread. An empty() or null result shows only the playlist
     * title and description.
     */
    void
    showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The task fields are cleared on the calling thread, while the dialog work is posted to
        // the main thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    String title;
                    String trackDescription;

                    removeDialog(3);

                    // Only a real status result builds the song line and the listener details.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newLine;

                        newLine = System.getProperty("line.separator");
                        title = streamInfo.getSongTitle();
                        // Example: playlist title "Radio" and song "Tune" give "Radio", two line
                        // breaks, then "Tune"; an empty song title leaves just "Radio".
                        if (title.length() > 0) {
                            title = item.title + newLine + newLine + streamInfo.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed by
                        // current, unique, peak and maximum listeners and the bitrate.
                        trackDescription = getString((streamInfo.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                                      Integer.valueOf(streamInfo.currentListeners),
                                                      Integer.valueOf(streamInfo.uniqueListeners))
                                + newLine + getString(R.string.metadata_peak_listeners,
                                                      Integer.valueOf(streamInfo.peakListeners))
                                + newLine + getString(R.string.metadata_max_listeners,
                                                      Integer.valueOf(streamInfo.maxListeners))
                                + newLine + getString(R.string.metadata_bitrate,
                                                      Integer.valueOf(streamInfo.bitrate));
                    }
                    else {
                        title = item.title;
                        trackDescription = "";
                    }

                    // Artist, album and year are blanked, since a stream status carries none of
                    // them.
                    trackInfoTitle = title;
                    trackInfoShoutcast = trackDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The label records whether the uri differed from the last stored lastBadHtml
                    // text at the time the dialog was shown.
                    Analytics.trackEvent("Audio",
                            "Show Track Info",
                            (isNewTrackInfo(item.uri)
                                    ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /** Clears the pending track info request; the track info callbacks call it first. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** The track info fields are set; onPrepareDialog binds them to a view scrolled to the top. */
    void updateTrackInfoViews()
    {
        // Only the scroll offset is reset here.
        trackInfoScrollY = 0;
    }

    /** Drops the old track info dialog, so that onCreateDialog builds its view again. */
    void prepareTrackInfoDialog()
    {
        // Removing dialog 2 drops its cached view.
        removeDialog(2);
    }

    /**
     * Finds the total time label on first use; without it the call does nothing.
     */
    private void setTotalTime(String formattedTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is updated even when the label is missing, so the saved state and the "No track."
     * checks stay correct.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Adds items only for a valid position; each item's id is the position and its group the
     * action that onContextItemSelected switches on.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem;

                audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info (group 6) is offered only when the item exists.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone (group 1) is offered only on devices with phone service.
                if (ringtoneMenuEnabled && hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            } // if (playlist.isValidIndex(position))
        } // if (playlist != null)
    }

    /**
     * Negative positions are ignored; a valid click plays the track and logs a play event.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        // Post an analytics event.
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio",
            "Play",
            "Audio73097");
    }

    /**
     * Looks the seek bar up again on every call and then sets it, the time labels, the title and
     * the buttons from the service.
     */
    private void
    updateControls()
    {
        // Reflect the service's current playback state and track in the UI.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // If we're currently playing the audio service's playlist, get the
            // total time and current position and update the UI.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Make sure the seek bar is enabled.
                seekBar.setEnabled(true);

                // A service on this playlist but with no track leaves the bar at 0.
                if (audioService.hasTrack())
                {
                    int position;
                    int duration;

                    // Initialize the seek bar with the correct maximum time and current position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when the label is unknown, unset
                    // or still "No track."
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as 0 and "0:00".
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Display the total time.
                    duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // progressUpdater keeps the bar moving only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        // Schedule another update in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // See if the user moved the knob.
                        if ((fromUser)
                                && (audioService != null))
                        {
                            // Dragging seeks the service only when it is on this playlist, though
                            // the label follows the knob in any case.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService
                                        .seekTo
                                                (progress);
                            }

                            setCurrentTime(TimeFormatter.
                                    format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Pause or play is picked from whether the service is playing right now.
                updatePlayPauseButtons(audioService.isPlaying());
            } // if (audioService != null && playingCurrentPlaylist)
            else
            {
                // Nothing of ours is playing. Reset the controls.
                seekBar.setEnabled(false);
                // With nothing of ours playing, the bar is disabled and zeroed, both labels show
                // "0:00" and the title shows "No track."
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop the blinking.
                stopBlinking();

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } // if (audioService != null && playingCurrentPlaylist) else
        } // if (seekBar != null)
    }

    /**
     * The label is left visible after stopping, even mid-blink; without a known label nothing is
     * stopped.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the menu item present the action view is expanded now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean startNow;

        startNow = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startNow = false;
        }
        startProgressWhenReady = startNow;
    }


    /**
     * Collapses the action view if present and cancels any remembered request, so a later menu
     * build does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
