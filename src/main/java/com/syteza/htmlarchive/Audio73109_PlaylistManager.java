/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting
 * progress two ways: a PlaylistStatus persisted in shared preferences and local broadcasts.
 * Callers send an action intent (createLoadIntent builds the load one), and onHandleIntent
 * dispatches it to loadPlaylist, the expansion branch or savePlaylist. Status changes are written
 * before the related broadcast, so receivers can query readStatus. The static currentPlaylist is
 * shared across service instances: the loaded and expanded broadcasts store into it, and the
 * expand and save actions read from it. Cancel intents are caught in onStartCommand, which sets a
 * volatile flag and cancels the active loader or expander; onHandleIntent checks these afterwards.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, which is why the fields shared between them are volatile.
 */
public class Audio73109_PlaylistManager extends IntentService {
    // action types for intent service
    private static final String ACTION_BASE = "com.syteza.twiy6.Audio73109.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE
            + "action.CANCEL";

    // parameters for intent service
    private static final String EXTRA_BASE = "com.syteza.twiy6.PlaylistManager.extra.";
    /**
     * EXTRA_FILENAME is used both in request intents and in the loaded, saved, not-loaded and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
            + "SAVE_AFTER_EXPANDING";
    /**
     * createLoadIntent sets this to 0, which turns off the age check in loadPlaylist; when the
     * extra is absent, onHandleIntent falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
            + "MAX_AGE_MILLISECS";

    // broadcast events
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // broadcast params
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE
            + "PLAYLIST_ID";

    /**
     * Holds whichever loader is active, for loading or for saving; each loadPlaylist and
     * savePlaylist call replaces it, and the main thread reads it to cancel.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this class, so once set it makes every
     * later load or expand handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; broadcasts and onDestroy read this rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance; written by both success broadcasts and
     * setCurrentPlaylist, read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audio73109_PlaylistManager() {
        super("Audio73109_PlaylistManager");
    }

    // accessors
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Works from any context without the service running; returns UNKNOWN when nothing was stored
     * yet, and Enum.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.syteza.twiy6.Audio73109.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // for convenience
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // These helpers read the persisted status, so they reflect the last setStatus even after
        // the service has been destroyed.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // create intent for loading playlist
    static Intent createLoadIntent(Context packageContext, String filename) {
        // The null data URI plus the explicit class makes the intent target this service directly.
        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio73109_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a running save is not marked
        // cancelled; otherwise a running or pending load is.
        if (status != PlaylistStatus.SAVING && fileTask != null
                && (fileTask.isRunning() || fileTask.isPending()))
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent lacks the max-age
                // extra.
                final long oneDay = 24 * 60 * 60 * 1000L;
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        oneDay);

                // A missing or empty filename ends as ERROR_LOADING before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself on each outcome except cancel or silent
                // failure.
                playlist = loadPlaylist(filename, maxAge);

                // check cancel flag
                if (cancelled || (fileTask != null && fileTask.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result broadcasts the status loadPlaylist left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared playlist, which an earlier load or
                // setCurrentPlaylist must have set.
                final Playlist loadingPlaylist = Audio73109_PlaylistManager.getCurrentPlaylist();
                if (loadingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // get array resources
                String playlistId = loadingPlaylist.id;
                // Each id names a string-array resource whose contents are handed to the expander;
                // 0 is the value used when the extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so shouldSave can be true with no
                // name; savePlaylist then reports ERROR_SAVING.
                final boolean shouldSave = (!"".equals(filename) && intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // expand the playlist
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadingPlaylist.id);
                    return;
                } else if (loadingPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so a cancel intent on the main
                        // thread can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(loadingPlaylist.id, loadingPlaylist.title);
                        if (expander != null) {
                            expander.ownerClassName = loadingPlaylist.ownerClassName;
                            final String[] filenames = res
                                    .getStringArray(filesResId);
                            final String[] titles = res
                                    .getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descsResId);
                            final String[] streamTypes = res
                                    .getStringArray(trackTypesResId);
                            // Copies the loaded playlist's metadata onto the expander so the built
                            // playlist keeps it.
                            expander.description = loadingPlaylist.description;
                            expander.date = loadingPlaylist.date;
                            expander.author = loadingPlaylist.author;
                            expander.artwork = loadingPlaylist.artwork;
                            playlist = expander.expand(filenames, titles, descriptions,
                                    streamTypes).build();
                        }
                    }
                }

                // A cancel during expand throws away whatever expand built.
                if (expander != null && expander.isCancelled()) {
                    // cancelled in the middle of expansion
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Status is set before broadcasting so receivers calling readStatus see
                    // EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, while the broadcast
                    // carries the expanded one and stores it as currentPlaylist.
                    AudioService.onPlaylistExpanded(loadingPlaylist);
                    broadcastPlaylistExpanded(playlist);
                    if (shouldSave) {
                        // Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled; the cancel intent is still passed to super and
        // later does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels again whatever is still running or
            // pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finished and passed the age check; otherwise null,
     * with the status set for staleness, a missing file or an I/O error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started.
                long time = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    // cancelled or failed
                    return null;
                }
                final long fileTimestamp = time - fileTask.timestamp;
                // Example: maxAge 86,400,000 and a file stamped 25 hours earlier gives an age of
                // 90,000,000, which exceeds it, so STALE; a future timestamp gives a negative age
                // and is also stale.
                if (maxAge > 0 && (fileTimestamp < 0 || fileTimestamp > maxAge)) {
                    // file too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileTask.getPlaylist(this);
                // FRESH is written before AudioService is told and before the caller broadcasts.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // All three failure paths share one ERROR_SAVING status and an error broadcast carrying
        // the filename.
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileTask with a saving loader, which onDestroy leaves alone while the
            // status is SAVING.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts and onDestroy; the preference copy serves readStatus in
        // other components.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.syteza.twiy6.Audio73109.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call right after sees the new
                // value; this runs on the worker thread, off the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent completeIntent = new Intent();
            completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before sending, so receivers that read getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            completeIntent.putExtra(EXTRA_FILENAME, filename);
            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(completeIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent completeIntent = new Intent();
            completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(completeIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completeIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(completeIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra lets receivers tell why the playlist was not loaded.
        completeIntent.putExtra(EXTRA_STATUS, status.name());
        completeIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(completeIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent completeIntent = new Intent();
        completeIntent.setAction(BROADCAST_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and playlist id are added only when non-null, so receivers must cope with
        // either being absent.
        completeIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            completeIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(completeIntent);
    }
}
