/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single current playlist kept in a static field that other code reads and replaces
 * through getCurrentPlaylist and setCurrentPlaylist. Each step records a PlaylistStatus both in
 * memory and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can
 * check progress from any ContextWrapper without the service instance. Results go out as local
 * broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status name. Cancel
 * requests are caught in onStartCommand on the main thread and reach the worker through volatile
 * fields, which the worker checks after loading or expanding.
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

public class Audio73105_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below starts with this prefix, and getActionPrefix exposes
     * it so receivers can match on it.
     */
    private static final String ACTION_PREFIX          = "com.syteza.twiy6.Audio73105.PlaylistManager.";
    /**
     * The status is stored in this preferences file under STATUS as a PlaylistStatus name, written
     * by setStatus and parsed back by readStatus.
     */
    private static final String SHARED_PREFS_NAME      = "com.syteza.twiy6.Audio73105.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS= "STATUS";
    private static final String ACTION_LOAD            = "com.syteza.twiy6.Audio73105.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND          = "com.syteza.twiy6.Audio73105.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE            = "com.syteza.twiy6.Audio73105.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL          = "com.syteza.twiy6.Audio73105.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED     = "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR              = "com.syteza.twiy6.Audio73105.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME              = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID              = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                   = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID            = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANSION    = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; LOAD replaces it, EXPAND reads and then
     * replaces it, and SAVE writes out whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; setStatus keeps it in step with the persisted
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true by a CANCEL on the main thread and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader and expander of the work in progress so a CANCEL or onDestroy on the main
     * thread can stop them; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    public Audio73105_PlaylistManager() {
        super("Audio73105_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; being static, it lets any component poll
     * progress without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // reads the last playlist status persisted to SharedPreferences
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String status = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // note that valueOf() throws an IllegalArgumentException for an unknown value
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio73105_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // we pass maxAgeMillis of 0 to make sure it loads successfully no matter how stale it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These checks read the persisted status, so they reflect the latest setStatus call made by
     * any instance of the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
	public void onCreate() {
    	super.onCreate();

        // Needed before any intent is handled, since every result, success or failure, is sent
        // through this broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
    @Override public void onDestroy() {
    	// we force-kill any operation on the loader and the expander
    	if(status != PlaylistStatus.SAVING) {
        	if(loader != null) {
        		if(loader.isPending() || loader.isRunning()) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // forcibly cancel loading
        		}
        	}
    	}
    	
        if(builder != null) {
        	if(builder.isPending() || builder.isRunning()) {
        		builder.cancel(); // forcibly cancel expansion
        	}
        }

    	super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day, 24*60*60*1000 =
                // 86,400,000 ms; createLoadIntent passes 0, which switches the age check in
                // loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A CANCEL arriving during load sets these flags, so the loaded playlist is
                // dropped and never becomes current.
                if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                    return;
                }
                // Null means loadPlaylist left a status such as STALE, NOT_FOUND or ERROR_LOADING;
                // this case goes out as PLAYLIST_NOT_LOADED rather than as an error broadcast.
                if(newPlaylist == null) {
                    // broadcast that the playlist could not be loaded
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedBroadcast);
                    return;
                }
                if(newPlaylist != null) {
                    setCurrentPlaylist(newPlaylist);
                    // broadcast that the playlist has loaded
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(loadedBroadcast);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                // Expansion builds on the current playlist, so with nothing loaded it stops with
                // ERROR_EXPANDING.
                if(oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // fetch our extras from the intent...
                final String oldPlaylistId = oldPlaylist.id;
                // Each of these extras must name a string array resource; a missing extra gives 0,
                // which getStringArray cannot resolve and answers with
                // Resources.NotFoundException.
                final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when saving is requested; savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false));
                // Checked before building, so a CANCEL that arrived while earlier work ran skips
                // the expansion entirely.
                if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylistId);
                    return;
                }
                else {
                	if(oldPlaylist != null) {
                		Resources resources = getResources();
                		if(resources != null) {
                            // Stored in the field before expand() runs so that a CANCEL or
                            // onDestroy on the main thread can reach it through builder.cancel().
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            // build the new playlist
                            if(builder != null) {
                                builder.ownerClassName = oldPlaylist.ownerClassName;
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                builder.description = oldPlaylist.description;
                                builder.artwork = oldPlaylist.artwork;
                                builder.source = oldPlaylist.source;
                                // The expanded playlist keeps the old id and name along with the
                                // old description, artwork and source.
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                		}
                	}
                }
            	// Catches a cancel that arrived during expand(); the result is dropped and the old
            	// playlist stays current.
            	if(builder != null && builder.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, oldPlaylistId);
                    return;
                }
                if(newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the old playlist before it is replaced, while getCurrentPlaylist
                    // still returns it.
                    AudioService.onPlaylistExpanded(oldPlaylist);
					// now, we can re-assign the new current playlist
					setCurrentPlaylist(newPlaylist);

					// broadcast that the playlist has been expanded
					if(newPlaylist != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(expandedBroadcast);
					}
                    // save the new playlist
                    if(saveAfterExpansion) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast that the playlist could not be expanded
                    broadcastError(null, oldPlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may be one
                // loaded or expanded by an intent queued earlier.
                savePlaylist(playlist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
            	// do nothing... onStartCommand handles the intent
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with the status still LOADING, leaving
                // onHandleIntent to decide what to report.
                if(loader.isCancelled() || loader.isFailed()) return null;
                // Example: with maxAgeMillis 86,400,000 and a file written 90,000,000 ms before
                // now, the age is over the limit and the file is STALE; a timestamp later than now
                // gives a negative age and is refused too.
                long loaderAge = now - loader.timestamp;
                if(maxAgeMillis > 0L && (loaderAge < 0L || loaderAge > maxAgeMillis)) {
                    // don't load a too-old file 
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for a
                // cancel and makes it current.
                AudioService.onPlaylistLoaded(newPlaylist);

                return newPlaylist;
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a fresh loader used for writing and keeps it in the field that
            // onDestroy inspects.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
                // broadcast that the playlist has been saved
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(savedBroadcast);
            }
        }
    }

    // keeps the status in memory and persists it so that readStatus() can see it
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if(edit != null) {
                edit.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on to broadcast or to the next step.
                edit.commit();
            }
        }
    }
    
    /**
     * Sends the status field as it is at this moment, which is why each caller sets its failure
     * status first; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast an error together with the current status
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorBroadcast);
    }

    /**
     * IntentService runs intents one by one on its worker thread, so a CANCEL queued behind a
     * running load or expansion would wait; handling it here on the main thread flags the running
     * work at once.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
        	final String action = intent.getAction();
        	if(ACTION_CANCEL.equals(action)) {
        		// flag the cancellation for the worker thread
	            cancelled = true;
	        	if(loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // forcibly cancel loading
	        	}
	            if(builder != null) {
	            	builder.cancel(); // forcibly cancel expansion
	        	}

	            // stop service
	            stopSelf();
        	}
        }
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
}
