/*
 * Runs playlist work on a background queue: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving it back to a file. Each request arrives as an
 * intent whose action is built from the shared prefix, and each ends with a local broadcast of the
 * result or of an error carrying the current status. The loaded or expanded playlist is kept in a
 * static field that other code reads through the static accessors. Every status change is also
 * written to shared preferences so the static query methods can report progress from any context.
 * A cancel request sets volatile flags that the worker checks after each long step.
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

public class Audio73108_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast, including error broadcasts, goes through it, so no
	 * intent can be handled before onCreate runs.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load and each save, so onDestroy and a cancel request act on whichever of
	 * the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance, which stops itself between requests; a later
	 * EXPAND or SAVE reads what an earlier LOAD stored.
	 */
	private static Playlist currentPlaylist;

	public Audio73108_PlaylistManager() {
		super("Audio73108_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.syteza.twiy6.Audio73108.PlaylistManager.";
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String prefix=getActionPrefix();
		Intent intent=new Intent(prefix + "action.LOAD", null, context, Audio73108_PlaylistManager.class);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an I/O error, leaving the reason in status;
	 * callers tell these cases apart only through status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		this.loader=new Playlist.PlaylistLoader();
		if (this.loader==null) return playlist;
	    try
	    {
	    	long modifiedTimer=System.currentTimeMillis();
	    	this.loader.load(this, filename);
	    	// A cancelled or failed load returns null without changing status, so it stays LOADING
	    	// until the caller reacts.
	    	if (this.loader.isCancelled()||this.loader.isFailed()) return playlist;
	    	// Age in milliseconds, e.g. now 10,000 minus timestamp 4,000 gives 6,000. A
	    	// negative age means the timestamp is in the future, and that counts as stale too.
	    	long modified=modifiedTimer-this.loader.timestamp;
	    	// The check runs only for a positive maxAge. With maxAge 5,000, an age of 6,000 is
	    	// STALE, while an age of 5,000 is accepted.
	    	if (maxAge>0L&&(modified<0L||modified>maxAge))
	    	{
	    		setStatus(PlaylistStatus.STALE);
		    	return playlist;	    		
	    	}
    		playlist=this.loader.getPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// The audio service is told about the new playlist here, before the broadcast in
	    	// onHandleIntent is sent.
	    	AudioService.onPlaylistLoaded(playlist);
	    }
	    catch (FileNotFoundException e)
	    {
			setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e)
	    {			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	    return playlist;
	}
	
	public void onCreate() {
		super.onCreate();
		this.broadcaster=LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not interrupt a
		// write in progress.
		if (this.status!=PlaylistStatus.SAVING&&
			this.loader!=null&&
			(this.loader.isPending()||this.loader.isRunning())) this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander!=null&&
			(this.expander.isPending()||this.expander.isRunning())) this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String prefix=getActionPrefix(), broadcastPrefix=prefix + "broadcast.",
				action=intent.getAction();
			// Only the absent extra gets the one-day default of 1000*60*60*24 = 86,400,000 ms;
			// intents from createLoadIntent carry 0 and skip the check.
			if ((prefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
				final long maxAge=intent.getLongExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				Playlist playlist=null;
				if (filename==null||"".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;							
				}
				playlist=loadPlaylist(filename, maxAge);
				// Cancellation is checked from three sources: the service flag, the loader state
				// and an expander left from an earlier EXPAND.
				if (!cancelled&&
					(this.loader==null||!this.loader.isCancelled())&&
				    (this.expander==null||!this.expander.isCancelled()))
				{
					// The NOT_LOADED broadcast carries the status loadPlaylist left behind, such
					// as STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist==null)
					{
						Intent broadcast=new Intent();
						broadcast.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(broadcast);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;				
				}
				// Past the checks above, playlist is non-null here, so this branch always runs.
				if (playlist!=null) {
					Intent broadcast=new Intent();
					broadcast.setAction(broadcastPrefix + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
			}
			else if ((prefix + "action.EXPAND").equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistPacked=getCurrentPlaylist(), playlist=null;
				String playlistIdPacked=null;
				if (playlistPacked!=null) playlistIdPacked=playlistPacked.id;
				// Each resource id defaults to 0 when the extra is absent.
				int filesResId=intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", 0),
					titlesResId=intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", 0),
					descriptionsResId=intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					trackTypesResId=intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename=intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still reads the flag, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean savePlaylist="".equals(filename)?false:intent.getBooleanExtra("com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (playlistPacked==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdPacked);
					return;											
				}
				else if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistPacked.id);
					return;
				}
				else
				{
					Resources resources=getResources();
					if (resources!=null)
					{
						// The expander copies identity, owner, author, description and artwork
						// from the packed playlist; only the track lists come from the resources.
						this.expander=new Playlist.PlaylistExpander(playlistPacked.id, playlistPacked.title);
						if (this.expander!=null)
						{
							this.expander.ownerClassName=playlistPacked.ownerClassName;
							String[] files=resources.getStringArray(filesResId);
							String[] titles=resources.getStringArray(titlesResId);
							String[] descriptions=resources.getStringArray(descriptionsResId);
							String[] trackTypes=resources.getStringArray(trackTypesResId);
							this.expander.author=playlistPacked.author;
							this.expander.description=playlistPacked.description;
							this.expander.artwork=playlistPacked.artwork;
							playlist=this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand is seen here, and it takes priority over a
				// built playlist.
				if (this.expander!=null&&this.expander.isCancelled())	
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdPacked);
					return;						
				}
				else if (playlist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service gets the packed playlist, and only afterwards is the
					// expanded one stored as current.
					AudioService.onPlaylistExpanded(playlistPacked);
					if (playlist!=null) {
						Intent broadcast=new Intent();
						broadcast.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(broadcast);
					}
					// Saving reuses the expanded playlist and sends its own SAVED or ERROR
					// broadcast after the EXPANDED one.
					if (savePlaylist) savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdPacked);
					return;											
				}
			}
			else if ((prefix + "action.SAVE").equals(action)) {				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME"));
			}
			else if ((prefix + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The guard covers only the try block: a null playlist or a null or empty filename skips
	 * straight to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist!=null&&(filename!=null&&!"".equals(filename)))
		try
		{
			setStatus(PlaylistStatus.SAVING);			
			// Stored in the loader field with status SAVING, so onDestroy will not cancel this
			// write.
			this.loader=new Playlist.PlaylistLoader(playlist);
			if (this.loader==null) return;
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final String prefix=getActionPrefix();
			Intent broadcast=new Intent();
			broadcast.setAction(prefix + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
			this.broadcaster.sendBroadcast(broadcast);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();				
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can interrupt work already
	 * running on the worker thread; the CANCEL intent itself still reaches onHandleIntent, which
	 * ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String prefix=getActionPrefix();
		if (intent != null&&(prefix + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled=true;
			if (this.loader!=null) this.loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander!=null) this.expander.cancel();
			this.stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast=new Intent();
		final String prefix=getActionPrefix();
		broadcast.setAction(prefix + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before this to report the right reason.
		broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", this.status.name());
		if (filename!=null) broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null) broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(broadcast);						
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio73108_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the value setStatus stored; before the first status change it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=context.getSharedPreferences("com.syteza.twiy6.Audio73108.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences!=null&&preferences.contains("STATUS"))
		status=PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences preferences=getSharedPreferences("com.syteza.twiy6.Audio73108.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences==null) return;
		SharedPreferences.Editor editor=preferences.edit();
		if (editor==null) return;
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so a readStatus call from another component right after
		// sees the new value.
		editor.commit();
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=readStatus(context);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;	
	}
}
