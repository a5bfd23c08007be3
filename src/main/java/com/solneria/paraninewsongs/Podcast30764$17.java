package com.solneria.paraninewsongs;

final class Podcast30764$17 implements Runnable {
    final Podcast30764 this$0;
    final AudioItem val$podcast;

    Podcast30764$17(final Podcast30764 podcast,
                               final AudioItem podcast2) {
        this$0 = podcast;
        val$podcast = podcast2;
    }

    /**
     * Fills the same fields as the TrackInfoListener path, with empty metadata and only the item's
     * title and URL.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast30764.access$4700(this$0);
        Podcast30764.access$4900(this$0);
        this$0.trackTitle = val$podcast
                .title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$podcast
                .url;
        Podcast30764.access$4500(this$0);
        // Marked ready even with no metadata, so dialog 2 still opens.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
