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

public class Audio73097_PlaylistManager  extends IntentService {


    public Audio73097_PlaylistManager() {
        super("Audio73097_PlaylistManager");
    }
	
	// Preference file name
	static final String PLAYLIST_MANAGER = "com.syteza.twiy6.Audio73097.PlaylistManager";
	
	// Action prefix
	static final String ACTION_PREFIX =
		"com.syteza.twiy6.Audio73097.PlaylistManager.";	

	// File handler used for loading and saving
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander for the current playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// Current Playlist
	private static Playlist currentPlaylist;
	
	// Default age for loading
	static final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 1000*60*60*24*1; // 1 day

	// Intents
	static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";	
	static final String ACTION_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_FILENAME =
		"com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
		"com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";	
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
		"com.syteza.twiy6.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID =
		"com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	
	// Current Status
	private static final String STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// For broadcasting events
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that loads the given file regardless of its age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only applies it when
		// maxAgeMillis is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Handles various intents. The ACTION parameter specifies
	 * the type of intent to handle.
	 */
	
	@Override
    protected void onHandleIntent(Intent intent) {
		// Handles the intent
		if (intent != null) {
			// Figures out what to do.  
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Sets the status to Loading
				setStatus(PlaylistStatus.LOADING);
				
				// Reads the file name and the maximum age
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day (86,400,000 ms). A value of 0 or below skips
				// the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// CANCEL is handled in onStartCommand on another thread while this load runs,
					// so all three cancel sources are checked here. The expander may still be left
					// over from an earlier EXPAND intent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Sends a broadcast
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is static, so it outlives this service instance for as long
					// as the process lives and is shared with setCurrentPlaylist.
					currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// For a null playlist the status explains why: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING if open reported failure without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}

		    } else if (ACTION_EXPAND.equals(action)) {
		    	
		    	// Sets the status to Expanding
				setStatus(PlaylistStatus.EXPANDING);

	    		// Uses the current playlist
				Playlist playlist = null;
				// Read the static field once, so setCurrentPlaylist from another thread cannot
				// swap it during expansion.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String unexpandedPlaylistId = unexpandedPlaylist.id;
				// All four ids must be supplied. 0 is not a valid resource id, and getStringArray
				// then throws Resources.NotFoundException, which is not caught here.
				int resIdFiles    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDesc     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTypes    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this check. If saving was requested, savePlaylist
				// then ends in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Tries to expand the playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it from
						// another thread.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							expander.ownerClassName = unexpandedPlaylist.ownerClassName;
							String[] files        = resources.getStringArray(resIdFiles);
							String[] titles       = resources.getStringArray(resIdTitles);
							String[] descriptions = resources.getStringArray(resIdDesc);
							String[] types        = resources.getStringArray(resIdTypes);
							expander.author = unexpandedPlaylist.author;
							expander.copyright = unexpandedPlaylist.copyright;
							expander.description = unexpandedPlaylist.description;
							expander.artwork = unexpandedPlaylist.artwork;											
							playlist = expander.expand(
								files, titles, descriptions, types)
								.build();
						}
					}
				}
				// expand can return after a cancel, so this is checked before any EXPANDED
				// broadcast or save.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;				
				}
				
				// If expanded..
				if (playlist != null) {
							
					// Sets the status
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notifies the audio service and sends a broadcast
					AudioService.onPlaylistExpanded(unexpandedPlaylist);					
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only after expansion succeeds, so a later SAVE writes the
						// expanded playlist.
						currentPlaylist = playlist;
				        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Saves the expanded playlist
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers may already see the
						// status change to SAVING.
						savePlaylist(playlist, filename);
					}
				
				// If not...
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
		    	
		    } else if (ACTION_SAVE.equals(action)) {
		    	
		    	// Sets the status to Saving
				setStatus(PlaylistStatus.SAVING);

	    		// Writes the current playlist to a file
				Playlist playlist = currentPlaylist;			   
			    // With no current playlist, or a missing or empty filename, this ends in
			    // ERROR_SAVING and an error broadcast.
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, filename);				
		    	
		    } else if (ACTION_CANCEL.equals(action)) {
		    	
	    		// Cancelling is handled in onStartCommand
		    }
		}
	}
	
	/**
	 * CANCEL is handled here, before queuing, because onHandleIntent processes intents one at a
	 * time. A queued CANCEL would only arrive after the work it should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later intent handled by this instance sees the cancel.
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
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Playlist loader 
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Creates a new file handler
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
		    // Tries to read the playlist from a file
		    try {
		    	
				// Get current time
				long now = System.currentTimeMillis();
				
				// Read a file
				loader.load(this, filename);
				
				// If the file is not read..
				if (loader.isCancelled() || loader.isFailed()) {
					
					// Just return
					return playlist;
									
				}
				
				// If OK..
				else {
				
					// Check the date of the file
					long timestamp = loader.timestamp;
					// Example: with maxAge 86,400,000 and a file 90,000,000 ms old, the playlist
					// is STALE and null is returned. A negative age means the timestamp is in the
					// future, which is also STALE.
					long cutoffMillisecs = now - timestamp;					
					if (maxAgeMillis > 0
							&& (cutoffMillisecs < 0 || cutoffMillisecs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
							
					// Read
					playlist = loader.getPlaylist(this);
					
					// Sets the status
					setStatus(PlaylistStatus.FRESH);
					
					// Notifies the audio service
					AudioService.onPlaylistLoaded(playlist);					
				}
				
				
			// If the file is not found..
		    } catch (FileNotFoundException e){
		    	setStatus(PlaylistStatus.NOT_FOUND);

			// If something else went wrong..
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
			
		}
		return playlist;
	}
	
	
    /**
	 * Helper method to read the status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(
					sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// The status is persisted, so this reflects the last state written, even by a process that
		// has since ended.
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Called when the service is first created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
        // For broadcasting events
		broadcastManager =
	        LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the loader or expander if the service is terminated.
	 */
	@Override
	public void onDestroy() {
		// If the file is busy and not being saved, cancel it
		if (
			status != PlaylistStatus.SAVING	
			&& loader != null
			&& (loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Stops the expander if it's running
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		
		// Calls the super class method
		super.onDestroy();
	}

	/**
	 * Saves a playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// If not successful...
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// savePlaylist replaces the loader field, so a later CANCEL or onDestroy acts on this
		// writer.
		setStatus(PlaylistStatus.SAVING);
		
		// Creates an object to save the file
		loader = new Playlist.PlaylistLoader(playlist);
		
		// If created...
		if (loader != null) {
			
			// Tries to write the currently loaded or expanded playlist
			try {
				loader.save(this, filename);
				
				// If sucessful...
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);

				// If not even able to save the file...
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		

	}
	
	// Sets the current status
    private void setStatus(PlaylistStatus newStatus) {
		// The field is set first for this instance. commit writes synchronously, so readStatus in
		// other components sees the new value once this returns.
		status = newStatus;				
		SharedPreferences sp = getSharedPreferences(
				PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}		
	}
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status that was just set, so receivers can tell a cancel from an error.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
}
