package com.solneria.paraninewsongs;

/**
 * Fills the activity's track fields for one item, using empty strings when trackInfo is null.
 */
final class PodcastActivity$16 implements TrackInfoListener {
    final PodcastActivity outer;
    final AudioItem item;

    PodcastActivity$16(PodcastActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);

        PodcastActivity.access$4700(this.outer);
        this.outer.trackTitle = this.item.title;
        // Title and description always come from the item, never from trackInfo.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        PodcastActivity.access$4500(this.outer);
        // Set only after every field is assigned.
        this.outer.trackInfoReady = true;

        PodcastActivity.access$4900(this.outer);

        this.outer.showDialog(2);
    }

}
