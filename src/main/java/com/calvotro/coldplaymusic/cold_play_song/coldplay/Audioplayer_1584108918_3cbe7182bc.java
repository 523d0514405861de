/*
 * Binds the shared player screen to another playlist: each override swaps in the static members of
 * its own playlist manager, its own four string arrays and its own playlist file name. Loading,
 * expanding, playback and caching all run through Audioplayer_Main unchanged, and the track info
 * and image listeners stay the base ones.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;

/**
 * The player of the playlist of Audioplayer_1584108918_3cbe7182bc_PlaylistManager.
 */
public class Audioplayer_1584108918_3cbe7182bc extends Audioplayer_Main
{

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1584108918_3cbe7182bc_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass()
    {
        return Audioplayer_1584108918_3cbe7182bc_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1584108918_3cbe7182bc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1584108918_3cbe7182bc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist current)
    {
        Audioplayer_1584108918_3cbe7182bc_PlaylistManager.setCurrentPlaylist(current);
    }

    @Override
    int[] getPlaylistArrays()
    {
        // The order must be files, titles, descriptions, track types, because expandPlaylist reads
        // indexes 0 to 3 in that order.
        return new int[] {R.array.audioplayer_1584108918_3cbe7182bc_files, R.array.audioplayer_1584108918_3cbe7182bc_titles,
                R.array.audioplayer_1584108918_3cbe7182bc_descriptions, R.array.audioplayer_1584108918_3cbe7182bc_track_types};
    }

    @Override
    String getPlaylistFileName()
    {
        // The cache file name is derived from this name by appending ".cache".
        return "audioplayer_1584108918_3cbe7182bc.playlist";
    }
}
