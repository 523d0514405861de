/*
 * Holds one playlist track; Audioplayer_Main uses url both as the playback source and as the cache
 * key, and title as the list label.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * One track of a playlist.
 */
final class AudioItem {

    final String title;
    final String url;
    final String description;
    final String trackType;

    AudioItem(String title, String url, String description, String trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
