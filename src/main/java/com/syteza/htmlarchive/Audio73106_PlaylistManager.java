/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The last loaded or expanded
 * playlist is held in a static field, so an expand or save intent works only after a load (or
 * setCurrentPlaylist) has filled it. Every status change is written both to a field and to private
 * shared preferences, which lets the static status helpers answer from any context without a
 * service instance. Cancel intents take effect in onStartCommand, before queueing, by flagging the
 * running loader or expander.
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

/*
 * Uses an IntentService to load and save playlists,
 * and to expand them after they've been loaded.
 */
public class Audio73106_PlaylistManager extends IntentService {

	/*** CONSTANTS ***/

	static final String INTENT_PREFIX = "com.syteza.twiy6.Audio73106.PlaylistManager.";

	static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";

	// input
	static final String ACTION_LOAD   = INTENT_PREFIX+"action.LOAD";
	static final String ACTION_EXPAND = INTENT_PREFIX+"action.EXPAND";
	static final String ACTION_SAVE   = INTENT_PREFIX+"action.SAVE";
	static final String ACTION_CANCEL = INTENT_PREFIX+"action.CANCEL";

	// output
	static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = INTENT_PREFIX+"broadcast.ERROR";

	/* extras:
	 * playlistId
	 * status
	 * filename
	 */

	// extras
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	/*** WORKING DATA ***/

	private static final String PREFS_NAME = "com.syteza.twiy6.Audio73106.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; expand and save both read it.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because these fields are written on the worker thread in onHandleIntent but read
	 * and changed on the main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an instance of this service.
	 */
	public Audio73106_PlaylistManager() {
		super("Audio73106_PlaylistManager");
	}

	/**
	 * Used to create the intent to load a playlist externally.
	 * @param context the context to pass to the intent
	 * @param filename if non-null, try to load the specified playlist
	 * @return an intent to load the specified playlist in this service
	 */
	static Intent
	createLoadIntent( Context context, String filename ) {
		// The explicit class makes the intent start this service; a max age of 0 makes
		// loadPlaylist skip its age check, so the file is used however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73106_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				(long) 0);
		return intent;
	}

	/**
	 * @return the prefix shared by this service's actions and broadcasts
	 */
	public static String
	getActionPrefix() {
		return INTENT_PREFIX;
	}

	/**
	 * Fetches the status of the service, which should be the same as
	 * the playlist's status.
	 * @param cw the ContextWrapper to use to get the shared preferences
	 * @return the enum value representing the playlist's status
	 */
	static PlaylistStatus
	readStatus( ContextWrapper cw ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value that setStatus stores as the enum's name, so valueOf maps it back to the
		// constant; with no stored value the result stays UNKNOWN.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * True while a load or expansion is under way, judged only by the persisted status rather than
	 * by any live loader.
	 */
	static boolean
	isLoadingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean
	isExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean
	isSavingOrExpanding( ContextWrapper cw ) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// cancel loading
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone during a save, because savePlaylist reuses this field for
			// the saving loader; an expander is cancelled in any state.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// cancel expanding
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void
	onHandleIntent( Intent intent ) {
		Playlist tempPlaylist = null;
		String playlistId = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				tempPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked before the null test because a cancelled load also returns null, and
				// this reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (tempPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
					// ERROR_LOADING, or still LOADING when the loader reports failure without
					// throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (tempPlaylist != null) {
					if (tempPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistId = tempPlaylist.id;
						// Only a successful load replaces the shared playlist; failed or stale
						// loads keep the previous one.
						currentPlaylist = tempPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// These four resource ids pick the parallel string arrays of files, titles,
				// descriptions and track types handed to the expander.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still honours the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				tempPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							expander.ownerClassName = playlist.ownerClassName;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.source = playlist.source;
							expander.path = playlist.folder;
							tempPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand can land while expand runs, so it is checked after
				// expand returns and before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (tempPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the expanded playlist replaces
					// currentPlaylist and before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (tempPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = tempPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// This runs only after the shared playlist has been replaced, so the
						// expanded version is the one saved.
						savePlaylist(tempPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING.
				tempPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(tempPlaylist, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// onStartCommand runs on the main thread as soon as the intent arrives, unlike
		// onHandleIntent, which would wait behind the running job. That lets a cancel interrupt a
		// load or expansion in progress. stopSelf then leads to onDestroy once the queue drains.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}



	/*** CONVENIENCE OPERATIONS ***/

	private Playlist
	loadPlaylist( String filename, long maxAgeMillis ) {
		Playlist result = null;
		try {
			// Assigned to the field before loading so that a cancel arriving meanwhile can mark
			// this loader.
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// cancelled
				} else if (loader.isFailed()) {
					// failed
				} else {
					// Example: now = 10,000, timestamp = 4,000, so age = 6,000, which is within a
					// one-day limit and the playlist is FRESH. A timestamp later than now gives a
					// negative age, which counts as STALE unless the limit is 0 or less.
					long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	private void
	savePlaylist( Playlist playlist, String filename ) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader for writing and replaces the loader field, so a cancel
		// during the save marks this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void
	setStatus( PlaylistStatus status ) {
		// The field feeds EXTRA_STATUS in the broadcasts, and the preference feeds readStatus;
		// both are updated together so they agree.
		this.status = status;
		SharedPreferences prefsPrivate = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefsPrivate != null) {
			SharedPreferences.Editor prefPrivateEdit = prefsPrivate.edit();
			if (prefPrivateEdit != null) {
				prefPrivateEdit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value as soon as this returns.
				prefPrivateEdit.commit();
			}
		}
	}

	private void
	broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the error status before calling this, as
		// every caller in this class does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
