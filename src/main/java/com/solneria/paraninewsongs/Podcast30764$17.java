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
     * Fills the same fields as the StreamInfoTask.Listener path, with empty metadata and only the item's
     * title and URL.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingItem = null;
        this$0.trackTitle = val$podcast
                .title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$podcast
                .uri;
        this$0.trackInfoScrollY = 0;
        // Marked ready even with no metadata, so dialog 2 still opens.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
