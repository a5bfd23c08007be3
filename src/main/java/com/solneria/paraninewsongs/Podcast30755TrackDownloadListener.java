/*
 * Forwards Downloader callbacks for one AudioItem to the owner's showTrackInfo. A result is passed
 * straight through, and every status call shows the item with null info, first storing the URL in
 * downloadMessage when the code is -3 or -1.
 */
package com.solneria.paraninewsongs;

final class Podcast30755TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast30755 owner;
	final AudioItem item;
	
	Podcast30755TrackDownloadListener(final Podcast30755 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String downloadUrl, final int progressPct) {
		if ((progressPct == -3) || (progressPct == -1)) {
            owner.downloadMessage = downloadUrl;
		}
		// The lookup failed: no result comes after this.
        owner.showTrackInfo(item, null);
	}
}
