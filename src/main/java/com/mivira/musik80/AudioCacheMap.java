package com.mivira.musik80;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The URLs of one cache file, each with its CacheItem, oldest first. A setter on a URL that is not
 * in the map adds it. Past maxSize items the oldest is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it before use.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteCallback deleteCallback;
    StatusListener statusListener;

    private final int maxSize;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The item itself, or an empty one for a URL that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * The folder of the item's file, or empty text when it has none.
     */
    public String getDirectoryPath(String key) {
        String path = getFilePath(key);
        String parent = path.length() > 0 ? new File(path).getParent() : null;
        return parent != null ? parent : "";
    }

    /**
     * The audio folder inside java.io.tmpdir, which Android points at the app's cache folder.
     */
    public String getPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /**
     * A file in getPath() whose name is derived from the URL alone.
     */
    public String generateFilePath(String url) {
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getPath(), name).getAbsolutePath();
    }

    /**
     * Puts every item of other into this map, replacing those of the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Reads a cache file written by writeTo into this map.
     */
    void readFrom(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
            item.size = o.getInt("size");
            item.status = CacheItem.ItemStatus.valueOf(o.getString("status"));
            put(o.getString("key"), item);
        }
    }

    /**
     * Writes every item, oldest first, as JSON to the cache file.
     */
    synchronized void writeTo(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject()
                    .put("key", e.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("size", item.size)
                    .put("status", item.status.name()));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds or replaces an item, then drops the oldest past maxSize, deleting their files.
     */
    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            deleteFile(oldest.getKey(), oldest.getValue().path);
        }
    }

    private void deleteFile(final String key, final String path) {
        if (path.length() == 0 || !new File(path).exists()) {
            return;
        }
        new FileDeleter(new FileDeleter.DeleteListener() {
            @Override
            public void onDeleted(boolean result) {
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(key, path, result);
                }
            }
        }).execute(path);
    }
}
