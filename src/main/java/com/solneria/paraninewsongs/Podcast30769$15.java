/*
 * Passes the download result for the captured AudioItem to Podcast30769.access$2700. For status
 * codes -3 or -1 it keeps the received content in the owner's lastBadHtml field, and it ignores
 * all other codes.
 */
package com.solneria.paraninewsongs;

final class Podcast30769$15
implements Downloader.DownloadListener {
    final /* synthetic */ Podcast30769 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast30769$15(Podcast30769 podcast30769, AudioItem audioItem) {
        this.this$0 = podcast30769;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Podcast30769.access$2700(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onStatus(String content, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = content;
            return;
        }
    }
}
