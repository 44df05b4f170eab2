package com.mivira.musik80;

import static com.mivira.musik80.TestHost.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start, with Robolectric as the Android host: creates AudioCacheService, switches
 * it to the cache file -Dcache.file, sends it a DOWNLOAD intent for each of -Durls (comma
 * separated), runs every service it starts and prints each AudioCache broadcast and the cached
 * files. Run with: mvn -B test -Dtest=AudioCacheExample -Dcache.file=NAME -Durls=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    private static final String B = "com.mivira.musik80.AudioCache.broadcast.";

    @Test
    public void run() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"LOADED", "SAVED", "ERROR", "CANCELLED", "DELETED", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("AudioCache " + intent.getAction().substring(B.length()) + " " + intent.getExtras());
            }
        }, filter);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchToFile(System.getProperty("cache.file", "example"), false);
        TestHost.runAll();
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            Intent download = new Intent("com.mivira.musik80.AudioCache.action.DOWNLOAD");
            service.onStartCommand(download.putExtra("com.mivira.musik80.extra.FROM_URI", url), 0, 1);
        }
        TestHost.runAll();
        for (String url : urls) {
            File file = new File(service.getFilePath(url));
            System.out.println(url + " -> " + file + (file.isFile() ? " (" + file.length() + " bytes)" : " (missing)"));
        }
    }
}
