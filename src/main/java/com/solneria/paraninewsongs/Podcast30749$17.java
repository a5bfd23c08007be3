package com.solneria.paraninewsongs;

final class Podcast30749$17 implements Runnable {
    final Podcast30749 podcast;
    final AudioItem item;

    Podcast30749$17(Podcast30749 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as Podcast30749$16 without track info: artist, album, year and comment are
        // always empty.
        podcast.removeDialog(3);

        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
