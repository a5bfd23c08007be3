/*
 * Download callback for one audio item: a finished download goes to Podcast30771 together with
 * that item, and an error stores its HTML only for response codes -3 and -1.
 */
package com.solneria.paraninewsongs;

final class Podcast30771$15 implements Downloader.DownloadListener {
	final Podcast30771 podcast;
	final AudioItem item;

	Podcast30771$15(Podcast30771 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public void onComplete(DownloadResult downloadResult) {
		Podcast30771.access$2700(podcast, item, downloadResult);
	}

	@Override
	public void onError(String errorHtml, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			podcast.lastErrorHtml = errorHtml;
		}
	}
}
