/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued intent at
 * a time. Each outcome is reported to in-process receivers through local broadcasts, and the
 * latest status is stored in shared preferences so other components can query it through the
 * static helpers. The working playlist lives in a static field: a load or expand replaces it, and
 * a save writes it out, so expanding or saving needs a playlist already set. A cancel intent is
 * caught in onStartCommand on the main thread, which flags the active loader and expander and
 * stops the service.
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

public class Audio73101_PlaylistManager extends IntentService {
	/**
	 * Every command and status broadcast action is built from this prefix, and getActionPrefix
	 * exposes it so receivers can match those actions.
	 */
	private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73101.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.";

	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String STATUS_BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String ERROR_BROADCAST_ACTION = STATUS_BROADCAST_ACTION_PREFIX + "ERROR";
	
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = STATUS_BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = STATUS_BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = STATUS_BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = STATUS_BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file and key that hold the status enum's name, which readStatus reads back.
	 */
	private static final String STATUS_PREFS = "com.syteza.twiy6.Audio73101.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this is never cleared for this service instance, so any later load or expand
	 * handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives each short-lived service instance and stays reachable
	 * through the static getter.
	 */
	private static Playlist currentPlaylist;

	public Audio73101_PlaylistManager() {
		super(Audio73101_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context, Audio73101_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);
		return i;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, or the
	 * loader failed or was cancelled. For example, with maxAge 86400000 and a saved timestamp
	 * 172800000 ms before now, age exceeds maxAge, so the status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load, so the age is measured against the start of
				// the read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed or cancelled loader leaves the status unchanged, so onHandleIntent sees
				// it as LOADING or reports the cancellation.
				if(loader.isCancelled() || loader.isFailed())
					return null;

				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp later than now, is also treated as stale.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					ret = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader wrapping the playlist and broadcasts either PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is recorded before writing, which also keeps onDestroy from marking this loader
		// cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
			
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(FILENAME_EXTRA, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status name, so every caller sets the failure status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null)
			intent.putExtra(FILENAME_EXTRA, filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * An unknown stored name makes Enum.valueOf throw IllegalArgumentException. If the key is
	 * absent, UNKNOWN is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_PREF)) {
			String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		
		return ret;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a pending or running loader used for
		// loading is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		if(LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// When the extra is absent, max age defaults to 24 * 60 * 60 * 1000 = 86400000 ms.
			long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000); // default to 1 day
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The expander check also covers an expander cancelled earlier in this same
				// service instance.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {
						if(playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							loadIntent.putExtra(FILENAME_EXTRA, filename);
							loadIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(loadIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
		} else if(EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			if(current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// The id is captured so error broadcasts can still name the playlist if the
				// current one changes later.
				final String playlistId = current.id;

				Playlist playlist = null;
				// Each resource id defaults to 0 when its extra is absent, so callers must supply
				// all four array ids.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An empty filename turns off saving. A null filename passes this check, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						// The expander takes over the current playlist's id, title and metadata,
						// and builds the track list from four parallel string arrays.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if(expander != null) {
							expander.ownerClassName = current.ownerClassName;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = current.author;
							expander.category = current.category;
							expander.description = current.description;
							expander.artwork = current.artwork;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This covers a cancel that arrived from onStartCommand while expand was running.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the current playlist before the expanded one
					// replaces it below.
					AudioService.onPlaylistExpanded(current);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(playlist != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					expandIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcaster.sendBroadcast(expandIntent);
				}

				// Saving runs only after the expanded broadcast, so its own saved or error
				// broadcast follows that one.
				if(shouldSave) {
					savePlaylist(playlist, filename);
				}
			}
		} else if(SAVE_ACTION.equals(action)) {
			// Saves whatever playlist the last load or expand left in the static field.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, filename);
		} else if(CANCEL_ACTION.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a job is still running. The intent is still passed to super, and it is
		// ignored when it reaches onHandleIntent.
		if(intent != null) {
			if(CANCEL_ACTION.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
