package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a background thread.
public class Audio73112_PlaylistManager extends IntentService
{
    // PlaylistLoader loads and saves playlists.
    private volatile Playlist.PlaylistLoader
        playlistLoader;

    // PlaylistExpander expands playlists.
    private volatile Playlist.PlaylistExpander
        playlistExpander;

    // Set once a cancel request arrives; never cleared.
    private volatile boolean
        cancelled;

    /**
     * Last status set by this instance. setStatus also persists it, so readStatus can read it from
     * any context. broadcastError and the NOT_LOADED broadcast read this field, so it has to be
     * set first.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance in the process, so it outlives a stopped service. It is set only
     * after a load or expansion that was not cancelled, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist
        loadedPlaylist;

    /**
     * Set in onCreate, before any intent is handled. These broadcasts stay within this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;

    public Audio73112_PlaylistManager()
    {
        super("Audio73112_PlaylistManager"); // Used to name the worker thread.
    }

    /**
     * Builds a load intent with a max age of 0, so any saved playlist is accepted however old. An
     * intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Set the action in this intent to action and class as the component to use for the Intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73112_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or reports an error, or when the file is stale,
     * missing or unreadable. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and is left
     * untouched on cancel or loader error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Shadows the static field; the caller publishes the result only after its own cancel
        // check.
        Playlist
            loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            PlaylistStatus
                status;

            try
            {
                // now is taken before loading, so the time spent reading does not count toward the
                // age.
                long
                    now = System.currentTimeMillis(),
                    age;

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return loadedPlaylist;

                age = now - playlistLoader.timestamp;
                // A max age of zero or less skips the check. For example, a playlist saved 25
                // hours ago under a one-day limit has an age of 90,000,000, which exceeds
                // 86,400,000, so it is STALE. A negative age, meaning a timestamp later than now,
                // is stale too.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // Load the latest details.
                loadedPlaylist = playlistLoader.getPlaylist(this);

                // Status is FRESH before AudioService is notified.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);

            } catch (FileNotFoundException ex)
            {
                // FileNotFoundException has to be caught ahead of IOException, its superclass; the
                // reverse order does not compile.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ex)
            {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so this works while the service is not running; it returns
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored name
     * that matches no constant, so renaming a constant affects values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus
            playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences
            preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            if (preferences.contains(KEY_STATUS))
                playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * Called from static field initializers during class initialization, so it must not read other
     * static fields, which may still be null.
     */
    static
    public String getActionPrefix()
    {
        return "com.syteza.twiy6.Audio73112.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static
    void setCurrentPlaylist(Playlist loadedPlaylist)
    {
        Audio73112_PlaylistManager.
            loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
     * Success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the current status, so setStatus has to run first.
            broadcastError(filename, null);
        }
        else
        {
            // While status is SAVING, onDestroy does not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // see it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent;
                    intent = new Intent();
                    intent. setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager. sendBroadcast(intent);

                } catch (IOException ex)
                {
                    ex.printStackTrace();
                    setStatus (PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and commits synchronously, so once this returns, readStatus elsewhere gives
     * the new value. The blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this. status = status;

        SharedPreferences
            preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor
                editor = preferences.edit();

            if (editor != null)
            {
                editor. putString(KEY_STATUS, status.name());
                editor. commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field. The filename and playlist ID extras are left out
     * when null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent
            intent;

        intent = new Intent();
        intent. setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio73112_PlaylistManager.
            EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager. sendBroadcast(intent);
    }

    static
    Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, which is the last one written, possibly during an earlier run of
     * the service.
     */
    static
    boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static
    boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus
            status = readStatus(context);
        return
            (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static
    boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus
            status = readStatus(context);
        return
            (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A broadcast Intent sent when a playlist has been loaded.
     *
     * <p>The action string for the Intent is "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_LOADED" and
     * has category "android.intent.category.DEFAULT".</p>
     *
     * <p>Data returned:
     * <accordion>
     * <accordion-item>Intent extras</accordion-item>
     * <accordion-item>
     * <ul>
     *     <li>{@link #EXTRA_FILENAME}: String: The filename that was loaded.</li>
     *     <li>{@link #EXTRA_PLAYLIST_ID}: String: The ID of the loaded playlist.</li>
     * </ul>
     * </accordion-item>
     * </accordion>
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast Intent sent when loading ended without a playlist.
     *
     * <p>The action string for the Intent is "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" and
     * has category "android.intent.category.DEFAULT".</p>
     *
     * <p>Data returned:
     * <accordion>
     * <accordion-item>Intent extras</accordion-item>
     * <accordion-item>
     * <ul>
     *     <li>{@link #EXTRA_STATUS}: String: Status from {@link PlaylistStatus}.name().</li>
     *     <li>{@link #EXTRA_FILENAME}: String: The filename that was asked for.</li>
     * </ul>
     * </accordion-item>
     * </accordion>
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast Intent sent when the loaded playlist has been expanded.
     *
     * <p>The action string for the Intent is "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_EXPANDED" and
     * has category "android.intent.category.DEFAULT".</p>
     *
     * <p>Data returned:
     * <accordion>
     * <accordion-item>Intent extras</accordion-item>
     * <accordion-item>
     * <ul>
     *     <li>{@link #EXTRA_PLAYLIST_ID}: String: The ID of the expanded playlist.</li>
     * </ul>
     * </accordion-item>
     * </accordion>
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast Intent sent when a playlist has been saved.
     *
     * <p>The action string for the Intent is "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.PLAYLIST_SAVED" and
     * has category "android.intent.category.DEFAULT".</p>
     *
     * <p>Data returned:
     * <accordion>
     * <accordion-item>Intent extras</accordion-item>
     * <accordion-item>
     * <ul>
     *     <li>{@link #EXTRA_FILENAME}: String: The filename that the playlist was saved as.</li>
     * </ul>
     * </accordion-item>
     * </accordion>
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast Intent that notifies upon error.
     *
     * <p>Sent whenever loading, expanding or saving fails or is cancelled.</p>
     *
     * <p>The action string for the Intent is "com.syteza.twiy6.Audio73112.PlaylistManager.broadcast.ERROR" and
     * has category "android.intent.category.DEFAULT".</p>
     *
     * <p>Data returned:
     * <accordion>
     * <accordion-item>Intent extras</accordion-item>
     * <accordion-item>
     * <ul>
     *     <li> {@link #EXTRA_STATUS}: String: Status from {@link PlaylistStatus}.name().</li>
     *     <li>{@link #EXTRA_FILENAME}: String: Filename for which the error occurred, if known.</li>
     *     <li>{@link #EXTRA_PLAYLIST_ID}: String: Identifies the playlist for which the error occurred, if known.</li>
     * </ul>
     * </accordion-item>
     * </accordion>
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra String to help identify filename to load/save playlist from/to.
     */
    public static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";


    /**
     * A String extra to hold the status name of a {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";

    /**
     * A long extra: the maximum age of the saved playlist, in milliseconds.
     *
     * <p>Older playlists are reported as stale; zero or less means no limit.</p>
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A String extra to hold the playlist ID of a {@link Playlist}.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";

    // EXPAND constants.

    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An Integer extra: array resource ID of the files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An Integer extra: array resource ID of the titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An Integer extra: array resource ID of the descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An Integer extra: array resource ID of the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra that initiates saving the loaded playlist after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // LOAD constants.

    /** Loads a previously saved playlist. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // CANCEL constants

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Shared by setStatus and readStatus; changing the name or key leaves earlier statuses unread.
     */
    private static final String PREFERENCES_NAME = "com.syteza.twiy6.Audio73112.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * broadcastManager has to be set here because any handled intent may broadcast.
     */
    @Override
    public void onCreate()
    {
        // Always call superclass so it can initialise itself.
        super.onCreate();

        this. broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is marked cancelled unless a save is in progress; a pending or
     * running expansion is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            // Wait for SAVING to finish.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        // Always call superclass so it can clean up after itself.
        super.onDestroy();
    }

    // The IntentService calls this method from the default worker thread with the intent that
    // started the service. When this method returns, IntentService stops the service,
    // as appropriate.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were queued.
        if (intent != null)
        {
            final String
                action = intent.getAction();

            // The Intent was to load a playlist to be expanded later.
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                String
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                // How old the saved playlist may be; one day unless given.
                long
                    maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist
                        playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancelled loader or expander counts as a cancelled load.
                    if (!cancelled
                        && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        // The shared playlist is replaced only when the load was not cancelled.
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist   = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);

                            // Returning here skips the NOT_LOADED broadcast.
                            return;
                        }

                        // Tell waiting receivers that no playlist was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a loader error.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        // Any playlist just read is discarded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            // The Intent was to expand the loaded playlist.
            else
                if (ACTION_EXPAND.equals(action))
                {
                    // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                    // change it mid-expansion; playlist holds the expanded result.
                    Playlist
                        playlist = null,
                        loadedPlaylist = Audio73112_PlaylistManager.
                            loadedPlaylist;

                    String
                        playlistId = null;

                    // EXPANDING is stored before the null check, so a missing playlist passes
                    // through EXPANDING on its way to ERROR_EXPANDING.
                    setStatus(PlaylistStatus.EXPANDING);

                    if (loadedPlaylist != null)
                    {
                        playlistId = loadedPlaylist.id;

                        // All four IDs are required: a missing extra gives 0, and getStringArray
                        // throws Resources.NotFoundException for it.
                        int
                            filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                        String
                            filename = intent.getStringExtra(EXTRA_FILENAME);

                        // A null filename with the flag set still yields true, because
                        // "".equals(null) is false; savePlaylist then reports ERROR_SAVING.
                        boolean
                            saveAfterExpanding = (
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                        // A cancel that arrived earlier stops the work before the expander is
                        // built. One that arrives during expansion is caught by isCancelled below.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                            return;
                        }
                        else
                            if (loadedPlaylist != null)
                            {
                                Resources
                                    resources = getResources();

                                if (resources != null)
                                {
                                    // Kept in a field so onStartCommand and onDestroy can cancel
                                    // it from the main thread.
                                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                                    if (playlistExpander != null)
                                    {
                                        playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                                        String[]
                                            files = resources.getStringArray(filesResId),
                                            titles = resources.getStringArray(titlesResId),
                                            descriptions = resources.getStringArray(descriptionsResId),
                                            trackTypes = resources.getStringArray(trackTypesResId);

                                        // Carry the loaded playlist's settings over to the expander.
                                        playlistExpander.language = loadedPlaylist.language;
                                        playlistExpander.path = loadedPlaylist.folder;

                                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }

                        // Cancellation wins over a result, so a playlist finished just as the
                        // cancel arrived is discarded.
                        if (playlistExpander != null && playlistExpander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else if (playlist != null)
                        {
                            // EXPANDED is set before AudioService is notified and the broadcast is
                            // sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            Intent
                                broadcast;

                            AudioService.onPlaylistExpanded(loadedPlaylist);

                            if (playlist != null)
                            {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Later ACTION_SAVE and ACTION_EXPAND intents now work on the
                                // expanded playlist.
                                Audio73112_PlaylistManager.loadedPlaylist   = playlist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving moves status on to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        // No playlist has been loaded, so no ID can be reported.
                        setStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action))
                    {
                        // Saves the shared playlist; if none was loaded, savePlaylist reports
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(
                            loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else
                        if (ACTION_CANCEL.equals(action))
                        {
                            // Cancelling is handled in onStartCommand().
                        }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String
                action = intent.getAction();

            // The Intent was to cancel loading/expanding.
            if (ACTION_CANCEL. equals(action))
            {
                // Never reset; a start after the service is destroyed gets a new instance with
                // this false.
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stops the service whether or not other intents are queued; IntentService drops
                // queued intents when it is destroyed.
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent; a cancel intent is queued too and does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
