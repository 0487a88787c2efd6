/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status. A
 * load reads a file through a Playlist.PlaylistLoader and rejects the result when it is older than
 * an allowed age. An expand builds a fuller playlist from four string-array resources with a
 * Playlist.PlaylistExpander, and a save writes the current playlist back through a loader. A
 * static current playlist links these steps: expand and save act on whatever the last successful
 * load or expand stored, and both report an error if nothing was stored. Each setStatus call also
 * writes the status to shared preferences so static helpers can query progress from any Context,
 * while a cancel intent takes effect at once in onStartCommand instead of waiting in the queue.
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

public class Audio73111_PlaylistManager extends IntentService
{
    public final static String ACTION_PREFIX = "com.syteza.twiy6.Audio73111.PlaylistManager.";
    public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL_PLAYLIST_ACTIVITY = ACTION_PREFIX + "action.CANCEL";
    
    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public final static String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public final static String SHARED_PREF_NAME = "com.syteza.twiy6.Audio73111.PlaylistManager";
    public final static String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Last status set by this instance. broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS, and onDestroy checks it. It is volatile because the main thread reads it
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save now running. It is volatile because onStartCommand and onDestroy,
     * on the main thread, mark it cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent. It is checked after a load finishes and before an expand
     * starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors. LOAD and EXPAND store into it, and EXPAND and SAVE read from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent for loading a playlist from a file.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // A max age of 0 turns off the stale check in loadPlaylist, so a file of any age is
        // accepted. Without this extra the worker would apply a one-day limit.
        Intent intent = new Intent(Audio73111_PlaylistManager.ACTION_LOAD_PLAYLIST, null, 
                context, Audio73111_PlaylistManager.class);
        intent.putExtra(Audio73111_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio73111_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audio73111_PlaylistManager()
    {
        super("Audio73111_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone while status is SAVING, so tearing down the service does not
        // mark a write in progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;                
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) 
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request as soon as it arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. A queued cancel would only be
        // seen after the current job ends, so the flags are set here, where the busy worker can
        // observe them. The intent is still passed to super and queued, but onHandleIntent does
        // nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_ACTIVITY.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Executes on a worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        
        // LOAD
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            Intent resultIntent;
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            // day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // The cancel test comes before the null test. A cancelled load therefore reports
            // CANCELLED_LOADING through the error broadcast instead of sending
            // PLAYLIST_NOT_LOADED.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    resultIntent = new Intent();
                    resultIntent.setAction(Audio73111_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Keep the playlist for later actions.
                    setCurrentPlaylist(playlist);
                    resultIntent.putExtra(Audio73111_PlaylistManager.EXTRA_FILENAME, 
                            filename);
                    resultIntent.putExtra(Audio73111_PlaylistManager.EXTRA_PLAYLIST_ID, 
                            playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                // EXTRA_STATUS tells receivers why the load failed. It is NOT_FOUND, STALE or
                // ERROR_LOADING as set by loadPlaylist, or still LOADING when the loader ended
                // failed without throwing.
                resultIntent = new Intent();
                resultIntent.setAction(Audio73111_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(Audio73111_PlaylistManager.EXTRA_STATUS, status.name());
                resultIntent.putExtra(Audio73111_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            }

        // EXPAND
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist prototypePlaylist = getCurrentPlaylist();
            String playlistId = null;
            if (prototypePlaylist != null) {
                playlistId = prototypePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A missing id reads as 0. All four ids are passed straight to getStringArray, so
            // callers must supply each of them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename makes the first test true, so saving can be requested with no name.
            // savePlaylist then sets ERROR_SAVING and broadcasts an error.
            boolean save = (!"".equals(filename) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, prototypePlaylist.id);
                return;
            } else if (prototypePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(prototypePlaylist.id, 
                            prototypePlaylist.title);
                    if (expander != null) {
                        expander.ownerClassName = prototypePlaylist.ownerClassName;
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] types = resources.getStringArray(typesResId);
                        expander.description = prototypePlaylist.description;
                        expander.category = prototypePlaylist.category;
                        expander.source = prototypePlaylist.source;
                        expander.artwork = prototypePlaylist.artwork;
                        expandedPlaylist = 
                                expander.expand(files, titles, descriptions, types).build();
                    }
                }
            } 
            // A cancel during expand or build discards any result that was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The expanded playlist replaces the current one only on success. After a failure or a
            // cancel, a later SAVE still sees the prototype.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(prototypePlaylist);
                if (expandedPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Audio73111_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Keep the playlist for later actions.
                    setCurrentPlaylist(expandedPlaylist);
                    resultIntent.putExtra(Audio73111_PlaylistManager.EXTRA_PLAYLIST_ID, 
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                // The save runs in the same worker call after the expanded broadcast, so listeners
                // receive PLAYLIST_EXPANDED before the save outcome.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        // SAVE
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // SAVING is set before savePlaylist so that onDestroy will not cancel the loader this
            // save creates.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            
        // CANCEL PLAYLIST ACTIVITY
        } else if (ACTION_CANCEL_PLAYLIST_ACTIVITY.equals(action)) {
            // Handled in onStartCommand.

        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREF_NAME, 
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(
                        SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * @return True if the service is currently expanding the current Playlist.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if the status is LOADING or EXPANDING, else false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audio73111_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
        // filename, when not null, in the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            // A failure of save that throws IOException or a subclass skips the SAVED broadcast
            // and goes to the catch below.
            storage.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        
        // Make the PlaylistLoader.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return null;
        }
        try {
            // begin is taken before the load, so the time spent reading the file does not count
            // toward the playlist's age.
            long begin = System.currentTimeMillis();
            
            storage.load(this, filename);
            if (storage.isCancelled() || storage.isFailed()) {
                return null;
            }
            long ageMillis = begin - storage.timestamp;
            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before begin,
            // ageMillis is 90,000,000, which exceeds the limit, so status becomes STALE and null
            // is returned. A timestamp later than begin gives a negative age and is also stale. A
            // maxAgeMillis of 0 skips the check.
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
    
            playlist = storage.getPlaylist(this);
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
    
    private void setStatus(final PlaylistStatus status)
    {
        // The field is set first so that broadcasts built next on this thread carry the new
        // status. commit writes synchronously, so readStatus called after this returns sees the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        // The status extra comes from the field, so callers set the error status before calling
        // this.
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio73111_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio73111_PlaylistManager.EXTRA_STATUS, 
                status.name());
        if (filename != null) 
            errorIntent.putExtra(Audio73111_PlaylistManager.EXTRA_FILENAME, 
                    filename);
        if (playlistId != null) 
            errorIntent.putExtra(Audio73111_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
