/*
 * Marks one key of an audio cache file as downloaded and saves the file, on the IntentService
 * worker thread. The map comes from AudioCacheService when one is registered under the file name,
 * else from reading the private file, else a fresh map; the key then gets its file name, cached
 * flag and DOWNLOADED status, and AudioCacheSaver.writeMap writes it back. Like the saver it goes
 * foreground in onCreate through the shared helper and reports SAVED, CANCELLED or ERROR by local
 * broadcast.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService holds: the
 * registered map of that file (or the file itself) gets KEY marked cached and DOWNLOADED with the
 * name of the file at PATH, and is saved. Broadcasts SAVED with the start intent's extras (so the
 * receiver can fire the autoplay PendingIntent), or CANCELLED / ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The only action handled; an intent with any other action is dropped without a broadcast.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.syteza.twiy6.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.syteza.twiy6.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.syteza.twiy6.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.syteza.twiy6.AudioCacheUpdater.broadcast.ERROR";
    /**
     * KEY and PATH are read from the start intent, and KEY is echoed in every result broadcast.
     */
    private static final String EXTRA_KEY = "com.syteza.twiy6.extra.KEY";
    private static final String EXTRA_PATH = "com.syteza.twiy6.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        // The file name arrives under EXTRA_AUDIO_CACHE_FILENAME, not the saver's EXTRA_FILENAME.
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        // A missing or empty file name, key or path gives ERROR without reading or writing any
        // file.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                // A registered map is changed in place, so its holder sees the new entry; only
                // when none is registered is the file read or a new map built.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    // getFileStreamPath resolves the name in the same private files directory that
                    // openFileOutput writes to.
                    File file = getFileStreamPath(fileName);
                    if (file.isFile()) {
                        InputStream in = new FileInputStream(file);
                        try {
                            map = AudioCacheMap.read(in);
                        } finally {
                            in.close();
                        }
                    } else {
                        // With neither a registered map nor a file, the write below creates the
                        // file holding just this key.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is kept: a path ending in "/track.mp3" stores
                // "track.mp3".
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeMap(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (InterruptedIOException e) {
                result = BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only SAVED copies all start extras (file name, key, path and whatever else the caller
        // put); CANCELLED and ERROR carry only the key, which is null when it was missing.
        if (BROADCAST_SAVED.equals(result) && intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Removes the shared notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
