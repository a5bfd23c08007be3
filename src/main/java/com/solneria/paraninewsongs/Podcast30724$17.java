package com.solneria.paraninewsongs;

final class Podcast30724$17 implements Runnable {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$17(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast30724.access$4700(podcast);
        Podcast30724.access$4900(podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // Artist, album and year are cleared so none of a previous track's values show. Title and
        // description still come from the item.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast30724.access$4500(podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
