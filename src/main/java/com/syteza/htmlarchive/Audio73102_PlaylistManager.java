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
 * Runs LOAD, EXPAND and SAVE one at a time on the worker thread. CANCEL is handled in
 * onStartCommand on the main thread. Results go out as local broadcasts, and the status is also
 * stored in shared preferences so clients can read it with readStatus.
 */
public class Audio73102_PlaylistManager extends IntentService {

	static final String actionLoad = "com.syteza.twiy6.Audio73102.PlaylistManager.action.LOAD";
	static final String actionExpand = "com.syteza.twiy6.Audio73102.PlaylistManager.action.EXPAND";
	static final String actionSave = "com.syteza.twiy6.Audio73102.PlaylistManager.action.SAVE";
	static final String actionCancel = "com.syteza.twiy6.Audio73102.PlaylistManager.action.CANCEL";
	static final String actionLoadBroadcast = "com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String actionNotLoadedBroadcast = "com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String actionExpandBroadcast = "com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String actionSaveBroadcast = "com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String actionErrorBroadcast = "com.syteza.twiy6.Audio73102.PlaylistManager.broadcast.ERROR";
	static final String extraFilename = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
	static final String extraFilesResId = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
	static final String extraTitlesResId = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
	static final String extraDescriptionsResId = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String extraTrackTypesResId = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String extraSaveAfterExpanding = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String extraMaxAge = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String extraStatus = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
	static final String extraPlaylistId = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";
	private static final String prefsFilename = "com.syteza.twiy6.Audio73102.PlaylistManager";
	private static final String keyStatus = "STATUS";

	/**
	 * These fields are written from the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives this service instance and is read through
	 * getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio73102_PlaylistManager() {
		super("Audio73102_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audio73102_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which only tests when maxAge >
		// 0.
		intent.putExtra(extraMaxAge, 0L);
		return intent;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
		// Signal file I/O to end if not saving
		if ((status != PlaylistStatus.SAVING) && (playlistIo != null)) {
			if (playlistIo.isPending() || playlistIo.isRunning()) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel playlist expansion if in progress
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// See if CANCEL has been requested
		if ((intent != null) && (actionCancel.equals(intent.getAction()))) {
			// Stop all processing
			cancelled = true;
			// Signal playlist file I/O to end
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Signal playlist expander to end
			if (expander != null) {
				expander.cancel();
			}
			// Destroy service
			stopSelf();
		}
		// The intent is still queued; a CANCEL reaching onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles all intents sent to this intent service.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {

		// The only state exposed to calling client is the status constant, which should always be set BEFORE sending a message to the client.

		if (intent != null) {
			String action = intent.getAction();
			if (actionLoad.equals(action)) {

				Playlist playlist = null;
				String filename;
				long maxAge;

				setStatus(PlaylistStatus.LOADING);

				// Save parameters for use in error broadcast
				filename = intent.getStringExtra(extraFilename);
				// Without the extra, files older than 86400000 ms (24 hours) are rejected.
				maxAge = intent.getLongExtra(extraMaxAge, 86400000L);

				// Invalid filename
				if ((filename == null) || ("".equals(filename))) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// Load and deserialize playlist. Check for file too old.
					playlist = loadPlaylist(filename,maxAge);

					// Loading was cancelled
					if (cancelled || ((playlistIo != null) && (playlistIo.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							// Create and send broadcast intent.
							Intent broadcast = new Intent();
							broadcast.setAction(Audio73102_PlaylistManager.actionLoadBroadcast);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so receivers calling getCurrentPlaylist see the
							// new playlist.
							loadedPlaylist = playlist;
							broadcast.putExtra(Audio73102_PlaylistManager.extraFilename, filename);
							broadcast.putExtra(Audio73102_PlaylistManager.extraPlaylistId, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

					} else {
						// Notify client that playlist could not be loaded.
						Intent broadcast = new Intent();
						broadcast.setAction(Audio73102_PlaylistManager.actionNotLoadedBroadcast);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the read failed without an
						// exception.
						broadcast.putExtra(Audio73102_PlaylistManager.extraStatus,status.name());
						broadcast.putExtra(Audio73102_PlaylistManager.extraFilename,filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}

			} else if (actionExpand.equals(action)) {

				Playlist playlist = null;
				Playlist currentPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				String playlistId;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);

				// Get current loaded playlist to get ID to send back with failure conditions
				currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {

					playlistId = currentPlaylist.id;

					// Get file resource IDs for playlist
					filesResId = intent.getIntExtra(extraFilesResId,0);
					titlesResId = intent.getIntExtra(extraTitlesResId,0);
					descriptionsResId = intent.getIntExtra(extraDescriptionsResId,0);
					trackTypesResId = intent.getIntExtra(extraTrackTypesResId,0);

					// Get filename to save if this option is enabled
					filename = intent.getStringExtra(extraFilename);
					// Check save-after-expand flag value
					if ( ( !"".equals(filename) ) && ( intent.getBooleanExtra(extraSaveAfterExpanding,false) ) ) {
						saveAfterExpanding = true;
					}

					// Check if the CANCEL has been issued
					if (cancelled) {
						// Notify client that service has been cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						Resources resources;
						if ((currentPlaylist != null) && ((resources = getResources()) != null)) {

							// Create a new expander for the current playlist.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {
								expander.ownerClassName = currentPlaylist.ownerClassName;

								// Arrays to hold playlist data
								String[] filesArray;
								String[] titlesArray;
								String[] descriptionsArray;
								String[] trackTypesArray;

								// Get file arrays from resources
								filesArray = resources.getStringArray(filesResId);
								titlesArray = resources.getStringArray(titlesResId);
								descriptionsArray = resources.getStringArray(descriptionsResId);
								trackTypesArray = resources.getStringArray(trackTypesResId);

								// Get playlist attributes from loaded playlist.
								expander.trackPosition = currentPlaylist.trackPosition;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.repeatMode = currentPlaylist.repeatMode;

								// Build the expanded playlist.
								playlist = expander.expand(filesArray,titlesArray,descriptionsArray,trackTypesArray).build();
							}
						}
					}

					// Expansion was cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// This receives the playlist as loaded, not the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);

						// Create and send broadcast intent.
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Audio73102_PlaylistManager.actionExpandBroadcast);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(Audio73102_PlaylistManager.extraPlaylistId,playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Now that playlist is broadcast, save after expanding
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else { // Expansion failed, will not save after expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // Playlist not loaded, nothing to expand, don't save after expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (actionSave.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// A null loaded playlist or missing filename ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(extraFilename));

			} else if (actionCancel.equals(action)) {

				// Cancellation is handled in onStartCommand

			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		// Verify filename and  playlist
		if ( (!((playlist == null) || (filename == null) || ("".equals(filename))) ) ) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so onStartCommand can cancel it; onDestroy leaves it running while
			// status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					// Send broadcast notification
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio73102_PlaylistManager.actionSaveBroadcast);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio73102_PlaylistManager.extraFilename, filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * @return	null if file not read and deserialized, otherwise deserialized playlist
	 */
	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist selectedPlaylist = null;

