/*
 * Reads the tags of a media file off the calling thread and hands them on. doInBackground picks a
 * MediaMetadataRetriever data source by the string's prefix and reads the tags into the result. On
 * a runtime failure it stores the message in failure and returns null. onResult passes the result
 * and this task's metadata callback to deliverMetadata.
 */
package com.syteza.htmlarchive;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file (http/https URL) or a local path with MediaMetadataRetriever. */
public class StreamInfoTask extends TrackInfoTask2<String> {
    private final MetadataCallback metadataCallback;

    public StreamInfoTask(TrackInfoTask2.Callback cb) {
        super(cb);
        this.metadataCallback = null;
    }

    /**
     * The base class gets a null callback here, so the results go only to metadataCallback through
     * onResult.
     */
    public StreamInfoTask(MetadataCallback cb) {
        super(null);
        this.metadataCallback = cb;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            failure = messageOf(e);
            return null;
        } finally {
            // The retriever is released on both the success and the failure path.
            release(retriever);
        }
    }

    @Override
    void onResult(Object result) {
        deliverMetadata((TrackMetadata) result, metadataCallback);
    }
}
