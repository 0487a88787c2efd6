/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a larger playlist from four string-array resources with
 * a PlaylistExpander, and SAVE and save-after-expand go through savePlaylist. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, which readStatus and
 * the isXxx helpers read for other components. The static loadedPlaylist holds the last loaded,
 * expanded or set playlist, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL
 * is caught in onStartCommand on the main thread and flags the running loader or expander, which
 * onHandleIntent checks once the work returns.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73107_PlaylistManager extends IntentService {
	/**
	 * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
	 */
	private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73107.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this process get them.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * FILENAME, PLAYLIST_ID and STATUS also appear on outgoing broadcasts; the rest are request
	 * extras.
	 */
	private static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file name is the action prefix with its trailing dot removed.
	 */
	private static final String SHARED_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
	/**
	 * These are volatile because onStartCommand and onDestroy on the main thread read or change
	 * them while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives each service instance; EXPAND and SAVE act on whatever LOAD or
     * setCurrentPlaylist left here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand; nothing in this class clears it.
     */
    private volatile boolean cancelled;

    public Audio73107_PlaylistManager() {
        super("Audio73107_PlaylistManager");
    }

    /**
     * Creates an intent that, when started, loads a playlist.
     *
     * @see IntentService
     * @return An Intent for starting this IntentService to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
        // gets one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

	/**
	 * Called by onHandleIntent().
	 * 
	 * @return loaded Playlist, else null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in the field so onStartCommand and onDestroy can mark it cancelled
		// while load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// Age is measured from when this request started, not from when loading finished.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			boolean success = !loader.isCancelled() && !loader.isFailed();
			if (!success) {
				return null;
			}

			// With maxAgeMillis 86400000 and a loader timestamp 90000000 ms before startTime, age
			// 90000000 exceeds the limit, so status becomes STALE and null returns; a timestamp
			// after startTime gives a negative age and is also STALE.
			long age = startTime - loader.timestamp;
			if (maxAgeMillis > 0  && 
					(age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// loadedPlaylist is not set here; onHandleIntent sets it just before the LOADED
			// broadcast.
			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// yield NOT_FOUND rather than ERROR_LOADING; in both cases null is returned.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Lets other components see the worker's progress; UNKNOWN when setStatus has never stored a
	 * value.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS) ? 
				PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}

	/**
	 * Supplies the playlist that later EXPAND or SAVE intents work on, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
	 * error broadcast; an IOException from save ends the same way, while success sets SAVED,
	 * broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader is replaced by one wrapping this playlist; onDestroy leaves it running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Only send this broadcast if successful:
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus right afterwards sees the
	 * new value; the field copy is what broadcasts report.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = 
				getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so each caller runs setStatus before this to report
	 * the right outcome.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * With EXPANDING counted in both this and isSavingOrExpanding, a true result from either can
	 * mean an expand is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// isLoadingOrExpanding and isSavingOrExpanding both count EXPANDING as busy.
		return status.equals(PlaylistStatus.LOADING) || 
				status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status.equals(PlaylistStatus.SAVING) || 
				status.equals(PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist goes through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Destroying the service cancels a pending or running load but leaves a save running,
    	// since SAVING status excludes it.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

        super.onDestroy();
    }

    /**
     * Called <b>only</b> in response to an (re)-start of this IntentService.
     * <p>
     * It sets the state of the playlist to LOADING, LOADED, etc., as soon as 
     * the intent is received and processed, but before notifying the UI with 
     * a broadcast intent that a playlist has been loaded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored.
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		// LOADING is stored before the filename check, so a missing or empty filename moves it
    		// straight to ERROR_LOADING.
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
    		final long maxAgeMillis = 
    				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

            if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
    			return;
			}
    		
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loading because CANCEL flags arrive from the main thread during the
			// work; a cancel wins over any result, including a loaded playlist, and the expander
			// check also covers an expander left by an earlier EXPAND.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
    		// The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as STALE,
    		// NOT_FOUND or ERROR_LOADING.
    		if (playlist == null) {
    			Intent notLoadedIntent = new Intent();
    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(notLoadedIntent);
    			return;
    		}

            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers that call getCurrentPlaylist get the new
                // playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
			}
    		
    	} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String filename;
			// EXPAND needs an earlier LOAD or setCurrentPlaylist; without one it ends with
			// ERROR_EXPANDING.
			Playlist sourcePlaylist = loadedPlaylist;
            String sourcePlaylistId;
			if (sourcePlaylist != null) {
				sourcePlaylistId = sourcePlaylist.id;
			} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
                return;
            }

            // These ids default to 0 when absent, so a caller must supply all four for
            // getStringArray to find the arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a null filename with the flag set still reaches
			// savePlaylist, which then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    		Playlist playlist;
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
    			Resources resources = getResources();
    			if (resources != null) {
    				// The expander takes the source's id, title, owner, author, description and
    				// artwork, then expand combines the four parallel arrays.
    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
    				if (expander != null) {
	    				expander.ownerClassName = sourcePlaylist.ownerClassName;
	    				String[] filenames = resources.getStringArray(filesResId);
	    				String[] titles = resources.getStringArray(titlesResId);
	    				String[] descriptions = resources.getStringArray(descriptionsResId);
	    				String[] trackTypes = resources.getStringArray(trackTypesResId);
	    				expander.author = sourcePlaylist.author;
	    				expander.description = sourcePlaylist.description;
						expander.artwork = sourcePlaylist.artwork;
	    				playlist = expander
	    						.expand(filenames, titles, descriptions, trackTypes)
	    						.build();
    				} else {
    					playlist = null;
    				}
    			} else {
    				playlist = null;
    			}
    		} else {
    			playlist = null;
    		}

			// A CANCEL received while expand ran is seen here and reported instead of the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
    		
			if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the source playlist, while loadedPlaylist is then
                // replaced by the expanded one, so a later SAVE writes the expanded playlist.
                AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}

				// Saving runs after the EXPANDED broadcast, moving status on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
    		} else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
            }
    	} else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds; if nothing was loaded or set, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
    	}
    }
    
    /**
     * Handles ACTION_CANCEL as soon as it is received, before the intent is 
     * queued for onHandleIntent(), so that the currently running operation 
     * can be cancelled and the service stopped.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread even while onHandleIntent is busy on the worker, which is
    	// why cancelling cannot wait in the queue.
    	if (intent != null) {
	    	String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	        	if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	               expander.cancel();
	            }
	            // The super call below still queues the CANCEL intent, which onHandleIntent
	            // ignores if it reaches it.
	            stopSelf();
	    	}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
