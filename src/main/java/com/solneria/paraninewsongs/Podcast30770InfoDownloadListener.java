/*
 * Passes a track-info lookup back to Podcast30770. A result opens the track info dialog with that
 * result. A status report opens the same dialog with no result, after storing the body as
 * lastBadHtml for failure codes -3 and -1.
 */
package com.solneria.paraninewsongs;

final class Podcast30770InfoDownloadListener implements com.solneria.paraninewsongs.Downloader.DownloadListener {
	final Podcast30770 podcast;
	final AudioItem item;

	Podcast30770InfoDownloadListener(Podcast30770 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		podcast.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onStatus(String body, int failureReason) {
		if (failureReason == -3
				|| failureReason == -1) {
			podcast.lastBadHtml = body;
		}
		// The lookup failed: no result comes after this.
		podcast.showTrackInfoDialog(item, null);
	}
}
