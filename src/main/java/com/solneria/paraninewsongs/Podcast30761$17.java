package com.solneria.paraninewsongs;

/**
 * Same result as a null TrackInfo: only title and location come from the item, and every other
 * field is empty.
 */
final class Podcast30761$17 implements Runnable {
    final Podcast30761 activity;
    final AudioItem item;

    Podcast30761$17(Podcast30761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.uri;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
