/*
 * Download callback for one item: the finished result goes with the item to access$2700, and the
 * html for status -3 or -1 is kept in lastBadHtml.
 */
package com.solneria.paraninewsongs;

final class Podcast30757$15 implements Downloader.DownloadListener {
	final Podcast30757 podcast;
	final AudioItem item;

	Podcast30757$15(Podcast30757 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Podcast30757.access$2700(podcast, item, result);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
