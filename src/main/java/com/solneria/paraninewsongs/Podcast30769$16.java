/*
 * Handles track info for the captured AudioItem. It removes dialog 3, calls access$4700, sets the
 * owner's title and description from the item and its artist, album and year from trackInfo, then
 * calls access$4500 and access$4900 and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30769$16
implements TrackInfoListener {
    final /* synthetic */ Podcast30769 this$0;
    final /* synthetic */ AudioItem val$item;

    Podcast30769$16(Podcast30769 podcast30769, AudioItem audioItem) {
        this.this$0 = podcast30769;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Podcast30769.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast30769.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        Podcast30769.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
}
