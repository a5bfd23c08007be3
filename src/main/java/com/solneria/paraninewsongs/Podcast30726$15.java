package com.solneria.paraninewsongs;

final class Podcast30726$15 implements Downloader.DownloadListener {

    final Podcast30726 podcast;

    final AudioItem item;

    Podcast30726$15(Podcast30726 podcast30726, AudioItem audioitem) {

        podcast = podcast30726;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the message, in downloadMessage. Every other status code is
        // ignored.
        switch (i) {

        case -3:
        case -1:
            podcast.downloadMessage = s;
            break;

        default:
            break;

        }
        // The lookup failed: no result comes after this.
        podcast.showTrackInfo(item, null);

    }
}
