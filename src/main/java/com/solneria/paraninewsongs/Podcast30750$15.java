package com.solneria.paraninewsongs;

/**
 * Download callback bound to one AudioItem of its Podcast30750 owner.
 */
final class Podcast30750$15 implements Downloader.DownloadListener {
	final Podcast30750 owner;
	final AudioItem item;
	
	Podcast30750$15(Podcast30750 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
    }

	@Override
	public final void onStatus(String url, int statusCode) {
		// Only status codes -3 and -1 record the URL; other failures are ignored.
		if (statusCode == -3 || statusCode == -1)
			owner.downloadMessage = url;
		owner.showTrackInfo(item, null);
    }
}
