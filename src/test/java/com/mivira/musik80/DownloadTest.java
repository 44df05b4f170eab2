/*
 * Exercises AudioCacheService downloads against a local HttpServer that answers any path ending in
 * .mp3 or .html with SIZE zero bytes and every other path with 404. Each test sends DOWNLOAD
 * intents straight to onStartCommand, then lets TestHost run the services the code starts and
 * collect the local broadcasts. The checks cover the files on disk, each item's status, the
 * broadcast counts and order, the progress notification, the autoplay PendingIntent, leaving the
 * foreground, and what AudioCacheMap reads back from the saved "songs" cache file.
 */
package com.mivira.musik80;

import static com.mivira.musik80.TestHost.app;
import static com.mivira.musik80.TestHost.find;
import static com.mivira.musik80.TestHost.runAll;
import static com.mivira.musik80.TestHost.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String B = "com.mivira.musik80.AudioCache.broadcast.";
    private static final String X = "com.mivira.musik80.extra.";
    /**
     * 200 * 1024 = 204800 bytes, sent as the response length and expected as file length and
     * notification progress.
     */
    private static final int SIZE = 200 * 1024;

    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Port 0 lets the system pick a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer that the 404 reply has no body.
            exchange.sendResponseHeaders(code, code == 200 ? SIZE : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(code == 200 ? new byte[SIZE] : new byte[0]);
            }
        });
        server.start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Recording starts before switchToFile so nothing is missed; runAll then runs any service
        // that call started, and clearing leaves each test only its own broadcasts.
        events = TestHost.record(B + "DOWNLOADING", B + "DOWNLOADED", B + "ERROR", B + "ALREADY_IN_CACHE");
        service.switchToFile("songs", false);
        runAll();
        events.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String url, PendingIntent autoplay) {
        Intent i = new Intent("com.mivira.musik80.AudioCache.action.DOWNLOAD");
        i.putExtra(X + "FROM_URI", url);
        // AUTOPLAY is true exactly when a PendingIntent is passed, so b.mp3 below downloads
        // without autoplay.
        i.putExtra(X + "AUTOPLAY", autoplay != null);
        i.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(i, 0, 1);
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : events) {
            n += i.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void twoDownloadsAreCachedShownAutoplayedAndSaved() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(url("a.mp3"), play);
        download(url("b.mp3"), null);
        // Runs only the first started service; the checks below happen between the two downloads.
        assertTrue(runNext());
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SIZE, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The autoplay PendingIntent for a.mp3 has fired by now as the first broadcast.
        assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // With b.mp3 still to come the service must still be in the foreground; after runAll it
        // must have left it.
        assertFalse(shadowOf(service).isForegroundStopped());
        runAll();

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertEquals(SIZE, new File(service.getFilePath(url(name))).length());
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url(name)).status);
        }
        assertEquals(2, count(B + "DOWNLOADING"));
        assertEquals(2, count(B + "DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new map reading "songs" from storage proves both downloads were written to the cache
        // file, not only held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app(), "songs");
        assertTrue(saved.isCachedFile(url("a.mp3")) && saved.isCachedFile(url("b.mp3")));
    }

    @Test
    public void refusedTypeAndHttpErrorsGiveErrorAndKeepNoFile() throws Exception {
        // page.html is refused for its text/html type and "missing" gets a 404.
        download(url("page.html"), null);
        download(url("missing"), null);
        runAll();

        assertEquals(2, count(B + "ERROR"));
        // The checks assume DOWNLOADING then ERROR per request, so indexes 1 and 3 are the two
        // errors; the FILE extra carries the content type or the HTTP status.
        assertTrue(events.get(1).getStringExtra(X + "FILE").contains("text/html"));
        assertTrue(events.get(3).getStringExtra(X + "FILE").contains("404"));
        for (String name : new String[] {"page.html", "missing"}) {
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getFilePath(url(name))).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anItemAlreadyCachedIsNotFetchedAgain() throws Exception {
        download(url("a.mp3"), null);
        runAll();
        events.clear();
        download(url("a.mp3"), null);
        // The ALREADY_IN_CACHE reply is awaited by polling the main looper.
        TestHost.await(() -> !events.isEmpty());

        assertEquals(B + "ALREADY_IN_CACHE", events.get(0).getAction());
        assertEquals(service.getFilePath(url("a.mp3")), events.get(0).getStringExtra(X + "TO_PATH"));
        // No service is started for an item already cached.
        assertNull(shadowOf(app()).getNextStartedService());

        // A request that starts no download must not keep the service in the foreground.
        assertFalse(service.enqueueDownload(""));
        download(url("b.mp3"), null);
        runAll();
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app(), "songs");
        assertTrue(saved.isCachedFile(url("b.mp3")));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        // The download is queued for "songs", but the cache switches to "other" before any service
        // runs.
        assertTrue(service.enqueueDownload(url("a.mp3")));
        service.switchToFile("other", false);
        runAll();

        Intent downloaded = find(events, B + "DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(url("a.mp3"), downloaded.getStringExtra(X + "FROM_URI"));
        // The current map, now "other", must not hold the item; the "songs" file on disk must hold
        // it as DOWNLOADED with the full file.
        assertFalse(service.containsItem(url("a.mp3")));
        AudioCacheMap songs = new AudioCacheMap(10, null);
        songs.readFrom(app(), "songs");
        assertTrue(songs.isCachedFile(url("a.mp3")));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, songs.getItem(url("a.mp3")).status);
        assertEquals(SIZE, new File(songs.getFilePath(url("a.mp3"))).length());
    }
}
