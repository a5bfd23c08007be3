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

        Podcast30726.access$4700(podcast);

        Podcast30726.access$4900(podcast);

        // Same result as a null track info: only title and description are filled and the rest are
        // blanked before dialog 2 is shown.
        podcast.infoTitle = item.title;

        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoDescription = item.description;

        Podcast30726.access$4500(podcast);

        podcast.infoReady = true;

        podcast.showDialog(2);

    }
}
