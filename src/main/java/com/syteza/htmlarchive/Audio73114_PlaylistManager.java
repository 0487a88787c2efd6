/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in SharedPreferences, so the static readStatus and is... helpers can answer
 * from any context. The static currentPlaylist holds the playlist that a successful load or expand
 * produced, and it is what expand and save read. A load reads a file through
 * Playlist.PlaylistLoader and may reject it as stale; an expand builds a fuller playlist from four
 * string-array resources through Playlist.PlaylistExpander and can then save it. Cancel intents
 * act in onStartCommand before queueing: they mark the running loader or expander cancelled and
 * stop the service.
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
 * Loads, expands and saves playlists in the background.
 */
public class Audio73114_PlaylistManager extends IntentService {

    /**
     * Status lives in SharedPreferences so the static readStatus/isLoadingOrExpanding/isSavingOrExpanding/isExpanding
     * can query it from any context without this service instance.
     */
    private static final String PREFS_NAME = "com.syteza.twiy6.Audio73114.PlaylistManager";

    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = "com.syteza.twiy6.Audio73114.PlaylistManager.broadcast.";

    private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73114.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

    private static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    /**
     * Resource ids of the four string arrays read by the expand step; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    /** max saved playlist age 1 day in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** save playlist after expanding it */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";

    // Current playlist, shared through the static accessors.
    private static Playlist currentPlaylist;

    /**
     * Passes a max age of 0, which makes loadPlaylist skip the staleness test, so a saved playlist
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Set by a cancel intent in onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread; nothing clears it, and the cancel path also calls stopSelf.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the NOT_LOADED broadcast send this field, so a status must be set before
     * either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // volatile so onStartCommand() and onDestroy() can cancel them from another thread
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or failed, the file is
     * stale, missing or unreadable; only success sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (null == store) {
            return null;
        }

        try {
            // Taken before loading, so time spent reading the file does not add to the computed
            // age.
            long now = System.currentTimeMillis();
            store.load(Audio73114_PlaylistManager.this, filename);

            // Returns without changing the status, so a failed but uncancelled load reaches the
            // caller still marked LOADING.
            if (store.isCancelled() || store.isFailed()) {
                return playlist;
            }

            // if (maxAge is zero) ignore age check
            long age = now - store.timestamp;
            // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds maxAge and the result is STALE; a timestamp later than now gives a negative
            // age and is also STALE.
            if (maxPlaylistAge > 0 && (age < 0 || age > maxPlaylistAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = store.getPlaylist(Audio73114_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise converts the stored enum name
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ name begins with this string; the EXTRA_ names do not.
     */
    public static String getActionPrefix() {
        return "com.syteza.twiy6.Audio73114.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
     * and no loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the shared store field, so cancel handling sees this loader; onDestroy leaves
        // it alone while the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (null == store) { return; }

        try {
            store.save(Audio73114_PlaylistManager.this, filename);
            // SAVED is recorded before the broadcast, so a receiver calling readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            // fire broadcast
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the worker thread; commit writes synchronously, so a readStatus from another context
     * right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(PREFS_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // fire broadcast
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio73114_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio73114_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless a save is in progress, so a save is left
        // to finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
            (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true even for a request about to fail.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour limit; createLoadIntent passes 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                MAX_PLAYLIST_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);
            // Also catches an expander left over from an earlier expand on this same instance.
            if (cancelled || (store != null && store.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // fire broadcast
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success, and before the broadcast, so receivers
                // calling getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader failed.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy of the static field, so a concurrent setCurrentPlaylist cannot swap the
            // input during the expansion.
            final Playlist partialPlaylist = currentPlaylist;
            if (null == partialPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            final String partialPlaylistId = partialPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename; a null filename passes this test,
            // and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
                return;
            } else if (partialPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // retrieve arrays and expand playlist
                    expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                    if (expander != null) {
                        expander.ownerClassName = partialPlaylist.ownerClassName;
                        // The four arrays go to expand in the order files, titles, descriptions,
                        // track types.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // just copy over package-access variables
                        expander.trackPosition = partialPlaylist.trackPosition;
                        expander.repeatMode = partialPlaylist.repeatMode;
                        expander.shuffleMode = partialPlaylist.shuffleMode;
                        playlist = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }

            // A cancellation during expansion is reported even when build still returned a
            // playlist.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the playlist the expansion started from, not the built
                // one.
                AudioService.onPlaylistExpanded(partialPlaylist);
                if (playlist != null) {
                    // fire broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // Runs in the same worker pass, so the status moves from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

                return;
            }

            // Reached when getResources returned null or the expander produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, partialPlaylistId);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when no current playlist or no
            // filename is available.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, so a cancel intent also reaches the
        // empty ACTION_CANCEL branch there.
        return super.onStartCommand(intent, flags, startId);
    }

}
