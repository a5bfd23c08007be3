package com.solneria.paraninewsongs;

final class Podcast30756$15 implements Downloader.DownloadListener
{
	final Podcast30756 outer;
	final AudioItem item;

	Podcast30756$15(Podcast30756 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String path, int result)
	{
		// Only codes -3 and -1 record the path. Every other code is ignored.
		if ((result == -3) || (result == -1))
		{
			outer.downloadMessage = path;
		}
		// The lookup failed: no result comes after this.
		outer.showTrackInfo(item, null);
	}
}
