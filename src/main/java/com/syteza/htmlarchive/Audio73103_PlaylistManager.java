/*
 * Loads a playlist file, expands the current playlist from four string-array resources, and saves
 * it back, each requested by an intent and run in order on the IntentService worker thread.
 * loadPlaylist and savePlaylist both work through a Playlist.PlaylistLoader, and EXPAND builds a
 * new playlist with a Playlist.PlaylistExpander seeded from the static loadedPlaylist, which LOAD
 * and EXPAND replace on success and SAVE reads. Every outcome goes through setStatus, which
 * updates the volatile status field and the shared preferences, before a local broadcast reports
 * it. CANCEL is acted on in onStartCommand on the main thread by flagging and cancelling whichever
 * loader or expander is current.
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
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each step's
 * status is also written to SharedPreferences, so other components can read it through the static
 * readStatus without binding to the service.
 */
public class Audio73103_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, before any intent is handled, and used for every result and error
	 * broadcast.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the result outlives this service instance and can be reached through
	 * getCurrentPlaylist; broadcasts carry only the playlist id.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcastError and the NOT_LOADED broadcast send its name, so setStatus must
	 * be called before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it always refers to the latest one; onStartCommand
	 * and onDestroy cancel through it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Replaced by each expansion; onStartCommand and onDestroy call cancel on it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so once true every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio73103_PlaylistManager()
	{
		super("Audio73103_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit; a LOAD
	 * intent without that extra gets the one-day default of 86400000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio73103_PlaylistManager.LOAD_ACTION, null, context, Audio73103_PlaylistManager.class);
		intent.putExtra(Audio73103_PlaylistManager.FILENAME_EXTRA, filename);
		intent.putExtra(Audio73103_PlaylistManager.MAX_AGE_EXTRA, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished uncancelled, without failure and within
	 * maxAge, and null in every other case. A cancelled or failed load sets no status here, so
	 * status stays LOADING; a stale file sets STALE and a missing one NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
			try
			{
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled())
				{
					if (!loader.isFailed())
					{
						// Age runs from the stored timestamp to the start of this load: with
						// maxAge 86400000, a file stamped 3600000 ms before start has age 3600000
						// and is FRESH, while a timestamp later than startTime gives a negative
						// age and is STALE.
						long age = startTime - loader.timestamp;

						// A maxAge of zero or less accepts any age, even a negative one.
						if (maxAge <= 0l || age >= 0l && age <= maxAge)
						{
							ret = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores the playlist in
							// loadedPlaylist and broadcasts it.
							AudioService.onPlaylistLoaded(ret);
						}
						else
							setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return ret;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when nothing has been stored yet. A
	 * stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(Audio73103_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);

		if (pref != null && pref.contains("STATUS"))
			ret = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return ret;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled; the expander is cancelled whenever it is pending or running.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any pending operations before shutting down.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Each branch sets an in-progress status first, so readStatus callers see LOADING, EXPANDING
	 * or SAVING while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (Audio73103_PlaylistManager.LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio73103_PlaylistManager.FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(Audio73103_PlaylistManager.MAX_AGE_EXTRA, 86400000l);

				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if (filename != null && !"".equals(filename))
				{
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is discarded rather than broadcast.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Report a cancellation if the load was interrupted.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// Broadcast the results.
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio73103_PlaylistManager.LOADED_INTENT);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers calling getCurrentPlaylist see
							// this playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(Audio73103_PlaylistManager.FILENAME_EXTRA, filename);
							broadcast.putExtra(Audio73103_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Reached when loadPlaylist returns null without cancellation; the status
						// extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader reported failure.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio73103_PlaylistManager.NOT_LOADED_INTENT);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(Audio73103_PlaylistManager.STATUS_EXTRA, status.name());
						broadcast.putExtra(Audio73103_PlaylistManager.FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
						
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio73103_PlaylistManager.EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call during expansion does not
				// change the playlist being worked on; with no playlist this ends as
				// ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist newPlaylist = null;
					Resources resources = null;
					// Each resource id is read as 0 when its extra is absent; all four arrays are
					// passed to expand together.
					int filesResId = intent.getIntExtra(Audio73103_PlaylistManager.FILES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(Audio73103_PlaylistManager.TITLES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(Audio73103_PlaylistManager.DESCRIPTIONS_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(Audio73103_PlaylistManager.TYPES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(Audio73103_PlaylistManager.FILENAME_EXTRA);
					boolean shouldSavePlaylist = false;

					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(Audio73103_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false))
						shouldSavePlaylist = true;

					// If we've since been cancelled, don't start.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
							if ((resources = getResources()) != null)
							{
								// The builder takes the id, title, owner, description, source,
								// category and artwork from the current playlist, so only the
								// tracks come from the resources.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									expander.ownerClassName = playlist.ownerClassName;
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.source = playlist.source;
									expander.category = playlist.category;
									expander.artwork = playlist.artwork;
									newPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
					}

					// Discard the result if the expansion was cancelled.
					if (expander != null && expander.isCancelled())
					{
						// Cancellation during expand wins over the result, even when newPlaylist
						// was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (newPlaylist != null)
							{
								// Broadcast the results.
								Intent broadcast = new Intent();
								broadcast.setAction(Audio73103_PlaylistManager.EXPANDED_INTENT);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending, as in LOAD, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								loadedPlaylist = newPlaylist;
								broadcast.putExtra(Audio73103_PlaylistManager.PLAYLIST_ID_EXTRA, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs inside this same intent after the EXPANDED broadcast, so
							// the stored status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							if (shouldSavePlaylist)
								savePlaylist(newPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio73103_PlaylistManager.SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds when this intent is reached; a null playlist
				// or filename ends as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(Audio73103_PlaylistManager.FILENAME_EXTRA));
			}
			else if (Audio73103_PlaylistManager.CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Writes through a new loader built from the playlist, which also replaces the loader field,
	 * so a CANCEL during the save sets this save's loader state. Ends as SAVED with a SAVED_INTENT
	 * broadcast, or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// Save the playlist to persistent storage.
		if (newPlaylist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(newPlaylist);

			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the results.
					Intent broadcast = new Intent();
					broadcast.setAction(Audio73103_PlaylistManager.SAVED_INTENT);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio73103_PlaylistManager.FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Adds filename and playlist id only when non-null, so receivers must allow either extra to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast the error.
		Intent broadcast = new Intent();
		broadcast.setAction(Audio73103_PlaylistManager.ERROR_INTENT);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio73103_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null)
			broadcast.putExtra(Audio73103_PlaylistManager.FILENAME_EXTRA, filename);
		if (playlistId != null)
			broadcast.putExtra(Audio73103_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so readStatus called after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Save the task status to persistent storage.
		SharedPreferences pref = getSharedPreferences(Audio73103_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (pref != null)
			if ((editor = pref.edit()) != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
	}

	/**
	 * Static, so they share state across service instances; setCurrentPlaylist changes what the
	 * next EXPAND or SAVE works on.
	 */
	static Playlist getCurrentPlaylist() { return loadedPlaylist; }
	static void setCurrentPlaylist(Playlist newLoadedPlaylist) { loadedPlaylist = newLoadedPlaylist; }
	/**
	 * These read the stored status rather than the field, so they need no service instance and
	 * still report the last status after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handled here on the main thread because onHandleIntent would only reach CANCEL after the
	 * running task ends; setting the flags now lets that task stop early. The intent is still
	 * passed to super and queued, where onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Audio73103_PlaylistManager.CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * LOAD_ACTION is private, so other classes build LOAD intents through createLoadIntent; the
	 * actions and broadcasts share the prefix returned by getActionPrefix, while the extras do
	 * not.
	 */
	private static final String LOAD_ACTION = "com.syteza.twiy6.Audio73103.PlaylistManager.action.LOAD";
	public static final String ERROR_INTENT = "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.ERROR";
	public static final String LOADED_INTENT = "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String NOT_LOADED_INTENT = "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXPANDED_INTENT = "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String SAVED_INTENT = "com.syteza.twiy6.Audio73103.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String STATUS_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXPAND_ACTION = "com.syteza.twiy6.Audio73103.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "com.syteza.twiy6.Audio73103.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "com.syteza.twiy6.Audio73103.PlaylistManager.action.CANCEL";
	public static final String FILES_ID_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_ID_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_ID_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TYPES_ID_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Names the preferences file shared by setStatus and readStatus, which keep the status under
	 * the key STATUS.
	 */
	public static final String PREF_NAME = "com.syteza.twiy6.Audio73103.PlaylistManager";
	public static String getActionPrefix() { return "com.syteza.twiy6.Audio73103.PlaylistManager."; }
}
