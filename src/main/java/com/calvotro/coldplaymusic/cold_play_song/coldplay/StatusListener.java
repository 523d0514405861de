/*
 * A callback that receives the file and its new state, one call per change.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * Told of every change of an item's {@link CacheItem.DownloadState} in an {@link AudioCacheMap}.
 */
public interface StatusListener
{
    void onStatusChanged(String file, CacheItem.DownloadState downloadState);
}
