package com.solneria.paraninewsongs;

final class Podcast30748$17 implements Runnable {
    final Podcast30748 podcast;
    final AudioItem item;
 
    Podcast30748$17(final Podcast30748 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the track fields from the item alone, leaving artist, album, year and comment
        // empty, then shows dialog 2.
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackTitle =
                this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackComment = "";
        this.podcast.trackDescription =
                this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoReady = true;
        this.podcast.showDialog(2);
    }
}
