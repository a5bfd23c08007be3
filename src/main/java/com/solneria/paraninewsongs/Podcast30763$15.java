package com.solneria.paraninewsongs;

/**
 * Download callbacks for one AudioItem.
 */
final class Podcast30763$15 implements Downloader.DownloadListener {
    final Podcast30763 podcast;
    final AudioItem item;

    Podcast30763$15(Podcast30763 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        podcast.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onStatus(String dialogMessage, int dialogType) {
        // Only dialog types -3 and -1 store the message; other types are dropped.
        if (dialogType == -3 || dialogType == -1) {
            podcast.downloadMessage = dialogMessage;
        }
        // The lookup failed: no result comes after this.
        podcast.showTrackInfo(item, null);
    }
}
