package com.mivira.musik80;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, else the one in the file, else a new one) and saves that file. Broadcasts
 * SAVED or ERROR with the extras it was started with. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.mivira.musik80.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.mivira.musik80.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivira.musik80.extra.KEY");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.mivira.musik80.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivira.musik80.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
