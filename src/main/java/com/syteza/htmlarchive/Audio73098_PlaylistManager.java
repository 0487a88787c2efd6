/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time. Each step writes a PlaylistStatus both to a field and to shared preferences,
 * so other components can poll it through the static readStatus and is… helpers. Outcomes go out
 * as local broadcasts. The static currentPlaylist links the steps: LOAD fills it, EXPAND reads and
 * replaces it, and SAVE writes it out. Cancellation is caught in onStartCommand, which runs on the
 * main thread, and it flags the worker through volatile fields.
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

public class Audio73098_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy can reach the running
	 * loader or expander and cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;


	public Audio73098_PlaylistManager() {
		super("Audio73098_PlaylistManager");
	}

	/**
	 * Puts a max age of 0 in the intent, so loadPlaylist skips the age check; a LOAD intent
	 * without this extra gets the 86400000 ms default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.syteza.twiy6.Audio73098.PlaylistManager.action.LOAD", null, context,
				Audio73098_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, on failure, on a stale file or on an I/O error. On cancel or failure
	 * the status is left as LOADING, so the caller sets or reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the moment loading began.
				final long currentTimeMs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				} else if (loader.isFailed()) {
					return null;
				}
				// Example: with a max age of 86400000 ms (one day), a file written 25 hours ago is
				// STALE. A timestamp in the future gives a negative age and is STALE too.
				final long ageMs = currentTimeMs - loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (ageMs < 0 || ageMs > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);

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
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(
				"com.syteza.twiy6.Audio73098.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null || !preferences.contains("STATUS")) {
			return status;
		} else {
			return PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
	}

	public static String getActionPrefix() {
		return "com.syteza.twiy6.Audio73098.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast. An IOException ends on the same path, while success
	 * returns early after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so another component calling readStatus sees the new value
	 * once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.syteza.twiy6.Audio73098.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The status extra lets receivers tell which failure happened, for example CANCELLED_LOADING
	 * against ERROR_LOADING. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
                                final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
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
		// Stop the loader or the expander when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)  {
			if (expander.isPending() || expander.isRunning())  {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syteza.twiy6.Audio73098.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first; each error path below overwrites it with a more
				// specific status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation is checked before the null result, so a cancelled load is reported
				// as CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
				// LOADING when the loader failed.
				if (playlist == null) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(errorIntent);
					return;
				}
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if ("com.syteza.twiy6.Audio73098.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from whatever LOAD or an earlier EXPAND left in
				// currentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(
						"com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");

				// Example: with no filename extra, filename is null and !"".equals(null) is true,
				// so the flag follows SAVE_AFTER_EXPANDING; savePlaylist then rejects the null
				// filename with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
				Playlist expandedPlaylist = null;
				// Checked only once, before expanding; a cancel that arrives during expand is
				// caught afterwards through expander.isCancelled().
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						// Expand.
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								expander.ownerClassName = playlist.ownerClassName;
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's title and
								// description, then adds the resource arrays.
								expander.title = playlist.title;
								expander.description = playlist.description;
								expandedPlaylist = expander.expand(
										files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// As with loading, cancellation is tested before the null result so that it gets
				// its own status.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the playlist as it was before expansion; currentPlaylist switches
					// to expandedPlaylist just below.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.syteza.twiy6.Audio73098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Runs within the same intent, so SAVING and then SAVED or ERROR_SAVING
						// follow EXPANDED in the stored status.
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if ("com.syteza.twiy6.Audio73098.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist as it stands when this intent reaches the worker thread.
				savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME"));
			} else if ("com.syteza.twiy6.Audio73098.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.syteza.twiy6.Audio73098.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)  {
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
