/*
 * Single callback that receives a track's metadata as one TrackInfo.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * Told, on the UI thread, the info read from a track.
 */
interface TrackInfoListener
{

    void onTrackInfo(TrackInfo trackInfo);
}
