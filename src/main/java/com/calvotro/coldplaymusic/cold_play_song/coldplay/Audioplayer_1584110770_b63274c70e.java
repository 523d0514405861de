/*
 * A player whose track info goes into its own info fields instead of the base track fields. The
 * four factory overrides hand each listener this activity and the tapped item. readTrackInfo then
 * runs one of them on the UI thread, and that listener fills the fields, drops the cached dialog 2
 * and shows it again, so onCreateDialog calls the overridden getTrackInfoText with the new values.
 * The listeners are static nested classes, so they touch private base state only through
 * Audioplayer_Main's static helpers.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of the playlist of Audioplayer_1584110770_b63274c70e_PlaylistManager. Its track info
 * and image results go to its own listeners below and its own info fields.
 */
public class Audioplayer_1584110770_b63274c70e extends Audioplayer_Main
{

    /**
     * Read by getTrackInfoText whenever dialog 2 is built; InfoListener and InfoUpdater fill them
     * on the UI thread before showing it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * Raised once either info listener has filled the fields; nothing in this class lowers it
     * again.
     */
    boolean infoReady;
    /**
     * Keeps the URL of the last image failure with code -3 or -1; a later failure with another
     * code leaves it unchanged.
     */
    String errorMessage;

    @Override
    String getTrackInfoText()
    {
        // Unlike the base text, this fills the year slot from infoYear and has no genre; the
        // arguments go in the order title, artist, album, year, comment, url.
        return getString(R.string.player_track_info_year, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
    }

    /**
     * Each factory below hands its listener this activity and the tapped item, so results land in
     * this class's info fields.
     */
    @Override
    TrackImageLoader.Listener createImageListener(AudioItem item)
    {
        return new ImageListener(this, item);
    }

    @Override
    TrackInfoListener createInfoListener(AudioItem item)
    {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createInfoUpdater(AudioItem item)
    {
        return new InfoUpdater(this, item);
    }

    @Override
    Runnable createInfoErrorNotifier()
    {
        return new InfoErrorNotifier(this);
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
        // This manager's load-intent builder is named buildLoadIntent, unlike the createLoadIntent
        // and loadIntent of the other managers.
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

    /**
     * Listener for a track request on item. Results are handed to the player; only some error codes
     * are recorded.
     */
    static final class ImageListener
        implements TrackImageLoader.Listener
    {
        final Audioplayer_1584110770_b63274c70e audioplayer;
        final AudioItem item;

        ImageListener(Audioplayer_1584110770_b63274c70e audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onImageLoaded(TrackImage image)
        {
            // Goes through the base helper because trackImage is private to Audioplayer_Main.
            showTrackImage(audioplayer, item, image);
        }

        @Override
        public final void onImageFailed(String url, int code)
        {
            // Only codes -3 and -1 store the url in errorMessage; any other code is ignored.
            if(code == -3 || code == -1)
            {
                audioplayer.errorMessage = url;
            }
        }
    }

    static final class InfoListener
        implements TrackInfoListener
    {
        final Audioplayer_1584110770_b63274c70e audioplayer;
        final AudioItem item;

        InfoListener(Audioplayer_1584110770_b63274c70e audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // All info fields are set before infoReady is raised and showDialog(2) is called. A null
            // info gives empty strings for artist, album and year, never null.
            audioplayer.removeDialog(3);
            // The in-flight flag is cleared before refreshMenu runs, so the refreshed menu enables
            // the track info item again.
            finishTrackInfoRequest(audioplayer);
            audioplayer.infoTitle = item.title;
            if (info != null)
            {
                // Taken as given; a TrackInfo built by readTrackInfo holds "" rather than null for
                // missing keys, and its genre is not used here.
                audioplayer.infoArtist = info.artist;
                audioplayer.infoAlbum = info.album;
                audioplayer.infoYear = info.year;
            }
            else
            {
                audioplayer.infoArtist = "";
                audioplayer.infoAlbum = "";
                audioplayer.infoYear = "";
            }
            audioplayer.infoComment = "";
            audioplayer.infoUrl = item.url;
            // Removing dialog 2 makes the next showDialog(2) rebuild it from the fields just set,
            // instead of reusing the previous track's dialog.
            removeTrackInfoDialog(audioplayer);
            audioplayer.infoReady = true;
            refreshMenu(audioplayer);
            audioplayer.showDialog(2);
        }
    }

    static final class InfoUpdater
        implements Runnable
    {
        final Audioplayer_1584110770_b63274c70e audioplayer;
        final AudioItem item;

        InfoUpdater(Audioplayer_1584110770_b63274c70e audioplayer, AudioItem item)
        {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        /**
         * Fills the info with only the item's title and URL and empty strings for the rest. Unlike
         * InfoListener, refreshMenu runs before the fields are set.
         */
        @Override
        public final void run()
        {
            // Dismisses the progress dialog that requestTrackInfo opened.
            audioplayer.removeDialog(3);
            finishTrackInfoRequest(audioplayer);
            refreshMenu(audioplayer);
            audioplayer.infoTitle = item.title;
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
            audioplayer.infoComment = "";
            audioplayer.infoUrl = item.url;
            // Removed only after every field is set, so the rebuilt dialog never sees a
            // half-filled set of fields.
            removeTrackInfoDialog(audioplayer);
            audioplayer.infoReady = true;
            audioplayer.showDialog(2);
        }
    }

    static final class InfoErrorNotifier
        implements Runnable
    {
        final Audioplayer_1584110770_b63274c70e audioplayer;

        InfoErrorNotifier(Audioplayer_1584110770_b63274c70e audioplayer)
        {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3 and shows only a toast; no info fields are touched.
            audioplayer.removeDialog(3);
            // Runs on the UI thread after readTrackInfo's error path has already cleared the
            // request flag and refreshed the menu.
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
