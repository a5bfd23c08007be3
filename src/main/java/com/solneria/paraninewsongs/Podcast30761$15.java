package com.solneria.paraninewsongs;

/**
 * Hands download results for the item captured at construction back to the activity.
 */
final class Podcast30761$15 implements Downloader.DownloadListener {
    final Podcast30761 activity;
    final AudioItem item;

    Podcast30761$15(Podcast30761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only these failure codes keep their message
        if(code == -3 || code == -1) {
            this.activity.downloadMessage = message;
        }
        // The lookup failed: no result comes after this.
        this.activity.showTrackInfo(this.item, null);
    }
}
