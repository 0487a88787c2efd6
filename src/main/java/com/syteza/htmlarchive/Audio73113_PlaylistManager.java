/*
 * Handles load, expand, save and cancel requests on the IntentService worker thread, one at a
 * time, and reports each outcome as a local broadcast. Each step records a status both in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers. The playlist from a successful load or expand is kept in a static field, which a
 * later expand uses as its base and a later save writes out. A cancel is acted on in
 * onStartCommand on the main thread, which flags the service and the active loader or expander;
 * onHandleIntent then turns that into a cancelled status.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.syteza.htmlarchive.Playlist.PlaylistExpander;
import com.syteza.htmlarchive.Playlist.PlaylistLoader;
import com.syteza.htmlarchive.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results as local broadcasts
public class Audio73113_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; written by load, expand and
	 * setCurrentPlaylist, read by expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistLoader storage;
	private volatile PlaylistExpander builder;
	/**
	 * Mirrored into preferences by setStatus and copied into error and not-loaded broadcasts, so
	 * it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel request in onStartCommand; load and expand check it to report a
	 * cancelled status.
	 */
	private volatile boolean cancelled;

	static final String ACTION_SAVE = "com.syteza.twiy6.Audio73113.PlaylistManager.action.SAVE";
	static final String ACTION_LOAD = "com.syteza.twiy6.Audio73113.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.syteza.twiy6.Audio73113.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.syteza.twiy6.Audio73113.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = "com.syteza.twiy6.Audio73113.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a different prefix from the action and broadcast names, so getActionPrefix
	 * does not match them.
	 */
	static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RESID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RESID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RESID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RESID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
	private static final String PREF_STATUS = "STATUS";

	public Audio73113_PlaylistManager()
	{
		super("Audio73113_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a cached file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context aContext, String aCacheFilename)
	{
		Intent load = new Intent(ACTION_LOAD, null, aContext, Audio73113_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, aCacheFilename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return load;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the cache age
	 * is in range; otherwise it returns null and the status says why. If the loader reports
	 * failure or cancellation, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String aCacheFilename, long aMaxAge)
	{
		Playlist playlist = null;
		storage = new PlaylistLoader();
		if (storage != null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// Taken before loading, so time spent reading the file does not count toward the
				// cache age.
				long now = System.currentTimeMillis();

				storage.load(this, aCacheFilename);

				if (!storage.isCancelled() && !storage.isFailed())
				{
					long ageMs = now - storage.timestamp;
					// With aMaxAge 86,400,000 and a timestamp 25 hours old, ageMs is 90,000,000,
					// so the cache is STALE and null is returned; a timestamp in the future also
					// gives a negative age and counts as stale.
					if (aMaxAge > 0 && (ageMs < 0 || ageMs > aMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// Returning here skips the setStatus below, so errorStatus is applied only after
				// an exception.
				return playlist;
			}
			catch (FileNotFoundException ex)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the same preference file that setStatus writes; the stored name must match a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = aContextWrapper.getSharedPreferences("com.syteza.twiy6.Audio73113.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
		{
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.syteza.twiy6.Audio73113.PlaylistManager.";
	}

	/**
	 * Lets other components supply the base playlist that a later expand or save works on.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}

	// Saves the playlist to the given cache file; a missing playlist or filename is reported as a save error
	private void savePlaylist(Playlist aPlaylist, String aCacheFilename)
	{
		// A null filename is also left off the error broadcast, since broadcastError adds only
		// non-null extras.
		if (aPlaylist == null || aCacheFilename == null || "".equals(aCacheFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aCacheFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load, so a cancel or onDestroy acts on this
			// save.
			storage = new PlaylistLoader(aPlaylist);
			if (storage == null) return;
			try
			{
				storage.save(this, aCacheFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, aCacheFilename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(aCacheFilename,  null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus aValue)
	{
		status = aValue;
		SharedPreferences preferences = getSharedPreferences("com.syteza.twiy6.Audio73113.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, aValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first.
	 */
	private void broadcastError(String aCacheFilename, String aPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (aCacheFilename != null)
			broadcast.putExtra(EXTRA_FILENAME, aCacheFilename);
		if (aPlaylistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read preferences rather than the field, so callers outside the service can use
	 * them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper aContextWrapper)
	{
		return readStatus(aContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContextWrapper)
	{
		PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper aContextWrapper)
	{
		PlaylistStatus status = readStatus(aContextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so every broadcast below has a
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while saving so a save in progress is not cut short; a running
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending()))
			storage.state = LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
	    super.onDestroy();
	}

	// Cancelled work on storage or builder is reported as a cancelled status instead of a result.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
			// 24*3600*1000 is 86,400,000 ms, a day, used only when the extra is absent;
			// createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
			if (cacheFilename == null || "".equals(cacheFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(cacheFilename, null);
			}
			else
			{
				Playlist result = loadPlaylist(cacheFilename, maxAge);
				// A cancel from any source wins over a result, even if loading completed.
				if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(cacheFilename, null);
				}
				else if (result != null)
				{
					if (result != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Updated before sending, so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = result;
						broadcast.putExtra(EXTRA_FILENAME, cacheFilename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart, or LOADING when the loader failed or was cancelled.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, cacheFilename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String oldPlaylistId = null;
			// Snapshot of the static field, so the base stays fixed even if another component
			// replaces it during expansion.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				oldPlaylistId = basePlaylist.id;
				// The four ids must name string array resources; each defaults to 0 when the extra
				// is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one passes here and savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander inherits the base playlist's id, title, owner, folder,
						// category and date.
						builder = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (builder != null)
						{
							builder.ownerClassName = basePlaylist.ownerClassName;
							String[] sources = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.path = basePlaylist.folder;
							builder.category = basePlaylist.category;
							builder.date = basePlaylist.date;
							// The four arrays are passed side by side to the expander.
							playlist = builder.expand(sources, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is told about the base playlist, not the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so receivers learn of the new
					// playlist before it is written.
					if (saveAfterExpand)
						savePlaylist(playlist, fileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever the static field holds, which may come from a load, an expand or
			// setCurrentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do here; the cancel has already been applied in onStartCommand before
			// this request was queued.
			;
		}
	}

	/**
	 * Runs on the main thread as each request arrives, so a cancel takes effect while the worker
	 * is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartid)
	{
		if (aIntent != null)
		{
			String action = aIntent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null) storage.state = LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, reaching the empty ACTION_CANCEL
		// branch.
		return super.onStartCommand(aIntent, aFlags, aStartid);
	}
}
