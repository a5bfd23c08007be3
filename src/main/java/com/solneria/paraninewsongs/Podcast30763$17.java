package com.solneria.paraninewsongs;

final class Podcast30763$17 implements Runnable {
    final Podcast30763 podcast;
    final AudioItem item;

    Podcast30763$17(Podcast30763 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackGenre = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
