/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Each outcome goes
 * out as a local broadcast, and progress is recorded as a PlaylistStatus both in a field and in
 * private shared preferences. A load reads a file through Playlist.PlaylistLoader and checks its
 * age; on success the result goes into the static sharedPlaylist. An expand builds a fuller
 * playlist from that stored one plus four string-array resources, and can then chain into a save.
 * Other components poll progress through readStatus and the is... helpers and fetch results
 * through getCurrentPlaylist, while a cancel intent is handled in onStartCommand.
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

public class Audio73100_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.syteza.twiy6.Audio73100.PlaylistManager.";
	private static final String PREFS_NAME = "com.syteza.twiy6.Audio73100.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours, the age limit used when a load intent carries no MAX_AGE_EXTRA.
	 */
	private static final long MAX_DEFAULT_AGE_MILLISECS = 86400000L;

	/**
	 * Any max age of zero or less turns the age check in loadPlaylist off, so a file of any age is
	 * accepted.
	 */
	private static final long NO_MAX_AGE = 0L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, in onStartCommand, so once set every later load or expand handled by
	 * this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Passing NO_MAX_AGE means a playlist loaded through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio73100_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, NO_MAX_AGE);
		return intent;
	}

	/**
	 * Static, so the last result outlives the service instance that produced it, and an expand or
	 * save request can find it later.
	 */
	private static Playlist sharedPlaylist;

	
	public Audio73100_PlaylistManager() {
		super("Audio73100_PlaylistManager");
	}
	
	/**
	 * Returns null unless the load succeeds and the file is young enough. Status becomes FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed, no status is
	 * written and it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a start time of 1000000, a timestamp of 900000 and a limit of
					// 86400000, the age is 100000 and the file is fresh. A timestamp later than
					// the start gives a negative age, which counts as stale unless there is no
					// limit.
					long fileAgeMillis = startMillis - loader.timestamp;
					if (maxAgeMillis <= NO_MAX_AGE
							|| fileAgeMillis >= 0L
								&& fileAgeMillis <= maxAgeMillis) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted name rather than the field, so any context can query progress without a
	 * reference to the service. A missing key gives UNKNOWN, and a stored name that matches no
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * The playlist is wrapped in a new loader that replaces the loader field. Because status is
	 * SAVING first, onDestroy leaves this loader alone. Success broadcasts PLAYLIST_SAVED with the
	 * filename, and either failure path broadcasts an error carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null/*playlistId*/);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null/*playlistId*/);
		}
	}
	
	/**
	 * The field is set before the write because broadcastError reads it. commit is synchronous, so
	 * readStatus sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or playlist id values are left out of the intent instead of being stored as
	 * null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Like the two helpers below, it reads the persisted status, so it reflects the last setStatus
	 * call made by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is not cancelled when the service is destroyed; a
		// pending or running load is.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(ACTION_LOAD)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// The fallback of 24 hours applies only when the extra is absent; createLoadIntent
				// always supplies zero.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, MAX_DEFAULT_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null/*playlistId*/);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The result counts as cancelled if the cancel flag is set or either worker
				// reports cancelled. The expander may be left over from an earlier expand in this
				// same instance.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					// The status extra tells receivers why nothing loaded, for example STALE or
					// NOT_FOUND, or still LOADING when the loader failed without an exception.
					if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read the result through
							// getCurrentPlaylist.
							sharedPlaylist = playlist;
							broadcast.putExtra(FILENAME_EXTRA, filename);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null/*playlistId*/);
				}
				return;
			} else if (action.equals(ACTION_EXPAND)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier load or setCurrentPlaylist to have stored a playlist;
				// otherwise it ends with ERROR_EXPANDING.
				Playlist partialPlaylist = sharedPlaylist;
				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String partialPlaylistId = partialPlaylist.id;
				Playlist playlist = null;
				// A missing resource id extra leaves 0, which is not a valid resource id for the
				// getStringArray calls below.
				int fileInfoRes = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int nameRes = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descRes = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typeRes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns chaining off, but a null one does not. In that case
				// savePlaylist rejects it and the chain ends with ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/*filename*/, partialPlaylist.id);
					return;
				} else if (partialPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander takes its id, title, owner and metadata from the partial
						// playlist, so the expanded result keeps the same identity.
						expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
						if (expander != null) {
							expander.ownerClassName = partialPlaylist.ownerClassName;
							String[] itemUrls = res.getStringArray(fileInfoRes);
							String[] itemNames = res.getStringArray(nameRes);
							String[] itemDescs = res.getStringArray(descRes);
							String[] itemTypes = res.getStringArray(typeRes);
							expander.description = partialPlaylist.description;
							expander.path = partialPlaylist.folder;
							expander.author = partialPlaylist.author;
							expander.artwork = partialPlaylist.artwork;
							playlist = expander.expand(itemUrls, itemNames, itemDescs, itemTypes).build();
						}
					}
				}
				// Cancellation is checked first, so a cancelled expander reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null/*filename*/, partialPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the partial playlist, and it does so before
					// sharedPlaylist is replaced by the expanded one.
					AudioService.onPlaylistExpanded(partialPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs on the same worker thread, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING before the next queued intent is
					// handled.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null/*filename*/, partialPlaylistId);
				}
				return;
			} else if (action.equals(ACTION_SAVE)) {
				// If no playlist has been stored, savePlaylist overwrites this SAVING status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(FILENAME_EXTRA));
				return;
			} else if (action.equals(ACTION_CANCEL)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can mark an in-flight
		// load or expand as cancelled. stopSelf then leads to onDestroy, which cancels any pending
		// or running loader or expander again.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
