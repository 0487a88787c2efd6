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
 * Handles one intent at a time on a worker thread. Every status change is also written to shared
 * preferences, so other components can read it through readStatus without binding to the
 * service. Cancellation is the exception: it is handled in onStartCommand on the main thread.
 */
public class Audio73120_PlaylistManager extends IntentService {

    /** Action for loading the playlist */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** Action for expanding the playlist */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /** Action for saving the playlist */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** Action for cancelling all tasks */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Broadcast sent on playlist expanded */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast sent on playlist saved */
    static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast sent on playlist not loaded */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast sent on playlist loaded */
    static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast sent on errors and cancellations */
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions. They are only map keys, so senders
     * and receivers just need to use these same constants.
     */
    static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME =
            "com.syteza.twiy6.PlaylistManager.extra.FILENAME";

    static final String EXTRA_PLAYLIST_ID =
            "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used for storing the playlist status.
     */
    private static final String PROPERTY_FILE = "com.syteza.twiy6.Audio73120.PlaylistManager";

    /** The current playlist file. Used for saving and loading. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** The current playlist. Used for playback. */
    private static Playlist currentPlaylist;

    /** The current playlist expander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The current playlist status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** We use the broadcast manager for sending the "broadcast" messages. */
    private LocalBroadcastManager broadcastManager;

    /** Set if some cancellable task has been cancelled */
    private volatile boolean cancelled;

    /**
     * Returns an intent to load a playlist.
     *
     * @param context The context.
     * @param filename The filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent: the action picks the branch in onHandleIntent, and the class
        // picks the receiving service.
        Intent i = new Intent(
                ACTION_LOAD,
                null,
                context, Audio73120_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the freshness check in loadPlaylist. The one-day default in onHandleIntent
        // applies only when this extra is missing, which never happens for intents built here.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist stored in a file.
     *
     * @param filename The filename.
     * @param maxAgeMillis Maximum age in milliseconds. Pass 0 to ignore.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        /** Create playlist loader instance */
        playlistFile = new Playlist.PlaylistLoader();

