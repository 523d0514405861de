/*
 * Runnable that removes dialog 3 from the owning activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.widget.Toast;

final class TrackInfoErrorNotifier
        implements Runnable
{

    final Audioplayer_Main owner;

    TrackInfoErrorNotifier(Audioplayer_Main activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
