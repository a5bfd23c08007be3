package com.solneria.paraninewsongs;

/**
 * Routes download completion for the captured audio item to this$0 and keeps the message of
 * failure statuses.
 */
final class Podcast30747$15 implements Downloader.DownloadListener {
	final Podcast30747 this$0;
	final AudioItem val$audioItem;

	Podcast30747$15(final Podcast30747 this$0, final AudioItem audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		this.this$0.showTrackInfo(this.val$audioItem, result);
	}

	@Override
	public final void onStatus(final String message, final int progress) {
		// -3 and -1 are the failure codes whose message is kept
		if ((progress == -3) || (progress == -1)) {
			// A later failure message overwrites an earlier one.
			this.this$0.downloadMessage = message;
		}
		this.this$0.showTrackInfo(this.val$audioItem, null);
	}
}
