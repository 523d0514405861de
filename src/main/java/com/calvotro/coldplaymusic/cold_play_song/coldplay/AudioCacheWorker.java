/*
 * Runs one request at a time on the IntentService worker thread and turns the result of handle
 * into a local broadcast. Subclasses pass their name, which fixes the broadcast prefix, and say
 * whether they run in the foreground. onDestroy on the main thread raises the cancel flag, which
 * the worker thread reads after handle returns.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the IntentServices that load and save cache files. Each request ends in one broadcast
 * with the request's extras, named after the service, for example
 * "com.calvotro.coldplaymusic.cold_play_song.coldplay.AudioCacheLoader.broadcast.LOADED": the
 * outcome of {@link #handle}, ERROR after an IOException, or CANCELLED when the service was
 * destroyed meanwhile.
 */
abstract class AudioCacheWorker extends IntentService
{
    private final String broadcastPrefix;
    /** Services started with startForegroundService must call startForeground. */
    private final boolean foreground;
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    AudioCacheWorker(String name, boolean foreground)
    {
        super(name);
        this.broadcastPrefix = "com.calvotro.coldplaymusic.cold_play_song.coldplay." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /** Does the work of one request and returns the name of its outcome, for example "SAVED". */
    abstract String handle(Intent intent) throws IOException;

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (foreground) {
            // the channel is the one AudioCacheService creates
            startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String outcome;
        try {
            outcome = handle(intent);
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        // Checked after the work is done, so a request that finished can still be reported as
        // CANCELLED if the service was destroyed meanwhile.
        if (cancelled) {
            outcome = "CANCELLED";
        }
        Intent broadcastIntent = new Intent(broadcastPrefix + outcome);
        // Receivers filter on CATEGORY_DEFAULT, so a broadcast without it would not match them.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file the outcome belongs to, for
        // example by FILENAME.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
