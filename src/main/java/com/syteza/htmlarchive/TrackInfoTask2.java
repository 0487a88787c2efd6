package com.syteza.htmlarchive;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks a screen starts for its "getting track info" dialog and cancels
 * with cancel(true). Results reach the callback on the main thread: onCanceled() when cancelled,
 * a failure its own failure handler (onFailure), otherwise every result method once with what it has.
 */
public abstract class TrackInfoTask2<P> extends AsyncTask<P, Void, Object> {

    /** The screens' callbacks: every copy overrides the methods it uses. */
    public interface Callback {
        default void onStart(TrackInfoTask2<?> task) {}
        default void onTrackInfo(StreamInfo info) {}
        default void onTrackInfo(TrackMetadata metadata) {}
        default void onTrackInfo(String title, String artist, String album, String year) {}
        default void onTrackInfo(String title, String artist, String album, String year, String description) {}
        default void onTrackInfo(TrackInfoTask2<?> task, StreamInfo info) {}
        default void onTrackInfo(Object result) {}
        default void onTrackInfo(boolean ok, Object result) {}
        default void onCanceled() {}
        default void onError(String message) {}
        default void onStatusUpdate(String status) {}
        default void onBadHtml(String html) {}
    }

    final Callback callback;
    /** Set in the background when the task failed; the message for onError. */
    volatile String failure;

    TrackInfoTask2(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onStart(this);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        if (callback != null) {
            callback.onCanceled();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failure != null) {
            onFailure(failure);
        } else {
            onResult(result);
        }
    }

    /** Delivers a result; null is no info. */
    abstract void onResult(Object result);

    /**
     * Delivers a failure to the one handler the callback has: onError, onStatusUpdate and
     * (false, null) when it implements one of them, else onCanceled when it implements that,
     * else its result methods, as no info (the Listener and MetadataCallback shapes likewise).
     */
    void onFailure(String message) {
        if (implemented("onError", String.class) || implemented("onStatusUpdate", String.class)
                || implemented("onTrackInfo", boolean.class, Object.class)) {
            callback.onError(message);
            callback.onStatusUpdate(message);
            callback.onTrackInfo(false, null);
        } else if (implemented("onCanceled")) {
            callback.onCanceled();
        } else {
            onResult(null);
        }
    }

    /** Whether the callback's class implements the method itself (the interface's does nothing). */
    private boolean implemented(String name, Class<?>... types) {
        try {
            return callback != null && !callback.getClass().getMethod(name, types).getDeclaringClass().isInterface();
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Passes stream info (null when there is none) to every StreamInfo shape of the callback. */
    void deliverStreamInfo(StreamInfo info) {
        if (callback == null) {
            return;
        }
        if (callback instanceof StreamInfoTask2.Callback) {
            ((StreamInfoTask2.Callback) callback).onStreamInfo(info);
        }
        callback.onTrackInfo(info);
        callback.onTrackInfo((Object) info);
        callback.onTrackInfo(true, info);
        callback.onTrackInfo(this, info);
    }

    /** Passes file tags (empty ones when there are none) to the metadata shapes and StreamInfo.empty() to the StreamInfo shapes. */
    void deliverMetadata(TrackMetadata metadata, MetadataCallback metadataCallback) {
        if (metadataCallback != null) {
            metadataCallback.onMetadata(metadata);
        }
        if (callback != null) {
            if (metadata == null) {
                metadata = new TrackMetadata();
            }
            deliverStreamInfo(StreamInfo.empty());
            callback.onTrackInfo(metadata);
            callback.onTrackInfo(metadata.title, metadata.artist, metadata.album, metadata.year);
            callback.onTrackInfo(metadata.title, metadata.artist, metadata.album, metadata.year, "");
        }
    }

    /** Reads the tags of the retriever's data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // nothing to free any more
        }
    }

    static String messageOf(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
