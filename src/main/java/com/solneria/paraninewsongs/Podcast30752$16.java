package com.solneria.paraninewsongs;

final class Podcast30752$16 implements TrackInfoListener {

    final Podcast30752 podcast;
    final AudioItem item;

    Podcast30752$16(Podcast30752 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onMetadata(TrackInfo trackInfo) {
        // A null trackInfo still shows dialog 2, with artist, album and genre as empty strings.
        // The comment is always cleared.
        podcast.removeDialog(3);
        Podcast30752.access$4700(podcast);
        podcast.infoTitle = item.title;
        if (trackInfo != null) {
            podcast.infoArtist = trackInfo.artist;
            podcast.infoAlbum = trackInfo.album;
            podcast.infoGenre = trackInfo.genre;
        } else {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        podcast.infoComment = "";
        podcast.infoLocation = item.location;
        Podcast30752.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast30752.access$4900(podcast);
        podcast.showDialog(2);
    }
}
