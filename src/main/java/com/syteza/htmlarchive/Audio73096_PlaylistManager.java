/*
 * Runs playlist work on an IntentService queue. A LOAD intent reads a playlist file through a
 * loader and checks its age. An EXPAND intent rebuilds the current playlist from string-array
 * resources through an expander and may then save it. A SAVE intent writes the current playlist to
 * a file. Results go out as local broadcasts, the loaded or expanded playlist is kept in a static
 * field that other classes read, and each step writes a status name to shared preferences for the
 * static helpers to read back; a CANCEL intent is acted on in onStartCommand by flagging and
 * cancelling the active loader or expander.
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

public class Audio73096_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.syteza.twiy6.Audio73096.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.syteza.twiy6.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Default maximum playlist age, used when a LOAD intent carries no max-age extra;
	 * createLoadIntent supplies 0 instead, which turns the age check off.
	 */
	private static final long TWENTY_FOUR_HOURS = 86400000L;

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFERENCES_FILE_NAME = "com.syteza.twiy6.Audio73096.PlaylistManager";	
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any single service instance; the worker thread replaces it after a
	 * successful load or expand, and other classes read or replace it through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread, and these fields are touched from both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and never cleared here, so a later LOAD handled by this instance
	 * reports CANCELLED_LOADING and a later EXPAND with a current playlist reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	public Audio73096_PlaylistManager()
	{
		super("Audio73096_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the
	 * staleness check, so a readable file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio73096_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
		{
			return;
		}
			
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the 24-hour default; 0 or a negative value disables
			// the age test in loadPlaylist.
			long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS);
			if ((null == fileName) || "".equals(fileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeInMilliSecs);
			// Cancellation is tested after the load returns, so a cancel that arrives mid-load
			// discards the result even when loading succeeded, and CANCELLED_LOADING is reported
			// instead.
			if ((!cancelled)
					&& (null == loader || !loader.isCancelled())
					&& (null == expander || !expander.isCancelled()))
			{
				if (null != loadedPlaylist)
				{
					if (null != loadedPlaylist)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent, so receivers that call
						// getCurrentPlaylist already get the new playlist.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Reached when loadPlaylist returned null without cancellation; the status
					// extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING when the loader reports failure without an exception.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);					
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = currentPlaylist;
			if (null != playlist)
			{
				String currentPlaylistID = playlist.id;
				
				Playlist expandedPlaylist = null;							
				
				int fileIDsResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the boolean extra set and a file name other than the empty string;
				// a missing name passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = (!"".equals(playlistFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (null != playlist)
				{
					Resources resources = getResources();
					if (null != resources)
					{
						// Stored in the field so a CANCEL can reach it during expand(); it starts
						// from the current playlist's id and title and copies its owner and
						// metadata, and expand() then adds tracks from the four string arrays
						// looked up by resource id.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (null != expander)
						{
							expander.ownerClassName = playlist.ownerClassName;
							String[] fileIDs = resources.getStringArray(fileIDsResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.author = playlist.author;
							expander.copyright = playlist.copyright;
							
							expandedPlaylist = 
									expander
									.expand(fileIDs, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// Checked before the result so a cancel that lands during expand() or build()
				// wins over a finished playlist.
				if ((null != expander) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
				else if (null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Notified with the playlist that was current before expansion, ahead of
					// currentPlaylist being replaced below.
					AudioService.onPlaylistExpanded(playlist); //previous playlist

					if  (null != expandedPlaylist)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Runs on the same worker thread, so status moves from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING, each with its own broadcast.
					if (savePlaylist)
					{
						savePlaylist(expandedPlaylist, playlistFileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current when this intent is dequeued, which may differ
			// from the one current when it was sent.
			savePlaylist(currentPlaylist, fileName);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			//handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * loader or expander that is busy on the worker thread; the CANCEL intent is still passed to
	 * super and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (null != loader)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId); 
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while status is SAVING so destruction does not mark an
		// in-progress write cancelled; otherwise a pending or running loader or expander is
		// cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& null != loader && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (null == loader) return playlist;
		try
		{
			// Taken before load(), so the file's age is measured against the moment loading began.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			
			// Cancelled or failed loads return null without changing status, so the caller's
			// broadcasts carry whatever status was set before.
			if (loader.isCancelled() || loader.isFailed())
			{
				return playlist;
			}
			
			// With the 24-hour default of 86400000 ms, a timestamp 25 hours old gives an age of
			// 90000000, which exceeds the limit and marks STALE; a timestamp in the future gives a
			// negative age and is also STALE.
			long age = now - loader.timestamp;
			if ((maxAgeInMilliSecs > 0L) 
					&& ((age < 0L) || (age > maxAgeInMilliSecs)))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist); //new playlist
			
		} 
		catch (FileNotFoundException fileNotFound)
		{
			// A missing file is kept apart from other I/O errors so receivers can tell NOT_FOUND
			// from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((null == playlist) || (null == fileName) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a CANCEL arriving during the save reaches this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
		try
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
				
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioEx)
		{
			ioEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// Commits synchronously so a component calling readStatus right after sees the new value;
		// the field copy is what broadcastError reports.
		this.status = status; //see broadcastError()
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when no status has been stored; otherwise it returns whatever
		// setStatus last committed, which stays in place after the service stops.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastError(String fileName, String playlistID)
	{
		// Sent through the local broadcast manager, so only receivers in this process get it; the
		// file name and playlist id extras are added only when non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name()); //e.g. NOT_FOUND
		if (null != fileName)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (null != playlistID)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Lets receivers build the broadcast action strings, all of which start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == Audio73096_PlaylistManager.readStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// Reads the persisted status, so callers need no reference to a running service instance.
		PlaylistStatus playlistStatus = Audio73096_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.LOADING == playlistStatus)
				|| (PlaylistStatus.EXPANDING == playlistStatus));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Audio73096_PlaylistManager.readStatus(context);
		return ((PlaylistStatus.SAVING == playlistStatus)
				|| (PlaylistStatus.EXPANDING == playlistStatus));
	}
}
