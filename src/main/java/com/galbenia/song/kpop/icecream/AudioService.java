package com.galbenia.song.kpop.icecream;

/**
 * Stand-in for the app's audio player, which is not part of this code. It only keeps the playlist
 * that the playlist manager hands it as the one the player serves.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void notifyPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
