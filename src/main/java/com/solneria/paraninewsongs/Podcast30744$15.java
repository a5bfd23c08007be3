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
	public final void onResult(DownloadResult downloadresult)
	{
		// Hands the download result to the activity for display.
		activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 keep the returned text in downloadMessage; other error codes are
		// ignored.
		if (i == -3 || i == -1)
			activity.downloadMessage = s;
		// The lookup failed: no result comes after this.
		activity.showTrackInfo(item, null);
	}
}
