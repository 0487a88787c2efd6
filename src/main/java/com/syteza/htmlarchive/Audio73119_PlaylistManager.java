/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. The last playlist loaded or expanded is kept in a static
 * field shared with other components, and SAVE and EXPAND work on that playlist. Every status
 * change is written to private shared preferences, so the static is/read helpers can check
 * progress without a service instance. A CANCEL intent is handled in onStartCommand: it sets a
 * flag and marks the active loader and expander as cancelled. The worker checks those marks before
 * and after each long step.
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

public class Audio73119_PlaylistManager extends IntentService {
    /**
     * Holds the loader of the current load or save so that onDestroy and onStartCommand, on
     * another thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance: LOAD sets it, EXPAND reads and then replaces it, and SAVE writes
     * it out.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio73119_PlaylistManager() {
        super("Audio73119_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.syteza.twiy6.Audio73119.PlaylistManager.action.LOAD", null, context,
                Audio73119_PlaylistManager.class);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before loading, so the age is measured from when the request
                // started rather than after the file is read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // On cancel or failure the result stays null and no status is set here, so the
                // status left by onHandleIntent (LOADING) remains.
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // A timestamp in the future also counts as stale; e.g. with maxAge 86400000
                    // and a timestamp 90000000 ms before now, the age exceeds the limit, so the
                    // result is STALE and null is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.syteza.twiy6.Audio73119.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.syteza.twiy6.Audio73119.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING with no
        // attempt to write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
        // status is SAVING, so a save is not cut short.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.syteza.twiy6.Audio73119.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name; the filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the two helpers around it, this uses the persisted status and does not need the running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, but any running or pending expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73119.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
                // If the extra is missing the default is one day in milliseconds; createLoadIntent
                // always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.syteza.twiy6.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before success, so a playlist that did load is still
                    // discarded and reported as CANCELLED_LOADING if a cancel came in meanwhile.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist last set: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.syteza.twiy6.Audio73119.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                // This local hides the static field of the same name, so the static is reached
                // through the class name below.
                Playlist currentPlaylist = Audio73119_PlaylistManager.currentPlaylist;
                String playlistId = null;
                String filename = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Any resource id that is not in the intent defaults to 0.
                    int filesId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.syteza.twiy6.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so a requested save with no filename goes
                    // on to savePlaylist, which reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.syteza.twiy6.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Cancellation is checked once before expanding and again after, because a
                    // CANCEL can arrive while expand runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (playlistExpander != null) {
                                    playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(trackTypesId);

                                    // The four arrays are passed together; expand returns a
                                    // builder, and build produces the new playlist.
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the local playlist from before expansion; the
                        // static field is replaced only a few lines later.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.syteza.twiy6.Audio73119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so receivers see the
                            // expanded playlist.
                            Audio73119_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.syteza.twiy6.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.syteza.twiy6.Audio73119.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist; a SAVE sent before any playlist is
                // loaded ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio73119_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra("com.syteza.twiy6.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.syteza.twiy6.Audio73119.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syteza.twiy6.Audio73119.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included; onHandleIntent takes no
        // action for CANCEL.
        return (super.onStartCommand(intent, flags, startId));
    }
}