		// Instantiate playlist file to load
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before reading so the read time does not count toward the age.
				long now = System.currentTimeMillis();
				playlistIo.load(this,filename);

				// A cancelled or failed read returns null and leaves status unchanged.
				if ( !(playlistIo.isCancelled() || playlistIo.isFailed()) ) {
					// Check file is not too old.
					long age = now-playlistIo.timestamp;
					// A negative age means the timestamp is in the future, which is also stale.
					// Example: maxAge 86400000 and a file 25 hours old gives age 90000000, so
					// STALE.
					if ((maxAge > 0) && (( age < 0) || ( age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// File loaded OK, now deserialize.
					selectedPlaylist = playlistIo.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(selectedPlaylist);
				}

			} catch (FileNotFoundException e) {
				selectedPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				selectedPlaylist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return selectedPlaylist;
	}

	/**
	 * The status name is always sent; filename and playlist id only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {

		// Send message back to UI indicating error
		Intent broadcast = new Intent();
		broadcast.setAction(Audio73102_PlaylistManager.actionErrorBroadcast);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio73102_PlaylistManager.extraStatus,status.name());

		if (filename != null) {
			broadcast.putExtra(Audio73102_PlaylistManager.extraFilename,filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio73102_PlaylistManager.extraPlaylistId,playlistId);
		}
		broadcaster.sendBroadcast(broadcast);

	}
	/**
	 * Stores the status in memory and in shared preferences.
	 * @param status	Status of the data being maintained by PlaylistManager service.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the stored status is current
		// before the broadcast that follows.
		SharedPreferences sharedPreferences = getSharedPreferences(prefsFilename,Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString(keyStatus, status.name());
				preferenceEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsFilename,Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(keyStatus))) {
			s = PlaylistStatus.valueOf(sharedPreferences.getString(keyStatus,PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	/**
	 * Matches the start of the action and broadcast names, but not the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.syteza.twiy6.Audio73102.PlaylistManager.";
	}
	static Playlist getCurrentPlaylist () {
		return loadedPlaylist;
	}
	static void setCurrentPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
