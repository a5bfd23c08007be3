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

        Podcast30749.access$4700(podcast);
        Podcast30749.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoYear = "";
        podcast.infoComment = "";
        podcast.infoDescription = item.description;
        Podcast30749.access$4500(podcast);
        podcast.infoReady = true;
        podcast.showDialog(2);
    }
}
