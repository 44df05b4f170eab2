package com.mivira.musik80;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name, display details and tracks. PlaylistLoader reads and writes it as a
 * JSON file in the app's files folder; PlaylistExpander builds one from track arrays.
 */
public class Playlist {

    /**
     * One track: its file, title, description and type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String description;
    public final String subtitle;
    public final String coverImage;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String subtitle,
                     String coverImage, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.coverImage = coverImage;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.name, loader.playlist.title, loader.playlist.description,
                loader.playlist.subtitle, loader.playlist.coverImage, loader.playlist.tracks);
    }

    /**
     * Loads a playlist file, or saves a playlist to one. The state can be set to CANCELLED from
     * another thread while a load runs.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist file. A missing file throws FileNotFoundException; content that is
         * not a playlist ends the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    tracks.add(new Track(t.getString("file"), t.getString("title"),
                            t.getString("description"), t.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("name"), json.optString("title"),
                        json.optString("description"), json.optString("subtitle"),
                        json.optString("coverImage"), tracks);
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            } catch (JSONException e) {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist, stamped with the time of the save.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (Track t : playlist.tracks) {
                    array.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("subtitle", playlist.subtitle).put("coverImage", playlist.coverImage)
                        .put("timestamp", System.currentTimeMillis()).put("tracks", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays. cancel() from another thread stops an addTracks that
     * is running.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String title = "";
        public String description = "";
        public String subtitle = "";
        public String coverImage = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(id, name, title, description, subtitle, coverImage, tracks);
        }
    }
}
