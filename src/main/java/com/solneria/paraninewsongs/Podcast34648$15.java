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
    public final void onDownloadResult(DownloadResult result) {
        Podcast34648.showTrackInfo(this.this$0, this.val$item, result);
    }

    @Override
    public final void onDownloadError(String message, int reason) {
        // Only reason codes -3 and -1 update lastDownloadError. Any other code leaves the previous
        // message in place.
        if (reason != -3 && reason != -1) {
            return;
        }
        this.this$0.lastDownloadError = message;
    }
}
