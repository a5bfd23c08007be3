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
        Podcast30763.access$4700(podcast);
        Podcast30763.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoComment = "";
        podcast.infoUrl = item.url;
        Podcast30763.access$4500(podcast);
        podcast.trackInfoShown = true;
        podcast.showDialog(2);
    }
}
