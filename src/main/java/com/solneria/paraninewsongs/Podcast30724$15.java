package com.solneria.paraninewsongs;

final class Podcast30724$15 implements Downloader.DownloadListener {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$15(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in downloadMessage; every other code leaves it
        // unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.podcast.downloadMessage = url;
        }
        // The lookup failed: no result comes after this.
        this.podcast.showTrackInfo(this.item, null);
    }
}
