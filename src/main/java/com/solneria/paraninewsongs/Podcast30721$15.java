/*
 * Download callback tied to one Podcast30721 and one AudioItem. A result is passed to
 * outer.showTrackInfo with the item, and error codes other than -3 and -1 are dropped.
 */
package com.solneria.paraninewsongs;

final class Podcast30721$15 implements Downloader.DownloadListener
{
	@Override
	public final void onResult(DownloadResult result)
	{
		outer.showTrackInfo(
				item,
				result);
	}

	// Only error codes -3 and -1 keep the returned text.
	@Override
	public final void onError(
			String html,
			int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	/**
	 * Constructor.
	 */
	Podcast30721$15(
			Podcast30721 podcast,
			AudioItem item)
	{
		outer = podcast;
		this.item = item;
	}

	final Podcast30721 outer;

	final AudioItem item;
}
