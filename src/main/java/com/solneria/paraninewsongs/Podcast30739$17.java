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
        // Gives the same field values as a null trackInfo in the listener, but access$4900 runs
        // here before the fields are set.
        this.podcast.removeDialog(3);
        Podcast30739.access$4700(this.podcast);
        Podcast30739.access$4900(this.podcast);
        this.podcast.infoTitle = this.item.title;
        this.podcast.infoArtist = "";
        this.podcast.infoAlbum = "";
        this.podcast.infoGenre = "";
        this.podcast.infoComment = "";
        this.podcast.infoLocation = this.item.location;
        Podcast30739.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
