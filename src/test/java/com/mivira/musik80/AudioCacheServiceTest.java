/*
 * Robolectric tests that drive AudioCacheService through onStartCommand intents, its bound API and
 * direct calls, then check the broadcasts it sends, its items, the files on disk and its
 * SharedPreferences. Each test gets a new service and a broadcast recorder from TestHost, and
 * flushes background work with runAll or waits for it with await before asserting. The file helper
 * puts real files or non-empty directories at the cache's generated paths, so one deletion
 * succeeds and another fails.
 */
package com.mivira.musik80;

import static com.mivira.musik80.TestHost.app;
import static com.mivira.musik80.TestHost.await;
import static com.mivira.musik80.TestHost.find;
import static com.mivira.musik80.TestHost.runAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; tests append LOADED, SAVED, ERROR, DELETED or
     * STATUS_CHANGE.
     */
    private static final String B = "com.mivira.musik80.AudioCache.broadcast.";
    /**
     * Prefix of every extra key, as in X + "FILENAME".
     */
    private static final String X = "com.mivira.musik80.extra.";

    private AudioCacheService service;
    /**
     * Recorded broadcasts in arrival order; some tests read them by index, so their order matters.
     */
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        // TestHost is reset before the service and recorder are built, the same order used when a
        // test rebuilds the service.
        TestHost.reset();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        events = TestHost.record(B + "LOADED", B + "SAVED", B + "ERROR", B + "DELETED", B + "STATUS_CHANGE");
    }

    /**
     * A null filename puts a null FILENAME extra, which the LOAD_CACHE and SAVE_CACHE tests expect
     * to mean the service's current file.
     */
    private void start(String action, String filename) {
        Intent i = new Intent("com.mivira.musik80.AudioCache.action." + action);
        i.putExtra(X + "FILENAME", filename);
        service.onStartCommand(i, 0, 1);
    }

    /**
     * Makes a cached entry for key: deletable gives an empty file, otherwise a directory holding a
     * subdirectory, which File.delete cannot remove. The path and downloaded flag are then set in
     * the map so the service sees the entry as cached.
     */
    private File file(String key, boolean deletable) throws Exception {
        File f = new File(service.cache.generateFilePath(key));
        f.getParentFile().mkdirs();
        if (deletable) {
            // createNewFile returns false if the file already exists, so isFile accepts a leftover
            // file.
            assertTrue(f.createNewFile() || f.isFile());
        } else {
            // mkdirs on f/inside also creates f itself as a directory.
            assertTrue(new File(f, "inside").mkdirs());
        }
        service.cache.setFilePath(key, f.getPath());
        service.cache.setDownloaded(key, true);
        return f;
    }

    @Test
    public void boundClientSetsAndReadsItemsAndSeesStatusChanges() {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        api.setItemSizeAndStatus("http://h/a.mp3", 10, CacheItem.ItemStatus.QUEUED);
        api.setItemFlag("http://h/a.mp3", true);
        api.setItemSize("http://h/a.mp3", 20);
        api.setItemStatus("http://h/a.mp3", CacheItem.ItemStatus.DOWNLOADED);
        // Idling the main looper delivers the posted broadcasts before they are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        CacheItem item = api.getItem("http://h/a.mp3");
        assertEquals(20, item.size);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
        assertTrue(api.containsItem("http://h/a.mp3") && api.isCachedFile("http://h/a.mp3"));
        assertFalse(api.containsItem("http://h/b.mp3") || api.isCachedFile("http://h/b.mp3"));
        // Two events: one per status setter (QUEUED, then DOWNLOADED); setItemFlag and setItemSize
        // send none.
        assertEquals(2, events.size());
        assertEquals("QUEUED", events.get(0).getStringExtra(X + "STATUS"));
        assertEquals("http://h/a.mp3", events.get(1).getStringExtra(X + "FILE"));
        assertTrue(api.getCurrentPath().endsWith("audio"));
        // The file path is empty until one is set; after setting current + "/x", the directory
        // path is current again.
        assertEquals("", api.getFilePath("http://h/a.mp3"));
        service.cache.setFilePath("http://h/a.mp3", api.getCurrentPath() + "/x");
        assertEquals(api.getCurrentPath(), api.getDirectoryPath("http://h/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File gone = file("http://h/gone.mp3", true);
        File stuck = file("http://h/stuck.mp3", false);
        Intent i = new Intent("com.mivira.musik80.AudioCache.action.DELETE");
        i.putExtra(X + "FROM_URI", "http://h/gone.mp3");
        service.onStartCommand(i, 0, 1);
        // deleteCachedFile returns true for any cached key, even though this deletion fails later;
        // a never-cached key gives false.
        assertTrue(service.deleteCachedFile("http://h/stuck.mp3"));
        // The deletions finish off the calling thread, so the test waits for both outcomes.
        await(() -> find(events, B + "DELETED") != null && find(events, B + "ERROR") != null);

        assertFalse(gone.exists());
        assertFalse(service.isCachedFile("http://h/gone.mp3"));
        // A deleted item stays in the map with status READY but is no longer cached.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem("http://h/gone.mp3").status);
        assertEquals(gone.getPath(), find(events, B + "DELETED").getStringExtra(X + "TO_PATH"));
        Intent error = find(events, B + "ERROR");
        assertEquals("http://h/stuck.mp3", error.getStringExtra(X + "FILE"));
        assertEquals(app().getString(R.string.unable_to_delete_file, stuck.getPath()),
                error.getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isCachedFile("http://h/stuck.mp3"));
        assertFalse(service.deleteCachedFile("http://h/never-cached.mp3"));

        File late = file("http://h/late.mp3", true);
        // The map is held before onDestroy so it can still be checked after the service is gone.
        AudioCacheMap map = service.cache;
        assertTrue(service.deleteCachedFile("http://h/late.mp3"));
        service.onDestroy();
        // A deletion asked for just before onDestroy must still run and send its broadcast.
        await(() -> "http://h/late.mp3".equals(events.get(events.size() - 1).getStringExtra(X + "FROM_URI")));
        assertFalse(late.exists() || map.isCachedFile("http://h/late.mp3"));
    }

    @Test
    public void fullMapDropsItsOldestAndDeletesTheirFiles() throws Exception {
        File oldest = file("http://h/0.mp3", true);
        file("http://h/1.mp3", false);
        // Adds getMaxSize() new items on top of the two file items. With a maximum of 10, items 2
        // to 11 bring the total to 12, so the two oldest, 0 and 1, are dropped and 2 is kept.
        for (int i = 2; i < AudioCacheService.getMaxSize() + 2; i++) {
            service.setItemSize("http://h/" + i + ".mp3", i);
        }
        await(() -> find(events, B + "DELETED") != null && find(events, B + "ERROR") != null);

        assertFalse(oldest.exists());
        assertFalse(service.containsItem("http://h/0.mp3") || service.containsItem("http://h/1.mp3"));
        assertTrue(service.containsItem("http://h/2.mp3"));
        assertEquals("http://h/0.mp3", find(events, B + "DELETED").getStringExtra(X + "FROM_URI"));
        // Item 1 is a directory, so dropping it reports ERROR instead of DELETED.
        assertEquals("http://h/1.mp3", find(events, B + "ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void switchToFileLoadsWhatWasSavedAndAMissingFileGivesError() throws Exception {
        // Nothing has been saved as "songs" yet, so loading it reports ERROR.
        service.switchToFile("songs", false);
        runAll();
        assertNotNullAction(B + "ERROR");
        file("http://h/a.mp3", true);
        service.setItemSizeAndStatus("http://h/a.mp3", 42, CacheItem.ItemStatus.DOWNLOADED);
        start("SAVE_CACHE", null);
        runAll();
        assertNotNullAction(B + "SAVED");

        // A fresh service switching to "songs" must load the item saved above with its path, size,
        // flag and status.
        TestHost.reset();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        events = TestHost.record(B + "LOADED");
        service.switchToFile("songs", false);
        runAll();
        assertEquals("songs", find(events, B + "LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = service.getItem("http://h/a.mp3");
        assertEquals(service.cache.generateFilePath("http://h/a.mp3"), item.path);
        assertEquals(42, item.size);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
    }

    @Test
    public void loadCacheReloadsTheCurrentFileOrLoadsTheNamedOne() throws Exception {
        service.switchToFile("songs", false);
        runAll();
        // A map with capacity 10 and a null listener is written to "songs" behind the service's
        // back; LOAD_CACHE with no name must pick it up.
        AudioCacheMap written = new AudioCacheMap(10, null);
        written.setSize("http://h/new.mp3", 7);
        written.writeTo(app(), "songs");
        start("LOAD_CACHE", null);
        runAll();
        assertEquals(7, service.getItem("http://h/new.mp3").size);
        assertNotNullAction(B + "LOADED");

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSize("http://h/other.mp3", 3);
        other.writeTo(app(), "other");
        start("LOAD_CACHE", "other");
        runAll();
        assertEquals("other", events.get(events.size() - 1).getStringExtra(X + "FILENAME"));
        assertEquals(3, service.getItem("http://h/other.mp3").size);
        // After the load, the service's map is the one registered under "other".
        assertSame(service.cache, AudioCacheService.getMap("other"));
        // This second load is not run; the test only checks that it starts AudioCacheLoader with
        // the filename.
        start("LOAD_CACHE", "other");
        Intent loader = shadowOf(app()).getNextStartedService();
        assertEquals("other", loader.getStringExtra(X + "FILENAME"));
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
    }

    @Test
    public void saveCacheSkipsAnUnchangedMapAndThenStartsTheQueuedLoad() throws Exception {
        service.switchToFile("songs", false);
        runAll();
        service.setItemSize("http://h/a.mp3", 1);
        start("SAVE_CACHE", null);
        // A load asked for while a save is pending is held back: only the saver starts, and the
        // loader starts once the save finishes.
        start("LOAD_CACHE", null);
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app()).peekNextStartedService());
        TestHost.run(AudioCacheSaver.class, new Intent(app(), AudioCacheSaver.class)
                .putExtra(X + "FILENAME", "songs"));
        assertNotNullAction(B + "SAVED");
        Intent loader = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());

        // The map was just saved and is unchanged, so an ONLY_IF_CHANGED save starts nothing.
        Intent onlyIfChanged = new Intent("com.mivira.musik80.AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteMergesTheCurrentMapIntoTheLoadedFile() throws Exception {
        service.switchToFile("current", false);
        runAll();
        service.setItemSize("http://h/current.mp3", 1);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSize("http://h/old.mp3", 2);
        old.writeTo(app(), "old");
        // Running the loader directly with MERGE_AND_DELETE must merge "old" into the current map,
        // delete the "old" file, leave no map under "old" and set notfound_old in the service's
        // preferences.
        Intent merge = new Intent(app(), AudioCacheLoader.class);
        merge.putExtra(X + "FILENAME", "old");
        merge.putExtra(X + "MERGE_AND_DELETE", true);
        TestHost.run(AudioCacheLoader.class, merge);
        await(() -> !app().getFileStreamPath("old").exists());

        assertEquals("old", find(events, B + "LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.containsItem("http://h/current.mp3") && service.containsItem("http://h/old.mp3"));
        assertSame(service.cache, AudioCacheService.getMap("current"));
        assertNull(AudioCacheService.getMap("old"));
        assertTrue(app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void aLoadThatFinishesAfterASwitchIsIgnored() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setSize("http://h/first.mp3", 1);
        saved.writeTo(app(), "first");
        // Both switches happen before any work runs, so the load of "first" finishes after the
        // switch to "second" and must not replace its map or send LOADED.
        service.switchToFile("first", false);
        service.switchToFile("second", false);
        runAll();

        assertNull(find(events, B + "LOADED"));
        assertFalse(service.containsItem("http://h/first.mp3"));
        assertSame(service.cache, AudioCacheService.getMap("second"));

        // An explicit load of "first" overtaken by a switch is ignored the same way.
        start("LOAD_CACHE", "first");
        service.switchToFile("second", false);
        runAll();
        assertFalse(service.containsItem("http://h/first.mp3"));
        assertSame(service.cache, AudioCacheService.getMap("second"));
    }

    /**
     * Passing the action as the message names the missing broadcast when the assertion fails.
     */
    private void assertNotNullAction(String action) {
        assertTrue(action, find(events, action) != null);
    }
}
