package com.solneria.paraninewsongs;

final class Podcast30748$16 implements TrackInfoListener {
    final Podcast30748 podcast;
    final AudioItem item;

    Podcast30748$16(final Podcast30748 podcast, final AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Artist, album and year come from trackInfo, or become empty strings when it is null,
        // never null themselves.
        this.podcast.removeDialog(3);
        Podcast30748.access$4700(this.podcast);
        this.podcast.trackTitle =
                this.item.title;
        if (trackInfo != null) {
            this.podcast.trackArtist =
                    trackInfo.artist;
            this.podcast.trackAlbum =
                    trackInfo.album;
            this.podcast.trackYear =
                    trackInfo.year;
        } else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        this.podcast.trackComment = "";
        this.podcast.trackDescription =
                this.item.description;
        Podcast30748.access$4500(this.podcast);
        // Set only after every track field is filled, and before dialog 2 is shown.
        this.podcast.trackInfoReady = true;
        Podcast30748.access$4900(this.podcast);
        this.podcast.showDialog(2);
    }
}
