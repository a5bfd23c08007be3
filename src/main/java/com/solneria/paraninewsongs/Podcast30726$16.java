package com.solneria.paraninewsongs;

final class Podcast30726$16 implements TrackInfoListener {

    final Podcast30726 podcast;

    final AudioItem item;

    Podcast30726$16(Podcast30726 podcast30726, AudioItem audioitem) {

        podcast = podcast30726;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        podcast.removeDialog(3);

        Podcast30726.access$4700(podcast);
        podcast.infoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so no values from an earlier item
        // remain.
        if (trackinfo != null) {

            podcast.infoArtist = trackinfo.artist;
            podcast.infoAlbum = trackinfo.album;
            podcast.infoYear = trackinfo.year;

        } else {

            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoYear = "";

        }
        podcast.infoComment = "";
        podcast.infoDescription = item.description;
        Podcast30726.access$4500(podcast);
        // All info fields and infoReady are set before showDialog(2) is called.
        podcast.infoReady = true;
        Podcast30726.access$4900(podcast);

        podcast.showDialog(2);

    }
}
