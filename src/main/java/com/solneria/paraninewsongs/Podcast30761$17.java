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
        Podcast30761.access$4700(this.activity);
        Podcast30761.access$4900(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Podcast30761.access$4500(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
