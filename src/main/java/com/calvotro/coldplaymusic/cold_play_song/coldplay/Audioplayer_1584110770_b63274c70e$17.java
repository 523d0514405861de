package com.calvotro.coldplaymusic.cold_play_song.coldplay;

final class Audioplayer_1584110770_b63274c70e$17
	implements TrackInfoListener
{
	final Audioplayer_1584110770_b63274c70e audioplayer;
	final AudioItem item;
	
	Audioplayer_1584110770_b63274c70e$17(Audioplayer_1584110770_b63274c70e $audioplayer, AudioItem $item)
	{
		audioplayer = $audioplayer;
		item = $item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// All info fields are set before infoReady is raised and showDialog(2) is called. A null
		// info gives empty strings for artist, album and year, never null.
		audioplayer.removeDialog(3);
		Audioplayer_1584110770_b63274c70e.access$5300(audioplayer);
		audioplayer.infoTitle = item.title;
		if (info != null)
		{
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
		Audioplayer_1584110770_b63274c70e.access$5100(audioplayer);
		audioplayer.infoReady = true;
		Audioplayer_1584110770_b63274c70e.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
