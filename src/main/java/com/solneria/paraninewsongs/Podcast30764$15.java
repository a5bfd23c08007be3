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
    public final void onDownloadFinished(DownloadResult result) {
        Podcast30764.access$2700(this$0, val$podcast, result);
    }

    @Override
    public final void onStatusChanged(String url, int status) {
        // Only these two status codes record the URL. Other codes leave failedUrl as it was, and
        // it is never cleared here.
        if (status == -3 || status == -1) {
            this$0.failedUrl = url;
        }
    }
}
