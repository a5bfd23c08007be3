package com.solneria.paraninewsongs;

final class Podcast30739$17 implements Runnable {
    final AudioItem item;
    final Podcast30739 podcast;

    Podcast30739$17(Podcast30739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Gives the same field values as a null trackInfo in the listener, but the pending item is
        // cleared here before the fields are set.
        this.podcast.removeDialog(3);
        this.podcast.pendingTask = null;
        this.podcast.pendingItem = null;
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackGenre = "";
        this.podcast.trackComment = "";
        this.podcast.trackDescription = this.item.uri;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoReady = true;
        this.podcast.showDialog(2);
    }
}
