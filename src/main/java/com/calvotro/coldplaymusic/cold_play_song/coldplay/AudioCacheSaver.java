/*
 * Runs on the IntentService worker thread and writes the map registered under the given cache file
 * name to the private file of that name; AudioCacheWorker broadcasts the outcome.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file. Broadcasts SAVED, CANCELLED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        // Foreground, so the service shows the download notification while it saves.
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) throws IOException
    {
        String filename = intent.getStringExtra("com.calvotro.coldplaymusic.cold_play_song.coldplay.extra.FILENAME");
        AudioCacheService.getCacheMap(filename).write(this, filename);
        return "SAVED";
    }
}
