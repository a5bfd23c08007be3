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
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
