package com.mivira.musik80;

/**
 * One cached URL of an AudioCacheMap: where its file goes, whether that file is downloaded, its
 * size and its download status.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int size;
    public ItemStatus status = ItemStatus.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
