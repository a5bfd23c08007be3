package com.solneria.paraninewsongs;

final class Podcast30744$15
	implements Downloader.DownloadListener
{
	final Podcast30744 activity;
	final AudioItem item;

	Podcast30744$15(Podcast30744 podcast30744, AudioItem audioitem)
	{
		activity = podcast30744;
		item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		// Hands the download result to the activity for display.
		Podcast30744.showTrackInfo(activity, item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml; other error codes are
		// ignored.
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
