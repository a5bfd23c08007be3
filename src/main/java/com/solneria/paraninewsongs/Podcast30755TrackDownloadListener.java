package com.solneria.paraninewsongs;

/**
 * Passes the download result for one item to the owner's showTrackInfo.
 */
final class Podcast30755TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast30755 owner;
	final AudioItem item;
	
	Podcast30755TrackDownloadListener(final Podcast30755 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(final DownloadResult result) {
        owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadProgress(final String downloadUrl, final int progressPct) {
		// Only progress values -3 and -1 record the URL. All other values, including real
		// percentages, are ignored.
		if ((progressPct == -3) || (progressPct == -1)) {
            owner.unmeasuredDownloadUrl = downloadUrl;
		}
	}
}
