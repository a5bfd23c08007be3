package com.solneria.paraninewsongs;

final class Podcast34648$15
implements Downloader.DownloadListener {
    final Podcast34648 this$0;
    final AudioItem val$item;

    Podcast34648$15(Podcast34648 podcast34648, AudioItem audioItem) {
        this.this$0 = podcast34648;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onStatus(String message, int reason) {
        // Only reason codes -3 and -1 update downloadMessage. Any other code leaves the previous
        // message in place.
        if (reason == -3 || reason == -1) {
            this.this$0.downloadMessage = message;
        }
        // The lookup failed: no result comes after this.
        this.this$0.showTrackInfo(this.val$item, null);
    }
}
