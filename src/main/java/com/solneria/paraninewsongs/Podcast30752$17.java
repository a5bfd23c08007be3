package com.solneria.paraninewsongs;

final class Podcast30752$17 implements Runnable {

    final Podcast30752 podcast;
    final AudioItem item;

    Podcast30752$17(Podcast30752 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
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
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
