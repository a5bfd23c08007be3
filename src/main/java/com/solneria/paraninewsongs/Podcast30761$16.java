package com.solneria.paraninewsongs;

/**
 * Fills the activity's info fields for the item, then swaps dialog 3 for dialog 2.
 */
final class Podcast30761$16 implements TrackInfoListener {
    final Podcast30761 activity;
    final AudioItem item;

    Podcast30761$16(Podcast30761 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Podcast30761.access$4700(this.activity);
        this.activity.infoTitle = this.item.title;
        // Without track info, artist, album and year are cleared, so values from an earlier item
        // are not shown. The comment is cleared in both cases.
        if(trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Podcast30761.access$4500(this.activity);
        // Every info field and this flag are set before showDialog(2).
        this.activity.showingTrackInfo = true;
        Podcast30761.access$4900(this.activity);
        this.activity.showDialog(2);
    }
}
