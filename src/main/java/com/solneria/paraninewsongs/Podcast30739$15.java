package com.solneria.paraninewsongs;

final class Podcast30739$15 implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast30739 podcast;

    Podcast30739$15(Podcast30739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 store the message. Every other code is ignored.
        if (i == -3 || i == -1) {
            this.podcast.downloadMessage = str;
        }
        // The lookup failed: no result comes after this.
        this.podcast.showTrackInfo(this.item, null);
    }
}
