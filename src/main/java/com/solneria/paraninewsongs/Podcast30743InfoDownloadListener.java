/*
 * Download listener for one item's track-info lookup: results go to showTrackInfo, and a status
 * report sends null for the same item instead.
 */
package com.solneria.paraninewsongs;

final class Podcast30743InfoDownloadListener implements Downloader.DownloadListener {
    final Podcast30743 podcast;
    final AudioItem item;

    Podcast30743InfoDownloadListener(Podcast30743 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String reason, int error) {
        // Only these two codes keep the reason text in lastBadHtml.
        if (error == -3 || error == -1) {
            this.podcast.lastBadHtml = reason;
        }
        // The lookup failed: no result comes after this.
        this.podcast.showTrackInfo(this.item, null);
    }

}
