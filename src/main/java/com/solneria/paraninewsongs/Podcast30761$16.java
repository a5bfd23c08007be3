package com.solneria.paraninewsongs;

import java.io.IOException;

/**
 * Fills the activity's info fields for the item, then swaps dialog 3 for dialog 2.
 */
final class Podcast30761$16 implements StreamInfoTask.Listener {
    final Podcast30761 activity;
    final AudioItem item;

    Podcast30761$16(Podcast30761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackTitle = this.item.title;
        // Without track info, artist, album and year are cleared, so values from an earlier item
        // are not shown. The comment is cleared in both cases.
        if(trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.uri;
        this.activity.trackInfoScrollY = 0;
        // Every info field and this flag are set before showDialog(2).
        this.activity.trackInfoReady = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast30761$17(this.activity, this.item).run();
    }
}
