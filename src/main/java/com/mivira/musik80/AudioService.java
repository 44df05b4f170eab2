package com.mivira.musik80;

/**
 * Stand-in for the app's audio player, which is not part of this code: the playlist manager tells
 * it of each playlist loaded or expanded, and it keeps the last one.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
