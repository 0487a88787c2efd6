package com.syteza.htmlarchive;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset with MediaMetadataRetriever; closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask2<AssetFileDescriptor> {
    private final MetadataCallback metadataCallback;

    public AssetInfoTask(TrackInfoTask2.Callback cb) {
        super(cb);
        this.metadataCallback = null;
    }

    public AssetInfoTask(MetadataCallback cb) {
        super(null);
        this.metadataCallback = cb;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            failure = messageOf(e);
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // the tags are read already
            }
        }
    }

    @Override
    void onResult(Object result) {
        deliverMetadata((TrackMetadata) result, metadataCallback);
    }
}
