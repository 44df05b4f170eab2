/*
 * Keeps an in-memory map of audio items for the current cache file and drives separate worker
 * services that download, load, save and update cache files, with every result coming back as a
 * local broadcast. Requests arrive as start intents or through the bound AudioCacheApi methods;
 * each one starts a worker and records what is in flight in loadingFile, savingFile, queuedFile
 * and pendingDownloads. Four inner receivers match the workers' result broadcasts against that
 * state, update the map, and rebroadcast outcomes under AudioCache actions. Maps are shared
 * through a static registry keyed by cache filename, so a map can be found again by its name. A
 * load asked for during a save waits until the save ends, and the foreground notification stays up
 * until the count of active downloads falls to zero.
 */
package com.mivira.musik80;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, through onStartCommand actions, and as a bound service,
 * through the AudioCacheApi methods, and both paths act on the same cache field and in-flight
 * state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate; every receiver is registered on it and every outgoing broadcast is sent
     * through it, so all traffic stays inside this process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    // *** CONFIG ***
    static  int getMaxSize() { return 1024; }

    /**
     * Name of the cache file whose map is held in cache. It tags each new download, and a receiver
     * treats a broadcast as belonging to the current playlist when its tag equals this name.
     */
    String currentFile = "";
    /**
     * Name of the cache file the loader is working on, or empty. It is set in onCreate,
     * startLoader skips a repeat request for it, and each loader result clears it.
     */
    private String loadingFile;
    /**
     * Set only when LOAD_CACHE arrives while a save is running; the saver receiver starts this
     * load once the save has ended.
     */
    private String queuedFile = "";    // next file to load
    /**
     * Name of the save in progress, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFile;

    /**
     * URLs whose completion this service is waiting for. The set is null when nothing is pending
     * and is never left empty, so isPending must check for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForegroundNotification calls not yet matched by a finished, cancelled or
     * failed download. It is clamped at zero, and reaching zero triggers a save and removes the
     * foreground notification.
     */
    private int activeDownloads;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and nulls the field again.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Created lazily and reused, so the foreground start and the progress updates fill in the same
     * builder and post under the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Compared with lastChangeTime by hasChangedSinceSave. For example, a change at 5000 and a
     * save at 4000 mean a save is due; if the next save lands at 6000, no save is due until
     * another change comes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * When non-null, it receives each item status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener statusListener;

    /**
     * Handles the five FileDownloader broadcasts for downloads this service cares about: those
     * tagged with currentFile, or whose URL is already an item of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivira.musik80.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while this cache file was current. When it is
            // false, only URLs already in the map get their status updated here.
            boolean currentPlaylist = cacheFilename != null && cacheFilename.equals(currentFile);

            if ("com.mivira.musik80.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
                // A DOWNLOADING broadcast for an unrelated URL is ignored, so the map gains no
                // item for it.
                if (url == null || url.length() == 0 || (!currentPlaylist && !cache.containsItem(url))) {
                    return;
                }
                String path = intent.getStringExtra("com.mivira.musik80.extra.TO_PATH");
                cache.setStatus(url, CacheItem.ItemStatus.DOWNLOADING);
                // Adding the URL again when this service queued it has no effect, since
                // pendingDownloads is a set.
                addPending(url);
                broadcastDownloading(url, path);
                return;
            }
            if ("com.mivira.musik80.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                // The item is marked downloaded before the autoplay intent fires, so whatever that
                // intent starts already sees the file as downloaded.
                if (currentPlaylist || cache.containsItem(url)) {
                    String path = intent.getStringExtra("com.mivira.musik80.extra.TO_PATH");
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivira.musik80.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivira.musik80.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                pi.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Read before the removal just below, because isPending returns false once the
                    // URL has left the set.
                    boolean pending = currentPlaylist || isPending(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            // Nulling the set when it becomes empty keeps the rule that an empty
                            // set is never stored.
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    // Only downloads this service counted decrement activeDownloads. The last one
                    // to finish saves the map if it changed and drops the foreground notification.
                    if (pending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Download belongs to another cache file: let the updater record it there
                if (!currentPlaylist) {
                    // The DOWNLOADED event is forwarded to AudioCacheUpdater whenever the tag
                    // names some other cache file, even if the first block already updated the
                    // current map. All four values must be non-empty, and the forwarded intent
                    // copies every downloader extra and then adds KEY and PATH.
                    String path = intent.getStringExtra("com.mivira.musik80.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() && url != null && !url.isEmpty()
                            && path != null && !path.isEmpty()) {
                        Intent i = new Intent("com.mivira.musik80.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        i.putExtras(intent.getExtras());
                        i.putExtra("com.mivira.musik80.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        i.putExtra("com.mivira.musik80.extra.KEY", url);
                        i.putExtra("com.mivira.musik80.extra.PATH", path);
                        // Started as a foreground service; the updater later reports back through
                        // the AudioCacheUpdaterReceiver broadcasts.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.mivira.musik80.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (!currentPlaylist && !cache.containsItem(url)) {
                    return;
                }
                // Both byte counts default to 0 when missing. With a total of 0, the progress bar
                // in the notification has no scale.
                long progress = intent.getLongExtra("com.mivira.musik80.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivira.musik80.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivira.musik80.extra.TO_PATH");
                // Only the last path segment is shown. For example, "/a/b/song.mp3" gives
                // "song.mp3", "c:\x\y.mp3" falls back to the backslash and gives "y.mp3", and a
                // path with no separator is shown whole.
                String filename = "";
                if (path != null) {
                    int i = path.lastIndexOf('/');
                    if (i < 0) {
                        i = path.lastIndexOf('\\');
                    }
                    if (i >= 0) {
                        filename = path.substring(i + 1);
                    } else {
                        filename = path;
                    }
                }
                // Posting under the same id that startForeground used updates the foreground
                // notification in place instead of adding a second one.
                Notification n = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, n);

            } else if ("com.mivira.musik80.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (!currentPlaylist && !cache.containsItem(url)) {
                    return;
                }
                // The status is set before the pending check, so a cancelled item the map knows
                // about is marked even when this service was not counting it.
                cache.setStatus(url, CacheItem.ItemStatus.CANCELLED);
                if (currentPlaylist || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Same ending as for DOWNLOADED: remove from pending, decrement, and save and
                    // stop the foreground notification once the count reaches zero.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivira.musik80.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivira.musik80.extra.FROM_URI");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (!currentPlaylist && !cache.containsItem(url)) {
                    return;
                }
                cache.setStatus(url, CacheItem.ItemStatus.ERROR);
                // A non-empty downloader message is passed on as the FILE extra of the AudioCache
                // ERROR broadcast; otherwise broadcastError sends that broadcast with an empty
                // FILE.
                String error = intent.getStringExtra("com.mivira.musik80.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivira.musik80.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivira.musik80.extra.FILE", error);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // A failed download ends the same way as a cancelled one, so the foreground
                // notification does not outlive the last active download.
                if (currentPlaylist || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * LOADED with MERGE_AND_DELETE merges the current map into the loaded one, makes it current
     * and deletes the file. A plain LOADED acts only for currentFile or the load in progress. The
     * other results act only for the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results marked MERGE_AND_DELETE are handled apart from ordinary loads and never
            // touch loadingFile or queuedFile.
            String action = intent.getAction();

            if ("com.mivira.musik80.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                // A merge acts only when the loaded file is not currentFile and a map for it is
                // registered; in every other case the broadcast is dropped.
                if (intent.getBooleanExtra("com.mivira.musik80.extra.MERGE_AND_DELETE", false)) {
                    if (!filename.equals(currentFile)) {
                        AudioCacheMap map = getMap(filename);
                        if (map != null) {
                            // switch to this loaded map
                            map.deleteCallback = mapCallback;
                            map.statusListener = statusCallback;
                            // Items of the current map are merged into the loaded map, which then
                            // replaces it. The check skips merging a map into itself and the case
                            // where no current map exists.
                            if (map != cache && cache != null) {
                                map.mergeFrom(cache);
                            }
                            cache = map;
                            // currentFile keeps its old name, so the merged map now lives under
                            // the current name.
                            registerMap(currentFile, cache);    // This map becomes the current map
                            // Delete the merged file and clean up
                            File file = getFileStreamPath(filename);
                            // The delete runs through FileDeleter.execute with no result handling,
                            // so the steps below go ahead before it finishes and whether or not it
                            // succeeds.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteListener() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        // result ignored
                                    }
                                }).execute(path);
                            }
                            // Writes a "notfound_" flag for the merged file into the
                            // "AudioCacheService" preferences.
                            markNotFound(AudioCacheService.this, filename);
                            if (mapRegistry != null) {
                                // Dropping the entry makes getMap(filename) return null from now
                                // on, so a repeated merge broadcast for this file does nothing.
                                mapRegistry.remove(filename);
                            }
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // out under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    return;
                }

                // The load in progress is switched to. A LOADED for any other file is ignored, so a
                // load that finishes after a switch cannot replace the current map.
                if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                    // Passing true merges the current map into an already-registered map for this
                    // file. If none is registered, switchToFile creates an empty map and calls
                    // startLoader, which skips the request when the name equals loadingFile.
                    switchToFile(filename, true);

                    // A queued request for the file that just loaded is dropped, so it is not
                    // loaded a second time after the next save.
                    if (filename.equals(queuedFile)) {
                        queuedFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);
                    // Cleared after broadcastLoaded, so the LOADED broadcast is sent while
                    // loadingFile still names this file.
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                // Only the cancellation of the load in progress is reported; cancellations of
                // older or merge loads are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                // A missing merge source is only flagged in preferences; no error is broadcast and
                // the load in progress is left alone.
                if (intent.getBooleanExtra("com.mivira.musik80.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                // Errors during a merge load are dropped without any broadcast.
                if (intent.getBooleanExtra("com.mivira.musik80.extra.MERGE_AND_DELETE", false)) {
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }
    /**
     * Each of the three saver results for the save in progress ends the same way: report it, clear
     * savingFile, then start any queued load. Clearing savingFile first lets later LOAD_CACHE
     * requests start at once instead of being queued.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivira.musik80.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Recording the time makes hasChangedSinceSave false until the next status
                    // change or map switch.
                    lastSaveTime = System.currentTimeMillis();

                    // Send saved broadcast then start queued loader
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        // Cleared here as well as inside startLoader, because startLoader returns
                        // early without clearing when the queued name equals loadingFile.
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivira.musik80.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Receives the outcomes of downloads that FileDownloaderReceiver passed on to
     * AudioCacheUpdater for cache files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivira.musik80.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivira.musik80.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivira.musik80.extra.PATH");
                // Autoplay is fired from the updater's result, so playback waits until that other
                // cache file has recorded the download.
                if (intent.getBooleanExtra("com.mivira.musik80.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.mivira.musik80.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                }
                // The DOWNLOADED broadcast goes out in both branches; only a URL this service
                // counted also releases its share of activeDownloads.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivira.musik80.extra.KEY");
                // Cancellations and errors from the updater only settle the count of downloads
                // this service was tracking; no AudioCache broadcast is sent for them.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.mivira.musik80.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivira.musik80.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Static, so it is shared by every instance of the service in the process and outlives
     * onDestroy. It is created lazily as a ConcurrentHashMap keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> mapRegistry;
    /**
     * Empty or null names are ignored, and a null map removes the entry instead of storing it.
     * ConcurrentHashMap rejects null keys and values, so these checks keep put from throwing.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (mapRegistry == null) {
            mapRegistry = new ConcurrentHashMap<>();
        }
        if (map != null) {
            mapRegistry.put(filename, map);
        } else {
            mapRegistry.remove(filename);
        }
    }
    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || mapRegistry == null) {
            return null;
        }
        return mapRegistry.get(filename);
    }

    /**
     * Records a "notfound_" plus filename flag in private preferences. apply writes it in the
     * background.
     */
    private static void markNotFound(Context context,  String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (p == null) {
            return;
        }
        SharedPreferences.Editor ed = p.edit();
        if (ed == null) {
            return;
        }
        ed.putBoolean("notfound_"+filename, true);
        ed.apply();
    }

    // Map - deleting persisted files and tracking error messages
    private AudioCacheMap.FileDeleteCallback mapCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            // Reports the outcome of a delete started by the map: success becomes a DELETED
            // broadcast, and failure becomes an ERROR that carries a localized message naming the
            // path.
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in the order they appear, so mapCallback above is already set here.
     * statusCallback is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxSize(), mapCallback);

    /**
     * The channel id "audio_cache" matches the one onCreate creates on Android O and later. The
     * builder is shared, so setContentText from one caller stays until another caller changes it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download. Repeated startForeground calls with the same id
     * reuse the one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile. startSaver ignores an empty name, so nothing is saved before the
     * first switch to a file.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * loadingFile is set before the service starts, so the LOADED broadcast for this file passes
     * the check in AudioCacheLoaderReceiver. A repeat request for the same file is dropped.
     */
    private void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivira.musik80.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // Clear queued file if same as this
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * With no registered map, an empty map is made current at once and filled by a loader. With a
     * registered map, it becomes current right away, after the old map is merged into it when
     * overwrite is true.
     */
    void switchToFile(String filename, boolean overwrite) {
        // Use the registered map for filename, or create one and load it
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            map = new AudioCacheMap(getMaxSize(), mapCallback);
            map.statusListener = statusCallback;
            cache = map;
            registerMap(filename, cache);    // This map becomes the current map
            // The loader result for this name later comes back to AudioCacheLoaderReceiver, which
            // switches to the registered map again.
            startLoader(filename);
        } else {
            map.deleteCallback = mapCallback;
            map.statusListener = statusCallback;
            // The merge copies the current map's items into the registered one. Skipping it when
            // both are the same object avoids merging a map into itself.
            if (overwrite && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
            // A switch supersedes the load in progress, as startLoader does above.
            loadingFile = "";
        }
        // Set in both branches only after cache has changed, so currentFile and cache always name
        // the same map when this method returns.
        currentFile = filename;
    }

    /**
     * Skips an empty name, a null map, and a save of the same file already in progress. A save of
     * a different file replaces savingFile, so only that later save's result is recognized.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(savingFile) || map == null) {
            return;
        }

        // Store save request in map
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the filename; the map is reachable through getMap under that
        // name.
        registerMap(filename, map);

        intent.putExtra("com.mivira.musik80.extra.FILENAME", filename);
        savingFile = filename;
        // Started as a foreground service, and its result comes back through
        // AudioCacheSaverReceiver.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }


    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM only keep the service running.
        String action = i.getAction();
        if (action.equals("com.mivira.musik80.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.mivira.musik80.AudioCache.action.SAVE_CACHE")) {
            String f = i.getStringExtra("com.mivira.musik80.extra.FILENAME");
            // With no FILENAME extra, the save falls back to currentFile. With ONLY_IF_CHANGED
            // set, it happens only when a change is newer than the last save.
            if ( (f == null || f.length() == 0) && currentFile != null && currentFile.length() >0) {
                f = currentFile;
            }
            if (!i.getBooleanExtra("com.mivira.musik80.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveFile(f);
            }
        } else if (action.equals("com.mivira.musik80.AudioCache.action.LOAD_CACHE")) {
            String f = i.getStringExtra("com.mivira.musik80.extra.FILENAME");
            // If no filename given, load the current file
            if ((f == null || f.length() == 0)
                    && currentFile != null && currentFile.length() >0) {
                f = currentFile;
            }
            // A load asked for during a save waits in queuedFile until the save ends.
            if (savingFile != null && savingFile.length() > 0) {
                // Only the latest request is kept: a second LOAD_CACHE during the same save
                // replaces the first.
                queuedFile = f;
            } else {
                startLoader(f);
            }
        } else if (action.equals("com.mivira.musik80.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivira.musik80.AudioCache.action.DOWNLOAD")) {
            // Start FileDownloader, which will fire broadcasts
            enqueueDownloadWithAutoplay(i.getStringExtra("com.mivira.musik80.extra.FROM_URI"),
                    i.getBooleanExtra("com.mivira.musik80.extra.OVERWRITE", false),
                    i.getBooleanExtra("com.mivira.musik80.extra.AUTOPLAY", false),
                    i.getParcelableExtra("com.mivira.musik80.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivira.musik80.AudioCache.action.DELETE")) {
            // Delete just the given file
            deleteCachedFile(i.getStringExtra("com.mivira.musik80.extra.FROM_URI") );
        }
        // START_NOT_STICKY tells the system not to recreate the service with a null intent after
        // it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return true;                // call rebind
    }
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance, no badge, no lights, no
        // vibration and a hidden lock-screen view keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so the status listener set next is never
        // attached to the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxSize(), mapCallback);
        }
        cache.statusListener = statusCallback;

        // Subscribe to broadcasts from the downloader, saver, loader and updater
        if (downloaderReceiver == null) {
            // Each filter takes the DEFAULT category, which matches the category the workers add
            // to their broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivira.musik80.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivira.musik80.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivira.musik80.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivira.musik80.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivira.musik80.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivira.musik80.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight names are reset to empty as their receivers are registered, so equals
            // checks against them never compare with null.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivira.musik80.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivira.musik80.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
           IntentFilter intentFilter = new IntentFilter("com.mivira.musik80.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivira.musik80.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        // Remove broadcast listeners and save cache
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are gone, so the save's result broadcast is no longer received
        // by this instance.
        saveIfChanged();
        // The map can stay reachable through the static registry, so its callbacks are detached to
        // stop it calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this service so bound clients call the AudioCacheApi methods below
        // directly.
        return new LocalBinder<>(this);
    }

    // *** Public interface ***
    @Override
    public String getCurrentPath() {
        // These accessors and setters delegate to cache. Once onDestroy has nulled cache, they
        // return an empty string, false or CacheItem.empty(), or do nothing.
        if (cache != null) {
            return cache.getPath();
        }
        return "";
    }
    @Override
    public String getDirectoryPath(String ref) {
        if (cache != null) {
            return cache.getDirectoryPath(ref);
        }
        return "";
    }
    @Override
    public String getFilePath(String ref) {
        if (cache != null) {
            return cache.getFilePath(ref);
        }
        return "";
    }
    @Override
    public boolean isCachedFile(String ref) {
        if (cache != null) {
            return cache.isCachedFile(ref);
        }
        return false;
    }
    @Override
    public boolean containsItem(String ref) {
        if (cache != null) {
            return cache.containsItem(ref);
        }
        return false;
    }
    @Override
    public CacheItem getItem(String ref) {
        if (cache != null) {
            return cache.getItem(ref);
        }
        return CacheItem.empty();
    }
    @Override
    public void setItemFlag(String ref, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(ref, flag);
        }
    }
    @Override
    public void setItemStatus(String ref, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setStatus(ref, status);
        }
    }
    @Override
    public void setItemSizeAndStatus(String ref, int size, CacheItem.ItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(ref, size, status);
        }
    }
    @Override
    public void setItemSize(String ref, int size) {
        if (cache != null) {
            cache.setSize(ref, size);
        }
    }
    @Override
    public boolean deleteCachedFile(final String ref) {
        // Returns false without deleting anything when there is no map, the ref is empty, the
        // network check fails, or the item is not cached.
        if (cache == null || ref == null || ref.length() <= 0 || !NetworkChecker.isAvailable()
                || !cache.isCachedFile(ref)) {
            return false;
        }
        final String path = cache.getFilePath(ref);
        if (path == null || path.length() <= 0) {
            // A cached item with no stored path counts as deleted, and nothing is changed.
            return true;
        }
        File f = new File(path);
        if (f.exists()) {
            // Held here, since onDestroy clears cache while the delete may still be running.
            final AudioCacheMap map = cache;
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                @Override
                public void onDeleted(boolean result) {
                    if (result) {
                        // On success the item goes back to not downloaded and READY, and each
                        // status change also reaches statusCallback.
                        map.setDownloaded(ref, false);
                        map.setStatus(ref, CacheItem.ItemStatus.READY);
                        broadcastDeleted(ref, path);
                    } else {
                        broadcastErrorFor(ref, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
        } else {
            // When the file is already gone, the item is reset at once instead of waiting for
            // FileDeleter.
            cache.setDownloaded(ref, false);
            cache.setStatus(ref, CacheItem.ItemStatus.READY);
        }
        return true;
    }
    @Override
    public boolean enqueueDownload(String url) {
        return enqueueDownloadWithAutoplay(url, false, false, null);
    }
    // Start FileDownloader for url unless it is already pending or cached
    public boolean enqueueDownloadWithAutoplay(String url, boolean overwrite, boolean autoplay, PendingIntent pi) {
        // Checked before the null and empty checks; isPending itself returns false for a null URL.
        if (isPending(url)) {
            return true;    // already enqueued
        }
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!overwrite) {
            // If file already in cache, broadcast already-in-cache to indicate this
            if (cache.isCachedFile(url)) {
                String path = cache.getFilePath(url);
                // A cached entry whose file is missing from disk falls through and is downloaded
                // again.
                if (new File(path).exists()) {
                    cache.setStatus(url, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
        }
        // Goes offline without changing the item's status or starting the foreground notification.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // Setting QUEUED goes through statusCallback, which also stamps lastChangeTime.
        cache.setStatus(url, CacheItem.ItemStatus.QUEUED);
        new File(cache.getPath()).mkdirs();
        // The generated path is stored in the map before the intent reads it back through
        // getFilePath, so the downloader and the map agree on the target.
        String path = cache.generateFilePath(url);
        cache.setFilePath(url, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivira.musik80.extra.FROM_URI", url);
        intent.putExtra("com.mivira.musik80.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.mivira.musik80.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivira.musik80.extra.AUTOPLAY", autoplay);
        // This tag lets FileDownloaderReceiver tell later whether the download still belongs to
        // the current file or must be forwarded to the updater.
        intent.putExtra("com.mivira.musik80.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivira.musik80.extra.TIMESTAMP", System.currentTimeMillis());
        if (pi != null) {
            intent.putExtra("com.mivira.musik80.extra.AUTOPLAY_INTENT", pi);
        }
        intent.putExtra("com.mivira.musik80.extra.OVERWRITE", overwrite);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        // A text/html response is listed as unacceptable, so a page served in place of audio is
        // not taken as the file.
        intent.putStringArrayListExtra("com.mivira.musik80.extra.UNACCEPTABLE_MIME_TYPES", types);


        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service goes to the foreground, and the count goes up, before the downloader is
        // started. Every later completion, cancellation or error for this URL lowers the count
        // again.
        startForegroundNotification(n);
        startService(intent);

        // Added last, so the earlier returns leave pendingDownloads untouched.
        addPending(url);
        return true;
    }
    final void saveFile(String filename) {
        if (cache != null) {
            startSaver(filename, cache);
        }
    }
    /**
     * pendingDownloads is null when nothing is pending, so that case returns false.
     */
    final boolean isPending(String ref) {
        return pendingDownloads != null && ref != null && pendingDownloads.contains(ref);
    }

    // *** Broadcasts ***
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FROM_URI", key);
        intent.putExtra("com.mivira.musik80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FROM_URI", key);
        intent.putExtra("com.mivira.musik80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Differs from broadcastErrorFor by sending an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Puts the item key in FILE and the readable text in ERROR_MESSAGE.
     */
    void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivira.musik80.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FROM_URI", key);
        intent.putExtra("com.mivira.musik80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FROM_URI", key);
        intent.putExtra("com.mivira.musik80.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivira.musik80.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivira.musik80.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    // *** Receive CacheItem status changes from AudioCacheMap ***
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String ref, CacheItem.ItemStatus status) {
            // Any item status change stamps lastChangeTime, so a later saveIfChanged writes the
            // map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivira.musik80.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status is sent by enum name, so receivers convert it back with the same names.
            intent.putExtra("com.mivira.musik80.extra.STATUS", status.name());
            intent.putExtra("com.mivira.musik80.extra.FILE", ref);

            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(ref, status);
            }
        }
    };
}
