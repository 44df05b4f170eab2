package com.mivira.musik80;

/**
 * What a bound client can ask of AudioCacheService through its LocalBinder.
 */
public interface AudioCacheApi {
    String getCurrentPath();
    String getDirectoryPath(String ref);
    String getFilePath(String ref);
    boolean isCachedFile(String ref);
    boolean containsItem(String ref);
    CacheItem getItem(String ref);
    void setItemFlag(String ref, boolean flag);
    void setItemStatus(String ref, CacheItem.ItemStatus status);
    void setItemSizeAndStatus(String ref, int size, CacheItem.ItemStatus status);
    void setItemSize(String ref, int size);
    boolean deleteCachedFile(String ref);
    boolean enqueueDownload(String url);
}
