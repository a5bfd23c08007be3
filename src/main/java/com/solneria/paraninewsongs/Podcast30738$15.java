package com.solneria.paraninewsongs;

final class Podcast30738$15 implements Downloader.DownloadListener {
    final Podcast30738 podcast;
    final AudioItem val$audioItem;

    Podcast30738$15(Podcast30738 podcast30738, AudioItem audioItem) {
        this.podcast = podcast30738;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The finished result always goes to the podcast, whether or not an error message was
        // stored.
        podcast.showTrackInfo(val$audioItem, result);
    }

    @Override
    public final void onStatus(String result, int v) {
        // Only status codes -3 and -1 record the message. Other codes leave the previous message
        // in place.
        if (v == -3 || v == -1) {
            podcast.downloadMessage = result;
        }
        // The lookup failed: no result comes after this.
        podcast.showTrackInfo(val$audioItem, null);
    }
}
