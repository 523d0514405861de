package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;

/**
 * The player of the playlist of Audioplayer_1584110770_b63274c70e_PlaylistManager. Its track info
 * and image results go to its own listeners $16..$19 and its own info fields.
 */
public class Audioplayer_1584110770_b63274c70e extends Audioplayer_Main
{

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    boolean infoReady;
    String errorMessage;

    @Override
    String getTrackInfoText()
    {
        return getString(R.string.player_track_info_year, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
    }

    @Override
    TrackImageLoader.Listener createImageListener(AudioItem item)
    {
        return new Audioplayer_1584110770_b63274c70e$16(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1584110770_b63274c70e$17(this, item);
    }

    @Override
    Runnable createInfoUpdater(AudioItem item)
    {
        return new Audioplayer_1584110770_b63274c70e$18(this, item);
    }

    @Override
    Runnable createInfoErrorNotifier()
    {
        return new Audioplayer_1584110770_b63274c70e$19(this);
    }

    @Override
    String getActionPrefix()
    {
        return Audioplayer_1584110770_b63274c70e_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass()
    {
        return Audioplayer_1584110770_b63274c70e_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1584110770_b63274c70e_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audioplayer_1584110770_b63274c70e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist current)
    {
        Audioplayer_1584110770_b63274c70e_PlaylistManager.setCurrentPlaylist(current);
    }

    @Override
    int[] getPlaylistArrays()
    {
        return new int[] {R.array.audioplayer_1584110770_b63274c70e_files, R.array.audioplayer_1584110770_b63274c70e_titles,
                R.array.audioplayer_1584110770_b63274c70e_descriptions, R.array.audioplayer_1584110770_b63274c70e_track_types};
    }

    @Override
    String getPlaylistFileName()
    {
        return "audioplayer_1584110770_b63274c70e.playlist";
    }
}
