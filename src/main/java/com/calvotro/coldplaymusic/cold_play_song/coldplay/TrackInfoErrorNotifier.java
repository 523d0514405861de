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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
