package com.solneria.paraninewsongs;

final class Podcast30743$16 implements TrackInfoListener {
    final Podcast30743 podcast;
    final AudioItem item;

    Podcast30743$16(Podcast30743 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2. A null trackInfo blanks artist, album and year rather than
     * keeping earlier values.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast30743.access$4700(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for track info coming from this listener.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast30743.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast30743.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
