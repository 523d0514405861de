/*
 * Gives a bound client the whole cache surface, keyed throughout by a track's uri string. Through
 * it a client starts, queues or cancels downloads, finds or removes cached files, and sets one
 * CacheItem field at a time: priority, playlist index, status or pinning.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on {@link AudioCacheService}, reached through
 * {@link LocalBinder#getService()}.
 */
public interface CacheController
{
    void setCurrentFile(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCacheFile(String uri);

    boolean isInCache(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    String getCacheDirectory();

    void loadAndMerge(String filename);

    void setItemPriority(String uri, int priority);

    void setItemStatusAt(String uri, int index, CacheItem.DownloadState downloadState);

    void setItemStatus(String uri, CacheItem.DownloadState downloadState);

    void setItemPinned(String uri, boolean pinned);
}
