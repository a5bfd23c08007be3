/*
 * Download callback for one AudioItem: on success it plays that item with the TrackInfo2 it
 * received, and on failure it keeps the HTML only for error codes -3 and -1.
 */
package com.solneria.paraninewsongs;

final class TrackDownloadListener implements TrackDownloader.DownloadListener
{
	final Podcast30736 podcast;
	final AudioItem trackItem;

	TrackDownloadListener(Podcast30736 podcast, AudioItem trackItem)
	{
		this.podcast = podcast;
		this.trackItem = trackItem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo)
	{
		podcast.playTrackWithInfo(trackItem, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String trackHTML, int errors)
	{
		if (errors == -3 || errors == -1)
		{
			podcast.lastBadHtml = trackHTML;
		}
	}
}
