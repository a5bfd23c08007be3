package com.solneria.paraninewsongs;

/**
 * Receives the result of downloading the track info for an {@link AudioItem}.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Podcast30742 podcast;
	final AudioItem item;

	AudioItemDownloadListener(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Podcast30742.showTrackInfo(podcast, this.item, result);
	}

	@Override
	public final void onDownloadError(String message, int errorCode) {
		// Only error codes -3 and -1 are remembered.
		if ((errorCode == -3) || (errorCode == -1)) {
			// The message replaces any earlier one. Other error codes leave lastBadHtml unchanged
			// and report nothing.
			podcast.lastBadHtml = message;
		}
	}
}
