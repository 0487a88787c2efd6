/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. It also persists a status value in shared
 * preferences, so the static helpers can answer from other components even when the service is not
 * running. A load reads a file through Playlist.PlaylistLoader, checks its age and stores the
 * result in the static currentPlaylist. Expand and save then work from that field, so they depend
 * on a prior successful load or a call to setCurrentPlaylist. A cancel request is caught in
 * onStartCommand on the main thread, which sets a flag and cancels whichever loader or expander is
 * active.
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

public class Audio73099_PlaylistManager extends IntentService
{
	/**
	 * Each action string selects a branch in onHandleIntent; ACTION_CANCEL is also checked in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.syteza.twiy6.Audio73099.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.syteza.twiy6.Audio73099.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.syteza.twiy6.Audio73099.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.syteza.twiy6.Audio73099.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of the four string arrays that the expand branch reads; each defaults to 0 when
	 * the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";	public static final String EXTRA_TITLES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less disables the age check; when the extra is missing, the load branch uses
	 * DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** For broadcast responses. */
	public static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";

	/**
	 * Same prefix as the action strings; the broadcast names are built from it and callers can
	 * read it through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73099.PlaylistManager.";

	/** Broadcasts */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * 24 * 3600 * 1000 = 86,400,000, which fits in an int, so the product does not overflow before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 24 hours

	private static final String PREFS_NAME = "com.syteza.twiy6.Audio73099.PlaylistManager";
	/** Preferences key under which the current status is persisted. */
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/** Playlist expander used by the expand action. */
	private volatile Playlist.PlaylistExpander expander;
	/** Playlist loader used by the load and save actions. */
	private volatile Playlist.PlaylistLoader playlistStorage;

	/**
	 * Static, so it outlives each service instance and is reachable from the static accessors.
	 */
	private static Playlist currentPlaylist;

	/** Set once a cancel request has been received. */
	private volatile boolean cancelled;

	/**
	 * Construct a new PlaylistManager.
	 */
	public Audio73099_PlaylistManager()
	{
		super("Audio73099_PlaylistManager");
	}

	/**
	 * Create an Intent for the ACTION_LOAD.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio73099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 means loads started through this helper never reject a file as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Performs the operation to load the Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// A new loader is stored in the field so onStartCommand and onDestroy can mark the
		// in-flight load as cancelled.
		playlistStorage = new Playlist.PlaylistLoader();

		if (playlistStorage != null) {
			try {
				// Time is taken before the load, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this,  filename);

				// Returns null without changing status; if the loader failed without throwing, the
				// caller's not-loaded broadcast carries LOADING.
				if (playlistStorage.isCancelled() || playlistStorage.isFailed())
				{
				    return playlist;
				}

				// Check the age of the Playlist file, if it's too old, refuse to load it
				long fileage = now - playlistStorage.timestamp;
				// If maxAgeMillis is <= 0, then we must not check the age of the file
				if (maxAgeMillis > 0 && (fileage < 0 || fileage > maxAgeMillis))
				{
					// A negative age (timestamp in the future) also counts as stale; e.g. max
					// 86,400,000 with a file 25 h old gives 90,000,000, so STALE.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistStorage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent publishes the playlist and sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key was never written; a stored name that is not an enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
    		String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that expand and save operate on without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified Playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty name, or no playlist, yields ERROR_SAVING and an error broadcast without
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);

		if (playlistStorage == null) {
			return;
		}
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

            Intent save = new Intent();
            save.setAction(BROADCAST_PLAYLIST_SAVED);
            save.addCategory(Intent.CATEGORY_DEFAULT);
            save.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(save);
            // Returning here skips the error reporting below, which is reached only after an
            // IOException.
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so every caller sets the specific failure
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        err.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(err);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
	    return (readStatus(cw)==PlaylistStatus.EXPANDING);
	}

    /**
     * Both helpers read the persisted status rather than the field, so they work from any Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus ps = readStatus(cw);
    	return (ps==PlaylistStatus.LOADING ||
    	        ps==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus ps = readStatus(cw);
    	return (ps==PlaylistStatus.SAVING ||
    	        ps==PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All broadcasts go through this manager; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is cancelled by assigning its state directly, while the expander uses its own
		// cancel().
		if (status!=PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isRunning() || playlistStorage.isPending())
			{
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Worker method, handles each Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Handle load, expand, save and cancel requests
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// if filename is null (or empty string), this is an error
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// The flag is set on the main thread by onStartCommand and is only checked
					// here, after the load returns.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if ((playlistStorage != null && playlistStorage.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// An expander left over from an earlier expand in this instance that
						// reports cancelled also sends this load down the cancelled path.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
				            Intent load = new Intent();
				            load.setAction(BROADCAST_PLAYLIST_LOADED);
				            load.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist changes only on a successful load, so a failed load
				            // leaves the previous playlist for expand and save.
				            currentPlaylist = playlist;
				            load.putExtra(EXTRA_FILENAME, filename);
				            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(load);
						}
					} else {
			            // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
			            // the loader failed without an exception.
			            Intent notLoad = new Intent();
			            notLoad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            notLoad.addCategory(Intent.CATEGORY_DEFAULT);
			            notLoad.putExtra(EXTRA_STATUS, status.name());
			            notLoad.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(notLoad);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;

					// All four ids must be supplied; with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) &&
					        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* no called-passed filename on expand */, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources rsrc = this.getResources();
						if (rsrc != null) {
							// Kept in the field so a cancel arriving during expand() can reach it.
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								this.expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								final String[] files = rsrc.getStringArray(filesResId);
								final String[] titles = rsrc.getStringArray(titlesResId);
								final String[] descriptions = rsrc.getStringArray(descriptionsResId);
								final String[] trackTypes = rsrc.getStringArray(trackTypesResId);

								// On expansion, carry forward current playlist's metadata
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.artwork = unexpandedPlaylist.artwork;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked after expand returns, because a cancel can arrive while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /* no called-passed filename on expand */, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						if (expandedPlaylist != null) {
				            Intent expand = new Intent();
				            expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            expand.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replaced before any save, so this and later saves write the expanded
				            // playlist.
				            currentPlaylist = expandedPlaylist;
				            expand.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            broadcastManager.sendBroadcast(expand);
						}
						// The save runs in the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /* no called-passed filename on expand */, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* no called-passed filename on expand */, null /* no called-passed playlist id on expand */);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only if its inputs are valid; otherwise it
				// replaces this status with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist soundDataPlaylist = currentPlaylist;
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(soundDataPlaylist, savePlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent icsIntent, int flags, int startId)
	{
		if (icsIntent != null) {
			String icsAction = icsIntent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches a
			// handler already running. The flag stays set for the rest of this instance.
			if (ACTION_CANCEL.equals(icsAction)) {
				this.cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, and the cancel branch of onHandleIntent does nothing
		// with it.
		return super.onStartCommand(icsIntent, flags, startId);
	}
}
