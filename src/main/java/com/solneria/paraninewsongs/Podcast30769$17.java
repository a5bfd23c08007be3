/*
 * Shows the item's details without any looked-up track info. The steps match the track-info
 * listener's null case, except that access$4900 runs before the fields are filled instead of after
 * access$4500; dialog 2 is shown last.
 */
package com.solneria.paraninewsongs;

final class Podcast30769$17
implements Runnable {
    final /* synthetic */ Podcast30769 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast30769$17(Podcast30769 podcast30769, AudioItem audioItem) {
        this.this$0 = podcast30769;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Podcast30769.access$4700(this.this$0);
        Podcast30769.access$4900(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast30769.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
