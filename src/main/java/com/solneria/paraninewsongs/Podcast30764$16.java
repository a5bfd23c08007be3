package com.solneria.paraninewsongs;

final class Podcast30764$16 implements TrackInfoListener {
    final Podcast30764 this$0;
    final AudioItem val$podcast;

    Podcast30764$16(final Podcast30764 podcast,
                               final AudioItem podcast2) {
        this$0 = podcast;
        val$podcast = podcast2;
    }

    /**
     * A null info still completes the flow, with empty artist, album and genre. Every field is
     * overwritten so no values from a previous track remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Podcast30764.access$4700(this$0);
        this$0.trackTitle = val$podcast
                .title;
        if (info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackGenre = info.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$podcast
                .url;
        Podcast30764.access$4500(this$0);
        // Set before showDialog(2), so the dialog is built with the fields above already filled.
        this$0.trackInfoReady = true;
        Podcast30764.access$4900(this$0);
        this$0.showDialog(2);
    }
}
