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
	public final void onDownloadFinished(DownloadResult result)
	{
		Podcast30756.access$2700(outer, item, result);
	}

	@Override
	public final void onDownloadStatus(String path, int result)
	{
		// Only codes -3 and -1 record the path. Every other code is ignored.
		if ((result == -3) || (result == -1))
		{
			outer.failedDownloadPath = path;
		}
	}
}
