package com.solneria.paraninewsongs;

final class Podcast30752$15 implements Downloader.DownloadListener {

    final Podcast30752 podcast;
    final AudioItem item;

    Podcast30752$15(Podcast30752 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onResult(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

	@Override
    public final void onStatus(String error, int trackErrorCode) {
        // Only codes -3 and -1 store the message, and any other code is ignored.
        if (trackErrorCode == -3 || trackErrorCode == -1)
            podcast.downloadMessage = error;
        // The lookup failed: no result comes after this.
        podcast.showTrackInfo(item, null);
    }
}
