/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch from the intent's action, and reports each outcome as a local broadcast. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static helpers such as isLoadingOrExpanding can read progress from any component in the app. A
 * loaded or expanded playlist is kept in a static field that other code reaches through
 * getCurrentPlaylist and setCurrentPlaylist. An expand request works on whatever playlist that
 * field holds, so a load or setCurrentPlaylist must come first. Cancel requests are acted on in
 * onStartCommand, which flags the service and stops the active loader or expander before the
 * worker reaches that intent.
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

public class Audio73116_PlaylistManager extends IntentService {

    /**
     * Prefix shared by every action and broadcast name below; the preference file name is the same
     * string without the trailing dot.
     */
    public static String getActionPrefix( ) {
        return "com.syteza.twiy6.Audio73116.PlaylistManager.";
    }


    /**
     * Reads the last status that was persisted by the service.
     */
    static PlaylistStatus readStatus( ContextWrapper wrapper ) {
        // Falls back to UNKNOWN when the preferences are unavailable or no status has been written
        // yet, for example before the service has handled its first request.
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs = wrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( ( appPrefs != null ) && appPrefs.contains( STATUS_PREFERENCE_KEY ) ) {
            // The stored string is the enum constant name written by setStatus, so valueOf maps it
            // straight back to the constant.
            return PlaylistStatus.valueOf(
                    appPrefs.getString( STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name( ) ) );
        }
        return storedStatus;
    }


    /**
     * True from the moment an expand request starts until it records its final status.
     */
    static boolean isExpanding( ContextWrapper wrapper ) {
        return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
        PlaylistStatus storedStatus = readStatus( wrapper );
        // EXPANDING counts as loading, and isSavingOrExpanding also counts it as saving.
        return ( storedStatus == PlaylistStatus.LOADING ) || ( storedStatus == PlaylistStatus.EXPANDING );
    }


