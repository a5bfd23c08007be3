/*
 * Download listener tied to one AudioItem: a finished download goes to showTrackInfo on the owner,
 * and status calls with code -3 or -1 store their text in lastTrackInfoHtml.
 */
package com.solneria.paraninewsongs;

final class Podcast30733$15 implements Downloader.DownloadListener {
    final Podcast30733 owner;
    final AudioItem item;

    Podcast30733$15(Podcast30733 podcast30733, AudioItem audioitem) {
        owner = podcast30733;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1)
            owner.lastTrackInfoHtml = s;
    }

}
