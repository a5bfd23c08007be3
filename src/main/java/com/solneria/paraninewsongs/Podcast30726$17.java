package com.solneria.paraninewsongs;

final class Podcast30726$17 implements Runnable {

    final Podcast30726 podcast;

    final AudioItem item;

    Podcast30726$17(Podcast30726 podcast30726, AudioItem audioitem) {
        podcast = podcast30726;
        item = audioitem;
    }

    @Override
    public final void run() {

        podcast.removeDialog(3);

        podcast.pendingTask = null;

        podcast.pendingItem = null;

        // Same result as a null track info: only title and description are filled and the rest are
        // blanked before dialog 2 is shown.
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
