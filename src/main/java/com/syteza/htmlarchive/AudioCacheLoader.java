/*
 * Runs each request on the IntentService worker thread, one at a time. It takes a file name from
 * the request, finds that file in the app's private files directory, parses it with
 * AudioCacheMap.read and hands the result to AudioCacheService. Every outcome ends in one local
 * broadcast, whose action is the result.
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
 * Reads a cache file from private storage into a new AudioCacheMap, registers it with
 * AudioCacheService.setCacheMap and then broadcasts LOADED (or FILE_NOT_FOUND, ERROR, CANCELLED),
 * each with the file name and the echoed MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.syteza.twiy6.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.syteza.twiy6.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.syteza.twiy6.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.syteza.twiy6.AudioCacheLoader.broadcast.CANCELLED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.syteza.twiy6.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Sets the shared cache directory before any map is built, so the loaded entries resolve
        // their file paths under this app's files directory.
        AudioCacheMap.init(this);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            File file = getFileStreamPath(fileName);
            if (!file.isFile()) {
                result = BROADCAST_FILE_NOT_FOUND;
            } else {
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        // setCacheMap is only reached when the whole file parses; a read or JSON
                        // failure throws first, so no partial map is registered.
                        AudioCacheService.setCacheMap(fileName, AudioCacheMap.read(in));
                    } finally {
                        in.close();
                    }
                    result = BROADCAST_LOADED;
                } catch (InterruptedIOException e) {
                    result = BROADCAST_CANCELLED;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = BROADCAST_ERROR;
                }
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // fileName can be null here when the request had no name, and the broadcast carries that
        // null.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // A missing flag in the request is echoed as false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
