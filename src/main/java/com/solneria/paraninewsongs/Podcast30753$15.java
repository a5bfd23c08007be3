package com.solneria.paraninewsongs;

/**
 * Download callback bound to one owner and item. The finished result goes back to the owner along
 * with the item it was created for.
 */
final class Podcast30753$15 implements Downloader.DownloadListener {
    final Podcast30753 owner;
    final AudioItem item;

    Podcast30753$15(Podcast30753 podcast, AudioItem audioItem) {
        owner = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onStatus(String title, int status) {
        // The title is only kept for the codes -3 and -1
        if (status == -3 || status == -1) {
            owner.downloadMessage = title;
        }
        // The lookup failed: no result comes after this.
        owner.showTrackInfo(item, null);
    }
}
