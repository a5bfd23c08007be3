package com.solneria.paraninewsongs;

final class Podcast30739$16 implements TrackInfoListener {
    final AudioItem item;
    final Podcast30739 podcast;

    Podcast30739$16(Podcast30739 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        Podcast30739.access$4700(this.podcast);
        this.podcast.infoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.podcast.infoArtist = trackInfo.artist;
            this.podcast.infoAlbum = trackInfo.album;
            this.podcast.infoGenre = trackInfo.genre;
        } else {
            this.podcast.infoArtist = "";
            this.podcast.infoAlbum = "";
            this.podcast.infoGenre = "";
        }
        // The comment is always cleared, whether or not track info arrived.
        this.podcast.infoComment = "";
        this.podcast.infoLocation = this.item.location;
        Podcast30739.access$4500(this.podcast);
        this.podcast.showingTrackInfo = true;
        Podcast30739.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
