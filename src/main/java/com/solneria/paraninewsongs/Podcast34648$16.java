package com.solneria.paraninewsongs;

final class Podcast34648$16
implements TrackInfoListener {
    final Podcast34648 this$0;
    final AudioItem val$item;

    Podcast34648$16(Podcast34648 podcast34648, AudioItem audioItem) {
        this.this$0 = podcast34648;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
        this.this$0.removeDialog(3);
        Podcast34648.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A missing TrackInfo gives empty strings rather than nulls, so the views always receive
        // text.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Podcast34648.updateTrackInfoViews(this.this$0);
        // All fields are filled and the views updated before the flag is set and the view
        // refreshed.
        this.this$0.showingTrackInfo = true;
        Podcast34648.refreshTrackInfoView(this.this$0);
        this.this$0.showDialog(2);
    }
}
