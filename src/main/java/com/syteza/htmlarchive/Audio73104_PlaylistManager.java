/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static helpers can read progress from other components
 * without a reference to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so EXPAND has nothing to work on until a LOAD or
 * setCurrentPlaylist has filled it. CANCEL is handled in onStartCommand on the main thread, where
 * it flags the running loader or expander instead of waiting in the queue behind them.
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
public class Audio73104_PlaylistManager extends IntentService {
	/**
	 * Action names share getActionPrefix(), the same prefix that, with its last character removed,
	 * names the preferences file; the extra keys below use a fixed prefix of their own.
	 */
	private static final String ACTION_LOAD = Audio73104_PlaylistManager.getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audio73104_PlaylistManager.getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audio73104_PlaylistManager.getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audio73104_PlaylistManager.getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = Audio73104_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio73104_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio73104_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Audio73104_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio73104_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
	private static final String KEY_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	private static final String KEY_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String KEY_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String KEY_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
	private static final String KEY_FILES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Key of the status in the shared preferences.
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so the cached playlist outlives this service instance, which the IntentService stops
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Assigned in onCreate; every broadcast depends on it being set before onHandleIntent runs.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster = null;
	
	/**
	 * Intent creator to load a playlist. The playlist is loaded from
	 * persistent storage without any limit on its age.
	 * @param filename the filename of the playlist to load.
	 * @return the created Intent object.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73104_PlaylistManager.class);
		
		intent.putExtra(KEY_FILENAME, filename);
		// The cast stores a long extra; getLongExtra would ignore an int and fall back to its
		// default. A value of 0 makes maxAgeMillisecs > 0 false, so the age check is skipped.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
	/**
	 * Attempts to load the playlist from the given file.
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMillisecs the maximum age of the playlist, or 0 for no limit.
	 * @return a Playlist object, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		boolean isEmpty = false;
		boolean isStale = false;
		
		// Stored in the field so that onStartCommand and onDestroy can reach the loader that is
		// running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);
				// On a cancelled or failed load nothing is set here, and the status stays LOADING
				// as the caller set it.
				isEmpty = (loader.isCancelled() || loader.isFailed());
				
				if (!isEmpty) {
					long age = (currentTimeMillis - loader.timestamp);
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, age
					// 90000000 exceeds the limit and the playlist is stale; a negative age, from a
					// timestamp in the future, is stale too.
					isStale = ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs));
					
					if (isStale)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fne) {
				// This catch has to come before the IOException one because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null for stale, not found, error, cancelled or failed loads.
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// The regex ".$" strips the trailing dot from the prefix; the file name must match the one
		// setStatus writes to.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(Audio73104_PlaylistManager.getActionPrefix().replaceFirst(".$", ""), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
        	if (sharedPrefs.contains(PREF_KEY_STATUS)) {
        		String playlistStatusString = sharedPrefs.getString(PREF_KEY_STATUS, playlistStatus.name());
        		// valueOf throws on a name that is not a constant, but setStatus only ever stores
        		// name().
        		playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
        	}
        }
		
		return playlistStatus;
	}
	
	public static String getActionPrefix() {
		return "com.syteza.twiy6.Audio73104.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to persistent storage.
	 * @param playlist the playlist to be saved.
	 * @param filename the filename of the playlist to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected; broadcastError then leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// This replaces the loader field, so a CANCEL during the save reaches this loader,
			// while onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(KEY_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads status.name() for its STATUS
		// extra.
		this.status = status;
		
		SharedPreferences sharedPrefs = this.getSharedPreferences(Audio73104_PlaylistManager.getActionPrefix().replaceFirst(".$", ""), Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				
				// commit writes synchronously, so the new status can be read through readStatus
				// once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell which step failed or was cancelled.
		intent.putExtra(KEY_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(KEY_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers report the last status written to preferences, which remains after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) { 
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlstStatus = readStatus(contextWrapper);
		return (playlstStatus == PlaylistStatus.LOADING || playlstStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlstStatus = readStatus(contextWrapper);
		return (playlstStatus == PlaylistStatus.SAVING || playlstStatus == PlaylistStatus.EXPANDING);
	}
	
    public Audio73104_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio73104_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// If the service is called to cancel, then this service will cancel current loading or expanding processes.
    	if (intent != null) {
	    	String action = intent.getAction();
	    	// Runs on the main thread, so it can reach work that is still running in
	    	// onHandleIntent.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	    		stopSelf();
	    	}
    	}
    	
    	// super still queues the CANCEL intent, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled, so a save that is under way can finish.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null) {
				boolean isTryingLoad = (this.loader.isPending() || this.loader.isRunning());
				if (isTryingLoad)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null) {
			boolean isTryingExpand = (this.expander.isPending() || this.expander.isRunning());
			if (isTryingExpand)
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.ContextWrapper#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so an empty filename moves
				// straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(KEY_FILENAME);
				
				// First, try loading the playlist from persistent storage.
				long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast rather than NOT_LOADED.
				if (cancelled 
						|| ((loader != null) && (loader.isCancelled())) 
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader failed or was cancelled without this check seeing it.
					broadcastIntent.putExtra(KEY_STATUS, status.name());
					broadcastIntent.putExtra(KEY_FILENAME, filename);
					
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// If successful, then return with this playlist. 
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Cache the playlist in memory.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(KEY_FILENAME, filename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// First, expand the playlist so that it is useable.
				Playlist newPlaylist = null;

				// Takes a snapshot of the static cache; the id is kept so the later broadcasts can
				// name it.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				
				// All four resource ids must be supplied, because getStringArray throws for an id
				// that does not exist, such as the default 0.
				int files = intent.getIntExtra(KEY_FILES_RES_ID, 0);
				int titles = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
				int descriptions = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
				int trackTypes = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(KEY_FILENAME);
				
				// A null filename passes this test, since "".equals(null) is false; if saving is
				// requested, savePlaylist then rejects the filename with ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
				
				// A CANCEL that came earlier stops the request before any expanding starts.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else {
					if (unexpandedPlaylist != null) {
						Resources rs = getResources();
						if (rs != null) {
							// Stored in the field so that a CANCEL can call expander.cancel()
							// while expand runs.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							
							if (expander != null) {
								expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								String[] filesArray = rs.getStringArray(files);
								String[] titlesArray = rs.getStringArray(titles);
								String[] descriptionsArray = rs.getStringArray(descriptions);
								String[] trackTypesArray = rs.getStringArray(trackTypes);
								
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								
								expander.artwork = unexpandedPlaylist.artwork;
								
								newPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				
				// A cancel seen after expanding wins over a built playlist, and the result is
				// dropped without being cached.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, unexpandedPlaylistId);
					
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the playlist as it was before expanding, and is called
					// before the cache is replaced.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Cache the playlist in memory.
						currentPlaylist = newPlaylist;

						broadcastIntent.putExtra(KEY_PLAYLIST_ID, newPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Save the playlist in the background if desired.
					if (savePlaylist) {
						// The save runs on this worker thread after the EXPANDED broadcast, so the
						// status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, unexpandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(KEY_FILENAME);

				// Saves whatever is cached in memory; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
}
