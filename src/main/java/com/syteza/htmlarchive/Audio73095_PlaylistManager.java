/*
 * Carries out playlist load, expand and save requests for the audio player on a background worker,
 * writing each step's status to shared preferences and sending its outcome as local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistLoader and
 * keeps the result in the static lastPlaylist. EXPAND rebuilds lastPlaylist from four string-array
 * resources through a PlaylistExpander and may go on to a save, and SAVE writes lastPlaylist with
 * a new loader. The loader, expander and cancelled fields are shared with onStartCommand and
 * onDestroy, which run on the main thread and cancel by changing that state, so the worker checks
 * it after each step.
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

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand so it can interrupt running work. Status is persisted to shared
 * preferences so other components read it through readStatus.
 */
public class Audio73095_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus, kept in memory so broadcasts can report it without reading
	 * preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the main thread sets the cancel state while the worker thread is using
	 * these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist lastPlaylist;


	public Audio73095_PlaylistManager() {
		super("Audio73095_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a file of
	 * any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.syteza.twiy6.Audio73095.PlaylistManager.action.LOAD", null, context, Audio73095_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; Enum.valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.syteza.twiy6.Audio73095.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.syteza.twiy6.Audio73095.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return lastPlaylist;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
	 * an I/O error; only the fresh path builds a playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long age = now - loader.timestamp;
				// A max age of zero or less accepts any age; otherwise the age must lie in
				// 0..maxAge, so a timestamp 1,000 ms old passes a 86,400,000 ms limit, while a
				// future timestamp (negative age) counts as stale.
				if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		SharedPreferences preferences = getSharedPreferences("com.syteza.twiy6.Audio73095.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name travels with the error so receivers can tell which failure happened;
	 * filename and playlist id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.syteza.twiy6.Audio73095.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, because onHandleIntent would only reach it
		// after the queued work had finished; the intent still goes on to super and is queued like
		// any other.
		if (intent != null && "com.syteza.twiy6.Audio73095.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless a save is in progress, so the service
		// going away does not interrupt a save.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isPending() && !this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an I/O error while writing all end in
		// ERROR_SAVING plus an error broadcast.
		if (!(playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, replacing any loader left from an earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.syteza.twiy6.Audio73095.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.syteza.twiy6.Audio73095.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
			// A missing max-age extra defaults to 86,400,000 ms (24 hours); createLoadIntent
			// always supplies 0.
			long maxAgeMillisecs = intent.getLongExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The result is dropped if a cancel happened meanwhile, seen through the flag, the
				// loader or the expander, and the status becomes CANCELLED_LOADING.
				if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.syteza.twiy6.Audio73095.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						loaded.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
						loaded.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(loaded);
						return;
					}
					// A null playlist means stale, not found, failed or an I/O error; the
					// broadcast carries whatever status loadPlaylist set, or LOADING if it set
					// none.
					Intent notLoaded = new Intent();
					notLoaded.setAction("com.syteza.twiy6.Audio73095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", this.status.name());
					notLoaded.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(notLoaded);
					return;
				}
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A missing or empty filename is reported as a load error without touching any file.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		if ("com.syteza.twiy6.Audio73095.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = lastPlaylist;
			if (current != null) {
				String playlistId = current.id;
				boolean saveAfterExpanding = false;
				// Each resource id is 0 when its extra is absent.
				int filesResId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
				// A save follows only when the flag is set and the filename is not the empty
				// string.
				if (!"".equals(filename)
						&& intent.getBooleanExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				}
				Playlist expanded = null;
				// A cancel that arrived before expansion starts skips the work entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (this.expander != null) {
							this.expander.ownerClassName = current.ownerClassName;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = this.expander;
							// The expander inherits folder and version from the current playlist.
							playlistExpander.path = current.folder;
							playlistExpander.version = current.version;
							// expand and build run on the worker thread; a cancel sent through
							// onStartCommand meanwhile is detected afterwards through isCancelled.
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// AudioService receives the playlist as it was before expansion, and lastPlaylist
				// is replaced before the broadcast, so receivers calling getCurrentPlaylist get
				// the expanded one.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(current);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.syteza.twiy6.Audio73095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expanded;
					expandedIntent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					this.broadcaster.sendBroadcast(expandedIntent);
					// A chained save moves the status on through SAVING to SAVED or ERROR_SAVING
					// after EXPANDED has already been broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			// With no current playlist there is nothing to expand, so the error carries neither
			// filename nor id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		if ("com.syteza.twiy6.Audio73095.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again only for valid input; setting it here first means
			// invalid input also passes through SAVING before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(lastPlaylist, intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME"));
			return;
		}
		// cancellation is handled in onStartCommand
		"com.syteza.twiy6.Audio73095.PlaylistManager.action.CANCEL".equals(action);
	}
}
