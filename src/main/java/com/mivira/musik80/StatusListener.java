package com.mivira.musik80;

/**
 * Told by an AudioCacheMap each time the status of one of its items is set.
 */
public interface StatusListener {
    void onStatusChanged(String ref, CacheItem.ItemStatus status);
}
