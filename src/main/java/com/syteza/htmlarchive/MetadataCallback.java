package com.syteza.htmlarchive;

/** Receives the file tags read by AssetInfoTask or StreamInfoTask (null when they could not be read). */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
