package com.solneria.paraninewsongs;

/**
 * Listener for a track-info download on one audio item.
 */
final class Podcast30732$15	implements Downloader.DownloadListener {
	final Podcast30732 outer;
	private final AudioItem item;

	Podcast30732$15(final Podcast30732 outerClass,
		final AudioItem item
	) {
		outer = outerClass;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult dr) {
		outer.showTrackInfo(item, dr); 
	}

	@Override
	public final void onStatus(String e, int responseCode) {
		// Only response codes -3 and -1 keep the error text; all other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			outer.downloadMessage = e;
		}
		outer.showTrackInfo(item, null);
	}

}
