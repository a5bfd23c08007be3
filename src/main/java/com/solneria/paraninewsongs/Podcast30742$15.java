package com.solneria.paraninewsongs;

/**
 * Receives the result of downloading the track info for an {@link AudioItem}.
 */
final class Podcast30742$15 implements Downloader.DownloadListener {
	final Podcast30742 podcast;
	final AudioItem item;

	Podcast30742$15(Podcast30742 podcast, AudioItem item) {
		super();
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		podcast.showTrackInfo(this.item, result);
	}

	@Override
	public final void onStatus(String message, int errorCode) {
		// Only error codes -3 and -1 are remembered.
		if ((errorCode == -3) || (errorCode == -1)) {
			// The message replaces any earlier one. Other error codes leave downloadMessage unchanged.
			podcast.downloadMessage = message;
		}
		// The lookup failed: no result comes after this.
		podcast.showTrackInfo(this.item, null);
	}
}
