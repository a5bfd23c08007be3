package com.solneria.paraninewsongs;

final class Podcast30745$15
	implements Downloader.DownloadListener
{


 Podcast30745$15(Podcast30745 podcast30745, AudioItem audioitem)
{
 activity = podcast30745;
 item = audioitem;
}


	@Override
	public final void	onResult(DownloadResult downloadresult)
	{
		activity.showTrackInfo(item, downloadresult);
	}

	// keep the message for response codes -3 and -1
	@Override
	public final void	onStatus(String error, int responseCode)
	{
		// Only response codes -3 and -1 keep their message on the activity; any other code is
		// ignored here.
		if (responseCode == -3
		 || responseCode == -1)
		{
		 activity.downloadMessage = error;
		}
		// The lookup failed: no result comes after this.
		activity.showTrackInfo(item, null);
	}


 final Podcast30745 activity;
 final AudioItem item;

}
