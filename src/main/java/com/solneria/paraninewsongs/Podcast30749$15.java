package com.solneria.paraninewsongs;

/**
 * Download listener.
 */
final class Podcast30749$15 implements Downloader.DownloadListener {
    final Podcast30749 podcast;
    final AudioItem item;

    Podcast30749$15(Podcast30749 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String filename, final int status) {
        // Only statuses -3 and -1 record the file name; any other status leaves downloadMessage
        // unchanged.
        if (status == -3 || status == -1) {
            podcast.downloadMessage = filename;
        }
        podcast.showTrackInfo(item, null);
    }
}