        /*
         * Load playlist
         */
        if (playlistFile != null) {
            // FileNotFoundException must be caught before IOException because it is a subclass; in
            // the other order the code does not compile.
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                /**
                 * Nothing to return if the loader was cancelled or failed
                 */
                if (playlistFile.isCancelled()
                        || playlistFile.isFailed()) {
                    // Returns null without changing the status, so it stays LOADING as set by
                    // onHandleIntent.
                    return playlist;
                }

                /*
                 * Check age if playlist is fresh
                 */
                long age = now - playlistFile.timestamp;
                // A negative age means the timestamp is in the future, and that also counts as
                // stale. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old,
                // the age is over the limit, so the playlist is STALE.
                if (maxAgeMillis > 0L
                        && (age < 0L || age > maxAgeMillis)) {
                    /** Status: stale */
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                /** Status: fresh */
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                /** Status: not found */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                /** Status: error loading */
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Loads the current status from shared preferences and returns the playlist status.
     *
     *
     * @param context The context (this should be the application context).
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones
        // used in setStatus.
        SharedPreferences sharedPrefs = context.getSharedPreferences(PROPERTY_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null
                && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the action prefix for broadcast action strings:
     * Returns "com.syteza.twiy6.Audio73120.PlaylistManager."
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        // The trailing dot is needed because the action and broadcast names are appended directly
        // to this prefix.
        return "com.syteza.twiy6.Audio73120.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any one service instance, and callers can set or read it
     * while no service is running.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        /**
         * Validate
         */
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            /** Status: error saving */
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here. broadcastError then leaves out the filename extra.
            broadcastError(filename, null);
            return;
        }

        // Stored before the blocking save, so isSavingOrExpanding reports true while the save is running.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        /**
         * Start
         *
         * Note: Blocking
         */
        try {
            // Blocks the worker thread, so no other queued intent is handled until it returns.
            playlistFile.save(this, filename);
            /** Status: saved */
            setStatus(PlaylistStatus.SAVED);

            /**
             * Send a specific broadcast
             */
            Intent saveIntent = new Intent();
            saveIntent.setAction(Audio73120_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(Audio73120_PlaylistManager.EXTRA_FILENAME, filename);
            // Sent only after a successful save. Failures go out as BROADCAST_ERROR instead.
            broadcastManager.sendBroadcast(saveIntent);
        } catch (IOException e) {
            e.printStackTrace();
            /** Status: error saving */
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets and stores the current status.
     *
     * @param status The new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so a readStatus call made right
        // after a transition already sees the new value.
        SharedPreferences sharedPrefs = getSharedPreferences(PROPERTY_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error message.
     *
     * @param filename The filename, if available.
     * @param playlistId The playlist id, if available.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio73120_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status is current, so every caller sets the error status before calling
        // this.
        broadcastIntent.putExtra(Audio73120_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio73120_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio73120_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** @return The current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context The context.
     *
     * @return true if the stored status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING also counts as loading and as saving in isLoadingOrExpanding and isSavingOrExpanding.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context.
     *
     * @return true if the stored status is {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context.
     *
     * @return true if the stored status is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audio73120_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio73120_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast. onCreate always runs before onStartCommand hands
        // intents to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /**
         * Stop loader engine if still doing some work
         */
        if ((status != PlaylistStatus.SAVING)
                && playlistFile != null
                && (playlistFile.isPending()
                        || playlistFile.isRunning())) {
            // A loader is left alone while the status is SAVING, so a save in progress is not cut
            // short. Cancellation works by setting the loader's state field directly.
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        /**
         * Stop expander engine if still doing some work
         */
        if (playlistExpander != null
                && (playlistExpander.isRunning()
                        || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        // Called last. IntentService stops its worker looper here, and intents that have not been
        // handled are dropped.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so even an invalid request passes through
                // LOADING first.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, one
                // day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1L * 24L * 60L * 60L * 1000L);
                /**
                 * Validate filename
                 */
                if (filename == null
                        || "".equals(filename)) {
                    /** Status: error */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                /**
                 * Playlist could be null if it's stale, not found, or there
                 * was an error loading the playlist.
                 *
                 * Skip if either playlistLoader or playlistExpander was stopped
                 */
                if (cancelled
                        || ((playlistFile != null
                                && playlistFile.isCancelled())
                        || (playlistExpander != null
                                && playlistExpander.isCancelled())
                        )) {
                    /** Status: cancelled */
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                /**
                 * Send playlist "not loaded" broadcast
                 */
                if (playlist == null) {
                    /*
                     * Send an "not loaded" broadcast
                     */
                    Intent sendIntent = new Intent();
                    // EXTRA_STATUS tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(sendIntent);
                    return;
                }
                /**
                 * Send playlist "loaded" broadcast
                 */
                if (playlist != null) {
                    /*
                     * Send a "loaded" broadcast
                     */
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = playlist;
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(sendIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                /**
                 * Retrieve transient playlist
                 */
                final Playlist transientPlaylist = currentPlaylist;
                String playlistId = null;
                if (transientPlaylist != null) {
                    playlistId = transientPlaylist.id;
                } else {
                    /** Status: error expanding */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                /**
                 * Retrieve playlist resources
                 */
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                /**
                 * Read the filename and whether to save after expanding
                 */
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename still allows saving.
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                /**
                 * Skip if cancelled
                 */
                if (cancelled) {
                    /** Status: cancelled expanding */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // transientPlaylist cannot be null here, because the null case already
                    // returned.
                    broadcastError(null, transientPlaylist.id);
                    return;
                } else if (transientPlaylist != null) {
                    /**
                     * Expand tracks using a new expander instance
                     */
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes its id, title and other metadata from the
                        // transient playlist; only the tracks come from the resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(
                                transientPlaylist.id,
                                transientPlaylist.title);

                        if (playlistExpander != null) {
                            playlistExpander.ownerClassName = transientPlaylist.ownerClassName;
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = transientPlaylist.description;
                            playlistExpander.category = transientPlaylist.category;
                            playlistExpander.author = transientPlaylist.author;
                            playlistExpander.version = transientPlaylist.version;
                            playlist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                /**
                 * Skip if expansion was cancelled
                 */
                if (playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    /** Status: cancelled expanding. */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                /**
                 * Check result
                 */
                if (playlist != null) {
                    /**
                     * Status: expanded
                     */
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist from before expansion, while
                    // currentPlaylist becomes the expanded one just below.
                    AudioService.onPlaylistExpanded(transientPlaylist);
                    /*
                     * Send an "expanded" broadcast
                     */
                    if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                    /**
                     * Save file, if necessary
                     */
                    if (saveAfterExpansion) {
                        // Runs after the EXPANDED broadcast. A failed save sends a separate error
                        // broadcast, and the status becomes ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    /** Status: error expanding */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                /**
                 * Retrieve current playlist
                 */
                final Playlist playlist = currentPlaylist;
                /**
                 * Retrieve the target filename
                 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /**
                 * Save
                 */
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /**
                 * Cancelling is handled in onStartCommand()
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // still running in onHandleIntent.
        final String action = (intent != null ? intent.getAction() : null);
        if (action != null
                && ACTION_CANCEL.equals(action)) {
            /**
             * Set the cancelled property and then stop the service
             */
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping without a start id ends the service even with intents still queued.
            // onDestroy then cancels any remaining engines.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
