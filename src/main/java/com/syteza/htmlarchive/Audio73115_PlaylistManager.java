/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. The intent's action
 * picks the task: loading reads a file through Playlist.PlaylistLoader and may reject it as too
 * old, expanding builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, and saving writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can query progress from other components. The static current playlist links the requests: a
 * successful load or expansion replaces it, and expand and save read it, so an expand needs an
 * earlier load or setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main
 * thread and flags whichever loader or expander is running.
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
 * Tasks that run asynchronously (free from the main UI thread): loading, expanding, and saving playlists.
 */
public class Audio73115_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent dispatches on; all four begin with the string
     * getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.syteza.twiy6.Audio73115.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.syteza.twiy6.Audio73115.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.syteza.twiy6.Audio73115.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.syteza.twiy6.Audio73115.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager, so only receivers in this process
     * get them; these also share the action prefix.
     */
    private static final String INTENT_ACTION_PLAYLIST_LOADED = "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_ACTION_PLAYLIST_SAVED = "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ACTION_ERROR = "com.syteza.twiy6.Audio73115.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request and result intents; unlike the actions, they do not begin with
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file whose single STATUS key holds the name of the last
     * recorded PlaylistStatus.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.syteza.twiy6.Audio73115.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Set in onCreate, so it is ready before any intent reaches onHandleIntent or savePlaylist.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies it into every error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and reached from the main thread by onStartCommand and
     * onDestroy to mark it cancelled mid-operation.
     */
    private volatile Playlist.PlaylistLoader storage; // for asynchronous loading and saving
    private volatile Playlist.PlaylistExpander expander; // for asynchronous expansion
    private volatile boolean cancelled; // set when the cancel action is received

    /**
     * The current playlist obtained from loading/expanding.
     */
    private static Playlist currentPlaylist;

    public Audio73115_PlaylistManager() {
        super("Audio73115_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component makes the intent start this service rather than go to any
        // matching receiver.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73115_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the age check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file. If a maxAge (in milliseconds) greater than zero is given, then
     * the differential between the file's time and the current time must be no greater than it to
     * qualify (null is returned otherwise).
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null on every failure path; the reason is left in status, which the not-loaded
        // broadcast then reports.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) { // careful of sync here
            PlaylistStatus whyFailed = null;
            try {
                // Taken before loading so the time spent reading the file does not add to the
                // computed age.
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                // If the loader was cancelled or failed without throwing, whyFailed stays null and
                // status keeps the LOADING value that onHandleIntent set.
                if (!storage.isCancelled() && !storage.isFailed()) { // just in case (it wasn't cancelled)
                    final long fileAge = currentTime - storage.timestamp;
                    // Example: with a one-day limit of 86400000 ms and a file stamped two hours
                    // earlier, fileAge is 7200000 and the playlist is accepted; a timestamp later
                    // than currentTime gives a negative age and counts as stale whenever a limit
                    // is set.
                    if (maxAge <= 0L || (fileAge >= 0L && fileAge <= maxAge)) {
                        playlist = storage.getPlaylist(this);
                        // FRESH is recorded before AudioService is notified, so anything it calls
                        // that reads the status already sees the load as done.
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        whyFailed = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                whyFailed = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                whyFailed = PlaylistStatus.ERROR_LOADING;
            }
            if (whyFailed != null) {
                updateStatus(whyFailed);
            }
        }
        return playlist;
    }

    /**
     * Returns the playlist status saved in the preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet; a stored value must be a
        // PlaylistStatus name, as updateStatus writes.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
            Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN
                    .name()));
            }
        }
        return status;
    }

    /**
     * Returns the common prefix of this service's actions.
     */
    public static String getActionPrefix() {
        // Matches the start of every action and broadcast name above, so a receiver can recognize
        // this service's intents by prefix.
        return "com.syteza.twiy6.Audio73115.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to a file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, such as saving before anything has been loaded, or a null or empty
        // filename skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // report; an IOException instead lands there.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Record and keep track of playlist status.
     */
    private void updateStatus(final PlaylistStatus status) {
        // The field serves this instance, while the preference copy serves the static readers,
        // which have no access to the running service.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error and put it in the intent's extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the moment of the call, so every caller records the failure reason
        // with updateStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These checks read the persisted status, so they answer the same even when no service
        // instance exists at that moment.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops any file operation (unless saving) and any expansion that is still running.
     */
    @Override
    public void onDestroy() {
        // A save in progress is allowed to continue so its file is not cut off partway; loads and
        // expansions are marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Gets the file to load or nonexistent file to save to, or the resource IDs for expansion.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a queued
        // request waits until the one before it returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L /* 1000 * 60 * 60 * 24 */);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three signals counts as a cancel: the service flag set by
                    // onStartCommand, a cancelled loader, or a cancelled expander left from an
                    // earlier request.
                    if (!cancelled && (storage == null || !storage.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the one just loaded.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Reports the reason loadPlaylist left in status, such as STALE or
                            // NOT_FOUND.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource IDs default to 0, so callers must supply real string-array
                    // IDs for the getStringArray calls below to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // When the filename extra is missing, the flag still follows the boolean
                    // extra, and savePlaylist then rejects the null filename with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newExpanded = null;
                    // Checked before building the expander, so a cancel that arrived earlier skips
                    // all resource reads.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.ownerClassName = playlist.ownerClassName;
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, album, author and artwork carry over from the loaded
                                // playlist, so the expanded one keeps its metadata alongside the
                                // new tracks.
                                expander.path = playlist.folder;
                                expander.album = playlist.album;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                newExpanded = expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand runs, so
                    // this check happens after it returns.
                    if (expander == null || !expander.isCancelled()) {
                        if (newExpanded != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newExpanded != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, and its id goes in the extra.
                                currentPlaylist = newExpanded;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newExpanded.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs within this same request, after the expanded
                                // broadcast, so receivers hear of the expansion before the save
                                // result.
                                savePlaylist(newExpanded, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also records SAVING once its checks pass; this earlier call sets it
                // before those checks.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each start arrives, before the intent is queued, which is
        // what lets a cancel reach a load or expansion already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance's life, so later queued loads and
            // expansions are also reported as cancelled.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
