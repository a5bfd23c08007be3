/*
 * Forwards download callbacks for one audio item to the podcast screen: a result is shown as track
 * info, while a status update may first record the file name and then shows track info with no
 * result.
 */
package com.solneria.paraninewsongs;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Podcast30751 podcast;
	final AudioItem item;

	AudioItemDownloadListener(Podcast30751 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String filename, int errorCode) {
		// only codes -3 and -1 keep the file name
		if (errorCode == -3
				|| errorCode == -1) {
			podcast.downloadMessage = filename;
		}
		podcast.showTrackInfo(item, null);
	}
}
