/*
 * Runs on the IntentService worker thread: it builds a fresh map at the default cache size, fills
 * it from the cache file and registers it only when the file exists, then returns the outcome name
 * that AudioCacheWorker broadcasts.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers its map with
 * {@link AudioCacheService#putCacheMap}. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        // Not started in the foreground, so no notification is shown.
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
        AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        if (!audioCacheMap.read(this, filename)) {
            // The map is dropped unregistered, so a missing file leaves no stale entry.
            return "FILE_NOT_FOUND";
        }
        AudioCacheService.putCacheMap(filename, audioCacheMap);
        return "LOADED";
    }
}
