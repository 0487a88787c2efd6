/*
 * Saves an AudioCacheMap to the app-private file named in the start intent, on the IntentService
 * worker thread, and reports the outcome by local broadcast. onCreate puts the service in the
 * foreground before any intent is handled. onHandleIntent looks up the map registered with
 * AudioCacheService under the file name, writes it through writeMap and broadcasts one of three
 * actions carrying that name. writeMap and goForeground are package-level helpers that
 * AudioCacheUpdater reuses, so both services show the same notification on the same channel.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name (AudioCacheService.getCacheMap) to that private file
 * and broadcasts SAVED, CANCELLED or ERROR with the file name. Started with startForegroundService,
 * so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Each result broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that category
     * to match these actions.
     */
    public static final String BROADCAST_SAVED = "com.syteza.twiy6.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.syteza.twiy6.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.syteza.twiy6.AudioCacheSaver.broadcast.ERROR";
    /**
     * Created on first use by goForeground, separately from AudioService's player channel.
     */
    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground once in onCreate, not per intent, meets the startForegroundService
        // deadline even while several intents wait in the queue.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is written and nothing is broadcast.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map currently registered under this name is saved; when none is found, ERROR is
        // broadcast and the file is left as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = BROADCAST_ERROR;
        } else {
            try {
                writeMap(this, fileName, map);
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
        // The file name lets a receiver tell which cache file the result belongs to.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * MODE_PRIVATE without MODE_APPEND replaces any earlier content. The stream is closed even
     * when write throws, and the IOException goes on to the caller, which chooses the broadcast.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static void goForeground(Service service) {
        // Channels exist only from Android O; the channel is created once and reused while it
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                // VISIBILITY_SECRET keeps this notification off the lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // The saver and the updater use the same id, so whichever runs replaces the other's
        // notification instead of adding a second one.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }
}
