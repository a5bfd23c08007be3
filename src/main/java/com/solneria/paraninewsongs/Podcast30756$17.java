package com.solneria.paraninewsongs;

final class Podcast30756$17 implements Runnable
{
	final Podcast30756 outer;
	final AudioItem item;

	Podcast30756$17(Podcast30756 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Podcast30756.access$4700(outer);
		Podcast30756.access$4900(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Podcast30756.access$4500(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
