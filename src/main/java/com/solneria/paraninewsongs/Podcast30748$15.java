package com.solneria.paraninewsongs;

final class Podcast30748$15 implements Downloader.DownloadListener {
    final Podcast30748 podcast;
    final AudioItem item;
 
    Podcast30748$15(final Podcast30748 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // Passes a finished download for this item back to the podcast.
        this.podcast.showTrackInfo(this.item,
                downloadResult);
    }

    @Override
    public final void onStatus(final String url, final int errorCode) {
        // Remember the URL for the error codes -3 and -1
        if (errorCode == -3 ||
                errorCode == -1) {
            this.podcast.downloadMessage = url;
        }
        this.podcast.showTrackInfo(this.item, null);
    }
}
