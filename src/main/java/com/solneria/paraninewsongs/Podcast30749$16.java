package com.solneria.paraninewsongs;

final class Podcast30749$16 implements TrackInfoListener {
    final Podcast30749 podcast;
    final AudioItem item;

    Podcast30749$16(Podcast30749 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);

        Podcast30749.access$4700(podcast);
        podcast.infoTitle = item.title;

        // Null track info leaves artist, album and year empty instead of null; the comment field
        // is always cleared.
        if (trackInfo != null) {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoYear = trackInfo.year;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";
        }

        podcast.infoComment = "";
        podcast.infoDescription = item.description;

        Podcast30749.access$4500(podcast);
        // Set only after every info field has been filled.
        podcast.infoReady = true;
        Podcast30749.access$4900(podcast);

        // show the dialog
        podcast.showDialog(2);
    }
}
