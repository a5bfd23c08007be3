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
        Podcast34648.resetTrackInfo(this.this$0);
        // Unlike the loaded case, the refresh here runs before the fields are filled, against the
        // reset values.
        Podcast34648.refreshTrackInfoView(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast34648.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
