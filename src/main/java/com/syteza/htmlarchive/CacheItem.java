package com.syteza.htmlarchive;

/** One entry of the audio cache map, keyed by the source URL. */
public class CacheItem {
    /** States set by AudioCacheService (NONE..ERROR) and markers set by the screens (PLAYING..STOPPED). */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The "keep offline" flag. */
    public boolean cached;
    /** Name of the downloaded file inside the cache directory. */
    public String fileName;
    /** Saved playback position in milliseconds. */
    public int progress;

    /** The item returned while no cache map is held. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
