/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and a status name kept in private shared
 * preferences. A load reads a stored playlist through a PlaylistLoader, rejects it if older than a
 * maximum age, and publishes it as the static current playlist. Expand rebuilds that playlist from
 * four string-array resources named in the intent, and save writes it to a file, so both need a
 * prior load or setCurrentPlaylist. Cancel requests are handled in onStartCommand, which flags the
 * loader and expander the worker is using.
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

public class Audio73118_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from PREFIX, while extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String PREFIX 							= "com.syteza.twiy6.Audio73118.PlaylistManager.";
	private static final String PREFS_NAME 						= "com.syteza.twiy6.Audio73118.PlaylistManager";
	private static final String EXTRA_PREFIX 					= "com.syteza.twiy6.PlaylistManager.extra.";
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String STATUS_PREF 						= "STATUS";
	private static final String ACTION_LOAD							= PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 						= PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 						= PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL						= PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR						= PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED 			= PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED			= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED			= PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME 						= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID 					= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS 						= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS 			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID					= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID					= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status								= PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded playlist outlives this service instance and is shared by the expand and
	 * save actions and the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and save, and read from the main thread so cancel and onDestroy can
	 * stop the active loader.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so every later load or expand handled by this same instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	public Audio73118_PlaylistManager() {
		super("Audio73118_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	 * onHandleIntent would apply its 24 hour default.
	 */
	static Intent createLoadIntent(
			Context context, String filename
	) {
		final Intent intent =
				new Intent(ACTION_LOAD, null, context, Audio73118_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error, and sets
	 * a matching status except in the cancel and failure cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long tCurrent = System.currentTimeMillis();
				this.store.load(Audio73118_PlaylistManager.this, filename);
				if (this.store.isCancelled() || this.store.isFailed()) {
					return null;
				}
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, the
				// age exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age and is also treated as stale.
				final long ageMillisecs = tCurrent - this.store.timestamp;
				if (
						maxAgeMillisecs > 0L &&
								(ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)
						) {
					this.setStatus(PlaylistStatus.STALE);
					result = null;
				}
				else {
					result = this.store.getPlaylist(Audio73118_PlaylistManager.this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast naming the file.
	 */
	private void savePlaylist(Playlist currentInMemory, String filename) {
		if (
				currentInMemory == null || filename == null ||
						"".equals(filename)
				) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// The new loader replaces store, but onDestroy skips cancelling store while the status
			// is SAVING, so a save in progress is not cut off by destruction.
			this.store = new Playlist.PlaylistLoader(currentInMemory);
			if (this.store != null) {
				try {
					this.store.save(Audio73118_PlaylistManager.this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent intentSaved = new Intent();
					intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra(
							EXTRA_FILENAME, filename
					);
					this.broadcastManager.sendBroadcast(intentSaved);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
				this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(STATUS_PREF, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * The current status name is attached so receivers can tell which phase failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intentError);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string is
	 * not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (
				prefs != null &&
						prefs.contains(STATUS_PREF)
				) {
			result =
					PlaylistStatus.valueOf(
							prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name())
					);
		}
		return result;
	}

	/**
	 * These helpers reflect the last persisted status, not whether a worker is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = Audio73118_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = Audio73118_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		final PlaylistStatus status = Audio73118_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path dereferences broadcastManager, so it must be set before any intent
		// is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is only cancelled if it is still running or pending and no save is in
		// progress.
		if (
				this.status != PlaylistStatus.SAVING &&
						this.store != null &&
						(
								this.store.isRunning() ||
										this.store.isPending()
						)
				) {
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
				this.expander != null &&
						(
								this.expander.isRunning() ||
										this.expander.isPending()
						)
				) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is absent. createLoadIntent always supplies
				// 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L /* 24 hrs */
				);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded.
					if (
							this.cancelled ||
									(this.store != null && this.store.isCancelled()) ||
									(this.expander != null && this.expander.isCancelled())
							) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {
						final Intent intentLoaded = new Intent();
						intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see it.
						Audio73118_PlaylistManager.currentPlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(intentLoaded);
					}
					else {
						final Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status explains the empty result, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from a prior load. If there is none, it ends in
				// ERROR_EXPANDING with no ids.
				final Playlist filePlaylist = Audio73118_PlaylistManager.currentPlaylist;
				if (filePlaylist != null) {
					final String playlistId = filePlaylist.id;
					// A missing resource id extra becomes 0, which is not a valid resource id, so
					// the getStringArray calls below would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist playlist = null;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							(
									!"".equals(filename) &&
											intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING,
													false
											)
							);
					// A cancel received before expansion starts skips the resource reads entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, filePlaylist.id);
						return;
					}
					else if (filePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander =
									new Playlist.PlaylistExpander(
											filePlaylist.id, filePlaylist.title
									);
							if (this.expander != null) {
								// The expander takes the owner, description, version, author and
								// date from the loaded playlist, so only the track list comes from
								// resources.
								this.expander.ownerClassName = filePlaylist.ownerClassName;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = filePlaylist.description;
								this.expander.version = filePlaylist.version;
								this.expander.author = filePlaylist.author;
								this.expander.date = filePlaylist.date;
									playlist =
											this.expander
													.expand(
															files,
															titles,
															descriptions,
															trackTypes
													)
													.build();
							}
						}
					}
					// A cancelled expander outranks any built playlist, as in the load path.
					if (
							this.expander != null &&
									this.expander.isCancelled()
							) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(filePlaylist);
						if (playlist != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later save action writes the
							// expanded version.
							Audio73118_PlaylistManager.currentPlaylist = playlist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(intentExpanded);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							this.savePlaylist(playlist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Save always writes the static current playlist. If nothing was loaded,
				// savePlaylist fails with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = Audio73118_PlaylistManager.currentPlaylist;
				this.savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread as each intent arrives, unlike
			// onHandleIntent, which waits its turn. This lets a cancel reach work already running
			// on the worker.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the last loaded or expanded playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply a playlist for later expand or save actions without loading
	 * one.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio73118_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
