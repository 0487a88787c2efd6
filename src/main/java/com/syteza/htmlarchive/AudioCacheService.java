/*
 * Keeps the cached-audio table of one chosen cache file in memory and hands the slow work to other
 * services: loading, saving, downloading and recording downloads for other files. Each job is
 * started by an intent, and each result comes back as a local broadcast to one of four receivers
 * registered in onCreate. The active map is `cache`, paired with `currentFile`. The static
 * cacheMaps registry lets maps be looked up by file name, so a save or load intent carries only
 * the name. download() marks an item QUEUED, records its URL in queuedUrls, counts it in
 * activeDownloads and keeps the service in the foreground until the receivers bring the count back
 * to zero. Status changes stamp lastChangeTime and SAVED results stamp lastSaveTime; isDirty
 * compares the two to decide whether a save is needed.
 */
package com.syteza.htmlarchive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements TrackInfoTask {
    /**
     * Name of the SharedPreferences file holding the per-file flags built from PREFS_NOTFOUND_KEY.
     * A flag is written when a merge source is reported missing and after a merge finishes;
     * mergeAndDelete then skips that file.
     */
    private static final String PREFS_KEY = "AudioCacheService";
    private static final String PREFS_NOTFOUND_KEY = "notfound_";
    /**
     * Actions read by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted there but
     * change nothing.
     */
    public static final String ACTION_START         = "com.syteza.twiy6.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE    = "com.syteza.twiy6.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE    = "com.syteza.twiy6.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD      = "com.syteza.twiy6.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE        = "com.syteza.twiy6.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM      = "com.syteza.twiy6.AudioCache.action.SET_ITEM";

    /**
     * Local broadcasts this service sends. STATUS_CHANGE carries the enum name in EXTRA_STATUS and
     * the item key in EXTRA_FILE. CANCELLED is sent for both loader and saver cancellations.
     */
    public static final String BROADCAST_SAVED          = "com.syteza.twiy6.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED         = "com.syteza.twiy6.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.syteza.twiy6.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED     = "com.syteza.twiy6.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING    = "com.syteza.twiy6.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED      = "com.syteza.twiy6.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR          = "com.syteza.twiy6.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED        = "com.syteza.twiy6.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE  = "com.syteza.twiy6.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys put on intents for the downloader, loader, saver and updater, and read back from
     * their result broadcasts.
     */
    public static final String EXTRA_STATUS             = "com.syteza.twiy6.extra.STATUS";
    public static final String EXTRA_FILENAME           = "com.syteza.twiy6.extra.FILENAME";
    public static final String EXTRA_FROM_URI           = "com.syteza.twiy6.extra.FROM_URI";
    public static final String EXTRA_TO_PATH            = "com.syteza.twiy6.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE          = "com.syteza.twiy6.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP          = "com.syteza.twiy6.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY           = "com.syteza.twiy6.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT    = "com.syteza.twiy6.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ACCEPT_HEADER      = "com.syteza.twiy6.extra.ACCEPT_HEADER";
    public static final String EXTRA_PROGRESS_BYTES     = "com.syteza.twiy6.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES        = "com.syteza.twiy6.extra.TOTAL_BYTES";
    public static final String EXTRA_AUDIO_CACHE_FILENAME   = "com.syteza.twiy6.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES    = "com.syteza.twiy6.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE      = "com.syteza.twiy6.extra.ERROR_MESSAGE";
    /**
     * Keys used only by code in this class. KEY and PATH carry the item URL and file path for the
     * updater. MERGE_AND_DELETE marks a load started by mergeAndDelete and is read back from the
     * loader's broadcasts. ONLY_IF_CHANGED makes ACTION_SAVE_CACHE depend on isDirty.
     */
    private static final String EXTRA_FILE              = "com.syteza.twiy6.extra.FILE";
    private static final String EXTRA_ONLY_IF_CHANGED   = "com.syteza.twiy6.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY               = "com.syteza.twiy6.extra.KEY";
    private static final String EXTRA_PATH              = "com.syteza.twiy6.extra.PATH";
    private static final String EXTRA_MERGE_AND_DELETE  = "com.syteza.twiy6.extra.MERGE_AND_DELETE";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Cache file that `cache` belongs to; empty until selectFile picks one.
     */
    private String currentFile = "";
    /**
     * File whose load is in flight. startLoader refuses to start the same load again, and the
     * loader receiver clears this once a matching result arrives.
     */
    private String loadingFile;
    /**
     * File whose save is in flight. startSaver skips a repeat request for it until the saver
     * broadcasts a result.
     */
    private String pendingSaveFile;
    /**
     * File to load once the pending save ends. The saver receiver loads it after any save result,
     * and startLoader clears it when that file gets loaded.
     */
    private String nextFile = "";
    /**
     * Time the last save was reported SAVED. Paired with lastChangeTime in isDirty.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change, load or merge.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs handed to the downloader or reported as downloading. Created on first use, and set back
     * to null whenever removals leave it empty.
     */
    private Set<String> queuedUrls;
    /**
     * Number of downloads started by download() that are still outstanding. The receivers
     * decrement it when a queued or current-file download ends, clamp it at 0, and at 0 save if
     * dirty and leave the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns the map's delete reports into broadcasts: DELETED on success, or ERROR with a
     * localized message naming the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Active map. switchFile and finishMerge replace it and onDestroy sets it to null, which is
     * why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Attached to every map that becomes active. It stamps lastChangeTime so isDirty sees unsaved
     * changes, broadcasts STATUS_CHANGE, and then forwards the change to statusCallback.
     */
    private AudioCacheApiListener statusListener = new AudioCacheApiListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, fileName);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null)
                statusCallback.onStatusChanged(fileName, state);
        }
    };
    /**
     * Optional second listener, called after each status broadcast when it is not null.
     */
    private AudioCacheApiListener statusCallback;

    /**
     * One notification id serves the foreground notification from download() and the progress
     * updates, so each progress update replaces the same notification.
     */
    public static final int NOTIFICATION_ID_FILE_DOWNLOADER     = R.id.audio_download_notification;
    private static final String CHANNEL_ID_FILE_DOWNLOADER      = "audio_cache";

    /**
     * Process-wide registry of maps keyed by cache file name. startSaver registers a map here
     * before passing only its name to the saver, and switchFile and finishMerge look maps up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is not the current
     * one. All three strings must be non-empty, otherwise nothing happens. The calling intent's
     * extras are copied first, so autoplay flags and the callback travel along, and then the three
     * keys are set over them. On Android O and later, a service started this way must call
     * startForeground promptly.
     */
    private void startUpdater(String filename, String key, String path, Intent callingIntent) {
        if (filename == null || filename.isEmpty())
            return;
        if (key == null || key.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        Intent intent = new Intent("com.syteza.twiy6.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (callingIntent != null)
            intent.putExtras(callingIntent.getExtras());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * An empty name is ignored and a null map removes the entry. ConcurrentHashMap does not accept
     * null values, so the removal path is required. The registry is created lazily on the first
     * call.
     */
    public static void setCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Saves the current file only when dirty. lastSaveTime moves forward only when the saver
     * reports SAVED, so a cancelled or failed save leaves the state dirty for the next attempt.
     */
    private void saveIfChanged() {
        if (!isDirty())
            return;
        System.currentTimeMillis();
        startSaver(currentFile, cache);
    }

    /**
     * Persists the not-found flag for the file so mergeAndDelete won't ask the loader for it
     * again. apply() writes in the background. An empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor edt = prefs.edit();
        if (edt == null)
            return;
        edt.putBoolean(PREFS_NOTFOUND_KEY + filename, true);
        edt.apply();
    }

    /**
     * The map is registered under the name before the intent is sent, so the name alone identifies
     * it. A second request for a file whose save is still pending is dropped until the saver
     * receiver clears pendingSaveFile.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;
        if (map == null)
            return;
        if (filename.equals(pendingSaveFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        setCacheMap(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        pendingSaveFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes active, is registered at
     * once and a load is started. The loader's LOADED broadcast later calls this again with
     * alwaysLoad true; the registered map is then taken as active, and the previous active map is
     * merged into it if the two differ. When a map is already registered, listeners are
     * reattached, and merging happens only when alwaysLoad is true.
     */
    private void switchFile(String filename, boolean alwaysLoad) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            setCacheMap(filename, cache);
            startLoader(filename);
        } else {
            map.deleteListener = cacheListener;
            map.statusListener = statusListener;
            if (alwaysLoad && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        currentFile = filename;
    }

    /**
     * Example: a change at 1000 and the last save at 900 gives dirty; a save at 1200 gives clean.
     * Both start at 0, so a fresh service is clean until something changes.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Completes a mergeAndDelete after the loader has loaded another file. The loaded map absorbs
     * the active map, becomes active and is registered under currentFile. The other file is then
     * deleted, flagged not-found and dropped from the registry. Returns false for an empty name,
     * for the current file itself, or when no map is registered under the name.
     */
    private boolean finishMerge(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;
        if (fileName.equals(currentFile))
            return false;
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            if (map != null) {
                map.deleteListener = cacheListener;
                map.statusListener = statusListener;
                if (map != cache && cache != null)
                    map.merge(cache);
                cache = map;
                AudioCacheService.setCacheMap(currentFile, cache);
            }
            // Resolves the name in the app's private files directory. The delete runs as a task
            // whose result is ignored.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onFileDeleted(boolean success) {

                    }
                });
                task.execute(path);
            }
            markNotFound(AudioCacheService.this, fileName);
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
        return false;
    }

    /**
     * Built once and reused by download() and by progress updates. Ongoing, alert-once and no
     * timestamp, so repeated progress updates don't re-alert. The channel it names is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_FILE_DOWNLOADER)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under the given name whether or not it is dirty.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void addQueued(String url) {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message. Used for loader and saver failures,
     * and for download errors that arrive without text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores an empty name or a repeat of the load already in flight. Clearing nextFile when it
     * names this file stops the saver receiver from loading it a second time.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        if (filename.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile))
            nextFile = "";
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the URL is already queued here, is cached with its file on disk, or was
     * handed to FileDownloader. Only a URL handed to FileDownloader raises activeDownloads and puts
     * the service in the foreground.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent callback) {
        // Checked before the null checks; isQueued accepts a null URL.
        if (isQueued(url))
            return true;
        if (cache == null || url == null || url.length() <= 0)
            return false;
        // If the item is flagged cached and its file still exists, it is set READY and
        // ALREADY_IN_CACHE is broadcast without downloading. A flagged item whose file is gone
        // falls through and is fetched again.
        if (!overwrite && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(url, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Downloads start only on Wi-Fi. Otherwise false is returned with the item's status
        // unchanged.
        if (!NetworkState.isWifi())
            return false;
        // Setting QUEUED triggers statusListener, which marks the cache dirty.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        File audioCacheDir = new File(cache.getDirectory());
        audioCacheDir.mkdirs();
        // The generated name is stored on the item before the target path is read for the intent.
        String key = cache.createFileName(url);
        cache.setFileName(url, key);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the cache file active now. The downloader receiver compares this
        // tag with currentFile and sends downloads for other files to the updater.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (callback != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, callback);
        intent.putExtra(EXTRA_OVERWRITE, false);
        // The downloader is given text/html as a type to refuse.
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each increment here is matched by one decrement in a receiver when the URL is still
        // queued or belongs to the current file.
        activeDownloads++;
        startForeground(NOTIFICATION_ID_FILE_DOWNLOADER, notification);
        startService(intent);
        addQueued(url);
        return true;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with the merge flag set. Its LOADED result goes
     * to finishMerge and its FILE_NOT_FOUND result to markNotFound. Files already flagged
     * not-found, and the current file, are skipped. filename must not be null.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() <= 0)
            return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(PREFS_NOTFOUND_KEY + filename, false);
        }
        if (notFound)
            return;
        if (filename.equals(currentFile))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Error broadcast with a message; EXTRA_FILE names the item, here given as a URL.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When a current file exists, its map is re-registered and saved, and switchFile then runs
     * with alwaysLoad false, so the old map is not merged into the new one. With no current file
     * yet, alwaysLoad is true, so entries gathered before any file was chosen are merged into an
     * already registered map. Example: current "a", select "b": a's map is registered and saved,
     * then b is looked up or loaded. A repeat of the current name does nothing.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile))
                    return;

                if (currentFile != null && currentFile.length() > 0) {
                    setCacheMap(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchFile(filename, true);
                    return;
                }

            }
            switchFile(filename, false);
        }
    }

    final boolean isQueued(final String url) {
        return queuedUrls != null && url != null && queuedUrls.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning true from onUnbind below means later binds go through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before anything broadcasts, since every broadcast helper and the receiver
        // registrations below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID_FILE_DOWNLOADER,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer for `cache` runs before statusListener's, so the listener is
        // attached here instead.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheListener);
        cache.statusListener = statusListener;

        // Each receiver is registered once and matches only the listed actions with the default
        // category. Registering the saver and loader receivers also resets their in-flight
        // markers.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.syteza.twiy6.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.syteza.twiy6.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.syteza.twiy6.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syteza.twiy6.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.syteza.twiy6.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no result callbacks run while the service is being torn
     * down. Clearing pendingSaveFile lets saveIfChanged start a save even if one was pending; its
     * result is no longer observed here. Listeners are then detached from the map, and `cache` is
     * nulled so the accessors fall back to empty results.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0))
                fileName = currentFile;
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isDirty())
                saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0))
                fileName = currentFile;
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each setter below forwards to the active map and does nothing after onDestroy has nulled it.
     */
    public final void setProgress2(String fileName, int progress2) {
        if (cache != null)
            cache.setProgress(fileName, progress2);
    }

    public final void setItemStatus(String fileName, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fileName, status);
    }

    public final void setItemFlag(String fileName, boolean flag) {
        if (cache != null)
            cache.setCached(fileName, flag);
    }

    /**
     * Download without overwrite, autoplay or callback.
     */
    public final boolean downloadItem(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
     * updates the status and the download counters.
     */
    public final void cancelDownload(String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0)
            return;
        CacheItem.CacheState state = cache.getStatus(fileName);
        if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent intent = new Intent("com.syteza.twiy6.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(intent);
    }

    /**
     * Requires Wi-Fi and an item flagged cached. If the file exists, it is deleted by a task and
     * the outcome is reported from its listener, which updates whatever map is active when it
     * runs. If the file is missing, the flag is cleared and the item set READY at once. An empty
     * path returns true with the item unchanged. Returns false when not cached, off Wi-Fi, or for
     * an empty URL.
     */
    public final boolean deleteItem(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (!NetworkState.isWifi())
                return false;
            if (cache.isCached(url)) {
                final String path = cache.getFilePath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onFileDeleted(boolean success) {
                                if (success) {
                                    cache.setCached(url, false);
                                    cache.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy these return an empty item, false or an empty path.
     */
    public final CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    public final boolean hasItem(String fileName) {
        return cache != null && cache.hasItem(fileName);
    }

    public final boolean isCached(String fileName) {
        return cache != null && cache.isCached(fileName);
    }

    public final String getFilePath(String fileName) {
        return cache != null ? cache.getFilePath(fileName) : "";
    }

    /**
     * LOADED carries the loaded cache file's name in EXTRA_FILENAME.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies downloader events only when the download is tagged with the current file or its URL
     * is an item in the active map. The tag is the EXTRA_AUDIO_CACHE_FILENAME that download() put
     * on the request.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);
            if ("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFile && !cache.hasItem(fromUri))
                    return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // A download reported as running is added to queuedUrls, even if this instance did
                // not queue it.
                addQueued(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.syteza.twiy6.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isCurrentFile || cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent callback = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URL leaves queuedUrls, because removing it first would
                    // make isQueued false and skip the decrement.
                    boolean sharedDownload = isCurrentFile || isQueued(fromUri);
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (sharedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is handed to the updater. If the URL
                // also exists in the active map, both branches run: the update above removes it
                // from the queue, so the updater's SAVED result only broadcasts.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    startUpdater(fileName, fromUri, toPath, intent);
                }
            }
            if ("com.syteza.twiy6.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFile && !cache.hasItem(fromUri))
                    return;
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                // Notification text is the last path segment, falling back to backslashes.
                // Example: "/files/audio/a1.mp3" gives "a1.mp3". A path with no separator is shown
                // whole.
                String fileText = "";
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if (toPath != null) {
                    fileText = toPath;
                    int lastSlash = fileText.lastIndexOf('/');
                    if (lastSlash < 0)
                        lastSlash = fileText.lastIndexOf('\\');
                    if (lastSlash >= 0)
                        fileText = fileText.substring(lastSlash + 1);
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(fileText)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                notificationManager.notify(NOTIFICATION_ID_FILE_DOWNLOADER, notification);
            }
            if ("com.syteza.twiy6.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFile && !cache.hasItem(fromUri))
                    return;
                // Cancellation and error below follow the same bookkeeping as DOWNLOADED: set the
                // status, drop the URL from the queue, decrement, and at zero save and leave the
                // foreground.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                boolean sharedDownload = isCurrentFile || isQueued(fromUri);
                if (sharedDownload) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.syteza.twiy6.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (!isCurrentFile && !cache.hasItem(fromUri))
                    return;
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // The downloader's message is forwarded when present; otherwise a generic error
                // goes out.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    errorIntent.putExtra(EXTRA_FILE, fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else
                    broadcastError();
                boolean sharedDownload = isCurrentFile || isQueued(fromUri);
                if (sharedDownload) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(fromUri);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Accepts loader results either for mergeAndDelete requests or for the load of currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0)
                    return;
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A completed merge stamps lastChangeTime so the merged table counts as
                    // unsaved.
                    if (finishMerge(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load for a file that is no longer current is dropped, releasing
                    // loadingFile if it was this one.
                    if (!fileName.equals(currentFile)) {
                        if (fileName.equals(loadingFile))
                            loadingFile = "";
                        return;
                    }
                    switchFile(fileName, true);
                    if (fileName.equals(nextFile))
                        nextFile = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
            }
            if ("com.syteza.twiy6.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFile))
                    return;
                broadcastCancelled(fileName);
                loadingFile = "";
            }
            // During a merge, a missing file is flagged so it isn't requested again. Otherwise the
            // result counts only if it matches the load in flight.
            if ("com.syteza.twiy6.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFile))
                        return;
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.syteza.twiy6.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are ignored and leave nothing flagged, so the merge can
                // be asked for again.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    return;
                if (fileName == null || !fileName.equals(loadingFile))
                    return;
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Only the result for pendingSaveFile is accepted. Only SAVED stamps lastSaveTime. Every
     * outcome clears the pending marker and starts the load queued in nextFile, so that load waits
     * for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
            }
            if ("com.syteza.twiy6.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                broadcastCancelled(fileName);
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
            }
            if ("com.syteza.twiy6.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(pendingSaveFile))
                    return;
                broadcastError();
                pendingSaveFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
            }
        }
    }

    /**
     * Results for downloads that were recorded into another cache file. The key is the download
     * URL. Counters change only when the URL is still queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syteza.twiy6.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                String path = intent.getStringExtra(EXTRA_PATH);
                // The autoplay callback is sent before the counters are updated; a cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent callback = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (callback != null) {
                        try {
                            callback.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                boolean sharedDownload = isQueued(key);
                if (sharedDownload) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    // DOWNLOADED is broadcast in both branches; only the counter update depends on
                    // the URL being queued.
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            // Cancellation and error from the updater only settle the counters; nothing is
            // broadcast for them.
            if ("com.syteza.twiy6.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                boolean sharedDownload = isQueued(key);
                if (sharedDownload) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.syteza.twiy6.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0)
                    return;
                boolean sharedDownload = isQueued(key);
                if (sharedDownload) {
                    if (queuedUrls != null) {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
