/*
 * Download listener for one AudioItem that passes the item and each completed result to
 * Podcast30768.access$2700.
 */
package com.solneria.paraninewsongs;

final class Podcast30768$15 implements Downloader.DownloadListener {
	final Podcast30768 this$0;
	final AudioItem val$item;

	Podcast30768$15(Podcast30768 podcast, AudioItem audioitem) {
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult) {
		Podcast30768.access$2700(this$0, val$item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String content, int code) {
		// Only codes -3 and -1 keep the content in lastBadHtml.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = content;
	}
}
