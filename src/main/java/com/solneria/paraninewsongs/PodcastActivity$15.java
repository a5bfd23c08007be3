package com.solneria.paraninewsongs;

/**
 * Bound to one item; results are passed to the activity together with that item.
 */
final class PodcastActivity$15 implements Downloader.DownloadListener {
    final PodcastActivity outer;
    final AudioItem item;

    PodcastActivity$15(PodcastActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String status, int what) {
        // Only codes -3 and -1 store the status text; other codes are ignored.
        if (what == -3 || what == -1) {
            this.outer.downloadMessage = status;
        }
        // The lookup failed: no result comes after this.
        this.outer.showTrackInfo(this.item, null);
    }
}
