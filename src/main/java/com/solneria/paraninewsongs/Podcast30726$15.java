package com.solneria.paraninewsongs;

final class Podcast30726$15 implements Downloader.DownloadListener {

    final Podcast30726 podcast;

    final AudioItem item;

    Podcast30726$15(Podcast30726 podcast30726, AudioItem audioitem) {

        podcast = podcast30726;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        Podcast30726.access$2700(podcast, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i) {
        // Only codes -3 and -1 keep the message, in errorMessage. Every other status code is
        // ignored.
        switch (i) {

        case -3:
        case -1:
            podcast.errorMessage = s;
            break;

        default:
            break;

        }

    }
}
