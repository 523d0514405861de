/*
 * Runnable that finishes a track info request with no metadata. It fills the owner's title and URL
 * from the AudioItem, blanks the other fields and shows dialog 2.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

final class TrackInfoUpdater
        implements Runnable
{

    final Audioplayer_Main owner;

    final AudioItem audioItem;

    TrackInfoUpdater(Audioplayer_Main activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_Main.finishTrackInfoRequest(owner);
        // Unlike TrackInfoCallback, the menu is refreshed here before the track fields are set.
        Audioplayer_Main.refreshMenu(owner);
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = audioItem.url;
        Audioplayer_Main.removeTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
