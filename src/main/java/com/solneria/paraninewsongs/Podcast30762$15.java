/*
 * Download callback for one audio item: a result goes to the item's track-info display, and an
 * error with code -3 or -1 stores the returned HTML.
 */
package com.solneria.paraninewsongs;

final class Podcast30762$15 implements Downloader.DownloadListener {
	final Podcast30762 podcast;
	final AudioItem item;

	Podcast30762$15(Podcast30762 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			podcast.lastBadHtml = html;
	}
}
