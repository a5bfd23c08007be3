package com.solneria.paraninewsongs;

/**
 * Passes the download result for item to the podcast through access$2700.
 */
final class Podcast30629$15 implements Downloader.DownloadListener {
    final Podcast30629 podcast;
    final AudioItem item;

    Podcast30629$15(Podcast30629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        Podcast30629.access$2700(podcast, item, result);
    }

    @Override
    public final void onDownloadStatus(String url, int total) {
        // Only totals of -3 or -1 record the URL. Every other total is ignored.
        if (total == -3 || total == -1)
            podcast.downloadErrorUrl = url;
    }
}
