/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, on the main thread, in onStartCommand. A load reads a file
 * through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from string-array resources through
 * Playlist.PlaylistExpander and replaces currentPlaylist, and a save writes currentPlaylist back
 * through a loader. Each step records a PlaylistStatus with setStatus, which also persists it so
 * the static readStatus helpers can report it to other components, and each result goes out as a
 * local broadcast carrying a filename, playlist id or status name.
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

public class Audio73110_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread; broadcastError also reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus          status     = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save; onStartCommand and onDestroy reach the loader in flight
     * through this field to cancel it.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;

    /**
     * Assigned in the expand branch, but the load branch's cancel check also consults it, so an
     * expander left from an earlier expand counts there too.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it is shared across service instances and with callers of setCurrentPlaylist and
     * getCurrentPlaylist; loading and expanding replace it, saving reads it.
     */
    private static Playlist currentPlaylist;                                      ///< Playlist to save, expand
                                                                                   ///< or currently playing.

    /* Intent Actions */
    private static final String              ACTION_LOAD = "com.syteza.twiy6.Audio73110.PlaylistManager.action.LOAD";
    private static final String              ACTION_EXPAND = "com.syteza.twiy6.Audio73110.PlaylistManager.action.EXPAND";
    private static final String              ACTION_SAVE = "com.syteza.twiy6.Audio73110.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while the worker
     * thread is still busy with an earlier request.
     */
    private static final String              ACTION_CANCEL = "com.syteza.twiy6.Audio73110.PlaylistManager.action.CANCEL";

    /* Broadcast Actions */
    protected static final String ACTION_PLAYLIST_LOADED  = "com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends with no playlist and no cancel; carries EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED  = "com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED     = "com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Used for cancels and for load, expand and save errors, and always carries EXTRA_STATUS.
     */
    protected static final String ACTION_ERROR     = "com.syteza.twiy6.Audio73110.PlaylistManager.broadcast.ERROR";

    /* Playlist Id of playlist currently being loaded, expanded or saved. */
    protected static final String EXTRA_PLAYLIST_ID  = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";

    /* Status of current playlist. */
    protected static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";

    /* Data extras. */
    protected static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID  = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID  = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID  = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Name prefix of this service */
    private static final String PREF_NAME = "com.syteza.twiy6.Audio73110.PlaylistManager.";
    public static String getActionPrefix() { return PREF_NAME; }

    /* Shared preferences file holding the status */
    private static final String PREFS_FILE = "com.syteza.twiy6.Audio73110.PlaylistManager";

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so the broadcasting helpers can
     * use it.
     */
    protected LocalBroadcastManager broadcastManager;

    /* Set by a cancel request in onStartCommand. */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio73110_PlaylistManager() {
        super("Audio73110_PlaylistManager");
    }

    /**
     * Create intent asking to load playlist from disk with specified filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;

        result =
            new Intent(ACTION_LOAD, null, context,
                Audio73110_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Load playlist from file from disk. Returns loaded file or null if none
     * loaded.
     * 
     * @param filename Name of file to load from.
     * @param maxAge Maximum tolerable age of file in milliseconds, or 0 if we
     *            don't care about file mod date.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	boolean cancelled;
    	Playlist playlist;
    	long now;
    	PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
    	long age;

    	playlist = null;

    	// A new loader per call, stored in the field before load starts so a cancel from
    	// onStartCommand can reach it.
    	playlistLoader = new Playlist.PlaylistLoader();

    	if (playlistLoader != null) {
        	try {
	    		// Taken before load, so age counts from the start of this call: with maxAge 60000
	    		// and a file stamped 90000 ms before now, age is 90000 and the result is STALE.
	    		now = System.currentTimeMillis();

	    		playlistLoader.load(this, filename);
	
	        	cancelled = playlistLoader.isCancelled();

	        	if (!cancelled) {
	        		// The same flag absorbs isFailed, so a failed load returns null without a
	        		// status change, leaving the LOADING set by onHandleIntent.
	        		cancelled = playlistLoader.isFailed();

	            	if (!cancelled) {
	    				age = now - playlistLoader.timestamp;

		        		// A maxAge of 0 or less skips the check; otherwise age must lie in
		        		// 0..maxAge, so a timestamp later than now also counts as stale.
		        		if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
			        		playlist = playlistLoader.getPlaylist(this);
		
			        		setStatus(PlaylistStatus.FRESH);
			        		// The audio service is told here, before onHandleIntent broadcasts
			        		// PLAYLIST_LOADED.
			        		AudioService.onPlaylistLoaded(playlist);
		        		} else {
		        			setStatus(PlaylistStatus.STALE);
		        		}
	            	}
	        	}
	    	} catch (FileNotFoundException e) {
	    	    // Errors are recorded here and applied once after the try, so status is left
	    	    // untouched when none occurred.
	    	    errorStatus = PlaylistStatus.NOT_FOUND;
	        } catch (IOException e) {
	            e.printStackTrace();
	    	    errorStatus = PlaylistStatus.ERROR_LOADING;
	        }

        	if (errorStatus != PlaylistStatus.UNKNOWN) {
        	    setStatus(errorStatus);
    	    }
    	}

    	return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component and reflects the
     * last value written, even by an earlier instance of this service; a missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences preferences;
        String statusString;
        PlaylistStatus result;

        result = PlaylistStatus.UNKNOWN;

        preferences =
            cw.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if ((preferences != null) && preferences.contains("STATUS")) {
           statusString = preferences.getString("STATUS",
                                                 PlaylistStatus.UNKNOWN.name());

           // setStatus stores enum names, which valueOf maps back to constants.
           result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to file on disk with specified filename.
     * 
     * @param playlist Playlist to save.
     * 
     * @param filename Name of file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Don't save null playlist or assume default name!
        if ((playlist != null) && (filename != null) && ! filename.equals("")) {

            // SAVING is set before writing so isSavingOrExpanding and onDestroy see it; onDestroy
            // then leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
        
            // This loader wraps the given playlist and is kept in the same field a load uses.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
    
            if (playlistLoader != null) {
    	        try
    	        {
    	            playlistLoader.save(this, filename);
    	
    	            // Status is set before the broadcast so a receiver calling readStatus sees
    	            // SAVED.
    	            setStatus(PlaylistStatus.SAVED);
    	
                    Intent intent = new Intent();

                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
    	        }
    	        catch (IOException e)
    	        {
    	            e.printStackTrace();
    	
    	            setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	            broadcastError(filename, null);
    	        }
            }
        } else {
            // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
            // broadcast carrying whatever filename was given.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and its persisted copy in step; commit writes synchronously, so
     * readStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
            getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isExpanding and isSavingOrExpanding, answers from the persisted status rather than from
     * a live service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status;

        status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status;

        status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way; a
        // pending or running expander is cancelled in any case.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shadows the field and combines it with the loader's and expander's own flags.
        boolean cancelled;
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0; the 86400000 ms default applies only to
                // intents built without this extra.
                final long expiryAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if ((filename != null) && ! filename.equals("")) {
                	playlist = loadPlaylist(filename, expiryAge);
            	
                	cancelled = this.cancelled;
            	
                    // A cancel from any of the three sources counts, even one arriving after the
                    // loader finished, in which case a loaded playlist is reported as cancelled
                    // and currentPlaylist is left unchanged.
                    if (!cancelled && (playlistLoader != null)) {
            			cancelled = playlistLoader.isCancelled();
                    }

                    if (!cancelled && (playlistExpander != null)) {
            			cancelled = playlistExpander.isCancelled();
                    }

                    if (cancelled) {
    	                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    	                broadcastError(filename, null);
                    } else if ((playlist != null)) {
                    	if (playlist != null) {
	                        Intent broadcastIntent = new Intent();

	                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        // currentPlaylist is replaced before the broadcast goes out, so
	                        // receivers calling getCurrentPlaylist get the new playlist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
	                                                 playlist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                        Intent broadcastIntent;

	                    broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        broadcastIntent.putExtra(EXTRA_STATUS,
                                                  status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
    	            this.setStatus(PlaylistStatus.ERROR_LOADING);
    	            broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);

            	// Expansion works from currentPlaylist; a null one gives ERROR_EXPANDING with no
            	// id.
            	playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                	
                	// Each resource id defaults to 0 when its extra is missing.
                	int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null one still passes this test and
                    // is then turned away by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false));
                    Playlist newPlaylist = null;

                    // The cancel flag is checked before any work; if set, the error goes out with
                    // the old playlist id and expansion is skipped.
                    cancelled = this.cancelled;

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                
                            if (resources != null) {
                                playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                                                  playlist.title);

                                if (playlistExpander != null) {
                                    // Metadata is copied from the current playlist onto the
                                    // expander before expand and build run.
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    String[] files =
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                        resources
                                            .getStringArray(trackTypesResId);

                                    playlistExpander.description =
                                        playlist.description;
                                    playlistExpander.category =
                                        playlist.category;
                                    playlistExpander.author =
                                        playlist.author;
                                    playlistExpander.language =
                                        playlist.language;

                                    // expand takes the four arrays in this order, and build
                                    // returns the playlist that replaces currentPlaylist on
                                    // success.
                                    newPlaylist =
                                        playlistExpander
                                            .expand(files, titles,
                                                                     descriptions,
                                                                     trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    if (cancelled) {
                        // A cancel seen before expand was already reported above.
                    } else if ((playlistExpander != null) &&
                               playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // The audio service gets the playlist that was expanded from, before
                        // currentPlaylist switches to the new one.
                        AudioService.onPlaylistExpanded(playlist);

                    	if (newPlaylist != null) {
	                        Intent broadcastIntent = new Intent();

	                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                        currentPlaylist = newPlaylist;
	                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     newPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
                    	}

                    	// A save here can move status on from EXPANDED to SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                    	}
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

            	// savePlaylist sets SAVING again itself and saves currentPlaylist, whatever was
            	// last loaded, expanded or set.
            	this.setStatus(PlaylistStatus.SAVING);

            	playlist = currentPlaylist;

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy and its cleanup.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
