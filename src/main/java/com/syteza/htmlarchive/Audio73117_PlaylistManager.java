/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, picking
 * the job from the intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other code can
 * poll progress through readStatus and the isX helpers without a service instance. The playlist
 * most recently loaded or expanded lives in a static field that EXPAND and SAVE act on, so a LOAD
 * or setCurrentPlaylist must come first. Cancel requests arrive through onStartCommand on the main
 * thread and set flags that the worker checks between steps.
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

public class Audio73117_PlaylistManager extends IntentService
{
	/**
	 * Used for the action names and the broadcast event names; getActionPrefix exposes it so
	 * receivers can build matching intent filters.
	 */
	private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73117.PlaylistManager.";
	
	/**
	 * The extra keys serve both incoming request intents and outgoing broadcasts, where filename,
	 * status and playlist id are read back by receivers.
	 */
	private static final String EXTRA_FILES_RES_ID            = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME                = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS       = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                  = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID             = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * This preferences file holds one key whose value is a PlaylistStatus constant name, because
	 * readStatus parses it with valueOf.
	 */
	private static final String PREFS_NAME  = "com.syteza.twiy6.Audio73117.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_EVENT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EVENT_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EVENT_EXPANDED    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_EVENT_SAVED       = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EVENT_ERROR       = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * These fields are written on the worker thread and also from onStartCommand and onDestroy on
	 * the main thread; volatile makes a cancel visible to the worker. Once set, cancelled stays
	 * true for the life of this instance.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	public Audio73117_PlaylistManager() {
		super("Audio73117_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The loader is kept in a field so a cancel from the main thread can reach it. Returns null on
	 * cancel, failure, stale data or a missing file; only the last two set a status here, the
	 * others leave it for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long tNow = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or error
					playlist = null;
				}
				else {
					// Example: a timestamp 1000 ms before now with a max age of 500 gives tAge
					// 1000, above 500, so STALE. A timestamp in the future gives a negative age
					// and is also stale.
					long tAge = tNow - loader.timestamp;
					if (maxAgeMillis > 0L && (tAge < 0L || tAge > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this clause must come
				// first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;	
	}

	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty or null filename ends in ERROR_SAVING with an error broadcast
	 * before any file is touched.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			// Successfully saved
			updateStatus(PlaylistStatus.SAVED);

			// The SAVED broadcast carries the filename so receivers can tell which save finished.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_EVENT_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so a
	 * receiver calling readStatus after the following broadcast sees this value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}

		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled, so
	 * updateStatus must run before it. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_EVENT_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so any context can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		// Every broadcast goes through this manager, which is safe because an IntentService only
		// calls onHandleIntent after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled, so a file write is not cut short; a running load
		// or expansion is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // Cancel
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();  // Cancel
		}
		super.onDestroy();
	}

	@Override  
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// A cancel can land at any point during the load, so all three flags are checked; a
			// cancelled load ends in CANCELLED_LOADING, not NOT_LOADED.
			if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())
			) {
				// Cancelled
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EVENT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, and before the broadcast,
					// so a receiver calling getCurrentPlaylist sees the new one.
					Audio73117_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Failed to load
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_EVENT_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status tells receivers why, for example STALE or NOT_FOUND.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			// Get the current playlist
			Playlist initialPlaylist = Audio73117_PlaylistManager.currentPlaylist;
			// EXPAND works only on a playlist left by an earlier LOAD or setCurrentPlaylist.
			if (initialPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = initialPlaylist.id;

			// Get extras from intent
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one passes here, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfter = ! "".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Playlist expandedPlaylist = null;
			Resources resources;

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylist.id);
				return;
			}
			else if (initialPlaylist != null) {
				resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
						initialPlaylist.id,
						initialPlaylist.title
					);
					if (expander != null) {
						expander.ownerClassName = initialPlaylist.ownerClassName;
						// Each resource id defaults to 0 when its extra is missing, so callers
						// must supply all four string-array ids.
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = initialPlaylist.author;
						expander.path = initialPlaylist.folder;
						expander.description = initialPlaylist.description;
						expander.artwork = initialPlaylist.artwork;
						// The expander takes the initial playlist's metadata, adds the tracks from
						// the four parallel arrays and builds a new playlist.
						expandedPlaylist = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				// Cancelled
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the initial playlist, before the shared field is switched
				// to the expanded one.
				AudioService.onPlaylistExpanded(initialPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EVENT_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio73117_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving runs inside the same intent, so EXPANDED is broadcast before SAVED, and
				// the status goes EXPANDED, SAVING, SAVED.
				if (saveAfter) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				// Failed to expand
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever playlist the shared field holds at this moment.
			updateStatus(PlaylistStatus.SAVING);
			savePlaylist(
				Audio73117_PlaylistManager.currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME)
			);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the current job. The intent is still passed on, and
		// onHandleIntent ignores it.
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;   // Cancel
			if (expander != null) expander.cancel();  // Cancel
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
