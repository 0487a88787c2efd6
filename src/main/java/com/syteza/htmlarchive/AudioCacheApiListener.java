package com.syteza.htmlarchive;

/** Told about every status change of an AudioCacheMap entry; the key is the source URL. */
public interface AudioCacheApiListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
