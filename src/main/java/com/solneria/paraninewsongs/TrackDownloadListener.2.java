/*
 * Passes a download's outcome for one AudioItem to the Podcast30740 activity. A finished download
 * goes to showTrackInfo; the raw output of a -3 or -1 response is kept in lastBadHtml.
 */
package com.solneria.paraninewsongs;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Podcast30740 podcast;
	final AudioItem item;

	TrackDownloadListener(Podcast30740 podcast, AudioItem item)
	{
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onResponse(String output, int responseCode)
	{
		/* Keep the output for the error codes -3 and -1 */
		if (responseCode == -3 || responseCode == -1)
		{
			// Other codes leave the previously stored output in place.
			podcast.lastBadHtml = output;
		}
	}
}
