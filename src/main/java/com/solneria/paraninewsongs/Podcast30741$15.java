/*
 * Download listener bound to one podcast and one AudioItem. It hands each result to showTrackInfo
 * together with that item.
 */
package com.solneria.paraninewsongs;

final class Podcast30741$15 implements TrackInfoLoader.DownloadListener {
    final Podcast30741 podcast;

    Podcast30741$15(Podcast30741 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onItemError(String response, int error) {
        // Only codes -3 and -1 keep the response in lastBadHtml; all other codes are ignored.
        if (error == -3 || error == -1) {
            podcast.lastBadHtml = response;
        }
    }

    @Override
    public final void onItemResult(TrackInfo2 trackInfo) {
        Podcast30741.showTrackInfo(podcast, item, trackInfo);
    }

    final AudioItem item;
}
