/*
 * Handles the track info result for one AudioItem. It copies the item's title and URL, plus
 * artist, album and genre from the result, into the owning activity, then replaces dialog 3 with
 * dialog 2 and refreshes the menu.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

final class TrackInfoCallback
        implements TrackInfoListener
{

    final Audioplayer_Main owner;

    final AudioItem audioItem;

    TrackInfoCallback(Audioplayer_Main activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_Main.finishTrackInfoRequest(owner);
        owner.trackTitle = audioItem.title;
        // A null result still shows dialog 2, with artist, album and genre left blank.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = audioItem.url;
        Audioplayer_Main.removeTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audioplayer_Main.refreshMenu(owner);
        owner.showDialog(2);
    }
}
