package com.solneria.paraninewsongs;

final class Podcast30724$16 implements TrackInfoListener {
    final Podcast30724 podcast;
    final AudioItem item;

    Podcast30724$16(Podcast30724 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog with id 3 is removed before dialog 2 is shown. Title and description always
        // come from the item, never from trackInfo.
        this.podcast.removeDialog(3);
        Podcast30724.access$4700(podcast);
        this.podcast.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings keep values from a previous track out of the dialog when no info is
            // returned.
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast30724.access$4500(podcast);
        this.podcast.showingTrackInfo = true;
        Podcast30724.access$4900(podcast);
        this.podcast.showDialog(2);
    }
}
