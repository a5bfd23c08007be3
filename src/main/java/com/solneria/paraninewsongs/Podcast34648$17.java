package com.solneria.paraninewsongs;

final class Podcast34648$17
implements Runnable {
    final Podcast34648 this$0;
    final AudioItem val$item;

    Podcast34648$17(Podcast34648 podcast34648, AudioItem audioItem) {
        this.this$0 = podcast34648;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        // Unlike the loaded case, the pending item is cleared here before the fields are filled.
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
