package com.calvotro.coldplaymusic.cold_play_song.coldplay;

/**
 * Listener for a track request on item. Results are handed to the player; only some error codes
 * are recorded.
 */
final class Audioplayer_1584110770_b63274c70e$16
	implements TrackImageLoader.Listener
{
	final Audioplayer_1584110770_b63274c70e audioplayer;
	final AudioItem item;
	
	Audioplayer_1584110770_b63274c70e$16(Audioplayer_1584110770_b63274c70e $audioplayer, AudioItem $item)
	{
		audioplayer = $audioplayer;
		item = $item;
	}
	
	@Override
	public final void onImageLoaded(TrackImage open)
	{
		Audioplayer_1584110770_b63274c70e.access$3300(audioplayer, item, open);
	}
	
	@Override
	public final void onImageFailed(String name, int code)
	{
		// Only codes -3 and -1 store the message in errorMessage; any other code is ignored.
		if(code == -3 || code == -1)
		{
			audioplayer.errorMessage = name;
		}
	}
}
