package com.solneria.paraninewsongs;

/**
 * Used when no track info is available: all tag fields are empty, and title and description come
 * from the item.
 */
final class PodcastActivity$17 implements Runnable {
    final PodcastActivity outer;
    final AudioItem item;

    PodcastActivity$17(PodcastActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        this.outer.pendingTask = null;
        this.outer.pendingItem = null;

        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set only after every field is assigned.
        this.outer.trackInfoReady = true;

        this.outer.showDialog(2);
    }

}
