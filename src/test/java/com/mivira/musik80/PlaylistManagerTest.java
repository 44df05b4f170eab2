/*
 * Drives the PlaylistManager service through its SAVE, LOAD, EXPAND and CANCEL actions. Each job
 * runs via TestHost.run or a directly built service, and the test reads the broadcasts it
 * recorded, the static current playlist, AudioService.playlist, files in the app's private storage
 * and the status helpers backed by the manager's shared preferences. setUp clears the static state
 * so no test sees an earlier test's playlist or receivers.
 */
package com.mivira.musik80;

import static com.mivira.musik80.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;
    /**
     * Prefix of the broadcast actions the manager sends; X is the prefix of its intent extras.
     */
    private static final String B = "com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.broadcast.";
    private static final String X = "com.mivira.musik80.PlaylistManager.extra.";

    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        events = TestHost.record(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_EXPANDED",
                B + "PLAYLIST_SAVED", B + "ERROR");
    }

    /**
     * Builds an explicit intent to PlaylistManager; filename may be null, which the save error
     * test relies on.
     */
    private Intent intent(String action, String filename) {
        return new Intent("com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager.action." + action,
                null, app(), MANAGER).putExtra(X + "FILENAME", filename);
    }

    /**
     * EXPAND takes the four string array resources from which new tracks are built.
     */
    private Intent expand(String filename) {
        return intent("EXPAND", filename)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Most recent broadcast; throws when nothing was recorded, so a job that broadcasts nothing
     * fails the test.
     */
    private Intent last() {
        return events.get(events.size() - 1);
    }

    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "name of " + id);
        e.title = "title";
        // The same names serve as files, titles, descriptions and types; with no names the
        // playlist has no tracks.
        return e.addTracks(files, files, files, files).build();
    }

    private void write(String filename, String json) throws Exception {
        // Mode 0 is MODE_PRIVATE, the app's own files folder, where LOAD reads.
        try (OutputStream out = app().openFileOutput(filename, 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracks() {
        PlaylistManager.setCurrentPlaylist(playlist("p1", "a.mp3", "b.mp3"));
        TestHost.run(MANAGER, intent("SAVE", "p1.json"));
        assertEquals(B + "PLAYLIST_SAVED", last().getAction());
        // Clearing the current playlist makes the LOAD below prove the data came from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(null);

        TestHost.run(MANAGER, PlaylistManager.createLoadIntent(app(), "p1.json"));
        assertEquals(B + "PLAYLIST_LOADED", last().getAction());
        assertEquals("p1", last().getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("name of p1", loaded.name);
        assertEquals("title", loaded.title);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        // Loading also hands the same object to AudioService, not a copy.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app()));
    }

    @Test
    public void loadReportsStaleOrNotFoundUnlessMaxAgeIsZero() throws Exception {
        write("old.json", "{\"id\":\"old\",\"timestamp\":1000,\"tracks\":[]}");
        // With a 60000 ms maximum age the file stamped 1000 is refused as STALE.
        TestHost.run(MANAGER, intent("LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(B + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(X + "STATUS"));

        // Without a maximum age a missing file is reported NOT_FOUND.
        TestHost.run(MANAGER, intent("LOAD", "none.json"));
        assertEquals(B + "PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));

        // The intent from createLoadIntent loads the same old file that was refused above.
        TestHost.run(MANAGER, PlaylistManager.createLoadIntent(app(), "old.json"));
        assertEquals(B + "PLAYLIST_LOADED", last().getAction());
        assertEquals("old", last().getStringExtra(X + "PLAYLIST_ID"));

        // Content that does not parse also ends in PLAYLIST_NOT_LOADED.
        write("bad.json", "not a playlist");
        TestHost.run(MANAGER, intent("LOAD", "bad.json"));
        assertEquals(B + "PLAYLIST_NOT_LOADED", last().getAction());
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesWhenAsked() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("p2"));
        // Expanding the empty playlist p2 with saving requested must broadcast EXPANDED first and
        // SAVED second.
        TestHost.run(MANAGER, expand("p2.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));

        assertEquals(B + "PLAYLIST_EXPANDED", events.get(0).getAction());
        assertEquals("p2", events.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(B + "PLAYLIST_SAVED", events.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(app().getResources().getStringArray(R.array.playlist_track_titles)[2], expanded.tracks.get(2).title);
        assertSame(expanded, AudioService.playlist);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app(), "p2.json");
        // Reading p2.json back yields three tracks, so the saved file holds the expanded tracks.
        assertEquals(3, new Playlist(loader, app()).tracks.size());
    }

    @Test
    public void saveWithoutAFilenameIsAnError() {
        PlaylistManager.setCurrentPlaylist(playlist("p3"));
        TestHost.run(MANAGER, intent("SAVE", null));
        assertEquals(B + "ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(X + "STATUS"));
        // A failed save must not leave the status reporting a save in progress.
        assertFalse(PlaylistManager.isSaving(app()));
    }

    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        write("p4.json", "{\"id\":\"p4\",\"timestamp\":1000,\"tracks\":[]}");
        PlaylistManager.setCurrentPlaylist(playlist("p4"));
        Intent[] jobs = {PlaylistManager.createLoadIntent(app(), "p4.json"),
                expand(null)};
        String[] ends = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        for (int i = 0; i < jobs.length; i++) {
            // The job is started with start id 1 and kept running, so the CANCEL sent with start
            // id 2 reaches it mid-job.
            PlaylistManager manager =
                    Robolectric.buildService(MANAGER, jobs[i]).create().startCommand(0, 1).get();
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            // Stopping with id 2 shows the cancel request itself ended the service.
            TestHost.await(() -> shadowOf(manager).getStopSelfId() == 2);
            // A cancelled job sends exactly one broadcast, the ERROR with its CANCELLED status.
            assertEquals(1, events.size());
            assertEquals(B + "ERROR", last().getAction());
            assertEquals(ends[i], last().getStringExtra(X + "STATUS"));
            events.clear();
        }
    }

    @Test
    public void expandingCountsAsLoadingAndSaving() {
        // Writing STATUS straight into the manager's preferences shows the helpers read that
        // value, and EXPANDING makes all three report true.
        app().getSharedPreferences("com.mivira.musik80.Audioplayer_1591762296_cdf28c8e6c.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(app()));
        assertTrue(PlaylistManager.isLoading(app()));
        assertTrue(PlaylistManager.isSaving(app()));
    }
}
