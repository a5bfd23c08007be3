package com.solneria.paraninewsongs;

final class Podcast30629$17 implements Runnable {
    final Podcast30629 podcast;
    final AudioItem item;

    Podcast30629$17(Podcast30629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackTitle = item.title;
        // With no lookup data, only the title and URL from item are shown. The other fields are
        // cleared.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackGenre = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.uri;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoReady = true;
        // The fields above must be filled before this call, as the dialog reads them.
        podcast.showDialog(2);
    }
}
