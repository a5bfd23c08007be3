/*
 * Download listener for one item: a finished result goes to Podcast30759 through access$2700.
 * Error codes -3 and -1 store the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.solneria.paraninewsongs;

final class Podcast30759$15 implements Downloader.DownloadListener {
	final Podcast30759 podcast;
	final AudioItem item;

	Podcast30759$15(Podcast30759 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult downloadResult) {
		Podcast30759.access$2700(podcast, item, downloadResult);
	}

	@Override
	public final void onDownloadError(final String html,
			final int errorMessageId) {
		if (errorMessageId == -3) {
			podcast.lastBadHtml = html;
		} else if (errorMessageId == -1) {
			podcast.lastBadHtml = html;
		}
	}
}
