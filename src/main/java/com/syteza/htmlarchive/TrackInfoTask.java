package com.syteza.htmlarchive;

/** Implemented by AudioCacheService; the type of the screens' cache-observer fields. */
public interface TrackInfoTask {
}
