package com.solneria.paraninewsongs;

final class Podcast30724$15 implements Downloader.DownloadListener {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$15(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        Podcast30724.access$2700(podcast, item, downloadResult);
    }

    @Override
    public final void onStatusChanged(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastBadHtml; every other code leaves it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.podcast.lastBadHtml = url;
        }
    }
}
