/*
 * Receives track info for one AudioItem, removes dialog 3, fills the podcast's trackInfo fields
 * from the item and the received TrackInfo, marks track info as showing and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30729$16 implements TrackInfoListener {
  Podcast30729$16(Podcast30729 podcast, AudioItem item) {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Podcast30729.access$4700(this$0);
    this$0.trackInfoTitle = val$item.title;
    // A null TrackInfo blanks artist, album and year; the title and description always come from
    // the item.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Podcast30729.access$4500(this$0);
    this$0.showingTrackInfo = true;
    Podcast30729.access$4900(this$0);
    this$0.showDialog(2);
  }

  final Podcast30729 this$0;
  final AudioItem val$item;
}
