/*
 * Turns one request into one local broadcast. onHandleIntent checks the item, opens its sound with
 * openSound, hands the open stream to saveSound, then makes the returned MediaStore entry the
 * default of the requested type. The stream is read exactly once: before Android Q, saveSound
 * copies it to a file before querying the MediaStore; from Q on, it copies it into the entry after
 * the insert or update. onHandleIntent closes the input stream, and copy closes each output
 * stream.
 */
package com.syteza.htmlarchive;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies the sound (an asset of
 * AUDIO_FOLDER, a cached download, or the file at its URL) to the matching shared folder, adds it
 * to the MediaStore with the matching flag and makes it the default of that type. Broadcasts
 * RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.syteza.twiy6.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.syteza.twiy6.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Read from the request and also put on the result broadcast, so a receiver can tell which
     * kind of sound the outcome refers to.
     */
    public static final String RINGTONE_TYPE = "com.syteza.twiy6.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.syteza.twiy6.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.syteza.twiy6.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";
    /** The shared audio cache file the screens select. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without this extra is treated as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // An empty or missing address and live streams are rejected as an IOException, so they
            // take the same ERROR path as a failed copy.
            if (item == null || item.uri == null || item.uri.length() == 0
                    || (item.type != null && item.type.isLiveStream())) {
                throw new IOException("no sound to set");
            }
            Uri uri;
            InputStream in = openSound(item, folder);
            // The finally closes the input even when saveSound throws partway through copying.
            try {
                uri = saveSound(in, item, type);
            } finally {
                in.close();
            }
            // Runs only after saveSound has returned a MediaStore entry, so the default never
            // points at a half-written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "unable to set the sound", e);
            result = new Intent(ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "sounds" and uri "bell.mp3" open the asset "sounds/bell.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // The cached file is used only if the cache map exists, knows the address and the file is
        // still on disk; otherwise the sound is read from its URL.
        if (cache != null && cache.hasItem(item.uri)) {
            File file = new File(cache.getFilePath(item.uri));
            if (file.isFile()) {
                return new FileInputStream(file);
            }
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Adds the sound to the shared folder of its type (Ringtones, Notifications or Alarms) and to
     * the MediaStore with the matching flag; an entry of the same file is reused. From Android Q
     * on, the MediaStore writes the file; before, it is copied there and its path recorded.
     */
    private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm lands in the ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Characters outside letters, digits, dot, underscore, space and hyphen become
        // underscores, for example "song(1).mp3" becomes "song_1_.mp3"; an address with no last
        // segment is named by the hex of its hash code.
        name = (name == null || name.length() == 0) ? Integer.toHexString(item.uri.hashCode())
                : name.replaceAll("[^A-Za-z0-9._ -]", "_");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        // The MIME type comes from the extension of the cleaned name, with audio/mpeg when the
        // extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for the three known types; for any other type
        // value all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection;
        String[] selectionArgs;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // From Q on, an entry is matched by display name and relative path, and nothing is
            // written yet; the stream is copied in after the insert or update.
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[] { name, directory + "/" };
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("unable to create " + dir);
            }
            file = new File(dir, name);
            // Before Q, the file is written first so that its size can be stored and its absolute
            // path can find an existing entry; a file of the same name in that folder is
            // overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] { file.getAbsolutePath() };
        }
        Uri uri = null;
        Cursor cursor = getContentResolver().query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // Reusing a matched entry keeps repeated requests for the same file from adding duplicate
        // MediaStore rows.
        if (uri != null) {
            getContentResolver().update(uri, values, null, null);
        } else {
            uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("unable to add " + name + " to the media store");
            }
        }
        if (file == null) {
            // The mode "wt" truncates, so a reused entry's old content is replaced rather than
            // appended to.
            OutputStream out = getContentResolver().openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException("unable to write " + uri);
            }
            copy(in, out);
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
