/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome to the app through local broadcasts. A load reads a playlist file and keeps
 * it in a static current playlist; an expand rebuilds that playlist from four resource string
 * arrays; a save writes the current playlist to a file, and an expand can end with a save. Every
 * step records a status in shared preferences, so static helpers can query progress from any
 * component without a service instance. Cancellation comes in on the main thread through
 * onStartCommand and sets flags that the worker checks once its work returns.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73121_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile; it mirrors the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * getActionPrefix only returns a literal, so calling it while static fields are initialised is
     * safe at any point in the initialisation order.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys are fixed literals and do not use getActionPrefix, so senders and receivers must
     * use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.syteza.twiy6.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.syteza.twiy6.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast messages
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Public so that receivers can build the full broadcast action names for their intent filters.
     */
    public static String getActionPrefix() {
        return "com.syteza.twiy6.Audio73121.PlaylistManager.";
    }

    /**
     * The one preference file that setStatus writes and readStatus reads; status is the only key
     * kept in it.
     */
    private static final String PREFERENCES_NAME = "com.syteza.twiy6.Audio73121.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


    /**
     * Both are volatile because onStartCommand and onDestroy cancel them from the main thread
     * while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true in this class, by a cancel intent, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance and can be shared by load, expand
     * and save and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an intent that loads the given playlist file with no age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes the intent start this service directly, whatever the
        // action.
        Intent intent = new Intent(Audio73121_PlaylistManager.ACTION_LOAD, null, context, Audio73121_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Zero turns off the age check in loadPlaylist, since that check needs maxAgeMillis > 0;
        // an intent without this extra gets the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough; otherwise it returns null and the status says why. For example, with a one-day limit
     * of 86,400,000 ms and a timestamp 90,000,000 ms old, age exceeds the limit, so the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // A new loader for each request, stored in the field so a cancel on the main thread can
        // reach this very instance.
        playlistStore = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The time is taken before load starts, so the age is measured from when the
                // request began, not from when the read ended.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // A negative age means the stored timestamp lies in the future, which the test
                    // below also treats as stale.
                    long age = now - playlistStore.timestamp;

                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        // Too old (or dated in the future): flag as "stale".
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * Reads the status written by setStatus, so it works from any context; an absent key gives
     * UNKNOWN, and valueOf round-trips because setStatus stores name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences  = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }


    /**
     * Sets the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty file name, skips the save and falls through to
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !("".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast success
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent);

                // Returning here keeps a successful save out of the shared error tail below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If we get this far, something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, in which case broadcastError leaves out the file name extra.
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Broadcasts an error carrying the current status.
    private void broadcastError(String fileName, String playlistId) {
        // The broadcast carries the status field as it is now, so callers must call setStatus
        // before calling this.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * IntentService uses this name for its worker thread, and the system needs a no-argument
     * constructor to create the service.
     */
    public Audio73121_PlaylistManager() {
        super("Audio73121_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Like the two checks below, this reads only the persisted status, so it answers even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        // broadcastManager must exist before any intent is handled, because every sending path in
        // the worker thread uses it.
        super.onCreate();

        // Gets the instance of LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is cancelled by setting its state directly, while the expander has its own cancel
     * method.
     */
    @Override
    public void onDestroy() {

        // Unless saving, cancel a loader that is still busy.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a later
     * request waits until this one has finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent playlistIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; it applies only when the extra is
                // missing, because createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);

                // A null or empty file name counts as a load error; no loader is created.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Any of three cancel sources (the service flag, the loader's state or the
                    // expander's state) turns the outcome into CANCELLED_LOADING.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        // The status sent here says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        if (playlist == null) {
                            // Not loaded, so broadcast failure.
                            playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(playlistIntent);
                        } else {
                            if (playlist != null) {
                                playlistIntent = new Intent();
                                playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, fileName);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the resource arrays of files, titles, descriptions and track types used to build the tracks.

                Playlist expandedPlaylist;
                // A local copy, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String toExpandPlaylistId = playlistToExpand.id;

                    @ArrayRes int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    @ArrayRes int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    @ArrayRes int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    @ArrayRes int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than ""; a missing name still
                    // passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    boolean save = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled before expanding started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the id and title, then the owner and the
                            // other metadata are copied over before the tracks are built.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] typeStrings = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.version = playlistToExpand.version;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, typeStrings)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander's own flag is checked after expand returns, so a cancel during
                    // expansion discards its result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpandPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the playlist as it was before expansion, not
                            // the rebuilt one.
                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {
                                playlistIntent = new Intent();
                                playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As on load, the current playlist is swapped before the broadcast
                                // goes out.
                                currentPlaylist = expandedPlaylist;
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }

                            // The save runs within the same request, so the status goes on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, saveFileName);
                            }
                        } else {
                            // Not expanded, so broadcast failure.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, toExpandPlaylistId);
                        }
                    }
                } else {
                    // No current playlist exists to expand, so the error broadcast carries neither
                    // a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or a missing file name makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand, since intents reaching onHandleIntent are queued.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Unlike the other actions, cancel is handled here rather than in onHandleIntent,
        // which only sees intents one after another from its queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if ((playlistStore != null)) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if ((playlistExpander != null)) {
                playlistExpander.cancel();
            }

            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }

        // The super call still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