    /**
     * EXPANDING is counted here because an expand request may go on to save the expanded playlist
     * when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
        PlaylistStatus storedStatus = readStatus( wrapper );
        return ( storedStatus == PlaylistStatus.SAVING ) || ( storedStatus == PlaylistStatus.EXPANDING );
    }


    /**
     * Builds an explicit intent for this service; passing it to startService queues a load of
     * aFilename.
     */
    static Intent createLoadIntent( Context context, String aFilename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio73116_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, aFilename );
        // a max age of 0 accepts a playlist of any age
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }


    /**
     * IntentService needs a no-argument constructor so the system can create the service; the name
     * given to super is used for the worker thread.
     */
    public Audio73116_PlaylistManager( ) {
        super( "Audio73116_PlaylistManager" );
    }


    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction( );

        if ( ACTION_LOAD.equals( action ) ) {
            // Status moves to LOADING before any checks, so readers of isLoadingOrExpanding see
            // the request as started even if it fails validation straight after.
            setStatus( PlaylistStatus.LOADING );

            final String aFilename = intent.getStringExtra( EXTRA_FILENAME );
            // A missing extra falls back to one day (86,400,000 ms), while createLoadIntent sends
            // 0, which turns the age check in loadPlaylist off.
            final long aMaxLifetimeMillisecs =
                    intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS );

            Playlist aPlaylist;

            // An absent or empty filename fails at once with ERROR_LOADING; when it was null the
            // error broadcast carries no filename extra.
            if ( ( aFilename == null ) || "".equals( aFilename ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( aFilename, null );
            }
            else {
                // load playlist
                aPlaylist = loadPlaylist( aFilename, aMaxLifetimeMillisecs );
                // Cancellation is checked before the result because a cancelled loader also makes
                // loadPlaylist return null, and that case must be reported as CANCELLED_LOADING
                // rather than as PLAYLIST_NOT_LOADED.
                if ( cancelled ||
                     ( ( loader != null ) && loader.isCancelled( ) ) ||
                     ( ( expander != null ) && expander.isCancelled( ) ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( aFilename, null );
                }
                else if ( aPlaylist != null ) {
                    if ( aPlaylist != null ) {
                        Intent gotPlaylist = new Intent( );
                        gotPlaylist.setAction( CATEGORY_PLAYLIST_LOADED );
                        gotPlaylist.addCategory( Intent.CATEGORY_DEFAULT );
                        // The loaded playlist becomes the shared current playlist that later
                        // expand and save requests use.
                        currentPlaylist = aPlaylist;
                        gotPlaylist.putExtra( EXTRA_FILENAME, aFilename );
                        gotPlaylist.putExtra( EXTRA_PLAYLIST_ID, aPlaylist.id );
                        broadcaster.sendBroadcast( gotPlaylist );
                    }
                }
                else {
                    // EXTRA_STATUS tells listeners why nothing loaded: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the loader reported a failure without
                    // throwing.
                    Intent noPlaylist = new Intent( );
                    noPlaylist.setAction( CATEGORY_PLAYLIST_NOT_LOADED );
                    noPlaylist.addCategory( Intent.CATEGORY_DEFAULT );
                    noPlaylist.putExtra( EXTRA_STATUS, status.name( ) );
                    noPlaylist.putExtra( EXTRA_FILENAME, aFilename );
                    broadcaster.sendBroadcast( noPlaylist );
                }
            }

            return;
        }

        // Expands the current playlist with four string arrays read from resources whose ids come
        // in the intent extras.
        if ( ACTION_EXPAND.equals( action ) ) {
            setStatus( PlaylistStatus.EXPANDING );

            Playlist newPlaylist =  null;
            // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
            // playlist in the middle of the expansion.
            final Playlist loadedPlaylist = currentPlaylist;

            if ( loadedPlaylist != null ) {
                final String loadedId = loadedPlaylist.id;
                // All four resource id extras are required: a missing one defaults to 0, and
                // Resources.getStringArray throws Resources.NotFoundException for an id of 0.
                final int filesResId =
                        intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                final int titlesResId =
                        intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                final int descriptionsResId =
                        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int trackTypesResId =
                        intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String newFilename =
                        intent.getStringExtra( EXTRA_FILENAME );
                // Saving afterwards needs both the flag and a filename that is not empty; a null
                // filename still passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = ( ! "".equals( newFilename ) ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                // A cancel that arrived before this point ends the request without reading any
                // resources.
                if (cancelled) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, loadedPlaylist.id );
                    return;
                } else if( loadedPlaylist == null) {
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand is running.
                            expander = new Playlist.PlaylistExpander( loadedPlaylist.id, loadedPlaylist.title );
                            if (expander != null) {
                                expander.ownerClassName = loadedPlaylist.ownerClassName;
                                String[] allFiles =
                                        resources.getStringArray(filesResId);
                                String[] allTitles =
                                        resources.getStringArray(titlesResId);
                                String[] allDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] allTrackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Title, description and artwork are carried over from the loaded
                                // playlist so the expanded one keeps them.
                                expander.title = loadedPlaylist.title;
                                expander.description = loadedPlaylist.description;
                                expander.artwork = loadedPlaylist.artwork;

                                newPlaylist = expander.expand(
                                        allFiles, allTitles, allDescriptions, allTrackTypes ).build( );
                            }
                        }
                    }

                // Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING
                // even when build returned a playlist.
                if ( ( expander != null ) && expander.isCancelled( ) ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, loadedId );
                }
                else if ( newPlaylist != null ) {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is switched to the new one only afterwards.
                    AudioService.onPlaylistExpanded( loadedPlaylist );

                    if ( newPlaylist != null ) {
                        Intent gotPlaylist = new Intent( );
                        gotPlaylist.setAction( CATEGORY_PLAYLIST_EXPANDED );
                        gotPlaylist.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = newPlaylist;
                        gotPlaylist.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                        broadcaster.sendBroadcast( gotPlaylist );
                    }

                    // The save runs on this same worker thread, so the status goes from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING before the next queued intent is
                    // handled.
                    if ( saveAfterExpanding ) {
                        savePlaylist( newPlaylist, newFilename );
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, loadedId );
                }
            }
            else {
                // No playlist has been loaded, so the error broadcast has neither a filename nor a
                // playlist id to carry.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }

            return;
        }

        // save playlist
        if ( ACTION_SAVE.equals( action ) ) {
            // Saves whatever playlist is current; with none set, savePlaylist reports
            // ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );

            final String aFilename = intent.getStringExtra( EXTRA_FILENAME );
            Playlist aPlaylist = currentPlaylist;

            savePlaylist( aPlaylist, aFilename );
            return;
        }

        // cancelling is handled in onStartCommand
        if ( ACTION_CANCEL.equals( action ) ) {
            return;
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction( );

            if ( ACTION_CANCEL.equals( action ) ) {
                // Sets the flag checked by the load and expand branches, then tells any loader and
                // expander that exist to stop.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service; onDestroy then cancels any loader
                // or expander still running.
                this.stopSelf( );
            }
        }
        // Every intent, a cancel included, is still passed on to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    }


    @Override
    public void onCreate( ) {
        super.onCreate( );
        // Created before any intent is handled; LocalBroadcastManager delivers every broadcast
        // from this service only within the app's process.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy( ) {
        // A loader used for saving is left to finish so that a write in progress is not cut short,
        // while the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning( ) || loader.isPending( )) {
                    loader.state
                            = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning( ) || expander.isPending( )) {
                expander.cancel( );
            }
        }
        super.onDestroy( );
    }


    /**
     * Static, so the playlist outlives this service instance and is shared with any code in the
     * process.
     */
    static Playlist getCurrentPlaylist( ) {
        return currentPlaylist;
    }


    /**
     * Replaces the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist( Playlist newCurrentPlaylist ) {
        currentPlaylist = newCurrentPlaylist;
    }


    private Playlist loadPlaylist(
            String filename, long maxAgeMillis ) {
        // Stored in the field so that a cancel request can reach the loader during the load.
        loader = new Playlist.PlaylistLoader( );
        if ( loader != null ) {
                try {
                    // The time is taken before the load, so a playlist's age is measured from when
                    // this request started.
                    final long rightNow = System.currentTimeMillis( );

                    loader.load( this, filename );

                    if (loader.isCancelled( )) {

                        return null;
                    }
                    if (loader.isFailed( )) {

                        return null;
                    }

                    // With the one-day default, a timestamp 25 hours old gives an age of
                    // 90,000,000 ms, above 86,400,000, so the result is STALE; a timestamp in the
                    // future gives a negative age and is rejected as well.
                    final long ageMillisecs = rightNow - loader.timestamp;

                    // a non-positive max age accepts a playlist of any age
                    if ( ( maxAgeMillis > 0 ) &&
                            ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillis ) ) ) {

                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }

                    // A playlist is built, marked FRESH and passed to AudioService only after
                    // passing the cancel, failure and age checks.
                    Playlist p = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    AudioService.onPlaylistLoaded(p);
                    return p;
                } catch (FileNotFoundException fnfEx) {

                    // A missing file gets its own status, separate from ERROR_LOADING, so
                    // listeners can tell the two cases apart.
                    setStatus(PlaylistStatus.NOT_FOUND);

                    return null;
                } catch (IOException ioEx) {

                    ioEx.printStackTrace();

                    // After this the method falls through to return null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
        }

        return null;
    }


    /**
     * commit writes synchronously, so readStatus in another component sees the new status as
     * soon as this returns.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        // The field is set first so that a broadcast sent right after carries the new status in
        // EXTRA_STATUS even when the preferences cannot be opened.
        status = newStatus;
        SharedPreferences appPrefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( appPrefs != null ) {
            SharedPreferences.Editor statusEditor = appPrefs.edit( );
            if ( statusEditor != null ) {
                statusEditor.putString(
                        STATUS_PREFERENCE_KEY, newStatus.name( ) );
                statusEditor.commit( );
            }
        }
    }


    /**
     * Each failure and cancellation goes out under CATEGORY_ERROR with the current status name, so
     * callers set the status before calling this.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent warning = new Intent( );
        warning.setAction( CATEGORY_ERROR );
        warning.addCategory( Intent.CATEGORY_DEFAULT );
        warning.putExtra( EXTRA_STATUS, status.name( ) );
        if ( filename != null ) {
            warning.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            warning.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( warning );
    }


    private void savePlaylist( Playlist aPlaylist, String aFilename ) {
        // Rejects a missing playlist and a null or empty filename before any loader is created.
        if ( ( aPlaylist == null ) || ( aFilename == null ) || "".equals( aFilename ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( aFilename, null );
        }
        else {
            setStatus( PlaylistStatus.SAVING );
            // The saving loader replaces the field, which is why onDestroy skips cancelling the
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader( aPlaylist );
            if ( loader == null ) {
                return;
            }

            try {
                loader.save( this, aFilename );
                setStatus( PlaylistStatus.SAVED );
                Intent gotPlaylist = new Intent( );
                gotPlaylist.setAction( CATEGORY_PLAYLIST_SAVED );
                gotPlaylist.addCategory( Intent.CATEGORY_DEFAULT );
                gotPlaylist.putExtra( EXTRA_FILENAME, aFilename );
                broadcaster.sendBroadcast( gotPlaylist );

            }
            catch ( IOException ioEx ) {
                ioEx.printStackTrace( );
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( aFilename, null );
            }

        }
    }



    /**
     * One day comes to 24 × 60 × 60,000 = 86,400,000 ms, the load age limit used when a load
     * intent carries no max age.
     */
    protected static final long ONE_MINUTE_MILLISECS = 60 * 1000;
    protected static final long ONE_DAY_MILLISECS =
            24 * 60 * ONE_MINUTE_MILLISECS;

    /**
     * Opened in private mode, so only this app reads the stored status.
     */
    private static final String PREFERENCES_NAME =
            "com.syteza.twiy6.Audio73116.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Extras use their own prefix, so their keys do not begin with getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
            "com.syteza.twiy6.PlaylistManager.extra.";

    public static final String ACTION_LOAD =
            getActionPrefix( ) + "action." + "LOAD";
    public static final String ACTION_SAVE =
            getActionPrefix( ) + "action." + "SAVE";
    public static final String ACTION_EXPAND =
            getActionPrefix( ) + "action." + "EXPAND";
    public static final String ACTION_CANCEL =
            getActionPrefix( ) + "action." + "CANCEL";

    public static final String CATEGORY_ERROR =
            getActionPrefix( ) + "broadcast." + "ERROR";
    public static final String CATEGORY_PLAYLIST_LOADED =
            getActionPrefix( ) + "broadcast." + "PLAYLIST_LOADED";
    public static final String CATEGORY_PLAYLIST_NOT_LOADED =
            getActionPrefix( ) + "broadcast." + "PLAYLIST_NOT_LOADED";
    public static final String CATEGORY_PLAYLIST_EXPANDED =
            getActionPrefix( ) + "broadcast." + "PLAYLIST_EXPANDED";
    public static final String CATEGORY_PLAYLIST_SAVED =
            getActionPrefix( ) + "broadcast." + "PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
}
