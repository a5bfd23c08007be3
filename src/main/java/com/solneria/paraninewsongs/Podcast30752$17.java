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
        Podcast30752.access$4700(podcast);
        Podcast30752.access$4900(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoComment = "";
        podcast.infoLocation = item.location;
        Podcast30752.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
