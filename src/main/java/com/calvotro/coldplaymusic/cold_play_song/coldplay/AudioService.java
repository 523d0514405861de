/*
 * Plays one track at a time with a MediaPlayer that it prepares asynchronously and starts once it
 * is ready. It also keeps a static reference to the playlist that the managers report, whether it
 * was loaded or expanded. It is only started, never bound.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track a player starts it with: the intent's data is the track's URL, or the path of
 * its downloaded copy. A new track replaces the one playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    private MediaPlayer mediaPlayer;

    /**
     * The playlist a playlist manager handed over last.
     */
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * The managers pass the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaPlayer != null) {
            // Releasing the previous player first is what lets a new start command replace the
            // track that is playing.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(intent.getDataString());
            // Asynchronous preparation keeps network buffering off the main thread; playback
            // begins in onPrepared.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Not restarted with a null intent, which names no track.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because binding is not supported; clients use startService.
        return null;
    }
}
