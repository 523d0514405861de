/*
 * Pins one track as downloaded and persists that on the worker thread: it prefers the map that is
 * already registered, otherwise it builds one from the file, updates the entry, and writes the
 * whole map back to the same file.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file. Broadcasts SAVED, CANCELLED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.KEY");
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        if (audioCacheMap == null) {
            // a file not written yet gives a new map
            audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            audioCacheMap.read(this, filename);
        }
        audioCacheMap.setFilePath(key, intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.PATH"));
        // Pinning exempts the entry from eviction and makes isCached report true.
        audioCacheMap.setPinned(key, true);
        audioCacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
        // Written even when the map was registered, so the file stays in step with the map in
        // memory.
        audioCacheMap.write(this, filename);
        return "SAVED";
    }
}
