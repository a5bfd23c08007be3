package com.solneria.paraninewsongs;

final class Podcast30756$16 implements TrackInfoListener
{
	final Podcast30756 outer;
	final AudioItem item;

	Podcast30756$16(Podcast30756 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		outer.removeDialog(3);
		Podcast30756.access$4700(outer);
		outer.infoTitle = item.title;
		if (info != null)
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoPath = item.path;
		Podcast30756.access$4500(outer);
		// Set before showDialog so the dialog finds the info ready.
		outer.trackInfoReady = true;
		Podcast30756.access$4900(outer);
		outer.showDialog(2);
	}
}
