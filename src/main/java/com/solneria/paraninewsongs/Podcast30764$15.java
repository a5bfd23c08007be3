package com.solneria.paraninewsongs;

/**
 * Download callback bound to one podcast item, together with the outer activity captured at
 * construction.
 */
final class Podcast30764$15 implements Downloader.DownloadListener {
    final Podcast30764 this$0;
    final AudioItem val$podcast;

    Podcast30764$15(Podcast30764 podcast,
                               AudioItem podcast2) {
        this$0 = podcast;
        val$podcast = podcast2;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this$0.showTrackInfo(val$podcast, result);
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only these two status codes record the URL. Other codes leave downloadMessage as it was, and
        // it is never cleared here.
        if (status == -3 || status == -1) {
            this$0.downloadMessage = url;
        }
        // The lookup failed: no result comes after this.
        this$0.showTrackInfo(val$podcast, null);
    }
}
