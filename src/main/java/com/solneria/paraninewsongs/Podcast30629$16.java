package com.solneria.paraninewsongs;

final class Podcast30629$16 implements TrackInfoListener {
    final Podcast30629 podcast;
    final AudioItem item;

    Podcast30629$16(Podcast30629 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast30629.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        // A null info clears artist, album and genre, so values from an earlier track are not
        // shown.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoGenre = info.genre;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoGenre = "";
        }
        // The comment is always cleared, whether or not info arrived.
        podcast.trackInfoComment = "";
        podcast.trackInfoUrl = item.url;
        Podcast30629.access$4500(podcast);
        // All track fields are set before showDialog(2), so the dialog reads the current values.
        podcast.showingTrackInfo = true;
        Podcast30629.access$4900(podcast);
        podcast.showDialog(2);
    }
}
