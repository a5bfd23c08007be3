package com.solneria.paraninewsongs;

final class Podcast30724$17 implements Runnable {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$17(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackTitle = this.item.title;
        // Artist, album and year are cleared so none of a previous track's values show. Title and
        // description still come from the item.
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoReady = true;
        this.podcast.showDialog(2);
    }
}
