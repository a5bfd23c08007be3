package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast30756$16 implements StreamInfoTask.Listener
{
	final Podcast30756 outer;
	final AudioItem item;

	Podcast30756$16(Podcast30756 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onFileInfoLoaded(DownloadResult info)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackTitle = item.title;
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before showDialog so the dialog finds the info ready.
		outer.trackInfoReady = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	@Override
	public final void onFileInfoLoadError(IOException e)
	{
		new Podcast30756$17(outer, item).run();
	}
}
