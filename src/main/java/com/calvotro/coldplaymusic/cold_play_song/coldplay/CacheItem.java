/*
 * Holds one track's cache record as package-private fields that the cache map reads and writes
 * directly; a new item starts READY and unpinned, with priority and index 0 and empty paths.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * What {@link AudioCacheMap} knows of one track. A pinned item is a kept download.
 */
public class CacheItem
{
    public enum DownloadState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    /** The file the track is downloaded to. */
    String path = "";
    String tempPath = "";
    DownloadState status = DownloadState.READY;
    /** Among unpinned items, the lowest priority is evicted first. */
    int priority;
    /** The track's position in its playlist. */
    int index;
    boolean pinned;

    /** An item for a uri the cache does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
