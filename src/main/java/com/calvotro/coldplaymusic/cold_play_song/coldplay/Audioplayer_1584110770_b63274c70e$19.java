package com.calvotro.coldplaymusic.cold_play_song.coldplay;

import android.widget.Toast;

final class Audioplayer_1584110770_b63274c70e$19
	implements Runnable
{
	final Audioplayer_1584110770_b63274c70e audioplayer;
	
	Audioplayer_1584110770_b63274c70e$19(Audioplayer_1584110770_b63274c70e $audioplayer)
	{
		audioplayer = $audioplayer;
	}
	
	@Override
	public final void run()
	{
		// Removes dialog 3 and shows only a toast; no info fields are touched.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
	}
}
