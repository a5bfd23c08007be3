package com.solneria.paraninewsongs;

final class Podcast30763$16 implements TrackInfoListener {
    final Podcast30763 podcast;
    final AudioItem item;

    Podcast30763$16(Podcast30763 podcast2, AudioItem audioItem) {
        podcast = podcast2;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast30763.access$4700(podcast);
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
        podcast.infoUrl = item.url;
        Podcast30763.access$4500(podcast);
        podcast.trackInfoShown = true;
        Podcast30763.access$4900(podcast);
        podcast.showDialog(2);
    }
}
