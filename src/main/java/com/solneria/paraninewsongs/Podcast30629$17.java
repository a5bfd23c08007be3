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
        Podcast30629.access$4700(podcast);
        Podcast30629.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        // With no lookup data, only the title and URL from item are shown. The other fields are
        // cleared.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoGenre = "";
        podcast.trackInfoComment = "";
        podcast.trackInfoUrl = item.url;
        Podcast30629.access$4500(podcast);
        podcast.showingTrackInfo = true;
        // The fields above must be filled before this call, as the dialog reads them.
        podcast.showDialog(2);
    }
}
