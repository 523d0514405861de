package com.calvotro.coldplaymusic.cold_play_song.coldplay;

final class Audioplayer_1584110770_b63274c70e$18
	implements Runnable
{
	final Audioplayer_1584110770_b63274c70e audioplayer;
	final AudioItem item;
	
	Audioplayer_1584110770_b63274c70e$18(Audioplayer_1584110770_b63274c70e $audioplayer, AudioItem $item)
	{
		audioplayer = $audioplayer;
		item = $item;
	}
	
	/**
	 * Fills the info with only the item's title and URL and empty strings for the rest. Unlike
	 * $17, access$5500 runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Audioplayer_1584110770_b63274c70e.access$5300(audioplayer);
		Audioplayer_1584110770_b63274c70e.access$5500(audioplayer);
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoUrl = item.url;
		Audioplayer_1584110770_b63274c70e.access$5100(audioplayer);
		audioplayer.infoReady = true;
		audioplayer.showDialog(2);
	}
}
