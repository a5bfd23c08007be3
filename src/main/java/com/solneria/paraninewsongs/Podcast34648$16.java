package com.solneria.paraninewsongs;

import java.io.IOException;

final class Podcast34648$16
implements StreamInfoTask.Listener {
    final Podcast34648 this$0;
    final AudioItem val$item;

    Podcast34648$16(Podcast34648 podcast34648, AudioItem audioItem) {
        this.this$0 = podcast34648;
        this.val$item = audioItem;
    }

    @Override
    public final void onFileInfoLoaded(DownloadResult info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // A missing TrackInfo gives empty strings rather than nulls, so the views always receive
        // text.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // All fields are filled and the scroll reset before the flag is set and the pending item
        // cleared.
        this.this$0.trackInfoReady = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }

    @Override
    public final void onFileInfoLoadError(IOException e) {
        new Podcast34648$17(this.this$0, this.val$item).run();
    }
}
