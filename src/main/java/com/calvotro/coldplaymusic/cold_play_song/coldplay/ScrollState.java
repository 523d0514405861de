/*
 * Static fields keep these values for the life of the process.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * Dashboard scroll state kept across screens.
 */
public final class ScrollState {
    public static boolean scrollEnabled;
    public static int scrollPosition;
}
