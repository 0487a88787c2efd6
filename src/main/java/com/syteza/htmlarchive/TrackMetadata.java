package com.syteza.htmlarchive;

/** The tags of an audio file, as MediaMetadataRetriever reads them ("" when a tag is missing). */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
