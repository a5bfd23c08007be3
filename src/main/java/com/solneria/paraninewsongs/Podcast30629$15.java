package com.solneria.paraninewsongs;

/**
 * Passes the download result for item to the podcast through showTrackInfo.
 */
final class Podcast30629$15 implements Downloader.DownloadListener {
    final Podcast30629 podcast;
    final AudioItem item;

    Podcast30629$15(Podcast30629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int total) {
        // Only totals of -3 or -1 record the URL. Every other total is ignored.
        if (total == -3 || total == -1)
            podcast.downloadMessage = url;
        // The lookup failed: no result comes after this.
        podcast.showTrackInfo(item, null);
    }
}
