/*
 * Immutable holder for the four metadata strings read from one track, passed as a single value to
 * TrackInfoListener.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * The metadata read from a track; a field is empty when the track does not hold it.
 */
final class TrackInfo
{

    final String artist;
    final String album;
    final String genre;
    final String year;

    TrackInfo(String artist, String album, String genre, String year)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
